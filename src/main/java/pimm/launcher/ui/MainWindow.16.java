/*
 * Builds the account area of the launcher's main window. It shows a profile dashboard with a skin
 * and cape preview, a password change form, and a wardrobe of saved skin and cape slots. Swing
 * work stays on the event thread, and network calls go to a virtual-thread executor. Each
 * background task captures the session in an AdminActor before it starts and checks it again on
 * the event thread before touching components, so a result that arrives after logout or a session
 * change is dropped. The session fields are volatile because worker threads read them.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import pimm.launcher.api.AuthenticatedSession;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.network.NetworkEndpoints;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
  private static final Color INK = PimmTheme.TEXT_PRIMARY;

  private final PimmApiClient api;
  private final PimmLog log;
  /**
   * Starts a new virtual thread for each submitted task; the avatar load, password change and
   * wardrobe fetch all run here, so blocking calls never hold the event thread.
   */
  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

  /**
   * A null policy is treated below as capes being enabled, both on the dashboard and in the
   * wardrobe.
   */
  private volatile LauncherRuntimePolicy runtimePolicy;
  /**
   * Token and profile are compared with captured copies after each background call, and a result
   * is applied only if they still match.
   */
  private volatile String token;
  private volatile Profile profile;

  /**
   * Snapshot of token, profile and a generation number, taken before background work and passed to
   * adminActorCurrent, actorPanelCurrent and rotateAuthenticatedSession to decide whether a late
   * result still belongs to the current session.
   */
  private record AdminActor(String token, Profile profile, long generation) {}

  /**
   * Scrollable content that tracks the viewport width, so it wraps to the view and never scrolls
   * sideways, while its height follows the preferred size so it scrolls vertically.
   */
  private static class VerticalScrollPanel extends JPanel implements Scrollable {
    VerticalScrollPanel() {}

    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 20; }
    /**
     * A block scroll moves one view height less 40 px of overlap, but at least 80: a 300 px view
     * moves 260, and a 100 px view moves 80.
     */
    @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return Math.max(80, visible.height - 40); }
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    @Override public boolean getScrollableTracksViewportHeight() { return false; }
  }

  /**
   * Account tab content: body is swapped between the dashboard, a loading label and the wardrobe,
   * while status reports the outcome of actions.
   */
  private final class AccountPanel extends VerticalScrollPanel {
    private final JPanel body = new JPanel(new BorderLayout(16, 12));
    private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);

    /**
     * Puts the dashboard into body, loads its preview textures, and fetches the site avatar in the
     * background.
     */
    private void profileView() {
      // Lets the action callback reach the dashboard that is created below.
      AccountDashboardPanel[] holder = new AccountDashboardPanel[1];
      // Without a policy, capes are offered rather than hidden.
      boolean capesEnabled = runtimePolicy == null || runtimePolicy.capesEnabled();
      AccountDashboardPanel dashboard =
          new AccountDashboardPanel(
              profile,
              capesEnabled,
              (action, button) -> {
                // holder is read only when an action fires, which is always a user click after
                // holder[0] has been assigned below.
                SkinPreviewPanel preview = holder[0].preview();
                switch (action) {
                  case UPLOAD_SKIN -> uploadSkin(button, preview, holder[0].skinModel());
                  case DELETE_SKIN -> deleteSkin(button, preview);
                  case UPLOAD_CAPE -> uploadCape(button, preview);
                  case DELETE_CAPE -> deleteCape(button, preview);
                  case QUESTS -> showPlayerProgress();
                  case WARDROBE -> wardrobeView();
                  case SUPPORT -> supportCenter();
                  case CHANGE_PASSWORD -> changePassword(button);
                  case REPORTS -> adminReports();
                  case ACCOUNTS -> adminAccounts();
                  case QUOTES -> quoteEditor();
                  case ANIMATION_SKINS -> characterSkinGallery();
                  // render runs after logout so the panel is rebuilt for the logged-out state.
                  case LOGOUT -> {
                    logout();
                    render();
                  }
                  case DISCORD -> openApprovalDiscord();
                  case WEBSITE -> {
                    try {
                      // If a browser cannot be opened, the account address is shown in status
                      // instead.
                      Desktop.getDesktop().browse(NetworkEndpoints.SITE_BASE.resolve("/account"));
                    } catch (Exception error) {
                      status.setText("Личный кабинет: https://launcher.example/account");
                    }
                  }
                  // Other actions are ignored here.
                  default -> {
                  }
                }
              });
      holder[0] = dashboard;
      body.add(dashboard, BorderLayout.CENTER);
      loadProfileTextures(dashboard.preview());
      // Captured now, so both the request and the later check refer to the session that asked for
      // the avatar.
      Profile expected = profile;
      String avatarSession = token;
      executor.submit(
          () -> {
            try {
              BufferedImage image = api.profileAvatar(avatarSession, expected);
              SwingUtilities.invokeLater(
                  () -> {
                    // Drops the image if the user logged out, switched accounts, or changed token,
                    // or if body now shows something else such as the wardrobe.
                    if (profile == null
                        || !profile.username().equals(expected.username())
                        || !Objects.equals(token, avatarSession)
                        || dashboard.getParent() != body) return;
                    dashboard.avatar(image);
                  });
            } catch (Exception error) {
              // A failure is only logged, and the dashboard is left as it is.
              log.error("Не удалось загрузить аватар сайта", error);
            }
          });
    }

    /**
     * Collects the current and new password in a modal dialog and validates the new one locally.
     * The change then runs in the background, and the window adopts the session the server
     * returns.
     */
    private void changePassword(JButton button) {
      JPasswordField current = new JPasswordField();
      JPasswordField replacement = new JPasswordField();
      JPasswordField confirmation = new JPasswordField();
      for (JPasswordField field : List.of(current, replacement, confirmation)) {
        styleField(field);
        field.setPreferredSize(new Dimension(330, 38));
      }
      JPanel form = new JPanel(new GridLayout(0, 1, 0, 6));
      form.setOpaque(false);
      form.add(label("ТЕКУЩИЙ ПАРОЛЬ", PimmTheme.TEXT_SECONDARY, 10, Font.BOLD));
      form.add(current);
      form.add(label("НОВЫЙ ПАРОЛЬ — НЕ МЕНЕЕ 8 СИМВОЛОВ", PimmTheme.TEXT_SECONDARY, 10, Font.BOLD));
      form.add(replacement);
      form.add(label("ПОВТОРИТЕ НОВЫЙ ПАРОЛЬ", PimmTheme.TEXT_SECONDARY, 10, Font.BOLD));
      form.add(confirmation);
      int result =
          JOptionPane.showConfirmDialog(
              this, form, "Смена пароля PIMM", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // Any answer but OK, including closing the dialog, aborts without contacting the server.
      if (result != JOptionPane.OK_OPTION) {
        Arrays.fill(current.getPassword(), '\0');
        Arrays.fill(replacement.getPassword(), '\0');
        Arrays.fill(confirmation.getPassword(), '\0');
        return;
      }
      char[] currentChars = current.getPassword();
      char[] newChars = replacement.getPassword();
      char[] confirmationChars = confirmation.getPassword();
      // Only the new password's length is checked: 7 characters is rejected, 8 and 128 pass, 129
      // is rejected.
      if (newChars.length < 8 || newChars.length > 128) {
        Arrays.fill(currentChars, '\0');
        Arrays.fill(newChars, '\0');
        Arrays.fill(confirmationChars, '\0');
        JOptionPane.showMessageDialog(
            this,
            "Новый пароль должен содержать от 8 до 128 символов.",
            "Смена пароля",
            JOptionPane.WARNING_MESSAGE);
        return;
      }
      // Runs after the length check, so a short pair that also differs gets the length message.
      if (!Arrays.equals(newChars, confirmationChars)) {
        Arrays.fill(currentChars, '\0');
        Arrays.fill(newChars, '\0');
        Arrays.fill(confirmationChars, '\0');
        JOptionPane.showMessageDialog(
            this,
            "Новые пароли не совпадают.",
            "Смена пароля",
            JOptionPane.WARNING_MESSAGE);
        return;
      }
      // The strings are built before the arrays are wiped because the worker still needs the
      // values after this method returns.
      String currentValue = new String(currentChars);
      String newValue = new String(newChars);
      Arrays.fill(currentChars, '\0');
      Arrays.fill(newChars, '\0');
      Arrays.fill(confirmationChars, '\0');
      // Captured after the dialog closes, so a session that changed while it was open is caught
      // before any request.
      AdminActor actor = captureAdminActor();
      if (actor == null) {
        status.setText("Сеанс изменился. Войдите снова перед сменой пароля.");
        return;
      }
      // The button stays disabled until a result arrives, which keeps a second change from
      // starting alongside the first.
      button.setEnabled(false);
      status.setText("Смена пароля…");
      executor.submit(
          () -> {
            try {
              // Skips the request if the session changed between submit and run.
              if (!adminActorCurrent(actor)) return;
              AuthenticatedSession changed = api.changePassword(actor.token(), currentValue, newValue);
              SwingUtilities.invokeLater(
                  () -> {
                    // The session changed while the request was in flight, so the new server
                    // session is not adopted and is discarded instead.
                    if (!adminActorCurrent(actor)) {
                      discardRemoteSession(changed);
                      return;
                    }
                    try {
                      // Switches the window to the returned session; a null result means it was
                      // not applied, so the returned session is discarded.
                      AdminActor rotated = rotateAuthenticatedSession(actor, changed);
                      if (rotated == null) {
                        discardRemoteSession(changed);
                        return;
                      }
                      button.setEnabled(true);
                      status.setForeground(PimmTheme.SUCCESS);
                      status.setText("Пароль изменён. Остальные сеансы аккаунта завершены.");
                      // Rebuilds the panel, then reloads notifications and settings under the
                      // rotated actor.
                      render();
                      refreshNotifications();
                      synchronizeAccountSettingsOnLogin(rotated);
                    } catch (IOException persistenceFailure) {
                      discardRemoteSession(changed);
                      logout();
                      button.setEnabled(true);
                      error("Новый сеанс не сохранён", persistenceFailure);
                    }
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    // Errors that belong to a stale session are not shown.
                    if (!adminActorCurrent(actor)) return;
                    button.setEnabled(true);
                    error("Пароль не изменён", error);
                  });
            }
          });
    }

    /**
     * Shows a loading label in body and fetches the wardrobe JSON in the background. It renders
     * the result only if the same actor still owns the panel.
     */
    private void wardrobeView() {
      AdminActor actor = captureAdminActor();
      // Without a current session nothing happens and the current view stays.
      if (actor == null) return;
      body.removeAll();
      JLabel loading = label("Загрузка гардероба…", INK, 15, Font.BOLD);
      loading.setHorizontalAlignment(SwingConstants.CENTER);
      body.add(loading, BorderLayout.CENTER);
      body.revalidate();
      body.repaint();
      executor.submit(
          () -> {
            try {
              if (!adminActorCurrent(actor)) return;
              JsonObject wardrobe = api.wardrobe(actor.token());
              SwingUtilities.invokeLater(
                  () -> {
                    // Checked on the event thread before body is replaced, so a late response
                    // cannot overwrite a view shown after the session changed.
                    if (!actorPanelCurrent(actor)) return;
                    renderWardrobe(wardrobe, actor);
                  });
            } catch (Exception error) {
              SwingUtilities.invokeLater(
                  () -> {
                    if (!actorPanelCurrent(actor)) return;
                    // The error text replaces the loading text in place, and body is not rebuilt.
                    loading.setText(error.getMessage());
                    loading.setForeground(new Color(201, 68, 68));
                  });
            }
          });
    }

    /**
     * Lays out a 3D preview on the left and the slot sections with a back button on the right,
     * then swaps that layout into body in one step.
     */
    private void renderWardrobe(JsonObject wardrobe, AdminActor actor) {
      SkinPreviewPanel preview = new SkinPreviewPanel();
      preview.setPreferredSize(new Dimension(245, 430));
      preview.setMinimumSize(new Dimension(220, 360));
      // Only "slim", in any case, selects the slim model; any other value, including null, gives
      // slim(false).
      preview.slim("slim".equalsIgnoreCase(actor.profile().skinModel()));
      VerticalScrollPanel form = new VerticalScrollPanel();
      form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
      form.setBackground(PimmTheme.SURFACE_PRIMARY);
      form.setBorder(BorderFactory.createEmptyBorder(16, 36, 16, 36));
      JLabel heading = label("Гардероб PIMM", INK, 23, Font.BOLD);
      heading.setAlignmentX(Component.LEFT_ALIGNMENT);
      form.add(heading);
      form.add(Box.createVerticalStrut(5));
      JTextArea hint = area("Сохраняйте несколько скинов и плащей в аккаунте. Активный комплект виден другим игрокам.", new Color(71, 86, 109), 13);
      hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
      hint.setAlignmentX(Component.LEFT_ALIGNMENT);
      form.add(hint);
      form.add(Box.createVerticalStrut(18));
      // Optional map from slot name to skin model. When it is absent, an empty object makes every
      // lookup fall back to the profile's model.
      JsonObject skinModels = wardrobe.has("skinModels") ? wardrobe.getAsJsonObject("skinModels") : new JsonObject();
      form.add(
          wardrobeSection(
              "СКИНЫ",
              "skin",
              wardrobe.getAsJsonArray("skins"),
              wardrobe.has("activeSkin") && !wardrobe.get("activeSkin").isJsonNull()
                  ? wardrobe.get("activeSkin").getAsString()
                  : null,
              preview,
              skinModels,
              actor.profile().skinModel()));
      // The cape section is left out when the policy disables capes.
      if (runtimePolicy == null || runtimePolicy.capesEnabled()) {
        form.add(Box.createVerticalStrut(14));
        form.add(
            wardrobeSection(
                "ПЛАЩИ",
                "cape",
                wardrobe.getAsJsonArray("capes"),
                wardrobe.has("activeCape") && !wardrobe.get("activeCape").isJsonNull()
                    ? wardrobe.get("activeCape").getAsString()
                    : null,
                preview,
                skinModels,
                actor.profile().skinModel()));
      }
      form.add(Box.createVerticalStrut(16));
      JButton back = darkButton("НАЗАД В КАБИНЕТ", 180);
      back.setAlignmentX(Component.LEFT_ALIGNMENT);
      back.addActionListener(event -> render());
      form.add(back);
      PimmSurface fittingRoom =
          new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT);
      fittingRoom.setLayout(new BorderLayout());
      fittingRoom.setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 8));
      fittingRoom.add(label("3D-ПРИМЕРКА", INK, 12, Font.BOLD), BorderLayout.NORTH);
      fittingRoom.add(preview, BorderLayout.CENTER);
      JPanel shell = new JPanel(new BorderLayout(18, 0));
      shell.setBackground(PimmTheme.SURFACE_PRIMARY);
      shell.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      shell.add(fittingRoom, BorderLayout.WEST);
      shell.add(form, BorderLayout.CENTER);
      body.removeAll();
      body.add(shell, BorderLayout.CENTER);
      body.revalidate();
      body.repaint();
      // The preview is filled only after it is part of the new layout.
      loadProfileTextures(preview);
    }

    /**
     * Builds one card for a slot type, "skin" or "cape". The card holds a heading with the count
     * and active slot, one button per slot that previews it, and add, activate and delete actions
     * that apply to the selected slot.
     */
    private JPanel wardrobeSection(
        String title,
        String type,
        JsonArray slots,
        String active,
        SkinPreviewPanel preview,
        JsonObject skinModels,
        String defaultSkinModel) {
      PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ARCANE_ACCENT);
      card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
      card.setBorder(BorderFactory.createEmptyBorder(15, 17, 15, 17));
      card.setAlignmentX(Component.LEFT_ALIGNMENT);
      card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
      int count = slots == null ? 0 : slots.size();
      // For example, three slots with "main" active give the heading "СКИНЫ  •  3  •  АКТИВЕН:
      // main".
      JLabel heading =
          label(title + "  •  " + count + (active == null ? "" : "  •  АКТИВЕН: " + active), INK, 15, Font.BOLD);
      heading.setAlignmentX(Component.LEFT_ALIGNMENT);
      card.add(heading);
      card.add(Box.createVerticalStrut(9));
      // Selection starts at the active slot, so activate or delete without a click act on it; with
      // no active slot and no click, both buttons do nothing.
      AtomicReference<String> selected = new AtomicReference<>(active);
      JPanel collection = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
      collection.setOpaque(false);
      collection.setAlignmentX(Component.LEFT_ALIGNMENT);
      collection.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
      if (slots == null || slots.isEmpty()) {
        collection.add(label("Пока пусто — добавьте первый комплект.", PimmTheme.TEXT_MUTED, 12, Font.PLAIN));
      } else {
        for (JsonElement element : slots) {
          // Every element must be a JSON string, since getAsString throws on objects and arrays.
          String slot = element.getAsString();
          JButton item = darkButton((slot.equals(active) ? "★  " : "") + slot, 126);
          if (slot.equals(active)) {
            item.setBackground(new Color(94, 49, 153));
            item.setForeground(Color.WHITE);
          }
          item.setToolTipText("Показать " + slot + " в 3D-примерке");
          item.addActionListener(
              event -> {
                selected.set(slot);
                loadWardrobeTexture(
                    preview,
                    type,
                    slot,
                    skinModels.has(slot) ? skinModels.get(slot).getAsString() : defaultSkinModel);
              });
          collection.add(item);
        }
      }
      card.add(collection);
      card.add(Box.createVerticalStrut(7));
      JButton upload = goldButton("ДОБАВИТЬ", 120);
      JButton activate = darkButton("СДЕЛАТЬ АКТИВНЫМ", 180);
      JButton delete = darkButton("УДАЛИТЬ", 120);
      upload.addActionListener(event -> uploadWardrobe(type));
      activate.addActionListener(
          event -> {
            String slot = selected.get();
            if (slot != null) wardrobeAction(activate, sessionToken -> api.activateWardrobe(sessionToken, type, slot), true);
          });
      delete.addActionListener(
          event -> {
            String slot = selected.get();
            if (slot != null) wardrobeAction(delete, sessionToken -> api.deleteWardrobe(sessionToken, type, slot), false);
          });
      card.add(actionRow(upload, activate, delete));
      return card;
    }
  }
}
