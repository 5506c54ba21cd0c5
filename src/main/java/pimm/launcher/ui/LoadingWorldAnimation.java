/*
 * Paints looping animated overlays on top of artwork that has been scaled into a fixed 1672 by 941
 * design space, with every position and alpha computed from the elapsed seconds alone. The
 * constructor builds reusable sprite images: cloud puffs, radial glows, and sky bands taken from
 * the artwork's violet pixels. paint maps design units onto the target bounds and clips out the
 * player rectangle. It then draws the layers back to front: sky, industry, waterfalls, river and
 * particles. Most motion comes from fract of a scaled time, so each loop wraps without stored
 * state.
 */
package pimm.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Draws procedural layers over the loading image: pulsing sky light, drifting
 * mist, lightning, chimney smoke, furnace glows, waterfall streams, river
 * ripples and floating embers and sparks. The player area is left untouched.
 */
final class LoadingWorldAnimation {
    /**
     * All hard-coded coordinates below are in these design units; paint scales them to the real
     * bounds, non-uniformly if the aspect ratio differs.
     */
    private static final double W = 1672;
    private static final double H = 941;
    private static final Color AMBER = new Color(255, 162, 62);
    private static final Color CYAN = new Color(133, 235, 255);
    /**
     * The rectangle reaches y 941, the bottom edge of the design space.
     */
    private static final Rectangle2D PLAYER = new Rectangle2D.Double(755, 700, 172, 241);
    private static final double[][] CHIMNEYS = {{137,273},{291,395},{540,409},{630,514},{217,400}};
    private static final double[][] FURNACES = {{348,401},{225,521},{329,615},{422,695},{587,707},{143,724}};
    /**
     * Each row holds the start x,y and end x,y of one waterfall.
     */
    private static final double[][] FALLS = {{1370,460,1359,583},{1387,513,1380,655},{1201,530,1179,676},{1102,622,1081,727},{1472,478,1460,566}};

    private final BufferedImage smoke = cloud(new Color(158, 150, 173));
    private final BufferedImage mist = cloud(new Color(126, 150, 231));
    private final BufferedImage violetGlow = glow(new Color(154, 88, 250));
    private final BufferedImage amberGlow = glow(AMBER);
    private final BufferedImage cyanGlow = glow(CYAN);
    /**
     * The bands are 140 units tall but start 80 apart, so neighbours overlap by 60; band 6 covers
     * y 480 to 620.
     */
    private final BufferedImage[] skyLight = new BufferedImage[7];
    /**
     * The last three paths start on a point of the first three, for example 617,130 on bolt 0.
     * Because paintLightning groups by i % 3, each branch flashes with its trunk.
     */
    private final Path2D[] lightning = {
        bolt(573,49, 591,79, 581,100, 617,130, 604,155, 648,179, 666,209),
        bolt(1140,65, 1108,100, 1121,117, 1070,149, 1080,167, 1033,204, 1003,218),
        bolt(872,384, 857,414, 877,441, 862,462, 890,491, 875,514, 884,541, 857,568, 849,603),
        bolt(617,130, 645,120, 663,140, 690,142),
        bolt(1070,149, 1049,133, 1021,152, 996,143),
        bolt(862,462, 833,451, 821,477, 800,489)
    };
    private final Shape river;
    private final int particles;

