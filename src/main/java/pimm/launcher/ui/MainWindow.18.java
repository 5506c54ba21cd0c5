/*
 * Builds the support-center screen of the launcher's account area: it turns a JSON array of
 * support tickets into a dashboard with a metrics header, a filter and search toolbar, a form for
 * a new ticket, and one card per matching ticket with its message thread and action buttons.
 * Rendering and filtering happen on the Swing event thread. Filtering re-renders from the same
 * ticket array without a new request. Network work runs on the window's executor, and its results
 * come back through SwingUtilities.invokeLater. Every callback first checks that the AdminActor
 * snapshot it captured is still current; if not, it does nothing.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;

/**
 * Main launcher frame holding the API client, a background executor and the signed-in session
 * state that panels read when they build AdminActor snapshots.
 */
public final class MainWindow extends JFrame {
    /**
     * Shared accent for resolved or closed tickets, used for the history metric, archived ticket
     * borders and their status labels.
     */
    private static final Color GREEN = PimmTheme.SUCCESS;

    /**
     * In the shown code the client is only called inside executor tasks, so a blocking request
     * never runs on the Swing event thread.
     */
    private final PimmApiClient api;
    /**
     * Every submitted task gets its own virtual thread, so several slow requests, such as a send
     * and a reply, can wait in parallel without a fixed pool size.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Volatile so that a value written on one thread is seen by reads on other threads, such as
     * executor tasks and the Swing event thread.
     */
    private volatile Profile profile;
    private volatile String token;

    /**
     * Immutable snapshot of the session a screen was built for; the generation number lets
     * adminActorCurrent and actorPanelCurrent decide whether a delayed callback still belongs to
     * the current screen.
     */
    private record AdminActor(String token, Profile profile, long generation) {
    }

    /**
     * Panel for use inside a scroll pane: it tracks the viewport width but not its height, so
     * content wraps to the visible width and only ever scrolls vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Each arrow key or wheel notch moves 20 pixels, whatever the orientation or
            // direction.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step keeps 40 pixels of the previous view for context but never moves less
            // than 80; a 600 px viewport scrolls 560 px, a 100 px viewport scrolls 80.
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
     * Account area whose screens are drawn into the shared body panel; every render method swaps
     * out the body's whole content.
     */
    private final class AccountPanel extends VerticalScrollPanel {
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        /**
         * Feedback line for the new-ticket form; the send handler writes both validation messages
         * and server results here.
         */
        private final JLabel status = MainWindow.label("", new Color(64, 137, 99), 12, Font.BOLD);

        /**
         * Rebuilds the support screen from an already fetched ticket array; selectedFilter is the
         * name of a SupportFilter and query may be null. It touches live components, so it must
         * run on the Swing event thread. Every click of the apply button calls it again with the
         * same array.
         */
        private void renderSupportCenter(JsonArray tickets, String selectedFilter, String query,
                                         AdminActor actor) {
            // The first pass counts over all tickets, ignoring the current filter, so the header
            // metrics always describe the full list.
            List<SupportDashboardPanel.Ticket> visibleTickets = new ArrayList<>();
            int active = 0;
            int archived = 0;
            // Non-object entries are skipped here but still counted by tickets.size() below: three
            // objects, one of them RESOLVED, plus one stray string give 2 active, 1 in history and
            // 4 in total.
            for (JsonElement element : tickets) {
                if (!element.isJsonObject()) {
                    continue;
                }
                if (isArchivedTicket(element.getAsJsonObject())) {
                    archived++;
                } else {
                    active++;
                }
            }

            PimmSurface header = new PimmSurface(
                    PimmSurface.Level.ELEVATED,
                    PimmTheme.ARCANE_ACCENT
            );
            header.setLayout(new BorderLayout(12, 0));
            header.setBorder(BorderFactory.createEmptyBorder(15, 17, 15, 17));
            header.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Unbounded width but a height capped at 98 px, so a vertical box layout cannot
            // stretch the header to fill spare space.
            header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 98));

