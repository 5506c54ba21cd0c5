/*
 * Holds the launcher's shared palette, fonts, spacing and motion constants, and copies many of
 * them into Swing's UIManager defaults so stock components take on the same look. install() only
 * affects components whose UI is created after it runs, because Swing reads UIManager defaults
 * when a component installs its UI. Small factory helpers build styled labels, buttons and field
 * borders from the same constants. roleAccent and statusAccent turn free-form text into accent
 * colours through one shared normalisation step.
 */
package pimm.launcher.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/** Application visual language: colours, fonts, spacing and motion durations. */
public final class PimmTheme {
    public static final Color BACKGROUND_PRIMARY = new Color(0x07, 0x0B, 0x12);
    public static final Color BACKGROUND_SECONDARY = new Color(0x08, 0x0D, 0x16);
    /**
     * The surface colours carry alpha values between 214 and 250 so panels painted over the
     * backdrop let it show through slightly. opaqueColor strips that alpha before most of them are
     * handed to UIManager.
     */
    public static final Color SURFACE_PRIMARY = new Color(0x0D, 0x14, 0x20, 214);
    public static final Color SURFACE_SECONDARY = new Color(0x0B, 0x12, 0x1D, 226);
    public static final Color SURFACE_ELEVATED = new Color(0x11, 0x1B, 0x29, 238);
    public static final Color SURFACE_HOVER = new Color(0x18, 0x23, 0x33, 248);
    public static final Color SURFACE_ACTIVE = new Color(0x27, 0x19, 0x3D, 250);
    public static final Color TEXT_PRIMARY = new Color(0xF1, 0xF7, 0xFC);
    public static final Color TEXT_SECONDARY = new Color(0xC2, 0xD2, 0xDE);
    public static final Color TEXT_MUTED = new Color(0x82, 0x97, 0xA8);
    public static final Color TEXT_DISABLED = new Color(0x5B, 0x6C, 0x79);
    public static final Color BORDER_SUBTLE = new Color(0x25, 0x34, 0x48, 168);
    public static final Color BORDER_ACTIVE = new Color(0x24, 0xDD, 0xF5, 205);
    public static final Color INDUSTRIAL_ACCENT = new Color(0xF2, 0xA6, 0x2B);
    public static final Color ARCANE_ACCENT = new Color(0x9C, 0x5C, 0xFF);
    public static final Color ENERGY_ACCENT = new Color(0x24, 0xDD, 0xF5);
    public static final Color SUCCESS = new Color(0x57, 0xCC, 0x96);
    public static final Color WARNING = new Color(0xE5, 0xAD, 0x46);
    public static final Color ERROR = new Color(0xE0, 0x5C, 0x69);
    public static final Color INFORMATION = new Color(0x5B, 0x9F, 0xE0);

    // Alias names for the main palette and fonts.
    public static final Color NIGHT = BACKGROUND_PRIMARY;
    public static final Color PANEL = SURFACE_PRIMARY;
    public static final Color PANEL_LIGHT = SURFACE_ELEVATED;
    public static final Color PURPLE = ARCANE_ACCENT;
    /**
     * PURPLE_LIGHT is the only alias that defines a new colour rather than pointing at an existing
     * constant. button() uses it for the border of primary buttons.
     */
    public static final Color PURPLE_LIGHT = new Color(0xB9, 0x85, 0xE8);
    public static final Color CYAN = ENERGY_ACCENT;
    public static final Color TEXT = TEXT_PRIMARY;
    public static final Color MUTED = TEXT_SECONDARY;
    /**
     * Fonts are requested by family name. If that family is not installed, AWT falls back to its
     * logical default font, so sizes and styles still apply but the glyphs differ.
     */
    public static final Font BODY = new Font("Segoe UI", Font.PLAIN, 14);
    public static final Font BODY_MEDIUM = new Font("Segoe UI Semibold", Font.PLAIN, 14);
    public static final Font CAPTION = new Font("Segoe UI", Font.PLAIN, 11);
    public static final Font BADGE = new Font("Segoe UI Semibold", Font.PLAIN, 10);
    public static final Font BUTTON = new Font("Segoe UI Semibold", Font.PLAIN, 12);
    public static final Font SECTION_TITLE = new Font("Segoe UI Semibold", Font.PLAIN, 18);
    public static final Font PAGE_TITLE = new Font("Segoe UI Semibold", Font.PLAIN, 27);
    public static final Font HERO_TITLE = new Font("Segoe UI Semibold", Font.BOLD, 36);
    public static final Font NORMAL = BODY;
    public static final Font MEDIUM = BODY_MEDIUM;
    public static final Font TITLE = PAGE_TITLE;
    public static final int SPACE_1 = 4, SPACE_2 = 8, SPACE_3 = 12, SPACE_4 = 16, SPACE_5 = 24, SPACE_6 = 32;
    public static final int CORNER_CONTROL = 8, CORNER_SURFACE = 10;
    public static final int MOTION_INSTANT = 100, MOTION_MICRO = 160, MOTION_NAVIGATION = 220;
    public static final int MOTION_PANEL = 280, MOTION_SCENE = 420;
    /**
     * The class only holds constants and static helpers and is never instantiated.
     */
    private PimmTheme() { }

