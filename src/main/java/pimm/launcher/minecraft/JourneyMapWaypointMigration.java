/*
 * Gathers JourneyMap waypoint JSON files from every multiplayer world folder under
 * journeymap/data/mp and keeps only the newest file for each waypoint id. It then copies each of
 * those files into the Command~Line world's waypoints folder and writes a marker receipt, so later
 * runs return at once. The public migrate wraps the IOException-throwing version, logging and
 * turning a failure into an incomplete result. Every write is staged in a ".pimm-new" sibling and
 * then moved into place. The marker is written only after all copies succeed, so a run that fails
 * partway is repeated on the next call.
 */
package pimm.launcher.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import pimm.launcher.util.PimmLog;

/** Один раз переносит валидные метки JourneyMap в общий каталог Command~Line. */
public final class JourneyMapWaypointMigration {
    static final String CANONICAL_WORLD = "Command~Line";

    /**
     * Only the marker's presence as a regular file is checked; the receipt text written into it is
     * never read back.
     */
    private static final String MARKER = ".pimm-waypoint-identity-v1";
    /**
     * Files of zero bytes or larger than 1 MiB are treated as not being waypoints and are skipped.
     */
    private static final long MAX_WAYPOINT_BYTES = 1024L * 1024L;

    private JourneyMapWaypointMigration() {
    }

    /**
     * Never throws IOException: a failure is logged on the "journeymap" channel and returned as
     * complete=false, so the next call tries again, while a success is logged only when something
     * was copied or replaced.
     */
    public static MigrationResult migrate(Path gameDirectory, PimmLog log) {
        try {
            MigrationResult result = migrate(gameDirectory);
            if (result.copied() > 0 || result.replaced() > 0) {
                log.info("JourneyMap: перенесено меток в постоянный каталог " + CANONICAL_WORLD
                        + ": новых=" + result.copied() + ", обновлено=" + result.replaced());
            }
            return result;
        } catch (IOException error) {
            log.channel("journeymap", "Не удалось подготовить постоянный каталог меток: " + error.getMessage());
            return new MigrationResult(0, 0, false);
        }
    }

    static MigrationResult migrate(Path gameDirectory) throws IOException {
        Path root = gameDirectory.toAbsolutePath().normalize().resolve("journeymap");
        Path marker = root.resolve(MARKER);
        if (Files.isRegularFile(marker)) {
            return new MigrationResult(0, 0, true);
        }
        Path multiplayer = root.resolve("data").resolve("mp");
        // With no mp folder there is nothing to migrate, and no marker is written, so the check
        // runs again on every call.
        if (!Files.isDirectory(multiplayer)) {
            return new MigrationResult(0, 0, false);
        }
        Path canonical = multiplayer.resolve(CANONICAL_WORLD).resolve("waypoints").normalize();
        // Keeps the target folder under mp even if the world-name constant is changed to something
        // that normalizes upward.
        if (!canonical.startsWith(multiplayer)) {
            throw new IOException("Недопустимый каталог JourneyMap");
        }

        Map<String, Candidate> newestById = new HashMap<>();
        try (Stream<Path> worlds = Files.list(multiplayer)) {
            // The Command~Line world is listed too, so waypoints already in the target folder
            // compete with the copies from other worlds.
            for (Path world : worlds.filter(Files::isDirectory).toList()) {
                Path waypoints = world.resolve("waypoints");
                if (!Files.isDirectory(waypoints)) {
                    continue;
                }
                try (Stream<Path> files = Files.list(waypoints)) {
                    for (Path file : files.filter(Files::isRegularFile)
                            .filter(filePath -> filePath.getFileName().toString().toLowerCase().endsWith(".json"))
                            .toList()) {
                        Candidate candidate = candidate(file);
                        if (candidate == null) {
                            continue;
                        }
                        Candidate current = newestById.get(candidate.id());
                        // A newer modification time wins; on a tie, a file already in the target
                        // folder is kept, so it is not copied over itself. Between two ties
                        // outside that folder, the file listed first stays, because the time check
                        // is strict.
                        if (current == null || candidate.modified() > current.modified()
                                || (candidate.modified() == current.modified()
                                && candidate.file().startsWith(canonical))) {
                            newestById.put(candidate.id(), candidate);
                        }
                    }
                }
            }
        }

        Files.createDirectories(canonical);
        int copied = 0;
        int replaced = 0;
        List<Candidate> candidates = new ArrayList<>(newestById.values());
        // Sorting by id makes name collisions resolve in the same order every run: the first id
        // takes the plain file name and later ids get a suffixed one.
        candidates.sort(Comparator.comparing(Candidate::id));
        for (Candidate candidate : candidates) {
            Path target = targetFor(canonical, candidate);
            if (Files.isRegularFile(target)) {
                Candidate existing = candidate(target);
                // Overwrites when the target no longer parses as a waypoint, holds another id, or
                // is older than the winner; an equal or newer target is left alone and not
                // counted.
                if (existing == null || !existing.id().equals(candidate.id())
                        || existing.modified() < candidate.modified()) {
                    copyAtomically(candidate.file(), target);
                    replaced++;
                }
                continue;
            }
            copyAtomically(candidate.file(), target);
            copied++;
        }

        String receipt = "version=1\ncompletedAt=" + Instant.now()
                + "\ncanonical=" + CANONICAL_WORLD
                + "\ncopied=" + copied
                + "\nreplaced=" + replaced
                + "\n";
        // The marker is written last, so an IOException in any earlier step leaves the migration
        // to be rerun.
        writeAtomically(marker, receipt.getBytes(StandardCharsets.UTF_8));
        return new MigrationResult(copied, replaced, true);
    }

