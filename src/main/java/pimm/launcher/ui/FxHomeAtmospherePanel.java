/*
 * Draws an animated backdrop inside a Swing panel by embedding a JavaFX scene whose canvas is
 * redrawn each frame with layered glow, rotating gears, portal rings, crystals, drifting particles
 * and a progress arc. Config preferences decide which layers draw and whether the frame timer
 * runs. Launcher UI events change activity, progress and server status, which brighten and tint
 * the layers. Swing-side calls reach the FX thread through runFx, and the registered lifecycle
 * starts, pauses and resumes the timer. If JavaFX setup throws, a static Swing label is shown
 * instead.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.ui.animation.AnimationManager;
import pimm.launcher.ui.animation.ManagedAnimation;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;

/** JavaFX home scene with mouse-parallax and resize-native procedural vector animation. */
final class FxHomeAtmospherePanel extends JPanel implements AutoCloseable {
    /**
     * Size for the first canvas and scene only; the canvas is later bound to the root's size, so
     * drawing always uses the live width and height.
     */
    private static final int DESIGN_WIDTH = 400;
    private static final int DESIGN_HEIGHT = 440;
    private final AnimationManager animations;
    private final LauncherUiEventBus events;

    /**
     * x and y are fractions of the canvas, radius is in pixels, and speed is degrees per second of
     * phase, so a negative speed turns the gear the other way.
     */
    private static final List<Gear> GEARS = List.of(
            new Gear(0.18, 0.72, 34, 8.5, 0.0),
            new Gear(0.31, 0.79, 23, -12.0, 1.7),
            new Gear(0.82, 0.28, 27, 15.5, 3.1));
    private final List<AtmosphereParticle> particles = new ArrayList<>();
    private final AtmosphereLayerController layers = new AtmosphereLayerController();
    /**
     * Fixed seed makes the particle layout and drift repeat from run to run.
     */
    private final Random particleRandom = new Random(0x50494D4DL);
    private final AnimationDiagnostics diagnostics = new AnimationDiagnostics();
    private final ManagedAnimation lifecycle = new FxLifecycle();
    private AutoCloseable subscription;

    private JFXPanel host; private Canvas canvas; private AnimationTimer timer;
    private AnimationQuality quality = AnimationQuality.HIGH; private boolean reduceMotion; private boolean particlesEnabled = true;
    private boolean parallaxEnabled = true; private boolean backgroundEnabled = true;
    /**
     * Volatile because pointer() writes these on the Swing thread while draw reads them on the FX
     * thread.
     */
    private volatile double pointerX = .5; private volatile double pointerY = .5;
    private double smoothedPointerX = .5; private double smoothedPointerY = .5; private double phase;
    private double activity; private double progress; private boolean serverOnline = true;
    /**
     * Zero means no previous frame, which makes the next delta fall back to one nominal frame.
     */
    private long lastFrame; private long lastPhaseFrame; private long lastParticleFrame;

    FxHomeAtmospherePanel(AnimationManager animations, LauncherUiEventBus events, LauncherConfig config) {
        this.animations = animations;
        this.events = events;
        // Preferences are applied before host exists, so runFx inside updatePreferences does
        // nothing yet and only the fields are set.
        setOpaque(false); setLayout(new BorderLayout()); updatePreferences(config); initialiseParticles();
        try {
            host = new JFXPanel(); host.setOpaque(false); host.setFocusable(false); add(host, BorderLayout.CENTER);
            // The scene is built later on the FX thread; until then canvas is null and draw
            // returns early.
            Platform.runLater(this::createScene);
            subscription = events.subscribe(this::onEvent);
            animations.register("home", lifecycle);
        } catch (Throwable unavailable) { showFallback(); }
    }

    void updatePreferences(LauncherConfig config) {
        quality = config.animationQuality(); reduceMotion = config.reduceMotion();
        particlesEnabled = config.particlesEnabled(); parallaxEnabled = config.parallaxEnabled();
        // Quality OFF turns the whole background off, whatever the config flag says.
        backgroundEnabled = config.backgroundAnimations() && quality != AnimationQuality.OFF;
        setLayerEnabled(AtmosphereLayer.PARTICLES, particlesEnabled && quality.particleLimit() > 0);
        setVisible(backgroundEnabled);
        // Redraws at once so new settings show even with the timer stopped; the timer runs only
        // when the background is on, motion is allowed and the manager reports active.
        runFx(() -> { draw(System.nanoTime(), true); if (timer == null) return;
            if (backgroundEnabled && !reduceMotion && animations.active()) timer.start(); else timer.stop();
        });
    }

