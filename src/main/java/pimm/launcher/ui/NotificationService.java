/*
 * Shows desktop messages through one tray icon, created on first use and kept in the system tray
 * until close removes it. When the tray is unsupported or adding the icon fails, the message is
 * silently dropped.
 */
package pimm.launcher.ui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/** Lightweight native notifications through the system tray when supported. */
final class NotificationService {
    private TrayIcon icon;

    void show(String title, String message, TrayIcon.MessageType type) {
        if (!SystemTray.isSupported()) return;
        try {
            if (icon == null) {
                // The icon image is a blank, fully transparent 16x16 ARGB bitmap.
                Image image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                icon = new TrayIcon(image, "PIMM");
                icon.setImageAutoSize(true);
                SystemTray.getSystemTray().add(icon);
            }
            icon.displayMessage(title, message, type);
        } catch (AWTException | SecurityException ignored) {
            // Notifications are optional; failures are ignored.
        }
    }

    void close() {
        if (icon != null && SystemTray.isSupported()) SystemTray.getSystemTray().remove(icon);
        // Cleared even when the tray is unsupported, so a later show call creates a fresh icon.
        icon = null;
    }
}