    /**
     * Returns null for anything that is not a waypoint, such as a bad size, invalid JSON, a
     * non-object or a missing, blank or longer-than-512 id. IOExceptions from reading the file are
     * not caught, so they abort the whole migration.
     */
    private static Candidate candidate(Path file) throws IOException {
        long size = Files.size(file);
        if (size <= 0L || size > MAX_WAYPOINT_BYTES) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject object = parsed.getAsJsonObject();
            if (!object.has("id") || !object.get("id").isJsonPrimitive()) {
                return null;
            }
            // A numeric id is taken in its string form, so 42 and "42" count as the same waypoint.
            String id = object.get("id").getAsString().trim();
            if (id.isEmpty() || id.length() > 512) {
                return null;
            }
            return new Candidate(id, file, Files.getLastModifiedTime(file).toMillis());
        } catch (RuntimeException notWaypoint) {
            return null;
        }
    }

    /**
     * Keeps the source file name when it is free or already holds the same id. Otherwise it
     * appends "-pimm-" and the id's hashCode in hex: "home.json" with id "a" (hashCode 97) becomes
     * "home-pimm-61.json".
     */
    private static Path targetFor(Path canonical, Candidate candidate) throws IOException {
        Path original = canonical.resolve(candidate.file().getFileName()).normalize();
        if (!original.startsWith(canonical)) {
            throw new IOException("Недопустимое имя метки JourneyMap");
        }
        if (!Files.exists(original)) {
            return original;
        }
        Candidate existing = candidate(original);
        if (existing != null && existing.id().equals(candidate.id())) {
            return original;
        }
        String name = candidate.file().getFileName().toString();
        // Cuts a trailing ".json" of any case (5 characters); names without that ending keep their
        // full text before the suffix.
        int stemLength = name.toLowerCase().endsWith(".json") ? name.length() - 5 : name.length();
        String distinct = name.substring(0, stemLength)
                + "-pimm-" + Integer.toUnsignedString(candidate.id().hashCode(), 16)
                + ".json";
        Path target = canonical.resolve(distinct).normalize();
        if (!target.startsWith(canonical)) {
            throw new IOException("Недопустимое имя метки JourneyMap");
        }
        return target;
    }

    /**
     * COPY_ATTRIBUTES keeps the source's modification time, so the copy compares as equal, not
     * older, against its source. The finally block removes the staging file if the copy or move
     * fails; after a successful move it no longer exists.
     */
    private static void copyAtomically(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".pimm-new");
        try {
            Files.copy(source, temporary,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            moveAtomically(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void writeAtomically(Path target, byte[] content) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".pimm-new");
        try {
            Files.write(temporary, content);
            moveAtomically(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Where the file system cannot move atomically, this falls back to a plain replacing move,
     * which is then not guaranteed to be atomic.
     */
    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * modified holds the last-modified time in epoch milliseconds.
     */
    private record Candidate(String id, Path file, long modified) {
    }

    /**
     * complete is true when the marker already existed or has just been written.
     */
    public record MigrationResult(int copied, int replaced, boolean complete) {
    }
}
