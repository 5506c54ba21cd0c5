/*
 * Shows a quote in a translucent speech bubble, with an optional name, mood and icon line above
 * it. present() sets the text and a target opacity of 1, and a one-shot 30-second timer later sets
 * the target back to 0. A repeating 24 ms timer moves alpha toward the target and repaints, so
 * showing and hiding both fade. Hovering raises the target again, and leaving restarts the hide
 * countdown. paintComponent draws the body and tail, paintChildren draws the labels, and both use
 * the same alpha; tailTarget() points the tail at a spot inside the panel.
 */
package pimm.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** Compact branded speech bubble with independent fade animation. */
final class QuoteBubblePanel extends JPanel {
    enum Style { DEFAULT, MAGIC, INDUSTRIAL, SUCCESS, ERROR }

    private final JLabel text = new JLabel("", SwingConstants.CENTER);
    private final JLabel identity = new JLabel("", SwingConstants.LEFT);
    private String quote = "", characterName = "", emotion = "";
    private Style style = Style.DEFAULT;
    /**
     * alpha is the opacity painted right now; targetAlpha is where the animation is heading, and
     * both stay in 0..1.
     */
    private float alpha, targetAlpha;
    private final Timer hideTimer;
    private final Timer animation;
    private boolean motionEnabled = true;
    /**
     * A target of (0, 0) counts as unset, and tail() then uses a default point below the bubble.
     */
    private int tailTargetX, tailTargetY;

