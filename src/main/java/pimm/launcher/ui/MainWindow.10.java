/*
 * Part of the launcher's main window: small builders for compact settings cards and rows, the
 * launcher rollback flow, an administrator overlay for choosing the update source, and an overlay
 * that compares client mods against a signed manifest. Network and disk work runs on a
 * virtual-thread executor, while Swing components are read and changed only on the event thread.
 * Each background task captures session state first, in an AdminActor or a SessionSnapshot. It
 * checks that state again before and after slow steps, and also checks that its overlay host is
 * still showing, so stale results are dropped.
 */
package pimm.launcher.ui;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Optional;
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
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.modpack.FileRepairService;
import pimm.launcher.modpack.ModpackManifestClient;
import pimm.launcher.modpack.PimmManifest;
import pimm.launcher.update.LauncherRollbackService;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final PimmLog log;
    /**
     * Every submit gets its own virtual thread, so tasks are not serialized; two overlapping
     * requests can finish in either order, which is why each result is gated on captured state.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Read on the event thread without a lock; a null policy is treated as allowing the file
     * manifest check.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    private volatile String token;

    /**
     * Session state captured when an administrator panel opens; it is checked again
     * before a background result is applied.
     */
    private record AdminActor(String token, Profile profile, long generation) {
    }

    /**
     * Captured on the event thread when the mod comparison starts; sessionSnapshotCurrent is
     * consulted before the fetch, after the fetch, and again before the result is applied.
     */
    private record SessionSnapshot(String token, String channel, long generation) {
    }

    /**
     * Shows the report panel inside a scroll pane in a 1080 by 720 overlay.
     */
    private void showBugReport() {
        AccountPanel report = new AccountPanel(false, true);
        showOverlay("Сообщить об ошибке", styledScroll(report, PimmTheme.BACKGROUND_SECONDARY), 1080, 720, null);
    }

    /**
     * Returns a card whose vertical BoxLayout already holds the heading and a 6 px gap; callers
     * append their rows beneath. The hint is set as a tooltip on both the heading and the card, so
     * hovering either one shows it.
     */
    private static JPanel compactSettingsSection(String title, String hint) {
        PimmSurface card = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT).glass(0.08f);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JLabel heading = label(title, PimmTheme.TEXT_PRIMARY, 17, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        heading.setToolTipText(hint);
        card.setToolTipText(hint);
        card.add(heading);
        card.add(Box.createVerticalStrut(6));
        return card;
    }

    private static JPanel compactSetting(String title, JComponent field) {
        // Only text fields and spinners get the line border plus 8 px side padding; other controls
        // keep their own look.
        if (field instanceof JTextField || field instanceof JSpinner) {
            field.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE),
                    BorderFactory.createEmptyBorder(2, 8, 2, 8)));
        }
        // The spinner's inner editor and text field lose their own borders, so only the outer
        // compound border set above is drawn.
        if (field instanceof JSpinner spinner && spinner.getEditor() instanceof JSpinner.DefaultEditor editor) {
            editor.setBorder(BorderFactory.createEmptyBorder());
            editor.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        }
        JPanel row = new JPanel(new BorderLayout(0, 3));
        row.setOpaque(false);
        JLabel heading = label(title, PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        heading.setLabelFor(field);
        row.add(heading, BorderLayout.NORTH);
        row.add(field, BorderLayout.CENTER);
        // Row height is label height plus the 3 px BorderLayout gap plus 32 px for the field; a 16
        // px label gives 51.
        compactHeight(row, heading.getPreferredSize().height + 3 + 32);
        return row;
    }

    private static void addCompactRow(JPanel parent, JComponent... controls) {
        // One grid row gives every control the same width with 8 px between them; the row is as
        // tall as its tallest control, and a 6 px strut follows it.
        JPanel row = new JPanel(new GridLayout(1, controls.length, 8, 0));
        row.setOpaque(false);
        int height = 0;
        for (JComponent control : controls) {
            row.add(control);
            height = Math.max(height, control.getPreferredSize().height);
        }
        compactHeight(row, height);
        parent.add(row);
        parent.add(Box.createVerticalStrut(6));
    }

    /**
     * Equal minimum, preferred and maximum heights keep a Y_AXIS BoxLayout from stretching the row
     * vertically, while width may range from 0 to unbounded. Left alignment keeps rows flush with
     * the section heading.
     */
    private static void compactHeight(JComponent component, int height) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        component.setMinimumSize(new Dimension(0, height));
        component.setPreferredSize(new Dimension(460, height));
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    }

    private static JCheckBox animationCheck(String text, boolean selected) {
        JCheckBox check = new JCheckBox(text, selected);
        // Transparent so the card's glass background shows through behind the checkbox.
        check.setOpaque(false);
        check.setForeground(INK);
        check.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        check.setFocusPainted(false);
        return check;
    }

    /**
     * Looks up the previous backup; when there is none, or the lookup throws, the user is told and
     * nothing changes. After a YES answer, account settings are flushed, the rollback is scheduled
     * for after exit, and a one-shot 900 ms Timer then disposes the window and ends the process on
     * the event thread.
     */
    private void rollbackLauncher() {
        LauncherRollbackService service = new LauncherRollbackService();
        LauncherRollbackService.Target target;
        try {
            Optional<LauncherRollbackService.Target> found = service.previous();
            if (found.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Резервная копия предыдущей версии пока отсутствует.\n"
                                + "Она создаётся автоматически при следующем успешном обновлении.",
                        "Откат PIMM", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            target = found.get();
        } catch (IOException failure) {
            error("Не удалось проверить резервные копии", failure);
            return;
        }
        int answer = JOptionPane.showConfirmDialog(this,
                "Вернуться на: " + target.displayName() + "?\n\n"
                        + "Текущая версия будет сохранена для восстановления.\n"
                        + "Игровая папка, моды, миры и настройки не изменяются.",
                "Откат PIMM", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // Runs before the rollback is scheduled so that account settings are written while the
            // session is still alive; an IOException from the scheduling step skips the exit
            // timer.
            flushAccountSettingsBeforeSessionEnd(token);
            service.rollbackAfterExit(target, config.home());
            Timer exit = new Timer(900, event -> {
                dispose();
                System.exit(0);
            });
            exit.setRepeats(false);
            exit.start();
        } catch (IOException failure) {
            error("Не удалось запустить откат PIMM", failure);
        }
    }

    /**
     * The actor is captured on the event thread, and panel access needs the "updates.manage"
     * permission. A loading label is shown immediately. The channel is read before the task is
     * submitted, so the worker never touches Swing state.
     */
    private void showUpdateSourceAdmin() {
        AdminActor actor = captureAdminActor();
        if (actor == null || !actor.profile().can("updates.manage")) {
            JOptionPane.showMessageDialog(this, "Доступно только администратору PIMM.",
                    "Источник обновлений", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JPanel host = new JPanel(new BorderLayout());
        host.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        JLabel loading = label("Получаем настройки источника обновлений…", INK, 14, Font.BOLD);
        loading.setHorizontalAlignment(SwingConstants.CENTER);
        host.add(loading, BorderLayout.CENTER);
        showOverlay("Источник обновлений", host, 760, 470, null);
        String channel = selectedChannel();
        executor.submit(() -> {
            try {
                // Skips the network call entirely when the session changed between opening the
                // overlay and the task starting.
                if (!adminActorCurrent(actor)) {
                    return;
                }
                JsonObject current = api.updateSource(actor.token(), channel);
                SwingUtilities.invokeLater(() -> {
                    // The result is applied only if the same actor is still current and the
                    // overlay was not closed in the meantime; otherwise it is silently discarded.
                    if (adminActorCurrent(actor) && host.isShowing()) {
                        renderUpdateSourceAdmin(host, current, actor, channel);
                    }
                });
            } catch (Exception failure) {
                log.error("Настройки источника обновлений не получены", failure);
                SwingUtilities.invokeLater(() -> {
                    if (adminActorCurrent(actor) && host.isShowing()) {
                        error("Не удалось получить источник обновлений", failure);
                    }
                });
            }
        });
    }

    /**
     * Replaces the loading label in host with the form. The stored mode selects the Google Drive
     * entry only when it equals "GOOGLE_DRIVE" ignoring case; a missing mode falls back to
     * "PRIMARY", which maps to index 0.
     */
    private void renderUpdateSourceAdmin(JPanel host, JsonObject current, AdminActor actor, String channel) {
        JPanel card = settingsSection("Резерв обновлений",
                "Основной сервер остаётся стандартным. Google Drive включается только администратором; "
                        + "адрес попадает в подписанный manifest.");
        JComboBox<String> mode = styledCombo(new JComboBox<>(new String[] {
                "ОСНОВНОЙ СЕРВЕР", "GOOGLE DRIVE"}));
        mode.setSelectedIndex("GOOGLE_DRIVE".equalsIgnoreCase(objectText(current, "mode", "PRIMARY")) ? 1 : 0);
        JTextField fileName = field(objectText(current, "fileName", ""));
        JTextField url = field(objectText(current, "url", ""));
        addSetting(card, "Активный источник", mode);
        addSetting(card, "Имя файла обновления", fileName);
        addSetting(card, "Ссылка Google Drive на этот файл", url);
        JTextArea hint = area("Сначала загрузите portable ZIP на Drive и разрешите скачивание по ссылке. "
                        + "При возврате на основной сервер ссылка очищается. Клиент проверяет SHA-256 независимо "
                        + "от источника.",
                new Color(85, 98, 120), 12);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
        card.add(hint);
        card.add(Box.createVerticalStrut(10));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttons.setOpaque(false);
        JButton save = goldButton("ПРИМЕНИТЬ", 145);
        JButton primary = darkButton("ВЕРНУТЬ ОСНОВНОЙ", 190);
        buttons.add(save);
        buttons.add(primary);
        card.add(buttons);
        // Reads the form values on the event thread before the worker starts, because the worker
        // thread must not read Swing components.
        Runnable submit = () -> {
            String selected = mode.getSelectedIndex() == 1 ? "GOOGLE_DRIVE" : "PRIMARY";
            String requestedFileName = fileName.getText();
            String requestedUrl = url.getText();
            // Both buttons stay disabled while a request is in flight, preventing duplicate
            // submissions. They are re-enabled only on failure, since success closes the overlay.
            save.setEnabled(false);
            primary.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    api.updateSource(actor.token(), channel, selected, requestedFileName, requestedUrl);
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && host.isShowing()) {
                            closeOverlay();
                            JOptionPane.showMessageDialog(MainWindow.this,
                                    "Источник канала " + config.releaseChannel().displayName() + " переключён: "
                                            + ("GOOGLE_DRIVE".equals(selected) ? "Google Drive"
                                            : "основной сервер") + ".",
                                    "Источник обновлений", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                } catch (Exception failure) {
                    log.error("Источник обновлений не изменён", failure);
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && host.isShowing()) {
                            save.setEnabled(true);
                            primary.setEnabled(true);
                            error("Источник обновлений не изменён", failure);
                        }
                    });
                }
            });
        };
        save.addActionListener(event -> submit.run());
        // Resets the form to the primary server with empty file name and URL, then sends it
        // through the same submit path.
        primary.addActionListener(event -> {
            mode.setSelectedIndex(0);
            fileName.setText("");
            url.setText("");
            submit.run();
        });
        // The host is already showing, so revalidate and repaint are needed for the swapped
        // content to appear.
        host.removeAll();
        host.add(card, BorderLayout.CENTER);
        host.revalidate();
        host.repaint();
    }

    /**
     * The policy check runs first, so no overlay opens when the file manifest is disabled. The
     * session snapshot and the optional update key are taken on the event thread. The worker
     * fetches the manifest for the captured channel and token, compares the mods, and posts the
     * result panel.
     */
    private void showModComparison() {
        if (runtimePolicy != null && !runtimePolicy.fileManifestEnabled()) {
            JOptionPane.showMessageDialog(this,
                    "Пофайловая проверка временно отключена политикой PIMM.",
                    "Проверка файлов", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JPanel host = new JPanel(new BorderLayout());
        host.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        JLabel loading = label("Сравниваем клиентские моды с подписанным manifest PIMM…", INK, 15, Font.BOLD);
        loading.setHorizontalAlignment(SwingConstants.CENTER);
        host.add(loading, BorderLayout.CENTER);
        SessionSnapshot requestSession = captureSessionSnapshot();
        String updateKey = config.optionalUpdateKey().orElse(null);
        showOverlay("Состав модов PIMM", host, 940, 560, null);
        executor.submit(() -> {
            try {
                if (!sessionSnapshotCurrent(requestSession)) {
                    return;
                }
                // An empty Optional from the fetch becomes an IOException, so a manifest that has
                // not been published ends up in the same red error text as any other failure.
                PimmManifest manifest = new ModpackManifestClient()
                        .fetch(requestSession.channel(), updateKey, requestSession.token(), config.home())
                        .orElseThrow(() -> new IOException("Сервер ещё не опубликовал пофайловый manifest модов"));
                // Checked again after the network fetch so that no game-directory scan starts for
                // a session that has since ended or switched.
                if (!sessionSnapshotCurrent(requestSession)) {
                    return;
                }
                FileRepairService.Comparison comparison = new FileRepairService(
                        config.gameDirectory(), config.gameRoot(), config.home(), log).compareMods(manifest);
                SwingUtilities.invokeLater(() -> {
                    if (sessionSnapshotCurrent(requestSession) && host.isShowing()) {
                        host.removeAll();
                        host.add(modComparisonPanel(comparison), BorderLayout.CENTER);
                        host.revalidate();
                        host.repaint();
                    }
                });
            } catch (Exception error) {
                log.error("Сравнение модов не выполнено", error);
                SwingUtilities.invokeLater(() -> {
                    if (sessionSnapshotCurrent(requestSession) && host.isShowing()) {
                        // Errors are shown in place of the loading text rather than in a dialog,
                        // so the overlay stays open with the message visible.
                        loading.setText("Не удалось сравнить моды: " + error.getMessage());
                        loading.setForeground(new Color(185, 58, 66));
                    }
                });
            }
        });
    }
}
