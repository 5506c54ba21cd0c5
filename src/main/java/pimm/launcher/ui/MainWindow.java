/*
 * Builds and runs the launcher's main undecorated window: the constructor wires the background,
 * character stage, scene manager and play-button animator to a shared UI event bus, then starts
 * Swing timers for notices, public data and character activity. A global AWT listener reports user
 * input to the character system. Window events pause or resume home animations and return focus to
 * a running game. Closing is routed through one method: while a game panel is active it only asks
 * the game to exit, and otherwise it flushes account settings and ends the process. The
 * windowClosed handler stops the timers, the listener, the executors and the other services.
 */
package pimm.launcher.ui;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import pimm.launcher.PimmVersion;
import pimm.launcher.account.AccountSettingsSync;
import pimm.launcher.account.OfflineProfileStore;
import pimm.launcher.account.SessionStore;
import pimm.launcher.api.NewsFeedService;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherInstallationIdentity;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.config.LauncherStartupTracker;
import pimm.launcher.ui.animation.AnimationManager;
import pimm.launcher.ui.characters.CharacterActivityController;
import pimm.launcher.ui.characters.CharacterCatalog;
import pimm.launcher.ui.characters.CharacterSceneCatalog;
import pimm.launcher.ui.characters.CharacterSceneManager;
import pimm.launcher.ui.characters.QuoteManager;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.ui.sound.UiSoundManager;
import pimm.launcher.util.PimmLog;

/**
 * Must be built on the event dispatch thread, since the constructor creates Swing components and
 * starts Swing timers.
 */
