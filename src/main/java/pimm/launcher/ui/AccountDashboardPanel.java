/*
 * Builds the account dashboard for one Profile: an identity header with avatar and approval state,
 * a skin preview with model toggles and upload/delete buttons, profile-management buttons, staff
 * buttons gated by permission strings, and three status cards. Every action button is made through
 * button(), which records it in actionButtons and forwards clicks to the Actions callback. With a
 * null layout, layoutDashboard computes every card's bounds. getPreferredSize calls it only to
 * measure, and doLayout calls it to apply the bounds. At 840 px wide or more the layout is two
 * columns; below that it is one column. skinModel holds the chosen model and is mirrored into the
 * preview when a toggle is clicked.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicToggleButtonUI;

import pimm.launcher.api.Profile;

/** Skin studio and account operations. */
final class AccountDashboardPanel extends JPanel {
    /**
     * Identifies which button fired; button() also sets the constant's name as the button's
     * component name.
     */
    enum Action { UPLOAD_SKIN, DELETE_SKIN, UPLOAD_CAPE, DELETE_CAPE, QUESTS, WARDROBE, SUPPORT,
        CHANGE_PASSWORD, REPORTS, ACCOUNTS, QUOTES, ANIMATION_SKINS, LOGOUT, WEBSITE, DISCORD }

    /**
     * The clicked button is passed along with its action, so the callback can act on that
     * component.
     */
    interface Actions { void run(Action action, JButton source); }

    private final Profile profile;
    private final Actions actions;
    private final SkinPreviewPanel preview = new SkinPreviewPanel();
    private final WebsiteAvatar avatar;
    /**
     * The seven cards are added to this panel in declaration order and are positioned only by
     * layoutDashboard.
     */
    private final JPanel identity, character, management, admin, access, session, help;
    /**
     * Every button created through button(), in creation order, including staff buttons and the
     * cape buttons when capes are enabled.
     */
    private final List<JButton> actionButtons = new ArrayList<>();
    /**
     * Starts from the profile's value and changes only when a model toggle is clicked.
     */
    private String skinModel;

    AccountDashboardPanel(Profile profile, Actions actions) {
        this(profile, true, actions);
    }

    /**
     * skinModel must be set before character() runs, because the toggles and preview read it
     * there. avatar must exist before identity() adds it. With capesEnabled false, the cape upload
     * and delete buttons are never created.
     */
    AccountDashboardPanel(Profile profile, boolean capesEnabled, Actions actions) {
        this.profile = profile;
        this.actions = actions;
        skinModel = profile.skinModel();
        setLayout(null);
        setOpaque(true);
        setBackground(PimmTheme.BACKGROUND_SECONDARY);
        avatar = new WebsiteAvatar(profile.username());
        identity = identity();
        character = character(capesEnabled);
        management = card("УПРАВЛЕНИЕ ПРОФИЛЕМ", PimmTheme.ARCANE_ACCENT,
                grid(button(Action.QUESTS, "КВЕСТЫ И ПАРТИЯ", PimmLineIcon.Kind.MANUAL),
                        button(Action.WARDROBE, "ГАРДЕРОБ", PimmLineIcon.Kind.ACCOUNT),
                        button(Action.CHANGE_PASSWORD, "СМЕНИТЬ ПАРОЛЬ", PimmLineIcon.Kind.ACCOUNT)));
        // Each permission adds its buttons independently, so the admin grid holds zero to four
        // buttons.
        List<JButton> staff = new ArrayList<>();
        if (profile.can("bugs.manage"))
            staff.add(button(Action.REPORTS, "БАГ-РЕПОРТЫ\nИГРОКОВ", PimmLineIcon.Kind.MODS));
        if (profile.can("users.read"))
            staff.add(button(Action.ACCOUNTS, "ЗАЯВКИ\nИ РОЛИ", PimmLineIcon.Kind.ACCOUNT));
        if (profile.can("content.edit")) {
            staff.add(button(Action.QUOTES, "РЕДАКТОР ЦИТАТ", PimmLineIcon.Kind.NEWS));
            staff.add(button(Action.ANIMATION_SKINS, "СКИНЫ\nАНИМАЦИЙ", PimmLineIcon.Kind.ACCOUNT));
        }
        // The admin card is always built, even with no buttons, but it stays hidden when empty;
        // layout reads admin.isVisible() to size the tools area.
        admin = card("АДМИНИСТРАЦИЯ", PimmTheme.INDUSTRIAL_ACCENT, grid(staff.toArray(JButton[]::new)));
        admin.setVisible(!staff.isEmpty());
        access = access();
        session = statusCard("СЕССИЯ ЛАУНЧЕРА", PimmTheme.ENERGY_ACCENT,
                button(Action.LOGOUT, "ВЫЙТИ ИЗ АККАУНТА", PimmLineIcon.Kind.ACCOUNT),
                label("●  АККАУНТ ПОДКЛЮЧЁН", PimmTheme.SUCCESS, 11),
                text("Вход сохраняется автоматически."));
        help = statusCard("СВЯЗЬ С PIMM", PimmTheme.ARCANE_ACCENT,
                grid(button(Action.SUPPORT, "ПОДДЕРЖКА", PimmLineIcon.Kind.SUPPORT),
                        button(Action.DISCORD, "DISCORD", PimmLineIcon.Kind.SUPPORT)),
                text("Обращения и общий канал Discord."));
        for (JPanel panel : List.of(identity, character, management, admin, access, session, help)) add(panel);
    }

