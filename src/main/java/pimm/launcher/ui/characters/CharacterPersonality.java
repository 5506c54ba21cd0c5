/*
 * Holds five trait strengths, each between 0 and 1, and maps a behaviour to its matching strength.
 * The scene catalog multiplies that strength into scene weights. Every trait is sanitized once in
 * the compact constructor, so later reads never see out-of-range or non-finite values.
 */
package pimm.launcher.ui.characters;

/**
 * Bounded behaviour preferences used to weight scenes.
 *
 * Out-of-range values are clamped; NaN or infinite values become the balanced value 0.5.
 */
public record CharacterPersonality(
        double talkative,
        double energetic,
        double lazy,
        double curious,
        double sarcastic
) {
    /** Neutral personality used when configuration is missing. */
    public static final CharacterPersonality BALANCED = new CharacterPersonality(0.5, 0.5, 0.5, 0.5, 0.5);

    /** Clamps every trait into the supported range and replaces NaN or infinite values. */
    public CharacterPersonality {
        talkative = clamp(talkative);
        energetic = clamp(energetic);
        lazy = clamp(lazy);
        curious = clamp(curious);
        sarcastic = clamp(sarcastic);
    }

    /** Returns the normalized preference for a behaviour; {@code NEUTRAL} is always 0.5. */
    public double weight(CharacterBehavior behavior) {
        // A null behaviour is read as NEUTRAL, so it yields 0.5 instead of failing in the switch.
        return switch (behavior == null ? CharacterBehavior.NEUTRAL : behavior) {
            case TALKATIVE -> talkative;
            case ENERGETIC -> energetic;
            case LAZY -> lazy;
            case CURIOUS -> curious;
            case SARCASTIC -> sarcastic;
            case NEUTRAL -> 0.5;
        };
    }

    private static double clamp(double value) {
        // For example, 1.7 becomes 1.0, -0.2 becomes 0.0, and NaN or infinity becomes 0.5.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.5;
    }
}
