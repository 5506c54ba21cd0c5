/*
 * Caches a verified profile on disk, bound to a session token, so that it is returned later only
 * when the caller presents the same token. save wraps the profile in an envelope that holds a
 * schema version and a SHA-256 hex fingerprint of the token. It writes the envelope to a sibling
 * ".new" file and then passes it to DownloadManager.atomicReplace. load works out the fingerprint
 * again from the given token and rejects any file whose version, shape, fingerprint or username
 * does not match. The one file path under home is the only shared state, and clear deletes it.
 */
package pimm.launcher.account;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

import pimm.launcher.api.Profile;
import pimm.launcher.network.DownloadManager;

public final class OfflineProfileStore {
    private static final int SCHEMA_VERSION = 1;
    /**
     * Tokens must be 32 to 128 letters, digits, underscores or hyphens. Any other token gets no
     * fingerprint, so save throws and load returns empty.
     */
    private static final String SESSION_TOKEN_PATTERN = "[A-Za-z0-9_-]{32,128}";
    /**
     * 64 lowercase hex digits, which is a SHA-256 digest as HexFormat.of() prints it.
     */
    private static final String FINGERPRINT_PATTERN = "[a-f0-9]{64}";
    private final Path file;
    private final Gson gson = new Gson();

    public OfflineProfileStore(Path home) {
        this.file = home.resolve("cache/verified-profile.json");
    }

    public void save(Profile profile, String sessionToken) throws IOException {
        if (profile == null || profile.username() == null || profile.username().isBlank())
            throw new IOException("Cannot cache an invalid verified profile");
        String fingerprint = fingerprint(sessionToken)
                .orElseThrow(() -> new IOException("Cannot cache a profile without a valid session"));
        JsonObject envelope = new JsonObject();
        envelope.addProperty("schemaVersion", SCHEMA_VERSION);
        envelope.addProperty("sessionFingerprint", fingerprint);
        envelope.add("profile", gson.toJsonTree(profile));
        Files.createDirectories(file.getParent());
        // For cache/verified-profile.json, the temporary file is cache/verified-profile.json.new
        // in the same directory.
        Path temporary = file.resolveSibling(file.getFileName() + ".new");
        Files.writeString(temporary, gson.toJson(envelope), StandardCharsets.UTF_8);
        DownloadManager.atomicReplace(temporary, file);
    }

    public Optional<Profile> load(String sessionToken) {
        // A missing file is an ordinary cache miss, not an error.
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            Optional<String> expectedFingerprint = fingerprint(sessionToken);
            if (expectedFingerprint.isEmpty()) return Optional.empty();
            JsonObject envelope = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each field's type is checked before it is read, so a file that is hand-edited or has
            // a different shape returns empty instead of throwing on a cast.
            if (!envelope.has("schemaVersion")
                    || !envelope.get("schemaVersion").isJsonPrimitive()
                    || !envelope.getAsJsonPrimitive("schemaVersion").isNumber()
                    || envelope.getAsJsonPrimitive("schemaVersion").getAsInt() != SCHEMA_VERSION
                    || !envelope.has("sessionFingerprint")
                    || !envelope.get("sessionFingerprint").isJsonPrimitive()
                    || !envelope.getAsJsonPrimitive("sessionFingerprint").isString()
                    || !envelope.has("profile")
                    || !envelope.get("profile").isJsonObject()) return Optional.empty();
            String storedFingerprint = envelope.get("sessionFingerprint").getAsString();
            // Constant-time comparison of the stored and expected fingerprints
            if (!storedFingerprint.matches(FINGERPRINT_PATTERN)
                    || !MessageDigest.isEqual(storedFingerprint.getBytes(StandardCharsets.US_ASCII),
                    expectedFingerprint.get().getBytes(StandardCharsets.US_ASCII))) return Optional.empty();
            Profile profile = gson.fromJson(envelope.getAsJsonObject("profile"), Profile.class);
            if (profile == null || profile.username() == null || profile.username().isBlank()) return Optional.empty();
            return Optional.of(profile);
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public void clear() throws IOException {
        Files.deleteIfExists(file);
    }

    // Hex SHA-256 of the session token, or empty if the token is missing or malformed
    private static Optional<String> fingerprint(String sessionToken) {
        if (sessionToken == null || !sessionToken.matches(SESSION_TOKEN_PATTERN)) return Optional.empty();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(sessionToken.getBytes(StandardCharsets.US_ASCII));
            return Optional.of(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
