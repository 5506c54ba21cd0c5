/*
 * Paints a left-aligned navigation button whose background depends on a fixed selected flag and an
 * animated hover amount. Mouse enter and exit set `hovered` and start a Swing timer. Each tick of
 * the timer calls `animate`, which eases `hoverProgress` toward 0 or 1 and stops the timer once
 * the value settles. `paintComponent` draws a purple gradient with an accent bar when the button
 * is selected. Otherwise it fades in a dark fill and outline in proportion to `hoverProgress`,
 * then lets `JButton` draw the icon and text on top.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** Navigation rail button with selected and animated hover states. */
final class PimmNavigationButton extends JButton {
    private final boolean selected;
    private final Timer transition;
    private boolean hovered;
    private float hoverProgress;

    PimmNavigationButton(String text, PimmLineIcon.Kind icon, boolean selected) {
        super(text, icon == null ? null : new PimmLineIcon(icon));
        this.selected = selected;
        setForeground(selected ? PimmTheme.TEXT_PRIMARY : PimmTheme.TEXT_SECONDARY);
        setFont(PimmTheme.BUTTON.deriveFont(14f));
        setHorizontalAlignment(SwingConstants.LEFT);
        setIconTextGap(9);
        setMargin(new Insets(8, 10, 8, 8));
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Fires about every 16 ms on the event thread; coalescing merges queued ticks so a busy
        // thread does not replay a burst of `animate` calls.
        transition = new Timer(16, event -> animate());
        transition.setCoalesce(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                hovered = true;
                transition.start();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                // An exit event whose point still lies inside the bounds is ignored, so the hover
                // state clears only once the pointer is really outside.
                if (contains(event.getPoint())) {
                    return;
                }
                hovered = false;
                transition.start();
            }
        });
    }

    boolean selectedState() {
        return selected;
    }

    private void animate() {
        // A disabled button always eases back to 0. Each tick closes 30% of the remaining gap, so
        // from 0 the values run .30, .51, .66 and so on; the gap falls below .015 after 12 ticks,
        // about 190 ms.
        float target = hovered && isEnabled() ? 1f : 0f;
        hoverProgress += (target - hoverProgress) * .30f;
        if (Math.abs(target - hoverProgress) < .015f) {
            hoverProgress = target;
            transition.stop();
        }
        repaint();
    }

    @Override
    public void removeNotify() {
        // Stopping the timer keeps a detached button from repainting, and resetting the hover
        // fields makes a re-added button start unhovered.
        transition.stop();
        hovered = false;
        hoverProgress = 0f;
        super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Painting on a copy keeps the antialiasing hint out of the graphics that
        // `super.paintComponent` uses afterwards.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        RoundRectangle2D body = new RoundRectangle2D.Double(2, 1, Math.max(1, w - 4), Math.max(1, h - 2), 9, 9);
        if (selected) {
            g.setPaint(new GradientPaint(0, 0, new Color(91, 42, 139, 220), w, 0, new Color(37, 24, 62, 210)));
            g.fill(body);
            g.setColor(new Color(PimmTheme.ARCANE_ACCENT.getRed(), PimmTheme.ARCANE_ACCENT.getGreen(),
                    PimmTheme.ARCANE_ACCENT.getBlue(), 145));
            g.setStroke(new BasicStroke(1f));
            g.draw(body);
            g.setColor(PimmTheme.ARCANE_ACCENT);
            // Accent bar is 3 px wide on the left edge, inset 8 px top and bottom, and at least 4
            // px tall.
            g.fillRoundRect(2, 8, 3, Math.max(4, h - 16), 3, 3);
        } else if (hoverProgress > .01f) {
            // Fill alpha runs from 36 to 161 and outline alpha from 25 to 90 as progress goes 0 to
            // 1; at .5 the fill alpha is 99.
            g.setColor(new Color(27, 35, 51, Math.round(36 + hoverProgress * 125)));
            g.fill(body);
            g.setColor(new Color(83, 103, 125, Math.round(25 + hoverProgress * 65)));
            g.draw(body);
        }
        g.dispose();
        // Runs after the background because content-area filling is off, so only text and icon
        // come from the superclass.
        super.paintComponent(graphics);
    }
}
