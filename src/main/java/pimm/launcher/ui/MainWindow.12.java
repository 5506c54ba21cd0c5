/*
 * Drives the main launcher window's rename, repair and play actions. Each long action is checked
 * against the runtime policy and the signed-in account, which is captured once as an AdminActor.
 * The work is then handed to a virtual-thread task that calls adminActorCurrent again before each
 * costly step. Worker tasks report progress through dialog or panel callbacks and the UI event
 * bus, and send every Swing update back with SwingUtilities.invokeLater. The play button is
 * disabled when a launch begins, and refreshPlayButtonState restores it however the launch task
 * ends.
 */
package pimm.launcher.ui;
import java.awt.TrayIcon;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import pimm.launcher.LauncherInstancePolicy;
import pimm.launcher.PimmVersion;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.instance.InstanceManager;
import pimm.launcher.instance.MinecraftInstance;
import pimm.launcher.launch.ForgeLaunchService;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.update.UpdateService;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final PimmLog log;
    private final boolean additionalInstance;
    private final NotificationService notifications = new NotificationService();
    /**
     * Each submitted task gets its own virtual thread, so repair and launch work runs off the
     * Swing event thread.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final PimmPlayButton launchButton = playButton("ИГРАТЬ", 320);
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    /**
     * Volatile so a value written by another thread is seen here. Readers copy it to a local so
     * the null check and the later calls use the same policy object. A null policy blocks nothing.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    private final LauncherApprovalNotice approvalNotice = new LauncherApprovalNotice();

    /**
     * Only applied is read here. When it is false the profile was not stored because the account
     * session had already moved on.
     */
    private record ProfileRefreshResult(boolean applied, boolean releaseChannelChanged) {}

    /**
     * Snapshot of token and profile taken before the worker starts. The worker passes it to
     * adminActorCurrent to learn whether the account changed since the click, and aborts if it
     * did.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /**
     * Opens an overlay with one text field prefilled with the current name.
     */
    private void showRenameInstance(InstanceManager manager, MinecraftInstance instance) {
        JPanel form = new JPanel();
        form.setBackground(PimmTheme.SURFACE_PRIMARY);
        form.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        JTextField name = field(instance.name());
        addSetting(form, "Новое название", name);
        JButton save = goldButton("СОХРАНИТЬ", 150);
        save.setAlignmentX(LEFT_ALIGNMENT);
        // Rename runs inside the button listener and finishes before the instance list is
        // reopened. On IOException an error is shown and the list is not reopened.
        save.addActionListener(event -> {
            try {
                manager.rename(instance.id(), name.getText());
                showInstances();
            } catch (IOException error) {
                error("Не удалось переименовать сборку", error);
            }
        });
        form.add(save);
        showOverlay("Переименовать сборку", form, 620, 390, null);
    }

    /**
     * Synchronizes files, then repairs Forge, in one dialog with a single progress bar.
     */
    private void repairNow() {
        LauncherRuntimePolicy policy = runtimePolicy;
        if (policy != null && !policy.fileManifestEnabled()) {
            JOptionPane.showMessageDialog(this,
                    "Восстановление файлов временно отключено политикой PIMM.",
                    "Восстановление PIMM", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A null actor means there is no usable account, so the account screen is shown instead of
        // starting work.
        AdminActor actor = captureAdminActor();
        if (actor == null) {
            showAccount();
            return;
        }
        UpdateProgressDialog dialog = new UpdateProgressDialog(this);
        dialog.setTitle("Проверка и восстановление PIMM");
        dialog.setVisible(true);
        executor.submit(() -> {
            try {
                // The account may have changed between the click and the task starting. If so, the
                // task quits silently and the finally block still closes the dialog.
                if (!adminActorCurrent(actor)) {
                    return;
                }
                // Синхронизация занимает первые 45% прогресса, восстановление Forge — остальное.
                new UpdateService(log).synchronize(config, config.optionalUpdateKey().orElse(null),
                        actor.token(), (stage, value) -> dialog.progress(stage, value * 0.45));
                // Forge repair fills 0.45 to 1.0, so a stage value of 0.5 is shown as 0.45 + 0.5 *
                // 0.55 = 0.725.
                new ForgeLaunchService(config, log)
                        .repair((stage, value) -> dialog.progress(stage, 0.45 + value * 0.55));
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Проверка и восстановление PIMM завершены.",
                        "PIMM", JOptionPane.INFORMATION_MESSAGE));
            } catch (Exception error) {
                log.error("Repair PIMM завершился ошибкой", error);
                SwingUtilities.invokeLater(() -> error("Не удалось восстановить файлы PIMM", error));
                return;
            } finally {
                // Runs on success, failure and early return alike, so the progress dialog is never
                // left open.
                SwingUtilities.invokeLater(dialog::dispose);
            }
        });
    }

    /**
     * Runs a chain of gates in order: policy block, account present, game approval, second-window
     * right, first-run location. Any failing gate shows its screen or message and stops before
     * background work starts.
     */
    private void launch() {
        LauncherRuntimePolicy policy = runtimePolicy;
        if (policy != null && policy.launchBlocked(PimmVersion.VERSION)) {
            refreshPlayButtonState();
            JOptionPane.showMessageDialog(this,
                    policy.maintenance()
                            ? policy.maintenanceMessage()
                            : "Требуется обновить PIMM Launcher до версии "
                                    + policy.minimumLauncherVersion() + " или новее.",
                    policy.maintenance() ? "Технические работы PIMM" : "Требуется обновление",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        AdminActor actor = captureAdminActor();
        if (actor == null) {
            JOptionPane.showMessageDialog(this,
                    "Для входа на сервер нужен действующий аккаунт PIMM. Войдите в аккаунт лаунчера.",
                    "Требуется аккаунт PIMM", JOptionPane.WARNING_MESSAGE);
            showAccount();
            return;
        }
        if (!actor.profile().gameApproved()) {
            uiEvents.publish(new LauncherUiEvent.AccountChanged(true, false));
            showAccount();
            approvalNotice.show(this, this::openApprovalDiscord);
            return;
        }
        if (additionalInstance && !LauncherInstancePolicy.mayUseSecondInstance(actor.profile())) {
            JOptionPane.showMessageDialog(this,
                    "Это второе окно PIMM. Запуск второй игры доступен только главному администратору.",
                    "Нет права на вторую игру", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // First run is assumed only when neither the installed Forge version file nor the
        // confirmation marker exists. Either one alone is enough to proceed.
        if (!Files.isRegularFile(config.gameDirectory().resolve("PIMM Forge 1.7.10.json"))
                && !Files.isRegularFile(config.home().resolve("first-run-location-confirmed"))) {
            showFirstRun();
            return;
        }
        // The button is disabled before the task is submitted, so repeated clicks cannot start a
        // second launch.
        launchButton.setText("ПРОВЕРКА");
        launchButton.detail("ПОДГОТОВКА ФАЙЛОВ PIMM");
        launchButton.progress(0);
        launchButton.setEnabled(false);
        uiEvents.publish(new LauncherUiEvent.MinecraftLaunching("Подготовка запуска", 0));
        LaunchPanel panel = createLaunchPanel();
        showLaunchContent(panel);
        executor.submit(() -> {
            try {
                if (!adminActorCurrent(actor)) {
                    throw new CancellationException("Сеанс аккаунта изменился");
                }
                Profile launchProfile = actor.profile();
                if (additionalInstance) {
                    // Право на вторую игру повторно подтверждается сервером.
                    Profile verified = api.me(actor.token());
                    if (!LauncherInstancePolicy.mayUseSecondInstance(verified)) {
                        throw new IOException(
                                "Сервер PIMM не подтвердил доступ главного администратора ко второй игре.");
                    }
                    ProfileRefreshResult refresh = replaceProfileIfCurrent(actor, verified, true);
                    if (!refresh.applied()) {
                        throw new CancellationException("Сеанс аккаунта изменился");
                    }
                    launchProfile = verified;
                }
                Profile immutableLaunchProfile = launchProfile;
                new UpdateService(log).synchronizeForLaunch(config, config.optionalUpdateKey().orElse(null),
                        actor.token(), (stage, value) -> {
                            // Throwing from the progress callback is how a user exit or an account
                            // change stops synchronization midway. The catch below treats it as a
                            // quiet cancel.
                            if (panel.userExited() || !adminActorCurrent(actor)) {
                                throw new CancellationException("Запуск отменён");
                            }
                            // Synchronization fills 0 to 0.48, so a stage value of 0.5 becomes
                            // 0.24.
                            panel.progress(stage, value * 0.48);
                            uiEvents.publish(new LauncherUiEvent.DownloadProgress(stage, value * 0.48));
                        });
                // The callback checks only when progress is reported, so the exit and account
                // checks are repeated before asking for a session proof. This path refreshes only
                // the button.
                if (panel.userExited() || !adminActorCurrent(actor)) {
                    SwingUtilities.invokeLater(this::refreshPlayButtonState);
                    return;
                }
                panel.progress("Подтверждение игровой сессии PIMMStaff", 0.48);
                // An empty proof is allowed. The launch goes on and only a log line records that
                // the server gave none.
                String gameSessionProof = api.issueGameSessionProofIfSupported(actor.token()).orElse("");
                if (gameSessionProof.isBlank()) {
                    log.channel("auth", "API ещё не поддерживает /api/game/session; запуск продолжается "
                            + "в режиме совместимости до обновления сервера");
                }
                if (!adminActorCurrent(actor)) {
                    throw new CancellationException("Сеанс аккаунта изменился");
                }
                int exit = new ForgeLaunchService(config, log).launch(immutableLaunchProfile, actor.token(), gameSessionProof,
                        (stage, value) -> {
                            // Forge launch fills 0.48 to 1.0, so a value of 0.5 gives 0.48 + 0.26
                            // = 0.74.
                            panel.progress(stage, 0.48 + value * 0.52);
                            double totalProgress = 0.48 + value * 0.52;
                            uiEvents.publish(new LauncherUiEvent.MinecraftLaunching(stage, totalProgress));
                            // The ready state depends on this exact stage text from the launch
                            // service. If the text differs, panel.minecraftReady and
                            // MinecraftStarted are never triggered.
                            if ("Minecraft запущен".equals(stage)) {
                                panel.minecraftReady();
                                uiEvents.publish(new LauncherUiEvent.MinecraftStarted());
                            }
                        }, panel::append, panel::attachMinecraft);
                uiEvents.publish(new LauncherUiEvent.MinecraftStopped(exit));
                // Settings are flushed only for the same account session; a changed session skips
                // the flush.
                if (adminActorCurrent(actor)) {
                    flushAccountSettingsBeforeSessionEnd(actor.token());
                }
                SwingUtilities.invokeLater(() -> {
                    refreshPlayButtonState();
                    panel.releaseMinecraft();
                    // Ручной останов процесса не является сбоем.
                    if (!panel.userExited() && exit != 0) {
                        panel.fail("Ошибка игры: " + exit);
                        notifications.show("Сбой Minecraft", "PIMM подготовил диагностику в журнале.",
                                TrayIcon.MessageType.ERROR);
                        error("Игра завершилась с кодом " + exit, new IOException(log.file().toString()));
                    } else {
                        restoreLauncherContent();
                    }
                });
            } catch (Exception error) {
                // Cancellations, interrupts and user exits are not logged as failures. They only
                // restore the button and the content.
                if (panel.userExited() || error instanceof InterruptedException || error instanceof CancellationException) {
                    SwingUtilities.invokeLater(() -> {
                        refreshPlayButtonState();
                        restoreLauncherContent();
                    });
                    return;
                }
                log.error("Запуск PIMM завершился ошибкой", error);
                uiEvents.publish(new LauncherUiEvent.Failure("launch"));
                SwingUtilities.invokeLater(() -> {
                    refreshPlayButtonState();
                    // Brings the window back before showing the failure.
                    setVisible(true);
                    panel.fail("Запуск не выполнен");
                    error("Не удалось запустить PIMM", error);
                });
            }
        });
    }
}
