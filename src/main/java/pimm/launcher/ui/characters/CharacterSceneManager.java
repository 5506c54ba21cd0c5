/*
 * Subscribes to the launcher UI event bus and turns each event into an event key. It asks the
 * catalog for a scene and drives the view through at most one active scene plus a priority queue
 * of pending ones. request enforces per-scene cooldowns, then interrupts the active scene or
 * queues the new one. begin hands the scene to the view with a completion callback tagged by a
 * generation counter, and complete ignores stale tokens before starting the next queued scene.
 * Disabling or closing bumps the generation, so callbacks from cancelled presentations do nothing.
 */
package pimm.launcher.ui.characters;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import pimm.launcher.config.SpeechFrequency;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;

/**
 * Presentation state machine that converts UI events into rendered character scenes.
 *
 * Public methods are serialized through the manager monitor. Cooldowns are checked before a scene
 * starts or is queued, a higher-priority scene interrupts an interruptible current scene, and
 * scenes already playing or queued are not queued again.
 */
public final class CharacterSceneManager implements AutoCloseable {
    /** Presenter callbacks. */
    public interface SceneView {
        /** Starts presenting the scene and invokes the completion callback when it ends. */
        void play(CharacterScene scene, String quote, Runnable onComplete);

        /** Cancels the active presentation. Its pending completion callback is ignored. */
        void cancelCurrent();

        /** Makes the character visible or fully hidden. */
        void setCharacterVisible(boolean visible);
    }

    /**
     * The sequence records arrival order, so scenes of equal priority leave the queue first in,
     * first out.
     */
    private record Pending(CharacterScene scene, long sequence) {}

    private final CharacterSceneCatalog catalog;
    private final QuoteManager quotes;
    private final SceneView view;
    private final RandomGenerator random;
    private final LongSupplier clock;
    private final Consumer<String> logger;
    /**
     * Reversed priority puts the highest priority at the head, so priorities 30, 85 and 70 poll as
     * 85, 70, 30.
     */
    private final PriorityQueue<Pending> queue = new PriorityQueue<>(Comparator
            .comparingInt((Pending value) -> value.scene.priority()).reversed()
            .thenComparingLong(Pending::sequence));
    /**
     * Maps each scene id to the clock time it last started or was queued; entries are never
     * removed, not even by setEnabled or close.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AutoCloseable subscription;
    private CharacterScene current;
    private CharacterState state = CharacterState.IDLE;
    private CharacterPersonality personality = CharacterPersonality.BALANCED;
    private SpeechFrequency speechFrequency = SpeechFrequency.NORMAL;
    private boolean rareEventsEnabled = true;
    /**
     * Incremented whenever a presentation starts or is abandoned. A completion callback takes
     * effect only while its captured token still equals this value.
     */
    private long generation;
    private boolean enabled = true;
    /**
     * Stays null until the first server status event, so the first status always produces a key.
     */
    private Boolean lastServerOnline;

    /** Creates a manager using the system clock, default random source, and no diagnostics. */
    public CharacterSceneManager(LauncherUiEventBus events, CharacterSceneCatalog catalog, QuoteManager quotes, SceneView view) {
        this(events, catalog, quotes, view, new Random(), System::currentTimeMillis, ignored -> {});
    }

    /** Creates a manager with an explicit diagnostic sink; a null sink means no-op. */
    public CharacterSceneManager(LauncherUiEventBus events, CharacterSceneCatalog catalog, QuoteManager quotes, SceneView view, Consumer<String> logger) {
        this(events, catalog, quotes, view, new Random(), System::currentTimeMillis, logger);
    }

    /** Creates a deterministic manager with an injected random source and clock. */
    CharacterSceneManager(
            LauncherUiEventBus events,
            CharacterSceneCatalog catalog,
            QuoteManager quotes,
            SceneView view,
            RandomGenerator random,
            LongSupplier clock
    ) {
        this(events, catalog, quotes, view, random, clock, ignored -> {});
    }

    CharacterSceneManager(
            LauncherUiEventBus events,
            CharacterSceneCatalog catalog,
            QuoteManager quotes,
            SceneView view,
            RandomGenerator random,
            LongSupplier clock,
            Consumer<String> logger
    ) {
        this.catalog = catalog;
        this.quotes = quotes;
        this.view = view;
        this.random = random;
        this.clock = clock;
        this.logger = logger == null ? ignored -> {} : logger;
        // Subscription comes after the other final fields are assigned, so an event delivered at
        // once finds the catalog, view and clock set.
        this.subscription = events.subscribe(this::onEvent);
    }

