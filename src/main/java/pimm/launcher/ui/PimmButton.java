/*
 * A flat button whose clipped-corner body fades between its fill and hover colors. Mouse enter and
 * exit set the hover target and start a Swing timer; each tick moves hoverProgress toward that
 * target and stops the timer once it arrives. paintComponent reads hoverProgress and pulse to
 * paint the body, the outline, an optional inner glow, the focus ring and a centered icon plus
 * label. Subclasses can read the progress and can turn off the default label while keeping the
 * body.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

class PimmButton extends JButton {
    protected final Color fill;
    protected final Color hover;
    protected final Color outline;
    /**
     * Ticks every 16 ms on the event thread and runs only while hoverProgress is still moving
     * toward its target.
     */
    private final Timer hoverTimer;
    private boolean hovered;
    /**
     * Ranges from 0, which paints the plain fill color, to 1, which paints the full hover color.
     */
    private float hoverProgress;
    /**
     * The nanoTime of the previous tick; 0 means no tick yet, so the next tick assumes 16 ms.
     */
    private long lastHoverFrame;
    /**
     * Kept in 0–1 by pulse(); only values above 0.01 draw the inner glow.
     */
    protected float pulse;

    PimmButton(String text, Color fill, Color hover, Color foreground, Color outline) {
        super(text);
        this.fill = fill;
        this.hover = hover;
        this.outline = outline;
        setForeground(foreground);
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setMargin(new Insets(9, 15, 9, 15));
        hoverTimer = new Timer(16, event -> animateHover());
        // Queued ticks are merged, so a busy event thread does not replay a backlog of frames.
        hoverTimer.setCoalesce(true);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) { beginHover(true); }
            @Override public void mouseExited(MouseEvent event) {
                // An exit event whose point still lies inside the button is ignored, so the hover
                // target stays on.
                if (PimmButton.this.contains(event.getPoint())) return;
                beginHover(false);
            }
        });
    }

    private void beginHover(boolean value) {
        // Restarting here would reset lastHoverFrame for no reason; if the timer is stopped, it
        // restarts even for the same value, then stops after one tick.
        if (hovered == value && hoverTimer.isRunning()) return;
        hovered = value;
        lastHoverFrame = System.nanoTime();
        hoverTimer.start();
    }

    private void animateHover() {
        // A disabled button fades back to 0 even while the pointer is over it.
        float target = hovered && isEnabled() ? 1f : 0f;
        long now = System.nanoTime();
        // Elapsed time is clamped to 1–50 ms so a stalled timer cannot jump the fade; at 5.8 per
        // second a full fade takes about 0.17 s, and a 16 ms tick moves 0.0928.
        float seconds = lastHoverFrame == 0L ? 0.016f
                : Math.max(0.001f, Math.min(0.05f, (now - lastHoverFrame) / 1_000_000_000f));
        lastHoverFrame = now;
        float step = seconds * 5.8f;
        // Clamping to the target stops overshoot, so the exact equality on the next line can stop
        // the timer.
        hoverProgress = target > hoverProgress ? Math.min(target, hoverProgress + step)
                : Math.max(target, hoverProgress - step);
        if (hoverProgress == target) hoverTimer.stop();
        repaint();
    }

    @Override public void removeNotify() {
        // The reset means a re-added button starts unhovered, and the timer stops repainting a
        // component that is no longer displayed.
        hoverTimer.stop(); hovered = false; hoverProgress = 0f; lastHoverFrame = 0L;
        super.removeNotify();
    }

    protected float hoverProgress() { return hoverProgress; }
    /**
     * Subclasses return false to draw their own label while this class still paints the body.
     */
    protected boolean drawsDefaultLabel() { return true; }
    boolean hoverAnimationRunning() { return hoverTimer.isRunning(); }
    boolean hoverTargeted() { return hovered; }

    void pulse(float value) {
        pulse = Math.max(0f, Math.min(1f, value));
        repaint();
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D copy = (Graphics2D) graphics.create();
        copy.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Priority: disabled gray, then a darker hover color while pressed, otherwise the hover
        // blend.
        Color color = !isEnabled() ? new Color(50, 59, 70)
                : getModel().isPressed() ? hover.darker() : blend(fill, hover, hoverProgress);
        Path2D body = body(getWidth(), getHeight(), 7);
        // Fonts of size 18 or more get a top-to-bottom gradient instead of a flat fill.
        boolean hero = getFont() != null && getFont().getSize() >= 18;
        if (hero && isEnabled())
            copy.setPaint(new GradientPaint(0, 0, color.brighter(), 0, getHeight(), color.darker()));
        else copy.setColor(color);
        copy.fill(body);
        copy.setColor(isEnabled() ? outline : new Color(104, 108, 122));
        copy.draw(body);
        if (isEnabled() && pulse > 0.01f) {
            // As pulse goes from 0 to 1, alpha goes from 35 to 125, stroke from 1.2 to 3.0 and
            // inset from 2 to 4; for example, pulse 0.5 gives alpha 80, stroke 2.1 and inset 3.
            copy.setColor(new Color(180, 94, 255, Math.round(35 + pulse * 90)));
            copy.setStroke(new BasicStroke(1.2f + pulse * 1.8f));
            int inset = Math.round(2 + pulse * 2);
            copy.draw(body(Math.max(1, getWidth() - inset * 2),
                    Math.max(1, getHeight() - inset * 2), 5, inset));
        }
        if (isFocusOwner() && isEnabled()) {
            copy.setColor(PimmTheme.ENERGY_ACCENT);
            copy.setStroke(new BasicStroke(1.4f));
            copy.draw(body(Math.max(1, getWidth() - 5), Math.max(1, getHeight() - 5), 5, 2));
        }
        String text = getText();
        if (drawsDefaultLabel() && text != null && !text.isBlank()) {
            copy.setFont(getFont());
            copy.setColor(isEnabled() ? getForeground() : new Color(185, 188, 198));
            FontMetrics metrics = copy.getFontMetrics();
            Icon icon = getIcon();
            int iconWidth = icon == null ? 0 : icon.getIconWidth();
            int gap = icon == null ? 0 : Math.max(6, getIconTextGap());
            // The icon, the gap and the text are placed as one block; the gap is at least 6
            // whenever an icon is present.
            int contentWidth = iconWidth + gap + metrics.stringWidth(text);
            int x = switch (getHorizontalAlignment()) {
                case SwingConstants.LEFT, SwingConstants.LEADING -> getInsets().left;
                // For example, width 200, right inset 15 and content 80 give x = 105.
                case SwingConstants.RIGHT, SwingConstants.TRAILING -> getWidth() - getInsets().right - contentWidth;
                default -> (getWidth() - contentWidth) / 2;
            };
            // Centers the font's line box vertically, then adds the ascent to get the baseline.
            int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
            if (getModel().isPressed()) { x++; y++; }
            // Keeps at least 5 px on the left when the content is wider than the button.
            x = Math.max(5, x);
            if (icon != null) {
                icon.paintIcon(this, copy, x, (getHeight() - icon.getIconHeight()) / 2);
                x += iconWidth + gap;
            }
            copy.drawString(text, x, y);
        }
        copy.dispose();
    }

    private static Path2D body(int width, int height, int cut) { return body(width, height, cut, 0); }
    /**
     * Outline spans width-1 by height-1 from (offset, offset) and cuts the top-right and
     * bottom-left corners; the cut is capped at a third of the shorter side, so 30×12 with cut 7
     * gives 11/3 = 3.
     */
    private static Path2D body(int width, int height, int cut, int offset) {
        int left = offset, top = offset;
        int right = offset + Math.max(1, width - 1), bottom = offset + Math.max(1, height - 1);
        int safe = Math.min(cut, Math.max(0, Math.min(right - left, bottom - top) / 3));
        Path2D path = new Path2D.Double();
        path.moveTo(left, top); path.lineTo(right - safe, top); path.lineTo(right, top + safe);
        path.lineTo(right, bottom); path.lineTo(left + safe, bottom); path.lineTo(left, bottom - safe);
        path.closePath(); return path;
    }

    /**
     * Linear interpolation per channel, alpha included, with amount clamped to 0–1; red 10 to 30
     * at 0.5 gives 20.
     */
    protected static Color blend(Color from, Color to, float amount) {
        float value = Math.max(0f, Math.min(1f, amount));
        return new Color(
                Math.round(from.getRed() + (to.getRed() - from.getRed()) * value),
                Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * value),
                Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * value),
                Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * value));
    }
}
