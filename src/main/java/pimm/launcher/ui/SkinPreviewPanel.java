/*
 * Renders a blocky character from a skin image as a small software 3D model inside a Swing panel,
 * with an optional cape, mouse-drag rotation, slow auto-rotation, gaze that follows a pointer, and
 * timed animation scenes. A Swing Timer drives all motion: each tick it finishes an expired scene,
 * eases gaze toward its target, advances auto-rotation, measures the frame rate, repaints and
 * fires the pose callback. paintComponent samples the animator's pose and turns each box of the
 * model into six textured quads. Each quad is rotated by yaw and pitch, perspective-projected,
 * sorted far to near, and drawn through an affine texture map clipped to its outline. Scenes carry
 * a generation token, so a completion left over from an older scene does nothing.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import pimm.launcher.ui.characters.CharacterAnimationLibrary;
import pimm.launcher.ui.characters.CharacterAnimator;
import pimm.launcher.ui.characters.CharacterRigPose;
import pimm.launcher.ui.characters.CharacterVisualCue;
import pimm.launcher.ui.characters.CharacterVisualCueCatalog;

final class SkinPreviewPanel extends JPanel {
    private BufferedImage skin, cape;
    private String textureStatus = "Загрузите свой скин";
    private boolean slim, frame = true;
    private boolean interactive = true, autoRotate = true;
    /**
     * Angles in radians consumed by rotate; dragging keeps pitch within [-0.5, 0.4].
     */
    private double yaw = -0.42, pitch = -0.08;

    /**
     * Orientation that static panels return to when pointer follow is switched off, and the centre
     * around which gaze offsets their yaw and pitch.
     */
    private double baseYaw = -0.42, basePitch = -0.08;
    /**
     * Gaze values lie in [-1, 1]; gazeX/gazeY ease toward the targets every tick, and gazeY is
     * also fed to animator.sample.
     */
    private double gazeX, gazeY, targetGazeX, targetGazeY;
    /**
     * Wall-clock millisecond after which the gaze targets start decaying toward zero.
     */
    private long gazeUntil;
    private boolean pointerFollowEnabled;
    private boolean dragging;
    private int lastX, lastY;
    private final CharacterAnimator animator =
            new CharacterAnimator(CharacterAnimationLibrary.defaults());
    private final CharacterVisualCueCatalog visualCues = CharacterVisualCueCatalog.loadDefault();
    private final CharacterVisualCueRenderer cueRenderer = new CharacterVisualCueRenderer();
    private long lastFrameNanos = System.nanoTime();
    /**
     * sceneStart uses currentTimeMillis like the animator calls, while fpsWindowStart uses
     * nanoTime like lastFrameNanos.
     */
    private long sceneStart, fpsWindowStart = System.nanoTime();
    private int sceneDuration, sceneX, sceneY, fpsFrames;
    private double animationFps;
    /**
     * poseChanged defaults to a no-op so it can always be run without a null check.
     */
    private Runnable sceneDone, poseChanged = () -> {};
    /**
     * Bumped by playScene and cancelScene; finishScene only acts when its token still equals this
     * value.
     */
    private long generation;
    private final Timer timer;
    private boolean motionEnabled = true;
    private boolean paused;
    private long pausedAt;
    private boolean rigDebug;

    SkinPreviewPanel() {
        setOpaque(false);
        setPreferredSize(new Dimension(190, 260));
        setToolTipText("Зажмите мышь и вращайте модель");
        // Horizontal drag turns yaw by 0.015 rad per pixel and vertical drag turns pitch by 0.01
        // per pixel, clamped; a 100 px drag to the right adds 1.5 rad of yaw.
        MouseAdapter drag = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (!interactive) return;
                dragging = true; lastX = e.getX(); lastY = e.getY();
            }
            @Override public void mouseReleased(MouseEvent e) { dragging = false; }
            @Override public void mouseDragged(MouseEvent e) {
                if (!interactive) return;
                yaw += (e.getX() - lastX) * 0.015; pitch = Math.max(-0.5,
                        Math.min(0.4, pitch + (e.getY() - lastY) * 0.01));
                lastX = e.getX(); lastY = e.getY(); repaint();
            }
        };
        addMouseListener(drag); addMouseMotionListener(drag);
        timer = new Timer(16, e -> {
            long nanos = System.nanoTime();
            // Delta is capped at 0.12 s, so a late or restarted tick cannot make the gaze or
            // auto-rotation jump.
            double delta = Math.min(0.12, (nanos - lastFrameNanos) / 1_000_000_000.0);
            lastFrameNanos = nanos;
            long now = System.currentTimeMillis();

            // While paused a scene never completes; previewPaused shifts sceneStart on resume
            // instead.
            boolean sceneFinished = !paused && sceneDone != null && now - sceneStart >= sceneDuration;
            if (sceneFinished) finishScene(generation);
            if (pointerFollowEnabled && !dragging) {
                // Once the hold time expires, the target shrinks by 14% per tick; from 1.0 it
                // falls to about 0.22 after ten ticks.
                if (now >= gazeUntil) {
                    targetGazeX *= 0.86;
                    targetGazeY *= 0.86;
                }
                // At a 16 ms tick, follow is about 0.088, so gaze covers roughly 9% of the
                // remaining distance per tick; the cap at 1 prevents overshoot on long ticks.
                double follow = Math.min(1.0, delta * 5.5);
                gazeX += (targetGazeX - gazeX) * follow;
                gazeY += (targetGazeY - gazeY) * follow;
                // Only non-interactive panels turn gaze into body rotation, so the user's drag
                // orientation is never overwritten.
                if (!interactive) {
                    yaw = baseYaw + gazeX * 0.1;
                    pitch = basePitch + gazeY * 0.055;
                }
            }
            // Auto-rotation adds 0.10 rad per second of elapsed time.
            if (autoRotate && !dragging) yaw += delta * 0.10;
            // State keeps advancing while hidden, but frame counting, repainting and the callback
            // are skipped.
            if (!isShowing()) return;

            fpsFrames++;
            long window = nanos - fpsWindowStart;
            // The rate is averaged over windows of at least one second; 58 frames in 1.01 s gives
            // about 57.4.
            if (window >= 1_000_000_000L) {
                animationFps = fpsFrames * 1_000_000_000.0 / window;
                fpsFrames = 0;
                fpsWindowStart = nanos;
            }

            repaint();
            poseChanged.run();
        });
    }

    void skin(BufferedImage v) { skin = v;  repaint(); }

    boolean hasSkinTexture() { return skin != null; }

    String textureStatus() { return textureStatus; }

    void textureStatus(String v) {
        textureStatus = v;
        repaint();
        if (getParent() != null) getParent().repaint();
    }

    void cape(BufferedImage v) { cape = v;  repaint(); }

    void slim(boolean v) { slim = v;  repaint(); }

    void frame(boolean v) { frame = v;  repaint(); }

    /**
     * Disables drags and auto-rotation and records the pose as the gaze base; nothing shown here
     * turns interactivity back on.
     */
    void staticPose(double yawAngle, double pitchAngle) {
        interactive = false; autoRotate = false; dragging = false;
        yaw = yawAngle; pitch = pitchAngle; baseYaw = yawAngle; basePitch = pitchAngle;
        setToolTipText(null); repaint();
    }

    void motionEnabled(boolean v) {
        motionEnabled = v;
        // Resetting the frame clock keeps the first tick after a restart from seeing the whole
        // stopped interval as delta.
        lastFrameNanos = System.nanoTime();
        // The timer only starts when displayable; otherwise addNotify starts it later.
        if (v && isDisplayable()) timer.start(); else timer.stop();
        // The stopped timer can no longer complete a playing scene, so it completes now, as
        // playScene does for a scene started with motion off.
        if (!v && sceneDone != null) {
            final long token = generation;
            SwingUtilities.invokeLater(() -> finishScene(token));
        }
        repaint();
    }

    void targetFramesPerSecond(int v) {
        // The rate is clamped to 1–60 and the delay is floored at 16 ms: 24 gives 41 ms, 60 gives
        // 16 ms, and 0 is treated as 1, giving 1000 ms.
        int fps = Math.max(1, Math.min(60, v));
        timer.setDelay(Math.max(16, 1000 / fps));
        timer.setInitialDelay(timer.getDelay());
    }

    void pointerFollowEnabled(boolean on) {
        pointerFollowEnabled = on;
        // Switching off clears all gaze at once rather than easing it, and snaps static panels
        // back to their base pose.
        if (!on) {
            targetGazeX = targetGazeY = gazeX = gazeY = 0.0;
            if (!interactive) { yaw = baseYaw; pitch = basePitch; }
        }
        repaint();
    }

    /**
     * lookAt is ignored unless follow is enabled, whereas lookAtScene always sets the target; the
     * timer still eases gaze only while follow is enabled.
     */
    void lookAt(double nx, double ny) {
        if (!pointerFollowEnabled) return;
        setLookAt(nx, ny);
    }

    void lookAtScene(double nx, double ny) {
        setLookAt(nx, ny);
    }

    /**
     * Coordinates are clamped to [-1, 1], then a dead zone applies; (0.1, -0.5) becomes target (0,
     * -0.5), held for 1.4 s before it decays.
     */
    private void setLookAt(double nx, double ny) {
        nx = Math.max(-1, Math.min(1, nx));
        ny = Math.max(-1, Math.min(1, ny));
        // small offsets around the centre are treated as looking straight ahead
        targetGazeX = Math.abs(nx) < .16 ? 0 : nx;
        targetGazeY = Math.abs(ny) < .18 ? 0 : ny;
        gazeUntil = System.currentTimeMillis() + 1400L;
        poseChanged.run();
    }

    void poseChanged(Runnable cb) { poseChanged = cb == null ? () -> {} : cb; }

    String currentAnimation() { return animator.currentId(); }

    double animationFps() { return animationFps; }

    /**
     * Equals 0 at the start and end of a scene and 1 at its midpoint; with no scene, progress is
     * 1, so the result is about 0.
     */
    double sceneTravelProgress() {
        return Math.sin(sceneProgress() * Math.PI);
    }

    boolean animationTimerRunning() { return timer.isRunning(); }

    Set<String> availableAnimations() { return animator.availableAnimations(); }

    /**
     * On resume, sceneStart moves forward by the paused time; after a 2 s pause, a scene started
     * at t keeps the same remaining duration.
     */
    void previewPaused(boolean on) {
        if (paused == on) return;
        paused = on;
        long now = System.currentTimeMillis();
        if (on) {
            pausedAt = now;
            animator.pause(now);
        } else {
            if (sceneDone != null) sceneStart += Math.max(0, now - pausedAt);
            animator.resume(now);
        }
        repaint();
    }
    boolean previewPaused() { return paused; }
    void rigDebug(boolean on) { rigDebug = on; repaint(); }

    /**
     * Duration is at least 250 ms. With motion disabled, completion is queued on the event thread
     * at once; otherwise the timer finishes the scene on its first tick past the duration.
     */
    void playScene(String animation, int dx, int dy, int duration, Runnable done) {
        sceneX = dx; sceneY = dy;
        sceneDuration = Math.max(250, duration);
        sceneStart = System.currentTimeMillis();
        sceneDone = done;
        // Capturing the token makes any completion still queued from an earlier scene a no-op.
        final long token = ++generation;
        animator.play(animation, sceneStart, sceneDuration);
        if (!motionEnabled) {
            repaint();
            SwingUtilities.invokeLater(() -> finishScene(token));
        } else if (isDisplayable()) {
            lastFrameNanos = System.nanoTime();
            timer.start();
        }
        poseChanged.run();
        repaint();
    }

    /**
     * Invalidates the current token and drops the callback without running it.
     */
    void cancelScene() {
        generation++;
        sceneDone = null; sceneX = sceneY = 0;
        animator.cancel(System.currentTimeMillis());
        poseChanged.run();
        repaint();
    }

    /**
     * Uses the same offset as paintComponent (translateX as a fraction of width, translateY in
     * pixels, plus the scene travel) but ignores bob and scale; the head sits at 24% of the
     * height.
     */
    Point headAnchor() {
        double p = sceneProgress();
        CharacterRigPose pose = animator.sample(System.currentTimeMillis(), gazeY);
        double width = getWidth(), height = getHeight();
        return new Point(
                (int) Math.round(width / 2.0 + pose.translateX() * width
                        + sceneX * Math.sin(p * Math.PI)),
                (int) Math.round(height * 0.24 + pose.translateY()
                        + sceneY * Math.sin(p * Math.PI)));
    }

    /**
     * Known uppercase actions map to fixed ids, any other action is passed through lowercased, and
     * null maps to idle; "Celebrate" becomes "celebrate" and plays for 4500 ms, all others for
     * 3000 ms.
     */
    void react(String action) {
        String animation = switch (action == null ? "" : action.toUpperCase(Locale.ROOT)) {
            case "READ" -> "readBook";
            case "THINKING" -> "think";
            case "WALK" -> "walk";
            case "IDLE" -> "idle";
            default -> action == null ? "idle" : action.toLowerCase(Locale.ROOT);
        };
        // Unlike playScene, this leaves the scene callback, offsets and generation untouched.
        animator.play(animation, System.currentTimeMillis(),
                "celebrate".equals(animation) ? 4500 : 3000);
        poseChanged.run();
        repaint();
    }

    @Override
    public void addNotify() { super.addNotify(); 
        // The timer starts on attach only if motion is enabled and the panel is visible;
        // removeNotify stops it so a detached panel stops ticking.
        if (motionEnabled && isVisible()) timer.start(); }

    @Override
    public void removeNotify() { timer.stop(); super.removeNotify(); }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing works on a copy, so the translate, scale and clip below do not leak into the
        // caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (frame) {
            g2.setColor(new Color(223, 230, 242));
            g2.fillRoundRect(0,0,getWidth(),getHeight(),18,18);
            g2.setColor(new Color(193, 205, 225));
            g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,18,18);
        }

        if (skin == null) {
            if (frame) {
                g2.setColor(new Color(80, 94, 115));
                g2.setFont(PimmTheme.NORMAL); center(g2,"Скин не загружен",getHeight()/2);
            }
        } else {
            double p = sceneProgress();
            CharacterRigPose pose = animator.sample(System.currentTimeMillis(), gazeY);
            // Scene travel is scaled by sin(progress·π), so the character reaches (sceneX, sceneY)
            // at the midpoint and returns by the end.
            double ox = pose.translateX() * getWidth()
                    + sceneX * Math.sin(p * Math.PI);
            double oy = pose.translateY()
                    + sceneY * Math.sin(p * Math.PI);

            g2.translate(ox, oy + pose.bob());
            // Translating to the centre, scaling and translating back makes the pose scale act
            // about the panel centre.
            g2.translate(getWidth()/2.0, getHeight()/2.0);
            g2.scale(pose.scale(), pose.scale());
            g2.translate(-getWidth()/2.0, -getHeight()/2.0);
            CharacterVisualCue cue = visualCues.forAnimation(animator.currentId());
            cueRenderer.drawBehind(g2, getWidth(), getHeight(), cue, System.currentTimeMillis());
            List<Face> faces = character(pose);
            // Painter's order: a larger depth means farther away (perspective is 80/(80+z)), so
            // those faces are drawn first and nearer faces cover them.
            faces.sort(Comparator.comparingDouble(Face::depth).reversed());
            for (Face face : faces) drawFace(g2, face);
            cueRenderer.drawFront(g2, getWidth(), getHeight(), cue);
            if (rigDebug) drawRigDebug(g2);
            if (frame) {
                g2.setColor(new Color(75, 91, 116));
                g2.setFont(PimmTheme.MEDIUM.deriveFont(10f));
                center(g2,"ВРАЩАЙТЕ МЫШЬЮ",getHeight()-12);
            }
        }
        g2.dispose(); super.paintComponent(g);
    }

    private List<Face> character(CharacterRigPose pose) {
        List<Face> faces = new ArrayList<>();
        // Model units: cape behind the body at z 2.8 from the cape image, an 8-unit head centred
        // at y -10 turning about the neck at (0, -6), and an 8x12x4 body at the origin whose front
        // texture starts at (20, 20).
        if (cape != null) box(faces,0,2,2.8,10,16,1,1,1,10,16,cape);
        boxAngled(faces,0,-10,0,8,8,8,8,8,8,8,
                0, -6, pose.headRotation());
        box(faces,0,0,0,8,12,4,20,20,8,12);
        // Limbs at negative x are passed first=true and always use the base texture blocks.
        limb(faces,-6,0,true,true,pose.leftArmRotation()); limb(faces,6,0,true,false,pose.rightArmRotation());
        limb(faces,-2,12,false,true,pose.leftLegRotation()); limb(faces,2,12,false,false,pose.rightLegRotation());
        return faces;
    }

    /**
     * A stale token is ignored. The callback is cleared before it runs, so a new scene started
     * inside done() is not wiped out.
     */
    private void finishScene(long token) {
        if (token != generation) return;
        Runnable done = sceneDone; sceneDone = null; sceneX = sceneY = 0;
        animator.cancel(System.currentTimeMillis());
        poseChanged.run(); repaint(); if (done != null) done.run();
    }

    private double sceneProgress() {
        // No scene counts as finished (progress 1), which makes every sin(p·π) travel offset zero.
        return sceneDone == null || sceneDuration <= 0 ? 1
                : Math.max(0, Math.min(1, ((paused ? pausedAt : System.currentTimeMillis()) - sceneStart)
                        / (double) sceneDuration));
    }

    private void limb(List<Face> faces, double cx, double cy,
                      boolean arm, boolean first, double angle) {
        // 64-pixel-high skins keep separate textures for the second arm and leg
        boolean evolved = skin.getHeight() >= 64;
        int u, v; 
        if (arm) {
            // (u, v) is the top-left of the limb's texture block, and the +4 below skips the side
            // strip of depth 4 to reach the front face; a second arm on a 64-high skin uses (32,
            // 48) and its front face is at (36, 52).
            u = evolved && !first ? 32 : 40;
            v = evolved && !first ? 48 : 16;
        } else {
            u = evolved && !first ? 16 : 0;
            v = evolved && !first ? 48 : 16;
        }
        // Slim arms are 3 units wide with 3-texel faces instead of 4.
        double w = arm && slim ? 3 : 4;
        int tw = arm && slim ? 3 : 4;
        // The hinge is the limb top, 6 units above its centre: y -6 for arms and y 6 for legs,
        // matching the pivots drawn by drawRigDebug.
        double hingeY = cy - 6.0;
        boxAngled(faces,cx,cy,0,w,12,4,
                u + 4,v + 4,tw,12,cx,hingeY,angle);
    }

    private void box(List<Face> out, double cx, double cy, double cz, double sx, double sy,
                     double sz, int u, int v, int tw, int th) {
        box(out,cx,cy,cz,sx,sy,sz,u,v,tw,th,skin);
    }

    private void box(List<Face> out, double cx, double cy, double cz, double sx, double sy,
                     double sz, int u, int v, int tw, int th, BufferedImage image) {
        // Faces are laid out from (u, v) as front, back at u+tw+d, left at u-d, right at u+tw, top
        // at v-d and bottom at u+tw, v-d. Corner order always puts p0 at the texture origin, p1
        // along texture x and p3 along texture y, which drawFace relies on.
        double x0=cx-sx/2,x1=cx+sx/2,y0=cy-sy/2,y1=cy+sy/2,z0=cz-sz/2,z1=cz+sz/2;
        // Depth is rounded to whole texels; the cape's depth of 1 gives 1-texel side strips.
        int d = (int)Math.round(sz);

        add(out,image,new Uv(u,v,tw,th), p(x0,y0,z0),p(x1,y0,z0),p(x1,y1,z0),p(x0,y1,z0));
        add(out,image,new Uv(u+tw+d,v,tw,th), p(x1,y0,z1),p(x0,y0,z1),p(x0,y1,z1),p(x1,y1,z1));
        add(out,image,new Uv(Math.max(0,u-d),v,d,th), p(x0,y0,z1),p(x0,y0,z0),p(x0,y1,z0),p(x0,y1,z1));
        add(out,image,new Uv(u+tw,v,d,th), p(x1,y0,z0),p(x1,y0,z1),p(x1,y1,z1),p(x1,y1,z0));
        add(out,image,new Uv(u,Math.max(0,v-d),tw,d), p(x0,y0,z1),p(x1,y0,z1),p(x1,y0,z0),p(x0,y0,z0));
        add(out,image,new Uv(u+tw,Math.max(0,v-d),tw,d), p(x0,y1,z0),p(x1,y1,z0),p(x1,y1,z1),p(x0,y1,z1));
    }

    /**
     * Same face layout as box, but every corner is rotated about the pivot in the x-y plane and
     * the texture is always the skin.
     */
    private void boxAngled(List<Face> out, double cx, double cy, double cz, double sx,
                           double sy, double sz, int u, int v, int tw, int th,
                           double pivotX, double pivotY, double angle) {
        double x0=cx-sx/2,x1=cx+sx/2,y0=cy-sy/2,y1=cy+sy/2,z0=cz-sz/2,z1=cz+sz/2;
        int d=(int)Math.round(sz);
        add(out,skin,new Uv(u,v,tw,th), rz(p(x0,y0,z0),pivotX,pivotY,angle),
                rz(p(x1,y0,z0),pivotX,pivotY,angle), rz(p(x1,y1,z0),pivotX,pivotY,angle),
                rz(p(x0,y1,z0),pivotX,pivotY,angle));
        add(out,skin,new Uv(u+tw+d,v,tw,th), rz(p(x1,y0,z1),pivotX,pivotY,angle),
                rz(p(x0,y0,z1),pivotX,pivotY,angle), rz(p(x0,y1,z1),pivotX,pivotY,angle),
                rz(p(x1,y1,z1),pivotX,pivotY,angle));
        add(out,skin,new Uv(Math.max(0,u-d),v,d,th), rz(p(x0,y0,z1),pivotX,pivotY,angle),
                rz(p(x0,y0,z0),pivotX,pivotY,angle), rz(p(x0,y1,z0),pivotX,pivotY,angle),
                rz(p(x0,y1,z1),pivotX,pivotY,angle));
        add(out,skin,new Uv(u+tw,v,d,th), rz(p(x1,y0,z0),pivotX,pivotY,angle),
                rz(p(x1,y0,z1),pivotX,pivotY,angle), rz(p(x1,y1,z1),pivotX,pivotY,angle),
                rz(p(x1,y1,z0),pivotX,pivotY,angle));
        add(out,skin,new Uv(u,Math.max(0,v-d),tw,d), rz(p(x0,y0,z1),pivotX,pivotY,angle),
                rz(p(x1,y0,z1),pivotX,pivotY,angle), rz(p(x1,y0,z0),pivotX,pivotY,angle),
                rz(p(x0,y0,z0),pivotX,pivotY,angle));
        add(out,skin,new Uv(u+tw,Math.max(0,v-d),tw,d), rz(p(x0,y1,z0),pivotX,pivotY,angle),
                rz(p(x1,y1,z0),pivotX,pivotY,angle), rz(p(x1,y1,z1),pivotX,pivotY,angle),
                rz(p(x0,y1,z1),pivotX,pivotY,angle));
    }

    /**
     * Rotation about the z axis through (px, py); z is unchanged.
     */
    private static Point3 rz(Point3 p, double px, double py, double a) {
        double x=p.x-px,y=p.y-py,c=Math.cos(a),s=Math.sin(a);
        return p(px+x*c-y*s,py+x*s+y*c,p.z);
    }

    private void add(List<Face> out, BufferedImage image, Uv uv, Point3... pts) {
        // Assumes exactly four corners; the face's sort depth is the mean rotated z.
        Point2[] projected = new Point2[4]; double z = 0;
        for (int i = 0; i < pts.length; i++) { Point3 r=rotate(pts[i]); projected[i]=project(r); z+=r.z; }
        Uv faceUv = uv;
        // high-resolution capes are sampled with UVs scaled up from the 64x32 layout
        if (image == cape && image.getWidth() % 64 == 0 && image.getHeight() % 32 == 0) {
            int scale = image.getWidth() / 64;
            if (scale == image.getHeight() / 32 && scale > 1)
                faceUv = new Uv(uv.x * scale, uv.y * scale, uv.w * scale, uv.h * scale);
        }
        out.add(new Face(projected, faceUv, z / 4, image));
    }

    private Point3 rotate(Point3 p) {
        // Yaw turns about the vertical axis; pitch then turns about a horizontal axis at y = -1,
        // via the +1 shift here and the -1 below.
        double cy=Math.cos(yaw),sy=Math.sin(yaw),x=p.x*cy+p.z*sy,z=-p.x*sy+p.z*cy,y=p.y+1;
        double cx=Math.cos(pitch),sx=Math.sin(pitch);
        return p(x,y*cx-z*sx-1,y*sx+z*cx);
    }

    private Point2 project(Point3 p) {
        // Fits about 30x37 model units inside the margins; a 190x260 panel gives min(166/30,
        // 230/37) ≈ 5.53 px per unit, and z = 8 shrinks that by 80/88 ≈ 0.91.
        double scale = Math.min(Math.max(1,getWidth()-24)/30.0, Math.max(1,getHeight()-30)/37.0);
        double perspective = 80 / (80 + p.z);
        return new Point2(getWidth()/2.0 + p.x*scale*perspective, getHeight()*0.46 + p.y*scale*perspective);
    }

    private void drawFace(Graphics2D g2, Face face) {
        int[] x = new int[4], y = new int[4];
        for (int i=0;i<4;i++){ x[i]=(int)Math.round(face.p[i].x); y[i]=(int)Math.round(face.p[i].y); }
        // The polygon uses rounded corners and is the clip, so the whole texture image can be
        // drawn while only this face shows.
        Polygon polygon = new Polygon(x,y,4); Shape old = g2.getClip(); g2.clip(polygon);
        Point2 a=face.p[0], b=face.p[1], c=face.p[3]; Uv uv=face.uv;
        // maps the texture rectangle onto the parallelogram spanned by the face corners
        AffineTransform transform = new AffineTransform((b.x-a.x)/uv.w,(b.y-a.y)/uv.w,
                (c.x-a.x)/uv.h,(c.y-a.y)/uv.h, a.x-(b.x-a.x)/uv.w*uv.x-(c.x-a.x)/uv.h*uv.y,
                a.y-(b.y-a.y)/uv.w*uv.x-(c.y-a.y)/uv.h*uv.y);
        // Nearest-neighbour sampling keeps the skin's pixels sharp when enlarged.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(face.texture, transform, null);
        // The clip is restored before the faint outline is drawn so the edge line is not cut off.
        g2.setClip(old); g2.setColor(new Color(0,0,0,45)); g2.drawPolygon(polygon);
    }

    private void drawRigDebug(Graphics2D g2) {
        // Markers sit at the neck, shoulders and hips, the same pivots the rig rotates limbs
        // about; they follow yaw, pitch and the pose offset but not limb angles.
        Point3[] pivots = new Point3[] { p(0,-6,0), p(-6,-6,0), p(6,-6,0),
                p(-2,6,0), p(2,6,0) };
        Point2 top = project(rotate(p(0,-6,0)));
        Point2 bottom = project(rotate(p(0,6,0)));
        g2.setColor(new Color(78, 224, 255, 220));
        g2.setStroke(new BasicStroke(1.3f));
        g2.drawLine((int)top.x, (int)top.y, (int)bottom.x, (int)bottom.y);
        for (Point3 pivot : pivots) {
            Point2 p = project(rotate(pivot));
            g2.fillOval((int)p.x - 3, (int)p.y - 3, 7, 7);
        }
    }

    /**
     * Centres the text horizontally with the current font at baseline y.
     */
    private void center(Graphics2D g2,String s,int y){ int w=g2.getFontMetrics().stringWidth(s); g2.drawString(s,(getWidth()-w)/2,y); }
    private static Point3 p(double x,double y,double z){return new Point3(x,y,z);}    private record Point3(double x,double y,double z){}
    private record Point2(double x,double y){}
    private record Uv(int x,int y,int w,int h){}
    /**
     * p holds projected screen corners in the same order as the 3D corners, depth is the mean
     * rotated z, and texture is the skin or the cape.
     */
    private record Face(Point2[] p,Uv uv,double depth,BufferedImage texture){}
}
