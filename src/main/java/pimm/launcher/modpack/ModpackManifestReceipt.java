/*
 * Checks a managed-root receipt against an already parsed signed manifest. The entry point is
 * verify, which works in four stages. First it checks the byte size and SHA-256 against the
 * manifest's receipt reference, before any parsing. It then checks the schema shape of the whole
 * JSON tree. Next it compares the release, aggregate and provenance sections with the manifest.
 * Finally it recomputes the counters and compares each file entry. The small private readers at
 * the end (object, array, text, number, integer, bool and their optional forms) turn missing or
 * mistyped JSON values into IOException, so every failure reaches the caller as one checked
 * exception type.
 */
package pimm.launcher.modpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Verifies the separate managed-root receipt for the whole {@code v3} manifest.
 *
 * <p>The receipt is bound to the signed manifest by its SHA-256 and size, and verification fails
 * when it is missing, substituted or truncated.</p>
 */
public final class ModpackManifestReceipt {
    /** Upper bound on the receipt size in bytes. */
    public static final long MAXIMUM_BYTES = 4L * 1024 * 1024;

    /**
     * Only static methods are exposed, so instances are never created.
     */
    private ModpackManifestReceipt() {
    }

    /**
     * Succeeds only when every stage passes and otherwise throws IOException. The size and digest
     * are bound to the manifest before the bytes are parsed, so JSON that the manifest does not
     * name is never inspected. The manifest itself must require a receipt, or the call fails
     * straight away.
     */
    public static Verification verify(byte[] bytes, PimmManifest manifest) throws IOException {
        if (!manifest.requiresManagedRootReceipt()) {
            throw new IOException("Manifest не требует managed-root receipt");
        }
        // An empty array or anything above MAXIMUM_BYTES is rejected before hashing; for example
        // 4194305 bytes fails, while 4194304 bytes passes this check.
        if (bytes.length <= 0 || bytes.length > MAXIMUM_BYTES) {
            throw new IOException("Managed-root receipt имеет недопустимый размер");
        }
        final String digest;
        try {
            // HexFormat.of() emits lowercase hex, so the comparison below is case-sensitive and
            // the manifest's sha256 must be lowercase to match.
            digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException error) {
            throw new IOException("SHA-256 недоступен", error);
        }
        PimmManifest.ReceiptReference expected = manifest.managedRoot().receipt();
        // Size and digest must both match; a truncated or substituted receipt changes at least one
        // of them.
        if (bytes.length != expected.size() || !digest.equals(expected.sha256())) {
            throw new IOException("Managed-root receipt не совпадает с подписанным manifest");
        }

        // IOExceptions keep their own message, while any RuntimeException, such as a Gson cast on
        // an unexpected element type, is wrapped as a corrupted-receipt IOException.
        try {
            JsonObject root = SchemaV3Json.parseObject(SchemaV3Json.decodeUtf8(bytes, "Managed-root receipt"),
                    "Managed-root receipt");
            // The exact-shape pass runs first, so the cross-checks below can read fields that are
            // already known to exist with the right JSON types.
            validateReceiptShape(root);
            if (integer(root, "schemaVersion") != 1
                    || !"PIMM_MODPACK_MANAGED_ROOT_RECEIPT".equals(text(root, "kind"))
                    || !"VERIFIED".equals(text(root, "status"))) {
                throw new IOException("Некорректная идентичность managed-root receipt");
            }
            // The timestamp only has to be a valid producer timestamp; it is not compared with
            // anything in the manifest.
            PimmManifest.requireProducerTimestamp(text(root, "generatedAt"), "Receipt generatedAt");
            JsonObject release = object(root, "releaseBinding");
            PimmManifest.ReleaseBinding expectedRelease = manifest.releaseBinding();
            // Each release field is compared by exact string equality with the signed manifest's
            // release binding, so a receipt from another channel, version or game version fails
            // here.
            if (!expectedRelease.channel().equals(text(release, "channel"))
                    || !expectedRelease.version().equals(text(release, "version"))
                    || !expectedRelease.minecraft().equals(text(release, "minecraft"))
                    || !expectedRelease.managedRoot().equals(text(release, "managedRoot"))) {
                throw new IOException("Receipt привязан к другому release");
            }
            JsonObject aggregate = object(root, "managedRoot");
            // fileCount goes through integer, which rejects values outside int range, while
            // totalBytes is compared as a long.
            if (!manifest.managedRoot().algorithm().equals(text(aggregate, "algorithm"))
                    || !manifest.managedRoot().canonicalization().equals(text(aggregate, "canonicalization"))
                    || integer(aggregate, "fileCount") != manifest.managedRoot().fileCount()
                    || number(aggregate, "totalBytes") != manifest.managedRoot().totalBytes()
                    || !manifest.managedRoot().treeSha256().equals(text(aggregate, "treeSha256"))) {
                throw new IOException("Receipt содержит другой агрегат managed root");
            }
            JsonObject receiptProvenance = object(root, "provenance");
            // Both source-set hashes must match first; after that, the whole receipt provenance in
            // canonical form must equal the manifest's stored exact contract.
            if (!manifest.provenance().sourceSetSha256().equals(text(receiptProvenance, "sourceSetSha256"))
                    || !manifest.provenance().logicalSourceSetSha256()
                    .equals(text(receiptProvenance, "logicalSourceSetSha256"))) {
                throw new IOException("Receipt содержит другую source provenance");
            }
            // A manifest without an exact provenance contract always fails here, rather than
            // skipping the comparison.
            if (manifest.provenance().exactContract() == null
                    || !manifest.provenance().exactContract().equals(SchemaV3Json.canonical(receiptProvenance))) {
                throw new IOException("Receipt provenance не совпадает с точным manifest contract");
            }
            // Sources and gates are checked before the composition step, so verifyComposition can
            // rely on gate ids being unique.
            verifySources(receiptProvenance, manifest.provenance().sources());
            verifyGates(receiptProvenance, manifest.provenance().gates());
            // The summary is compared partly with manifest files and partly with composition
            // counters; verifyComposition then ties those counters to the receipt's own file
            // entries.
            verifyMetadataSummary(object(root, "metadataSummary"), object(root, "composition"), manifest.files());
            verifyComposition(object(root, "composition"), receiptProvenance, array(root, "files"), manifest);
            // File entries are compared with the manifest last; verifyComposition already read
            // them, but any disagreement with the manifest still makes verify fail here.
            verifyFiles(array(root, "files"), manifest.files());
            // The result holds the digest and size that were checked, and the manifest's file
            // count and tree hash.
            return new Verification(digest, bytes.length, manifest.files().size(), manifest.managedRoot().treeSha256());
        } catch (IOException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IOException("Повреждён managed-root receipt", error);
        }
    }

