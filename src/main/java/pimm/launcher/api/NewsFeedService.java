/*
 * Fetches the news feed through the API client and rebuilds it from a fixed set of fields with
 * length, count and text checks. For each release channel it keeps the last feed that has at least
 * one item, both in memory and in a JSON file under the launcher home's cache directory. When
 * fetching or validating fails with an IOException, load falls back to the memory copy and then to
 * the file. The file is accepted only if its envelope, timestamp, validation and SHA-256 digest
 * all match. A result finished less than three seconds ago is returned again instead of
 * refetching. JSON is deep-copied at every record boundary, so returned objects never share a tree
 * with the two maps.
 */
package pimm.launcher.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import pimm.launcher.release.ReleaseChannel;

public final class NewsFeedService {
    /**
     * Written into the cache envelope and required there; restore ignores a file carrying any
     * other number.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String CACHE_KIND = "PIMM_NEWS_LAST_GOOD";
    /**
     * Limit on the UTF-8 size of the rebuilt feed; the cache limit below allows 4096 more bytes
     * (266240 against 262144) for the envelope fields.
     */
    private static final int MAX_NEWS_BYTES = 256 * 1024;
    private static final int MAX_CACHE_BYTES = 260 * 1024;
    private static final int MAX_HISTORY_ITEMS = 50;
    private static final int MAX_CHANGES_PER_ITEM = 40;
    /**
     * One budget for every accepted string across a whole feed, counted after trimming and
     * including default titles.
     */
    private static final int MAX_TOTAL_CHARACTERS = 64 * 1024;
    /**
     * Three seconds in nanoseconds: another load for the same channel inside this window gets the
     * stored result without an API call.
     */
    private static final long SINGLE_FLIGHT_REUSE_NANOS = 3_000_000_000L;

    private final PimmApiClient api;
    private final Path launcherHome;
    /**
     * Last feed with at least one item per channel, held as private deep copies.
     */
    private final EnumMap<ReleaseChannel, Cached> lastGood = new EnumMap<>(ReleaseChannel.class);
    /**
     * Latest completed result per channel with its System.nanoTime stamp, used only for the reuse
     * window.
     */
    private final EnumMap<ReleaseChannel, Recent> recent = new EnumMap<>(ReleaseChannel.class);

    public NewsFeedService(Path launcherHome, PimmApiClient api) {
        this.api = Objects.requireNonNull(api, "api");
        // Stored absolute and normalized so the prefix checks in safeCacheParents and cachePath
        // compare paths in the same form.
        this.launcherHome = Objects.requireNonNull(launcherHome, "launcherHome").toAbsolutePath().normalize();
    }

    /**
     * Synchronized, so both maps are used by one caller at a time; a second concurrent load for a
     * channel waits and can then be served from the reuse window.
     */
    public synchronized Result load(ReleaseChannel requestedChannel) throws IOException, InterruptedException {
        // A null channel means STABLE.
        ReleaseChannel channel = requestedChannel == null ? ReleaseChannel.STABLE : requestedChannel;
        long now = System.nanoTime();
        Recent previous = recent.get(channel);
        // Elapsed time is measured with nanoTime, so wall-clock changes don't affect reuse; a call
        // 2.5 s after the last one gets its copy, and one at 3.1 s refetches. Cache fallback
        // results are reused the same way.
        if (previous != null && now - previous.completedAtNanos() <= SINGLE_FLIGHT_REUSE_NANOS) {
            return previous.result().copy();
        }
        try {
            // Validation failures are IOExceptions too, so a malformed feed takes the same
            // fallback path as an outage; InterruptedException and runtime exceptions propagate to
            // the caller.
            JsonObject fresh = validated(api.news());
            Instant fetchedAt = Instant.now();
            // Only a feed with items replaces the last good copy and the file.
            if (containsItems(fresh)) {
                Cached cached = new Cached(fresh.deepCopy(), fetchedAt);
                lastGood.put(channel, cached);
                // Every write failure is swallowed inside, so caching never makes a successful
                // load fail.
                cacheBestEffort(channel, cached);
            }
            // Пустое успешное ответное тело честно означает отсутствие новостей и
            // не должно заменяться старым кэшем.
            Result result = new Result(fresh, false, fetchedAt, "", channel);
            recent.put(channel, new Recent(result.copy(), System.nanoTime()));
            return result.copy();
        } catch (IOException unavailable) {
            Cached cached = lastGood.get(channel);
            // Memory first, then disk; restore returns null for any unreadable or mismatching
            // file, and with neither source the original exception reaches the caller.
            if (cached == null) cached = restore(channel);
            if (cached == null) throw unavailable;
            // Keeps the restored feed so later outages skip the disk read.
            lastGood.put(channel, cached.copy());
            // Falls back to the exception's simple class name when it has no message, so the
            // outage text is never empty on this path.
            String reason = unavailable.getMessage() == null
                    ? unavailable.getClass().getSimpleName() : unavailable.getMessage();
            // fetchedAt is when the cached feed was originally fetched, not now.
            Result result = new Result(cached.news(), true, cached.fetchedAt(), reason, channel);
            recent.put(channel, new Recent(result.copy(), System.nanoTime()));
            return result.copy();
        }
    }

