/*
 * Brings an instance's files in line with a parsed manifest. Each listed file is resolved under
 * one of three roots, checked by size and SHA-256, and downloaded when needed. Files recorded in
 * the previous run but absent now are deleted if their policy allows it. Every file is then
 * rechecked, the new state list is written, and a JSON receipt records counts, per-file statuses
 * and hashes. Offline launch later rereads that receipt and compares it field by field with a
 * fresh recheck, while the state file also drives the mods comparison.
 */
package pimm.launcher.modpack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pimm.launcher.PimmVersion;
import pimm.launcher.network.DownloadManager;
import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;

/**
 * Файловый механизм PIMM manifest.
 * Проверяет/скачивает управляемые файлы, удаляет только разрешённые к удалению устаревшие файлы,
 * не трогает пользовательские пути и проверяет итоговое состояние по SHA-256.
 */
public final class FileRepairService {
    private final Path instance;
    private final Path gameRoot;
    private final Path launcherHome;
    /**
     * Holds one "SCOPE|POLICY|path" line per file of the last applied manifest; the verification
     * receipt is written beside it in the same directory.
     */
    private final Path stateFile;
    private final DownloadManager downloads;
    /**
     * Copied with Map.copyOf, so later changes to the caller's map do not reach downloads; null
     * keys or values are rejected at construction.
     */
    private final Map<String, String> downloadHeaders;

    public FileRepairService(Path instance, Path gameRoot, Path launcherHome, PimmLog log) {
        // Downloads carry no extra headers.
        this(instance, gameRoot, launcherHome, log, Map.of());
    }

    /** Загрузка с дополнительными заголовками. */
    public FileRepairService(Path instance, Path gameRoot, Path launcherHome, PimmLog log, Map<String, String> downloadHeaders) {
        // Roots are made absolute and normalized so the startsWith containment check in resolve
        // compares paths in the same form.
        this.instance = instance.toAbsolutePath().normalize();
        this.gameRoot = gameRoot.toAbsolutePath().normalize();
        this.launcherHome = launcherHome.toAbsolutePath().normalize();
        this.stateFile = this.instance.resolve(".pimm-native-update").resolve("modpack-manifest.files");
        this.downloads = new DownloadManager(log);
        this.downloadHeaders = Map.copyOf(downloadHeaders);
    }

    public RepairResult repair(PimmManifest manifest, ProgressListener progress) throws IOException, InterruptedException {
        // Without evidence, any manifest of schema 3 or higher is refused by the overload below.
        return repair(manifest, progress, null);
    }