    /**
     * Synchronized because draw reads layer flags on the FX thread while they can be toggled from
     * other threads.
     */
    synchronized void setLayerEnabled(AtmosphereLayer layer, boolean enabled) { layers.setEnabled(layer, enabled); }
    synchronized boolean layerEnabled(AtmosphereLayer layer) { return layers.isEnabled(layer); }
    /**
     * Reports the same particle count that drawParticles actually draws.
     */
    AnimationDiagnostics.Snapshot diagnostics() { return diagnostics.snapshot(layers.activeCount(), Math.min(quality.particleLimit(), particles.size())); }

    /**
     * Normalises to 0..1, with max(1, …) guarding a zero size before layout; x=300 on a 400-wide
     * panel gives 0.75.
     */
    void pointer(int x, int y) { pointerX = clamp((double) x / Math.max(1, getWidth())); pointerY = clamp((double) y / Math.max(1, getHeight())); }

    private void createScene() {
        canvas = new Canvas(DESIGN_WIDTH, DESIGN_HEIGHT);
        StackPane root = new StackPane(canvas);
        root.setStyle("-fx-background-color: transparent;");
        canvas.widthProperty().bind(root.widthProperty());
        canvas.heightProperty().bind(root.heightProperty());
        Scene scene = new Scene(root, DESIGN_WIDTH, DESIGN_HEIGHT, Color.TRANSPARENT); host.setScene(scene);
        timer = new AnimationTimer() {
            @Override public void handle(long now) {
                int fps = Math.max(1, quality.framesPerSecond());
                // Throttles to the quality's frame rate: at 30 fps, pulses under 33,333,333 ns
                // after the last drawn frame are skipped.
                if (now - lastFrame < 1_000_000_000L / fps) return;
                lastFrame = now; draw(now, false);
            }
        };
        draw(System.nanoTime(), true);
        // Same start condition as updatePreferences, so a scene built while disabled stays still.
        if (backgroundEnabled && !reduceMotion && animations.active()) timer.start();
    }

    private void draw(long now, boolean staticFrame) {
        if (canvas == null) return;
        long renderStarted = System.nanoTime();
        // Clearing comes before the background check, so a disabled background leaves an empty,
        // transparent canvas.
        GraphicsContext g = canvas.getGraphicsContext2D(); double width = canvas.getWidth(); double height = canvas.getHeight(); g.clearRect(0,0,width,height);
        if (!backgroundEnabled) return;
        if (!staticFrame && !reduceMotion) {
            // Elapsed time is clamped to 0.001–0.08 s, so a 2 s stall advances phase by only 0.08
            // and the motion doesn't jump.
            double deltaSeconds = lastPhaseFrame == 0 ? 1.0 / Math.max(1, quality.framesPerSecond())
                    : Math.min(0.08, Math.max(0.001, (now - lastPhaseFrame) / 1_000_000_000.0));
            lastPhaseFrame = now;
            phase += deltaSeconds;
        }
        // Activity decays 3.5% per animated frame: from 1.0 at 30 fps it falls to about 0.34 after
        // one second; static frames leave it unchanged.
        activity *= staticFrame ? 1 : .965;
        // The pointer is eased 9% of the gap per animated frame; with parallax off or reduced
        // motion it drifts back to centre at 18% per draw, static frames included.
        if (!staticFrame && parallaxEnabled && !reduceMotion) { smoothedPointerX += (pointerX - smoothedPointerX) * .09; smoothedPointerY += (pointerY - smoothedPointerY) * .09; }
        else if (!parallaxEnabled || reduceMotion) { smoothedPointerX += (.5 - smoothedPointerX) * .18; smoothedPointerY += (.5 - smoothedPointerY) * .18; }
        // Full-right pointer gives px = 9 and py spans ±5; each layer scales this for depth (gears
        // .22, portal .35/.22, crystals .55, glow 1).
        double px = parallaxEnabled && !reduceMotion ? (smoothedPointerX - .5) * 18 : 0; double py = parallaxEnabled && !reduceMotion ? (smoothedPointerY - .5) * 10 : 0;
        if (layerEnabled(AtmosphereLayer.AMBIENT_GLOW)) { g.setGlobalAlpha(.34); g.setFill(Color.rgb(49,20,111,.45)); g.fillOval(width*.17+px, height*.15+py, width*.64, height*.64); }
        if (layerEnabled(AtmosphereLayer.MACHINERY)) drawMachinery(g,width,height,px,py);
        // Three rings 150, 204 and 258 px wide, stroked red when the server is offline and
        // brightened by activity.
        if (layerEnabled(AtmosphereLayer.PORTAL)) { double x=width*.24+px*.35,y=height*.87+py*.22; g.setGlobalAlpha(.20+activity*.12); g.setStroke(serverOnline?Color.rgb(166,82,235):Color.rgb(255,96,115)); for(int i=0;i<3;i++){double rw=150+i*54,rh=28+i*14;g.setLineWidth(1.4+i*.35);g.strokeOval(x-rw/2,y-rh/2,rw,rh);} g.setGlobalAlpha(.12+activity*.08); g.setFill(Color.rgb(116,48,190)); g.fillOval(x-108,y-25,216,50); }
        if (layerEnabled(AtmosphereLayer.CRYSTALS)) drawCrystals(g,width,height,px,py);
        if (layerEnabled(AtmosphereLayer.PARTICLES)) drawParticles(g,width,height,staticFrame,now);
        // The arc starts at twelve o'clock and sweeps clockwise; progress 0.25 gives a -90°
        // quarter, and values near 0 or 1 hide it.
        if (layerEnabled(AtmosphereLayer.PROGRESS) && progress>.001&&progress<.999) { g.setGlobalAlpha(.75); g.setStroke(Color.rgb(244,191,55)); g.setLineWidth(4); g.strokeArc(width*.48-112,height*.61-112,224,224,90,-360*progress,ArcType.OPEN); }
        g.setGlobalAlpha(1);
        diagnostics.recordFrame(System.nanoTime() - renderStarted);
    }

