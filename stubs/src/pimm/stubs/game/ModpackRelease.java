/*
 * Stands in for the PIMM server's modpack release producer: from the files of a pack folder
 * (stubs/modpack; a sub-folder named *.jar becomes a jar of its contents) plus the generated
 * authlib-injector agent and game jar, it builds one schema-3 release for a channel: the files
 * with their sizes, SHA-256s, ownership policies and artifact metadata (read from mcmod.info), the
 * files.zip and mods.zip archives, the managed-root receipt, and the provenance, gates and
 * counters that PimmManifest and ModpackManifestReceipt recompute. Everything is computed from the
 * pack; the version is derived from the managed-root tree digest, so it changes with the content.
 */
package pimm.stubs.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds one release in the constructor from a path-to-bytes map, typically produced by readPack,
 * then serves it through manifest(base). The constructor must run its steps in order: it builds a
 * manifest entry and a "INSTANCE|path|size|sha256|true|policy" tree line per file, and the tree
 * digest's first 12 hex characters give the version. It then splits the files into the two zips by
 * the mods/ prefix. Composition counters come next, then provenance, which hashes those zips and
 * the composition evidence, and finally the receipt embeds copies of both. manifest(base) later
 * adds the absolute file URLs, the receipt's size and digest, and a mutable flag, true for any
 * non-MANAGED policy.
 */
final class ModpackRelease {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final DateTimeFormatter PRODUCER_TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSS'+00:00'", Locale.ROOT);
    private static final String CANONICALIZATION =
            "scope|path|size|sha256|required|policy; ordinal-path-order; utf8; lf; trailing-lf";
    /** Producer inputs the stand-in does not have; each is recorded as an empty input. */
    private static final Map<String, String> OTHER_SOURCES = new TreeMap<>(Map.of(
            "PIMMcloak", "INJECTED_ARTIFACT",
            "CustomSkinLoader.json", "INJECTED_CONFIGURATION",
            "build-modpack-manifest.ps1", "GENERATOR",
            "ModpackManifestPipeline.psm1", "GENERATOR_LIBRARY",
            "Update-PIMMcloakArchives.ps1", "GENERATOR_LIBRARY",
            "Test-CustomSkinLoaderConfig.ps1", "VALIDATOR",
            "Test-LegacyMinecraftSounds.ps1", "VALIDATOR"));

    final String channel;
    final String version;
    /** Pack path to bytes, in ordinal path order. */
    final Map<String, byte[]> files;
    final byte[] filesZip;
    final byte[] modsZip;
    final byte[] receipt;
    private final String generatedAt;
    private final JsonObject provenance;
    private final JsonObject aggregate;
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();

