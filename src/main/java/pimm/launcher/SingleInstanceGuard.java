/*
 * Limits concurrent launcher processes by holding an exclusive OS file lock on one of two lock
 * files in the launcher home. A guard owns the open channel and its lock until close releases
 * both.
 */
package pimm.launcher;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

final class SingleInstanceGuard implements AutoCloseable {
    private final FileChannel channel;
    private final FileLock lock;
    private final int slot;

    private SingleInstanceGuard(FileChannel channel, FileLock lock, int slot) {
        this.channel = channel;
        this.lock = lock;
        this.slot = slot;
    }

    static Optional<SingleInstanceGuard> acquire(Path home) throws IOException {
        return acquire(home, 1);
    }

    static Optional<SingleInstanceGuard> acquire(Path home, int maximumInstances) throws IOException {
        Files.createDirectories(home);
        // The requested count is clamped to 1..2, so acquire(home, 5) tries two slots and
        // acquire(home, 0) tries only one.
        int slots = Math.max(1, Math.min(2, maximumInstances));
        for (int slot = 1; slot <= slots; slot++) {
            Path lockFile = home.resolve(slot == 1 ? "launcher.lock" : "launcher-2.lock");
            FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                // tryLock returns null when another process holds the file, and
                // OverlappingFileLockException means this JVM already holds it; both count as a
                // taken slot.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException alreadyLocked) {
                lock = null;
            }
            if (lock != null) {
                return Optional.of(new SingleInstanceGuard(channel, lock, slot));
            }
            // An unlocked channel is closed at once; a locked one must stay open, because closing
            // it would release the lock.
            channel.close();
        }
        return Optional.empty();
    }

    int slot() {
        return slot;
    }

    @Override
    public void close() {
        try {
            lock.release();
        } catch (IOException ignored) {
        }
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
