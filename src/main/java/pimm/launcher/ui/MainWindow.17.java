/*
 * The main launcher window, here showing its account panel, which changes skins, capes and
 * wardrobe sets and opens the support centre through PimmApiClient. Each action first snapshots
 * the session into an AdminActor on the Swing thread. It then runs its network calls on a
 * virtual-thread executor and posts results back with SwingUtilities.invokeLater. The snapshot is
 * rechecked before the network call and again before touching widgets, so results for a changed
 * session or a detached panel are dropped. Actions that change the profile fetch it again, hand it
 * to replaceProfileIfCurrent, and publish SkinChanged on the window's event bus.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.Locale;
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
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private final PimmApiClient api;
    /**
     * Each submitted task gets its own virtual thread, so blocking HTTP calls never run on the
     * Swing event thread. The account panel and its texture loader share this one executor.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * After a skin or cape upload or delete is applied, SkinChanged is published here so other
     * views can react without being called directly.
     */
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    /**
     * Declared volatile because worker threads and the event thread both read it. A null policy is
     * treated as "capes allowed" by the cape checks below.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    /**
     * The texture loader reads this field lazily through a supplier, so it sees whichever profile
     * is current when a load starts.
     */
    private volatile Profile profile;
    private volatile String token;

    /**
     * Background work uses the token and profile stored here, not the volatile fields, so one
     * action keeps talking as the same session even if those fields change mid-flight.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /**
     * Tracks the viewport width but not its height, so content wraps to the visible width with no
     * horizontal scrollbar and grows downward to scroll vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect,
                                                        int orientation,
                                                        int direction) {
            // Each wheel notch or arrow click scrolls a fixed 20 px in either direction.
            return 20;
        }

        @Override public int getScrollableBlockIncrement(Rectangle visibleRect,
                                                         int orientation,
                                                         int direction) {
            // A page step keeps 40 px of the previous page in view for context, with a floor of 80
            // px. A 300 px viewport pages by 260, and a 100 px viewport pages by max(80, 60) = 80.
            return Math.max(80, visibleRect.height - 40);
        }

        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private final class AccountPanel extends VerticalScrollPanel {
        /**
         * Holds whichever view is shown; supportCenter swaps its contents. actorPanelCurrent uses
         * this component's window to tell whether the panel is still attached.
         */
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        /**
         * Starts green; the error paths in loadWardrobeTexture turn it red, which is why that
         * method resets the colour before each load.
         */
        private final JLabel status = label("", new Color(64, 137, 99), 12, Font.BOLD);
        /**
         * The profile and token suppliers are read at load time, not now, so a load always uses
         * the session current when it begins.
         */
        private final ProfileTextureLoader textures = new ProfileTextureLoader(
            executor,
            SwingUtilities::invokeLater,
            MainWindow.this::readProfileImage,
            () -> profile,
            () -> token,
            log::error);
        /**
         * Lets wardrobe calls that throw checked exceptions be passed in. The operation receives
         * the snapshot's token, not the live field.
         */
        @FunctionalInterface private interface WardrobeOperation { void run(String token) throws Exception; }

        /**
         * A type of "skin" sets the preview skin and arm model; every other type is shown as a
         * cape.
         */
        private void loadWardrobeTexture(SkinPreviewPanel preview, String type, String slot, String model) {
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            status.setForeground(new Color(64, 137, 99));
            status.setText("Загрузка комплекта «" + slot + "»…");
            executor.submit(() -> {
                try {
                    // Checked on the worker before the request, so a session that changed while
                    // the task waited in the queue sends nothing.
                    if (!adminActorCurrent(actor)) return;
                    var image = api.wardrobeImage(actor.token(), type, slot);
                    SwingUtilities.invokeLater(() -> {
                        // Checked again on the event thread because the session or panel may have
                        // changed while the image downloaded.
                        if (!actorPanelCurrent(actor)) return;
                        if ("skin".equals(type)) {
                            preview.skin(image);
                            // Slim only for "slim" in any case. Any other model value, including
                            // null, gives the classic model.
                            preview.slim("slim".equalsIgnoreCase(model));
                        } else {
                            preview.cape(image);
                        }
                        status.setText("Комплект «" + slot + "» показан в 3D-примерке.");
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        status.setForeground(new Color(201, 68, 68));
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        private void uploadWardrobe(String type) {
            // The policy check runs before any dialog, so the user is not asked for a name or file
            // when capes are off.
            if ("cape".equals(type) && runtimePolicy != null && !runtimePolicy.capesEnabled()) {
                status.setText("Плащи временно отключены политикой PIMM.");
                return;
            }
            String slot = JOptionPane.showInputDialog(this, "Имя комплекта (латиница, цифры, _ или -)", "Новый комплект", JOptionPane.PLAIN_MESSAGE);
            // Null means the dialog was cancelled, and nothing is changed or reported.
            if (slot == null) {
                return;
            }
            slot = slot.trim();
            // After trimming, the name must be 1–40 characters from the set shown. " team_a "
            // passes as "team_a", while "my skin" (space) and a 41-character name fail.
            if (!slot.matches("[A-Za-z0-9_-]{1,40}")) {
                status.setText("Имя комплекта должно содержать латиницу, цифры, _ или -.");
                return;
            }
            Path selected = choosePng("skin".equals(type)
                ? "Скин гардероба PIMM — PNG 64×32 или 64×64"
                : "Плащ гардероба PIMM — PNG или готовая HD-развёртка 2:1");
            if (selected == null) return;
            // Captured only after both dialogs close, so the upload runs as the session that
            // existed when the file was picked.
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            // slot is reassigned above, so the lambda needs this unchanging copy.
            String savedSlot = slot;
            status.setText("Загрузка комплекта…");
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    // The snapshot profile's skin model is sent with every upload, including
                    // capes.
                    api.uploadWardrobe(actor.token(), type, savedSlot, selected, actor.profile().skinModel());
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        status.setText("Комплект сохранён. Выберите его в гардеробе для примерки или активации.");
                        wardrobeView();
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (actorPanelCurrent(actor)) status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Shared runner for wardrobe buttons. The button is disabled while the task runs and is
         * re-enabled only when a result or error is applied to a current panel.
         */
        private void wardrobeAction(JButton button, WardrobeOperation operation, boolean refreshProfile) {
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    operation.run(actor.token());
                    // When the operation changes the live profile, it is fetched again. If
                    // replaceProfileIfCurrent does not apply it, the task stops before any UI
                    // update.
                    if (refreshProfile) {
                        Profile refreshed = api.me(actor.token());
                        if (!replaceProfileIfCurrent(actor, refreshed, true).applied()) return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        wardrobeView();
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        private JPanel actionRow(JButton... buttons) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            row.setOpaque(false);
            row.setAlignmentX(LEFT_ALIGNMENT);
            // Caps the row at 48 px high while allowing any width, so a stretching parent layout
            // cannot make it taller.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
            for (JButton button : buttons) row.add(button);
            return row;
        }

        private boolean actorPanelCurrent(AdminActor actor) {
            // Results are dropped once the session changed or the panel is no longer shown in this window.
            return adminActorCurrent(actor)
                && javax.swing.SwingUtilities.getWindowAncestor(body) == MainWindow.this;
        }

        private JLabel text(String value) {
            // The fixed-width div makes the JLabel wrap its HTML text at 330 px instead of laying
            // out one long line.
            JLabel label = new JLabel("<html><div style='width:330px'>" + value + "</div></html>");
            label.setForeground(new Color(71, 86, 109));
            label.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            return label;
        }

        private void loadProfileTextures(SkinPreviewPanel preview) {
            textures.load(preview);
        }

        /**
         * Order matters: upload, fetch the profile again, and only after replaceProfileIfCurrent
         * accepts it, reload the preview and home textures and publish SkinChanged.
         */
        private void uploadSkin(JButton button, SkinPreviewPanel preview, String model) {
            Path selected = chooseSkinImage();
            if (selected == null) return;
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    api.uploadSkin(actor.token(), selected, model);
                    Profile refreshed = api.me(actor.token());
                    if (!replaceProfileIfCurrent(actor, refreshed, true).applied()) return;
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        loadProfileTextures(preview);
                        loadHomeSkin();
                        uiEvents.publish(new LauncherUiEvent.SkinChanged());
                        // The message follows the chosen file's extension only. Locale.ROOT keeps
                        // lower-casing the same in every locale, so "SKIN.GIF" matches ".gif".
                        status.setText(selected.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif")
                            ? "Анимированный GIF-скин обновлён."
                            : "Скин обновлён.");
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        MainWindow.this.error("Скин не загружен", error);
                    });
                }
            });
        }

        private void deleteSkin(JButton button, SkinPreviewPanel preview) {
            // Any answer but Yes, including closing the dialog, aborts before a snapshot is taken.
            if (JOptionPane.showConfirmDialog(this,
                "Удалить текущий скин PIMM?", "Скин PIMM",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    api.deleteSkin(actor.token());
                    Profile refreshed = api.me(actor.token());
                    if (!replaceProfileIfCurrent(actor, refreshed, true).applied()) return;
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        // The preview is cleared locally rather than reloaded, since there is no
                        // skin left to fetch.
                        preview.skin(null);
                        preview.textureStatus("Загрузите свой скин");
                        loadHomeSkin();
                        uiEvents.publish(new LauncherUiEvent.SkinChanged());
                        status.setText("Скин удалён. Используется стандартный fallback Minecraft.");
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        MainWindow.this.error("Скин не удалён", error);
                    });
                }
            });
        }

        private void uploadCape(JButton button, SkinPreviewPanel preview) {
            // Null policy means no restriction; only a policy that is present and disables capes
            // blocks the upload.
            if (runtimePolicy != null && !runtimePolicy.capesEnabled()) {
                status.setText("Плащи временно отключены политикой PIMM.");
                return;
            }
            Path selected = chooseCapeImage();
            if (selected == null) return;
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            // Computed on the event thread before submitting, so the success message does not read
            // the path again on the worker.
            boolean gif = selected.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif");
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    api.uploadCape(actor.token(), selected);
                    Profile refreshed = api.me(actor.token());
                    if (!replaceProfileIfCurrent(actor, refreshed, true).applied()) return;
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        loadProfileTextures(preview);
                        loadHomeSkin();
                        uiEvents.publish(new LauncherUiEvent.SkinChanged());
                        status.setText(gif ? "Анимированный GIF-плащ обновлён."
                            : "Плащ PIMM обновлён и показан в 3D.");
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        MainWindow.this.error("Плащ не загружен", error);
                    });
                }
            });
        }

        private void deleteCape(JButton button, SkinPreviewPanel preview) {
            // Deleting is blocked by the same policy as uploading, so a disabled-capes policy also
            // prevents removing an existing cape.
            if (runtimePolicy != null && !runtimePolicy.capesEnabled()) {
                status.setText("Плащи временно отключены политикой PIMM.");
                return;
            }
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    api.deleteCape(actor.token());
                    Profile refreshed = api.me(actor.token());
                    if (!replaceProfileIfCurrent(actor, refreshed, true).applied()) return;
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        // Only the cape is cleared; the skin already shown in the preview is kept.
                        preview.cape(null);
                        loadHomeSkin();
                        uiEvents.publish(new LauncherUiEvent.SkinChanged());
                        status.setText("Плащ удалён.");
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        MainWindow.this.error("Плащ не удалён", error);
                    });
                }
            });
        }

        /**
         * The loading label replaces the body at once, before any network call. On failure the
         * same label shows the error text, as long as the panel is still current.
         */
        private void supportCenter() {
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            // removeAll must be followed by revalidate and repaint, or Swing would keep showing
            // the old layout.
            body.removeAll();
            JLabel loading = label("Загрузка обращений поддержки…", INK, 14, Font.BOLD);
            loading.setHorizontalAlignment(SwingConstants.CENTER);
            body.add(loading, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) return;
                    // Only the "tickets" array of the response is passed on; the rest of the reply
                    // is ignored.
                    JsonArray tickets = api.supportTickets(actor.token()).getAsJsonArray("tickets");
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        renderSupportCenter(tickets, actor);
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (actorPanelCurrent(actor)) loading.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Opens the centre with the "ACTIVE" filter and an empty second argument, passing the same
         * snapshot on so later steps keep checking that session.
         */
        private void renderSupportCenter(JsonArray tickets, AdminActor actor) {
            renderSupportCenter(tickets, "ACTIVE", "", actor);
        }

    }

}