    /**
     * Applies exact-shape schema checks to the receipt, so an unknown field is rejected rather than
     * accepted as harmless metadata.
     */
    private static void validateReceiptShape(JsonObject root) throws IOException {
        // The root object must have exactly this field set, so an extra or missing top-level field
        // fails.
        SchemaV3Json.exactShape(root, "Managed-root receipt", "schemaVersion", "kind", "status", "generatedAt",
                "releaseBinding", "managedRoot", "provenance", "metadataSummary", "composition", "files");
        // Minimum and maximum are both 1, so only schema version 1 passes.
        SchemaV3Json.intValue(root, "schemaVersion", "Managed-root receipt", 1, 1);
        if (!"PIMM_MODPACK_MANAGED_ROOT_RECEIPT".equals(SchemaV3Json.text(root, "kind", "Managed-root receipt", 64))
                || !"VERIFIED".equals(SchemaV3Json.text(root, "status", "Managed-root receipt", 16))) {
            throw new IOException("Некорректная идентичность managed-root receipt");
        }
        SchemaV3Json.producerTimestamp(root, "generatedAt", "Managed-root receipt");
        JsonObject release = SchemaV3Json.object(root, "releaseBinding", "Managed-root receipt");
        // The release binding also has an exact field set, and each text field has its own length
        // limit, passed as the last argument.
        SchemaV3Json.exactShape(release, "Receipt releaseBinding", "channel", "version", "minecraft", "managedRoot");
        SchemaV3Json.text(release, "channel", "Receipt releaseBinding", 16);
        SchemaV3Json.text(release, "version", "Receipt releaseBinding", 128);
        SchemaV3Json.text(release, "minecraft", "Receipt releaseBinding", 32);
        SchemaV3Json.text(release, "managedRoot", "Receipt releaseBinding", 136);
        JsonObject aggregate = SchemaV3Json.object(root, "managedRoot", "Managed-root receipt");
        SchemaV3Json.exactShape(aggregate, "Receipt managedRoot", "algorithm", "canonicalization", "fileCount",
                "totalBytes", "treeSha256");
        SchemaV3Json.text(aggregate, "algorithm", "Receipt managedRoot", 16);
        SchemaV3Json.text(aggregate, "canonicalization", "Receipt managedRoot", 256);
        // fileCount must be 1 to 10000; totalBytes may be 0 up to 8 GiB, which is 8589934592
        // bytes.
        SchemaV3Json.intValue(aggregate, "fileCount", "Receipt managedRoot", 1, PimmManifest.MAXIMUM_FILES);
        SchemaV3Json.integer(aggregate, "totalBytes", "Receipt managedRoot", 0, PimmManifest.MAXIMUM_TOTAL_BYTES);
        SchemaV3Json.sha256(aggregate, "treeSha256", "Receipt managedRoot");
        // Provenance shape is delegated to the manifest's own validator, so receipt and manifest
        // provenance share one schema.
        PimmManifest.validateCurrentProvenance(SchemaV3Json.object(root, "provenance", "Managed-root receipt"));
        validateSummaryShape(SchemaV3Json.object(root, "metadataSummary", "Managed-root receipt"));
        validateCompositionShape(SchemaV3Json.object(root, "composition", "Managed-root receipt"));
        // The array may hold up to 10000 entries, and an empty array is rejected separately just
        // below.
        JsonArray files = SchemaV3Json.array(root, "files", "Managed-root receipt", PimmManifest.MAXIMUM_FILES);
        if (files.isEmpty()) {
            throw new IOException("Managed-root receipt не содержит files");
        }
        for (JsonElement element : files) {
            JsonObject file = SchemaV3Json.arrayObject(element, "Receipt file");
            SchemaV3Json.exactShape(file, "Receipt file", "scope", "path", "size", "sha256", "required", "policy",
                    "artifact");
            SchemaV3Json.exactEnum(file, "scope", "Receipt file", PimmManifest.Scope.class);
            // canonicalPath is called only for its check here; the value it returns is discarded.
            PimmManifest.canonicalPath(SchemaV3Json.text(file, "path", "Receipt file", 1024));
            // Each file may be up to 4 GiB, which is 4294967296 bytes.
            SchemaV3Json.integer(file, "size", "Receipt file", 0, PimmManifest.MAXIMUM_FILE_BYTES);
            SchemaV3Json.sha256(file, "sha256", "Receipt file");
            SchemaV3Json.bool(file, "required", "Receipt file");
            SchemaV3Json.exactEnum(file, "policy", "Receipt file", PimmManifest.FilePolicy.class);
            // Artifact shape is delegated to the manifest validator, so receipt artifacts follow
            // the same schema as manifest artifacts.
            PimmManifest.validateCurrentArtifactShape(SchemaV3Json.object(file, "artifact", "Receipt file"));
        }
    }

