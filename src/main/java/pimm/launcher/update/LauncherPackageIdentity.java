/*
 * Checks that a packaged PIMM install image carries the version and release channel that an update
 * or rollback expects. The version always comes from the Implementation-Version manifest attribute
 * of app/pimm-launcher.jar. The channel, stable or beta, is derived only from the shape of that
 * string. validate compares both values first; when full is set, it also checks the channel's
 * executable, the runtime folder and the channel declared in the package configuration.
 */
package pimm.launcher.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.jar.JarFile;

public final class LauncherPackageIdentity {
    private LauncherPackageIdentity() {
    }

    /**
     * Trims and lowercases the input, then accepts only x.y.z as stable and x.y.z-beta or
     * x.y.z-beta.n as beta, so "1.4.0-BETA.2 " yields beta while "1.4" or null throws.
     */
    public static String channel(String version) throws IOException {
        String value = version == null ? "" : version.trim().toLowerCase(Locale.ROOT);
        if (value.matches("\\d+\\.\\d+\\.\\d+")) {
            return "stable";
        }
        if (value.matches("\\d+\\.\\d+\\.\\d+-beta(?:\\.\\d+)?")) {
            return "beta";
        }
        throw new IOException("Недопустимая версия пакета STABLE/BETA: " + version);
    }

    public static String version(Path image) throws IOException {
        return jarVersion(image.resolve("app/pimm-launcher.jar"));
    }

    static String jarVersion(Path file) throws IOException {
        try (JarFile jar = new JarFile(file.toFile())) {
            String version = jar.getManifest() == null
                    ? null
                    : jar.getManifest().getMainAttributes().getValue("Implementation-Version");
            // A missing manifest or attribute leaves version null, which channel treats as an
            // empty string and rejects, so the trim below never sees null.
            channel(version);
            return version.trim();
        }
    }

    public static void validate(Path image, String expectedVersion, String expectedChannel, boolean full) throws IOException {
        String actual = version(image);
        if (!actual.equals(expectedVersion) || !channel(actual).equals(expectedChannel)) {
            throw new IOException("Версия/канал внутри пакета PIMM не совпадает с обновлением "
                    + expectedChannel.toUpperCase(Locale.ROOT) + " " + expectedVersion);
        }
        if (!full) {
            return;
        }
        String name = expectedChannel.equals("beta") ? "PIMM-Beta" : "PIMM";
        String other = expectedChannel.equals("beta") ? "PIMM" : "PIMM-Beta";
        if (!Files.isRegularFile(image.resolve(name + ".exe")) || Files.exists(image.resolve(other + ".exe"))
                || !Files.isDirectory(image.resolve("runtime"))) {
            throw new IOException("Исполняемый файл/Java не соответствует каналу " + expectedChannel);
        }
        Path cfg = image.resolve("app/" + name + ".cfg");
        if (!Files.isRegularFile(cfg)) {
            throw new IOException("Не найдена конфигурация пакета " + name);
        }
        for (String line : Files.readAllLines(cfg)) {
            if (!line.trim().startsWith("java-options=-Dpimm.channel=")) {
                continue;
            }
            // 15 is the length of -Dpimm.channel=, so java-options=-Dpimm.channel=Beta yields
            // beta; lines without that prefix are skipped, and a file containing none of them
            // passes.
            String declared = line.substring(line.indexOf("-Dpimm.channel=") + 15).trim().toLowerCase(Locale.ROOT);
            if (declared.equals("activ")) {
                declared = "stable";
            }
            if (!declared.equals(expectedChannel)) {
                throw new IOException("Конфигурация пакета относится к другому каналу");
            }
        }
    }
}