            JPanel titleBlock = MainWindow.transparent();
            titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
            // Users with the tickets.manage permission get the staff queue title and subtitle;
            // everyone else gets the personal title.
            JLabel title = MainWindow.label(
                    actor.profile().can("tickets.manage")
                            ? "ЦЕНТР ПОДДЕРЖКИ"
                            : "МОИ ОБРАЩЕНИЯ",
                    PimmTheme.TEXT_PRIMARY,
                    18,
                    Font.BOLD
            );
            title.setAlignmentX(Component.LEFT_ALIGNMENT);
            titleBlock.add(title);

            JTextArea subtitle = MainWindow.area(
                    actor.profile().can("tickets.manage")
                            ? "Единая очередь игроков, переписка, статусы и завершённая история."
                            : "Ответы поддержки, активные обращения и завершённая история в одном месте.",
                    PimmTheme.TEXT_SECONDARY,
                    11
            );
            subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            subtitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            titleBlock.add(Box.createVerticalStrut(4));
            titleBlock.add(subtitle);
            header.add(titleBlock, BorderLayout.CENTER);

            JPanel metrics = MainWindow.transparent(new GridLayout(1, 3, 6, 0));
            metrics.add(supportMetric("АКТИВНЫЕ", active, PimmTheme.ENERGY_ACCENT));
            metrics.add(supportMetric("ИСТОРИЯ", archived, GREEN));
            metrics.add(supportMetric("ВСЕГО", tickets.size(), PimmTheme.ARCANE_ACCENT));
            header.add(metrics, BorderLayout.EAST);

