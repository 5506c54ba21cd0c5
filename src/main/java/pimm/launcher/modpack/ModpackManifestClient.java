/*
 * Fetches the signed modpack manifest for the stable or beta channel by trying each configured
 * base URL in order, and falls back to a local cache only when no base yields a verified manifest.
 * For each HTTP 200, fetchVerified reads a bounded body, has the trust store verify it against the
 * response headers, parses it and demands schema 3 on the requested channel. It then downloads and
 * checks the managed-root receipt through a second client that never follows redirects. A fully
 * verified set is written as three cache files, which loadVerifiedCache re-checks against the
 * pinned key before reuse. Failures are split into transient ones, which let the loop go on, and
 * integrity ones, which stop it.
 */
package pimm.launcher.modpack;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLException;

import pimm.launcher.PimmVersion;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.security.ReleaseTrustStore;

/**
 * Online-first клиент managed manifest с обязательной проверкой подписи.
 *
 * <p>Подпись и channel binding проверяются на каждом успешном сетевом ответе. Локальный
 * кэш используется только для уже проверенного byte-for-byte ответа и только когда ни один
 * известный base URL не отдал проверенный manifest. HTTP 404 на каждом base URL при
 * отсутствии кэша трактуется как отсутствие managed manifest.</p>
 */
public final class ModpackManifestClient {

    /**
     * Limits both network bodies and the cached manifest and receipt files to 4 MiB. Readers
     * request one byte more than this, so a body of 4194305 bytes is seen as too large rather than
     * silently cut.
     */
    private static final long MAXIMUM_MANIFEST_BYTES = 4 * 1024 * 1024;
    /**
     * Limit for the cached authenticity metadata file, 64 KiB, checked only on load.
     */
    private static final long MAXIMUM_AUTHENTICITY_BYTES = 64 * 1024;
    /**
     * Written into the authenticity file and required on load, so a JSON file of some other kind
     * at that path is rejected.
     */
    private static final String CACHE_KIND = "PIMM_SIGNED_MODPACK_MANIFEST_CACHE";

    /**
     * ONLINE and VERIFIED_CACHE always carry a manifest and evidence; UNSUPPORTED is returned only
     * when every base answered 404 and no cache files exist.
     */
    public enum Source { ONLINE, VERIFIED_CACHE, UNSUPPORTED }

    /**
     * SHA-256 проверенного manifest и его ключа подписи.
     */
    public record SignedManifestEvidence(String manifestSha256, String signingKeySha256) {
        /**
         * Accepts only 64 lowercase hex digits per hash, which is the form sha256 produces with
         * HexFormat.of(), so uppercase or truncated digests are refused.
         */
        public SignedManifestEvidence {
            if (manifestSha256 == null
                    || !manifestSha256.matches("[0-9a-f]{64}")
                    || signingKeySha256 == null
                    || !signingKeySha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid signed manifest evidence");
            }
        }
    }

    public record FetchResult(
            Optional<PimmManifest> manifest,
            Source source,
            SignedManifestEvidence signedEvidence) {
        /**
         * A null Optional becomes empty; then a manifest without evidence, or evidence without a
         * manifest, is refused, so an UNSUPPORTED result always has null evidence.
         */
        public FetchResult {
            manifest = manifest == null ? Optional.empty() : manifest;
            if (manifest.isPresent() != (signedEvidence != null)) {
                throw new IllegalArgumentException(
                        "Manifest and signed evidence must be present together");
            }
        }
    }

    /**
     * Result of a cache load: the re-parsed manifest plus hashes of the cached manifest bytes and
     * of the pinned key.
     */
    private record VerifiedCache(PimmManifest manifest, SignedManifestEvidence signedEvidence) {}

    /**
     * Manifest client; it follows normal redirects.
     */
    private final HttpClient client;
    /**
     * Receipt client; it never follows redirects, so a receipt is read only from the exact URL
     * named in the signed manifest.
     */
    private final HttpClient evidenceClient;
    private final List<URI> bases;
    private final ReleaseTrustStore trustStore;

    /**
     * Uses the API bases from PimmApiClient.BASES and a new ReleaseTrustStore.
     */
    public ModpackManifestClient() {
        this(PimmApiClient.BASES, new ReleaseTrustStore());
    }

