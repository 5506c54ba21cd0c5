/*
 * Keeps a game directory in step with the server's release for a channel. synchronize first asks
 * the ManifestResolver for a verified modpack manifest; when one is present, FileRepairService
 * either checks the cached files for an offline launch or repairs the tree. Otherwise the archive
 * path fetches the channel's update manifest itself, verifies it through ReleaseTrustStore, and
 * then downloads, extracts and prunes each managed archive in turn. Per-archive state (the stored
 * etag and the list of extracted entries) lives in the .pimm-native-update folder, so an unchanged
 * etag skips the download and the entry list lets files dropped from a new archive be deleted.
 */
package pimm.launcher.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pimm.launcher.PimmVersion;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.modpack.FileOwnershipPolicy;
import pimm.launcher.modpack.FileRepairService;
import pimm.launcher.modpack.ModpackManifestClient;
import pimm.launcher.modpack.PimmManifest;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.security.ReleaseTrustStore;
import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;

public final class UpdateService {
    /**
     * The position of each name splits the progress range: files.zip reports within 0..0.5 and
     * mods.zip within 0.5..1.0.
     */
    private static final List<String> MANAGED_ARCHIVES = List.of("files.zip", "mods.zip");
    /**
     * One client is shared by every manifest request; Redirect.NORMAL follows redirects except
     * from https to http.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private final DownloadManager downloads;
    private final PimmLog log;
    /**
     * The public constructors wire this to ModpackManifestClient.fetchVerified; the
     * package-private constructor accepts another resolver and rejects null.
     */
    private final ManifestResolver manifestResolver;

    public UpdateService() { this(null); }
    public UpdateService(PimmLog log) { this(log, (channel, key, token, home) -> new ModpackManifestClient().fetchVerified(channel, key, token, home)); }
    /**
     * log may be null, so every log call below is guarded.
     */
    UpdateService(PimmLog log, ManifestResolver manifestResolver) { this.log = log; this.downloads = new DownloadManager(log); this.manifestResolver = Objects.requireNonNull(manifestResolver, "manifestResolver"); }

    public void synchronize(LauncherConfig config, String optionalKey, String sessionToken, ProgressListener progress) throws IOException, InterruptedException {
        String channel = config.releaseChannel().serverName();
        var fetched = manifestResolver.fetch(channel, optionalKey, sessionToken, config.home());
        if (fetched.manifest().isPresent()) {
            var manifest = fetched.manifest().orElseThrow();
            HashMap<String, String> headers = new HashMap<>();
            // The bearer token and update key are sent only when non-blank, the same rule
            // authorize and synchronizeArchive apply.
            if (sessionToken != null && !sessionToken.isBlank()) {
                headers.put("Authorization", "Bearer " + sessionToken);
            }
            if (optionalKey != null && !optionalKey.isBlank()) {
                headers.put("X-PIMM-Update-Key", optionalKey);
            }
            var repair = new FileRepairService(config.gameDirectory(), config.gameRoot(), config.home(), log, headers);
            // A manifest served from the verified cache means the server could not be reached, so
            // files are only checked against it, nothing is downloaded, and progress is reported
            // complete.
            if (fetched.source() == ModpackManifestClient.Source.VERIFIED_CACHE) {
                var result = repair.verifyForOfflineLaunch(manifest, fetched.signedEvidence());
                if (log != null) {
                    log.channel("network", "Офлайн-запуск проверенной сборки " + manifest.version()
                            + ": " + result.managedVerified() + " managed files, evidence=" + result.evidence());
                }
                progress.update("Сервер обновлений недоступен — проверенная сборка готова", 1.0);
                return;
            }
            var result = repair.repair(manifest, progress, fetched.signedEvidence());
            if (log != null) {
                log.channel("updater", "Modpack " + manifest.version() + " verified: "
                        + result.managedVerified() + " managed files, tree=" + result.treeSha256()
                        + ", receipt=" + result.verificationReceipt());
            }
            return;
        }
        // When the resolver yields no manifest, the archive path runs with the config home as the
        // trust home for signature checks.
        synchronizeInternal(config.gameDirectory(), optionalKey, sessionToken, progress, config.home(), channel);
    }

    public void synchronizeForLaunch(LauncherConfig config, String optionalKey, String sessionToken, ProgressListener progress) throws IOException, InterruptedException { synchronize(config, optionalKey, sessionToken, progress); }

    /**
     * This overload skips the resolver and uses the state folder inside gameDirectory as trust
     * home and the build's own channel.
     */
    public void synchronize(Path gameDirectory, String optionalKey, String sessionToken, ProgressListener progress) throws IOException, InterruptedException { synchronizeInternal(gameDirectory, optionalKey, sessionToken, progress, gameDirectory.resolve(".pimm-native-update"), PimmVersion.CHANNEL); }

