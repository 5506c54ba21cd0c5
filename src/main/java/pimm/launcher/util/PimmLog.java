/*
 * Writes timestamped text logs into a "logs" folder under the given home: one session file per
 * instance, plus per-channel files that rotate by size and are mirrored into the session file.
 * Public writers are synchronized, so lines from one instance never interleave. Each write opens,
 * appends and closes the file, and falls back to standard error when it fails. supportBundle reads
 * the newest files back and joins their tails within a character budget.
 */
package pimm.launcher.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class PimmLog {
    /**
     * Size in bytes (10 MiB) at or above which a channel file is rotated before its next append.
     */
    private static final long CHANNEL_LIMIT = 10L * 1024L * 1024L;
    private static final DateTimeFormatter FILE_TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final Path file;
    private final Path directory;

    public PimmLog(Path home) throws IOException {
        this.directory = home.resolve("logs");
        Files.createDirectories(directory);
        // Pruning runs before this session's file is named, so the 20 newest earlier session logs
        // survive; the new file appears on first write.
        pruneOldSessionLogs(directory);
        this.file = directory.resolve("pimm-native-"
            + FILE_TIME.format(LocalDateTime.now()) + ".log");
    }

    public synchronized void info(String message) {
        write("INFO", message);
    }

    public synchronized void error(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        write("ERROR", message + System.lineSeparator() + trace);
    }

    public synchronized void channel(String channel, String message) {
        // Lower-cases the name and turns every character outside a-z, 0-9, '_' and '-' into '-',
        // so "Net Sync/UI" becomes "net-sync-ui"; only an empty name ends up as "general".
        String safeChannel = channel == null ? "general"
            : channel.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
        if (safeChannel.isBlank()) {
            safeChannel = "general";
        }
        String line = "[" + LINE_TIME.format(LocalDateTime.now()) + "] "
            + message + System.lineSeparator();
        try {
            Path channelFile = directory.resolve(safeChannel + ".log");
            // Rotation comes before the append, so a line that pushes a file past the limit stays
            // in it and the next line starts a fresh file.
            rotateChannel(channelFile);
            Files.writeString(channelFile, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            System.err.print(line);
        }
        // Mirrored into the session log with the upper-cased channel tag, even when the channel
        // write failed.
        write("INFO", "[" + safeChannel.toUpperCase(Locale.ROOT) + "] " + message);
    }

    private void write(String level, String message) {
        String line = "[" + LINE_TIME.format(LocalDateTime.now()) + "] [" + level + "] "
            + message + System.lineSeparator();
        try {
            Files.writeString(file, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            System.err.print(line);
        }
    }

    public Path file() {
        return file;
    }

    public synchronized String supportBundle(int maximumCharacters) {
        int limit = Math.max(1024, maximumCharacters);
        StringBuilder bundle = new StringBuilder(Math.min(limit, 64 * 1024));
        try (Stream<Path> paths = Files.list(directory)) {
            List<Path> logs = paths
                .filter(Files::isRegularFile)
                .sorted(Comparator.<Path>comparingLong(PimmLog::modified).reversed())
                .limit(8)
                .toList();
            for (int index = 0; index < logs.size(); index++) {
                Path log = logs.get(index);
                String content = Files.readString(log, StandardCharsets.UTF_8);
                int remaining = limit - bundle.length();
                // Stops once 128 or fewer characters remain, leaving older files out.
                if (remaining <= 128) {
                    break;
                }
                bundle.append("\n===== " + log.getFileName() + " =====\n");
                remaining = limit - bundle.length();
                int filesRemaining = logs.size() - index;
                // Splits what is left evenly over the files not yet added, with a floor of 1024
                // capped by the remainder: with 9000 left and 3 files each gets 3000, and shorter
                // early files leave more for later ones.
                int fairShare = Math.max(1024, remaining / filesRemaining);
                int allocation = Math.min(remaining, fairShare);
                if (content.length() > allocation) {
                    // Keeps the tail, the latest lines of the file.
                    content = content.substring(content.length() - allocation);
                }
                bundle.append(content);
            }
            return bundle.toString();
        } catch (IOException ignored) {
            // A failed list or read returns what was gathered, or a fixed notice when nothing was.
            return bundle.isEmpty() ? "Журналы PIMM недоступны" : bundle.toString();
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            // Files whose time cannot be read sort as oldest.
            return 0L;
        }
    }

    private static void pruneOldSessionLogs(Path directory) {
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path old : paths
                .filter(path -> path.getFileName().toString().startsWith("pimm-native-"))
                .sorted(Comparator.<Path>comparingLong(PimmLog::modified).reversed())
                .skip(20)
                .toList()) {
                Files.deleteIfExists(old);
            }
        } catch (IOException ignored) {
        }
    }

    private static void rotateChannel(Path file) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) < CHANNEL_LIMIT) {
            return;
        }
        for (int index = 3; index >= 1; index--) {
            // Moves from the highest index down (.2 to .3, .1 to .2, file to .1) so no archive is
            // overwritten before it has moved; the old .3 is replaced, leaving at most three
            // archives.
            Path source = index == 1 ? file : file.resolveSibling(file.getFileName() + "." + (index - 1));
            Path target = file.resolveSibling(file.getFileName() + "." + index);
            if (Files.isRegularFile(source)) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
