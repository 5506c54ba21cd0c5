/*
 * Finds Java installations and picks a 64-bit runtime of a wanted major version. Candidate
 * executables are gathered in priority order: an explicit path, JAVA_HOME, the running JVM's home,
 * then subfolders of fixed Windows install roots. Each candidate is probed by reading its
 * installation's release file or, failing that, by running it with -XshowSettings:properties
 * -version and parsing the output. require returns the first acceptable match and throws
 * otherwise, while discover returns every distinct runtime. On Windows, probes run java.exe but
 * results report javaw.exe when it sits beside it.
 */
package pimm.launcher.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import pimm.launcher.util.PimmLog;

public final class JavaManager {
    /**
     * Captures the java.version value from the properties dump up to the first whitespace, e.g.
     * 1.8.0_392.
     */
    private static final Pattern JAVA_VERSION = Pattern.compile("java\\.version\\s*=\\s*([^\\s]+)");
    private static final Pattern JAVA_ARCH = Pattern.compile("os\\.arch\\s*=\\s*([^\\s]+)");
    /**
     * A probed process running longer than this is killed and the candidate is rejected.
     */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(8);

    private final PimmLog log;

    public JavaManager(PimmLog log) { this.log = log; }

    public JavaRuntime requireJava8(Path preferred) throws IOException {
        return require(List.of(8), preferred);
    }

    /**
     * Probing stops at the first x64 runtime whose major equals the first preferred major. Other
     * probes are kept for the fallback pass, and probe failures are only logged. Example: with
     * [17, 8] and probes yielding 8 x64 then 17 x86, nothing returns early, no x64 17 exists, so
     * the 8 x64 is returned.
     */
    public JavaRuntime require(List<Integer> preferredMajors, Path preferred) throws IOException {
        List<JavaRuntime> discovered = new ArrayList<>();
        // An empty list makes 8 the early-return target, but the fallback loop then has no majors
        // and the method throws.
        int primaryMajor = preferredMajors.isEmpty() ? 8 : preferredMajors.get(0);
        for (Path candidate : candidates(preferred)) {
            try {
                JavaRuntime runtime = probe(candidate);
                discovered.add(runtime);
                if (runtime.x64() && runtime.major() == primaryMajor) {
                    log.info("Java Manager: выбрана Java " + runtime.version() + " x64: " + runtime.executable());
                    return runtime;
                }
            } catch (IOException error) {
                log.info("Java Manager: пропущена " + candidate + " — " + error.getMessage());
            }
        }
        // Fallback follows the order of preferredMajors, so an earlier major wins over discovery
        // order.
        for (int major : preferredMajors) {
            Optional<JavaRuntime> fallback = discovered.stream()
                    .filter(candidate -> candidate.x64() && candidate.major() == major).findFirst();
            if (fallback.isPresent()) {
                JavaRuntime runtime = fallback.get();
                log.info("Java Manager: выбрана fallback Java " + runtime.version() + " x64: " + runtime.executable());
                return runtime;
            }
        }
        // Lists distinct version and architecture pairs, e.g. "1.8.0_392 x64, 17.0.9 x86".
        String details = discovered.isEmpty() ? "Java не найдена" : discovered.stream()
                .map(runtime -> runtime.version() + (runtime.x64() ? " x64" : " x86"))
                .distinct().reduce((left, right) -> left + ", " + right).orElse("Java не найдена");
        throw new IOException("Для профиля PIMM требуется Java " + preferredMajors + " x64. Найдено: " + details);
    }

    /**
     * Unlike require, every candidate is probed. On Windows both candidates of one home resolve to
     * the same reported javaw.exe, so duplicates are dropped with sameFile.
     */
    public List<JavaRuntime> discover(Path preferred) {
        List<JavaRuntime> result = new ArrayList<>();
        for (Path candidate : candidates(preferred)) {
            try {
                JavaRuntime runtime = probe(candidate);
                if (result.stream().noneMatch(existing -> sameFile(existing.executable(), runtime.executable()))) result.add(runtime);
            } catch (IOException error) {
                log.info("Java Manager: пропущена " + candidate + " — " + error.getMessage());
            }
        }
        return List.copyOf(result);
    }

