/*
 * Keeps a local copy of the manuals archive in step with the release server, and falls back to a
 * cached or built-in copy when that fails. synchronize asks remote() for the channel manifest,
 * which is checked by ReleaseTrustStore. It names a revision folder after the archive's SHA-256 or
 * ETag and calls install() only when that folder lacks index.json. install and bundled() share the
 * same sequence: extract into a ".new" sibling, validate with ManualLibrary.load, then move into
 * place. current.txt records the last published revision, and cached() reads it back when the
 * network path throws IOException.
 */
package pimm.launcher.manuals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pimm.launcher.PimmVersion;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.security.ReleaseTrustStore;
import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;

/**
 * Поставляет набор руководств автоматически. Новый zip распаковывается во
 * временный каталог и публикуется только после проверки справочника, поэтому
 * пользователь никогда не читает половину обновления.
 */
public final class ManualsService {
    /**
     * Matched case-insensitively against manifest file names; it is also the base of the staging
     * name "manuals.zip.download".
     */
    private static final String ARCHIVE = "manuals.zip";
    private static final String BUNDLED_ARCHIVE = "/pimm/manuals.zip";
    /**
     * Counts every ZIP entry, directories included, so the 513th entry aborts extraction.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 512;
    /**
     * Applies to the sum of all decompressed bytes in one archive: 64 MiB, or 67,108,864 bytes.
     */
    private static final long MAX_EXTRACTED_BYTES = 64L * 1024 * 1024;
    /**
     * One client is shared by all manifest requests; remote() adds a per-request 20-second timeout
     * on top of this 10-second connect timeout.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final DownloadManager downloads;
    private final PimmLog log;

    /**
     * log may be null; synchronize checks it before every use.
     */
    public ManualsService(PimmLog log) {
        this.log = log;
        this.downloads = new DownloadManager(log);
    }

    /**
     * Uses the launcher's own PimmVersion.CHANNEL as the channel.
     */
    public ManualLibrary synchronize(Path launcherHome, String optionalKey, String sessionToken,
                                     ProgressListener progress)
            throws IOException, InterruptedException {
        return synchronize(launcherHome, optionalKey, sessionToken, PimmVersion.CHANNEL, progress);
    }

    /**
     * Возвращает справочник, соответствующий выбранному каналу сборки, а не
     * фиксированному каналу самого Лаунчера. При недоступности сервера
     * используется сохранённая или встроенная версия.
     */
    public ManualLibrary synchronize(Path launcherHome, String optionalKey, String sessionToken,
                                     String channel, ProgressListener progress)
            throws IOException, InterruptedException {
        // safeRevision keeps only [A-Za-z0-9._-] and rejects "." and "..", so resolving a revision
        // here cannot leave the versions folder.
        Path manuals = launcherHome.resolve("manuals").toAbsolutePath().normalize();
        Files.createDirectories(manuals);
        try {
            Remote remote = remote(launcherHome, optionalKey, sessionToken, channel);
            // The SHA-256 is preferred and the ETag is the fallback. A 64-character hex digest is
            // cut to its first 32 characters, and an ETag such as "abc-1" in quotes becomes abc-1.
            // If both are blank, safeRevision throws and control goes to the cache fallback.
            String revision = safeRevision(remote.sha256().isBlank() ? remote.etag()
                    : remote.sha256());
            Path version = manuals.resolve("versions").resolve(revision);
            // index.json marks a completed revision; a folder without it is treated as not
            // installed.
            ManualLibrary library = null;
            if (Files.isRegularFile(version.resolve("index.json"))) {
                try {
                    library = ManualLibrary.load(version);
                } catch (IOException invalidExisting) {
                    deleteTree(version);
                }
            }
            if (library == null) {
                install(remote, version, manuals, optionalKey, sessionToken, progress);
                library = ManualLibrary.load(version);
            } else {
                progress.update("Мануалы PIMM актуальны", 1.0);
            }
            // The pointer is written only after the revision loads, and cached() relies on it when
            // the server later fails.
            Files.writeString(manuals.resolve("current.txt"), revision, StandardCharsets.UTF_8);
            return library;
        } catch (IOException failure) {
            ManualLibrary cached = cached(manuals);
            if (cached != null) {
                if (log != null) log.channel("network", "Использован кеш мануалов: " + failure.getMessage());
                progress.update("Открыта сохранённая версия мануалов", 1.0);
                return cached;
            }
            // The built-in copy is used only when current.txt is missing or its revision does not
            // load.
            try {
                ManualLibrary bundled = bundled(manuals, progress);
                if (log != null) {
                    log.channel("network", "Использована встроенная книга PIMM: " + failure.getMessage());
                }
                return bundled;
            } catch (IOException bundledFailure) {
                // Сохраняем основную причину сети, но не теряем диагностику сборки.
                failure.addSuppressed(bundledFailure);
                throw failure;
            }
        }
    }

