/*
 * Turns a resource name into a URL by trying, in order, the pimm.assets.dir directory, app/assets
 * beside the jpackage executable, src/main/assets under the working directory, and finally the
 * classpath. A directory candidate counts only if it is an existing regular file.
 */
package pimm.launcher.ui;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/** Resolves launcher media in development and in jpackage images. */
public final class PimmAssets {
    private PimmAssets() {}

    public static URL required(String resource) throws IOException {
        URL found = find(resource);
        if (found == null) throw new IOException("Ресурс PIMM не найден: " + resource);
        return found;
    }

    static URL find(String resource) {
        // A leading slash is stripped so the name resolves inside each directory, e.g.
        // "/img/logo.png" becomes "img/logo.png".
        String clean = resource.startsWith("/") ? resource.substring(1) : resource;

        String configured = System.getProperty("pimm.assets.dir", "").trim();
        if (!configured.isEmpty()) {
            URL found = file(Path.of(configured).resolve(clean));
            if (found != null) return found;
        }

        String application = System.getProperty("jpackage.app-path", "").trim();
        if (!application.isEmpty()) {
            Path executable = Path.of(application).toAbsolutePath().normalize();
            Path root = executable.getParent();
            if (root != null) {
                URL found = file(root.resolve("app/assets").resolve(clean));
                if (found != null) return found;
            }
        }

        URL development = file(Path.of("src", "main", "assets").resolve(clean));
        if (development != null) return development;

        // The slash is re-added so the lookup is absolute, not relative to this class's package.
        return PimmAssets.class.getResource(resource.startsWith("/") ? resource : "/" + resource);
    }

    private static URL file(Path candidate) {
        try {
            return Files.isRegularFile(candidate) ? candidate.toUri().toURL() : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
