/*
 * Synchronises the game option files and the launcher preferences with a remote settings bundle
 * from the API. exportBundle builds a JSON body with Base64 copies of options.txt and
 * optionsof.txt plus a launcher object, and push uploads it. On the way back, pull fetches the
 * bundle and importBundle writes the files into the game directory. It then copies clamped
 * preferences into the config and saves it. pullIfLocalMissing pulls only when neither file exists
 * locally.
 */
package pimm.launcher.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;

import pimm.launcher.api.PimmApiClient;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.SpeechFrequency;
import pimm.launcher.release.ReleaseChannel;

public final class AccountSettingsSync {
    private static final List<String> GAME_FILES = List.of("options.txt", "optionsof.txt");
    /**
     * One MiB, 1,048,576 bytes, applied to each file separately on both export and import.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    public SyncResult pull(LauncherConfig config, PimmApiClient api, String token)
            throws IOException, InterruptedException {
        return importBundle(config, api.settings(token));
    }

    public SyncResult importBundle(LauncherConfig config, JsonObject remote) throws IOException {
        int restored = 0;
        JsonObject launcher = remote.has("launcher") && remote.get("launcher").isJsonObject()
                ? remote.getAsJsonObject("launcher") : null;
        // Prefer the bundle's game channel; fall back to the launcher's
        // release channel field, then to the current channel.
        String filesChannel = text(remote, "gameChannel", launcher == null ? config.releaseChannel().name()
                : text(launcher, "releaseChannel", config.releaseChannel().name()));
        // Game files are written only when the bundle's channel parses to the current config
        // channel; otherwise the loop skips every file while launcher preferences are still
        // applied.
        boolean matchingGameChannel = ReleaseChannel.parse(filesChannel) == config.releaseChannel();
        JsonObject files = remote.has("files") && remote.get("files").isJsonObject()
                ? remote.getAsJsonObject("files") : new JsonObject();
        for (String relative : GAME_FILES) {
            if (!matchingGameChannel) {
                continue;
            }
            JsonElement encoded = files.get(relative);
            if (encoded == null || !encoded.isJsonPrimitive()) {
                continue;
            }
            byte[] data;
            try {
                // Invalid Base64 aborts the import with IOException; files restored earlier in the
                // loop stay written and the config is not saved.
                data = Base64.getDecoder().decode(encoded.getAsString());
            } catch (IllegalArgumentException failure) {
                throw new IOException("Повреждены облачные настройки " + relative, failure);
            }
            if (data.length > MAX_FILE_SIZE) {
                throw new IOException("Облачные настройки слишком велики: " + relative);
            }
            // The target goes through resolve, which rejects any name that escapes the game
            // directory.
            Path target = resolve(config.gameDirectory(), relative);
            Files.createDirectories(target.getParent());
            // Data goes to a sibling temporary file first and only then replaces the target, so
            // the existing file is untouched until the new content is fully written.
            Path temporary = target.resolveSibling(target.getFileName() + ".pimm-cloud-new");
            Files.write(temporary, data);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            restored++;
        }
        if (launcher != null) {
            // Numbers are clamped to fixed ranges: a memoryMb of 512 becomes 1024 and 65536
            // becomes 32768, while a missing or unreadable value keeps the current setting.
            config.memoryMb(integer(launcher, "memoryMb", config.memoryMb(), 1024, 32768));
            config.width(integer(launcher, "width", config.width(), 640, 7680));
            config.height(integer(launcher, "height", config.height(), 480, 4320));
            // The runtime profile is copied as given when present, with no range or value check.
            if (launcher.has("runtimeProfile") && launcher.get("runtimeProfile").isJsonPrimitive()) {
                config.runtimeProfile(launcher.get("runtimeProfile").getAsString());
            }
            // The separate game window is always disabled, whatever the bundle says.
            config.separateGameWindow(false);
            config.animationQuality(AnimationQuality.parse(text(
                    launcher, "animationQuality", config.animationQuality().name())));
            config.reduceMotion(bool(launcher, "reduceMotion", config.reduceMotion()));
            config.backgroundAnimations(bool(launcher, "backgroundAnimations", config.backgroundAnimations()));
            config.interfaceAnimations(bool(launcher, "interfaceAnimations", config.interfaceAnimations()));
            config.animatedCharacters(bool(launcher, "animatedCharacters", config.animatedCharacters()));
            config.interactiveCharacters(bool(launcher, "interactiveCharacters", config.interactiveCharacters()));
            config.particlesEnabled(bool(launcher, "particlesEnabled", config.particlesEnabled()));
            config.parallaxEnabled(bool(launcher, "parallaxEnabled", config.parallaxEnabled()));
            config.characterId(text(launcher, "characterId", config.characterId()));
            config.speechFrequency(SpeechFrequency.parse(text(
                    launcher, "speechFrequency", config.speechFrequency().name())));
            config.rareCharacterEvents(bool(launcher, "rareCharacterEvents", config.rareCharacterEvents()));
            config.interfaceSounds(bool(launcher, "interfaceSounds", config.interfaceSounds()));
            config.ambientSounds(bool(launcher, "ambientSounds", config.ambientSounds()));
            config.soundVolume(integer(launcher, "soundVolume", config.soundVolume(), 0, 100));
            // The release channel is not taken from the bundle.
            config.save();
        }
        // downloaded is true when any file was restored or the bundle carried a non-empty launcher
        // object, even if none of its values changed the config.
        return new SyncResult(restored, restored > 0 || launcher != null && launcher.size() > 0);
    }

    public SyncResult pullIfLocalMissing(LauncherConfig config, PimmApiClient api, String token)
            throws IOException, InterruptedException {
        // resolveUnchecked is used because a stream lambda cannot throw the IOException that
        // resolve declares. If either file already exists, nothing is fetched and the result
        // reports zero files.
        boolean missing = GAME_FILES.stream().noneMatch(relative -> Files.isRegularFile(
                resolveUnchecked(config.gameDirectory(), relative)));
        return missing ? pull(config, api, token) : new SyncResult(0, false);
    }

    public SyncResult push(LauncherConfig config, PimmApiClient api, String token)
            throws IOException, InterruptedException {
        JsonObject body = exportBundle(config);
        // The count is the number of game files found locally, zero to two, and the result never
        // marks anything as downloaded.
        int uploaded = body.getAsJsonObject("files").size();
        api.updateSettings(token, body);
        return new SyncResult(uploaded, false);
    }

    /**
     * Missing files are skipped rather than sent empty, and one file over the size limit fails the
     * whole export before anything is uploaded.
     */
    public JsonObject exportBundle(LauncherConfig config) throws IOException {
        JsonObject files = new JsonObject();
        for (String relative : GAME_FILES) {
            Path source = resolve(config.gameDirectory(), relative);
            if (!Files.isRegularFile(source)) {
                continue;
            }
            long size = Files.size(source);
            if (size > MAX_FILE_SIZE) {
                throw new IOException("Настройки слишком велики: " + relative);
            }
            files.addProperty(relative, Base64.getEncoder().encodeToString(Files.readAllBytes(source)));
        }
        JsonObject launcher = new JsonObject();
        launcher.addProperty("memoryMb", config.memoryMb());
        launcher.addProperty("width", config.width());
        launcher.addProperty("height", config.height());
        launcher.addProperty("runtimeProfile", config.runtimeProfile());
        launcher.addProperty("separateGameWindow", false);
        launcher.addProperty("animationQuality", config.animationQuality().name());
        launcher.addProperty("reduceMotion", config.reduceMotion());
        launcher.addProperty("backgroundAnimations", config.backgroundAnimations());
        launcher.addProperty("interfaceAnimations", config.interfaceAnimations());
        launcher.addProperty("animatedCharacters", config.animatedCharacters());
        launcher.addProperty("interactiveCharacters", config.interactiveCharacters());
        launcher.addProperty("particlesEnabled", config.particlesEnabled());
        launcher.addProperty("parallaxEnabled", config.parallaxEnabled());
        launcher.addProperty("characterId", config.characterId());
        launcher.addProperty("speechFrequency", config.speechFrequency().name());
        launcher.addProperty("rareCharacterEvents", config.rareCharacterEvents());
        launcher.addProperty("interfaceSounds", config.interfaceSounds());
        launcher.addProperty("ambientSounds", config.ambientSounds());
        launcher.addProperty("soundVolume", config.soundVolume());
        // The channel is written both here and as gameChannel, and import reads gameChannel first.
        launcher.addProperty("releaseChannel", config.releaseChannel().name());
        JsonObject body = new JsonObject();
        body.addProperty("version", 1);
        body.addProperty("gameChannel", config.releaseChannel().name());
        body.add("files", files);
        body.add("launcher", launcher);
        return body;
    }

