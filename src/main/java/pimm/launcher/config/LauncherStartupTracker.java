/*
 * Detects a launcher reopened soon after its previous start, using a timestamp marker in the home
 * directory. Each call reads the previous timestamp, overwrites it with the current time, then
 * reports whether the gap falls inside a three-minute window. The overload is synchronized so
 * concurrent calls in one process do not interleave read and write. The package-private overload
 * takes the clock as a parameter.
 */
package pimm.launcher.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.LongSupplier;

public final class LauncherStartupTracker {
    /**
     * 3 × 60000 = 180000 ms.
     */
    static final long QUICK_REOPEN_WINDOW_MS = 3L * 60_000L;

    private LauncherStartupTracker() { }

    public static boolean recordAndCheck(Path home) {
        return recordAndCheck(home, System::currentTimeMillis);
    }

    static synchronized boolean recordAndCheck(Path home, LongSupplier clock) {
        // A null home never reports a quick reopen and writes nothing.
        if (home == null) return false;
        long now = clock.getAsLong();
        Path marker = home.resolve("last-started-at.txt");
        // -1 means there is no usable previous start.
        long previous = -1L;
        try {
            if (Files.isRegularFile(marker)) {
                previous = Long.parseLong(Files.readString(marker, StandardCharsets.US_ASCII).trim());
            }
        } catch (IOException | NumberFormatException ignored) {
            // Нечитаемая или повреждённая метка считается отсутствующей.
        }
        try {
            // The directory is created only for the write. A missing home at read time just leaves
            // previous at -1.
            Files.createDirectories(home);
            Files.writeString(marker, Long.toString(now), StandardCharsets.US_ASCII,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException ignored) {
            // Ошибка записи метки не должна блокировать запуск лаунчера.
        }
        // Example: previous 1000 and now 181000 give elapsed 180000, which is true because the
        // bound is inclusive. A previous value later than now gives a negative elapsed and false,
        // as does a stored value of 0 or less.
        long elapsed = now - previous;
        return previous > 0L && elapsed >= 0L && elapsed <= QUICK_REOPEN_WINDOW_MS;
    }
}
