/*
 * Paints a translucent panel. `RAIL` style goes to `paintRail`. `PANEL` and `PROJECTION` draw, in
 * order, a shadow (`PANEL` only), a chamfered body with a three-stop vertical gradient, a glow and
 * reflection clipped to that body, border and inner lines, and, when an accent is given, an accent
 * strip and corner marks. `Level` picks the base color. `transmission`, set through the chained
 * `glass` setter, lowers the body's opacity except at `MODAL`, which keeps fixed shadow, opacity
 * and border values.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

/**
 * Semi-transparent launcher surface painted as a layered material with an
 * optional accent, or as a navigation rail.
 */
final class PimmSurface extends JPanel {
    /**
     * `MODAL` differs from the other levels in shadow alpha, material opacity and border color,
     * not just in fill.
     */
    enum Level {PRIMARY, SECONDARY, ELEVATED, MODAL}
    enum Style {PANEL, RAIL, PROJECTION}

    private final Level level;
    private final Color accent;
    /**
     * Kept between 0 and .72 by `glass`; higher values make the body more see-through.
     */
    private float transmission;
    private Style style = Style.PANEL;

    PimmSurface(Level level) {
        this(level, null);
    }

    PimmSurface(Level level, Color accent) {
        // A null level falls back to `PRIMARY`. A null accent is allowed; it means the default
        // glow and no accent strip.
        this.level = level == null ? Level.PRIMARY : level;
        this.accent = accent;
        setOpaque(false);
    }

    Level level() {
        return level;
    }

    Color accent() {
        return accent;
    }

    float transmission() {
        return transmission;
    }

    Style style() {
        return style;
    }

    PimmSurface glass(float value) {
        // For example, 0.9 is stored as .72 and -1 as 0.
        transmission = Math.max(0f, Math.min(.72f, value));
        repaint();
        return this;
    }

    PimmSurface style(Style value) {
        style = value == null ? Style.PANEL : value;
        repaint();
        return this;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int width = getWidth();
        int height = getHeight();
        // Surfaces under 2 px in either dimension get no custom painting.
        if (width < 2 || height < 2) {
            g.dispose();
            super.paintComponent(graphics);
            return;
        }
        if (style == Style.RAIL) {
            paintRail(g, width, height);
            g.dispose();
            super.paintComponent(graphics);
            return;
        }
        // Shadow alpha is 112 at transmission 0 and 70 at the .72 maximum.
        int shadowAlpha = level == Level.MODAL ? 190 : Math.round(112 - transmission * 58);
        if (style != Style.PROJECTION) {
            // Shadow sits inset 3 with a 12 px cut under the inset-1 body, darkening it through
            // the translucent fill.
            Path2D shadow = shape(width, height, 12, 3);
            g.setColor(new Color(0, 0, 0, shadowAlpha));
            g.fill(shadow);
        }

        Path2D glass = shape(width, height, PimmTheme.CORNER_SURFACE, 1);
        Color base = fill(level);
        // Non-modal opacity scales the base alpha by 1-transmission with a floor of 82; a base
        // alpha of 200 at transmission .5 gives 100.
        int materialAlpha = level == Level.MODAL
                ? base.getAlpha()
                : Math.max(82, Math.round(base.getAlpha() * (1f - transmission)));
        // Top is lightened by 16. Middle is lightened by 3 and 13 alpha lighter, not below 68.
        // Bottom is darkened by 5 and 11 alpha heavier, up to 242.
        Color top = tone(base, 16, materialAlpha);
        Color middle = tone(base, 3, Math.max(68, materialAlpha - 13));
        Color bottom = tone(base, -5, Math.min(242, materialAlpha + 11));
        g.setPaint(new LinearGradientPaint(0, 1, 0, Math.max(3, height),
                new float[]{0f, .42f, 1f},
                new Color[]{top, middle, bottom}));
        g.fill(glass);

        Shape oldClip = g.getClip();
        // Clipping keeps the glow and reflection inside the chamfered corners; the old clip is
        // restored before the border is drawn.
        g.clip(glass);
        Color glow = accent == null ? PimmTheme.ENERGY_ACCENT : accent;
        // Radius is 68% of the larger side, clamped to 80–240; a 300×200 panel gets 204. The
        // centre sits on the top edge at 16% of the width.
        float glowRadius = Math.max(80, Math.min(240, Math.max(width, height) * .68f));
        g.setPaint(new RadialGradientPaint(new Point2D.Float(width * .16f, 0), glowRadius,
                new float[]{0f, .34f, 1f},
                new Color[]{alpha(glow, style == Style.PROJECTION ? 39 : 28),
                        alpha(glow, 11), alpha(glow, 0)}));
        g.fillRect(0, 0, width, height);
        g.setPaint(new GradientPaint(0, 1, new Color(255, 255, 255, 25),
                width * .72f, Math.max(22, height * .34f), new Color(255, 255, 255, 0)));
        // Reflection is a quadrilateral from the top-left corner filled with a white gradient that
        // fades to clear.
        Path2D reflection = new Path2D.Double();
        reflection.moveTo(4, 3);
        reflection.lineTo(Math.max(8, width * .68), 3);
        reflection.lineTo(Math.max(8, width * .48), Math.max(18, height * .28));
        reflection.lineTo(4, Math.max(22, height * .42));
        reflection.closePath();
        g.fill(reflection);
        g.setClip(oldClip);

        g.setStroke(new BasicStroke(1f));
        int borderAlpha = style == Style.PROJECTION ? 92 : 154;
        g.setColor(level == Level.MODAL
                ? new Color(82, 111, 137, 170)
                : new Color(54, 76, 99, borderAlpha));
        g.draw(glass);
        g.setColor(new Color(161, 202, 221, style == Style.PROJECTION ? 20 : 42));
        // Inner hairline is inset 3 with an 8 px cut.
        g.draw(shape(width, height, Math.max(4, 8), 3));
        g.setColor(new Color(0, 0, 0, style == Style.PROJECTION ? 34 : 78));
        g.drawLine(12, Math.max(1, height - 3), Math.max(12, width - 18), Math.max(1, height - 3));
        // The accent strip and corner marks are drawn only when there is an accent and the panel
        // is wider than 28 and taller than 8.
        if (accent != null && getWidth() > 28 && getHeight() > 8) {
            g.setColor(alpha(accent, style == Style.PROJECTION ? 145 : 205));
            g.setStroke(new BasicStroke(1.5f));
            g.drawLine(18, 2, Math.min(getWidth() - 24, 112), 2);
            g.setColor(alpha(accent, 34));
            g.fillRect(18, 3, Math.max(0, Math.min(getWidth() - 42, 94)), 3);
            drawCornerHardware(g, width, height, accent);
        }
        g.dispose();
        super.paintComponent(graphics);
    }

