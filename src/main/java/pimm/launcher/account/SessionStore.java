/*
 * Keeps one session token in a file named session.token under the given directory; load returns it
 * only if it passes a format check, save overwrites it, and clear deletes it.
 */
package pimm.launcher.account;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public final class SessionStore {
    private final Path tokenFile;

    public SessionStore(Path home) {
        this.tokenFile = home.resolve("session.token");
    }

    public Optional<String> load() throws IOException {
        if (!Files.isRegularFile(tokenFile)) {
            return Optional.empty();
        }
        String value = Files.readString(tokenFile, StandardCharsets.US_ASCII).trim();
        // After trimming, only 32 to 128 letters, digits, underscores or hyphens are accepted;
        // other content gives empty, like a missing file.
        return value.matches("[A-Za-z0-9_-]{32,128}") ? Optional.of(value) : Optional.empty();
    }

    public void save(String token) throws IOException {
        // CREATE with TRUNCATE_EXISTING replaces any earlier token; the value is not checked here,
        // so one failing the load pattern later reads back as empty.
        Files.writeString(
                tokenFile,
                token,
                StandardCharsets.US_ASCII,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    public void clear() throws IOException {
        // An absent file is not an error here.
        Files.deleteIfExists(tokenFile);
    }
}