    /**
     * Builds a new object with only latest and history, dropping every other top-level field. A
     * null latest is skipped, while a present history must be an array. At least one of the two
     * must be accepted, so {"history": []} passes and {} fails. The one-element counter array is
     * shared by all items, so the character limit spans the whole feed.
     */
    static JsonObject validated(JsonObject source) throws IOException {
        if (source == null) throw new IOException("Сервер PIMM вернул пустую ленту новостей");
        JsonObject result = new JsonObject();
        int[] totalCharacters = {0};
        boolean recognized = false;
        if (source.has("latest") && !source.get("latest").isJsonNull()) {
            if (!source.get("latest").isJsonObject())
                throw new IOException("Сервер PIMM вернул повреждённую последнюю новость");
            result.add("latest", validatedItem(source.getAsJsonObject("latest"), totalCharacters));
            recognized = true;
        }
        if (source.has("history")) {
            JsonElement historyElement = source.get("history");
            if (historyElement == null || !historyElement.isJsonArray())
                throw new IOException("Сервер PIMM вернул повреждённую историю новостей");
            JsonArray history = historyElement.getAsJsonArray();
            if (history.size() > MAX_HISTORY_ITEMS)
                throw new IOException("Сервер PIMM вернул слишком длинную историю новостей");
            JsonArray safeHistory = new JsonArray();
            for (JsonElement item : history) {
                if (item == null || !item.isJsonObject()) {
                    throw new IOException("Сервер PIMM вернул повреждённую историю новостей");
                }
                safeHistory.add(validatedItem(item.getAsJsonObject(), totalCharacters));
            }
            result.add("history", safeHistory);
            recognized = true;
        }
        if (!recognized) throw new IOException("Сервер PIMM вернул ленту без полей новостей");
        // Measured on the rebuilt output, not on the raw response.
        if (result.toString().getBytes(StandardCharsets.UTF_8).length > MAX_NEWS_BYTES) {
            throw new IOException("Лента новостей PIMM превышает безопасный размер");
        }
        return result;
    }

    /**
     * Requires version; title, date and changes are optional. At most 40 changes of up to 1000
     * characters each are allowed, and the output always has a changes array, empty when none was
     * sent.
     */
    private static JsonObject validatedItem(JsonObject item, int[] totalCharacters) throws IOException {
        JsonObject safe = new JsonObject();
        safe.addProperty("version", plain(item, "version", 1, 40, totalCharacters));
        if (item.has("title") && !item.get("title").isJsonNull()) {
            safe.addProperty("title", plain(item, "title", 1, 160, totalCharacters));
        } else {
            // The default title uses the shared character budget just like a real title.
            totalCharacters[0] += "Обновление".length();
            if (totalCharacters[0] > MAX_TOTAL_CHARACTERS) {
                throw new IOException("Текст ленты новостей PIMM слишком велик");
            }
            safe.addProperty("title", "Обновление");
        }
        if (item.has("date") && !item.get("date").isJsonNull()) {
            safe.addProperty("date", plain(item, "date", 1, 40, totalCharacters));
        }
        JsonArray changes = new JsonArray();
        JsonArray safeChanges = new JsonArray();
        if (item.has("changes") && !item.get("changes").isJsonNull()) {
            JsonElement changesElement = item.get("changes");
            // The assignment inside the condition runs only when the element is an array, so size
            // is never read from a non-array.
            if (!changesElement.isJsonArray()
                    || (changes = changesElement.getAsJsonArray()).size() > MAX_CHANGES_PER_ITEM) {
                throw new IOException("Новость PIMM содержит повреждённый список изменений");
            }
            for (JsonElement change : changes) {
                safeChanges.add(plain(change, "changes", 1, 1000, totalCharacters));
            }
        }
        safe.add("changes", safeChanges);
        return safe;
    }

    /**
     * A missing property fails here; a present JSON null is not a string primitive, so it fails in
     * the element check below.
     */
    private static String plain(JsonObject object, String property, int minimum, int maximum,
                                int[] totalCharacters) throws IOException {
        if (!object.has(property)) {
            throw new IOException("В новости PIMM отсутствует поле " + property);
        }
        return plain(object.get(property), property, minimum, maximum, totalCharacters);
    }