    /**
     * Normalizes the root and the joined path, then requires the result to stay under the root:
     * "options.txt" resolves inside it, while "../options.txt" would throw IOException.
     */
    private static Path resolve(Path root, String relative) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path target = normalizedRoot.resolve(relative).normalize();
        if (!target.startsWith(normalizedRoot)) {
            throw new IOException("Недопустимый путь настройки: " + relative);
        }
        return target;
    }

    private static Path resolveUnchecked(Path root, String relative) {
        return root.toAbsolutePath().normalize().resolve(relative).normalize();
    }

    /**
     * Reads an int and clamps it into minimum..maximum. A missing key gives a null element, and
     * that or a value Gson cannot read as an int throws a RuntimeException; either way the
     * unclamped fallback is returned.
     */
    private static int integer(JsonObject json, String name, int fallback, int minimum, int maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, json.get(name).getAsInt()));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing key returns the fallback directly, and a value that throws while being read as a
     * boolean also falls back.
     */
    private static boolean bool(JsonObject json, String name, boolean fallback) {
        try {
            return json.has(name) ? json.get(name).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the element's string form, or the fallback when the key is missing or the element
     * cannot be read as a string, such as a nested object.
     */
    private static String text(JsonObject json, String name, String fallback) {
        try {
            return json.has(name) ? json.get(name).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * gameFiles counts files restored on import or uploaded on push, and downloaded is set only by
     * importBundle.
     */
    public record SyncResult(int gameFiles, boolean downloaded) {
    }
}
