/*
 * Keeps a registry of animations keyed by id, each tagged with a group, and decides whether each
 * one may run from three conditions: the manager is enabled, the window is visible, and the
 * animation's group is not paused. register, start and resume check those conditions before
 * starting anything. setEnabled and setWindowVisible re-apply them to every entry through
 * applyLifecycle, while pauseGroup and resumeGroup touch only that group's members. Every public
 * method synchronizes on the manager, so all maps share one lock. After close, every animation is
 * stopped, the registry is empty and register throws.
 */
package pimm.launcher.ui.animation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Deterministic owner for all launcher and character animation lifecycles. */
public final class AnimationManager implements AutoCloseable {

  /**
   * Insertion-ordered, so lifecycle sweeps and close visit animations in registration order;
   * re-registering an existing id keeps its original position.
   */
  private final Map<String, ManagedAnimation> animations = new LinkedHashMap<>();
  /**
   * Maps each animation id to its trimmed group name; register and unregister keep it in step with
   * animations.
   */
  private final Map<String, String> groups = new HashMap<>();
  private final Set<String> pausedGroups = new HashSet<>();
  private boolean enabled = true;
  private boolean windowVisible = true;
  private boolean closed;

  public synchronized void register(ManagedAnimation animation) {
    register("default", animation);
  }

  public synchronized void register(String group, ManagedAnimation animation) {
    Objects.requireNonNull(animation, "animation");
    if (closed) {
      throw new IllegalStateException("AnimationManager is closed");
    }
    // A null or blank group falls back to "default", and other names are trimmed, so "  ui " is
    // stored as "ui".
    final var safeGroup = group == null || group.isBlank() ? "default" : group.trim();
    final var previous = animations.put(animation.id(), animation);
    // Replacing an id stops the displaced instance; registering the same instance again does not
    // stop it.
    if (previous != null && previous != animation) {
      previous.stop();
    }
    groups.put(animation.id(), safeGroup);
    if (enabled && windowVisible && !pausedGroups.contains(safeGroup)) {
      animation.start();
    }
    else {
      // An animation registered while inactive or in a paused group is paused at once rather than
      // left untouched.
      animation.pause();
    }
  }

  public synchronized void unregister(String id) {
    final var removed = animations.remove(id);
    groups.remove(id);
    if (removed != null) {
      removed.stop();
    }
  }

  public synchronized void start(String id) {
    final var animation = animations.get(id);
    if (animation != null && active() && !pausedGroups.contains(groups.get(id))) {
      animation.start();
    }
  }

  public synchronized void pause(String id) {
    final var animation = animations.get(id);
    if (animation != null) {
      animation.pause();
    }
  }

  public synchronized void resume(String id) {
    final var animation = animations.get(id);
    if (animation != null && active() && !pausedGroups.contains(groups.get(id))) {
      animation.resume();
    }
  }

  public synchronized void stop(String id) {
    final var animation = animations.get(id);
    if (animation != null) {
      animation.stop();
    }
  }

  public synchronized void pauseGroup(String group) {
    // Set.add returns false when the group is already paused, which skips a second pause sweep.
    final var name = group == null ? null : group.trim();
    if (name == null || !pausedGroups.add(name)) {
      return;
    }
    animations.forEach((id, animation) -> {
      if (name.equals(groups.get(id))) {
        animation.pause();
      }
    });
  }

  public synchronized void resumeGroup(String group) {
    // The group is unmarked even when the manager is inactive; its members then resume at the next
    // applyLifecycle call that finds the manager running.
    final var name = group == null ? null : group.trim();
    if (name == null || !pausedGroups.remove(name) || !active()) {
      return;
    }
    animations.forEach((id, animation) -> {
      if (name.equals(groups.get(id))) {
        animation.resume();
      }
    });
  }

  public synchronized void setEnabled(boolean value) {
    if (closed || enabled == value) {
      return;
    }
    enabled = value;
    applyLifecycle();
  }

  public synchronized void setWindowVisible(boolean value) {
    if (closed || windowVisible == value) {
      return;
    }
    windowVisible = value;
    applyLifecycle();
  }

  public synchronized boolean active() {
    return enabled && windowVisible && !closed;
  }

  public synchronized int size() {
    return animations.size();
  }

  private void applyLifecycle() {
    final var run = enabled && windowVisible;
    for (var entry : animations.entrySet()) {
      final var animation = entry.getValue();
      // Uses resume rather than start for every entry that may run, including ones that were
      // paused only by their group.
      if (run && !pausedGroups.contains(groups.get(entry.getKey()))) {
        animation.resume();
      }
      else {
        animation.pause();
      }
    }
  }

  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Stops each animation before the maps are cleared, so no registered animation is left running
    // after close.
    for (var animation : animations.values()) {
      animation.stop();
    }
    animations.clear();
    groups.clear();
    pausedGroups.clear();
  }
}