    /**
     * Both clients get a 10-second connect timeout and differ only in redirect policy.
     */
    public ModpackManifestClient(List<URI> bases, ReleaseTrustStore trustStore) {
        this(
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build(),
                bases,
                trustStore);
    }

    /**
     * Takes both clients directly. An empty base list is refused, because fetchVerified needs at
     * least one base and loadVerifiedCache parses with the last one.
     */
    ModpackManifestClient(
            HttpClient client,
            HttpClient evidenceClient,
            List<URI> bases,
            ReleaseTrustStore trustStore) {
        this.client = Objects.requireNonNull(client, "client");
        this.evidenceClient = Objects.requireNonNull(evidenceClient, "evidenceClient");
        // List.copyOf throws NullPointerException for a null list or element, and the copy keeps
        // later changes to the caller's list from altering the order of attempts.
        this.bases = List.copyOf(bases);
        this.trustStore = Objects.requireNonNull(trustStore, "trustStore");
        if (this.bases.isEmpty()) {
            throw new IllegalArgumentException("PIMM manifest bases must not be empty");
        }
    }

    /**
     * Drops source and evidence; an empty result means the server reported no managed manifest
     * (UNSUPPORTED).
     */
    public Optional<PimmManifest> fetch(
            String channel,
            String key,
            String sessionToken,
            Path launcherHome) throws IOException, InterruptedException {
        return fetchVerified(channel, key, sessionToken, launcherHome).manifest();
    }

    public FetchResult fetchVerified(
            String channel,
            String key,
            String sessionToken,
            Path launcherHome) throws IOException, InterruptedException {
        // A channel other than stable or beta fails here, before any request is sent.
        String selectedChannel = normalizeChannel(channel);
        // Only the most recent transient failure is kept; it is rethrown if no base succeeds and
        // no cache exists.
        ModpackTransientException lastTransient = null;
        // Counts 404 answers; it equals bases.size() only when every base answered 404.
        int notFound = 0;

        for (URI base : bases) {
            // The current time in milliseconds makes each request URL distinct, so intermediate
            // caches cannot serve an old manifest.
            URI uri = freshManifestUri(base, selectedChannel, System.currentTimeMillis());
            HttpResponse<InputStream> response;
            try {
                response = client.send(
                        freshRequest(uri, key, sessionToken),
                        HttpResponse.BodyHandlers.ofInputStream());
            } catch (IOException transport) {
                // classifyTransport throws an integrity error for TLS or unknown transport
                // failures, which ends the whole fetch; only timeouts and socket-level errors
                // reach continue.
                lastTransient = classifyTransport(
                        "Manifest PIMM временно недоступен: " + base,
                        transport);
                continue;
            }
            int status = response.statusCode();
            // A 404 does not set lastTransient, so all-404 can be told apart from an outage after
            // the loop.
            if (status == 404) {
                closeQuietly(response.body());
                notFound++;
                continue;
            }
            // 408, 425, 429 and 5xx let the next base be tried, and the cache is consulted only
            // after the loop.
            if (isTransientStatus(status)) {
                closeQuietly(response.body());
                lastTransient = new ModpackTransientException(
                        "Manifest PIMM временно вернул HTTP " + status);
                continue;
            }
            // Any other status, for example 401 or 403, aborts at once, with no further base and
            // no cache fallback.
            if (status != 200) {
                closeQuietly(response.body());
                throw new IOException(
                        "Manifest PIMM вернул HTTP " + status + "; offline fallback запрещён");
            }
            final byte[] manifestBytes;
            try (InputStream body = response.body()) {
                // An empty or oversized body throws an integrity error. A read error is thrown as
                // the transient exception from classifyTransport and the next base is tried.
                manifestBytes = readNetworkBounded(
                        body,
                        MAXIMUM_MANIFEST_BYTES,
                        "Manifest PIMM");
            } catch (ModpackTransientException transientFailure) {
                lastTransient = transientFailure;
                continue;
            }
            final PimmManifest signedManifest;
            try {
                // The raw bytes are verified before parsing. An IOException from verify, parse or
                // the schema check becomes an integrity error, and an existing integrity error
                // passes through unchanged.
                trustStore.verify(launcherHome, manifestBytes, response.headers());
                signedManifest = PimmManifest.parse(
                        new String(manifestBytes, StandardCharsets.UTF_8),
                        base);
                requireCurrentSchema(signedManifest, selectedChannel);
            } catch (IOException invalid) {
                throw integrity("Подписанный manifest PIMM не прошёл проверку", invalid);
            }

            final byte[] verifiedReceipt;
            try {
                // Receipt failures other than transient ones are integrity errors and end the
                // fetch.
                verifiedReceipt = verifyOnlineReceipt(signedManifest, key, sessionToken);
            } catch (ModpackTransientException transientFailure) {
                // Receipt временно недоступен: пробуем следующий base URL,
                // кэш остаётся последним fallback после проверки всех URL.
                lastTransient = transientFailure;
                continue;
            }
            // Files are written only after both manifest and receipt are verified; a write failure
            // propagates as IOException instead of returning the manifest.
            cacheVerifiedSet(
                    launcherHome,
                    selectedChannel,
                    manifestBytes,
                    verifiedReceipt,
                    response.headers(),
                    signedManifest);
            // cacheVerifiedSet has just required the signing-key header, so orElseThrow here does
            // not fail on this path.
            return new FetchResult(
                    Optional.of(signedManifest),
                    Source.ONLINE,
                    signedEvidence(
                            manifestBytes,
                            response.headers().firstValue("X-PIMM-Signing-Key").orElseThrow()));
        }

        // The cache is consulted only after every base has failed, never while a base might still
        // succeed.
        Optional<VerifiedCache> cached = loadVerifiedCache(launcherHome, selectedChannel);
        // A partial or corrupt cache throws an integrity error instead of falling through to
        // UNSUPPORTED or a transient error.
        if (cached.isPresent()) {
            VerifiedCache value = cached.orElseThrow();
            return new FetchResult(
                    Optional.of(value.manifest()),
                    Source.VERIFIED_CACHE,
                    value.signedEvidence());
        }
        // UNSUPPORTED needs 404 from every base. A mix of 404 and transient answers reaches the
        // transient throw below.
        if (notFound == bases.size()) {
            return new FetchResult(Optional.empty(), Source.UNSUPPORTED, null);
        }
        if (lastTransient != null) {
            throw lastTransient;
        }
        throw new ModpackTransientException(
                "Manifest PIMM недоступен и проверенный кэш отсутствует");
    }

