/*
 * One isolated build of the game as the instances screen lists it: its id (also its folder name),
 * display name, game root and game directory, the version id it starts and the release channel's
 * server name it belongs to.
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
