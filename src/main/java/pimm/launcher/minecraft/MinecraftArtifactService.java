/*
 * Makes sure every file that a Minecraft version JSON names is present and matches its declared
 * size and SHA-1, downloading any that are missing or differ. These are libraries, the client JAR,
 * the logging config, the asset index and the asset objects. The public repair opens a
 * VerifiedFileCache and keeps it in a field for the length of the call; every file then goes
 * through the private repair, which checks it against that cache, downloads it on a mismatch and
 * records the result. Progress is split into fixed slices: libraries 0.02–0.25, client 0.26–0.30,
 * logging 0.30–0.32, index 0.32–0.35 and objects 0.35–0.98. Every path built from JSON values is
 * passed through inside() to keep it under its base folder.
 */
package pimm.launcher.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import pimm.launcher.PimmVersion;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.security.VerifiedFileCache;
import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;

/** Проверяет и скачивает недостающий клиент, libraries, assets и logging. */
public final class MinecraftArtifactService {
    /**
     * Objects are fetched as "<first two hex characters>/<hash>" resolved against this base.
     */
    private static final URI ASSET_OBJECTS = URI.create("https://resources.download.minecraft.net/");

    private final LauncherConfig config;
    private final DownloadManager downloads;
    private final PimmLog log;
    private final Path verificationHome;
    /**
     * Set only while the public repair runs and cleared in its finally block, so calls on one
     * instance must not overlap. When it is null, the private repair hashes files directly.
     */
    private VerifiedFileCache verification;

    public MinecraftArtifactService(LauncherConfig config, PimmLog log) {
        this.config = config;
        this.log = log;
        this.verificationHome = config.home();
        this.downloads = new DownloadManager(log);
    }

    public RepairSummary repair(JsonObject version, ProgressListener progress)
            throws IOException, InterruptedException {
        try (VerifiedFileCache activeVerification = new VerifiedFileCache(verificationHome)) {
        verification = activeVerification;
        int downloaded = 0;
        List<LibraryResolver.LibraryArtifact> libraries =
            new LibraryResolver(config.gameRoot().resolve("libraries")).resolve(version);
        for (int index = 0; index < libraries.size(); index++) {
            // Worked example: with 10 libraries, index 4 and half of a file done (value 0.5),
            // progress is 0.02 + (4.5/10)·0.23 = 0.1235. Each library may be at most 512 MiB.
            int currentLibrary = index;
            LibraryResolver.LibraryArtifact artifact = libraries.get(index);
            if (repair(artifact.path(), artifact.uri(), artifact.sha1(), artifact.size(),
                    "библиотека " + artifact.path().getFileName(), 512L * 1024L * 1024L,
                    (stage, value) -> progress.update(stage,
                            0.02 + ((currentLibrary + value) / Math.max(1, libraries.size())) * 0.23))) {
                downloaded++;
            }
        }
        // Runs in the order libraries, client, logging, assets, and each step adds 1 to downloaded
        // when it fetched its file.
        downloaded += repairClient(version, progress) ? 1 : 0;
        downloaded += repairLogging(version, progress) ? 1 : 0;
        AssetSummary assets = repairAssets(version, progress);
        downloaded += assets.downloaded();
        progress.update("Компоненты Minecraft проверены", 1);
        log.info("Minecraft Repair: libraries=" + libraries.size()
                + ", assets=" + assets.checked() + ", downloaded=" + downloaded);
        return new RepairSummary(libraries.size(), assets.checked(), downloaded);
        } finally {
            verification = null;
        }
    }

