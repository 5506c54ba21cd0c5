/*
 * Stores block-change events as lines of a text log, one file per UTC day chosen from each event's
 * own timestamp. record and markRolledBack build Entry values and append them; query reads the day
 * files from the newest name to the oldest, walking each file's lines from last to first. A
 * rollback marker carries the ID of the entry it undoes, and because it is written after its
 * target, the backward scan meets it first and can hide the reverted entry. Each line holds 18
 * URL-encoded, tab-separated fields led by a format version.
 */
package pimm.staff.history;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** Append-only world-history log, one file per UTC day. */
public final class PimmWorldHistoryStore {
    public static final String BREAK = "BREAK";
    public static final String PLACE = "PLACE";
    public static final String CONTAINER_OPEN = "CONTAINER_OPEN";
    public static final String CONTAINER_CHANGE = "CONTAINER_CHANGE";
    public static final String ROLLBACK = "ROLLBACK";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Written as the first field; parse drops lines carrying any other version.
     */
    private static final int FORMAT_VERSION = 1;

    private final File directory;

    public PimmWorldHistoryStore(final File dataDirectory) {
        directory = new File(dataDirectory, "pimmstaff/world-history");
        // The mkdirs result is not checked here; append checks again and throws when the folder
        // still cannot be made.
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    public File directory() {
        return directory;
    }

    /**
     * Synchronized so concurrent appends through this instance write whole lines one after
     * another.
     */
    public synchronized Entry append(final Entry entry) throws IOException {
        if (entry == null) throw new IllegalArgumentException("entry");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create world history directory: " + directory);
        }
        // The day comes from the entry's timestamp, not the clock, so an entry stamped yesterday
        // goes into yesterday's file.
        File file = dailyFile(entry.timestamp);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(file, true), UTF8));
        try {
            writer.write(serialize(entry));
            writer.newLine();
            // Flushed and closed on every call, so the returned entry has already been written to
            // the file.
            writer.flush();
            return entry;
        } finally {
            writer.close();
        }
    }

    public Entry record(final long timestamp, final String action,
                        final String actorUuid, final String actorName,
                        final int dimension, final String world,
                        final int x, final int y, final int z,
                        final State before, final State after) throws IOException {
        // Every recorded event gets a fresh ID; rollbackOf stays empty.
        return append(new Entry(eventId(timestamp), timestamp, action, actorUuid, actorName,
            dimension, world, x, y, z, before, after, ""));
    }

    public Entry markRolledBack(final Entry original, final long timestamp,
                                final String actorUuid, final String actorName)
        throws IOException {
        // The ID is what links the marker to its target, so an entry without one is refused.
        if (original == null || original.id.length() == 0) {
            throw new IllegalArgumentException("original");
        }
        // Before and after are swapped, so the marker records the block returning to its earlier
        // state at the original position.
        return append(new Entry(eventId(timestamp), timestamp, ROLLBACK, actorUuid, actorName,
            original.dimension, original.world, original.x, original.y, original.z,
            original.after, original.before, original.id));
    }

    /** Returns entries newest first. Files are scanned newest to oldest until the limit is reached. */
    public synchronized List<Entry> query(final Query query) {
        // A null query means the defaults: all times, every actor, at most 100 results.
        Query criteria = query == null ? new Query() : query;
        // The cap is clamped to 1 through 20000, so 0 or a negative maximum still returns up to
        // one entry.
        int maximum = Math.max(1, Math.min(20000, criteria.maximum));
        File[] values = directory.listFiles();
        // listFiles gives null when the folder is missing or unreadable; that and an empty folder
        // both give an empty list.
        if (values == null || values.length == 0) return Collections.emptyList();
        List<File> files = new ArrayList<File>();
        for (File value : values) {
            if (value.isFile() && value.getName().startsWith("history-")
                && value.getName().endsWith(".log")) {
                files.add(value);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            public int compare(File left, File right) {
                // Descending by name; the yyyy-MM-dd part sorts in date order, so newer days come
                // first.
                return right.getName().compareTo(left.getName());
            }
        });
        List<Entry> result = new ArrayList<Entry>();
        // IDs of entries undone by markers met so far in the scan.
        Set<String> reverted = new HashSet<String>();
        for (File file : files) {
            List<Entry> entries = read(file);
            // Backwards, so later lines, including rollback markers, are handled before the
            // entries they point to.
            for (int index = entries.size() - 1; index >= 0; index--) {
                Entry entry = entries.get(index);
                if (ROLLBACK.equals(entry.action)) {
                    // Recorded even when the marker fails the filters or markers are excluded, so
                    // a reverted entry stays hidden whatever the query.
                    if (entry.rollbackOf.length() > 0) reverted.add(entry.rollbackOf);
                    if (criteria.includeRollbackMarkers && matches(entry, criteria)) {
                        result.add(entry);
                    }
                } else if (!reverted.contains(entry.id) && matches(entry, criteria)) {
                    result.add(entry);
                }
                // Checked after every entry, so once the cap is hit no further lines or older
                // files are read.
                if (result.size() >= maximum) return result;
            }
        }
        return result;
    }

    private static boolean matches(final Entry entry, final Query query) {
        // Both time bounds are inclusive.
        if (entry.timestamp < query.since || entry.timestamp > query.until) return false;
        // A filter with an empty value is not applied; text comparisons ignore case.
        if (query.actorUuid.length() > 0 && !query.actorUuid.equalsIgnoreCase(entry.actorUuid)) {
            return false;
        }
        if (query.actorName.length() > 0 && !query.actorName.equalsIgnoreCase(entry.actorName)) {
            return false;
        }
        if (query.action.length() > 0 && !query.action.equalsIgnoreCase(entry.action)) return false;
        // Drops entries whose before and after states are equal.
        if (query.changesOnly && entry.before.equals(entry.after)) return false;
        // Integer.MIN_VALUE, the Query default, means any dimension.
        if (query.dimension != Integer.MIN_VALUE && query.dimension != entry.dimension) {
            return false;
        }
        if (query.hasLocation) {
            // Coordinates are widened to long before subtracting and squaring.
            long dx = (long) entry.x - query.x;
            long dy = (long) entry.y - query.y;
            long dz = (long) entry.z - query.z;
            long radius = Math.max(0, query.radius);
            // Inclusive sphere: with the query at 0,0,0 and radius 5, an entry at 3,4,0 gives 9 +
            // 16 + 0 = 25, not above 25, and is kept.
            if (dx * dx + dy * dy + dz * dz > radius * radius) return false;
        }
        return true;
    }

    private List<Entry> read(final File file) {
        List<Entry> result = new ArrayList<Entry>();
        BufferedReader reader = null;
        // A read error ends the file early; entries parsed before it are still returned.
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
            String line;
            while ((line = reader.readLine()) != null) {
                Entry entry = parse(line);
                // Lines that fail to parse are skipped without stopping the read.
                if (entry != null) result.add(entry);
            }
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    private File dailyFile(final long timestamp) {
        // A new formatter per call with UTC fixed, so the day boundary does not depend on the
        // JVM's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new File(directory, "history-" + format.format(new Date(timestamp)) + ".log");
    }

    private static String eventId(final long timestamp) {
        // The timestamp in base 36, then a random UUID; for timestamp 1295 the prefix is "zz".
        return Long.toString(timestamp, 36) + "-" + UUID.randomUUID().toString();
    }

    private static String serialize(final Entry value) {
        List<String> fields = new ArrayList<String>();
        fields.add(Integer.toString(FORMAT_VERSION));
        fields.add(value.id);
        fields.add(Long.toString(value.timestamp));
        fields.add(value.action);
        fields.add(value.actorUuid);
        fields.add(value.actorName);
        fields.add(Integer.toString(value.dimension));
        fields.add(value.world);
        fields.add(Integer.toString(value.x));
        fields.add(Integer.toString(value.y));
        fields.add(Integer.toString(value.z));
        fields.add(value.before.block);
        fields.add(Integer.toString(value.before.meta));
        fields.add(value.before.nbt);
        fields.add(value.after.block);
        fields.add(Integer.toString(value.after.meta));
        fields.add(value.after.nbt);
        // rollbackOf is the last field and is often empty, which is why parse splits with limit
        // -1.
        fields.add(value.rollbackOf);
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            if (line.length() > 0) line.append('\t');
            // URL-encoding turns tabs and line breaks inside any field into percent escapes, so
            // neither can break the line layout; null fields become empty.
            line.append(encode(field));
        }
        return line.toString();
    }

    private static Entry parse(final String line) {
        if (line == null || line.length() == 0) return null;
        // The -1 limit keeps trailing empty fields, such as an empty rollbackOf, so a well-formed
        // line always yields 18 parts.
        String[] raw = line.split("\\t", -1);
        // Lines with any other field count are skipped rather than guessed at.
        if (raw.length != 18) return null;
        try {
            String[] fields = new String[raw.length];
            for (int index = 0; index < raw.length; index++) {
                fields[index] = decode(raw[index]);
            }
            if (Integer.parseInt(fields[0]) != FORMAT_VERSION) return null;
            return new Entry(
                fields[1],
                Long.parseLong(fields[2]),
                fields[3],
                fields[4],
                fields[5],
                Integer.parseInt(fields[6]),
                fields[7],
                Integer.parseInt(fields[8]),
                Integer.parseInt(fields[9]),
                Integer.parseInt(fields[10]),
                new State(fields[11], Integer.parseInt(fields[12]), fields[13]),
                new State(fields[14], Integer.parseInt(fields[15]), fields[16]),
                fields[17]);
        } catch (RuntimeException invalid) {
            // Malformed numbers or percent escapes raise runtime exceptions, which turn the line
            // into null.
            return null;
        }
    }

    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String decode(final String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static final class State {
        public static final State AIR = new State("minecraft:air", 0, "");
        public final String block;
        public final int meta;
        public final String nbt;

        public State(final String block, final int meta, final String nbt) {
            // A null or empty block becomes "minecraft:air", so such a State equals AIR.
            this.block = block == null || block.length() == 0 ? "minecraft:air" : block;
            this.meta = meta;
            this.nbt = nbt == null ? "" : nbt;
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof State)) return false;
            State value = (State) other;
            // equals and hashCode both use block, meta and nbt, keeping them consistent in hashed
            // collections.
            return block.equals(value.block) && meta == value.meta && nbt.equals(value.nbt);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * block.hashCode() + meta) + nbt.hashCode();
        }

        @Override
        public String toString() {
            // Shows only whether NBT data is present, not its content.
            return block + ":" + meta + (nbt.length() == 0 ? "" : " +tile");
        }
    }

    public static final class Entry {
        public final String id;
        public final long timestamp;
        public final String action;
        public final String actorUuid;
        public final String actorName;
        public final int dimension;
        public final String world;
        public final int x;
        public final int y;
        public final int z;
        public final State before;
        public final State after;
        public final String rollbackOf;

        public Entry(final String id, final long timestamp, final String action,
                     final String actorUuid, final String actorName, final int dimension,
                     final String world, final int x, final int y, final int z,
                     final State before, final State after, final String rollbackOf) {
            this.id = safe(id);
            this.timestamp = timestamp;
            // Upper-cased so "break" is stored as "BREAK" and matches the action constants; query
            // still compares actions ignoring case.
            this.action = safe(action).toUpperCase(Locale.ROOT);
            this.actorUuid = safe(actorUuid);
            this.actorName = safe(actorName);
            this.dimension = dimension;
            this.world = safe(world);
            this.x = x;
            this.y = y;
            this.z = z;
            // Missing states default to AIR, so before and after are never null.
            this.before = before == null ? State.AIR : before;
            this.after = after == null ? State.AIR : after;
            // Empty for plain events; set only on rollback markers.
            this.rollbackOf = safe(rollbackOf);
        }

        private static String safe(final String value) {
            return value == null ? "" : value;
        }
    }

    public static final class Query {
        /**
         * Defaults leave every filter open: all times, any actor and action, any dimension, no
         * location.
         */
        private long since = 0L;
        private long until = Long.MAX_VALUE;
        private String actorUuid = "";
        private String actorName = "";
        private String action = "";
        private int dimension = Integer.MIN_VALUE;
        private boolean hasLocation;
        private int x;
        private int y;
        private int z;
        private int radius;
        private int maximum = 100;
        private boolean includeRollbackMarkers;
        private boolean changesOnly;

        public Query since(final long value) {
            // Negative values are raised to 0.
            since = Math.max(0L, value);
            return this;
        }

        public Query until(final long value) {
            // Zero or a negative value removes the upper bound.
            until = value <= 0L ? Long.MAX_VALUE : value;
            return this;
        }

        public Query actorUuid(final String value) {
            actorUuid = value == null ? "" : value;
            return this;
        }

        public Query actorName(final String value) {
            actorName = value == null ? "" : value;
            return this;
        }

        public Query action(final String value) {
            action = value == null ? "" : value;
            return this;
        }

        public Query dimension(final int value) {
            dimension = value;
            return this;
        }

        /**
         * Turns on the distance filter; a negative radius becomes 0, which keeps only the exact
         * block.
         */
        public Query location(final int px, final int py, final int pz, final int valueRadius) {
            hasLocation = true;
            x = px;
            y = py;
            z = pz;
            radius = Math.max(0, valueRadius);
            return this;
        }

        public Query maximum(final int value) {
            // Stored as given; query clamps it to 1 through 20000.
            maximum = value;
            return this;
        }

        /**
         * Off by default, so markers hide their targets but are not listed themselves.
         */
        public Query includeRollbackMarkers(final boolean value) {
            includeRollbackMarkers = value;
            return this;
        }

        public Query changesOnly(final boolean value) {
            changesOnly = value;
            return this;
        }
    }
}
