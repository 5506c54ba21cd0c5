/*
 * Switches the window body between a home container and a launch panel, runs a first-run overlay
 * for picking the install location, and checks for and installs launcher self-updates. Each update
 * runs as a chain: checkLauncherUpdate applies its gates and queries on a virtual thread, then
 * prompts on the Swing thread, and downloadLauncherUpdate downloads in the background and then
 * installs and exits from the Swing thread. An AdminActor is captured when a check starts and
 * passed down the chain, and every thread hop asks adminActorCurrent whether it still holds, so a
 * changed account quietly ends the work. launcherUpdateCheckRunning and lastOfferedLauncherVersion
 * are shared between these threads.
 */
package pimm.launcher.ui;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import pimm.launcher.PimmVersion;
import pimm.launcher.config.GameLocationResolver;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.update.LauncherUpdateService;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;

    private final LauncherConfig config;
    private final PimmLog log;
    private final NotificationService notifications = new NotificationService();
    /**
     * Each submitted task gets its own virtual thread, so a running update check and a download
     * never queue behind each other.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    /**
     * Set by compareAndSet when a check starts and cleared on every exit path: an actor mismatch
     * before the query, the finally block of the Swing-thread handler, or a thrown exception.
     */
    private final java.util.concurrent.atomic.AtomicBoolean launcherUpdateCheckRunning =
            new java.util.concurrent.atomic.AtomicBoolean();
    private final JPanel windowBody = new JPanel(new BorderLayout());
    /**
     * In checkLauncherUpdate a null policy puts no limit on BETA self-updates.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    /**
     * Home content that restoreLauncherContent puts back after a launch panel has been shown.
     */
    private java.awt.Container launcherContent;
    /**
     * Non-null only while a launch panel fills the body, so restoreLauncherContent knows whether
     * Minecraft must be released.
     */
    private LaunchPanel activeLaunchPanel;
    /**
     * Starts empty and holds the last version offered; an automatic check that finds this same
     * version publishes the event but does not notify or prompt again.
     */
    private volatile String lastOfferedLauncherVersion = "";

    /**
     * Snapshot of the signed-in account passed to background tasks; the token authorizes update
     * requests, and the record as a whole is what adminActorCurrent is asked about.
     */
    private record AdminActor(String token, pimm.launcher.api.Profile profile, long generation) {
    }

    /**
     * All three buttons end in confirmFirstRun; the two folder buttons first save the chosen
     * location, and cancelling the chooser leaves the overlay open with nothing changed.
     */
    private void showFirstRun() {
        JPanel page = new JPanel();
        page.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        page.setBorder(BorderFactory.createEmptyBorder(28, 45, 28, 45));
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));

        JLabel title = label("Первый запуск PIMM", INK, 26, Font.BOLD);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        page.add(title);
        page.add(Box.createVerticalStrut(8));
        JTextArea explanation = area("Выберите место установки. После этого PIMM сам найдёт подходящую Java, "
                        + "загрузит файлы, проверит Forge и запустит игру — открывать настройки и нажимать "
                        + "восстановление не нужно.",
                new Color(71, 86, 109), 14);
        // Caps the text height so the vertical BoxLayout does not stretch the explanation to fill
        // free space.
        explanation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        explanation.setAlignmentX(Component.LEFT_ALIGNMENT);
        page.add(explanation);
        page.add(Box.createVerticalStrut(18));

        PimmSurface choice = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ENERGY_ACCENT);
        choice.setLayout(new BoxLayout(choice, BoxLayout.Y_AXIS));
        choice.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        choice.setAlignmentX(Component.LEFT_ALIGNMENT);
        choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));
        // Shows the root as it is when the page is built; a new selection is not reflected here
        // because confirmFirstRun closes the overlay right after it.
        JLabel location = label(config.gameRoot().toString(), INK, 13, Font.BOLD);
        location.setAlignmentX(Component.LEFT_ALIGNMENT);
        choice.add(label("ТЕКУЩЕЕ МЕСТО", PimmTheme.ARCANE_ACCENT, 11, Font.BOLD));
        choice.add(Box.createVerticalStrut(5));
        choice.add(location);
        page.add(choice);
        page.add(Box.createVerticalStrut(18));

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 9, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton useCurrent = goldButton("УСТАНОВИТЬ СЮДА", 185);
        JButton chooseFolder = darkButton("ВЫБРАТЬ ДРУГОЕ МЕСТО", 220);
        JButton useExisting = darkButton("НАЙТИ ГОТОВУЮ СБОРКУ", 220);
        useCurrent.addActionListener(event -> confirmFirstRun());
        chooseFolder.addActionListener(event -> {
            // false requests a fresh installation location; the handler below passes true to adopt
            // files already on disk.
            GameLocationResolver.Location selected = selectGameLocation(false);
            if (selected != null) {
                applyGameLocation(selected);
                confirmFirstRun();
            }
        });
        useExisting.addActionListener(event -> {
            GameLocationResolver.Location selected = selectGameLocation(true);
            if (selected != null) {
                applyGameLocation(selected);
                confirmFirstRun();
            }
        });
        actions.add(useCurrent);
        actions.add(chooseFolder);
        actions.add(useExisting);
        page.add(actions);

        showOverlay("Подготовка PIMM", page, 840, 440, null);
    }

    /**
     * Returns null when the dialog is dismissed; the flag picks both the dialog texts and which
     * GameLocationResolver factory interprets the folder.
     */
    private GameLocationResolver.Location selectGameLocation(boolean existingInstallation) {
        JFileChooser chooser = new JFileChooser(config.gameRoot().toFile());
        chooser.setDialogTitle(existingInstallation
                ? "Укажите папку с файлами PIMM"
                : "Выберите место установки PIMM");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Removes the all-files filter, so only directories can be approved.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText(existingInstallation ? "ВЫБРАТЬ ПАПКУ" : "УСТАНОВИТЬ СЮДА");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return existingInstallation
                ? GameLocationResolver.existingInstallation(chooser.getSelectedFile().toPath())
                : GameLocationResolver.newInstallation(chooser.getSelectedFile().toPath());
    }

    /**
     * Stores the location under the current release channel and saves it at once; a save failure
     * is rethrown unchecked, so it leaves the action listener before confirmFirstRun runs.
     */
    private void applyGameLocation(GameLocationResolver.Location location) {
        try {
            config.gameLocation(config.releaseChannel(), location.gameRoot(),
                    location.gameDirectory());
            config.save();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * The marker file in the launcher home holds the confirmed root path; any failure in creating
     * the directory or writing the marker skips closeOverlay and launch and shows an error, so the
     * overlay stays up for another try.
     */
    private void confirmFirstRun() {
        try {
            Files.createDirectories(config.gameDirectory());
            Files.writeString(config.home().resolve("first-run-location-confirmed"),
                    config.gameRoot().toString(), StandardCharsets.UTF_8);
            closeOverlay();
            launch();
        } catch (Exception error) {
            error("Не удалось подготовить папку PIMM", error);
        }
    }

    /**
     * Size is the saved size raised to at least 1000x620 and then clamped to the usable screen,
     * e.g. a saved width of 800 gives 1000, and a saved width of 2000 on a 1366-pixel-wide work
     * area gives 1366.
     */
    private void showLaunchContent(LaunchPanel panel) {
        activeLaunchPanel = panel;
        // The home animation is stopped while its content is hidden.
        setHomeAnimationActivity(false);
        windowBody.removeAll();
        windowBody.add(panel, BorderLayout.CENTER);
        setMinimumSize(new Dimension(860, 520));
        Rectangle usableBounds = GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        setSize(Math.min(usableBounds.width, Math.max(1000, config.width())),
                Math.min(usableBounds.height, Math.max(620, config.height())));
        setLocationRelativeTo(null);
        revalidate();
        repaint();
    }

    /**
     * Minecraft is released before the panel reference is dropped, because after the null
     * assignment the panel can no longer be reached for that.
     */
    private void restoreLauncherContent() {
        if (activeLaunchPanel != null) {
            activeLaunchPanel.releaseMinecraft();
        }
        activeLaunchPanel = null;
        windowBody.removeAll();
        windowBody.add(launcherContent, BorderLayout.CENTER);
        Dimension home = homeSize();
        // The minimum size never exceeds the home size, e.g. a 800x500 home gives a minimum of
        // 800x500 rather than 900x560.
        setMinimumSize(new Dimension(Math.min(900, home.width), Math.min(560, home.height)));
        setSize(home);
        // Leaves a maximized state so the following setSize takes effect.
        setExtendedState(JFrame.NORMAL);
        setLocationRelativeTo(null);
        setHomeAnimationActivity(true);
        revalidate();
        repaint();
    }

    /**
     * Each gate returns early; userInitiated only decides whether the user sees a dialog about it,
     * and automatic checks stop silently.
     */
    private void checkLauncherUpdate(boolean userInitiated) {
        if (PimmVersion.isDevelopmentBuild()) {
            if (userInitiated) {
                JOptionPane.showMessageDialog(this,
                        "Локальная DEV-сборка " + PimmVersion.VERSION
                                + ".\nСамообновление из STABLE/BETA отключено, чтобы сохранить тестируемые исправления.\n"
                                + "Выбор канала игры и проверка её файлов остаются доступны.",
                        "Локальная DEV", JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        // A null actor means no signed-in account, since the update query needs its token.
        AdminActor actor = captureAdminActor();
        if (actor == null) {
            if (userInitiated) {
                JOptionPane.showMessageDialog(this,
                        "Сначала войдите в аккаунт PIMM.", "Обновление PIMM",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        // Only the BETA channel is subject to the experimentalUpdaterEnabled switch of the policy.
        if (config.releaseChannel() == pimm.launcher.release.ReleaseChannel.BETA
                && runtimePolicy != null && !runtimePolicy.experimentalUpdaterEnabled()) {
            if (userInitiated) {
                JOptionPane.showMessageDialog(this,
                        "Экспериментальное самообновление BETA временно отключено политикой PIMM.",
                        "Обновление PIMM", JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        // A check already in flight makes this call a silent no-op, even when the user asked for
        // it.
        if (!launcherUpdateCheckRunning.compareAndSet(false, true)) {
            return;
        }
        uiEvents.publish(new LauncherUiEvent.UpdateCheckStarted());
        executor.submit(() -> {
            try {
                // The account may have changed while the task waited, so the flag is cleared here
                // because no Swing-thread handler will run to clear it.
                if (!adminActorCurrent(actor)) {
                    launcherUpdateCheckRunning.set(false);
                    return;
                }
                LauncherUpdateService service = new LauncherUpdateService(log);
                Optional<LauncherUpdateService.Candidate> result =
                        service.check(actor.token(), config.home());
                // The flag is cleared only in this handler's finally block, so it stays set while
                // the modal update prompt is open and further checks are ignored until the prompt
                // closes.
                SwingUtilities.invokeLater(() -> {
                    try {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        if (result.isEmpty()) {
                            if (userInitiated) {
                                JOptionPane.showMessageDialog(this,
                                        "Установлена последняя версия PIMM " + PimmVersion.VERSION,
                                        "Обновление PIMM", JOptionPane.INFORMATION_MESSAGE);
                            }
                            return;
                        }
                        LauncherUpdateService.Candidate candidate = result.get();
                        // Computed before prompting so the prompt can tell the user whether the
                        // installation also needs repair.
                        boolean repairInstallation = service.needsInstallationRepair(config.home());
                        // Published before the duplicate test, so UI listeners learn of the update
                        // even when no notification or prompt follows.
                        uiEvents.publish(new LauncherUiEvent.UpdateAvailable(candidate.version()));
                        // For example, if two automatic checks both find version 1.2.0, the second
                        // stops here, while a user-initiated check always prompts again.
                        if (!userInitiated
                                && candidate.version().equals(lastOfferedLauncherVersion)) {
                            return;
                        }
                        lastOfferedLauncherVersion = candidate.version();
                        notifications.show("Обновление PIMM", "Доступна версия "
                                        + candidate.version() + " • " + candidate.sizeText(),
                                java.awt.TrayIcon.MessageType.INFO);
                        // Nothing is downloaded unless the user accepts the prompt.
                        if (LauncherUpdatePrompt.confirm(this, candidate, repairInstallation)) {
                            downloadLauncherUpdate(service, candidate, actor);
                        }
                    } finally {
                        launcherUpdateCheckRunning.set(false);
                    }
                });
            } catch (Exception error) {
                launcherUpdateCheckRunning.set(false);
                log.error("Проверка обновления PIMM не удалась", error);
                if (userInitiated) {
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor)) {
                            error("Не удалось проверить обновление", error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Progress starts at 0 and is reported through uiEvents; the callback passed to
     * downloadAndPrepare throws CancellationException once the actor no longer applies, so the
     * download ends early, and the catch block below treats that case as silent.
     */
    private void downloadLauncherUpdate(LauncherUpdateService service,
            LauncherUpdateService.Candidate candidate, AdminActor actor) {
        uiEvents.publish(new LauncherUiEvent.DownloadProgress(
                "Скачивание PIMM " + candidate.version(), 0.0D));
        executor.submit(() -> {
            try {
                if (!adminActorCurrent(actor)) {
                    return;
                }
                LauncherUpdateService.PreparedUpdate prepared =
                        service.downloadAndPrepare(candidate, actor.token(), config.home(),
                                (stage, value) -> {
                                    if (!adminActorCurrent(actor)) {
                                        throw new CancellationException(
                                                "Сеанс аккаунта изменился");
                                    }
                                    uiEvents.publish(new LauncherUiEvent.DownloadProgress(stage, value));
                                });
                if (!adminActorCurrent(actor)) {
                    return;
                }
                // Runs on the background thread before anything on the Swing thread, because a
                // successful automatic install ends the process.
                flushAccountSettingsBeforeSessionEnd(actor.token());
                SwingUtilities.invokeLater(() -> {
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    // Without automatic install the prepared files are left in place and the user
                    // is told which folder to start them from; the launcher keeps running.
                    if (!service.canInstallAutomatically()) {
                        refreshPlayButtonState();
                        JOptionPane.showMessageDialog(this,
                                "Обновление подготовлено.\nЗапустите PIMM-Beta.exe из папки:\n"
                                        + prepared.applicationDirectory(),
                                "Обновление PIMM", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    try {
                        uiEvents.publish(new LauncherUiEvent.DownloadProgress(
                                "Установка файлов PIMM…", 0.94D));
                        // After installAfterExit returns, two one-shot timers run: at 900 ms
                        // progress is set to 0.98, and at 2100 ms the window is disposed and the
                        // process exits with status 0 so the prepared install can proceed.
                        service.installAfterExit(prepared, config.home());
                        Timer configuring = new Timer(900, event -> uiEvents.publish(
                                new LauncherUiEvent.DownloadProgress(
                                        "Настройка и перезапуск PIMM…", 0.98D)));
                        configuring.setRepeats(false);
                        configuring.start();
                        Timer closing = new Timer(2100, event -> {
                            dispose();
                            System.exit(0);
                        });
                        closing.setRepeats(false);
                        closing.start();
                    } catch (IOException error) {
                        error("Не удалось применить обновление", error);
                    }
                });
            } catch (Exception error) {
                // Cancellation or a changed account ends the task silently; any other error is
                // logged, announced as a "launcher-update" failure event and shown only if the
                // same account is still signed in.
                if (error instanceof CancellationException || !adminActorCurrent(actor)) {
                    return;
                }
                log.error("Загрузка обновления PIMM не удалась", error);
                uiEvents.publish(new LauncherUiEvent.Failure("launcher-update"));
                SwingUtilities.invokeLater(() -> {
                    if (adminActorCurrent(actor)) {
                        error("Обновление не загружено", error);
                    }
                });
            }
        });
    }
}
