/*
 * Easing curves for keyframed character clips. apply maps a segment fraction to the eased fraction
 * that CharacterRigPose.interpolate receives; 0 and 1 map to themselves and values outside 0..1
 * extrapolate. parse never throws, so one bad easing name cannot drop a whole clip file.
 */
package pimm.launcher.ui.characters;

import java.util.Locale;

public enum AnimationEasing {
    LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT;

    /** Cubic curves; EASE_IN_OUT is smoothstep, so 0.25 gives 0.15625 and 0.5 gives 0.5. */
    public double apply(double t) {
        return switch (this) {
            case LINEAR -> t;
            case EASE_IN -> t * t * t;
            case EASE_OUT -> 1.0 - Math.pow(1.0 - t, 3.0);
            case EASE_IN_OUT -> t * t * (3.0 - 2.0 * t);
        };
    }

    /** "ease-out", "Ease Out" and "EASE_OUT" are alike; null or unknown names give EASE_IN_OUT. */
    public static AnimationEasing parse(String name) {
        try {
            String value = name == null ? "ease_in_out" : name.trim();
            return valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException ignored) {
            return EASE_IN_OUT;
        }
    }
}
