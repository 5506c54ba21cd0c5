/*
 * Immutable user profile record whose canonical constructor normalizes every instance, including
 * those built by the shorter constructors, which default to approved access, no permissions and a
 * classic skin model.
 */
package pimm.launcher.api;

import java.util.List;
import java.util.Locale;

import pimm.roles.PimmRoles;

public record Profile(
        String username,
        String role,
        boolean gameApproved,
        String accessStatus,
        List<String> permissions,
        String skinUrl,
        String skinModel,
        String capeUrl,
        String avatarUrl
) {
    public Profile(String username, String role, boolean gameApproved, String accessStatus,
                   List<String> permissions, String skinUrl, String skinModel, String capeUrl) {
        // Leaves avatarUrl null.
        this(username, role, gameApproved, accessStatus, permissions, skinUrl, skinModel, capeUrl, null);
    }

    public Profile(String username, String role, String skinUrl) {
        this(username, role, true, "APPROVED", List.of(), skinUrl, "classic", null);
    }

    public Profile(String username, String role, String skinUrl, String skinModel) {
        this(username, role, true, "APPROVED", List.of(), skinUrl, skinModel, null);
    }

    public Profile(String username, String role, String skinUrl, String skinModel, String capeUrl) {
        this(username, role, true, "APPROVED", List.of(), skinUrl, skinModel, capeUrl);
    }

    public Profile {
        // Role text is whatever PimmRoles.canonicalRole returns.
        role = PimmRoles.canonicalRole(role);
        // При отсутствии accessStatus значение gameApproved = true
        // переводится в APPROVED, иначе PENDING.
        accessStatus = accessStatus != null && !accessStatus.isBlank()
                ? accessStatus.toUpperCase(Locale.ROOT)
                : (gameApproved ? "APPROVED" : "PENDING");
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list don't reach
        // the record; a null element makes it throw.
        permissions = permissions == null ? List.of() : List.copyOf(permissions);
        // Only slim survives, in any case; null or any other text becomes classic.
        skinModel = "slim".equalsIgnoreCase(skinModel) ? "slim" : "classic";
    }

    /**
     * A "*" entry grants every permission; null or blank names are always denied, and other
     * matches are exact and case-sensitive.
     */
    public boolean can(String permission) {
        return permission != null && !permission.isBlank()
                && (permissions.contains("*") || permissions.contains(permission));
    }
}
