/*
 * Loads administrator data for the launcher's main window and lets an administrator act on support
 * tickets through a server API. Every admin action follows the same path. It captures an
 * AdminActor snapshot on the Swing event thread and disables the button that started it. It then
 * runs the blocking API call on the executor and returns to the event thread with invokeLater,
 * either to refresh or to show the error. The actor is rechecked before the call and again before
 * the UI is touched, so work started under a session that has since changed is dropped. Loading
 * accounts tries the bootstrap and users endpoints first, then falls back to a read-only plain
 * accounts list when they fail with an I/O error.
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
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
   * Each submitted task gets its own virtual thread, so blocking network calls never run on the
   * Swing event thread; tasks are submitted and not awaited.
   */
  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
  /**
   * Marked volatile so a value written on one thread is visible to both the event thread and
   * executor tasks without locking.
   */
  private volatile Profile profile;
  private volatile String token;

  /**
   * Snapshot of the session taken when an action starts and carried into the worker and UI
   * callbacks, so results can be matched to the session they were started for.
   */
  private record AdminActor(String token, Profile profile, long generation) {}

  private record AdminBootstrapData(
      String actorRole, long actorPriority, Set<String> availableActions) {}

  private record AdminUsersData(JsonArray accounts, JsonArray roles) {}

  /**
   * Extends IOException to mark an answer with the wrong shape; adminAccounts catches it before
   * the general IOException so it is not mistaken for an unavailable endpoint.
   */
  private static final class AdminContractException extends IOException {
    private AdminContractException(String message) {
      super(message);
    }
  }

  /**
   * Panel that always matches the viewport width and never stretches to its height, so a scroll
   * pane around it only ever scrolls vertically.
   */
  private static class VerticalScrollPanel extends JPanel implements Scrollable {
    VerticalScrollPanel() {}

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
      return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
      // A page step is the visible height less 40 pixels of overlap, with a floor of 80: a
      // 300-pixel view scrolls 260 pixels, and a 100-pixel view scrolls 80.
      return Math.max(80, visible.height - 40);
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

  private final class AccountPanel extends VerticalScrollPanel {
    private final JPanel body = new JPanel(new BorderLayout(16, 12));
    /**
     * Single status line shared by all ticket actions for both errors and success messages.
     */
    private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

    private boolean supportTicketMatches(JsonObject ticket, String query) {
      // A null or blank query matches every ticket; lowercasing with Locale.ROOT keeps matching
      // independent of the default locale.
      String value = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
      if (value.isEmpty()) return true;
      // Fields are joined with spaces and searched as one substring, so a query can span fields:
      // title "Crash", username "player1", id "42", category "BUG" gives "crash player1 42 bug",
      // which matches "42 bug".
      return (jsonText(ticket, "title", "")
              + " "
              + jsonText(ticket, "username", "")
              + " "
              + jsonText(ticket, "id", "")
              + " "
              + jsonText(ticket, "category", ""))
          .toLowerCase(Locale.ROOT)
          .contains(value);
    }

    private String supportStatusText(String value) {
      // A null or unrecognised status falls to the default label, so unknown server states display
      // like new tickets.
      return switch (value == null ? "" : value.toUpperCase(Locale.ROOT)) {
        case "IN_PROGRESS" -> "В РАБОТЕ";
        case "WAITING_PLAYER" -> "ЖДЁМ ИГРОКА";
        case "RESOLVED" -> "РЕШЕНО";
        case "CLOSED" -> "ЗАКРЫТО";
        default -> "НОВОЕ";
      };
    }

    private String supportCategoryText(String value) {
      // A null or unrecognised category falls to the default label, in the same way as the status
      // mapping.
      return switch (value == null ? "" : value.toUpperCase(Locale.ROOT)) {
        case "PROBLEM" -> "ПРОБЛЕМА";
        case "APPEAL" -> "АПЕЛЛЯЦИЯ";
        case "BUG" -> "ОШИБКА";
        default -> "ВОПРОС";
      };
    }

    private void updateTicket(String id, String state, String note, JButton button) {
      // The snapshot is taken on the event thread before submitting; null means no admin session,
      // and nothing is sent.
      AdminActor actor = captureAdminActor();
      if (actor == null) return;
      // The button is disabled before the request so repeated clicks cannot send it twice; it is
      // re-enabled only on failure, because success calls supportCenter instead.
      button.setEnabled(false);
      executor.submit(
          () -> {
            try {
              // Rechecked on the worker thread, so the request is skipped if the session changed
              // between the click and the task running.
              if (!adminActorCurrent(actor)) return;
              api.updateSupportTicket(actor.token(), id, state, note);
              SwingUtilities.invokeLater(
                  () -> {
                    // Swing is touched only on the event thread, and only while the panel still
                    // belongs to this actor.
                    if (actorPanelCurrent(actor)) supportCenter();
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    button.setEnabled(true);
                    status.setText(error.getMessage());
                  });
            }
          });
    }

    private void replyTicket(String id, String message, JButton button) {
      // Blank replies are rejected on the event thread before any session check or network call.
      if (message == null || message.isBlank()) {
        status.setText("Введите текст ответа.");
        return;
      }
      AdminActor actor = captureAdminActor();
      if (actor == null) return;
      button.setEnabled(false);
      executor.submit(
          () -> {
            try {
              if (!adminActorCurrent(actor)) return;
              api.replySupportTicket(actor.token(), id, message);
              SwingUtilities.invokeLater(
                  () -> {
                    if (actorPanelCurrent(actor)) supportCenter();
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    button.setEnabled(true);
                    status.setText(error.getMessage());
                  });
            }
          });
    }

    private void deleteTicket(String id, String title, JButton button) {
      // The dialog is modal on the event thread; any answer other than Yes, including closing the
      // dialog, cancels the deletion.
      int answer =
          JOptionPane.showConfirmDialog(
              MainWindow.this,
              "Удалить обращение «"
                  + title
                  + "» и всю переписку?\nЭто действие нельзя отменить.",
              "Удаление обращения",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE);
      if (answer != JOptionPane.YES_OPTION) return;
      AdminActor actor = captureAdminActor();
      if (actor == null) return;
      button.setEnabled(false);
      executor.submit(
          () -> {
            try {
              if (!adminActorCurrent(actor)) return;
              api.deleteSupportTicket(actor.token(), id);
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    // Green is set explicitly because the shared status label may still carry an
                    // earlier error colour.
                    status.setForeground(GREEN);
                    status.setText("Обращение удалено из истории.");
                    supportCenter();
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    button.setEnabled(true);
                    status.setText(error.getMessage());
                  });
            }
          });
    }

    private void deleteTicketMessage(String ticketId, String messageId, JButton button) {
      int answer =
          JOptionPane.showConfirmDialog(
              MainWindow.this,
              "Удалить это сообщение из переписки?",
              "Удаление сообщения",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE);
      if (answer != JOptionPane.YES_OPTION) return;
      AdminActor actor = captureAdminActor();
      if (actor == null) return;
      button.setEnabled(false);
      executor.submit(
          () -> {
            try {
              if (!adminActorCurrent(actor)) return;
              api.deleteSupportMessage(actor.token(), ticketId, messageId);
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    status.setForeground(GREEN);
                    status.setText("Сообщение удалено.");
                    supportCenter();
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    button.setEnabled(true);
                    status.setForeground(PimmTheme.ERROR);
                    status.setText(error.getMessage());
                  });
            }
          });
    }

    private void adminAccounts() {
      // Old content is replaced by a loading label right away, before any network work starts.
      body.removeAll();
      JLabel loading = label("Загрузка заявок и ролей…", INK, 14, Font.BOLD);
      loading.setHorizontalAlignment(SwingConstants.CENTER);
      body.add(loading, BorderLayout.CENTER);
      body.revalidate();
      body.repaint();
      AdminActor actor = captureAdminActor();
      // Without a session the loading label turns into the message, and no request is made.
      if (actor == null) {
        loading.setText("Сессия администратора недоступна. Войдите снова.");
        return;
      }
      executor.submit(
          () -> {
            try {
              JsonArray accounts;
              // Defaults that survive on the legacy path: no roles, no actions, and priority -1.
              JsonArray roles = new JsonArray();
              Set<String> availableActions = Set.of();
              boolean controlPlane = true;
              String warning = "";
              String actorRole = actor.profile().role();
              long actorPriority = -1L;
              try {
                // The bootstrap is fetched first because its result is passed into
                // requireAdminUsers to check the users answer.
                AdminBootstrapData bootstrap =
                    requireAdminBootstrap(api.adminBootstrap(actor.token()), actor.profile());
                AdminUsersData users =
                    requireAdminUsers(api.adminUsers(actor.token()), bootstrap);
                accounts = users.accounts();
                roles = users.roles();
                availableActions = bootstrap.availableActions();
                actorRole = bootstrap.actorRole();
                actorPriority = bootstrap.actorPriority();
              } catch (AdminContractException incompatible) {
                throw incompatible;
              } catch (IOException unavailable) {
                // Older servers only expose the plain accounts list; show it read-only.
                JsonObject legacy = api.accounts(actor.token());
                if (!legacy.has("accounts") || !legacy.get("accounts").isJsonArray()) {
                  throw new AdminContractException(
                      "Legacy API не вернул список аккаунтов");
                }
                accounts = legacy.getAsJsonArray("accounts");
                controlPlane = false;
                warning =
                    "Показан список только для чтения: безопасные действия доступны "
                        + "двум основным администраторам.";
              }
              // Effectively final copies are needed for the lambda because the originals are
              // reassigned inside the try.
              JsonArray loaded = accounts;
              JsonArray loadedRoles = roles;
              Set<String> actions = availableActions;
              boolean actionsAvailable = controlPlane;
              String notice = warning;
              String loadedActorRole = actorRole;
              long loadedActorPriority = actorPriority;
              SwingUtilities.invokeLater(
                  () -> {
                    // A result loaded for a session that is no longer current is discarded and not
                    // rendered.
                    if (!adminActorCurrent(actor)) return;
                    renderAdminAccounts(
                        loaded,
                        loadedRoles,
                        actions,
                        actionsAvailable,
                        notice,
                        loadedActorRole,
                        loadedActorPriority);
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    if (!adminActorCurrent(actor)) return;
                    String detail =
                        error.getMessage() == null
                            ? "неизвестная ошибка"
                            : error.getMessage();
                    // Any failure renders an empty list with actions disabled, the error detail as
                    // the notice, and priority -1, the same value the legacy path uses.
                    renderAdminAccounts(
                        new JsonArray(),
                        new JsonArray(),
                        Set.of(),
                        false,
                        "Админка перешла в безопасный режим: " + detail,
                        actor.profile().role(),
                        -1);
                  });
            }
          });
    }
  }
}
