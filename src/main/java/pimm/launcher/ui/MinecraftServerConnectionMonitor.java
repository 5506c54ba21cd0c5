/*
 * Waits in the background until a given process has an established TCP connection to a given
 * remote port, then runs a callback once. On Windows a virtual thread polls the IPv4 TCP
 * connection table every 250 ms through JNA. Polling ends silently on timeout, process exit,
 * interruption or close, and reports through the status consumer when the table query throws.
 */
package pimm.launcher.ui;

import com.sun.jna.Memory;
import com.sun.jna.platform.win32.IPHlpAPI;
import com.sun.jna.ptr.IntByReference;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class MinecraftServerConnectionMonitor implements AutoCloseable {
    private static final int ERROR_INSUFFICIENT_BUFFER = 122;
    /**
     * 2,400 polls at 250 ms sleep bound the wait to about 600 seconds plus query time.
     */
    private static final int MAX_ATTEMPTS = 2_400;

    private final AtomicBoolean closed = new AtomicBoolean();

    void waitFor(long processId, int remotePort, Runnable connected, Consumer<String> status) {
        // Invalid arguments return without any status message.
        if (processId <= 0 || remotePort < 1 || remotePort > 65_535) return;
        if (!isWindows()) {
            status.accept("Контроль подключения доступен только в Windows");
            return;
        }
        status.accept("Ожидание подключения к play.server.example…");
        // Both callbacks run on this virtual thread, not on the Swing thread.
        Thread.ofVirtual().name("pimm-minecraft-server-connection").start(() -> {
            for (int attempt = 0; attempt < MAX_ATTEMPTS && !closed.get(); attempt++) {
                // A process that has exited or cannot be found ends polling without a message.
                if (ProcessHandle.of(processId).map(ProcessHandle::isAlive).orElse(false)) {
                    try {
                        if (isConnected(processId, remotePort)) {
                            // Re-checked because close may happen while the table query runs.
                            if (!closed.get()) connected.run();
                            return;
                        }
                    } catch (RuntimeException unavailable) {
                        status.accept("Не удалось проверить подключение Minecraft");
                        return;
                    }
                } else {
                    return;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
    }

    static boolean isConnected(long processId, int remotePort) {
        if (!isWindows()) return false;
        IntByReference size = new IntByReference();
        // 2 = AF_INET, 4 = TCP_TABLE_OWNER_PID_CONNECTIONS
        int result = IPHlpAPI.INSTANCE.GetExtendedTcpTable(null, size, false, 2, 4, 0);
        if (result != ERROR_INSUFFICIENT_BUFFER || size.getValue() <= 0) return false;
        try (Memory memory = new Memory(size.getValue())) {
            // If the table grew since the size query, this fails and the method returns false; the
            // next poll retries.
            result = IPHlpAPI.INSTANCE.GetExtendedTcpTable(memory, size, false, 2, 4, 0);
            if (result != 0) return false;
            var table = new IPHlpAPI.MIB_TCPTABLE_OWNER_PID(memory);
            table.read();
            for (IPHlpAPI.MIB_TCPROW_OWNER_PID row : table.table) {
                // Состояние 5 = MIB_TCP_STATE_ESTAB
                if (Integer.toUnsignedLong(row.dwOwningPid) == processId
                        && row.dwState == 5
                        && decodePort(row.dwRemotePort) == remotePort) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the low 16 bits and swaps their bytes from network order. Example: 0x5000 becomes
     * 0x0050, port 80.
     */
    static int decodePort(int networkPort) {
        return Short.toUnsignedInt(Short.reverseBytes((short) (networkPort & 0xFFFF)));
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * A running poll notices the flag at its next iteration, up to one sleep later.
     */
    @Override
    public void close() {
        closed.set(true);
    }
}
