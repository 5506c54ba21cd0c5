/*
 * Builds a 2x2 grid of buttons, one per Action in declaration order. Each click passes its action
 * and the pressed button to the caller's callback.
 */
package pimm.launcher.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Compact account and file actions for the settings window. */
final class SettingsAccountActionsPanel extends JPanel {
    enum Action {
        SAVE("СОХРАНИТЬ В АККАУНТ"),
        RESTORE("ВОССТАНОВИТЬ ИЗ АККАУНТА"),
        IMPORT("ИМПОРТ ИЗ ФАЙЛА"),
        EXPORT("ЭКСПОРТ В ФАЙЛ");
        final String title;
        Action(String title) { this.title = title; }
    }

    SettingsAccountActionsPanel(boolean signedIn, BiConsumer<Action, JButton> actions) {
        super(new GridLayout(2, 2, 8, 6));
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);
        setMinimumSize(new Dimension(360, 70));
        setPreferredSize(new Dimension(460, 70));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));
        for (Action action : Action.values()) {
            JButton button = new PimmButton(action.title,
                    new Color(9, 19, 30), new Color(22, 42, 54),
                    PimmTheme.TEXT_PRIMARY, PimmTheme.BORDER_ACTIVE);
            button.setFont(PimmTheme.BUTTON.deriveFont(10f));
            // The name SETTINGS_ plus the enum name gives each button a fixed identifier that can
            // be looked up.
            button.setName("SETTINGS_" + action.name());
            boolean needsAccount = action == Action.SAVE || action == Action.RESTORE;
            // Only SAVE and RESTORE need an account. Without sign-in they are disabled, and their
            // tooltip asks the user to sign in instead of repeating the title.
            button.setEnabled(signedIn || !needsAccount);
            button.setToolTipText(needsAccount && !signedIn
                    ? "Сначала войдите в аккаунт PIMM" : action.title);
            button.addActionListener(event -> actions.accept(action, button));
            add(button);
        }
    }
}