    QuoteBubblePanel() {
        setOpaque(false);
        setLayout(null);
        text.setForeground(PimmTheme.TEXT_PRIMARY);
        text.setFont(PimmTheme.BODY_MEDIUM.deriveFont(14f));
        text.setHorizontalAlignment(SwingConstants.CENTER);
        text.setVerticalAlignment(SwingConstants.CENTER);
        add(text);
        identity.setForeground(PimmTheme.ENERGY_ACCENT);
        identity.setFont(PimmTheme.BADGE);
        identity.setVisible(false);
        add(identity);
        // The step is 22% of the remaining gap, for example 0, then 0.22, then about 0.39. Once
        // the gap drops under 0.02 alpha snaps to the target, so the fade ends exactly instead of
        // creeping toward it forever.
        animation = new Timer(24, event -> {
            float difference = targetAlpha - alpha;
            if (Math.abs(difference) < .02f) alpha = targetAlpha;
            else alpha += difference * .22f;
            repaint();
        });
        animation.start();
        hideTimer = new Timer(30_000, event -> hideQuote());
        hideTimer.setRepeats(false);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) { targetAlpha = 1f; }
            @Override public void mouseExited(MouseEvent event) { hideTimer.restart(); }
        });
        // Runs only after both timers exist, because present() restarts hideTimer.
        quote("Добро пожаловать в PIMM!");
    }

    void quote(String value) { present(value, "", null, "", Style.DEFAULT); }

    void present(String value, String name, Icon icon, String mood, Style visualStyle) {
        // A null or blank quote falls back to the welcome text, so the bubble is never empty.
        String safe = value == null || value.isBlank() ? "Добро пожаловать в PIMM!" : value.trim();
        quote = safe;
        characterName = name == null ? "" : name.trim();
        emotion = mood == null ? "" : mood.trim();
        style = visualStyle == null ? Style.DEFAULT : visualStyle;
        identity.setText(characterName.isBlank()
                ? "" : characterName + (emotion.isBlank() ? "" : "  •  " + emotion));
        identity.setIcon(icon);
        // The identity row is shown when any one of name, icon or mood is present. The mood
        // appears only together with a name, because the label text stays empty without a name.
        identity.setVisible(!characterName.isBlank() || icon != null || !emotion.isBlank());
        updateText();
        text.setToolTipText(safe);
        // Longer quotes get a smaller font so they fit the capped bubble height; for example, 120
        // characters is over 100 but not over 150, so the size is 11.
        int size = safe.length() > 150 ? 10
                : safe.length() > 100 ? 11 : safe.length() > 65 ? 12 : 14;
        text.setFont(new Font("Segoe UI", Font.BOLD, size));
        targetAlpha = 1f;
        // As in hideQuote, a stopped animation would never move alpha, so it is set directly.
        if (!motionEnabled) alpha = 1f;
        hideTimer.restart();
    }

    /**
     * Estimates the bubble size from the quote length. For example, with 40 characters and a
     * maximum of 400, the width is min(400, max(210, 150+80)) = 230, which gives (230-50)/7 = 25
     * characters per line and 2 lines. The height is then max(112, 76+34) = 112, capped at 190.
     */
    Dimension preferredContentSize(int maximumWidth) {
        int max = Math.max(180, maximumWidth);
        int width = Math.min(max, Math.max(210, 150 + Math.min(140, quote.length() * 2)));
        int charactersPerLine = Math.max(18, (width - 50) / 7);
        int lines = Math.max(1, (quote.length() + charactersPerLine - 1) / charactersPerLine);
        int identityHeight = identity.isVisible() ? 22 : 0;
        int height = Math.min(190, Math.max(112, 76 + lines * 17 + identityHeight));
        return new Dimension(width, height);
    }

    void motionEnabled(boolean value) {
        motionEnabled = value;
        // The animation starts only while the panel is displayable, and addNotify starts it later
        // otherwise. With motion off, alpha jumps straight to the target.
        if (value && isDisplayable()) animation.start();
        else {
            animation.stop();
            alpha = targetAlpha;
            repaint();
        }
    }

    void tailTarget(int x, int y) {
        tailTargetX = x;
        tailTargetY = y;
        repaint();
    }

    void hideQuote() {
        hideTimer.stop();
        targetAlpha = 0f;
        // With the animation stopped, nothing would move alpha toward 0, so it is set directly.
        if (!motionEnabled) alpha = 0f;
        repaint();
    }

    @Override public void addNotify() {
        super.addNotify();
        if (motionEnabled) animation.start();
    }

    /**
     * Stops both timers when the panel leaves its hierarchy so they no longer fire repaints;
     * addNotify restarts only the animation.
     */
    @Override public void removeNotify() {
        animation.stop();
        hideTimer.stop();
        super.removeNotify();
    }

    @Override public void doLayout() {
        // The bottom 42 px are kept for the tail, with at least 55 px for the bubble;
        // paintComponent uses the same formula so the labels and the drawn body line up.
        int bubbleHeight = Math.max(55, getHeight() - 42);
        int identityHeight = identity.isVisible() ? 24 : 0;
        identity.setBounds(25, 10, Math.max(1, getWidth() - 50), identityHeight);
        text.setBounds(25, 10 + identityHeight, Math.max(1, getWidth() - 50),
                Math.max(1, bubbleHeight - 18 - identityHeight));
        // The wrap width depends on the label's new bounds, so the HTML is rebuilt after every
        // layout.
        updateText();
    }

    private void updateText() {
        // The label has width 0 before the first layout, so the width falls back to 80 px. It is
        // given in pt, which Swing's HTML draws as one pixel (a px is drawn 1.3 pixels wide).
        int width = Math.max(80, text.getWidth() - 12);
        text.setText("<html><div style='text-align:center;width:"
                + width + "pt'>" + html(quote) + "</div></html>");
    }

    @Override protected void paintComponent(Graphics graphics) {
        // Works on a copy so that the alpha composite and antialiasing do not leak into the
        // original graphics passed to super.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setComposite(AlphaComposite.SrcOver.derive(alpha));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int bubbleHeight = Math.max(55, getHeight() - 42);
        RoundRectangle2D body = new RoundRectangle2D.Double(8, 5,
                getWidth() - 16, bubbleHeight - 8, 14, 14);
        Path2D tail = tail(bubbleHeight);
        Palette palette = palette(style);
        // Body and tail are filled in one color so they read as one shape, then outlined in 2 px,
        // then given a 1 px inner ring inset by 3 px.
        g.setColor(palette.start());
        g.fill(body);
        g.fill(tail);
        g.setStroke(new BasicStroke(2f));
        g.setColor(palette.outer());
        g.draw(body);
        g.draw(tail);
        g.setStroke(new BasicStroke(1f));
        g.setColor(palette.inner());
        g.draw(new RoundRectangle2D.Double(11, 8,
                getWidth() - 22, bubbleHeight - 14, 10, 10));
        g.dispose();
        super.paintComponent(graphics);
    }

    @Override protected void paintChildren(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        // Labels are drawn with the bubble's alpha so that they fade together with it.
        g.setComposite(AlphaComposite.SrcOver.derive(alpha));
        super.paintChildren(g);
        g.dispose();
    }

    private Path2D tail(int bubbleHeight) {
        Path2D result = new Path2D.Double();
        // With no target set, the tail points 5 px above the panel bottom at x = 28. That point is
        // below the bubble, so the first branch is taken.
        int targetX = tailTargetX == 0 && tailTargetY == 0 ? 28 : tailTargetX;
        int targetY = tailTargetX == 0 && tailTargetY == 0 ? getHeight() - 5 : tailTargetY;
        int closestX = Math.max(24, Math.min(getWidth() - 24, targetX));
        // A target below the bubble gets a tail whose 44 px wide base sits on the bottom edge,
        // centred at the target x kept at least 24 px from the sides. Otherwise the base sits on
        // the left or right edge, whichever is nearer the target.
        if (targetY >= bubbleHeight - 3) {
            result.moveTo(Math.max(18, closestX - 22), bubbleHeight - 3);
            result.lineTo(targetX, targetY);
            result.lineTo(Math.min(getWidth() - 18, closestX + 22), bubbleHeight - 3);
        } else if (targetX < getWidth() / 2) {
            // Keeps the 36 px side base inside the bubble's vertical range.
            int y = Math.max(28, Math.min(bubbleHeight - 26, targetY));
            result.moveTo(9, y - 18);
            result.lineTo(targetX, targetY);
            result.lineTo(9, y + 18);
        } else {
            int y = Math.max(28, Math.min(bubbleHeight - 26, targetY));
            result.moveTo(getWidth() - 9, y - 18);
            result.lineTo(targetX, targetY);
            result.lineTo(getWidth() - 9, y + 18);
        }
        result.closePath();
        return result;
    }

    private static String html(String value) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Palette palette(Style style) {
        // Each style gets a near-opaque fill plus semi-transparent outer and inner outline colors.
        return switch (style) {
            case DEFAULT -> new Palette(new Color(10, 19, 31, 247), PimmTheme.SURFACE_PRIMARY,
                    new Color(112, 72, 178, 205), new Color(64, 188, 211, 115));
            case MAGIC -> new Palette(new Color(18, 15, 35, 247), PimmTheme.SURFACE_PRIMARY,
                    new Color(146, 92, 222, 205), new Color(91, 206, 225, 115));
            case INDUSTRIAL -> new Palette(new Color(28, 24, 25, 247), PimmTheme.SURFACE_PRIMARY,
                    new Color(190, 132, 51, 210), new Color(218, 168, 86, 115));
            case SUCCESS -> new Palette(new Color(13, 31, 30, 247), PimmTheme.SURFACE_PRIMARY,
                    new Color(54, 181, 125, 205), new Color(110, 219, 169, 110));
            case ERROR -> new Palette(new Color(35, 17, 27, 247), PimmTheme.SURFACE_PRIMARY,
                    new Color(211, 67, 91, 210), new Color(244, 111, 128, 110));
        };
    }

    private record Palette(Color start, Color end, Color outer, Color inner) { }
}
