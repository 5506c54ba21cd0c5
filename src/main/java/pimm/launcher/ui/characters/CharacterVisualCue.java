/*
 * Pairs an optional prop with an optional overlay effect for a character. The compact constructor
 * replaces null parts with NONE, so readers never see null, and the NONE cue combines both empty
 * values.
 */
package pimm.launcher.ui.characters;

/**
 * Immutable visual cue made of an accessory and an effect.
 *
 * Null arguments are normalized to {@link Accessory#NONE} and {@link Effect#NONE}.
 */
public record CharacterVisualCue(CharacterVisualCue.Accessory accessory, CharacterVisualCue.Effect effect) {
    /** Cue without a prop or particle effect. */
    public static final CharacterVisualCue NONE = new CharacterVisualCue(Accessory.NONE, Effect.NONE);

    /** Normalizes null accessory/effect values to their neutral constants. */
    public CharacterVisualCue {
        accessory = accessory == null ? Accessory.NONE : accessory;
        effect = effect == null ? Effect.NONE : effect;
    }

    /** Optional prop. */
    public enum Accessory {
        NONE,
        WRENCH,
        PICKAXE,
        BOOK,
        MAP,
        CRATE,
        CUP,
        CRYSTAL
    }

    /** Optional particle/overlay effect. */
    public enum Effect {
        NONE,
        SPARKS,
        MAGIC,
        PORTAL,
        STEAM,
        SMOKE
    }
}