    /** Enables request processing or cancels every active/pending scene and hides the character. */
    public synchronized void setEnabled(boolean value) {
        if (this.enabled == value) return;
        this.enabled = value;
        if (!value) {
            // Bumping generation turns the pending completion callback of the cancelled
            // presentation into a no-op.
            generation++;
            queue.clear();
            current = null;
            state = CharacterState.HIDDEN;
            view.cancelCurrent();
        } else {
            state = CharacterState.IDLE;
        }
        view.setCharacterVisible(value);
    }

    /** Replaces the remote quotes. */
    public void replaceRemoteQuotes(List<String> values) {
        // Runs without the manager monitor and only delegates to the quote manager.
        quotes.replaceRemote(values);
    }

    /** Alias of {@link #replaceRemoteQuotes(List)}. */
    public void addRemoteQuotes(List<String> values) {
        replaceRemoteQuotes(values);
    }

    /** Stores a personality; null falls back to the balanced defaults. */
    public synchronized void setPersonality(CharacterPersonality value) {
        this.personality = value == null ? CharacterPersonality.BALANCED : value;
    }

    /** Stores the speech-frequency setting used to scale cooldowns of scenes with a quote category. */
    public synchronized void setSpeechFrequency(SpeechFrequency value) {
        this.speechFrequency = value == null ? SpeechFrequency.NORMAL : value;
    }

    /** Enables or disables scenes marked as rare for future selections. */
    public synchronized void setRareEventsEnabled(boolean value) {
        this.rareEventsEnabled = value;
    }

    /** Selects a scene for {@code event}, applies cooldown and priority rules, or discards it. */
    public synchronized void request(String event) {
        if (!enabled || event == null) return;
        CharacterScene scene = catalog.select(event, random, personality, rareEventsEnabled);
        if (scene == null) return;
        long now = clock.getAsLong();
        Long last = cooldowns.get(scene.id());
        // Only scenes with a quote category have their cooldown scaled by the speech frequency
        // setting; other scenes use the raw cooldown.
        long cooldown = scene.quoteCategory().isBlank() ? scene.cooldownMs() : speechFrequency.apply(scene.cooldownMs());
        // The cooldown is stamped before the scene starts or is queued, so a scene later discarded
        // as a duplicate still restarts its cooldown.
        if (last != null && now - last < cooldown) return;
        cooldowns.put(scene.id(), now);
        if (current == null) {
            begin(scene);
            return;
        }
        // An interruption needs strictly higher priority, so a scene of equal priority waits; the
        // interrupted scene is dropped, not requeued.
        if (scene.priority() > current.priority() && current.interruptible()) {
            generation++;
            view.cancelCurrent();
            current = null;
            begin(scene);
            return;
        }
        // A linear scan checks the id against the active scene and every queued entry.
        boolean duplicate = current.id().equals(scene.id()) || queue.stream().anyMatch(value -> value.scene.id().equals(scene.id()));
        if (!duplicate) queue.add(new Pending(scene, sequence.incrementAndGet()));
    }

    /** Returns the current character state. */
    public synchronized CharacterState state() {
        return state;
    }

    /** Returns the active scene id, or an empty string when nothing is playing. */
    public synchronized String currentSceneId() {
        return current == null ? "" : current.id();
    }

    /** Returns the number of pending scenes. */
    public synchronized int pendingCount() {
        return queue.size();
    }

    /** Returns pending scene ids in the queue's priority order. */
    public synchronized List<String> pendingSceneIds() {
        // Iterating a PriorityQueue gives no defined order, so entries are sorted with the queue's
        // own comparator to match poll order.
        return queue.stream().sorted(queue.comparator()).map(value -> value.scene.id()).toList();
    }

    /** Returns the sorted set of catalog event names. */
    public Set<String> availableEvents() {
        return catalog.events();
    }

    /**
     * Events that map to no key are dropped.
     */
    private void onEvent(LauncherUiEvent event) {
        String key = eventKey(event);
        if (key != null) request(key);
    }