            PimmSurface toolbar = new PimmSurface(
                    PimmSurface.Level.SECONDARY,
                    PimmTheme.BORDER_SUBTLE
            );
            toolbar.setLayout(new BorderLayout(8, 0));
            toolbar.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            toolbar.setAlignmentX(Component.LEFT_ALIGNMENT);
            toolbar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));

            JComboBox<SupportFilter> filter = MainWindow.styledCombo(new JComboBox<>(SupportFilter.values()));
            // The incoming filter name is parsed back into an enum value, so the toolbar shows the
            // filter this render was made with.
            filter.setSelectedItem(SupportFilter.parse(selectedFilter));
            filter.setPreferredSize(new Dimension(145, 36));

            // A null query shows as an empty field, while the matching pass below still receives
            // the original null.
            JTextField search = MainWindow.field(query == null ? "" : query);
            search.putClientProperty("JTextField.placeholderText",
                    "Поиск по теме, игроку или ID");

            JButton apply = MainWindow.darkButton("НАЙТИ", 72);
            // Searching needs no request; it re-renders from the cached array with the new filter
            // and text. A panel whose actor is no longer current ignores the click.
            apply.addActionListener(event -> {
                if (MainWindow.this.adminActorCurrent(actor)) {
                    renderSupportCenter(tickets,
                            ((SupportFilter) filter.getSelectedItem()).name(),
                            search.getText(), actor);
                }
            });
            // Pressing Enter in the search field acts exactly like clicking the search button.
            search.addActionListener(event -> apply.doClick());

            JButton refresh = MainWindow.darkButton("ОБНОВИТЬ", 88);
            // Unlike search, refresh goes through supportCenter instead of reusing the cached
            // tickets array.
            refresh.addActionListener(event -> supportCenter());
            toolbar.add(filter, BorderLayout.WEST);
            toolbar.add(search, BorderLayout.CENTER);
            toolbar.add(actionRow(apply, refresh), BorderLayout.EAST);

            PimmSurface composer = new PimmSurface(
                    PimmSurface.Level.PRIMARY,
                    PimmTheme.ARCANE_ACCENT
            );
            composer.setLayout(new BoxLayout(composer, BoxLayout.Y_AXIS));
            composer.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            composer.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Minimum, preferred and maximum heights are all 500 px, so the form keeps a fixed
            // height while its width can still grow.
            composer.setMinimumSize(new Dimension(0, 500));
            composer.setPreferredSize(new Dimension(440, 500));
            composer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 500));
            JLabel composerTitle = MainWindow.label(
                    "НОВОЕ ОБРАЩЕНИЕ",
                    PimmTheme.TEXT_PRIMARY,
                    17,
                    Font.BOLD
            );
            composerTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            composer.add(composerTitle);
            composer.add(Box.createVerticalStrut(16));

            JComboBox<SupportTopic> topic = MainWindow.styledCombo(new JComboBox<>(SupportTopic.values()));
            // The drop-down shows every topic at once without an inner scrollbar.
            topic.setMaximumRowCount(SupportTopic.values().length);
            topic.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            topic.setMinimumSize(new Dimension(0, 38));
            topic.setPreferredSize(new Dimension(400, 38));
            JTextField subject = MainWindow.field("");
            JTextArea message = MainWindow.editableArea(5);
            MainWindow.this.addReportField(composer, "Тип обращения", topic, 38);
            JTextArea topicHint = MainWindow.area(
                    SupportTopic.QUESTION.hint(),
                    PimmTheme.TEXT_SECONDARY,
                    11
            );
            topicHint.setAlignmentX(Component.LEFT_ALIGNMENT);
            topicHint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            // The hint under the topic box follows the selection; it starts with the QUESTION
            // hint.
            topic.addActionListener(event -> topicHint.setText(
                    ((SupportTopic) topic.getSelectedItem()).hint()));
            composer.add(topicHint);
            MainWindow.this.addReportField(composer, "Тема", subject, 40);
            MainWindow.this.addReportField(
                    composer,
                    "Сообщение",
                    MainWindow.styledScroll(message, PimmTheme.BACKGROUND_SECONDARY),
                    165
            );
            JButton send = MainWindow.goldButton("ОТПРАВИТЬ В ПОДДЕРЖКУ", 300);
            send.setFont(PimmTheme.BUTTON.deriveFont(Font.BOLD, 14F));
            send.addActionListener(event -> {
                // Blank or whitespace-only subject or message stops the send before any request is
                // made.
                if (subject.getText().isBlank() || message.getText().isBlank()) {
                    status.setText("Заполните тему и сообщение.");
                    return;
                }
                SupportTopic chosenTopic = (SupportTopic) topic.getSelectedItem();
                String requestSubject = subject.getText().strip();
                // The topic may wrap the typed text, so the 8000-character limit applies to the
                // wrapped result; the subject is stripped before its 120-character check.
                String requestMessage = chosenTopic.message(message.getText());
                if (requestSubject.length() > 120 || requestMessage.length() > 8000) {
                    status.setText("Сократите тему до 120 символов, сообщение — до 7900.");
                    return;
                }
                // Disabled to prevent double sending; only the failure path enables it again, and
                // on success the button stays disabled and supportCenter is called.
                send.setEnabled(false);
                MainWindow.this.executor.submit(() -> {
                    try {
                        // Checked on the worker thread before the request, so a stale actor never
                        // creates a ticket.
                        if (!MainWindow.this.adminActorCurrent(actor)) {
                            return;
                        }
                        MainWindow.this.api.createSupportTicket(actor.token(),
                                chosenTopic.category(), requestSubject, requestMessage);
                        // The UI update goes back to the event thread and checks the actor again,
                        // because the session or screen may have changed while the request was
                        // running.
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            status.setForeground(new Color(64, 137, 99));
                            status.setText("Обращение принято поддержкой PIMM.");
                            supportCenter();
                        });
                    } catch (Exception error) {
                        // On failure the button is enabled again so the user can retry, and the
                        // exception message replaces the status text.
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            send.setEnabled(true);
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            composer.add(MainWindow.this.actionRow(send));

            // The second pass builds cards only for tickets that match both the parsed filter and
            // the search query; a ticket with no status counts as NEW.
            int shownTickets = 0;
            for (JsonElement element : tickets) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject ticket = element.getAsJsonObject();
                boolean historyTicket = isArchivedTicket(ticket);
                if (!SupportFilter.parse(selectedFilter)
                        .matches(jsonText(ticket, "status", "NEW"))
                        || !MainWindow.this.supportTicketMatches(ticket, query)) {
                    continue;
                }
                shownTickets++;
                // Resolved and closed tickets get the green accent, open ones the industrial
                // accent, on both the border and the status label.
                PimmSurface bubble = new PimmSurface(
                        PimmSurface.Level.PRIMARY,
                        historyTicket ? GREEN : PimmTheme.INDUSTRIAL_ACCENT
                );
                bubble.setLayout(new ContentStackLayout());
                bubble.setBorder(BorderFactory.createEmptyBorder(13, 15, 13, 15));
                bubble.setAlignmentX(Component.LEFT_ALIGNMENT);
                String ticketStatus = jsonText(ticket, "status", "NEW");
                JPanel line = MainWindow.transparent(new BorderLayout(8, 0));
                JLabel ticketTitle = MainWindow.label(
                        jsonText(ticket, "title", "Без темы"),
                        PimmTheme.TEXT_PRIMARY,
                        15,
                        Font.BOLD);
                line.add(ticketTitle, BorderLayout.CENTER);
                line.add(MainWindow.label(
                                MainWindow.this.supportStatusText(ticketStatus),
                                historyTicket ? GREEN : PimmTheme.INDUSTRIAL_ACCENT,
                                10,
                                Font.BOLD),
                        BorderLayout.EAST);
                bubble.add(line);
                // The metadata line falls back to the viewer's own username when the ticket has
                // none, and shows the updated time, else the created time, else nothing.
                bubble.add(MainWindow.label(
                        MainWindow.this.supportCategoryText(jsonText(ticket, "category", "QUESTION"))
                                + "  •  "
                                + jsonText(ticket, "username", actor.profile().username())
                                + "  •  ОБНОВЛЕНО "
                                + jsonText(ticket, "updated", jsonText(ticket, "created", "")),
                        PimmTheme.TEXT_MUTED,
                        10,
                        Font.PLAIN));
                bubble.add(Box.createVerticalStrut(9));

                // A missing or non-array messages field is treated as an empty thread.
                JsonArray chronologicalMessages = ticket.has("messages")
                        && ticket.get("messages").isJsonArray()
                        ? ticket.getAsJsonArray("messages")
                        : new JsonArray();
                // An empty thread is replaced by one player message built from the ticket's own
                // username, message and created fields. This message has no id, so it never gets a
                // delete button.
                if (chronologicalMessages.isEmpty()) {
                    JsonObject legacy = new JsonObject();
                    legacy.addProperty("author", jsonText(ticket, "username", actor.profile().username()));
                    legacy.addProperty("sender", "PLAYER");
                    legacy.addProperty("message", jsonText(ticket, "message", ""));
                    legacy.addProperty("created", jsonText(ticket, "created", ""));
                    chronologicalMessages.add(legacy);
                }
                for (JsonElement entry : chronologicalMessages) {
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    JsonObject entryObject = entry.getAsJsonObject();
                    // Only a sender equal to SUPPORT, ignoring case, counts as staff; a missing or
                    // any other sender is drawn as the player.
                    boolean staffSender = "SUPPORT".equalsIgnoreCase(jsonText(entryObject, "sender", "PLAYER"));
                    PimmSurface messageCard = new PimmSurface(
                            PimmSurface.Level.SECONDARY,
                            staffSender ? PimmTheme.ARCANE_ACCENT : PimmTheme.ENERGY_ACCENT);
                    messageCard.setLayout(new ContentStackLayout());
                    messageCard.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));
                    messageCard.setAlignmentX(Component.LEFT_ALIGNMENT);
                    JLabel authorLabel = MainWindow.label(
                            (staffSender ? "ПОДДЕРЖКА  •  " : "ИГРОК  •  ")
                                    + jsonText(entryObject, "author",
                                    staffSender ? "PIMM Support" : actor.profile().username()),
                            staffSender ? PimmTheme.ARCANE_ACCENT : PimmTheme.ENERGY_ACCENT,
                            10,
                            Font.BOLD
                    );
                    authorLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    JPanel authorLine = MainWindow.transparent(new BorderLayout(8, 0));
                    authorLine.setAlignmentX(Component.LEFT_ALIGNMENT);
                    authorLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 29));
                    authorLine.add(authorLabel, BorderLayout.WEST);
                    String messageId = jsonText(entryObject, "id", "");
                    // Authorship is matched by username, ignoring case; a message without an
                    // author never counts as the viewer's own.
                    boolean ownTicketMessage = actor.profile().username()
                            .equalsIgnoreCase(jsonText(entryObject, "author", ""));
                    // A delete button appears only when the message id is exactly 36 characters of
                    // hex digits or dashes, as in a UUID string, and the viewer either wrote the
                    // message or has tickets.manage.
                    if (messageId.matches("[A-Fa-f0-9-]{36}")
                            && (ownTicketMessage || actor.profile().can("tickets.manage"))) {
                        JButton deleteMessage = MainWindow.darkButton("УДАЛИТЬ", 86);
                        deleteMessage.setFont(new Font("Segoe UI", Font.BOLD, 9));
                        deleteMessage.setForeground(new Color(235, 112, 112));
                        deleteMessage.setPreferredSize(new Dimension(86, 27));
                        // The ticket id and message id are read when the card is built; the button
                        // is passed along, presumably so the handler can control it while the
                        // request runs.
                        deleteMessage.addActionListener(event -> MainWindow.this.deleteTicketMessage(
                                jsonText(ticket, "id", ""), messageId, deleteMessage));
                        authorLine.add(deleteMessage, BorderLayout.EAST);
                    }
                    messageCard.add(authorLine);
                    JTextArea content = MainWindow.area(
                            jsonText(entryObject, "message", ""),
                            PimmTheme.TEXT_SECONDARY,
                            12);
                    content.setAlignmentX(Component.LEFT_ALIGNMENT);
                    messageCard.add(Box.createVerticalStrut(3));
                    messageCard.add(content);
                    JLabel timestamp = MainWindow.label(
                            jsonText(entryObject, "created", ""),
                            PimmTheme.TEXT_MUTED,
                            9,
                            Font.PLAIN
                    );
                    timestamp.setAlignmentX(Component.LEFT_ALIGNMENT);
                    messageCard.add(timestamp);
                    bubble.add(messageCard);
                    bubble.add(Box.createVerticalStrut(6));
                }
                // A ticket without an id gives an empty string here, and reply, delete and status
                // actions then send that empty id.
                String ticketId = jsonText(ticket, "id", "");
                JTextArea reply = MainWindow.editableArea(3);
                JScrollPane replyScroll = new JScrollPane(reply);
                replyScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
                replyScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 78));
                bubble.add(MainWindow.label(
                        actor.profile().can("tickets.manage")
                                ? "Ответ поддержки"
                                : "Ваш ответ",
                        PimmTheme.TEXT_SECONDARY,
                        10,
                        Font.BOLD
                ));
                bubble.add(Box.createVerticalStrut(4));
                bubble.add(replyScroll);
                bubble.add(Box.createVerticalStrut(7));
                JButton sendReply = MainWindow.goldButton("ОТПРАВИТЬ ОТВЕТ", 180);
                // The reply text is read when the button is clicked, not when the card is built.
                sendReply.addActionListener(event -> MainWindow.this.replyTicket(
                        ticketId, reply.getText(), sendReply));
                JButton deleteTicket = MainWindow.darkButton("УДАЛИТЬ", 118);
                deleteTicket.setForeground(new Color(235, 112, 112));
                deleteTicket.addActionListener(event -> MainWindow.this.deleteTicket(
                        ticketId, jsonText(ticket, "title", "Без темы"), deleteTicket));
                bubble.add(actionRow(sendReply, deleteTicket));
                // Only users with tickets.manage get status buttons. Each one sends the ticket's
                // current staff note unchanged along with its fixed status name.
                if (actor.profile().can("tickets.manage")) {
                    String currentNote = jsonText(ticket, "staffNote", "");
                    bubble.add(Box.createVerticalStrut(7));
                    JButton progress = MainWindow.darkButton("В РАБОТЕ", 130);
                    JButton waiting = MainWindow.darkButton("ЖДЁМ ИГРОКА", 145);
                    JButton resolved = MainWindow.goldButton("РЕШЕНО", 120);
                    progress.addActionListener(event -> MainWindow.this.updateTicket(
                            ticketId, "IN_PROGRESS", currentNote, progress));
                    waiting.addActionListener(event -> MainWindow.this.updateTicket(
                            ticketId, "WAITING_PLAYER", currentNote, waiting));
                    resolved.addActionListener(event -> MainWindow.this.updateTicket(
                            ticketId, "RESOLVED", currentNote, resolved));
                    bubble.add(actionRow(progress, waiting, resolved));
                }
                bubble.add(Box.createVerticalStrut(5));
                bubble.add(MainWindow.label(
                        "ID: " + jsonText(ticket, "id", ""),
                        new Color(116, 126, 143),
                        10,
                        Font.PLAIN));
                // The dashboard gets a ready-built bubble with its title, status and update line,
                // in the same order as the ticket array.
                visibleTickets.add(new SupportDashboardPanel.Ticket(
                        jsonText(ticket, "title", "Без темы"),
                        MainWindow.this.supportStatusText(ticketStatus),
                        "Обновлено: "
                                + jsonText(ticket, "updated", jsonText(ticket, "created", "")),
                        bubble));
            }
            SupportDashboardPanel dashboard = new SupportDashboardPanel(
                    header, composer, toolbar, visibleTickets);
            JButton back = MainWindow.darkButton("НАЗАД", 100);
            // Going back calls render, which redraws the account screen in place of the support
            // center.
            back.addActionListener(event -> render());
            JPanel shell = MainWindow.transparent(new BorderLayout(0, 10));
            shell.add(dashboard, BorderLayout.CENTER);
            shell.add(actionRow(back), BorderLayout.SOUTH);

            // The whole body content is replaced. revalidate is needed to lay out the new
            // component tree, and repaint to clear the old pixels.
            body.removeAll();
            body.add(shell, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Small metric tile: a large number in the given accent color above a small muted caption,
         * both centered.
         */
        private JPanel supportMetric(String label, int value, Color color) {
            PimmSurface panel = new PimmSurface(
                    PimmSurface.Level.SECONDARY,
                    color
            );
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(7, 11, 7, 11));
            JLabel number = MainWindow.label(String.valueOf(value), color, 18, Font.BOLD);
            JLabel text = MainWindow.label(label, PimmTheme.TEXT_MUTED, 8, Font.BOLD);
            number.setAlignmentX(Component.CENTER_ALIGNMENT);
            text.setAlignmentX(Component.CENTER_ALIGNMENT);
            panel.add(number);
            panel.add(text);
            return panel;
        }

        /**
         * A ticket counts as history only when its status is RESOLVED or CLOSED, ignoring case. A
         * missing status defaults to NEW, so such tickets count as active.
         */
        private boolean isArchivedTicket(JsonObject ticket) {
            String status = jsonText(ticket, "status", "NEW");
            return "RESOLVED".equalsIgnoreCase(status) || "CLOSED".equalsIgnoreCase(status);
        }
    }
}
