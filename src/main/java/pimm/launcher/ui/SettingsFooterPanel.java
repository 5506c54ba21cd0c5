/*
 * Builds the footer row: the status label takes the flexible centre, and two 260 px buttons with
 * an 8 px gap fill a fixed 528 px block on the right.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Persistent settings footer; status stays left and action buttons stay right. */
final class SettingsFooterPanel extends JPanel {
    SettingsFooterPanel(JLabel status, JButton cancel, JButton save) {
        super(new BorderLayout(12, 0));
        setBackground(PimmTheme.BACKGROUND_SECONDARY);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, PimmTheme.BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(6, 12, 8, 12)));

        JPanel actions = new JPanel(new GridLayout(1, 2, 8, 0));
        actions.setOpaque(false);
        actions.setPreferredSize(new Dimension(528, 48));
        // Cancel goes first, so it sits to the left of Save.
        for (JButton button : new JButton[] { cancel, save }) {
            button.setFont(new Font("Segoe UI", Font.BOLD, 14));
            button.setPreferredSize(new Dimension(260, 48));
            actions.add(button);
        }

        // A minimum width of 0 lets the status shrink on narrow windows instead of pushing the
        // buttons away.
        status.setMinimumSize(new Dimension(0, status.getPreferredSize().height));
        status.setToolTipText(status.getText());
        // The tooltip is kept in step with every text change, so a clipped status can still be
        // read in full.
        status.addPropertyChangeListener("text", event -> status.setToolTipText(status.getText()));

        add(status, BorderLayout.CENTER);
        add(actions, BorderLayout.EAST);
    }
}
