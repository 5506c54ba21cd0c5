/*
 * Builds and refreshes the launcher's main window: home modules for news, server status and the
 * world map, a companion dock, and a STABLE/BETA release-channel selector. Network calls (server
 * status, runtime policy) run on a shared executor and post label changes back to the Swing event
 * thread. A runtime policy fetched per release channel and account session decides which
 * navigation buttons are enabled and whether server status is shown. Policy replies are matched
 * against the session generation, token and channel captured when the request started, so a reply
 * that arrives after a channel switch or session change is dropped.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.instance.InstanceManager;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.ui.sound.UiSoundManager;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final PimmLog log;
    /**
     * Each submitted task gets its own virtual thread, so status and policy requests can run at
     * the same time and finish in any order; the staleness checks in refreshRuntimePolicy depend
     * on that.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Shared by the server module and refreshServerStatus, which rewrites its text from background
     * results via invokeLater.
     */
    private final JLabel onlineState = label("Проверка сервера…", GREEN, 12, Font.BOLD);
    private final PimmPlayButton launchButton = playButton("ИГРАТЬ", 320);
    private final JButton manualButton = navigationButton("МАНУАЛЫ", PimmLineIcon.Kind.MANUAL, false);
    private final JButton newsButton = navigationButton("НОВОСТИ", PimmLineIcon.Kind.NEWS, false);
    private final JButton mapButton = darkButton("КАРТА МИРА", 132);
    private final JButton settingsButton = navigationButton("НАСТРОЙКИ", PimmLineIcon.Kind.SETTINGS, false);
    private final JButton stableChannelButton = channelButton("STABLE");
    private final JButton betaChannelButton = channelButton("BETA");
    /**
     * Its children and column count are rebuilt on each refreshReleaseSelector call rather than
     * fixed here.
     */
    private final JPanel releaseChannelButtons = transparent();
    /**
     * Rejects BETA for a profile without the right and leaves the config untouched; otherwise
     * stores the channel, saves it, sets up the default instance and refreshes dependent UI. An
     * IOException from saving or instance setup is logged and shown in a dialog, and the later
     * refresh steps are skipped.
     */
    private void selectReleaseChannel(ReleaseChannel channel) {
        if (channel == ReleaseChannel.BETA && !channel.allowed(profile)) {
            JOptionPane.showMessageDialog(this,
                    "Канал BETA доступен только аккаунту с подтверждённым правом тестирования.",
                    "Доступ к BETA", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        boolean releaseChannelChanged = config.releaseChannel() != channel;
        config.releaseChannel(channel);
        // Only a real change resets the policy to the new channel's defaults, so the previous
        // channel's verified policy is not applied while refreshRuntimePolicy fetches the new one.
        if (releaseChannelChanged) runtimePolicy = LauncherRuntimePolicy.defaults(channel);
        try {
            config.save();
            new InstanceManager(config.home()).ensureDefault(config);
            pushAccountSettingsAsync();
            refreshReleaseSelector();
            updateBuildState();
            refreshRuntimePolicy();
            // News preview is reloaded only on an actual channel change, since re-selecting the
            // same channel leaves its news unchanged.
            if (releaseChannelChanged) refreshHomeNewsPreview();
        } catch (IOException error) {
            log.error("Не удалось сохранить канал релиза", error);
            JOptionPane.showMessageDialog(this, error.getMessage(),
                    "Канал релиза", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void refreshReleaseSelector() {
        // A stored channel the current profile may not use (for example BETA after signing in to
        // an account without test rights) is shown as STABLE; the stored config value itself is
        // not changed here.
        ReleaseChannel selected = config.releaseChannel().allowed(profile) ? config.releaseChannel() : ReleaseChannel.STABLE;
        stableChannelButton.setText("STABLE");
        betaChannelButton.setText("BETA");
        boolean betaAllowed = ReleaseChannel.BETA.allowed(profile);
        stableChannelButton.setForeground(selected == ReleaseChannel.STABLE
                ? PimmTheme.ENERGY_ACCENT
                : PimmTheme.TEXT_SECONDARY);
        betaChannelButton.setForeground(!betaAllowed
                ? PimmTheme.TEXT_DISABLED
                : selected == ReleaseChannel.BETA ? PimmTheme.ENERGY_ACCENT : PimmTheme.TEXT_SECONDARY);
        releaseChannelButtons.removeAll();
        // One column when BETA is hidden, so the STABLE button fills the whole row instead of
        // leaving an empty cell.
        releaseChannelButtons.setLayout(new GridLayout(1, betaAllowed ? 2 : 1, 3, 0));
        releaseChannelButtons.add(stableChannelButton);
        if (betaAllowed)
            releaseChannelButtons.add(betaChannelButton);
        // revalidate and repaint are needed because children were removed and re-added on a
        // possibly visible container; without them the old layout stays on screen.
        releaseChannelButtons.revalidate();
        releaseChannelButtons.repaint();
        // The play button's build detail is updated only once a profile exists.
        if (launchButton != null && profile != null) launchButton.detail(gameBuildDetail(selected));
    }

    private final JLabel homeNewsTitle = label("Загрузка новостей…", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD);
    private final JLabel homeNewsSummary = label("Связь с PIMM", PimmTheme.TEXT_SECONDARY, 12, Font.PLAIN);
    private final JLabel homeNewsDate = label("", PimmTheme.PURPLE_LIGHT, 11, Font.PLAIN);
    private final JPanel homeNewsFeed = transparent();
    /**
     * Shown in the footer of the companion dock next to the ВЫБРАТЬ button.
     */
    private final JLabel companionStatus = label("●  ACTIVE", PimmTheme.SUCCESS, 9, Font.BOLD);

    private final UiSoundManager sounds = new UiSoundManager();

    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();

    /**
     * Placed in the center of the companion dock, so it must be assigned before characterDock
     * runs.
     */
    private final HomeCharacterStage homeCharacterStage;
    /**
     * Sent with every runtime-policy request.
     */
    private final String installationId;
    /**
     * Written under accountSessionLock on a worker thread but read without the lock on the event
     * thread and in refreshServerStatus, hence volatile.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    /**
     * While this is non-null, an incoming policy does not recompute the play button state.
     */
    private LaunchPanel activeLaunchPanel;
    private volatile Profile profile;
    private volatile String token;
    /**
     * Guards reading token and generation together, so a policy request and its staleness check
     * see one consistent session snapshot.
     */
    private final Object accountSessionLock = new Object();
    private final AtomicLong accountSessionGeneration = new AtomicLong();

    /**
     * Only a caption is placed at the bottom; the center is left empty, and the minimum size keeps
     * the area from collapsing below 160 by 250.
     */
    private JPanel reactorVista() {
        JPanel vista = transparent(new BorderLayout());
        vista.setMinimumSize(new Dimension(160, 250));
        JPanel caption = transparent();
        caption.setLayout(new BoxLayout(caption, BoxLayout.Y_AXIS));
        JLabel title = label("PIMM WORLD CORE", new Color(183, 238, 244, 190), 9, Font.BOLD);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        caption.add(title);
        vista.add(caption, BorderLayout.SOUTH);
        return vista;
    }



    private JPanel characterDock() {
        PimmSurface dock = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT)
                .glass(0.16f).style(PimmSurface.Style.PROJECTION);
        dock.setLayout(new BorderLayout(0, 4));
        dock.setBorder(BorderFactory.createEmptyBorder(10, 10, 9, 10));
        dock.setPreferredSize(new Dimension(286, 390));
        dock.setMinimumSize(new Dimension(230, 300));
        JPanel header = transparent(new BorderLayout(8, 0));
        JLabel character = label("PIMM COMPANION", PimmTheme.PURPLE_LIGHT, 13, Font.BOLD);
        header.add(character, BorderLayout.WEST);
        dock.add(header, BorderLayout.NORTH);
        dock.add(homeCharacterStage, BorderLayout.CENTER);
        JPanel footer = transparent(new BorderLayout(6, 0));
        JButton configure = navigationButton("ВЫБРАТЬ", false);
        configure.setHorizontalAlignment(SwingConstants.CENTER);
        configure.setPreferredSize(new Dimension(124, 27));
        // Forwards to the settings button with doClick, so the same listeners run as when settings
        // is chosen directly.
        configure.addActionListener(event -> settingsButton.doClick());
        footer.add(companionStatus, BorderLayout.WEST);
        footer.add(configure, BorderLayout.EAST);
        dock.add(footer, BorderLayout.SOUTH);
        return dock;
    }

    /**
     * Three equal cells with 8-pixel gaps; GridLayout ignores each module's own preferred width.
     */
    private JPanel homeModules() {
        JPanel modules = transparent(new GridLayout(1, 3, 8, 0));
        modules.setPreferredSize(new Dimension(900, 164));
        modules.add(homeNewsModule());
        modules.add(homeServerModule());
        modules.add(homeMapModule());
        return modules;
    }






    /**
     * Clears homeNewsFeed before adding the shared title, summary and date labels, so rebuilding
     * the module does not stack duplicate entries; later text changes to those labels appear
     * without rebuilding the panel.
     */
    private JPanel homeNewsModule() { PimmSurface module = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT).glass(0.12f); module.setLayout(new BorderLayout(0, 5)); module.setBorder(BorderFactory.createEmptyBorder(11, 13, 10, 13)); JPanel header = transparent(new BorderLayout()); header.add(label("NEWS", PimmTheme.PURPLE_LIGHT, 12, Font.BOLD), BorderLayout.WEST); JButton all = darkButton("ЧИТАТЬ ДАЛЕЕ  →", 132); all.setHorizontalAlignment(SwingConstants.CENTER); all.setPreferredSize(new Dimension(132, 27)); all.addActionListener(event -> showNews()); header.add(all, BorderLayout.EAST); module.add(header, BorderLayout.NORTH); homeNewsFeed.setLayout(new BoxLayout(homeNewsFeed, BoxLayout.Y_AXIS)); homeNewsFeed.removeAll(); homeNewsFeed.add(homeNewsTitle); homeNewsFeed.add(Box.createVerticalStrut(4)); homeNewsFeed.add(homeNewsSummary); homeNewsFeed.add(homeNewsDate); module.add(homeNewsFeed, BorderLayout.CENTER); return module; }

    private JPanel homeServerModule() {
        PimmSurface module = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT)
                .glass(0.12f);
        module.setLayout(new BoxLayout(module, BoxLayout.Y_AXIS));
        module.setBorder(BorderFactory.createEmptyBorder(11, 13, 10, 13));

        JLabel title = label("SERVER", PimmTheme.ENERGY_ACCENT, 12, Font.BOLD);
        JLabel network = label("PIMM NETWORK", PimmTheme.ENERGY_ACCENT, 16, Font.BOLD);
        JLabel mode = label("SURVIVAL  •  TECH  •  MAGIC", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        JLabel address = label("play.server.example:25565", PimmTheme.TEXT_SECONDARY, 10, Font.BOLD);

        // BoxLayout along the Y axis offsets components whose X alignments differ, so all labels
        // are set to left alignment.
        for (JLabel item : List.of(title, network, mode, onlineState, address)) {
            item.setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        module.add(title);
        module.add(Box.createVerticalStrut(8));
        module.add(network);
        module.add(mode);
        // Glue takes the spare height, pushing the online state and address lines to the bottom of
        // the module.
        module.add(Box.createVerticalGlue());
        module.add(onlineState);
        module.add(address);
        return module;
    }

    private JPanel homeMapModule() {
        PimmSurface module = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.INDUSTRIAL_ACCENT)
                .glass(0.10f);
        module.setLayout(new BorderLayout(0, 7));
        module.setBorder(BorderFactory.createEmptyBorder(11, 13, 10, 13));

        JPanel body = transparent(new BorderLayout(8, 0));
        JPanel text = transparent();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel title = label("WORLD MAP", PimmTheme.INDUSTRIAL_ACCENT, 12, Font.BOLD);
        JTextArea hint = area("Настоящая карта мира PIMM и актуальные данные сервера.", PimmTheme.TEXT_SECONDARY, 10);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.add(title);
        text.add(Box.createVerticalStrut(9));
        text.add(hint);
        body.add(text, BorderLayout.CENTER);
        body.add(new PimmWorldMapPreview(), BorderLayout.EAST);
        module.add(body, BorderLayout.CENTER);
        // The field button made by darkButton is reconfigured as an icon navigation button, then
        // given its own centered alignment and a smaller 150 by 29 size that replace the defaults
        // just set.
        configureNavigationButton(mapButton, "ОТКРЫТЬ КАРТУ", PimmLineIcon.Kind.MAP);
        mapButton.setHorizontalAlignment(SwingConstants.CENTER);
        mapButton.setPreferredSize(new Dimension(150, 29));
        // The click sound plays before the map opens, so feedback comes even if opening takes
        // time.
        mapButton.addActionListener(event -> {
            sounds.playInterface(UiSoundManager.Cue.CLICK);
            openMap();
        });
        JPanel mapAction = transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        mapAction.add(mapButton);
        module.add(mapAction, BorderLayout.SOUTH);
        return module;
    }




    /**
     * Passes a null icon, giving a text-only navigation button.
     */
    private static JButton navigationButton(String text, boolean active) {
        return navigationButton(text, null, active);
    }

    private static JButton navigationButton(String text, PimmLineIcon.Kind icon, boolean active) {
        PimmNavigationButton button = new PimmNavigationButton(text, icon, active);
        button.setPreferredSize(new Dimension(186, 48));
        // Unbounded width with a fixed 48-pixel height lets a vertical BoxLayout stretch the
        // button only horizontally.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        return button;
    }


    private static JButton channelButton(String text) {
        // The four colors are passed to PimmButton in its own argument order; the text color
        // starts as secondary and refreshReleaseSelector recolors it for the selected channel.
        PimmButton button = new PimmButton(text, new Color(5, 15, 24, 225), new Color(13, 43, 54, 240), PimmTheme.TEXT_SECONDARY, new Color(70, 130, 146, 105));
        button.setFont(new Font("Segoe UI Semibold", Font.BOLD, 10));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setPreferredSize(new Dimension(96, 34));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        return button;
    }


    private static void configureNavigationButton(JButton button, String text) {
        configureNavigationButton(button, text, null);
    }

    /**
     * Overwrites text, size, font and alignment of an existing button; a null icon keeps whatever
     * icon the button already had.
     */
    private static void configureNavigationButton(JButton button, String text, PimmLineIcon.Kind icon) {
        button.setText(text);
        button.setPreferredSize(new Dimension(186, 36));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        button.setFont(PimmTheme.BUTTON);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        if (icon != null) {
            button.setIcon(new PimmLineIcon(icon));
            button.setIconTextGap(10);
        }
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
    }


    private void refreshServerStatus() {
        LauncherRuntimePolicy policy = runtimePolicy;
        // A null policy does not block the fetch; only a policy that explicitly disables server
        // status hides it.
        if (policy != null && !policy.serverStatusEnabled()) {
            // Posted to the event thread because this method may be called from outside it.
            javax.swing.SwingUtilities.invokeLater(() -> onlineState.setText("○ СТАТУС СЕРВЕРА СКРЫТ"));
            return;
        }
        executor.submit(() -> {
            try {
                JsonObject status = api.status();
                // With Gson a missing "online" member makes get return null, so getAsBoolean
                // throws and the catch branch shows OFFLINE.
                boolean online = status.get("online").getAsBoolean();
                int players = status.has("players") ? status.get("players").getAsInt() : 0;
                int maximum = status.has("maxPlayers") ? status.get("maxPlayers").getAsInt() : 0;
                long ping = status.has("pingMs") ? status.get("pingMs").getAsLong() : -1L;
                // For online true, players 12, maxPlayers 40 and pingMs 35 the text is "● ONLINE
                // •  12/40  •  35 МС"; without pingMs the ping is -1 and the suffix is left out,
                // and missing counts show as 0/0.
                String value = online ? "● ONLINE  •  " + players + "/" + maximum + (ping >= 0 ? "  •  " + ping + " МС" : "") : "○ OFFLINE";
                // The event is published from the worker thread, before the label update is
                // queued.
                uiEvents.publish(new LauncherUiEvent.ServerStatusChanged(online, players, maximum, ping));
                javax.swing.SwingUtilities.invokeLater(() -> onlineState.setText(value));
            } catch (Exception error) {
                // Any failure, network or parsing, is reported as offline with zero counts and
                // ping -1.
                uiEvents.publish(new LauncherUiEvent.ServerStatusChanged(false, 0, 0, -1L));
                javax.swing.SwingUtilities.invokeLater(() -> onlineState.setText("○ OFFLINE"));
            }
        });
    }

    private void refreshPublicData() {
        // The policy fetch starts first, but it is asynchronous, so the following status call
        // still uses the current policy and is repeated once a verified policy arrives.
        refreshRuntimePolicy();
        refreshServerStatus();
        refreshHomeNewsPreview();
        refreshQuotes();
        refreshCharacterSkins();
        refreshLauncherCopy();
    }


    private void refreshRuntimePolicy() {
        // Channel, token and generation are captured on the calling thread, so the request and its
        // staleness check refer to the same snapshot.
        ReleaseChannel requestedChannel = config.releaseChannel();
        String currentToken;
        long requestedGeneration;
        synchronized (accountSessionLock) {
            currentToken = token;
            requestedGeneration = accountSessionGeneration.get();
        }
        executor.submit(() -> {
            try {
                LauncherRuntimePolicy verified = LauncherRuntimePolicy.parse(
                        api.launcherRuntimeConfig(requestedChannel, installationId, currentToken),
                        requestedChannel);
                // Discard the result if the session or the channel changed while the request was running.
                synchronized (accountSessionLock) {
                    // For example, a request started on STABLE at generation 5: if the user picks
                    // BETA before the reply, the channel differs and the result is dropped,
                    // leaving the BETA defaults set in selectReleaseChannel.
                    if (requestedGeneration != accountSessionGeneration.get()
                            || !java.util.Objects.equals(currentToken, token)
                            || requestedChannel != config.releaseChannel()) {
                        return;
                    }
                    runtimePolicy = verified;
                }
                javax.swing.SwingUtilities.invokeLater(() -> {
                    // Checked again on the event thread because a newer reply or a channel switch
                    // may have replaced the policy between posting and running; the policy
                    // comparison is by reference.
                    if (runtimePolicy != verified || requestedChannel != config.releaseChannel()) return;
                    newsButton.setVisible(true);
                    newsButton.setEnabled(verified.newsEnabled());
                    newsButton.setToolTipText(verified.newsEnabled()
                            ? "Новости PIMM"
                            : "Новости временно отключены политикой PIMM");
                    refreshHomeNewsPreview();
                    mapButton.setVisible(true);
                    mapButton.setEnabled(verified.mapEnabled());
                    mapButton.setToolTipText(verified.mapEnabled()
                            ? "Карта мира PIMM"
                            : "Карта мира временно отключена политикой PIMM");
                    manualButton.setVisible(true);
                    manualButton.setEnabled(verified.manualsEnabled());
                    manualButton.setToolTipText(verified.manualsEnabled()
                            ? "Мануалы PIMM"
                            : "Мануалы временно отключены политикой PIMM");
                    applySettingsRuntimePolicy(verified);
                    // When status is allowed, refreshServerStatus now reads the verified policy
                    // and fetches fresh data.
                    if (!verified.serverStatusEnabled()) onlineState.setText("○ СТАТУС СЕРВЕРА СКРЫТ");
                    else refreshServerStatus();
                    applyAnimationPreferences();
                    // Skipped while a launch panel is active, so a policy update does not change
                    // the play button during a launch.
                    if (activeLaunchPanel == null) refreshPlayButtonState();
                    revalidate();
                    repaint();
                });
            } catch (Exception error) {
                // On failure runtimePolicy is left unchanged, so the last accepted policy or the
                // channel defaults stay in effect and the UI is not touched.
                log.channel("remote-config", "Удалённая политика не применена; сохранена последняя проверенная: " + error.getMessage());
            }
        });
    }
}
