/*
 * Downloads one URL to a target file with resume, size limits, an optional hash check and retries.
 * download first accepts an existing target that already matches the expected size and hash.
 * Otherwise it calls attempt up to the configured number of times. Each attempt streams the body
 * into a sibling file ending in .part, verifies it, and moves it over the target. The .part file
 * outlives failed attempts and earlier calls, which lets a later attempt resume with a Range
 * request. Progress goes to the ProgressListener, and outcomes go to the optional PimmLog.
 */
package pimm.launcher.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;

/**
 * Единый загрузчик PIMM. Данные пишутся во временный .part-файл, проходят
 * проверку размера и хеша и затем атомарно заменяют целевой файл.
 * Прерванная загрузка продолжается через HTTP Range.
 */
public final class DownloadManager {
    /**
     * Hash checking is off when expectedHash is null or blank. expectedSize and maximumSize apply
     * only when positive. maximumSize caps both the announced size and the bytes actually
     * received.
     */
    public record Request(URI source, Path target, String displayName, String userAgent,
                          Map<String, String> headers, String hashAlgorithm, String expectedHash,
                          long expectedSize, long maximumSize, int attempts, Duration timeout) {
        /**
         * Fills in defaults. displayName falls back to the target's file name, and headers are
         * copied with Map.copyOf, so later changes to the caller's map have no effect.
         */
        public Request {
            headers = headers == null ? Map.of() : Map.copyOf(headers);
            displayName = displayName == null || displayName.isBlank() ? target.getFileName().toString() : displayName;
            userAgent = userAgent == null || userAgent.isBlank() ? "PIMM" : userAgent;
            hashAlgorithm = hashAlgorithm == null || hashAlgorithm.isBlank() ? "SHA-256" : hashAlgorithm;
            // A non-positive attempts value becomes 3. timeout applies to each HTTP request and
            // defaults to 15 minutes.
            attempts = attempts <= 0 ? DEFAULT_ATTEMPTS : attempts;
            timeout = timeout == null ? Duration.ofMinutes(15) : timeout;
        }
    }
    /**
     * alreadyPresent is true only when an existing target matched and no request was sent.
     */
    public record DownloadResult(Path file, long bytes, boolean alreadyPresent) {}

    private static final int DEFAULT_ATTEMPTS = 3;
    /**
     * A 64 KiB buffer is used both for streaming downloads and for hashing.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private final HttpClient client;
    /**
     * Set only by the public constructor. When true, every attempt after the first builds a new
     * HttpClient instead of reusing the stored one.
     */
    private final boolean freshClientOnRetry;
    private final PimmLog log;

    public DownloadManager(PimmLog log) { this(newClient(), log, true); }
    /**
     * With this constructor, the given client is reused on every attempt.
     */
    DownloadManager(HttpClient client, PimmLog log) { this(client, log, false); }
    private DownloadManager(HttpClient client, PimmLog log, boolean freshClientOnRetry) {
        this.client = client;
        this.log = log;
        this.freshClientOnRetry = freshClientOnRetry;
    }

