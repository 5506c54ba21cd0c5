/*
 * Paints an animated launcher home backdrop inside a cut-corner frame: a scaled world image with
 * parallax, a breathing reactor image wrapped in rotating segmented rings, a progress arc and
 * fault light driven by launcher events, drifting particles and edge vignettes. A Swing timer
 * calls tick, which advances the shared phase, eases the smoothed pointer toward the mouse and
 * repaints. paintComponent reads phase, the smoothed pointer and the event deadlines to draw each
 * layer from back to front, using images that ensureCaches rescales per panel size. The timer runs
 * only while the panel is active, animations are on, reduced motion is off and quality is not OFF;
 * close stops it.
 */
package pimm.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Timer;

import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.ui.events.LauncherUiEvent;

final class BackgroundPanel extends JPanel implements AutoCloseable {
    private static final String WORLD = "/pimm/home/background/pimm_world_far.png";
    private static final String REACTOR = "/pimm/home/reactor/pimm_reactor_core.png";
    private static final int FRAME_INSET = 8;

    /**
     * Kept so that world(null) can restore it after a replacement.
     */
    private final BufferedImage builtinWorld;
    private BufferedImage world;
    private final BufferedImage reactor;
    /**
     * Always 84 particles, but only the first quality.particleLimit() of them are drawn.
     */
    private final AmbientParticle[] particles = new AmbientParticle[84];
    private final javax.swing.Timer timer;

    /**
     * World and reactor images scaled for cachedWidth x cachedHeight, plus the reactor's top-left
     * corner; ensureCaches rebuilds them when the size changes.
     */
    private BufferedImage scaledWorld;
    private BufferedImage scaledReactor;
    private int cachedWidth;
    private int cachedHeight;
    private int reactorX;
    private int reactorY;

    /**
     * Accumulated animation time in seconds, advanced only by tick; it drives every sine wave and
     * ring rotation.
     */
    private double phase;
    private long lastTickNanos;
    /**
     * Raw pointer position normalized to 0..1; smoothX and smoothY follow it with easing so the
     * parallax doesn't jump.
     */
    private double pointerX = 0.5;
    private double pointerY = 0.5;
    private double smoothX = 0.5;
    private double smoothY = 0.5;
    private AnimationQuality quality;
    private boolean reduceMotion;
    private boolean parallax;
    private boolean animations;
    private boolean active = true;
    /**
     * Progress of the current launcher operation in 0..1, or -1 when there is none. activeUntil
     * and faultUntil are wall-clock millisecond deadlines. All three are volatile so a write made
     * on any thread is visible to painting on the event thread.
     */
    private volatile double launcherProgress = -1.0;
    private volatile long activeUntil;
    private volatile long faultUntil;

