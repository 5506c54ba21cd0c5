/*
 * Stands in for the game server (Minecraft 1.7.10 with Forge, port 25565): a plain TCP listener
 * on loopback that accepts the game client's connection and reads and discards what it sends. It
 * speaks no game protocol.
 */
package pimm.stubs.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class GameServer implements AutoCloseable {
    private final ServerSocket socket;

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(this::accept);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread.ofVirtual().start(() -> drain(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void drain(Socket client) {
        try (client; InputStream input = client.getInputStream()) {
            input.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
