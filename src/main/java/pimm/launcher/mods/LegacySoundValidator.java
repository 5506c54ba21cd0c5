/*
 * Scans the mods and coremods folders under a game directory for .jar and .zip archives, reads
 * every assets/<namespace>/sounds.json inside them, and collects each sound event whose category
 * is outside a fixed allowed set. scan gathers all problems in a fixed order: mods before
 * coremods, and archives sorted by path. requireValid turns the first problem into an IOException
 * that stops the launch. Archives are only opened for reading.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Обнаруживает некорректные категории звуков в {@code sounds.json} jar-файлов
 * из папок mods и coremods. Сами jar не изменяются.
 */
public final class LegacySoundValidator {
    /**
     * Allowed names are compared after lower-casing. A sound with no category field is treated as
     * master and so always passes.
     */
    private static final Set<String> CATEGORIES = Set.of("master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient");

    /**
     * Returns normally only when scan finds nothing. Otherwise the message names the first
     * problem's archive file name, entry and category, and because scan sorts archives the same
     * one is reported every time. Read and parse failures from scan propagate unchanged.
     */
    public void requireValid(Path gameDirectory) throws IOException {
        List<Problem> problems = scan(gameDirectory);
        if (problems.isEmpty()) {
            return;
        }
        Problem first = problems.getFirst();
        throw new IOException("Звук Minecraft заблокирован несовместимым модом " + first.jar().getFileName()
                + ": категория '" + first.category() + "' в " + first.entry()
                + ". Восстановите файлы PIMM; запуск отменён, чтобы не повредить звук.");
    }

    public List<Problem> scan(Path gameDirectory) throws IOException {
        List<Problem> problems = new ArrayList<>();
        // A missing folder, or a plain file with that name, is skipped rather than treated as an
        // error.
        for (Path directory : List.of(gameDirectory.resolve("mods"), gameDirectory.resolve("coremods"))) {
            if (!Files.isDirectory(directory)) {
                continue;
            }
            try (Stream<Path> paths = Files.list(directory)) {
                // Sorting makes the problem order, and so the problem requireValid reports,
                // independent of directory listing order.
                for (Path jar : paths.filter(Files::isRegularFile).sorted().toList()) {
                    // Lower-casing makes the extension check case-insensitive, so MOD.JAR is
                    // scanned too. Every other file is ignored.
                    String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (!name.endsWith(".jar") && !name.endsWith(".zip")) {
                        continue;
                    }
                    scanJar(jar, problems);
                }
            }
        }
        // Returns an unmodifiable snapshot. An empty list means every archive passed.
        return List.copyOf(problems);
    }

    private static void scanJar(Path path, List<Problem> problems) throws IOException {
        try (JarFile jar = new JarFile(path.toFile())) {
            // Only a sounds.json directly under one namespace folder matches:
            // assets/foo/sounds.json does, while assets/foo/bar/sounds.json and a top-level
            // sounds.json do not.
            for (JarEntry entry : jar.stream()
                    .filter(item -> item.getName().matches("assets/[^/]+/sounds\\.json"))
                    .toList()) {
                JsonObject sounds;
                try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                    sounds = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (RuntimeException error) {
                    throw new IOException("Некорректный " + entry.getName() + " в " + path.getFileName(), error);
                }
                for (Map.Entry<String, JsonElement> sound : sounds.entrySet()) {
                    String category;
                    try {
                        JsonElement categoryElement = sound.getValue().getAsJsonObject().get("category");
                        // For example, "Music" becomes "music" and passes, while "voice" is recorded
                        // as a problem.
                        category = categoryElement == null ? "master" : categoryElement.getAsString().toLowerCase(Locale.ROOT);
                    } catch (RuntimeException error) {
                        throw new IOException("Некорректный " + entry.getName() + " в " + path.getFileName(), error);
                    }
                    if (!CATEGORIES.contains(category)) {
                        problems.add(new Problem(path, entry.getName(), sound.getKey(), category));
                    }
                }
            }
        }
    }

    /**
     * One offending sound event: the archive path, the entry name inside it, the sound key, and
     * its lower-cased category.
     */
    public record Problem(Path jar, String entry, String sound, String category) {
    }
}
