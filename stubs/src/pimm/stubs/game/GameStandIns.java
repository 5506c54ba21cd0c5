/*
 * Mounts the game-side stand-ins on the HTTPS stand-in of stubs/: the signed release answers
 * (SignedReleases, standing in for /api/v1/modpack/, /updates/ and /api/updates/ of the PIMM API),
 * Mojang's and Forge's file hosts (MinecraftFiles), and the game server (GameServer on the game
 * port). The launcher refuses the signed answers, since they carry the stand-in's key and not the
 * pinned release key; GameJobsTest runs the same jobs from behind that check.
 */
package pimm.stubs.game;

import com.sun.net.httpserver.HttpHandler;

import java.nio.file.Path;
import java.util.List;

import pimm.launcher.network.NetworkEndpoints;

public final class GameStandIns {
    /** The stand-in server's routing: requests for host whose path starts with prefix go to handler. */
    @FunctionalInterface
    public interface Routes {
        void route(String host, String pathPrefix, HttpHandler handler);
    }

    private GameStandIns() {
    }

    /** Mounts the handlers and starts the game server; stubs is the stubs/ folder. */
    public static GameServer mount(Routes routes, Path stubs) throws Exception {
        SignedReleases releases = new SignedReleases(stubs.resolve("modpack"), stubs.resolve("manuals"));
        for (String prefix : List.of("/api/v1/modpack/", "/updates/", "/api/updates/")) {
            routes.route(NetworkEndpoints.API_HOST, prefix, releases.handler());
        }
        MinecraftFiles files = new MinecraftFiles();
        for (String host : files.hosts()) {
            routes.route(host, "/", files.handler());
        }
        return new GameServer(NetworkEndpoints.MINECRAFT_PORT);
    }
}