    ModpackRelease(Map<String, byte[]> files, String channel) {
        this.channel = channel;
        this.files = new TreeMap<>(files);
        this.generatedAt = PRODUCER_TIME.format(LocalDateTime.now(ZoneOffset.UTC));
        StringBuilder tree = new StringBuilder();
        long total = 0;
        for (Map.Entry<String, byte[]> file : this.files.entrySet()) {
            String path = file.getKey();
            String policy = policy(path);
            JsonObject entry = new JsonObject();
            entry.addProperty("scope", "INSTANCE");
            entry.addProperty("path", path);
            entry.addProperty("size", file.getValue().length);
            entry.addProperty("sha256", sha256(file.getValue()));
            entry.addProperty("required", true);
            entry.addProperty("policy", policy);
            entry.add("artifact", artifact(path, file.getValue()));
            entries.put(path, entry);
            tree.append("INSTANCE|").append(path).append('|').append(file.getValue().length).append('|')
                    .append(sha256(file.getValue())).append("|true|").append(policy).append('\n');
            total += file.getValue().length;
        }
        String treeSha256 = sha256(tree.toString().getBytes(StandardCharsets.UTF_8));
        this.version = "standin." + treeSha256.substring(0, 12);
        this.filesZip = GameJars.zip(select(path -> !isMod(path)));
        this.modsZip = GameJars.zip(select(ModpackRelease::isMod));
        aggregate = new JsonObject();
        aggregate.addProperty("algorithm", "SHA-256");
        aggregate.addProperty("canonicalization", CANONICALIZATION);
        aggregate.addProperty("fileCount", this.files.size());
        aggregate.addProperty("totalBytes", total);
        aggregate.addProperty("treeSha256", treeSha256);
        JsonObject composition = composition();
        provenance = provenance(treeSha256, composition);
        JsonObject receiptJson = new JsonObject();
        receiptJson.addProperty("schemaVersion", 1);
        receiptJson.addProperty("kind", "PIMM_MODPACK_MANAGED_ROOT_RECEIPT");
        receiptJson.addProperty("status", "VERIFIED");
        receiptJson.addProperty("generatedAt", generatedAt);
        receiptJson.add("releaseBinding", binding());
        receiptJson.add("managedRoot", aggregate.deepCopy());
        receiptJson.add("provenance", provenance.deepCopy());
        receiptJson.add("metadataSummary", summary(composition));
        receiptJson.add("composition", composition);
        JsonArray receiptFiles = new JsonArray();
        entries.values().forEach(entry -> receiptFiles.add(entry.deepCopy()));
        receiptJson.add("files", receiptFiles);
        this.receipt = GSON.toJson(receiptJson).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a pack folder: every regular file by its relative path, and every folder named *.jar
     * as a jar of its contents.
     */
    static Map<String, byte[]> readPack(Path folder) throws IOException {
        Map<String, byte[]> pack = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.sorted().toList()) {
                String relative = folder.relativize(path).toString().replace('\\', '/');
                boolean insideJar = relative.matches(".*\\.jar/.*");
                if (Files.isDirectory(path) && relative.endsWith(".jar") && !insideJar) {
                    Map<String, byte[]> content = new TreeMap<>();
                    try (Stream<Path> inner = Files.walk(path)) {
                        for (Path file : inner.filter(Files::isRegularFile).sorted().toList()) {
                            content.put(path.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                        }
                    }
                    pack.put(relative, GameJars.zip(content));
                } else if (Files.isRegularFile(path) && !insideJar) {
                    pack.put(relative, Files.readAllBytes(path));
                }
            }
        }
        return pack;
    }

    /** The signed manifest body for a base URL: file and receipt URLs are absolute under it. */
    byte[] manifest(URI base) {
        JsonObject reference = new JsonObject();
        reference.addProperty("url", base.resolve("/updates/" + channel + "/receipts/modpack-" + version + ".json")
                .toString());
        reference.addProperty("size", receipt.length);
        reference.addProperty("sha256", sha256(receipt));
        JsonObject managedRoot = aggregate.deepCopy();
        managedRoot.add("receipt", reference);
        JsonArray manifestFiles = new JsonArray();
        for (JsonObject entry : entries.values()) {
            JsonObject file = entry.deepCopy();
            String path = file.get("path").getAsString();
            file.addProperty("url", base.resolve("/updates/" + channel + "/managed-" + version + "/"
                    + percentEncode(path)).toString());
            file.addProperty("mutable", !"MANAGED".equals(file.get("policy").getAsString()));
            manifestFiles.add(file);
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schemaVersion", 3);
        manifest.addProperty("kind", "PIMM_MODPACK_MANIFEST");
        manifest.addProperty("version", version);
        manifest.addProperty("minecraft", "1.7.10");
        manifest.addProperty("channel", channel);
        manifest.addProperty("generatedAt", generatedAt);
        manifest.add("releaseBinding", binding());
        manifest.add("provenance", provenance.deepCopy());
        manifest.add("managedRoot", managedRoot);
        manifest.add("files", manifestFiles);
        return GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8);
    }

    static boolean isMod(String path) {
        return path.toLowerCase(Locale.ROOT).startsWith("mods/");
    }