public final class MainWindow extends JFrame {
    private static final Color GOLD = PimmTheme.INDUSTRIAL_ACCENT;
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private static final Color GREEN = PimmTheme.SUCCESS;
    private static final Color CARD = PimmTheme.SURFACE_PRIMARY;
    private static final String NEWS_POLICY_DISABLED = "Новости отключены политикой PIMM";
    /**
     * Built once per class and shared by both skin panels until a real skin is supplied.
     */
    private static final BufferedImage FALLBACK_CHARACTER_SKIN = DefaultCharacterSkin.create();
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final NewsFeedService newsFeed;
    private final SessionStore sessions;
    private final OfflineProfileStore offlineProfiles;
    private final AccountSettingsSync settingsSync = new AccountSettingsSync();
    private final PimmLog log;
    private final boolean additionalInstance;
    private final BackgroundPanel background;
    private final LauncherBackgroundService backgroundService;
    private final NotificationService notifications = new NotificationService();
    /**
     * Creates a new virtual thread for each submitted task, so slow network calls do not queue
     * behind each other; windowClosed interrupts all of them with shutdownNow.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Has a single thread, so account-settings tasks run one at a time in submission order;
     * threads are named with a counter starting at 0.
     */
    private final ExecutorService settingsExecutor = Executors.newSingleThreadExecutor(Thread.ofVirtual()
            .name("pimm-account-settings-", 0)
            .factory());
    private final JLabel onlineState = label("Проверка сервера…", GREEN, 12, Font.BOLD);
    private final JLabel buildState = label("Подготовка сборки…", GREEN, 13, Font.BOLD);
    private final JLabel accountName = label("АККАУНТ PIMM", Color.WHITE, 13, Font.BOLD);
    private final JLabel accountRole = label("ВОЙТИ", GOLD, 10, Font.BOLD);
    private final JButton accountButton = darkButton("", 122);
    private final PimmPlayButton launchButton = playButton("ИГРАТЬ", 320);
    private final JButton manualButton = navigationButton("МАНУАЛЫ", PimmLineIcon.Kind.MANUAL, false);
    private final JButton newsButton = navigationButton("НОВОСТИ", PimmLineIcon.Kind.NEWS, false);
    private final JButton mapButton = darkButton("КАРТА МИРА", 132);
    private final JButton settingsButton = navigationButton("НАСТРОЙКИ", PimmLineIcon.Kind.SETTINGS, false);
    /**
     * Not final and left null by the constructor.
     */
    private JButton settingsUpdateButton;
    private JButton settingsRepairButton;
    private JButton settingsCompareModsButton;
    private final JButton stableChannelButton = channelButton("STABLE");
    private final JButton betaChannelButton = channelButton("BETA");
    private final JPanel releaseChannelButtons = transparent();
    private final JLabel homeNewsTitle = label("Загрузка новостей…", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD);
    private final JLabel homeNewsSummary = label("Связь с PIMM", PimmTheme.TEXT_SECONDARY, 12, Font.PLAIN);
    private final JLabel homeNewsDate = label("", PimmTheme.PURPLE_LIGHT, 11, Font.PLAIN);
    private final JPanel homeNewsFeed = transparent();
    private final JLabel companionStatus = label("●  ACTIVE", PimmTheme.SUCCESS, 9, Font.BOLD);
    private final SkinPreviewPanel homeSkin = new SkinPreviewPanel();
    private final SkinPreviewPanel companionSkin = new SkinPreviewPanel();
    private final QuoteBubblePanel quoteBubble;
    private final AnimationManager animationManager = new AnimationManager();
    private final PlayButtonAnimator playButtonAnimator;
    private final UiSoundManager sounds = new UiSoundManager();
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    private final CharacterActivityController characterActivity = new CharacterActivityController(uiEvents);
    private final CharacterCatalog characterCatalog = CharacterCatalog.loadDefault();
    private final CharacterSceneCatalog characterSceneCatalog = CharacterSceneCatalog.loadDefault();
    private final FxHomeAtmospherePanel homeAtmosphere;
    private final HomeCharacterStage homeCharacterStage;
    private final CharacterSceneManager characterScenes;
    private JPanel assistantDock;
    /**
     * Concurrent key set, so notice ids can be recorded safely from executor threads as well as
     * the event dispatch thread.
     */
    private final Set<String> seenNoticeIds = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean launcherUpdateCheckRunning = new AtomicBoolean();
    private final AtomicBoolean cachedNewsNoticeLogged = new AtomicBoolean();
    private final Timer noticeTimer;
    private final Timer publicDataTimer;
    private final Timer characterActivityTimer;
    private final AWTEventListener characterInputListener;
    private final JPanel windowBody = new JPanel(new BorderLayout());
    /**
     * Volatile so a catalog replaced off the event thread is visible to readers; it starts empty,
     * never null.
     */
    private volatile LauncherCopyCatalog launcherCopy = LauncherCopyCatalog.empty();
    private final String installationId;
    /**
     * Starts as the defaults for the configured release channel and is volatile so later
     * replacements are seen by every thread.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    private Container launcherContent;
    /**
     * Non-null while a game is running; close handling, activation focus and deiconify animation
     * all branch on it.
     */
    private LaunchPanel activeLaunchPanel;
    private PimmOverlay activeOverlay;
    private volatile Profile profile;
    private final LauncherApprovalNotice approvalNotice = new LauncherApprovalNotice();
    /**
     * Volatile session token; its current value is what gets flushed when the window closes.
     */
    private volatile String token;
    private final Object accountSessionLock = new Object();
    private final AtomicLong accountSessionGeneration = new AtomicLong();
    private volatile String lastOfferedLauncherVersion = "";

    public MainWindow(LauncherConfig config, PimmApiClient api, SessionStore sessions, PimmLog log) throws IOException {
        // Builds a primary instance: additionalInstance is false.
        this(config, api, sessions, log, false);
    }

