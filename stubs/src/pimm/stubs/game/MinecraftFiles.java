/*
 * Stands in for Mojang's and Forge's file hosts: the version manifest (piston-meta.mojang.com),
 * the 1.7.10 parent version JSON, the client jar, the asset index and its objects
 * (resources.download.minecraft.net), and every library that the parent JSON or the launcher's
 * bundled "PIMM Forge 1.7.10.json" names, at the URL the launcher derives for it. All files are
 * generated here (GameJars for the jars, small text assets) and the JSONs carry their real sizes
 * and SHA-1s. The same files can be served by URL (handler) or written where the launcher keeps
 * them under a game root (seed), for runs that cannot reach port 443.
 */
package pimm.stubs.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import pimm.launcher.minecraft.LibraryResolver;

public final class MinecraftFiles {
    private static final String VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String BUNDLED_FORGE_JSON = "/pimm/minecraft/PIMM Forge 1.7.10.json";
    private static final String DEFAULT_LIBRARIES = "https://libraries.minecraft.net/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    /** A served file: where it lies under a game root (null if nowhere) and its bytes. */
    private record File(String target, byte[] bytes) {}

    /** Keyed by "host/path" of the URL the launcher asks for. */
    private final Map<String, File> files = new LinkedHashMap<>();

    public MinecraftFiles() throws IOException {
        JsonObject parent = parentVersion();
        byte[] parentBytes = GSON.toJson(parent).getBytes(StandardCharsets.UTF_8);
        String parentUrl = "https://piston-meta.mojang.com/v1/packages/" + sha1(parentBytes) + "/1.7.10.json";
        add(parentUrl, "versions/1.7.10/1.7.10.json", parentBytes);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", "1.7.10");
        entry.addProperty("type", "release");
        entry.addProperty("url", parentUrl);
        entry.addProperty("time", parent.get("time").getAsString());
        entry.addProperty("releaseTime", parent.get("releaseTime").getAsString());
        entry.addProperty("sha1", sha1(parentBytes));
        entry.addProperty("complianceLevel", 0);
        JsonObject latest = new JsonObject();
        latest.addProperty("release", "1.7.10");
        latest.addProperty("snapshot", "1.7.10");
        JsonObject manifest = new JsonObject();
        manifest.add("latest", latest);
        JsonArray versions = new JsonArray();
        versions.add(entry);
        manifest.add("versions", versions);
        add(VERSION_MANIFEST, null, GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
        try (InputStream forge = MinecraftFiles.class.getResourceAsStream(BUNDLED_FORGE_JSON)) {
            if (forge != null) {
                addLibraries(JsonParser.parseString(new String(forge.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject());
            }
        }
    }

    /** The host names the files are served at. */
    public Set<String> hosts() {
        Set<String> hosts = new TreeSet<>();
        files.keySet().forEach(key -> hosts.add(key.substring(0, key.indexOf('/'))));
        return hosts;
    }

    /** Serves GET <host>/<path> from the generated files, by the request's Host header. */
    public HttpHandler handler() {
        return exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            File file = files.get(host + exchange.getRequestURI().getRawPath());
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file.bytes());
        };
    }

    /** Writes every file that has a place under gameRoot there, as the launcher's repair would. */
    public void seed(Path gameRoot) throws IOException {
        for (File file : files.values()) {
            if (file.target() != null) {
                Path target = gameRoot.resolve(file.target());
                Files.createDirectories(target.getParent());
                Files.write(target, file.bytes());
            }
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        try (exchange) {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        }
    }

    /** The 1.7.10 parent JSON: a client, an asset index, LWJGL and its Windows natives. */
    private JsonObject parentVersion() {
        byte[] client = GameJars.client();
        String clientUrl = "https://piston-data.mojang.com/v1/objects/" + sha1(client) + "/client.jar";
        add(clientUrl, "versions/1.7.10/1.7.10.jar", client);
        JsonObject objects = new JsonObject();
        long totalSize = 0;
        for (String name : new String[] {"minecraft/lang/en_US.lang", "minecraft/texts/splashes.txt"}) {
            byte[] bytes = ("# PIMM stand-in for the game asset " + name + "\n").getBytes(StandardCharsets.UTF_8);
            String hash = sha1(bytes);
            add("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash,
                    "assets/objects/" + hash.substring(0, 2) + "/" + hash, bytes);
            JsonObject object = new JsonObject();
            object.addProperty("hash", hash);
            object.addProperty("size", bytes.length);
            objects.add(name, object);
            totalSize += bytes.length;
        }
        JsonObject indexJson = new JsonObject();
        indexJson.add("objects", objects);
        byte[] index = GSON.toJson(indexJson).getBytes(StandardCharsets.UTF_8);
        String indexUrl = "https://piston-meta.mojang.com/v1/packages/" + sha1(index) + "/1.7.10.json";
        add(indexUrl, "assets/indexes/1.7.10.json", index);
        JsonObject assetIndex = download(indexUrl, index);
        assetIndex.addProperty("id", "1.7.10");
        assetIndex.addProperty("totalSize", totalSize);

        JsonArray libraries = new JsonArray();
        for (String name : new String[] {"org.lwjgl.lwjgl:lwjgl:2.9.1", "org.lwjgl.lwjgl:lwjgl_util:2.9.1"}) {
            String path = LibraryResolver.mavenPath(name, null);
            byte[] bytes = GameJars.library(name);
            add(DEFAULT_LIBRARIES + path, "libraries/" + path, bytes);
            JsonObject artifact = download(DEFAULT_LIBRARIES + path, bytes);
            artifact.addProperty("path", path);
            JsonObject downloads = new JsonObject();
            downloads.add("artifact", artifact);
            JsonObject library = new JsonObject();
            library.addProperty("name", name);
            library.add("downloads", downloads);
            libraries.add(library);
        }
        String platform = "org.lwjgl.lwjgl:lwjgl-platform:2.9.1";
        String nativesPath = LibraryResolver.mavenPath(platform, "natives-windows");
        byte[] natives = GameJars.natives();
        add(DEFAULT_LIBRARIES + nativesPath, "libraries/" + nativesPath, natives);
        JsonObject classifier = download(DEFAULT_LIBRARIES + nativesPath, natives);
        classifier.addProperty("path", nativesPath);
        JsonObject classifiers = new JsonObject();
        classifiers.add("natives-windows", classifier);
        JsonObject downloads = new JsonObject();
        downloads.add("classifiers", classifiers);
        JsonObject nativesByOs = new JsonObject();
        nativesByOs.addProperty("windows", "natives-windows");
        JsonObject extract = new JsonObject();
        JsonArray exclude = new JsonArray();
        exclude.add("META-INF/");
        extract.add("exclude", exclude);
        JsonObject library = new JsonObject();
        library.addProperty("name", platform);
        library.add("downloads", downloads);
        library.add("natives", nativesByOs);
        library.add("extract", extract);
        libraries.add(library);

        String now = Instant.now().toString();
        JsonObject clientDownloads = new JsonObject();
        clientDownloads.add("client", download(clientUrl, client));
        JsonObject version = new JsonObject();
        version.addProperty("id", "1.7.10");
        version.addProperty("type", "release");
        version.addProperty("time", now);
        version.addProperty("releaseTime", now);
        version.addProperty("mainClass", "net.minecraft.client.main.Main");
        version.addProperty("minecraftArguments", "--username ${auth_player_name} --version ${version_name}"
                + " --gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name}"
                + " --uuid ${auth_uuid} --accessToken ${auth_access_token} --userProperties ${user_properties}"
                + " --userType ${user_type}");
        version.addProperty("assets", "1.7.10");
        version.add("assetIndex", assetIndex);
        version.add("downloads", clientDownloads);
        version.add("libraries", libraries);
        version.addProperty("minimumLauncherVersion", 13);
        return version;
    }

    /**
     * Adds the library files of the bundled Forge JSON, at the paths and URLs the launcher's own
     * LibraryResolver gives them: natives jars by their file name, plain jars for the rest. A
     * declared SHA-1 cannot be met by a generated jar.
     */
    private void addLibraries(JsonObject forge) throws IOException {
        for (LibraryResolver.LibraryArtifact artifact : new LibraryResolver(Path.of("libraries")).resolve(forge)) {
            String name = artifact.path().getFileName().toString();
            if (artifact.sha1() != null) {
                throw new IllegalStateException("The bundled Forge JSON pins a SHA-1 for " + name
                        + "; a generated stand-in cannot match it");
            }
            add(artifact.uri().toString(), artifact.path().toString().replace('\\', '/'),
                    name.contains("natives") ? GameJars.natives() : GameJars.library(name));
        }
    }

    /** Keeps the first file given for a URL, so the parent's own entries win. */
    private void add(String url, String target, byte[] bytes) {
        URI uri = URI.create(url);
        files.putIfAbsent(uri.getHost() + uri.getRawPath(), new File(target, bytes));
    }

    private static JsonObject download(String url, byte[] bytes) {
        JsonObject download = new JsonObject();
        download.addProperty("sha1", sha1(bytes));
        download.addProperty("size", bytes.length);
        download.addProperty("url", url);
        return download;
    }

    static String sha1(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