    public static void install() {
        // Nimbus is requested by class name. Any failure is swallowed, which keeps the current
        // look and feel, and the puts below still run either way.
        try { UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel"); } catch (Exception ignored) { }
        // Nimbus derives many of its component colours from the control, nimbusBase,
        // nimbusBlueGrey and nimbusLightBackground keys. The base colour is the accent passed
        // through darker(), which scales each channel by 0.7, so red 0x9C (156) becomes 109.
        UIManager.put("control", opaqueColor(SURFACE_SECONDARY));
        UIManager.put("nimbusBase", ARCANE_ACCENT.darker());
        UIManager.put("nimbusBlueGrey", opaqueColor(SURFACE_ELEVATED));
        UIManager.put("nimbusLightBackground", opaqueColor(SURFACE_PRIMARY));
        UIManager.put("text", TEXT_PRIMARY);
        UIManager.put("info", SURFACE_ELEVATED);
        UIManager.put("textHighlight", new Color(0x2A, 0x68, 0x7E));
        UIManager.put("textHighlightText", TEXT_PRIMARY);
        UIManager.put("Panel.background", BACKGROUND_SECONDARY);
        UIManager.put("Label.foreground", TEXT_PRIMARY);
        UIManager.put("TextField.background", opaqueColor(SURFACE_ELEVATED));
        UIManager.put("TextField.foreground", TEXT_PRIMARY);
        UIManager.put("TextField.caretForeground", ENERGY_ACCENT);
        UIManager.put("PasswordField.background", opaqueColor(SURFACE_ELEVATED));
        UIManager.put("PasswordField.foreground", TEXT_PRIMARY);
        UIManager.put("TextArea.background", opaqueColor(SURFACE_PRIMARY));
        UIManager.put("TextArea.foreground", TEXT_PRIMARY);
        UIManager.put("ComboBox.background", opaqueColor(SURFACE_ELEVATED));
        UIManager.put("ComboBox.foreground", TEXT_PRIMARY);
        UIManager.put("ToolTip.background", opaqueColor(SURFACE_ELEVATED));
        UIManager.put("ToolTip.foreground", TEXT_PRIMARY);
        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(BORDER_ACTIVE));
        UIManager.put("OptionPane.background", BACKGROUND_SECONDARY);
        UIManager.put("Label.font", BODY);
        UIManager.put("Button.font", BUTTON);
        UIManager.put("TextField.font", BODY);
        UIManager.put("PasswordField.font", BODY);
        UIManager.put("TextArea.font", BODY);
        UIManager.put("TabbedPane.font", BODY_MEDIUM);
        UIManager.put("OptionPane.messageFont", BODY);
        UIManager.put("OptionPane.buttonFont", BUTTON);
        UIManager.put("ProgressBar.font", BODY_MEDIUM);
        UIManager.put("ComboBox.font", BODY);
        UIManager.put("Spinner.font", BODY);
        // Scrollbars are narrowed to 10 px, and scroll panes lose their default frame so the
        // surrounding panels can draw their own edges.
        UIManager.put("ScrollBar.width", 10);
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
    }

    public static JLabel label(String text, Color color, Font font) {
        JLabel label = new JLabel(text); label.setForeground(color); label.setFont(font); return label;
    }

    /**
     * A primary button gets the arcane accent fill with a 1 px rounded PURPLE_LIGHT line. Any
     * other button gets the elevated surface with a subtle line. Both have 10 px vertical and 18
     * px horizontal inner padding, no focus ring, and a hand cursor.
     */
    public static JButton button(String text, boolean primary) {
        JButton button = new JButton(text); button.setForeground(TEXT);
        button.setBackground(primary ? ARCANE_ACCENT : SURFACE_ELEVATED); button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(primary ? PURPLE_LIGHT : BORDER_SUBTLE, 1, true),
                BorderFactory.createEmptyBorder(10,18,10,18)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return button;
    }

    /**
     * Builds a new border on every call, so each field owns its own instance.
     */
    public static Border fieldBorder() {
        return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_SUBTLE,1,true), BorderFactory.createEmptyBorder(8,10,8,10));
    }

    /**
     * The role is normalised first, so " beta tester" and "Beta_Tester" both match BETA_TESTER,
     * and TESTER shares that colour. Null, empty and unknown roles fall back to TEXT_SECONDARY.
     * Known roles get a freshly built Color on each call.
     */
    public static Color roleAccent(String role) {
        return switch (normalize(role)) {
            case "HEAD_ADMIN" -> new Color(0xE7,0xB0,0x49);
            case "ADMIN" -> new Color(0xE0,0x68,0x74);
            case "MODERATOR" -> new Color(0x54,0xB4,0xDE);
            case "BETA_TESTER", "TESTER" -> new Color(0x9D,0x74,0xE0);
            case "VIP" -> new Color(0xDD,0xAE,0x47);
            default -> TEXT_SECONDARY;
        };
    }

    /**
     * The status goes through the same normalisation as roles, so "maintenance " becomes
     * "MAINTENANCE" and maps to WARNING. Null, empty and unrecognised values map to INFORMATION.
     */
    public static Color statusAccent(String status) {
        return switch (normalize(status)) {
            case "ONLINE", "READY", "SUCCESS", "STABLE" -> SUCCESS;
            case "DEGRADED", "WARNING", "MAINTENANCE", "TEST", "BETA" -> WARNING;
            case "DEV" -> ARCANE_ACCENT;
            case "OFFLINE", "ERROR", "FAILED" -> ERROR;
            default -> INFORMATION;
        };
    }

    /**
     * Null becomes the empty string because a switch on a null String throws. Locale.ROOT keeps
     * upper-casing free of locale-specific rules. Each single space becomes one underscore, so
     * "beta  tester" becomes "BETA__TESTER" and matches no case.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
    }
    /**
     * Returns a colour with the same red, green and blue values and full alpha (255).
     */
    private static Color opaqueColor(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue());
    }

    /** Makes the component opaque and paints it with the given background. */
    public static void opaque(JComponent component, Color background) {
        // Swing only fills a component's background when the component is opaque, so both calls
        // are needed for the colour to show.
        component.setOpaque(true);
        component.setBackground(background);
    }
}
