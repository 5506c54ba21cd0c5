/*
 * Finds, downloads, prepares and hands off installation of newer PIMM launcher packages. check
 * works out the running package's channel and fetches that channel's manifest from each API base
 * in turn. If every base fails, it falls back to a signed copy cached on disk. newest reduces a
 * manifest to the best Candidate. downloadAndPrepare downloads the candidate under the launcher
 * home, extracts it within limits and validates the result as a PreparedUpdate. installAfterExit
 * writes a PowerShell script into a per-update transaction folder and starts it, so callers use
 * check, then downloadAndPrepare, then installAfterExit.
 */
package pimm.launcher.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Locale.ROOT;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pimm.launcher.PimmVersion;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.network.NetworkEndpoints;
import pimm.launcher.security.ReleaseTrustStore;
import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;

/**
 * Загружает обновления PIMM, проверяет SHA-256 перед заменой файлов и
 * устанавливает их после выхода лаунчера.
 */
public final class LauncherUpdateService {
    /**
     * Counted in extractSecure for every entry, directories included, so an archive with 25001
     * entries fails even if every entry is empty.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 25000;
    /**
     * Hard ceiling of 4 GiB on the total bytes extractSecure may write, whatever the ratio below
     * allows.
     */
    private static final long MAX_UNCOMPRESSED_BYTES = 4L * 1024L * 1024L * 1024L;
    /**
     * One GiB, used three ways: the largest size a manifest entry may declare in newest, the
     * download cap passed to DownloadManager, and the per-entry limit during extraction.
     */
    private static final long MAX_ENTRY_BYTES = 1024L * 1024L * 1024L;
    /**
     * Sets the total output limit in extractSecure to archive size × 100, floored at 64 MiB and
     * capped at 4 GiB. A 10 MiB archive may expand to 1000 MiB, a 100 KiB archive to 64 MiB, and a
     * 50 MiB archive only to 4 GiB, not 5000 MiB.
     */
    private static final long MAX_EXPANSION_RATIO = 100;

    // ZIP names of the portable, core and release packages of each channel.
    private static final Pattern BETA_PACKAGE = Pattern.compile(
            "PIMM(?:-Native|-Beta)?-(\\d+\\.\\d+\\.\\d+-beta(?:\\.\\d+)?)-portable\\.zip", Pattern.CASE_INSENSITIVE);
    /**
     * These patterns are applied with matches(), so the whole file name must fit, and group 1 is
     * the version. The beta forms accept an optional -Native or -Beta prefix and an optional beta
     * number, while the stable forms accept only a plain three-part version.
     */
    private static final Pattern STABLE_PACKAGE = Pattern.compile(
            "PIMM-(\\d+\\.\\d+\\.\\d+)-portable\\.zip", Pattern.CASE_INSENSITIVE);
    private static final Pattern BETA_CORE_PACKAGE = Pattern.compile(
            "PIMM(?:-Native|-Beta)?-(\\d+\\.\\d+\\.\\d+-beta(?:\\.\\d+)?)-core\\.zip", Pattern.CASE_INSENSITIVE);
    private static final Pattern STABLE_CORE_PACKAGE = Pattern.compile(
            "PIMM-(\\d+\\.\\d+\\.\\d+)-core\\.zip", Pattern.CASE_INSENSITIVE);
    /**
     * Unlike the beta portable and core patterns, the beta release name requires a beta number, so
     * "PIMM-1.5.0-beta.zip" is not a release package but "PIMM-1.5.0-beta.2.zip" is.
     */
    private static final Pattern BETA_RELEASE_PACKAGE = Pattern.compile(
            "PIMM-(\\d+\\.\\d+\\.\\d+-beta\\.\\d+)\\.zip", Pattern.CASE_INSENSITIVE);
    private static final Pattern STABLE_RELEASE_PACKAGE = Pattern.compile(
            "PIMM-(\\d+\\.\\d+\\.\\d+)\\.zip", Pattern.CASE_INSENSITIVE);

    /**
     * Redirects are never followed, so a 3xx reply reaches the status check in check and fails
     * there. Following one would fetch from an address that isTrustedReleaseArtifact never
     * examined.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final DownloadManager downloads;
    /**
     * May be null; every use in this class is guarded by a null check.
     */
    private final PimmLog log;

    /**
     * Builds a service without logging, and its DownloadManager also receives a null log.
     */
    public LauncherUpdateService() {
        this(null);
    }

    public LauncherUpdateService(PimmLog log) {
        this.log = log;
        this.downloads = new DownloadManager(log);
    }

    public Optional<Candidate> check(String sessionToken) throws IOException, InterruptedException {
        // Defaults the launcher home to the ".pimm-native" folder inside the user's home
        // directory.
        return check(sessionToken, Path.of(System.getProperty("user.home"), ".pimm-native"));
    }

    public Optional<Candidate> check(String sessionToken, Path launcherHome)
            throws IOException, InterruptedException {
        return check(sessionToken, launcherHome, PimmVersion.CHANNEL);
    }

