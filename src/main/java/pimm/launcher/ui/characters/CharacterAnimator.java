/*
 * Drives a character's pose from clips in a CharacterAnimationLibrary, using caller-supplied
 * millisecond timestamps instead of its own clock. play and cancel switch clips, pause and resume
 * shift the clock, and sample turns a timestamp into a pose. Each switch cross-fades from the last
 * sampled pose, and any non-idle clip plays once, then reverts to idle on the first sample past
 * its duration.
 */
package pimm.launcher.ui.characters;

import java.util.Objects;
import java.util.Set;

public final class CharacterAnimator {

    private final CharacterAnimationLibrary library;
    private AnimationClip current;
    private CharacterRigPose blendFrom;
    /**
     * Last pose returned by sample; it becomes the cross-fade start on every clip switch.
     */
    private CharacterRigPose lastPose = CharacterRigPose.NEUTRAL;
    private long blendStartedAtMs;
    private long startedAtMs;
    private int durationMs;
    private boolean transientClip;
    private boolean paused;
    private long pausedAtMs;

    public CharacterAnimator(CharacterAnimationLibrary library) {
        this.library = Objects.requireNonNull(library, "library");
        this.current = library.find("idle");
    }

    public synchronized void play(String animation, long nowMs, int durationMs) {
        this.blendFrom = lastPose;
        this.blendStartedAtMs = nowMs;
        this.current = library.find(animation);
        this.startedAtMs = nowMs;
        this.durationMs = Math.max(100, durationMs);
        // Only idle loops; any other clip is one-shot and sample cancels back to idle once elapsed
        // reaches durationMs, which is floored at 100 above.
        this.transientClip = !"idle".equals(this.current.id());
        this.paused = false;
    }

    public synchronized void cancel(long nowMs) {
        this.blendFrom = lastPose;
        this.blendStartedAtMs = nowMs;
        this.current = library.find("idle");
        this.startedAtMs = nowMs;
        this.durationMs = this.current.nominalDurationMs();
        this.transientClip = false;
        this.paused = false;
    }

    public synchronized void pause(long nowMs) {
        if (paused) return;
        paused = true;
        pausedAtMs = Math.max(startedAtMs, nowMs);
    }

    public synchronized void resume(long nowMs) {
        if (!paused) return;
        // Shifting both start times by the paused span resumes exactly where the clip froze:
        // paused at 1000 and resumed at 1400 moves startedAtMs forward by 400.
        long pauseDuration = Math.max(0, nowMs - pausedAtMs);
        startedAtMs += pauseDuration;
        blendStartedAtMs += pauseDuration;
        paused = false;
    }

    public synchronized CharacterRigPose sample(long nowMs, double gazeY) {
        long effectiveNow = paused ? pausedAtMs : nowMs;
        long elapsed = Math.max(0, effectiveNow - startedAtMs);
        // Expiry is detected here on sampling, not by a timer; cancel also resets the start time
        // and clears the pause, so the recomputed time is nowMs.
        if (transientClip && elapsed >= durationMs) {
            cancel(nowMs);
            effectiveNow = paused ? pausedAtMs : nowMs;
        }
        CharacterRigPose target = rawSample(effectiveNow, gazeY);
        if (blendFrom == null) {
            lastPose = target;
            return target;
        }
        // The cross-fade lasts 180 ms from blendStartedAtMs, and blendFrom is dropped once it
        // completes.
        double blend = clamp((effectiveNow - blendStartedAtMs) / 180.0);
        if (blend >= 1.0) {
            blendFrom = null;
            lastPose = target;
            return target;
        }
        // Smoothstep easing: blend 0.25 gives 0.15625 and 0.5 gives 0.5.
        double eased = blend * blend * (3.0 - 2.0 * blend);
        lastPose = CharacterRigPose.interpolate(blendFrom, target, eased);
        return lastPose;
    }

    private CharacterRigPose rawSample(long effectiveNow, double gazeY) {
        long elapsed = Math.max(0, effectiveNow - startedAtMs);
        // One-shot clips get clamped linear progress over durationMs, while looping clips reuse
        // the cycle fraction; cycle always wraps over the nominal duration, so elapsed 2500 with
        // nominal 1000 gives 0.5.
        double progress = transientClip
                ? clamp((double) elapsed / durationMs)
                : (double) (elapsed % current.nominalDurationMs()) / current.nominalDurationMs();
        double cycle = (double) (elapsed % current.nominalDurationMs()) / current.nominalDurationMs();
        return current.sample(new AnimationClip.Frame(progress, cycle, gazeY));
    }

    public synchronized String currentId() { return current.id(); }
    public synchronized boolean paused() { return paused; }
    public Set<String> availableAnimations() { return library.ids(); }

    private static double clamp(double value) { return Math.max(0.0, Math.min(1.0, value)); }
}