    public RepairResult repair(PimmManifest manifest, ProgressListener progress, ModpackManifestClient.SignedManifestEvidence signedEvidence) throws IOException, InterruptedException {
        // The refusal happens before any file is read, downloaded or deleted.
        if (manifest.schemaVersion() >= 3 && signedEvidence == null) {
            throw new ModpackIntegrityException("Schema-v3 repair требует проверенное доказательство подписи");
        }
        // Collects this manifest's state lines; it decides what counts as obsolete and later
        // becomes the new state file.
        Set<String> current = new HashSet<>();
        int downloaded = 0;
        List<PimmManifest.ManagedFile> files = manifest.files();
        for (int index = 0; index < files.size(); index++) {
            PimmManifest.ManagedFile file = files.get(index);
            Path target = resolve(file.scope(), file.path());
            PimmManifest.FilePolicy policy = effectivePolicy(file);
            current.add(stateLine(file, policy));
            progress.update("Проверка: " + file.path(), (double) index / Math.max(1, files.size()));
            boolean exists = Files.isRegularFile(target);
            // Only MANAGED files are hashed; for other policies, existence alone is enough.
            boolean valid = policy == PimmManifest.FilePolicy.MANAGED && exists
                    && Files.size(target) == file.size()
                    && DownloadManager.sha256(target).equalsIgnoreCase(file.sha256());
            // MANAGED files are reinstalled when missing or mismatched, others only when missing,
            // so an existing user-owned copy is never overwritten.
            boolean install = policy == PimmManifest.FilePolicy.MANAGED ? !valid : !exists;
            // Optional files are never fetched here; if absent they are counted later as optional
            // missing.
            if (install && file.required()) {
                // Copy of the loop index, because the lambda needs an effectively final value.
                int position = index;
                // The lambda maps per-file progress into the overall fraction, e.g. file index 1
                // of 4 at value 0.5 gives (1 + 0.5) / 4 = 0.375.
                downloads.download(new DownloadManager.Request(
                        file.url(), target, file.path(), PimmVersion.USER_AGENT, downloadHeaders,
                        "SHA-256", file.sha256(), file.size(), 4L * 1024L * 1024L * 1024L,
                        5, Duration.ofMinutes(15)
                ), (stage, value) -> progress.update(stage, (position + value) / Math.max(1, files.size())));
                downloaded++;
            }
        }
        // Removal compares the old state with the new one by scope and path only. It runs after
        // all downloads succeed, so a failing download leaves the old state file for the next run.
        int removed = removeObsolete(readState(), current);
        // Throws when a required file is still wrong; the state file and receipt are then left as
        // they were.
        LocalVerification verification = verifyPostcondition(manifest);
        Files.createDirectories(stateFile.getParent());
        // Sorted so the state file has a stable line order.
        Files.write(stateFile, current.stream().sorted().toList(), StandardCharsets.UTF_8);
        Path receipt = writeLocalVerificationReceipt(manifest, verification, downloaded, removed, signedEvidence);
        progress.update("Файловый manifest PIMM применён", 1.0);
        return new RepairResult(
                files.size(), downloaded, removed, verification.managedVerified(), verification.preservedUserOwned(),
                verification.optionalMissing(), verification.optionalMismatched(), verification.treeSha256(),
                receipt
        );
    }