    /**
     * All eleven summary counters must be present and in the range 0 to 2560000, which is 10000
     * multiplied by 256.
     */
    private static void validateSummaryShape(JsonObject summary) throws IOException {
        SchemaV3Json.exactShape(summary, "Receipt metadataSummary", "artifacts", "declaredComponents",
                "placeholderComponentDeclarations", "declaredDependencies", "declaredConflicts",
                "unknownSide", "unknownIdentity", "unknownDependencies", "unknownConflicts",
                "unresolvedDependencies", "unresolvedConflicts");
        for (String field : List.of("artifacts", "declaredComponents", "placeholderComponentDeclarations",
                "declaredDependencies", "declaredConflicts", "unknownSide", "unknownIdentity",
                "unknownDependencies", "unknownConflicts", "unresolvedDependencies", "unresolvedConflicts")) {
            // The upper bound is the same for every counter, whatever the counter measures.
            SchemaV3Json.intValue(summary, field, "Receipt metadataSummary", 0, PimmManifest.MAXIMUM_COUNTER);
        }
    }

    private static void validateCompositionShape(JsonObject composition) throws IOException {
        // Exact producer contract: only a PASS composition of schema version 1 is accepted.
        SchemaV3Json.exactShape(composition, "Receipt composition", "schemaVersion", "kind", "result", "minecraft",
                "fileCount", "enabledComponentCount", "declaredDependencyCount", "declaredConflictCount",
                "unknownDependencyArtifactCount", "unknownConflictArtifactCount",
                "unresolvedDependencyDeclarationCount", "unresolvedConflictDeclarationCount",
                "placeholderComponentDeclarationCount", "errors", "warnings", "evidenceSha256");
        // As at the root, a minimum and maximum of 1 accept only version 1.
        SchemaV3Json.intValue(composition, "schemaVersion", "Receipt composition", 1, 1);
        if (!"PIMM_MODPACK_COMPOSITION_VALIDATION".equals(SchemaV3Json.text(composition, "kind", "Receipt composition", 64))
                || !"PASS".equals(SchemaV3Json.text(composition, "result", "Receipt composition", 16))) {
            throw new IOException("Receipt composition не является PASS producer contract");
        }
        SchemaV3Json.text(composition, "minecraft", "Receipt composition", 32);
        for (String field : List.of("fileCount", "enabledComponentCount", "declaredDependencyCount",
                "declaredConflictCount", "unknownDependencyArtifactCount", "unknownConflictArtifactCount",
                "unresolvedDependencyDeclarationCount", "unresolvedConflictDeclarationCount",
                "placeholderComponentDeclarationCount")) {
            // The composition counters share the 0 to 2560000 range used for the summary.
            SchemaV3Json.intValue(composition, field, "Receipt composition", 0, PimmManifest.MAXIMUM_COUNTER);
        }
        // A maximum size of 0 is passed, and emptiness is also checked explicitly; any error entry
        // rejects a PASS composition.
        JsonArray errors = SchemaV3Json.array(composition, "errors", "Receipt composition", 0);
        if (!errors.isEmpty()) {
            throw new IOException("PASS receipt composition содержит errors");
        }
        // Up to 10000 warnings are allowed, and each one is validated by its type.
        JsonArray warnings = SchemaV3Json.array(composition, "warnings", "Receipt composition", 10_000);
        for (JsonElement element : warnings) {
            validateWarning(SchemaV3Json.arrayObject(element, "Receipt composition warning"));
        }
        SchemaV3Json.sha256(composition, "evidenceSha256", "Receipt composition");
    }

