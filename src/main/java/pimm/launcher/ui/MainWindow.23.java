/*
 * Builds Swing forms inside the account area: an admin composer that publishes and deletes pop-up
 * notifications, and a bug-report form. Each form is built fresh into the shared `body` panel,
 * replacing whatever was there. Button handlers read field values on the event thread, disable the
 * button, and run the blocking API call on a virtual-thread executor. Results come back to the
 * event thread through SwingUtilities.invokeLater. An `AdminActor` snapshot travels with each
 * async step and is re-checked before the call and before any UI update, so a response that
 * arrives after the panel or session changed is dropped.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.util.PimmLog;
import pimm.roles.PimmRoles;

/**
 * Holds the API client, log, tray notification service and executor that the nested panel classes
 * use through the outer instance.
 */
public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private static final Color GREEN = PimmTheme.SUCCESS;

    private final PimmApiClient api;
    private final PimmLog log;
    private final NotificationService notifications = new NotificationService();
    /**
     * Starts a new virtual thread for every submitted task, so a blocking HTTP call never holds
     * the Swing event thread and calls never queue behind each other.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Marked volatile so that a write on one thread is visible to reads on any other thread
     * without locking.
     */
    private volatile String token;

    /**
     * An immutable snapshot of token, profile and generation, taken when an action starts. Async
     * tasks hold this record instead of re-reading mutable window state, and pass it to
     * actorPanelCurrent or adminActorCurrent at every step.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /**
     * Tracks the viewport width but not its height. Content is laid out to the visible width with
     * no horizontal scrollbar, and tall forms scroll vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Each arrow or wheel step scrolls a fixed 20 pixels.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step keeps 40 pixels of overlap and never drops below 80. For example, a
            // 500-pixel view scrolls 460, while a 100-pixel view would give 60 and is raised to
            // 80.
            return Math.max(80, visibleRect.height - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Every screen method clears `body` and rebuilds it. The `status` label outlives those
     * rebuilds and carries feedback across screens.
     */
    private final class AccountPanel extends VerticalScrollPanel {
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        /**
         * Starts green. The error paths and the delete path set the colour explicitly before
         * writing text.
         */
        private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

        /**
         * `notices` is expected to be a JSON array of objects with title, audience, created and id
         * fields. Null or empty shows a placeholder line instead of cards.
         */
        private void renderNotificationComposer(AdminActor actor, JsonArray notices) {
            // Returns before clearing `body`, so a notice list fetched for an earlier actor cannot
            // overwrite the current panel.
            if (!actorPanelCurrent(actor)) return;
            body.removeAll();
            VerticalScrollPanel form = new VerticalScrollPanel();
            form.setOpaque(false);
            form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
            form.setBorder(BorderFactory.createEmptyBorder(18, 28, 18, 28));

            JLabel heading = label("Новое всплывающее уведомление", INK, 22, Font.BOLD);
            heading.setAlignmentX(0);
            form.add(heading);
            form.add(Box.createVerticalStrut(12));

            JTextField title = field("");
            JTextArea message = editableArea(5);
            JTextField color = field("#8B5CF6");
            JComboBox<String> position = styledCombo(new JComboBox<>(
                    new String[]{"TOP_RIGHT", "TOP_LEFT", "BOTTOM_RIGHT", "BOTTOM_LEFT"}));
            JComboBox<String> animation = styledCombo(new JComboBox<>(new String[]{"SLIDE", "FADE", "BOUNCE"}));
            // Two fixed audiences come first, then every role id from PimmRoles in definition
            // order. If a role id matches STAFF or ALL, it appears twice in the combo.
            List<String> audiences = new ArrayList<>();
            audiences.add("STAFF");
            audiences.add("ALL");

            for (PimmRoles.Definition role : PimmRoles.definitions()) {
                audiences.add(role.id);
            }
            JComboBox<String> audience = styledCombo(new JComboBox<>(audiences.toArray(new String[0])));

            addReportField(form, "Заголовок", title, 40);
            addReportField(form, "Текст", new JScrollPane(message), 105);
            addReportField(form, "Цвет #RRGGBB", color, 40);
            addReportField(form, "Расположение", position, 40);
            addReportField(form, "Анимация", animation, 40);
            addReportField(form, "Получатели", audience, 40);

            JButton send = goldButton("ОПУБЛИКОВАТЬ", 170);
            // All component values are read here on the event thread. The worker lambda only sees
            // these captured strings and never touches Swing components.
            send.addActionListener(event -> {
                String notificationTitle = title.getText();
                String notificationMessage = message.getText();
                String notificationColor = color.getText();
                String notificationPosition = String.valueOf(position.getSelectedItem());
                String notificationAnimation = String.valueOf(animation.getSelectedItem());
                String notificationAudience = String.valueOf(audience.getSelectedItem());
                // Checked before disabling the button, so a stale panel is left untouched.
                if (!actorPanelCurrent(actor)) return;
                send.setEnabled(false);
                // The actor is checked three times: before the network call, and again inside each
                // invokeLater callback, because the panel may change while the request is in
                // flight.
                executor.submit(() -> {
                    try {
                        if (!actorPanelCurrent(actor)) return;
                        api.createNotification(actor.token(), notificationTitle, notificationMessage,
                                notificationColor, notificationPosition, notificationAnimation, notificationAudience);
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) return;
                            notifications.show(notificationTitle, notificationMessage, TrayIcon.MessageType.INFO);
                            status.setText("Уведомление опубликовано.");
                            // On success `send` is not re-enabled. Instead, notificationComposer()
                            // is called again, and the status text set just above stays on the
                            // shared label.
                            notificationComposer();
                        });
                    } catch (Exception error) {
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) return;
                            send.setEnabled(true);
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(event -> adminAccounts());
            form.add(actionRow(send, back));

            form.add(Box.createVerticalStrut(18));
            JLabel published = label("ОПУБЛИКОВАННЫЕ СООБЩЕНИЯ", PimmTheme.TEXT_PRIMARY, 15, Font.BOLD);
            published.setAlignmentX(0);
            form.add(published);
            form.add(Box.createVerticalStrut(8));
            // Both null and an empty array lead to the same placeholder.
            if (notices == null || notices.isEmpty()) {
                JLabel empty = label("Опубликованных уведомлений пока нет.", PimmTheme.TEXT_MUTED, 12, Font.PLAIN);
                empty.setAlignmentX(0);
                form.add(empty);
            } else {
                for (JsonElement element : notices) {
                    // Array entries that are not objects are skipped without any message.
                    if (!element.isJsonObject()) continue;
                    JsonObject notice = element.getAsJsonObject();
                    PimmSurface card = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT);
                    card.setLayout(new BorderLayout(10, 4));
                    card.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
                    card.setAlignmentX(0);
                    // Caps the height because BoxLayout would otherwise stretch each card to fill
                    // spare vertical space.
                    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));
                    JPanel copy = transparent(new BorderLayout(0, 3));
                    // Missing fields fall back to defaults: the title uses the placeholder text,
                    // audience shows STAFF, and created is blank.
                    copy.add(label(jsonText(notice, "title", "Без заголовка"), PimmTheme.TEXT_PRIMARY, 13, Font.BOLD),
                            BorderLayout.NORTH);
                    copy.add(label(jsonText(notice, "audience", "STAFF") + "  •  " + jsonText(notice, "created", ""),
                            PimmTheme.TEXT_MUTED, 10, Font.PLAIN), BorderLayout.SOUTH);
                    card.add(copy, BorderLayout.CENTER);
                    // The id defaults to an empty string when absent, which fails the pattern
                    // below and leaves the button disabled. An id such as "12-0a1b2c3d" enables
                    // it.
                    String noticeId = jsonText(notice, "id", "");
                    JButton remove = darkButton("УДАЛИТЬ", 105);
                    remove.setForeground(new Color(235, 112, 112));
                    remove.setPreferredSize(new Dimension(105, 36));
                    // Deletion is offered only for ids in the expected "<number>-<8 hex digits>" form.
                    remove.setEnabled(noticeId.matches("[0-9]+-[A-Fa-f0-9]{8}"));
                    remove.addActionListener(event -> deleteNotification(actor, noticeId, remove));
                    card.add(remove, BorderLayout.EAST);
                    form.add(card);
                    form.add(Box.createVerticalStrut(7));
                }
            }
            // revalidate() is needed after removeAll/add so the layout is recomputed. Without it,
            // the old size and content can stay visible until the next resize.
            body.add(form, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Asks for confirmation with a modal dialog on the event thread, then follows the same
         * disable, submit and callback pattern as publishing.
         */
        private void deleteNotification(AdminActor actor, String id, JButton button) {
            int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Удалить опубликованное сообщение для всех получателей?",
                    "Удаление уведомления", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the dialog, cancels the delete.
            if (answer != JOptionPane.YES_OPTION) return;
            // Checked after the dialog because the session can change while the modal dialog is
            // open.
            if (!actorPanelCurrent(actor)) return;
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!actorPanelCurrent(actor)) return;
                    api.deleteNotification(actor.token(), id);
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        // Sets green explicitly because an earlier failure may have left the label
                        // red.
                        status.setForeground(GREEN);
                        status.setText("Уведомление удалено.");
                        notificationComposer();
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Rebuilds `body` as the bug-report form. Unlike the composer, its async steps are guarded
         * with adminActorCurrent and with a check that the button is still inside this window.
         */
        private void bugForm() {
            body.removeAll();
            JComboBox<String> category = styledCombo(new JComboBox<>(new String[]{
                    "Minecraft / вылет",
                    "Моды и сборка",
                    "Лаунчер / обновление",
                    "Скин / плащ / гардероб",
                    "Квесты и партия",
                    "Другое"
            }));
            category.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            category.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            JTextField title = field("");
            JTextArea description = editableArea(5);
            JTextArea steps = editableArea(4);
            JTextArea expected = editableArea(3);
            JTextArea logs = editableArea(7);
            // Pre-filled with log.supportBundle(48_000). The area is editable, so the user can
            // change or trim the text before it is sent.
            logs.setText(log.supportBundle(48_000));

            VerticalScrollPanel form = new VerticalScrollPanel();
            form.setOpaque(false);
            form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
            form.setBorder(BorderFactory.createEmptyBorder(14, 26, 18, 26));
            JLabel heading = label("Сообщить об ошибке", INK, 22, Font.BOLD);
            heading.setAlignmentX(0);
            form.add(heading);
            JTextArea hint = area("Опишите проблему по шагам. Технический журнал уже приложен автоматически — пароль и токен аккаунта в него не входят.",
                    new Color(71, 86, 109), 12);
            hint.setAlignmentX(0);
            hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
            form.add(Box.createVerticalStrut(4));
            form.add(hint);
            form.add(Box.createVerticalStrut(14));

            addReportField(form, "Раздел", category, 40);
            addReportField(form, "Краткое название ошибки", title, 40);
            addReportField(form, "Что произошло?", new JScrollPane(description), 105);
            addReportField(form, "Как повторить проблему — по шагам", new JScrollPane(steps), 90);
            addReportField(form, "Как должно было работать?", new JScrollPane(expected), 78);
            JCheckBox includeLogs = new JCheckBox("Приложить технический журнал PIMM", true);
            includeLogs.setOpaque(false);
            includeLogs.setForeground(INK);
            includeLogs.setFont(new Font("Segoe UI", Font.BOLD, 12));
            includeLogs.setAlignmentX(0);
            form.add(includeLogs);
            form.add(Box.createVerticalStrut(7));
            JScrollPane logsScroll = new JScrollPane(logs);
            logsScroll.setAlignmentX(0);
            logsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));
            // Unchecking both disables and hides the log area. The revalidate closes the gap it
            // leaves in the BoxLayout column.
            includeLogs.addActionListener(event -> {
                logs.setEnabled(includeLogs.isSelected());
                logsScroll.setVisible(includeLogs.isSelected());
                form.revalidate();
            });
            form.add(logsScroll);
            form.add(Box.createVerticalStrut(14));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            buttons.setOpaque(false);
            buttons.setAlignmentX(0);
            JButton send = goldButton("ОТПРАВИТЬ ОТЧЁТ", 205);
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(event -> render());
            send.addActionListener(event -> {
                String reportTitle = title.getText().trim();
                String reportDescription = description.getText().trim();
                String reportSteps = steps.getText().trim();
                String reportExpected = expected.getText().trim();
                String reportCategory = String.valueOf(category.getSelectedItem());
                // When the box is unchecked, an empty string is sent rather than the area's text,
                // even though the text is kept for re-checking.
                String reportLogs = includeLogs.isSelected() ? logs.getText() : "";
                // The actor is captured before validation, but no work starts until both the
                // required-field check and the null-actor check pass.
                AdminActor actor = captureAdminActor();
                // Title, description and steps are required after trimming, so whitespace-only
                // input is rejected. The "expected" field may be empty.
                if (reportTitle.isBlank() || reportDescription.isBlank() || reportSteps.isBlank()) {
                    status.setForeground(new Color(201, 68, 68));
                    status.setText("Заполните название, описание и шаги воспроизведения.");
                    return;
                }
                if (actor == null) {
                    status.setForeground(new Color(201, 68, 68));
                    status.setText("Сеанс аккаунта завершён. Войдите снова и повторите отправку.");
                    return;
                }
                send.setEnabled(false);
                send.setText("ОТПРАВКА…");
                executor.submit(() -> {
                    try {
                        if (!adminActorCurrent(actor)) return;
                        JsonObject response = api.sendBugReport(actor.token(), reportCategory, reportTitle,
                                reportDescription, reportSteps, reportExpected, reportLogs);
                        // The response must include "id". If it is absent, Gson returns null, the
                        // resulting exception falls into the catch block, and the button is
                        // re-enabled.
                        String id = response.get("id").getAsString();
                        SwingUtilities.invokeLater(() -> {
                            // getWindowAncestor returns null once `send` is detached, for example
                            // after NAZAD rebuilt `body`. In that case a late reply neither pops a
                            // dialog nor edits a form that is gone.
                            if (!adminActorCurrent(actor) || SwingUtilities.getWindowAncestor(send) != MainWindow.this)
                                return;
                            status.setForeground(new Color(64, 137, 99));
                            status.setText("Отчёт принят сервером: " + id);
                            JOptionPane.showMessageDialog(MainWindow.this,
                                    "Отчёт отправлен администратору.\nНомер обращения: " + id,
                                    "Баг-репорт PIMM", JOptionPane.INFORMATION_MESSAGE);
                            // Returns to the main account screen only after the modal confirmation
                            // is dismissed.
                            render();
                        });
                    } catch (Exception error) {
                        SwingUtilities.invokeLater(() -> {
                            if (!adminActorCurrent(actor) || SwingUtilities.getWindowAncestor(send) != MainWindow.this)
                                return;
                            send.setEnabled(true);
                            // Restores the original label that was replaced by the "sending" text.
                            send.setText("ОТПРАВИТЬ ОТЧЁТ");
                            status.setForeground(new Color(201, 68, 68));
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            buttons.add(send);
            buttons.add(back);
            form.add(buttons);
            body.add(form, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Adds a bold caption, a 5-pixel gap, the component capped at `height`, and an 11-pixel
         * gap. Both caption and component are set to alignmentX 0 because mixed alignments in a
         * BoxLayout column shift their left edges apart. Text areas are passed in their
         * JScrollPane with taller caps, such as 105.
         */
        private void addReportField(JPanel form, String title, JComponent component, int height) {
            JLabel heading = label(title, INK, 12, Font.BOLD);
            heading.setAlignmentX(0);
            component.setAlignmentX(0);
            component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
            form.add(heading);
            form.add(Box.createVerticalStrut(5));
            form.add(component);
            form.add(Box.createVerticalStrut(11));
        }

    }

}
