/*
 * Pulses the button from a Swing timer firing about every 33 ms, using a sine of the time elapsed
 * since the last resume. The ManagedAnimation lifecycle calls start, pause and stop the timer, and
 * each leaves a fixed pulse level: 0.18 when paused, 0 when stopped and 0.28 when motion is off.
 */
package pimm.launcher.ui;

import javax.swing.Timer;

import pimm.launcher.ui.animation.ManagedAnimation;

/** Pulses the primary launch button while motion is enabled. */
final class PlayButtonAnimator implements ManagedAnimation {
    private final PimmButton button;
    private final Timer timer;
    private long started = System.nanoTime();
    private boolean motionEnabled = true;
    /** True between resume and pause or stop, while the lifecycle lets the pulse run. */
    private boolean active;

    PlayButtonAnimator(PimmButton button) {
        this.button = button;
        this.timer = new Timer(33, event -> tick());
    }

    void motionEnabled(boolean value) {
        // Disabling motion does not stop a running timer. Later ticks simply return early, leaving
        // the static level set here.
        this.motionEnabled = value;
        if (!value) button.pulse(0.28F);
        // Enabling motion while the lifecycle is active starts the pulse that resume skipped.
        else if (active && !timer.isRunning()) resume();
    }

    boolean running() {
        return timer.isRunning();
    }

    private void tick() {
        if (!motionEnabled || !button.isShowing()) return;
        double seconds = (System.nanoTime() - started) / 1_000_000_000D;
        // The pulse swings between 0.16 and 0.60, with a period of about 3.8 s (2π / 1.65).
        button.pulse((float) (0.38D + Math.sin(seconds * 1.65D) * 0.22D));
    }

    @Override
    public String id() { return "play-button"; }

    @Override
    public void start() {
        resume();
    }

    @Override
    public void pause() {
        active = false;
        timer.stop();
        button.pulse(0.18F);
    }

    @Override
    public void resume() {
        active = true;
        started = System.nanoTime();
        if (motionEnabled) timer.start(); else button.pulse(0.28F);
    }

    @Override
    public void stop() {
        active = false;
        timer.stop();
        button.pulse(0F);
    }
}