    /**
     * Returns an empty result for development builds. It tries each API base in order and returns
     * the first parsed result, even an empty one, without consulting later bases. If every base
     * fails, it uses the cached signed manifest. If that is also unusable, it rethrows the last
     * failure.
     */
    public Optional<Candidate> check(String sessionToken, Path launcherHome, String channel)
            throws IOException, InterruptedException {
        if (PimmVersion.isDevelopmentBuild()) return Optional.empty();
        String selectedChannel = selfUpdateChannel(PimmVersion.VERSION);
        // A blank jpackage.app-path means the launcher is not running as a packaged app, and then
        // no repair is assumed.
        boolean repair = needsInstallationRepair(launcherHome, PimmVersion.VERSION,
                System.getProperty("jpackage.app-path", ""));
        // In repair mode there is no baseline, so the running version itself can be offered again.
        // For example, 1.4.2 running from a wrong folder can reinstall 1.4.2 into its canonical
        // slot, because withoutDowngrade keeps versions equal to the current one.
        String baselineVersion = repair ? null : PimmVersion.VERSION;
        // Core packages are only offered to a verified canonical installation.
        boolean allowCore = !repair && runningFromCanonicalInstallation(launcherHome, selectedChannel);
        // Logs the package version, channel and both decisions, so a skipped core package or a
        // forced repair can be traced afterwards.
        if (log != null) log.channel("updater", "Self-update: package=" + PimmVersion.VERSION
                + "; channel=" + selectedChannel + "; repair=" + repair + "; core=" + allowCore);
        // Holds the most recent failure across bases and is thrown only when the cached manifest
        // also yields nothing.
        IOException last = null;
        for (URI base : PimmApiClient.BASES) {
            try {
                URI manifestUri = base.resolve("/api/updates/" + selectedChannel);
                // The manifest address is checked before any request is sent; the client's
                // no-redirect setting keeps the request on this exact address.
                if (!NetworkEndpoints.isTrustedReleaseArtifact(manifestUri)) {
                    throw new IOException("Недоверенный адрес manifest PIMM");
                }
                var request = HttpRequest.newBuilder(manifestUri)
                        .timeout(Duration.ofSeconds(15))
                        .header("User-Agent", PimmVersion.USER_AGENT)
                        .GET();
                // The bearer token is sent only when it is non-blank, and it is trimmed so stray
                // whitespace from storage does not corrupt the header.
                if (sessionToken != null && !sessionToken.isBlank()) {
                    request.header("Authorization", "Bearer " + sessionToken.trim());
                }
                HttpResponse<String> response = client.send(request.build(),
                        HttpResponse.BodyHandlers.ofString(UTF_8));
                // Any status other than 200, including redirects, counts as a failure for this
                // base and moves the loop on to the next one.
                if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
                // Verification sees the exact UTF-8 bytes of the body together with the response
                // headers. The cached copy later stores those same bytes and signature headers, so
                // it can be verified again offline.
                ReleaseTrustStore.Verification verification = new ReleaseTrustStore()
                        .verify(launcherHome, response.body().getBytes(UTF_8), response.headers());
                if (log != null) log.channel("updater", "Release manifest: " + verification);
                // Only a manifest reported as VERIFIED overwrites the cache, so a later offline
                // fallback never starts from an unverified body.
                if (verification == ReleaseTrustStore.Verification.VERIFIED) {
                    cacheManifest(launcherHome, selectedChannel, response.body(), response.headers());
                }
                // Updates are strictly forward.
                return withoutDowngrade(newest(response.body(), base, selectedChannel, baselineVersion, allowCore));
            } catch (IOException | RuntimeException error) {
                // Remember the failure and try the next base.
                last = error instanceof IOException io ? io
                        : new IOException("Повреждён манифест " + selectedChannel, error);
            }
        }
        // Reached only when no base returned a parsed result. The cache is filtered with the same
        // baseline and core rules as a live manifest.
        Optional<Candidate> cached = cachedManifest(
                launcherHome, selectedChannel, baselineVersion, allowCore);
        if (cached.isPresent()) {
            if (log != null) {
                log.channel("updater", "Основной сервер недоступен, используется проверенный резервный manifest");
            }
            return withoutDowngrade(cached);
        }
        // If no base was tried at all, for example because the base list is empty, a generic
        // "server unavailable" error is thrown instead.
        throw last == null ? new IOException("Сервер обновлений PIMM недоступен") : last;
    }

    private Optional<Candidate> withoutDowngrade(Optional<Candidate> candidate) {
        // The comparison is >= 0, not > 0, so an entry equal to the running version survives; only
        // the repair path, which has no baseline, can produce such an entry.
        return candidate.filter(value -> compare(value.version(), PimmVersion.VERSION) >= 0);
    }

    static String selfUpdateChannel(String packagedVersion) throws IOException {
        // Derives the channel from the packaged version string, and any IOException raised there
        // propagates to check unchanged.
        return LauncherPackageIdentity.channel(packagedVersion);
    }

    /** True when the running package lies in the launcher folder but not in its verified canonical slot. */
    public boolean needsInstallationRepair(Path home) {
        return needsInstallationRepair(home, PimmVersion.VERSION,
                System.getProperty("jpackage.app-path", ""));
    }