    /** Активная проверка локально подготовленного schema-v3 пакета. Никаких скачиваний и записи файлов. */
    public OfflineVerification verifyForOfflineLaunch(PimmManifest manifest, ModpackManifestClient.SignedManifestEvidence signedEvidence) throws IOException {
        // Offline launch accepts only exactly schema 3, with signature evidence and a manifest
        // that requires a managed root receipt.
        if (manifest.schemaVersion() != 3 || signedEvidence == null || !manifest.requiresManagedRootReceipt()) {
            throw new ModpackIntegrityException("Офлайн-запуск требует аутентифицированный schema-v3 manifest");
        }
        Path receiptPath = stateFile.resolveSibling("modpack-verification.json");
        if (!Files.isRegularFile(receiptPath)) {
            throw new ModpackIntegrityException("Локальное доказательство проверки модпака отсутствует");
        }
        try {
            long receiptSize = Files.size(receiptPath);
            // The size must be greater than 0 and at most 4 MiB before the whole file is read into
            // memory.
            if (receiptSize <= 0 || receiptSize > MAXIMUM_LOCAL_RECEIPT_BYTES) {
                throw new IOException("Локальное доказательство имеет недопустимый размер");
            }
            JsonObject receipt = JsonParser.parseString(Files.readString(receiptPath, StandardCharsets.UTF_8)).getAsJsonObject();
            // These identity values must match the constants written by
            // writeLocalVerificationReceipt.
            if (requiredInt(receipt, "schemaVersion") != 1
                    || !"PIMM_LOCAL_MODPACK_VERIFICATION".equals(requiredText(receipt, "kind"))
                    || !"VERIFIED".equals(requiredText(receipt, "status"))) {
                throw new IOException("Некорректная идентичность локального доказательства");
            }
            // The timestamp only has to parse as an ISO instant; its value is never compared, and
            // a parse failure is wrapped by the catch below.
            Instant.parse(requiredText(receipt, "verifiedAt"));
            // Files are rehashed now, so the receipt alone does not pass; the current disk state
            // must reproduce its counts and per-file array.
            LocalVerification current = verifyPostcondition(manifest);
            // Fields that the writer adds only when present are required here, so a receipt
            // without channel, root receipt hash, source set hash or signature data always fails.
            if (requiredInt(receipt, "manifestSchemaVersion") != manifest.schemaVersion()
                    || !manifest.version().equals(requiredText(receipt, "version"))
                    || !manifest.minecraft().equals(requiredText(receipt, "minecraft"))
                    || !manifest.channel().equals(requiredText(receipt, "channel"))
                    || !current.treeSha256().equals(requiredText(receipt, "manifestTreeSha256"))
                    || !manifest.managedRoot().receipt().sha256().equals(requiredText(receipt, "managedRootReceiptSha256"))
                    || !manifest.provenance().logicalSourceSetSha256().equals(requiredText(receipt, "logicalSourceSetSha256"))
                    || !signedEvidence.manifestSha256().equals(requiredText(receipt, "signedManifestSha256"))
                    || !signedEvidence.signingKeySha256().equals(requiredText(receipt, "signingKeySha256"))
                    || requiredInt(receipt, "checked") != manifest.files().size()
                    || requiredInt(receipt, "managedVerified") != current.managedVerified()
                    || requiredInt(receipt, "preservedUserOwned") != current.preservedUserOwned()
                    || requiredInt(receipt, "optionalMissing") != current.optionalMissing()
                    || requiredInt(receipt, "optionalMismatched") != current.optionalMismatched()
                    || !requiredArray(receipt, "files").equals(current.files())) {
                throw new IOException("Локальное доказательство не совпадает с manifest или текущими файлами");
            }
            return new OfflineVerification(
                    manifest.files().size(), current.managedVerified(), current.preservedUserOwned(),
                    current.optionalMissing(), current.optionalMismatched(), receiptPath
            );
        } catch (ModpackIntegrityException invalid) {
            throw invalid;
        } catch (Exception invalid) {
            throw new ModpackIntegrityException("Офлайн-проверка модпака не пройдена", invalid);
        }
    }

