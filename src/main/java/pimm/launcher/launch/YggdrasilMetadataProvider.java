/*
 * Builds the authlib-injector argument that hands the game the PIMM Yggdrasil API metadata up
 * front, so the agent need not fetch it while Minecraft starts. The metadata is the JSON object
 * the API root answers with; each fetch that returns one replaces a last-good copy under the
 * launcher home, and that copy stands in when the API cannot be reached. Without either, the
 * launch fails with an IOException, since an empty argument would break the game's command line.
 */
package pimm.launcher.launch;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import pimm.launcher.PimmVersion;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.network.NetworkEndpoints;
import pimm.launcher.util.PimmLog;

public final class YggdrasilMetadataProvider {
    private static final String PREFETCHED = "-Dauthlibinjector.yggdrasil.prefetched=";

    private final Path cache;
    private final PimmLog log;
    private final URI source;

    public YggdrasilMetadataProvider(Path launcherHome, PimmLog log) {
        this(launcherHome, log, NetworkEndpoints.YGGDRASIL_BASE);
    }

    /**
     * Lets tests read the metadata from a server of their own.
     */
    YggdrasilMetadataProvider(Path launcherHome, PimmLog log, URI source) {
        this.cache = launcherHome.resolve("cache").resolve("yggdrasil-metadata.json");
        this.log = log;
        this.source = source;
    }

    public String prefetchedArgument() throws IOException, InterruptedException {
        byte[] metadata;
        try {
            metadata = fetch();
            Files.createDirectories(cache.getParent());
            Path temporary = cache.resolveSibling(cache.getFileName() + ".new");
            Files.write(temporary, metadata);
            DownloadManager.atomicReplace(temporary, cache);
        } catch (IOException unavailable) {
            if (!Files.isRegularFile(cache)) {
                throw new IOException("Не удалось получить данные авторизации PIMM: " + unavailable.getMessage(),
                        unavailable);
            }
            log.info("Yggdrasil: сервер недоступен, используется сохранённая копия — " + unavailable.getMessage());
            metadata = Files.readAllBytes(cache);
            requireJsonObject(metadata);
        }
        return PREFETCHED + Base64.getEncoder().encodeToString(metadata);
    }

    private byte[] fetch() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(source)
                        .timeout(Duration.ofSeconds(20))
                        .header("User-Agent", PimmVersion.USER_AGENT)
                        .header("Accept", "application/json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new IOException("Yggdrasil API PIMM вернул HTTP " + response.statusCode());
        }
        requireJsonObject(response.body());
        return response.body();
    }

    /**
     * authlib-injector reads the metadata as one JSON object, so anything else is refused here.
     */
    private static void requireJsonObject(byte[] metadata) throws IOException {
        try {
            JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("Повреждены данные авторизации PIMM", error);
        }
    }
}
