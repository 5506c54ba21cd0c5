/*
 * Maps a verified profile to an instance limit: two when it holds the multisession permission,
 * otherwise one, which includes a null profile.
 */
package pimm.launcher;

import pimm.launcher.api.Profile;

public final class LauncherInstancePolicy {
    public static final String MULTISESSION_PERMISSION = "launcher.multisession";

    private LauncherInstancePolicy() {
    }

    public static boolean mayUseSecondInstance(Profile verifiedProfile) {
        return verifiedProfile != null && verifiedProfile.can(MULTISESSION_PERMISSION);
    }

    public static int maximumInstances(Profile verifiedProfile) {
        return mayUseSecondInstance(verifiedProfile) ? 2 : 1;
    }
}
