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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.JTextComponent;
import pimm.launcher.LauncherInstancePolicy;
import pimm.launcher.PimmVersion;
import pimm.launcher.account.AccountSettingsSync;
import pimm.launcher.account.OfflineProfileStore;
import pimm.launcher.account.SessionStore;
import pimm.launcher.api.AuthenticatedSession;
import pimm.launcher.api.NewsFeedService;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.GameLocationResolver;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherInstallationIdentity;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.config.LauncherStartupTracker;
import pimm.launcher.config.SpeechFrequency;
import pimm.launcher.instance.InstanceManager;
import pimm.launcher.instance.MinecraftInstance;
import pimm.launcher.launch.ForgeLaunchService;
import pimm.launcher.manuals.ManualLibrary;
import pimm.launcher.manuals.ManualsService;
import pimm.launcher.modpack.FileRepairService;
import pimm.launcher.modpack.ModpackManifestClient;
import pimm.launcher.modpack.PimmManifest;
import pimm.launcher.network.NetworkEndpoints;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.ui.animation.AnimationManager;
import pimm.launcher.ui.characters.CharacterActivityController;
import pimm.launcher.ui.characters.CharacterCatalog;
import pimm.launcher.ui.characters.CharacterDefinition;
import pimm.launcher.ui.characters.CharacterScene;
import pimm.launcher.ui.characters.CharacterSceneCatalog;
import pimm.launcher.ui.characters.CharacterSceneManager;
import pimm.launcher.ui.characters.CharacterState;
import pimm.launcher.ui.characters.CharacterUiAnchor;
import pimm.launcher.ui.characters.QuoteManager;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.ui.sound.UiSoundManager;
import pimm.launcher.update.LauncherRollbackService;
import pimm.launcher.update.LauncherUpdateService;
import pimm.launcher.update.UpdateService;
import pimm.launcher.util.PimmLog;
import pimm.roles.PimmRoles;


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

    /*
     * Builds and runs the launcher's main window, turning the launcher config and the server-supplied
     * runtime policy into on/off switches for background, button, sound and character animation.
     * Character scenes come from a CharacterSceneManager through the inner SceneView. Each scene call
     * is moved onto the Swing event thread, points the character at a UI component's centre, shows a
     * quote bubble and may add a mirrored companion. Saved sessions are restored on a virtual thread,
     * with a generation counter that drops results left stale by a newer login or logout. page()
     * assembles the home layout and assigns the assistant dock that the preference code later toggles.
     */

    /**
     * Reads the volatile policy once into a local so every flag below uses the same policy.
     * Example: policy null and quality OFF disables the animation manager, the play button motion
     * and the character motion, and the companion status reads "○  STATIC".
     */
    private void applyAnimationPreferences() {
        LauncherRuntimePolicy policy = runtimePolicy;
        boolean enhancedHome = policy == null || policy.newHomeEnabled();
        boolean assistantEnabled = policy == null || policy.assistantEnabled();
        animationManager.setEnabled(enhancedHome
                && (config.backgroundAnimations() || config.interfaceAnimations())
                && config.animationQuality() != AnimationQuality.OFF);
        playButtonAnimator.motionEnabled(config.interfaceAnimations()
                && !config.reduceMotion()
                && config.animationQuality() != AnimationQuality.OFF);
        homeAtmosphere.updatePreferences(config);

        if (background != null) {
            background.updatePreferences(config);
        }
        boolean characterMotion = assistantEnabled
                && config.animatedCharacters()
                && !config.reduceMotion()
                && config.animationQuality() != AnimationQuality.OFF;
        homeSkin.motionEnabled(characterMotion);
        // Clamps the frame rate to at least 1, so a quality level whose framesPerSecond() is 0
        // still gives the panels a positive target.
        homeSkin.targetFramesPerSecond(Math.max(1, config.animationQuality().framesPerSecond()));
        companionSkin.targetFramesPerSecond(Math.max(1, config.animationQuality().framesPerSecond()));
        quoteBubble.motionEnabled(config.interfaceAnimations()
                && !config.reduceMotion()
                && config.animationQuality() != AnimationQuality.OFF);
        sounds.update(config);
        characterScenes.setEnabled(assistantEnabled && config.animatedCharacters());
        characterScenes.setSpeechFrequency(config.speechFrequency());
        characterScenes.setRareEventsEnabled(config.rareCharacterEvents());
        // The stage stays visible if either background animation or character animation is on,
        // even when the other is off.
        homeCharacterStage.setVisible(config.backgroundAnimations() || config.animatedCharacters());
        if (assistantDock != null) {
            assistantDock.setVisible(true);
        }
        boolean companionActive = assistantEnabled
                && config.animatedCharacters()
                && config.animationQuality() != AnimationQuality.OFF;
        // Three states: animated companion, assistant allowed but not animating ("STATIC"), or
        // assistant switched off by policy ("POLICY PAUSE").
        companionStatus.setText(companionActive ? "●  ACTIVE"
                : assistantEnabled ? "○  STATIC" : "○  POLICY PAUSE");
        companionStatus.setForeground(companionActive ? PimmTheme.SUCCESS : PimmTheme.TEXT_MUTED);
        // This ordinal comparison depends on the declaration order of AnimationQuality, so MEDIUM
        // and every constant declared after it count as enough quality for ambient motion.
        boolean ambientCharacterMotion = !config.reduceMotion()
                && config.animationQuality().ordinal() >= AnimationQuality.MEDIUM.ordinal();
        // Idle activity and pointer following need the same four conditions; if one of them
        // changes here, the other should change with it.
        characterActivity.setEnabled(assistantEnabled
                && config.animatedCharacters()
                && config.interactiveCharacters()
                && ambientCharacterMotion);
        homeSkin.pointerFollowEnabled(assistantEnabled
                && config.animatedCharacters()
                && config.interactiveCharacters()
                && ambientCharacterMotion);
        // When duo scenes are no longer allowed, any companion still playing from an earlier scene
        // is stopped at once rather than at the end of its scene.
        if (!dualCharacterScenesEnabled()) {
            stopCompanionScene();
        }
    }

    /**
     * With active false every motion below is forced off whatever the config says; with true only
     * what the config and policy allow is re-enabled. The companion also needs to be visible
     * already.
     */
    private void setHomeAnimationActivity(boolean active) {
        animationManager.setWindowVisible(active);
        background.setActive(active);
        boolean assistantEnabled = runtimePolicy == null || runtimePolicy.assistantEnabled();
        boolean qualityOn = config.animationQuality() != AnimationQuality.OFF && !config.reduceMotion();
        homeSkin.motionEnabled(active && assistantEnabled && qualityOn && config.animatedCharacters());
        companionSkin.motionEnabled(active && assistantEnabled && qualityOn && companionSkin.isVisible());
        quoteBubble.motionEnabled(active && qualityOn && config.interfaceAnimations());
    }

    /**
     * Duo scenes need HIGH or a higher-declared quality, which is stricter than the MEDIUM needed
     * for ambient motion.
     */
    private boolean dualCharacterScenesEnabled() {
        return (runtimePolicy == null || runtimePolicy.assistantEnabled())
                && config.animatedCharacters()
                && !config.reduceMotion()
                && config.animationQuality().ordinal() >= AnimationQuality.HIGH.ordinal();
    }

    /**
     * Cancels the running companion scene, stops its motion and hides it on the stage; this is
     * safe to call when no companion is playing.
     */
    private void stopCompanionScene() {
        companionSkin.cancelScene();
        companionSkin.motionEnabled(false);
        homeCharacterStage.companionVisible(false);
    }

    /**
     * Adapts the scene manager to this window. Every method only queues work with invokeLater, so
     * Swing components are touched only on the event thread, whatever thread the manager calls
     * from.
     */
    private final class CharacterSceneView implements CharacterSceneManager.SceneView {
        @Override
        public void play(CharacterScene scene, String quote, Runnable completed) {
            SwingUtilities.invokeLater(() -> {
                // The target may be null when the anchor has no placed component; the travel flag
                // comes from the animation name.
                homeCharacterStage.target(resolveCharacterTarget(scene.target()),
                        isTravelAnimation(scene.animation()));
                homeCharacterStage.placeBubble(scene.bubble());
                if (quote != null && !quote.isBlank()) {
                    quoteBubble.setVisible(true);
                    // The speaker is looked up on every play, so a character change in the config
                    // shows up at the next quote.
                    CharacterDefinition speaker = characterCatalog.active(config.characterId());
                    quoteBubble.present(quote, speaker.displayName(),
                            null, bubbleEmotion(scene), bubbleStyle(scene));
                } else {
                    quoteBubble.hideQuote();
                }
                // Evaluated when the scene plays, not when it was queued, so a settings change in
                // between decides whether the companion appears.
                boolean duo = scene.hasCompanion() && dualCharacterScenesEnabled();
                sounds.playAmbient(characterSoundCue(scene.animation()));
                if (duo) {
                    companionSkin.motionEnabled(true);
                    homeCharacterStage.companionVisible(true);
                    // The companion mirrors the main character at half the horizontal offset, e.g.
                    // offsetX 40 puts it at -20. Its completion callback does nothing because
                    // cleanup hangs on the main character's scene.
                    companionSkin.playScene(scene.companionAnimation(),
                            -scene.offsetX() / 2, scene.offsetY(), scene.durationMs(), () -> {
                            });
                } else {
                    stopCompanionScene();
                }
                // The main scene's end is the only place completed.run() is called, after the
                // companion and target are cleared, so the manager's next scene starts from a
                // clean stage.
                homeSkin.playScene(scene.animation(), scene.offsetX(), scene.offsetY(),
                        scene.durationMs(), () -> {
                            stopCompanionScene();
                            homeCharacterStage.clearTarget();
                            completed.run();
                        });
            });
        }

        @Override
        public void cancelCurrent() {
            SwingUtilities.invokeLater(() -> {
                homeSkin.cancelScene();
                stopCompanionScene();
                homeCharacterStage.clearTarget();
                quoteBubble.hideQuote();
            });
        }

        @Override
        public void setCharacterVisible(boolean visible) {
            SwingUtilities.invokeLater(() -> {
                homeSkin.setVisible(visible);
                if (!visible) stopCompanionScene();
                quoteBubble.setVisible(visible);
                if (!visible) quoteBubble.hideQuote();
            });
        }
    }

    /**
     * Returns the centre of the anchored component in homeCharacterStage coordinates. Example: a
     * 320×60 play button gives (160, 30), converted to the stage. Returns null for NONE or null
     * anchors, for components not yet added to a parent, and when the conversion throws.
     */
    private Point resolveCharacterTarget(CharacterUiAnchor target) {
        Component component = switch (target == null ? CharacterUiAnchor.NONE : target) {
            case PLAY_BUTTON -> launchButton;
            case SETTINGS_BUTTON -> settingsButton;
            case NEWS_BUTTON -> newsButton;
            case MAP_BUTTON -> mapButton;
            case MANUAL_BUTTON -> manualButton;
            case ACCOUNT_BUTTON -> accountButton;
            case SERVER_STATUS -> onlineState;
            case UPDATE_PROGRESS -> buildState;
            case NONE -> null;
        };
        if (component == null || component.getParent() == null) return null;
        try {
            return javax.swing.SwingUtilities.convertPoint(component,
                    component.getWidth() / 2, component.getHeight() / 2,
                    homeCharacterStage);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Plain substring match on the lower-cased name, so "running" counts as travel; a null name
     * becomes "" and gives false.
     */
    private static boolean isTravelAnimation(String animation) {
        String value = animation == null ? "" : animation.toLowerCase(java.util.Locale.ROOT);
        return value.contains("walk") || value.contains("run") || value.contains("jump");
    }

    /**
     * Checks run in order and the first match wins; "panic_read" gives PORTAL, not PAGE. Names
     * that match nothing give MAGIC.
     */
    private static UiSoundManager.Cue characterSoundCue(String animation) {
        String value = animation == null ? "" : animation.toLowerCase(java.util.Locale.ROOT);
        if (value.contains("portal") || value.contains("teleport") || value.contains("panic")) {
            return UiSoundManager.Cue.PORTAL;
        }
        if (value.contains("repair") || value.contains("wrench")) return UiSoundManager.Cue.WRENCH;
        if (value.contains("read")) return UiSoundManager.Cue.PAGE;
        if (value.contains("celebrate") || value.contains("success")) return UiSoundManager.Cue.SUCCESS;
        return UiSoundManager.Cue.MAGIC;
    }

    /**
     * States other than the four listed get a label only for rare scenes; otherwise the emotion is
     * empty.
     */
    private static String bubbleEmotion(CharacterScene scene) {
        return switch (scene.state()) {
            case ERROR_REACTION -> "тревога";
            case DOWNLOAD_REACTION -> "работает";
            case LAUNCH_REACTION -> "вперёд";
            case TALKING -> "говорит";
            default -> scene.rare() ? "редкое событие" : "";
        };
    }

    /**
     * The error state wins over any animation name; after that, order decides, so "success_portal"
     * gives SUCCESS and a rare scene without a matching name gives MAGIC.
     */
    private static QuoteBubblePanel.Style bubbleStyle(CharacterScene scene) {
        if (scene.state() == CharacterState.ERROR_REACTION) return QuoteBubblePanel.Style.ERROR;
        String a = scene.animation().toLowerCase(java.util.Locale.ROOT);
        if (a.contains("repair") || a.contains("wrench")) return QuoteBubblePanel.Style.INDUSTRIAL;
        if (a.contains("celebrate") || a.contains("success") || a.contains("thumb"))
            return QuoteBubblePanel.Style.SUCCESS;
        if (a.contains("portal") || a.contains("magic") || scene.rare()) return QuoteBubblePanel.Style.MAGIC;
        return QuoteBubblePanel.Style.DEFAULT;
    }

    /**
     * Gives the animation preview panel read access to the catalog, the scene manager and the
     * diagnostics, and lets it fire scene events by name.
     */
    private final class CharacterDebugBridge implements
            CharacterAnimationPreviewPanel.DebugBridge {
        @Override public java.util.List<CharacterDefinition> characters() {
            return characterCatalog.characters();
        }

        @Override public java.util.Set<String> events() {
            return characterScenes.availableEvents();
        }

        @Override public void trigger(String event) {
            characterScenes.request(event);
        }

        /**
         * Builds multi-line text; Locale.ROOT keeps a dot as the decimal separator, and heap bytes
         * are divided twice by 1024, e.g. 52428800 bytes prints as 50.0 MiB.
         */
        @Override public String snapshot() {
            CharacterDefinition selected = characterCatalog.active(config.characterId());
            java.util.List<String> pending = characterScenes.pendingSceneIds();
            AnimationDiagnostics.Snapshot atmosphere = homeAtmosphere.diagnostics();
            return "character=" + selected.id()
                    + "\nstate=" + characterScenes.state()
                    + "\nscene=" + blankAs(characterScenes.currentSceneId(), "idle")
                    + "\nqueue[" + pending.size() + "]=" + (pending.isEmpty()
                    ? "-" : String.join(",", pending))
                    + String.format(java.util.Locale.ROOT,
                    "\nfps=%.1f\natmosphere avg/max=%.2f/%.2f ms\nlayers=%d particles=%d heap=%.1f MiB",
                    homeSkin.animationFps(), atmosphere.averageFrameMs(),
                    atmosphere.maximumFrameMs(), atmosphere.activeLayers(),
                    atmosphere.particleCount(), atmosphere.heapBytes() / 1024.0 / 1024.0);
        }

        private String blankAs(String value, String fallback) {
            return value == null || value.isBlank() ? fallback : value;
        }
    }

    /**
     * The generation is captured on the calling thread before submitting, so a login or logout
     * that happens while the task waits is detected. Loading, the online check and the offline
     * fallback all run on the executor; UI updates go back through invokeLater.
     */
    public void restoreSession() {
        long restoreGeneration = accountSessionGeneration.get();
        executor.submit(() -> {
            try {
                Optional<String> saved = sessions.load();
                // With no saved session only a second instance opens the account screen, and only
                // if no newer session change happened.
                if (saved.isEmpty()) {
                    if (additionalInstance) {
                        SwingUtilities.invokeLater(() -> {
                            if (accountSessionGeneration.get() == restoreGeneration) showAccount();
                        });
                    }
                    return;
                }
                Profile loaded; boolean entitlementVerified;
                try {
                    loaded = api.me(saved.get());
                    entitlementVerified = true;
                } catch (IOException networkFailure) {
                    if (additionalInstance) {
                        throw new IOException("Для второго окна требуется онлайн-подтверждение аккаунта PIMM.",
                                networkFailure);
                    }
                    String message = networkFailure.getMessage() == null ? "" : networkFailure.getMessage();
                    if (message.contains("HTTP 401") || message.contains("HTTP 403")) throw networkFailure;
                    loaded = offlineProfiles.load(saved.get()).orElseThrow(() -> networkFailure);
                    entitlementVerified = false;
                    log.channel("network", "Использован проверенный офлайн-профиль " + loaded.username());
                }
                // A second instance is refused unless LauncherInstancePolicy allows the loaded
                // profile, even after a successful online check.
                if (additionalInstance && !LauncherInstancePolicy.mayUseSecondInstance(loaded)) {
                    throw new IOException("Войдите под аккаунтом главного администратора, которому разрешено второе окно.");
                }
                AdminActor restoredActor = restoreSessionIfCurrent(
                        restoreGeneration, saved.get(), loaded, entitlementVerified);
                // A null actor means the session was not applied, so the UI is left as it is.
                if (restoredActor == null) return;
                Profile restored = restoredActor.profile();
                SwingUtilities.invokeLater(() -> {
                    // Checked again on the event thread, because the session may have changed
                    // between scheduling and running this block.
                    if (!adminActorCurrent(restoredActor)) return;
                    updateAccountButton();
                    uiEvents.publish(new LauncherUiEvent.AccountChanged(true, restored.gameApproved()));
                    refreshRuntimePolicy();
                    checkLauncherUpdate(false);
                    refreshNotifications();
                    approvalNotice.notifyOnce(this, restored, this::openApprovalDiscord);
                });
                // Runs on the background thread right after the UI refresh is queued, so it can
                // overlap with that refresh.
                synchronizeAccountSettingsOnLogin(restoredActor);
            } catch (Exception error) {
                log.error("Сохранённая сессия PIMM недействительна", error);
                if (additionalInstance) {
                    SwingUtilities.invokeLater(() -> {
                        synchronized (accountSessionLock) {
                            if (accountSessionGeneration.get() != restoreGeneration) return;
                            accountSessionGeneration.incrementAndGet();
                            token = null; profile = null;
                        }
                        showAccount();
                        JOptionPane.showMessageDialog(this, error.getMessage()
                                        + "\nВторое окно оставлено открытым для входа в аккаунт.",
                                "Подтверждение второго окна", JOptionPane.INFORMATION_MESSAGE);
                    });
                }
            }
        });
    }

    /**
     * Nests BorderLayouts: brand on top, navigation rail on the left, hero plus modules in the
     * centre, footer below. It may throw IOException.
     */
    private JPanel page() throws IOException {
        JPanel page = transparent(new BorderLayout(0, 8));
        page.add(brand(), BorderLayout.NORTH);

        JPanel content = transparent(new BorderLayout(8, 0));
        content.add(navigationRail(), BorderLayout.WEST);

        JPanel workspace = transparent(new BorderLayout(0, 8));
        // The minimum size lets the stage shrink to 230×300 before the layout starts clipping it.
        homeCharacterStage.setPreferredSize(new Dimension(286, 390));
        homeCharacterStage.setMinimumSize(new Dimension(230, 300));
        // assistantDock must be assigned before ResponsiveHomeHero takes it, and after this point
        // applyAnimationPreferences can toggle it.
        assistantDock = characterDock();
        JPanel hero = new ResponsiveHomeHero(controlDeck(), reactorVista(), assistantDock, 8);
        workspace.add(hero, BorderLayout.CENTER);
        workspace.add(homeModules(), BorderLayout.SOUTH);
        content.add(workspace, BorderLayout.CENTER);

        page.add(content, BorderLayout.CENTER);
        page.add(siteFooter(), BorderLayout.SOUTH);
        return page;
    }

    /**
     * Bundles a restored token and profile with the generation they were accepted under, so later
     * steps can be checked against the current session.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /*
     * Builds the launcher's main window from Swing panels and routes input from anywhere in the window
     * to the character animation. Labels, buttons, the event bus and the character controller are
     * created once as fields, and builder methods such as controlDeck, navigationRail and homeNewsRail
     * place them into new panels and attach their listeners. handleCharacterInput screens AWT events
     * down to this frame and then passes activity and clicks to CharacterActivityController, the
     * pointer position to the background, and a normalized look direction to the skin preview. The
     * activeOverlay and activeLaunchPanel fields decide whether a host change hands focus back to the
     * launch panel.
     */

    /**
     * An open overlay takes priority, so nothing is done. Otherwise hostChanged is queued with
     * invokeLater, which makes it run after the current event has been fully handled.
     */
    private void refocusMinecraftAfterHostChange() {
        if (activeOverlay != null) { return; }
        if (activeLaunchPanel != null) {
            SwingUtilities.invokeLater(activeLaunchPanel::hostChanged);
        }
    }

    private void handleCharacterInput(AWTEvent event) {
        // Events whose source is not a Component cannot be checked for ancestry, so they are
        // ignored.
        if (!(event.getSource() instanceof Component source)) {
            return;
        }
        // Any component outside this frame's hierarchy is skipped, so events from other windows
        // never move the character or the background.
        if (source != this && !SwingUtilities.isDescendingFrom(source, this)) {
            return;
        }
        if (event instanceof MouseEvent mouse) {
            // A press on the skin preview, or on anything inside it, counts as a character click
            // only when both config flags are on. If either flag is off, the press goes to the
            // else branch and is recorded as plain activity instead.
            boolean characterTarget = source == homeSkin
                    || SwingUtilities.isDescendingFrom(source, homeSkin);
            if (characterTarget
                    && mouse.getID() == MouseEvent.MOUSE_PRESSED
                    && config.animatedCharacters()
                    && config.interactiveCharacters()) {
                // The second press of a double click has a click count of 2, so it is reported as
                // a double click. The first press of the same gesture is reported as a single
                // click.
                characterActivity.characterClicked(mouse.getClickCount() >= 2);
            } else if (mouse.getID() == MouseEvent.MOUSE_MOVED
                    || mouse.getID() == MouseEvent.MOUSE_DRAGGED
                    || mouse.getID() == MouseEvent.MOUSE_PRESSED) {
                // Moves, drags and presses anywhere else in the frame count as activity. Other
                // mouse events, such as release or exit, are ignored.
                characterActivity.recordActivity();
            }
            if (mouse.getID() == MouseEvent.MOUSE_MOVED
                    || mouse.getID() == MouseEvent.MOUSE_DRAGGED) {
                // Положение курсора передаётся фону в его координатах.
                Point worldPoint = SwingUtilities.convertPoint(source, mouse.getPoint(), background);
                // Pointer coordinates come from the component under the cursor, so they are
                // converted into the background's coordinate space.
                background.pointer(worldPoint.x, worldPoint.y);
            }
            if ((mouse.getID() == MouseEvent.MOUSE_MOVED
                    || mouse.getID() == MouseEvent.MOUSE_DRAGGED)
                    && config.animatedCharacters()
                    && config.interactiveCharacters()) {
                // Модель следит за курсором во всём окне, а не только
                // внутри своей панели.
                Point point = SwingUtilities.convertPoint(source, mouse.getPoint(), homeSkin);
                // The cursor offset from the panel centre is divided by the half-size. For a panel
                // 200 wide, x=150 gives (150-100)/100 = 0.5 and x=0 gives -1. Points outside the
                // panel give values beyond ±1. Math.max(1.0, …) keeps the divisor at least 1 while
                // the panel still has zero size before layout.
                double x = (point.x - homeSkin.getWidth() / 2.0) / Math.max(1.0, homeSkin.getWidth() / 2.0);
                double y = (point.y - homeSkin.getHeight() / 2.0) / Math.max(1.0, homeSkin.getHeight() / 2.0);
                homeSkin.lookAt(x, y);
            }
        } else if (event instanceof KeyEvent key && key.getID() == KeyEvent.KEY_PRESSED) {
            characterActivity.recordActivity();
        }
    }

    /**
     * Builds the header strip with the logo and title on the left and the build version on the
     * right. An IOException from reading the logo propagates to the caller.
     */
    private JPanel brand() throws IOException {
        JPanel brand = transparent(new BorderLayout(18, 0));
        brand.setAlignmentX(LEFT_ALIGNMENT);
        brand.setPreferredSize(new Dimension(900, 82));
        brand.setMinimumSize(new Dimension(300, 82));
        // The fixed height of 82 stops the parent BoxLayout from stretching the header vertically
        // while it still fills the full width.
        brand.setMaximumSize(new Dimension(Integer.MAX_VALUE, 82));

        JPanel identity = transparent(new BorderLayout(10, 0));
        BufferedImage logo = ImageIO.read(PimmAssets.required("/pimm/logo.png"));
        // The logo is scaled to 62×62 inside a 66×66 label, which leaves a small margin around the
        // icon.
        JLabel emblem = new JLabel(new ImageIcon(logo.getScaledInstance(62, 62, java.awt.Image.SCALE_SMOOTH)));
        emblem.setPreferredSize(new Dimension(66, 66));
        identity.add(emblem, BorderLayout.WEST);

        JPanel identityText = transparent();
        identityText.setLayout(new BoxLayout(identityText, BoxLayout.Y_AXIS));
        identityText.add(label("PIMM", PimmTheme.TEXT_PRIMARY, 36, Font.BOLD));
        identityText.add(label("PERFECT INDUSTRIAL MAGIC  •  LAUNCHER", PimmTheme.INDUSTRIAL_ACCENT, 10, Font.BOLD));
        identity.add(identityText, BorderLayout.CENTER);
        brand.add(identity, BorderLayout.WEST);

        JPanel version = transparent();
        version.setLayout(new BoxLayout(version, BoxLayout.Y_AXIS));
        JLabel build = label(PimmVersion.VERSION, PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        // A version string containing "-dev." switches both the caption text and its colour. For
        // any other version the caption reads PIMM RELEASE in the success colour.
        JLabel mode = label(PimmVersion.VERSION.contains("-dev.") ? "LOCAL DEV BUILD" : "PIMM RELEASE",
                PimmVersion.VERSION.contains("-dev.") ? PimmTheme.ARCANE_ACCENT : PimmTheme.SUCCESS, 9, Font.BOLD);
        build.setAlignmentX(RIGHT_ALIGNMENT);
        mode.setAlignmentX(RIGHT_ALIGNMENT);
        version.add(build);
        version.add(mode);
        brand.add(version, BorderLayout.EAST);
        return brand;
    }

    /**
     * Builds the footer with a one-pixel top rule and a centred site button.
     */
    private JPanel siteFooter() {
        JPanel footer = transparent(new BorderLayout());
        footer.setPreferredSize(new Dimension(900, 34));
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(108, 75, 35, 135)),
                BorderFactory.createEmptyBorder(3, 0, 0, 0)));
        JButton site = navigationButton("PIMM.EXAMPLE", false);
        site.setForeground(PimmTheme.INDUSTRIAL_ACCENT);
        site.setHorizontalAlignment(SwingConstants.CENTER);
        site.setPreferredSize(new Dimension(210, 30));
        site.setMaximumSize(new Dimension(210, 30));
        // The click sound plays first. If browsing fails for any reason, including an unsupported
        // Desktop, the error is logged and the window stays open.
        site.addActionListener(event -> {
            sounds.playInterface(UiSoundManager.Cue.CLICK);
            try {
                Desktop.getDesktop().browse(NetworkEndpoints.SITE_BASE);
            } catch (Exception error) {
                log.error("Не удалось открыть pimm.example", error);
            }
        });
        JPanel center = transparent(new FlowLayout(FlowLayout.CENTER, 0, 0));
        center.add(site);
        footer.add(center, BorderLayout.CENTER);
        return footer;
    }

    /**
     * Builds the descriptive card with a heading, a wrapped text area and a hint line, each
     * left-aligned so that BoxLayout lines them up.
     */
    private JPanel centerCard() {
        PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ARCANE_ACCENT);
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        card.setPreferredSize(new Dimension(640, 108));
        card.setBorder(BorderFactory.createEmptyBorder(13, 18, 12, 18));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));

        JLabel heading = label("PIMM FORGE 1.7.10", PimmTheme.TEXT_PRIMARY, 21, Font.BOLD);
        heading.setAlignmentX(LEFT_ALIGNMENT);
        card.add(heading);
        card.add(javax.swing.Box.createVerticalStrut(5));
        JTextArea description = area("Идеальная Индустриальная Магическая Сборка — переработанная и расширенная версия проекта Sapient. Индустриальные и магические модификации объединены в одной сбалансированной сборке Marlow.", PimmTheme.TEXT_SECONDARY, 12);
        // A maximum height of 38 keeps the text area from growing and pushing the hint out of the
        // 108-pixel card.
        description.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        description.setAlignmentX(LEFT_ALIGNMENT);
        card.add(description);
        JLabel hint = label("ИНДУСТРИАЛЬНАЯ И МАГИЧЕСКАЯ СИСТЕМА", PimmTheme.ENERGY_ACCENT, 10, Font.BOLD);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        card.add(javax.swing.Box.createVerticalStrut(4));
        card.add(hint);
        return card;
    }

    /**
     * Builds the left navigation rail. The list in the loop sets the order of the buttons on
     * screen (home, news, settings, account, manuals), which differs from the order in which they
     * are configured.
     */
    private JPanel navigationRail() throws IOException {
        PimmSurface rail = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT)
                .glass(0.18f)
                .style(PimmSurface.Style.RAIL);
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setBorder(BorderFactory.createEmptyBorder(14, 10, 11, 10));
        rail.setPreferredSize(new Dimension(188, 500));

        JLabel console = label("PIMM", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD);
        console.setAlignmentX(LEFT_ALIGNMENT);
        rail.add(console);
        JLabel navigation = label("НАВИГАЦИЯ", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        navigation.setAlignmentX(LEFT_ALIGNMENT);
        rail.add(navigation);
        rail.add(javax.swing.Box.createVerticalStrut(12));

        // Home is built in the selected state and cannot take keyboard focus.
        JButton home = navigationButton("ГЛАВНАЯ", PimmLineIcon.Kind.HOME, true);
        home.setFocusable(false);
        // The account entry is a local button, unlike the other rail entries that are kept as
        // fields.
        JButton account = navigationButton("АККАУНТ", PimmLineIcon.Kind.ACCOUNT, false);
        configureNavigationButton(newsButton, "НОВОСТИ", PimmLineIcon.Kind.NEWS);
        configureNavigationButton(settingsButton, "НАСТРОЙКИ", PimmLineIcon.Kind.SETTINGS);
        configureNavigationButton(manualButton, "МАНУАЛЫ", PimmLineIcon.Kind.MANUAL);

        newsButton.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showNews(); });
        settingsButton.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showSettings(); });
        account.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showAccount(); });
        manualButton.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showManuals(); });

        for (JButton button : java.util.List.of(home, newsButton, settingsButton, account, manualButton)) {
            rail.add(button);
            rail.add(javax.swing.Box.createVerticalStrut(4));
        }
        // The trailing glue takes up any extra height, which keeps the buttons packed at the top.
        rail.add(javax.swing.Box.createVerticalGlue());
        return rail;
    }

    /**
     * Builds the right-hand news rail around the shared homeNewsFeed panel.
     */
    private JPanel homeNewsRail() {
        PimmSurface rail = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT);
        rail.setLayout(new BorderLayout(0, 10));
        rail.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        rail.setPreferredSize(new Dimension(292, 500));

        JPanel header = transparent(new BorderLayout());
        header.add(label("НОВОСТИ", PimmTheme.TEXT_PRIMARY, 17, Font.BOLD), BorderLayout.WEST);
        JButton all = navigationButton("ВСЕ", false);
        all.setPreferredSize(new Dimension(62, 30));
        all.setMaximumSize(new Dimension(62, 30));
        all.addActionListener(event -> showNews());
        header.add(all, BorderLayout.EAST);
        rail.add(header, BorderLayout.NORTH);

        homeNewsFeed.setLayout(new BoxLayout(homeNewsFeed, BoxLayout.Y_AXIS));
        // homeNewsFeed is a field, so removeAll clears any earlier contents. Calling this again
        // then rebuilds the feed instead of adding a second set of labels and struts.
        homeNewsFeed.removeAll();
        homeNewsFeed.add(homeNewsTitle);
        homeNewsFeed.add(javax.swing.Box.createVerticalStrut(5));
        homeNewsFeed.add(homeNewsSummary);
        homeNewsFeed.add(javax.swing.Box.createVerticalStrut(5));
        homeNewsFeed.add(homeNewsDate);
        rail.add(homeNewsFeed, BorderLayout.CENTER);
        return rail;
    }

    /**
     * Builds the control deck with, from top to bottom, the header, account selector, release
     * channel selector, play button and build status. The release selector must be added before
     * refreshReleaseSelector runs at the end of this method.
     */
    private JPanel controlDeck() {
        PimmSurface bar = new PimmSurface(PimmSurface.Level.ELEVATED, PimmTheme.ENERGY_ACCENT).glass(0.08f);
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(16, 18, 13, 18));
        bar.setPreferredSize(new Dimension(350, 390));
        bar.setMinimumSize(new Dimension(320, 330));
        bar.setMaximumSize(new Dimension(370, Integer.MAX_VALUE));

        JPanel forgeHeader = transparent(new BorderLayout(10, 0));
        JLabel forgeIcon = new JLabel(new PimmLineIcon(PimmLineIcon.Kind.FORGE));
        forgeIcon.setForeground(PimmTheme.TEXT_SECONDARY);
        JPanel forgeText = transparent();
        forgeText.setLayout(new BoxLayout(forgeText, BoxLayout.Y_AXIS));
        JLabel title = label("PIMM FORGE", PimmTheme.TEXT_PRIMARY, 24, Font.BOLD);
        JLabel subtitle = label("INDUSTRY  ×  ARCANA", PimmTheme.INDUSTRIAL_ACCENT, 9, Font.BOLD);
        subtitle.setAlignmentX(LEFT_ALIGNMENT);
        forgeText.add(title);
        forgeText.add(subtitle);
        forgeHeader.add(forgeIcon, BorderLayout.WEST);
        forgeHeader.add(forgeText, BorderLayout.CENTER);
        forgeHeader.setAlignmentX(LEFT_ALIGNMENT);
        forgeHeader.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        bar.add(forgeHeader);
        bar.add(javax.swing.Box.createVerticalStrut(12));

        JLabel accountCaption = label("АККАУНТ", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        accountCaption.setAlignmentX(LEFT_ALIGNMENT);
        bar.add(accountCaption);
        bar.add(javax.swing.Box.createVerticalStrut(4));
        configureAccountButton(accountButton, accountName, accountRole);
        accountButton.addActionListener(event -> sounds.playInterface(UiSoundManager.Cue.CLICK));
        accountButton.addActionListener(event -> showAccount());
        // Clicks on the account labels or their container call doClick, so the whole area behaves
        // like the button and runs its click sound and showAccount listeners.
        MouseAdapter accountClick = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) { accountButton.doClick(); }
        };
        accountName.getParent().addMouseListener(accountClick);
        accountName.addMouseListener(accountClick);
        accountRole.addMouseListener(accountClick);
        bar.add(accountButton);
        bar.add(javax.swing.Box.createVerticalStrut(10));

        JLabel channelCaption = label("ВЕТКА СБОРКИ", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        channelCaption.setAlignmentX(LEFT_ALIGNMENT);
        bar.add(channelCaption);
        bar.add(javax.swing.Box.createVerticalStrut(4));
        bar.add(releaseSelector());
        bar.add(javax.swing.Box.createVerticalStrut(12));

        launchButton.addActionListener(event -> sounds.playInterface(UiSoundManager.Cue.SUCCESS));
        launchButton.addActionListener(event -> launch());
        // Событие наведения на ИГРАТЬ публикуется только после удержания
        // курсора над кнопкой, а не при случайном пролёте.
        javax.swing.Timer playHoverDwell = new javax.swing.Timer(900,
                event -> uiEvents.publish(new LauncherUiEvent.PlayHovered(true)));
        playHoverDwell.setRepeats(false);
        launchButton.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) {
                sounds.playInterface(UiSoundManager.Cue.HOVER);
                playHoverDwell.restart();
            }
            @Override public void mouseExited(MouseEvent event) {
                playHoverDwell.stop();
                uiEvents.publish(new LauncherUiEvent.PlayHovered(false));
            }
        });
        launchButton.setPreferredSize(new Dimension(318, 76));
        launchButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        launchButton.setAlignmentX(LEFT_ALIGNMENT);
        bar.add(launchButton);
        bar.add(javax.swing.Box.createVerticalStrut(10));
        JPanel status = transparent(new BorderLayout(8, 0));
        status.setAlignmentX(LEFT_ALIGNMENT);
        status.setPreferredSize(new Dimension(300, 20));
        status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        // This replaces the font and colour set in the field initializer.
        buildState.setFont(new Font("Segoe UI", Font.BOLD, 10));
        buildState.setForeground(PimmTheme.SUCCESS);
        status.add(buildState, BorderLayout.WEST);
        bar.add(status);
        bar.add(javax.swing.Box.createVerticalGlue());
        refreshReleaseSelector();
        return bar;
    }

    /**
     * Wraps the channel button panel and attaches the channel actions. Each call adds new
     * listeners, so it is meant to be called once, from controlDeck.
     */
    private JPanel releaseSelector() {
        JPanel wrapper = transparent(new BorderLayout(0, 4));
        wrapper.setAlignmentX(LEFT_ALIGNMENT);
        wrapper.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // With one row set, GridLayout ignores the column count and places every added button side
        // by side in that row, with a 3-pixel gap between them.
        releaseChannelButtons.setLayout(new java.awt.GridLayout(1, 1, 3, 0));
        wrapper.add(releaseChannelButtons, BorderLayout.CENTER);
        stableChannelButton.addActionListener(event -> selectReleaseChannel(ReleaseChannel.STABLE));
        betaChannelButton.addActionListener(event -> selectReleaseChannel(ReleaseChannel.BETA));
        return wrapper;
    }

    /*
     * Builds and refreshes the launcher's main window: home modules for news, server status and the
     * world map, a companion dock, and a STABLE/BETA release-channel selector. Network calls (server
     * status, runtime policy) run on a shared executor and post label changes back to the Swing event
     * thread. A runtime policy fetched per release channel and account session decides which
     * navigation buttons are enabled and whether server status is shown. Policy replies are matched
     * against the session generation, token and channel captured when the request started, so a reply
     * that arrives after a channel switch or session change is dropped.
     */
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

    /*
     * Builds and refreshes the launcher's main frame: build-readiness text, the account button, the
     * home news preview, and settings buttons whose enabled state follows a runtime policy. Network
     * work (site copy, background image, news feed) runs on a virtual-thread executor, and each result
     * goes back to the Swing event thread through invokeLater before any component changes. Fields
     * shared between those threads (launcherCopy, runtimePolicy, profile) are volatile. A news request
     * records its channel when it starts and is dropped on arrival if the channel no longer matches.
     * Account and build updates both finish by refreshing the play button state.
     */

    /**
     * A null policy leaves every button as it is. The buttons are always made visible, and the
     * policy only changes their enabled state and tooltip. The updater is enabled on any channel
     * other than BETA; on BETA it follows experimentalUpdaterEnabled. Repair and compare-mods both
     * depend on fileManifestEnabled alone.
     */
    private void applySettingsRuntimePolicy(LauncherRuntimePolicy policy) {
        if (policy == null) {
            return;
        }
        boolean fileManifestEnabled = policy.fileManifestEnabled();
        boolean updaterEnabled = config.releaseChannel() != ReleaseChannel.BETA
                || policy.experimentalUpdaterEnabled();
        if (settingsUpdateButton != null) {
            settingsUpdateButton.setVisible(true);
            settingsUpdateButton.setEnabled(updaterEnabled);
            settingsUpdateButton.setToolTipText(updaterEnabled
                    ? "Проверить обновления лаунчера"
                    : "Обновление этой сборки временно отключено политикой PIMM");
        }
        if (settingsRepairButton != null) {
            settingsRepairButton.setVisible(true);
            settingsRepairButton.setEnabled(fileManifestEnabled);
            settingsRepairButton.setToolTipText(fileManifestEnabled
                    ? "Проверить и восстановить управляемые файлы"
                    : "Восстановление файлов временно отключено политикой PIMM");
        }
        if (settingsCompareModsButton != null) {
            settingsCompareModsButton.setVisible(true);
            settingsCompareModsButton.setEnabled(fileManifestEnabled);
            settingsCompareModsButton.setToolTipText(fileManifestEnabled
                    ? "Сравнить установленные моды с манифестом"
                    : "Сравнение модов временно отключено политикой PIMM");
        }
    }

    /**
     * Loads the site copy and background off the event thread. A failure while resolving the
     * background is caught on its own, so the text can still update without the image.
     */
    private void refreshLauncherCopy() {
        executor.submit(() -> {
            try {
                JsonObject response = api.launcherCopy();
                LauncherCopyCatalog loaded = LauncherCopyCatalog.from(response);
                BufferedImage remoteBackground = null;
                // Separates "resolve returned null" (still applied, passing null to world) from
                // "resolve threw" (the current background is kept).
                boolean backgroundResolved = false;
                try {
                    remoteBackground = backgroundService.resolve(response, api);
                    backgroundResolved = true;
                } catch (Exception error) {
                    log.channel("ui-background", "Фон с сайта отклонён, сохранён текущий фон: "
                            + error.getMessage());
                }
                // Effectively final copies, which the lambda below needs because the originals are
                // reassigned inside the try.
                BufferedImage selectedBackground = remoteBackground;
                boolean applyBackground = backgroundResolved;
                // Assigned before the hand-off, and the event-thread lambda reads the volatile
                // field rather than a captured value. If a later refresh assigns first, that newer
                // catalog is the one applied.
                launcherCopy = loaded;
                SwingUtilities.invokeLater(() -> {
                    if (applyBackground) {
                        background.world(selectedBackground);
                    }
                    launcherCopy.apply(getRootPane());
                    revalidate();
                    repaint();
                });
            } catch (Exception error) {
                log.channel("ui-copy", "Сайт недоступен, используется встроенный текст: " + error.getMessage());
            }
        });
    }

    private void refreshHomeNewsPreview() {
        ReleaseChannel requestedChannel = config.releaseChannel();
        // Read once into a local so that the check and the message below use the same policy
        // object even if the field changes meanwhile.
        LauncherRuntimePolicy policy = runtimePolicy;
        if (policy == null || !policy.newsEnabledFor(requestedChannel)) {
            // A policy for the requested channel that disables news gives the "disabled" text. A
            // missing policy, or one for a different channel, gives the "updating" text. These
            // strings are matched exactly in renderHomeNewsPreview.
            String message = policy != null && policy.channel() == requestedChannel
                    ? "Новости отключены политикой PIMM"
                    : "Политика канала новостей обновляется";
            SwingUtilities.invokeLater(() -> renderHomeNewsPreview(List.of(), message, null));
            return;
        }
        executor.submit(() -> {
            try {
                NewsFeedService.Result loaded = newsFeed.load(requestedChannel);
                reportNewsSource(loaded);
                JsonObject response = loaded.news();
                // The preview shows at most one item: "latest" if the response has it, otherwise
                // the first JSON object in "history".
                List<JsonObject> items = new ArrayList<>(1);
                JsonObject latest = response == null ? null : response.getAsJsonObject("latest");
                if (latest != null) {
                    items.add(latest);
                }
                JsonArray history = response == null ? null : response.getAsJsonArray("history");
                if (items.isEmpty() && history != null) {
                    for (JsonElement item : history) {
                        // Stops after the first object. Non-object and JsonNull entries are
                        // skipped, so for a history of [null, "x", {a}, {b}] only {a} is shown.
                        if (!items.isEmpty()) {
                            break;
                        }
                        if (item != null && item.isJsonObject()) {
                            items.add(item.getAsJsonObject());
                        }
                    }
                }
                SwingUtilities.invokeLater(() -> {
                    // Drop the result if the channel or its news policy changed meanwhile
                    if (config.releaseChannel() != requestedChannel
                            || !newsEnabledFor(requestedChannel)) {
                        return;
                    }
                    renderHomeNewsPreview(items, null, loaded);
                });
            } catch (Exception error) {
                log.error("Не удалось загрузить превью новостей PIMM", error);
                SwingUtilities.invokeLater(() -> {
                    if (config.releaseChannel() != requestedChannel
                            || !newsEnabledFor(requestedChannel)) {
                        return;
                    }
                    renderHomeNewsPreview(List.of(), "Новости временно недоступны", null);
                });
            }
        });
    }

    /**
     * Runs on the event thread, where every caller reaches it through invokeLater. The feed panel
     * is rebuilt from scratch each time, and a "saved" banner with the fetch time is put first
     * whenever the source came from cache, whichever branch follows.
     */
    private void renderHomeNewsPreview(List<JsonObject> items, String error,
            NewsFeedService.Result source) {
        homeNewsFeed.removeAll();
        if (source != null && source.fromCache()) {
            JLabel cached = label("СОХРАНЕНО • " + newsTimestamp(source.fetchedAt()),
                    PimmTheme.WARNING, 9, Font.BOLD);
            cached.setToolTipText("Последняя проверенная лента; подключение к PIMM временно недоступно");
            homeNewsFeed.add(cached);
            homeNewsFeed.add(Box.createVerticalStrut(4));
        }
        if (error != null) {
            homeNewsTitle.setText(error);
            // The error text also selects the state. The two policy messages are compared by exact
            // string, so changing their wording in refreshHomeNewsPreview without changing it here
            // turns them into red connection errors.
            boolean policyState = "Новости отключены политикой PIMM".equals(error)
                    || "Политика канала новостей обновляется".equals(error);
            homeNewsTitle.setForeground(policyState ? PimmTheme.TEXT_MUTED : PimmTheme.ERROR);
            homeNewsSummary.setText("Новости отключены политикой PIMM".equals(error)
                    ? "Публикации скрыты настройками сервера PIMM"
                    : policyState ? "Подождите завершения проверки настроек канала"
                    : "Проверьте соединение с launcher-site.example");
            homeNewsDate.setText("");
            homeNewsFeed.add(homeNewsTitle);
            homeNewsFeed.add(Box.createVerticalStrut(5));
            homeNewsFeed.add(homeNewsSummary);
        } else if (items.isEmpty()) {
            homeNewsTitle.setText("Новостей пока нет");
            homeNewsTitle.setForeground(PimmTheme.TEXT_PRIMARY);
            homeNewsSummary.setText("Публикации появятся после добавления в админке");
            homeNewsDate.setText("");
            homeNewsFeed.add(homeNewsTitle);
            homeNewsFeed.add(Box.createVerticalStrut(5));
            homeNewsFeed.add(homeNewsSummary);
        } else {
            // Vertical gaps go only between cards, never before the first one.
            for (int index = 0; index < items.size(); index++) {
                if (index > 0) {
                    homeNewsFeed.add(Box.createVerticalStrut(8));
                }
                homeNewsFeed.add(homeNewsPreviewCard(items.get(index)));
            }
        }
        homeNewsFeed.revalidate();
        homeNewsFeed.repaint();
    }

    private static JPanel homeNewsPreviewCard(JsonObject news) {
        JPanel card = transparent();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(93, 108, 124, 90)),
                BorderFactory.createEmptyBorder(10, 4, 9, 4)));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the card height at 104 px so BoxLayout cannot stretch one card over the free space
        // in the feed.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));
        String version = text(news, "version", "PIMM");
        String title = text(news, "title", "Обновление");
        JLabel date = label(text(news, "date", "") + "  •  " + version,
                PimmTheme.ARCANE_ACCENT, 9, Font.PLAIN);
        date.setAlignmentX(LEFT_ALIGNMENT);
        card.add(date);
        card.add(Box.createVerticalStrut(4));
        JLabel heading = label(ellipsize(title, 46), PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        heading.setAlignmentX(LEFT_ALIGNMENT);
        card.add(heading);
        card.add(Box.createVerticalStrut(4));
        String summary = "Обновления PIMM";
        // Only the first entry of "changes" is shown. A missing or empty array keeps the default
        // summary.
        JsonArray changes = news == null ? null : news.getAsJsonArray("changes");
        if (changes != null && !changes.isEmpty()) {
            summary = changes.get(0).getAsString();
        }
        JTextArea details = area(summary, PimmTheme.TEXT_SECONDARY, 11);
        details.setRows(2);
        details.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        details.setAlignmentX(LEFT_ALIGNMENT);
        card.add(details);
        return card;
    }

    /**
     * Collapses every whitespace run to one space and trims, with null becoming an empty string. A
     * 50-character title with a limit of 46 keeps 45 characters, strips trailing spaces, and adds
     * "…", so the result is at most 46 characters. Math.max keeps at least one character when the
     * limit is 1 or less.
     */
    private static String ellipsize(String value, int maximumCharacters) {
        String clean = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (clean.length() <= maximumCharacters) {
            return clean;
        }
        return clean.substring(0, Math.max(1, maximumCharacters - 1)).stripTrailing() + "…";
    }

    private void updateBuildState() {
        // Readiness only means a regular file with this name exists in the game directory; its
        // contents are never checked.
        boolean ready = Files.isRegularFile(config.gameDirectory().resolve("PIMM Forge 1.7.10.json"));
        buildState.setText(ready ? "ГОТОВО К ЗАПУСКУ" : "ТРЕБУЕТСЯ УСТАНОВКА");
        // Replaces the 13-point font set at construction with a smaller 10-point bold one.
        buildState.setFont(new Font("Segoe UI", Font.BOLD, 10));
        refreshPlayButtonState();
    }

    private void updateAccountButton() {
        Profile current = profile;
        // The approval notice is closed when nobody is signed in or the profile is approved. For a
        // profile still awaiting approval it stays as it is.
        if (current == null || current.gameApproved()) {
            approvalNotice.dismiss();
        }
        accountName.setText(current == null ? "АККАУНТ PIMM" : current.username());
        accountName.setToolTipText(accountName.getText());
        accountButton.setToolTipText(accountName.getText());
        if (current == null) {
            accountRole.setText("ВОЙТИ");
            accountRole.setForeground(PimmTheme.INDUSTRIAL_ACCENT);
        } else {
            String access = current.gameApproved() ? "ДОСТУП ЕСТЬ" : "ЖДЁТ ОДОБРЕНИЯ";
            // A null or blank role shows as PLAYER. For example, an approved "admin" reads "ADMIN
            // •  ДОСТУП ЕСТЬ" in roleAccent("admin"); an unapproved one uses the warning colour.
            String role = current.role() == null || current.role().isBlank() ? "PLAYER" : current.role();
            accountRole.setText(role.toUpperCase(Locale.ROOT) + "  •  " + access);
            accountRole.setForeground(current.gameApproved() ? PimmTheme.roleAccent(role) : PimmTheme.WARNING);
        }
        // Account changes affect the play button, the release selector and the skin, so all three
        // are refreshed after the labels change.
        refreshPlayButtonState();
        refreshReleaseSelector();
        loadHomeSkin();
    }

    /**
     * Sets minimum, preferred and maximum height to 46 px, so the button keeps a fixed height
     * while only its width can change. Name and role stack in the centre with the account icon on
     * the left.
     */
    static void configureAccountButton(JButton button, JLabel name, JLabel role) {
        button.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setLayout(new BorderLayout(8, 0));
        button.setMinimumSize(new Dimension(260, 46));
        button.setPreferredSize(new Dimension(318, 46));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        button.setAlignmentX(LEFT_ALIGNMENT);

        JPanel identity = transparent(new BorderLayout(0, 1));
        identity.add(name, BorderLayout.CENTER);
        identity.add(role, BorderLayout.SOUTH);
        JLabel mark = new JLabel(new PimmLineIcon(PimmLineIcon.Kind.ACCOUNT));
        mark.setForeground(PimmTheme.ENERGY_ACCENT);

        button.add(mark, BorderLayout.WEST);
        button.add(identity, BorderLayout.CENTER);
    }

    /*
     * Builds the launcher's main Swing window and keeps its play button, home-screen character preview
     * and overlays in step with the signed-in profile and the server's runtime policy. Network and
     * disk work runs as tasks on a virtual-thread executor, and every result goes back to the Swing
     * event thread through invokeLater before any component is touched. Session state (profile, token,
     * runtime policy) lives in volatile fields. Background tasks capture a snapshot of it first and
     * re-check that snapshot before and after each slow step, so results that belong to a session that
     * has since changed are dropped. Launch progress arrives as LauncherUiEvent objects and is drawn
     * on the play button, which returns to refreshPlayButtonState once the game stops.
     */

    /**
     * applied says whether replaceProfileIfCurrent actually installed the refreshed profile.
     * releaseChannelChanged triggers the account-button update and the channel message.
     */
    private record ProfileRefreshResult(boolean applied, boolean releaseChannelChanged) {}

    /**
     * Carries the token and release channel that the manuals synchronization uses, together with
     * the generation that sessionSnapshotCurrent checks.
     */
    private record SessionSnapshot(String token, String channel, long generation) {}

    /**
     * The order of checks decides the state: maintenance first, then a blocked launcher version,
     * then signed-in and approved, then signed out. For example, with a null policy, a profile
     * with gameApproved true and the version JSON present, the result is "ИГРАТЬ" with the button
     * enabled. A null policy skips both policy checks.
     */
    private void refreshPlayButtonState() {
        Profile current = profile;
        // Only the presence of this version JSON as a regular file in the game directory decides
        // between the play and install labels. Its contents are not read.
        boolean installed = Files.isRegularFile(
                config.gameDirectory().resolve(
                        "PIMM Forge 1.7.10.json"
                )
        );
        // Passing -1, the same value the failure path uses, clears any bar left over from an
        // earlier download or launch before the label is recomputed.
        launchButton.progress(-1);
        LauncherRuntimePolicy policy = runtimePolicy;
        // Checked first, so maintenance overrides every account state and disables the button.
        if (policy != null && policy.maintenance()) {
            launchButton.setText(
                    "ТЕХНИЧЕСКИЕ РАБОТЫ"
            );
            launchButton.detail(
                    policy.maintenanceMessage()
                            .toUpperCase(Locale.ROOT)
            );
            launchButton.setEnabled(false);
            return;
        }
        if (policy != null
                && policy.launcherVersionBlocked(
                PimmVersion.VERSION
        )) {
            launchButton.setText(
                    "ОБНОВИТЕ LAUNCHER"
            );
            launchButton.detail(
                    "ТРЕБУЕТСЯ ВЕРСИЯ "
                            + policy.minimumLauncherVersion()
            );
            launchButton.setEnabled(false);
            return;
        }
        // A token that is null or blank counts as signed out, even if a profile object is still
        // set.
        if (current != null
                && token != null
                && !token.isBlank()) {
            if (!current.gameApproved()) {
                launchButton.setText(
                        "ОЖИДАЕТ ОДОБРЕНИЯ"
                );
                launchButton.detail(
                        "ДОСТУП ВЫДАЁТСЯ "
                                + "АДМИНИСТРАТОРОМ"
                );
            } else {
                launchButton.setText(
                        installed
                                ? "ИГРАТЬ"
                                : "УСТАНОВИТЬ PIMM"
                );
                launchButton.detail(gameBuildDetail(
                        config.releaseChannel()
                ));
            }
        } else {
            launchButton.setText(
                    "ВОЙТИ ДЛЯ ИГРЫ"
            );
            launchButton.detail(
                    "ТРЕБУЕТСЯ АККАУНТ PIMM"
            );
        }
        // Reached in every branch that did not return early, so the button stays clickable while
        // an account awaits approval and while nobody is signed in. Only maintenance and a blocked
        // version disable it.
        launchButton.setEnabled(true);
    }

    /**
     * Safe to call from any thread. Off the event thread it re-posts itself with the same event,
     * so all button changes happen on the event thread. Event types that are not listed are
     * ignored.
     */
    private void handlePlayPresentationEvent(LauncherUiEvent event) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(
                    () -> handlePlayPresentationEvent(
                            event
                    )
            );
            return;
        }
        if (event instanceof LauncherUiEvent.DownloadProgress
                download) {
            launchButton.setText("ЗАГРУЗКА");
            launchButton.detail(download.stage());
            launchButton.progress(
                    download.progress()
            );
        } else if (event instanceof LauncherUiEvent.MinecraftLaunching
                launching) {
            launchButton.setText("ЗАПУСК");
            launchButton.detail(launching.stage());
            launchButton.progress(
                    launching.progress()
            );
        } else if (event instanceof LauncherUiEvent.MinecraftStarted) {
            launchButton.setText("ИГРА ЗАПУЩЕНА");
            launchButton.detail(
                    config.releaseChannel().displayName()
                            + "  •  MINECRAFT"
            );
            // A full bar while the game runs.
            launchButton.progress(1);
        } else if (event instanceof LauncherUiEvent.MinecraftStopped) {
            // On stop the idle state is recomputed from scratch, so changes to the policy, account
            // or install made during play are picked up.
            refreshPlayButtonState();
        } else if (event instanceof LauncherUiEvent.Failure) {
            launchButton.setText("ПОВТОРИТЬ");
            launchButton.detail(
                    "ОШИБКА  •  ПОДРОБНОСТИ В ЖУРНАЛЕ"
            );
            launchButton.progress(-1);
            // Re-enabled so the user can retry, whatever state the button had before.
            launchButton.setEnabled(true);
        }
    }

    /**
     * Captures the actor on the calling thread, then in the background refreshes the profile
     * through api.me, fetches notifications and shows at most three new ones. Each shown notice is
     * acknowledged. Example: of five notices, the first has no id and the second was already seen;
     * both are skipped and not counted, notices three to five are shown, and the loop stops at
     * three.
     */
    private void refreshNotifications() {
        AdminActor actor = captureAdminActor();
        if (actor == null) {
            return;
        }
        executor.submit(() -> {
            try {
                Profile refreshed = api.me(actor.token());
                ProfileRefreshResult refresh =
                        replaceProfileIfCurrent(
                                actor,
                                refreshed,
                                true
                        );
                // A refresh that was not applied ends the task before any notifications are
                // fetched with that token.
                if (!refresh.applied()) {
                    return;
                }
                if (refresh.releaseChannelChanged()) {
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        updateAccountButton();
                        buildState.setText(
                                "КАНАЛ ДОСТУПА ОБНОВЛЁН"
                        );
                    });
                }
                // Gson returns null here when the key is absent, which the next check treats as
                // "nothing to show".
                JsonArray notices = api.notifications(
                        actor.token()
                ).getAsJsonArray("notifications");
                if (notices == null
                        || !adminActorCurrent(actor)) {
                    return;
                }
                int displayed = 0;
                for (int index = 0;
                     index < notices.size()
                             && displayed < 3;
                     index++) {
                    // Checked on every pass because each acknowledgement is a blocking network
                    // call, and the session can change partway through the loop.
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    JsonObject notice = notices.get(index)
                            .getAsJsonObject();
                    // A missing id becomes an empty string, which the blank check below skips, so
                    // a notice without an id is never shown or acknowledged.
                    String id = notice.has("id")
                            ? notice.get("id").getAsString()
                            : "";
                    // add returns false for an id already seen. The id is marked before the toast
                    // is queued, so it stays marked even if the toast is later dropped because the
                    // actor went stale.
                    if (id.isBlank()
                            || !seenNoticeIds.add(id)) {
                        continue;
                    }
                    String title = text(
                            notice,
                            "title",
                            "PIMM"
                    );
                    String message = text(
                            notice,
                            "message",
                            ""
                    );
                    String color = text(
                            notice,
                            "color",
                            "#8B5CF6"
                    );
                    String position = text(
                            notice,
                            "position",
                            "TOP_RIGHT"
                    );
                    String animation = text(
                            notice,
                            "animation",
                            "SLIDE"
                    );
                    // Every value is captured in a local before posting, because the lambda runs
                    // later on the event thread. The actor is checked again there because the
                    // session may change while the toast waits in the queue.
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        LauncherToast.show(
                                MainWindow.this,
                                title,
                                message,
                                color,
                                position,
                                animation
                        );
                        homeSkin.react("WAVE");
                    });
                    // The count goes up and the acknowledgement is sent at once on the worker
                    // thread, without waiting for the toast to appear. If the acknowledgement
                    // throws, the catch logs it and the remaining notices are left for a later
                    // refresh.
                    displayed++;
                    api.acknowledgeNotification(
                            actor.token(),
                            id
                    );
                }
            } catch (Exception error) {
                log.error(
                        "Не удалось обновить "
                                + "уведомления PIMM",
                        error
                );
            }
        });
    }

    /**
     * Returns the fallback when the key is missing or holds JSON null. A field that holds an
     * object or array makes getAsString throw, which ends the caller's loop through its catch.
     */
    private static String text(
            JsonObject value,
            String name,
            String fallback
    ) {
        return value.has(name)
                && !value.get(name).isJsonNull()
                ? value.get(name).getAsString()
                : fallback;
    }

    /**
     * Touches homeSkin directly, so it must run on the event thread; refreshCharacterSkins posts
     * it there. It picks one of three paths from the character's skin source: a remote character
     * skin, the signed-in player's skin and cape, or the fallback skin. The profile and the cape
     * setting are read once at the start.
     */
    private void loadHomeSkin() {
        Profile expected = profile;
        // A missing policy is treated as allowing capes.
        boolean capesEnabled =
                runtimePolicy == null
                        || runtimePolicy.capesEnabled();
        CharacterDefinition character =
                characterCatalog.active(
                        config.characterId()
                );
        log.channel(
                "character",
                "Loaded character "
                        + character.id()
        );
        characterScenes.setPersonality(
                character.personality()
        );
        // Remote character: the cape is cleared and the model set at once, and only the skin image
        // is fetched in the background from the character's skinPath.
        if (character.skinSource()
                == CharacterDefinition.SkinSource.REMOTE) {
            String selectedId = character.id();
            homeSkin.cape(null);
            homeSkin.slim(
                    "slim".equalsIgnoreCase(
                            character.model()
                    )
            );
            executor.submit(() -> {
                try {
                    BufferedImage image =
                            readProfileImage(
                                    character.skinPath()
                            );
                    SwingUtilities.invokeLater(() -> {
                        // Compares the catalog's active id when the image arrives with the id
                        // captured at submit time. If the user switched from character "a" to "b"
                        // while the download ran, the ids differ and the late image is ignored.
                        if (characterCatalog.active(
                                        config.characterId()
                                )
                                .id()
                                .equalsIgnoreCase(
                                        selectedId
                                )) {
                            // A null image means the skin path was blank, so the fallback skin is
                            // shown.
                            homeSkin.skin(
                                    image == null
                                            ? FALLBACK_CHARACTER_SKIN
                                            : image
                            );
                        }
                    });
                } catch (Exception error) {
                    log.error(
                            "Не удалось загрузить "
                                    + "скин "
                                    + "анимационного "
                                    + "персонажа "
                                    + selectedId,
                            error
                    );
                    SwingUtilities.invokeLater(
                            () -> homeSkin.skin(
                                    FALLBACK_CHARACTER_SKIN
                            )
                    );
                }
            });
            return;
        }
        boolean playerSource =
                character.skinSource()
                        == CharacterDefinition
                        .SkinSource.PLAYER;
        // Characters that do not use the player's skin, or player-skin characters with nobody
        // signed in, get the fallback at once with no network call.
        if (!playerSource || expected == null) {
            homeSkin.skin(FALLBACK_CHARACTER_SKIN);
            homeSkin.cape(null);
            homeSkin.slim(
                    "slim".equalsIgnoreCase(
                            character.model()
                    )
            );
            return;
        }
        // The model is set from the profile before the download so the preview has the right arm
        // shape at once. The skin follows later.
        homeSkin.slim(
                "slim".equalsIgnoreCase(
                        expected.skinModel()
                )
        );
        executor.submit(() -> {
            try {
                BufferedImage image =
                        readProfileImage(
                                expected.skinUrl()
                        );
                // The cape is fetched only when capes are enabled; otherwise null clears it. Skin
                // and cape share one try, so a failed cape download also keeps the new skin from
                // being applied.
                BufferedImage cape =
                        capesEnabled
                                ? readProfileImage(
                                expected.capeUrl()
                        )
                                : null;
                SwingUtilities.invokeLater(() -> {
                    // Identity comparison: the result applies only if the field still holds the
                    // very object captured at the start. Any replacement profile, even one with
                    // equal data, discards it.
                    if (profile == expected) {
                        homeSkin.skin(
                                image == null
                                        ? FALLBACK_CHARACTER_SKIN
                                        : image
                        );
                        homeSkin.cape(cape);
                    }
                });
            } catch (Exception error) {
                log.error(
                        "Не удалось загрузить "
                                + "скин на главный "
                                + "экран",
                        error
                );
            }
        });
    }

    /**
     * Tries each candidate URI from api.publicImageUris in order and returns the first image that
     * decodes, keeping the last IOException. If all candidates fail, that exception is thrown. An
     * empty candidate list gives a new IOException. A blank path returns null, which callers turn
     * into the fallback skin.
     */
    private BufferedImage readProfileImage(
            String path
    ) throws IOException {
        if (path == null || path.isBlank()) {
            return null;
        }
        IOException last = null;
        for (URI original : api.publicImageUris(path)) {
            try {
                // A unique query parameter bypasses intermediate caches.
                String separator =
                        original.getQuery() == null
                                ? "?"
                                : "&";
                // A URI with no query gets "?pimmCache=" plus System.nanoTime(); one that already
                // has a query such as "v=2" gets "&pimmCache=" instead. The value differs on every
                // call.
                URI fresh = URI.create(
                        original
                                + separator
                                + "pimmCache="
                                + System.nanoTime()
                );
                URLConnection connection =
                        fresh.toURL().openConnection();
                connection.setUseCaches(false);
                // Each candidate can take up to 5 seconds to connect plus 8 seconds per read, so
                // several unreachable candidates add up before the method gives up.
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(8_000);
                try (InputStream input =
                             connection.getInputStream()) {
                    BufferedImage image =
                            ImageIO.read(input);
                    // ImageIO.read returns null when no registered reader recognises the data.
                    // Turning that into an IOException lets the loop go on to the next candidate.
                    if (image == null) {
                        throw new IOException(
                                "Сервер вернул "
                                        + "неподдерживаемое "
                                        + "изображение"
                        );
                    }
                    return image;
                }
            } catch (IOException failure) {
                last = failure;
            }
        }
        throw last == null
                ? new IOException(
                "Адрес изображения не задан"
        )
                : last;
    }

    /**
     * Keeps only primitive entries and skips objects, arrays and nulls. A missing or empty array
     * returns before replaceRemoteQuotes, so the existing quotes stay. The quotes are replaced
     * from the worker thread.
     */
    private void refreshQuotes() {
        executor.submit(() -> {
            try {
                JsonArray quotes = api.quotes()
                        .getAsJsonArray("quotes");
                if (quotes == null || quotes.isEmpty()) {
                    return;
                }
                List<String> values = new ArrayList<>();
                for (JsonElement value : quotes) {
                    if (value.isJsonPrimitive()) {
                        values.add(value.getAsString());
                    }
                }
                characterScenes
                        .replaceRemoteQuotes(values);
            } catch (Exception error) {
                log.error(
                        "Цитатник PIMM временно "
                                + "недоступен",
                        error
                );
            }
        });
    }

    /**
     * Passes the skins array to the catalog as returned, then posts loadHomeSkin to the event
     * thread so the preview reflects the updated catalog and the current selection.
     */
    private void refreshCharacterSkins() {
        executor.submit(() -> {
            try {
                JsonArray skins = api.characterSkins()
                        .getAsJsonArray("skins");
                characterCatalog.replaceRemote(skins);
                SwingUtilities.invokeLater(
                        this::loadHomeSkin
                );
            } catch (Exception error) {
                log.error(
                        "Галерея анимационных "
                                + "скинов временно "
                                + "недоступна",
                        error
                );
            }
        });
    }

    /**
     * Publishes the navigation event before the overlay opens. The overlay has a fixed 1220×740
     * size and no close callback.
     */
    private void showAccount() {
        uiEvents.publish(
                new LauncherUiEvent.NavigationChanged(
                        "account"
                )
        );
        AccountPanel account = new AccountPanel();
        showOverlay(
                "Личный кабинет PIMM",
                styledScroll(
                        account,
                        PimmTheme.SURFACE_PRIMARY
                ),
                1220,
                740,
                null
        );
    }

    /**
     * Uses the same panel class as the account view, built with the true flag, in a larger
     * 1320×780 overlay on the secondary background.
     */
    private void showSupport() {
        uiEvents.publish(
                new LauncherUiEvent.NavigationChanged(
                        "support"
                )
        );
        AccountPanel support = new AccountPanel(true);
        showOverlay(
                "Поддержка PIMM",
                styledScroll(
                        support,
                        PimmTheme
                                .BACKGROUND_SECONDARY
                ),
                1320,
                780,
                null
        );
    }

    /**
     * Does nothing unless the system property pimm.ui.visualQa is set to "true", compared without
     * regard to case by Boolean.getBoolean. The view name is trimmed and lower-cased, so " News "
     * opens the news view. Null and unknown names do nothing.
     */
    public void openVisualQaView(String view) {
        if (!Boolean.getBoolean("pimm.ui.visualQa")) {
            return;
        }
        switch (
                view == null
                        ? ""
                        : view.trim().toLowerCase(
                        Locale.ROOT
                )) {
            case "account" -> showAccount();
            case "loading" -> showLaunchContent(
                    createLaunchPanel()
            );
            case "support" -> showSupport();
            case "settings" -> showSettings();
            case "news" -> showNews();
            case "instances" -> showInstances();
            case "map" -> openMap();
            case "manuals" -> showManuals();
            default -> {
            }
        }
    }

    /**
     * A policy that disables manuals shows a dialog; a null policy allows them. Otherwise the
     * overlay opens at once with a status label, and the synchronization runs on the executor. On
     * success the label is replaced by a ManualsPanel. If the overlay was closed first, host is no
     * longer showing, so no panel is built and the close callback has nothing to close.
     */
    private void showManuals() {
        if (runtimePolicy != null
                && !runtimePolicy.manualsEnabled()) {
            JOptionPane.showMessageDialog(
                    this,
                    "Мануалы временно отключены "
                            + "политикой PIMM.",
                    "Мануалы PIMM",
                    JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }
        uiEvents.publish(
                new LauncherUiEvent.NavigationChanged(
                        "manual"
                )
        );
        JPanel host = new JPanel(
                new BorderLayout()
        );
        host.setBackground(
                PimmTheme.SURFACE_ELEVATED
        );
        JLabel state = label(
                "Открываем книгу PIMM…",
                PimmTheme.INDUSTRIAL_ACCENT,
                16,
                Font.BOLD
        );
        state.setHorizontalAlignment(
                SwingConstants.CENTER
        );
        host.add(state, BorderLayout.CENTER);
        // Set on the event thread when the panel is built, and read by the overlay's close
        // callback so an open panel can be closed.
        AtomicReference<ManualsPanel> opened =
                new AtomicReference<>();
        SessionSnapshot requestSession =
                captureSessionSnapshot();
        // Null when no update key is configured.
        String updateKey =
                config.optionalUpdateKey()
                        .orElse(null);
        showOverlay(
                "Мануалы PIMM",
                host,
                1320,
                760,
                () -> {
                    ManualsPanel panel = opened.get();
                    if (panel != null) {
                        panel.close();
                    }
                }
        );
        executor.submit(() -> {
            try {
                // Checked before the sync starts, so a session that changed between the click and
                // the task's start does no network work.
                if (!sessionSnapshotCurrent(
                        requestSession
                )) {
                    return;
                }
                ManualLibrary library =
                        new ManualsService(log)
                                .synchronize(
                                        config.home(),
                                        updateKey,
                                        requestSession
                                                .token(),
                                        requestSession
                                                .channel(),
                                        (stage, progress) ->
                                                SwingUtilities
                                                        .invokeLater(
                                                                () -> {
                                                                    // Progress stages update the label only while the
                                                                    // same session is current and the overlay is still
                                                                    // on screen.
                                                                    if (sessionSnapshotCurrent(
                                                                            requestSession
                                                                    )
                                                                            && host
                                                                            .isShowing()) {
                                                                        state.setText(
                                                                                stage
                                                                        );
                                                                    }
                                                                }
                                                        )
                                );
                SwingUtilities.invokeLater(() -> {
                    if (sessionSnapshotCurrent(
                            requestSession
                    )
                            && host.isShowing()) {
                        ManualsPanel panel =
                                new ManualsPanel(
                                        library,
                                        this::showSupport
                                );
                        opened.set(panel);
                        host.removeAll();
                        host.add(
                                panel,
                                BorderLayout.CENTER
                        );
                        host.revalidate();
                        host.repaint();
                    }
                });
            } catch (Exception error) {
                log.error(
                        "Не удалось открыть "
                                + "мануалы PIMM",
                        error
                );
                SwingUtilities.invokeLater(() -> {
                    if (sessionSnapshotCurrent(
                            requestSession
                    )
                            && host.isShowing()) {
                        state.setText(
                                "Мануалы пока "
                                        + "недоступны: "
                                        + error.getMessage()
                        );
                        state.setForeground(
                                new Color(
                                        0xB1353D
                                )
                        );
                    }
                });
            }
        });
    }

    /**
     * With no current actor, the account overlay opens instead. Otherwise a loading overlay opens
     * and the progress fetch runs in the background, replacing the label with the progress panel
     * or with an error message.
     */
    private void showPlayerProgress() {
        AdminActor actor = captureAdminActor();
        if (actor == null) {
            showAccount();
            return;
        }
        JPanel host = new JPanel(
                new BorderLayout()
        );
        host.setBackground(
                PimmTheme.BACKGROUND_SECONDARY
        );
        JLabel loading = label(
                "Получаем прогресс "
                        + "BetterQuesting…",
                INK,
                15,
                Font.BOLD
        );
        loading.setHorizontalAlignment(
                SwingConstants.CENTER
        );
        host.add(loading, BorderLayout.CENTER);
        showOverlay(
                "Квесты, достижения и партия",
                host,
                980,
                610,
                null
        );
        executor.submit(() -> {
            try {
                if (!adminActorCurrent(actor)) {
                    return;
                }
                JsonObject progress = api.progress(
                        actor.token()
                );
                // Validation runs on the worker thread before the switch to the event thread, so a
                // bad payload goes to the error path and its message is shown in the label.
                validateProgress(progress);
                SwingUtilities.invokeLater(() -> {
                    if (adminActorCurrent(actor)
                            && host.isShowing()) {
                        host.removeAll();
                        host.add(
                                progressPanel(
                                        progress
                                ),
                                BorderLayout.CENTER
                        );
                        host.revalidate();
                        host.repaint();
                    }
                });
            } catch (Exception error) {
                log.error(
                        "Прогресс BetterQuesting "
                                + "недоступен",
                        error
                );
                SwingUtilities.invokeLater(() -> {
                    // The error text is written only if the same actor is current and the overlay
                    // is still open; otherwise it is only logged.
                    if (adminActorCurrent(actor)
                            && host.isShowing()) {
                        loading.setText(
                                "Не удалось "
                                        + "получить "
                                        + "прогресс: "
                                        + error.getMessage()
                        );
                        loading.setForeground(
                                new Color(
                                        0xB93A42
                                )
                        );
                    }
                });
            }
        });
    }

    /*
     * Holds the launcher window's account session and builds a quest-progress page from server JSON.
     * The session lives in the token and profile fields, which change only under accountSessionLock,
     * and every commit or logout moves the generation counter. Background work first captures an
     * AdminActor or SessionSnapshot, then checks it against the live state before writing, so results
     * from a replaced session are dropped. Logins and restores commit only when no session is held and
     * the generation still matches what the caller sampled. Settings uploads and downloads share a
     * single-thread executor, so they run one at a time in submission order, while other remote calls
     * get their own virtual threads.
     */

    /**
     * Checks every field progressPanel reads without a guard: a quests object with completed,
     * total and an items array, plus an achievements array. Party is left out because
     * progressPanel handles it being absent. Failures surface as IOException so callers can show
     * them like any network error.
     */
    private static void validateProgress(JsonObject progress) throws IOException{
        if(progress==null||!progress.has("quests")||!progress.get("quests").isJsonObject()||!progress.has("achievements")||!progress.get("achievements").isJsonArray())
            throw new IOException("Сервер BetterQuesting ещё не обновлён. Повторите через минуту.");
        JsonObject quests=progress.getAsJsonObject("quests");
        if(!quests.has("completed")||!quests.has("total")||!quests.has("items")||!quests.get("items").isJsonArray())
            throw new IOException("Сервер вернул неполные данные BetterQuesting.");
    }

    private JPanel progressPanel(JsonObject progress){
        JPanel page=new JPanel(new BorderLayout(12,12)); page.setBackground(PimmTheme.BACKGROUND_SECONDARY); page.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        JsonObject quests=progress.getAsJsonObject("quests"); int done=quests.get("completed").getAsInt(); int total=quests.get("total").getAsInt();
        // The zero guard keeps the bar at 0 for an empty quest list; for example done=7 and
        // total=9 give 700/9=77.8, which rounds to 78.
        int percent=total==0?0:(int)Math.round(done*100d/total);

        PimmSurface summary=new PimmSurface(PimmSurface.Level.ELEVATED,PimmTheme.ENERGY_ACCENT); summary.setLayout(new BorderLayout(12,4)); summary.setBorder(BorderFactory.createEmptyBorder(16,20,16,20));
        summary.add(label("BETTERQUESTING  •  "+done+" / "+total+" квестов",Color.WHITE,18,Font.BOLD),BorderLayout.NORTH);
        JProgressBar bar=new JProgressBar(0,100); bar.setValue(percent); bar.setStringPainted(true); bar.setString(percent+"% завершено"); bar.setForeground(new Color(139,78,220)); bar.setBackground(new Color(28,43,65)); bar.setPreferredSize(new Dimension(100,25)); summary.add(bar,BorderLayout.CENTER); page.add(summary,BorderLayout.NORTH);

        JPanel cols=new JPanel(new GridLayout(1,3,12,0)); cols.setOpaque(false);
        cols.add(progressListCard("ВЫПОЛНЕННЫЕ КВЕСТЫ", quests.getAsJsonArray("items"), "Пока нет выполненных квестов"));
        cols.add(progressListCard("ДОСТИЖЕНИЯ", progress.getAsJsonArray("achievements"), "Пока нет достижений"));
        JsonArray members=new JsonArray(); String partyTitle="ПАРТИЯ НЕ СОЗДАНА";
        // With no party, or a JSON null party, the card keeps an empty list and the default title;
        // a present party must carry name, size and members.
        if(progress.has("party")&&!progress.get("party").isJsonNull()){JsonObject party=progress.getAsJsonObject("party"); partyTitle=party.get("name").getAsString()+"  •  "+party.get("size").getAsInt()+" чел."; members=party.getAsJsonArray("members");}
        cols.add(progressListCard(partyTitle,members,"Игрок не состоит в партии")); page.add(cols,BorderLayout.CENTER);

        JButton refresh=goldButton("ОБНОВИТЬ ДАННЫЕ",190); refresh.addActionListener(e->showPlayerProgress()); JPanel footer=new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0)); footer.setOpaque(false); footer.add(refresh); page.add(footer,BorderLayout.SOUTH); return page;
    }

    private static JPanel progressListCard(String title, JsonArray values, String empty){
        PimmSurface card=new PimmSurface(PimmSurface.Level.PRIMARY,PimmTheme.ARCANE_ACCENT); card.setLayout(new BorderLayout(0,9)); card.setBorder(BorderFactory.createEmptyBorder(14,14,14,14));
        // Each element is read with getAsString, so the arrays must hold primitives; a null array
        // yields an empty builder.
        card.add(label(title,PimmTheme.TEXT_PRIMARY,13,Font.BOLD),BorderLayout.NORTH); StringBuilder sb=new StringBuilder(); if(values!=null) for(JsonElement value:values) sb.append("•  ").append(value.getAsString()).append('\n');
        // The placeholder text replaces the list only when nothing was appended.
        JTextArea list=area(sb.isEmpty()?empty:sb.toString(),PimmTheme.TEXT_SECONDARY,12); list.setBorder(BorderFactory.createEmptyBorder(4,4,4,4)); JScrollPane scroll=new JScrollPane(list); scroll.setBorder(BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE)); scroll.getViewport().setBackground(PimmTheme.SURFACE_PRIMARY); card.add(scroll,BorderLayout.CENTER); return card;
    }

    /**
     * The second-instance check runs before taking the lock and throws, unlike the null return
     * used when the session has moved on. The session is stored and the channel enforced before
     * the fields are set. If saving throws, the fields and generation stay untouched. A null
     * result means another session change won the race.
     */
    private AdminActor authenticated(AuthenticatedSession authenticated, long expectedGeneration) throws IOException{
        if(additionalInstance&&!LauncherInstancePolicy.mayUseSecondInstance(authenticated.profile())) throw new IOException("Второе окно PIMM доступно только главному администратору.");
        synchronized(accountSessionLock){ if(accountSessionGeneration.get()!=expectedGeneration||token!=null||profile!=null) return null; sessions.save(authenticated.token()); offlineProfiles.save(authenticated.profile(),authenticated.token()); enforceReleaseChannel(authenticated.profile(),true); token=authenticated.token(); profile=authenticated.profile(); long committedGeneration=accountSessionGeneration.incrementAndGet(); return new AdminActor(token,profile,committedGeneration); }
    }

    /**
     * Rotation requires the same username, ignoring case, and an actor that is still current.
     * Every rejection returns null rather than throwing, so the caller can drop the new token.
     */
    private AdminActor rotateAuthenticatedSession(AdminActor actor, AuthenticatedSession authenticated) throws IOException{
        if(actor==null||authenticated==null||!actor.profile().username().equalsIgnoreCase(authenticated.profile().username())) return null;
        if(additionalInstance&&!LauncherInstancePolicy.mayUseSecondInstance(authenticated.profile())) return null;
        synchronized(accountSessionLock){ if(!adminActorCurrent(actor)) return null; sessions.save(authenticated.token()); offlineProfiles.save(authenticated.profile(),authenticated.token()); enforceReleaseChannel(authenticated.profile(),true); token=authenticated.token(); profile=authenticated.profile(); long committedGeneration=accountSessionGeneration.incrementAndGet(); return new AdminActor(token,profile,committedGeneration); }
    }

    /**
     * Same commit rule as authenticated; when verifiedOnline is false, enforceReleaseChannel
     * always falls back to STABLE.
     */
    private AdminActor restoreSessionIfCurrent(long expectedGeneration, String restoredToken, Profile restoredProfile, boolean verifiedOnline) throws IOException{
        synchronized(accountSessionLock){ if(accountSessionGeneration.get()!=expectedGeneration||token!=null||profile!=null) return null; sessions.save(restoredToken); offlineProfiles.save(restoredProfile,restoredToken); enforceReleaseChannel(restoredProfile,verifiedOnline); token=restoredToken; profile=restoredProfile; long committedGeneration=accountSessionGeneration.incrementAndGet(); return new AdminActor(token,profile,committedGeneration); }
    }

    /**
     * Fire-and-forget server logout for a token that will not be committed; errors are ignored and
     * blank tokens are skipped.
     */
    private void discardRemoteSession(AuthenticatedSession discarded){ if(discarded==null||discarded.token()==null||discarded.token().isBlank()) return; executor.submit(() -> {
        try{ api.logout(discarded.token()); }catch(Exception ignored){}
    }); }
    /**
     * If the desktop browser can't be launched, the error is logged and the address is shown in a
     * dialog so the user can open it by hand.
     */
    private void openApprovalDiscord(){ try{ Desktop.getDesktop().browse(URI.create("https://discord.example/invite/launcher")); }catch(Exception error){ log.error("Не удалось открыть Discord",error); JOptionPane.showMessageDialog(this,"Откройте Discord по адресу:\nhttps://discord.example/invite/launcher","Discord PIMM",JOptionPane.INFORMATION_MESSAGE); } }
    /**
     * Reads the profile field, so callers that need a consistent view call it under
     * accountSessionLock, as the snapshot methods do.
     */
    private String selectedChannel(){ ReleaseChannel selected=config.releaseChannel(); if(!selected.allowed(profile)) selected=ReleaseChannel.STABLE; return selected.serverName(); }
    /**
     * An unverified session or a channel the profile may not use resets the config to STABLE. A
     * failed save is only logged, so the in-memory config is still STABLE.
     */
    private void enforceReleaseChannel(Profile current,boolean verifiedOnline){ ReleaseChannel selected=config.releaseChannel(); if(!verifiedOnline||!selected.allowed(current)){ config.releaseChannel(ReleaseChannel.STABLE); try{ config.save(); }catch(IOException error){ log.error("Не удалось сохранить безопасный канал STABLE",error); } } }

    /**
     * The remote fetch runs outside the lock; import and channel enforcement run under it only if
     * the actor is still current. The channel rule is applied again after import so the imported
     * config must still pass it. The UI update re-checks currency on the Swing thread because
     * logout may land in between.
     */
    private void synchronizeAccountSettingsOnLogin(AdminActor actor){
        if(actor==null) return;
        settingsExecutor.submit(() -> {
            try{
                JsonObject remote=api.settings(actor.token());
                AccountSettingsSync.SyncResult result;
                synchronized(accountSessionLock){ if(!adminActorCurrent(actor)) return; result=settingsSync.importBundle(config,remote); enforceReleaseChannel(actor.profile(),true); }
                if(result.downloaded()) SwingUtilities.invokeLater(() -> { if(!adminActorCurrent(actor)) return; updateBuildState(); buildState.setText("НАСТРОЙКИ СИНХРОНИЗИРОВАНЫ"); });
            }catch(Exception error){ log.error("Автоматическое восстановление настроек аккаунта не выполнено",error); }
        });
    }

    /**
     * The actor is captured on the caller's thread, so the upload belongs to the session active
     * when the push was requested. Export happens under the lock and the network call outside it,
     * with one more currency check just before sending.
     */
    private void pushAccountSettingsAsync(){
        AdminActor actor=captureAdminActor();
        if(actor==null) return;
        settingsExecutor.submit(() -> {
            try{
                JsonObject snapshot; synchronized(accountSessionLock){ if(!adminActorCurrent(actor)) return; snapshot=settingsSync.exportBundle(config); }
                if(!adminActorCurrent(actor)) return;
                api.updateSettings(actor.token(),snapshot);
            }catch(Exception error){ log.error("Настройки аккаунта не синхронизированы",error); }
        });
    }

    /**
     * Takes the snapshot immediately on the calling thread, before queuing the upload.
     */
    private void flushAccountSettingsBeforeSessionEnd(String current){ flushAccountSettingsBeforeSessionEnd(current,captureAccountSettingsSnapshot()); }

    /**
     * Writes the config locally first, so a failed export still leaves a disk copy. Returning null
     * makes the flush skip the upload.
     */
    private JsonObject captureAccountSettingsSnapshot(){
        try{ config.save(); }
        catch(IOException error){ log.error("Локальная копия настроек не сохранена",error); }
        try{ return settingsSync.exportBundle(config); }
        catch(IOException error){ log.error("Не удалось подготовить снимок настроек аккаунта",error); return null; }
    }

    /**
     * Blocks the calling thread for up to 15 seconds while the upload waits behind earlier queued
     * settings tasks. On timeout the task is cancelled with interrupt. Checked exceptions are
     * wrapped so they arrive as ExecutionException and get logged with their cause.
     */
    private void flushAccountSettingsBeforeSessionEnd(String current,JsonObject snapshot){
        if(current==null||snapshot==null) return;
        Future<?> pending=settingsExecutor.submit(() -> {
            try{ api.updateSettings(current,snapshot); }
            catch(IOException error){ throw new UncheckedIOException(error); }
            catch(InterruptedException error){ Thread.currentThread().interrupt(); throw new IllegalStateException(error); }
        });
        try{ pending.get(15,TimeUnit.SECONDS); }
        catch(TimeoutException error){ pending.cancel(true); log.error("Сервер PIMM не успел сохранить настройки за 15 секунд",error); }
        catch(InterruptedException error){ Thread.currentThread().interrupt(); log.error("Сохранение настроек аккаунта прервано",error); }
        catch(ExecutionException error){ log.error("Настройки аккаунта не сохранены перед завершением сессии",error.getCause()); }
    }

    /**
     * Everything inside the lock happens as one step: the token and snapshot are captured, the
     * generation moves, and the fields and stores are cleared. Any actor or snapshot captured
     * earlier then fails its currency check. The blocking flush and the server logout run on the
     * executor so the caller isn't held for up to 15 seconds. The flush comes first so the token
     * is still valid while settings upload.
     */
    private void logout(){
        String current; JsonObject settingsSnapshot;
        synchronized(accountSessionLock){
            current=token;
            settingsSnapshot=captureAccountSettingsSnapshot();
            accountSessionGeneration.incrementAndGet();
            token=null;
            profile=null;
            try{sessions.clear();}catch(IOException e){log.error("Не удалось удалить локальную сессию",e);}
            try{offlineProfiles.clear();}catch(IOException e){log.error("Не удалось удалить офлайн-профиль",e);}
        }
        seenNoticeIds.clear(); updateAccountButton(); uiEvents.publish(new LauncherUiEvent.AccountChanged(false,false));
        executor.submit(() -> { flushAccountSettingsBeforeSessionEnd(current,settingsSnapshot); try{if(current!=null) api.logout(current);}catch(Exception ignored){} });
    }

    /**
     * Returns null when there is no token, a blank one or no profile, so callers can skip account
     * work.
     */
    private AdminActor captureAdminActor(){
        synchronized(accountSessionLock){
            long generation=accountSessionGeneration.get();
            String actorToken=token; Profile actorProfile=profile;
            if(actorToken==null||actorToken.isBlank()||actorProfile==null) return null;
            return new AdminActor(actorToken,actorProfile,generation);
        }
    }

    /**
     * Requires the same generation and token, plus a username that matches ignoring case, so any
     * commit, rotation or logout after capture makes the actor stale.
     */
    private boolean adminActorCurrent(AdminActor actor){ synchronized(accountSessionLock){ return actor!=null&&actor.generation()==accountSessionGeneration.get()&&Objects.equals(actor.token(),token)&&profile!=null&&actor.profile().username().equalsIgnoreCase(profile.username()); } }

    private SessionSnapshot captureSessionSnapshot(){ synchronized(accountSessionLock){ return new SessionSnapshot(token,selectedChannel(),accountSessionGeneration.get()); } }

    /**
     * A token change, generation change or change of effective channel all make the snapshot
     * stale; a null token matches only while still logged out.
     */
    private boolean sessionSnapshotCurrent(SessionSnapshot snapshot){ synchronized(accountSessionLock){ return snapshot!=null&&snapshot.generation()==accountSessionGeneration.get()&&Objects.equals(snapshot.token(),token)&&snapshot.channel().equals(selectedChannel()); } }

    /*
     * Runs the overlays and settings actions of the launcher's main window: the news feed, the world
     * map, the settings panel, settings import and export through files, and settings sync with the
     * account. Slow work such as loading news, file I/O and server calls runs on a virtual-thread
     * executor. Results come back through SwingUtilities.invokeLater, so Swing components change only
     * on the event thread. The profile, token and runtime policy are volatile and shared across
     * threads. Work tied to an account captures an AdminActor snapshot and checks it again under
     * accountSessionLock before applying results, so a result started for an older session is dropped.
     */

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

    /*
     * Builds the launcher's settings screen inside a host panel. It loads the current LauncherConfig
     * values into editable controls, groups them into four dashboard sections (game files, Java and
     * memory, animations, maintenance), and connects buttons to actions on the window. A supplier
     * reads every control into a SettingsData record when it is called, so saving, repairing, account
     * sync and export all work from the same live state. Account and file actions report back through
     * a callback that rebuilds the whole panel with a status message. The rebuild happens only while
     * the host is still on screen.
     */

    /**
     * Discards and rebuilds the entire settings panel on every call. Each rebuild re-reads config,
     * so the controls always start from the saved values and `notice` appears in the footer status
     * line.
     */
    private void populateSettings(JPanel host, String notice) {
        // Status line shown in the footer; account and file actions report into it.
        JLabel settingsStatus = label(notice, PimmTheme.SUCCESS, 12, Font.PLAIN);
        // Re-runs populateSettings with the action's message, so values restored or imported by an
        // account or file action appear in the controls. If the overlay was closed in the
        // meantime, host is no longer showing and nothing is rebuilt.
        Consumer<String> completed = message -> {
            if (host.isShowing()) populateSettings(host, message);
        };

        // Falls back to STABLE when the saved channel is not allowed for the current profile. For
        // example, if BETA is saved but the profile has no access, the path fields and combo open
        // on STABLE instead.
        ReleaseChannel settingsChannel = config.releaseChannel().allowed(profile)
            ? config.releaseChannel() : ReleaseChannel.STABLE;
        JTextField root = field(config.gameRoot(settingsChannel).toString());
        JTextField directory = field(config.gameDirectory(settingsChannel).toString());
        JTextField javaField = field(config.javaPath().toString());
        // Bounds and step sizes: memory is 1024–32768 MB in steps of 512. Width is 640–7680 and
        // height is 480–4320, both in steps of 10.
        JSpinner memory = styledSpinner(config.memoryMb(), 1024, 32768, 512);
        JSpinner width = styledSpinner(config.width(), 640, 7680, 10);
        JSpinner height = styledSpinner(config.height(), 480, 4320, 10);
        JComboBox<String> runtime = styledCombo(new JComboBox<>(new String[] {"AUTO", "MODERN", "LEGACY"}));
        runtime.setSelectedItem(config.runtimeProfile());

        // Lists only the channels available to the profile. Picking another channel overwrites
        // both path fields with that channel's configured paths, which discards any unsaved edits
        // in them.
        JComboBox<ReleaseChannel> releaseChannel = styledCombo(new JComboBox<>(ReleaseChannel.availableFor(profile)));
        releaseChannel.setSelectedItem(settingsChannel);
        releaseChannel.addActionListener(event -> {
            ReleaseChannel selected = (ReleaseChannel) releaseChannel.getSelectedItem();
            if (selected == null) return;
            root.setText(config.gameRoot(selected).toString());
            directory.setText(config.gameDirectory(selected).toString());
        });

        JComboBox<AnimationQuality> animationQuality = styledCombo(new JComboBox<>(AnimationQuality.values()));
        animationQuality.setSelectedItem(config.animationQuality());

        JComboBox<CharacterDefinition> characterChoice = styledCombo(
            new JComboBox<>(characterCatalog.characters().toArray(CharacterDefinition[]::new)));
        // Shows each definition's displayName in the list and the selected cell, instead of the
        // object's default text.
        characterChoice.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                                                                    int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof CharacterDefinition definition) setText(definition.displayName());
                return this;
            }
        });
        characterChoice.setSelectedItem(characterCatalog.resolve(config.characterId()));

        JComboBox<SpeechFrequency> speechFrequency = styledCombo(new JComboBox<>(SpeechFrequency.values()));
        speechFrequency.setSelectedItem(config.speechFrequency());

        JCheckBox reduceMotion = animationCheck("Уменьшить движение", config.reduceMotion());
        JCheckBox backgroundAnimations = animationCheck("Живой фон", config.backgroundAnimations());
        JCheckBox interfaceAnimations = animationCheck("Анимации интерфейса", config.interfaceAnimations());
        JCheckBox animatedCharacters = animationCheck("Живые персонажи", config.animatedCharacters());
        JCheckBox interactiveCharacters = animationCheck("Реакции на мышь и клики", config.interactiveCharacters());
        JCheckBox particles = animationCheck(
            "Частицы",
            config.particlesEnabled()
        );
        JCheckBox parallax = animationCheck(
            "Параллакс от мыши",
            config.parallaxEnabled()
        );
        JCheckBox rareCharacterEvents = animationCheck("Редкие события персонажей", config.rareCharacterEvents());
        JCheckBox interfaceSounds = animationCheck("Звуки интерфейса", config.interfaceSounds());
        JCheckBox ambientSounds = animationCheck("Звуки персонажей и окружения", config.ambientSounds());
        JSpinner soundVolume = styledSpinner(config.soundVolume(), 0, 100, 5);

        // The section description depends on how many channels the profile can choose from.
        JPanel storage = compactSettingsSection(
            "Файлы игры",
            releaseChannel.getItemCount() > 1
                ? "Отдельные пути для STABLE и BETA. Выберите ветку, чтобы изменить её папку."
                : "Папка основной сборки PIMM на этом компьютере."
        );
        // With a single channel, a read-only, unfocusable text field is shown in place of the
        // combo. The combo still exists and still supplies the channel to SettingsData and the
        // path buttons.
        if (releaseChannel.getItemCount() > 1) {
            addCompactRow(storage, compactSetting("Настраиваемая папка", releaseChannel));
        } else {
            JTextField currentChannel = field("STABLE — Основная сборка");
            currentChannel.setEditable(false);
            currentChannel.setFocusable(false);
            addCompactRow(storage, compactSetting("Сборка", currentChannel));
        }
        addCompactRow(storage, compactSetting("Корневая папка Minecraft", root));
        addCompactRow(storage, compactSetting("Игровая папка PIMM Forge 1.7.10", directory));
        JPanel pathActions = new JPanel(new GridLayout(1, 3, 8, 0));
        pathActions.setOpaque(false);
        compactHeight(pathActions, 32);
        JButton installLocation = darkButton("НОВАЯ ПАПКА", 140);
        JButton existingLocation = darkButton("НАЙТИ ФАЙЛЫ", 140);
        JButton openLocation = darkButton("ОТКРЫТЬ ПАПКУ", 140);
        installLocation.setToolTipText(releaseChannel.getItemCount() > 1
            ? "STABLE: PIMM\\.minecraft; BETA: PIMM Beta\\.minecraft"
            : "Выберите место для установки PIMM");
        existingLocation.setToolTipText("Можно выбрать .minecraft, папку PIMM или PIMM Forge 1.7.10");
        // The two location buttons differ only in the boolean they pass. Both use the channel
        // currently selected, which may differ from the channel the panel opened with.
        installLocation.addActionListener(event -> chooseGameLocation(
            root, directory, false, (ReleaseChannel) releaseChannel.getSelectedItem()
        ));
        existingLocation.addActionListener(event -> chooseGameLocation(
            root, directory, true, (ReleaseChannel) releaseChannel.getSelectedItem()
        ));
        openLocation.addActionListener(event -> openGameLocation(root));
        pathActions.add(installLocation);
        pathActions.add(existingLocation);
        pathActions.add(openLocation);
        storage.add(pathActions);
        // The caret is moved to 0 so the start of a long path is visible in the narrow field. The
        // tooltip mirrors the full text and is kept in sync on every document change.
        for (JTextField path : List.of(root, directory, javaField)) {
            path.setCaretPosition(0);
            path.getDocument().addDocumentListener(new DocumentListener() {
                private void changed() { path.setToolTipText(path.getText()); }
                @Override public void insertUpdate(DocumentEvent e) { changed(); }
                @Override public void removeUpdate(DocumentEvent e) { changed(); }
                @Override public void changedUpdate(DocumentEvent e) { changed(); }
            });
            path.setToolTipText(path.getText());
        }

        JPanel runtimeCard = compactSettingsSection(
            "Java и производительность",
            "AUTO автоматически подбирает безопасную Java для Forge 1.7.10."
        );
        addCompactRow(runtimeCard, compactSetting("Java", javaField));
        addCompactRow(
            runtimeCard,
            compactSetting("Runtime-профиль", runtime),
            compactSetting("Оперативная память, МБ", memory)
        );
        addCompactRow(
            runtimeCard,
            compactSetting("Ширина игры, px", width),
            compactSetting("Высота игры, px", height)
        );

        JPanel animationCard = compactSettingsSection(
            "Анимации и персонажи",
            "JavaFX-эффекты автоматически останавливаются при сворачивании окна."
        );
        addCompactRow(
            animationCard,
            compactSetting("Качество", animationQuality),
            compactSetting("Персонаж", characterChoice),
            compactSetting("Частота реплик", speechFrequency)
        );
        // Eight checkboxes fill a 4×2 grid, capped at a fixed 96 px height.
        JPanel animationOptions = new JPanel(new GridLayout(4, 2, 8, 4));
        animationOptions.setOpaque(false);
        animationOptions.add(backgroundAnimations);
        animationOptions.add(animatedCharacters);
        animationOptions.add(interfaceAnimations);
        animationOptions.add(particles);
        animationOptions.add(parallax);
        animationOptions.add(reduceMotion);
        animationOptions.add(interactiveCharacters);
        animationOptions.add(rareCharacterEvents);
        compactHeight(animationOptions, 96);
        animationCard.add(animationOptions);
        animationCard.add(Box.createVerticalStrut(8));
        JPanel soundOptions = new JPanel(new GridLayout(2, 1, 0, 3));
        soundOptions.setOpaque(false);
        // The label is shortened to fit the narrow column. The full wording moves to the tooltip.
        ambientSounds.setText("Звуки персонажей");
        ambientSounds.setToolTipText("Звуки персонажей и окружения");
        soundOptions.add(interfaceSounds);
        soundOptions.add(ambientSounds);
        addCompactRow(animationCard, soundOptions, compactSetting("Громкость звуков, %", soundVolume));

        JPanel diagnostics = compactSettingsSection("Обслуживание", "Журнал: " + log.file());
        JPanel tools = new JPanel(new GridLayout(0, 2, 8, 6));
        tools.setOpaque(false);
        JButton update = darkButton("ПРОВЕРИТЬ ОБНОВЛЕНИЯ", 210);
        JButton repair = darkButton("ВОССТАНОВИТЬ ФАЙЛЫ", 190);
        JButton rollback = darkButton("ПРЕДЫДУЩАЯ ВЕРСИЯ", 190);
        JButton compareMods = darkButton("СРАВНИТЬ МОДЫ", 165);
        JButton instances = darkButton("СБОРКИ", 105);
        // The new buttons must be stored before applySettingsRuntimePolicy runs. Otherwise the
        // policy would be applied to the buttons of the previous panel.
        settingsUpdateButton = update;
        settingsRepairButton = repair;
        settingsCompareModsButton = compareMods;
        applySettingsRuntimePolicy(runtimePolicy);
        update.addActionListener(event -> checkLauncherUpdate(true));

        // The controls are read when the supplier is called, not when it is built, so each caller
        // gets the user's latest edits. Path text is trimmed before Path.of, which throws
        // InvalidPathException for text that is not a valid path. The separate-game-window flag is
        // always false.
        Supplier<SettingsData> currentValues = () -> new SettingsData(
            Path.of(root.getText().trim()), Path.of(directory.getText().trim()), Path.of(javaField.getText().trim()),
            (Integer) memory.getValue(), (Integer) width.getValue(), (Integer) height.getValue(),
            String.valueOf(runtime.getSelectedItem()), (ReleaseChannel) releaseChannel.getSelectedItem(),
            (AnimationQuality) animationQuality.getSelectedItem(), reduceMotion.isSelected(),
            backgroundAnimations.isSelected(), interfaceAnimations.isSelected(), animatedCharacters.isSelected(),
            interactiveCharacters.isSelected(), particles.isSelected(), parallax.isSelected(), false,
            ((CharacterDefinition) characterChoice.getSelectedItem()).id(),
            (SpeechFrequency) speechFrequency.getSelectedItem(), rareCharacterEvents.isSelected(),
            interfaceSounds.isSelected(), ambientSounds.isSelected(), (Integer) soundVolume.getValue()
        );
        // Before repairing, the selected channel is checked against the current profile. The
        // profile can change after the panel was built.
        repair.addActionListener(event -> {
            ReleaseChannel selected = (ReleaseChannel) releaseChannel.getSelectedItem();
            if (selected != null && !selected.allowed(profile)) {
                JOptionPane.showMessageDialog(
                    this,
                    "Для восстановления BETA войдите в аккаунт с доступом к тестированию.",
                    "Восстановление BETA",
                    JOptionPane.INFORMATION_MESSAGE
                );
                return;
            }
            // Settings are saved first, so the repair uses the edited paths and channel. If saving
            // fails, the overlay stays open and no repair runs. The overlay is closed before
            // repairNow starts.
            if (saveSettings(currentValues.get(), false)) {
                closeOverlay(); repairNow();
            }
        });
        rollback.addActionListener(event -> rollbackLauncher());
        compareMods.addActionListener(event -> showModComparison());
        instances.addActionListener(event -> showInstances());
        tools.add(update); tools.add(repair); tools.add(rollback); tools.add(compareMods); tools.add(instances);
        JButton report = darkButton("СООБЩИТЬ ОБ ОШИБКЕ", 210);
        report.setName("SETTINGS_REPORT_BUG");
        report.addActionListener(event -> showBugReport());
        tools.add(report);
        // The update-source admin button is added only for a signed-in profile that has the
        // "updates.manage" permission.
        if (profile != null && profile.can("updates.manage")) {
            JButton source = darkButton("ИСТОЧНИК ОБНОВЛЕНИЙ", 205);
            source.addActionListener(event -> showUpdateSourceAdmin());
            tools.add(source);
        }
        // The grid has two columns, so rows = ceil(count / 2), computed as (count + 1) / 2. Each
        // row takes 38 px, minus one trailing 6 px gap. With six buttons: 3 × 38 − 6 = 108. With
        // the admin button (seven): 4 × 38 − 6 = 146.
        int toolsHeight = ((tools.getComponentCount() + 1) / 2) * 38 - 6;
        compactHeight(tools, toolsHeight);
        diagnostics.add(tools);
        diagnostics.add(Box.createVerticalStrut(8));
        JLabel copies = label(
            "КОПИИ НАСТРОЕК",
            PimmTheme.ARCANE_ACCENT, 12, Font.BOLD
        );
        copies.setAlignmentX(Component.LEFT_ALIGNMENT);
        copies.setToolTipText("Сохранение в аккаунте или перенос через файл. Пути установки остаются на этом компьютере.");
        diagnostics.add(copies);
        diagnostics.add(Box.createVerticalStrut(6));
        // The first argument is true only when there is a profile and a non-blank token. SAVE and
        // EXPORT first save the current controls and stop if that fails, so they always send what
        // is on screen. RESTORE and IMPORT skip that step because they replace settings rather
        // than send them.
        diagnostics.add(new SettingsAccountActionsPanel(
            profile != null && token != null && !token.isBlank(),
            (action, button) -> {
                if ((action == SettingsAccountActionsPanel.Action.SAVE
                    || action == SettingsAccountActionsPanel.Action.EXPORT) && !saveSettings(currentValues.get(), false)) {
                    return;
                }
                switch (action) {
                    case SAVE -> synchronizeSettings(button, false, settingsStatus, completed);
                    case RESTORE -> synchronizeSettings(button, true, settingsStatus, completed);
                    case IMPORT -> importSettingsFile(button, settingsStatus, completed);
                    case EXPORT -> exportSettingsFile(button, settingsStatus, completed);
                }
            }
        ));

        // Section order here sets the order in which the dashboard presents them.
        SettingsDashboardPanel dashboard = new SettingsDashboardPanel(List.of(
            new SettingsDashboardPanel.Section("ФАЙЛЫ ИГРЫ", storage),
            new SettingsDashboardPanel.Section("JAVA И ПАМЯТЬ", runtimeCard),
            new SettingsDashboardPanel.Section("АНИМАЦИИ", animationCard),
            new SettingsDashboardPanel.Section("ОБСЛУЖИВАНИЕ", diagnostics)
        ));

        JButton save = goldButton("ПРИМЕНИТЬ НАСТРОЙКИ", 235);
        // Apply passes true to saveSettings, while repair and account actions pass false. Cancel
        // only closes the overlay, so unsaved edits are lost.
        save.addActionListener(event -> saveSettings(currentValues.get(), true));
        JButton cancel = darkButton("ОТМЕНИТЬ ИЗМЕНЕНИЯ", 220);
        cancel.addActionListener(event -> closeOverlay());
        JPanel footer = new SettingsFooterPanel(settingsStatus, cancel, save);
        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        shell.add(dashboard, BorderLayout.CENTER);
        shell.add(footer, BorderLayout.SOUTH);
        // The host's children are replaced while the window is live, so revalidate and repaint are
        // needed for the new layout to appear.
        host.removeAll(); host.add(shell, BorderLayout.CENTER);
        host.revalidate(); host.repaint();
    }

    /**
     * A flat snapshot of every setting control. Many components share a type (fifteen booleans,
     * three ints), so the compiler cannot catch a mismatch. The supplier's arguments must stay in
     * exactly this order, or two settings would silently swap.
     */
    private record SettingsData(Path gameRoot, Path gameDirectory, Path javaPath, int memory, int width, int height,
                                String runtimeProfile, ReleaseChannel releaseChannel,
                                AnimationQuality animationQuality, boolean reduceMotion, boolean backgroundAnimations,
                                boolean interfaceAnimations, boolean animatedCharacters, boolean interactiveCharacters,
                                boolean particlesEnabled, boolean parallaxEnabled, boolean separateGameWindow,
                                String characterId, SpeechFrequency speechFrequency, boolean rareCharacterEvents,
                                boolean interfaceSounds, boolean ambientSounds, int soundVolume) {}

    /*
     * Part of the launcher's main window: small builders for compact settings cards and rows, the
     * launcher rollback flow, an administrator overlay for choosing the update source, and an overlay
     * that compares client mods against a signed manifest. Network and disk work runs on a
     * virtual-thread executor, while Swing components are read and changed only on the event thread.
     * Each background task captures session state first, in an AdminActor or a SessionSnapshot. It
     * checks that state again before and after slow steps, and also checks that its overlay host is
     * still showing, so stale results are dropped.
     */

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

    /*
     * Builds several views of the launcher's Swing main window and the actions behind them. These are
     * a comparison of the local mod set against the server's, a list of isolated game instances with
     * select, rename, remove and create actions, and choosing or opening the game folder. It also
     * writes a settings snapshot into the shared LauncherConfig. Every action reads or writes the same
     * config object, checks channel access against the current profile, and reports failures through
     * error(...) instead of throwing. After a successful change, views that sit in an overlay rebuild
     * themselves by calling showInstances again, so what is shown always comes from a fresh load.
     */

    /**
     * Lays out a summary header, three columns of file names (added, changed, removed) and an
     * apply button that hands off to repairNow.
     */
    private JPanel modComparisonPanel(FileRepairService.Comparison comparison) {
        JPanel panel = new JPanel(new BorderLayout(0, 14));
        panel.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        PimmSurface summary = new PimmSurface(PimmSurface.Level.ELEVATED, PimmTheme.ENERGY_ACCENT);
        summary.setLayout(new BorderLayout(0, 5));
        summary.setBorder(BorderFactory.createEmptyBorder(15, 18, 15, 18));
        // Only the three lists count as differences, while unchanged is just a number; for example
        // 2 added, 1 changed and 3 removed give "НАЙДЕНЫ ИЗМЕНЕНИЯ: 6".
        int changed = comparison.added().size()
                + comparison.changed().size()
                + comparison.removed().size();
        summary.add(label(
                changed == 0
                        ? "СБОРКА СОВПАДАЕТ С СЕРВЕРОМ"
                        : "НАЙДЕНЫ ИЗМЕНЕНИЯ: " + changed,
                Color.WHITE,
                18,
                Font.BOLD
        ), BorderLayout.NORTH);
        summary.add(label(
                "Без изменений: " + comparison.unchanged()
                        + "  •  Новые: " + comparison.added().size()
                        + "  •  Изменённые: " + comparison.changed().size()
                        + "  •  Удалённые сервером: " + comparison.removed().size(),
                GREEN,
                12,
                Font.BOLD
        ), BorderLayout.CENTER);
        panel.add(summary, BorderLayout.NORTH);

        // A one-row GridLayout gives the three cards equal widths with a 10-pixel gap.
        JPanel columns = new JPanel(new GridLayout(1, 3, 10, 0));
        columns.setOpaque(false);
        columns.add(modDiffCard("ДОБАВЯТСЯ", comparison.added(), new Color(46, 139, 101)));
        columns.add(modDiffCard("ОБНОВЯТСЯ", comparison.changed(), new Color(176, 112, 36)));
        columns.add(modDiffCard("УДАЛЯТСЯ", comparison.removed(), new Color(183, 62, 72)));
        panel.add(columns, BorderLayout.CENTER);

        JButton repair = goldButton("ПРИМЕНИТЬ ИЗМЕНЕНИЯ", 220);
        // Nothing to apply when all three lists are empty, so the button stays disabled.
        repair.setEnabled(changed > 0);
        repair.addActionListener(event -> {
            // The overlay is closed before repairNow starts; repairNow takes no arguments, so it
            // does not receive this comparison.
            closeOverlay();
            repairNow();
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(false);
        footer.add(repair);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The title carries the list size, and names are joined one per line into a scrollable text
     * area; an empty list shows a placeholder text instead of a blank area.
     */
    private static JPanel modDiffCard(String title, List<String> files, Color color) {
        PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, color);
        card.setLayout(new BorderLayout(0, 8));
        card.setBorder(BorderFactory.createEmptyBorder(13, 13, 13, 13));
        card.add(label(title + "  " + files.size(), color, 13, Font.BOLD), BorderLayout.NORTH);
        JTextArea names = area(
                files.isEmpty() ? "Нет изменений" : String.join("\n", files),
                PimmTheme.TEXT_SECONDARY,
                11
        );
        JScrollPane scroll = new JScrollPane(names);
        scroll.setBorder(BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE));
        card.add(scroll, BorderLayout.CENTER);
        return card;
    }

    /**
     * Applies a settings snapshot to the config, persists it and refreshes the dependent UI. It
     * returns true on success; any exception is reported through error(...) and yields false.
     */
    private boolean saveSettings(SettingsData data, boolean closeAfterSave) {
        try {
            // A missing channel is treated as STABLE rather than failing.
            ReleaseChannel selected = data.releaseChannel == null
                    ? ReleaseChannel.STABLE
                    : data.releaseChannel;
            // The access check runs before anything is created or written, so a forbidden channel
            // leaves the config exactly as it was.
            if (!selected.allowed(profile)) {
                throw new IOException("Настройки BETA недоступны этому аккаунту. Откройте "
                        + "настройки заново и выберите STABLE.");
            }
            // Must be compared before releaseChannel is overwritten below; afterwards the two
            // values would always be equal.
            boolean channelChanged = config.releaseChannel() != selected;
            // The game directory is created first, so a path that cannot be created aborts the
            // save before any location is recorded.
            Files.createDirectories(data.gameDirectory);
            // The location is stored together with its channel, keeping roots and directories tied
            // to the channel they belong to.
            config.gameLocation(selected, data.gameRoot, data.gameDirectory);
            config.releaseChannel(selected);
            if (channelChanged) {
                runtimePolicy = LauncherRuntimePolicy.defaults(selected);
            }
            config.javaPath(data.javaPath);
            config.memoryMb(data.memory);
            config.width(data.width);
            config.height(data.height);
            config.runtimeProfile(data.runtimeProfile);
            config.animationQuality(data.animationQuality);
            config.reduceMotion(data.reduceMotion);
            config.backgroundAnimations(data.backgroundAnimations);
            config.interfaceAnimations(data.interfaceAnimations);
            config.animatedCharacters(data.animatedCharacters);
            config.interactiveCharacters(data.interactiveCharacters);
            config.particlesEnabled(data.particlesEnabled);
            config.parallaxEnabled(data.parallaxEnabled);
            // The window flag is written as false regardless of data.separateGameWindow.
            config.separateGameWindow(false);
            config.characterId(data.characterId);
            config.speechFrequency(data.speechFrequency);
            config.rareCharacterEvents(data.rareCharacterEvents);
            config.interfaceSounds(data.interfaceSounds);
            config.ambientSounds(data.ambientSounds);
            config.soundVolume(data.soundVolume);
            // Persisted before the instance manager and the refresh calls below run, so they work
            // from the saved state.
            config.save();
            new InstanceManager(config.home()).ensureDefault(config);
            applyAnimationPreferences();
            loadHomeSkin();
            updateBuildState();
            // Release selector, runtime policy and news preview depend on the channel, so they are
            // refreshed only when it changed.
            if (channelChanged) {
                refreshReleaseSelector();
                refreshRuntimePolicy();
                refreshHomeNewsPreview();
            }
            pushAccountSettingsAsync();
            if (closeAfterSave) {
                closeOverlay();
            }
            // Written after all the refresh calls, so the confirmation is the last text this
            // method puts on the label.
            buildState.setText("СОХРАНЕНО  •  " + data.width + "×" + data.height);
            return true;
        } catch (Exception e) {
            error("Не удалось сохранить настройки", e);
            return false;
        }
    }

    /**
     * The typed path is trimmed, made absolute and normalized, then created if missing, so even a
     * fresh location can be opened.
     */
    private void openGameLocation(JTextField gameRoot) {
        try {
            Path directory = Path.of(gameRoot.getText().trim()).toAbsolutePath().normalize();
            Files.createDirectories(directory);
            // Desktop.getDesktop throws when desktop integration is unsupported, so support for
            // OPEN is checked first and turned into a readable IOException.
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new IOException("Открытие папок не поддерживается системой");
            }
            Desktop.getDesktop().open(directory.toFile());
        } catch (Exception e) {
            error("Не удалось открыть папку игры", e);
        }
    }

    /**
     * A null channel falls back to STABLE; the result is "СБОРКА " plus the channel's display
     * name, followed by the fixed loader label.
     */
    static String gameBuildDetail(ReleaseChannel channel) {
        ReleaseChannel selected = channel == null ? ReleaseChannel.STABLE : channel;
        return "СБОРКА " + selected.displayName() + "  •  FORGE 1.7.10";
    }

    private void chooseGameLocation(
            JTextField gameRoot,
            JTextField gameDirectory,
            boolean existing,
            ReleaseChannel releaseChannel
    ) {
        Path current;
        // Text that cannot be parsed as a path makes the chooser start from the configured game
        // root instead.
        try {
            current = Path.of(gameRoot.getText().trim());
        } catch (RuntimeException ignored) {
            current = config.gameRoot();
        }
        JFileChooser chooser = new JFileChooser(current.toFile());
        chooser.setDialogTitle(existing
                ? "Укажите папку с файлами PIMM"
                : "Выберите место установки PIMM");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText(existing ? "ВЫБРАТЬ ПАПКУ" : "УСТАНОВИТЬ СЮДА");
        int result = chooser.showOpenDialog(this);
        // Cancelling or closing the dialog leaves both fields untouched.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The resolver turns the chosen folder into a root and a game directory, differently for
        // an existing install and a new one. Only the form fields change here; nothing is saved
        // until saveSettings runs.
        GameLocationResolver.Location location = existing
                ? GameLocationResolver.existingInstallation(
                        chooser.getSelectedFile().toPath(),
                        releaseChannel)
                : GameLocationResolver.newInstallation(
                        chooser.getSelectedFile().toPath(),
                        releaseChannel);
        gameRoot.setText(location.gameRoot().toString());
        gameDirectory.setText(location.gameDirectory().toString());
    }

    /**
     * Rebuilds the whole instance overlay from manager.load() on every call. Each action that
     * changes instances calls this again to redraw with fresh data.
     */
    private void showInstances() {
        InstanceManager manager = new InstanceManager(config.home());
        try {
            VerticalScrollPanel cards = new VerticalScrollPanel();
            cards.setBackground(PimmTheme.BACKGROUND_SECONDARY);
            cards.setBorder(BorderFactory.createEmptyBorder(10, 12, 14, 12));
            cards.setLayout(new BoxLayout(cards, BoxLayout.Y_AXIS));
            JTextArea intro = area(
                    "Каждая сборка хранится отдельно. Удаление из списка никогда не удаляет миры и игровые файлы.",
                    new Color(77, 91, 114),
                    13
            );
            // A vertical BoxLayout stretches children up to their maximum size, so the intro is
            // capped at 48 pixels high.
            intro.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
            intro.setAlignmentX(Component.LEFT_ALIGNMENT);
            cards.add(intro);
            cards.add(Box.createVerticalStrut(10));
            for (MinecraftInstance instance : manager.load()) {
                cards.add(instanceCard(manager, instance));
                cards.add(Box.createVerticalStrut(10));
            }
            cards.add(newInstanceCard(manager));
            // The overlay is shown at 930×590 with the scroll pane as content; any load failure
            // ends in the catch below instead.
            showOverlay(
                    "Сборки PIMM",
                    styledScroll(cards, PimmTheme.BACKGROUND_SECONDARY),
                    930,
                    590,
                    null
            );
        } catch (Exception e) {
            error("Не удалось открыть список сборок", e);
        }
    }

    private JPanel instanceCard(InstanceManager manager, MinecraftInstance instance) {
        // An instance is active when its game directory equals the configured one; Path.equals
        // compares the paths as written, without resolving them.
        boolean active = config.gameDirectory().equals(instance.gameDirectory());
        PimmSurface card = new PimmSurface(
                active ? PimmSurface.Level.ELEVATED : PimmSurface.Level.PRIMARY,
                active ? PimmTheme.SUCCESS : PimmTheme.BORDER_SUBTLE
        );
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(BorderFactory.createEmptyBorder(13, 15, 13, 15));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height keeps the BoxLayout from stretching cards vertically, while the
        // unlimited width lets them fill the row.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(label(instance.name() + (active ? "  •  ИСПОЛЬЗУЕТСЯ" : ""),
                active ? PimmTheme.SUCCESS : INK,
                15,
                Font.BOLD));
        text.add(Box.createVerticalStrut(4));
        text.add(label(instance.id() + "  •  " + instance.versionId(),
                PimmTheme.TEXT_SECONDARY,
                11,
                Font.BOLD));
        text.add(Box.createVerticalStrut(3));
        text.add(label(instance.gameDirectory().toString(),
                PimmTheme.TEXT_MUTED,
                10,
                Font.PLAIN));
        card.add(text, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        JButton select = darkButton(active ? "ВЫБРАНО" : "ИСПОЛЬЗОВАТЬ", 125);
        // The card that is already active cannot be selected again.
        select.setEnabled(!active);
        select.addActionListener(event -> {
            try {
                // The instance's stored channel string is parsed and checked against the profile
                // before any config change.
                ReleaseChannel channel = ReleaseChannel.parse(instance.channel());
                if (!channel.allowed(profile)) {
                    throw new IOException("Нет доступа к каналу этой сборки");
                }
                // Location and channel are saved together, then the list is rebuilt so the active
                // highlight moves to this card.
                config.gameLocation(channel, instance.gameRoot(), instance.gameDirectory());
                config.releaseChannel(channel);
                config.save();
                updateBuildState();
                showInstances();
            } catch (IOException e) {
                error("Не удалось выбрать сборку", e);
            }
        });
        JButton rename = darkButton("ПЕРЕИМЕНОВАТЬ", 145);
        rename.addActionListener(event -> showRenameInstance(manager, instance));
        buttons.add(select);
        buttons.add(rename);
        // Lowercasing with Locale.ROOT makes the check locale-independent, so an id such as
        // "PIMM-Beta" is also guarded and gets no remove button.
        boolean guarded = Set.of("pimm", "pimm-stable", "pimm-beta")
                .contains(instance.id().toLowerCase(Locale.ROOT));
        if (!guarded) {
            JButton forget = darkButton("УБРАТЬ", 100);
            forget.addActionListener(event -> {
                // Two clicks are needed: the first marks the button through a client property and
                // relabels it, and the second removes the instance. The mark lives on this button,
                // so rebuilding the list resets it.
                if (!Boolean.TRUE.equals(forget.getClientProperty("confirmed"))) {
                    forget.putClientProperty("confirmed", true);
                    forget.setText("ПОДТВЕРДИТЬ");
                    return;
                }
                try {
                    // Only the instance id is passed on; the list is then rebuilt so the removed
                    // card disappears.
                    manager.forget(instance.id());
                    showInstances();
                } catch (IOException e) {
                    error("Не удалось убрать сборку", e);
                }
            });
            buttons.add(forget);
        }
        card.add(buttons, BorderLayout.EAST);
        return card;
    }

    private JPanel newInstanceCard(InstanceManager manager) {
        PimmSurface card = new PimmSurface(
                PimmSurface.Level.PRIMARY,
                PimmTheme.ARCANE_ACCENT
        );
        card.setLayout(new BorderLayout(10, 10));
        card.setBorder(BorderFactory.createEmptyBorder(14, 15, 14, 15));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 165));
        card.add(label("НОВАЯ ИЗОЛИРОВАННАЯ СБОРКА",
                PimmTheme.ARCANE_ACCENT,
                14,
                Font.BOLD), BorderLayout.NORTH);
        // The hint texts are client properties, shown only by a look-and-feel that reads them.
        JTextField id = field("");
        id.putClientProperty("JTextField.placeholderText", "ID: например, pimm-test");
        JTextField name = field("");
        name.putClientProperty("JTextField.placeholderText", "Название сборки");
        JPanel inputs = new JPanel(new GridLayout(1, 2, 8, 0));
        inputs.setOpaque(false);
        inputs.add(compactLabeledField("ID СБОРКИ", id));
        inputs.add(compactLabeledField("НАЗВАНИЕ", name));
        card.add(inputs, BorderLayout.CENTER);
        JButton create = goldButton("СОЗДАТЬ", 130);
        create.addActionListener(event -> {
            try {
                // The trimmed id becomes a folder name under the game root, e.g. "pimm-test" gives
                // <root>/pimm-instances/pimm-test. Any exception thrown by create is reported
                // through error(...).
                String instanceId = id.getText().trim();
                Path root = config.gameRoot();
                Path game = root.resolve("pimm-instances").resolve(instanceId);
                manager.create(new MinecraftInstance(
                        instanceId,
                        name.getText().trim(),
                        root,
                        game,
                        "PIMM Forge 1.7.10",
                        selectedChannel()));
                showInstances();
            } catch (Exception e) {
                error("Не удалось создать сборку", e);
            }
        });
        JPanel action = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        action.setOpaque(false);
        action.add(create);
        card.add(action, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Puts a small muted caption above the given field, with a 4-pixel gap, on a transparent
     * panel.
     */
    private static JPanel compactLabeledField(String title, JComponent field) {
        JPanel panel = transparent(new BorderLayout(0, 4));
        panel.add(label(title, PimmTheme.TEXT_MUTED, 9, Font.BOLD), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        return panel;
    }

    /*
     * Drives the main launcher window's rename, repair and play actions. Each long action is checked
     * against the runtime policy and the signed-in account, which is captured once as an AdminActor.
     * The work is then handed to a virtual-thread task that calls adminActorCurrent again before each
     * costly step. Worker tasks report progress through dialog or panel callbacks and the UI event
     * bus, and send every Swing update back with SwingUtilities.invokeLater. The play button is
     * disabled when a launch begins, and refreshPlayButtonState restores it however the launch task
     * ends.
     */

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
                // checks are repeated before asking for a session proof. Like the cancel path
                // below, this restores the button and the content.
                if (panel.userExited() || !adminActorCurrent(actor)) {
                    SwingUtilities.invokeLater(() -> {
                        refreshPlayButtonState();
                        restoreLauncherContent();
                    });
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

    /*
     * Part of the launcher's main frame. It watches status files that an update or a layout migration
     * leaves in the launcher home, and it shows errors and news cards in a modal overlay installed as
     * the glass pane. It also builds the styled settings, scroll and spinner widgets. Background
     * polling runs on a virtual-thread executor, and every visible change goes back to the Swing event
     * thread through invokeLater. showOverlay and closeOverlay share activeOverlay: while an overlay
     * is open the home animation is paused, and closing it resumes the animation or refocuses the
     * launch panel.
     */

    /**
     * Returns at once when no status file exists, so a normal start polls nothing. Otherwise it
     * reads the file at most 35 times, 500 ms apart (about 17.5 seconds). If no final state
     * appears in that time, the file is left in place.
     */
    private void watchCompletedUpdate() {
        final Path status = config.home().resolve("launcher-update-status.txt");
        if (!Files.isRegularFile(status)) return;
        // Poll the status file left by the updater until it reports a final state.
        executor.submit(() -> {
            for (int i = 0; i < 35; i++) {
                try {
                    String value = Files.readString(status, StandardCharsets.UTF_8)
                            .replace("\uFEFF", "").trim();
                    if (value.equalsIgnoreCase("installed")) {
                        // Deleting before the dialog is queued means a later start will not report
                        // the same result again.
                        Files.deleteIfExists(status);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                "PIMM успешно обновлён. Все файлы установлены и настроены.",
                                "Обновление завершено", JOptionPane.INFORMATION_MESSAGE));
                        return;
                    }
                    if (value.startsWith("rolled-back:")) {
                        Files.deleteIfExists(status);
                        // The text after the prefix becomes the exception message that error
                        // shows; "rolled-back: disk full" yields "disk full".
                        IOException failure = new IOException(value.substring("rolled-back:".length()).trim());
                        SwingUtilities.invokeLater(() -> error(
                                "Обновление отменено, восстановлена предыдущая версия", failure));
                        return;
                    }
                    if (value.equalsIgnoreCase("rollback-installed")) {
                        Files.deleteIfExists(status);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                "Предыдущая версия PIMM восстановлена. Текущая версия сохранена как резервная копия.",
                                "Откат завершён", JOptionPane.INFORMATION_MESSAGE));
                        return;
                    }
                    if (value.startsWith("rollback-failed:")) {
                        Files.deleteIfExists(status);
                        IOException failure = new IOException(value.substring("rollback-failed:".length()).trim());
                        SwingUtilities.invokeLater(() -> error(
                                "Откат не выполнен, текущая версия восстановлена", failure));
                        return;
                    }
                    // Any other content, including an empty file, is treated as not finished yet
                    // and re-read after the pause.
                    Thread.sleep(500);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and ends the watch without touching the file.
                    Thread.currentThread().interrupt();
                    return;
                } catch (IOException exception) {
                    // A read failure ends the watch immediately, with no retry, and keeps the
                    // status file.
                    log.error("Не удалось прочитать состояние обновления", exception);
                    return;
                }
            }
        });
    }

    /**
     * Same polling scheme as the update watch, but on its own status file. "completed", with or
     * without a ":" suffix, produces a dialog; a failure produces only a log entry.
     */
    private void watchCompletedLayoutMigration() {
        final Path status = config.home().resolve("launcher-layout-migration-status.txt");
        if (!Files.isRegularFile(status)) return;
        executor.submit(() -> {
            for (int i = 0; i < 35; i++) {
                try {
                    String value = Files.readString(status, StandardCharsets.UTF_8)
                            .replace("\uFEFF", "").trim();
                    if (value.equalsIgnoreCase("completed")
                            || value.startsWith("completed:")) {
                        Files.deleteIfExists(status);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                "Однократная оптимизация завершена. Файлы лаунчера собраны в единой папке.\n"
                                        + "Minecraft, сохранения и пользовательские настройки не изменялись.",
                                "PIMM оптимизирован", JOptionPane.INFORMATION_MESSAGE));
                        return;
                    }
                    if (value.startsWith("failed:")) {
                        Files.deleteIfExists(status);
                        // Written to the updater log channel rather than shown, and the file is
                        // removed, so the user never sees a failed migration dialog.
                        log.channel("updater", "Однократная оптимизация будет повторена: " + value);
                        return;
                    }
                    Thread.sleep(500);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (IOException exception) {
                    log.error("Не удалось прочитать состояние оптимизации PIMM", exception);
                    return;
                }
            }
        });
    }

    /**
     * Callable from any thread: off the event thread it re-posts itself, so the panel is always
     * built on the event thread.
     */
    private void error(String heading, Throwable error) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> error(heading, error));
            return;
        }
        // An exception with no message shows its simple class name; a bare new IOException() shows
        // "IOException".
        final String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        final JPanel content = new JPanel();
        content.setBackground(PimmTheme.SURFACE_PRIMARY);
        content.setBorder(BorderFactory.createEmptyBorder(18, 18, 12, 18));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        JLabel title = label(heading, new Color(190, 59, 68), 19, Font.BOLD);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(title);
        content.add(Box.createVerticalStrut(12));
        JTextArea details = area(message, new Color(48, 60, 81), 14);
        details.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the details area at 90 px high so a long message cannot push the log path and
        // buttons out of the overlay.
        details.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        content.add(details);
        content.add(Box.createVerticalStrut(12));
        JLabel path = label("Журнал: " + log.file(), new Color(92, 101, 119), 11, Font.PLAIN);
        path.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(path);
        content.add(Box.createVerticalStrut(16));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actions.setOpaque(false);
        JButton open = darkButton("ОТКРЫТЬ ЖУРНАЛ", 170);
        open.addActionListener(event -> {
            // A failure to open the log is only logged; the overlay stays open.
            try { Desktop.getDesktop().open(log.file().toFile()); }
            catch (Exception exception) { log.error("Не удалось открыть журнал", exception); }
        });
        JButton close = goldButton("ПОНЯТНО", 120);
        close.addActionListener(event -> closeOverlay());
        actions.add(open);
        actions.add(close);
        content.add(actions);
        // The 690x330 request is a floor that showOverlay may raise toward 88% of the frame or cut
        // to the space available.
        showOverlay("Сообщение PIMM", content, 690, 330, null);
    }

    /**
     * Clears the feed before adding, so repeated refreshes replace the cards instead of stacking
     * them. Order: the cached-feed banner, then the latest entry, then each history entry after a
     * 12 px gap.
     */
    private void renderNews(JPanel feed, NewsFeedService.Result source) {
        feed.removeAll();
        if (source.fromCache()) {
            JLabel cached = label("СОХРАНЁННАЯ ЛЕНТА • обновлена " + newsTimestamp(source.fetchedAt()),
                    PimmTheme.WARNING, 11, Font.BOLD);
            cached.setToolTipText("Связь с PIMM временно недоступна; автоматические попытки продолжаются");
            feed.add(cached);
            feed.add(Box.createVerticalStrut(12));
        }

        JsonObject news = source.news();
        JsonObject latest = news == null ? null : news.getAsJsonObject("latest");
        if (latest != null) {
            feed.add(newsCard(latest, "ПОСЛЕДНЕЕ ОБНОВЛЕНИЕ"));
        }
        JsonArray history = news == null ? null : news.getAsJsonArray("history");
        if (history != null) {
            for (JsonElement item : history) {
                feed.add(Box.createVerticalStrut(12));
                feed.add(newsCard(item.getAsJsonObject(), "ИСТОРИЯ ОБНОВЛЕНИЙ"));
            }
        }
        // The count includes the cache banner and its strut, so the placeholder appears only for a
        // fresh result with no cards.
        if (feed.getComponentCount() == 0) {
            feed.add(label("Новостей пока нет.", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD));
        }
        // Children were swapped after the panel may already have been laid out, so layout and
        // painting must be redone.
        feed.revalidate();
        feed.repaint();
    }

    /**
     * A missing version or title falls back to default text, and the date line is added only when
     * present. The change list becomes one bulleted line per entry.
     */
    private static JPanel newsCard(JsonObject news, String kicker) {
        PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ENERGY_ACCENT);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        card.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.add(label(kicker, PimmTheme.ARCANE_ACCENT, 11, Font.BOLD));
        card.add(Box.createVerticalStrut(8));
        String version = news.has("version") ? news.get("version").getAsString() : "PIMM";
        String title = news.has("title") ? news.get("title").getAsString() : "Обновление";
        JLabel heading = label(version + " — " + title, PimmTheme.TEXT_PRIMARY, 18, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(heading);
        card.add(Box.createVerticalStrut(8));
        if (news.has("date")) {
            card.add(label(news.get("date").getAsString(), PimmTheme.TEXT_MUTED, 12, Font.PLAIN));
        }
        card.add(Box.createVerticalStrut(8));
        StringBuilder changes = new StringBuilder();
        JsonArray array = news.getAsJsonArray("changes");
        if (array != null) {
            for (JsonElement change : array) {
                changes.append("•  ").append(change.getAsString()).append('\n');
            }
        }
        JTextArea text = area(changes.toString().trim(), PimmTheme.TEXT_SECONDARY, 13);
        // Rows equal the number of changes plus one, never fewer than two. For example, three
        // changes give 4 rows and a height cap of max(58, 4*24) = 96 px.
        text.setRows(Math.max(2, array == null ? 2 : array.size() + 1));
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(58, text.getRows() * 24)));
        card.add(text);
        return card;
    }

    /**
     * Any open overlay is closed first, so at most one exists at a time.
     */
    private void showOverlay(String title, Component body, int width, int height, Runnable onClose) {
        closeOverlay();
        Insets frameInsets = getInsets();
        // Before the first layout the content pane reports zero size, so the frame size minus its
        // insets is used instead.
        int contentWidth = getContentPane().getWidth() > 0
                ? getContentPane().getWidth() : getWidth() - frameInsets.left - frameInsets.right;
        int contentHeight = getContentPane().getHeight() > 0
                ? getContentPane().getHeight() : getHeight() - frameInsets.top - frameInsets.bottom;
        int availableWidth = Math.max(1, contentWidth - 64);
        int availableHeight = Math.max(1, contentHeight - 64);
        int responsiveWidth = (int) Math.round(getWidth() * 0.88D);
        int responsiveHeight = (int) Math.round(getHeight() * 0.88D);
        // For a 1000x700 frame with a 984x661 content pane and a 690x330 request: the responsive
        // size is 880x616 and the available size is 920x597. The result is
        // min(max(690,880),920)=880 wide and min(max(330,616),597)=597 high.
        int safeWidth = Math.min(Math.max(width, responsiveWidth), availableWidth);
        int safeHeight = Math.min(Math.max(height, responsiveHeight), availableHeight);
        // Animation runs only when interface animations are on, reduced motion is off and quality
        // is not OFF.
        boolean animate = config.interfaceAnimations() && !config.reduceMotion()
                && config.animationQuality() != AnimationQuality.OFF;
        activeOverlay = new PimmOverlay(title, body, safeWidth, safeHeight, this::closeOverlay, onClose, animate);
        launcherCopy.apply(activeOverlay);
        setGlassPane(activeOverlay);
        // The root pane is validated before showing so the new glass pane is laid out at frame
        // size. Scroll positions are reset only after the overlay's own layout, when scroll
        // extents are known.
        getRootPane().validate();
        activeOverlay.setVisible(true);
        activeOverlay.validate();
        resetScrollPositions(activeOverlay);
        activeOverlay.requestFocusInWindow();
        // The overlay covers the home screen, so its animation is paused until closeOverlay
        // decides otherwise.
        setHomeAnimationActivity(false);
    }

    private void closeOverlay() {
        // No-op when nothing is open. The field is cleared before close(), so a call back into
        // closeOverlay during close() finds null and returns.
        if (activeOverlay == null) return;
        PimmOverlay closing = activeOverlay;
        activeOverlay = null;
        closing.close();
        closing.setVisible(false);
        // The old overlay is not kept as the glass pane; an invisible, non-opaque panel takes its
        // place.
        JPanel inactiveGlass = new JPanel();
        inactiveGlass.setOpaque(false);
        inactiveGlass.setVisible(false);
        setGlassPane(inactiveGlass);
        // The home animation resumes only when no launch panel is active and the window is shown
        // and not minimized.
        if (activeLaunchPanel == null && isVisible()
                && (getExtendedState() & Frame.ICONIFIED) == 0) {
            setHomeAnimationActivity(true);
        }
        if (activeLaunchPanel != null) activeLaunchPanel.focusMinecraft();
    }

    /**
     * Recurses through the whole tree and resets every nested scroll pane: both bars go to their
     * minimum and the viewport goes to its origin.
     */
    private static void resetScrollPositions(Component component) {
        if (component instanceof JScrollPane scroll) {
            scroll.getVerticalScrollBar()
                    .setValue(scroll.getVerticalScrollBar().getMinimum());
            scroll.getHorizontalScrollBar()
                    .setValue(scroll.getHorizontalScrollBar().getMinimum());
            scroll.getViewport().setViewPosition(new Point(0, 0));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                resetScrollPositions(child);
            }
        }
    }

    /**
     * Uses the default field height of 40 px.
     */
    private static void addSetting(JPanel form, String title, Component field) {
        addSetting(form, title, field, 40);
    }

    private static void addSetting(JPanel form, String title,
                                   Component field, int fieldHeight) {
        JLabel heading = label(title, PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(heading);

        // Height is never below 38 px, so a requested 30 becomes 38. Width is at least 100 px and
        // unbounded above, so BoxLayout stretches the field across the form at a fixed height.
        int safeHeight = Math.max(38, fieldHeight);
        field.setMinimumSize(new Dimension(100, safeHeight));
        field.setPreferredSize(new Dimension(
                Math.max(100, field.getPreferredSize().width), safeHeight));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, safeHeight));
        // setAlignmentX exists only on JComponent, so plain AWT components keep their own
        // alignment.
        if (field instanceof JComponent component) {
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        form.add(field);
        form.add(Box.createVerticalStrut(8));
    }

    /**
     * Returns a card holding only a heading and a hint; callers add their fields below it, for
     * example with addSetting.
     */
    private static JPanel settingsSection(String title, String description) {
        PimmSurface card = new PimmSurface(
                PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT)
                .glass(0.08F);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 12, 18));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel heading = label(title, PimmTheme.TEXT_PRIMARY, 17, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(heading);
        card.add(Box.createVerticalStrut(3));

        JTextArea hint = area(description, PimmTheme.TEXT_MUTED, 12);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the hint at 36 px so a long description cannot grow the card header.
        hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        card.add(hint);
        card.add(Box.createVerticalStrut(12));
        return card;
    }

    /**
     * Falls back when the object is null, the key is missing or the value is JSON null.
     */
    private static String objectText(JsonObject object, String name, String fallback) {
        return object != null && object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : fallback;
    }

    private static JScrollPane styledScroll(Component content, Color background) {
        JScrollPane scroll = new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(background);
        scroll.getViewport().setOpaque(true);
        // Simple scroll mode repaints the whole viewport on each scroll instead of copying pixels.
        // The bar scrolls 20 px per step and is 10 px thick.
        scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        return scroll;
    }

    /**
     * SpinnerNumberModel rejects a value outside min..max with IllegalArgumentException, so
     * callers must pass a value already in range.
     */
    private static JSpinner styledSpinner(int value, int min, int max, int step) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        spinner.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        spinner.setBorder(PimmTheme.fieldBorder());
        return spinner;
    }

    /*
     * Builds the launcher's main window: small factories for dark-themed Swing components, native file
     * pickers, and an account panel that logs in or registers a user. The shared state is the volatile
     * `profile` and `token`, which are null while signed out. The virtual-thread executor runs network
     * and texture work and posts results back to the Swing event thread with `invokeLater`. Login
     * takes a generation snapshot under `accountSessionLock` before the request and hands it to
     * `authenticated` afterwards. Every file picker blocks until the dialog closes. A picker returns a
     * normalized absolute path, or null or an empty list when the user cancels.
     */

    /**
     * Restyles the given combo in place and returns it, so it can wrap a constructor call. It
     * shows at most 8 rows before the popup scrolls.
     */
    private static <T> JComboBox<T> styledCombo(JComboBox<T> combo) {
        combo.setLightWeightPopupEnabled(false); combo.setMaximumRowCount(8);
        // Replaces the look-and-feel UI so the arrow button can be a flat PimmButton of 34×34 with
        // no margin.
        combo.setUI(new javax.swing.plaf.basic.BasicComboBoxUI() {
            @Override protected JButton createArrowButton() {
                PimmButton arrow = new PimmButton("V", new Color(8,22,34), new Color(15,51,63),
                        PimmTheme.ENERGY_ACCENT, new Color(68,184,201,100));
                arrow.setFont(new Font("Segoe UI", Font.BOLD, 9));
                arrow.setBorder(BorderFactory.createEmptyBorder()); arrow.setMargin(new Insets(0,0,0,0));
                arrow.setPreferredSize(new Dimension(34,34)); return arrow;
            }
        });
        combo.setOpaque(true); combo.setBackground(new Color(5,14,24)); combo.setForeground(PimmTheme.TEXT_PRIMARY);
        combo.setFont(PimmTheme.BODY);
        combo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(79,126,142,125)),
                BorderFactory.createEmptyBorder(1,7,1,2)));
        // `super` must run first: it sets the cell's text and its own colors and border, which the
        // next lines then override for every cell.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                    boolean selected, boolean focus) {
                super.getListCellRendererComponent(list,value,index,selected,focus);
                setBackground(selected ? new Color(18,73,87) : new Color(6,16,27));
                setForeground(selected ? Color.WHITE : PimmTheme.TEXT_PRIMARY);
                setBorder(BorderFactory.createEmptyBorder(6,8,6,8)); return this;
            }
        }); return combo;
    }
    /**
     * Left-aligned flow with no gaps, so the children sit edge to edge.
     */
    private static JPanel transparent() { return transparent(new FlowLayout(FlowLayout.LEFT,0,0)); }
    private static JPanel transparent(java.awt.LayoutManager layout) {
        JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel;
    }
    private static JLabel label(String text,Color color,int size,int style){
        JLabel label=new JLabel(text);label.setForeground(color);label.setFont(new Font("Segoe UI",style,size)); return label;
    }
    /**
     * A read-only, non-focusable text area used as a multi-line label that wraps at word
     * boundaries. The basic UI and the zero-alpha background let the parent's painting show
     * through.
     */
    private static JTextArea area(String text,Color color,int size){
        JTextArea area=new JTextArea(text);area.setUI(new javax.swing.plaf.basic.BasicTextAreaUI());area.setEditable(false);area.setFocusable(false);area.setOpaque(false);area.setBackground(new Color(0,0,0,0));area.setLineWrap(true);area.setWrapStyleWord(true);
        area.setForeground(color);area.setFont(new Font("Segoe UI",Font.PLAIN,size));area.setBorder(BorderFactory.createEmptyBorder());return area;
    }
    /**
     * Secondary action button, 46 px high, with the width chosen by the caller.
     */
    private static JButton darkButton(String text,int width){
        JButton b=new PimmButton(text,PimmTheme.SURFACE_PRIMARY,PimmTheme.SURFACE_HOVER,PimmTheme.TEXT_PRIMARY,PimmTheme.BORDER_SUBTLE);
        b.setPreferredSize(new Dimension(width,46));b.setFont(new Font("Segoe UI",Font.BOLD,12));return b;
    }
    /**
     * Same size as `darkButton`, but a 20 pt symbol font suits single glyphs.
     */
    private static JButton lightButton(String text,int width){
        JButton b=new PimmButton(text,PimmTheme.SURFACE_SECONDARY,PimmTheme.SURFACE_HOVER,PimmTheme.TEXT_PRIMARY,PimmTheme.BORDER_SUBTLE);
        b.setPreferredSize(new Dimension(width,46));b.setFont(new Font("Segoe UI Symbol",Font.BOLD,20));return b;
    }
    /**
     * Primary action button, 2 px taller than the others, with dark text on the gold fill.
     */
    private static JButton goldButton(String text,int width){
        JButton b=new PimmButton(text,GOLD,new Color(255,211,87),PimmTheme.BACKGROUND_PRIMARY,new Color(255,225,135));
        b.setPreferredSize(new Dimension(width,48));b.setFont(new Font("Segoe UI",Font.BOLD,17));return b;
    }
    /**
     * Play button, with a fixed height of 76 px.
     */
    private static PimmPlayButton playButton(String text,int width){PimmPlayButton button=new PimmPlayButton(text);button.setPreferredSize(new Dimension(width,76));return button;}
    /**
     * Shows a modal load dialog. Both a name filter (lower-cased with `Locale.ROOT` so `.PNG` also
     * matches) and a `*.png` file pattern are set, since a native dialog may use either one. A
     * null file name means the user cancelled.
     */
    private Path choosePng(String title){FileDialog dialog=new FileDialog(this,title,FileDialog.LOAD);dialog.setFilenameFilter((directory,name)->name.toLowerCase(Locale.ROOT).endsWith(".png"));dialog.setFile("*.png");dialog.setVisible(true);if(dialog.getFile()==null)return null;return Path.of(dialog.getDirectory(),dialog.getFile()).toAbsolutePath().normalize();}
    /**
     * Same flow as `choosePng`, but it accepts the listed raster formats, matched on the
     * lower-cased file name.
     */
    private Path chooseCapeImage(){FileDialog dialog=new FileDialog(this,"Выберите плащ — PNG, JPG, GIF, BMP, TIFF или WebP",FileDialog.LOAD);dialog.setFilenameFilter((directory,name)->{String lower=name.toLowerCase(Locale.ROOT);return lower.endsWith(".png")||lower.endsWith(".jpg")||lower.endsWith(".jpeg")||lower.endsWith(".gif")||lower.endsWith(".bmp")||lower.endsWith(".wbmp")||lower.endsWith(".tif")||lower.endsWith(".tiff")||lower.endsWith(".webp");});dialog.setFile("*.png;*.jpg;*.jpeg;*.gif;*.bmp;*.tif;*.tiff;*.webp");dialog.setVisible(true);if(dialog.getFile()==null)return null;return Path.of(dialog.getDirectory(),dialog.getFile()).toAbsolutePath().normalize();}
    /**
     * Identical to `chooseCapeImage` except for the title, which names 64×32 and 64×64 skin sizes.
     * The dialog does not check dimensions.
     */
    private Path chooseSkinImage(){FileDialog dialog=new FileDialog(this,"Выберите скин 64×32 / 64×64 — PNG, JPG, GIF, BMP, TIFF или WebP",FileDialog.LOAD);dialog.setFilenameFilter((directory,name)->{String lower=name.toLowerCase(Locale.ROOT);return lower.endsWith(".png")||lower.endsWith(".jpg")||lower.endsWith(".jpeg")||lower.endsWith(".gif")||lower.endsWith(".bmp")||lower.endsWith(".wbmp")||lower.endsWith(".tif")||lower.endsWith(".tiff")||lower.endsWith(".webp");});dialog.setFile("*.png;*.jpg;*.jpeg;*.gif;*.bmp;*.tif;*.tiff;*.webp");dialog.setVisible(true);if(dialog.getFile()==null)return null;return Path.of(dialog.getDirectory(),dialog.getFile()).toAbsolutePath().normalize();}
    /**
     * Multi-select variant. Cancel gives an empty immutable list rather than null, and null
     * entries in the selection are skipped.
     */
    private List<Path> choosePngs(String title){FileDialog d=new FileDialog(this,title,FileDialog.LOAD);d.setMultipleMode(true);d.setFilenameFilter((dir,n)->n.toLowerCase(Locale.ROOT).endsWith(".png"));d.setFile("*.png");d.setVisible(true);File[]fs=d.getFiles();if(fs==null||fs.length==0)return List.of();List<Path>r=new ArrayList<>();for(File f:fs)if(f!=null)r.add(f.toPath().toAbsolutePath().normalize());return List.copyOf(r);}
    /**
     * Save dialog pre-filled with a default report name and no filter. It returns the chosen path
     * as is, or null on cancel.
     */
    private Path chooseReportDestination(){FileDialog d=new FileDialog(this,"Сохранить отчёт PIMM и Forge",FileDialog.SAVE);d.setFile("PIMM-Forge-report.txt");d.setVisible(true);if(d.getFile()==null)return null;return Path.of(d.getDirectory(),d.getFile()).toAbsolutePath().normalize();}
    /**
     * `save` picks both the title and the SAVE or LOAD mode. Both modes filter to `.json` and
     * suggest the same file name.
     */
    private Path chooseSettingsBundle(boolean save){FileDialog d=new FileDialog(this,save?"Сохранить настройки PIMM":"Импортировать настройки PIMM",save?FileDialog.SAVE:FileDialog.LOAD);d.setFilenameFilter((dir,n)->n.toLowerCase(Locale.ROOT).endsWith(".json"));d.setFile("PIMM-settings.json");d.setVisible(true);if(d.getFile()==null)return null;return Path.of(d.getDirectory(),d.getFile()).toAbsolutePath().normalize();}

    /**
     * Inner class: it reads and changes the outer window's `profile`, `token` and overlay state
     * directly.
     */
    private final class AccountPanel extends VerticalScrollPanel {
        /**
         * The loader gets suppliers rather than values, so each call sees the profile and token
         * current at that moment. It also gets a callback that posts to the event thread and the
         * outer image reader.
         */
        private final JPanel body=new JPanel(new BorderLayout(16,12)); private final JLabel status=label("",new Color(64,137,99),12,Font.BOLD); private final ProfileTextureLoader textures=new ProfileTextureLoader(executor,SwingUtilities::invokeLater,MainWindow.this::readProfileImage,()->profile,()->token,log::error);
        // Fill the viewport height only for the dashboard or login page, and only when they fit.
        @Override public boolean getScrollableTracksViewportHeight() { return body.getComponentCount()==1&&(body.getComponent(0)instanceof AccountDashboardPanel||"account-login".equals(body.getComponent(0).getName()))&&getParent() instanceof JViewport viewport&&viewport.getHeight()>=getPreferredSize().height; }
        /**
         * Both shorter constructors forward false for the flags they omit.
         */
        AccountPanel() {
            this(false);
        }
        AccountPanel(boolean openSupport) {
            this(openSupport, false);
        }
        /**
         * A bug form takes precedence over the support center, and both need a profile. When
         * signed out, the panel renders the normal view and sets a hint. If both flags are true
         * with no profile, the bug hint wins because it is set last.
         */
        AccountPanel(boolean openSupport, boolean openBug) {
            super(); setLayout(new BorderLayout(0,12)); setOpaque(true);
            setBackground(PimmTheme.BACKGROUND_SECONDARY);
            setBorder(BorderFactory.createEmptyBorder(4,10,10,10)); body.setOpaque(false); add(body,BorderLayout.CENTER);add(status,BorderLayout.SOUTH);
            if (openBug && profile!=null) bugForm(); else if (openSupport&&profile!=null) supportCenter(); else { render(); if(openSupport)status.setText("Войдите в аккаунт PIMM, чтобы создать обращение."); if(openBug)status.setText("Войдите в аккаунт PIMM, чтобы сообщить об ошибке.");}
        }
        /**
         * `body` is swapped while the panel is on screen, so `revalidate` and `repaint` are needed
         * to lay out and draw the new content.
         */
        private void render(){body.removeAll();if(profile==null)loginForm();else profileView();body.revalidate();body.repaint();}

        /**
         * Both fields are fixed at 42 px. The 560×380 form sits centered in a GridBagLayout page.
         * The page name `account-login` is what lets this panel stretch to the viewport height.
         */
        private void loginForm(){
            JTextField user=field("");JPasswordField pass=new JPasswordField();styleField(pass);for(JTextField f:List.of(user,pass))compactHeight(f,42);
            JPanel page=transparent(new GridBagLayout());page.setName("account-login");page.setBorder(BorderFactory.createEmptyBorder(10,18,10,18));
            PimmSurface form=new PimmSurface(PimmSurface.Level.PRIMARY,PimmTheme.ENERGY_ACCENT);form.setName("account-login-form");form.setPreferredSize(new Dimension(560,380));form.setBorder(BorderFactory.createEmptyBorder(24,25,22,25));form.setLayout(new BoxLayout(form,BoxLayout.Y_AXIS));
            JLabel title=label("Войти в аккаунт",PimmTheme.TEXT_PRIMARY,22,Font.BOLD);title.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(title);form.add(Box.createVerticalStrut(5));
            JLabel hint=label("Используйте ник и пароль от сайта PIMM или создайте аккаунт в лаунчере.",PimmTheme.TEXT_SECONDARY,12,Font.PLAIN);hint.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(hint);form.add(Box.createVerticalStrut(15));
            JLabel loginLabel=label("ИГРОВОЙ НИК",PimmTheme.TEXT_SECONDARY,10,Font.BOLD);loginLabel.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(loginLabel);form.add(Box.createVerticalStrut(4));form.add(user);
            form.add(Box.createVerticalStrut(12));JLabel passLabel=label("ПАРОЛЬ",PimmTheme.TEXT_SECONDARY,10,Font.BOLD);passLabel.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(passLabel);form.add(Box.createVerticalStrut(4));form.add(pass);form.add(Box.createVerticalStrut(19));
            JPanel actions=new JPanel(new GridLayout(1,2,8,0));actions.setOpaque(false);actions.setAlignmentX(Component.LEFT_ALIGNMENT);compactHeight(actions,48);JButton login=goldButton("ВОЙТИ",120);JButton register=darkButton("СОЗДАТЬ АККАУНТ",180);
            // Both buttons share one path, and only the register flag differs. The password is
            // copied into a String at click time.
            login.addActionListener(e->authenticate(false,user.getText(),new String(pass.getPassword()),login,register));register.addActionListener(e->authenticate(true,user.getText(),new String(pass.getPassword()),login,register));
            // Vertical glue pushes the approval note to the bottom of the fixed-height form.
            actions.add(login);actions.add(register);form.add(actions);form.add(Box.createVerticalGlue());JLabel approvalNote=label("Для первой игры нужно одобрение администрации.",PimmTheme.TEXT_MUTED,11,Font.PLAIN);approvalNote.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(approvalNote);page.add(form);body.add(page,BorderLayout.CENTER);
        }
        /**
         * The API call runs on the executor, and the result is handled on the event thread. A null
         * actor drops the new session. On success the account button is refreshed, AccountChanged
         * is published, policy, update, notification and settings refreshes run, the approval
         * notice is shown once, and the overlay may close. An IOException raised while keeping the
         * session also drops it and shows its message, and any API failure shows its message.
         */
        private void authenticate(boolean register,String login,String password,JButton...buttons){
            final long expectedGeneration;
            // Refuses to start if a token or profile already exists, since a second login would
            // replace a live session.
            synchronized(accountSessionLock){
                if(token!=null||profile!=null){status.setText("Сеанс уже изменился. Откройте форму входа заново.");return;}
                expectedGeneration=accountSessionGeneration.get();
            }
            // The buttons stay disabled until a failure path turns them back on, which blocks
            // duplicate submissions while the request is in flight.
            for(JButton b:buttons)b.setEnabled(false);status.setText(register?"Создание аккаунта…":"Вход…");
            // A session obtained after the account state changed is not kept and is discarded remotely.
            executor.submit(()->{try{AuthenticatedSession result=register?api.register(login.trim(),password):api.login(login.trim(),password);SwingUtilities.invokeLater(()->{try{AdminActor actor=authenticated(result,expectedGeneration);if(actor==null){discardRemoteSession(result);return;}updateAccountButton();uiEvents.publish(new LauncherUiEvent.AccountChanged(true,actor.profile().gameApproved()));refreshRuntimePolicy();checkLauncherUpdate(false);refreshNotifications();synchronizeAccountSettingsOnLogin(actor);approvalNotice.notifyOnce(MainWindow.this,actor.profile(),MainWindow.this::openApprovalDiscord);finishAuthentication();}catch(IOException persistence){discardRemoteSession(result);for(JButton b:buttons)b.setEnabled(true);status.setForeground(new Color(201,68,68));status.setText(persistence.getMessage());}});}catch(Exception e){SwingUtilities.invokeLater(()->{for(JButton b:buttons)b.setEnabled(true);status.setForeground(new Color(201,68,68));status.setText(e.getMessage());});}});
        }
        /**
         * Closes the active overlay only when this panel sits inside it. A panel embedded
         * elsewhere stays open.
         */
        private void finishAuthentication(){
            if(activeOverlay!=null&&SwingUtilities.isDescendingFrom(this,activeOverlay))closeOverlay();
        }

        /*
         * Builds the account area of the launcher's main window. It shows a profile dashboard with a skin
         * and cape preview, a password change form, and a wardrobe of saved skin and cape slots. Swing
         * work stays on the event thread, and network calls go to a virtual-thread executor. Each
         * background task captures the session in an AdminActor before it starts and checks it again on
         * the event thread before touching components, so a result that arrives after logout or a session
         * change is dropped. The session fields are volatile because worker threads read them.
         */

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

        /*
         * The main launcher window, here showing its account panel, which changes skins, capes and
         * wardrobe sets and opens the support centre through PimmApiClient. Each action first snapshots
         * the session into an AdminActor on the Swing thread. It then runs its network calls on a
         * virtual-thread executor and posts results back with SwingUtilities.invokeLater. The snapshot is
         * rechecked before the network call and again before touching widgets, so results for a changed
         * session or a detached panel are dropped. Actions that change the profile fetch it again, hand it
         * to replaceProfileIfCurrent, and publish SkinChanged on the window's event bus.
         */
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

        /*
         * Builds the support-center screen of the launcher's account area: it turns a JSON array of
         * support tickets into a dashboard with a metrics header, a filter and search toolbar, a form for
         * a new ticket, and one card per matching ticket with its message thread and action buttons.
         * Rendering and filtering happen on the Swing event thread. Filtering re-renders from the same
         * ticket array without a new request. Network work runs on the window's executor, and its results
         * come back through SwingUtilities.invokeLater. Every callback first checks that the AdminActor
         * snapshot it captured is still current; if not, it does nothing.
         */

        /**
         * Rebuilds the support screen from an already fetched ticket array; selectedFilter is the
         * name of a SupportFilter and query may be null. It touches live components, so it must
         * run on the Swing event thread. Every click of the apply button calls it again with the
         * same array.
         */
        private void renderSupportCenter(JsonArray tickets, String selectedFilter, String query,
                                         AdminActor actor) {
            // The first pass counts over all tickets, ignoring the current filter, so the header
            // metrics always describe the full list.
            List<SupportDashboardPanel.Ticket> visibleTickets = new ArrayList<>();
            int active = 0;
            int archived = 0;
            // Non-object entries are skipped here but still counted by tickets.size() below: three
            // objects, one of them RESOLVED, plus one stray string give 2 active, 1 in history and
            // 4 in total.
            for (JsonElement element : tickets) {
                if (!element.isJsonObject()) {
                    continue;
                }
                if (isArchivedTicket(element.getAsJsonObject())) {
                    archived++;
                } else {
                    active++;
                }
            }

            PimmSurface header = new PimmSurface(
                    PimmSurface.Level.ELEVATED,
                    PimmTheme.ARCANE_ACCENT
            );
            header.setLayout(new BorderLayout(12, 0));
            header.setBorder(BorderFactory.createEmptyBorder(15, 17, 15, 17));
            header.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Unbounded width but a height capped at 98 px, so a vertical box layout cannot
            // stretch the header to fill spare space.
            header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 98));

            JPanel titleBlock = MainWindow.transparent();
            titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
            // Users with the tickets.manage permission get the staff queue title and subtitle;
            // everyone else gets the personal title.
            JLabel title = MainWindow.label(
                    actor.profile().can("tickets.manage")
                            ? "ЦЕНТР ПОДДЕРЖКИ"
                            : "МОИ ОБРАЩЕНИЯ",
                    PimmTheme.TEXT_PRIMARY,
                    18,
                    Font.BOLD
            );
            title.setAlignmentX(Component.LEFT_ALIGNMENT);
            titleBlock.add(title);

            JTextArea subtitle = MainWindow.area(
                    actor.profile().can("tickets.manage")
                            ? "Единая очередь игроков, переписка, статусы и завершённая история."
                            : "Ответы поддержки, активные обращения и завершённая история в одном месте.",
                    PimmTheme.TEXT_SECONDARY,
                    11
            );
            subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            subtitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            titleBlock.add(Box.createVerticalStrut(4));
            titleBlock.add(subtitle);
            header.add(titleBlock, BorderLayout.CENTER);

            JPanel metrics = MainWindow.transparent(new GridLayout(1, 3, 6, 0));
            metrics.add(supportMetric("АКТИВНЫЕ", active, PimmTheme.ENERGY_ACCENT));
            metrics.add(supportMetric("ИСТОРИЯ", archived, GREEN));
            metrics.add(supportMetric("ВСЕГО", tickets.size(), PimmTheme.ARCANE_ACCENT));
            header.add(metrics, BorderLayout.EAST);

            PimmSurface toolbar = new PimmSurface(
                    PimmSurface.Level.SECONDARY,
                    PimmTheme.BORDER_SUBTLE
            );
            toolbar.setLayout(new BorderLayout(8, 0));
            toolbar.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            toolbar.setAlignmentX(Component.LEFT_ALIGNMENT);
            toolbar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));

            JComboBox<SupportFilter> filter = MainWindow.styledCombo(new JComboBox<>(SupportFilter.values()));
            // The incoming filter name is parsed back into an enum value, so the toolbar shows the
            // filter this render was made with.
            filter.setSelectedItem(SupportFilter.parse(selectedFilter));
            filter.setPreferredSize(new Dimension(145, 36));

            // A null query shows as an empty field, while the matching pass below still receives
            // the original null.
            JTextField search = MainWindow.field(query == null ? "" : query);
            search.putClientProperty("JTextField.placeholderText",
                    "Поиск по теме, игроку или ID");

            JButton apply = MainWindow.darkButton("НАЙТИ", 72);
            // Searching needs no request; it re-renders from the cached array with the new filter
            // and text. A panel whose actor is no longer current ignores the click.
            apply.addActionListener(event -> {
                if (MainWindow.this.adminActorCurrent(actor)) {
                    renderSupportCenter(tickets,
                            ((SupportFilter) filter.getSelectedItem()).name(),
                            search.getText(), actor);
                }
            });
            // Pressing Enter in the search field acts exactly like clicking the search button.
            search.addActionListener(event -> apply.doClick());

            JButton refresh = MainWindow.darkButton("ОБНОВИТЬ", 88);
            // Unlike search, refresh goes through supportCenter instead of reusing the cached
            // tickets array.
            refresh.addActionListener(event -> supportCenter());
            toolbar.add(filter, BorderLayout.WEST);
            toolbar.add(search, BorderLayout.CENTER);
            toolbar.add(actionRow(apply, refresh), BorderLayout.EAST);

            PimmSurface composer = new PimmSurface(
                    PimmSurface.Level.PRIMARY,
                    PimmTheme.ARCANE_ACCENT
            );
            composer.setLayout(new BoxLayout(composer, BoxLayout.Y_AXIS));
            composer.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            composer.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Minimum, preferred and maximum heights are all 500 px, so the form keeps a fixed
            // height while its width can still grow.
            composer.setMinimumSize(new Dimension(0, 500));
            composer.setPreferredSize(new Dimension(440, 500));
            composer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 500));
            JLabel composerTitle = MainWindow.label(
                    "НОВОЕ ОБРАЩЕНИЕ",
                    PimmTheme.TEXT_PRIMARY,
                    17,
                    Font.BOLD
            );
            composerTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            composer.add(composerTitle);
            composer.add(Box.createVerticalStrut(16));

            JComboBox<SupportTopic> topic = MainWindow.styledCombo(new JComboBox<>(SupportTopic.values()));
            // The drop-down shows every topic at once without an inner scrollbar.
            topic.setMaximumRowCount(SupportTopic.values().length);
            topic.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            topic.setMinimumSize(new Dimension(0, 38));
            topic.setPreferredSize(new Dimension(400, 38));
            JTextField subject = MainWindow.field("");
            JTextArea message = MainWindow.editableArea(5);
            addReportField(composer, "Тип обращения", topic, 38);
            JTextArea topicHint = MainWindow.area(
                    SupportTopic.QUESTION.hint(),
                    PimmTheme.TEXT_SECONDARY,
                    11
            );
            topicHint.setAlignmentX(Component.LEFT_ALIGNMENT);
            topicHint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            // The hint under the topic box follows the selection; it starts with the QUESTION
            // hint.
            topic.addActionListener(event -> topicHint.setText(
                    ((SupportTopic) topic.getSelectedItem()).hint()));
            composer.add(topicHint);
            addReportField(composer, "Тема", subject, 40);
            addReportField(
                    composer,
                    "Сообщение",
                    MainWindow.styledScroll(message, PimmTheme.BACKGROUND_SECONDARY),
                    165
            );
            JButton send = MainWindow.goldButton("ОТПРАВИТЬ В ПОДДЕРЖКУ", 300);
            send.setFont(PimmTheme.BUTTON.deriveFont(Font.BOLD, 14F));
            send.addActionListener(event -> {
                // Blank or whitespace-only subject or message stops the send before any request is
                // made.
                if (subject.getText().isBlank() || message.getText().isBlank()) {
                    status.setText("Заполните тему и сообщение.");
                    return;
                }
                SupportTopic chosenTopic = (SupportTopic) topic.getSelectedItem();
                String requestSubject = subject.getText().strip();
                // The topic may wrap the typed text, so the 8000-character limit applies to the
                // wrapped result; the subject is stripped before its 120-character check.
                String requestMessage = chosenTopic.message(message.getText());
                if (requestSubject.length() > 120 || requestMessage.length() > 8000) {
                    status.setText("Сократите тему до 120 символов, сообщение — до 7900.");
                    return;
                }
                // Disabled to prevent double sending; only the failure path enables it again, and
                // on success the button stays disabled and supportCenter is called.
                send.setEnabled(false);
                MainWindow.this.executor.submit(() -> {
                    try {
                        // Checked on the worker thread before the request, so a stale actor never
                        // creates a ticket.
                        if (!MainWindow.this.adminActorCurrent(actor)) {
                            return;
                        }
                        MainWindow.this.api.createSupportTicket(actor.token(),
                                chosenTopic.category(), requestSubject, requestMessage);
                        // The UI update goes back to the event thread and checks the actor again,
                        // because the session or screen may have changed while the request was
                        // running.
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            status.setForeground(new Color(64, 137, 99));
                            status.setText("Обращение принято поддержкой PIMM.");
                            supportCenter();
                        });
                    } catch (Exception error) {
                        // On failure the button is enabled again so the user can retry, and the
                        // exception message replaces the status text.
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            send.setEnabled(true);
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            composer.add(actionRow(send));

            // The second pass builds cards only for tickets that match both the parsed filter and
            // the search query; a ticket with no status counts as NEW.
            int shownTickets = 0;
            for (JsonElement element : tickets) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject ticket = element.getAsJsonObject();
                boolean historyTicket = isArchivedTicket(ticket);
                if (!SupportFilter.parse(selectedFilter)
                        .matches(jsonText(ticket, "status", "NEW"))
                        || !supportTicketMatches(ticket, query)) {
                    continue;
                }
                shownTickets++;
                // Resolved and closed tickets get the green accent, open ones the industrial
                // accent, on both the border and the status label.
                PimmSurface bubble = new PimmSurface(
                        PimmSurface.Level.PRIMARY,
                        historyTicket ? GREEN : PimmTheme.INDUSTRIAL_ACCENT
                );
                bubble.setLayout(new ContentStackLayout());
                bubble.setBorder(BorderFactory.createEmptyBorder(13, 15, 13, 15));
                bubble.setAlignmentX(Component.LEFT_ALIGNMENT);
                String ticketStatus = jsonText(ticket, "status", "NEW");
                JPanel line = MainWindow.transparent(new BorderLayout(8, 0));
                JLabel ticketTitle = MainWindow.label(
                        jsonText(ticket, "title", "Без темы"),
                        PimmTheme.TEXT_PRIMARY,
                        15,
                        Font.BOLD);
                line.add(ticketTitle, BorderLayout.CENTER);
                line.add(MainWindow.label(
                                supportStatusText(ticketStatus),
                                historyTicket ? GREEN : PimmTheme.INDUSTRIAL_ACCENT,
                                10,
                                Font.BOLD),
                        BorderLayout.EAST);
                bubble.add(line);
                // The metadata line falls back to the viewer's own username when the ticket has
                // none, and shows the updated time, else the created time, else nothing.
                bubble.add(MainWindow.label(
                        supportCategoryText(jsonText(ticket, "category", "QUESTION"))
                                + "  •  "
                                + jsonText(ticket, "username", actor.profile().username())
                                + "  •  ОБНОВЛЕНО "
                                + jsonText(ticket, "updated", jsonText(ticket, "created", "")),
                        PimmTheme.TEXT_MUTED,
                        10,
                        Font.PLAIN));
                bubble.add(Box.createVerticalStrut(9));

                // A missing or non-array messages field is treated as an empty thread.
                JsonArray chronologicalMessages = ticket.has("messages")
                        && ticket.get("messages").isJsonArray()
                        ? ticket.getAsJsonArray("messages")
                        : new JsonArray();
                // An empty thread is replaced by one player message built from the ticket's own
                // username, message and created fields. This message has no id, so it never gets a
                // delete button.
                if (chronologicalMessages.isEmpty()) {
                    JsonObject legacy = new JsonObject();
                    legacy.addProperty("author", jsonText(ticket, "username", actor.profile().username()));
                    legacy.addProperty("sender", "PLAYER");
                    legacy.addProperty("message", jsonText(ticket, "message", ""));
                    legacy.addProperty("created", jsonText(ticket, "created", ""));
                    chronologicalMessages.add(legacy);
                }
                for (JsonElement entry : chronologicalMessages) {
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    JsonObject entryObject = entry.getAsJsonObject();
                    // Only a sender equal to SUPPORT, ignoring case, counts as staff; a missing or
                    // any other sender is drawn as the player.
                    boolean staffSender = "SUPPORT".equalsIgnoreCase(jsonText(entryObject, "sender", "PLAYER"));
                    PimmSurface messageCard = new PimmSurface(
                            PimmSurface.Level.SECONDARY,
                            staffSender ? PimmTheme.ARCANE_ACCENT : PimmTheme.ENERGY_ACCENT);
                    messageCard.setLayout(new ContentStackLayout());
                    messageCard.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));
                    messageCard.setAlignmentX(Component.LEFT_ALIGNMENT);
                    JLabel authorLabel = MainWindow.label(
                            (staffSender ? "ПОДДЕРЖКА  •  " : "ИГРОК  •  ")
                                    + jsonText(entryObject, "author",
                                    staffSender ? "PIMM Support" : actor.profile().username()),
                            staffSender ? PimmTheme.ARCANE_ACCENT : PimmTheme.ENERGY_ACCENT,
                            10,
                            Font.BOLD
                    );
                    authorLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    JPanel authorLine = MainWindow.transparent(new BorderLayout(8, 0));
                    authorLine.setAlignmentX(Component.LEFT_ALIGNMENT);
                    authorLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 29));
                    authorLine.add(authorLabel, BorderLayout.WEST);
                    String messageId = jsonText(entryObject, "id", "");
                    // Authorship is matched by username, ignoring case; a message without an
                    // author never counts as the viewer's own.
                    boolean ownTicketMessage = actor.profile().username()
                            .equalsIgnoreCase(jsonText(entryObject, "author", ""));
                    // A delete button appears only when the message id is exactly 36 characters of
                    // hex digits or dashes, as in a UUID string, and the viewer either wrote the
                    // message or has tickets.manage.
                    if (messageId.matches("[A-Fa-f0-9-]{36}")
                            && (ownTicketMessage || actor.profile().can("tickets.manage"))) {
                        JButton deleteMessage = MainWindow.darkButton("УДАЛИТЬ", 86);
                        deleteMessage.setFont(new Font("Segoe UI", Font.BOLD, 9));
                        deleteMessage.setForeground(new Color(235, 112, 112));
                        deleteMessage.setPreferredSize(new Dimension(86, 27));
                        // The ticket id and message id are read when the card is built; the button
                        // is passed along, presumably so the handler can control it while the
                        // request runs.
                        deleteMessage.addActionListener(event -> deleteTicketMessage(
                                jsonText(ticket, "id", ""), messageId, deleteMessage));
                        authorLine.add(deleteMessage, BorderLayout.EAST);
                    }
                    messageCard.add(authorLine);
                    JTextArea content = MainWindow.area(
                            jsonText(entryObject, "message", ""),
                            PimmTheme.TEXT_SECONDARY,
                            12);
                    content.setAlignmentX(Component.LEFT_ALIGNMENT);
                    messageCard.add(Box.createVerticalStrut(3));
                    messageCard.add(content);
                    JLabel timestamp = MainWindow.label(
                            jsonText(entryObject, "created", ""),
                            PimmTheme.TEXT_MUTED,
                            9,
                            Font.PLAIN
                    );
                    timestamp.setAlignmentX(Component.LEFT_ALIGNMENT);
                    messageCard.add(timestamp);
                    bubble.add(messageCard);
                    bubble.add(Box.createVerticalStrut(6));
                }
                // A ticket without an id gives an empty string here, and reply, delete and status
                // actions then send that empty id.
                String ticketId = jsonText(ticket, "id", "");
                JTextArea reply = MainWindow.editableArea(3);
                JScrollPane replyScroll = new JScrollPane(reply);
                replyScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
                replyScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 78));
                bubble.add(MainWindow.label(
                        actor.profile().can("tickets.manage")
                                ? "Ответ поддержки"
                                : "Ваш ответ",
                        PimmTheme.TEXT_SECONDARY,
                        10,
                        Font.BOLD
                ));
                bubble.add(Box.createVerticalStrut(4));
                bubble.add(replyScroll);
                bubble.add(Box.createVerticalStrut(7));
                JButton sendReply = MainWindow.goldButton("ОТПРАВИТЬ ОТВЕТ", 180);
                // The reply text is read when the button is clicked, not when the card is built.
                sendReply.addActionListener(event -> replyTicket(
                        ticketId, reply.getText(), sendReply));
                JButton deleteTicket = MainWindow.darkButton("УДАЛИТЬ", 118);
                deleteTicket.setForeground(new Color(235, 112, 112));
                deleteTicket.addActionListener(event -> deleteTicket(
                        ticketId, jsonText(ticket, "title", "Без темы"), deleteTicket));
                bubble.add(actionRow(sendReply, deleteTicket));
                // Only users with tickets.manage get status buttons. Each one sends the ticket's
                // current staff note unchanged along with its fixed status name.
                if (actor.profile().can("tickets.manage")) {
                    String currentNote = jsonText(ticket, "staffNote", "");
                    bubble.add(Box.createVerticalStrut(7));
                    JButton progress = MainWindow.darkButton("В РАБОТЕ", 130);
                    JButton waiting = MainWindow.darkButton("ЖДЁМ ИГРОКА", 145);
                    JButton resolved = MainWindow.goldButton("РЕШЕНО", 120);
                    progress.addActionListener(event -> updateTicket(
                            ticketId, "IN_PROGRESS", currentNote, progress));
                    waiting.addActionListener(event -> updateTicket(
                            ticketId, "WAITING_PLAYER", currentNote, waiting));
                    resolved.addActionListener(event -> updateTicket(
                            ticketId, "RESOLVED", currentNote, resolved));
                    bubble.add(actionRow(progress, waiting, resolved));
                }
                bubble.add(Box.createVerticalStrut(5));
                bubble.add(MainWindow.label(
                        "ID: " + jsonText(ticket, "id", ""),
                        new Color(116, 126, 143),
                        10,
                        Font.PLAIN));
                // The dashboard gets a ready-built bubble with its title, status and update line,
                // in the same order as the ticket array.
                visibleTickets.add(new SupportDashboardPanel.Ticket(
                        jsonText(ticket, "title", "Без темы"),
                        supportStatusText(ticketStatus),
                        "Обновлено: "
                                + jsonText(ticket, "updated", jsonText(ticket, "created", "")),
                        bubble));
            }
            SupportDashboardPanel dashboard = new SupportDashboardPanel(
                    header, composer, toolbar, visibleTickets);
            JButton back = MainWindow.darkButton("НАЗАД", 100);
            // Going back calls render, which redraws the account screen in place of the support
            // center.
            back.addActionListener(event -> render());
            JPanel shell = MainWindow.transparent(new BorderLayout(0, 10));
            shell.add(dashboard, BorderLayout.CENTER);
            shell.add(actionRow(back), BorderLayout.SOUTH);

            // The whole body content is replaced. revalidate is needed to lay out the new
            // component tree, and repaint to clear the old pixels.
            body.removeAll();
            body.add(shell, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Small metric tile: a large number in the given accent color above a small muted caption,
         * both centered.
         */
        private JPanel supportMetric(String label, int value, Color color) {
            PimmSurface panel = new PimmSurface(
                    PimmSurface.Level.SECONDARY,
                    color
            );
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(7, 11, 7, 11));
            JLabel number = MainWindow.label(String.valueOf(value), color, 18, Font.BOLD);
            JLabel text = MainWindow.label(label, PimmTheme.TEXT_MUTED, 8, Font.BOLD);
            number.setAlignmentX(Component.CENTER_ALIGNMENT);
            text.setAlignmentX(Component.CENTER_ALIGNMENT);
            panel.add(number);
            panel.add(text);
            return panel;
        }

        /**
         * A ticket counts as history only when its status is RESOLVED or CLOSED, ignoring case. A
         * missing status defaults to NEW, so such tickets count as active.
         */
        private boolean isArchivedTicket(JsonObject ticket) {
            String status = jsonText(ticket, "status", "NEW");
            return "RESOLVED".equalsIgnoreCase(status) || "CLOSED".equalsIgnoreCase(status);
        }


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


        private void renderAdminAccounts(JsonArray accounts, JsonArray roles, Set<String> availableActions,
                boolean controlPlane, String warning, String actorRole, long actorPriority) {
            // A fresh page is built on every render and only swapped into body once all cards
            // exist.
            VerticalScrollPanel page = new VerticalScrollPanel();
            page.setOpaque(false);
            page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
            page.setBorder(BorderFactory.createEmptyBorder(14, 22, 20, 22));
            JLabel heading = label("Доступ к игре и роли", INK, 22, Font.BOLD);
            heading.setAlignmentX(LEFT_ALIGNMENT);
            page.add(heading);
            page.add(Box.createVerticalStrut(5));
            JTextArea hint = area("Новый аккаунт может пользоваться сайтом и лаунчером, но войдёт в Minecraft только после одобрения. "
                    + "Роли синхронизируются из этого серверного профиля.", new Color(71, 86, 109), 12);
            hint.setAlignmentX(LEFT_ALIGNMENT);
            // Caps the hint height so the vertical BoxLayout cannot stretch it to fill spare
            // space.
            hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
            page.add(hint);
            page.add(Box.createVerticalStrut(12));
            // Array entries that are not objects are skipped without a card or a message.
            for (JsonElement element : accounts) {
                if (!element.isJsonObject()) continue;
                JsonObject account = element.getAsJsonObject();
                String username = jsonText(account, "username", "?");
                String currentRole = jsonText(account, "role", "PLAYER");
                boolean approved = jsonBoolean(account, "gameApproved", false);
                // Defaults form a chain: accountActive falls back to gameApproved, and
                // gameAccessActive falls back to that value. enabled defaults to true only outside
                // the control plane. Effective access needs all three, so approved but disabled
                // yields the disabled description.
                boolean legacyAccountActive = jsonBoolean(account, "accountActive", approved);
                boolean enabled = jsonBoolean(account, "enabled", !controlPlane);
                boolean accessActive = jsonBoolean(account, "gameAccessActive", legacyAccountActive);
                boolean effectiveAccess = approved && enabled && accessActive;
                // Prefers accessRevision, then gameAccessRevision; -1 means unknown, and every
                // access button requires a non-negative value.
                long accessRevision = jsonLong(account, "accessRevision", jsonLong(account, "gameAccessRevision", -1L));
                long accountRevision = jsonLong(account, "revision", -1L);
                String accessState = jsonText(account, "accessStatus", approved ? "APPROVED" : "PENDING");
                String gameAccessState = jsonText(account, "gameAccessState", accessState);
                String normalizedAccessState = accessState.toUpperCase(Locale.ROOT);
                // Coherent only when accessStatus is one of five known states and gameAccessState
                // names the same state ignoring case. For example, "approved" with "APPROVED"
                // passes, but "APPROVED" with "PENDING" labels the button as incorrect and
                // disables it.
                boolean coherentAccessState = Set.of("APPROVED", "PENDING", "REJECTED", "REVOKED", "LEGACY_REVIEW_REQUIRED")
                        .contains(normalizedAccessState)
                        && normalizedAccessState.equals(gameAccessState.toUpperCase(Locale.ROOT));
                // On the control plane a missing roleState counts as INVALID, so role-dependent
                // actions stay off until the server states validity.
                String roleState = jsonText(account, "roleState", controlPlane ? "INVALID" : "VALID");
                long targetPriority = serverRolePriority(roles, currentRole);
                // A role is valid only if it is marked VALID and also appears in the catalogue
                // with a priority of zero or more.
                boolean validRole = "VALID".equals(roleState) && targetPriority >= 0L;
                // Defaults to true on the control plane, so an account without this field is
                // treated as protected.
                boolean fixedControlIdentity = controlPlane && jsonBoolean(account, "fixedControlIdentity", true);
                // On the control plane protection comes from the catalogue, where a missing role
                // or flag counts as protected; elsewhere only the canonical HEAD_ADMIN role is
                // protected.
                boolean protectedRole = fixedControlIdentity
                        || (controlPlane
                        ? serverRoleProtected(roles, currentRole)
                        : "HEAD_ADMIN".equals(PimmRoles.canonicalRole(currentRole)));

                // Checked in order: full access first, then approved but disabled, then approved
                // but otherwise blocked, then the raw access status.
                String accessDescription = effectiveAccess ? "Игра разрешена"
                        : approved && !enabled ? "Одобрено, но аккаунт отключён"
                        : approved ? "Одобрено, но вход сейчас заблокирован"
                        : "Доступ: " + accessState;
                PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY,
                        effectiveAccess ? PimmTheme.SUCCESS : PimmTheme.WARNING);
                card.setLayout(new BorderLayout(10, 8));
                card.setBorder(BorderFactory.createEmptyBorder(13, 15, 13, 15));
                card.setAlignmentX(LEFT_ALIGNMENT);
                card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 125));
                JPanel identity = new JPanel(); identity.setOpaque(false); identity.setLayout(new BoxLayout(identity, BoxLayout.Y_AXIS));
                identity.add(label(username + "  •  " + currentRole, INK, 15, Font.BOLD));
                identity.add(label(accessDescription, effectiveAccess ? new Color(53, 132, 88) : new Color(181, 99, 29), 11, Font.BOLD));
                if (controlPlane && !validRole) identity.add(label("Роль повреждена или отсутствует в серверном каталоге", PimmTheme.ERROR, 10, Font.BOLD));
                card.add(identity, BorderLayout.CENTER);

                JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
                actions.setOpaque(false);
                // The action id must match the one checked against availableActions below, so
                // approved accounts need revoke permission and others need approve permission.
                String accessAction = approved ? "player.game-access.revoke" : "player.game-access.approve";
                String accessLabel = !coherentAccessState ? "НЕКОРРЕКТНО"
                        : approved
                        ? (protectedRole ? "ЗАЩИЩЕНО" : "ОТОЗВАТЬ") : "ОДОБРИТЬ";
                JButton access = approved ? darkButton(accessLabel, 120) : goldButton(accessLabel, 120);
                // Protection blocks only revocation; an unapproved protected account can still be
                // approved.
                boolean canChangeAccess = controlPlane && validRole && coherentAccessState
                        && availableActions.contains(accessAction)
                        && accessRevision >= 0L && (!approved || !protectedRole);
                access.setEnabled(canChangeAccess);
                if (canChangeAccess) {
                    // The decision and revision are captured when the card is built, so a click
                    // sends this snapshot even if the server has changed since.
                    AdminAccessDecision decision = approved
                            ? AdminAccessDecision.REVOKE : AdminAccessDecision.APPROVE;
                    access.addActionListener(event -> changeGameAccess(username, decision, accessRevision, access));
                }
                actions.add(access);
                // Rejection is offered only for unapproved accounts still pending or awaiting
                // legacy review, and never for protected ones.
                if (!approved && validRole && !protectedRole && coherentAccessState
                        && Set.of("PENDING", "LEGACY_REVIEW_REQUIRED").contains(normalizedAccessState)
                        && controlPlane
                        && availableActions.contains("player.game-access.reject")
                        && accessRevision >= 0L) {
                    JButton reject = darkButton("ОТКЛОНИТЬ", 115);
                    reject.addActionListener(event -> changeGameAccess(
                            username, AdminAccessDecision.REJECT, accessRevision, reject));
                    actions.add(reject);
                }
                // Enabling is versioned by accountRevision, not accessRevision, like role changes.
                if (!enabled && controlPlane && validRole && coherentAccessState
                        && availableActions.contains("user.enable")
                        && accountRevision >= 0L) {
                    JButton enable = darkButton("ВКЛЮЧИТЬ", 110);
                    enable.addActionListener(event -> changeAccountEnabled(username, accountRevision, enable));
                    actions.add(enable);
                }
                // The actor may change only roles ranked strictly below their own; an actor at 50
                // cannot touch a target at 50.
                if (controlPlane && validRole && coherentAccessState && !protectedRole
                        && availableActions.contains("role.change") && accountRevision >= 0L
                        && targetPriority < actorPriority) {
                    String[] choices = assignableRoleIds(roles, actorPriority);
                    // With no assignable role, the card is finished here because continue skips
                    // the shared tail below that adds it.
                    if (choices.length == 0) {
                        card.add(actions, BorderLayout.EAST);
                        page.add(card);
                        page.add(Box.createVerticalStrut(9));
                        continue;
                    }
                    JComboBox<String> role = styledCombo(new JComboBox<>(choices));
                    // In a non-editable combo, a current role outside the choices leaves the first
                    // entry selected.
                    role.setSelectedItem(currentRole);
                    role.setPreferredSize(new Dimension(135, 36));
                    actions.add(role);
                    JButton saveRole = darkButton("РОЛЬ", 80);
                    // The chosen role is read at click time, while currentRole and the revision
                    // are the values seen at render.
                    saveRole.addActionListener(event -> changeAccountRole(
                            username, currentRole, String.valueOf(role.getSelectedItem()), accountRevision, saveRole));
                    actions.add(saveRole);
                }
                card.add(actions, BorderLayout.EAST);
                page.add(card);
                page.add(Box.createVerticalStrut(9));
            }
            JButton notices = goldButton("НАСТРОИТЬ УВЕДОМЛЕНИЕ", 235);
            notices.addActionListener(event -> notificationComposer());
            JButton refresh = darkButton("ОБНОВИТЬ", 125);
            refresh.addActionListener(event -> adminAccounts());
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(event -> render());
            page.add(actionRow(notices, refresh, back));
            // Replacing body's contents needs revalidate and repaint, or the old page can remain
            // on screen.
            body.removeAll();
            body.add(page, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            // A non-blank warning replaces the success message for this render.
            if (warning != null && !warning.isBlank()) {
                status.setForeground(PimmTheme.WARNING);
                status.setText(warning);
            } else {
                status.setForeground(GREEN);
                status.setText("Административные данные обновлены.");
            }
        }

        /**
         * Linear scan where the first entry with a matching id wins; -1 means the role is absent
         * or has no priority, which makes it invalid.
         */
        private long serverRolePriority(JsonArray roles, String roleId) {
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) continue;
                JsonObject role = element.getAsJsonObject();
                if (roleId.equals(jsonText(role, "id", ""))) {
                    return jsonLong(role, "priority", -1L);
                }
            }
            return -1L;
        }

        /**
         * Unlike priority lookup, an absent role or missing flag counts as protected, so unknown
         * roles cannot be revoked.
         */
        private boolean serverRoleProtected(JsonArray roles, String roleId) {
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) continue;
                JsonObject role = element.getAsJsonObject();
                if (roleId.equals(jsonText(role, "id", ""))) {
                    return jsonBoolean(role, "protected", true);
                }
            }
            return true;
        }

        /**
         * Keeps catalogue order and only roles flagged assignable, with a non-blank id, ranked
         * strictly below the actor. For an actor at 50, roles at 10 and 49 are listed and a role
         * at 50 is not.
         */
        private String[] assignableRoleIds(JsonArray roles, long actorPriority) {
            List<String> ids = new ArrayList<>();
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) continue;
                JsonObject role = element.getAsJsonObject();
                String id = jsonText(role, "id", "");
                boolean assignable = jsonBoolean(role, "assignable", false);
                long priority = jsonLong(role, "priority", -1L);
                if (assignable && !id.isBlank() && priority >= 0L && priority < actorPriority) {
                    ids.add(id);
                }
            }
            return ids.toArray(new String[0]);
        }

        /**
         * Any deviation from the expected bootstrap shape throws instead of producing partial
         * data, so the caller never renders with an unchecked action set.
         */
        private AdminBootstrapData requireAdminBootstrap(JsonObject bootstrap, Profile actor)
                throws AdminContractException {
            // The bootstrap must declare API version 1, contain account and action fields of the
            // right JSON types, and have dangerousActionsRequireReauth true.
            if (bootstrap == null
                    || jsonLong(bootstrap, "apiVersion", -1L) != 1L
                    || !bootstrap.has("account") || !bootstrap.get("account").isJsonObject()
                    || !bootstrap.has("availableActions") || !bootstrap.get("availableActions").isJsonArray()
                    || !adminBoolean(bootstrap, "dangerousActionsRequireReauth")) {
                throw new AdminContractException("Control Plane вернул несовместимый bootstrap");
            }
            JsonObject account = bootstrap.getAsJsonObject("account");
            String username = adminString(account, "username");
            String role = adminString(account, "role");
            long priority = adminLong(account, "rolePriority");
            // The bootstrap must describe the signed-in profile; usernames are compared ignoring
            // case.
            if (!username.equalsIgnoreCase(actor.username())) {
                throw new AdminContractException("Control Plane вернул bootstrap другого аккаунта");
            }
            LinkedHashSet<String> actions = new LinkedHashSet<>();
            for (JsonElement element : bootstrap.getAsJsonArray("availableActions")) {
                if (!element.isJsonPrimitive()
                        || !element.getAsJsonPrimitive().isString()) {
                    throw new AdminContractException("Control Plane вернул некорректный список действий");
                }
                String action = element.getAsString();
                // Each action must be 2 to 96 characters, starting with a lowercase letter or
                // digit, then lowercase letters, digits, dots or hyphens. "role.change" passes,
                // "Role.change" fails, and a repeated entry fails because add returns false.
                if (!action.matches("[a-z0-9][a-z0-9.-]{1,95}") || !actions.add(action)) {
                    throw new AdminContractException("Control Plane вернул некорректное административное действие");
                }
            }
            if (actions.isEmpty()) {
                throw new AdminContractException("Control Plane не предоставил ни одного административного действия");
            }
            // All five account actions must be granted, even though each card re-checks
            // availableActions before enabling a button.
            java.util.Set<String> requiredAccountActions = java.util.Set.of(
                    "player.game-access.approve", "player.game-access.reject",
                    "player.game-access.revoke", "user.enable", "role.change");
            if (!actions.containsAll(requiredAccountActions)) {
                throw new AdminContractException("Control Plane не предоставил полный набор действий аккаунта");
            }
            // Role and priority come from the account object, and the action set is returned as an
            // immutable copy in server order.
            return new AdminBootstrapData(role, priority, Set.copyOf(actions));
        }

        /*
         * Main launcher window that keeps the API client and the signed-in profile and token, and hosts an
         * admin account panel. The panel checks the Control Plane account list against a strict contract
         * before using it, and it changes an account's game access. Each access change collects input on
         * the Swing event thread, sends the request on a virtual thread, and posts the result back with
         * invokeLater. A captured admin snapshot is re-checked at every step, so work begun under one
         * session is dropped if the session changes midway.
         */

        /**
         * Accepts the account list only if the envelope, every role and every account are
         * consistent with each other and with the bootstrap data; the first violation throws, so
         * callers never see partial data.
         */
        private AdminUsersData requireAdminUsers(JsonObject response, AdminBootstrapData bootstrap)
            throws AdminContractException {
            // The field helpers throw their own field-specific message when a field is missing;
            // the generic message here covers wrong values, including
            // roleMembershipGrantsControlPlane being true.
            if (response == null
                || !response.has("items") || !response.get("items").isJsonArray()
                || !response.has("roles") || !response.get("roles").isJsonArray()
                || !"CONTROL_PLANE_FIXED_UUID_SET".equals(adminString(response, "identityBoundary"))
                || adminBoolean(response, "roleMembershipGrantsControlPlane")
                || !"EXPECTED_REVISION_REQUIRED".equals(adminString(response, "concurrency"))) {
                throw new AdminContractException("Control Plane вернул несовместимый список аккаунтов");
            }
            JsonArray roles = response.getAsJsonArray("roles");
            if (roles.isEmpty()) {
                throw new AdminContractException("Серверный каталог ролей пуст");
            }
            // Role id to priority, used to detect duplicate ids and later to check that each
            // account's role exists.
            LinkedHashMap<String, Long> priorities = new LinkedHashMap<>();
            for (JsonElement element : roles) {
                if (!element.isJsonObject()) {
                    throw new AdminContractException("Серверный каталог ролей повреждён");
                }
                JsonObject role = element.getAsJsonObject();
                String id = adminString(role, "id");
                long priority = adminLong(role, "priority");
                boolean assignable = adminBoolean(role, "assignable");
                boolean protectedRole = adminBoolean(role, "protected");
                // Ids need 2 to 32 upper-case letters, digits or underscores starting with a
                // letter: "ADMIN" passes, "A" and "admin" fail. put returns the earlier value on a
                // repeated id, which marks a duplicate. A role may not be both assignable and
                // protected.
                if (!id.matches("[A-Z][A-Z0-9_]{1,31}")
                    || priorities.put(id, priority) != null
                    || (assignable && protectedRole)) {
                    throw new AdminContractException("Серверный каталог ролей противоречив");
                }
            }
            Long actorPriority = priorities.get(bootstrap.actorRole());
            // The right side is a primitive, so the Long is unboxed and compared by value; a role
            // missing from the catalog yields null and is rejected first.
            if (actorPriority == null || actorPriority != bootstrap.actorPriority()) {
                throw new AdminContractException("Роль администратора не совпадает с серверным каталогом");
            }
            JsonArray accounts = response.getAsJsonArray("items");
            Set<String> accessStates = Set.of(
                "APPROVED", "PENDING", "REJECTED", "REVOKED",
                "LEGACY_REVIEW_REQUIRED", "INVALID", "MISSING");
            for (JsonElement element : accounts) {
                if (!element.isJsonObject()) {
                    throw new AdminContractException("Control Plane вернул повреждённую запись аккаунта");
                }
                JsonObject account = element.getAsJsonObject();
                String accountId = adminString(account, "accountId");
                // Result is unused; the call only makes sure the field is present and boolean,
                // throwing otherwise. The two adminLong calls below do the same for the revision
                // numbers.
                adminBoolean(account, "fixedControlIdentity");
                String username = adminString(account, "username");
                String roleState = adminString(account, "roleState");
                // Raw read allows a blank role, which is legal only when roleState is INVALID.
                String role = adminRawString(account, "role");
                String accessStatus = adminString(account, "accessStatus");
                String gameAccessState = adminString(account, "gameAccessState");
                boolean approved = adminBoolean(account, "gameApproved");
                boolean active = adminBoolean(account, "gameAccessActive");
                boolean enabled = adminBoolean(account, "enabled");
                adminLong(account, "accessRevision");
                adminLong(account, "revision");
                // A VALID role must be a non-blank catalog id, while an INVALID role must not be
                // in the catalog. Both status fields must agree, gameApproved must be true exactly
                // for APPROVED, and an active account must be both approved and enabled.
                if (!canonicalUuid(accountId)
                    || !username.matches("[A-Za-z0-9_]{3,16}")
                    || (!"VALID".equals(roleState) && !"INVALID".equals(roleState))
                    || ("VALID".equals(roleState) && (role.isBlank() || !priorities.containsKey(role)))
                    || ("INVALID".equals(roleState) && priorities.containsKey(role))
                    || !accessStates.contains(accessStatus)
                    || !accessStatus.equals(gameAccessState)
                    || approved != "APPROVED".equals(accessStatus)
                    || (active && (!approved || !enabled))) {
                    throw new AdminContractException(
                        "Control Plane вернул противоречивое состояние аккаунта " + username);
                }
            }
            return new AdminUsersData(accounts, roles);
        }

        /**
         * Parse-and-reprint check: an upper-case UUID parses but prints in lower case, so it fails
         * the comparison; text that does not parse returns false.
         */
        private boolean canonicalUuid(String value) {
            try {
                return value != null && UUID.fromString(value).toString().equals(value);
            } catch (RuntimeException invalid) {
                return false;
            }
        }

        /**
         * Like adminRawString but also rejects an empty or whitespace-only value.
         */
        private String adminString(JsonObject object, String name) throws AdminContractException {
            if (object == null || !object.has(name)
                || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isString()
                || object.get(name).getAsString().isBlank()) {
                throw new AdminContractException("Отсутствует строковое поле " + name);
            }
            return object.get(name).getAsString();
        }

        private String adminRawString(JsonObject object, String name) throws AdminContractException {
            if (object == null || !object.has(name)
                || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isString()) {
                throw new AdminContractException("Отсутствует строковое поле " + name);
            }
            return object.get(name).getAsString();
        }

        private boolean adminBoolean(JsonObject object, String name) throws AdminContractException {
            if (object == null || !object.has(name)
                || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isBoolean()) {
                throw new AdminContractException("Отсутствует логическое поле " + name);
            }
            return object.get(name).getAsBoolean();
        }

        private long adminLong(JsonObject object, String name) throws AdminContractException {
            // Any negative result, including the -1 default passed in here, counts as missing, so
            // only non-negative numbers are accepted.
            long value = jsonLong(object, name, -1);
            if (value < 0) {
                throw new AdminContractException("Отсутствует числовое поле " + name);
            }
            return value;
        }

        /**
         * Runs one approve, reject or revoke action. Every prompt can cancel it, and the session
         * check is repeated after the prompts, after the network calls and again on the event
         * thread.
         */
        private void changeGameAccess(
            String username,
            AdminAccessDecision decision,
            long expectedRevision,
            JButton button
        ) {
            // A null snapshot ends the action before any prompt is shown.
            AdminActor actor = captureAdminActor();
            if (actor == null) return;
            if (decision == AdminAccessDecision.REVOKE) {
                int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Отозвать доступ к игре у " + username + "?\n"
                        + "Все активные сессии и игровые подтверждения будут закрыты.",
                    "Отзыв доступа", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer != JOptionPane.YES_OPTION) return;
            }
            String reasonTitle = decision == AdminAccessDecision.APPROVE
                ? "Причина одобрения"
                : decision == AdminAccessDecision.REJECT ? "Причина отклонения" : "Причина отзыва";
            String initialReason = decision == AdminAccessDecision.APPROVE
                ? "Одобрено через встроенную админку PIMM Launcher"
                : decision == AdminAccessDecision.REJECT
                ? "Заявка отклонена через встроенную админку PIMM Launcher"
                : "Доступ отозван через встроенную админку PIMM Launcher";
            String reason = adminReason(reasonTitle, initialReason);
            if (reason == null) return;
            // Only revoke needs the admin password; a cancelled password prompt stops the action.
            String password = decision == AdminAccessDecision.REVOKE
                ? adminPassword("Подтвердите отзыв доступа паролем") : null;
            if (decision == AdminAccessDecision.REVOKE && password == null) return;
            // The prompts are modal and can stay open a long time, so the session is checked again
            // before anything is sent.
            if (!adminActorCurrent(actor)) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сессия администратора изменилась. Повторите действие.");
                return;
            }
            // Disabled to block a second click while the request runs; only the failure path below
            // turns it back on.
            button.setEnabled(false);
            status.setForeground(INK);
            status.setText((decision == AdminAccessDecision.APPROVE
                ? "Одобряем "
                : decision == AdminAccessDecision.REJECT ? "Отклоняем заявку " : "Отзываем доступ у ")
                + username + "…");
            executor.submit(() -> {
                try {
                    // Revoke first reauthenticates with the password and passes the result to
                    // updateGameAccess; approve and reject pass null.
                    String reauth = decision == AdminAccessDecision.REVOKE
                        ? api.adminReauthenticate(actor.token(), password) : null;
                    if (!adminActorCurrent(actor)) {
                        throw new IOException("Сессия администратора изменилась. Повторите действие.");
                    }
                    // Reject uses its own endpoint; approve and revoke share updateGameAccess,
                    // told apart by the boolean argument.
                    JsonObject outcome = decision == AdminAccessDecision.REJECT
                        ? api.rejectGameAccess(actor.token(), username, expectedRevision, reason)
                        : api.updateGameAccess(
                        actor.token(), username, decision == AdminAccessDecision.APPROVE,
                        expectedRevision, reason, reauth);
                    // Case-insensitive match on the admin's own username: if an admin changes
                    // their own access and the outcome reports a change, the current session is
                    // treated as ended.
                    boolean selfInvalidated = username.equalsIgnoreCase(actor.profile().username())
                        && adminActionChanged(outcome);
                    SwingUtilities.invokeLater(() -> {
                        // A result for a session that is no longer current is dropped without
                        // touching the UI.
                        if (!adminActorCurrent(actor)) return;
                        status.setForeground(GREEN);
                        if (selfInvalidated) {
                            // After logging out, render rebuilds the window before the status text
                            // is set, so the message shows in the new state.
                            logout();
                            render();
                            status.setText("Доступ изменён. Войдите снова: прежняя сессия завершена.");
                        } else {
                            status.setText(decision == AdminAccessDecision.APPROVE
                                ? "Доступ к игре одобрен."
                                : decision == AdminAccessDecision.REJECT
                                ? "Заявка на доступ отклонена."
                                : "Доступ к игре отозван.");
                            updateAccountButton();
                            // Reloads the account list so the row shows the new revision for the
                            // next action.
                            adminAccounts();
                        }
                    });
                } catch (Exception error) {
                    // Any failure, contract breaks included, shows its message and re-enables the
                    // button so the admin can retry.
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) return;
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /*
         * Holds the launcher window's signed-in profile and token, and runs admin account actions from an
         * account panel. Each action first takes an AdminActor snapshot on the Swing thread and asks for
         * any confirmation or password there. It then makes the network call on a virtual-thread executor
         * and posts the result back with SwingUtilities.invokeLater. The snapshot is checked with
         * adminActorCurrent or actorPanelCurrent before the call and again before the UI is touched, so
         * results for a session that has since changed are dropped. One shared status label reports
         * progress and errors for every action.
         */

        /**
         * Validates the requested role, asks for confirmation and then the admin password, and on
         * a background thread reauthenticates and sends the update with expectedRevision. The
         * button is disabled while the request runs and re-enabled only on failure. On success the
         * account list is reloaded, or, if the admin changed their own role and the server reports
         * a change, the window logs out.
         */
        private void changeAccountRole(String username, String currentRole, String requestedRole,
                long expectedRevision, JButton button) {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            // Null becomes empty and is rejected by the pattern below; " admin " normalises to
            // "ADMIN", and Locale.ROOT keeps the upper-casing independent of the user's locale.
            String normalizedRole = requestedRole == null ? "" : requestedRole.trim().toUpperCase(Locale.ROOT);
            // Accepts 2 to 32 characters: a letter, then letters, digits or underscores; "A" alone
            // fails.
            if (!normalizedRole.matches("[A-Z][A-Z0-9_]{1,31}")) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Серверный каталог вернул некорректную роль.");
                return;
            }
            if (currentRole.equals(normalizedRole)) {
                status.setText("Роль аккаунта не изменилась.");
                return;
            }
            int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Изменить роль " + username + " с " + currentRole + " на " + normalizedRole
                            + "?\nАктивные сессии аккаунта будут закрыты.",
                    "Смена роли", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            String password = adminPassword("Подтвердите смену роли паролем");
            if (password == null) {
                return;
            }
            // The dialogs above block, so the session may have changed while they were open;
            // checking again here stops the action running under a different actor.
            if (!adminActorCurrent(actor)) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сессия администратора изменилась. Повторите действие.");
                return;
            }
            button.setEnabled(false);
            status.setForeground(INK);
            status.setText("Меняем роль " + username + "…");
            executor.submit(() -> {
                try {
                    // The value from reauthentication is passed to updateAccountRole; the password
                    // itself is used only inside this task.
                    String reauth = api.adminReauthenticate(actor.token(), password);
                    // Checked again after the blocking call, because the session may have changed
                    // while it ran.
                    if (!adminActorCurrent(actor)) {
                        throw new IOException("Сессия администратора изменилась. Повторите действие.");
                    }
                    JsonObject outcome = api.updateAccountRole(actor.token(), username,
                            expectedRevision, normalizedRole, reauth);
                    // Only a username match (ignoring case) together with a confirmed change
                    // counts as ending the admin's own session; an unchanged result keeps it.
                    boolean selfInvalidated = username.equalsIgnoreCase(actor.profile().username())
                            && adminActionChanged(outcome);
                    SwingUtilities.invokeLater(() -> {
                        // Stale results are dropped silently, leaving the UI to whatever session
                        // is now current.
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        status.setForeground(GREEN);
                        if (selfInvalidated) {
                            logout();
                            render();
                            status.setText("Роль изменена. Войдите снова: прежняя сессия завершена.");
                        } else {
                            status.setText("Роль " + username + " изменена на " + normalizedRole + ".");
                            adminAccounts();
                        }
                    });
                } catch (Exception error) {
                    // Any failure, including the session-changed IOException thrown above, shows
                    // its message and re-enables the button so the action can be retried.
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Sends enabled = true with expectedRevision and a null final argument after a single
         * session check, without a confirmation or password dialog. Otherwise it follows the same
         * disable, check, update and post-back steps as changeAccountRole, including logout when
         * the change affects the admin's own account.
         */
        private void changeAccountEnabled(String username, long expectedRevision, JButton button) {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            button.setEnabled(false);
            status.setForeground(INK);
            status.setText("Включаем аккаунт " + username + "…");
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        throw new IOException("Сессия администратора изменилась. Повторите действие.");
                    }
                    JsonObject outcome = api.updateAccountEnabled(actor.token(), username,
                            true, expectedRevision, null);
                    boolean selfInvalidated = username.equalsIgnoreCase(actor.profile().username())
                            && adminActionChanged(outcome);
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        status.setForeground(GREEN);
                        if (selfInvalidated) {
                            logout();
                            render();
                            status.setText("Аккаунт включён. Войдите снова: прежняя сессия завершена.");
                        } else {
                            status.setText("Аккаунт " + username + " включён.");
                            adminAccounts();
                        }
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!adminActorCurrent(actor)) {
                            return;
                        }
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Asks for a free-text reason pre-filled with initialValue and returns it trimmed, or null
         * on cancel or invalid input. Only the invalid case writes to the status label, so callers
         * can treat null as stop in both cases. E.g. "  ok " trims to "ok", length 2, and is
         * rejected; text containing a newline is rejected as a control character.
         */
        private String adminReason(String title, String initialValue) {
            Object value = JOptionPane.showInputDialog(MainWindow.this,
                    "Укажите причину (от 3 до 500 печатных символов):", title,
                    JOptionPane.PLAIN_MESSAGE, null, null, initialValue);
            if (value == null) {
                return null;
            }
            // String.valueOf turns the dialog's Object result into text before trimming.
            String reason = String.valueOf(value).trim();
            if (reason.length() < 3 || reason.length() > 500
                    || reason.chars().anyMatch(Character::isISOControl)) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Причина должна содержать от 3 до 500 печатных символов.");
                return null;
            }
            return reason;
        }

        /**
         * Shows a password field in an OK/Cancel dialog and returns the typed password, or null on
         * cancel or on empty input.
         */
        private String adminPassword(String title) {
            JPasswordField password = new JPasswordField(24);
            JPanel prompt = new JPanel(new BorderLayout(0, 8));
            prompt.add(new JLabel("Пароль текущего аккаунта администратора:"), BorderLayout.NORTH);
            prompt.add(password, BorderLayout.CENTER);
            int answer = JOptionPane.showConfirmDialog(MainWindow.this, prompt, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }
            // getPassword returns a char array that can be overwritten, which the finally block
            // relies on.
            char[] secret = password.getPassword();
            try {
                if (secret.length == 0) {
                    status.setForeground(PimmTheme.ERROR);
                    status.setText("Введите пароль администратора.");
                    return null;
                }
                // The String is built before the finally block overwrites the array, so the caller
                // still receives the password.
                return new String(secret);
            } finally {
                // Wipe the entered password from memory and from the field
                Arrays.fill(secret, '\0');
                password.setText("");
            }
        }

        /**
         * Returns true only when result.changed is a JSON boolean true; a missing key, a string
         * "true" or any other shape yields false.
         */
        private boolean adminActionChanged(JsonObject outcome) {
            try {
                // Gson returns null for a missing "result" and throws ClassCastException when it
                // is not an object; both end in a RuntimeException that the catch below turns into
                // false.
                JsonObject result = outcome.getAsJsonObject("result");
                return result.has("changed")
                        && result.get("changed").isJsonPrimitive()
                        && result.getAsJsonPrimitive("changed").isBoolean()
                        && result.get("changed").getAsBoolean();
            } catch (RuntimeException invalid) {
                return false;
            }
        }

        /**
         * Replaces the panel body with a loading label, fetches published notifications in the
         * background, then hands them to renderNotificationComposer. An error leaves the loading
         * label in place, recoloured, showing the error text.
         */
        private void notificationComposer() {
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                status.setForeground(PimmTheme.ERROR);
                status.setText("Сеанс администратора завершён. Войдите снова.");
                return;
            }
            body.removeAll();
            JLabel loading = label("Загрузка опубликованных уведомлений…", INK, 14, Font.BOLD);
            loading.setHorizontalAlignment(SwingConstants.CENTER);
            body.add(loading, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            executor.submit(() -> {
                try {
                    // Uses actorPanelCurrent, checked before the fetch and again before touching
                    // the body, so a request whose actor or panel is no longer current is
                    // abandoned.
                    if (!actorPanelCurrent(actor)) {
                        return;
                    }
                    JsonObject response = api.adminNotifications(actor.token());
                    // A reply without a notifications array is treated as an empty list rather
                    // than as an error.
                    JsonArray notices = response.has("notifications")
                            && response.get("notifications").isJsonArray()
                            ? response.getAsJsonArray("notifications") : new JsonArray();
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) {
                            return;
                        }
                        renderNotificationComposer(actor, notices);
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) {
                            return;
                        }
                        loading.setForeground(PimmTheme.ERROR);
                        loading.setText("Уведомления не загружены: " + error.getMessage());
                    });
                }
            });
        }

        /*
         * Builds Swing forms inside the account area: an admin composer that publishes and deletes pop-up
         * notifications, and a bug-report form. Each form is built fresh into the shared `body` panel,
         * replacing whatever was there. Button handlers read field values on the event thread, disable the
         * button, and run the blocking API call on a virtual-thread executor. Results come back to the
         * event thread through SwingUtilities.invokeLater. An `AdminActor` snapshot travels with each
         * async step and is re-checked before the call and before any UI update, so a response that
         * arrives after the panel or session changed is dropped.
         */

        /**
         * `notices` is expected to be a JSON array of objects with title, audience, created and id
         * fields. Null or empty shows a placeholder line instead of cards.
         */
        private void renderNotificationComposer(AdminActor actor, JsonArray notices) {
            // Returns before clearing `body`, so a notice list fetched for an earlier actor cannot
            // overwrite the current panel.
            if (!actorPanelCurrent(actor)) return;
            body.removeAll();
            VerticalScrollPanel form = new VerticalScrollPanel();
            form.setOpaque(false);
            form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
            form.setBorder(BorderFactory.createEmptyBorder(18, 28, 18, 28));

            JLabel heading = label("Новое всплывающее уведомление", INK, 22, Font.BOLD);
            heading.setAlignmentX(LEFT_ALIGNMENT);
            form.add(heading);
            form.add(Box.createVerticalStrut(12));

            JTextField title = field("");
            JTextArea message = editableArea(5);
            JTextField color = field("#8B5CF6");
            JComboBox<String> position = styledCombo(new JComboBox<>(
                    new String[]{"TOP_RIGHT", "TOP_LEFT", "BOTTOM_RIGHT", "BOTTOM_LEFT"}));
            JComboBox<String> animation = styledCombo(new JComboBox<>(new String[]{"SLIDE", "FADE", "BOUNCE"}));
            // Two fixed audiences come first, then every role id from PimmRoles in definition
            // order. If a role id matches STAFF or ALL, it appears twice in the combo.
            List<String> audiences = new ArrayList<>();
            audiences.add("STAFF");
            audiences.add("ALL");

            for (PimmRoles.Definition role : PimmRoles.definitions()) {
                audiences.add(role.id);
            }
            JComboBox<String> audience = styledCombo(new JComboBox<>(audiences.toArray(new String[0])));

            addReportField(form, "Заголовок", title, 40);
            addReportField(form, "Текст", new JScrollPane(message), 105);
            addReportField(form, "Цвет #RRGGBB", color, 40);
            addReportField(form, "Расположение", position, 40);
            addReportField(form, "Анимация", animation, 40);
            addReportField(form, "Получатели", audience, 40);

            JButton send = goldButton("ОПУБЛИКОВАТЬ", 170);
            // All component values are read here on the event thread. The worker lambda only sees
            // these captured strings and never touches Swing components.
            send.addActionListener(event -> {
                String notificationTitle = title.getText();
                String notificationMessage = message.getText();
                String notificationColor = color.getText();
                String notificationPosition = String.valueOf(position.getSelectedItem());
                String notificationAnimation = String.valueOf(animation.getSelectedItem());
                String notificationAudience = String.valueOf(audience.getSelectedItem());
                // Checked before disabling the button, so a stale panel is left untouched.
                if (!actorPanelCurrent(actor)) return;
                send.setEnabled(false);
                // The actor is checked three times: before the network call, and again inside each
                // invokeLater callback, because the panel may change while the request is in
                // flight.
                executor.submit(() -> {
                    try {
                        if (!actorPanelCurrent(actor)) return;
                        api.createNotification(actor.token(), notificationTitle, notificationMessage,
                                notificationColor, notificationPosition, notificationAnimation, notificationAudience);
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) return;
                            notifications.show(notificationTitle, notificationMessage, TrayIcon.MessageType.INFO);
                            status.setText("Уведомление опубликовано.");
                            // On success `send` is not re-enabled. Instead, notificationComposer()
                            // is called again, and the status text set just above stays on the
                            // shared label.
                            notificationComposer();
                        });
                    } catch (Exception error) {
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) return;
                            send.setEnabled(true);
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(event -> adminAccounts());
            form.add(actionRow(send, back));

            form.add(Box.createVerticalStrut(18));
            JLabel published = label("ОПУБЛИКОВАННЫЕ СООБЩЕНИЯ", PimmTheme.TEXT_PRIMARY, 15, Font.BOLD);
            published.setAlignmentX(LEFT_ALIGNMENT);
            form.add(published);
            form.add(Box.createVerticalStrut(8));
            // Both null and an empty array lead to the same placeholder.
            if (notices == null || notices.isEmpty()) {
                JLabel empty = label("Опубликованных уведомлений пока нет.", PimmTheme.TEXT_MUTED, 12, Font.PLAIN);
                empty.setAlignmentX(LEFT_ALIGNMENT);
                form.add(empty);
            } else {
                for (JsonElement element : notices) {
                    // Array entries that are not objects are skipped without any message.
                    if (!element.isJsonObject()) continue;
                    JsonObject notice = element.getAsJsonObject();
                    PimmSurface card = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT);
                    card.setLayout(new BorderLayout(10, 4));
                    card.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
                    card.setAlignmentX(LEFT_ALIGNMENT);
                    // Caps the height because BoxLayout would otherwise stretch each card to fill
                    // spare vertical space.
                    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));
                    JPanel copy = transparent(new BorderLayout(0, 3));
                    // Missing fields fall back to defaults: the title uses the placeholder text,
                    // audience shows STAFF, and created is blank.
                    copy.add(label(jsonText(notice, "title", "Без заголовка"), PimmTheme.TEXT_PRIMARY, 13, Font.BOLD),
                            BorderLayout.NORTH);
                    copy.add(label(jsonText(notice, "audience", "STAFF") + "  •  " + jsonText(notice, "created", ""),
                            PimmTheme.TEXT_MUTED, 10, Font.PLAIN), BorderLayout.SOUTH);
                    card.add(copy, BorderLayout.CENTER);
                    // The id defaults to an empty string when absent, which fails the pattern
                    // below and leaves the button disabled. An id such as "12-0a1b2c3d" enables
                    // it.
                    String noticeId = jsonText(notice, "id", "");
                    JButton remove = darkButton("УДАЛИТЬ", 105);
                    remove.setForeground(new Color(235, 112, 112));
                    remove.setPreferredSize(new Dimension(105, 36));
                    // Deletion is offered only for ids in the expected "<number>-<8 hex digits>" form.
                    remove.setEnabled(noticeId.matches("[0-9]+-[A-Fa-f0-9]{8}"));
                    remove.addActionListener(event -> deleteNotification(actor, noticeId, remove));
                    card.add(remove, BorderLayout.EAST);
                    form.add(card);
                    form.add(Box.createVerticalStrut(7));
                }
            }
            // revalidate() is needed after removeAll/add so the layout is recomputed. Without it,
            // the old size and content can stay visible until the next resize.
            body.add(form, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Asks for confirmation with a modal dialog on the event thread, then follows the same
         * disable, submit and callback pattern as publishing.
         */
        private void deleteNotification(AdminActor actor, String id, JButton button) {
            int answer = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Удалить опубликованное сообщение для всех получателей?",
                    "Удаление уведомления", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the dialog, cancels the delete.
            if (answer != JOptionPane.YES_OPTION) return;
            // Checked after the dialog because the session can change while the modal dialog is
            // open.
            if (!actorPanelCurrent(actor)) return;
            button.setEnabled(false);
            executor.submit(() -> {
                try {
                    if (!actorPanelCurrent(actor)) return;
                    api.deleteNotification(actor.token(), id);
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        // Sets green explicitly because an earlier failure may have left the label
                        // red.
                        status.setForeground(GREEN);
                        status.setText("Уведомление удалено.");
                        notificationComposer();
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (!actorPanelCurrent(actor)) return;
                        button.setEnabled(true);
                        status.setForeground(PimmTheme.ERROR);
                        status.setText(error.getMessage());
                    });
                }
            });
        }

        /**
         * Rebuilds `body` as the bug-report form. Unlike the composer, its async steps are guarded
         * with adminActorCurrent and with a check that the button is still inside this window.
         */
        private void bugForm() {
            body.removeAll();
            JComboBox<String> category = styledCombo(new JComboBox<>(new String[]{
                    "Minecraft / вылет",
                    "Моды и сборка",
                    "Лаунчер / обновление",
                    "Скин / плащ / гардероб",
                    "Квесты и партия",
                    "Другое"
            }));
            category.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            category.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            JTextField title = field("");
            JTextArea description = editableArea(5);
            JTextArea steps = editableArea(4);
            JTextArea expected = editableArea(3);
            JTextArea logs = editableArea(7);
            // Pre-filled with log.supportBundle(48_000). The area is editable, so the user can
            // change or trim the text before it is sent.
            logs.setText(log.supportBundle(48_000));

            VerticalScrollPanel form = new VerticalScrollPanel();
            form.setOpaque(false);
            form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
            form.setBorder(BorderFactory.createEmptyBorder(14, 26, 18, 26));
            JLabel heading = label("Сообщить об ошибке", INK, 22, Font.BOLD);
            heading.setAlignmentX(LEFT_ALIGNMENT);
            form.add(heading);
            JTextArea hint = area("Опишите проблему по шагам. Технический журнал уже приложен автоматически — пароль и токен аккаунта в него не входят.",
                    new Color(71, 86, 109), 12);
            hint.setAlignmentX(LEFT_ALIGNMENT);
            hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
            form.add(Box.createVerticalStrut(4));
            form.add(hint);
            form.add(Box.createVerticalStrut(14));

            addReportField(form, "Раздел", category, 40);
            addReportField(form, "Краткое название ошибки", title, 40);
            addReportField(form, "Что произошло?", new JScrollPane(description), 105);
            addReportField(form, "Как повторить проблему — по шагам", new JScrollPane(steps), 90);
            addReportField(form, "Как должно было работать?", new JScrollPane(expected), 78);
            JCheckBox includeLogs = new JCheckBox("Приложить технический журнал PIMM", true);
            includeLogs.setOpaque(false);
            includeLogs.setForeground(INK);
            includeLogs.setFont(new Font("Segoe UI", Font.BOLD, 12));
            includeLogs.setAlignmentX(LEFT_ALIGNMENT);
            form.add(includeLogs);
            form.add(Box.createVerticalStrut(7));
            JScrollPane logsScroll = new JScrollPane(logs);
            logsScroll.setAlignmentX(LEFT_ALIGNMENT);
            logsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));
            // Unchecking both disables and hides the log area. The revalidate closes the gap it
            // leaves in the BoxLayout column.
            includeLogs.addActionListener(event -> {
                logs.setEnabled(includeLogs.isSelected());
                logsScroll.setVisible(includeLogs.isSelected());
                form.revalidate();
            });
            form.add(logsScroll);
            form.add(Box.createVerticalStrut(14));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            buttons.setOpaque(false);
            buttons.setAlignmentX(LEFT_ALIGNMENT);
            JButton send = goldButton("ОТПРАВИТЬ ОТЧЁТ", 205);
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(event -> render());
            send.addActionListener(event -> {
                String reportTitle = title.getText().trim();
                String reportDescription = description.getText().trim();
                String reportSteps = steps.getText().trim();
                String reportExpected = expected.getText().trim();
                String reportCategory = String.valueOf(category.getSelectedItem());
                // When the box is unchecked, an empty string is sent rather than the area's text,
                // even though the text is kept for re-checking.
                String reportLogs = includeLogs.isSelected() ? logs.getText() : "";
                // The actor is captured before validation, but no work starts until both the
                // required-field check and the null-actor check pass.
                AdminActor actor = captureAdminActor();
                // Title, description and steps are required after trimming, so whitespace-only
                // input is rejected. The "expected" field may be empty.
                if (reportTitle.isBlank() || reportDescription.isBlank() || reportSteps.isBlank()) {
                    status.setForeground(new Color(201, 68, 68));
                    status.setText("Заполните название, описание и шаги воспроизведения.");
                    return;
                }
                if (actor == null) {
                    status.setForeground(new Color(201, 68, 68));
                    status.setText("Сеанс аккаунта завершён. Войдите снова и повторите отправку.");
                    return;
                }
                send.setEnabled(false);
                send.setText("ОТПРАВКА…");
                executor.submit(() -> {
                    try {
                        if (!adminActorCurrent(actor)) return;
                        JsonObject response = api.sendBugReport(actor.token(), reportCategory, reportTitle,
                                reportDescription, reportSteps, reportExpected, reportLogs);
                        // The response must include "id". If it is absent, Gson returns null, the
                        // resulting exception falls into the catch block, and the button is
                        // re-enabled.
                        String id = response.get("id").getAsString();
                        SwingUtilities.invokeLater(() -> {
                            // getWindowAncestor returns null once `send` is detached, for example
                            // after NAZAD rebuilt `body`. In that case a late reply neither pops a
                            // dialog nor edits a form that is gone.
                            if (!adminActorCurrent(actor) || SwingUtilities.getWindowAncestor(send) != MainWindow.this)
                                return;
                            status.setForeground(new Color(64, 137, 99));
                            status.setText("Отчёт принят сервером: " + id);
                            JOptionPane.showMessageDialog(MainWindow.this,
                                    "Отчёт отправлен администратору.\nНомер обращения: " + id,
                                    "Баг-репорт PIMM", JOptionPane.INFORMATION_MESSAGE);
                            // Returns to the main account screen only after the modal confirmation
                            // is dismissed.
                            render();
                        });
                    } catch (Exception error) {
                        SwingUtilities.invokeLater(() -> {
                            if (!adminActorCurrent(actor) || SwingUtilities.getWindowAncestor(send) != MainWindow.this)
                                return;
                            send.setEnabled(true);
                            // Restores the original label that was replaced by the "sending" text.
                            send.setText("ОТПРАВИТЬ ОТЧЁТ");
                            status.setForeground(new Color(201, 68, 68));
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            buttons.add(send);
            buttons.add(back);
            form.add(buttons);
            body.add(form, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Adds a bold caption, a 5-pixel gap, the component capped at `height`, and an 11-pixel
         * gap. Both caption and component are set to LEFT_ALIGNMENT because mixed alignments in a
         * BoxLayout column shift their left edges apart. Text areas are passed in their
         * JScrollPane with taller caps, such as 105.
         */
        private void addReportField(JPanel form, String title, JComponent component, int height) {
            JLabel heading = label(title, INK, 12, Font.BOLD);
            heading.setAlignmentX(LEFT_ALIGNMENT);
            component.setAlignmentX(LEFT_ALIGNMENT);
            component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
            form.add(heading);
            form.add(Box.createVerticalStrut(5));
            form.add(component);
            form.add(Box.createVerticalStrut(11));
        }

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

        /*
         * Builds the administrator views of a Swing launcher window: a shared quote list editor and a list
         * of player bug reports that can be filtered, given a state, annotated or deleted through
         * PimmApiClient. Each view clears the AccountPanel's body and adds a newly built component tree,
         * so every re-render replaces the screen instead of patching it. Server calls run on a
         * virtual-thread executor, and their results come back to the event thread through
         * SwingUtilities.invokeLater. Before and after every call, a captured actor is checked with
         * actorPanelCurrent or adminActorCurrent so that stale results are dropped, and one shared status
         * label reports progress and errors.
         */

        /**
         * Runs on the event thread. It returns early when actorPanelCurrent rejects the actor,
         * which keeps a late result from drawing over a newer screen.
         */
        private void renderQuoteEditor(AdminActor actor, JsonObject state) {
            if (!actorPanelCurrent(actor)) {
                return;
            }
            // A missing or non-array "quotes" value gives an empty editor instead of an exception.
            JsonArray quotes = state.has("quotes") && state.get("quotes").isJsonArray()
                    ? state.getAsJsonArray("quotes") : new JsonArray();
            // The revision is read once, when the editor is built. Save sends this same number
            // with the new list, and it falls back to 0 when the field is absent or not a
            // primitive.
            long revision = state.has("revision") && state.get("revision").isJsonPrimitive()
                    ? state.get("revision").getAsLong() : 0L;
            JTextArea editor = editableArea(16);
            StringBuilder lines = new StringBuilder();
            // Each quote goes on its own line, so the text round-trips through the split used on
            // save.
            for (JsonElement quote : quotes) {
                lines.append(quote.getAsString()).append('\n');
            }
            editor.setText(lines.toString());

            JPanel shell = new JPanel(new BorderLayout(0, 10));
            shell.setOpaque(false);
            shell.setBorder(BorderFactory.createEmptyBorder(18, 25, 18, 25));
            JPanel heading = new JPanel(new BorderLayout());
            heading.setOpaque(false);
            heading.add(label("Общий цитатник PIMM", INK, 21, Font.BOLD), BorderLayout.NORTH);
            heading.add(label("Одна строка — одна цитата. Максимум 200 строк по 240 символов.",
                    new Color(71, 86, 109), 12, Font.PLAIN), BorderLayout.SOUTH);
            shell.add(heading, BorderLayout.NORTH);
            shell.add(new JScrollPane(editor), BorderLayout.CENTER);

            JButton save = goldButton("СОХРАНИТЬ ЦИТАТЫ", 190);
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(e -> render());
            save.addActionListener(e -> {
                // One non-blank line per quote
                JsonArray updated = new JsonArray();
                // The pattern \R splits on any line break, including \r\n. For example, "a\r\n  \n
                // b " becomes ["a", "b"] after trimming and dropping blank lines.
                for (String line : editor.getText().split("\\R")) {
                    String value = line.trim();
                    if (!value.isEmpty()) {
                        updated.add(value);
                    }
                }
                // An all-blank editor never reaches the server. Only the status message changes,
                // and the save button stays enabled.
                if (updated.isEmpty()) {
                    status.setText("Добавьте хотя бы одну цитату.");
                    return;
                }
                // The actorPanelCurrent check is repeated here, at the start of the task and
                // inside each invokeLater, so a panel that went stale at any point ignores the
                // outcome.
                if (!actorPanelCurrent(actor)) {
                    return;
                }
                // Disabling the button blocks double submits. Only the failure path re-enables it,
                // because success rebuilds the screen through quoteEditor.
                save.setEnabled(false);
                executor.submit(() -> {
                    try {
                        if (!actorPanelCurrent(actor)) {
                            return;
                        }
                        // This call and refreshQuotes both run on the virtual thread before any UI
                        // work is posted back. An exception from either one lands in the catch
                        // below.
                        api.updateQuotes(actor.token(), updated, revision);
                        refreshQuotes();
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            status.setText("Общий цитатник обновлён и перечитан с сервера.");
                            quoteEditor();
                        });
                    } catch (Exception error) {
                        // The error message is shown as it is, and the button is re-enabled so the
                        // same edit can be retried.
                        SwingUtilities.invokeLater(() -> {
                            if (!actorPanelCurrent(actor)) {
                                return;
                            }
                            save.setEnabled(true);
                            status.setText(error.getMessage());
                        });
                    }
                });
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            buttons.setOpaque(false);
            buttons.add(save);
            buttons.add(back);
            shell.add(buttons, BorderLayout.SOUTH);

            // removeAll, then add, then revalidate and repaint: revalidate recomputes the layout
            // for the new children, and repaint clears what the old ones drew.
            body.removeAll();
            body.add(shell, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
        }

        /**
         * Opens the list with the filter that BugReportFilter.initial picks for this data.
         */
        private void renderReports(JsonArray reports) {
            renderReports(reports, BugReportFilter.initial(reports));
        }

        /**
         * Redraws everything from the given array. Changing the filter re-renders from memory
         * without fetching again, and only the refresh button reloads from the server.
         */
        private void renderReports(JsonArray reports, BugReportFilter filter) {
            int news = 0;
            int work = 0;
            int done = 0;
            // Any state other than RESOLVED or REVIEWING counts as new, including a missing one.
            // States NEW, REVIEWING, RESOLVED and null give 2 new, 1 in work and 1 done.
            for (JsonElement reportElement : reports) {
                JsonObject envelope = reportElement.getAsJsonObject();
                String state = BugReportFilter.state(envelope);
                if ("RESOLVED".equals(state)) {
                    done++;
                } else if ("REVIEWING".equals(state)) {
                    work++;
                } else {
                    news++;
                }
            }
            JPanel list = new VerticalScrollPanel();
            list.setOpaque(false);
            list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
            list.setBorder(BorderFactory.createEmptyBorder(12, 18, 18, 18));

            JLabel heading = label("Баг-репорты игроков", INK, 22, Font.BOLD);
            heading.setAlignmentX(Component.LEFT_ALIGNMENT);
            list.add(heading);
            list.add(Box.createVerticalStrut(5));
            JTextArea summary = area("Новые: " + news + "   •   В работе: " + work + "   •   "
                    + "Проверенные: " + done + "   •   "
                    + "Всего: " + reports.size(), new Color(71, 86, 109), 13);
            summary.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Capping the height stops BoxLayout from stretching the summary to fill spare
            // vertical space.
            summary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
            list.add(summary);
            list.add(Box.createVerticalStrut(10));

            JComboBox<BugReportFilter> scope = styledCombo(
                    new JComboBox<>(BugReportFilter.values()));
            scope.setFont(new Font("Segoe UI", Font.BOLD, 12));
            scope.setMaximumSize(new Dimension(230, 38));
            scope.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The selection is set before the listener is attached, so setting it does not trigger
            // a re-render.
            scope.setSelectedItem(filter);
            scope.addActionListener(event -> {
                BugReportFilter selected = (BugReportFilter) scope.getSelectedItem();
                // Reselecting the active filter does nothing, and any other choice rebuilds the
                // whole list with the same reports.
                if (selected != null && selected != filter) {
                    renderReports(reports, selected);
                }
            });
            list.add(scope);
            list.add(Box.createVerticalStrut(14));

            int visible = 0;
            for (JsonElement reportElement : reports) {
                JsonObject envelope = reportElement.getAsJsonObject();
                String state = BugReportFilter.state(envelope);
                // The state is still computed for every report, but only reports that pass the
                // filter get a card.
                if (!filter.matches(envelope)) {
                    continue;
                }
                list.add(reportCard(envelope, state));
                list.add(Box.createVerticalStrut(12));
                visible++;
            }
            if (visible == 0) {
                // The hint about other filters appears only when OPEN is empty and at least one
                // resolved report exists. Every other empty case gets the generic message.
                String message = filter == BugReportFilter.OPEN && done > 0
                        ? "Открытых баг-репортов нет. Завершённые доступны в «ПРОВЕРЕННЫЕ» или «ВСЕ»."
                        : "В выбранном разделе баг-репортов нет.";
                JLabel empty = label(message, new Color(92, 104, 125), 14, Font.PLAIN);
                empty.setAlignmentX(Component.LEFT_ALIGNMENT);
                list.add(empty);
                list.add(Box.createVerticalStrut(20));
            }

            JButton refresh = goldButton("ОБНОВИТЬ СПИСОК", 190);
            refresh.addActionListener(e -> adminReports());
            JButton back = darkButton("НАЗАД", 100);
            back.addActionListener(e -> render());
            list.add(actionRow(refresh, back));

            body.removeAll();
            body.add(list, BorderLayout.CENTER);
            body.revalidate();
            body.repaint();
            // Resets the color to green, because an earlier failure in updateReport or
            // deleteReport may have left it red.
            status.setForeground(new Color(64, 137, 99));
            status.setText("Каждый баг-репорт хранится на сервере и имеет отдельный статус.");
        }

        /**
         * The state chooses both the accent color and the badge text. Unknown or missing states
         * get the red "new" styling.
         */
        private JPanel reportCard(JsonObject envelope, String state) {
            JsonObject report = envelope.getAsJsonObject("report");
            Color accent = "RESOLVED".equals(state) ? new Color(57, 145, 100)
                    : "REVIEWING".equals(state) ? new Color(202, 139, 35) : new Color(192, 65, 76);
            PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, accent);
            card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
            card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Caps the card at 760 pixels, so BoxLayout can widen it but never make it taller than
            // that.
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 760));

            JPanel headline = new JPanel(new BorderLayout(10, 0));
            headline.setOpaque(false);
            headline.setAlignmentX(Component.LEFT_ALIGNMENT);
            headline.add(label(jsonText(report, "title", "Без названия"), INK, 16, Font.BOLD),
                    BorderLayout.CENTER);
            String badgeText = "RESOLVED".equals(state) ? "ПРОВЕРЕНО"
                    : "REVIEWING".equals(state) ? "В РАБОТЕ" : "НОВОЕ";
            JLabel badge = label(badgeText, Color.WHITE, 11, Font.BOLD);
            badge.setOpaque(true);
            badge.setBackground(accent);
            badge.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));
            headline.add(badge, BorderLayout.EAST);
            card.add(headline);
            card.add(Box.createVerticalStrut(5));
            card.add(label(jsonText(report, "category", "Другое") + "  •  "
                    + jsonText(envelope, "username", "?") + "  •  "
                    + jsonText(envelope, "received", ""), new Color(85, 99, 120), 11, Font.PLAIN));
            card.add(Box.createVerticalStrut(9));

            // The description block is always added, even when empty, while the steps, expected
            // result and logs blocks appear only when they are not blank.
            card.add(reportTextBlock("ЧТО ПРОИЗОШЛО", jsonText(report, "description", ""), 92));
            String steps = jsonText(report, "steps", "");
            if (!steps.isBlank()) {
                card.add(reportTextBlock("КАК ПОВТОРИТЬ", steps, 86));
            }
            String expected = jsonText(report, "expected", "");
            if (!expected.isBlank()) {
                card.add(reportTextBlock("ОЖИДАЕМЫЙ РЕЗУЛЬТАТ", expected, 70));
            }
            String logs = jsonText(report, "logs", "");
            if (!logs.isBlank()) {
                card.add(reportTextBlock("ТЕХНИЧЕСКИЙ ЖУРНАЛ", logs, 118));
            }

            JTextField note = field(jsonText(envelope, "adminNote", ""));
            note.setToolTipText("Комментарий администратора по этому обращению");
            note.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            note.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(label("Заметка администратора", INK, 11, Font.BOLD));
            card.add(Box.createVerticalStrut(4));
            card.add(note);
            card.add(Box.createVerticalStrut(9));

            // Every action button on the card sends this id. A missing id becomes an empty string
            // and is still sent.
            String id = jsonText(envelope, "id", "");
            JButton newState = darkButton("НОВОЕ", 100);
            JButton reviewing = darkButton("В РАБОТЕ", 135);
            JButton resolved = goldButton("ПРОВЕРЕНО", 155);
            JButton saveNote = darkButton("СОХРАНИТЬ ЗАМЕТКУ", 190);
            JButton delete = darkButton("УДАЛИТЬ", 110);
            delete.setForeground(PimmTheme.ERROR);
            newState.addActionListener(e -> updateReport(id, "NEW", note.getText(), newState));
            reviewing.addActionListener(e -> updateReport(id, "REVIEWING", note.getText(), reviewing));
            resolved.addActionListener(e -> updateReport(id, "RESOLVED", note.getText(), resolved));
            // Saving a note resends the state the card was built with, so it does not change the
            // state unless the server changed it since the last render.
            saveNote.addActionListener(e -> updateReport(id, state, note.getText(), saveNote));
            delete.addActionListener(e -> deleteReport(id, delete));
            card.add(actionRow(newState, reviewing, resolved, saveNote, delete));
            card.add(Box.createVerticalStrut(4));
            // The reviewer part is added only when the envelope has a "reviewedBy" key.
            card.add(label("ID: " + id + (envelope.has("reviewedBy")
                    ? "  •  Последний администратор: " + jsonText(envelope, "reviewedBy", "") : ""),
                    PimmTheme.TEXT_MUTED, 10, Font.PLAIN));
            return card;
        }

        private JPanel reportTextBlock(String title, String text, int height) {
            JPanel block = new JPanel(new BorderLayout(0, 4));
            block.setOpaque(false);
            block.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The height argument caps how tall the block can grow, and the scroll pane handles
            // longer text.
            block.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
            block.add(label(title, PimmTheme.ARCANE_ACCENT, 10, Font.BOLD), BorderLayout.NORTH);
            JTextArea textArea = area(text, PimmTheme.TEXT_SECONDARY, 12);
            JScrollPane scroll = new JScrollPane(textArea);
            scroll.setBorder(BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE));
            block.add(scroll, BorderLayout.CENTER);
            return block;
        }

        /**
         * Shared by the four state and note buttons. The clicked button is passed in, so only that
         * button is disabled while the call is in flight.
         */
        private void updateReport(String id, String newState, String note, JButton button) {
            // A null actor means captureAdminActor gave nothing to act with, and the click is
            // ignored without any UI change.
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            button.setEnabled(false);
            status.setText("Сохраняем состояние обращения " + id + "…");
            // The request sends the token held in the captured actor, and the window field is not
            // read here.
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    api.updateBugReport(actor.token(), id, newState, note);
                    SwingUtilities.invokeLater(() -> {
                        // Reloads only if the actor is still current and body is still inside this
                        // window. A panel that has been detached or replaced skips the reload.
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            adminReports();
                        }
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            button.setEnabled(true);
                            // Errors turn the status red. The next successful renderReports turns
                            // it green again.
                            status.setForeground(new Color(201, 68, 68));
                            status.setText(error.getMessage());
                        }
                    });
                }
            });
        }

        /**
         * The confirmation dialog is modal and runs on the event thread before anything else.
         * Choosing No or closing the dialog leaves everything untouched.
         */
        private void deleteReport(String id, JButton button) {
            int confirm = JOptionPane.showConfirmDialog(MainWindow.this,
                    "Удалить баг-репорт " + id + " и связанную заявку поддержки?", "Удаление баг-репорта",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            // The actor is captured only after confirmation, so the check reflects the state at
            // the moment the user agreed.
            AdminActor actor = captureAdminActor();
            if (actor == null) {
                return;
            }
            button.setEnabled(false);
            status.setText("Удаляем обращение " + id + "…");
            executor.submit(() -> {
                try {
                    if (!adminActorCurrent(actor)) {
                        return;
                    }
                    api.deleteBugReport(actor.token(), id);
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            adminReports();
                        }
                    });
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> {
                        if (adminActorCurrent(actor) && SwingUtilities.getWindowAncestor(body) == MainWindow.this) {
                            button.setEnabled(true);
                            status.setForeground(new Color(201,68,68));
                            status.setText(error.getMessage());
                        }
                    });
                }
            });
        }

        /**
         * Returns the fallback when the object is null, the field is missing or the field is JSON
         * null. For example, {"title": null} gives "Без названия".
         */
        private String jsonText(JsonObject object, String field, String fallback) {
            return object != null && object.has(field) && !object.get(field).isJsonNull()
                    ? object.get(field).getAsString() : fallback;
        }


        /**
         * Returns the member only when it is a JSON number that converts exactly to a non-negative
         * long. For example, 42 gives 42, while -3, 12.5 and the string "7" all give `fallback`.
         */
        private long jsonLong(JsonObject object, String name, long fallback) {
            try {
                if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()
                        || !object.getAsJsonPrimitive(name).isNumber()) {
                    return fallback;
                }
                // `longValueExact` throws on a fractional part or a value outside the long range
                // instead of truncating it. The catch below turns that into the fallback.
                long value = object.getAsJsonPrimitive(name).getAsBigDecimal().longValueExact();
                return value >= 0 ? value : fallback;
            } catch (RuntimeException invalid) {
                return fallback;
            }
        }

        /**
         * Accepts only a real JSON boolean, so the string "true" or the number 1 yields
         * `fallback`.
         */
        private boolean jsonBoolean(JsonObject object, String name, boolean fallback) {
            try {
                if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()
                        || !object.getAsJsonPrimitive(name).isBoolean()) {
                    return fallback;
                }
                return object.get(name).getAsBoolean();
            } catch (RuntimeException invalid) {
                return fallback;
            }
        }

    }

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

    /*
     * Builds the administrator's account-management page from server JSON. requireAdminBootstrap
     * checks the control-plane bootstrap and returns the actor's role, priority and permitted actions.
     * renderAdminAccounts combines those with the account and role arrays to draw one card per
     * account. A card's buttons are enabled only when the account's access state is coherent, its role
     * is in the role catalogue, the action is permitted and a non-negative revision is present. Each
     * render replaces the shared body panel and reports through the shared status label.
     */

    /**
     * Passed to changeGameAccess: APPROVE or REVOKE from the main access button depending on the
     * approved flag, REJECT only from the separate reject button.
     */
    private enum AdminAccessDecision {
        APPROVE,
        REJECT,
        REVOKE
    }

    /*
     * Builds the launcher's main frame from a set of nested Swing helpers and immutable records that
     * carry admin, session and settings data. The shared state here is the `config` and `log` fields,
     * which `createLaunchPanel` reads when it builds the launch view. `PimmOverlay` stretches over its
     * parent and centres a card containing the caller's body. Its close button and Escape both run the
     * caller's `closeAction`, and `close()` runs `afterClose` once. `UpdateProgressDialog.progress`
     * can be called from any thread because it moves its UI updates onto the event dispatch thread.
     */

    /**
     * Translucent full-size layer that dims whatever lies underneath and centres a modal card
     * inside it.
     */
    private static final class PimmOverlay extends JPanel {
        private final PimmSurface card = new PimmSurface(PimmSurface.Level.MODAL, PimmTheme.BORDER_ACTIVE);
        private final Dimension requestedSize;
        private final int sideInset;
        private final Runnable afterClose;
        private final javax.swing.Timer entrance;
        private float alpha;
        private boolean closed;

        PimmOverlay(String title, Component body, int width, int height, Runnable closeAction,
                    Runnable afterClose, boolean animate) {
            this.afterClose = afterClose;
            // Starting at 0 makes the entrance timer fade the overlay in. Without animation it is
            // fully visible at once.
            this.alpha = animate ? 0f : 1f;
            requestedSize = new Dimension(width, height);
            // The body may set the side margin through a client property, clamped to 32–96. A
            // value of 120 becomes 96, 10 becomes 32, and a missing or non-Integer value gives 32.
            Object configuredInset = body instanceof JComponent component
                    ? component.getClientProperty("pimm.overlay.sideInset") : null;
            sideInset = configuredInset instanceof Integer value
                    ? Math.max(32, Math.min(96, value)) : 32;
            // The null layout works together with the `doLayout` override, which places the card
            // by hand.
            setOpaque(false); setFocusable(true); setLayout(null);
            card.setPreferredSize(new Dimension(width, height));
            // A zero minimum lets `doLayout` shrink the card below its preferred size in a small
            // window.
            card.setMinimumSize(new Dimension(0, 0));
            card.setLayout(new BorderLayout(0, 10));
            card.setBorder(BorderFactory.createEmptyBorder(14, 18, 17, 18));
            JPanel header = new JPanel(new BorderLayout());
            header.setOpaque(false);
            header.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(77, 207, 225, 100)),
                    BorderFactory.createEmptyBorder(0, 3, 10, 0)));
            JPanel heading = new JPanel();
            heading.setOpaque(false);
            heading.setLayout(new BoxLayout(heading, BoxLayout.Y_AXIS));
            JLabel pageTitle = label(title, PimmTheme.TEXT_PRIMARY, 23, Font.BOLD);
            pageTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            heading.add(pageTitle);
            header.add(heading, BorderLayout.WEST);
            JButton close = lightButton("×", 42);
            close.setPreferredSize(new Dimension(42, 34));
            // The close button runs the caller's `closeAction` rather than `close()`, so the owner
            // decides how the overlay is removed.
            close.addActionListener(event -> closeAction.run());
            header.add(close, BorderLayout.EAST);
            card.add(header, BorderLayout.NORTH);
            card.add(body, BorderLayout.CENTER);
            add(card);
            // Swallows mouse events so they do not reach the content underneath.
            addMouseListener(new MouseAdapter() {});
            // `WHEN_IN_FOCUSED_WINDOW` makes Escape work even while focus sits in a field inside
            // the body.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close");
            getActionMap().put("close", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) { closeAction.run(); }
            });
            // Each 16 ms tick adds 0.065 to the opacity. That gives 0.975 after 15 ticks, and the
            // 16th tick clamps to 1 and stops the timer, so the fade lasts about a quarter second.
            entrance = new javax.swing.Timer(16, event -> {
                alpha = Math.min(1f, alpha + 0.065f); repaint();
                if (alpha >= 1f) ((javax.swing.Timer) event.getSource()).stop();
            });
            if (animate) entrance.start();
        }

        @Override public void doLayout() {
            // The card is capped by the requested size and by the space left after the margins.
            // With 900 requested, a width of 800 and an inset of 32, the width is min(900, 736) =
            // 736. The `max(1, ...)` keeps the size positive in a tiny window.
            int width = Math.max(1, Math.min(requestedSize.width, getWidth() - sideInset * 2));
            int height = Math.max(1, Math.min(requestedSize.height, getHeight() - 64));
            card.setBounds((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
        }

        @Override public void paint(Graphics graphics) {
            Graphics2D copy = (Graphics2D) graphics.create();
            // Applying the alpha in `paint` fades the whole subtree, children included, not just
            // the backdrop.
            copy.setComposite(AlphaComposite.SrcOver.derive(alpha));
            super.paint(copy); copy.dispose();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            // The semi-opaque gradient dims the content underneath while leaving it faintly
            // visible.
            g.setPaint(new GradientPaint(0, 0, new Color(1, 5, 11, 205), getWidth(), getHeight(), new Color(13, 3, 24, 218)));
            g.fillRect(0, 0, getWidth(), getHeight()); g.dispose(); super.paintComponent(graphics);
        }

        /**
         * The `closed` flag makes repeated calls harmless, so `afterClose` runs at most once.
         * Stopping the entrance timer ends any further repaints.
         */
        void close() {
            if (closed) return; closed = true; entrance.stop();
            if (afterClose != null) afterClose.run();
        }
    }

    private static final class UpdateProgressDialog extends JDialog {
        private final JLabel stage = label("Загрузка обновления PIMM…", INK, 14, Font.BOLD);
        /**
         * The 0–1000 range stores tenths of a percent, which `progress` maps values onto.
         */
        private final JProgressBar bar = new PimmEnergyProgress(0, 1000);

        UpdateProgressDialog(Window owner) {
            // Modeless, so the owner window stays usable while the update runs.
            super(owner, "Обновление PIMM", ModalityType.MODELESS);
            PimmSurface root = new PimmSurface(PimmSurface.Level.MODAL, PimmTheme.ENERGY_ACCENT);
            root.setLayout(new BorderLayout(0, 10));
            root.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
            root.add(stage, BorderLayout.NORTH);
            bar.setPreferredSize(new Dimension(400, 18));
            root.add(bar);
            setContentPane(root); setSize(460, 125); setLocationRelativeTo(owner);
        }

        /**
         * Clamps `value` into 0–1 before scaling. 0.4567 becomes 456, shown as "45%", and 1.3
         * becomes 1000, shown as "100%".
         */
        void progress(String text, double value) {
            SwingUtilities.invokeLater(() -> {
                int amount = (int) (Math.max(0, Math.min(1, value)) * 1000);
                stage.setText(text + "  •  " + (amount / 10) + "%"); bar.setValue(amount);
            });
        }
    }

    /**
     * Background animation is enabled only when the config turns it on and reduce-motion is off.
     * `restoreLauncherContent` is passed in as a callback.
     */
    private LaunchPanel createLaunchPanel() {
        return new LaunchPanel(log, this::restoreLauncherContent, false,
            config.backgroundAnimations() && !config.reduceMotion(), config.animationQuality(),
            config.particlesEnabled());
    }

    /*
     * Builds the launch screen of the launcher window: a panel that shows loading progress and logs
     * while Minecraft starts, then hands the view over to the game once it is ready. The launcher
     * drives LaunchPanel from any thread through progress, append, minecraftReady, attachMinecraft and
     * fail, and each of these queues its Swing work on the event thread with invokeLater. Three flags
     * (minecraftReady, minecraftAttached, serverConnected) are set by separate callbacks, and
     * showMinecraftWhenReady acts only when all three are true. The static helpers at the end style
     * form fields with the PimmTheme colours.
     */

    /**
     * Holds three cards in one CardLayout: the animated loading view with its overlay, a full log
     * view, and a black host canvas for the embedded game.
     */
    private static final class LaunchPanel extends JPanel {
        private final JLabel[] phases = {
                phase("1  ЗАГРУЗКА МОДОВ"), phase("2  ИНИЦИАЛИЗАЦИЯ"),
                phase("3  ПРОВЕРКА РЕСУРСОВ"), phase("4  ЗАПУСК MINECRAFT")
        };
        private final JLabel status = label("Подготовка запуска…", Color.WHITE, 15, Font.BOLD);
        private final JLabel percent = label("0%", new Color(232, 167, 255), 16, Font.BOLD);
        /**
         * Runs from 0 to 1000 so values are tenths of a percent; the percent label shows the value
         * divided by 10.
         */
        private final JProgressBar progress = new JProgressBar(0, 1000);
        private final JTextArea gameLog = area("", new Color(190, 198, 214), 11);
        private final PimmLog pimmLog;
        private final JButton back = darkButton("ВЕРНУТЬСЯ В PIMM", 185);
        private final CardLayout surfaceCards = new CardLayout();
        private final JPanel surface = new JPanel(surfaceCards);
        private final Canvas minecraftCanvas = new Canvas();
        private final WindowsMinecraftEmbedder embedder = new WindowsMinecraftEmbedder(minecraftCanvas);
        private final MinecraftServerConnectionMonitor connectionMonitor =
                new MinecraftServerConnectionMonitor();
        /**
         * Fixed at construction. When true, the game keeps its own window and the launcher is
         * minimized; when false, the game is embedded in minecraftCanvas.
         */
        private final boolean separateGameWindow;
        /**
         * These three readiness flags are only written inside invokeLater callbacks, so they are
         * read and written on the event thread only.
         */
        private boolean minecraftAttached;
        private boolean minecraftReady;
        private boolean serverConnected;
        /**
         * Ensures the launcher frame is iconified only the first time the game is presented in
         * separate-window mode.
         */
        private boolean windowPresented;
        /**
         * Volatile so that callers of userExited() on other threads see the latest write made by
         * userExit().
         */
        private volatile boolean userExited;
        private static final String PIMM_LOADING = "pimm-loading";
        private static final String PIMM_LOG = "pimm-log";
        private static final String MINECRAFT = "minecraft";
        /**
         * Caps the text kept in gameLog. The same limit is passed to supportBundle when a report
         * is saved.
         */
        private static final int MAX_VISIBLE_LOG_CHARACTERS = 300000;

        LaunchPanel(PimmLog pimmLog, Runnable backAction, boolean separateGameWindow,
                    boolean animationEnabled, AnimationQuality animationQuality,
                    boolean animatedParticles) {
            this.pimmLog = pimmLog;
            this.separateGameWindow = separateGameWindow;
            setLayout(new BorderLayout());
            final BrandedLoadingPanel animation;
            // A missing animation asset is rethrown as an unchecked exception, so the panel is
            // never built without its loading view.
            try {
                animation = new BrandedLoadingPanel(animationEnabled, animationQuality,
                        animatedParticles);
            } catch (IOException missingAsset) {
                throw new IllegalStateException(missingAsset);
            }
            animation.setLayout(new BorderLayout());
            JPanel overlay = new JPanel();
            overlay.setBackground(new Color(6, 7, 15, 235));
            overlay.setBorder(BorderFactory.createEmptyBorder(11, 24, 10, 24)); overlay.setLayout(new BoxLayout(overlay, BoxLayout.Y_AXIS));
            JPanel phaseBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0)); phaseBar.setOpaque(false);
            for (JLabel phase : phases) phaseBar.add(phase);
            JPanel line = new JPanel(new BorderLayout()); line.setOpaque(false); line.add(status, BorderLayout.WEST); line.add(percent, BorderLayout.EAST);
            progress.setForeground(new Color(189, 60, 255)); progress.setBackground(new Color(35, 38, 50)); progress.setBorderPainted(false);
            overlay.add(phaseBar); overlay.add(Box.createVerticalStrut(8)); overlay.add(line); overlay.add(Box.createVerticalStrut(7)); overlay.add(progress);
            gameLog.setFocusable(true); gameLog.setLineWrap(false); gameLog.setOpaque(true);
            gameLog.setBackground(new Color(6, 7, 15)); gameLog.setCaretColor(Color.WHITE);
            gameLog.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            gameLog.setToolTipText("Текст можно выделить и скопировать сочетанием Ctrl+C");
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 6));
            actions.setOpaque(false);
            JButton full = darkButton("ЖУРНАЛ FORGE", 150); JButton save = darkButton("СОХРАНИТЬ ОТЧЁТ", 175);
            full.addActionListener(e -> showFullLog());
            save.addActionListener(e -> saveReport());
            back.setVisible(false); back.addActionListener(e -> backAction.run());
            actions.add(back); actions.add(full); actions.add(save);
            overlay.add(actions); animation.add(overlay, BorderLayout.SOUTH);
            minecraftCanvas.setBackground(Color.BLACK);
            minecraftCanvas.setFocusable(true);
            JPanel gameHost = new JPanel(new BorderLayout());
            gameHost.setBackground(Color.BLACK);
            gameHost.add(minecraftCanvas, BorderLayout.CENTER);
            // The loading card is shown first, with the first phase highlighted, until
            // attachMinecraft, fail or the log buttons switch cards.
            surface.add(animation, PIMM_LOADING); surface.add(logPanel(), PIMM_LOG);
            surface.add(gameHost, MINECRAFT); add(surface, BorderLayout.CENTER);
            surfaceCards.show(surface, PIMM_LOADING); showPhase(0);
        }

        private JPanel logPanel() {
            JPanel p = new JPanel(new BorderLayout(0, 8)); p.setBackground(new Color(6, 7, 15));
            p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            JPanel header = new JPanel(new BorderLayout()); header.setOpaque(false);
            header.add(label("Журнал запуска PIMM / Forge", Color.WHITE, 16, Font.BOLD), BorderLayout.WEST);
            JButton loading = darkButton("НАЗАД К ЗАГРУЗКЕ", 190);
            loading.addActionListener(e -> surfaceCards.show(surface, PIMM_LOADING));
            header.add(loading, BorderLayout.EAST); p.add(header, BorderLayout.NORTH);
            JScrollPane logs = new JScrollPane(gameLog);
            logs.setBorder(BorderFactory.createLineBorder(new Color(62, 49, 85)));
            logs.getViewport().setBackground(new Color(6, 7, 15)); p.add(logs, BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
            actions.setOpaque(false);
            JButton copy = darkButton("КОПИРОВАТЬ", 135);
            JButton save = darkButton("СОХРАНИТЬ ОТЧЁТ", 175);
            JButton open = darkButton("ОТКРЫТЬ ФАЙЛ", 145);
            copy.addActionListener(e -> copyLog());
            save.addActionListener(e -> saveReport());
            open.addActionListener(e -> openMinecraftLog());
            actions.add(copy); actions.add(save); actions.add(open); p.add(actions, BorderLayout.SOUTH);
            return p;
        }

        /**
         * Starts the server connection monitor on the Minecraft port for this process, then either
         * observes a separate game window or embeds it. Each callback hops to the event thread and
         * ends with showMinecraftWhenReady.
         */
        void attachMinecraft(long processId) {
            pimmLog.channel("window", "Minecraft window tracking: PID=" + processId
                    + ", mode=" + (separateGameWindow ? "separate" : "embedded"));
            connectionMonitor.waitFor(processId, NetworkEndpoints.MINECRAFT_PORT,
                    () -> SwingUtilities.invokeLater(this::serverConnected),
                    message -> SwingUtilities.invokeLater(() -> windowStatus(message)));
            // In separate mode, any message from observeAsync counts as attached, whatever its
            // text.
            if (separateGameWindow) {
                embedder.observeAsync(processId, message -> SwingUtilities.invokeLater(() -> {
                    minecraftAttached = true;
                    windowStatus(message);
                    showMinecraftWhenReady();
                }));
                return;
            }
            // The first callback is left empty; only the message callback updates state here.
            embedder.attachAsync(processId, () -> {
            }, message -> SwingUtilities.invokeLater(() -> {
                // The embedder reports success with a message containing "встроен".
                minecraftAttached = message.contains("встроен");
                windowStatus(message);
                showMinecraftWhenReady();
            }));
        }

        private void windowStatus(String message) {
            status.setText(message);
            pimmLog.channel("window", message);
        }

        /**
         * Closes both the monitor and the embedder. fail calls this directly after stopMinecraft,
         * on the caller's thread.
         */
        void releaseMinecraft() {
            connectionMonitor.close();
            embedder.close();
        }

        void stopMinecraft() {
            embedder.terminateMinecraft();
        }

        void focusMinecraft() { embedder.focus(); }

        void hostChanged() {
            embedder.hostChanged();
        }

        boolean userExited() {
            return userExited;
        }

        /**
         * Runs only once: later calls return early, so requestMinecraftExit is sent a single time.
         */
        void userExit() {
            if (userExited) {
                return;
            }
            userExited = true;
            status.setText("Завершаем Minecraft и сохраняем настройки…");
            embedder.requestMinecraftExit();
        }

        /**
         * Sets the bar to 980 (98%). Later progress calls below that value are ignored, so the bar
         * cannot move back.
         */
        void minecraftReady() {
            SwingUtilities.invokeLater(() -> {
                minecraftReady = true;
                progress.setValue(980); percent.setText("98%");
                status.setText("Minecraft готов — подключение к play.server.example…");
                showMinecraftWhenReady();
            });
        }

        /**
         * Guarded so that a repeated connection callback does not log or set 100% again.
         */
        private void serverConnected() {
            if (serverConnected) {
                return;
            }
            serverConnected = true;
            progress.setValue(1000);
            percent.setText("100%");
            windowStatus("Подключено к play.server.example");
            showMinecraftWhenReady();
        }

        /**
         * Acts only when all three conditions hold. Since each of the three callbacks calls this
         * last, the one that arrives last triggers the switch. For example, if the server connects
         * before the window is attached, nothing happens until the attach callback runs.
         */
        private void showMinecraftWhenReady() {
            if (!minecraftReady || !minecraftAttached || !serverConnected) {
                return;
            }
            if (separateGameWindow) {
                if (!windowPresented) {
                    windowPresented = true;
                    // Minimize the launcher once, the game runs in its own window.
                    Window owner = SwingUtilities.getWindowAncestor(this);
                    if (owner instanceof JFrame frame) {
                        frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED);
                    }
                }
                // In separate mode, present is queued on every qualifying call, not just the
                // first.
                SwingUtilities.invokeLater(embedder::present);
                return;
            }
            surfaceCards.show(surface, MINECRAFT);
            surface.revalidate();
            surface.repaint();
            // Focus is queued so that it runs after the current event has finished, once the card
            // switch has taken effect.
            SwingUtilities.invokeLater(embedder::focus);
        }

        /**
         * Clamps value to [0, 1] and scales it to 0..1000, ignoring any value lower than the
         * current bar. For example, 0.734 gives 734 and a label of "73%", and 734 falls in the
         * 700–849 band, which highlights the third phase.
         */
        void progress(String text, double value) {
            SwingUtilities.invokeLater(() -> {
                int amount = (int) Math.round(Math.max(0, Math.min(1, value)) * 1000);
                if (amount < progress.getValue()) {
                    return;
                }
                progress.setValue(amount);
                percent.setText((amount / 10) + "%");
                status.setText(text);
                // Phase bands: below 480 is phase 0, 480–699 is 1, 700–849 is 2, and 850 or more
                // is 3.
                showPhase(amount < 480 ? 0 : amount < 700 ? 1 : amount < 850 ? 2 : 3);
            });
        }
        /**
         * Appends one line, then trims from the start of the document. For example, if the length
         * reaches 300120, the first 120 characters are removed.
         */
        void append(String line) {
            SwingUtilities.invokeLater(() -> {
                gameLog.append(line + '\n');
                // Drop the oldest text so the log stays within its visible limit.
                int excess = gameLog.getDocument().getLength() -
                        MAX_VISIBLE_LOG_CHARACTERS;
                if (excess > 0) {
                    gameLog.replaceRange("", 0, excess);
                }
                // Moving the caret to the end keeps the scroll pane showing the newest line.
                gameLog.setCaretPosition(gameLog.getDocument().getLength());
            });
        }
        void finish(String text) { SwingUtilities.invokeLater(() -> status.setText(text)); }
        /**
         * Stops and releases the game on the calling thread. It then returns to the loading card
         * with the failure text and shows the back button, which stays hidden until this point.
         */
        void fail(String text) {
            stopMinecraft();
            releaseMinecraft();
            SwingUtilities.invokeLater(() -> {
                surfaceCards.show(surface, PIMM_LOADING);
                status.setText(text);
                back.setVisible(true);
            });
        }

        /**
         * RuntimeException is caught because the system clipboard may be unavailable. The failure
         * is shown in a dialog rather than propagated.
         */
        private void copyLog() {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
                        gameLog.getText()), null);
                status.setText("Журнал Forge скопирован в буфер обмена");
            } catch (RuntimeException error) {
                showLogError("Не удалось скопировать журнал", error);
            }
        }

        private void showFullLog() {
            surfaceCards.show(surface, PIMM_LOG);
            gameLog.requestFocusInWindow();
        }

        /**
         * A null destination returns without writing anything. The report holds the visible Forge
         * log, followed by the PIMM diagnostics, in UTF-8. Files.writeString creates the file or
         * truncates an existing one.
         */
        private void saveReport() {
            Path destination = ((MainWindow) SwingUtilities.getWindowAncestor(this))
                    .chooseReportDestination();
            if (destination == null) {
                return;
            }
            try {
                String report = "===== ЖУРНАЛ FORGE ИЗ ОКНА ЗАПУСКА =====\n" +
                        gameLog.getText() + "\n===== ДИАГНОСТИКА PIMM =====\n" +
                        pimmLog.supportBundle(MAX_VISIBLE_LOG_CHARACTERS);
                Files.writeString(destination, report, StandardCharsets.UTF_8);
                status.setText("Отчёт сохранён: " + destination.getFileName());
            } catch (IOException error) {
                showLogError("Не удалось сохранить отчёт", error);
            }
        }

        /**
         * Looks for minecraft.log in the same directory as the PIMM log file. A missing file and
         * an unsupported Desktop are both turned into IOException, so all failures reach the same
         * error dialog.
         */
        private void openMinecraftLog() {
            Path minecraftLog = pimmLog.file().getParent().resolve("minecraft.log");
            try {
                if (!Files.isRegularFile(minecraftLog)) {
                    throw new IOException("Файл ещё не создан: " + minecraftLog);
                }
                if (!Desktop.isDesktopSupported()) {
                    throw new IOException("Открытие файлов системой недоступно");
                }
                Desktop.getDesktop().open(minecraftLog.toFile());
            } catch (IOException | UnsupportedOperationException error) {
                showLogError("Не удалось открыть журнал", error);
            }
        }

        private void showLogError(String heading, Exception error) {
            JOptionPane.showMessageDialog(this, heading + ":\n" + error.getMessage(), "Журнал Forge", JOptionPane.ERROR_MESSAGE);
        }
        /**
         * Restyles every label on each call so that only the active index is highlighted. An index
         * outside 0..3 leaves all labels in the inactive style.
         */
        private void showPhase(int active) {
            for (int i = 0; i < phases.length; i++) {
                phases[i].setOpaque(true);
                phases[i].setForeground(i == active ? Color.WHITE : new Color(170, 178, 195));
                phases[i].setBackground(i == active ? new Color(126, 45, 182) : new Color(22, 26, 38));
                phases[i].setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            }
        }
        private static JLabel phase(String text) { return label(text, new Color(170, 178, 195), 10, Font.BOLD); }
    }

    /**
     * Builds a transparent panel that stacks its children vertically.
     */
    private static JPanel verticalForm() {
        JPanel p = new JPanel(); p.setOpaque(false); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }
    private static JTextField field(String text) { JTextField f = new JTextField(text); styleField(f); return f; }
    /**
     * Applies the shared PimmTheme colours, border and caret to any text component. field and
     * editableArea both use the same palette.
     */
    private static void styleField(JTextComponent f) {
        f.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        f.setBorder(PimmTheme.fieldBorder());
        f.setBackground(PimmTheme.SURFACE_SECONDARY);
        f.setForeground(PimmTheme.TEXT_PRIMARY);
        f.setCaretColor(PimmTheme.ENERGY_ACCENT);
    }
    /**
     * Builds a 40-column area that wraps at word boundaries, styled like the single-line fields.
     */
    private static JTextArea editableArea(int rows) {
        JTextArea a = new JTextArea(rows, 40); a.setLineWrap(true); a.setWrapStyleWord(true);
        a.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        a.setBackground(PimmTheme.SURFACE_SECONDARY);
        a.setForeground(PimmTheme.TEXT_PRIMARY);
        a.setCaretColor(PimmTheme.ENERGY_ACCENT);
        a.setBorder(PimmTheme.fieldBorder());
        return a;
    }
}