    private boolean repairClient(JsonObject version, ProgressListener progress)
            throws IOException, InterruptedException {
        // The JAR id comes from "jar" when present and from "id" otherwise.
        String jarId = version.has("jar") ? version.get("jar").getAsString() : version.get("id").getAsString();
        Path versions = config.gameRoot().resolve("versions");
        Path target = inside(versions, versions.resolve(jarId).resolve(jarId + ".jar"), "client JAR " + jarId);
        // A pack-managed JAR is never downloaded: if present it counts as checked, and if missing
        // the repair fails and asks for files.zip to be downloaded again.
        if (isManagedCustomJar(version, jarId)) {
            if (Files.isRegularFile(target)) {
                progress.update("Проверен JAR сборки PIMM", 1);
                return false;
            }
            throw new IOException(
                    "JAR сборки PIMM отсутствует: " + target
                            + ". Повторите загрузку files.zip через восстановление.");
        }
        if (version.has("downloads") && version.getAsJsonObject("downloads").has("client")) {
            JsonObject client = version.getAsJsonObject("downloads").getAsJsonObject("client");
            // The official client download is capped at 1 GiB.
            return repair(target, URI.create(client.get("url").getAsString()), string(client, "sha1"),
                    number(client, "size"), "Minecraft client", 1024L * 1024L * 1024L,
                    (stage, value) -> progress.update(stage, 0.26 + value * 0.04));
        }
        // Without download metadata, either versions/<jar>/<jar>.jar or a JAR named after the
        // version in the game folder is enough, the same file the launch looks for: for the
        // version "PIMM Forge 1.7.10" that is <game folder>/PIMM Forge 1.7.10.jar. Nothing is
        // downloaded in this case.
        Path local = config.gameDirectory().resolve(version.get("id").getAsString() + ".jar");
        if (!Files.isRegularFile(target) && !Files.isRegularFile(local)) {
            throw new IOException("Для отсутствующего client JAR не указан официальный URL: " + jarId);
        }
        return false;
    }

    /**
     * True only when the JAR id equals the version id and mainClass is launchwrapper's Launch; a
     * version whose "jar" points at another id never qualifies.
     */
    static boolean isManagedCustomJar(JsonObject version, String jarId) {
        return version.has("id") && jarId.equals(version.get("id").getAsString())
                && version.has("mainClass")
                && "net.minecraft.launchwrapper.Launch".equals(version.get("mainClass").getAsString());
    }

    private boolean repairLogging(JsonObject version, ProgressListener progress)
            throws IOException, InterruptedException {
        if (version.has("logging") && version.getAsJsonObject("logging").has("client")) {
            JsonObject client = version.getAsJsonObject("logging").getAsJsonObject("client");
            // A logging client with no "file" entry needs nothing. Otherwise the file goes to
            // assets/log_configs/<id>, capped at 16 MiB.
            if (!client.has("file")) {
                return false;
            }
            JsonObject file = client.getAsJsonObject("file");
            Path logConfigs = config.gameRoot().resolve("assets/log_configs");
            String logId = file.get("id").getAsString();
            Path target = inside(logConfigs, logConfigs.resolve(logId), "logging config " + logId);
            return repair(target, URI.create(file.get("url").getAsString()), string(file, "sha1"),
                    number(file, "size"), "logging config", 16L * 1024L * 1024L,
                    (stage, value) -> progress.update(stage, 0.30 + value * 0.02));
        }
        return false;
    }