    public JavaRuntime probe(Path executable) throws IOException {
        Path requested = executable.toAbsolutePath().normalize();
        if (!Files.isRegularFile(requested)) throw new IOException("файл не найден");
        // A usable release file avoids starting a process at all.
        Optional<JavaRuntime> releaseRuntime = probeReleaseFile(requested);
        if (releaseRuntime.isPresent()) return releaseRuntime.get();
        Path probeTarget = probeExecutable(requested);
        // Error output is merged into stdout because -version and the settings dump print to
        // stderr.
        Process process = new ProcessBuilder(probeTarget.toString(), "-XshowSettings:properties", "-version")
                .redirectErrorStream(true).start();
        // Output is drained on another thread so the child cannot stall on a full pipe while
        // waitFor blocks.
        CompletableFuture<String> outputReader = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        try {
            if (!process.waitFor(PROBE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                // Gives the killed process a moment to exit before the failure is reported.
                process.waitFor(2, TimeUnit.SECONDS);
                throw new IOException("проверка Java превысила " + PROBE_TIMEOUT.toSeconds() + " секунд");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("проверка Java прервана", error);
        }
        String text;
        try {
            // Once the process has exited the reader should finish quickly, so only a short wait
            // is allowed.
            text = outputReader.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("чтение версии Java прервано", error);
        } catch (ExecutionException | TimeoutException error) {
            throw new IOException("не удалось прочитать версию Java", error);
        }
        if (process.exitValue() != 0) throw new IOException("java -version завершилась с кодом " + process.exitValue());
        // Without a java.version property, the quoted string from the version banner is used; if
        // that is also missing, "unknown" becomes major 0.
        String version = match(JAVA_VERSION, text).orElseGet(() -> legacyVersion(text).orElse("unknown"));
        String architecture = match(JAVA_ARCH, text).orElse("");
        int major = majorVersion(version);
        // os.arch values such as amd64, x86_64 and aarch64 all contain 64, and the banner's 64-Bit
        // text is matched case-insensitively.
        boolean x64 = architecture.contains("64") || text.toLowerCase(Locale.ROOT).contains("64-bit");
        // Built from the original argument, so the reported path is the windowed launcher rather
        // than the console one used for probing.
        return new JavaRuntime(windowsLaunchExecutable(executable), major, version, x64);
    }

    // Reads version and architecture from the JDK "release" file without starting a process.
    private static Optional<JavaRuntime> probeReleaseFile(Path executable) {
        // The installation home is two levels above the executable: home/bin/java resolves to
        // home/release.
        Path bin = executable.getParent();
        Path home = bin == null ? null : bin.getParent();
        Path release = home == null ? null : home.resolve("release");
        if (release == null || !Files.isRegularFile(release)) return Optional.empty();
        try {
            String version = "";
            String architecture = "";
            for (String line : Files.readAllLines(release, StandardCharsets.UTF_8)) {
                int separator = line.indexOf('=');
                // Skips lines with no '=' and lines whose name part would be empty.
                if (separator <= 0) continue;
                String name = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                // Strips one pair of surrounding quotes, so JAVA_VERSION="17.0.9" yields 17.0.9.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                if ("JAVA_VERSION".equals(name)) version = value;
                else if ("OS_ARCH".equals(name)) architecture = value;
            }
            // Both keys are required; otherwise the caller falls back to running the executable.
            if (version.isBlank() || architecture.isBlank()) return Optional.empty();
            String lowerArch = architecture.toLowerCase(Locale.ROOT);
            boolean x64 = lowerArch.contains("64") || "amd64".equals(lowerArch)
                    || "x86_64".equals(lowerArch) || "aarch64".equals(lowerArch);
            return Optional.of(new JavaRuntime(
                    windowsLaunchExecutable(executable), majorVersion(version), version, x64));
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Handles both numbering schemes: "1.8.0_392" splits to 1, 8, 0, 392 and the leading 1 selects
     * 8, while "17.0.9+9" gives 17. Unparseable text such as "unknown" or an empty string returns
     * 0.
     */
    static int majorVersion(String version) {
        String clean = version.replace("\"", "").trim();
        String[] components = clean.split("[._+-]");
        try {
            if (components.length > 1 && "1".equals(components[0])) return Integer.parseInt(components[1]);
            return Integer.parseInt(components[0]);
        } catch (RuntimeException error) {
            return 0;
        }
    }

    private static Set<Path> candidates(Path preferred) {
        // Insertion order is the search priority, and repeated paths, such as JAVA_HOME equal to
        // java.home, are kept once.
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();
        if (preferred != null) candidates.add(preferred.toAbsolutePath().normalize());
        addJavaHome(candidates, System.getenv("JAVA_HOME"));
        addJavaHome(candidates, System.getProperty("java.home"));
        // Roots that are not existing directories are skipped by addInstallations.
        addInstallations(candidates, Path.of("C:\\Program Files\\Java"));
        addInstallations(candidates, Path.of("C:\\Program Files\\Eclipse Adoptium"));
        addInstallations(candidates, Path.of("C:\\Program Files\\Microsoft"));
        addInstallations(candidates, Path.of("C:\\Program Files\\Amazon Corretto"));
        addInstallations(candidates, Path.of("C:\\Program Files\\BellSoft"));
        return candidates;
    }

    private static void addInstallations(Set<Path> candidates, Path directory) {
        if (!Files.isDirectory(directory)) return;
        try (Stream<Path> children = Files.list(directory)) {
            // Sorting makes the probe order within a root independent of listing order.
            children.filter(entry -> Files.isDirectory(entry)).sorted()
                    .forEach(child -> addJavaHome(candidates, child.toString()));
        } catch (IOException ignored) {
        }
    }

    private static void addJavaHome(Set<Path> candidates, String value) {
        if (value == null || value.isBlank()) return;
        Path home = Path.of(value).toAbsolutePath().normalize();
        // On Windows javaw.exe is queued before java.exe, while elsewhere both adds produce the
        // same path and the set keeps one.
        candidates.add(home.resolve("bin").resolve(windows() ? "javaw.exe" : "java"));
        candidates.add(home.resolve("bin").resolve(windows() ? "java.exe" : "java"));
    }

    private static Path probeExecutable(Path candidate) {
        // Probes run the console launcher whenever java.exe exists next to a requested javaw.exe.
        if (windows() && candidate.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
            Path console = candidate.resolveSibling("java.exe");
            if (Files.isRegularFile(console)) return console;
        }
        return candidate.toAbsolutePath().normalize();
    }

    private static Path windowsLaunchExecutable(Path candidate) {
        Path normalized = candidate.toAbsolutePath().normalize();
        if (!windows()) return normalized;
        // Mirrors probeExecutable by turning a java.exe result back into javaw.exe when that file
        // exists.
        if (normalized.getFileName().toString().equalsIgnoreCase("java.exe")) {
            Path windowed = normalized.resolveSibling("javaw.exe");
            if (Files.isRegularFile(windowed)) return windowed;
        }
        return normalized;
    }

    private static Optional<String> match(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? Optional.of(matcher.group(1).trim()) : Optional.empty();
    }

    private static Optional<String> legacyVersion(String text) {
        // Matches the banner form, e.g. java version "1.8.0_392", and captures the text inside the
        // quotes.
        Matcher matcher = Pattern.compile("version \\\"([^\\\"]+)\\\"").matcher(text);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    private static boolean sameFile(Path left, Path right) {
        // When isSameFile fails, for example because a file is missing, normalized path equality
        // decides.
        try { return Files.isSameFile(left, right); } catch (IOException ignored) {
            return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
        }
    }

    private static boolean windows() {
        // Any os.name containing "win" in lowercase counts as Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * executable is the path to launch, and major is 0 when the version text could not be parsed.
     */
    public record JavaRuntime(Path executable, int major, String version, boolean x64) {}
}