    public DownloadResult download(Request request, ProgressListener progress)
            throws IOException, InterruptedException {
        // The parent comes from the absolute, normalized path, so a bare relative file name still
        // resolves to a directory.
        Files.createDirectories(request.target().toAbsolutePath().normalize().getParent());
        // With no positive expectedSize and no hash, any existing regular file counts as a match
        // and is returned without a download.
        if (Files.isRegularFile(request.target()) && matches(request.target(), request)) {
            long size = Files.size(request.target());
            progress.update("Проверен " + request.displayName(), 1.0);
            return new DownloadResult(request.target(), size, true);
        }
        // For a target lib.jar, the partial file is lib.jar.part in the same directory.
        Path part = request.target().resolveSibling(request.target().getFileName() + ".part");
        IOException last = null;
        int attempts = Math.max(1, request.attempts());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                HttpClient activeClient = attempt == 1 || !freshClientOnRetry ? client : newClient();
                DownloadResult result = attempt(activeClient, request, part, progress);
                if (log != null) {
                    log.info("Download Manager: " + request.displayName() + " загружен, " + result.bytes() + " байт");
                }
                return result;
            } catch (IOException error) {
                last = error;
                if (log != null) {
                    log.info("Download Manager: попытка " + attempt + "/" + attempts + " для "
                            + request.displayName() + " не удалась — " + error.getMessage());
                }
                if (attempt < attempts) {
                    progress.update("Соединение прервано. Переподключение " + attempt + "/" + attempts + "…", 0);
                    // The back-off grows by 650 ms per attempt and is capped at 3 s, giving 650,
                    // 1300, 1950 ms and so on. The last attempt does not sleep. An
                    // InterruptedException from the sleep, or from attempt, is not caught and ends
                    // the retries.
                    Thread.sleep(Math.min(3_000L, 650L * attempt));
                }
            }
        }
        // Reached only when every attempt failed. It rethrows the last IOException so the caller
        // sees the final cause.
        throw last == null ? new IOException("Не удалось загрузить " + request.displayName()) : last;
    }

    private DownloadResult attempt(HttpClient activeClient, Request request, Path part, ProgressListener progress)
            throws IOException, InterruptedException {
        // The size of a leftover .part file, from an earlier attempt or an earlier call, sets the
        // resume offset.
        long existing = Files.isRegularFile(part) ? Files.size(part) : 0L;
        HttpRequest.Builder builder = HttpRequest.newBuilder(request.source())
                .timeout(request.timeout())
                .header("User-Agent", request.userAgent())
                .GET();
        request.headers().forEach(builder::header);
        // Продолжение с конца уже сохранённой части
        if (existing > 0) {
            builder.header("Range", "bytes=" + existing + "-");
        }
        HttpResponse<InputStream> response = activeClient.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        int status = response.statusCode();
        // Appending happens only when a Range request was sent and the server answered 206. A 200
        // resends the whole body, so the part is rewritten from zero.
        boolean append = existing > 0 && status == 206;
        if (status != 200 && status != 206) {
            response.body().close();
            // A 416 status means the saved offset is not satisfiable, so the part is deleted and
            // the next attempt starts from the beginning.
            if (status == 416) {
                Files.deleteIfExists(part);
            }
            throw new IOException("HTTP " + status + " для " + request.source());
        }
        if (!append) {
            existing = 0L;
        }
        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        // For example, 10 MiB already saved plus a Content-Length of 5 MiB gives 15 MiB. Without
        // Content-Length, the request's expectedSize is used, which may be zero.
        long expectedTransfer = contentLength >= 0 ? existing + contentLength : request.expectedSize();
        // Fails before any byte is written when the announced total already exceeds maximumSize.
        try {
            enforceMaximum(request, expectedTransfer);
        } catch (IOException tooLarge) {
            response.body().close();
            throw tooLarge;
        }
        StandardOpenOption[] options = append
                ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                : new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING};
        long received = existing;
        long startedAt = System.nanoTime();
        long lastUiAt = 0L;
        try (InputStream input = response.body();
             OutputStream output = Files.newOutputStream(part, options)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // The flag is checked once per chunk, so cancellation takes effect between reads
                // and leaves the part file in place for a later resume.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Загрузка отменена");
                }
                if (read == 0) {
                    continue;
                }
                received += read;
                // The check runs before the write, so the chunk that crosses the limit is never
                // written to the part file.
                enforceMaximum(request, received);
                output.write(buffer, 0, read);
                // Capped at 0.98, so the bar reaches 1.0 only after verification and the move.
                // With an unknown total, it stays at 0.5.
                double fraction = expectedTransfer > 0 ? Math.min(0.98, received / (double) expectedTransfer) : 0.5;
                long now = System.nanoTime();
                // Progress is reported at most every 100 ms, plus once when received equals the
                // expected total exactly. Speed counts only this attempt's bytes: 6 MiB in 2 s
                // shows as 3.0 MB/s.
                if (now - lastUiAt >= 100_000_000L || received == expectedTransfer) {
                    double seconds = Math.max(0.001, (now - startedAt) / 1_000_000_000.0);
                    double speed = Math.max(0, received - existing) / (1024.0 * 1024.0) / seconds;
                    progress.update("Загрузка " + request.displayName() + " — "
                            + mib(received) + (expectedTransfer > 0 ? "/" + mib(expectedTransfer) : "")
                            + " МБ — " + String.format(Locale.ROOT, "%.1f", speed) + " МБ/с", fraction);
                    lastUiAt = now;
                }
            }
        }
        // A wrong size keeps the part file, so the next attempt sends a Range request from its
        // end.
        if (request.expectedSize() > 0 && received != request.expectedSize()) {
            throw new IOException("Неверный размер " + request.displayName()
                    + ": " + received + " вместо " + request.expectedSize());
        }
        if (request.expectedHash() != null && !request.expectedHash().isBlank()) {
            String actual = digest(part, request.hashAlgorithm());
            if (!actual.equalsIgnoreCase(request.expectedHash())) {
                // A wrong hash deletes the part, so the next attempt downloads from the start
                // instead of resuming from those bytes.
                Files.deleteIfExists(part);
                throw new IOException("Не совпал " + request.hashAlgorithm() + " для " + request.displayName());
            }
        }
        // The target is replaced only after the size and hash checks pass.
        atomicReplace(part, request.target());
        progress.update("Загружен " + request.displayName(), 1.0);
        return new DownloadResult(request.target(), received, false);
    }

    /**
     * The size is compared before hashing, so a file of the wrong size is never read in full.
     */
    private static boolean matches(Path file, Request request) throws IOException {
        if (request.expectedSize() > 0 && Files.size(file) != request.expectedSize()) {
            return false;
        }
        return request.expectedHash() == null || request.expectedHash().isBlank()
                || digest(file, request.hashAlgorithm()).equalsIgnoreCase(request.expectedHash());
    }

    /**
     * A non-positive maximumSize means no limit.
     */
    private static void enforceMaximum(Request request, long bytes) throws IOException {
        if (request.maximumSize() > 0 && bytes > request.maximumSize()) {
            throw new IOException("Файл " + request.displayName() + " превышает разрешённый размер");
        }
    }

    private static String mib(long bytes) { return String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0)); }
    /**
     * Redirects are never followed, so a 3xx reply reaches attempt as a status other than 200 or
     * 206 and fails that attempt.
     */
    private static HttpClient newClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public static String sha256(Path file) throws IOException { return digest(file, "SHA-256"); }
    public static String sha1(Path file) throws IOException { return digest(file, "SHA-1"); }
    /**
     * Returns upper-case hex, and callers compare ignoring case, so lower-case expected hashes
     * still match. An unknown algorithm name becomes an unchecked IllegalStateException rather
     * than an IOException.
     */
    public static String digest(Path file, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) >= 0) if (read > 0) digest.update(buffer, 0, read);
            }
            return HexFormat.of().withUpperCase().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(algorithm + " недоступен", impossible);
        }
    }

    /**
     * Tries an atomic move first. If the file system cannot do that, it falls back to a plain move
     * that still replaces an existing target.
     */
    public static void atomicReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
