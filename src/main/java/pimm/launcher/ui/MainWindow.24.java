/*
 * Builds the launcher window's admin pages, which load player bug reports, the shared quote book
 * and a shared pool of character skins from the PIMM server, and let an admin upload or delete
 * skins. Each action first captures an AdminActor snapshot on the Swing thread and puts a loading
 * label into the body panel. The network call then runs on the virtual-thread executor, and its
 * result comes back through SwingUtilities.invokeLater. Both the background task and the UI
 * callback recheck the snapshot, so a result that arrives after the actor is no longer current is
 * dropped. A successful skin upload or delete re-enters characterSkinGallery, which rebuilds the
 * page from fresh server data.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;

    private final PimmApiClient api;
    private final PimmLog log;
    /**
     * Each submitted task gets its own virtual thread, so blocking HTTP calls and image reads
     * never hold the Swing event thread.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Volatile because background tasks and the event thread can both reach it; the admin pages
     * below use the token copied into AdminActor rather than reading this field.
     */
    private volatile String token;

    /**
     * Immutable snapshot passed into background lambdas, so each task keeps working with the
     * values captured when the action started, even if the field above changes meanwhile.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /**
     * Scrollable panel that always fills the viewport width (no horizontal scrollbar) but keeps
     * its own preferred height, so tall content scrolls vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * One wheel or arrow step scrolls a fixed 20 pixels.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 20; }
        /**
         * A page step is the visible height minus 40 pixels of overlap, but at least 80. For
         * example, a 300 px view pages by 260, and a 100 px view pages by 80 rather than 60.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return Math.max(80, visible.height - 40);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Admin account page whose body panel is swapped between a loading label and the rendered
     * content, and whose status label reports progress and errors.
     */
    private final class AccountPanel extends VerticalScrollPanel {
        private final JPanel body = new JPanel(new BorderLayout(16, 12));
        private final JLabel status = label("", new Color(0x408963), 12, Font.BOLD);

        /**
         * Replaces the body with a loading label, fetches the "reports" array with the captured
         * token off the event thread, then hands it to renderReports. On failure it turns the same
         * label red and shows the exception message.
         */
        private void adminReports() {
            AdminActor actor = captureAdminActor();
            // A null snapshot means there is no admin session to act with, so nothing is loaded
            // and only the status line changes.
            if (actor == null) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сеанс администратора завершён. Войдите снова.");
                return;
            }
            // After children are removed or added, revalidate and repaint are needed, or Swing
            // keeps showing the old layout.
            body.removeAll();
            JLabel loading = label("Загрузка баг-репортов игроков…", INK, 14, Font.BOLD);
            loading.setHorizontalAlignment(SwingConstants.CENTER);
            body.add(loading, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            status.setForeground(new Color(0x408963));
            status.setText("Загрузка отчётов…");
            executor.submit(() -> {
                try {
                    // Rechecked inside the task because it may start after the session has already
                    // changed.
                    if (!adminActorCurrent(actor)) return;
                    JsonArray reports = api.bugReports(actor.token()).getAsJsonArray("reports");
                    SwingUtilities.invokeLater(() -> {
                        // The callback runs later on the event thread, so it checks again before
                        // touching a panel that may have been replaced.
                        if (!actorPanelCurrent(actor)) return;
                        renderReports(reports);
                    });
                } catch (Exception exception) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        loading.setForeground(PimmTheme.ERROR);
                        loading.setText("Баг-репорты не загрузились: " + exception.getMessage());
                        status.setForeground(PimmTheme.ERROR);
                        status.setText("Проверьте доступ bugs.manage и повторите загрузку.");
                    });
                }
            });
        }

        /**
         * Same load-then-render pattern as adminReports, for the shared quote state; the quotes
         * request is made without the actor token, which only reaches renderQuoteEditor.
         */
        private void quoteEditor() {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сеанс администратора завершён. Войдите снова.");
                return;
            }
            body.removeAll();
            JLabel loading = label("Загрузка общего цитатника…", INK, 14, Font.BOLD);
            body.add(loading, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            executor.submit(() -> {
                try {
                    if (!actorPanelCurrent(actor)) return;
                    JsonObject state = api.quotes();
                    SwingUtilities.invokeLater(() -> { if (actorPanelCurrent(actor)) renderQuoteEditor(actor, state); });
                } catch (Exception exception) {
                    SwingUtilities.invokeLater(() -> {
                        if (actorPanelCurrent(actor)) loading.setText(exception.getMessage());
                    });
                }
            });
        }

        /**
         * Loads the "skins" array without a token and passes it to renderCharacterSkinGallery.
         * Upload and delete on that page call this method again to reload and redraw it.
         */
        private void characterSkinGallery() {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сеанс администратора завершён. Войдите снова.");
                return;
            }
            body.removeAll();
            JLabel loading = label("Загрузка галереи анимационных скинов…", INK, 14, Font.BOLD);
            body.add(loading, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            executor.submit(() -> {
                try {
                    if (!actorPanelCurrent(actor)) return;
                    JsonArray skins = api.characterSkins().getAsJsonArray("skins");
                    SwingUtilities.invokeLater(() -> { if (actorPanelCurrent(actor)) renderCharacterSkinGallery(actor, skins); });
                } catch (Exception exception) {
                    SwingUtilities.invokeLater(() -> {
                        if (actorPanelCurrent(actor)) loading.setText(exception.getMessage());
                    });
                }
            });
        }

        /**
         * Builds the whole gallery page off-screen (an upload card, one card per skin, and a back
         * button), then swaps it into body in one step at the end.
         */
        private void renderCharacterSkinGallery(AdminActor actor, JsonArray skins) {
            if (!actorPanelCurrent(actor)) return;
            VerticalScrollPanel page = new VerticalScrollPanel();
            page.setOpaque(false);
            page.setBorder(BorderFactory.createEmptyBorder(16, 22, 18, 22));
            page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));

            page.add(label("Галерея скинов анимационных персонажей", INK, 21, Font.BOLD));
            page.add(Box.createVerticalStrut(5));
            page.add(text("Лаунчер случайно выбирает один скин из общего пула. Скины не связаны с никами или именами; загрузка и удаление проверяются сервером PIMM и доступны только администраторам."));
            page.add(Box.createVerticalStrut(14));

            JPanel uploadCard = settingsSection(
                    "Массовая загрузка в случайный пул",
                    "Можно выбрать сразу несколько PNG 64×32 или 64×64, каждый до 1 МБ. Технические ID создаёт сервер.");
            // Index 0 maps to the "classic" arm model and index 1 to "slim"; the choice applies to
            // every file in one batch.
            JComboBox<String> model = styledCombo(new JComboBox<>(new String[]{"Classic", "Slim"}));
            model.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            addSetting(uploadCard, "Модель рук для выбранных файлов", model);
            JButton upload = goldButton("ВЫБРАТЬ НЕСКОЛЬКО PNG", 285);
            upload.addActionListener(event -> {
                // Copied into an immutable list before the background loop iterates it.
                List<Path> selected = List.copyOf(choosePngs("Скины анимации — выберите несколько PNG"));
                if (selected.isEmpty()) return;
                String selectedModel = model.getSelectedIndex() == 1 ? "slim" : "classic";
                if (!actorPanelCurrent(actor)) return;
                // Disabled so a second batch cannot start while this one runs; success rebuilds
                // the page with a fresh button, and the all-failed path re-enables it.
                upload.setEnabled(false);
                executor.submit(() -> {
                    int saved = 0;
                    int failed = 0;
                    // Files upload one at a time; a failure is counted and logged, and the loop
                    // moves on to the next file instead of stopping the batch.
                    for (Path png : selected) {
                        try {
                            // Checked before every file, so a stale actor stops the remaining
                            // uploads and ends the task without a status message.
                            if (!actorPanelCurrent(actor)) return;
                            api.uploadCharacterSkin(actor.token(), selectedModel, png);
                            saved++;
                        } catch (Exception error) {
                            failed++;
                            log.error("Не удалось добавить PNG в пул анимационных скинов", error);
                        }
                    }
                    // Any success reloads the gallery. For example, three files with one rejected
                    // gives "Загружено: 2, отклонено: 1."; with none rejected only the count and a
                    // full stop are shown.
                    if (saved > 0) {
                        refreshCharacterSkins();
                        // Copied into final locals because the counters are still changed in the
                        // loop and the lambda can only capture effectively final values.
                        int uploaded = saved;
                        int rejected = failed;
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) return;
                            status.setText("Загружено: " + uploaded + (rejected == 0 ? "." : ", отклонено: " + rejected + "."));
                            characterSkinGallery();
                        });
                    } else {
                        int rejected = failed;
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) return;
                            upload.setEnabled(true);
                            status.setText("Файлы не загружены: " + rejected + ". Проверьте формат и соединение.");
                        });
                    }
                });
            });
            uploadCard.add(actionRow(upload));
            page.add(uploadCard);
            page.add(Box.createVerticalStrut(14));

            // Both a missing array and an empty one show the empty-gallery message instead of
            // cards.
            if (skins == null || skins.isEmpty()) {
                page.add(text("Серверная галерея пока пуста. Встроенный FlinK остаётся безопасным вариантом."));
            } else {
                // Cards are numbered index + 1 for display only; the server id is kept in skinId
                // for the delete call and is never shown.
                for (int index = 0; index < skins.size(); index++) {
                    JsonObject skin = skins.get(index).getAsJsonObject();
                    // Missing fields fall back to defaults, so a skin without "model" is treated
                    // as classic and one without "url" still gets a card.
                    String skinId = MainWindow.text(skin, "id", "");
                    String skinModel = MainWindow.text(skin, "model", "classic");
                    String url = MainWindow.text(skin, "url", "");
                    PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ENERGY_ACCENT);
                    card.setLayout(new BorderLayout(12, 0));
                    card.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
                    card.setAlignmentX(Component.LEFT_ALIGNMENT);
                    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
                    SkinPreviewPanel preview = new SkinPreviewPanel();
                    preview.setPreferredSize(new Dimension(105, 165));
                    // The comparison ignores case, so any spelling of "slim" selects the slim
                    // preview and every other value renders as classic.
                    preview.slim("slim".equalsIgnoreCase(skinModel));
                    JPanel info = new JPanel();
                    info.setOpaque(false);
                    info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
                    info.add(label("Скин пула #" + (index + 1), INK, 17, Font.BOLD));
                    info.add(Box.createVerticalStrut(4));
                    info.add(text("Без имени и ника · модель " + skinModel));
                    info.add(Box.createVerticalGlue());
                    JButton delete = darkButton("УДАЛИТЬ", 120);
                    delete.addActionListener(event -> {
                        // Only an explicit Yes continues; No or closing the dialog leaves the skin
                        // in place.
                        int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                                "Удалить этот скин из случайного пула анимаций?", "PIMM",
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (answer != JOptionPane.YES_OPTION) return;
                        if (!actorPanelCurrent(actor)) return;
                        // Disabled while the request runs so repeated clicks cannot send several
                        // deletes; on failure it is re-enabled, together with the server's
                        // message.
                        delete.setEnabled(false);
                        executor.submit(() -> {
                            try {
                                if (!actorPanelCurrent(actor)) return;
                                api.deleteCharacterSkin(actor.token(), skinId);
                                // Runs on the worker thread before the UI callback, so the rebuilt
                                // gallery that follows reflects the deletion.
                                refreshCharacterSkins();
                                SwingUtilities.invokeLater(() -> {
                                    if (!actorPanelCurrent(actor)) return;
                                    status.setText("Скин удалён из случайного пула.");
                                    characterSkinGallery();
                                });
                            } catch (Exception exception) {
                                SwingUtilities.invokeLater(() -> {
                                    if (!actorPanelCurrent(actor)) return;
                                    delete.setEnabled(true);
                                    status.setText(exception.getMessage());
                                });
                            }
                        });
                    });
                    info.add(actionRow(delete));
                    card.add(preview, BorderLayout.WEST);
                    card.add(info, BorderLayout.CENTER);
                    page.add(card);
                    page.add(Box.createVerticalStrut(9));

                    // Each card's image is fetched in its own task, so the page appears at once
                    // with empty previews that fill in as downloads finish.
                    executor.submit(() -> {
                        try {
                            BufferedImage image = readProfileImage(url);
                            SwingUtilities.invokeLater(() -> {
                                // The preview is only updated if the actor is still current and
                                // the card is still on screen, because a rebuild may have
                                // discarded it.
                                if (actorPanelCurrent(actor) && preview.isShowing()) preview.skin(image);
                            });
                        } catch (Exception error) {
                            // A failed image download is only logged; the card stays without a
                            // picture.
                            log.error("Не удалось показать " + skinId, error);
                        }
                    });
                }
            }
            JButton back = darkButton("НАЗАД", 110);
            // Leaves the gallery through render(), which redraws the account page.
            back.addActionListener(e -> render());
            page.add(Box.createVerticalStrut(6));
            page.add(actionRow(back));

            // Swapping the finished page in last replaces the loading label in a single layout
            // pass.
            body.removeAll();
            body.add(page, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }
    }
}
