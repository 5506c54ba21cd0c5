/*
 * Refuses natural spawns of mobs from other dimensions in the overworld: in dimension 0 only, an
 * id starting with a listed prefix is blocked. Other dimensions and null or blank ids are always
 * allowed.
 */
package pimm.staff.security;

import java.util.Locale;

public final class PimmNaturalSpawnPolicy {
    public static final int OVERWORLD = 0;
    private static final String[] DIMENSION_MOB_PREFIXES = {
            "alfheim.",
            "galacticraftcore.evolved",
            "galacticraftmars.",
            "extraplanets."
    };

    private PimmNaturalSpawnPolicy() {
    }

    public static boolean blocks(int dimension, String entityId) {
        if (dimension != OVERWORLD || entityId == null) return false;
        // Locale.ROOT keeps lowercasing independent of the server locale, so prefix matches behave
        // the same everywhere.
        String normalized = entityId.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isEmpty()) return false;
        for (String prefix : DIMENSION_MOB_PREFIXES) {
            if (normalized.startsWith(prefix)) return true;
        }
        return false;
    }
}