    LoadingWorldAnimation(BufferedImage artwork, int particles) {
        this.particles = particles;
        // The river outline is used only as an extra clip in paintRiver; its y range 658 to 868
        // contains the ripple rows.
        Path2D water = new Path2D.Double();
        water.moveTo(834,658); water.lineTo(884,663); water.lineTo(882,704);
        water.lineTo(933,735); water.lineTo(948,768); water.lineTo(916,799);
        water.lineTo(974,828); water.lineTo(973,868); water.lineTo(702,868);
        water.lineTo(693,831); water.lineTo(776,772); water.lineTo(773,735);
        water.lineTo(827,694); water.closePath();
        river = water;

        // Extract the violet sky pixels of the artwork into horizontal bands that pulse independently.
        for (int band = 0; band < skyLight.length; band++) {
            BufferedImage light = new BufferedImage(800, 140, BufferedImage.TYPE_INT_ARGB_PRE);
            int top = band * 80;
            for (int y = 0; y < light.getHeight(); y++) for (int x = 0; x < light.getWidth(); x++) {
                // Band column x maps to design x plus 400 and then to an artwork pixel; the min
                // guards against rounding onto the pixel past the right edge.
                int sx = Math.min(artwork.getWidth()-1, (int)((x+400) / W * artwork.getWidth()));
                int sy = Math.min(artwork.getHeight()-1, (int)((y+top) / H * artwork.getHeight()));
                int rgb = artwork.getRGB(sx, sy);
                int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                // Only violet-ish pixels pass: blue and red must both exceed green by more than 8
                // percent.
                if (b > 130 && r > 80 && b > g * 1.08 && r > g * 1.08) {
                    // The sine envelope is 0 on the top and bottom rows and 1 in the middle, so
                    // overlapping bands blend without visible seams.
                    double edge = Math.sin(Math.PI * y / (light.getHeight() - 1));
                    // For example blue 200 gives 140, and any blue of about 236 or more hits the
                    // 190 cap, before the envelope scales it.
                    int alpha = (int)(Math.min(190, (b - 100) * 1.4) * edge);
                    light.setRGB(x, y, (alpha << 24) | 0xcfb6ff);
                }
            }
            skyLight[band] = light;
        }
    }

    void paint(Graphics2D graphics, Rectangle bounds, double seconds) {
        // Works on a copy so the transform, clip and composites never reach the caller's graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        g.translate(bounds.x, bounds.y);
        g.scale(bounds.width / W, bounds.height / H);
        // The clip is the whole design area minus PLAYER, so no layer can draw over the player.
        Area allowed = new Area(new Rectangle2D.Double(0,0,W,H));
        allowed.subtract(new Area(PLAYER));
        g.clip(allowed);

        paintSky(g, seconds);
        paintIndustry(g, seconds);
        paintWaterfalls(g, seconds);
        paintRiver(g, seconds);
        paintParticles(g, seconds);
        g.dispose();
    }

    private void paintSky(Graphics2D g, double t) {
        for (int i = 0; i < skyLight.length; i++) {
            // Intensity swings between 0.16 and 0.81; the 0.85 per-band phase lag makes the pulse
            // travel down the sky.
            float intensity = (float)(0.16 + 0.65 * (0.5 + 0.5 * Math.sin(t * 1.25 - i * 0.85)));
            g.setComposite(AlphaComposite.SrcOver.derive(intensity));
            g.drawImage(skyLight[i], 400, i * 80, null);
        }
        g.setComposite(AlphaComposite.SrcOver);
        for (int i = 0; i < 5; i++) {
            // Each mist puff drifts 100 units right over about 18 s, and its alpha sin(phase·π) is
            // zero at both ends, which hides the wrap.
            double phase = fract(t * 0.055 + i * 0.23);
            int x = (int)(420 + i * 120 + phase * 100);
            int y = (int)(80 + i % 3 * 108 + Math.sin(t * 0.3 + i) * 15);
            sprite(g, mist, x, y, 270, 95, 0.18 * Math.sin(phase * Math.PI));
        }
        // Glow alpha stays between 0.03 and 0.17, pulsing in step with the sky bands.
        double light = 0.10 + 0.07 * Math.sin(t * 1.25);
        sprite(g, violetGlow, 842, 584, 210, 90, light);
        paintLightning(g, t);
    }

