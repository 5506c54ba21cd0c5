/*
 * Keeps a rolling window of the last 120 frame durations and turns them into a snapshot. The
 * snapshot also carries the layer and particle counts the caller passes in and the JVM's current
 * heap use. Both methods lock the instance, so frames can be recorded and read from different
 * threads.
 */
package pimm.launcher.ui;

final class AnimationDiagnostics {
    private static final int WINDOW = 120;

    private final long[] frameNanos = new long[WINDOW];
    private int samples;
    private int cursor;

    synchronized void recordFrame(long elapsedNanos) {
        // Zero or negative durations are dropped so they never dilute the average.
        if (elapsedNanos <= 0L) return;
        frameNanos[cursor] = elapsedNanos;
        cursor = (cursor + 1) % WINDOW;
        samples = Math.min(WINDOW, samples + 1);
    }

    synchronized Snapshot snapshot(int activeLayers, int particleCount) {
        long total = 0L;
        long maximum = 0L;
        // Slots 0..samples-1 are always filled, because the cursor starts at 0 and only wraps
        // after all 120 have been written.
        for (int index = 0; index < samples; index++) {
            total += frameNanos[index];
            maximum = Math.max(maximum, frameNanos[index]);
        }
        double averageMs = samples == 0 ? 0.0 : (double) total / samples / 1_000_000.0;
        double maximumMs = maximum / 1_000_000.0;
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated memory minus free memory.
        long heapBytes = runtime.totalMemory() - runtime.freeMemory();
        return new Snapshot(averageMs, maximumMs, activeLayers, particleCount, heapBytes);
    }

    record Snapshot(double averageFrameMs, double maximumFrameMs, int activeLayers, int particleCount, long heapBytes) {}
}