    private void drawParticles(GraphicsContext g,double width,double height,boolean staticFrame,long now) {
        int limit=Math.min(quality.particleLimit(),particles.size());
        // Delta is clamped to 0–0.1 s; static frames don't advance lastParticleFrame or move
        // particles.
        double deltaSeconds = lastParticleFrame == 0 ? 1.0 / Math.max(1, quality.framesPerSecond())
                : Math.min(0.1, Math.max(0, (now-lastParticleFrame) / 1_000_000_000.0));
        if (!staticFrame) {
            lastParticleFrame = now;
        }
        for(int i=0;i<limit;i++){
            AtmosphereParticle p=particles.get(i);
            if(!staticFrame&&!reduceMotion)p.update(deltaSeconds,particleRandom);
            // Flare oscillates between 0.37 and 0.73, offset per particle by its seed, and stays
            // at 0.55 under reduced motion.
            double flare=reduceMotion?.55:.55+Math.sin(phase*1.6+p.seed)*.18;double x=p.x*width,y=p.y*height,size=p.size*p.scale;
            // save/restore keeps each particle's translate, rotation and alpha from leaking into
            // the next.
            g.save();g.translate(x,y);g.rotate(p.rotation);
            switch(p.kind){
                // Alpha floors keep the faintest particles faintly visible.
                case MAGIC->{g.setGlobalAlpha(Math.max(.04,flare*p.opacity));g.setFill(Color.rgb(96,215,255));g.fillOval(-size/2,-size/2,size,size);}
                case SPARK->{g.setGlobalAlpha(Math.max(.04,flare*p.opacity));g.setStroke(Color.rgb(245,194,63));g.setLineWidth(1.2);g.strokeLine(0,0,size*1.7,-size*2.1);}
                case STEAM->{g.setGlobalAlpha(Math.max(.025,flare*p.opacity*.28));g.setFill(Color.rgb(205,225,235));g.fillOval(-size*1.4,-size,size*2.8,size*2);}
                case SMOKE->{g.setGlobalAlpha(Math.max(.02,flare*p.opacity*.20));g.setFill(Color.rgb(65,72,88));g.fillOval(-size*1.6,-size*1.25,size*3.2,size*2.5);}
            }g.restore();
        }
    }

    /**
     * Ten teeth every 36°, and the spin rate wobbles by ±5.5% so gears don't turn perfectly
     * evenly.
     */
    private void drawMachinery(GraphicsContext g,double width,double height,double px,double py){for(Gear gear:GEARS){double x=width*gear.x+px*.22,y=height*gear.y+py*.22,r=gear.radius;double spin=phase*gear.speed*(1+Math.sin(phase*.17+gear.phaseOffset)*.055);g.save();g.translate(x,y);g.rotate(spin);g.setGlobalAlpha(.10+activity*.05);g.setFill(Color.rgb(184,142,76));for(int i=0;i<10;i++){g.rotate(36);g.fillRoundRect(r-3,-4,10,8,2,2);}g.setStroke(Color.rgb(226,186,100));g.setLineWidth(3);g.strokeOval(-r,-r,r*2,r*2);g.strokeOval(-r*.35,-r*.35,r*.7,r*.7);g.restore();}}

