/*
 * One isolated build of the game as the instances screen lists it: its id, display name, game root
 * and game directory, the version id it starts and the server name of the release channel it
 * belongs to.
 */
package pimm.launcher.instance;

import java.nio.file.Path;

public record MinecraftInstance(
        String id,
        String name,
        Path gameRoot,
        Path gameDirectory,
        String versionId,
        String channel) {
}
