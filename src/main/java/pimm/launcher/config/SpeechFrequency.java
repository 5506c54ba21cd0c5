package pimm.launcher.config;

import java.util.Locale;

/**
 * Scales speech cooldowns by a per-setting multiplier.
 */
public enum SpeechFrequency {
    RARE(1.8D), NORMAL(1.0D), FREQUENT(0.6D);

    private final double cooldownMultiplier;

    SpeechFrequency(double cooldownMultiplier) {
        this.cooldownMultiplier = cooldownMultiplier;
    }

    public long apply(long cooldownMs) {
        // Example: 10000 ms gives 18000 for RARE and 6000 for FREQUENT. Negative results clamp to
        // 0.
        return Math.max(0L, Math.round(cooldownMs * cooldownMultiplier));
    }

    public static SpeechFrequency parse(String value) {
        try {
            // Null or unknown input yields NORMAL. Matching is trimmed and case-insensitive.
            return valueOf(value == null ? "NORMAL" : value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NORMAL;
        }
    }
}