    public MainWindow(
            LauncherConfig config,
            PimmApiClient api,
            SessionStore sessions,
            PimmLog log,
            boolean additionalInstance)
            throws IOException {
        super("PIMM  •  " + PimmVersion.VERSION);
        this.config = config;
        // Reads the installation id from the launcher home directory, or creates it there on first
        // run.
        installationId = LauncherInstallationIdentity.loadOrCreate(config.home());
        runtimePolicy = LauncherRuntimePolicy.defaults(config.releaseChannel());
        this.api = api;
        newsFeed = new NewsFeedService(config.home(), api);
        this.sessions = sessions;
        offlineProfiles = new OfflineProfileStore(config.home());
        this.log = log;
        this.additionalInstance = additionalInstance;
        backgroundService = new LauncherBackgroundService(config.home());
        background = new BackgroundPanel(config);
        // Restores the saved background world before any layout happens, so the first paint
        // already shows it.
        background.world(backgroundService.restore());
        quoteBubble = new QuoteBubblePanel();
        homeSkin.skin(FALLBACK_CHARACTER_SKIN);
        companionSkin.skin(FALLBACK_CHARACTER_SKIN);
        // The companion skin starts unframed, posed statically, without motion and hidden.
        companionSkin.frame(false);
        companionSkin.staticPose(0.24, -0.05);
        companionSkin.motionEnabled(false);
        companionSkin.setVisible(false);
        homeAtmosphere = new FxHomeAtmospherePanel(animationManager, uiEvents, config);
        homeCharacterStage =
                new HomeCharacterStage(homeAtmosphere, homeSkin, companionSkin, quoteBubble);
        characterScenes = new CharacterSceneManager(
                uiEvents,
                characterSceneCatalog,
                QuoteManager.loadDefault(new Random()),
                new CharacterSceneView(),
                message -> log.channel("character", message));
        uiEvents.subscribe(background::onLauncherEvent);
        uiEvents.subscribe(this::handlePlayPresentationEvent);
        // Sets the scene manager's personality from the catalog entry for the configured character
        // id.
        characterScenes.setPersonality(characterCatalog.active(config.characterId()).personality());
        sounds.update(config);
        // Field initializers have already run, so launchButton exists here;
        // applyAnimationPreferences comes after registration so the "home" animator is covered.
        playButtonAnimator = new PlayButtonAnimator(launchButton);
        animationManager.register("home", playButtonAnimator);
        applyAnimationPreferences();
        // Swing timers fire on the event dispatch thread: notices refresh every 30 s, the first
        // time 5 s after start.
        noticeTimer = new Timer(30_000, event -> refreshNotifications());
        noticeTimer.setInitialDelay(5000);
        noticeTimer.start();
        // Public data refreshes every 60 s starting after 15 s; the direct refreshPublicData call
        // further down covers startup.
        publicDataTimer = new Timer(60_000, event -> refreshPublicData());
        publicDataTimer.setInitialDelay(15_000);
        publicDataTimer.start();
        homeSkin.frame(false);
        homeSkin.staticPose(0.18, -0.05);
        // Has to come before the frame becomes displayable, otherwise Swing throws; the custom
        // title bar replaces native decorations.
        setUndecorated(true);
        // Closing does nothing by itself, so windowClosing can route every close request through
        // handleWindowClose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        var home = homeSize();
        setSize(home);
        // homeSize never returns less than 980×680, so the minimum is in practice 980×680.
        setMinimumSize(new Dimension(Math.min(980, home.width), Math.min(680, home.height)));
        setLocationRelativeTo(null);
        // A failed icon read throws IOException, which leaves the constructor through its throws
        // clause.
        setIconImage(ImageIO.read(PimmAssets.required("/pimm/logo.png")));
        background.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        var foreground = transparent(new BorderLayout());
        foreground.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        foreground.add(page(), BorderLayout.CENTER);
        var launcherLayers = new LauncherLayerPane(background, foreground);
        var shell = new LauncherWindowShell(titleBar(), windowBody);
        windowBody.add(launcherLayers, BorderLayout.CENTER);
        setContentPane(shell);
        installDeveloperCharacterPreview();
        // Points at the layer pane, not the shell, so the title bar stays outside launcherContent.
        launcherContent = launcherLayers;
        characterInputListener = this::handleCharacterInput;
        // Registers with the toolkit, so it receives key and mouse events from every window of the
        // application; windowClosed removes it, otherwise the listener would keep this frame
        // reachable.
        Toolkit.getDefaultToolkit().addAWTEventListener(
                characterInputListener,
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // Checks character activity every 15 seconds on the event thread.
        characterActivityTimer = new Timer(15_000, event -> characterActivity.poll());
        characterActivityTimer.start();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                handleWindowClose();
            }

            @Override
            public void windowClosed(WindowEvent event) {
                if (activeLaunchPanel != null) {
                    // Lets the game process go before the rest of the teardown runs.
                    activeLaunchPanel.releaseMinecraft();
                }
                noticeTimer.stop();
                publicDataTimer.stop();
                characterActivityTimer.stop();
                background.close();
                Toolkit.getDefaultToolkit().removeAWTEventListener(characterInputListener);
                characterScenes.close();
                homeAtmosphere.close();
                animationManager.close();
                uiEvents.close();
                sounds.close();
                // shutdownNow interrupts running tasks rather than waiting for pending
                // account-settings work.
                settingsExecutor.shutdownNow();
                executor.shutdownNow();
                notifications.close();
            }

            @Override
            public void windowIconified(WindowEvent event) {
                // Stops home animations while minimized so they do not use CPU unseen.
                setHomeAnimationActivity(false);
            }

            @Override
            public void windowDeiconified(WindowEvent event) {
                // Animations resume only when no game panel is showing.
                setHomeAnimationActivity(activeLaunchPanel == null);
            }

            @Override
            public void windowActivated(WindowEvent event) {
                characterActivity.recordActivity();
                uiEvents.publish(new LauncherUiEvent.LauncherFocusChanged(true));
                // Gives focus back to the game only when no overlay is open, and defers it until
                // activation has finished.
                if (activeOverlay == null && activeLaunchPanel != null) {
                    SwingUtilities.invokeLater(activeLaunchPanel::focusMinecraft);
                }
            }

            @Override
            public void windowDeactivated(WindowEvent event) {
                uiEvents.publish(new LauncherUiEvent.LauncherFocusChanged(false));
            }
        });
        // Maximize, restore and resize can move keyboard focus, so each one hands focus back to
        // the game.
        addWindowStateListener(event -> refocusMinecraftAfterHostChange());
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                refocusMinecraftAfterHostChange();
            }
        });
        refreshPublicData();
        updateBuildState();
        watchCompletedUpdate();
        watchCompletedLayoutMigration();
        boolean quickReopen = LauncherStartupTracker.recordAndCheck(config.home());
        // Runs after the constructor returns, so every subscriber is attached before the startup
        // event is published.
        SwingUtilities.invokeLater(() -> uiEvents.publish(quickReopen
                ? new LauncherUiEvent.LauncherReopened()
                : new LauncherUiEvent.LauncherReady()));
    }

    /**
     * Builds the 34-pixel title bar: minimize, maximize and close buttons on the right, and
     * drag-to-move anywhere else on the bar.
     */
    private JPanel titleBar() {
        var bar = transparent(new BorderLayout());
        bar.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 3));
        bar.setPreferredSize(new Dimension(10, 34));
        var controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        controls.setOpaque(false);
        var minimize = titleButton("—");
        var maximize = titleButton("□");
        var close = titleButton("×");
        minimize.setToolTipText("Свернуть PIMM");
        maximize.setToolTipText("Развернуть / восстановить PIMM");
        close.setToolTipText("Закрыть игру / PIMM");
        minimize.addActionListener(event -> setState(Frame.ICONIFIED));
        // Toggles on the MAXIMIZED_BOTH bits: a normal window (bits 0) becomes maximized, and any
        // maximized state returns to NORMAL.
        maximize.addActionListener(event -> setExtendedState((getExtendedState() & Frame.MAXIMIZED_BOTH) == 0
                ? Frame.MAXIMIZED_BOTH
                : Frame.NORMAL));
        close.addActionListener(event -> handleWindowClose());
        controls.add(minimize);
        controls.add(maximize);
        controls.add(close);
        bar.add(controls, BorderLayout.EAST);
        // Moves the undecorated window by hand because it has no native caption to drag.
        var drag = new MouseAdapter() {
            private Point start;

            @Override
            public void mousePressed(MouseEvent event) {
                // Stores the press point in frame coordinates, i.e. the offset from the window's
                // corner: a press at bar point (100, 10) with no inset stores (100, 10).
                start = SwingUtilities.convertPoint(bar, event.getPoint(), MainWindow.this);
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                // Ignores drags that did not begin with a press on the bar, and drags while the
                // window is maximized.
                if (start == null || (getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
                    return;
                }
                Point screen = event.getLocationOnScreen();
                // The new corner is the pointer minus the stored offset: pointer at (350, 320)
                // with offset (100, 10) places the window at (250, 310).
                setLocation(screen.x - start.x, screen.y - start.y);
            }
        };
        bar.addMouseListener(drag);
        bar.addMouseMotionListener(drag);
        return bar;
    }

    /**
     * Shared by the close button and the native close request, so both follow the same rules.
     */
    private void handleWindowClose() {
        var panel = activeLaunchPanel;
        if (panel != null) {
            panel.userExit();
            // Пока идёт игра, закрытие лишь просит её завершиться и оставляет окно на виду.
            setVisible(true);
            setExtendedState(Frame.NORMAL);
            toFront();
            return;
        }
        // Saves account settings under the current token before the window is disposed and the JVM
        // exits.
        flushAccountSettingsBeforeSessionEnd(token);
        dispose();
        // Ends the whole process, including any non-daemon threads that are still running.
        System.exit(0);
    }

    private static JButton titleButton(String text) {
        // Title buttons are 40×28 and borderless, and use a symbol font so the glyphs render.
        JButton button = new PimmButton(text, PimmTheme.BACKGROUND_SECONDARY,
                PimmTheme.SURFACE_HOVER, PimmTheme.TEXT_PRIMARY, PimmTheme.BACKGROUND_SECONDARY);
        button.setPreferredSize(new Dimension(40, 28));
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setFont(new Font("Segoe UI Symbol", Font.BOLD, 16));
        return button;
    }

    /**
     * Clamps each dimension to the usable screen minus 40 pixels, between 980 and 1280 wide and
     * 680 and 800 high. A 1920×1040 work area gives 1280×800, and 1024×728 gives 984×688. A screen
     * smaller than the lower bounds still gets 980×680.
     */
    private static Dimension homeSize() {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Dimension(
                Math.min(1280, Math.max(980, screen.width - 40)),
                Math.min(800, Math.max(680, screen.height - 40)));
    }

    private void installDeveloperCharacterPreview() {
        // Окно предпросмотра анимаций доступно только при системном свойстве pimm.character.debug.
        if (!Boolean.getBoolean("pimm.character.debug")) {
            return;
        }
        String action = "pimm-character-preview";
        // Bound for the whole focused window, so Ctrl+Shift+F12 works whatever child has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ctrl shift F12"), action);
        getRootPane().getActionMap().put(action, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Each key press opens a new non-modal dialog, and it is disposed when closed.
                var dialog = new JDialog(MainWindow.this, "PIMM Character Animation Preview", false);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setContentPane(new CharacterAnimationPreviewPanel(new CharacterDebugBridge()));
                dialog.pack();
                dialog.setMinimumSize(new Dimension(650, 500));
                dialog.setLocationRelativeTo(MainWindow.this);
                dialog.setVisible(true);
            }
        });
    }
}