    SkinPreviewPanel preview() { return preview; }
    String skinModel() { return skinModel; }
    /**
     * A null image makes the avatar fall back to drawing initials.
     */
    void avatar(BufferedImage image) { avatar.image = image; avatar.repaint(); }
    /**
     * Returns an unmodifiable copy, so callers cannot add or remove entries from the internal
     * list.
     */
    List<JButton> actionButtons() { return List.copyOf(actionButtons); }

    private JPanel identity() {
        PimmSurface surface = new PimmSurface(PimmSurface.Level.ELEVATED, PimmTheme.ENERGY_ACCENT).glass(0.08f);
        surface.setLayout(new BorderLayout(18, 0));
        surface.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        surface.add(avatar, BorderLayout.WEST);
        JPanel nameRow = panel(new BorderLayout(8, 0));
        nameRow.add(label(profile.username(), PimmTheme.TEXT_PRIMARY, 25), BorderLayout.CENTER);
        JLabel role = label(profile.role(), PimmTheme.roleAccent(profile.role()), 11);
        role.setToolTipText("Роль аккаунта на сервере PIMM");
        nameRow.add(role, BorderLayout.EAST);
        // An approved profile shows a success line; otherwise a warning line shows that approval
        // is pending.
        JPanel description = stack(nameRow, label(
                profile.gameApproved() ? "●  Доступ к игре одобрен" : "●  Ожидает одобрения администрации",
                profile.gameApproved() ? PimmTheme.SUCCESS : PimmTheme.WARNING, 12));
        surface.add(description, BorderLayout.CENTER);
        return surface;
    }

