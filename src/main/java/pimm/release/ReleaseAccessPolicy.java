/*
 * Answers release-access questions for a role ID by delegating to PimmRoles, but only after the
 * role passes an exact-match check. Any other value gets no permissions, false or an empty result.
 * The remote channel name is the one input that is normalized. releaseAccessJson reports the same
 * stable and beta answers as a small JSON object.
 */
package pimm.release;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pimm.roles.PimmRoles;

public final class ReleaseAccessPolicy {
    public static final String STABLE_VIEW = "release.stable.view";
    public static final String STABLE_DOWNLOAD = "release.stable.download";
    public static final String STABLE_INSTALL = "release.stable.install";
    public static final String BETA_VIEW = "release.beta.view";
    public static final String BETA_DOWNLOAD = "release.beta.download";
    public static final String BETA_INSTALL = "release.beta.install";
    public static final String DEV_LOCAL = "release.dev.local";

    private ReleaseAccessPolicy() {}

    public static boolean isRole(String value) {
        // Delegates without the exact-match check that the other queries apply.
        return PimmRoles.isConfiguredRole(value);
    }

    public static String canonicalRole(String value) {
        return PimmRoles.canonicalRole(value);
    }

    public static String exactConfiguredRole(String value) {
        // Null, empty, or text with surrounding whitespace is refused before any lookup.
        if (value == null || value.isEmpty() || !value.equals(value.trim())) {
            return null;
        }
        String canonical = PimmRoles.canonicalRole(value);
        // A value that canonicalization would change is refused rather than rewritten, so only the
        // exact stored ID passes.
        return value.equals(canonical) && PimmRoles.isConfiguredRole(canonical)
            ? canonical
            : null;
    }

    /** Throws when the value is not an exact configured role ID. */
    public static int roleRank(String value) {
        String role = exactConfiguredRole(value);
        if (role == null) {
            throw new IllegalArgumentException("role_not_exact_configured");
        }
        return PimmRoles.roleRank(role);
    }

    public static Set<String> permissions(String roleValue) {
        String role = exactConfiguredRole(roleValue);
        // Unknown or inexact roles get an empty set instead of an exception, unlike roleRank.
        return role == null ? Collections.<String>emptySet() : PimmRoles.permissions(role);
    }

    public static boolean hasPermission(String role, String permission) {
        String exactRole = exactConfiguredRole(role);
        return exactRole != null && PimmRoles.hasPermission(exactRole, permission);
    }

    public static boolean isStaff(String role) {
        String exactRole = exactConfiguredRole(role);
        return exactRole != null && PimmRoles.definition(exactRole).staff;
    }

    public static List<String> assignableRoles(String actorRole) {
        String exactRole = exactConfiguredRole(actorRole);
        return exactRole == null
            ? Collections.<String>emptyList()
            : PimmRoles.assignableRoleIds(exactRole);
    }

    public static boolean isHeadAdministrator(String role) {
        // Compared after the exact check, so only the literal configured ID "HEAD_ADMIN"
        // qualifies.
        return "HEAD_ADMIN".equals(exactConfiguredRole(role));
    }

    /** "activ" and "stable" need the stable download permission; "beta" is head administrators only. */
    public static boolean canAccessRemoteChannel(String username, String role, String channel) {
        // Unlike the role, the channel is trimmed and lower-cased, so " Stable " counts as
        // "stable"; null becomes empty.
        String normalized = channel == null
            ? ""
            : channel.trim().toLowerCase(Locale.ROOT);
        if ("activ".equals(normalized) || "stable".equals(normalized)) {
            return hasPermission(role, STABLE_DOWNLOAD);
        }
        if ("beta".equals(normalized)) {
            return isHeadAdministrator(role);
        }
        // Any other channel name, including an empty one, is refused.
        return false;
    }

    public static boolean canAccessRemoteChannel(String role, String channel) {
        // Passes an empty username.
        return canAccessRemoteChannel("", role, channel);
    }

    /** Developer access is always reported as disabled. */
    public static String releaseAccessJson(String username, String role) {
        // Only booleans are concatenated, so the output needs no escaping.
        return "{\"stable\":" + hasPermission(role, STABLE_DOWNLOAD)
            + ",\"beta\":" + isHeadAdministrator(role)
            + ",\"dev\":false}";
    }
}
