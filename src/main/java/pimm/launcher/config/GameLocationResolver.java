package pimm.launcher.config;

import java.nio.file.Files;
import java.nio.file.Path;

public final class GameLocationResolver {
    private static final String VERSION_ID = "PIMM Forge 1.7.10";

    private GameLocationResolver() {}

    public static Location newInstallation(Path selected) {
        Path folder = normalize(selected);
        Path root;
        if (named(folder, ".minecraft")) {
            root = folder;
        } else if (named(folder, "PIMM")) {
            root = folder.resolve(".minecraft");
        } else {
            root = folder.resolve("PIMM").resolve(".minecraft");
        }
        return location(root);
    }

    public static Location existingInstallation(Path selected) {
        Path folder = normalize(selected);
        if (named(folder, VERSION_ID)
                && folder.getParent() != null
                && named(folder.getParent(), "versions")
                && folder.getParent().getParent() != null) {
            return location(folder.getParent().getParent());
        }
        if (named(folder, "versions") && folder.getParent() != null) {
            return location(folder.getParent());
        }
        if (named(folder, ".minecraft") || hasPimmVersion(folder)) {
            return location(folder);
        }
        if (Files.isDirectory(folder.resolve(".minecraft"))) {
            return location(folder.resolve(".minecraft"));
        }
        if (Files.isDirectory(folder.resolve("PIMM").resolve(".minecraft"))) {
            return location(folder.resolve("PIMM").resolve(".minecraft"));
        }
        return location(folder);
    }

    private static boolean hasPimmVersion(Path root) {
        return Files.isDirectory(root.resolve("versions").resolve(VERSION_ID));
    }

    private static Location location(Path root) {
        Path normalized = root.toAbsolutePath().normalize();
        return new Location(normalized, normalized.resolve("versions").resolve(VERSION_ID));
    }

    private static Path normalize(Path selected) {
        if (selected == null) {
            throw new IllegalArgumentException("Папка не выбрана");
        }
        return selected.toAbsolutePath().normalize();
    }

    private static boolean named(Path path, String expected) {
        return path.getFileName() != null
                && expected.equalsIgnoreCase(path.getFileName().toString());
    }

    public record Location(Path gameRoot, Path gameDirectory) {}
}
