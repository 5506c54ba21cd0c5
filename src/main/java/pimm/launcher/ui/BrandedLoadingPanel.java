/*
 * Paints a fixed launch scene scaled to cover the area above an optional south footer, then draws
 * a world animation and a dark bottom gradient over it, and drives that animation from a Swing
 * timer. The timer runs only while the panel is showing and its frame is not iconified. Hierarchy
 * events, frame state changes, addNotify and removeNotify all lead to updateTimer, which starts or
 * stops it. Each tick advances the time value that paint passes to the animation. The pre-scaled
 * background is cached until the panel width or available height changes.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowStateListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import pimm.launcher.config.AnimationQuality;

/** Панель загрузки со сценой запуска PIMM и анимацией поверх неё. */
final class BrandedLoadingPanel extends JPanel {
    /**
     * Classpath path of the scene image; the constructor throws IOException when it cannot be read
     * as an image.
     */
    static final String SCENE_RESOURCE = "/pimm/launch-world.png";
    private final BufferedImage scene;
    private final LoadingWorldAnimation world;
    /**
     * Scene already scaled to panel width by available height, rebuilt in paint when either
     * dimension changes.
     */
    private BufferedImage scaledScene;
    private final boolean animated;
    private final int particleCount;
    private final Timer timer;
    /**
     * Frame that windowState is attached to, kept so removeNotify can detach the same listener.
     */
    private Frame owner;
    private final WindowStateListener windowState = event -> updateTimer();
    /**
     * Nanosecond time of the previous tick, reset whenever the timer starts so the first delta
     * after a pause is near zero rather than the whole paused span.
     */
    private long lastFrame;
    /**
     * Accumulated animation seconds handed to world.paint; it never decreases.
     */
    private double time;

    BrandedLoadingPanel() throws IOException {
        this(true, AnimationQuality.HIGH, true);
    }

    BrandedLoadingPanel(boolean motion, AnimationQuality quality, boolean particles) throws IOException {
        scene = ImageIO.read(PimmAssets.required(SCENE_RESOURCE));
        if (scene == null) throw new IOException("Не удалось прочитать фон запуска PIMM");
        // Animation is off when motion is disabled or quality is OFF; in both cases world stays
        // null and the timer never starts.
        animated = motion && quality != AnimationQuality.OFF;
        particleCount = animated && particles ? quality.particleLimit() : 0;
        world = animated ? new LoadingWorldAnimation(scene, particleCount) : null;
        // Delay is whole milliseconds per frame, e.g. 30 fps gives 1000 / 30 = 33 ms; max(1, …)
        // avoids dividing by zero for a zero rate.
        timer = new Timer(1000 / Math.max(1, quality.framesPerSecond()), event -> {
            long now = System.nanoTime();
            // Elapsed time is clamped to 0..0.1 s, so a late or coalesced tick moves the animation
            // at most a tenth of a second and a backward clock adds nothing.
            advanceAnimation(Math.min(0.1, Math.max(0D, (now - lastFrame) / 1_000_000_000D)));
            lastFrame = now;
            repaint();
        });
        // Coalescing drops queued ticks when the event thread falls behind instead of firing them
        // back to back.
        timer.setCoalesce(true);
        setOpaque(true);
        setBackground(PimmTheme.BACKGROUND_PRIMARY);
        // Reacts to the panel being shown or hidden, including when an ancestor changes
        // visibility.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) updateTimer();
        });
    }

    /**
     * Once the panel has a native peer, hooks the enclosing frame's state changes so minimising
     * the frame stops the timer.
     */
    @Override public void addNotify() {
        super.addNotify();
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof Frame frame) {
            owner = frame;
            owner.addWindowStateListener(windowState);
        }
        updateTimer();
    }

    /**
     * Stops the timer and detaches from the frame before the peer goes away, so a removed panel
     * leaves no listener on its former frame.
     */
    @Override public void removeNotify() {
        timer.stop();
        if (owner != null) owner.removeWindowStateListener(windowState);
        owner = null;
        super.removeNotify();
    }

    /**
     * The only place that decides whether the timer runs; starting only when it is not already
     * running keeps lastFrame from being reset on every event.
     */
    private void updateTimer() {
        boolean visible = animated && isShowing()
                && (owner == null || (owner.getExtendedState() & Frame.ICONIFIED) == 0);
        if (visible && !timer.isRunning()) {
            lastFrame = System.nanoTime();
            timer.start();
        } else if (!visible) {
            timer.stop();
        }
    }

    void advanceAnimation(double seconds) {
        // Ignored when animation is off; negative input adds nothing.
        if (animated) time += Math.max(0D, seconds);
    }
    boolean animationRunning() { return timer.isRunning(); }
    int particleCount() { return particleCount; }
    int frameDelayMillis() { return timer.getDelay(); }

    /** Масштабирует сцену так, чтобы она покрывала рабочую область над footer-ом, с выравниванием по нижнему краю. */
    Rectangle sceneBounds(int available) {
        // Takes the larger ratio so the image covers both directions; e.g. panel width 800,
        // available 500 and scene 1600×800 give scale max(0.5, 0.625) = 0.625, size 1000×500, x =
        // -100, cropping 100 px on each side.
        double scale = Math.max(getWidth() / (double) scene.getWidth(),
                available / (double) scene.getHeight());
        int width = (int) Math.ceil(scene.getWidth() * scale);
        int height = (int) Math.ceil(scene.getHeight() * scale);
        int x = (getWidth() - width) / 2;
        // y = available - height puts the image's bottom edge on the footer's top edge, so any
        // extra height is cut off at the top.
        return new Rectangle(x, available - height, width, height);
    }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Only a visible component in the BorderLayout south slot is subtracted; other layouts use
        // the full height.
        int available = getHeight();
        if (getLayout() instanceof BorderLayout layout) {
            Component footer = layout.getLayoutComponent(BorderLayout.SOUTH);
            if (footer != null && footer.isVisible()) available -= footer.getHeight();
        }
        // Draws nothing when the footer takes all the height or the panel has no width, which also
        // keeps the cache from being created with a zero size.
        if (available <= 0 || getWidth() <= 0) return;
        Graphics2D g = (Graphics2D) graphics.create();
        // The clip keeps the animation and gradient off the footer area.
        g.clipRect(0, 0, getWidth(), available);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        Rectangle target = sceneBounds(available);
        // The cache is keyed on width and available height only, because the scene does not change
        // after construction.
        if (scaledScene == null || scaledScene.getWidth() != getWidth()
                || scaledScene.getHeight() != available) {
            // Выполняем тяжёлое масштабирование один раз; анимация рисуется поверх него.
            scaledScene = new BufferedImage(getWidth(), available, BufferedImage.TYPE_INT_RGB);
            Graphics2D background = scaledScene.createGraphics();
            background.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            background.drawImage(scene, target.x, target.y, target.width, target.height, null);
            background.dispose();
        }
        g.drawImage(scaledScene, 0, 0, null);

        // world is null when animation is off, leaving only the static scene.
        if (world != null) world.paint(g, target, time);

        // Fades from transparent at 72% of the available height to a dark tint with alpha 95 at
        // the bottom, darkening the lower part of the scene.
        g.setPaint(new GradientPaint(0, available * 0.72F, new Color(3, 7, 15, 0),
                0, available, new Color(3, 7, 15, 95)));
        g.fillRect(0, (int) (available * 0.72), getWidth(), available);
        g.dispose();
    }
}
