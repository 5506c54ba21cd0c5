/*
 * Runs the overlays and settings actions of the launcher's main window: the news feed, the world
 * map, the settings panel, settings import and export through files, and settings sync with the
 * account. Slow work such as loading news, file I/O and server calls runs on a virtual-thread
 * executor. Results come back through SwingUtilities.invokeLater, so Swing components change only
 * on the event thread. The profile, token and runtime policy are volatile and shared across
 * threads. Work tied to an account captures an AdminActor snapshot and checks it again under
 * accountSessionLock before applying results, so a result started for an older session is dropped.
 */
package pimm.launcher.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import pimm.launcher.account.AccountSettingsSync;
import pimm.launcher.account.OfflineProfileStore;
import pimm.launcher.api.NewsFeedService;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.util.PimmLog;

/**
 * Each overlay method announces its navigation target on uiEvents and then opens the overlay
 * through showOverlay, with its own size and an optional close callback.
 */
public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final NewsFeedService newsFeed;
    private final OfflineProfileStore offlineProfiles;
    private final AccountSettingsSync settingsSync = new AccountSettingsSync();
    private final PimmLog log;
    /**
     * Every submitted task gets its own virtual thread, so long server calls never queue behind
     * each other.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    /**
     * Holds true after the notice about cached news has been logged, so repeated loads from the
     * cache during one outage log only once.
     */
    private final AtomicBoolean cachedNewsNoticeLogged = new AtomicBoolean();

    private volatile LauncherRuntimePolicy runtimePolicy;
    private volatile Profile profile;
    private volatile String token;
    /**
     * Session changes and the final checks in replaceProfileIfCurrent and synchronizeSettings
     * synchronize on this lock, so a check and the update that depends on it cannot interleave
     * with another such block.
     */
    private final Object accountSessionLock = new Object();
    /**
     * Compared with the generation captured in an AdminActor. A mismatch means the session changed
     * after the actor was taken, even when the token and username match.
     */
    private final AtomicLong accountSessionGeneration = new AtomicLong();

    /**
     * Snapshot of the session taken before asynchronous account work starts, so the result can be
     * compared later with the session that is live at that point.
     */
    private record AdminActor(String token, Profile profile, long generation) {
    }

    /**
     * Tracks the viewport width, so content is laid out to the visible width and never scrolls
     * sideways. Height is not tracked, so a tall feed scrolls vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {
            super();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Pages by the visible height minus 40 pixels of overlap, but never less than 80. A
            // 500-pixel viewport pages by 460, and a 100-pixel viewport pages by 80.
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
     * Rejects the refresh with (false, false) when the actor or profile is missing or the
     * usernames differ, ignoring case. Otherwise it saves the profile offline, enforces the
     * release channel and only then publishes the new profile. If save throws IOException, the
     * profile and channel stay unchanged.
     */
    private ProfileRefreshResult replaceProfileIfCurrent(
            AdminActor actor,
            Profile refreshed,
            boolean verifiedOnline) throws IOException {
        if (actor == null
                || refreshed == null
                || !actor.profile().username().equalsIgnoreCase(refreshed.username())) {
            return new ProfileRefreshResult(false, false);
        }
        synchronized (accountSessionLock) {
            // The session checks repeat under the lock because a login or logout may have happened
            // since the actor was captured, and a late refresh must not overwrite the newer
            // session.
            if (actor.generation() != accountSessionGeneration.get()
                    || !Objects.equals(actor.token(), token)
                    || profile == null
                    || !actor.profile().username().equalsIgnoreCase(profile.username())) {
                return new ProfileRefreshResult(false, false);
            }
            // The channel is read before enforceReleaseChannel because that call may change
            // config. Comparing before and after yields releaseChannelChanged.
            ReleaseChannel before = config.releaseChannel();
            offlineProfiles.save(refreshed, actor.token());
            enforceReleaseChannel(refreshed, verifiedOnline);
            profile = refreshed;
            return new ProfileRefreshResult(true, before != config.releaseChannel());
        }
    }

    private record ProfileRefreshResult(boolean applied, boolean releaseChannelChanged) {
    }

    /**
     * Checks the policy, opens the overlay with a loading placeholder at once, then loads news in
     * the background for the channel captured at open time. Because the channel or the policy may
     * change while loading, both are checked again on the event thread before anything is
     * rendered.
     */
    private void showNews() {
        ReleaseChannel requestedChannel = config.releaseChannel();
        if (!newsEnabledFor(requestedChannel)) {
            JOptionPane.showMessageDialog(this,
                    "Новости временно отключены политикой PIMM.",
                    "Новости PIMM",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        uiEvents.publish(new LauncherUiEvent.NavigationChanged("news"));
        VerticalScrollPanel feed = new VerticalScrollPanel();
        feed.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        feed.setBorder(BorderFactory.createEmptyBorder(18, 14, 14, 14));
        feed.setLayout(new BoxLayout(feed, BoxLayout.Y_AXIS));
        feed.add(label("Загрузка новостей…", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD));
        JScrollPane newsScroll = styledScroll(feed, PimmTheme.BACKGROUND_SECONDARY);
        showOverlay("Новости PIMM", newsScroll, 900, 540, null);
        executor.submit(() -> {
            try {
                NewsFeedService.Result loaded = newsFeed.load(requestedChannel);
                reportNewsSource(loaded);
                SwingUtilities.invokeLater(() -> {
                    // A channel switch during the load would show another channel's news, so the
                    // feed is replaced with a notice asking the user to reopen it.
                    if (config.releaseChannel() != requestedChannel) {
                        feed.removeAll();
                        feed.add(label("Канал PIMM изменился — откройте новости ещё раз.", PimmTheme.TEXT_MUTED, 14, Font.BOLD));
                        feed.revalidate();
                        feed.repaint();
                        return;
                    }
                    if (!newsEnabledFor(requestedChannel)) {
                        feed.removeAll();
                        feed.add(label("Новости временно отключены политикой PIMM.", PimmTheme.TEXT_MUTED, 14, Font.BOLD));
                        feed.revalidate();
                        feed.repaint();
                        return;
                    }
                    renderNews(feed, loaded);
                    // Queued as a separate event so the scroll reset runs after this event has
                    // finished filling the feed. The new feed then starts at the top.
                    SwingUtilities.invokeLater(() -> newsScroll.getViewport().setViewPosition(new Point(0, 0)));
                });
            } catch (Exception error) {
                SwingUtilities.invokeLater(() -> {
                    // The error text replaces the placeholder only if the request is still
                    // relevant. After a channel or policy change, the feed is left as it is.
                    if (config.releaseChannel() == requestedChannel && newsEnabledFor(requestedChannel)) {
                        feed.removeAll();
                        feed.add(label("Не удалось загрузить новости PIMM.", PimmTheme.ERROR, 14, Font.BOLD));
                        feed.revalidate();
                        feed.repaint();
                    }
                });
            }
        });
    }

    private boolean newsEnabledFor(ReleaseChannel requestedChannel) {
        // The volatile field is read once into a local, so it cannot become null between the check
        // and the call. A missing policy counts as news disabled.
        LauncherRuntimePolicy policy = runtimePolicy;
        return policy != null && policy.newsEnabledFor(requestedChannel);
    }

    private void reportNewsSource(NewsFeedService.Result loaded) {
        // Example: a cache load logs the outage and sets the flag, and a second cache load stays
        // silent. A later network load clears the flag, so the next outage is logged again.
        if (!loaded.fromCache()) {
            cachedNewsNoticeLogged.set(false);
        } else if (cachedNewsNoticeLogged.compareAndSet(false, true)) {
            log.channel("news", "Сеть временно недоступна; показана последняя сохранённая лента: "
                    + loaded.outage());
        }
    }

    private static String newsTimestamp(Instant timestamp) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .withZone(ZoneId.systemDefault()).format(timestamp);
    }

    /**
     * Unlike news, the map is blocked only when a policy exists and disables it. With no policy
     * loaded yet, the map opens.
     */
    private void openMap() {
        if (runtimePolicy != null && !runtimePolicy.mapEnabled()) {
            JOptionPane.showMessageDialog(this,
                    "Карта мира временно отключена политикой PIMM.",
                    "Карта PIMM",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        uiEvents.publish(new LauncherUiEvent.NavigationChanged("map"));
        PimmMapPanel map = new PimmMapPanel();
        // Only this overlay passes a close callback to showOverlay, here the map panel's close
        // method. News and settings pass null.
        showOverlay("Карта мира PIMM", map, 920, 540, map::close);
    }

    private void showSettings() {
        uiEvents.publish(new LauncherUiEvent.NavigationChanged("settings"));
        JPanel host = new JPanel(new BorderLayout());
        host.putClientProperty("pimm.overlay.sideInset", 64);
        host.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        populateSettings(host);

        showOverlay("Настройки PIMM", host, 1440, 780, null);
    }

    private void populateSettings(JPanel host) {
        populateSettings(host, "");
    }

    /**
     * The file is chosen on the event thread, and reading and parsing happen on the executor. The
     * button stays disabled until the result comes back, which blocks a second import meanwhile. A
     * file whose top level is not a JSON object throws and is reported through error.
     */
    private void importSettingsFile(JButton button, JLabel status, Consumer<String> completed) {
        Path selected = chooseSettingsBundle(false);
        if (selected == null) {
            return;
        }
        button.setEnabled(false);
        executor.submit(() -> {
            try {
                JsonObject bundle = JsonParser.parseString(Files.readString(selected, StandardCharsets.UTF_8)).getAsJsonObject();
                AccountSettingsSync.SyncResult result = settingsSync.importBundle(config, bundle);
                SwingUtilities.invokeLater(() -> {
                    button.setEnabled(true);
                    status.setForeground(new Color(64, 137, 99));
                    completed.accept("Настройки импортированы. Файлов игры: " + result.gameFiles());
                    // Import changes config, so the build state is recomputed after the status
                    // message.
                    updateBuildState();
                });
            } catch (Exception error) {
                SwingUtilities.invokeLater(() -> {
                    button.setEnabled(true);
                    error("Не удалось импортировать настройки", error);
                });
            }
        });
    }

    /**
     * The bundle is built from config and written on the executor. The button is re-enabled on
     * both success and failure.
     */
    private void exportSettingsFile(JButton button, JLabel status, Consumer<String> completed) {
        Path selected = chooseSettingsBundle(true);
        if (selected == null) {
            return;
        }
        button.setEnabled(false);
        executor.submit(() -> {
            try {
                Files.writeString(selected, settingsSync.exportBundle(config).toString(), StandardCharsets.UTF_8);
                SwingUtilities.invokeLater(() -> {
                    button.setEnabled(true);
                    status.setForeground(new Color(64, 137, 99));
                    completed.accept("Настройки сохранены: " + selected.getFileName());
                });
            } catch (Exception error) {
                SwingUtilities.invokeLater(() -> {
                    button.setEnabled(true);
                    error("Не удалось экспортировать настройки", error);
                });
            }
        });
    }

    /**
     * Without a captured session the action stops with a login hint before any thread starts.
     * Download fetches remote settings outside the lock, then applies them and enforces the
     * release channel under the lock, only if the same session is still current. Upload takes the
     * snapshot under the lock and sends it after releasing it.
     */
    private void synchronizeSettings(JButton button, boolean download, JLabel status, Consumer<String> completed) {
        AdminActor actor = captureAdminActor();
        if (actor == null) {
            status.setText("Для сохранения и восстановления из аккаунта сначала войдите в PIMM.");
            return;
        }

        button.setEnabled(false);
        status.setForeground(new Color(64, 137, 99));
        status.setText(download ? "Восстановление настроек аккаунта…" : "Сохранение настроек аккаунта…");

        executor.submit(() -> {
            try {
                AccountSettingsSync.SyncResult result;
                if (download) {
                    JsonObject remote = api.settings(actor.token());
                    synchronized (accountSessionLock) {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        result = settingsSync.importBundle(config, remote);
                        enforceReleaseChannel(actor.profile(), true);
                    }
                } else {
                    JsonObject snapshot;
                    synchronized (accountSessionLock) {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        snapshot = settingsSync.exportBundle(config);
                    }
                    // Checked again after the lock is released, just before the network call, so a
                    // snapshot is not uploaded under a token that has since been replaced.
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    api.updateSettings(actor.token(), snapshot);
                    // The file count comes from the snapshot's "files" object. If that object is
                    // absent, the call throws and the catch block shows the message in status.
                    result = new AccountSettingsSync.SyncResult(
                            snapshot.getAsJsonObject("files").size(), false);
                }
                SwingUtilities.invokeLater(() -> {
                    // The outcome is dropped if the session changed or the button no longer
                    // belongs to this frame, so a stale result never updates a panel that was
                    // replaced.
                    if (!adminActorCurrent(actor) || SwingUtilities.getWindowAncestor(button) != this) {
                        return;
                    }
                    button.setEnabled(true);
                    updateBuildState();
                    completed.accept(download
                            ? "Настройки восстановлены. Файлов игры: " + result.gameFiles()
                            : "Настройки сохранены. Файлов игры: " + result.gameFiles());
                });
            } catch (Exception error) {
                SwingUtilities.invokeLater(() -> {
                    if (!adminActorCurrent(actor) || SwingUtilities.getWindowAncestor(button) != this) {
                        return;
                    }
                    button.setEnabled(true);
                    status.setForeground(new Color(201, 68, 68));
                    status.setText(error.getMessage());
                });
            }
        });
    }

}
