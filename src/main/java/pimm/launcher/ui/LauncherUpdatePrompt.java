/*
 * Asks the user to confirm a launcher update or repair in a modal option dialog whose message
 * wraps to fit the owner's screen. confirm measures the usable screen width, createPane builds a
 * wrapping text area from message, and the result is true only if the update or repair button was
 * pressed.
 */
package pimm.launcher.ui;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import pimm.launcher.update.LauncherUpdateService;

/** Подтверждение обновления с текстом, переносящим длинные строки в русском UI. */
final class LauncherUpdatePrompt {
  private LauncherUpdatePrompt() {}

  static boolean confirm(Component owner, LauncherUpdateService.Candidate update, boolean repair) {
    GraphicsConfiguration configuration = owner.getGraphicsConfiguration();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
    // Usable width is the owner's screen width minus the left and right insets.
    int availableWidth = configuration.getBounds().width - insets.left - insets.right;
    JOptionPane pane = createPane(update, repair, availableWidth);
    JDialog dialog = pane.createDialog(owner, repair ? "Восстановление PIMM" : "Обновление PIMM");
    try {
      dialog.setVisible(true);
      // Pressing the second button or closing the dialog leaves a different value or none, so the
      // result is false.
      return action(repair).equals(pane.getValue());
    } finally {
      dialog.dispose();
    }
  }

  static JOptionPane createPane(LauncherUpdateService.Candidate update, boolean repair, int availableWidth) {
    JTextArea text = new JTextArea(message(update, repair));
    text.setFont(PimmTheme.BODY);
    text.setForeground(PimmTheme.TEXT_PRIMARY);
    text.setOpaque(false);
    text.setEditable(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    // Text width is the available width minus 180, kept between 160 and 380: 1920 gives 380, 300
    // gives 160. The very tall height lets word wrapping work out the real preferred height.
    text.setSize(Math.max(160, Math.min(380, availableWidth - 180)), Short.MAX_VALUE);
    // Freezes that computed size so the option pane lays out at the wrapped height.
    text.setPreferredSize(text.getPreferredSize());
    // The second button is the initial selection, so the default action is to postpone.
    return new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
        null, new Object[] {action(repair), "Позже"}, "Позже");
  }

  static String message(LauncherUpdateService.Candidate update, boolean repair) {
    // Version and upper-cased channel, then the size, plus a question only in repair mode.
    return "PIMM " + update.version() + " · " + update.channel().toUpperCase(Locale.ROOT)
        + "\nРазмер: " + update.sizeText() + (repair
        ? "\n\nВосстановить файлы лаунчера?" : "");
  }

  private static String action(boolean repair) { return repair ? "Восстановить" : "Обновить"; }
}