    /**
     * The allowed field set depends on the warning type, so type is read first and the exact shape
     * is applied inside each branch.
     */
    private static void validateWarning(JsonObject warning) throws IOException {
        String type = SchemaV3Json.text(warning, "type", "Receipt composition warning", 128);
        switch (type) {
            case "PLACEHOLDER_COMPONENT_DECLARATION" -> {
                SchemaV3Json.exactShape(warning, "Receipt composition warning", "type", "path", "declaredId", "reason");
                PimmManifest.canonicalPath(SchemaV3Json.text(warning, "path", "Receipt composition warning", 1024));
                SchemaV3Json.text(warning, "declaredId", "Receipt composition warning", 128);
                // For placeholder warnings the reason must be exactly PLACEHOLDER_DECLARATION.
                if (!"PLACEHOLDER_DECLARATION".equals(SchemaV3Json.text(warning, "reason", "Receipt composition warning", 128))) {
                    throw new IOException("Некорректный placeholder warning reason");
                }
            }
            case "UNRESOLVED_OPTIONAL_DEPENDENCY_DECLARATION" -> {
                SchemaV3Json.exactShape(warning, "Receipt composition warning", "type", "path", "idState", "declaration");
                PimmManifest.canonicalPath(SchemaV3Json.text(warning, "path", "Receipt composition warning", 1024));
                // Only the two listed tokens are accepted for idState; any other value throws.
                String idState = SchemaV3Json.upperToken(warning, "idState", "Receipt composition warning");
                if (!"CANONICAL".equals(idState) && !"DISPLAY_NAME_ONLY".equals(idState)) {
                    throw new IOException("Некорректный optional dependency warning idState");
                }
                SchemaV3Json.text(warning, "declaration", "Receipt composition warning", 512);
            }
            case "OPTIONAL_DEPENDENCY_ABSENT" -> {
                SchemaV3Json.exactShape(warning, "Receipt composition warning", "type", "path", "dependency", "constraint");
                PimmManifest.canonicalPath(SchemaV3Json.text(warning, "path", "Receipt composition warning", 1024));
                SchemaV3Json.text(warning, "dependency", "Receipt composition warning", 128);
                SchemaV3Json.text(warning, "constraint", "Receipt composition warning", 256);
            }
            // Both types share a shape made of only type and path.
            case "DEPENDENCIES_NOT_DECLARED", "CONFLICTS_NOT_DECLARED" -> {
                SchemaV3Json.exactShape(warning, "Receipt composition warning", "type", "path");
                PimmManifest.canonicalPath(SchemaV3Json.text(warning, "path", "Receipt composition warning", 1024));
            }
            // An unrecognised type rejects the whole receipt instead of being ignored.
            default -> throw new IOException("Неизвестный producer warning type: " + type);
        }
    }

