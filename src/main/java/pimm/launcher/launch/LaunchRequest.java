/*
 * Carries one launch's account, credentials, memory limits, window settings and extra JVM flags.
 */
package pimm.launcher.launch;

import java.util.List;

import pimm.launcher.api.Profile;

public record LaunchRequest(
        Profile account,
        String accessToken,
        String gameSessionProof,
        int minMemoryMb,
        int maxMemoryMb,
        int width,
        int height,
        boolean fullscreen,
        List<String> extraJvmArguments) {
    public LaunchRequest {
        // A null list becomes empty, so consumers can iterate it without a null check.
        extraJvmArguments = extraJvmArguments == null ? List.of() : List.copyOf(extraJvmArguments);
    }
}
