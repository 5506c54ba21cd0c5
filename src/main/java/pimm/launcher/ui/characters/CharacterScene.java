/*
 * Validated scene description. The compact constructor rejects a blank id or event and replaces
 * missing optional values with defaults, so the catalog and scene manager can read every field
 * without null checks.
 */
package pimm.launcher.ui.characters;

/**
 * Immutable metadata for one validated presentation scene.
 */
public record CharacterScene(
        String id,
        String event,
        int priority,
        int weight,
        String animation,
        String companionAnimation,
        CharacterBehavior behavior,
        CharacterUiAnchor target,
        String quoteCategory,
        CharacterState state,
        BubblePlacement bubble,
        int offsetX,
        int offsetY,
        int durationMs,
        long cooldownMs,
        boolean rare,
        boolean interruptible
) {
    /** Normalizes optional fields and rejects records that cannot identify a scene/event. */
    public CharacterScene {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Scene id is required");
        if (event == null || event.isBlank()) throw new IllegalArgumentException("Scene event is required");
        // A blank animation falls back to "idle", while a null companion animation becomes empty,
        // which hasCompanion reads as no second rig.
        animation = animation == null || animation.isBlank() ? "idle" : animation;
        companionAnimation = companionAnimation == null ? "" : companionAnimation.trim();
        behavior = behavior == null ? CharacterBehavior.NEUTRAL : behavior;
        target = target == null ? CharacterUiAnchor.NONE : target;
        quoteCategory = quoteCategory == null ? "" : quoteCategory;
        state = state == null ? CharacterState.ACTION : state;
        bubble = bubble == null ? BubblePlacement.AUTO : bubble;
        // Weight is floored at 1 so weighted selection never gives a scene a zero share; duration
        // is floored at 250 ms and a negative cooldown becomes 0.
        weight = Math.max(1, weight);
        durationMs = Math.max(250, durationMs);
        cooldownMs = Math.max(0, cooldownMs);
    }

    /** Returns whether the scene requests a second rig. */
    public boolean hasCompanion() {
        return !companionAnimation.isBlank();
    }
}
