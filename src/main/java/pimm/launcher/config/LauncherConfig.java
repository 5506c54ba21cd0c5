package pimm.launcher.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public final class LauncherConfig {
    private static final String VERSION_ID = "PIMM Forge 1.7.10";
    private final Path home;
    private Path gameRoot;
    private Path gameDirectory;
    private Path javaPath;
    private int memoryMb;
    private int width;
    private int height;
    private String runtimeProfile;

    private LauncherConfig(Path home) {
        this.home = home;
    }

    public static LauncherConfig load() throws IOException {
        Path home = Path.of(System.getProperty("user.home"), ".pimm-native");
        Files.createDirectories(home);
        LauncherConfig config = new LauncherConfig(home);

        Path desktop = Path.of(System.getProperty("user.home"), "Desktop");
        Path legacyRoot = desktop.resolve(".minecraft").toAbsolutePath().normalize();
        Path defaultRoot = desktop.resolve("PIMM").resolve(".minecraft").toAbsolutePath().normalize();
        Path defaultRun = defaultRoot.resolve("versions").resolve(VERSION_ID);
        Path defaultJava = Path.of("C:\\Program Files\\Java\\jre1.8.0_501\\bin\\javaw.exe");

        Properties values = new Properties();
        Path file = home.resolve("config.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                values.load(input);
            }
        }
        Path loadedRoot = Path.of(values.getProperty("gameRoot", defaultRoot.toString()))
                .toAbsolutePath().normalize();
        Path loadedRun = Path.of(values.getProperty("gameDirectory", defaultRun.toString()))
                .toAbsolutePath().normalize();
        boolean migratedLegacyPath = loadedRoot.equals(legacyRoot);
        config.gameRoot = migratedLegacyPath ? defaultRoot : loadedRoot;
        config.gameDirectory = (migratedLegacyPath && loadedRun.startsWith(legacyRoot))
                ? defaultRoot.resolve(legacyRoot.relativize(loadedRun))
                : loadedRun;
        config.javaPath = Path.of(values.getProperty("javaPath", defaultJava.toString()));
        config.memoryMb = integer(values, "memoryMb", 4096, 1024, 32768);
        config.width = integer(values, "width", 1280, 640, 7680);
        config.height = integer(values, "height", 720, 480, 4320);
        config.runtimeProfile = values.getProperty("runtimeProfile", "AUTO");
        if (migratedLegacyPath) {
            config.save();
        }
        return config;
    }

    private static int integer(Properties properties, String name, int fallback, int minimum, int maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(properties.getProperty(name))));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public void save() throws IOException {
        Properties values = new Properties();
        values.setProperty("gameRoot", gameRoot.toString());
        values.setProperty("gameDirectory", gameDirectory.toString());
        values.setProperty("javaPath", javaPath.toString());
        values.setProperty("memoryMb", Integer.toString(memoryMb));
        values.setProperty("width", Integer.toString(width));
        values.setProperty("height", Integer.toString(height));
        values.setProperty("runtimeProfile", runtimeProfile);
        try (OutputStream output = Files.newOutputStream(home.resolve("config.properties"))) {
            values.store(output, "PIMM Native settings");
        }
    }

    public String updateKey() throws IOException {
        String environment = System.getenv("PIMM_UPDATE_KEY");
        if (environment != null && !environment.isBlank()) {
            return environment.trim();
        }
        List<Path> candidates = new ArrayList<>();
        String packagedExecutable = System.getProperty("jpackage.app-path");
        if (packagedExecutable != null && !packagedExecutable.isBlank()) {
            Path executable = Path.of(packagedExecutable).toAbsolutePath().normalize();
            if (executable.getParent() != null) {
                candidates.add(executable.getParent().resolve("private").resolve("update.key"));
            }
        }
        candidates.add(Path.of("private", "update.key"));
        candidates.add(home.resolve("update.key"));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                String value = Files.readString(candidate, StandardCharsets.US_ASCII).trim();
                if (value.length() >= 32) {
                    return value;
                }
            }
        }
        throw new IOException("Ключ закрытых обновлений PIMM не настроен");
    }

    public Optional<String> optionalUpdateKey() {
        try {
            return Optional.of(updateKey());
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    public Path home() { return home; }
    public Path gameRoot() { return gameRoot; }
    public void gameRoot(Path value) { gameRoot = value.toAbsolutePath().normalize(); }
    public Path gameDirectory() { return gameDirectory; }
    public void gameDirectory(Path value) { gameDirectory = value.toAbsolutePath().normalize(); }
    public Path javaPath() { return javaPath; }
    public void javaPath(Path value) { javaPath = value.toAbsolutePath().normalize(); }
    public int memoryMb() { return memoryMb; }
    public void memoryMb(int value) { memoryMb = value; }
    public int width() { return width; }
    public void width(int value) { width = value; }
    public int height() { return height; }
    public void height(int value) { height = value; }
    public String runtimeProfile() { return runtimeProfile; }
    public void runtimeProfile(String value) { runtimeProfile = value == null ? "AUTO" : value; }
}
