/*
 * Lays out a window's frame: the title bar is pinned to the top and the body fills the rest on the
 * theme background.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Оболочка окна: заголовок сверху, содержимое в центре. */
final class LauncherWindowShell extends JPanel {
    LauncherWindowShell(JComponent titleBar, JComponent body) {
        super(new BorderLayout());
        setBackground(PimmTheme.BACKGROUND_PRIMARY);
        add(titleBar, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }
}