    private void synchronizeInternal(Path gameDirectory, String optionalKey, String sessionToken, ProgressListener progress, Path trustHome, String channel) throws IOException, InterruptedException {
        Files.createDirectories(gameDirectory);
        // Holds name.etag, name.files and name.download for each archive.
        Path state = gameDirectory.resolve(".pimm-native-update");
        Files.createDirectories(state);
        Manifest manifest = manifest(optionalKey, sessionToken, trustHome, channel);
        for (int index = 0; index < MANAGED_ARCHIVES.size(); index++) {
            String archiveName = MANAGED_ARCHIVES.get(index);
            // A missing archive aborts the run, but an archive already processed before it stays
            // applied.
            JsonObject remote = find(manifest.json().getAsJsonArray("files"), archiveName);
            if (remote == null) throw new IOException("В манифесте " + channel + " отсутствует " + archiveName);
            synchronizeArchive(manifest.base(), remote, gameDirectory, state, optionalKey, sessionToken, index, progress);
        }
        progress.update("Файлы PIMM проверены", 1.0);
    }

    /**
     * Tries each base in PimmApiClient.BASES in order and returns the first whose response is HTTP
     * 200, passes verification and parses as a JSON object. The base is kept so archive urls
     * resolve against the same server. Failures of any kind are recorded and the next base is
     * tried; only the last error is thrown, while InterruptedException ends the loop at once.
     */
    private Manifest manifest(String key, String sessionToken, Path trustHome, String channel) throws IOException, InterruptedException {
        IOException last = null;
        for (URI base : PimmApiClient.BASES) {
            try {
                var builder = HttpRequest.newBuilder(base.resolve("/api/updates/" + channel)).timeout(Duration.ofSeconds(20)).header("User-Agent", PimmVersion.USER_AGENT).GET();
                authorize(builder, key, sessionToken);
                HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() != 200) {
                    last = new IOException("Манифест " + channel + " вернул HTTP " + response.statusCode());
                    continue;
                }
                // Verification runs on the exact UTF-8 body bytes plus the response headers before
                // parsing; if it throws, the next base is tried.
                var verification = new ReleaseTrustStore().verify(trustHome, response.body().getBytes(StandardCharsets.UTF_8), response.headers());
                if (log != null) log.channel("updater", channel + " manifest: " + verification);
                return new Manifest(base, JsonParser.parseString(response.body()).getAsJsonObject());
            } catch (IOException | RuntimeException error) { last = error instanceof IOException io ? io : new IOException("Повреждён манифест beta", error); }
        }
        // last stays null only when BASES is empty.
        throw last == null ? new IOException("Сервер обновлений канала " + channel + " недоступен") : last;
    }

    /**
     * A stored etag equal to the manifest's marks the archive as current. Otherwise the archive is
     * downloaded, extracted over gameDirectory, stale entries are pruned, and the state files are
     * rewritten.
     */
    private void synchronizeArchive(URI base, JsonObject remote, Path gameDirectory, Path state, String key, String sessionToken, int archiveIndex, ProgressListener progress) throws IOException, InterruptedException {
        String name = remote.get("name").getAsString();
        String etag = remote.get("etag").getAsString();
        Path etagFile = state.resolve(name + ".etag");
        Path entriesFile = state.resolve(name + ".files");
        // trim tolerates surrounding whitespace in the stored etag.
        if (Files.isRegularFile(etagFile) && etag.equals(Files.readString(etagFile, StandardCharsets.UTF_8).trim())) {
            progress.update("Без изменений: " + name, (archiveIndex + 1.0) / MANAGED_ARCHIVES.size());
            return;
        }
        // URI.resolve keeps an absolute url as is and resolves a relative one against the
        // manifest's base.
        URI uri = base.resolve(remote.get("url").getAsString());
        long total = remote.get("size").getAsLong();
        Path download = state.resolve(name + ".download");
        var headers = new HashMap<String, String>();
        if (sessionToken != null && !sessionToken.isBlank()) headers.put("Authorization", "Bearer " + sessionToken);
        if (key != null && !key.isBlank()) headers.put("X-PIMM-Update-Key", key);
        String sha256 = remote.has("sha256") ? remote.get("sha256").getAsString() : "";
        // The download fraction is scaled into the first 90% of this archive's slot: for mods.zip
        // (index 1) at local 0.5, (1 + 0.45) / 2 = 0.725.
        downloads.download(new DownloadManager.Request(uri, download, name, PimmVersion.USER_AGENT, headers, "SHA-256", sha256, total, 1L << 32, 3, Duration.ofMinutes(15)), (stage, local) -> progress.update(stage, (archiveIndex + Math.min(0.9, local * 0.9)) / MANAGED_ARCHIVES.size()));

        // The previous entry list is read before extraction so that entries missing from the new
        // archive can be deleted afterwards, only where the ownership policy allows it and no other
        // managed archive's entry list holds them.
        Set<String> previous = readEntries(entriesFile);
        Set<String> current = extract(download, gameDirectory, stage -> progress.update(stage, (archiveIndex + 0.92) / MANAGED_ARCHIVES.size()));
        Set<String> ownedElsewhere = new HashSet<>();
        for (int other = 0; other < MANAGED_ARCHIVES.size(); other++) if (other != archiveIndex) ownedElsewhere.addAll(readEntries(state.resolve(MANAGED_ARCHIVES.get(other) + ".files")));
        for (String old : previous) if (!current.contains(old) && !ownedElsewhere.contains(old) && FileOwnershipPolicy.mayDelete(FileOwnershipPolicy.effective(PimmManifest.Scope.INSTANCE, old, PimmManifest.FilePolicy.MANAGED))) Files.deleteIfExists(resolveSecure(gameDirectory, old));
        // The entry list and then the etag are written only after extraction and pruning succeed;
        // if anything throws earlier, the old etag remains and the next run downloads again.
        Files.write(entriesFile, current.stream().sorted().toList(), StandardCharsets.UTF_8);
        Files.writeString(etagFile, etag, StandardCharsets.UTF_8);
        Files.deleteIfExists(download);
        progress.update("Применён " + name, (archiveIndex + 1.0) / MANAGED_ARCHIVES.size());
    }

    /**
     * Walks the zip stream, decoding entry names as IBM866 and turning backslashes into slashes,
     * and checks every path through resolveSecure. The returned set holds file entries only,
     * including preserved ones so that they are never pruned. An archive with no file entries
     * throws.
     */
    static Set<String> extract(Path zip, Path target, Consumer<String> stage) throws IOException {
        Set<String> entries = new HashSet<>();
        try (InputStream raw = Files.newInputStream(zip); ZipInputStream in = new ZipInputStream(raw, Charset.forName("IBM866"))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String relative = entry.getName().replace('\\', '/');
                Path destination = resolveSecure(target, relative);
                if (entry.isDirectory()) Files.createDirectories(destination);
                else {
                    var policy = FileOwnershipPolicy.effective(PimmManifest.Scope.INSTANCE, relative, PimmManifest.FilePolicy.MANAGED);
                    // An existing file whose policy preserves it is left untouched but still
                    // recorded as owned by the archive.
                    if (Files.exists(destination) && FileOwnershipPolicy.preservesExisting(policy)) {
                        entries.add(relative);
                        in.closeEntry();
                        continue;
                    }
                    Files.createDirectories(destination.getParent());
                    // Content goes to a sibling temporary file first; identical content leaves the
                    // destination untouched, otherwise it is replaced atomically, and finally
                    // removes the temporary file if the copy or replace failed.
                    Path temporary = destination.resolveSibling(destination.getFileName() + ".pimm-native-new");
                    try {
                        Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
                        // Files.mismatch returns -1 when both files have the same bytes.
                        if (Files.isRegularFile(destination) && Files.mismatch(temporary, destination) == -1) {
                            Files.delete(temporary);
                        } else {
                            DownloadManager.atomicReplace(temporary, destination);
                        }
                    } finally {
                        Files.deleteIfExists(temporary);
                    }
                    entries.add(relative);
                    stage.accept("Применение: " + destination.getFileName());
                }
                in.closeEntry();
            }
        }
        if (entries.isEmpty()) throw new IOException("Архив PIMM пуст или повреждён");
        return entries;
    }

    /**
     * A missing list yields an empty set, so a first run deletes nothing.
     */
    private static Set<String> readEntries(Path file) throws IOException { return Files.isRegularFile(file) ? new HashSet<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : Set.of(); }
    /**
     * Both paths are normalized before the prefix check: with target /g, "mods/../../etc" becomes
     * /etc and an absolute "/etc" resolves to /etc; both are rejected as outside /g.
     */
    static Path resolveSecure(Path target, String relative) throws IOException { Path root = target.toAbsolutePath().normalize(); Path result = root.resolve(relative).normalize(); if (!result.startsWith(root)) throw new IOException("Недопустимый путь в архиве: " + relative); return result; }
    /**
     * Names match case-insensitively; the first match wins and null means absent. Each item must
     * be an object with a name field.
     */
    private static JsonObject find(JsonArray files, String name) { for (JsonElement item : files) { JsonObject object = item.getAsJsonObject(); if (name.equalsIgnoreCase(object.get("name").getAsString())) return object; } return null; }
    private static void authorize(HttpRequest.Builder builder, String key, String sessionToken) { if (sessionToken != null && !sessionToken.isBlank()) builder.header("Authorization", "Bearer " + sessionToken); if (key != null && !key.isBlank()) builder.header("X-PIMM-Update-Key", key); }
    /**
     * Returns a FetchResult whose manifest may be empty, which sends synchronize down the archive
     * path.
     */
    @FunctionalInterface interface ManifestResolver {
        ModpackManifestClient.FetchResult fetch(String channel, String optionalKey, String sessionToken, Path home) throws IOException, InterruptedException;
    }
    /**
     * Pairs the parsed update manifest with the base it was fetched from.
     */
    private record Manifest(URI base, JsonObject json) {}
}
