/*
 * Picks a launch plan for a game directory and the JVM flags that go with it. resolve scans the
 * directory's mods and coremods folders for file names containing a bootstrap marker, then
 * combines that result with the requested profile. The resulting plan holds the effective profile,
 * the Java majors to try in order of preference, a bootstrap flag and a human-readable reason.
 * jvmArguments takes that plan plus the Java major actually chosen and adds module-opening flags
 * only for a bootstrap plan running on Java 17 or newer.
 */
package pimm.launcher.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import pimm.launcher.util.PimmLog;

/** Определяет безопасную версию Java и набор JVM-аргументов под профиль. */
public final class CompatibilityResolver {
    /**
     * Markers are matched as substrings of lowercased file names, so "rfb-" matches any jar whose
     * name contains it anywhere.
     */
    private static final Set<String> MODERN_BOOTSTRAP_MARKERS = Set.of(
            "retrofuturabootstrap", "rfb-", "lwjgl3ify", "cleanroom", "modernjava");
    private final PimmLog log;

    public CompatibilityResolver(PimmLog log) { this.log = log; }

    public CompatibilityPlan resolve(Path gameDirectory, RuntimeProfile requested) {
        boolean bootstrap = containsModernBootstrap(gameDirectory);
        // A LEGACY request wins even when bootstrap jars are present, and this branch writes no
        // log line.
        if (requested == RuntimeProfile.LEGACY) {
            return new CompatibilityPlan(RuntimeProfile.LEGACY, List.of(8), false,
                    "Legacy Java 8 выбран в настройках");
        }
        if (bootstrap) {
            // Majors are listed in preference order, and the true flag is what unlocks the
            // extended argument list in jvmArguments.
            return new CompatibilityPlan(RuntimeProfile.MODERN, List.of(21, 17, 8), true,
                    "Обнаружен modern Java bootstrap");
        }
        // Reached only when no bootstrap was found; any requested value other than MODERN, null
        // included, gets the default Forge message.
        String reason = requested == RuntimeProfile.MODERN
                ? "Modern-профиль запрошен, но совместимый bootstrap не найден — безопасный fallback Java 8"
                : "Обычный Forge 1.7.10 без modern bootstrap — используется Java 8";
        log.info("Compatibility: " + reason);
        return new CompatibilityPlan(RuntimeProfile.LEGACY, List.of(8), false, reason);
    }

    public List<String> jvmArguments(CompatibilityPlan plan, int javaMajor) {
        // For example, a bootstrap plan with javaMajor 8 gets only the encoding flag, while the
        // same plan with 17 or 21 gets the full list.
        if (!plan.modernBootstrap() || javaMajor < 17) return List.of("-Dfile.encoding=UTF-8");
        return List.of(
                "-Dfile.encoding=UTF-8", "-Djava.security.manager=allow",
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED",
                "--add-opens=java.base/java.io=ALL-UNNAMED",
                "--add-opens=java.base/java.net=ALL-UNNAMED",
                "--add-opens=java.base/java.nio=ALL-UNNAMED",
                "--add-opens=java.base/java.util=ALL-UNNAMED",
                "--add-opens=java.base/java.util.jar=ALL-UNNAMED",
                "--add-exports=java.base/sun.security.util=ALL-UNNAMED",
                "--add-exports=java.base/sun.security.x509=ALL-UNNAMED");
    }

    /**
     * Only direct children are checked because Files.list is not recursive; non-regular files are
     * skipped, and a missing folder or a listing error counts as no match, so the next folder is
     * still tried.
     */
    private static boolean containsModernBootstrap(Path gameDirectory) {
        for (Path dir : List.of(gameDirectory.resolve("mods"), gameDirectory.resolve("coremods"))) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.list(dir)) {
                // Locale.ROOT keeps the lowercasing independent of the default locale, so a name
                // like "Lwjgl3ify-1.0.jar" still matches.
                if (files.filter(Files::isRegularFile)
                        .map(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT))
                        .anyMatch(name -> MODERN_BOOTSTRAP_MARKERS.stream().anyMatch(name::contains)))
                    return true;
            } catch (IOException ignored) { }
        }
        return false;
    }

    public record CompatibilityPlan(RuntimeProfile effectiveProfile, List<Integer> javaMajors,
                                    boolean modernBootstrap, String reason) {
        /**
         * List.copyOf makes the list unmodifiable and throws NullPointerException for a null list
         * or null elements.
         */
        public CompatibilityPlan { javaMajors = List.copyOf(javaMajors); }
    }
}