    private void paintLightning(Graphics2D g, double t) {
        for (int i = 0; i < lightning.length; i++) {
            int group = i % 3;
            double intensity = lightningIntensity(t, group);
            if (intensity <= 0) continue;
            // Three passes, wide and faint to thin and bright, give each bolt a halo and a core.
            g.setStroke(new BasicStroke(12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(157, 79, 255, (int)(intensity * 45)));
            g.draw(lightning[i]);
            g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(184, 132, 255, (int)(intensity * 165)));
            g.draw(lightning[i]);
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(239, 227, 255, (int)(intensity * 245)));
            g.draw(lightning[i]);
        }
    }

    /**
     * Returns 0 before the group's offset. In each period the value ramps linearly to 1 over 0.1
     * s, decays quadratically to 0 at 0.85 s, then stays dark. Example: group 2 at 0.70 s has
     * phase 0.15, giving (1 − 0.05/0.75)² ≈ 0.87.
     */
    static double lightningIntensity(double seconds, int group) {
        double offset = group == 0 ? 0.35 : group == 1 ? 3.55 : 0.55;
        double period = group == 2 ? 3.2 : 6.4;
        if (seconds < offset) return 0;
        double phase = (seconds - offset) % period;
        if (phase >= 0.85) return 0;
        if (phase < 0.10) return phase / 0.10;
        return Math.pow(1 - (phase - 0.10) / 0.75, 2);
    }

    /**
     * Takes flat x,y pairs and needs an even count of at least two.
     */
    private static Path2D bolt(double... points) {
        Path2D path = new Path2D.Double();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i+1]);
        return path;
    }

    private void paintIndustry(Graphics2D g, double t) {
        for (int c = 0; c < CHIMNEYS.length; c++) for (int p = 0; p < 5; p++) {
            // Five puffs per chimney are staggered by a fifth of a cycle of about 5.9 s. Each puff
            // rises 112 units, drifts 47 right with a growing wobble and grows from 24 to 105.
            double phase = fract(t * 0.17 + p * 0.20 + c * 0.13);
            int x = (int)(CHIMNEYS[c][0] + phase * 47 + Math.sin(t * 0.7 + c + p) * phase * 10);
            int y = (int)(CHIMNEYS[c][1] - phase * 112);
            int size = (int)(24 + phase * 81);
            sprite(g, smoke, x, y, size, size, Math.sin(phase * Math.PI) * 0.38);
        }
        for (int i = 0; i < FURNACES.length; i++) {
            // Furnace glow flickers between 0.08 and 0.36, and each furnace is out of step with
            // the next.
            double intensity = 0.22 + 0.14 * Math.sin(t * 1.5 + i * 1.7);
            sprite(g, amberGlow, (int)FURNACES[i][0], (int)FURNACES[i][1], 48, 62, intensity);
        }
    }

    private void paintWaterfalls(Graphics2D g, double t) {
        for (int i = 0; i < FALLS.length; i++) {
            double[] f = FALLS[i];
            for (int strand = 0; strand < 4; strand++) {
                // Strand offsets are −4.5, −1.5, 1.5 and 4.5, forming a narrow sheet around the
                // fall's centre line.
                double offset = (strand - 1.5) * 3;
                Path2D flow = new Path2D.Double();
                flow.moveTo(f[0] + offset, f[1]);
                flow.quadTo(f[0] + offset - 4, (f[1] + f[3]) / 2, f[2] + offset, f[3]);
                // The dash pattern sums to 80, so taking the time term modulo 80 loops exactly one
                // pattern. Subtracting it from 80 shifts the dashes along the path from top to
                // bottom at 65 to 98 units per second.
                float phase = (float)(80 - ((t * (65 + strand * 11) + i * 17 + strand * 21) % 80));
                g.setStroke(new BasicStroke(strand == 1 ? 2.2f : 1.2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 10f, new float[]{14,26,5,35}, phase));
                g.setColor(new Color(192, 237, 255, strand == 1 ? 155 : 95));
                g.draw(flow);
            }
            // Spray at the foot of each fall, breathing between 44 and 60 units wide.
            sprite(g, mist, (int)f[2], (int)f[3], 52 + (int)(Math.sin(t * 1.6 + i) * 8), 25, 0.4);
        }
    }

    private void paintRiver(Graphics2D graphics, double t) {
        // The copy keeps the river clip local; it intersects the player-excluding clip already
        // set.
        Graphics2D g = (Graphics2D) graphics.create();
        g.clip(river);
        for (int i = 0; i < 35; i++) {
            // Golden-ratio spacing spreads the 35 ripples evenly through the cycle. Each ripple
            // moves 205 units downstream in about 15 s, widening as it goes.
            double phase = fract(t * 0.065 + i * 0.61803398875);
            double y = 659 + phase * 205;
            double spread = 12 + phase * 94;
            double x = 847 + Math.sin(i * 2.4 + t * 0.65) * spread;
            double length = 5 + phase * 27;
            // The amplitude term ranges from 25 to 105 and the envelope is never negative for
            // phase in [0,1), so alpha stays valid.
            int alpha = (int)(Math.sin(phase * Math.PI) * (65 + 40 * Math.sin(t * 1.5 + i)));
            // The cyclic gradient is clear at x − length and opaque at x, then mirrors, so the
            // right half fades out too.
            g.setPaint(new GradientPaint((float)(x - length), (float)y, new Color(160,206,255,0),
                (float)x, (float)y, new Color(181,223,255,alpha), true));
            g.setStroke(new BasicStroke((float)(0.7 + phase * 1.2), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new QuadCurve2D.Double(x-length, y, x, y-2, x+length, y));
        }
        g.dispose();
    }

    private void paintParticles(Graphics2D g, double t) {
        for (int i = 0; i < particles; i++) {
            // Even indices are embers rising over the left side; odd indices are sparks that hover
            // on the right and only fade in and out.
            boolean ember = i % 2 == 0;
            double phase = fract(t * (ember ? 0.17 : 0.08) + i * 0.61803398875);
            double seed = fract(i * 0.38196601125);
            double x, y;
            if (ember) { x = 96 + seed*535 + Math.sin(t*1.1+i)*19; y = 810 - phase*330; }
            else { x = 1095 + seed*520 + Math.sin(t*0.8+i)*23; y = 505 + fract(i*0.75487766)*325 + Math.sin(t*0.9+i)*20; }
            float alpha = (float)(Math.sin(phase * Math.PI) * 0.9);
            // Every fifth particle is larger, with a 25-unit glow instead of 15.
            int size = i % 5 == 0 ? 5 : 3;
            sprite(g, ember ? amberGlow : cyanGlow, (int)x, (int)y, size*5, size*5, alpha * 0.75);
            g.setColor(new Color(ember ? 255 : 140, ember ? 184 : 241, ember ? 90 : 255, (int)(alpha*240)));
            g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Only embers get a short trailing streak below and to the left.
            if (ember) g.draw(new Line2D.Double(x, y, x-3, y+10));
            g.fill(new Ellipse2D.Double(x-size*0.5, y-size*0.5, size, size));
        }
    }

    /**
     * The result is always in [0,1), including for negatives; for example −0.25 gives 0.75.
     */
    private static double fract(double value) { return value - Math.floor(value); }
    /**
     * Draws the image centred on x,y. The alpha is clamped because AlphaComposite.derive rejects
     * values outside 0 to 1, and the composite is reset afterwards.
     */
    private static void sprite(Graphics2D g, BufferedImage image, int x, int y, int w, int h, double alpha) {
        g.setComposite(AlphaComposite.SrcOver.derive((float)Math.max(0, Math.min(1, alpha))));
        g.drawImage(image, x-w/2, y-h/2, w, h, null);
        g.setComposite(AlphaComposite.SrcOver);
    }
    private static BufferedImage glow(Color color) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = image.createGraphics();
        // The corners beyond radius 47 take the last, fully transparent stop.
        g.setPaint(new RadialGradientPaint(48,48,47,new float[]{0,.22f,1}, new Color[]{
            new Color(color.getRed(),color.getGreen(),color.getBlue(),230),
            new Color(color.getRed(),color.getGreen(),color.getBlue(),100),
            new Color(0,0,0,0)}));
        g.fillRect(0,0,96,96);
        g.dispose();
        return image;
    }
    private static BufferedImage cloud(Color color) {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 7; i++) {
            // The modulo binds before the addition; for example i = 3 gives x 51, y 70 and radius
            // 24. The largest reach, 85 + 36, stays inside the 128-pixel image.
            float x = 43+i*17%43, y = 42+i*23%41, radius = 24+i%3*6;
            g.setPaint(new RadialGradientPaint(x,y,radius,new float[]{0,.45f,1}, new Color[]{
                new Color(color.getRed(),color.getGreen(),color.getBlue(),120),
                new Color(color.getRed(),color.getGreen(),color.getBlue(),55),
                new Color(0,0,0,0)}));
            g.fill(new Ellipse2D.Float(x-radius,y-radius,radius*2,radius*2));
        }
        g.dispose();
        return image;
    }
}