    private Map<String, byte[]> select(Predicate<String> filter) {
        Map<String, byte[]> selected = new TreeMap<>();
        files.forEach((path, bytes) -> {
            if (filter.test(path)) {
                selected.put(path, bytes);
            }
        });
        return selected;
    }

    private JsonObject binding() {
        JsonObject binding = new JsonObject();
        binding.addProperty("channel", channel);
        binding.addProperty("version", version);
        binding.addProperty("minecraft", "1.7.10");
        binding.addProperty("managedRoot", "managed-" + version);
        return binding;
    }

    /**
     * Artifact metadata as a producer reads it: a mod jar's identity, dependencies and Minecraft
     * version from its mcmod.info; other jars have no authoritative metadata; plain files are
     * known by their place in the layout. No file declares its side.
     */
    private static JsonObject artifact(String path, byte[] bytes) {
        JsonObject info = path.endsWith(".jar") ? mcmodInfo(bytes) : null;
        JsonArray components = new JsonArray();
        JsonArray dependencies = new JsonArray();
        JsonArray minecraft = new JsonArray();
        if (info != null) {
            String modId = info.get("modid").getAsString();
            JsonObject component = new JsonObject();
            component.addProperty("id", modId);
            component.addProperty("idType", "MOD_ID");
            component.addProperty("name", text(info, "name", modId));
            component.addProperty("version", text(info, "version", "UNKNOWN"));
            component.addProperty("source", "mcmod.info:modid");
            components.add(component);
            if (info.has("dependencies")) {
                for (JsonElement id : info.getAsJsonArray("dependencies")) {
                    JsonObject dependency = new JsonObject();
                    dependency.addProperty("id", id.getAsString());
                    dependency.addProperty("idState", "CANONICAL");
                    dependency.add("declaredName", JsonNull.INSTANCE);
                    dependency.addProperty("constraint", "*");
                    dependency.addProperty("required", true);
                    dependency.addProperty("relation", "AFTER");
                    dependency.addProperty("ownerComponentId", modId);
                    dependency.addProperty("source", "mcmod.info");
                    dependency.addProperty("raw", id.getAsString());
                    dependencies.add(dependency);
                }
            }
            if (info.has("mcversion")) {
                minecraft.add(info.get("mcversion").getAsString());
            }
        }
        boolean jar = path.endsWith(".jar");
        JsonObject compatibility = new JsonObject();
        compatibility.add("minecraft", minecraft);
        compatibility.add("forge", new JsonArray());
        compatibility.add("java", new JsonArray());
        compatibility.addProperty("state", minecraft.isEmpty() ? "UNKNOWN" : "DECLARED");
        JsonArray sources = new JsonArray();
        if (info != null) {
            sources.add("mcmod.info");
        } else if (!jar) {
            sources.add("CONTROLLED_LAYOUT");
        }
        JsonObject artifact = new JsonObject();
        artifact.addProperty("type", artifactType(path));
        artifact.addProperty("enabled", true);
        artifact.addProperty("side", "UNKNOWN");
        artifact.addProperty("sideEvidence", "NO_SIDE_DECLARATION");
        artifact.addProperty("identityState", info != null ? "DECLARED" : "UNKNOWN");
        artifact.add("components", components);
        artifact.add("unresolvedComponents", new JsonArray());
        artifact.addProperty("dependencyState", info == null ? "NOT_APPLICABLE"
                : dependencies.isEmpty() ? "DECLARED_EMPTY" : "DECLARED");
        artifact.add("dependencies", dependencies);
        // mcmod.info has no way to declare conflicts.
        artifact.addProperty("conflictState", info != null ? "UNKNOWN" : "NOT_APPLICABLE");
        artifact.add("conflicts", new JsonArray());
        artifact.add("compatibility", compatibility);
        artifact.addProperty("configurationBinding", "UNKNOWN");
        artifact.addProperty("metadataStatus", info != null ? "PARSED" : jar ? "NO_AUTHORITATIVE_METADATA" : "NOT_APPLICABLE");
        artifact.add("metadataSources", sources);
        return artifact;
    }

