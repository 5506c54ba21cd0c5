/*
 * Central security rules for staff actions. A fixed, unmodifiable table maps command names to
 * permission values, and role and permission checks are delegated to PimmRoles. Per-role caps
 * limit punishment durations and rollback age, and a strict parser turns duration strings into
 * milliseconds. All caps and parse failures use -1 to mean not allowed or invalid.
 */
package pimm.staff.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import pimm.roles.PimmRoles;

public final class PimmSecurityPolicy {
    /**
     * Several commands share one node, and op, deop and save-off map to the value CONSOLE_ONLY
     * rather than to a pimm node. The LinkedHashMap keeps insertion order for anyone iterating the
     * table.
     */
    private static final Map<String, String> COMMAND_PERMISSIONS;

    static {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("gamemode", "pimm.gamemode.self");
        values.put("give", "pimm.items.give");
        values.put("clear", "pimm.items.clear");
        values.put("kick", "pimm.moderation.kick");
        values.put("ban", "pimm.moderation.ban");
        values.put("ban-ip", "pimm.moderation.ipban");
        values.put("pardon", "pimm.moderation.unban");
        values.put("pardon-ip", "pimm.moderation.unipban");
        values.put("tp", "pimm.staff.teleport");
        values.put("whitelist", "pimm.server.whitelist.modify");
        values.put("setworldspawn", "pimm.world.manage");
        values.put("summon", "pimm.world.manage");
        values.put("stop", "pimm.server.stop");
        values.put("restart", "pimm.server.restart");
        values.put("op", "CONSOLE_ONLY");
        values.put("deop", "CONSOLE_ONLY");
        values.put("save-off", "CONSOLE_ONLY");
        values.put("worldedit:set", "pimm.worldedit.modify");
        values.put("worldedit:replace", "pimm.worldedit.modify");
        COMMAND_PERMISSIONS = Collections.unmodifiableMap(values);
    }

    private PimmSecurityPolicy() {
    }

    public static Map<String, String> defaultCommandPermissions() {
        return COMMAND_PERMISSIONS;
    }

    /**
     * The name is trimmed, lowercased and stripped of any number of leading slashes, so " //TP "
     * becomes "tp" and maps to the teleport node. Null input or an unlisted name gives null, and
     * namespaced entries only match with their prefix, such as "worldedit:set".
     */
    public static String commandPermission(String command) {
        if (command == null) return null;
        String name = command.trim().toLowerCase(Locale.ROOT);
        while (name.startsWith("/")) name = name.substring(1);
        return COMMAND_PERMISSIONS.get(name);
    }

    /**
     * The actor's hierarchy-override permission is looked up first and then passed as a flag to
     * PimmRoles.canTarget.
     */
    public static boolean mayTarget(String actor, String target) {
        boolean override = PimmRoles.hasPermission(actor, "pimm.staff.override-hierarchy");
        return PimmRoles.canTarget(actor, target, override);
    }

    public static boolean mayUseUnknownPrivilegedCommand(String actor) {
        return PimmRoles.hasPermission(actor, "pimm.command.privileged");
    }

    public static boolean mayUseManualGamemode(String actor, boolean other) {
        return PimmRoles.hasPermission(actor, other ? "pimm.gamemode.others" : "pimm.gamemode.self");
    }

    /**
     * Only mute and tempban are capped, case-insensitively. MODERATOR gets 86,400,000 ms (one
     * day), ADMIN gets 2,592,000,000 ms (30 days) and HEAD_ADMIN gets Long.MAX_VALUE. Other roles
     * and actions get -1.
     */
    public static long maximumDurationMillis(String actor, String action) {
        String normalized = action == null ? "" : action.toLowerCase(Locale.ROOT);
        if (!"mute".equals(normalized) && !"tempban".equals(normalized)) return -1L;
        String role = PimmRoles.canonicalRole(actor);
        if ("MODERATOR".equals(role)) return 24L * 60L * 60L * 1000L;
        if ("ADMIN".equals(role)) return 30L * 24L * 60L * 60L * 1000L;
        if ("HEAD_ADMIN".equals(role)) return Long.MAX_VALUE;
        return -1L;
    }

    /**
     * MODERATOR is not listed here, so it receives -1 together with every other role except ADMIN
     * and HEAD_ADMIN.
     */
    public static long maximumRollbackAgeMillis(String actor) {
        String role = PimmRoles.canonicalRole(actor);
        if ("ADMIN".equals(role)) return 24L * 60L * 60L * 1000L;
        if ("HEAD_ADMIN".equals(role)) return Long.MAX_VALUE;
        return -1L;
    }

    public static long parseDurationMillis(String raw) {
        // The pattern is checked before lowercasing, so "5H" is rejected. The amount must be 1 to
        // 9,999,999 with no leading zero.
        if (raw == null || !raw.trim().matches("[1-9][0-9]{0,6}[smhdw]")) return -1L;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        long amount;
        try {
            amount = Long.parseLong(value.substring(0, value.length() - 1));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
        char unit = value.charAt(value.length() - 1);
        // Any unit that is not s, m, h or d must be w, because the pattern allows only those five;
        // for example "90m" gives 90 × 60000 = 5,400,000 ms.
        long multiplier = unit == 's' ? 1000L : unit == 'm' ? 60000L
                : unit == 'h' ? 3_600_000L : unit == 'd' ? 86_400_000L : 604_800_000L;
        if (amount > Long.MAX_VALUE / multiplier) return -1L;
        return amount * multiplier;
    }
}
