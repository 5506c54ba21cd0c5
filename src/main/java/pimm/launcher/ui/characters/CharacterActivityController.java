/*
 * Tracks how long the user has been idle and how often the character is clicked, measured with an
 * injectable millisecond clock, and publishes the results to the UI event bus. recordActivity
 * resets the idle timer and announces a return if the level had left ACTIVE. poll, expected to run
 * periodically, maps elapsed idle time to a level and publishes only when that level changes.
 * characterClicked counts clicks made within four seconds of each other as a streak. State changes
 * happen under the object's lock, and events are published only after the lock is released.
 */
package pimm.launcher.ui.characters;

import java.util.function.LongSupplier;

import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;

public final class CharacterActivityController {

  private static final long SUBTLE_IDLE_MS = 120_000L;
  private static final long SEATED_IDLE_MS = 300_000L;
  private static final long LONG_IDLE_MS = 600_000L;
  private static final long POKE_WINDOW_MS = 4_000L;

  private final LauncherUiEventBus events;
  private final LongSupplier clock;
  private final long subtleIdleMs;
  private final long seatedIdleMs;
  private final long longIdleMs;
  private long lastActivity;
  private long lastClick;
  private int clickStreak;
  private LauncherUiEvent.IdleLevel level = LauncherUiEvent.IdleLevel.ACTIVE;
  private boolean enabled = true;

  public CharacterActivityController(LauncherUiEventBus events) {
    this(events, System::currentTimeMillis, SUBTLE_IDLE_MS, SEATED_IDLE_MS, LONG_IDLE_MS);
  }

  /**
   * The clock and thresholds can be injected here. poll tests the long threshold first, so they
   * must ascend from subtle to seated to long.
   */
  CharacterActivityController(LauncherUiEventBus events, LongSupplier clock, long subtleIdleMs,
      long seatedIdleMs, long longIdleMs) {
    this.events = events;
    this.clock = clock;
    this.subtleIdleMs = subtleIdleMs;
    this.seatedIdleMs = seatedIdleMs;
    this.longIdleMs = longIdleMs;
    this.lastActivity = clock.getAsLong();
  }

  public void setEnabled(boolean value) {
    synchronized (this) {
      enabled = value;
      level = LauncherUiEvent.IdleLevel.ACTIVE;
      lastActivity = clock.getAsLong();
      clickStreak = 0;
    }
  }

  public void recordActivity() {
    final long idle;
    final boolean returned;
    synchronized (this) {
      if (!enabled) {
        return;
      }
      final var now = clock.getAsLong();
      // Clamped at zero, so a clock that steps backwards reports no idle time instead of a
      // negative value.
      idle = Math.max(0, now - lastActivity);
      returned = level != LauncherUiEvent.IdleLevel.ACTIVE;
      lastActivity = now;
      level = LauncherUiEvent.IdleLevel.ACTIVE;
    }
    if (returned) {
      events.publish(new LauncherUiEvent.UserReturned(idle));
    }
  }

  public void poll() {
    final long idle;
    final LauncherUiEvent.IdleLevel next;
    synchronized (this) {
      if (!enabled) {
        return;
      }
      idle = Math.max(0, clock.getAsLong() - lastActivity);
      // With the default thresholds, 400000 ms of idling passes 300000 but stays below 600000,
      // which gives SEATED.
      next = idle >= longIdleMs ? LauncherUiEvent.IdleLevel.LONG
          : idle >= seatedIdleMs ? LauncherUiEvent.IdleLevel.SEATED
              : idle >= subtleIdleMs ? LauncherUiEvent.IdleLevel.SUBTLE : LauncherUiEvent.IdleLevel.ACTIVE;
      if (next == level) {
        return;
      }
      level = next;
    }
    // A change back to ACTIVE publishes nothing here; returns are announced by recordActivity.
    if (next != LauncherUiEvent.IdleLevel.ACTIVE) {
      events.publish(new LauncherUiEvent.IdleReached(next, idle));
    }
  }

  public void characterClicked(boolean doubleClick) {
    // Runs first, so a click also resets idleness and may publish UserReturned before the click
    // event.
    recordActivity();
    final int streak;
    synchronized (this) {
      if (!enabled) {
        return;
      }
      final long now = clock.getAsLong();
      // Clicks 3000 ms apart extend the streak, while a gap of 5000 ms restarts it, making the
      // next streak 1.
      if (now - lastClick > POKE_WINDOW_MS) {
        clickStreak = 0;
      }
      lastClick = now;
      streak = ++clickStreak;
    }
    events.publish(new LauncherUiEvent.CharacterClicked(streak, doubleClick));
  }

  public synchronized LauncherUiEvent.IdleLevel level() {
    return level;
  }
}
