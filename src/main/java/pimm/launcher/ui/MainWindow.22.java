/*
 * Holds the launcher window's signed-in profile and token, and runs admin account actions from an
 * account panel. Each action first takes an AdminActor snapshot on the Swing thread and asks for
 * any confirmation or password there. It then makes the network call on a virtual-thread executor
 * and posts the result back with SwingUtilities.invokeLater. The snapshot is checked with
 * adminActorCurrent or actorPanelCurrent before the call and again before the UI is touched, so
 * results for a session that has since changed are dropped. One shared status label reports
 * progress and errors for every action.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private static final Color GREEN = PimmTheme.SUCCESS;

    private final PimmApiClient api;
    /**
     * Each submitted task gets its own virtual thread, so blocking API calls never hold up the
     * Swing event thread; nothing here limits how many tasks run at once.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Volatile because background tasks and the event thread both read these fields.
     */
    private volatile Profile profile;
    private volatile String token;

    /**
     * Immutable record of the admin's token, profile and a generation number, taken when an action
     * starts, so the background work uses the credentials it began with even if the fields above
     * change meanwhile.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /**
     * Panel meant for a scroll pane that scrolls only vertically; its preferred viewport size is
     * simply its preferred size.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // One arrow-key or wheel step scrolls 20 pixels in either direction.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step moves the visible height less 40 pixels, so some context stays in view,
            // but never less than 80; e.g. a 300-pixel viewport pages by 260 and a 100-pixel one
            // by 80.
            return Math.max(80, visible.height - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width makes the content fit the scroll pane's width instead of
            // scrolling sideways; height is not tracked, so taller content scrolls.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private final class AccountPanel extends VerticalScrollPanel {
        /**
         * Current content of the panel; notificationComposer clears it and replaces it wholesale.
         */
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        /**
         * Single status line shared by every admin action; each action sets its colour along with
         * its text.
         */
        private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

        /**
         * Validates the requested role, asks for confirmation and then the admin password, and on
         * a background thread reauthenticates and sends the update with expectedRevision. The
         * button is disabled while the request runs and re-enabled only on failure. On success the
         * account list is reloaded, or, if the admin changed their own role and the server reports
         * a change, the window logs out.
         */
        private void changeAccountRole(String username, String currentRole, String requestedRole,
                long expectedRevision, JButton button) {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            // Null becomes empty and is rejected by the pattern below; " admin " normalises to
            // "ADMIN", and Locale.ROOT keeps the upper-casing independent of the user's locale.
            String normalizedRole = requestedRole == null ? "" : requestedRole.trim().toUpperCase(Locale.ROOT);
            // Accepts 2 to 32 characters: a letter, then letters, digits or underscores; "A" alone
            // fails.
            if (!normalizedRole.matches("[A-Z][A-Z0-9_]{1,31}")) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Серверный каталог вернул некорректную роль.");
                return;
            }
            if (currentRole.equals(normalizedRole)) {
                status.setText("Роль аккаунта не изменилась.");
                return;
            }
            int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Изменить роль " + username + " с " + currentRole + " на " + normalizedRole
                            + "?\nАктивные сессии аккаунта будут закрыты.",
                    "Смена роли", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            String password = adminPassword("Подтвердите смену роли паролем");
            if (password == null) {
                return;
            }
            // The dialogs above block, so the session may have changed while they were open;
            // checking again here stops the action running under a different actor.
            if (!adminActorCurrent(actor)) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сессия администратора изменилась. Повторите действие.");
                return;
            }
            button.setEnabled(false);
            status.setForeground(INK);
            status.setText("Меняем роль " + username + "…");
            executor.submit(() -> {
                try {
                    // The value from reauthentication is passed to updateAccountRole; the password
                    // itself is used only inside this task.
                    String reauth = api.adminReauthenticate(actor.token(), password);
                    // Checked again after the blocking call, because the session may have changed
                    // while it ran.
                    if (!adminActorCurrent(actor)) {
                        throw new IOException("Сессия администратора изменилась. Повторите действие.");
                    }
                    JsonObject outcome = api.updateAccountRole(actor.token(), username,
                            expectedRevision, normalizedRole, reauth);
                    // Only a username match (ignoring case) together with a confirmed change
                    // counts as ending the admin's own session; an unchanged result keeps it.
                    boolean selfInvalidated = username.equalsIgnoreCase(actor.profile().username())
                            && adminActionChanged(outcome);
                    SwingUtilities.invokeLater(() -> {
                        // Stale results are dropped silently, leaving the UI to whatever session
                        // is now current.
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        status.setForeground(GREEN);
                        if (selfInvalidated) {
                            logout();
                            render();
                            status.setText("Роль изменена. Войдите снова: прежняя сессия завершена.");
                        } else {
                            status.setText("Роль " + username + " изменена на " + normalizedRole + ".");
                            adminAccounts();
                        }
                    });
                } catch (Exception error) {
                    // Any failure, including the session-changed IOException thrown above, shows
                    // its message and re-enables the button so the action can be retried.
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Sends enabled = true with expectedRevision and a null final argument after a single
         * session check, without a confirmation or password dialog. Otherwise it follows the same
         * disable, check, update and post-back steps as changeAccountRole, including logout when
         * the change affects the admin's own account.
         */
        private void changeAccountEnabled(String username, long expectedRevision, JButton button) {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            button.setEnabled(false);
            status.setForeground(INK);
            status.setText("Включаем аккаунт " + username + "…");
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        throw new IOException("Сессия администратора изменилась. Повторите действие.");
                    }
                    JsonObject outcome = api.updateAccountEnabled(actor.token(), username,
                            true, expectedRevision, null);
                    boolean selfInvalidated = username.equalsIgnoreCase(actor.profile().username())
                            && adminActionChanged(outcome);
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        status.setForeground(GREEN);
                        if (selfInvalidated) {
                            logout();
                            render();
                            status.setText("Аккаунт включён. Войдите снова: прежняя сессия завершена.");
                        } else {
                            status.setText("Аккаунт " + username + " включён.");
                            adminAccounts();
                        }
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Asks for a free-text reason pre-filled with initialValue and returns it trimmed, or null
         * on cancel or invalid input. Only the invalid case writes to the status label, so callers
         * can treat null as stop in both cases. E.g. "  ok " trims to "ok", length 2, and is
         * rejected; text containing a newline is rejected as a control character.
         */
        private String adminReason(String title, String initialValue) {
            Object value = JOptionPane.showInputDialog(MainWindow.this,
                    "Укажите причину (от 3 до 500 печатных символов):", title,
                    JOptionPane.PLAIN_MESSAGE, null, null, initialValue);
            if (value == null) {
                return null;
            }
            // String.valueOf turns the dialog's Object result into text before trimming.
            String reason = String.valueOf(value).trim();
            if (reason.length() < 3 || reason.length() > 500
                    || reason.chars().anyMatch(Character::isISOControl)) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Причина должна содержать от 3 до 500 печатных символов.");
                return null;
            }
            return reason;
        }

        /**
         * Shows a password field in an OK/Cancel dialog and returns the typed password, or null on
         * cancel or on empty input.
         */
        private String adminPassword(String title) {
            JPasswordField password = new JPasswordField(24);
            JPanel prompt = new JPanel(new BorderLayout(0, 8));
            prompt.add(new JLabel("Пароль текущего аккаунта администратора:"), BorderLayout.NORTH);
            prompt.add(password, BorderLayout.CENTER);
            int answer = JOptionPane.showConfirmDialog(MainWindow.this, prompt, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }
            // getPassword returns a char array that can be overwritten, which the finally block
            // relies on.
            char[] secret = password.getPassword();
            try {
                if (secret.length == 0) {
                    status.setForeground(PimmTheme.ERROR);
                    status.setText("Введите пароль администратора.");
                    return null;
                }
                // The String is built before the finally block overwrites the array, so the caller
                // still receives the password.
                return new String(secret);
            } finally {
                // Wipe the entered password from memory and from the field
                Arrays.fill(secret, '\0');
                password.setText("");
            }
        }

        /**
         * Returns true only when result.changed is a JSON boolean true; a missing key, a string
         * "true" or any other shape yields false.
         */
        private boolean adminActionChanged(JsonObject outcome) {
            try {
                // Gson returns null for a missing "result" and throws ClassCastException when it
                // is not an object; both end in a RuntimeException that the catch below turns into
                // false.
                JsonObject result = outcome.getAsJsonObject("result");
                return result.has("changed")
                        && result.get("changed").isJsonPrimitive()
                        && result.getAsJsonPrimitive("changed").isBoolean()
                        && result.get("changed").getAsBoolean();
            } catch (RuntimeException invalid) {
                return false;
            }
        }

        /**
         * Replaces the panel body with a loading label, fetches published notifications in the
         * background, then hands them to renderNotificationComposer. An error leaves the loading
         * label in place, recoloured, showing the error text.
         */
        private void notificationComposer() {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сеанс администратора завершён. Войдите снова.");
                return;
            }
            body.removeAll();
            JLabel loading = label("Загрузка опубликованных уведомлений…", INK, 14, Font.BOLD);
            loading.setHorizontalAlignment(SwingConstants.CENTER);
            body.add(loading, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            executor.submit(() -> {
                try {
                    // Uses actorPanelCurrent, checked before the fetch and again before touching
                    // the body, so a request whose actor or panel is no longer current is
                    // abandoned.
                    if (!actorPanelCurrent(actor)) {
                        return;
                    }
                    JsonObject response = api.adminNotifications(actor.token());
                    // A reply without a notifications array is treated as an empty list rather
                    // than as an error.
                    JsonArray notices = response.has("notifications")
                            && response.get("notifications").isJsonArray()
                            ? response.getAsJsonArray("notifications") : new JsonArray();
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) {
                            return;
                        }
                        renderNotificationComposer(actor, notices);
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) {
                            return;
                        }
                        loading.setForeground(PimmTheme.ERROR);
                        loading.setText("Уведомления не загружены: " + error.getMessage());
                    });
                }
            });
        }

    }
}
