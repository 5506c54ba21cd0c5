/*
 * Finds mod archives under the game directory's `mods` and `coremods` folders and reads each one's
 * id, version, coremod markers and mixin configs. It then flags duplicate ids and counts coremods
 * and mixin users. Each archive is read separately, and one that fails to open becomes a warning
 * rather than stopping the scan. A broken `mcmod.info` only loses its id and version. Failing to
 * list a folder still throws. The resulting `ScanResult` is what
 * `ModCompatibilityDatabase.evaluate` consumes.
 */
package pimm.launcher.mods;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ModScanner {

    public ScanResult scan(Path gameDirectory) throws IOException {
        List<ModInfo> mods = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // `mods` is scanned before `coremods`, which decides which file counts as the earlier one
        // in duplicate warnings.
        for (Path directory : List.of(gameDirectory.resolve("mods"), gameDirectory.resolve("coremods"))) {
            if (!Files.isDirectory(directory)) continue;
            try (Stream<Path> paths = Files.list(directory)) {
                // Sorting by path makes the order deterministic, since `Files.list` gives no
                // ordering guarantee.
                for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
                    String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (!name.endsWith(".jar") && !name.endsWith(".zip")) continue;
                    try {
                        // Any archive in the `coremods` folder is marked as a coremod, whatever
                        // its manifest says.
                        mods.add(read(path, directory.getFileName().toString().equals("coremods")));
                    } catch (IOException error) {
                        // An unreadable archive, for example a `.zip` that is not a valid zip, is
                        // reported by file name and left out of `mods`.
                        warnings.add(path.getFileName() + ": " + error.getMessage());
                    }
                }
            }
        }
        Map<String, ModInfo> ids = new HashMap<>();
        for (ModInfo mod : mods) {
            if (mod.id() == null || mod.id().isBlank()) continue;
            // `putIfAbsent` keeps the first holder. With `JEI` in `mods/a.jar` and `jei` in
            // `mods/b.jar`, the warning reads "a.jar и b.jar".
            ModInfo previous = ids.putIfAbsent(mod.id().toLowerCase(Locale.ROOT), mod);
            if (previous != null) {
                warnings.add("Дубликат modid " + mod.id()
                        + ": " + previous.file().getFileName() + " и " + mod.file().getFileName());
            }
        }
        int coremods = (int) mods.stream().filter(ModInfo::coremod).count();
        // This counts mods that have at least one mixin config, not the total number of config
        // files.
        int mixins = (int) mods.stream().filter(mod -> !mod.mixinConfigs().isEmpty()).count();
        return new ScanResult(List.copyOf(mods), coremods, mixins, List.copyOf(warnings));
    }

    private static ModInfo read(Path file, boolean coremodsDirectory) throws IOException {
        try (JarFile jar = new JarFile(file.toFile())) {
            // The fallback id is the file name without extension, e.g. "foo-1.2.jar" gives
            // "foo-1.2", used when `mcmod.info` is absent or lacks a modid.
            String id = stripExtension(file.getFileName().toString());
            String version = "unknown";
            JarEntry metadata = jar.getJarEntry("mcmod.info");
            if (metadata != null) {
                try (InputStreamReader reader = new InputStreamReader(
                        jar.getInputStream(metadata), StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    JsonObject first = null;
                    // Three layouts are accepted: a bare array, an object with a `modList` array,
                    // or a single object. Only the first entry is used.
                    if (parsed.isJsonArray() && !parsed.getAsJsonArray().isEmpty()) {
                        first = parsed.getAsJsonArray().get(0).getAsJsonObject();
                    } else if (parsed.isJsonObject()) {
                        JsonObject object = parsed.getAsJsonObject();
                        if (object.has("modList") && !object.getAsJsonArray("modList").isEmpty()) {
                            first = object.getAsJsonArray("modList").get(0).getAsJsonObject();
                        } else {
                            first = object;
                        }
                    }
                    if (first != null) {
                        if (first.has("modid")) id = first.get("modid").getAsString();
                        if (first.has("version")) version = first.get("version").getAsString();
                    }
                } catch (RuntimeException ignored) {
                    // Плохой mcmod.info не должен прятать файл от диагностики.
                }
            }
            // A jar without a manifest gets empty attributes, so both lookups below return null
            // instead of failing.
            Attributes attributes = jar.getManifest() == null
                    ? new Attributes() : jar.getManifest().getMainAttributes();
            String corePlugin = attributes.getValue("FMLCorePlugin");
            String tweakClass = attributes.getValue("TweakClass");
            // Matching is on the full lowercased entry name, so only configs at the archive root
            // such as `mixins.foo.json` are found. Names are stored lowercased.
            List<String> mixins = jar.stream()
                    .map(entry -> entry.getName().toLowerCase(Locale.ROOT))
                    .filter(name -> name.startsWith("mixins.") && name.endsWith(".json"))
                    .toList();
            return new ModInfo(file, id, version,
                    coremodsDirectory || corePlugin != null, corePlugin, tweakClass, mixins);
        }
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring `dot > 0` leaves names like ".jar" whole rather than producing an empty id.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public record ModInfo(
            Path file, String id, String version, boolean coremod,
            String corePlugin, String tweakClass, List<String> mixinConfigs
    ) {
        public ModInfo {
            // The defensive copy makes the list immutable, and it throws if the list or any
            // element is null.
            mixinConfigs = List.copyOf(mixinConfigs);
        }
    }

    public record ScanResult(List<ModInfo> mods, int coremods, int mixinSystems, List<String> warnings) {
        public ScanResult {
            // Copying here keeps a `ScanResult` immutable even if a caller passes mutable lists.
            mods = List.copyOf(mods);
            warnings = List.copyOf(warnings);
        }
    }
}
