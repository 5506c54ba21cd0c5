/*
 * Decides which file policy applies to a modpack path, overriding the declared one for
 * player-owned locations. Only instance-scoped paths are reclassified: anything under a listed
 * top-level directory becomes USER_PERSISTENT, while known settings files and player-flavoured
 * config paths become INSTALL_IF_MISSING. The two helpers then treat only MANAGED as overwritable
 * and deletable.
 */
package pimm.launcher.modpack;

import java.util.Locale;
import java.util.Set;

public final class FileOwnershipPolicy {
    private static final Set<String> USER_DIRECTORIES = Set.of(
            "saves", "screenshots", "resourcepacks", "shaderpacks", "logs", "crash-reports",
            "journeymap", "mapwriter", "waypoints", "backups");
    private static final Set<String> USER_FILES = Set.of(
            "options.txt", "servers.dat", "usercache.json", "usernamecache.json",
            "optionsof.txt", "optionsshaders.txt");
    private static final Set<String> PLAYER_CONFIGS = Set.of(
            "config/nei/client.cfg", "config/invtweaks.cfg", "config/invtweaksrules.txt",
            "config/invtweakstree.txt", "config/mapwriter.cfg", "config/journeymap_modinfo.cfg",
            "config/waila.cfg", "config/wailaharvestability.cfg", "config/wailaplugins.cfg",
            "config/ingameinfoxml.cfg", "config/splash.properties", "config/betterquesting.cfg",
            "config/betterfoliage/betterfoliage.cfg");

    private FileOwnershipPolicy() {
    }

    public static PimmManifest.FilePolicy effective(PimmManifest.Scope scope, String path, PimmManifest.FilePolicy declared) {
        // A null declaration counts as MANAGED, and non-instance scopes return it untouched, so
        // path may be null only then.
        PimmManifest.FilePolicy fallback = declared == null ? PimmManifest.FilePolicy.MANAGED : declared;
        if (scope != PimmManifest.Scope.INSTANCE) return fallback;
        String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        // For "Config\\NEI\\client.cfg", top is "config" and name is "client.cfg"; a slash-free
        // path serves as both.
        String top = normalized.contains("/") ? normalized.substring(0, normalized.indexOf('/')) : normalized;
        String name = normalized.contains("/") ? normalized.substring(normalized.lastIndexOf('/') + 1) : normalized;
        // Checked first, so a whole user directory outranks every file rule below.
        if (USER_DIRECTORIES.contains(top)) return PimmManifest.FilePolicy.USER_PERSISTENT;
        // Since && binds tighter than ||, any "optionsof*.txt" name qualifies, such as
        // "optionsof_old.txt".
        if (USER_FILES.contains(name) || name.startsWith("optionsof") && name.endsWith(".txt")) return PimmManifest.FilePolicy.INSTALL_IF_MISSING;
        // The substring tests run on the lowercased whole path, so "config/ShaderFix.cfg" matches
        // through "shader".
        if (PLAYER_CONFIGS.contains(normalized)
                || normalized.startsWith("config/") && (normalized.contains("/user/") || name.contains("_user.") || name.startsWith("user.")
                || normalized.contains("waypoint") || normalized.contains("voxelmap") || normalized.contains("xaerominimap") || normalized.contains("shader"))) {
            return PimmManifest.FilePolicy.INSTALL_IF_MISSING;
        }
        return fallback;
    }

    public static boolean preservesExisting(PimmManifest.FilePolicy policy) {
        return policy != PimmManifest.FilePolicy.MANAGED;
    }

    public static boolean mayDelete(PimmManifest.FilePolicy policy) {
        return policy == PimmManifest.FilePolicy.MANAGED;
    }
}
