/*
 * Builds and runs the launcher's main window, turning the launcher config and the server-supplied
 * runtime policy into on/off switches for background, button, sound and character animation.
 * Character scenes come from a CharacterSceneManager through the inner SceneView. Each scene call
 * is moved onto the Swing event thread, points the character at a UI component's centre, shows a
 * quote bubble and may add a mirrored companion. Saved sessions are restored on a virtual thread,
 * with a generation counter that drops results left stale by a newer login or logout. page()
 * assembles the home layout and assigns the assistant dock that the preference code later toggles.
 */
package pimm.launcher.ui;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pimm.launcher.LauncherInstancePolicy;
import pimm.launcher.account.OfflineProfileStore;
import pimm.launcher.account.SessionStore;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.ui.animation.AnimationManager;
import pimm.launcher.ui.characters.CharacterActivityController;
import pimm.launcher.ui.characters.CharacterCatalog;
import pimm.launcher.ui.characters.CharacterDefinition;
import pimm.launcher.ui.characters.CharacterScene;
import pimm.launcher.ui.characters.CharacterSceneManager;
import pimm.launcher.ui.characters.CharacterState;
import pimm.launcher.ui.characters.CharacterUiAnchor;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.ui.sound.UiSoundManager;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final SessionStore sessions;
    private final OfflineProfileStore offlineProfiles;
    private final PimmLog log;
    private final boolean additionalInstance;
    private final BackgroundPanel background;

    /**
     * Runs a new virtual thread per submitted task; restoreSession does its session loading and
     * network calls here, off the event thread.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    private final JLabel onlineState = label("Проверка сервера…", GREEN, 12, Font.BOLD);
    private final JLabel buildState = label("Подготовка сборки…", GREEN, 13, Font.BOLD);
    private final JButton accountButton = darkButton("", 122);
    private final PimmPlayButton launchButton = playButton("ИГРАТЬ", 320);
    private final JButton manualButton = navigationButton("МАНУАЛЫ", PimmLineIcon.Kind.MANUAL, false);
    private final JButton newsButton = navigationButton("НОВОСТИ", PimmLineIcon.Kind.NEWS, false);
    private final JButton mapButton = darkButton("КАРТА МИРА", 132);
    private final JButton settingsButton = navigationButton("НАСТРОЙКИ", PimmLineIcon.Kind.SETTINGS, false);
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
    private final FxHomeAtmospherePanel homeAtmosphere;
    private final HomeCharacterStage homeCharacterStage;
    private final CharacterSceneManager characterScenes;
    /**
     * Not final because it is assigned in page(); it stays null until then, which is why
     * applyAnimationPreferences null-checks it.
     */
    private JPanel assistantDock;

    /**
     * Null means no policy has been received yet; every reader treats null as "new home and
     * assistant enabled".
     */
    private volatile LauncherRuntimePolicy runtimePolicy;

    /**
     * Profile and token are written from background threads and from the event thread, hence
     * volatile; they are cleared together under accountSessionLock.
     */
    private volatile Profile profile;
    private final LauncherApprovalNotice approvalNotice = new LauncherApprovalNotice();
    private volatile String token;

    /**
     * Guards clearing of the token and profile together with the session generation check.
     */
    private final Object accountSessionLock = new Object();
    /**
     * A restore captures this value before starting work and abandons its result if the value has
     * moved on; clearing the session increments it so that other in-flight restores see themselves
     * as stale.
     */
    private final AtomicLong accountSessionGeneration = new AtomicLong();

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
}