    /**
     * Returns false for non-packaged runs and for executables outside home/launcher. It returns
     * true when the executable's folder is under home/launcher but is not
     * launcher/<channel>/current, or when the channel lookup or package validation fails. For
     * example, with home /u/.pimm-native, an exe in /u/.pimm-native/launcher/beta/old has folder
     * .../launcher/beta/old, which differs from .../launcher/beta/current, so the result is true.
     */
    static boolean needsInstallationRepair(Path home, String version, String appPath) {
        if (appPath == null || appPath.isBlank()) return false;
        // The parent of the normalized executable path is the package folder that is compared
        // below.
        Path current = Path.of(appPath).toAbsolutePath().normalize().getParent();
        Path root = home.toAbsolutePath().normalize().resolve("launcher");
        if (current == null || !current.startsWith(root)) return false;
        try {
            String channel = LauncherPackageIdentity.channel(version);
            Path expected = root.resolve(channel).resolve("current");
            // The slot path is compared first, so a package outside its slot is never validated.
            if (!current.equals(expected)) return true;
            LauncherPackageIdentity.validate(current, version, channel, true);
            return false;
        } catch (IOException invalid) {
            // Treats an unknown channel or a failed identity check as a broken installation that
            // should be repaired.
            return true;
        }
    }

    Optional<Candidate> newest(String body, URI base) throws IOException {
        return newest(body, base, PimmVersion.CHANNEL);
    }

    Optional<Candidate> newest(String body, URI base, String channel) throws IOException {
        // Uses the running version as a strict baseline and allows core packages.
        return newest(body, base, channel, PimmVersion.VERSION, true);
    }

    /**
     * Walks the "files" array and skips entries whose name matches no package pattern of the
     * channel, core entries when they are not allowed, and versions not newer than the baseline.
     * Skipped entries are never validated. For every kept entry, a missing size or digest, an
     * oversize entry, an unknown source or an address that is not allowed aborts the whole
     * manifest with an IOException instead of skipping that entry.
     */
    Optional<Candidate> newest(
            String body, URI base, String channel, String baselineVersion, boolean allowCore)
            throws IOException {
        try {
            JsonObject manifest = JsonParser.parseString(body).getAsJsonObject();
            Candidate newest = null;
            for (JsonElement element : manifest.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                String name = file.get("name").getAsString();
                String version = packageVersion(channel, name);
                if (version == null) continue;
                // Core entries include the plain release ZIPs as well as the "-core" ZIPs, because
                // isCorePackage matches both.
                if (!allowCore && isCorePackage(name)) continue;
                // Without a baseline every listed version qualifies; otherwise
                // only strictly newer ones.
                if (baselineVersion != null && compare(version, baselineVersion) <= 0) continue;
                // Relative URLs are resolved against the API base they came from.
                URI uri = URI.create(file.get("url").getAsString());
                if (!uri.isAbsolute()) {
                    // The cached manifest is parsed without a base, so its relative URLs cannot be
                    // resolved and those entries are dropped.
                    if (base == null) continue;
                    uri = base.resolve(uri);
                }
                // A per-file "source" overrides the manifest-level one, and "PRIMARY" applies when
                // neither is present. Trimming and upper-casing make " google_drive " match
                // GOOGLE_DRIVE.
                String source = file.has("source") ? file.get("source").getAsString()
                        : manifest.has("source") ? manifest.get("source").getAsString() : "PRIMARY";
                source = source.trim().toUpperCase(ROOT);
                // An update is never accepted without a concrete size and digest.
                long size = file.get("size").getAsLong();
                String sha256 = file.has("sha256") ? file.get("sha256").getAsString().trim() : "";
                // The digest must be exactly 64 hex characters in either case, and the size must
                // lie between 1 byte and 1 GiB.
                if (size <= 0 || size > MAX_ENTRY_BYTES
                        || !sha256.matches("(?i)[a-f0-9]{64}")) {
                    throw new IOException("Manifest PIMM не содержит обязательные size/SHA-256");
                }
                // Each source has its own address check, and any other source value rejects the
                // manifest.
                if ("PRIMARY".equals(source)) {
                    if (!NetworkEndpoints.isTrustedReleaseArtifact(uri)) {
                        throw new IOException("PRIMARY-артефакт PIMM имеет недоверенный HTTPS адрес");
                    }
                } else if ("GOOGLE_DRIVE".equals(source)) {
                    if (!NetworkEndpoints.isTrustedReleaseMirror(uri)) {
                        throw new IOException("Зеркало обновления PIMM не входит в allowlist");
                    }
                } else {
                    throw new IOException("Неизвестный источник обновления PIMM");
                }
                // A missing changelog becomes an empty string. The channel recorded is the one
                // passed in, which installAfterExit later compares with the running channel.
                Candidate candidate = new Candidate(version, name, uri, size, sha256,
                        file.has("changelog") ? file.get("changelog").getAsString() : "", source, channel);
                // At equal versions a core package wins over a portable one.
                if (newest == null
                        || compare(candidate.version, newest.version) > 0
                        || (compare(candidate.version, newest.version) == 0
                                && isCorePackage(candidate.name)
                                && !isCorePackage(newest.name))) {
                    newest = candidate;
                }
            }
            // Empty when no entry qualified, which is not an error.
            return Optional.ofNullable(newest);
        } catch (RuntimeException failure) {
            // Missing fields, wrong JSON types and malformed versions (IllegalArgumentException or
            // NumberFormatException from ReleaseVersion) all surface as runtime exceptions and are
            // reported here as one IOException naming the channel.
            throw new IOException("Повреждён манифест " + channel, failure);
        }
    }