    /**
     * Tries each base in PimmApiClient.BASES in order and returns from the first one whose
     * manifest verifies and lists manuals.zip. Each failure replaces the previous one, so the
     * error thrown is the last base's. If BASES is empty, a generic "unavailable" error is thrown.
     */
    private Remote remote(Path trustHome, String key, String sessionToken, String channel)
            throws IOException, InterruptedException {
        IOException last = null;
        for (URI base : PimmApiClient.BASES) {
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(base.resolve(
                                "/api/updates/" + channel))
                        .timeout(Duration.ofSeconds(20))
                        .header("User-Agent", PimmVersion.USER_AGENT)
                        .GET();
                authorize(builder, key, sessionToken);
                HttpResponse<String> response = client.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // A non-200 status only skips this base; the next one is tried.
                if (response.statusCode() != 200) throw new IOException("Мануалы: HTTP " + response.statusCode());
                // Проверяем manifest через ReleaseTrustStore прежде, чем доверять
                // списку файлов и SHA-256, ETag или URL руководств.
                new ReleaseTrustStore().verify(trustHome,
                        response.body().getBytes(StandardCharsets.UTF_8), response.headers());
                // The string parsed here is the same text whose UTF-8 bytes were just verified.
                JsonObject manifest = JsonParser.parseString(response.body()).getAsJsonObject();
                for (JsonElement element : manifest.getAsJsonArray("files")) {
                    JsonObject file = element.getAsJsonObject();
                    // The first entry whose name matches is used. An entry without "name" raises a
                    // runtime exception, which is wrapped below.
                    if (!ARCHIVE.equalsIgnoreCase(file.get("name").getAsString())) continue;
                    // url is resolved against the base, so relative URLs point at the server that
                    // served the manifest. size is required, while sha256 and etag default to ""
                    // through text().
                    return new Remote(base.resolve(file.get("url").getAsString()),
                            file.get("size").getAsLong(), text(file, "sha256"), text(file, "etag"));
                }
                throw new IOException("В канале " + channel + " отсутствует " + ARCHIVE);
            } catch (IOException | RuntimeException failure) {
                // JSON shape errors, such as a missing "files" array or a wrong type, become an
                // IOException so that synchronize's fallback catches them.
                last = failure instanceof IOException io ? io : new IOException(
                        "Повреждён manifest мануалов", failure);
            }
        }
        throw last == null ? new IOException("Сервер мануалов PIMM недоступен") : last;
    }

    private void install(Remote remote, Path version, Path manuals, String key, String sessionToken,
                         ProgressListener progress) throws IOException, InterruptedException {
        Files.createDirectories(version.getParent());
        // The staging file sits in the manuals folder and is deleted in the finally block whether
        // install succeeds or fails.
        Path archive = manuals.resolve(ARCHIVE + ".download");
        // Same headers and blank checks as authorize(), passed here as a map for DownloadManager.
        Map<String, String> headers = new HashMap<>();
        if (sessionToken != null && !sessionToken.isBlank()) {
            headers.put("Authorization", "Bearer " + sessionToken);
        }
        if (key != null && !key.isBlank()) headers.put("X-PIMM-Update-Key", key);
        // Download progress is scaled to 0–0.85; for example, a half-finished download reports
        // 0.425. The final update supplies 1.0.
        downloads.download(new DownloadManager.Request(remote.uri(), archive, "мануалы PIMM",
                        PimmVersion.USER_AGENT, headers, "SHA-256", remote.sha256(),
                        remote.size(), 128L * 1024 * 1024, 3, Duration.ofMinutes(5)),
                (stage, value) -> progress.update(stage, value * 0.85));
        // "<revision>.new" is cleared first so files left by an interrupted run cannot mix with
        // this extraction.
        Path temporary = version.resolveSibling(version.getFileName() + ".new");
        deleteTree(temporary);
        try {
            extract(archive, temporary);
            // Перед публикацией убеждаемся, что в архиве действительно есть
            // корректный локальный справочник, а не просто любые файлы.
            ManualLibrary.load(temporary);
            // Removes a folder that exists without index.json, so the move gets a free target.
            deleteTree(version);
            try {
                // If the file system cannot move atomically, a plain move is used instead.
                Files.move(temporary, version, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, version);
            }
            progress.update("Мануалы PIMM обновлены", 1.0);
        } finally {
            Files.deleteIfExists(archive);
            // After a successful move the temporary folder is gone and this call does nothing;
            // after a failure it removes the partial extraction.
            deleteTree(temporary);
        }
    }

    /**
     * Opens the file, delegates to the stream version and closes the file afterwards.
     */
    static void extract(Path archive, Path destination) throws IOException {
        try (InputStream input = Files.newInputStream(archive)) {
            extract(input, destination);
        }
    }

    /**
     * Развёртывает руководства, встроенные в ресурсы Лаунчера.
     * Revision включает версию Лаунчера, чтобы обновление приложения
     * подменяло только свой локальный мануал, не затрагивая серверный кеш.
     */
    static ManualLibrary bundled(Path manuals, ProgressListener progress) throws IOException {
        // For example, version 1.4.0 gives bundled-1.4.0. Characters outside [A-Za-z0-9._-] are
        // removed, and the result is cut to 32 characters.
        String revision = safeRevision("bundled-" + PimmVersion.VERSION);
        Path versions = manuals.resolve("versions").toAbsolutePath().normalize();
        Path version = versions.resolve(revision).normalize();
        // This rejects a revision that resolves outside the versions folder.
        if (!version.startsWith(versions)) {
            throw new IOException("Недопустимый путь встроенных мануалов");
        }
        try {
            // Reuses an earlier extraction when it loads; a failed load falls to the catch, which
            // deletes the folder.
            if (Files.isRegularFile(version.resolve("index.json"))) {
                ManualLibrary library = ManualLibrary.load(version);
                Files.writeString(manuals.resolve("current.txt"), revision, StandardCharsets.UTF_8);
                progress.update("Открыта встроенная книга PIMM", 1.0);
                return library;
            }
        } catch (IOException invalidExisting) {
            // Повреждённая предыдущая попытка пересоздаётся из
            // ресурса текущей версии Лаунчера.
            deleteTree(version);
        }
        Path temporary = version.resolveSibling(version.getFileName() + ".new");
        deleteTree(temporary);
        try (InputStream input = ManualsService.class.getResourceAsStream(BUNDLED_ARCHIVE)) {
            // getResourceAsStream returns null when the resource is absent from the classpath.
            if (input == null) {
                throw new IOException("В сборке Launcher отсутствует встроенная книга PIMM");
            }
            extract(input, temporary);
        }
        // Проверяем ресурс той же загрузкой справочника, что и серверный
        // архив, прежде чем публиковать его.
        ManualLibrary.load(temporary);
        // Removes a folder that exists without index.json, which the check above leaves in place,
        // so the move gets a free target.
        deleteTree(version);
        try {
            Files.move(temporary, version,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, version);
        } finally {
            // This is a no-op after a successful move and cleans up after a failed one.
            deleteTree(temporary);
        }
        Files.writeString(manuals.resolve("current.txt"), revision, StandardCharsets.UTF_8);
        progress.update("Открыта встроенная книга PIMM", 1.0);
        // Loads again from the published location, so the returned library refers to the final
        // path rather than the staging one.
        return ManualLibrary.load(version);
    }

    /** Безопасно распаковывает ограниченный ZIP в указанный корень, создавая его при необходимости. */
    private static void extract(InputStream input, Path destination) throws IOException {
        // Both root and targets are absolute and normalized, so the startsWith comparison works on
        // the same form.
        Path root = destination.toAbsolutePath().normalize();
        Files.createDirectories(root);
        // Keeps two entries from writing the same file; for example, "a/b.md" and "a/./b.md"
        // normalize to one path.
        Set<Path> extracted = new HashSet<>();
        long totalBytes = 0;
        int entryCount = 0;
        byte[] buffer = new byte[16 * 1024];
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entryCount > MAX_ARCHIVE_ENTRIES) {
                    throw new IOException("manuals.zip содержит слишком много файлов");
                }
                // Backslashes become slashes so Windows-style names get the same check; "../x"
                // normalizes above root and is rejected.
                Path target = root.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!target.startsWith(root)) throw new IOException("Недопустимый путь в manuals.zip");
                if (!extracted.add(target)) throw new IOException("Повторяющийся путь в manuals.zip");
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (OutputStream output = Files.newOutputStream(target)) {
                        int read;
                        // totalBytes runs across all entries, so two 40 MiB files fail partway
                        // through the second, once 64 MiB is passed.
                        while ((read = zip.read(buffer)) >= 0) {
                            if (read == 0) continue;
                            totalBytes += read;
                            if (totalBytes > MAX_EXTRACTED_BYTES) {
                                throw new IOException("Распакованные мануалы превышают допустимый размер");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
        // An archive with no entries fails, even though the root folder has already been created.
        if (entryCount == 0) throw new IOException("manuals.zip пуст");
    }

    /**
     * Returns null rather than throwing, so that synchronize moves on to the built-in copy.
     * Surrounding whitespace, such as a trailing newline in current.txt, is trimmed by
     * safeRevision.
     */
    private static ManualLibrary cached(Path manuals) {
        try {
            Path pointer = manuals.resolve("current.txt");
            if (!Files.isRegularFile(pointer)) return null;
            String revision = safeRevision(Files.readString(pointer, StandardCharsets.UTF_8));
            Path version = manuals.resolve("versions").resolve(revision).normalize();
            // This is the same containment check as in bundled(), applied to the revision read
            // from the pointer file.
            if (!version.startsWith(manuals.resolve("versions").normalize())) return null;
            return ManualLibrary.load(version);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Each header is added only when its value is non-blank, so anonymous requests carry neither.
     */
    private static void authorize(HttpRequest.Builder builder, String key, String sessionToken) {
        if (sessionToken != null && !sessionToken.isBlank()) {
            builder.header("Authorization", "Bearer " + sessionToken);
        }
        if (key != null && !key.isBlank()) {
            builder.header("X-PIMM-Update-Key", key);
        }
    }

    /**
     * A missing field gives "". A JSON null value makes getAsString throw, and remote() wraps that
     * as a manifest error.
     */
    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    /**
     * Steps in order: trim, remove disallowed characters, cut to 32, then reject blank, "." and
     * "..". For example, " ab/c " becomes "abc". The error message mentions the manifest even when
     * the value comes from current.txt or the launcher version.
     */
    private static String safeRevision(String value) throws IOException {
        String revision = value == null ? ""
                : value.trim().replaceAll("[^A-Za-z0-9._-]", "");
        if (revision.length() > 32) revision = revision.substring(0, 32);
        if (revision.isBlank() || revision.equals(".") || revision.equals("..")) {
            throw new IOException("Manifest не содержит ревизию manuals.zip");
        }
        return revision;
    }

    /**
     * Sorting in reverse order puts every child path before its parent, so each directory is
     * already empty when it is deleted. A missing root is a no-op.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder())
                    .toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * sha256 and etag may be "" when the manifest omits them; size comes from the manifest and is
     * passed to the download request.
     */
    private record Remote(URI uri, long size, String sha256, String etag) {}
}
