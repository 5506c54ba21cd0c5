/*
 * Stands in for the PIMM API's signed release answers on api.launcher.example:
 * /api/v1/modpack/manifest (the schema-3 modpack manifest, built by ModpackRelease from the pack
 * folder), /updates/<channel>/... (its receipt, managed files and archives) and
 * /api/updates/<channel> (files.zip, mods.zip, manuals.zip and a launcher package). Manifests are
 * signed with this stand-in's own RSA key in the X-PIMM-Signature / X-PIMM-Signing-Key headers;
 * the launcher's pinned release fingerprint refuses that key, and only tests that build a trust
 * store for keySha256() get past it. URLs in the answers are made from the Host the request came
 * to, so the same handler serves HTTPS by name and plain HTTP on loopback.
 */
package pimm.stubs.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignedReleases {
    private static final Pattern UPDATES = Pattern.compile(
            "/updates/(stable|beta)/(receipts/modpack-(.+)\\.json|managed-([^/]+)/(.+)|archives/([^/]+)/([^/]+))");
    private static final Path LAUNCHER_JAR = Path.of("target/pimm-launcher.jar");

    private final Path packFolder;
    private final Path manualsFolder;
    private final KeyPair key;
    /** Releases by "channel|version"; the first build of a content is kept, so its receipt stays put. */
    private final Map<String, ModpackRelease> releases = new ConcurrentHashMap<>();

    public SignedReleases(Path packFolder, Path manualsFolder) throws GeneralSecurityException {
        this.packFolder = packFolder;
        this.manualsFolder = manualsFolder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.key = generator.generateKeyPair();
    }

    /** Hex SHA-256 of the signing key, the fingerprint a trust store must expect to accept it. */
    public String keySha256() {
        return ModpackRelease.sha256(key.getPublic().getEncoded());
    }

    public HttpHandler handler() {
        return exchange -> {
            try {
                serve(exchange);
            } catch (IOException | GeneralSecurityException | RuntimeException error) {
                MinecraftFiles.send(exchange, 500, String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private void serve(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        URI base = URI.create((exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host"));
        if (path.equals("/api/v1/modpack/manifest")) {
            String channel = query(exchange.getRequestURI(), "channel");
            if (!"stable".equals(channel) && !"beta".equals(channel)) {
                MinecraftFiles.send(exchange, 400, new byte[0]);
                return;
            }
            sendSigned(exchange, current(channel).manifest(base));
            return;
        }
        if (path.equals("/api/updates/stable") || path.equals("/api/updates/beta")) {
            sendSigned(exchange, updates(path.substring("/api/updates/".length()), base));
            return;
        }
        Matcher match = UPDATES.matcher(path);
        byte[] body = null;
        if (match.matches()) {
            String channel = match.group(1);
            if (match.group(3) != null) {
                ModpackRelease release = releases.get(channel + "|" + match.group(3));
                body = release == null ? null : release.receipt;
            } else if (match.group(4) != null) {
                ModpackRelease release = releases.get(channel + "|" + match.group(4));
                body = release == null ? null : release.files.get(match.group(5));
            } else {
                body = archives(channel, match.group(6)).get(match.group(7));
            }
        }
        MinecraftFiles.send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    private ModpackRelease current(String channel) throws IOException {
        Map<String, byte[]> pack = ModpackRelease.readPack(packFolder);
        pack.put("libraries/authlib-injector-1.2.5-alpha-1.jar", GameJars.authlibInjector());
        pack.put("PIMM Forge 1.7.10.jar", GameJars.client());
        ModpackRelease built = new ModpackRelease(pack, channel);
        ModpackRelease known = releases.putIfAbsent(channel + "|" + built.version, built);
        return known != null ? known : built;
    }

    /** The archive answer: each archive of the current release with its size, SHA-256 and etag. */
    private byte[] updates(String channel, URI base) throws IOException {
        ModpackRelease release = current(channel);
        JsonArray files = new JsonArray();
        for (Map.Entry<String, byte[]> archive : archives(channel, release.version).entrySet()) {
            String sha256 = ModpackRelease.sha256(archive.getValue());
            JsonObject file = new JsonObject();
            file.addProperty("name", archive.getKey());
            file.addProperty("url", base.resolve("/updates/" + channel + "/archives/" + release.version + "/"
                    + archive.getKey()).toString());
            file.addProperty("size", archive.getValue().length);
            file.addProperty("sha256", sha256);
            file.addProperty("etag", sha256.substring(0, 16));
            if (archive.getKey().startsWith("PIMM-")) {
                file.addProperty("changelog", "Launcher build served by the PIMM stand-in");
            }
            files.add(file);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("channel", channel);
        answer.addProperty("version", release.version);
        answer.add("files", files);
        return ModpackRelease.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The archives of a release: files.zip and mods.zip, manuals.zip from the manuals folder and,
     * when the launcher was built (target/pimm-launcher.jar), that build as a core package of the
     * channel its version belongs to.
     */
    private Map<String, byte[]> archives(String channel, String version) throws IOException {
        Map<String, byte[]> archives = new LinkedHashMap<>();
        ModpackRelease release = releases.get(channel + "|" + version);
        if (release == null) {
            return archives;
        }
        archives.put("files.zip", release.filesZip);
        archives.put("mods.zip", release.modsZip);
        archives.put("manuals.zip", GameJars.zip(ModpackRelease.readPack(manualsFolder)));
        if (Files.isRegularFile(LAUNCHER_JAR)) {
            String launcher;
            try (InputStream input = Files.newInputStream(LAUNCHER_JAR); JarInputStream jar = new JarInputStream(input)) {
                launcher = jar.getManifest().getMainAttributes().getValue("Implementation-Version");
            }
            if (launcher != null && launcher.contains("-beta") == "beta".equals(channel)) {
                Map<String, byte[]> content = new LinkedHashMap<>();
                content.put("core-package.json", ("{\"version\":\"" + launcher + "\",\"channel\":\"" + channel + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
                content.put("app/pimm-launcher.jar", Files.readAllBytes(LAUNCHER_JAR));
                archives.put("PIMM-" + launcher + "-core.zip", GameJars.zip(content));
            }
        }
        return archives;
    }

    private void sendSigned(HttpExchange exchange, byte[] body) throws IOException, GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-PIMM-Signature", Base64.getEncoder().encodeToString(signature.sign()));
        exchange.getResponseHeaders().set("X-PIMM-Signing-Key",
                Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
        MinecraftFiles.send(exchange, 200, body);
    }

    private static String query(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