    /**
     * Stores the manifest body with its signature and signing-key headers in three files per
     * channel. A missing header is written as an empty file, so cachedManifest still finds all
     * three files and lets verification decide.
     */
    private void cacheManifest(Path home, String channel, String body, HttpHeaders headers)
            throws IOException {
        Path root = home.resolve("launcher-updates/cache");
        Files.createDirectories(root);
        Files.writeString(root.resolve(channel + ".json"), body, UTF_8);
        // The signature and key are written as US-ASCII header text, matching how cachedManifest
        // reads them back.
        Files.writeString(root.resolve(channel + ".signature"),
                headers.firstValue("X-PIMM-Signature").orElse(""), StandardCharsets.US_ASCII);
        Files.writeString(root.resolve(channel + ".key"),
                headers.firstValue("X-PIMM-Signing-Key").orElse(""), StandardCharsets.US_ASCII);
    }

    /**
     * Offline fallback: rebuilds the two signature headers from the cached files and verifies the
     * cached bytes again before trusting them. Missing files, a failed verification or a manifest
     * error all yield an empty result and a log line, never an exception.
     */
    private Optional<Candidate> cachedManifest(
            Path home, String channel, String baselineVersion, boolean allowCore) {
        Path root = home.resolve("launcher-updates/cache");
        Path json = root.resolve(channel + ".json");
        Path signature = root.resolve(channel + ".signature");
        Path key = root.resolve(channel + ".key");
        // All three files must exist, otherwise the cache is treated as absent.
        if (!Files.isRegularFile(json) || !Files.isRegularFile(signature)
                || !Files.isRegularFile(key)) return Optional.empty();
        try {
            byte[] body = Files.readAllBytes(json);
            // The accept-all filter keeps both headers, whatever their values.
            HttpHeaders headers = HttpHeaders.of(Map.of(
                    "X-PIMM-Signature", List.of(Files.readString(
                            signature, StandardCharsets.US_ASCII).trim()),
                    "X-PIMM-Signing-Key", List.of(Files.readString(
                            key, StandardCharsets.US_ASCII).trim())), (name, value) -> true);
            ReleaseTrustStore.Verification verification = new ReleaseTrustStore()
                    .verify(home, body, headers);
            if (verification != ReleaseTrustStore.Verification.VERIFIED) {
                throw new IOException("Резервный manifest не имеет действительной подписи PIMM");
            }
            // A null base means relative URLs are dropped, as noted in newest.
            return newest(new String(body, UTF_8), null, channel, baselineVersion, allowCore);
        } catch (Exception failure) {
            // The failure is only logged, so check then falls through to throwing the last network
            // error.
            if (log != null) log.channel("updater", "Резервный manifest отклонён: " + failure.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Downloads into home/launcher-updates/<version>, extracts into an "extracted" subfolder and
     * validates the package identity. The archive is deleted only after every check passes, so on
     * failure it stays on disk. Progress runs from 0 to 0.90 for the download, then moves to 0.91,
     * 0.96 and 1.0.
     */
    public PreparedUpdate downloadAndPrepare(Candidate candidate, String sessionToken, Path home,
            ProgressListener progress) throws IOException, InterruptedException {
        Path updateRoot = home.resolve("launcher-updates").resolve(candidate.version);
        Files.createDirectories(updateRoot);
        // The ".download" suffix keeps an incomplete file from carrying the final package name.
        Path archive = updateRoot.resolve(candidate.name + ".download");
        boolean primary = "PRIMARY".equalsIgnoreCase(candidate.source);
        // Re-check the source address immediately before downloading.
        if (primary && !NetworkEndpoints.isTrustedReleaseArtifact(candidate.uri)) {
            throw new IOException("Недоверенный PRIMARY-адрес обновления PIMM");
        }
        // Every source other than PRIMARY is treated as a mirror here, matching the only other
        // source that newest accepts.
        if (!primary && !NetworkEndpoints.isTrustedReleaseMirror(candidate.uri)) {
            throw new IOException("Недоверенный адрес зеркала обновления PIMM");
        }
        // The session token goes only to PRIMARY addresses and never to a mirror.
        Map<String, String> headers = primary && sessionToken != null && !sessionToken.isBlank()
                ? Map.of("Authorization", "Bearer " + sessionToken.trim())
                : Map.of();
        // Passes the manifest's SHA-256 and size along with the 1 GiB cap, and scales the
        // download's 0–1 progress into the first 90% of the overall bar.
        downloads.download(new DownloadManager.Request(candidate.uri, archive,
                        "PIMM " + candidate.version, PimmVersion.USER_AGENT, headers,
                        "SHA-256", candidate.sha256, candidate.size,
                        MAX_ENTRY_BYTES, 5, Duration.ofMinutes(15)),
                (stage, value) -> progress.update(stage, value * 0.90D));

        Path extracted = updateRoot.resolve("extracted");
        // Clears any leftovers from an earlier attempt at the same version before extracting
        // again.
        resetDirectory(extracted);
        progress.update("Распаковываем обновление PIMM", 0.91D);
        extractSecure(archive, extracted);
        boolean core = isCorePackage(candidate.name);
        // A core package is validated from the extraction root itself. A portable package is
        // located through its executable and the runtime folder next to it.
        Path application = core ? validateCorePackage(extracted) : findApplication(extracted);
        // The extracted package must match the declared version and channel.
        LauncherPackageIdentity.validate(
                application, candidate.version, candidate.channel, !core);
        // Deleted only after validation succeeds; the extracted folder stays, because
        // PreparedUpdate points into it.
        Files.deleteIfExists(archive);
        progress.update("Проверяем подготовленные файлы обновления", 0.96D);
        progress.update("Обновление PIMM подготовлено", 1.0D);
        // The core flag is derived from the file name, so the install step picks the matching
        // script.
        return new PreparedUpdate(candidate.version, application, core, candidate.channel);
    }

    /**
     * True only when jpackage.app-path names an existing regular file, which is the same
     * precondition installAfterExit enforces before it does anything.
     */
    public boolean canInstallAutomatically() {
        String appPath = System.getProperty("jpackage.app-path");
        return appPath != null && !appPath.isBlank() && Files.isRegularFile(Path.of(appPath));
    }

    /** Returns an already installed side-by-side copy for the requested release line. */
    public Optional<Path> installedExecutable(Path home, String channel) {
        // Channels other than "stable" or "activ" map to the beta slot.
        String selected = isStableChannel(channel) ? "stable" : "beta";
        Path current = home.resolve("launcher").resolve(selected).resolve("current")
                .toAbsolutePath().normalize();
        // The stable and beta slots use different executable names, so only the name matching the
        // slot is looked up.
        Path executable = current.resolve("stable".equals(selected) ? "PIMM.exe" : "PIMM-Beta.exe");
        return Files.isRegularFile(executable) ? Optional.of(executable) : Optional.empty();
    }

    /**
     * Reads the version that was installed last into the matching side-by-side
     * launcher slot.
     */
    public Optional<String> installedVersion(Path home, String channel) {
        Optional<Path> executable = installedExecutable(home, channel);
        if (executable.isEmpty()) return Optional.empty();
        // Requires app/pimm-launcher.jar next to the executable before asking the package identity
        // for a version.
        Path jar = executable.get().getParent().resolve("app").resolve("pimm-launcher.jar");
        if (!Files.isRegularFile(jar)) return Optional.empty();
        try {
            String version = LauncherPackageIdentity.version(executable.get().getParent());
            String selected = isStableChannel(channel) ? "stable" : "beta";
            // The version read from the package is validated against the slot's channel, so a
            // package whose identity disagrees with its slot is logged and reported as unknown.
            LauncherPackageIdentity.validate(executable.get().getParent(), version, selected, true);
            return Optional.of(version);
        } catch (IOException | RuntimeException invalidPackage) {
            if (log != null) log.channel("updater", "Установленная версия "
                    + channel + " не распознана: " + invalidPackage.getMessage());
            return Optional.empty();
        }
    }

    /**
     * True only when the packaged executable path, made absolute and normalized, equals the
     * executable in home/launcher/<channel>/current. Both sides are normalized the same way, so
     * equivalent spellings of one path compare equal.
     */
    private boolean runningFromCanonicalInstallation(Path home, String channel) {
        String appPath = System.getProperty("jpackage.app-path", "");
        if (appPath.isBlank()) return false;
        Optional<Path> installed = installedExecutable(home, channel);
        return installed.isPresent()
                && Path.of(appPath).toAbsolutePath().normalize().equals(installed.get());
    }

    /**
     * Validates the prepared package again, creates a fresh transaction folder with a random UUID
     * so attempts never share files, clears the status file, and then starts a PowerShell script
     * for either a core or a full install. It returns right after starting the process without
     * waiting for it.
     */
    public void installAfterExit(PreparedUpdate update, Path home) throws IOException {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath == null || appPath.isBlank()) {
            throw new IOException("Лаунчер запущен не из переносимого пакета");
        }
        Path executable = Path.of(appPath).toAbsolutePath().normalize();
        Path current = executable.getParent();
        if (current == null || !Files.isRegularFile(executable)) {
            throw new IOException("Не удалось определить папку PIMM");
        }
        // Compares with the running build's channel, so a prepared beta update cannot be applied
        // by a stable launcher or the other way round.
        if (!update.channel.equals(PimmVersion.CHANNEL)) {
            throw new IOException("Самообновление не может менять канал лаунчера. "
                    + "Используйте установщик нужной ветки.");
        }
        // Validated again at install time because the prepared folder may have changed since
        // downloadAndPrepare.
        LauncherPackageIdentity.validate(
                update.applicationDirectory,
                update.version,
                update.channel,
                !update.core);
        Path transaction = home.resolve("launcher-updates/transactions")
                .resolve(update.channel).resolve(UUID.randomUUID().toString());
        Files.createDirectories(transaction);
        Path status = prepareUpdateStatus(home);
        Path receipt = transaction.resolve("outcome.txt");
        // A core update is applied in place over the running package folder, so that folder must
        // be the canonical slot and must validate as the current version before anything starts.
        if (update.core) {
            if (!runningFromCanonicalInstallation(home, update.channel)) {
                throw new IOException(
                        "Для этой установки требуется полный пакет, "
                        + "а не компактное обновление");
            }
            // The installed package is checked against the running version before the core files
            // are compared with it.
            LauncherPackageIdentity.validate(current, PimmVersion.VERSION, update.channel, true);
            UpdateTransaction.validateCore(current, update.applicationDirectory);
            Path script = transaction.resolve("install-pimm-core-update.ps1");
            Files.writeString(script, UpdateTransaction.coreScript(), UTF_8);
            // Receives this process's PID, the current and prepared folders, the status and
            // receipt paths, the executable name and both versions.
            coreInstallerProcess(
                    script, ProcessHandle.current().pid(), current, update.applicationDirectory,
                    status, receipt, executable.getFileName().toString(), update.version,
                    PimmVersion.VERSION, update.channel, home).start();
            return;
        }
        // The full-package target is always home/launcher/<channel>/current, even when the
        // launcher is running from another folder, which is how repair mode moves it into the
        // canonical slot.
        Path install = home.resolve("launcher").resolve(update.channel).resolve("current")
                .toAbsolutePath().normalize();
        Files.createDirectories(install.getParent());
        UpdateTransaction.validate(install, update.applicationDirectory);
        // A full package is installed into the canonical slot of its channel.
        String currentExecutable = executable.getFileName().toString();
        // Both executable names are passed because the running and prepared names can differ, for
        // example PIMM.exe versus PIMM-Beta.exe.
        String preparedExecutable = UpdateTransaction.executable(update.applicationDirectory)
                .getFileName().toString();
        Path script = transaction.resolve("install-pimm-update.ps1");
        Files.writeString(script, UpdateTransaction.script(), UTF_8);
        // The user's launcher home is used as the script's working directory.
        installerProcess(
                script, ProcessHandle.current().pid(), current, update.applicationDirectory, install,
                status, receipt, currentExecutable, preparedExecutable,
                update.version, PimmVersion.VERSION, update.channel, home).start();
    }

    /**
     * Rejects an existing status path that is a symbolic link or not a regular file, then deletes
     * any regular one. A status written by an earlier update therefore cannot be mistaken for the
     * outcome of this one.
     */
    private static Path prepareUpdateStatus(Path home) throws IOException {
        Path normalizedHome = home.toAbsolutePath().normalize();
        Path status = normalizedHome.resolve("launcher-update-status.txt");
        // Never follow a symbolic link in a writable user-profile location.
        if (Files.exists(status, LinkOption.NOFOLLOW_LINKS)
                && (!Files.isRegularFile(status, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(status))) {
            throw new IOException("Небезопасный файл состояния обновления PIMM");
        }
        // After the checks above, only a missing path or a plain file can reach this line.
        Files.deleteIfExists(status);
        return status;
    }

    /**
     * Builds the command without starting it; the caller calls start(). Every path and value is
     * passed as its own argument, so spaces in paths need no quoting.
     */
    static ProcessBuilder installerProcess(Path script, long pimmPid, Path current, Path prepared,
            Path install, Path status, Path receipt, String currentExecutable,
            String preparedExecutable, String expectedVersion, String currentVersion,
            String expectedChannel, Path safeWorkingDirectory) {
        ProcessBuilder updater = new ProcessBuilder("powershell.exe", "-NoProfile",
                "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                "-PimmPid", Long.toString(pimmPid), "-Current", current.toString(),
                "-Prepared", prepared.toString(), "-Install", install.toString(),
                "-Status", status.toString(),
                "-Receipt", receipt.toString(),
                "-CurrentExe", currentExecutable, "-PreparedExe", preparedExecutable,
                "-ExpectedVersion", expectedVersion, "-CurrentVersion", currentVersion,
                "-ExpectedChannel", expectedChannel);
        // The working directory comes from the caller, and installAfterExit passes the launcher
        // home.
        updater.directory(safeWorkingDirectory.toFile());
        return updater;
    }

    /**
     * Same as installerProcess, but without an install target and with a single executable name,
     * because a core update replaces files in the current folder.
     */
    static ProcessBuilder coreInstallerProcess(Path script, long pimmPid, Path current,
            Path prepared, Path status, Path receipt, String executable, String expectedVersion,
            String currentVersion, String expectedChannel, Path safeWorkingDirectory) {
        ProcessBuilder updater = new ProcessBuilder("powershell.exe", "-NoProfile",
                "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                "-PimmPid", Long.toString(pimmPid), "-Current", current.toString(),
                "-Prepared", prepared.toString(), "-Status", status.toString(),
                "-Receipt", receipt.toString(), "-Executable", executable,
                "-ExpectedVersion", expectedVersion, "-CurrentVersion", currentVersion,
                "-ExpectedChannel", expectedChannel);
        updater.directory(safeWorkingDirectory.toFile());
        return updater;
    }

    /**
     * Throws IllegalArgumentException for a malformed version on either side, and callers such as
     * newest rely on that to reject bad input.
     */
    static int compare(String left, String right) {
        return ReleaseVersion.parse(left).compareTo(ReleaseVersion.parse(right));
    }

    /**
     * Compares two portable PIMM versions using the same ordering as the
     * launcher updater: numeric release components first, then dev < beta <
     * stable, then the numeric qualifier.
     */
    public static int compareVersions(String left, String right) {
        return compare(left, right);
    }

    static Pattern packagePattern(String channel) {
        return isStableChannel(channel) ? STABLE_PACKAGE : BETA_PACKAGE;
    }

    static Pattern corePackagePattern(String channel) {
        return isStableChannel(channel) ? STABLE_CORE_PACKAGE : BETA_CORE_PACKAGE;
    }

    /**
     * Release names are tried first, then core names, then portable names, and null means the name
     * belongs to no package of this channel. For example, on the stable channel "PIMM-1.4.2.zip"
     * gives "1.4.2", and on the beta channel "PIMM-Beta-1.5.0-beta.2-portable.zip" fails the first
     * two patterns and gives "1.5.0-beta.2".
     */
    static String packageVersion(String channel, String name) {
        Matcher release = (isStableChannel(channel)
                ? STABLE_RELEASE_PACKAGE : BETA_RELEASE_PACKAGE).matcher(name);
        if (release.matches()) return release.group(1);
        Matcher core = corePackagePattern(channel).matcher(name);
        if (core.matches()) return core.group(1);
        Matcher portable = packagePattern(channel).matcher(name);
        return portable.matches() ? portable.group(1) : null;
    }

    /**
     * A null channel compares false on both sides and is therefore treated as beta.
     */
    private static boolean isStableChannel(String channel) {
        return "stable".equalsIgnoreCase(channel) || "activ".equalsIgnoreCase(channel);
    }

    /**
     * Checks the patterns of both channels, so a name counts as core whichever channel it came
     * from. Portable names are never core.
     */
    static boolean isCorePackage(String name) {
        return BETA_RELEASE_PACKAGE.matcher(name).matches()
                || STABLE_RELEASE_PACKAGE.matcher(name).matches()
                || BETA_CORE_PACKAGE.matcher(name).matches()
                || STABLE_CORE_PACKAGE.matcher(name).matches();
    }

    private record ReleaseVersion(
            int major, int minor, int patch, String qualifier, int qualifierNumber)
            implements Comparable<ReleaseVersion> {
        /**
         * Accepts MAJOR.MINOR.PATCH with an optional "-beta" or "-dev" qualifier and an optional
         * number, case-insensitively; "-rc.1", for example, is rejected.
         */
        private static final Pattern FORMAT = Pattern.compile(
                "^(\\d+)\\.(\\d+)\\.(\\d+)(?:-(beta|dev)(?:\\.(\\d+))?)?$", Pattern.CASE_INSENSITIVE);

        static ReleaseVersion parse(String value) {
            // A null value is turned into an empty string, which fails the pattern and throws
            // instead of raising a NullPointerException.
            Matcher matcher = FORMAT.matcher(value == null ? "" : value.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Некорректная версия PIMM: " + value);
            }
            String qualifier = matcher.group(4) == null ? "" : matcher.group(4).toLowerCase(ROOT);
            // A qualifier without a number counts as 0, so "1.2.0-beta" sorts before
            // "1.2.0-beta.1". Digit runs too large for an int make parseInt throw
            // NumberFormatException.
            int number = matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5));
            return new ReleaseVersion(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)),
                    qualifier, number);
        }

