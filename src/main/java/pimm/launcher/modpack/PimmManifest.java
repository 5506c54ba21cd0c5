/*
 * Parses and checks the launcher's modpack manifest JSON, turning it into immutable records that
 * describe each managed file, its artifact metadata and the release evidence behind it. parse
 * reads the root and then every entry of files. A schema-3 document first passes strict shape
 * checks through validateCurrentShape, validateCurrentFileShape and validateCurrentArtifactShape.
 * Its parsed object is then checked as a whole by validateCurrent, which recomputes the
 * managed-root tree digest and the source-set digests and compares them with the declared evidence
 * and gates. Older schema versions take a lenient path with defaults and path normalization. Every
 * failure reaches the caller as an IOException.
 */
package pimm.launcher.modpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The record components mirror the manifest's top-level members. Only files, provenance and a
 * non-null schema-3 object are guaranteed to be filled; channel, generatedAt, releaseBinding and
 * managedRoot stay null for older manifests that omit them.
 */
public record PimmManifest(int schemaVersion, String kind, String version, String minecraft,
                           String channel, String generatedAt, ReleaseBinding releaseBinding,
                           Provenance provenance, ManagedRootEvidence managedRoot,
                           List<ManagedFile> files) {
    /**
     * Manifests above this version are rejected, and only this exact version gets the strict
     * producer checks and whole-manifest validation.
     */
    public static final int CURRENT_SCHEMA = 3;
    private static final String MANIFEST_KIND = "PIMM_MODPACK_MANIFEST";
    /**
     * The size limits bound a single file at 4 GiB and the sum over all files at 8 GiB; the sum is
     * compared in validateCurrent after overflow-safe addition.
     */
    static final int MAXIMUM_FILES = 10_000;
    static final long MAXIMUM_FILE_BYTES = 4L * 1024 * 1024 * 1024;
    static final long MAXIMUM_TOTAL_BYTES = 8L * 1024 * 1024 * 1024;
    /**
     * Upper bound for composition-gate counters, 10,000 files times 256, which is 2,560,000,
     * matching the per-artifact limit of 256 dependency or conflict entries.
     */
    static final int MAXIMUM_COUNTER = MAXIMUM_FILES * 256;
    public enum Scope { INSTANCE, GAME_ROOT, LAUNCHER_HOME }
    public enum FilePolicy { MANAGED, USER_PERSISTENT, INSTALL_IF_MISSING, MIGRATABLE }
    public enum ArtifactType { MOD_JAR, PLUGIN_JAR, LIBRARY_JAR, RESOURCE_PACK, CONFIG, SCRIPT, GAME_RUNTIME, ASSET, JAR, FILE, UNKNOWN }
    public enum RuntimeSide { CLIENT, SERVER, BOTH, UNKNOWN }

    /**
     * Describes the lines that calculatedTreeSha256 hashes, and a schema-3 managedRoot must carry
     * this exact text in its canonicalization member.
     */
    public static final String MANAGED_ROOT_CANONICALIZATION =
            "scope|path|size|sha256|required|policy; ordinal-path-order; utf8; lf; trailing-lf";
    private static final Set<String> SOURCE_TYPES = Set.of(
            "SOURCE_ARCHIVE",
            "INJECTED_ARTIFACT",
            "INJECTED_CONFIGURATION",
            "GENERATOR",
            "GENERATOR_LIBRARY",
            "VALIDATOR"
    );
    /**
     * Each expected provenance source id mapped to the only type it may declare;
     * validateCurrentProvenance also requires the set of ids found to equal this key set exactly,
     * so a source can be neither missing nor extra.
     */
    private static final Map<String, String> SOURCE_CONTRACT = Map.ofEntries(
            Map.entry("files.zip", "SOURCE_ARCHIVE"),
            Map.entry("mods.zip", "SOURCE_ARCHIVE"),
            Map.entry("PIMMcloak", "INJECTED_ARTIFACT"),
            Map.entry("CustomSkinLoader.json", "INJECTED_CONFIGURATION"),
            Map.entry("build-modpack-manifest.ps1", "GENERATOR"),
            Map.entry("ModpackManifestPipeline.psm1", "GENERATOR_LIBRARY"),
            Map.entry("Update-PIMMcloakArchives.ps1", "GENERATOR_LIBRARY"),
            Map.entry("Test-CustomSkinLoaderConfig.ps1", "VALIDATOR"),
            Map.entry("Test-LegacyMinecraftSounds.ps1", "VALIDATOR")
    );
    /**
     * The exact set of gate ids a schema-3 manifest must contain; because equality is enforced,
     * validateCurrent can look up "source-integrity" and "managed-root-complete" without a null
     * check.
     */
    private static final Set<String> GATE_CONTRACT = Set.of(
            "source-integrity",
            "custom-skin-loader-contract",
            "minecraft-1.7.10-sound-contract",
            "authoritative-artifact-metadata",
            "modpack-composition",
            "managed-root-complete"
    );
    /**
     * Allowed upper-case tokens for the artifact state members checked through requireOneOf; any
     * value outside the matching set rejects the manifest.
     */
    private static final Set<String> IDENTITY_STATES = Set.of("DECLARED", "UNKNOWN");
    private static final Set<String> RELATION_STATES = Set.of(
            "INVALID",
            "DECLARED",
            "DECLARED_EMPTY",
            "UNKNOWN",
            "NOT_APPLICABLE"
    );
    private static final Set<String> METADATA_STATUSES = Set.of(
            "PARSED",
            "NO_AUTHORITATIVE_METADATA",
            "PARSED_WITH_PLACEHOLDER_COMPONENTS",
            "PLACEHOLDER_COMPONENT_METADATA",
            "NOT_APPLICABLE"
    );
    private static final Set<String> COMPONENT_ID_TYPES = Set.of("MOD_ID", "COMPONENT_NAME");
    private static final Set<String> RELATION_ID_STATES = Set.of("CANONICAL", "DISPLAY_NAME_ONLY");
    private static final Set<String> DEPENDENCY_RELATIONS = Set.of("AFTER", "BEFORE");
    private static final Set<String> COMPATIBILITY_STATES = Set.of("DECLARED", "UNKNOWN");
    /**
     * Allowed entries of an artifact's metadataSources array in schema 3.
     */
    private static final Set<String> METADATA_SOURCES = Set.of(
            "mcmod.info",
            "META-INF/MANIFEST.MF",
            "CONTROLLED_LAYOUT"
    );

    /**
     * Copies files into an unmodifiable list and swaps a null provenance for an empty one, so
     * callers can read provenance().sources() without a null check.
     */
    public PimmManifest {
        files = List.copyOf(files);
        provenance = provenance == null ? Provenance.empty() : provenance;
    }

    /**
     * Builds a schema-1 manifest with no release binding, no managed root and empty provenance, so
     * requiresManagedRootReceipt returns false for it.
     */
    public PimmManifest(String version, String minecraft, List<ManagedFile> files) {
        this(1, MANIFEST_KIND, version, minecraft, null, null, null,
                Provenance.empty(), null, files);
    }

    /**
     * Converts a JSON string into a manifest, resolving each file url and the receipt url against
     * base. For schema 3 the raw JSON is checked for exact shape before any value is read, and the
     * finished object is cross-checked by validateCurrent before it is returned.
     */
    public static PimmManifest parse(String json, URI base) throws IOException {
        try {
            JsonObject root = SchemaV3Json.parseObject(json, "Manifest");
            // A manifest without schemaVersion counts as version 1; with one, the value must lie
            // within 1 to CURRENT_SCHEMA.
            int schemaVersion = root.has("schemaVersion")
                    ? SchemaV3Json.intValue(root, "schemaVersion", "Manifest", 1, CURRENT_SCHEMA)
                    : 1;
            if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA) {
                throw new IOException("Неподдерживаемая версия manifest: " + schemaVersion);
            }
            boolean currentSchema = schemaVersion == CURRENT_SCHEMA;
            // Runs the strict shape checks on the raw tree before the lenient helpers below read
            // it, so members a schema-3 manifest must not have are rejected up front.
            if (currentSchema) {
                validateCurrentShape(root);
            }
            String kind = optional(root, "kind", MANIFEST_KIND);
            String version = required(root, "version");
            String minecraft = required(root, "minecraft");
            String channel = optional(root, "channel", null);
            String generatedAt = optional(root, "generatedAt", null);
            // files is required in every schema version, and a non-array value fails here rather
            // than later.
            if (!root.has("files") || !root.get("files").isJsonArray()) {
                throw new IOException("Manifest не содержит files");
            }
            List<ManagedFile> files = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            JsonArray fileArray = root.getAsJsonArray("files");
            // Schema 3 needs between 1 and 10,000 entries; older schemas accept an empty list.
            if (currentSchema && (fileArray.isEmpty() || fileArray.size() > MAXIMUM_FILES)) {
                throw new IOException("Schema-v3 manifest содержит недопустимое число files");
            }
            for (JsonElement element : fileArray) {
                // getAsJsonObject throws for a non-object element; the RuntimeException handler at
                // the end of parse turns that into an IOException.
                JsonObject file = element.getAsJsonObject();
                if (currentSchema) {
                    validateCurrentFileShape(file);
                }
                // Schema 3 requires the exact enum spelling; older manifests accept any letter
                // case and default to INSTANCE, while an unknown name makes valueOf throw, which
                // ends in the same wrapped IOException.
                Scope scope = currentSchema
                        ? SchemaV3Json.exactEnum(file, "scope", "Manifest file", Scope.class)
                        : Scope.valueOf(file.has("scope")
                        ? file.get("scope").getAsString().toUpperCase(Locale.ROOT)
                        : "INSTANCE");
                if (currentSchema && scope != Scope.INSTANCE) {
                    throw new IOException("Schema-v3 producer scope должен быть INSTANCE");
                }
                // Schema 3 requires a path that is already canonical and returns it unchanged;
                // older paths are normalized, so "mods\\a.jar" becomes "mods/a.jar".
                String path = currentSchema
                        ? canonicalPath(required(file, "path"))
                        : normalize(required(file, "path"));
                // Duplicates are detected without regard to case, so "Mods/A.jar" and "mods/a.jar"
                // cannot both be listed, because they would name the same file on a
                // case-insensitive file system.
                if (!paths.add(path.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Повторяющийся путь manifest: " + path);
                }
                // In older schemas a missing size becomes -1, which the size < 0 check below
                // rejects, so size is in effect required in every version.
                long size = currentSchema
                        ? SchemaV3Json.integer(file, "size", "Manifest file " + path, 0,
                        MAXIMUM_FILE_BYTES)
                        : file.has("size") ? file.get("size").getAsLong() : -1L;
                // Older manifests are lower-cased before the hex check, because isSha256 accepts
                // only lower-case digits.
                String sha256 = currentSchema
                        ? SchemaV3Json.sha256(file, "sha256", "Manifest file " + path)
                        : required(file, "sha256").toLowerCase(Locale.ROOT);
                if (!isSha256(sha256)) {
                    throw new IOException("Некорректный SHA-256: " + path);
                }
                if (size < 0) {
                    throw new IOException("Некорректный размер: " + path);
                }
                // The url is resolved against base, so a relative entry such as "mods/a.jar"
                // becomes absolute; in schema 3, validateCurrent later requires it to equal one
                // exact expected URL.
                URI url = base.resolve(required(file, "url"));
                // Older manifests treat a missing required flag as true; schema 3 demands an
                // explicit boolean and then requires it to be true.
                boolean required = currentSchema
                        ? SchemaV3Json.bool(file, "required", "Manifest file " + path)
                        : !file.has("required") || file.get("required").getAsBoolean();
                if (currentSchema && !required) {
                    throw new IOException("Schema-v3 producer file должен быть required");
                }
                // For older manifests an explicit policy wins; without one, mutable=true maps to
                // INSTALL_IF_MISSING and everything else to MANAGED.
                FilePolicy declared = currentSchema
                        ? SchemaV3Json.exactEnum(file, "policy", "Manifest file " + path,
                        FilePolicy.class)
                        : file.has("policy")
                        ? FilePolicy.valueOf(file.get("policy").getAsString().toUpperCase(Locale.ROOT))
                        : file.has("mutable") && file.get("mutable").getAsBoolean()
                        ? FilePolicy.INSTALL_IF_MISSING
                        : FilePolicy.MANAGED;
                // Schema 3 keeps the declared policy as is, while older manifests pass scope, path
                // and declared policy through FileOwnershipPolicy.effective to get the policy that
                // is used.
                FilePolicy policy = currentSchema
                        ? declared
                        : FileOwnershipPolicy.effective(scope, path, declared);
                // A schema-3 policy must be the one producerPolicyForPath derives from the path,
                // and mutable must be true exactly when that policy is not MANAGED. For example,
                // "config/waila.cfg" needs INSTALL_IF_MISSING with mutable true.
                if (currentSchema && (producerPolicyForPath(path) != declared
                        || SchemaV3Json.bool(file, "mutable", "Manifest file " + path)
                        != (declared != FilePolicy.MANAGED))) {
                    throw new IOException("Schema-v3 file policy не canonical: " + path);
                }
                // Older manifests without an artifact object get ArtifactMetadata.unknown(); in
                // schema 3, missingArtifact throws instead.
                ArtifactMetadata artifact = file.has("artifact") && file.get("artifact").isJsonObject()
                        ? parseArtifact(file.getAsJsonObject("artifact"), currentSchema)
                        : currentSchema ? missingArtifact(path) : ArtifactMetadata.unknown();
                // The declared artifact type must match the type derived from the path, so
                // "mods/x.jar" must be declared MOD_JAR.
                if (currentSchema && artifact.type() != artifactTypeForPath(path)) {
                    throw new IOException("Artifact type не совпадает с producer path: " + path);
                }
                files.add(new ManagedFile(scope, path, size, sha256, url, required, policy, artifact));
            }
            // The release binding, provenance and managed-root evidence are read after the file
            // loop, because validateCurrent needs the parsed files to recompute their aggregates.
            ReleaseBinding binding = parseReleaseBinding(root);
            Provenance provenance = parseProvenance(root, currentSchema);
            ManagedRootEvidence managedRoot = parseManagedRoot(root, base, currentSchema);
            PimmManifest manifest = new PimmManifest(
                    schemaVersion, kind, version, minecraft, channel, generatedAt, binding,
                    provenance, managedRoot, files);
            // Whole-manifest checks run only once the object exists, because they use its
            // recomputed digests.
            if (schemaVersion >= CURRENT_SCHEMA) {
                manifest.validateCurrent(base);
            }
            return manifest;
        } catch (IOException error) {
            // IOExceptions from the checks pass through unchanged so their messages are kept.
            throw error;
        } catch (RuntimeException error) {
            // Gson accessor failures, enum valueOf failures and URI resolution errors on malformed
            // input all become one IOException with the cause attached.
            throw new IOException("Повреждён manifest PIMM", error);
        }
    }

    /**
     * Holds for every schema-3 manifest returned by parse, because validateCurrent rejects one
     * without a receipt; older manifests and the three-argument constructor give false.
     */
    public boolean requiresManagedRootReceipt() {
        return schemaVersion >= CURRENT_SCHEMA && managedRoot != null &&
                managedRoot.receipt() != null;
    }

    /**
     * Digests one line per file, sorted by path in String order, in the form
     * scope|path|size|sha256|required|policy followed by LF. For example,
     * "INSTANCE|mods/a.jar|1024|<64 hex>|true|MANAGED\n". The result is the lower-case hex SHA-256
     * of the UTF-8 bytes, which validateCurrent compares with managedRoot.treeSha256.
     */
    public String calculatedTreeSha256() throws IOException {
        try {
            List<ManagedFile> sorted = new ArrayList<>(files);
            // Sorting a copy keeps the files list in manifest order while making the digest
            // independent of that order.
            sorted.sort(Comparator.comparing(ManagedFile::path));
            StringBuilder canonical = new StringBuilder();
            for (ManagedFile file : sorted) {
                canonical.append(file.scope())
                        .append('|').append(file.path())
                        .append('|').append(file.size())
                        .append('|').append(file.sha256().toLowerCase(Locale.ROOT))
                        .append('|').append(Boolean.toString(file.required()))
                        .append('|').append(file.policy())
                        .append('\n');
            }
            // HexFormat.of() produces lower-case hex, which matches the form isSha256 accepts.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw new IOException("SHA-256 недоступен", error);
        }
    }

    /**
     * Cross-checks a parsed schema-3 manifest against itself: identity members, the release
     * binding, recomputed file aggregates, the receipt URL, recomputed source digests, gate
     * evidence, and the URL of every file. The first mismatch throws.
     */
    private void validateCurrent(URI base) throws IOException {
        // The raw members were shape-checked before parsing; these checks repeat them on the
        // record values that the parsed object actually holds.
        if (!MANIFEST_KIND.equals(kind)) throw new IOException("Некорректный kind manifest");
        if (!isCanonicalVersion(version) || !"1.7.10".equals(minecraft)) {
            throw new IOException("Некорректная версия schema-v3 manifest");
        }
        if (!"stable".equals(channel) && !"beta".equals(channel)) {
            throw new IOException("Некорректный channel manifest");
        }
        // The string is wrapped in a JsonObject so the same producer timestamp check that parse
        // applies to raw JSON can run on it.
        requireProducerTimestamp(generatedAt, "Manifest generatedAt");
        // The binding must repeat channel, version and minecraft and name the managed root
        // "managed-" plus the version, for example "managed-1.4.0" for version "1.4.0".
        if (releaseBinding == null || !channel.equals(releaseBinding.channel()) ||
                !version.equals(releaseBinding.version()) ||
                !minecraft.equals(releaseBinding.minecraft()) ||
                !("managed-" + version).equals(releaseBinding.managedRoot())) {
            throw new IOException("Manifest не привязан к точному release/managed root");
        }
        // Math.addExact turns a long overflow of the summed sizes into an IOException instead of a
        // wrapped-around total.
        long declaredTotal = 0;
        try {
            for (ManagedFile file : files) {
                declaredTotal = Math.addExact(declaredTotal, file.size());
            }
        } catch (ArithmeticException overflow) {
            throw new IOException("Переполнение totalBytes manifest", overflow);
        }
        // The declared aggregate must use SHA-256 and the exact canonicalization text, agree with
        // the file count and byte total, stay within 8 GiB, and equal the tree digest recomputed
        // from files.
        if (managedRoot == null || managedRoot.receipt() == null ||
                !"SHA-256".equals(managedRoot.algorithm()) ||
                !MANAGED_ROOT_CANONICALIZATION.equals(managedRoot.canonicalization()) ||
                managedRoot.fileCount() != files.size() ||
                managedRoot.totalBytes() != declaredTotal ||
                declaredTotal > MAXIMUM_TOTAL_BYTES ||
                !isSha256(managedRoot.treeSha256()) ||
                !managedRoot.treeSha256().equals(calculatedTreeSha256())) {
            throw new IOException("Агрегат managed root не совпадает с files");
        }
        ReceiptReference receipt = managedRoot.receipt();
        URI expectedReceipt = base.resolve(
                "/updates/" + channel + "/receipts/modpack-" + version + ".json");
        // The receipt must be between 1 and 4,194,304 bytes, carry a valid digest, share base's
        // origin, have no query or fragment, and match the expected URL as exact ASCII text.
        if (receipt.size() <= 0 || receipt.size() > 4194304L ||
                !isSha256(receipt.sha256()) || !sameOrigin(base, receipt.url()) ||
                receipt.url().getRawQuery() != null || receipt.url().getRawFragment() != null ||
                !receipt.url().toASCIIString().equals(expectedReceipt.toASCIIString())) {
            throw new IOException("Недопустимая ссылка managed-root receipt");
        }
        // Both declared source-set digests must be valid and equal the values
        // calculatedEvidenceSet recomputes: one from raw source digests, the other from
        // content-tree digests where those exist.
        if (provenance.sources().isEmpty() || provenance.gates().isEmpty() ||
                !isSha256(provenance.sourceSetSha256()) ||
                !isSha256(provenance.logicalSourceSetSha256()) ||
                !provenance.sourceSetSha256().equals(calculatedEvidenceSet(false)) ||
                !provenance.logicalSourceSetSha256().equals(calculatedEvidenceSet(true))) {
            throw new IOException("Provenance manifest неполон или повреждён");
        }
        // These counts are what the authoritative-artifact-metadata gate must declare, so the
        // gate's claim is tied to the artifact records actually parsed.
        int unknownSideCount = (int) files.stream()
                .filter(managedFile -> managedFile.artifact().side() == RuntimeSide.UNKNOWN)
                .count();
        int unknownIdentityCount = (int) files.stream()
                .filter(managedFile -> "UNKNOWN".equals(
                        managedFile.artifact().identityState()))
                .count();
        boolean metadataGateSeen = false;
        Set<String> gateIds = new HashSet<>();
        Map<String, Gate> gatesById = new HashMap<>();
        // Each gate must be unique, have result PASS and carry a valid evidence digest. Only the
        // metadata gate may carry the two unknown counters, and its counters must equal the counts
        // computed above.
        for (Gate gate : provenance.gates()) {
            if (!gateIds.add(gate.id()) || !"PASS".equals(gate.result()) ||
                    !isSha256(gate.evidenceSha256())) {
                throw new IOException("Release gate не пройден: " + gate.id());
            }
            gatesById.put(gate.id(), gate);
            if ("authoritative-artifact-metadata".equals(gate.id())) {
                metadataGateSeen = true;
                if (!Integer.valueOf(unknownSideCount).equals(gate.unknownSideCount()) ||
                        !Integer.valueOf(unknownIdentityCount).equals(
                                gate.unknownIdentityCount())) {
                    throw new IOException("Metadata gate не совпадает с artifact evidence");
                }
            } else if (gate.unknownSideCount() != null || gate.unknownIdentityCount() != null) {
                throw new IOException("Неожиданные metadata counters в gate: " + gate.id());
            }
        }
        // The metadata gate is present whenever the provenance shape check has passed; this guard
        // keeps validateCurrent from depending on that earlier check.
        if (!metadataGateSeen) {
            throw new IOException("Manifest не содержит authoritative metadata gate");
        }
        // Both lookups are non-null because the gate id set was already required to equal
        // GATE_CONTRACT; this binds the source-integrity evidence to the logical source-set digest
        // and the managed-root-complete evidence to the tree digest.
        if (!provenance.logicalSourceSetSha256().equals(
                gatesById.get("source-integrity").evidenceSha256()) ||
                !managedRoot.treeSha256().equals(
                        gatesById.get("managed-root-complete").evidenceSha256())) {
            throw new IOException("Manifest gates не привязаны к source/managed evidence");
        }
        // Every file URL must be exactly base-root "/updates/<channel>/<managedRoot>/" plus the
        // percent-encoded path; for example, "mods/My Mod.jar" must appear as
        // ".../mods/My%20Mod.jar". Files with artifact type UNKNOWN are rejected as well.
        for (ManagedFile file : files) {
            URI expected = base.resolve("/updates/" + channel + "/" + releaseBinding.managedRoot() +
                    "/" + percentEncodePath(file.path()));
            if (!sameOrigin(base, file.url()) || file.url().getPath() == null ||
                    !file.url().toASCIIString().equals(expected.toASCIIString()) ||
                    file.artifact().type() == ArtifactType.UNKNOWN) {
                throw new IOException("Файл не привязан к managed root: " + file.path());
            }
        }
    }

    /**
     * Digests the provenance sources sorted by id, one line id|type|size|digest followed by LF, as
     * lower-case hex SHA-256. With logical set, a source that has a contentTreeSha256 contributes
     * that digest instead of its file digest; in schema 3 that means the SOURCE_ARCHIVE entries.
     */
    private String calculatedEvidenceSet(boolean logical) throws IOException {
        try {
            List<EvidenceSource> sorted = new ArrayList<>(provenance.sources());
            sorted.sort(Comparator.comparing(EvidenceSource::id));
            StringBuilder canonical = new StringBuilder();
            for (EvidenceSource source : sorted) {
                String digest = logical && source.contentTreeSha256() != null
                        ? source.contentTreeSha256()
                        : source.sha256();
                // A size below zero or a malformed digest aborts the calculation, so no digest is
                // produced from invalid evidence.
                if (!isSha256(digest) || source.size() < 0) {
                    throw new IOException("Некорректный source evidence");
                }
                canonical.append(source.id()).append('|').append(source.type())
                        .append('|').append(source.size()).append('|').append(digest)
                        .append('\n');
            }
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw new IOException("SHA-256 недоступен", error);
        }
    }

    /**
     * Checks the raw schema-3 root: the exact member set, the constant values of schemaVersion,
     * kind and minecraft, the allowed channels, the length limits of the text members, and the
     * shapes of releaseBinding, provenance and managedRoot.
     */
    private static void validateCurrentShape(JsonObject root) throws IOException {
        SchemaV3Json.exactShape(root, "Schema-v3 manifest",
                "schemaVersion", "kind", "version", "minecraft", "channel", "generatedAt",
                "releaseBinding", "provenance", "managedRoot", "files");
        // The accepted range is CURRENT_SCHEMA to CURRENT_SCHEMA, so only the current version
        // passes.
        if (SchemaV3Json.intValue(root, "schemaVersion", "Schema-v3 manifest",
                CURRENT_SCHEMA, CURRENT_SCHEMA) != CURRENT_SCHEMA) {
            throw new IOException("Некорректный schemaVersion manifest");
        }
        if (!MANIFEST_KIND.equals(SchemaV3Json.text(root, "kind", "Schema-v3 manifest", 64))) {
            throw new IOException("Некорректный kind manifest");
        }
        String version = SchemaV3Json.text(root, "version", "Schema-v3 manifest", 128);
        if (!isCanonicalVersion(version)) {
            throw new IOException("Некорректный canonical version manifest");
        }
        if (!"1.7.10".equals(SchemaV3Json.text(root, "minecraft", "Schema-v3 manifest", 32))) {
            throw new IOException("Некорректный minecraft manifest");
        }
        String channel = SchemaV3Json.text(root, "channel", "Schema-v3 manifest", 16);
        if (!"stable".equals(channel) && !"beta".equals(channel)) {
            throw new IOException("Некорректный channel manifest");
        }
        SchemaV3Json.producerTimestamp(root, "generatedAt", "Schema-v3 manifest");
        // Here the binding members are only checked for length; whether they agree with the
        // top-level values is checked later in validateCurrent.
        JsonObject binding = SchemaV3Json.object(root, "releaseBinding", "Schema-v3 manifest");
        SchemaV3Json.exactShape(binding, "Manifest releaseBinding",
                "channel", "version", "minecraft", "managedRoot");
        SchemaV3Json.text(binding, "channel", "Manifest releaseBinding", 16);
        SchemaV3Json.text(binding, "version", "Manifest releaseBinding", 128);
        SchemaV3Json.text(binding, "minecraft", "Manifest releaseBinding", 32);
        // The limit of 8 + 128 leaves room for the "managed-" prefix plus a version of up to 128
        // characters.
        SchemaV3Json.text(binding, "managedRoot", "Manifest releaseBinding", 8 + 128);
        validateCurrentProvenance(
                SchemaV3Json.object(root, "provenance", "Schema-v3 manifest"));
        JsonObject managed = SchemaV3Json.object(root, "managedRoot", "Schema-v3 manifest");
        SchemaV3Json.exactShape(managed, "Manifest managedRoot",
                "algorithm", "canonicalization", "fileCount", "totalBytes", "treeSha256", "receipt");
        SchemaV3Json.text(managed, "algorithm", "Manifest managedRoot", 16);
        SchemaV3Json.text(managed, "canonicalization", "Manifest managedRoot", 256);
        SchemaV3Json.intValue(managed, "fileCount", "Manifest managedRoot", 1, MAXIMUM_FILES);
        SchemaV3Json.integer(managed, "totalBytes", "Manifest managedRoot", 0,
                MAXIMUM_TOTAL_BYTES);
        SchemaV3Json.sha256(managed, "treeSha256", "Manifest managedRoot");
        JsonObject receipt = SchemaV3Json.object(managed, "receipt", "Manifest managedRoot");
        SchemaV3Json.exactShape(receipt, "Manifest receipt reference", "url", "size", "sha256");
        SchemaV3Json.text(receipt, "url", "Manifest receipt reference", 2048);
        SchemaV3Json.integer(receipt, "size", "Manifest receipt reference", 1,
                4194304L);
        SchemaV3Json.sha256(receipt, "sha256", "Manifest receipt reference");
        // Only the array itself and its limit of 10,000 entries are checked here; each entry is
        // checked in the parse loop through validateCurrentFileShape.
        SchemaV3Json.array(root, "files", "Schema-v3 manifest", MAXIMUM_FILES);
    }

    /**
     * Checks the raw provenance object: the exact members, up to 64 sources that exactly match
     * SOURCE_CONTRACT, and up to 64 gates that exactly match GATE_CONTRACT, each gate with a shape
     * chosen by its id and the result PASS.
     */
    static void validateCurrentProvenance(JsonObject value) throws IOException {
        SchemaV3Json.exactShape(value, "Manifest provenance",
                "sourceSetSha256", "logicalSourceSetSha256", "sources", "gates");
        SchemaV3Json.sha256(value, "sourceSetSha256", "Manifest provenance");
        SchemaV3Json.sha256(value, "logicalSourceSetSha256", "Manifest provenance");
        JsonArray sources = SchemaV3Json.array(value, "sources", "Manifest provenance", 64);
        if (sources.isEmpty()) throw new IOException("Manifest provenance не содержит sources");
        Set<String> sourceIds = new HashSet<>();
        for (JsonElement element : sources) {
            JsonObject source = SchemaV3Json.arrayObject(element, "Manifest provenance source");
            SchemaV3Json.exactShape(source, "Manifest provenance source",
                    "id", "type", "size", "sha256", "contentTreeSha256");
            String id = SchemaV3Json.text(source, "id", "Manifest provenance source", 128);
            if (!sourceIds.add(id)) {
                throw new IOException("Повторяющийся provenance source: " + id);
            }
            String type = SchemaV3Json.text(source, "type", "Manifest provenance source", 64);
            // The type must be one of the known source types and also the one SOURCE_CONTRACT
            // assigns to this id, so "mods.zip" has to be a SOURCE_ARCHIVE.
            if (!SOURCE_TYPES.contains(type) || !type.equals(SOURCE_CONTRACT.get(id))) {
                throw new IOException("Некорректный provenance source contract: " + id);
            }
            SchemaV3Json.integer(source, "size", "Manifest provenance source", 0,
                    MAXIMUM_TOTAL_BYTES);
            SchemaV3Json.sha256(source, "sha256", "Manifest provenance source");
            String contentTree = SchemaV3Json.nullableSha256(source, "contentTreeSha256",
                    "Manifest provenance source");
            // Exactly the SOURCE_ARCHIVE entries carry a contentTreeSha256; any other source must
            // have it null.
            if ("SOURCE_ARCHIVE".equals(type) != (contentTree != null)) {
                throw new IOException("Некорректный content-tree source contract: " + id);
            }
        }
        // The ids are already unique, so set equality means every contract source is present
        // exactly once and none is extra.
        if (!sourceIds.equals(SOURCE_CONTRACT.keySet())) {
            throw new IOException("Manifest provenance sources не совпадают с schema-v3 producer contract");
        }
        JsonArray gates = SchemaV3Json.array(value, "gates", "Manifest provenance", 64);
        if (gates.isEmpty()) throw new IOException("Manifest provenance не содержит gates");
        Set<String> gateIds = new HashSet<>();
        for (JsonElement element : gates) {
            JsonObject gate = SchemaV3Json.arrayObject(element, "Manifest gate");
            String id = SchemaV3Json.text(gate, "id", "Manifest gate", 128);
            // Ids must be lower-case alphanumeric runs joined by single '.' or '-', so
            // "source-integrity" passes and "Source-Integrity" or "a--b" fail; repeated ids are
            // rejected.
            if (!id.matches("[a-z0-9]+(?:[.-][a-z0-9]+)*") || !gateIds.add(id)) {
                throw new IOException("Нек canonical или повторяющийся gate id: " + id);
            }
            // Only the metadata gate may carry the two unknown counters, and its canonicalization
            // must be the fixed metadata-set identifier.
            if ("authoritative-artifact-metadata".equals(id)) {
                SchemaV3Json.exactShape(gate, "Manifest metadata gate", "id", "result",
                        "evidenceSha256", "canonicalization", "unknownSideCount",
                        "unknownIdentityCount");
                if (!"PIMM_ARTIFACT_METADATA_SET_V1".equals(SchemaV3Json.text(gate, "canonicalization",
                        "Manifest metadata gate", 64))) {
                    throw new IOException("Некорректная metadata gate canonicalization");
                }
                SchemaV3Json.intValue(gate, "unknownSideCount", "Manifest metadata gate",
                        0, MAXIMUM_FILES);
                SchemaV3Json.intValue(gate, "unknownIdentityCount", "Manifest metadata gate",
                        0, MAXIMUM_FILES);
            } else if ("modpack-composition".equals(id)) {
                // The composition gate has five counters, each bounded from 0 to MAXIMUM_COUNTER;
                // parseProvenance keeps only id, result, evidence and the two metadata counters.
                SchemaV3Json.exactShape(gate, "Manifest composition gate", "id", "result",
                        "evidenceSha256", "declaredDependencyCount", "declaredConflictCount",
                        "unresolvedDependencyDeclarationCount",
                        "unresolvedConflictDeclarationCount", "warningCount");
                for (String counter : List.of("declaredDependencyCount",
                        "declaredConflictCount", "unresolvedDependencyDeclarationCount",
                        "unresolvedConflictDeclarationCount", "warningCount")) {
                    SchemaV3Json.intValue(gate, counter, "Manifest composition gate",
                            0, MAXIMUM_COUNTER);
                }
            } else {
                SchemaV3Json.exactShape(gate, "Manifest gate", "id", "result", "evidenceSha256");
            }
            // This check comes after the shape check, so a failing gate is reported only once its
            // structure is known to be valid.
            if (!"PASS".equals(SchemaV3Json.text(gate, "result", "Manifest gate", 16))) {
                throw new IOException("Release gate не пройден: " + id);
            }
            SchemaV3Json.sha256(gate, "evidenceSha256", "Manifest gate");
        }
        if (!gateIds.equals(GATE_CONTRACT)) {
            throw new IOException("Manifest gates не совпадают с schema-v3 producer contract");
        }
    }

    /**
     * Checks the exact members of one raw schema-3 file entry, the length limits of path and url,
     * and the full artifact shape.
     */
    private static void validateCurrentFileShape(JsonObject file) throws IOException {
        SchemaV3Json.exactShape(file, "Schema-v3 manifest file",
                "scope", "path", "size", "sha256", "url", "required", "policy", "mutable", "artifact");
        SchemaV3Json.text(file, "path", "Schema-v3 manifest file", 1024);
        SchemaV3Json.text(file, "url", "Schema-v3 manifest file", 2048);
        JsonObject artifact = SchemaV3Json.object(file, "artifact", "Schema-v3 manifest file");
        validateCurrentArtifactShape(artifact);
    }

    /**
     * Checks a raw schema-3 artifact: exact members, allowed state tokens, component and relation
     * records, compatibility, and metadataSources, which must be a sorted set of allowed values.
     */
    static void validateCurrentArtifactShape(JsonObject value) throws IOException {
        SchemaV3Json.exactShape(value, "Schema-v3 artifact",
                "type", "enabled", "side", "sideEvidence", "identityState", "components",
                "unresolvedComponents", "dependencyState", "dependencies", "conflictState",
                "conflicts", "compatibility", "configurationBinding", "metadataStatus",
                "metadataSources");
        SchemaV3Json.exactEnum(value, "type", "Schema-v3 artifact", ArtifactType.class);
        // Producer artifacts must be enabled; a disabled artifact rejects the whole manifest.
        if (!SchemaV3Json.bool(value, "enabled", "Schema-v3 artifact")) {
            throw new IOException("Schema-v3 producer artifact должен быть enabled");
        }
        SchemaV3Json.exactEnum(value, "side", "Schema-v3 artifact", RuntimeSide.class);
        SchemaV3Json.text(value, "sideEvidence", "Schema-v3 artifact", 512);
        requireOneOf(SchemaV3Json.upperToken(value, "identityState", "Schema-v3 artifact"),
                IDENTITY_STATES, "identityState");
        requireOneOf(SchemaV3Json.upperToken(value, "dependencyState", "Schema-v3 artifact"),
                RELATION_STATES, "dependencyState");
        requireOneOf(SchemaV3Json.upperToken(value, "conflictState", "Schema-v3 artifact"),
                RELATION_STATES, "conflictState");
        // Schema-3 producers only emit UNKNOWN for configurationBinding.
        requireOneOf(SchemaV3Json.upperToken(value, "configurationBinding", "Schema-v3 artifact"),
                Set.of("UNKNOWN"), "configurationBinding");
        requireOneOf(SchemaV3Json.upperToken(value, "metadataStatus", "Schema-v3 artifact"),
                METADATA_STATUSES, "metadataStatus");
        JsonArray components = SchemaV3Json.array(value, "components", "Schema-v3 artifact", 64);
        JsonArray unresolved = SchemaV3Json.array(value, "unresolvedComponents",
                "Schema-v3 artifact", 64);
        // Each array is limited to 64 entries on its own, and their combined size must also stay
        // within 64.
        if (components.size() + unresolved.size() > 64) {
            throw new IOException("Слишком много component records");
        }
        for (JsonElement element : components) {
            JsonObject component = SchemaV3Json.arrayObject(element, "Artifact component");
            SchemaV3Json.exactShape(component, "Artifact component",
                    "id", "idType", "name", "version", "source");
            SchemaV3Json.text(component, "id", "Artifact component", 128);
            requireOneOf(SchemaV3Json.text(component, "idType", "Artifact component", 64),
                    COMPONENT_ID_TYPES, "component idType");
            SchemaV3Json.text(component, "name", "Artifact component", 256);
            SchemaV3Json.text(component, "version", "Artifact component", 128);
            // Resolved components come from mcmod.info or the jar manifest, while unresolved
            // components below may only come from mcmod.info and only with reason
            // PLACEHOLDER_DECLARATION.
            requireOneOf(SchemaV3Json.text(component, "source", "Artifact component", 256),
                    Set.of("mcmod.info:modid", "META-INF/MANIFEST.MF"), "component source");
        }
        for (JsonElement element : unresolved) {
            JsonObject component = SchemaV3Json.arrayObject(element,
                    "Artifact unresolved component");
            SchemaV3Json.exactShape(component, "Artifact unresolved component",
                    "declaredId", "name", "version", "reason", "source");
            SchemaV3Json.text(component, "declaredId", "Artifact unresolved component", 128);
            SchemaV3Json.text(component, "name", "Artifact unresolved component", 256);
            SchemaV3Json.text(component, "version", "Artifact unresolved component", 128);
            requireOneOf(SchemaV3Json.text(component, "reason",
                            "Artifact unresolved component", 128),
                    Set.of("PLACEHOLDER_DECLARATION"), "unresolved component reason");
            requireOneOf(SchemaV3Json.text(component, "source",
                            "Artifact unresolved component", 256),
                    Set.of("mcmod.info:modid"), "unresolved component source");
        }
        // Dependencies and conflicts are each limited to 256 entries, and each entry goes through
        // validateRelation with the flag that picks its shape.
        JsonArray dependencies = SchemaV3Json.array(value, "dependencies",
                "Schema-v3 artifact", 256);
        for (JsonElement element : dependencies) {
            validateRelation(SchemaV3Json.arrayObject(element, "Artifact dependency"), true);
        }
        JsonArray conflicts = SchemaV3Json.array(value, "conflicts", "Schema-v3 artifact", 256);
        for (JsonElement element : conflicts) {
            validateRelation(SchemaV3Json.arrayObject(element, "Artifact conflict"), false);
        }
        JsonObject compatibility = SchemaV3Json.object(value, "compatibility",
                "Schema-v3 artifact");
        SchemaV3Json.exactShape(compatibility, "Artifact compatibility",
                "minecraft", "forge", "java", "state");
        validateExactStringArray(compatibility, "minecraft", "Artifact compatibility", 32);
        validateExactStringArray(compatibility, "forge", "Artifact compatibility", 32);
        validateExactStringArray(compatibility, "java", "Artifact compatibility", 32);
        requireOneOf(SchemaV3Json.upperToken(compatibility, "state", "Artifact compatibility"),
                COMPATIBILITY_STATES, "compatibility state");
        // After the sorted-set check, every metadataSources entry is known to be a string, so
        // getAsString below cannot fail on a non-string value.
        validateExactStringArray(value, "metadataSources", "Schema-v3 artifact", 64);
        for (JsonElement source : value.getAsJsonArray("metadataSources")) {
            requireOneOf(source.getAsString(), METADATA_SOURCES, "metadata source");
        }
    }

    /**
     * Dependencies carry a required boolean and a relation of AFTER or BEFORE, while conflicts
     * have no required member and the relation must be CONFLICTS. declaredName and
     * ownerComponentId may be null.
     */
    private static void validateRelation(JsonObject value, boolean dependency)
            throws IOException {
        String label = dependency ? "Artifact dependency" : "Artifact conflict";
        if (dependency) {
            SchemaV3Json.exactShape(value, label, "id", "idState", "declaredName", "constraint",
                    "required", "relation", "ownerComponentId", "source", "raw");
            SchemaV3Json.bool(value, "required", label);
        } else {
            SchemaV3Json.exactShape(value, label, "id", "idState", "declaredName", "constraint",
                    "relation", "ownerComponentId", "source", "raw");
        }
        SchemaV3Json.text(value, "id", label, 128);
        requireOneOf(SchemaV3Json.upperToken(value, "idState", label),
                RELATION_ID_STATES, label + " idState");
        SchemaV3Json.nullableText(value, "declaredName", label, 256);
        SchemaV3Json.text(value, "constraint", label, 256);
        String relation = SchemaV3Json.upperToken(value, "relation", label);
        requireOneOf(relation, dependency ? DEPENDENCY_RELATIONS : Set.of("CONFLICTS"),
                label + " relation");
        SchemaV3Json.nullableText(value, "ownerComponentId", label, 128);
        SchemaV3Json.text(value, "source", label, 256);
        SchemaV3Json.text(value, "raw", label, 512);
    }

    /**
     * Membership test that is exact and case-sensitive; the offending value is included in the
     * error message.
     */
    private static void requireOneOf(String value, Set<String> allowed, String label)
            throws IOException {
        if (!allowed.contains(value)) {
            throw new IOException("Некорректный producer " + label + ": " + value);
        }
    }

    /**
     * Requires a string array with no blank entries, no leading or trailing whitespace and nothing
     * over 512 characters, in strictly increasing String order. For example, ["1.7.10", "1.7.2"]
     * passes because '1' sorts before '2', while the reversed order or a repeated entry fails.
     */
    private static void validateExactStringArray(
            JsonObject value, String name, String label, int maximum) throws IOException {
        JsonArray values = SchemaV3Json.array(value, name, label, maximum);
        Set<String> seen = new HashSet<>();
        String previous = null;
        for (JsonElement element : values) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IOException(label + ": некорректный " + name);
            }
            String current = element.getAsString();
            // Because the order must be strictly increasing, a duplicate also fails the comparison
            // with previous; the seen set catches the same case directly.
            if (current.isEmpty() || current.length() > 512 || !current.equals(current.strip()) ||
                    !seen.add(current) || previous != null && previous.compareTo(current) >= 0) {
                throw new IOException(label + ": " + name + " не canonical sorted set");
            }
            previous = current;
        }
    }

    /**
     * Builds ArtifactMetadata from an artifact object. Schema 3 requires every member the record
     * uses, while older manifests fill gaps with UNKNOWN, empty lists or true for enabled. For
     * schema 3 the canonical form of the whole object is kept in exactContract.
     */
    private static ArtifactMetadata parseArtifact(JsonObject value, boolean currentSchema)
            throws IOException {
        ArtifactType type = currentSchema
                ? SchemaV3Json.exactEnum(value, "type", "Manifest artifact", ArtifactType.class)
                : ArtifactType.valueOf(required(value, "type").toUpperCase(Locale.ROOT));
        // requireArtifactShape repeats checks that validateCurrentFileShape already made on the
        // same object, so the required lookups below find their members.
        if (currentSchema) requireArtifactShape(value);
        RuntimeSide side = currentSchema
                ? SchemaV3Json.exactEnum(value, "side", "Manifest artifact", RuntimeSide.class)
                : RuntimeSide.valueOf(
                optional(value, "side", "UNKNOWN").toUpperCase(Locale.ROOT));
        String sideEvidence = currentSchema
                ? required(value, "sideEvidence")
                : optional(value, "sideEvidence", "UNKNOWN");
        String identityState = currentSchema
                ? required(value, "identityState")
                : optional(value, "identityState", "UNKNOWN");
        String dependencyState = currentSchema
                ? required(value, "dependencyState")
                : optional(value, "dependencyState", "UNKNOWN");
        String configurationBinding = currentSchema
                ? required(value, "configurationBinding")
                : optional(value, "configurationBinding", "UNKNOWN");
        String metadataStatus = currentSchema
                ? required(value, "metadataStatus")
                : optional(value, "metadataStatus", "UNKNOWN");
        List<ComponentIdentity> components = new ArrayList<>();
        JsonArray componentArray = currentSchema
                ? requiredArray(value, "components")
                : value.has("components") && value.get("components").isJsonArray()
                ? value.getAsJsonArray("components") : new JsonArray();
        // The component limit of 64 and the dependency limit of 256 below also bound older
        // manifests, which skip the schema-3 shape checks.
        if (componentArray.size() > 64) {
            throw new IOException("Слишком много component identities");
        }
        for (JsonElement element : componentArray) {
            JsonObject component = element.getAsJsonObject();
            components.add(new ComponentIdentity(
                    required(component, "id"),
                    optional(component, "idType", "UNKNOWN"),
                    optional(component, "name", "UNKNOWN"),
                    optional(component, "version", "UNKNOWN"),
                    optional(component, "source", "UNKNOWN")
            ));
        }
        List<Dependency> dependencies = new ArrayList<>();
        JsonArray dependencyArray = currentSchema
                ? requiredArray(value, "dependencies")
                : value.has("dependencies") && value.get("dependencies").isJsonArray()
                ? value.getAsJsonArray("dependencies") : new JsonArray();
        if (dependencyArray.size() > 256) {
            throw new IOException("Слишком много dependencies");
        }
        for (JsonElement element : dependencyArray) {
            JsonObject dependency = element.getAsJsonObject();
            // In older manifests a dependency without required counts as optional, unlike file
            // entries, which default to required.
            dependencies.add(new Dependency(
                    required(dependency, "id"),
                    optional(dependency, "constraint", "UNKNOWN"),
                    dependency.has("required") && dependency.get("required").getAsBoolean(),
                    optional(dependency, "relation", "UNKNOWN"),
                    optional(dependency, "source", "UNKNOWN"),
                    optional(dependency, "raw", "UNKNOWN")
            ));
        }
        JsonObject compatibilityObject = currentSchema
                ? requiredObject(value, "compatibility")
                : value.has("compatibility") && value.get("compatibility").isJsonObject()
                ? value.getAsJsonObject("compatibility") : new JsonObject();
        Compatibility compatibility = new Compatibility(
                currentSchema ? requiredStrings(compatibilityObject, "minecraft")
                        : strings(compatibilityObject, "minecraft"),
                currentSchema ? requiredStrings(compatibilityObject, "forge")
                        : strings(compatibilityObject, "forge"),
                currentSchema ? requiredStrings(compatibilityObject, "java")
                        : strings(compatibilityObject, "java"),
                currentSchema ? required(compatibilityObject, "state")
                        : optional(compatibilityObject, "state", "UNKNOWN")
        );
        // In older manifests a missing enabled means true, and a missing metadataSources array
        // becomes an empty list through strings.
        return new ArtifactMetadata(
                type,
                currentSchema ? requiredBoolean(value, "enabled")
                        : !value.has("enabled") || value.get("enabled").getAsBoolean(),
                side,
                sideEvidence,
                identityState,
                components,
                dependencyState,
                dependencies,
                compatibility,
                configurationBinding,
                metadataStatus,
                currentSchema ? requiredStrings(value, "metadataSources")
                        : strings(value, "metadataSources"),
                currentSchema ? SchemaV3Json.canonical(value) : null);
    }

    /**
     * Declared with a return type so it can sit in the conditional expression in parse; it always
     * throws.
     */
    private static ArtifactMetadata missingArtifact(String path) throws IOException {
        throw new IOException("Schema-v3 manifest не содержит artifact: " + path);
    }

    /**
     * Type checks on the members that parseArtifact reads as a boolean, arrays and an object.
     */
    private static void requireArtifactShape(JsonObject value) throws IOException {
        requiredBoolean(value, "enabled");
        requiredArray(value, "components");
        requiredArray(value, "dependencies");
        requiredArray(value, "metadataSources");
        requiredObject(value, "compatibility");
    }

    /**
     * A missing or non-object releaseBinding yields null, which validateCurrent rejects for schema
     * 3.
     */
    private static ReleaseBinding parseReleaseBinding(JsonObject root) throws IOException {
        if (root.has("releaseBinding") && root.get("releaseBinding").isJsonObject()) {
            JsonObject value = root.getAsJsonObject("releaseBinding");
            return new ReleaseBinding(
                    required(value, "channel"), required(value, "version"),
                    required(value, "minecraft"), required(value, "managedRoot"));
        }
        return null;
    }

    /**
     * Reads sources and gates into records. In older manifests missing arrays become empty lists,
     * and missing set digests stay null. The gate counters are optional in every schema.
     */
    private static Provenance parseProvenance(JsonObject root, boolean currentSchema)
            throws IOException {
        if (root.has("provenance") && root.get("provenance").isJsonObject()) {
            JsonObject value = root.getAsJsonObject("provenance");
            List<EvidenceSource> sources = new ArrayList<>();
            if (value.has("sources") && value.get("sources").isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray("sources")) {
                    JsonObject source = element.getAsJsonObject();
                    sources.add(new EvidenceSource(
                            required(source, "id"), required(source, "type"),
                            currentSchema
                                    ? SchemaV3Json.integer(source, "size", "Manifest source", 0,
                                    MAXIMUM_TOTAL_BYTES)
                                    : source.get("size").getAsLong(),
                            currentSchema
                                    ? SchemaV3Json.sha256(source, "sha256", "Manifest source")
                                    : required(source, "sha256").toLowerCase(Locale.ROOT),
                            currentSchema
                                    ? SchemaV3Json.nullableSha256(source, "contentTreeSha256",
                                    "Manifest source")
                                    : optional(source, "contentTreeSha256", null)));
                }
            }
            List<Gate> gates = new ArrayList<>();
            if (value.has("gates") && value.get("gates").isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray("gates")) {
                    JsonObject gate = element.getAsJsonObject();
                    gates.add(new Gate(required(gate, "id"), required(gate, "result"),
                            currentSchema
                                    ? SchemaV3Json.sha256(gate, "evidenceSha256", "Manifest gate")
                                    : required(gate, "evidenceSha256").toLowerCase(Locale.ROOT),
                            optionalInteger(gate, "unknownSideCount"),
                            optionalInteger(gate, "unknownIdentityCount")));
                }
            }
            // For schema 3 the canonical form of the raw provenance object is kept in
            // exactContract next to the parsed fields.
            return new Provenance(
                    currentSchema
                            ? SchemaV3Json.sha256(value, "sourceSetSha256", "Manifest provenance")
                            : optional(value, "sourceSetSha256", null),
                    currentSchema
                            ? SchemaV3Json.sha256(value, "logicalSourceSetSha256",
                            "Manifest provenance")
                            : optional(value, "logicalSourceSetSha256", null),
                    sources, gates,
                    currentSchema ? SchemaV3Json.canonical(value) : null);
        }
        return Provenance.empty();
    }

    /**
     * Reads managedRoot and its optional receipt, resolving the receipt url against base. Without
     * the member the result is null; in older manifests, required numeric members read through get
     * fail if missing and are wrapped by parse.
     */
    private static ManagedRootEvidence parseManagedRoot(
            JsonObject root, URI base, boolean currentSchema) throws IOException {
        if (root.has("managedRoot") && root.get("managedRoot").isJsonObject()) {
            JsonObject value = root.getAsJsonObject("managedRoot");
            ReceiptReference receipt = null;
            if (value.has("receipt") && value.get("receipt").isJsonObject()) {
                JsonObject receiptValue = value.getAsJsonObject("receipt");
                receipt = new ReceiptReference(
                        base.resolve(required(receiptValue, "url")),
                        currentSchema
                                ? SchemaV3Json.integer(receiptValue, "size", "Manifest receipt", 1,
                                4194304L)
                                : receiptValue.get("size").getAsLong(),
                        currentSchema
                                ? SchemaV3Json.sha256(receiptValue, "sha256", "Manifest receipt")
                                : required(receiptValue, "sha256").toLowerCase(Locale.ROOT));
            }
            // A missing canonicalization becomes UNKNOWN, which never equals
            // MANAGED_ROOT_CANONICALIZATION, so validateCurrent rejects it for schema 3.
            return new ManagedRootEvidence(required(value, "algorithm"),
                    optional(value, "canonicalization", "UNKNOWN"),
                    currentSchema
                            ? SchemaV3Json.intValue(value, "fileCount", "Manifest managedRoot", 1,
                            MAXIMUM_FILES)
                            : value.get("fileCount").getAsInt(),
                    currentSchema
                            ? SchemaV3Json.integer(value, "totalBytes", "Manifest managedRoot", 0,
                            MAXIMUM_TOTAL_BYTES)
                            : value.get("totalBytes").getAsLong(),
                    currentSchema
                            ? SchemaV3Json.sha256(value, "treeSha256", "Manifest managedRoot")
                            : required(value, "treeSha256").toLowerCase(Locale.ROOT), receipt);
        }
        return null;
    }

    /**
     * Turns backslashes into slashes, collapses "." segments and rejects anything that could leave
     * the root. For example, "./mods\\a.jar" becomes "mods/a.jar", while "../x" or "C:/x" is
     * rejected.
     */
    static String normalize(String value) throws IOException {
        String path = value.replace('\\', '/');
        // Path.of can throw InvalidPathException for characters the platform's file system
        // forbids; it is a RuntimeException, so parse wraps it.
        Path parsed = Path.of(path).normalize();
        // The string checks catch cases Path does not: a drive prefix such as "C:" is not absolute
        // on non-Windows systems, and any ".." segment is refused before normalize could remove
        // it.
        if (parsed.isAbsolute() || path.matches("^[A-Za-z]:.*") || path.startsWith("/") ||
                path.equals("..") || path.startsWith("../") || path.contains("/../")) {
            throw new IOException("Недопустимый путь manifest: " + value);
        }
        String normalized = parsed.toString().replace('\\', '/');
        // A path such as "./" normalizes to an empty string, which is rejected here.
        if (normalized.isBlank() || normalized.equals(".")) {
            throw new IOException("Пустой путь manifest");
        }
        return normalized;
    }

    /**
     * Accepts a schema-3 path only if it is already canonical and returns it unchanged. It rejects
     * backslashes, a leading '/', a drive prefix, characters invalid on Windows, empty, "." or
     * ".." segments, trailing dots, surrounding whitespace, over 32 segments and reserved device
     * names.
     */
    static String canonicalPath(String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 1024 ||
                value.indexOf('\\') >= 0 || value.startsWith("/") ||
                value.matches("^[A-Za-z]:.*") || value.matches(".*[<>:\"|?*\\x00-\\x1F].*")) {
            throw new IOException("Недопустимый canonical path manifest: " + value);
        }
        // The limit of -1 keeps trailing empty strings, so "mods/" and "mods//a.jar" produce an
        // empty segment and are rejected.
        String[] segments = value.split("/", -1);
        if (segments.length > 32) {
            throw new IOException("Слишком глубокий path manifest: " + value);
        }
        for (String segment : segments) {
            // The isEmpty test comes first, so hasBoundaryWhitespace always receives at least one
            // character.
            if (segment.isEmpty() || segment.length() > 255 || hasBoundaryWhitespace(segment) ||
                    ".".equals(segment) || "..".equals(segment) || segment.endsWith(".")) {
                throw new IOException("Недопустимый segment path manifest: " + value);
            }
            // Device names are checked on the part before the first dot and must match it whole,
            // ignoring case: "aux.txt" and "COM1.cfg" are rejected, "auxiliary.txt" is accepted.
            String base = segment.split("\\.", 2)[0];
            if (base.matches("(?i:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])")) {
                throw new IOException("Reserved device path manifest: " + value);
            }
        }
        // A final comparison with normalize rejects any path that normalization would still
        // change, so the same path text is used for lookups and for URL matching.
        if (!value.equals(normalize(value))) {
            throw new IOException("Path manifest не canonical: " + value);
        }
        return value;
    }

    /**
     * Tests the first and last code points. isSpaceChar is added because isWhitespace does not
     * count no-break spaces such as U+00A0.
     */
    private static boolean hasBoundaryWhitespace(String value) {
        int first = value.codePointAt(0);
        int last = value.codePointBefore(value.length());
        return Character.isWhitespace(first) || Character.isSpaceChar(first) ||
                Character.isWhitespace(last) || Character.isSpaceChar(last);
    }

    /**
     * Lets a plain string go through the same producer timestamp check that SchemaV3Json applies
     * to a JSON member.
     */
    static void requireProducerTimestamp(String value, String label) throws IOException {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("value", value);
        SchemaV3Json.producerTimestamp(wrapper, "value", label);
    }

    /**
     * Accepts 1 to 128 characters drawn from letters, digits, '.', '_' and '-', starting with a
     * letter or digit and not ending with '.'. Also rejects any dot-separated segment that is a
     * reserved device name, so "1.4.0" passes while "1.4." and "1.NUL" fail.
     */
    private static boolean isCanonicalVersion(String value) {
        if (value == null || value.endsWith(".") ||
                !value.matches("[0-9A-Za-z][0-9A-Za-z._-]{0,127}")) {
            return false;
        }
        // The limit of -1 keeps empty segments, but they cannot match the device pattern, so only
        // the named segments matter here.
        for (String segment : value.split("\\.", -1)) {
            if (segment.matches("(?i:CON|PRN|AUX|NUL|CLOCK\\$|COM[1-9]|LPT[1-9])")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Percent-encodes the UTF-8 bytes of a path, keeping '/' and the RFC 3986 unreserved
     * characters. For example, a space becomes "%20" and a two-byte character becomes two %XX
     * groups with upper-case hex.
     */
    private static String percentEncodePath(String path) {
        StringBuilder result = new StringBuilder();
        for (byte value : path.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so bytes at or above 0x80
            // index the hex table correctly.
            int current = value & 0xFF;
            if (current == '/' || current >= 'a' && current <= 'z'
                    || current >= 'A' && current <= 'Z'
                    || current >= '0' && current <= '9'
                    || current == '-' || current == '.' || current == '_' || current == '~') {
                result.append((char) current);
            } else {
                result.append('%')
                        .append("0123456789ABCDEF".charAt(current >>> 4))
                        .append("0123456789ABCDEF".charAt(current & 0xF));
            }
        }
        return result.toString();
    }

    /**
     * Derives the expected artifact type from the lower-cased path in a fixed order, and the first
     * matching rule wins. So "config/logo.png" is CONFIG, not ASSET, and "mods/a.zip" falls
     * through to FILE.
     */
    private static ArtifactType artifactTypeForPath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.startsWith("mods/") && lower.endsWith(".jar")) return ArtifactType.MOD_JAR;
        if (lower.startsWith("plugins/") && lower.endsWith(".jar")) return ArtifactType.PLUGIN_JAR;
        if (lower.startsWith("libraries/") && lower.endsWith(".jar")) return ArtifactType.LIBRARY_JAR;
        if (lower.startsWith("resourcepacks/") && lower.endsWith(".zip")) return ArtifactType.RESOURCE_PACK;
        if (lower.startsWith("config/") || lower.equals("customskinloader/customskinloader.json")) return ArtifactType.CONFIG;
        if (lower.startsWith("scripts/")) return ArtifactType.SCRIPT;
        if (lower.equals("pimm forge 1.7.10.jar") || lower.equals("pimm forge 1.7.10.json")) {
            return ArtifactType.GAME_RUNTIME;
        }
        // Any path ending in one of these image or sound extensions counts as ASSET, whatever its
        // folder, unless an earlier rule has already matched.
        if (lower.startsWith("assets/") || lower.matches(".*\\.(png|jpg|jpeg|webp|ogg|wav)")) {
            return ArtifactType.ASSET;
        }
        // A jar outside mods, plugins and libraries, other than the runtime jar, is a generic JAR.
        if (lower.endsWith(".jar")) return ArtifactType.JAR;
        return ArtifactType.FILE;
    }

    /**
     * Derives the ownership policy a schema-3 producer must declare for a path, with rules checked
     * in order. For example, "saves/w/level.dat" gives USER_PERSISTENT, "options.txt" in any
     * folder gives INSTALL_IF_MISSING, and "mods/a.jar" gives MANAGED.
     */
    private static FilePolicy producerPolicyForPath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        String top = lower.contains("/") ? lower.substring(0, lower.indexOf('/')) : lower;
        String name = lower.contains("/") ? lower.substring(lower.lastIndexOf('/') + 1) : lower;
        // top is the first path segment, or the whole path if there is no '/', so a root file
        // named "logs" would also count as user data.
        if (Set.of("saves", "screenshots", "resourcepacks", "shaderpacks",
                "logs", "crash-reports", "journeymap", "mapwriter", "waypoints", "backups")
                .contains(top)) return FilePolicy.USER_PERSISTENT;
        // These names match in any folder, because name is the last segment of the path.
        if (Set.of("options.txt", "servers.dat", "usercache.json",
                "usernamecache.json", "optionsof.txt", "optionsshaders.txt").contains(name)) {
            return FilePolicy.INSTALL_IF_MISSING;
        }
        // Besides the fixed list, any file under config/ gets INSTALL_IF_MISSING if its path has a
        // /user/ folder, a user-marked name, or mentions waypoints, minimap settings or shaders,
        // as in "config/shaders/x.cfg".
        if (Set.of("config/nei/client.cfg", "config/invtweaks.cfg",
                "config/invtweaksrules.txt", "config/invtweakstree.txt",
                "config/mapwriter.cfg", "config/journeymap_modinfo.cfg",
                "config/waila.cfg", "config/wailaharvestability.cfg",
                "config/wailaplugins.cfg", "config/ingameinfoxml.cfg",
                "config/splash.properties", "config/betterfoliage/betterfoliage.cfg")
                .contains(lower) || lower.startsWith("config/") && (
                lower.contains("/user/") || name.contains("_user.") ||
                        name.startsWith("user.") || lower.contains("waypoint") ||
                        lower.contains("voxelmap") || lower.contains("xaerominimap") ||
                        lower.contains("shader"))) {
            return FilePolicy.INSTALL_IF_MISSING;
        }
        return FilePolicy.MANAGED;
    }

    /**
     * A missing member yields an empty list, a non-array value throws, and the entries must be
     * non-blank strings of at most 512 characters. The result is unmodifiable.
     */
    private static List<String> strings(JsonObject object, String name) throws IOException {
        if (!object.has(name)) return List.of();
        if (!object.get(name).isJsonArray()) {
            throw new IOException("Manifest: " + name + " должен быть массивом");
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray(name)) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString() ||
                    element.getAsString().isBlank() || element.getAsString().length() > 512) {
                throw new IOException("Manifest: некорректный " + name);
            }
            result.add(element.getAsString());
        }
        return List.copyOf(result);
    }

    /**
     * Same as strings, except that a missing member is an error rather than an empty list.
     */
    private static List<String> requiredStrings(JsonObject object, String name) throws IOException {
        requiredArray(object, name);
        return strings(object, name);
    }

    /**
     * Throws if the member is missing or is not an array; otherwise returns it.
     */
    private static JsonArray requiredArray(JsonObject object, String name) throws IOException {
        if (!object.has(name) || !object.get(name).isJsonArray()) {
            throw new IOException("Manifest: " + name + " должен быть массивом");
        }
        return object.getAsJsonArray(name);
    }

    private static JsonObject requiredObject(JsonObject object, String name) throws IOException {
        if (!object.has(name) || !object.get(name).isJsonObject()) {
            throw new IOException("Manifest: " + name + " должен быть объектом");
        }
        return object.getAsJsonObject(name);
    }

    /**
     * Throws unless the member is a JSON boolean, so strings such as "true" are refused.
     */
    private static boolean requiredBoolean(JsonObject object, String name) throws IOException {
        if (!object.has(name) || !object.get(name).isJsonPrimitive() ||
                !object.get(name).getAsJsonPrimitive().isBoolean()) {
            throw new IOException("Manifest: " + name + " должен быть boolean");
        }
        return object.get(name).getAsBoolean();
    }

    /**
     * Returns null when the member is missing or JSON null, so Gate can tell an absent counter
     * from zero. Negative numbers and non-numbers are refused.
     */
    private static Integer optionalInteger(JsonObject object, String name) throws IOException {
        if (!object.has(name) || object.get(name).isJsonNull()) return null;
        if (!object.get(name).isJsonPrimitive() || !object.get(name).getAsJsonPrimitive().isNumber()) {
            throw new IOException("Manifest: " + name + " должен быть целым числом");
        }
        try {
            int value = object.get(name).getAsInt();
            // This IOException is thrown inside the try block but is not caught there, because the
            // catch clause only handles NumberFormatException.
            if (value < 0) {
                throw new IOException("Manifest: " + name + " не может быть отрицательным");
            }
            return value;
        } catch (NumberFormatException invalid) {
            throw new IOException("Manifest: некорректный " + name, invalid);
        }
    }

    /**
     * Any primitive is accepted and read as text, so a JSON number 3 becomes "3". Missing, null,
     * non-primitive or blank values are rejected, and values are limited to 2048 characters.
     */
    private static String required(JsonObject object, String name) throws IOException {
        if (!object.has(name) || object.get(name).isJsonNull() || !object.get(name).isJsonPrimitive() ||
                object.get(name).getAsString().isBlank()) {
            throw new IOException("Manifest: отсутствует " + name);
        }
        String value = object.get(name).getAsString();
        if (value.length() > 2048) {
            throw new IOException("Manifest: слишком длинный " + name);
        }
        return value;
    }

    /**
     * Returns fallback for a missing, null or blank member, which lets parse use fallback null for
     * absent text. Arrays and objects are rejected.
     */
    private static String optional(JsonObject object, String name, String fallback) throws IOException {
        if (!object.has(name) || object.get(name).isJsonNull()) return fallback;
        if (!object.get(name).isJsonPrimitive()) {
            throw new IOException("Manifest: некорректный " + name);
        }
        String value = object.get(name).getAsString();
        if (value.length() > 2048) {
            throw new IOException("Manifest: слишком длинный " + name);
        }
        return value.isBlank() ? fallback : value;
    }

    /**
     * Only 64 lower-case hex digits pass; upper-case input has to be lower-cased before the check.
     */
    private static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static boolean sameOrigin(URI expected, URI actual) {
        if (expected == null || actual == null || expected.getScheme() == null ||
                actual.getScheme() == null || expected.getHost() == null || actual.getHost() == null) {
            return false;
        }
        return expected.getScheme().equalsIgnoreCase(actual.getScheme()) &&
                expected.getHost().equalsIgnoreCase(actual.getHost()) &&
                effectivePort(expected) == effectivePort(actual) && actual.getUserInfo() == null;
    }

    /**
     * Fills in the default port for https (443) and http (80). Other schemes without a port give
     * -1, and two such URIs compare equal.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443
                : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    /**
     * Channel, version, minecraft and managed-root name that validateCurrent requires to match the
     * manifest's own values.
     */
    public record ReleaseBinding(String channel, String version, String minecraft, String managedRoot) {}
    public record EvidenceSource(String id, String type, long size, String sha256,
                                 String contentTreeSha256) {}
    /**
     * The two counters are filled only for the metadata gate, and null means the counter was
     * absent. The three-argument constructor builds a gate without them.
     */
    public record Gate(
            String id, String result, String evidenceSha256,
            Integer unknownSideCount, Integer unknownIdentityCount) {
        public Gate(String id, String result, String evidenceSha256) {
            this(id, result, evidenceSha256, null, null);
        }
    }
    /**
     * exactContract holds the canonical provenance JSON for schema-3 manifests and is null
     * otherwise. The compact constructor copies both lists into unmodifiable lists.
     */
    public record Provenance(String sourceSetSha256, String logicalSourceSetSha256,
                             List<EvidenceSource> sources, List<Gate> gates,
                             String exactContract) {
        public Provenance {
            sources = List.copyOf(sources);
            gates = List.copyOf(gates);
        }

        public Provenance(String sourceSetSha256, String logicalSourceSetSha256,
                          List<EvidenceSource> sources, List<Gate> gates) {
            this(sourceSetSha256, logicalSourceSetSha256, sources, gates, null);
        }

        /**
         * Has no digests and no entries; validateCurrent rejects it for schema 3 because sources
         * and gates are empty.
         */
        static Provenance empty() {
            return new Provenance(null, null, List.of(), List.of(), null);
        }
    }
    /**
     * The absolute receipt URI, resolved against the manifest base, plus the size and digest the
     * receipt must have.
     */
    public record ReceiptReference(URI url, long size, String sha256) {}
    /**
     * Declared totals for the managed root, checked in validateCurrent against the values
     * recomputed from files.
     */
    public record ManagedRootEvidence(String algorithm, String canonicalization, int fileCount,
                                      long totalBytes, String treeSha256, ReceiptReference receipt) {}
    public record ComponentIdentity(String id, String idType, String name,
                                    String version, String source) {}
    public record Dependency(String id, String constraint, boolean required,
                             String relation, String source, String raw) {}
    public record Compatibility(List<String> minecraft, List<String> forge,
                                List<String> java, String state) {
        public Compatibility {
            minecraft = List.copyOf(minecraft);
            forge = List.copyOf(forge);
            java = List.copyOf(java);
        }

        static Compatibility unknown() {
            return new Compatibility(List.of(), List.of(), List.of(), "UNKNOWN");
        }
    }
    /**
     * Per-file artifact description. For schema 3, exactContract keeps the canonical JSON of the
     * whole artifact object, including members this record does not model.
     */
    public record ArtifactMetadata(
            ArtifactType type, boolean enabled, RuntimeSide side, String sideEvidence,
            String identityState, List<ComponentIdentity> components,
            String dependencyState, List<Dependency> dependencies,
            Compatibility compatibility, String configurationBinding,
            String metadataStatus, List<String> metadataSources, String exactContract) {
        public ArtifactMetadata {
            components = List.copyOf(components);
            dependencies = List.copyOf(dependencies);
            // A null compatibility is replaced by the empty UNKNOWN one, so compatibility() never
            // returns null.
            compatibility = compatibility == null ? Compatibility.unknown() : compatibility;
            metadataSources = List.copyOf(metadataSources);
        }

        /**
         * Used for older manifests without artifact data. Its UNKNOWN type is never accepted by
         * validateCurrent.
         */
        static ArtifactMetadata unknown() {
            return new ArtifactMetadata(
                    ArtifactType.UNKNOWN, true, RuntimeSide.UNKNOWN, "UNKNOWN", "UNKNOWN",
                    List.of(), "UNKNOWN", List.of(), Compatibility.unknown(),
                    "UNKNOWN", "UNKNOWN", List.of(), null);
        }
    }
    /**
     * One managed file: where it lives, its expected size and digest, the absolute download URI,
     * and how the launcher treats local changes through policy.
     */
    public record ManagedFile(Scope scope, String path, long size, String sha256, URI url,
                              boolean required, FilePolicy policy, ArtifactMetadata artifact) {
        public ManagedFile(Scope scope, String path, long size, String sha256, URI url,
                           boolean required, FilePolicy policy) {
            this(scope, path, size, sha256, url, required, policy, ArtifactMetadata.unknown());
        }

        /**
         * Legacy-style constructor that maps mutable true to INSTALL_IF_MISSING and false to
         * MANAGED, the same mapping parse uses for older manifests without a policy.
         */
        public ManagedFile(Scope scope, String path, long size, String sha256, URI url,
                           boolean required, boolean mutable) {
            this(scope, path, size, sha256, url, required,
                    mutable ? FilePolicy.INSTALL_IF_MISSING : FilePolicy.MANAGED,
                    ArtifactMetadata.unknown());
        }

        /**
         * True for every policy except MANAGED, including USER_PERSISTENT and MIGRATABLE.
         */
        public boolean mutable() {
            return policy != FilePolicy.MANAGED;
        }
    }
}
