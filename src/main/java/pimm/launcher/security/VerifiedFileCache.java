/*
 * Keeps a properties file of receipts for files whose hash already matched, so later checks can
 * skip rehashing. The constructor loads cache/verified-files.properties. matches rebuilds a cheap
 * receipt and compares it with the stored one, falling back to a full DownloadManager.digest on a
 * miss. trust records a receipt without hashing, and forget drops one. Changes only set a dirty
 * flag; close writes the file through a .new sibling, so callers should hold the cache in
 * try-with-resources.
 */
package pimm.launcher.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;

import pimm.launcher.network.DownloadManager;

/**
 * Постоянные квитанции файлов, уже прошедших проверку хэша.
 *
 * Квитанция включает размер, время изменения, идентификатор файла и SHA-256
 * трёх блоков (начало, середина, конец), чтобы не пересчитывать полный хэш
 * неизменённого файла.
 */
public final class VerifiedFileCache implements AutoCloseable {
    /**
     * Size of each of the three sampled blocks. A file of 4096 bytes or less is read whole three
     * times, because all three offsets clamp to 0.
     */
    private static final int SAMPLE_BYTES = 4096;

    private final Path file;
    private final Properties receipts = new Properties();
    /**
     * Set whenever the receipts differ from what is on disk; close writes only when it is true.
     */
    private boolean dirty;
    /**
     * Counters of checks settled by a receipt versus by a full digest, exposed through
     * package-private accessors.
     */
    private int receiptHits;
    private int fullVerifications;

    public VerifiedFileCache(Path launcherHome) throws IOException {
        this.file = launcherHome.resolve("cache/verified-files.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                receipts.load(input);
            } catch (IllegalArgumentException damaged) {
                // Повреждённый файл квитанций сбрасывается и будет перезаписан.
                receipts.clear();
                dirty = true;
            }
        }
    }

    public boolean matches(
            String key,
            Path target,
            long expectedSize,
            String expectedHash,
            String algorithm) throws IOException {
        // A missing file or a size mismatch drops the stored receipt, so the stale entry is
        // removed from disk on close.
        if (!Files.isRegularFile(target)) {
            forget(key);
            return false;
        }
        long size = Files.size(target);
        // An expectedSize of zero or less disables the size check.
        if (expectedSize > 0L && size != expectedSize) {
            forget(key);
            return false;
        }
        // With no expected hash, existence and size alone decide; no receipt is made and neither
        // counter changes.
        if (expectedHash == null || expectedHash.isBlank()) {
            return true;
        }
        String receipt = receipt(target, size, expectedHash, algorithm);
        // The receipt is rebuilt from the current file, so any change to size, modification time,
        // file key, sampled bytes or expected hash makes it differ from the stored value and
        // forces a full digest.
        if (receipt.equals(receipts.getProperty(key))) {
            receiptHits++;
            return true;
        }
        fullVerifications++;
        boolean valid =
                DownloadManager.digest(target, algorithm).equalsIgnoreCase(expectedHash);
        if (valid) {
            remember(key, receipt);
        } else {
            forget(key);
        }
        return valid;
    }

    /**
     * Records a receipt without hashing, so the caller must already know the content matches
     * expectedHash. It silently does nothing when the file is missing, the size is wrong or no
     * hash is given.
     */
    public void trust(
            String key,
            Path target,
            long expectedSize,
            String expectedHash,
            String algorithm) throws IOException {
        if (!Files.isRegularFile(target)) {
            return;
        }
        long size = Files.size(target);
        if (expectedSize > 0L && size != expectedSize) {
            return;
        }
        if (expectedHash == null || expectedHash.isBlank()) {
            return;
        }
        remember(key, receipt(target, size, expectedHash, algorithm));
    }

    public void forget(String key) {
        // Only an actual removal marks the cache dirty, so forgetting an unknown key causes no
        // rewrite.
        if (receipts.remove(key) != null) {
            dirty = true;
        }
    }

    int receiptHits() {
        return receiptHits;
    }

    int fullVerifications() {
        return fullVerifications;
    }

    @Override
    public void close() throws IOException {
        if (!dirty) {
            return;
        }
        // The properties go to a .new sibling and are then moved over the receipts file. dirty is
        // cleared only afterwards, so a failed write leaves it set for a later close.
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".new");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            receipts.store(output, "PIMM verified file receipts; safe to delete");
        }
        DownloadManager.atomicReplace(temporary, file);
        dirty = false;
    }

    private void remember(String key, String receipt) {
        // setProperty returns the previous value; comparing it avoids a rewrite when the same
        // receipt is recorded again.
        if (!receipt.equals(receipts.setProperty(key, receipt))) {
            dirty = true;
        }
    }

    private static String receipt(
            Path path,
            long size,
            String expectedHash,
            String algorithm) throws IOException {
        BasicFileAttributes attributes =
                Files.readAttributes(path, BasicFileAttributes.class);
        // fileKey may be null on file systems without a stable identity; the field is then empty,
        // and changes must be caught by size, time and samples.
        String identity = attributes.fileKey() == null
                ? ""
                : attributes.fileKey().toString();
        // Fields are joined with '|' in a fixed order. The expected hash is upper-cased, so the
        // same hash given in either case yields the same receipt.
        return algorithm
                + "|"
                + expectedHash.toUpperCase(Locale.ROOT)
                + "|"
                + size
                + "|"
                + attributes.lastModifiedTime().toMillis()
                + "|"
                + identity
                + "|"
                + sampleDigest(path, size);
    }

    private static String sampleDigest(Path path, long size) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (SeekableByteChannel channel =
                    Files.newByteChannel(path, StandardOpenOption.READ)) {
                // For a 10000-byte file the blocks start at 0, 10000/2 − 2048 = 2952 and 10000 −
                // 4096 = 5904; for smaller files the blocks overlap.
                long[] positions = {
                    0L,
                    Math.max(0L, size / 2L - SAMPLE_BYTES / 2L),
                    Math.max(0L, size - SAMPLE_BYTES)
                };
                byte[] bytes = new byte[SAMPLE_BYTES];
                for (long position : positions) {
                    channel.position(position);
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);
                    int total = 0;
                    // Reads loop until the buffer fills because a single channel read may return
                    // fewer bytes. End of file stops early, and only total bytes are hashed, so
                    // the reused array never feeds leftover bytes from a previous block.
                    while (buffer.hasRemaining()) {
                        int read = channel.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        total += read;
                    }
                    digest.update(bytes, 0, total);
                }
            }
            // The hex SHA-256 covers the concatenated blocks, not the whole file; changes outside
            // the blocks are noticed only through size, modification time or file key.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 недоступен", impossible);
        }
    }
}