    /**
     * Three diamonds stepped right and upward, widened by up to 3 px by the pulse, in alternating
     * colours.
     */
    private void drawCrystals(GraphicsContext g,double width,double height,double px,double py){for(int i=0;i<3;i++){double x=width*(.67+i*.075)+px*.55,y=height*(.72-i*.055)+py*.55;double pulse=reduceMotion?0:Math.sin(phase*1.4+i)*3;double[] xs={x,x+8+pulse,x,x-8-pulse},ys={y-20-pulse,y,y+13,y};g.setGlobalAlpha(.22+activity*.12);g.setFill(i%2==0?Color.rgb(142,72,235):Color.rgb(64,185,235));g.fillPolygon(xs,ys,4);g.setStroke(Color.rgb(213,184,255));g.setLineWidth(1.2);g.strokePolygon(xs,ys,4);}}

    /**
     * The full ULTRA pool is built once, so quality changes only alter how many are drawn; kinds
     * cycle so each gets an even share.
     */
    private void initialiseParticles(){
        for(int i=0;i<AnimationQuality.ULTRA.particleLimit();i++) {
            AtmosphereParticle.Kind[] values = AtmosphereParticle.Kind.values();
            particles.add(new AtmosphereParticle(particleRandom, values[i%values.length], true));
        }
    }
    /**
     * Events are applied on the FX thread, and Math.max keeps a weaker event from dimming a
     * stronger one still decaying.
     */
    private void onEvent(LauncherUiEvent event){runFx(()->{
        if(event instanceof LauncherUiEvent.ServerStatusChanged s){serverOnline=s.online();activity=Math.max(activity,s.online()?.25:.65);}else if(event instanceof LauncherUiEvent.DownloadProgress d){progress=clamp(d.progress());activity=Math.max(activity,.45);}else if(event instanceof LauncherUiEvent.MinecraftLaunching l){progress=clamp(l.progress());activity=Math.max(activity,.75);}else if(event instanceof LauncherUiEvent.MinecraftStarted){progress=1;activity=1;}else if(event instanceof LauncherUiEvent.MinecraftStopped){progress=0;activity=.35;}else if(event instanceof LauncherUiEvent.UpdateAvailable){activity=Math.max(activity,.7);}else if(event instanceof LauncherUiEvent.Failure){activity=1;serverOnline=false;}
        // Without a running animation loop, a static redraw is needed for the change to show.
        if(reduceMotion||timer==null)draw(System.nanoTime(),true);
    });}

    /**
     * Replaces the embedded panel with a single large glyph label.
     */
    private void showFallback(){removeAll();JLabel l=new JLabel("\u2726",SwingConstants.CENTER);l.setForeground(new java.awt.Color(73,206,239,105));l.setFont(new Font("Segoe UI Symbol",Font.PLAIN,84));add(l,BorderLayout.CENTER);}
    /**
     * With no host (fallback or failed setup) FX work is dropped silently.
     */
    private void runFx(Runnable action){if(host==null)return;if(Platform.isFxApplicationThread())action.run();else Platform.runLater(action);}
    /**
     * Close errors from the subscription are ignored so the timer still stops and the scene is
     * detached on the FX thread.
     */
    @Override public void close(){animations.unregister(lifecycle.id());if(subscription!=null){try{subscription.close();}catch(Exception ignored){}subscription=null;}runFx(()->{if(timer!=null)timer.stop();if(host!=null)host.setScene(null);});}

    private final class FxLifecycle implements ManagedAnimation {
        @Override public String id() { return "home-atmosphere"; }
        @Override public void start() { resume(); }
        @Override public void pause() { runFx(() -> { if (timer != null) timer.stop(); }); }
        @Override public void resume() { runFx(() -> { if (timer != null && backgroundEnabled && !reduceMotion) {
            // Resetting the timestamps makes the first resumed frame draw immediately with a
            // nominal delta, not the whole paused interval.
            lastFrame = 0; lastPhaseFrame = 0; timer.start();
        } else draw(System.nanoTime(), true); }); }
        @Override public void stop() { pause(); }
    }

    /**
     * Immutable placement and motion data for one gear.
     */
    private record Gear(double x,double y,double radius,double speed,double phaseOffset){}
    /**
     * Pins a value into 0..1, used for pointer fractions and event progress.
     */
    private static double clamp(double value){return Math.max(0,Math.min(1,value));}
}