        @Override
        public int compareTo(ReleaseVersion other) {
            // For example, "1.2.0-beta.3" versus "1.2.0" ties on all three numbers, and then rank
            // 1 against 2 makes the beta older.
            int result = Integer.compare(major, other.major);
            if (result == 0) result = Integer.compare(minor, other.minor);
            if (result == 0) result = Integer.compare(patch, other.patch);
            // Stable is newer than its development and beta qualifiers.
            if (result == 0) result = Integer.compare(rank(qualifier), rank(other.qualifier));
            // When the ranks are equal, both qualifiers are the same, so numbers are compared only
            // for dev and beta versions. Two stable versions that tie here are equal.
            if (result == 0 && !qualifier.isEmpty()) {
                result = Integer.compare(qualifierNumber, other.qualifierNumber);
            }
            return result;
        }

        private static int rank(String qualifier) {
            return switch (qualifier) {
                case "dev" -> 0;
                case "beta" -> 1;
                default -> 2;
            };
        }
    }

    /**
     * One manifest entry that passed every check in newest, with its absolute download URI, a
     * source normalized to upper case and the channel it was selected for.
     */
    public record Candidate(String version, String name, URI uri, long size,
                            String sha256, String changelog, String source, String channel) {
        public boolean core() {
            return LauncherUpdateService.isCorePackage(name);
        }

        /**
         * Formats the size with 1024-based units, using one decimal below 10 and none at or above.
         * For example, 512 gives "512 Б", 1536 gives "1.5 КБ", and 10485760 gives "10 МБ".
         */
        public String sizeText() {
            if (size < 1024L) return size + " Б";
            double value = size;
            String[] units = {"Б", "КБ", "МБ", "ГБ"};
            int unit = 0;
            // Division stops at ГБ, the last unit, so even very large sizes keep a valid unit.
            while (value >= 1024.0D && unit < units.length - 1) {
                value /= 1024.0D;
                unit++;
            }
            return String.format(Locale.ROOT, value >= 10.0D ? "%.0f %s" : "%.1f %s",
                    value, units[unit]);
        }
    }

    /**
     * The result of downloadAndPrepare. applicationDirectory is the validated package root that
     * installAfterExit passes to the script.
     */
    public record PreparedUpdate(String version, Path applicationDirectory, boolean core, String channel) {
    }

    /**
     * Streams the archive entry by entry and counts bytes actually decompressed, not the sizes
     * declared in entry headers. A limit error stops extraction partway and leaves partial files,
     * which resetDirectory removes on the next attempt.
     */
    private static void extractSecure(Path archive, Path root) throws IOException {
        Files.createDirectories(root);
        Path normalized = root.toAbsolutePath().normalize();
        long archiveBytes = Files.size(archive);
        // Worked examples for this limit are on MAX_EXPANSION_RATIO.
        long expansionLimit = Math.min(MAX_UNCOMPRESSED_BYTES,
                Math.max(64L * 1024L * 1024L, archiveBytes * MAX_EXPANSION_RATIO));
        int entries = 0;
        long expanded = 0L;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > MAX_ARCHIVE_ENTRIES) {
                    throw new IOException("В обновлении PIMM слишком много файлов");
                }
                String entryName = entry.getName();
                // Rejects blank names and names containing a NUL character before they are turned
                // into a path.
                if (entryName == null || entryName.isBlank() || entryName.indexOf('\0') >= 0) {
                    throw new IOException("Недопустимое имя файла в обновлении PIMM");
                }
                // Normalizing after resolve removes ".." parts, so "../x" ends up outside the root
                // and is caught by the next check. An entry that resolves to the root itself is
                // rejected too.
                Path target = normalized.resolve(entry.getName()).normalize();
                if (target.equals(normalized) || !target.startsWith(normalized)) {
                    throw new IOException("Недопустимый путь в обновлении PIMM");
                }
                // Directory entries only create folders, and their bytes are neither written nor
                // counted.
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    long entryBytes = 0L;
                    // The default open options truncate an existing file, so a duplicate entry
                    // name replaces the earlier contents.
                    try (OutputStream output = Files.newOutputStream(target)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = zip.read(buffer)) >= 0; ) {
                            if (read == 0) {
                                // A successful zero-length read is not EOF.
                                continue;
                            }
                            entryBytes += read;
                            expanded += read;
                            // Checked before writing, so a chunk that crosses either limit is
                            // never written. The per-entry count restarts for each entry, while
                            // the total carries across all entries.
                            if (entryBytes > MAX_ENTRY_BYTES || expanded > expansionLimit) {
                                throw new IOException(
                                        "Распакованное обновление PIMM превышает безопасный предел");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * A core package may contain only regular files under app/ plus core-package.json at the root,
     * and it must include app/pimm-launcher.jar. Because Path.startsWith compares whole name
     * elements, "application/x" does not count as under app/, and a core-package.json inside a
     * subfolder is rejected.
     */
    private static Path validateCorePackage(Path extracted) throws IOException {
        Path root = extracted.toAbsolutePath().normalize();
        Path jar = root.resolve("app/pimm-launcher.jar").normalize();
        if (!jar.startsWith(root) || !Files.isRegularFile(jar)) {
            throw new IOException("Компактное обновление PIMM не содержит app/pimm-launcher.jar");
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Only regular files are tested, so empty folders anywhere are allowed.
            boolean unsafe = paths.filter(Files::isRegularFile).anyMatch(path -> {
                Path relative = root.relativize(path);
                return !relative.startsWith("app")
                        && !relative.toString().equalsIgnoreCase("core-package.json");
            });
            if (unsafe) throw new IOException("Компактное обновление содержит запрещённые файлы");
        }
        return root;
    }

    /**
     * Walk results are sorted in reverse so that children come before their parents. Each
     * directory is therefore already empty when it is deleted.
     */
    private static void resetDirectory(Path directory) throws IOException {
        Path normalized = directory.toAbsolutePath().normalize();
        if (Files.exists(normalized)) {
            try (Stream<Path> paths = Files.walk(normalized)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        Files.createDirectories(normalized);
    }

    /**
     * Looks at most three levels deep for PIMM.exe or PIMM-Beta.exe and takes the shallowest
     * match. Only that match is checked for a runtime folder next to it, so a deeper executable
     * with a runtime folder is not considered. For example, extracted/PIMM-1.4.2/PIMM.exe is
     * chosen over extracted/PIMM-1.4.2/sub/PIMM.exe.
     */
    private static Path findApplication(Path extracted) throws IOException {
        try (Stream<Path> paths = Files.walk(extracted, 3)) {
            // Stable packages ship PIMM.exe, beta packages PIMM-Beta.exe.
            Optional<Path> executable = paths
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase("PIMM.exe")
                            || path.getFileName().toString().equalsIgnoreCase("PIMM-Beta.exe"))
                    .filter(Files::isRegularFile)
                    .min(Comparator.comparingInt(Path::getNameCount));
            // The executable's folder is returned as the application directory only when it also
            // contains a "runtime" directory.
            if (executable.isPresent() && executable.get().getParent() != null
                    && Files.isDirectory(executable.get().getParent().resolve("runtime"))) {
                return executable.get().getParent();
            }
        }
        throw new IOException("В архиве обновления отсутствует переносимый PIMM-Beta.exe");
    }
}