    /** Paints the navigation rail: a horizontal gradient with edge and accent lines. */
    private void paintRail(Graphics2D g, int width, int height) {
        // Left edge alpha is 196 at transmission 0 and 118 at .72, never below 76. The right edge
        // is 94 lower, at least 34, so 102 when fully opaque.
        int leftAlpha = Math.max(76, Math.round(196 * (1f - transmission * .55f)));
        g.setPaint(new GradientPaint(0, 0, new Color(5, 10, 18, leftAlpha),
                width, 0, new Color(6, 12, 21, Math.max(34, leftAlpha - 94))));
        g.fillRect(0, 0, width, height);
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 18),
                0, height * .34f, new Color(255, 255, 255, 0)));
        g.fillRect(0, 0, width, Math.max(1, (int) (height * .34)));
        Color railAccent = accent == null ? PimmTheme.ARCANE_ACCENT : accent;
        g.setPaint(new GradientPaint(0, 0, alpha(railAccent, 0),
                0, height * .48f, alpha(railAccent, 90), true));
        g.fillRect(width - 2, 10, 1, Math.max(1, height - 20));
        g.setColor(alpha(PimmTheme.INDUSTRIAL_ACCENT, 100));
        g.drawLine(12, height - 2, Math.max(12, width - 16), height - 2);
        g.setColor(alpha(railAccent, 176));
        g.setStroke(new BasicStroke(1.5f));
        g.drawLine(16, 2, Math.min(width - 18, 116), 2);
    }

    /** Draws small corner ticks and dots in the accent color. */
    private static void drawCornerHardware(Graphics2D g, int width, int height, Color accent) {
        // Corner anchors sit 7 px from the right and bottom edges, never below 5.
        int right = Math.max(5, width - 7);
        int bottom = Math.max(5, height - 7);
        g.setStroke(new BasicStroke(1f));
        g.setColor(alpha(PimmTheme.INDUSTRIAL_ACCENT, 102));
        // L-shaped tick in the top-right corner, 14 px along and 14 px down.
        g.drawLine(right - 14, 4, right, 4);
        g.drawLine(right, 4, right, 18);
        g.setColor(alpha(accent, 82));
        g.fillOval(6, bottom - 1, 3, 3);
        g.fillOval(right - 2, bottom - 1, 3, 3);
    }

    /**
     * Only the top-left, top-right and bottom-left corners are cut; the bottom-right stays square.
     * The cut is capped at a third of the smaller of right and bottom, so width 30, height 20,
     * inset 1 gives right 28, bottom 18, and a requested 10 becomes 6.
     */
    private static Path2D shape(int width, int height, int cut, int inset) {
        int left = Math.max(0, inset);
        int top = Math.max(0, inset);
        int right = Math.max(left + 1, width - inset - 1);
        int bottom = Math.max(top + 1, height - inset - 1);
        int safe = Math.min(cut, Math.max(0, Math.min(right, bottom) / 3));
        Path2D path = new Path2D.Double();
        path.moveTo(left + safe, top);
        path.lineTo(right - safe, top);
        path.lineTo(right, top + safe);
        path.lineTo(right, bottom);
        path.lineTo(left + safe, bottom);
        path.lineTo(left, bottom - safe);
        path.lineTo(left, top + safe);
        path.closePath();
        return path;
    }

    private static Color fill(Level level) {
        return switch (level) {
            case PRIMARY -> PimmTheme.SURFACE_PRIMARY;
            case SECONDARY -> PimmTheme.SURFACE_SECONDARY;
            case ELEVATED -> PimmTheme.SURFACE_ELEVATED;
            // `MODAL` uses its own nearly opaque color rather than a theme surface.
            case MODAL -> new Color(13, 27, 43, 252);
        };
    }

    private static Color tone(Color color, int delta, int alpha) {
        // Shifts all three channels by the same delta, each clamped to 0–255, and clamps alpha the
        // same way.
        return new Color(clamp(color.getRed() + delta),
                clamp(color.getGreen() + delta), clamp(color.getBlue() + delta),
                Math.max(0, Math.min(255, alpha)));
    }

    private static Color alpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