    static URI freshManifestUri(URI base, String channel, long refreshMarker) {
        return base.resolve(
                "/api/v1/modpack/manifest?channel="
                        + URLEncoder.encode(channel, StandardCharsets.UTF_8)
                        + "&_pimm_refresh=" + refreshMarker);
    }

    /**
     * Builds a GET with a 20-second timeout, no-cache headers and manifest format version 2, plus
     * the optional credentials from authorize.
     */
    static HttpRequest freshRequest(URI uri, String key, String sessionToken) {
        var request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", PimmVersion.USER_AGENT)
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .header("X-PIMM-Manifest-Version", "2")
                .GET();
        authorize(request, key, sessionToken);
        return request.build();
    }

    /**
     * The three cache paths share the suffix from cacheChannel, so a channel's manifest, receipt
     * and authenticity files always form one set.
     */
    static Path cachePath(Path launcherHome, String channel) {
        return launcherHome.resolve("cache/modpack-manifest-" + cacheChannel(channel) + ".json");
    }

    static Path receiptCachePath(Path launcherHome, String channel) {
        return launcherHome.resolve("cache/modpack-receipt-" + cacheChannel(channel) + ".json");
    }

    static Path authenticityCachePath(Path launcherHome, String channel) {
        return launcherHome.resolve("cache/modpack-authenticity-" + cacheChannel(channel) + ".json");
    }

