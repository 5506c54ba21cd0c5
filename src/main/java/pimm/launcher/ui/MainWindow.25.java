/*
 * Builds the administrator views of a Swing launcher window: a shared quote list editor and a list
 * of player bug reports that can be filtered, given a state, annotated or deleted through
 * PimmApiClient. Each view clears the AccountPanel's body and adds a newly built component tree,
 * so every re-render replaces the screen instead of patching it. Server calls run on a
 * virtual-thread executor, and their results come back to the event thread through
 * SwingUtilities.invokeLater. Before and after every call, a captured actor is checked with
 * actorPanelCurrent or adminActorCurrent so that stale results are dropped, and one shared status
 * label reports progress and errors.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private final PimmApiClient api;
    /**
     * Each submitted task gets its own virtual thread, so a slow server call never blocks another
     * one or the Swing event thread.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Volatile, so a value written on one thread is seen by the background tasks that read it.
     */
    private volatile String token;

    /**
     * Hosts the admin screens inside the window. Every render method rebuilds the contents of
     * body, while the status label stays the same object across screens.
     */
    private final class AccountPanel extends VerticalScrollPanel {
        /**
         * The single container that every screen in this panel swaps its content into. The gaps
         * are 16 pixels horizontal and 12 vertical.
         */
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        /**
         * Created green and reused by every screen. The error paths turn it red, and renderReports
         * turns it back to green.
         */
        private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

        /**
         * Runs on the event thread. It returns early when actorPanelCurrent rejects the actor,
         * which keeps a late result from drawing over a newer screen.
         */
        private void renderQuoteEditor(AdminActor actor, JsonObject state) {
            if (!actorPanelCurrent(actor)) {
                return;
            }
            // A missing or non-array "quotes" value gives an empty editor instead of an exception.
            JsonArray quotes = state.has("quotes") && state.get("quotes").isJsonArray()
                    ? state.getAsJsonArray("quotes") : new JsonArray();
            // The revision is read once, when the editor is built. Save sends this same number
            // with the new list, and it falls back to 0 when the field is absent or not a
            // primitive.
            long revision = state.has("revision") && state.get("revision").isJsonPrimitive()
                    ? state.get("revision").getAsLong() : 0L;
            JTextArea editor = editableArea(16);
            StringBuilder lines = new StringBuilder();
            // Each quote goes on its own line, so the text round-trips through the split used on
            // save.
            for (JsonElement quote : quotes) {
                lines.append(quote.getAsString()).append('\n');
            }
            editor.setText(lines.toString());

            JPanel shell = new JPanel(new BorderLayout(0, 10));
            shell.setOpaque(false);
            shell.setBorder(BorderFactory.createEmptyBorder(18, 25, 18, 25));
            JPanel heading = new JPanel(new BorderLayout());
            heading.setOpaque(false);
            heading.add(label("Общий цитатник PIMM", INK, 21, Font.BOLD), BorderLayout.NORTH);
            heading.add(label("Одна строка — одна цитата. Максимум 200 строк по 240 символов.",
                    new Color(71, 86, 109), 12, Font.PLAIN), BorderLayout.SOUTH);
            shell.add(heading, BorderLayout.NORTH);
            shell.add(new JScrollPane(editor), BorderLayout.CENTER);

            JButton save = goldButton("СОХРАНИТЬ ЦИТАТЫ", 190);
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(e -> render());
            save.addActionListener(e -> {
                // One non-blank line per quote
                JsonArray updated = new JsonArray();
                // The pattern \R splits on any line break, including \r\n. For example, "a\r\n  \n
                // b " becomes ["a", "b"] after trimming and dropping blank lines.
                for (String line : editor.getText().split("\\R")) {
                    String value = line.trim();
                    if (!value.isEmpty()) {
                        updated.add(value);
                    }
                }
                // An all-blank editor never reaches the server. Only the status message changes,
                // and the save button stays enabled.
                if (updated.isEmpty()) {
                    status.setText("Добавьте хотя бы одну цитату.");
                    return;
                }
                // The actorPanelCurrent check is repeated here, at the start of the task and
                // inside each invokeLater, so a panel that went stale at any point ignores the
                // outcome.
                if (!actorPanelCurrent(actor)) {
                    return;
                }
                // Disabling the button blocks double submits. Only the failure path re-enables it,
                // because success rebuilds the screen through quoteEditor.
                save.setEnabled(false);
                executor.submit(() -> {
                    try {
                        if (!actorPanelCurrent(actor)) {
                            return;
                        }
                        // This call and refreshQuotes both run on the virtual thread before any UI
                        // work is posted back. An exception from either one lands in the catch
                        // below.
                        api.updateQuotes(actor.token(), updated, revision);
                        refreshQuotes();
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            status.setText("Общий цитатник обновлён и перечитан с сервера.");
                            quoteEditor();
                        });
                    } catch (Exception error) {
                        // The error message is shown as it is, and the button is re-enabled so the
                        // same edit can be retried.
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            save.setEnabled(true);
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            buttons.setOpaque(false);
            buttons.add(save);
            buttons.add(back);
            shell.add(buttons, BorderLayout.SOUTH);

            // removeAll, then add, then revalidate and repaint: revalidate recomputes the layout
            // for the new children, and repaint clears what the old ones drew.
            body.removeAll();
            body.add(shell, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Opens the list with the filter that BugReportFilter.initial picks for this data.
         */
        private void renderReports(JsonArray reports) {
            renderReports(reports, BugReportFilter.initial(reports));
        }

        /**
         * Redraws everything from the given array. Changing the filter re-renders from memory
         * without fetching again, and only the refresh button reloads from the server.
         */
        private void renderReports(JsonArray reports, BugReportFilter filter) {
            int news = 0;
            int work = 0;
            int done = 0;
            // Any state other than RESOLVED or REVIEWING counts as new, including a missing one.
            // States NEW, REVIEWING, RESOLVED and null give 2 new, 1 in work and 1 done.
            for (JsonElement reportElement : reports) {
                JsonObject envelope = reportElement.getAsJsonObject();
                String state = BugReportFilter.state(envelope);
                if ("RESOLVED".equals(state)) {
                    done++;
                } else if ("REVIEWING".equals(state)) {
                    work++;
                } else {
                    news++;
                }
            }
            JPanel list = new VerticalScrollPanel();
            list.setOpaque(false);
            list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
            list.setBorder(BorderFactory.createEmptyBorder(12, 18, 18, 18));

            JLabel heading = label("Баг-репорты игроков", INK, 22, Font.BOLD);
            heading.setAlignmentX(Component.LEFT_ALIGNMENT);
            list.add(heading);
            list.add(Box.createVerticalStrut(5));
            JTextArea summary = area("Новые: " + news + "   •   В работе: " + work + "   •   "
                    + "Проверенные: " + done + "   •   "
                    + "Всего: " + reports.size(), new Color(71, 86, 109), 13);
            summary.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Capping the height stops BoxLayout from stretching the summary to fill spare
            // vertical space.
            summary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
            list.add(summary);
            list.add(Box.createVerticalStrut(10));

            JComboBox<BugReportFilter> scope = styledCombo(
                    new JComboBox<>(BugReportFilter.values()));
            scope.setFont(new Font("Segoe UI", Font.BOLD, 12));
            scope.setMaximumSize(new Dimension(230, 38));
            scope.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The selection is set before the listener is attached, so setting it does not trigger
            // a re-render.
            scope.setSelectedItem(filter);
            scope.addActionListener(event -> {
                BugReportFilter selected = (BugReportFilter) scope.getSelectedItem();
                // Reselecting the active filter does nothing, and any other choice rebuilds the
                // whole list with the same reports.
                if (selected != null && selected != filter) {
                    renderReports(reports, selected);
                }
            });
            list.add(scope);
            list.add(Box.createVerticalStrut(14));

            int visible = 0;
            for (JsonElement reportElement : reports) {
                JsonObject envelope = reportElement.getAsJsonObject();
                String state = BugReportFilter.state(envelope);
                // The state is still computed for every report, but only reports that pass the
                // filter get a card.
                if (!filter.matches(envelope)) {
                    continue;
                }
                list.add(reportCard(envelope, state));
                list.add(Box.createVerticalStrut(12));
                visible++;
            }
            if (visible == 0) {
                // The hint about other filters appears only when OPEN is empty and at least one
                // resolved report exists. Every other empty case gets the generic message.
                String message = filter == BugReportFilter.OPEN && done > 0
                        ? "Открытых баг-репортов нет. Завершённые доступны в «ПРОВЕРЕННЫЕ» или «ВСЕ»."
                        : "В выбранном разделе баг-репортов нет.";
                JLabel empty = label(message, new Color(92, 104, 125), 14, Font.PLAIN);
                empty.setAlignmentX(Component.LEFT_ALIGNMENT);
                list.add(empty);
                list.add(Box.createVerticalStrut(20));
            }

            JButton refresh = goldButton("ОБНОВИТЬ СПИСОК", 190);
            refresh.addActionListener(e -> adminReports());
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(e -> render());
            list.add(actionRow(refresh, back));

            body.removeAll();
            body.add(list, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            // Resets the color to green, because an earlier failure in updateReport or
            // deleteReport may have left it red.
            status.setForeground(new Color(64, 137, 99));
            status.setText("Каждый баг-репорт хранится на сервере и имеет отдельный статус.");
        }

        /**
         * The state chooses both the accent color and the badge text. Unknown or missing states
         * get the red "new" styling.
         */
        private JPanel reportCard(JsonObject envelope, String state) {
            JsonObject report = envelope.getAsJsonObject("report");
            Color accent = "RESOLVED".equals(state) ? new Color(57, 145, 100)
                    : "REVIEWING".equals(state) ? new Color(202, 139, 35) : new Color(192, 65, 76);
            PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, accent);
            card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
            card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Caps the card at 760 pixels, so BoxLayout can widen it but never make it taller than
            // that.
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 760));

            JPanel headline = new JPanel(new BorderLayout(10, 0));
            headline.setOpaque(false);
            headline.setAlignmentX(Component.LEFT_ALIGNMENT);
            headline.add(label(jsonText(report, "title", "Без названия"), INK, 16, Font.BOLD),
                    BorderLayout.CENTER);
            String badgeText = "RESOLVED".equals(state) ? "ПРОВЕРЕНО"
                    : "REVIEWING".equals(state) ? "В РАБОТЕ" : "НОВОЕ";
            JLabel badge = label(badgeText, Color.WHITE, 11, Font.BOLD);
            badge.setOpaque(true);
            badge.setBackground(accent);
            badge.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));
            headline.add(badge, BorderLayout.EAST);
            card.add(headline);
            card.add(Box.createVerticalStrut(5));
            card.add(label(jsonText(report, "category", "Другое") + "  •  "
                    + jsonText(envelope, "username", "?") + "  •  "
                    + jsonText(envelope, "received", ""), new Color(85, 99, 120), 11, Font.PLAIN));
            card.add(Box.createVerticalStrut(9));

            // The description block is always added, even when empty, while the steps, expected
            // result and logs blocks appear only when they are not blank.
            card.add(reportTextBlock("ЧТО ПРОИЗОШЛО", jsonText(report, "description", ""), 92));
            String steps = jsonText(report, "steps", "");
            if (!steps.isBlank()) {
                card.add(reportTextBlock("КАК ПОВТОРИТЬ", steps, 86));
            }
            String expected = jsonText(report, "expected", "");
            if (!expected.isBlank()) {
                card.add(reportTextBlock("ОЖИДАЕМЫЙ РЕЗУЛЬТАТ", expected, 70));
            }
            String logs = jsonText(report, "logs", "");
            if (!logs.isBlank()) {
                card.add(reportTextBlock("ТЕХНИЧЕСКИЙ ЖУРНАЛ", logs, 118));
            }

            JTextField note = field(jsonText(envelope, "adminNote", ""));
            note.setToolTipText("Комментарий администратора по этому обращению");
            note.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            note.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(label("Заметка администратора", INK, 11, Font.BOLD));
            card.add(Box.createVerticalStrut(4));
            card.add(note);
            card.add(Box.createVerticalStrut(9));

            // Every action button on the card sends this id. A missing id becomes an empty string
            // and is still sent.
            String id = jsonText(envelope, "id", "");
            JButton newState = darkButton("НОВОЕ", 100);
            JButton reviewing = darkButton("В РАБОТЕ", 135);
            JButton resolved = goldButton("ПРОВЕРЕНО", 155);
            JButton saveNote = darkButton("СОХРАНИТЬ ЗАМЕТКУ", 190);
            JButton delete = darkButton("УДАЛИТЬ", 110);
            delete.setForeground(PimmTheme.ERROR);
            newState.addActionListener(e -> updateReport(id, "NEW", note.getText(), newState));
            reviewing.addActionListener(e -> updateReport(id, "REVIEWING", note.getText(), reviewing));
            resolved.addActionListener(e -> updateReport(id, "RESOLVED", note.getText(), resolved));
            // Saving a note resends the state the card was built with, so it does not change the
            // state unless the server changed it since the last render.
            saveNote.addActionListener(e -> updateReport(id, state, note.getText(), saveNote));
            delete.addActionListener(e -> deleteReport(id, delete));
            card.add(actionRow(newState, reviewing, resolved, saveNote, delete));
            card.add(Box.createVerticalStrut(4));
            // The reviewer part is added only when the envelope has a "reviewedBy" key.
            card.add(label("ID: " + id + (envelope.has("reviewedBy")
                    ? "  •  Последний администратор: " + jsonText(envelope, "reviewedBy", "") : ""),
                    PimmTheme.TEXT_MUTED, 10, Font.PLAIN));
            return card;
        }

        private JPanel reportTextBlock(String title, String text, int height) {
            JPanel block = new JPanel(new BorderLayout(0, 4));
            block.setOpaque(false);
            block.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The height argument caps how tall the block can grow, and the scroll pane handles
            // longer text.
            block.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
            block.add(label(title, PimmTheme.ARCANE_ACCENT, 10, Font.BOLD), BorderLayout.NORTH);
            JTextArea textArea = area(text, PimmTheme.TEXT_SECONDARY, 12);
            JScrollPane scroll = new JScrollPane(textArea);
            scroll.setBorder(BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE));
            block.add(scroll, BorderLayout.CENTER);
            return block;
        }

        /**
         * Shared by the four state and note buttons. The clicked button is passed in, so only that
         * button is disabled while the call is in flight.
         */
        private void updateReport(String id, String newState, String note, JButton button) {
            // A null actor means captureAdminActor gave nothing to act with, and the click is
            // ignored without any UI change.
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            button.setEnabled(false);
            status.setText("Сохраняем состояние обращения " + id + "…");
            // The request sends the token held in the captured actor, and the window field is not
            // read here.
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    api.updateBugReport(actor.token(), id, newState, note);
                    SwingUtilities.invokeLater(() -> {
                        // Reloads only if the actor is still current and body is still inside this
                        // window. A panel that has been detached or replaced skips the reload.
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            adminReports();
                        }
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            button.setEnabled(true);
                            // Errors turn the status red. The next successful renderReports turns
                            // it green again.
                            status.setForeground(new Color(201, 68, 68));
                            status.setText(error.getMessage());
                        }
                    });
                }
            });
        }

        /**
         * The confirmation dialog is modal and runs on the event thread before anything else.
         * Choosing No or closing the dialog leaves everything untouched.
         */
        private void deleteReport(String id, JButton button) {
            int confirm = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Удалить баг-репорт " + id + " и связанную заявку поддержки?", "Удаление баг-репорта",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            // The actor is captured only after confirmation, so the check reflects the state at
            // the moment the user agreed.
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            button.setEnabled(false);
            status.setText("Удаляем обращение " + id + "…");
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    api.deleteBugReport(actor.token(), id);
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            adminReports();
                        }
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            button.setEnabled(true);
                            status.setForeground(new Color(201,68,68));
                            status.setText(error.getMessage());
                        }
                    });
                }
            });
        }

        /**
         * Returns the fallback when the object is null, the field is missing or the field is JSON
         * null. For example, {"title": null} gives "Без названия".
         */
        private String jsonText(JsonObject object, String field, String fallback) {
            return object != null && object.has(field) && !object.get(field).isJsonNull()
                    ? object.get(field).getAsString() : fallback;
        }

    }

    /**
     * A snapshot taken before a background call. Its token is sent with the request, and the
     * record is later checked with adminActorCurrent to decide whether results still apply.
     */
    private record AdminActor(String token, Profile profile, long generation) {
    }

    /**
     * A panel for use inside a JScrollPane that keeps the viewport's width and scrolls only
     * vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * A scroll-arrow or wheel step moves 20 pixels in either direction.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        /**
         * A page step is the visible height minus 40, with a minimum of 80. A 500-pixel view pages
         * by 460, and a 100-pixel view pages by 80.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(80, visibleRect.height - 40);
        }

        /**
         * Tracking the width forces the content to lay out at the viewport's width, so no
         * horizontal scrollbar appears.
         */
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * Not tracking the height lets the content grow taller than the viewport, and the vertical
         * scrollbar then takes over.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
