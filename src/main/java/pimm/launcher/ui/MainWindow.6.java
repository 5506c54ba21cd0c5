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
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import pimm.launcher.PimmVersion;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.manuals.ManualLibrary;
import pimm.launcher.manuals.ManualsService;
import pimm.launcher.ui.characters.CharacterCatalog;
import pimm.launcher.ui.characters.CharacterDefinition;
import pimm.launcher.ui.characters.CharacterSceneManager;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    /**
     * Created once when the class loads and shared by every path that has no usable image: a blank
     * skin path, a failed download, a non-player character, or no signed-in profile.
     */
    private static final BufferedImage FALLBACK_CHARACTER_SKIN = DefaultCharacterSkin.create();
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final PimmLog log;
    /**
     * Each submitted task gets its own virtual thread, so blocking HTTP calls do not tie up a
     * pool. Tasks have no order relative to one another, which is why every result is re-validated
     * when it arrives.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    private final JLabel buildState = label(
            "Подготовка сборки…",
            GREEN, 13, Font.BOLD
    );
    private final PimmPlayButton launchButton = playButton(
            "ИГРАТЬ", 320
    );
    private final SkinPreviewPanel homeSkin = new SkinPreviewPanel();
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    private final CharacterCatalog characterCatalog = CharacterCatalog.loadDefault();
    private final CharacterSceneManager characterScenes;
    /**
     * A concurrent set because notification tasks add to it from executor threads. An id that is
     * already present is skipped, so each notice is toasted at most once for the life of this
     * window, even if the server keeps returning it.
     */
    private final Set<String> seenNoticeIds = ConcurrentHashMap.newKeySet();
    /**
     * These three fields are read from both executor threads and the event thread. Volatile makes
     * each reference current but does not keep the three consistent with one another, hence the
     * snapshot records below.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    private volatile Profile profile;
    private volatile String token;

    /**
     * applied says whether replaceProfileIfCurrent actually installed the refreshed profile.
     * releaseChannelChanged triggers the account-button update and the channel message.
     */
    private record ProfileRefreshResult(boolean applied, boolean releaseChannelChanged) {}

    /**
     * Token, profile and generation are captured together on the caller's thread and passed to
     * adminActorCurrent before each later step, so work started under an earlier session stops
     * instead of touching the UI.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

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
                (String) config.optionalUpdateKey()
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
}