    /** The first mod of a jar's mcmod.info (a JSON array of mods), or null. */
    private static JsonObject mcmodInfo(byte[] jar) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if ("mcmod.info".equals(entry.getName())) {
                    JsonArray mods = JsonParser.parseString(new String(zip.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonArray();
                    return mods.isEmpty() ? null : mods.get(0).getAsJsonObject();
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
        return null;
    }

    /** Composition counters recomputed from the artifacts, one warning per undeclared relation set. */
    private JsonObject composition() {
        long components = 0;
        long dependencies = 0;
        long unknownDependencies = 0;
        long unknownConflicts = 0;
        JsonArray warnings = new JsonArray();
        for (JsonObject entry : entries.values()) {
            JsonObject artifact = entry.getAsJsonObject("artifact");
            components += artifact.getAsJsonArray("components").size();
            dependencies += artifact.getAsJsonArray("dependencies").size();
            for (String kind : new String[] {"dependency", "conflict"}) {
                if ("UNKNOWN".equals(artifact.get(kind + "State").getAsString())) {
                    JsonObject warning = new JsonObject();
                    warning.addProperty("type", kind.equals("dependency") ? "DEPENDENCIES_NOT_DECLARED"
                            : "CONFLICTS_NOT_DECLARED");
                    warning.addProperty("path", entry.get("path").getAsString());
                    warnings.add(warning);
                    if (kind.equals("dependency")) {
                        unknownDependencies++;
                    } else {
                        unknownConflicts++;
                    }
                }
            }
        }
        JsonObject composition = new JsonObject();
        composition.addProperty("schemaVersion", 1);
        composition.addProperty("kind", "PIMM_MODPACK_COMPOSITION_VALIDATION");
        composition.addProperty("result", "PASS");
        composition.addProperty("minecraft", "1.7.10");
        composition.addProperty("fileCount", entries.size());
        composition.addProperty("enabledComponentCount", components);
        composition.addProperty("declaredDependencyCount", dependencies);
        composition.addProperty("declaredConflictCount", 0);
        composition.addProperty("unknownDependencyArtifactCount", unknownDependencies);
        composition.addProperty("unknownConflictArtifactCount", unknownConflicts);
        composition.addProperty("unresolvedDependencyDeclarationCount", 0);
        composition.addProperty("unresolvedConflictDeclarationCount", 0);
        composition.addProperty("placeholderComponentDeclarationCount", 0);
        composition.add("errors", new JsonArray());
        composition.add("warnings", warnings);
        composition.addProperty("evidenceSha256", sha256(GSON.toJson(composition).getBytes(StandardCharsets.UTF_8)));
        return composition;
    }

    private JsonObject summary(JsonObject composition) {
        JsonObject summary = new JsonObject();
        summary.addProperty("artifacts", entries.size());
        summary.add("declaredComponents", composition.get("enabledComponentCount"));
        summary.add("placeholderComponentDeclarations", composition.get("placeholderComponentDeclarationCount"));
        summary.add("declaredDependencies", composition.get("declaredDependencyCount"));
        summary.add("declaredConflicts", composition.get("declaredConflictCount"));
        summary.addProperty("unknownSide", count("side", "UNKNOWN"));
        summary.addProperty("unknownIdentity", count("identityState", "UNKNOWN"));
        summary.add("unknownDependencies", composition.get("unknownDependencyArtifactCount"));
        summary.add("unknownConflicts", composition.get("unknownConflictArtifactCount"));
        summary.add("unresolvedDependencies", composition.get("unresolvedDependencyDeclarationCount"));
        summary.add("unresolvedConflicts", composition.get("unresolvedConflictDeclarationCount"));
        return summary;
    }

    private long count(String member, String value) {
        return entries.values().stream()
                .filter(entry -> value.equals(entry.getAsJsonObject("artifact").get(member).getAsString())).count();
    }

    /** The 9 producer sources with their set digests, and the 6 release gates with their evidence. */
    private JsonObject provenance(String treeSha256, JsonObject composition) {
        JsonArray sources = new JsonArray();
        StringBuilder physical = new StringBuilder();
        StringBuilder logical = new StringBuilder();
        Map<String, Object[]> all = new TreeMap<>();
        all.put("files.zip", new Object[] {"SOURCE_ARCHIVE", filesZip, contentTree(path -> !isMod(path))});
        all.put("mods.zip", new Object[] {"SOURCE_ARCHIVE", modsZip, contentTree(ModpackRelease::isMod)});
        OTHER_SOURCES.forEach((id, type) -> all.put(id, new Object[] {type, new byte[0], null}));
        for (Map.Entry<String, Object[]> source : all.entrySet()) {
            byte[] bytes = (byte[]) source.getValue()[1];
            String contentTree = (String) source.getValue()[2];
            JsonObject json = new JsonObject();
            json.addProperty("id", source.getKey());
            json.addProperty("type", (String) source.getValue()[0]);
            json.addProperty("size", bytes.length);
            json.addProperty("sha256", sha256(bytes));
            json.addProperty("contentTreeSha256", contentTree);
            sources.add(json);
            String line = source.getKey() + "|" + source.getValue()[0] + "|" + bytes.length + "|";
            physical.append(line).append(sha256(bytes)).append('\n');
            logical.append(line).append(contentTree != null ? contentTree : sha256(bytes)).append('\n');
        }
        String logicalSha256 = sha256(logical.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder metadata = new StringBuilder();
        entries.forEach((path, entry) -> metadata.append(path).append('|').append(GSON.toJson(entry.get("artifact")))
                .append('\n'));
        JsonArray gates = new JsonArray();
        gates.add(gate("source-integrity", logicalSha256));
        gates.add(gate("custom-skin-loader-contract",
                contentTree(path -> path.toLowerCase(Locale.ROOT).startsWith("customskinloader/"))));
        gates.add(gate("minecraft-1.7.10-sound-contract", contentTree(path -> path.endsWith("sounds.json"))));
        JsonObject metadataGate = gate("authoritative-artifact-metadata",
                sha256(metadata.toString().getBytes(StandardCharsets.UTF_8)));
        metadataGate.addProperty("canonicalization", "PIMM_ARTIFACT_METADATA_SET_V1");
        metadataGate.addProperty("unknownSideCount", count("side", "UNKNOWN"));
        metadataGate.addProperty("unknownIdentityCount", count("identityState", "UNKNOWN"));
        gates.add(metadataGate);
        JsonObject compositionGate = gate("modpack-composition", composition.get("evidenceSha256").getAsString());
        for (String counter : List.of("declaredDependencyCount", "declaredConflictCount",
                "unresolvedDependencyDeclarationCount", "unresolvedConflictDeclarationCount")) {
            compositionGate.add(counter, composition.get(counter));
        }
        compositionGate.addProperty("warningCount", composition.getAsJsonArray("warnings").size());
        gates.add(compositionGate);
        gates.add(gate("managed-root-complete", treeSha256));
        JsonObject provenance = new JsonObject();
        provenance.addProperty("sourceSetSha256", sha256(physical.toString().getBytes(StandardCharsets.UTF_8)));
        provenance.addProperty("logicalSourceSetSha256", logicalSha256);
        provenance.add("sources", sources);
        provenance.add("gates", gates);
        return provenance;
    }

    private static JsonObject gate(String id, String evidence) {
        JsonObject gate = new JsonObject();
        gate.addProperty("id", id);
        gate.addProperty("result", "PASS");
        gate.addProperty("evidenceSha256", evidence);
        return gate;
    }

    /** SHA-256 over "path|size|sha256" lines of the pack files a source holds or a check covers. */
    private String contentTree(Predicate<String> included) {
        StringBuilder lines = new StringBuilder();
        files.forEach((path, bytes) -> {
            if (included.test(path)) {
                lines.append(path).append('|').append(bytes.length).append('|').append(sha256(bytes)).append('\n');
            }
        });
        return sha256(lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The ownership policy a producer gives a path (user data, user-tuned settings, or managed). */
    static String policy(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        String top = lower.contains("/") ? lower.substring(0, lower.indexOf('/')) : lower;
        String name = lower.substring(lower.lastIndexOf('/') + 1);
        if (Set.of("saves", "screenshots", "resourcepacks", "shaderpacks", "logs", "crash-reports", "journeymap",
                "mapwriter", "waypoints", "backups").contains(top)) {
            return "USER_PERSISTENT";
        }
        if (Set.of("options.txt", "servers.dat", "usercache.json", "usernamecache.json", "optionsof.txt",
                "optionsshaders.txt").contains(name)) {
            return "INSTALL_IF_MISSING";
        }
        if (Set.of("config/nei/client.cfg", "config/invtweaks.cfg", "config/invtweaksrules.txt",
                "config/invtweakstree.txt", "config/mapwriter.cfg", "config/journeymap_modinfo.cfg",
                "config/waila.cfg", "config/wailaharvestability.cfg", "config/wailaplugins.cfg",
                "config/ingameinfoxml.cfg", "config/splash.properties", "config/betterfoliage/betterfoliage.cfg")
                .contains(lower) || lower.startsWith("config/") && (lower.contains("/user/")
                || name.contains("_user.") || name.startsWith("user.") || lower.contains("waypoint")
                || lower.contains("voxelmap") || lower.contains("xaerominimap") || lower.contains("shader"))) {
            return "INSTALL_IF_MISSING";
        }
        return "MANAGED";
    }

    private static String artifactType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.startsWith("mods/") && lower.endsWith(".jar")) return "MOD_JAR";
        if (lower.startsWith("plugins/") && lower.endsWith(".jar")) return "PLUGIN_JAR";
        if (lower.startsWith("libraries/") && lower.endsWith(".jar")) return "LIBRARY_JAR";
        if (lower.startsWith("resourcepacks/") && lower.endsWith(".zip")) return "RESOURCE_PACK";
        if (lower.startsWith("config/") || lower.equals("customskinloader/customskinloader.json")) return "CONFIG";
        if (lower.startsWith("scripts/")) return "SCRIPT";
        if (lower.equals("pimm forge 1.7.10.jar") || lower.equals("pimm forge 1.7.10.json")) return "GAME_RUNTIME";
        if (lower.startsWith("assets/") || lower.matches(".*\\.(png|jpg|jpeg|webp|ogg|wav)")) return "ASSET";
        return lower.endsWith(".jar") ? "JAR" : "FILE";
    }

    /** UTF-8 bytes outside the unreserved set and '/' become %XX, as the launcher expects. */
    static String percentEncode(String path) {
        StringBuilder encoded = new StringBuilder();
        for (byte value : path.getBytes(StandardCharsets.UTF_8)) {
            int current = value & 0xFF;
            if (current == '/' || current == '-' || current == '.' || current == '_' || current == '~'
                    || current >= 'a' && current <= 'z' || current >= 'A' && current <= 'Z'
                    || current >= '0' && current <= '9') {
                encoded.append((char) current);
            } else {
                encoded.append('%').append(String.format(Locale.ROOT, "%02X", current));
            }
        }
        return encoded.toString();
    }

    private static String text(JsonObject object, String member, String fallback) {
        return object.has(member) && !object.get(member).getAsString().isBlank()
                ? object.get(member).getAsString() : fallback;
    }

    static String sha256(byte[] bytes) {
        return MinecraftFiles.digest("SHA-256", bytes);
    }
}