    private JPanel character(boolean capesEnabled) {
        preview.frame(false);
        // Puts the preview in slim mode only when the stored model is exactly "slim"; any other
        // value shows classic.
        preview.slim("slim".equals(skinModel));
        preview.setPreferredSize(new Dimension(180, 240));
        // The stage paints a diagonal gradient, two ellipses near the bottom as a floor, and the
        // preview's status text when no skin texture is loaded.
        JPanel stage = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setPaint(new GradientPaint(0f, 0f, new Color(16, 24, 38), getWidth(), getHeight(), new Color(20, 13, 35)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(new Color(156, 92, 255, 70));
                // Math.max(1, ...) keeps the oval width positive when the stage is narrower than
                // the insets.
                g.drawOval(12, getHeight() - 50, Math.max(1, getWidth() - 24), 25);
                g.drawOval(24, getHeight() - 44, Math.max(1, getWidth() - 48), 13);
                if (!preview.hasSkinTexture()) {
                    g.setFont(PimmTheme.CAPTION);
                    g.setColor(PimmTheme.TEXT_MUTED);
                    String hint = preview.textureStatus();
                    // Centres the hint horizontally, with its baseline at mid-height.
                    g.drawString(hint, (getWidth() - g.getFontMetrics().stringWidth(hint)) / 2, getHeight() / 2);
                }
                g.dispose();
            }
        };
        stage.setOpaque(true);
        stage.add(preview, BorderLayout.CENTER);
        JLabel rotate = label("ВРАЩАЙТЕ МЫШЬЮ", PimmTheme.TEXT_MUTED, 9);
        rotate.setHorizontalAlignment(SwingConstants.CENTER);
        rotate.setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 0));
        stage.add(rotate, BorderLayout.SOUTH);

        JPanel controls = stack(label("МОДЕЛЬ СКИНА", PimmTheme.TEXT_MUTED, 10));
        ButtonGroup models = new ButtonGroup();
        JPanel modelRow = panel(new GridLayout(1, 2, 6, 0));
        for (String model : List.of("classic", "slim")) {
            JToggleButton choice = new JToggleButton("classic".equals(model) ? "Classic (4 px)" : "Slim (3 px)");
            choice.setFont(PimmTheme.CAPTION);
            choice.setForeground(PimmTheme.TEXT_PRIMARY);
            choice.setBackground(PimmTheme.BACKGROUND_SECONDARY);
            choice.setFocusPainted(false);
            choice.setUI(new BasicToggleButtonUI());
            // Only the toggle matching skinModel starts selected; if the model is neither value,
            // none is selected.
            choice.setSelected(model.equals(skinModel));
            Runnable style = () -> choice.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(choice.isSelected() ? PimmTheme.ENERGY_ACCENT : PimmTheme.BORDER_SUBTLE),
                    BorderFactory.createEmptyBorder(9, 3, 9, 3)));
            // ButtonGroup deselects the other toggle, which fires its item listener too, so both
            // borders are restyled on every change.
            choice.addItemListener(event -> style.run());
            // Applies the initial border, because setSelected above ran before the listener was
            // attached.
            style.run();
            // ActionListener fires on clicks, not on setSelected, so skinModel changes only
            // through user selection.
            choice.addActionListener(event -> { skinModel = model; preview.slim("slim".equals(model)); });
            models.add(choice);
            modelRow.add(choice);
        }
        controls.add(modelRow);
        controls.add(button(Action.UPLOAD_SKIN, "ЗАГРУЗИТЬ СКИН", PimmLineIcon.Kind.ACCOUNT));
        if (capesEnabled) controls.add(button(Action.UPLOAD_CAPE, "ЗАГРУЗИТЬ ПЛАЩ", PimmLineIcon.Kind.ACCOUNT));
        controls.add(button(Action.DELETE_SKIN, "УДАЛИТЬ СКИН", PimmLineIcon.Kind.MODS));
        if (capesEnabled) controls.add(button(Action.DELETE_CAPE, "УДАЛИТЬ ПЛАЩ", PimmLineIcon.Kind.MODS));
        JPanel contents = panel(new BorderLayout(10, 0));
        // Fixes the width of the EAST column so the stage takes the rest of the card.
        controls.setPreferredSize(new Dimension(204, 270));
        contents.add(stage, BorderLayout.CENTER);
        contents.add(controls, BorderLayout.EAST);
        return card("ПЕРСОНАЖ", PimmTheme.ARCANE_ACCENT, contents);
    }

    private JPanel access() {
        Color accent = profile.gameApproved() ? PimmTheme.SUCCESS : PimmTheme.WARNING;
        // An approved profile gets a website button; a pending one gets a Discord button with the
        // same Action as the help card.
        return statusCard("ДОСТУП К ИГРЕ", accent,
                button(profile.gameApproved() ? Action.WEBSITE : Action.DISCORD,
                        profile.gameApproved() ? "КАБИНЕТ НА САЙТЕ" : "СВЯЗАТЬСЯ В DISCORD", PimmLineIcon.Kind.SUPPORT),
                label(profile.gameApproved() ? "●  ОДОБРЕН" : "●  НА ОДОБРЕНИИ", accent, 16),
                text(profile.gameApproved() ? "Можно подключаться к серверу."
                        : "Дождитесь одобрения или напишите в Discord."));
    }

    /**
     * The action goes in the card's SOUTH slot and the details are stacked in CENTER; statusHeight
     * relies on this NORTH/CENTER/SOUTH structure.
     */
    private static JPanel statusCard(String title, Color accent, JComponent action, JComponent... details) {
        JPanel card = card(title, accent, stack(details));
        action.setPreferredSize(new Dimension(180, 34));
        card.add(action, BorderLayout.SOUTH);
        return card;
    }

    private JButton button(Action action, String title, PimmLineIcon.Kind icon) {
        // Skin upload and staff actions use the industrial accent, cape upload uses arcane, and
        // everything else uses energy.
        Color accent = switch (action) {
            case UPLOAD_SKIN, REPORTS, ACCOUNTS, QUOTES, ANIMATION_SKINS -> PimmTheme.INDUSTRIAL_ACCENT;
            case UPLOAD_CAPE -> PimmTheme.ARCANE_ACCENT;
            default -> PimmTheme.ENERGY_ACCENT;
        };
        JButton button = new DashboardButton(title, accent, icon);
        button.setName(action.name());
        // Each click reports the same Action constant that was used to create this button.
        button.addActionListener(event -> actions.run(action, button));
        actionButtons.add(button);
        return button;
    }

    /**
     * Title label in NORTH, content in CENTER, with an 8 px vertical gap between them.
     */
    private static JPanel card(String title, Color accent, JComponent content) {
        PimmSurface card = new PimmSurface(PimmSurface.Level.SECONDARY, accent).glass(0.08f);
        card.setLayout(new BorderLayout(0, 8));
        card.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        card.add(label(title, accent, 12), BorderLayout.NORTH);
        card.add(content, BorderLayout.CENTER);
        return card;
    }

    private static JPanel grid(JButton... buttons) {
        // Zero rows means rows grow as needed with two columns, so three buttons give two rows.
        JPanel grid = panel(new GridLayout(0, 2, 8, 8));
        for (JButton button : buttons) grid.add(button);
        return grid;
    }

    private static JPanel stack(JComponent... items) {
        JPanel stack = panel(new StackLayout());
        for (JComponent item : items) stack.add(item);
        return stack;
    }

    private static JPanel panel(java.awt.LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private static JLabel label(String value, Color color, int size) {
        JLabel label = new JLabel(value);
        label.setForeground(color);
        label.setFont(PimmTheme.BODY_MEDIUM.deriveFont((float) size));
        return label;
    }

    /**
     * A read-only wrapping text area used as a multi-line label; StackLayout measures its height
     * at the current width.
     */
    private static JTextArea text(String value) {
        JTextArea text = new JTextArea(value);
        text.setFont(PimmTheme.BODY.deriveFont(12f));
        text.setForeground(PimmTheme.TEXT_SECONDARY);
        text.setOpaque(false);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setBorder(null);
        return text;
    }

    @Override public Dimension getPreferredSize() {
        // Before the panel has a width, it measures as if 1060 px wide.
        int width = getWidth() > 0 ? getWidth() : 1060;
        return new Dimension(width, layoutDashboard(width, false));
    }

    @Override public void doLayout() { layoutDashboard(getWidth(), true); }

    /**
     * Returns the total content height; with apply false nothing moves. The identity header takes
     * the top 104 px and content starts at 114, one 10 px gap below.
     */
    private int layoutDashboard(int width, boolean apply) {
        int gap = 10;
        int y = 114;
        bounds(identity, 0, 0, width, 104, apply);
        // Used only by the single-column branch; the wide branch gives tools the same height as
        // the character card.
        int toolsHeight = admin.isVisible() ? 232 : 86;
        int height = 320;
        if (width >= 840) {
            // Wide layout: character and tools side by side, status cards in one row below.
            int third = (width - 2 * gap) / 3;
            // Every status card is measured at one-third width and the tallest sets the row
            // height, so the row stays aligned. At width 1060, third is (1060 - 20) / 3 = 346.
            int railHeight = Math.max(statusHeight(access, third), Math.max(statusHeight(session, third), statusHeight(help, third)));
            // When applying, the middle row stretches to fill whatever height the status row
            // leaves, never below 320; when measuring, it stays 320.
            if (apply) height = Math.max(height, getHeight() - y - gap - railHeight);
            // The left column is 46% of the width minus a gap, but never below 424. At 1060 this
            // gives 1050 * 46 / 100 = 483; at 840 it gives 381, which becomes 424.
            int left = Math.max(424, (width - gap) * 46 / 100);
            bounds(character, 0, y, left, height, apply);
            tools(left + gap, y, width - left - gap, height, apply);
            y += height + gap;
            bounds(access, 0, y, third, railHeight, apply);
            bounds(session, third + gap, y, third, railHeight, apply);
            // The help card takes the remaining width so integer rounding is absorbed; at 1060 it
            // gets 1060 - 712 = 348 against 346 for the others.
            bounds(help, 2 * (third + gap), y, width - 2 * (third + gap), railHeight, apply);
            return y + railHeight;
        }
        bounds(character, 0, y, width, height, apply);
        y += height + gap;
        tools(0, y, width, toolsHeight, apply);
        y += toolsHeight + gap;
        for (JPanel card : List.of(access, session, help)) {
            int cardHeight = statusHeight(card, width);
            bounds(card, 0, y, width, cardHeight, apply);
            y += cardHeight + gap;
        }
        // Drops the gap added after the last card.
        return y - gap;
    }

    private void tools(int x, int y, int width, int height, boolean apply) {
        // With admin shown, management gets two-fifths of the height but at least 86 px, and admin
        // gets the rest minus a 10 px gap. For example, 232 gives 92 and 130. Without admin,
        // management is capped at 136 px.
        int managementHeight = admin.isVisible() ? Math.max(86, height * 2 / 5) : Math.min(height, 136);
        bounds(management, x, y, width, managementHeight, apply);
        if (admin.isVisible()) bounds(admin, x, y + managementHeight + 10, width,
                height - managementHeight - 10, apply);
    }

    /**
     * Sums the insets, title, content, action and two vertical gaps, with a minimum of 124. The
     * casts assume a card built by statusCard.
     */
    private static int statusHeight(JPanel card, int width) {
        BorderLayout layout = (BorderLayout) card.getLayout();
        JComponent content = (JComponent) layout.getLayoutComponent(BorderLayout.CENTER);
        Insets insets = card.getInsets();
        // The content width is set first so wrapped text is measured at the card's inner width;
        // StackLayout reads the parent width when reporting preferred height.
        content.setSize(Math.max(1, width - insets.left - insets.right), content.getHeight());
        return Math.max(124, insets.top + insets.bottom + layout.getVgap()
                + layout.getLayoutComponent(BorderLayout.NORTH).getPreferredSize().height
                + content.getPreferredSize().height + layout.getVgap()
                + layout.getLayoutComponent(BorderLayout.SOUTH).getPreferredSize().height);
    }

    private static void bounds(java.awt.Component component, int x, int y, int width, int height, boolean apply) {
        // Only the width is clamped to at least 1; the height is passed through unchanged.
        if (apply) component.setBounds(x, y, Math.max(1, width), height);
    }

    /**
     * Stacks children vertically at full parent width with 6 px between them; buttons are always
     * 42 px tall, whatever their preferred size.
     */
    private static final class StackLayout implements java.awt.LayoutManager {
        @Override public void addLayoutComponent(String name, java.awt.Component comp) {}
        @Override public void removeLayoutComponent(java.awt.Component comp) {}
        @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }
        @Override public Dimension preferredLayoutSize(Container parent) {
            int height = 0;
            // Height is measured at the parent width, but at least 140. The preferred width is
            // always 186, and the trailing gap is removed.
            for (java.awt.Component item : parent.getComponents()) height += height(item, Math.max(140, parent.getWidth())) + 6;
            return new Dimension(186, Math.max(0, height - 6));
        }
        @Override public void layoutContainer(Container parent) {
            int y = 0;
            for (java.awt.Component item : parent.getComponents()) {
                int height = height(item, parent.getWidth());
                item.setBounds(0, y, parent.getWidth(), height);
                y += height + 6;
            }
        }
        private int height(java.awt.Component item, int width) {
            if (item instanceof JButton) return 42;
            if (item instanceof JTextArea area) {
                // A wrapping JTextArea reports its preferred height for its current width, so it
                // is sized to the target width first, with an ample height.
                area.setSize(Math.max(1, width), 1000);
                return area.getPreferredSize().height;
            }
            return item.getPreferredSize().height;
        }
    }

    /**
     * Paints its own icon and one text line per newline-separated segment; drawsDefaultLabel
     * returning false turns off the base button's label.
     */
    private static final class DashboardButton extends PimmButton {
        private final String[] lines;
        private final PimmLineIcon icon;
        DashboardButton(String title, Color accent, PimmLineIcon.Kind kind) {
            // The border colour is the accent with alpha 100.
            super(title, new Color(9, 19, 30), new Color(22, 42, 54), PimmTheme.TEXT_PRIMARY,
                    new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 100));
            lines = title.split("\n");
            icon = new PimmLineIcon(kind);
            setFont(PimmTheme.BUTTON.deriveFont(12f));
            setPreferredSize(new Dimension(180, 52));
            // The tooltip and accessible name replace newlines with spaces so multi-line titles
            // read as one line.
            setToolTipText(title.replace('\n', ' '));
            getAccessibleContext().setAccessibleName(title.replace('\n', ' '));
        }
        @Override protected boolean drawsDefaultLabel() { return false; }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(getFont());
            g.setColor(isEnabled() ? getForeground() : PimmTheme.TEXT_DISABLED);
            // The icon sits 12 px from the left and is centred vertically on a 16 px height.
            icon.paintIcon(this, g, 12, (getHeight() - 16) / 2);
            FontMetrics fm = g.getFontMetrics();
            // Centres the whole block of lines vertically. For example, at height 42 with two 16
            // px lines the first baseline is (42 - 32) / 2 + ascent.
            int y = (getHeight() - lines.length * fm.getHeight()) / 2 + fm.getAscent();
            // Text starts at x = 38, to the right of the icon.
            for (String line : lines) { g.drawString(line, 38, y); y += fm.getHeight(); }
            g.dispose();
        }
    }

    /**
     * Draws an octagonal avatar that shows either the assigned image or an initial letter.
     */
    private static final class WebsiteAvatar extends JComponent {
        private final String initials;
        private BufferedImage image;
        WebsiteAvatar(String username) {
            // Uses the first character of the username, upper-cased, or "P" when the username is
            // null or blank.
            initials = username == null || username.isBlank() ? "P" : username.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
            setPreferredSize(new Dimension(88, 88));
            setToolTipText("Аватар сайта PIMM");
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The shape fits the smaller side, minus 2 px so the outline stays inside the bounds.
            int size = Math.min(getWidth(), getHeight()) - 2;
            Path2D shape = new Path2D.Double();
            // The octagon's corners are cut by about 14 px.
            shape.moveTo(15, 1); shape.lineTo(size - 14, 1); shape.lineTo(size, 15);
            shape.lineTo(size, size - 14); shape.lineTo(size - 14, size); shape.lineTo(15, size);
            shape.lineTo(1, size - 14); shape.lineTo(1, 15); shape.closePath();
            g.setColor(PimmTheme.BACKGROUND_PRIMARY);
            g.fill(shape);
            if (image != null) {
                g.setClip(shape);
                // Cover scaling: the larger ratio fills the shape and the overflow is clipped. A
                // 100x50 image at size 86 scales by 1.72 to 172x86 and is drawn at x = -43.
                double scale = Math.max(size / (double) image.getWidth(), size / (double) image.getHeight());
                int w = (int) Math.ceil(image.getWidth() * scale), h = (int) Math.ceil(image.getHeight() * scale);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(image, (size - w) / 2, (size - h) / 2, w, h, null);
                // The clip is cleared before the outline is drawn, so the border is painted in
                // full.
                g.setClip(null);
            } else {
                g.setFont(PimmTheme.PAGE_TITLE);
                g.setColor(PimmTheme.ENERGY_ACCENT);
                // The initial is centred horizontally, with its baseline 10 px below the vertical
                // middle.
                g.drawString(initials, (size - g.getFontMetrics().stringWidth(initials)) / 2, size / 2 + 10);
            }
            g.setColor(PimmTheme.ENERGY_ACCENT);
            g.draw(shape);
            g.dispose();
        }
    }
}
