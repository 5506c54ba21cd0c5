/*
 * Keeps one text file per account recording which notifications that account has acknowledged, one
 * tab-separated line per receipt, and answers whether a given ID is already recorded. acknowledge
 * first reads the whole file through acknowledged and appends a line only when the ID is absent,
 * so through this method each ID is written at most once per file. Both methods synchronize on the
 * store instance, so one instance never interleaves that check with another append. Lines that
 * fail parse are skipped, and the same validId rule guards both writing and reading.
 */
package pimm.staff.notifications;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Append-only, per-account log of acknowledged notifications.
 */
public final class PimmNotificationReceiptStore
{
    /**
     * Used for both reading and writing, so the bytes round-trip through the same encoding.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Written as the first field of every line; parse drops any line carrying a different version.
     */
    private static final int    FORMAT_VERSION = 1;

    private final File directory;

    public PimmNotificationReceiptStore(File dataDirectory)
    {
        // The nested path is created at once when absent; the mkdirs result is not checked here,
        // but acknowledge tries again and throws if the directory still cannot be made.
        directory = new File(dataDirectory, "pimmstaff/notification-acknowledgements");
        if ( !directory.isDirectory() )
        {
            directory.mkdirs();
        }
    }

    public File directory()
    {
        return directory;
    }

    /**
     * Returns an empty set, never null, for a null account or a missing file. A read error stops
     * the scan, and the IDs collected so far are returned. Repeated IDs collapse into one set
     * entry.
     */
    public synchronized Set<String> acknowledged(UUID accountUuid)
    {
        if ( accountUuid == null )
        {
            return Collections.emptySet();
        }
        File file = file(accountUuid);
        if ( !file.isFile() )
        {
            return Collections.emptySet();
        }

        HashSet<String> result = new HashSet<String>();
        BufferedReader           reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
            String line;
            while ( (line = reader.readLine()) != null )
            {
                Receipt receipt = parse(line);
                if ( receipt != null )
                {
                    result.add(receipt.notificationId);
                }
            }
        }
        catch ( IOException ignored ) { }
        finally
        {
            try
            {
                if ( reader != null ) reader.close();
            }
            catch ( IOException ignored ) { }
        }
        return result;
    }

    /**
     * Return {@code false} when the notification was already acknowledged.
     * A receipt is never modified in place.  Corrupt receipt lines are ignored
     * when loading, preserving all intact independent decisions.
     */
    public synchronized boolean acknowledge(
            UUID accountUuid,
            String notificationId,
            long deliveredAtEpochMs,
            long foregroundAtEpochMs,
            long acknowledgedAtEpochMs)
            throws IOException
    {
        if ( accountUuid == null )
        {
            throw new IllegalArgumentException("accountUuid");
        }
        if ( !validId(notificationId) )
        {
            throw new IllegalArgumentException("notificationId");
        }
        // The duplicate check rereads the file, so a receipt appended by any earlier call on this
        // instance is seen; a false return writes nothing.
        if ( acknowledged(accountUuid).contains(notificationId) )
        {
            return false;
        }
        if ( !directory.isDirectory() && !directory.mkdirs() )
        {
            throw new IOException("Cannot create notification acknowledgement directory: " + directory);
        }

        // Clamps the three times into non-decreasing order starting at zero, the same order parse
        // demands, so the written line is never dropped on load. Example: delivered -5, foreground
        // 3 and acknowledged 1 become 0, 3 and 3.
        long delivered = Math.max(0L, deliveredAtEpochMs);
        long foreground = Math.max(delivered, foregroundAtEpochMs);
        long acknowledged = Math.max(foreground, acknowledgedAtEpochMs);
        // Opened in append mode, so earlier lines are never rewritten; the writer is closed even
        // when a write throws.
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(file(accountUuid), true), UTF8));
        try
        {
            writer.write(Integer.toString(FORMAT_VERSION));
            writer.write('\t');
            // URL-encoding turns characters such as tab into percent escapes, so the ID cannot
            // break the tab-separated layout; decode reverses this in parse.
            writer.write(encode(notificationId));
            writer.write('\t');
            writer.write(Long.toString(delivered));
            writer.write('\t');
            writer.write(Long.toString(foreground));
            writer.write('\t');
            writer.write(Long.toString(acknowledged));
            writer.newLine();
            writer.flush();
        }
        finally
        {
            writer.close();
        }
        return true;
    }

    /**
     * Accepts 1 to 128 characters with no leading or trailing whitespace and no character below
     * 0x20 or equal to 0x7f; " a" and a 129-character string both fail.
     */
    public static boolean validId(String value)
    {
        if ( value == null || value.length() == 0 || value.length() > 128 ) return false;
        if ( !value.equals(value.trim()) ) return false;
        for ( int index = 0; index < value.length(); ++index )
        {
            char character = value.charAt(index);
            if ( character < 0x20 || character == 0x7f )
            {
                return false;
            }
        }
        return true;
    }

    private File file(UUID accountUuid)
    {
        // One file per account, named by the lowercased UUID plus ".log".
        return new File(directory, accountUuid.toString().toLowerCase() + ".log");
    }

    private static Receipt parse(String line)
    {
        if ( line == null || line.length() == 0 ) return null;
        // The -1 limit keeps trailing empty fields, so a line ending in a tab still counts five
        // fields and is then rejected when Long.parseLong meets the empty number.
        String[] fields = line.split("\\t", -1);
        if ( fields.length != 5 ) return null;
        try
        {
            // Example: "1\tabc\t10\t20\t30" yields a receipt for abc with times 10, 20 and 30,
            // while "1\tabc\t10\t5\t30" is dropped because foreground precedes delivery.
            if ( Integer.parseInt(fields[0]) != FORMAT_VERSION ) return null;
            String id = decode(fields[1]);
            long delivered = Long.parseLong(fields[2]);
            long foreground = Long.parseLong(fields[3]);
            long acknowledged = Long.parseLong(fields[4]);
            if ( !validId(id) || delivered < 0L || foreground < delivered || acknowledged < foreground )
            {
                return null;
            }
            return new Receipt(id, delivered, foreground, acknowledged);
        }
        catch ( RuntimeException ignored )
        {
            return null;
        }
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch ( UnsupportedEncodingException impossible )
        {
            throw new IllegalStateException(impossible);
        }
    }

    private static String decode(String value)
    {
        try
        {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch ( UnsupportedEncodingException impossible )
        {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Decoded form of one line; acknowledged reads only notificationId from it.
     */
    private static final class Receipt
    {
        final String notificationId;
        final long   deliveredAt;
        final long   seenAt;
        final long   acknowledgedAt;

        Receipt(String notificationId, long deliveredAt, long seenAt, long acknowledgedAt)
        {
            this.notificationId = notificationId;
            this.deliveredAt = deliveredAt;
            this.seenAt = seenAt;
            this.acknowledgedAt = acknowledgedAt;
        }
    }
}
