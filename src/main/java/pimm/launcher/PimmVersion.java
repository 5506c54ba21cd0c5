/*
 * Resolves the launcher version once at class load and derives the channel and the User-Agent
 * string from it.
 */
package pimm.launcher;

import java.util.Locale;

public final class PimmVersion {
    private static final String FALLBACK_VERSION = "0.8.72-dev.1";

    /**
     * Static fields initialize in declaration order, so VERSION must stay declared before CHANNEL
     * and USER_AGENT, which read it.
     */
    public static final String VERSION = resolveVersion(
            PimmVersion.class.getPackage().getImplementationVersion(),
            System.getProperty("pimm.version", ""));

    /**
     * The channel is derived from the version alone: versions containing
     * "beta" are beta, everything else is stable.
     */
    public static final String CHANNEL =
            resolveChannel(VERSION, "");

    public static final String USER_AGENT = "PIMM-Native/" + VERSION;

    private PimmVersion() {
    }

    public static boolean isDevelopmentBuild() {
        return isDevelopmentVersion(VERSION);
    }

    /**
     * Case-insensitive substring test: "0.8.72-dev.1" counts as a development version, while
     * "0.8.72-dev" and null do not.
     */
    static boolean isDevelopmentVersion(String version) {
        return version != null && version.toLowerCase(Locale.ROOT).contains("-dev.");
    }

    /**
     * The manifest implementation version wins, then the pimm.version property, then the fallback;
     * a null packaged value with " 0.9.0 " requested gives "0.9.0".
     */
    static String resolveVersion(String packaged, String requested) {
        if (packaged != null && !packaged.isBlank()) {
            return packaged.trim();
        }
        if (requested != null && !requested.isBlank()) {
            return requested.trim();
        }
        return FALLBACK_VERSION;
    }

    /**
     * An explicit requested value takes precedence: "activ" or "stable" give stable, "beta" gives
     * beta, and anything else falls back to the version check.
     */
    static String resolveChannel(String version, String requested) {
        String value = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
        if ("activ".equals(value) || "stable".equals(value)) {
            return "stable";
        }
        if ("beta".equals(value)) {
            return value;
        }
        return version != null && version.toLowerCase(Locale.ROOT).contains("beta")
                ? "beta" : "stable";
    }
}
