/*
 * A progress bar painted as a dark rail with pointed ends and a cyan-to-violet gradient fill. In
 * determinate mode the fill grows from the left in proportion to the value. In indeterminate mode
 * a fixed-width segment slides across, driven by the wall clock, and the bar requests its own
 * repaints.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JProgressBar;

final class PimmEnergyProgress extends JProgressBar {
    PimmEnergyProgress(int minimum, int maximum) {
        super(minimum, maximum);
        setOpaque(false); setBorderPainted(false); setStringPainted(false);
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight(), middle = h / 2;
        // The rail is 6–10 px tall and centered; for example, h = 20 gives railHeight 10 and y =
        // 5.
        int railHeight = Math.max(6, Math.min(10, h - 4)), y = middle - railHeight / 2;
        Path2D rail = conduit(1, y, Math.max(2, w - 2), railHeight);
        g.setColor(new Color(1, 6, 12, 235)); g.fill(rail);
        g.setColor(new Color(91, 117, 133, 125)); g.setStroke(new BasicStroke(1f)); g.draw(rail);
        // Indeterminate phase advances 1 px every 12 ms and wraps every w px; the determinate
        // range is at least 1, so min == max never divides by zero.
        double ratio = isIndeterminate()
                ? (double) (System.currentTimeMillis() / 12L % Math.max(1, w)) / Math.max(1, w)
                : (double) (getValue() - getMinimum()) / Math.max(1, getMaximum() - getMinimum());
        int fillWidth = isIndeterminate() ? Math.max(42, w / 4) : (int) Math.round((w - 4) * ratio);
        // The segment's leading edge sweeps from the left edge to past the right edge as ratio
        // runs 0–1, with start clamped to 2; for example, w 400, fill 100 and ratio 0.5 give start
        // 150.
        int start = isIndeterminate() ? Math.max(2, (int) Math.round((w + fillWidth) * ratio) - fillWidth) : 2;
        // Trims the fill so it ends 2 px before the right edge; a segment of 2 px or less is not
        // drawn.
        fillWidth = Math.min(fillWidth, Math.max(0, w - start - 2));
        if (fillWidth > 2) {
            Path2D energy = conduit(start, y + 2, fillWidth, Math.max(2, railHeight - 4));
            g.setPaint(new GradientPaint(start, 0, new Color(41, 220, 239), start + fillWidth, 0, new Color(167, 74, 236)));
            g.fill(energy);
            g.setColor(new Color(159, 246, 255, 120));
            // A thin highlight along the top edge of the fill, inset 5 px from its start.
            g.drawLine(start + 5, y + 2, start + Math.max(5, fillWidth - 6), y + 2);
        }
        g.dispose();
        // The animation continues only while the bar is indeterminate and showing, through a
        // repaint requested within 30 ms.
        if (isIndeterminate() && isShowing()) repaint(30);
    }

    private static Path2D conduit(int x, int y, int width, int height) {
        // Ends come to a point at half height, cut 1–4 px deep depending on height.
        int cut = Math.min(4, Math.max(1, height / 2));
        Path2D p = new Path2D.Double();
        p.moveTo(x + cut, y); p.lineTo(x + width - cut, y); p.lineTo(x + width, y + height / 2.0);
        p.lineTo(x + width - cut, y + height); p.lineTo(x + cut, y + height); p.lineTo(x, y + height / 2.0);
        p.closePath(); return p;
    }
}