    /** Сравнение mods/ экземпляра с manifest и с ранее записанным состоянием. */
    public Comparison compareMods(PimmManifest manifest) throws IOException {
        Set<String> previous = readState();
        Set<String> remotePaths = new HashSet<>();
        ArrayList<String> added = new ArrayList<>();
        ArrayList<String> changed = new ArrayList<>();
        ArrayList<String> removed = new ArrayList<>();
        int unchanged = 0;
        for (PimmManifest.ManagedFile file : manifest.files()) {
            // Only INSTANCE files whose path starts with mods/, ignoring case, take part; the key
            // format matches what statePath returns.
            if (file.scope() != PimmManifest.Scope.INSTANCE || !file.path().toLowerCase(Locale.ROOT).startsWith("mods/")) continue;
            remotePaths.add(file.scope() + "|" + file.path());
            Path target = resolve(file.scope(), file.path());
            boolean exists = Files.isRegularFile(target);
            boolean valid = exists && Files.size(target) == file.size()
                    && DownloadManager.sha256(target).equalsIgnoreCase(file.sha256());
            // A missing file counts as added, a file with the wrong size or hash as changed, and
            // an exact match as unchanged.
            if (!exists) added.add(file.path()); else if (!valid) changed.add(file.path()); else unchanged++;
        }
        // Removed means recorded in the last state but no longer listed; nothing is deleted here
        // and the stored policy is ignored.
        for (String line : previous) {
            String path = statePath(line);
            if (path.startsWith(PimmManifest.Scope.INSTANCE + "|mods/") && !remotePaths.contains(path)) {
                removed.add(path.substring(path.indexOf('|') + 1));
            }
        }
        Collections.sort(added, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(changed, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(removed, String.CASE_INSENSITIVE_ORDER);
        return new Comparison(List.copyOf(added), List.copyOf(changed), List.copyOf(removed), unchanged);
    }

    private static String statePath(String line) {
        // Drops the middle policy field, e.g. "INSTANCE|MANAGED|mods/a.jar" gives
        // "INSTANCE|mods/a.jar". The limit of 3 keeps any '|' inside the path, and malformed lines
        // map to "".
        String[] parts = line.split("\\|", 3);
        return parts.length == 3 ? parts[0] + "|" + parts[2] : "";
    }

    /**
     * Rechecks every file after repair. It throws on the first required failure, otherwise it
     * counts each outcome and builds the per-file evidence array. The tree hash comes from the
     * manifest, not from disk.
     */
    private LocalVerification verifyPostcondition(PimmManifest manifest) throws IOException {
        int managedVerified = 0;
        int preservedUserOwned = 0;
        int optionalMissing = 0;
        int optionalMismatched = 0;
        JsonArray evidence = new JsonArray();
        for (PimmManifest.ManagedFile file : manifest.files()) {
            Path target = resolve(file.scope(), file.path());
            PimmManifest.FilePolicy policy = effectivePolicy(file);
            boolean exists = Files.isRegularFile(target);
            boolean exact = policy == PimmManifest.FilePolicy.MANAGED && exists
                    && Files.size(target) == file.size()
                    && DownloadManager.sha256(target).equalsIgnoreCase(file.sha256());
            String status;
            if (policy == PimmManifest.FilePolicy.MANAGED) {
                // A required managed file must match size and hash exactly.
                if (file.required() && !exact) {
                    throw new IOException("Управляемый файл не прошёл итоговую проверку: " + file.path());
                }
                if (exact) { managedVerified++; status = "EXACT_SHA256"; }
                else if (exists) { optionalMismatched++; status = "OPTIONAL_MANAGED_MISMATCH"; }
                else { optionalMissing++; status = "OPTIONAL_NOT_PRESENT"; }
            } else {
                // A required user-owned file only has to exist; its content is never compared.
                if (file.required() && !exists) {
                    throw new IOException("Пользовательский файл отсутствует после применения: " + file.path());
                }
                if (exists) { preservedUserOwned++; status = "PRESENT_USER_OWNED"; }
                else { optionalMissing++; status = "OPTIONAL_NOT_PRESENT"; }
            }
            JsonObject item = new JsonObject();
            item.addProperty("scope", file.scope().name());
            item.addProperty("path", file.path());
            item.addProperty("policy", policy.name());
            item.addProperty("status", status);
            // Expected size and hash are recorded only for MANAGED entries, so evidence for other
            // policies carries no content claim.
            if (policy == PimmManifest.FilePolicy.MANAGED) {
                item.addProperty("expectedSize", file.size());
                item.addProperty("expectedSha256", file.sha256());
            }
            evidence.add(item);
        }
        return new LocalVerification(
                managedVerified, preservedUserOwned, optionalMissing, optionalMismatched,
                manifest.calculatedTreeSha256(), evidence
        );
    }

    /**
     * Builds the receipt that verifyForOfflineLaunch later checks; its field names and values must
     * stay in step with that method.
     */
    private Path writeLocalVerificationReceipt(
            PimmManifest manifest,
            LocalVerification verification,
            int downloaded,
            int removed,
            ModpackManifestClient.SignedManifestEvidence signedEvidence
    ) throws IOException {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("schemaVersion", 1);
        receipt.addProperty("kind", "PIMM_LOCAL_MODPACK_VERIFICATION");
        receipt.addProperty("status", "VERIFIED");
        receipt.addProperty("verifiedAt", Instant.now().toString());
        receipt.addProperty("manifestSchemaVersion", manifest.schemaVersion());
        receipt.addProperty("version", manifest.version());
        receipt.addProperty("minecraft", manifest.minecraft());
        // These optional fields are omitted when null, which makes the offline check fail for such
        // a manifest.
        if (manifest.channel() != null) receipt.addProperty("channel", manifest.channel());
        receipt.addProperty("manifestTreeSha256", verification.treeSha256());
        if (manifest.managedRoot() != null && manifest.managedRoot().receipt() != null) {
            receipt.addProperty("managedRootReceiptSha256", manifest.managedRoot().receipt().sha256());
        }
        if (manifest.provenance() != null && manifest.provenance().logicalSourceSetSha256() != null) {
            receipt.addProperty("logicalSourceSetSha256", manifest.provenance().logicalSourceSetSha256());
        }
        if (signedEvidence != null) {
            receipt.addProperty("signedManifestSha256", signedEvidence.manifestSha256());
            receipt.addProperty("signingKeySha256", signedEvidence.signingKeySha256());
        }
        receipt.addProperty("checked", manifest.files().size());
        receipt.addProperty("managedVerified", verification.managedVerified());
        receipt.addProperty("preservedUserOwned", verification.preservedUserOwned());
        receipt.addProperty("optionalMissing", verification.optionalMissing());
        receipt.addProperty("optionalMismatched", verification.optionalMismatched());
        // Downloaded and removed counts are stored for information; the offline check does not
        // compare them.
        receipt.addProperty("downloaded", downloaded);
        receipt.addProperty("removed", removed);
        receipt.add("files", verification.files());
        Path target = stateFile.resolveSibling("modpack-verification.json");
        // Writing to a ".new" sibling first and then replacing means the target is only ever
        // swapped for a fully written file.
        Path temporary = target.resolveSibling(target.getFileName() + ".new");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.writeString(temporary, gson.toJson(receipt), StandardCharsets.UTF_8);
        DownloadManager.atomicReplace(temporary, target);
        return target;
    }

    /**
     * Returns how many previously recorded files were actually deleted.
     */
    private int removeObsolete(Set<String> previous, Set<String> current) throws IOException {
        int removed = 0;
        Set<String> currentPaths = new HashSet<>();
        for (String line : current) currentPaths.add(statePath(line));
        for (String line : previous) {
            // A path still listed, under any policy, is kept even if its policy changed.
            if (currentPaths.contains(statePath(line))) continue;
            String[] parts = line.split("\\|", 3);
            if (parts.length != 3) continue;
            PimmManifest.Scope scope;
            // Lines with an unknown scope are skipped rather than failing the repair.
            try { scope = PimmManifest.Scope.valueOf(parts[0]); } catch (IllegalArgumentException ignored) { continue; }
            PimmManifest.FilePolicy stored = storedPolicy(parts[1]);
            String path = PimmManifest.normalize(parts[2]);
            // Deletion rights come from FileOwnershipPolicy for this scope and path, so the stored
            // policy alone cannot authorize deleting a file.
            PimmManifest.FilePolicy policy = FileOwnershipPolicy.effective(scope, path, stored);
            if (!FileOwnershipPolicy.mayDelete(policy)) continue;
            // Only files that really existed are counted, and resolve still confines the path to
            // its root.
            if (Files.deleteIfExists(resolve(scope, path))) removed++;
        }
        return removed;
    }

    /**
     * With no state file, the previous set is empty, so the first run deletes nothing.
     */
    private Set<String> readState() throws IOException {
        return Files.isRegularFile(stateFile)
                ? new HashSet<>(Files.readAllLines(stateFile, StandardCharsets.UTF_8))
                : Set.of();
    }

    private static PimmManifest.FilePolicy effectivePolicy(PimmManifest.ManagedFile file) {
        return FileOwnershipPolicy.effective(file.scope(), file.path(), file.policy());
    }

    /**
     * Maps "true" to INSTALL_IF_MISSING and "false" to MANAGED, ignoring case; any other unknown
     * value falls back to MANAGED.
     */
    private static PimmManifest.FilePolicy storedPolicy(String value) {
        if ("true".equalsIgnoreCase(value)) return PimmManifest.FilePolicy.INSTALL_IF_MISSING;
        if ("false".equalsIgnoreCase(value)) return PimmManifest.FilePolicy.MANAGED;
        try { return PimmManifest.FilePolicy.valueOf(value); } catch (IllegalArgumentException invalid) { return PimmManifest.FilePolicy.MANAGED; }
    }

    /**
     * Rejects paths that escape their root, e.g. "../x" under the instance normalizes to a sibling
     * of the root and throws. An absolute path also fails unless it lies inside the root.
     */
    private Path resolve(PimmManifest.Scope scope, String relative) throws IOException {
        Path root = switch (scope) {
            case INSTANCE -> instance;
            case GAME_ROOT -> gameRoot;
            case LAUNCHER_HOME -> launcherHome;
        };
        Path target = root.resolve(relative).normalize();
        if (!target.startsWith(root)) throw new IOException("Manifest вышел за разрешённую папку: " + relative);
        return target;
    }

    /**
     * Produces the "SCOPE|POLICY|path" line that statePath and removeObsolete parse.
     */
    private static String stateLine(PimmManifest.ManagedFile file, PimmManifest.FilePolicy policy) {
        return file.scope() + "|" + policy + "|" + file.path();
    }

    private static String requiredText(JsonObject object, String name) throws IOException {
        // The value must be a JSON string; numbers, booleans, objects and null are rejected.
        if (!object.has(name) || !object.get(name).isJsonPrimitive() || !object.get(name).getAsJsonPrimitive().isString()) {
            throw new IOException("Локальное доказательство не содержит " + name);
        }
        String value = object.get(name).getAsString();
        // Blank values and values longer than 4096 characters are rejected.
        if (value.isBlank() || value.length() > 4096) {
            throw new IOException("Некорректное поле локального доказательства: " + name);
        }
        return value;
    }

    private static int requiredInt(JsonObject object, String name) throws IOException {
        if (!object.has(name) || !object.get(name).isJsonPrimitive() || !object.get(name).getAsJsonPrimitive().isNumber()) {
            throw new IOException("Локальное доказательство не содержит " + name);
        }
        try {
            // Any Gson conversion failure is reported as an IOException naming the field.
            return object.get(name).getAsInt();
        } catch (RuntimeException invalid) {
            throw new IOException("Некорректное число локального доказательства: " + name, invalid);
        }
    }

    private static JsonArray requiredArray(JsonObject object, String name) throws IOException {
        if (!object.has(name) || !object.get(name).isJsonArray()) {
            throw new IOException("Локальное доказательство не содержит " + name);
        }
        return object.getAsJsonArray(name);
    }

    /**
     * Upper bound on the receipt size, 4 MiB, checked before parsing.
     */
    private static final long MAXIMUM_LOCAL_RECEIPT_BYTES = 4L * 1024L * 1024L;

    /**
     * Disk state computed by verifyPostcondition and shared by receipt writing and the offline
     * comparison.
     */
    private record LocalVerification(
            int managedVerified,
            int preservedUserOwned,
            int optionalMissing,
            int optionalMismatched,
            String treeSha256,
            JsonArray files
    ) {}

    /**
     * checked is the manifest file count; verificationReceipt is the path of the receipt just
     * written.
     */
    public record RepairResult(
            int checked,
            int downloaded,
            int removed,
            int managedVerified,
            int preservedUserOwned,
            int optionalMissing,
            int optionalMismatched,
            String treeSha256,
            Path verificationReceipt
    ) {}

    /**
     * evidence is the receipt path that was matched against the current files.
     */
    public record OfflineVerification(
            int checked,
            int managedVerified,
            int preservedUserOwned,
            int optionalMissing,
            int optionalMismatched,
            Path evidence
    ) {}

    /** Результат сравнения mods/: добавленные, изменённые и удалённые файлы. */
    public record Comparison(List<String> added, List<String> changed, List<String> removed, int unchanged) {}
}
