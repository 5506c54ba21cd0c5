/*
 * Builds a Swing panel that walks the user through a six-step update: an offer with postpone and
 * accept buttons, then download, apply and later stages, ending at done. Every visible change goes
 * through phase, which always runs on the event dispatch thread. It clamps the step, then updates
 * the artwork, title, details text, progress bar and step chips together. offer adds the two
 * buttons, and any later phase above 1 removes them. progress maps a free-text stage name onto
 * step 2 or 3.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class UpdateExperiencePanel extends JPanel {
    /**
     * Colours taken from the theme once: INK is the text colour on the gold accept button, and
     * PURPLE marks the active step chip.
     */
    private static final Color INK = PimmTheme.BACKGROUND_PRIMARY, GOLD = PimmTheme.INDUSTRIAL_ACCENT,
            PURPLE = PimmTheme.ARCANE_ACCENT;
    private final UpdateArtwork artwork = new UpdateArtwork();
    private final JLabel title = new JLabel();
    private final JTextArea details = new JTextArea();
    /**
     * One chip per step, filled in the constructor; index i shows step i + 1, so the array length
     * must match CAPTIONS.
     */
    private final JLabel[] steps = new JLabel[6];
    /**
     * Values run from 0 to 1000, so a fraction in [0, 1] keeps tenth-of-a-percent resolution.
     */
    private final JProgressBar progress = new PimmEnergyProgress(0, 1000);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    private static final String[] CAPTIONS = {"ДОСТУПНО", "СКАЧИВАНИЕ", "ПРИМЕНЕНИЕ", "УСТАНОВКА",
            "НАСТРОЙКА", "ГОТОВО"};
    /**
     * Holds 0 until the constructor's phase(1, ...) call has run; when the panel is built off the
     * dispatch thread, that call is deferred.
     */
    private int phase;

    UpdateExperiencePanel() {
        super(new BorderLayout(0, 12));
        setBackground(PimmTheme.BACKGROUND_SECONDARY);
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        PimmSurface hero = new PimmSurface(PimmSurface.Level.ELEVATED, PimmTheme.ARCANE_ACCENT);
        hero.setLayout(new BorderLayout(18, 0));
        hero.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 24));
        hero.setPreferredSize(new Dimension(640, 208));
        artwork.setPreferredSize(new Dimension(178, 168));
        hero.add(artwork, BorderLayout.WEST);
        JPanel copy = new JPanel();
        copy.setOpaque(false);
        copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
        title.setForeground(Color.WHITE);
        title.setFont(new Font("Segoe UI", Font.BOLD, 20));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        copy.add(title);
        copy.add(Box.createVerticalStrut(8));
        details.setEditable(false);
        details.setFocusable(false);
        details.setOpaque(false);
        details.setLineWrap(true);
        details.setWrapStyleWord(true);
        details.setForeground(new Color(213, 221, 241));
        details.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        details.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        details.setAlignmentX(Component.LEFT_ALIGNMENT);
        copy.add(details);
        copy.add(Box.createVerticalGlue());
        progress.setStringPainted(false);
        progress.setBorderPainted(false);
        progress.setFont(new Font("Segoe UI", Font.BOLD, 10));
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        copy.add(progress);
        hero.add(copy, BorderLayout.CENTER);
        add(hero, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(10, 0));
        footer.setOpaque(false);
        JPanel stepBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        stepBar.setOpaque(false);
        for (int index = 0; index < steps.length; index++) {
            // The label shows a number and a short caption, while the tooltip keeps the full
            // CAPTIONS text.
            steps[index] = new JLabel((index + 1) + " " + shortCaption(index));
            steps[index].setToolTipText(CAPTIONS[index]);
            steps[index].setFont(new Font("Segoe UI", Font.BOLD, 8));
            steps[index].setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            steps[index].setOpaque(true);
            stepBar.add(steps[index]);
        }
        footer.add(stepBar, BorderLayout.CENTER);
        actions.setOpaque(false);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        // Sets the idle look with an empty description and an empty bar, so the chips are coloured
        // before the first offer.
        phase(1, "Готово новое обновление PIMM", "", 0);
    }

    /**
     * The install and later callbacks run on the dispatch thread from button clicks; they are
     * called fresh each time, and earlier buttons are dropped by removeAll.
     */
    void offer(String version, String changelog, Runnable install, Runnable later) {
        String text = "Доступна версия " + version + ".";
        // A null or blank changelog leaves only the version line; otherwise it follows a blank
        // line with outer whitespace trimmed.
        if (changelog != null && !changelog.isBlank()) {
            text += "\n\n" + changelog.trim();
        }
        // Stays at phase 1 so phase does not clear the buttons added just below, and 0.03 leaves a
        // sliver of fill showing.
        phase(1, "Обновление PIMM " + version, text, 0.03);
        actions.removeAll();
        JButton postpone = button("ПОЗЖЕ", new Color(9, 29, 51), Color.WHITE, 120);
        JButton accept = button("СКАЧАТЬ И ОБНОВИТЬ", GOLD, INK, 210);
        postpone.addActionListener(event -> later.run());
        accept.addActionListener(event -> install.run());
        actions.add(postpone);
        actions.add(accept);
        // The buttons are swapped after the panel is realised, so the layout must be recomputed
        // and repainted for them to appear.
        actions.revalidate();
        actions.repaint();
    }

    void progress(String stage, double value) {
        // Lower-cases with Locale.ROOT so the substring checks do not depend on the default
        // locale; a null stage becomes empty and lands on step 2.
        String normalized = stage == null ? "" : stage.toLowerCase(Locale.ROOT);
        // Preparing or unpacking stages belong to the apply phase; anything else counts as downloading.
        int target = normalized.contains("подготов") || normalized.contains("распаков") ? 3 : 2;
        phase(target, target == 2 ? "Скачиваем обновление" : "Применяем изменения", stage, value);
    }

    /**
     * Out-of-range targets are clamped, so 0 shows step 1 and 9 shows step 6; value is clamped to
     * [0, 1] the same way.
     */
    void phase(int target, String heading, String description, double value) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Calls from other threads re-post themselves with the same arguments and return at
            // once, so Swing state is only touched on the dispatch thread.
            SwingUtilities.invokeLater(() -> phase(target, heading, description, value));
            return;
        }
        phase = Math.max(1, Math.min(6, target));
        artwork.phase(phase);
        title.setText(heading == null ? "Обновление PIMM" : heading);
        details.setText(description == null ? "" : description);
        // Moves the caret back to the start so a long changelog always opens scrolled to its first
        // line.
        details.setCaretPosition(0);
        // Example: value 0.456 gives 456, and the stored string for step 2 then ends in 45%,
        // because amount / 10 uses integer division.
        int amount = (int) Math.round(Math.max(0, Math.min(1, value)) * 1000);
        progress.setValue(amount);
        // The bar does not paint this string, since setStringPainted(false) is set; progressText()
        // still returns it.
        progress.setString(phase == 1 ? "ОБНОВЛЕНИЕ ДОСТУПНО" : phase == 6 ? "ГОТОВО • 100%" :
                CAPTIONS[phase - 1] + " • " + (amount / 10) + "%");
        progress.setVisible(true);
        // Leaving phase 1 drops the offer buttons, so they cannot be clicked during or after
        // installation.
        if (phase != 1) actions.removeAll();
        for (int index = 0; index < steps.length; index++) {
            // Chips before the current step are coloured as done, the current one gets PURPLE, and
            // later ones stay dark with muted text.
            boolean active = index + 1 == phase;
            boolean done = index + 1 < phase;
            steps[index].setBackground(active ? PURPLE : done ? new Color(29, 119, 86) : new Color(12, 25, 39));
            steps[index].setForeground(active || done ? Color.WHITE : PimmTheme.TEXT_MUTED);
        }
        revalidate();
        repaint();
    }

    int phase() { return phase; }
    boolean progressVisible() { return progress.isVisible(); }
    String progressText() { return progress.getString(); }

    /**
     * Only indices 1 to 4 get abbreviations; 0 and 5 fall through to the full caption.
     */
    private static String shortCaption(int index) {
        return switch (index) {
            case 1 -> "СКАЧ."; case 2 -> "ПРИМЕН."; case 3 -> "УСТАН."; case 4 -> "НАСТР."; default -> CAPTIONS[index];
        };
    }

    private static JButton button(String text, Color background, Color foreground, int width) {
        // The hover shade is derived with brighter(); only a button whose background equals GOLD
        // gets the light gold edge, and all others use the subtle border.
        JButton button = new PimmButton(text, background, background.brighter(), foreground,
                background.equals(GOLD) ? new Color(255, 220, 135) : PimmTheme.BORDER_SUBTLE);
        button.setFont(new Font("Segoe UI", Font.BOLD, 12));
        button.setPreferredSize(new Dimension(width, 39));
        return button;
    }

    /**
     * Draws a square gradient tile whose white glyph depends on the step, plus a two-digit step
     * badge in the corner.
     */
    private static final class UpdateArtwork extends JPanel {
        /**
         * Starts at 1 so the tile draws sensibly before the outer panel sets its first phase.
         */
        private int phase = 1;

        UpdateArtwork() {
            setOpaque(false);
        }

        void phase(int value) {
            phase = value;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the context, so the antialiasing and stroke changes are dropped
            // by dispose and do not leak to other components.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Keeps an 8-pixel margin on each side; at the preferred 178 by 168 size this gives a
            // 152 square at x 13, y 8.
            int size = Math.min(getWidth(), getHeight()) - 16;
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            g.setPaint(new GradientPaint(x, y, new Color(87, 36, 170), x + size, y + size, new Color(8, 187, 230)));
            g.fill(new RoundRectangle2D.Double(x, y, size, size, 42, 42));
            g.setColor(new Color(255, 255, 255, 35));
            g.setStroke(new BasicStroke(9));
            // A faint, nearly closed ring sits 22 pixels inside the tile edge behind every glyph.
            g.draw(new Arc2D.Double(x + 22, y + 22, size - 44, size - 44, 25, 285, Arc2D.OPEN));
            g.setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Color.WHITE);
            int cx = x + size / 2, cy = y + size / 2;
            if (phase == 1) {
                g.draw(new Arc2D.Double(cx - 25, cy - 31, 50, 48, 0, 180, Arc2D.OPEN));
                g.drawLine(cx - 25, cy - 7, cx - 34, cy + 27);
                g.drawLine(cx + 25, cy - 7, cx + 34, cy + 27);
                g.drawLine(cx - 34, cy + 27, cx + 34, cy + 27);
                g.fillOval(cx - 6, cy + 37, 12, 12);
            } else if (phase == 2) {
                g.drawLine(cx, cy - 42, cx, cy + 18);
                g.drawLine(cx, cy + 18, cx - 24, cy - 4);
                g.drawLine(cx, cy + 18, cx + 24, cy - 4);
                g.drawLine(cx - 38, cy + 40, cx + 38, cy + 40);
            } else if (phase == 6) {
                g.drawLine(cx - 36, cy, cx - 8, cy + 28);
                g.drawLine(cx - 8, cy + 28, cx + 42, cy - 33);
            } else {
                Path2D box = new Path2D.Double();
                box.moveTo(cx - 43, cy - 18);
                box.lineTo(cx, cy - 43);
                box.lineTo(cx + 43, cy - 18);
                box.lineTo(cx + 43, cy + 34);
                box.lineTo(cx, cy + 54);
                box.lineTo(cx - 43, cy + 34);
                box.closePath();
                g.draw(box);
                g.drawLine(cx, cy - 43, cx, cy + 54);
                if (phase == 3 || phase == 5) {
                    g.draw(new Arc2D.Double(cx - 20, cy - 10, 40, 40, 35, 285, Arc2D.OPEN));
                }
            }
            g.setFont(new Font("Segoe UI", Font.BOLD, 13));
            // Prefixes a zero, so step 3 shows as 03; the value is at most 6 here, so the badge
            // stays two characters.
            g.drawString("0" + phase, x + size - 32, y + 24);
            g.dispose();
        }
    }
}
