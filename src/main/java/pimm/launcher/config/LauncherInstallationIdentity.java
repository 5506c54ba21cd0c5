/*
 * Returns a stable per-installation identifier kept in a file under the launcher home. A
 * well-formed existing value is reused. Otherwise a fresh one is written to a sibling temporary
 * file, moved over the target, then read back and compared, so the caller only gets an id that
 * really is on disk.
 */
package pimm.launcher.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public final class LauncherInstallationIdentity {
    private static final String FILE = "installation-id";

    public static String loadOrCreate(Path launcherHome) throws IOException {
        Path root = launcherHome.toAbsolutePath().normalize();
        Files.createDirectories(root);
        Path target = root.resolve(FILE).normalize();
        // The resolved file must stay inside the normalized home directory.
        if (!target.startsWith(root)) throw new IOException("Недопустимый путь installation-id");
        if (Files.isRegularFile(target)) {
            // Trimming tolerates a trailing newline. Content that is malformed falls through and
            // is overwritten by a new id.
            String existing = new String(Files.readAllBytes(target), StandardCharsets.US_ASCII).trim();
            if (valid(existing)) return existing;
        }
        // Dashless UUID text is 32 lowercase hex characters, so the result always satisfies
        // valid().
        String created = "install-" + UUID.randomUUID().toString().replace("-", "");
        Path temporary = root.resolve(FILE + ".new").normalize();
        Files.writeString(temporary, created, StandardCharsets.US_ASCII);
        try {
            // With an atomic move, readers never see a half-written id file.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move where the file system cannot rename atomically.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
        String persisted = Files.readString(target, StandardCharsets.US_ASCII).trim();
        if (!created.equals(persisted)) throw new IOException("Не удалось подтвердить installation-id");
        return persisted;
    }

    static boolean valid(String value) {
        // The whole string must match, and uppercase hex is rejected.
        return value != null && value.matches("install-[a-f0-9]{32}");
    }

    private LauncherInstallationIdentity() { }
}