    /**
     * Downloads the receipt named by the verified manifest and checks it against that manifest,
     * returning the exact bytes so those same bytes are cached.
     */
    private byte[] verifyOnlineReceipt(
            PimmManifest manifest,
            String key,
            String sessionToken) throws IOException, InterruptedException {
        // A schema-3 manifest without a managed-root receipt is an integrity error, not a reason
        // to skip the check.
        if (!manifest.requiresManagedRootReceipt()) {
            throw new ModpackIntegrityException(
                    "Schema-v3 manifest не содержит managed-root receipt");
        }

        URI receiptUrl = manifest.managedRoot().receipt().url();
        HttpResponse<InputStream> response;
        try {
            response = evidenceClient.send(
                    evidenceRequest(receiptUrl, key, sessionToken),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException transport) {
            throw classifyTransport(
                    "Managed-root receipt временно недоступен",
                    transport);
        }
        // try-with-resources closes the body on every path, including the status errors thrown
        // before it is read.
        try (InputStream body = response.body()) {
            // Transient statuses become ModpackTransientException so fetchVerified moves to the
            // next base; any other non-200, including a redirect the evidence client does not
            // follow, is an integrity error.
            if (isTransientStatus(response.statusCode())) {
                throw new ModpackTransientException(
                        "Managed-root receipt временно вернул HTTP " + response.statusCode());
            }
            if (response.statusCode() != 200) {
                throw new ModpackIntegrityException(
                        "Managed-root receipt вернул HTTP " + response.statusCode());
            }
            byte[] receipt = readNetworkBounded(
                    body,
                    MAXIMUM_MANIFEST_BYTES,
                    "Managed-root receipt");
            try {
                // An IOException from receipt verification becomes an integrity error, ending the
                // fetch.
                ModpackManifestReceipt.verify(receipt, manifest);
            } catch (IOException invalid) {
                throw integrity(
                        "Managed-root receipt не прошёл проверку",
                        invalid);
            }
            return receipt;
        }
    }

    /**
     * Same credentials, timeout and no-cache headers as freshRequest, but it asks for JSON and
     * sends no manifest version header.
     */
    static HttpRequest evidenceRequest(URI uri, String key, String sessionToken) {
        var request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", PimmVersion.USER_AGENT)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .GET();
        authorize(request, key, sessionToken);
        return request.build();
    }

    /**
     * Re-verifies the cached set from scratch: file presence, sizes, the authenticity metadata,
     * the pinned signature, the manifest schema and channel, and the receipt. Any mismatch is an
     * integrity error.
     */
    private Optional<VerifiedCache> loadVerifiedCache(
            Path launcherHome,
            String channel)
            throws ModpackIntegrityException {
        Path manifestPath = cachePath(launcherHome, channel);
        Path receiptPath = receiptCachePath(launcherHome, channel);
        Path authenticityPath = authenticityCachePath(launcherHome, channel);
        boolean manifestExists = Files.isRegularFile(manifestPath);
        boolean receiptExists = Files.isRegularFile(receiptPath);
        boolean authenticityExists = Files.isRegularFile(authenticityPath);
        // No files means no cache; one or two of the three means an incomplete set, which is an
        // error rather than an empty result.
        if (!manifestExists && !receiptExists && !authenticityExists) {
            return Optional.empty();
        }
        if (!manifestExists || !receiptExists || !authenticityExists) {
            throw new ModpackIntegrityException(
                    "Неполный аутентифицированный кэш manifest PIMM");
        }
        try {
            byte[] manifestBytes = readBounded(
                    manifestPath,
                    MAXIMUM_MANIFEST_BYTES,
                    "Кэш manifest PIMM");
            byte[] authenticityBytes = readBounded(
                    authenticityPath,
                    MAXIMUM_AUTHENTICITY_BYTES,
                    "Кэш подписи manifest PIMM");
            // Malformed JSON or a non-object root throws a RuntimeException from Gson, which the
            // catch below reports as a corrupt cache.
            JsonObject authenticity = JsonParser
                    .parseString(new String(authenticityBytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Checks the format version, kind marker and channel, that the cached manifest's hash
            // matches the recorded hash, and that the recorded key hash equals the hash of the
            // recorded key.
            if (requiredInt(authenticity, "schemaVersion") != 1
                    || !CACHE_KIND.equals(requiredText(authenticity, "kind"))
                    || !channel.equals(requiredText(authenticity, "channel"))
                    || requiredInt(authenticity, "manifestSchemaVersion") != 3
                    || !sha256(manifestBytes).equals(requiredText(authenticity, "manifestSha256"))
                    || !signingKeySha256(requiredText(authenticity, "signingKey"))
                            .equals(requiredText(authenticity, "signingKeySha256"))) {
                throw new IOException("Метаданные кэша manifest PIMM не совпадают");
            }
            String cachedKey = requiredText(authenticity, "signingKey");
            // The signature and key come from the cached metadata; the trust store decides whether
            // that key is acceptable for this launcher home.
            trustStore.verifyPinned(
                    launcherHome,
                    manifestBytes,
                    requiredText(authenticity, "signature"),
                    cachedKey);
            // Parses with the last configured base, while the online path passes the base that
            // answered.
            PimmManifest cachedManifest = PimmManifest.parse(
                    new String(manifestBytes, StandardCharsets.UTF_8),
                    bases.get(bases.size() - 1));
            requireCurrentSchema(cachedManifest, channel);

            String cachedReceiptHash = requiredText(
                    authenticity,
                    "managedRootReceiptSha256");
            // The receipt hash recorded at caching time must equal the one named by the cached
            // manifest, so a receipt file from another manifest is rejected.
            if (!cachedManifest.managedRoot().receipt().sha256()
                    .equals(cachedReceiptHash)) {
                throw new IOException("Кэш подписи ссылается на другой managed-root receipt");
            }
            byte[] receiptBytes = readBounded(
                    receiptPath,
                    MAXIMUM_MANIFEST_BYTES,
                    "Кэш managed-root receipt");
            // The cached receipt is checked against the cached manifest, just as the online
            // receipt was.
            ModpackManifestReceipt.verify(receiptBytes, cachedManifest);
            return Optional.of(new VerifiedCache(
                    cachedManifest,
                    signedEvidence(
                            manifestBytes,
                            cachedKey)));
        } catch (ModpackIntegrityException invalid) {
            // Integrity errors pass through as they are; every other failure, including Gson
            // runtime errors and ArithmeticException, is wrapped as a corrupt cache.
            throw invalid;
        } catch (Exception invalid) {
            throw integrity(
                    "Аутентифицированный кэш manifest PIMM повреждён",
                    invalid);
        }
    }

    /**
     * Writes the receipt, then the authenticity metadata, then the manifest, each replaced
     * atomically. If a later write fails, old and new files can mix on disk, and loadVerifiedCache
     * then reports a hash or receipt mismatch.
     */
    private static void cacheVerifiedSet(
            Path launcherHome,
            String channel,
            byte[] manifestBytes,
            byte[] receiptBytes,
            HttpHeaders responseHeaders,
            PimmManifest verifiedManifest) throws IOException {
        if (receiptBytes == null) {
            throw new ModpackIntegrityException(
                    "Нельзя кэшировать manifest без receipt");
        }
        cacheBytes(receiptCachePath(launcherHome, channel), receiptBytes);

        JsonObject authenticity = new JsonObject();
        authenticity.addProperty("schemaVersion", 1);
        authenticity.addProperty("kind", CACHE_KIND);
        authenticity.addProperty("cachedAt", Instant.now().toString());
        authenticity.addProperty("channel", channel);
        authenticity.addProperty("manifestSchemaVersion", verifiedManifest.schemaVersion());
        authenticity.addProperty("manifestSha256", sha256(manifestBytes));
        // Stores the SHA-256 of the Base64-decoded key next to the key itself; the loader
        // recomputes it and compares.
        authenticity.addProperty("signingKeySha256", signingKeySha256(
                responseHeaders.firstValue("X-PIMM-Signing-Key").orElseThrow(() ->
                        new IOException("Manifest signing-key header исчез до кэширования"))));
        authenticity.addProperty(
                "managedRootReceiptSha256",
                verifiedManifest.managedRoot().receipt().sha256());
        authenticity.addProperty("signature", responseHeaders.firstValue("X-PIMM-Signature")
                .orElseThrow(() -> new IOException(
                        "Manifest signature header исчез до кэширования")));
        authenticity.addProperty("signingKey", responseHeaders.firstValue("X-PIMM-Signing-Key")
                .orElseThrow(() -> new IOException(
                        "Manifest signing-key header исчез до кэширования")));
        byte[] authenticityBytes = new Gson().toJson(authenticity)
                .getBytes(StandardCharsets.UTF_8);
        cacheBytes(authenticityCachePath(launcherHome, channel), authenticityBytes);
        cacheBytes(cachePath(launcherHome, channel), manifestBytes);
    }

    /**
     * Writes to a ".new" sibling, for example modpack-manifest-beta.json.new, then replaces the
     * target atomically; finally removes the temporary file whether or not the replacement
     * happened.
     */
    private static void cacheBytes(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".new");
        try {
            Files.write(temporary, bytes);
            DownloadManager.atomicReplace(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Rejects empty files and files over the limit by their reported size, then reads through the
     * stream bound as well, so a file that grows after the size check is still caught.
     */
    private static byte[] readBounded(Path path, long maximum, String label) throws IOException {
        long size = Files.size(path);
        if (size <= 0 || size > maximum) {
            throw new IOException(label + " имеет недопустимый размер");
        }
        try (InputStream input = Files.newInputStream(path)) {
            return readBounded(input, maximum, label);
        }
    }

    private static byte[] readBounded(
            InputStream input,
            long maximum,
            String label) throws IOException {
        // Asks for maximum+1 bytes; toIntExact throws ArithmeticException if that sum does not fit
        // in an int.
        byte[] bytes = input.readNBytes(Math.toIntExact(maximum + 1));
        if (bytes.length <= 0 || bytes.length > maximum) {
            throw new IOException(label + " имеет недопустимый размер");
        }
        return bytes;
    }

    /**
     * Ошибки чтения сетевого тела классифицируются как транспортные; пустое или слишком
     * большое тело считается нарушением целостности.
     */
    private static byte[] readNetworkBounded(
            InputStream input,
            long maximum,
            String label) throws IOException {
        final byte[] bytes;
        try {
            // Only failures during the read go to classifyTransport; a wrong size below is an
            // integrity error, not a transient one.
            bytes = input.readNBytes(Math.toIntExact(maximum + 1));
        } catch (IOException transport) {
            throw classifyTransport(label + " оборвался при чтении", transport);
        }
        if (bytes.length <= 0 || bytes.length > maximum) {
            throw new ModpackIntegrityException(
                    label + " имеет недопустимый размер");
        }
        return bytes;
    }

    /**
     * Applied to both online and cached manifests: anything other than schema 3, or a manifest for
     * another channel, is refused.
     */
    private static void requireCurrentSchema(PimmManifest manifest, String channel)
            throws IOException {
        if (manifest.schemaVersion() != 3) {
            throw new IOException("Downgrade manifest PIMM schema "
                    + manifest.schemaVersion() + " запрещён");
        }
        if (!channel.equals(manifest.channel())) {
            throw new IOException(
                    "Manifest PIMM принадлежит другому каналу");
        }
    }

    /**
     * Trims and lowercases, so " Beta " becomes "beta"; null becomes "" and is rejected like any
     * other unknown value.
     */
    private static String normalizeChannel(String channel) throws IOException {
        String normalized = channel == null
                ? ""
                : channel.trim().toLowerCase(Locale.ROOT);
        if (!"stable".equals(normalized) && !"beta".equals(normalized)) {
            throw new IOException("Недопустимый канал manifest PIMM");
        }
        return normalized;
    }

    /**
     * "beta" in any case maps to beta and everything else to stable; callers pass normalized
     * channels.
     */
    private static String cacheChannel(String channel) {
        return "beta".equalsIgnoreCase(channel) ? "beta" : "stable";
    }

    /**
     * 408, 425, 429 and every status from 500 to 599 count as retryable; every other non-200 is
     * treated as final.
     */
    private static boolean isTransientStatus(int status) {
        return status == 408
                || status == 425
                || status == 429
                || (status >= 500 && status <= 599);
    }

    /**
     * TLS failures and unknown IOExceptions are thrown as integrity errors. Timeouts, connect, DNS
     * and routing failures, and other SocketExceptions are returned, so callers choose to throw
     * them or continue. The HTTP client wraps a failure inside a body in plain IOExceptions of its
     * own, so those are looked through first.
     */
    private static ModpackTransientException classifyTransport(
            String message,
            IOException failure) throws ModpackIntegrityException {
        Throwable cause = failure;
        while (cause.getClass() == IOException.class
                && cause.getCause() instanceof IOException inner) {
            cause = inner;
        }
        if (cause instanceof SSLException) {
            throw integrity(
                    "TLS-проверка сервера обновлений не пройдена",
                    failure);
        }
        if (cause instanceof HttpTimeoutException
                || cause instanceof ConnectException
                || cause instanceof UnknownHostException
                || cause instanceof NoRouteToHostException
                || cause instanceof SocketTimeoutException
                || cause instanceof SocketException) {
            return new ModpackTransientException(
                    message,
                    failure);
        }
        throw integrity(
                "Неклассифицированная ошибка транспорта; offline fallback запрещён",
                failure);
    }

    /**
     * A null or blank token or key leaves its header out entirely, so empty credentials are never
     * sent.
     */
    private static void authorize(
            HttpRequest.Builder request,
            String key,
            String sessionToken) {
        if (sessionToken != null && !sessionToken.isBlank()) {
            request.header("Authorization", "Bearer " + sessionToken);
        }
        if (key != null && !key.isBlank()) {
            request.header("X-PIMM-Update-Key", key);
        }
    }

    /**
     * Requires a non-blank JSON string of at most 16384 characters; a missing field and a bad
     * value give different messages.
     */
    private static String requiredText(JsonObject object, String name) throws IOException {
        if (object.has(name)
                && object.get(name).isJsonPrimitive()
                && object.get(name).getAsJsonPrimitive().isString()) {
            String value = object.get(name).getAsString();
            if (!value.isBlank() && value.length() <= 16 * 1024) {
                return value;
            }
            throw new IOException("Кэш manifest PIMM содержит некорректный " + name);
        }
        throw new IOException("Кэш manifest PIMM не содержит " + name);
    }

    /**
     * Requires a JSON number; a runtime failure while converting it to int becomes an IOException
     * so the cache is reported as corrupt.
     */
    private static int requiredInt(JsonObject object, String name) throws IOException {
        try {
            if (!object.has(name)
                    || !object.get(name).isJsonPrimitive()
                    || !object.get(name).getAsJsonPrimitive().isNumber()) {
                throw new IOException("Кэш manifest PIMM не содержит " + name);
            }
            return object.get(name).getAsInt();
        } catch (RuntimeException invalid) {
            throw new IOException("Кэш manifest PIMM содержит некорректный " + name,
                    invalid);
        }
    }

    /**
     * Returns lowercase hex of the 32-byte digest, 64 characters, the form SignedManifestEvidence
     * accepts.
     */
    private static String sha256(byte[] bytes) throws IOException {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException unavailable) {
            throw new IOException("SHA-256 недоступен", unavailable);
        }
    }

    /**
     * Hashes the decoded key bytes, not the Base64 text; invalid Base64 becomes an IOException.
     */
    private static String signingKeySha256(String encodedKey) throws IOException {
        try {
            return sha256(Base64.getDecoder().decode(encodedKey));
        } catch (IllegalArgumentException invalid) {
            throw new IOException(
                    "Кэш manifest PIMM содержит некорректный signing key",
                    invalid);
        }
    }

    /**
     * Used by both the online and cache paths, so evidence always has the same form whichever
     * source produced the manifest.
     */
    private static SignedManifestEvidence signedEvidence(
            byte[] manifestBytes,
            String signingKey) throws IOException {
        return new SignedManifestEvidence(
                sha256(manifestBytes),
                signingKeySha256(signingKey));
    }

    /**
     * Returns an existing integrity error as it is, so nested failures keep their first, more
     * specific message.
     */
    private static ModpackIntegrityException integrity(String message, Throwable cause) {
        return cause instanceof ModpackIntegrityException integrity
                ? integrity
                : new ModpackIntegrityException(message, cause);
    }

    /**
     * Close failures are ignored because the HTTP status has already decided the outcome.
     */
    private static void closeQuietly(InputStream body) {
        try {
            body.close();
        } catch (IOException ignored) {
            // Уже обрабатываем HTTP-статус.
        }
    }
}
