/*
 * Lists the library files a Minecraft version JSON needs on Windows: the artifact JAR of every
 * library the OS rules allow and its Windows native JAR, each with the URL, SHA-1 and size to fetch
 * and check it by. Paths come from downloads.artifact and downloads.classifiers, or else from the
 * Maven name; a file without a download URL is fetched from the library's own Maven "url" or the
 * default library host. ForgeLaunchService builds the classpath and natives with the same static
 * rules, so repair fetches exactly the files the launch requires. Every path must stay inside the
 * libraries root.
 */
package pimm.launcher.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LibraryResolver {
    /**
     * Maven repository of a library whose entry names neither a download URL nor its own "url".
     */
    private static final String DEFAULT_REPOSITORY = "https://libraries.minecraft.net/";
    private final Path librariesRoot;

    public LibraryResolver(Path librariesRoot) {
        this.librariesRoot = librariesRoot;
    }

    /**
     * Keeps the JSON order and lists each file once, however many libraries name it.
     */
    public List<LibraryArtifact> resolve(JsonObject version) throws IOException {
        Map<Path, LibraryArtifact> artifacts = new LinkedHashMap<>();
        for (JsonElement item : version.getAsJsonArray("libraries")) {
            JsonObject library = item.getAsJsonObject();
            if (!isAllowedOnWindows(library)) {
                continue;
            }
            JsonObject downloads = library.has("downloads") ? library.getAsJsonObject("downloads") : new JsonObject();
            String artifactPath = artifactPath(library);
            if (artifactPath != null) {
                add(artifacts, library, downloads.getAsJsonObject("artifact"), artifactPath);
            }
            String classifier = nativeClassifier(library);
            if (classifier != null) {
                JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                add(artifacts, library, classifiers == null ? null : classifiers.getAsJsonObject(classifier),
                        nativePath(library, classifier));
            }
        }
        return List.copyOf(artifacts.values());
    }

    /**
     * A missing SHA-1 stays null and a missing size is -1, which repair reads as "do not check".
     */
    private void add(Map<Path, LibraryArtifact> artifacts, JsonObject library, JsonObject download,
            String relativePath) throws IOException {
        Path path = librariesRoot.resolve(relativePath).normalize();
        requireInsideLibraries(path);
        URI uri = download != null && download.has("url") && !download.get("url").getAsString().isBlank()
                ? URI.create(download.get("url").getAsString())
                : URI.create(repository(library)).resolve(relativePath);
        artifacts.putIfAbsent(path, new LibraryArtifact(path, uri,
                download == null ? null : MinecraftArtifactService.string(download, "sha1"),
                download == null ? -1 : MinecraftArtifactService.number(download, "size")));
    }

    /**
     * A Forge-style "url" is a repository base; the slash is added so the Maven path resolves
     * beneath it.
     */
    private static String repository(JsonObject library) {
        if (!library.has("url")) {
            return DEFAULT_REPOSITORY;
        }
        String url = library.get("url").getAsString();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Example: an artifact path of "../x.jar" normalizes to a path outside the libraries root and
     * is rejected.
     */
    public void requireInsideLibraries(Path path) throws IOException {
        Path root = librariesRoot.toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(root)) {
            throw new IOException("Недопустимый путь библиотеки: " + path);
        }
    }

    /**
     * Uses downloads.artifact.path when present. A library that has downloads and natives but no
     * artifact path returns null, meaning it is native-only. Otherwise the path is derived from
     * the Maven name with no forced classifier.
     */
    public static String artifactPath(JsonObject library) {
        if (library.has("downloads")) {
            JsonObject downloads = library.getAsJsonObject("downloads");
            if (downloads.has("artifact")) {
                JsonObject artifact = downloads.getAsJsonObject("artifact");
                if (artifact.has("path")) {
                    return artifact.get("path").getAsString();
                }
            }
            if (library.has("natives")) {
                return null;
            }
        }
        return mavenPath(library.get("name").getAsString(), null);
    }

    /**
     * Example: "a.b:c:1" gives "a/b/c/1/c-1.jar", and with the classifier "x" gives
     * "a/b/c/1/c-1-x.jar"; a fourth coordinate part acts as the classifier unless one is forced.
     * Fewer than three parts throws IllegalArgumentException.
     */
    public static String mavenPath(String coordinate, String forcedClassifier) {
        String[] parts = coordinate.split(":");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Некорректная Maven-координата: " + coordinate);
        }
        String classifier = forcedClassifier != null ? forcedClassifier : parts.length >= 4 ? parts[3] : null;
        String base = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2]
                + "/" + parts[1] + "-" + parts[2];
        return base + (classifier == null ? "" : "-" + classifier) + ".jar";
    }

    /**
     * Returns null unless the library has a Windows native entry. ${arch} becomes "64" or "32", so
     * "natives-windows-${arch}" becomes "natives-windows-64" on a 64-bit launcher JVM.
     */
    public static String nativeClassifier(JsonObject library) {
        if (!library.has("natives")) {
            return null;
        }
        JsonObject natives = library.getAsJsonObject("natives");
        if (!natives.has("windows")) {
            return null;
        }
        return natives.get("windows").getAsString().replace("${arch}", is64Bit() ? "64" : "32");
    }

    /**
     * Prefers the explicit classifier path from downloads.classifiers; otherwise it derives a
     * Maven path with the classifier forced.
     */
    public static String nativePath(JsonObject library, String classifier) {
        if (library.has("downloads")) {
            JsonObject downloads = library.getAsJsonObject("downloads");
            if (downloads.has("classifiers")) {
                JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                if (classifiers.has(classifier)) {
                    return classifiers.getAsJsonObject(classifier).get("path").getAsString();
                }
            }
        }
        return mavenPath(library.get("name").getAsString(), classifier);
    }

    /**
     * With no rules, the library is allowed. Otherwise it starts disallowed, and every rule that
     * applies to Windows (no os or no os.name also counts) overwrites the result, so the last
     * applicable rule wins. Example: [allow, disallow osx] stays allowed, while [allow osx] alone
     * is not allowed.
     */
    public static boolean isAllowedOnWindows(JsonObject library) {
        if (!library.has("rules")) {
            return true;
        }
        boolean allowed = false;
        for (JsonElement item : library.getAsJsonArray("rules")) {
            JsonObject rule = item.getAsJsonObject();
            boolean applies = !rule.has("os")
                    || !rule.getAsJsonObject("os").has("name")
                    || "windows".equals(rule.getAsJsonObject("os").get("name").getAsString());
            if (applies) {
                allowed = "allow".equals(rule.get("action").getAsString());
            }
        }
        return allowed;
    }

    /**
     * Reads os.arch of the JVM running this code and treats any value containing "64" as 64-bit.
     */
    private static boolean is64Bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    public record LibraryArtifact(Path path, URI uri, String sha1, long size) {
    }
}
