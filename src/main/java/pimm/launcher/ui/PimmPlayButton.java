/*
 * Paints a large play button entirely by itself and never calls `super.paintComponent`. A
 * chamfered octagonal frame is layered as an outer glow, a dark backing and a gradient body, and
 * an optional progress overlay is clipped from the left. The glow strength follows the inherited
 * `pulse` and the body's top color blends with the inherited hover progress. The title is centered
 * and shrunk to fit, and an optional ellipsized detail line is drawn under it. The `detail` and
 * `progress` setters normalize their input and repaint.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/** Primary play button with an optional detail line and progress fill. */
final class PimmPlayButton extends PimmButton {
    /**
     * A blank detail keeps the title vertically centered on its own; the setter maps null to empty
     * and trims.
     */
    private String detail = "";
    /**
     * -1 means no progress rail is drawn.
     */
    private double progress = -1;

    PimmPlayButton(String text) {
        super(text, new Color(7, 78, 105), new Color(10, 116, 145),
                Color.WHITE, PimmTheme.ENERGY_ACCENT);
        setFont(new Font("Segoe UI Semibold", Font.BOLD, 25));
        setMargin(new Insets(12, 30, 12, 30));
    }

    void detail(String value) {
        detail = value == null ? "" : value.trim();
        repaint();
    }

    String detail() {
        return detail;
    }

    /** Negative values hide the progress rail; zero through one fill it left to right. */
    void progress(double value) {
        // For example, 1.4 becomes 1, -0.2 becomes -1, and 0.35 is kept.
        progress = value < 0 ? -1 : Math.max(0, Math.min(1, value));
        repaint();
    }

    double progress() {
        return progress;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        // Enabled buttons never drop below .18 energy. At energy 1 the glow alpha is 83 and the
        // stroke is 6 px; a disabled button gets alpha 31 and a 4.1 px stroke.
        float energy = isEnabled() ? Math.max(.18f, pulse) : .05f;
        Shape outer = frame(w, h, 1);
        g.setColor(new Color(21, 207, 241, Math.round(28 + energy * 55)));
        g.setStroke(new BasicStroke(4f + energy * 2f));
        g.draw(outer);
        g.setColor(new Color(0, 0, 0, 155));
        g.fill(frame(w, h, 3));

        Color top = isEnabled() ? blend(new Color(8, 68, 94), new Color(10, 121, 151), hoverProgress()) : new Color(38, 48, 58);
        Color bottom = isEnabled() ? new Color(4, 35, 55) : new Color(25, 31, 38);
        Shape body = frame(w, h, 5);
        g.setPaint(new GradientPaint(0, 4, top, 0, h - 5, bottom));
        g.fill(body);
        if (progress >= 0) {
            Shape oldClip = g.getClip();
            // Clip width is the inner width times progress, starting at x=5; with w=210 and
            // progress .5 the overlay covers 100 px.
            g.clip(new Rectangle2D.Double(5, 5, Math.max(0, (w - 10) * progress), Math.max(1, h - 10)));
            g.setPaint(new GradientPaint(0, 0, new Color(21, 199, 231, 95),
                    w, 0, new Color(87, 78, 194, 125)));
            g.fill(body);
            g.setClip(oldClip);
        }

        // Focus is shown only by a thicker body outline.
        g.setStroke(new BasicStroke(isFocusOwner() ? 1.8f : 1.2f));
        g.setColor(isEnabled() ? new Color(78, 230, 249, 210) : new Color(94, 109, 120, 100));
        g.draw(body);
        g.setColor(new Color(168, 245, 255, Math.round(70 + energy * 95)));
        // Highlight line sits 38 px in from each side; the clamp keeps its end from crossing its
        // start on narrow buttons.
        g.drawLine(38, 7, Math.max(38, w - 38), 7);

        // While pressed, the text shifts 1 px right and down to look pushed in.
        int pressOffset = getModel().isPressed() ? 1 : 0;
        String title = getText() == null ? "" : getText();
        Font titleFont = getFont();
        FontMetrics titleMetrics = g.getFontMetrics(titleFont);
        int available = Math.max(60, w - 52);
        // Starting at 25 pt, the font shrinks one point at a time until the title fits or the font
        // reaches 17 pt; at 17 pt a long title can still overflow.
        while (titleMetrics.stringWidth(title) > available && titleFont.getSize2D() > 17f) {
            titleFont = titleFont.deriveFont(titleFont.getSize2D() - 1f);
            titleMetrics = g.getFontMetrics(titleFont);
        }
        g.setFont(titleFont);
        g.setColor(isEnabled() ? Color.WHITE : PimmTheme.TEXT_DISABLED);
        // Without a detail the title is centered by its height; with one, its baseline sits just
        // above the middle but at least ascent+8 from the top.
        int titleY = detail.isBlank() ? (h - titleMetrics.getHeight()) / 2 + titleMetrics.getAscent()
                : Math.max(titleMetrics.getAscent() + 8, h / 2 - 2);
        g.drawString(title, (w - titleMetrics.stringWidth(title)) / 2 + pressOffset, titleY + pressOffset);
        if (!detail.isBlank()) {
            Font detailFont = PimmTheme.BADGE.deriveFont(Font.BOLD, 10f);
            FontMetrics detailMetrics = g.getFontMetrics(detailFont);
            String value = fit(detail, detailMetrics, Math.max(50, w - 36));
            g.setFont(detailFont);
            g.setColor(isEnabled() ? new Color(158, 231, 240) : PimmTheme.TEXT_DISABLED);
            g.drawString(value, (w - detailMetrics.stringWidth(value)) / 2 + pressOffset,
                    Math.min(h - 10, titleY + detailMetrics.getHeight() + 2) + pressOffset);
        }
        g.dispose();
    }

    /**
     * Octagon corner cut is a quarter of the height, clamped to 4–14: height 40 gives 10 and
     * height 64 gives 14. Right and bottom stay at least 1 past left and top.
     */
    private static Path2D frame(int width, int height, int inset) {
        int l = inset;
        int t = inset;
        int r = Math.max(l + 1, width - inset - 1);
        int b = Math.max(t + 1, height - inset - 1);
        int cut = Math.min(14, Math.max(4, height / 4));
        Path2D path = new Path2D.Double();
        path.moveTo(l + cut, t);
        path.lineTo(r - cut, t);
        path.lineTo(r, t + cut);
        path.lineTo(r, b - cut);
        path.lineTo(r - cut, b);
        path.lineTo(l + cut, b);
        path.lineTo(l, b - cut);
        path.lineTo(l, t + cut);
        path.closePath();
        return path;
    }

    /**
     * Drops one character at a time until the prefix plus the ellipsis fits. At least one
     * character is always kept, so a very narrow width can still overflow, and trailing spaces are
     * stripped before the ellipsis is added.
     */
    private static String fit(String value, FontMetrics metrics, int width) {
        if (metrics.stringWidth(value) <= width) {
            return value;
        }
        String ellipsis = "…";
        int end = value.length();
        while (end > 1 && metrics.stringWidth(value.substring(0, end) + ellipsis) > width) {
            end--;
        }
        return value.substring(0, Math.max(1, end)).stripTrailing() + ellipsis;
    }
}