    BackgroundPanel(LauncherConfig config) throws IOException {
        this.builtinWorld = ImageIO.read(PimmAssets.required(WORLD));
        this.world = builtinWorld;
        this.reactor = ImageIO.read(PimmAssets.required(REACTOR));
        // ImageIO.read returns null rather than throwing when no reader understands the data, so
        // both images are checked.
        if (world == null || reactor == null) {
            throw new IOException("Home world assets are unreadable");
        }
        setOpaque(false);
        // Runs before the timer exists; updatePreferences skips the timer while it is null, so the
        // constructor starts it itself below.
        updatePreferences(config);
        // Fixed seed keeps the particle layout identical between runs
        Random random = new Random(344827186508L);
        for (int index = 0; index < particles.length; index++) {
            particles[index] = new AmbientParticle(
                    random.nextDouble(),
                    random.nextDouble(),
                    0.35 + random.nextDouble() * 0.85,
                    random.nextDouble() * Math.PI * 2.0,
                    index % 7 == 0);
        }
        // The delay is whole milliseconds per frame, e.g. 60 fps gives 1000/60 = 16 ms; max(1,
        // ...) avoids division by zero.
        timer = new javax.swing.Timer(1000 / Math.max(1, quality.framesPerSecond()), event -> tick());
        // Coalescing drops queued ticks when painting falls behind instead of firing them in a
        // burst.
        timer.setCoalesce(true);
        if (active && animations && !reduceMotion && quality != AnimationQuality.OFF) {
            timer.start();
        }
        MouseAdapter pointer = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent event) { pointer(event.getX(), event.getY()); }
            // Dragging counts as pointer movement, so the parallax keeps following while a button
            // is held.
            @Override public void mouseDragged(MouseEvent event) { mouseMoved(event); }
        };
        addMouseMotionListener(pointer);
    }

    void world(BufferedImage replacement) {
        world = replacement == null ? builtinWorld : replacement;
        // Clearing scaledWorld and the cached size forces ensureCaches to rescale the new image at
        // the next paint.
        scaledWorld = null;
        cachedWidth = 0;
        cachedHeight = 0;
        repaint();
    }

    void updatePreferences(LauncherConfig config) {
        quality = config.animationQuality();
        reduceMotion = config.reduceMotion();
        parallax = config.parallaxEnabled();
        animations = config.backgroundAnimations();
        if (timer != null) {
            timer.setDelay(1000 / Math.max(1, quality.framesPerSecond()));
            // Same start condition as the constructor and setActive, so changing any preference
            // can start or stop the timer immediately.
            if (active && animations && !reduceMotion && quality != AnimationQuality.OFF) {
                timer.start();
            } else {
                timer.stop();
            }
        }
        repaint();
    }

    void setActive(boolean value) {
        active = value;
        if (active && animations && !reduceMotion && quality != AnimationQuality.OFF) {
            // Resetting the timestamp keeps the first tick after resuming from counting the paused
            // time, which tick would otherwise cap at 0.08 s.
            lastTickNanos = System.nanoTime();
            timer.start();
        } else {
            timer.stop();
        }
    }

    void pointer(int x, int y) {
        // Normalized by the current size. max(1, ...) avoids dividing by zero before layout, and
        // clamp keeps drags outside the panel within 0..1.
        pointerX = clamp((double) x / Math.max(1, getWidth()));
        pointerY = clamp((double) y / Math.max(1, getHeight()));
    }

    void onLauncherEvent(LauncherUiEvent event) {
        // Each event pushes a deadline forward from now instead of setting a flag, so the active
        // glow and fault light end on their own. For example, a DownloadProgress keeps the reactor
        // active for 4 s after the last update.
        long now = System.currentTimeMillis();
        if (event instanceof LauncherUiEvent.UpdateCheckStarted) {
            activeUntil = now + 2_600L;
        } else if (event instanceof LauncherUiEvent.DownloadProgress progress) {
            launcherProgress = clamp(progress.progress());
            activeUntil = now + 4_000L;
        } else if (event instanceof LauncherUiEvent.MinecraftLaunching launching) {
            launcherProgress = clamp(launching.progress());
            activeUntil = now + 4_000L;
        } else if (event instanceof LauncherUiEvent.MinecraftStarted) {
            launcherProgress = 1.0;
            activeUntil = now + 2_000L;
        } else if (event instanceof LauncherUiEvent.MinecraftStopped) {
            // Stopping and failure clear progress, so the ring disappears even while the active
            // window is still open.
            launcherProgress = -1.0;
            activeUntil = now + 900L;
        } else if (event instanceof LauncherUiEvent.Failure) {
            launcherProgress = -1.0;
            faultUntil = now + 4_500L;
        }
        repaint();
    }

    private void tick() {
        long now = System.nanoTime();
        // The first tick assumes one nominal frame. Later ticks use the real elapsed time clamped
        // to 1–80 ms, so a stall doesn't jump the animation.
        double seconds = lastTickNanos == 0L
                ? 1.0 / Math.max(1, quality.framesPerSecond())
                : Math.min(0.08, Math.max(0.001, (now - lastTickNanos) / 1_000_000_000.0));
        lastTickNanos = now;
        phase += seconds;
        // Frame-rate independent easing: at 30 fps, seconds ≈ 0.0333 and smoothing = 1 − e^(−0.16)
        // ≈ 0.148. The smoothed pointer therefore covers about 15% of the remaining gap each
        // frame.
        double smoothing = 1.0 - Math.exp(-4.8 * seconds);
        smoothX += (pointerX - smoothX) * smoothing;
        smoothY += (pointerY - smoothY) * smoothing;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Must run first, because every later step uses scaledWorld, scaledReactor and reactorX/Y.
        ensureCaches();
        Graphics2D g = qualityGraphics(graphics);
        int width = getWidth();
        int height = getHeight();
        // Offsets from the centre in −0.5..0.5, or zero when parallax is off or motion is reduced.
        double px = parallax && !reduceMotion ? smoothX - 0.5 : 0.0;
        double py = parallax && !reduceMotion ? smoothY - 0.5 : 0.0;

        // Centres the oversized world image and shifts it by at most about 3 px horizontally and 2
        // px vertically. For example, a 1099 px wide image on a 1000 px panel gives −49 plus the
        // parallax shift.
        int worldDx = (int) Math.round(px * 5.0) - Math.max(0, (scaledWorld.getWidth() - width) / 2);
        int worldDy = (int) Math.round(py * 3.0) - Math.max(0, (scaledWorld.getHeight() - height) / 2);
        g.drawImage(scaledWorld, worldDx, worldDy, null);
        drawWorldLighting(g, width, height);

        // This local is the event-driven active window, not the field of the same name that gates
        // the timer.
        boolean active = System.currentTimeMillis() < activeUntil;
        // A scale factor oscillating around 1: ±1.9% while active, ±0.9% when idle, and fixed at 1
        // with reduced motion.
        double breathing = reduceMotion ? 1.0 : 1.0 + Math.sin(phase * (active ? 1.05 : 0.58)) * (active ? 0.019 : 0.009);
        int drawWidth = (int) Math.round(scaledReactor.getWidth() * breathing);
        int drawHeight = (int) Math.round(scaledReactor.getHeight() * breathing);
        // Subtracting half the growth keeps the breathing image centred on its cached position,
        // plus up to about 4 px of parallax.
        int rx = reactorX - (drawWidth - scaledReactor.getWidth()) / 2 + (int) Math.round(px * 8.0);
        int ry = reactorY - (drawHeight - scaledReactor.getHeight()) / 2 + (int) Math.round(py * 5.0);
        int cx = rx + drawWidth / 2;
        // The ring centre sits at 31% of the drawn reactor height from its top, not at the image
        // centre.
        int cy = ry + (int) (drawHeight * 0.31);

        // Order matters: the glow and two back rings go under the reactor image and the foreground
        // ring goes over it, so the rings appear to wrap the core.
        drawEnergyGlow(g, cx, cy, drawWidth, drawHeight);
        drawReactorRing(g, cx, cy, drawWidth * 0.58, drawHeight * 0.115, phase * 0.23, new Color(112, 199, 218, 125), false);
        drawReactorRing(g, cx, cy + drawHeight * 0.045, drawWidth * 0.43, drawHeight * 0.075, -phase * 0.34, new Color(193, 143, 70, 150), false);
        g.drawImage(scaledReactor, rx, ry, drawWidth, drawHeight, null);
        drawReactorRing(g, cx, cy - drawHeight * 0.012, drawWidth * 0.72, drawHeight * 0.150, -phase * 0.17, new Color(80, 223, 244, 150), true);
        drawLauncherState(g, cx, cy, drawWidth, drawHeight);
        drawParticles(g, width, height, px, py);
        drawVignette(g, width, height);
        g.dispose();
        // The panel is non-opaque, so this call does not fill a background over the custom
        // painting.
        super.paintComponent(graphics);
    }

    @Override
    protected void paintBorder(Graphics graphics) {
        super.paintBorder(graphics);
        Graphics2D g = qualityGraphics(graphics);
        int width = getWidth();
        int height = getHeight();
        Path2D frame = framePath(width, height, FRAME_INSET, 18);
        g.setStroke(new BasicStroke(4.0F));
        g.setColor(new Color(1, 4, 8, 210));
        g.draw(frame);
        g.setStroke(new BasicStroke(1.0F));
        g.setColor(new Color(PimmTheme.INDUSTRIAL_ACCENT.getRed(), PimmTheme.INDUSTRIAL_ACCENT.getGreen(),
                PimmTheme.INDUSTRIAL_ACCENT.getBlue(), 125));
        g.draw(framePath(width, height, FRAME_INSET + 2, 16));
        g.dispose();
    }

    private void ensureCaches() {
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        // Fast path: nothing is rescaled unless the size changed or a cache was cleared.
        if (width == cachedWidth && height == cachedHeight && scaledWorld != null && scaledReactor != null) return;
        cachedWidth = width;
        cachedHeight = height;

        // Keeps the aspect ratio while covering the panel plus 18 px, so the parallax never
        // exposes an edge. For example, a 1920x1080 image on a 1000x600 panel uses max(1018/1920,
        // 618/1080) ≈ 0.572 and becomes about 1099x618.
        double worldScale = Math.max((double) (width + 18) / world.getWidth(),
                (double) (height + 18) / world.getHeight());
        scaledWorld = scale(world,
                Math.max(1, (int) Math.ceil(world.getWidth() * worldScale)),
                Math.max(1, (int) Math.ceil(world.getHeight() * worldScale)));

        // The reactor is 66% of the panel height, but at least 300 px; its width follows the
        // image's aspect ratio with a 200 px floor. It is centred at 61.5% of the width and placed
        // 3.5% from the top.
        int targetHeight = Math.max(300, (int) Math.round(height * 0.66));
        int targetWidth = Math.max(200, (int) Math.round((double) (targetHeight * reactor.getWidth()) / reactor.getHeight()));
        scaledReactor = scale(reactor, targetWidth, targetHeight);
        reactorX = (int) Math.round(width * 0.615 - targetWidth / 2.0);
        reactorY = (int) Math.round(height * 0.035);
    }

    private void drawWorldLighting(Graphics2D g, int width, int height) {
        g.setPaint(new RadialGradientPaint(new Point2D.Double(width * 0.61, height * 0.34),
                Math.max(120.0F, height * 0.42F),
                new float[]{0.0F, 0.38F, 1.0F},
                new Color[]{new Color(25, 204, 239, 80), new Color(13, 70, 100, 28), new Color(0, 0, 0, 0)}));
        g.fillRect(0, 0, width, height);
        g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 115), width * 0.32F, 0, new Color(0, 0, 0, 0)));
        g.fillRect(0, 0, (int) (width * 0.38), height);
    }

    private void drawEnergyGlow(Graphics2D g, int cx, int cy, int width, int height) {
        // The radius is 62% of the reactor width with a 90 px minimum, and the glow is centred 13%
        // of the reactor height below the ring centre.
        float radius = Math.max(90.0F, width * 0.62F);
        boolean active = System.currentTimeMillis() < activeUntil;
        boolean fault = System.currentTimeMillis() < faultUntil;
        // The ternary's else branch takes the whole sum. Pulse is fixed at 0.62 with reduced
        // motion; otherwise it is 0.72 ±0.10 while active or 0.56 ±0.055 when idle.
        float pulse = reduceMotion ? 0.62F : (active ? 0.72F : 0.56F)
                + (float) Math.sin(phase * (active ? 1.1 : 0.58)) * (active ? 0.10F : 0.055F);
        // A fault tints the centre orange until faultUntil, 4.5 s after a Failure event.
        Color center = fault ? new Color(242, 126, 54, (int) (82.0F * pulse)) : new Color(93, 239, 255, (int) (105.0F * pulse));
        g.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy + height * 0.13F), radius,
                new float[]{0.0F, 0.25F, 0.62F, 1.0F},
                new Color[]{center, new Color(22, 173, 230, (int) (64.0F * pulse)), new Color(52, 46, 122, 24), new Color(0, 0, 0, 0)}));
        g.fillOval((int) (cx - radius), (int) (cy - radius + height * 0.13), (int) radius * 2, (int) radius * 2);
    }

    private void drawLauncherState(Graphics2D g, int cx, int cy, int width, int height) {
        long now = System.currentTimeMillis();
        // The progress ring shows only while progress is known and the active window is open.
        if (launcherProgress >= 0.0 && now < activeUntil) {
            g.setStroke(new BasicStroke(3.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(36, 221, 245, 205));
            int ringWidth = (int) Math.round(width * 0.82);
            int ringHeight = Math.max(18, (int) Math.round(height * 0.180));
            // The arc starts at 12 o'clock and the negative extent sweeps clockwise; progress 0.25
            // draws −90°.
            g.drawArc(cx - ringWidth / 2, cy - ringHeight / 2, ringWidth, ringHeight, 90, (int) Math.round(-360.0 * launcherProgress));
        }
        if (now < faultUntil) {
            double flicker = reduceMotion ? 0.65 : 0.52 + Math.sin(phase * 2.1) * 0.13;
            g.setColor(new Color(242, 166, 43, (int) (180.0 * flicker)));
            // A small 7 px fault light to the right of the reactor centre, flickering around 52%
            // alpha.
            g.fillOval(cx + Math.max(18, width / 3), cy - Math.max(8, height / 16), 7, 7);
        }
    }

    private void drawReactorRing(Graphics2D g, double cx, double cy, double width, double height, double rotation, Color color, boolean foreground) {
        // The ring is drawn around the origin after translate and rotate, so the saved transform
        // must be restored at the end.
        AffineTransform before = g.getTransform();
        g.translate(cx, cy);
        g.rotate(rotation);
        g.setStroke(new BasicStroke(foreground ? 3.2F : 2.2F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        // Fourteen segments at HIGH quality or above (by enum order), nine otherwise.
        int segments = quality.ordinal() >= AnimationQuality.HIGH.ordinal() ? 14 : 9;
        for (int index = 0; index < segments; index++) {
            double start = index * 360.0 / segments + 3.0;
            // Each segment leaves a 10° gap and is offset 3° from its slot start; with 9 segments,
            // slots are 40° and arcs are 30°.
            double extent = 360.0 / segments - 10.0;
            // Alpha steps down by 0, 22 and 44 in a repeating cycle and never goes below 25.
            int alpha = Math.max(25, color.getAlpha() - ((index % 3) * 22));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            g.drawArc((int) (-width / 2.0), (int) (-height / 2.0), (int) width, (int) height, (int) start, (int) extent);
            if (index % 2 == 0) {
                double angle = Math.toRadians(start);
                int x = (int) Math.round(Math.cos(angle) * width / 2.0);
                // Java arc angles run counter-clockwise while y points down, hence the negated
                // sine. Every other segment gets an 8x4 tab at its start.
                int y = (int) Math.round(-Math.sin(angle) * height / 2.0);
                g.fillRect(x - 4, y - 2, 8, 4);
            }
        }
        g.setTransform(before);
    }

    private void drawParticles(Graphics2D g, int width, int height, double px, double py) {
        int limit = Math.min(particles.length, quality.particleLimit());
        for (int index = 0; index < limit; index++) {
            AmbientParticle particle = particles[index];
            // Upward drift in 0..1 that grows with phase and the particle's speed, with the seed
            // offsetting each particle's start. With reduced motion the particles stay put.
            double drift = reduceMotion ? 0.0 : (phase * particle.speed * 0.006 + particle.seed) % 1.0;
            double x = (particle.x + Math.sin(phase * 0.18 + particle.seed) * 0.012 + px * 0.016) * width;
            // Adding 1 before the modulo keeps y in 0..1, so a particle leaving the top wraps to
            // the bottom: y 0.1 with drift 0.3 gives 0.8.
            double y = ((particle.y - drift + 1.0) % 1.0 + py * 0.012) * height;
            // This alpha factor swings between 0.28 and 0.64 at each particle's own offset.
            double flicker = 0.46 + Math.sin(phase * 0.62 + particle.seed * 3.0) * 0.18;
            if (particle.spark) {
                g.setColor(new Color(232, 176, 76, (int) (85.0 * flicker)));
                g.setStroke(new BasicStroke(1.1F));
                g.drawLine((int) x, (int) y, (int) x + 3, (int) y - 7);
            } else {
                g.setColor(new Color(89, 220, 244, (int) (72.0 * flicker)));
                // Every fifth dot is 3 px instead of 2.
                int size = index % 5 == 0 ? 3 : 2;
                g.fillOval((int) x, (int) y, size, size);
            }
        }
    }

    /**
     * Drawn last, it darkens the lower half toward black and the right edge toward purple, over
     * the particles.
     */
    private static void drawVignette(Graphics2D g, int width, int height) {
        g.setPaint(new GradientPaint(0, height * 0.56F, new Color(0, 0, 0, 0), 0, height, new Color(1, 4, 9, 205)));
        g.fillRect(0, (int) (height * 0.48), width, (int) (height * 0.52));
        g.setPaint(new GradientPaint(width * 0.73F, 0, new Color(0, 0, 0, 0), width, 0, new Color(12, 3, 24, 145)));
        g.fillRect((int) (width * 0.70), 0, (int) (width * 0.30), height);
    }

    private static Path2D framePath(int width, int height, int inset, int cut) {
        int left = inset;
        int top = inset;
        // Right and bottom sit one pixel inside the edge, and max keeps a tiny panel from
        // producing inverted coordinates.
        int right = Math.max(left + 1, width - inset - 1);
        int bottom = Math.max(top + 1, height - inset - 1);
        Path2D path = new Path2D.Double();
        path.moveTo(left + cut, top);
        path.lineTo(right - cut, top);
        path.lineTo(right, top + cut);
        path.lineTo(right, bottom - cut);
        path.lineTo(right - cut, bottom);
        path.lineTo(left + cut, bottom);
        path.lineTo(left, bottom - cut);
        path.lineTo(left, top + cut);
        path.closePath();
        return path;
    }

    private static BufferedImage scale(BufferedImage source, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Src replaces destination pixels, alpha included, instead of blending onto the empty
        // image.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    private static Graphics2D qualityGraphics(Graphics graphics) {
        // Works on a copy so hints and transforms don't leak into the caller's Graphics; every
        // caller disposes it.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    @Override
    public void close() {
        // Stops the repaint ticks.
        timer.stop();
    }

    /**
     * Position is in normalized 0..1 coordinates, speed scales the drift and seed is a phase
     * offset in radians. Spark selects a short amber streak instead of a dot.
     */
    private record AmbientParticle(double x, double y, double speed, double seed, boolean spark) {}
}