    /**
     * Compares receipt file entries with manifest files by path, ignoring order. Matching the
     * counts first, and then finding every manifest path, ensures that no extra or missing receipt
     * entry goes unnoticed.
     */
    private static void verifyFiles(JsonArray values, List<PimmManifest.ManagedFile> files) throws IOException {
        if (values.size() != files.size()) {
            throw new IOException("Receipt содержит неполный список файлов");
        }
        Map<String, JsonObject> seen = new HashMap<>();
        for (JsonElement value : values) {
            // A non-object element throws a RuntimeException here, which verify turns into an
            // IOException.
            JsonObject file = value.getAsJsonObject();
            String path = PimmManifest.canonicalPath(text(file, "path"));
            // Keys are lowercased with Locale.ROOT, so paths differing only in case count as
            // duplicates; for example, mods/A.jar and mods/a.jar collide.
            if (seen.put(path.toLowerCase(Locale.ROOT), file) != null) {
                throw new IOException("Receipt содержит повторяющийся путь: " + path);
            }
        }
        for (PimmManifest.ManagedFile expected : files) {
            // The lookup is also lowercased, so a receipt path that differs from the manifest only
            // in letter case still matches.
            JsonObject actual = seen.get(expected.path().toLowerCase(Locale.ROOT));
            // Scope and policy are compared by enum constant name, and size, sha256 and required
            // must be equal as well.
            if (actual == null || !expected.scope().name().equals(text(actual, "scope"))
                    || expected.size() != number(actual, "size")
                    || !expected.sha256().equals(text(actual, "sha256"))
                    || expected.required() != bool(actual, "required")
                    || !expected.policy().name().equals(text(actual, "policy"))) {
                throw new IOException("Receipt file identity mismatch: " + expected.path());
            }
            JsonObject artifact = object(actual, "artifact");
            // The artifact's canonical JSON must equal the manifest's stored exact contract; a
            // missing contract always fails.
            if (expected.artifact().exactContract() == null
                    || !expected.artifact().exactContract().equals(SchemaV3Json.canonical(artifact))) {
                throw new IOException("Receipt artifact exact-contract mismatch: " + expected.path());
            }
            if (!expected.artifact().type().name().equals(text(artifact, "type"))
                    || expected.artifact().enabled() != bool(artifact, "enabled")
                    || !expected.artifact().side().name().equals(text(artifact, "side"))
                    || !expected.artifact().sideEvidence().equals(text(artifact, "sideEvidence"))
                    || !expected.artifact().identityState().equals(text(artifact, "identityState"))
                    || !expected.artifact().dependencyState().equals(text(artifact, "dependencyState"))
                    || !expected.artifact().configurationBinding().equals(text(artifact, "configurationBinding"))
                    || !expected.artifact().metadataStatus().equals(text(artifact, "metadataStatus"))) {
                throw new IOException("Receipt artifact metadata mismatch: " + expected.path());
            }
            // Components, dependencies and metadata sources are compared element by element, so
            // order matters for these lists.
            verifyComponents(array(artifact, "components"), expected.artifact().components(), expected.path());
            verifyDependencies(array(artifact, "dependencies"), expected.artifact().dependencies(), expected.path());
            verifyCompatibility(object(artifact, "compatibility"), expected.artifact().compatibility(), expected.path());
            verifyStrings(array(artifact, "metadataSources"), expected.artifact().metadataSources(),
                    "Receipt metadata source mismatch: " + expected.path());
        }
    }

    /**
     * State is compared first; then the three version lists must each match in exact order.
     */
    private static void verifyCompatibility(JsonObject actual, PimmManifest.Compatibility expected, String path) throws IOException {
        if (!expected.state().equals(text(actual, "state"))) {
            throw new IOException("Receipt compatibility state mismatch: " + path);
        }
        verifyStrings(array(actual, "minecraft"), expected.minecraft(),
                "Receipt Minecraft compatibility mismatch: " + path);
        verifyStrings(array(actual, "forge"), expected.forge(),
                "Receipt Forge compatibility mismatch: " + path);
        verifyStrings(array(actual, "java"), expected.java(),
                "Receipt Java compatibility mismatch: " + path);
    }