    /**
     * Runs under the monitor because it reads and updates lastServerOnline.
     */
    private synchronized String eventKey(LauncherUiEvent event) {
        if (event instanceof LauncherUiEvent.LauncherReady) return "launcher.ready";
        if (event instanceof LauncherUiEvent.LauncherReopened) return "launcher.reopened";
        if (event instanceof LauncherUiEvent.NavigationChanged navigation) return "navigation." + navigation.page();
        if (event instanceof LauncherUiEvent.PlayHovered hover && hover.active()) return "play.hovered";
        if (event instanceof LauncherUiEvent.AccountChanged account) {
            return account.loggedIn() ? (account.gameApproved() ? "account.approved" : "account.pending") : "account.logout";
        }
        if (event instanceof LauncherUiEvent.SkinChanged) return "skin.changed";
        if (event instanceof LauncherUiEvent.ServerStatusChanged server) {
            // Only react when the server status actually changes.
            if (lastServerOnline != null && lastServerOnline.booleanValue() == server.online()) return null;
            lastServerOnline = server.online();
            return server.online() ? "server.online" : "server.offline";
        }
        if (event instanceof LauncherUiEvent.UpdateCheckStarted) return "update.check";
        if (event instanceof LauncherUiEvent.UpdateAvailable) return "update.available";
        if (event instanceof LauncherUiEvent.DownloadProgress download) {
            // Only the two ends of a download produce keys: progress at or below 0.001 counts as
            // started, at or above 0.999 as completed, and anything between is ignored.
            if (download.progress() <= 0.001) return "download.started";
            if (download.progress() >= 0.999) return "download.completed";
            return null;
        }
        // Only the first launch progress report, at or below 0.001, maps to play.clicked.
        if (event instanceof LauncherUiEvent.MinecraftLaunching launch && launch.progress() <= 0.001) return "play.clicked";
        if (event instanceof LauncherUiEvent.MinecraftStarted) return "minecraft.started";
        if (event instanceof LauncherUiEvent.MinecraftStopped stopped) return stopped.exitCode() == 0 ? "minecraft.exited" : "minecraft.crashed";
        if (event instanceof LauncherUiEvent.Failure failure) return "launch".equals(failure.context()) ? "minecraft.failed" : "error";
        if (event instanceof LauncherUiEvent.LauncherFocusChanged focus && focus.focused()) return "launcher.focused";
        if (event instanceof LauncherUiEvent.IdleReached idle) return switch (idle.level()) {
            case SUBTLE -> "idle.subtle";
            case SEATED -> "idle.seated";
            case LONG -> "idle.long";
            case ACTIVE -> null;
        };
        if (event instanceof LauncherUiEvent.UserReturned) return "user.returned";
        if (event instanceof LauncherUiEvent.CharacterClicked click) {
            // Thresholds are checked from highest down: a streak of 5 or more hides, 3 or 4 pokes,
            // and otherwise a double click wins over a single click.
            return click.streak() >= 5 ? "character.hide" : click.streak() >= 3 ? "character.poke" : click.doubleClick() ? "character.double" : "character.click";
        }
        return null;
    }

    /**
     * Called with the monitor held, from request or complete. The new token is captured in the
     * callback, so only this presentation's completion advances the queue.
     */
    private void begin(CharacterScene scene) {
        current = scene;
        state = scene.state();
        long token = ++generation;
        String quote = quotes.choose(scene.quoteCategory(), scene.animation());
        logger.accept("Scene " + scene.id() + " selected; animation=" + scene.animation() + "; queue=" + queue.size());
        view.play(scene, quote, () -> complete(token));
    }

    private synchronized void complete(long token) {
        // A stale token means the scene was interrupted, disabled or closed after it started, so
        // this callback must not clear the current scene.
        if (token != generation) return;
        current = null;
        state = enabled ? CharacterState.IDLE : CharacterState.HIDDEN;
        Pending next = queue.poll();
        // If the manager is disabled, the polled entry is dropped instead of played.
        if (next != null && enabled) begin(next.scene);
    }

    /** Disables the manager, removes its event subscription, clears work, and cancels presentation. */
    @Override
    public synchronized void close() {
        enabled = false;
        // Unlike setEnabled(false), close does not call setCharacterVisible. A later
        // setEnabled(true) re-enables direct request calls, but bus events stop arriving once the
        // subscription is closed.
        generation++;
        queue.clear();
        current = null;
        state = CharacterState.HIDDEN;
        try {
            subscription.close();
        } catch (Exception ignored) {
            // Closing the subscription is best-effort.
        }
        view.cancelCurrent();
    }
}