    private AssetSummary repairAssets(JsonObject version, ProgressListener progress)
            throws IOException, InterruptedException {
        if (!version.has("assetIndex")) {
            return new AssetSummary(0, 0);
        }
        JsonObject metadata = version.getAsJsonObject("assetIndex");
        String id = metadata.get("id").getAsString();
        Path indexes = config.gameRoot().resolve("assets/indexes");
        Path index = inside(indexes, indexes.resolve(id + ".json"), "asset index " + id);
        // The index is repaired before it is parsed, so it is read from verified bytes. Its
        // download adds to downloaded but not to the checked total.
        boolean indexDownloaded = repair(index, URI.create(metadata.get("url").getAsString()), string(metadata, "sha1"),
                number(metadata, "size"), "asset index " + id, 32L * 1024L * 1024L,
                (stage, value) -> progress.update(stage, 0.32 + value * 0.03));

        JsonObject json;
        try {
            // Gson parse and cast failures are turned into IOException, so callers see one failure
            // type.
            json = JsonParser.parseString(Files.readString(index, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("Повреждён asset index " + id, error);
        }
        if (!json.has("objects")) {
            throw new IOException("Asset index не содержит objects: " + id);
        }
        int total = json.getAsJsonObject("objects").size();
        int downloaded = indexDownloaded ? 1 : 0;
        int position = 0;
        boolean virtual = json.has("virtual") && json.get("virtual").getAsBoolean();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("objects").entrySet()) {
            JsonObject object = entry.getValue().getAsJsonObject();
            String hash = object.get("hash").getAsString();
            // The hash must be exactly 40 hex characters before it is used in a path or URL, which
            // keeps it inside assets/objects. For example, "ab12…" is stored at
            // assets/objects/ab/ab12….
            if (!hash.matches("[0-9a-fA-F]{40}")) {
                throw new IOException("Недопустимый hash asset: " + hash);
            }
            Path target = config.gameRoot().resolve("assets/objects").resolve(hash.substring(0, 2)).resolve(hash);
            int current = position++;
            // The object's hash also serves as its expected SHA-1, and each object may be at most
            // 256 MiB.
            if (repair(target, ASSET_OBJECTS.resolve(hash.substring(0, 2) + "/" + hash), hash,
                    number(object, "size"), "asset " + entry.getKey(), 256L * 1024L * 1024L,
                    (stage, value) -> progress.update(stage, 0.35 + ((current + value) / Math.max(1, total)) * 0.63))) {
                downloaded++;
            }
            // With virtual set, every object is also copied to its logical name, including objects
            // that were already present.
            if (virtual) {
                createVirtualAsset(id, entry.getKey(), target);
            }
        }
        return new AssetSummary(total, downloaded);
    }

    /**
     * Copies the object to assets/virtual/<id>/<logical name>, after turning backslashes into
     * slashes. Names that normalize outside that folder are rejected, and the copy is skipped when
     * the target's bytes already match (mismatch returns -1).
     */
    private void createVirtualAsset(String id, String logicalName, Path object) throws IOException {
        Path virtualBase = config.gameRoot().resolve("assets/virtual");
        Path root = inside(virtualBase, virtualBase.resolve(id), "virtual asset " + id).toAbsolutePath().normalize();
        Path target = root.resolve(logicalName.replace('\\', '/')).normalize();
        if (!target.startsWith(root)) {
            throw new IOException("Недопустимый virtual asset: " + logicalName);
        }
        if (Files.isRegularFile(target) && Files.mismatch(object, target) == -1L) {
            return;
        }
        Files.createDirectories(target.getParent());
        Files.copy(object, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private boolean repair(Path target, URI uri, String sha1, long size, String name, long maximum,
                           ProgressListener progress) throws IOException, InterruptedException {
        // The cache key is "minecraft|" followed by the absolute, normalized path, so different
        // spellings of one path share an entry.
        String key = "minecraft|" + target.toAbsolutePath().normalize();
        // In the direct check, a size of zero or less (number returns -1 when absent) skips the
        // length test, and a null or blank sha1 skips hashing.
        boolean present = verification != null
                ? verification.matches(key, target, size, sha1, "SHA-1")
                : Files.isRegularFile(target) && (size <= 0 || Files.size(target) == size)
                && (sha1 == null || sha1.isBlank() || DownloadManager.sha1(target).equalsIgnoreCase(sha1));
        if (present) {
            progress.update("Проверен " + name, 1);
            return false;
        }
        downloads.download(new DownloadManager.Request(uri, target, name, PimmVersion.USER_AGENT, Map.of(), "SHA-1",
                sha1, size, maximum, 3, Duration.ofMinutes(10)), progress);
        // The downloaded file is recorded under the same key, so later checks in this call can
        // match it.
        if (verification != null) {
            verification.trust(key, target, size, sha1, "SHA-1");
        }
        return true;
    }

    /**
     * Compares absolute, normalized forms and rejects the base itself as well as anything outside
     * it, but returns the target only normalized, not made absolute.
     */
    static Path inside(Path base, Path target, String name) throws IOException {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        if (!resolved.startsWith(root) || resolved.equals(root)) {
            throw new IOException("Недопустимый путь: " + name);
        }
        return target.normalize();
    }

    /**
     * A missing field yields null here, and -1 in number, which the private repair treats as
     * "don't check".
     */
    static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    static long number(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsLong() : -1;
    }

    private record AssetSummary(int checked, int downloaded) {
    }

    public record RepairSummary(int libraries, int assets, int downloaded) {
    }
}