    /**
     * Compares the lists by position. For example, ["1.20.1","1.20"] does not match
     * ["1.20","1.20.1"]. A number or null element fails even if its text would be equal.
     */
    private static void verifyStrings(JsonArray actual, List<String> expected, String error) throws IOException {
        if (actual.size() != expected.size()) {
            throw new IOException(error);
        }
        for (int index = 0; index < expected.size(); index++) {
            JsonElement value = actual.get(index);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                    || !expected.get(index).equals(value.getAsString())) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Components match by position, and each of the five identity fields must be equal.
     */
    private static void verifyComponents(JsonArray actual, List<PimmManifest.ComponentIdentity> expected, String path) throws IOException {
        if (actual.size() != expected.size()) {
            throw new IOException("Receipt component list mismatch: " + path);
        }
        for (int index = 0; index < expected.size(); index++) {
            // getAsJsonObject throws on a non-object element, which verify wraps as a corrupted
            // receipt.
            JsonObject value = actual.get(index).getAsJsonObject();
            PimmManifest.ComponentIdentity expectedValue = expected.get(index);
            if (!expectedValue.id().equals(text(value, "id"))
                    || !expectedValue.idType().equals(text(value, "idType"))
                    || !expectedValue.name().equals(text(value, "name"))
                    || !expectedValue.version().equals(text(value, "version"))
                    || !expectedValue.source().equals(text(value, "source"))) {
                throw new IOException("Receipt component identity mismatch: " + path);
            }
        }
    }

    /**
     * Dependencies match by position on id, constraint, required, relation, source and raw; other
     * fields of an entry are not compared here.
     */
    private static void verifyDependencies(JsonArray actual, List<PimmManifest.Dependency> expected, String path) throws IOException {
        if (actual.size() != expected.size()) {
            throw new IOException("Receipt dependency list mismatch: " + path);
        }
        for (int index = 0; index < expected.size(); index++) {
            JsonObject value = actual.get(index).getAsJsonObject();
            PimmManifest.Dependency expectedValue = expected.get(index);
            if (!expectedValue.id().equals(text(value, "id"))
                    || !expectedValue.constraint().equals(text(value, "constraint"))
                    || expectedValue.required() != bool(value, "required")
                    || !expectedValue.relation().equals(text(value, "relation"))
                    || !expectedValue.source().equals(text(value, "source"))
                    || !expectedValue.raw().equals(text(value, "raw"))) {
                throw new IOException("Receipt dependency mismatch: " + path);
            }
        }
    }

    /**
     * Gates are matched by id, ignoring order, after the counts are found equal; a duplicate id in
     * the receipt fails before any comparison is made.
     */
    private static void verifyGates(JsonObject provenance, List<PimmManifest.Gate> expected) throws IOException {
        JsonArray actual = array(provenance, "gates");
        if (actual.size() != expected.size()) {
            throw new IOException("Receipt release gates mismatch");
        }
        Map<String, JsonObject> seen = new HashMap<>();
        for (JsonElement value : actual) {
            JsonObject gate = value.getAsJsonObject();
            if (seen.put(text(gate, "id"), gate) != null) {
                throw new IOException("Duplicate receipt gate");
            }
        }
        for (PimmManifest.Gate expectedGate : expected) {
            JsonObject actualGate = seen.get(expectedGate.id());
            if (actualGate == null || !expectedGate.result().equals(text(actualGate, "result"))
                    || !expectedGate.evidenceSha256().equals(text(actualGate, "evidenceSha256"))
                    || !Objects.equals(expectedGate.unknownSideCount(), optionalInteger(actualGate, "unknownSideCount"))
                    || !Objects.equals(expectedGate.unknownIdentityCount(), optionalInteger(actualGate, "unknownIdentityCount"))) {
                throw new IOException("Receipt release gate mismatch: " + expectedGate.id());
            }
        }
    }

    /**
     * Checks the receipt's metadata summary. Artifacts, declared components, declared
     * dependencies, unknown side and unknown identity are derived from the manifest files; the
     * remaining counters must equal the matching composition counters.
     */
    private static void verifyMetadataSummary(JsonObject summary, JsonObject composition,
                                              List<PimmManifest.ManagedFile> files) throws IOException {
        // These are totals over all files. For example, three files with 2, 0 and 1 components
        // give declaredComponents 3.
        long components = files.stream().mapToLong(f -> f.artifact().components().size()).sum();
        long dependencies = files.stream().mapToLong(f -> f.artifact().dependencies().size()).sum();
        // unknownSide and unknownIdentity count files, not declarations, and include disabled
        // artifacts.
        long unknownSide = files.stream().filter(f -> f.artifact().side() == PimmManifest.RuntimeSide.UNKNOWN).count();
        long unknownIdentity = files.stream().filter(f -> "UNKNOWN".equals(f.artifact().identityState())).count();
        if (number(summary, "artifacts") != files.size()
                || number(summary, "declaredComponents") != components
                || number(summary, "declaredDependencies") != dependencies
                || number(summary, "placeholderComponentDeclarations") != number(composition, "placeholderComponentDeclarationCount")
                || number(summary, "declaredConflicts") != number(composition, "declaredConflictCount")
                || number(summary, "unknownSide") != unknownSide
                || number(summary, "unknownIdentity") != unknownIdentity
                || number(summary, "unknownDependencies") != number(composition, "unknownDependencyArtifactCount")
                || number(summary, "unknownConflicts") != number(composition, "unknownConflictArtifactCount")
                || number(summary, "unresolvedDependencies") != number(composition, "unresolvedDependencyDeclarationCount")
                || number(summary, "unresolvedConflicts") != number(composition, "unresolvedConflictDeclarationCount")) {
            throw new IOException("Receipt metadata summary mismatch");
        }
    }

    /**
     * Recomputes the composition counters from the receipt's file entries and checks them against the
     * composition section and the {@code modpack-composition} release gate.
     */
    private static void verifyComposition(JsonObject composition, JsonObject provenance,
                                          JsonArray files, PimmManifest manifest) throws IOException {
        // All counters start at zero and are accumulated from the receipt's own file entries, not
        // from the manifest.
        long enabledComponents = 0;
        long declaredDependencies = 0;
        long declaredConflicts = 0;
        long unknownDependencies = 0;
        long unknownConflicts = 0;
        long unresolvedDependencies = 0;
        long unresolvedConflicts = 0;
        long placeholders = 0;
        for (JsonElement fileValue : files) {
            JsonObject artifact = fileValue.getAsJsonObject().getAsJsonObject("artifact");
            boolean enabled = bool(artifact, "enabled");
            // enabledComponentCount only counts components of enabled artifacts. For example, an
            // enabled artifact with 2 components and a disabled one with 3 give 2.
            if (enabled) {
                enabledComponents += array(artifact, "components").size();
            }
            // Declared dependency, conflict and placeholder counts include disabled artifacts.
            declaredDependencies += array(artifact, "dependencies").size();
            declaredConflicts += array(artifact, "conflicts").size();
            placeholders += array(artifact, "unresolvedComponents").size();
            // The unknown-dependency and unknown-conflict counters count enabled artifacts whose
            // state is UNKNOWN, one per artifact, however many relations it has.
            if (enabled && "UNKNOWN".equals(text(artifact, "dependencyState"))) {
                unknownDependencies++;
            }
            if (enabled && "UNKNOWN".equals(text(artifact, "conflictState"))) {
                unknownConflicts++;
            }
            for (JsonElement relation : array(artifact, "dependencies")) {
                JsonObject value = relation.getAsJsonObject();
                // A relation counts as unresolved when its id is UNKNOWN in any letter case, or
                // when its idState is DISPLAY_NAME_ONLY. Because of the short-circuit, idState is
                // only read when the id is not UNKNOWN, and then it must be a non-blank string.
                if ("UNKNOWN".equalsIgnoreCase(text(value, "id"))
                        || "DISPLAY_NAME_ONLY".equals(text(value, "idState"))) {
                    unresolvedDependencies++;
                }
            }
            for (JsonElement relation : array(artifact, "conflicts")) {
                JsonObject value = relation.getAsJsonObject();
                if ("UNKNOWN".equalsIgnoreCase(text(value, "id"))
                        || "DISPLAY_NAME_ONLY".equals(text(value, "idState"))) {
                    unresolvedConflicts++;
                }
            }
        }
        // The game version and file count come from the manifest; every other counter must equal
        // the value recomputed above.
        if (!manifest.minecraft().equals(text(composition, "minecraft"))
                || number(composition, "fileCount") != manifest.files().size()
                || number(composition, "enabledComponentCount") != enabledComponents
                || number(composition, "declaredDependencyCount") != declaredDependencies
                || number(composition, "declaredConflictCount") != declaredConflicts
                || number(composition, "unknownDependencyArtifactCount") != unknownDependencies
                || number(composition, "unknownConflictArtifactCount") != unknownConflicts
                || number(composition, "unresolvedDependencyDeclarationCount") != unresolvedDependencies
                || number(composition, "unresolvedConflictDeclarationCount") != unresolvedConflicts
                || number(composition, "placeholderComponentDeclarationCount") != placeholders) {
            throw new IOException("Receipt composition counters mismatch");
        }
        JsonObject gate = null;
        // Gate ids are already known to be unique from verifyGates, so at most one
        // modpack-composition gate can be found.
        for (JsonElement value : array(provenance, "gates")) {
            JsonObject candidate = value.getAsJsonObject();
            if ("modpack-composition".equals(text(candidate, "id"))) {
                gate = candidate;
            }
        }
        // A receipt without the modpack-composition gate fails. The gate's evidence hash and four
        // counters must equal the composition's values, and warningCount must equal the number of
        // warnings.
        if (gate == null
                || !text(composition, "evidenceSha256").equals(text(gate, "evidenceSha256"))
                || number(composition, "declaredDependencyCount") != number(gate, "declaredDependencyCount")
                || number(composition, "declaredConflictCount") != number(gate, "declaredConflictCount")
                || number(composition, "unresolvedDependencyDeclarationCount") != number(gate, "unresolvedDependencyDeclarationCount")
                || number(composition, "unresolvedConflictDeclarationCount") != number(gate, "unresolvedConflictDeclarationCount")
                || array(composition, "warnings").size() != number(gate, "warningCount")) {
            throw new IOException("Receipt composition не совпадает с release gate");
        }
    }

    /**
     * Evidence sources are matched by id, ignoring order, with duplicate ids rejected.
     * contentTreeSha256 is optional and must be absent on both sides or equal.
     */
    private static void verifySources(JsonObject receiptProvenance, List<PimmManifest.EvidenceSource> expected) throws IOException {
        JsonArray actual = array(receiptProvenance, "sources");
        if (actual.size() != expected.size()) {
            throw new IOException("Receipt source evidence mismatch");
        }
        Map<String, JsonObject> seen = new HashMap<>();
        for (JsonElement value : actual) {
            JsonObject source = value.getAsJsonObject();
            if (seen.put(text(source, "id"), source) != null) {
                throw new IOException("Duplicate receipt source evidence");
            }
        }
        for (PimmManifest.EvidenceSource expectedSource : expected) {
            JsonObject actualSource = seen.get(expectedSource.id());
            if (actualSource == null
                    || !expectedSource.type().equals(text(actualSource, "type"))
                    || expectedSource.size() != number(actualSource, "size")
                    || !expectedSource.sha256().equals(text(actualSource, "sha256"))
                    || !Objects.equals(expectedSource.contentTreeSha256(), optionalText(actualSource, "contentTreeSha256"))) {
                throw new IOException("Receipt source evidence mismatch: " + expectedSource.id());
            }
        }
    }

    /**
     * The field must be present and be a JSON object; otherwise the message names the missing
     * field.
     */
    private static JsonObject object(JsonObject source, String name) throws IOException {
        if (source.has(name) && source.get(name).isJsonObject()) {
            return source.getAsJsonObject(name);
        }
        throw new IOException("Receipt missing " + name);
    }

    /**
     * The field must be present and be a JSON array.
     */
    private static JsonArray array(JsonObject source, String name) throws IOException {
        if (source.has(name) && source.get(name).isJsonArray()) {
            return source.getAsJsonArray(name);
        }
        throw new IOException("Receipt missing " + name);
    }

    /**
     * Accepts only a JSON string that is not blank and has at most 2048 characters; a number,
     * boolean, object or null counts as missing.
     */
    private static String text(JsonObject source, String name) throws IOException {
        if (source.has(name) && !source.get(name).isJsonNull()
                && source.get(name).isJsonPrimitive() && source.get(name).getAsJsonPrimitive().isString()) {
            String value = source.get(name).getAsString();
            if (value.isBlank() || value.length() > 2048) {
                throw new IOException("Receipt invalid " + name);
            }
            return value;
        }
        throw new IOException("Receipt missing " + name);
    }

    /**
     * An absent field or JSON null gives null, but a present empty or whitespace string still
     * throws through text.
     */
    private static String optionalText(JsonObject source, String name) throws IOException {
        if (!source.has(name) || source.get(name).isJsonNull()) {
            return null;
        }
        return text(source, name);
    }

    /**
     * Only JSON numbers are accepted, so a quoted "5" fails. Any RuntimeException from the long
     * conversion is wrapped as an IOException.
     */
    private static long number(JsonObject source, String name) throws IOException {
        try {
            if (!source.has(name) || !source.get(name).isJsonPrimitive()
                    || !source.get(name).getAsJsonPrimitive().isNumber()) {
                throw new IOException("Receipt invalid " + name);
            }
            return source.get(name).getAsLong();
        } catch (RuntimeException error) {
            throw new IOException("Receipt invalid " + name, error);
        }
    }

    /**
     * Narrows to int after a range check. For example, 3000000000 is above Integer.MAX_VALUE and
     * is rejected rather than wrapped.
     */
    private static int integer(JsonObject source, String name) throws IOException {
        long value = number(source, name);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException("Receipt invalid " + name);
        }
        return (int) value;
    }

    /**
     * An absent field or JSON null gives null; any other value must pass integer.
     */
    private static Integer optionalInteger(JsonObject source, String name) throws IOException {
        return !source.has(name) || source.get(name).isJsonNull() ? null : integer(source, name);
    }

    /**
     * Only JSON true or false are accepted; a string "true" or a number is rejected.
     */
    private static boolean bool(JsonObject source, String name) throws IOException {
        try {
            if (!source.has(name) || !source.get(name).isJsonPrimitive()
                    || !source.get(name).getAsJsonPrimitive().isBoolean()) {
                throw new IOException("Receipt invalid " + name);
            }
            return source.get(name).getAsBoolean();
        } catch (RuntimeException error) {
            throw new IOException("Receipt invalid " + name, error);
        }
    }

    /** Result of a successful receipt verification. */
    public record Verification(String sha256, long size, int fileCount, String treeSha256) {}
}