    private static String plain(JsonElement element, String property, int minimum, int maximum,
                                int[] totalCharacters) throws IOException {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException("В новости PIMM повреждено поле " + property);
        }
        // Limits apply after trimming, so a string of only spaces fails a minimum of 1.
        String value = element.getAsString().trim();
        if (value.length() < minimum || value.length() > maximum || containsUnsafeText(value)) {
            throw new IOException("В новости PIMM недопустимо поле " + property);
        }
        // The budget grows only after the value passes its own checks.
        totalCharacters[0] += value.length();
        if (totalCharacters[0] > MAX_TOTAL_CHARACTERS) {
            throw new IOException("Текст ленты новостей PIMM слишком велик");
        }
        return value;
    }

    /**
     * Rejects angle brackets, "://" anywhere, a leading javascript: in any case, and any ISO
     * control or Unicode format character, which covers tabs and line breaks left inside the
     * trimmed text.
     */
    private static boolean containsUnsafeText(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (value.indexOf('<') >= 0 || value.indexOf('>') >= 0
                || lower.contains("://") || lower.startsWith("javascript:")) return true;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)
                    || Character.getType(character) == Character.FORMAT) return true;
        }
        return false;
    }

    /**
     * Any latest counts as an item, and history only when non-empty; called on validated output,
     * where latest is never JSON null.
     */
    private static boolean containsItems(JsonObject news) {
        return news.has("latest") || (news.has("history") && !news.getAsJsonArray("history").isEmpty());
    }

    /**
     * Returns null for every failure instead of throwing, since both IO and runtime errors are
     * caught.
     */
    private Cached restore(ReleaseChannel channel) {
        try {
            Path cacheFile = cachePath(channel);
            if (!safeCacheParents(cacheFile) || !Files.isRegularFile(cacheFile, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(cacheFile)) return null;
            long size = Files.size(cacheFile);
            // An empty file, or one over the cache limit, is never read.
            if (size <= 0 || size > MAX_CACHE_BYTES) return null;
            byte[] bytes = Files.readAllBytes(cacheFile);
            JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return null;
            JsonObject envelope = parsed.getAsJsonObject();
            if (!exactString(envelope, "kind", CACHE_KIND)
                    || !exactString(envelope, "channel", channel.name())
                    || !envelope.has("schemaVersion")
                    || !envelope.get("schemaVersion").isJsonPrimitive()
                    || !envelope.getAsJsonPrimitive("schemaVersion").isNumber()
                    || envelope.get("schemaVersion").getAsInt() != SCHEMA_VERSION
                    || !envelope.has("cachedAt")
                    || !envelope.get("cachedAt").isJsonPrimitive()
                    || !envelope.getAsJsonPrimitive("cachedAt").isString()
                    || !envelope.has("news") || !envelope.get("news").isJsonObject()
                    || !envelope.has("newsSha256")
                    || !envelope.get("newsSha256").isJsonPrimitive()
                    || !envelope.getAsJsonPrimitive("newsSha256").isString()) return null;
            Instant fetchedAt = Instant.parse(envelope.get("cachedAt").getAsString());
            Instant now = Instant.now();
            // Rejects timestamps before a fixed lower bound or more than 300 seconds ahead of the
            // current clock.
            if (fetchedAt.isBefore(Instant.parse("2024-01-01T00:00:00Z"))
                    || fetchedAt.isAfter(now.plusSeconds(300))) return null;
            // Passes through the same validation as a fresh response, so an edited file still has
            // to meet every limit.
            JsonObject news = validated(envelope.getAsJsonObject("news"));
            String digest = envelope.get("newsSha256").getAsString();
            // The digest must be 64 lowercase hex digits, as HexFormat.of produces, and must match
            // the serialization of the rebuilt feed, the same form cacheBestEffort hashed from
            // already-validated news.
            if (!digest.matches("[a-f0-9]{64}") || !digest.equals(sha256(newsBytes(news)))) return null;
            if (!containsItems(news)) return null;
            return new Cached(news, fetchedAt);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Writes to a uniquely named temporary file in the target directory, forces it to disk, reads
     * it back, then renames it over the cache file, atomically where supported. Any failure leaves
     * the previous file or none at all, and never reaches the caller.
     */
    private void cacheBestEffort(ReleaseChannel channel, Cached cached) {
        Path temporary = null;
        try {
            Path cacheFile = cachePath(channel);
            Path cacheRoot = cacheFile.getParent();
            if (!safeCacheParents(cacheFile)) return;
            Files.createDirectories(cacheRoot);
            // Parents are checked again after createDirectories; because && binds tighter than ||,
            // the symlink test on the target applies only when it exists.
            if (!safeCacheParents(cacheFile) || Files.exists(cacheFile, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSymbolicLink(cacheFile)) return;
            JsonObject envelope = new JsonObject();
            envelope.addProperty("schemaVersion", SCHEMA_VERSION);
            envelope.addProperty("kind", CACHE_KIND);
            envelope.addProperty("channel", channel.name());
            envelope.addProperty("cachedAt", cached.fetchedAt().toString());
            envelope.addProperty("newsSha256", sha256(newsBytes(cached.news())));
            envelope.add("news", cached.news().deepCopy());
            byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
            // An oversized envelope is skipped, never truncated.
            if (bytes.length > MAX_CACHE_BYTES) return;
            temporary = cacheRoot.resolve(cacheFile.getFileName() + ".tmp-" + UUID.randomUUID());
            // CREATE_NEW fails if the name already exists, so no existing file is overwritten
            // here.
            try (FileChannel output = FileChannel.open(temporary, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) output.write(buffer);
                output.force(true);
            }
            // On a read-back mismatch the early return leaves temporary set, and finally deletes
            // it.
            if (!Arrays.equals(bytes, Files.readAllBytes(temporary))) return;
            try {
                Files.move(temporary, cacheFile, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, cacheFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared after the rename so finally doesn't try to delete a name that has already
            // been moved.
            temporary = null;
            // If the target isn't a regular file holding exactly these bytes, it is removed
            // instead of being left for restore.
            if (!Files.isRegularFile(cacheFile, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(cacheFile)
                    || !Arrays.equals(bytes, Files.readAllBytes(cacheFile))) {
                Files.deleteIfExists(cacheFile);
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            // Only reached with a temporary still set, meaning it was never renamed.
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) { }
        }
    }

    /**
     * True only when the path lies strictly inside launcherHome and every existing ancestor from
     * its parent up to launcherHome is a real directory, not a file or symlink; ancestors not
     * created yet are allowed. For home/cache/news-stable.json it checks home/cache and then home.
     */
    private boolean safeCacheParents(Path cacheFile) throws IOException {
        Path normalized = cacheFile.toAbsolutePath().normalize();
        if (!normalized.startsWith(launcherHome) || normalized.equals(launcherHome)) return false;
        Path cursor = normalized.getParent();
        while (cursor != null && cursor.startsWith(launcherHome)) {
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)
                    && (!Files.isDirectory(cursor, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(cursor))) return false;
            if (cursor.equals(launcherHome)) break;
            cursor = cursor.getParent();
        }
        return cursor != null;
    }

    /**
     * The file name comes from the lowercased channel name, so STABLE maps to
     * cache/news-stable.json; the prefix check throws if the result leaves the cache root.
     */
    private Path cachePath(ReleaseChannel channel) {
        Path root = launcherHome.resolve("cache").normalize();
        Path result = root.resolve("news-" + channel.name().toLowerCase(Locale.ROOT) + ".json")
                .normalize();
        if (!result.startsWith(root)) throw new IllegalStateException("Invalid news cache path");
        return result;
    }

    /**
     * False when the field is missing, not a string, or differs in any character or case.
     */
    private static boolean exactString(JsonObject object, String name, String expected) {
        return object.has(name) && object.get(name).isJsonPrimitive()
                && object.getAsJsonPrimitive(name).isString()
                && expected.equals(object.get(name).getAsString());
    }

    /**
     * Gson's compact serialization; the writer and restore both hash this same form.
     */
    private static byte[] newsBytes(JsonObject news) {
        return news.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lowercase hex; SHA-256 must be present on every Java platform, so the catch is not expected
     * to run.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The compact constructor deep-copies, so every Cached, including one made by copy(), owns its
     * own JSON tree.
     */
    private record Cached(JsonObject news, Instant fetchedAt) {
        private Cached {
            news = news.deepCopy();
        }
        private Cached copy() {
            return new Cached(news, fetchedAt);
        }
    }

    /**
     * Pairs a private result copy with its nanoTime completion stamp.
     */
    private record Recent(Result result, long completedAtNanos) {
    }

    /**
     * outage is empty for a fresh result and holds the failure text when fromCache is true; news
     * is deep-copied on construction.
     */
    public record Result(JsonObject news, boolean fromCache, Instant fetchedAt,
                         String outage, ReleaseChannel channel) {
        public Result {
            news = news.deepCopy();
            outage = outage == null ? "" : outage;
        }

        /**
         * Goes through the canonical constructor, so the copy gets a new deep copy of news.
         */
        private Result copy() {
            return new Result(news, fromCache, fetchedAt, outage, channel);
        }
    }
}
