/*
 * Prepares and runs the Forge 1.7.10 client. It restores the version JSON from a bundled resource
 * if it is missing, resolves inherited metadata, picks a Java runtime, checks hardware and mods,
 * repairs artifacts, extracts native JARs into a per-launch directory, builds the JVM and game
 * argument lists, and starts the process. Library entries from the version JSON are filtered by
 * Windows OS rules, mapped to paths under the libraries root and refused if they leave it. Game
 * output goes to the log and the caller, is kept in a bounded buffer for crash analysis, and
 * drives progress and normal-shutdown detection.
 */
package pimm.launcher.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import pimm.launcher.PimmVersion;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.diagnostics.CrashAnalyzer;
import pimm.launcher.diagnostics.HardwareDetector;
import pimm.launcher.java.JavaManager;
import pimm.launcher.minecraft.JourneyMapWaypointMigration;
import pimm.launcher.minecraft.LibraryResolver;
import pimm.launcher.minecraft.MinecraftArtifactService;
import pimm.launcher.minecraft.MinecraftMetadataService;
import pimm.launcher.minecraft.MinecraftVersionResolver;
import pimm.launcher.mods.LegacySoundValidator;
import pimm.launcher.mods.ModCompatibilityDatabase;
import pimm.launcher.mods.ModScanner;
import pimm.launcher.network.NetworkEndpoints;
import pimm.launcher.runtime.CompatibilityResolver;
import pimm.launcher.runtime.RuntimeProfile;
import pimm.launcher.task.ProgressListener;
import pimm.launcher.util.PimmLog;
import pimm.staff.security.PimmGameSessionProof;

/**
 * Every public entry point reads the configuration through config on each call, so changes made to
 * it between calls take effect on the next preflight, launch or repair.
 */
public final class ForgeLaunchService {
    /**
     * Serves as the version id passed to the resolver, as the base name of the JSON and local JAR
     * in the game directory, as the bundled resource name, and as the fallback when the JSON has
     * no id.
     */
    private static final String VERSION_ID = "PIMM Forge 1.7.10";
    /**
     * Produces a year-month-day, dash, hour-minute-second stamp used to prefix per-launch natives
     * directory names.
     */
    private static final DateTimeFormatter DIRECTORY_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * 1024 × 1024 × 1024 = 1,073,741,824 bytes (1 GiB); launch aborts before any repair if less
     * usable disk space is reported.
     */
    private static final long MINIMUM_FREE_DISK_BYTES = 1024L * 1024 * 1024;
    /**
     * Capacity of the output ring buffer; once it is full, the oldest line is dropped, so crash
     * analysis sees only the last 3,000 lines.
     */
    private static final int MAX_CAPTURED_OUTPUT_LINES = 3_000;
    /**
     * File name looked up under the game directory's libraries folder and attached as a
     * -javaagent; createPlan fails if it is absent.
     */
    private static final String AUTHLIB_INJECTOR = "authlib-injector-1.2.5-alpha-1.jar";

    private final LauncherConfig config;
    private final PimmLog log;
    private final JavaManager javaManager;
    private final MinecraftVersionResolver versionResolver;
    private final CompatibilityResolver compatibilityResolver;

    /**
     * The Java manager, version resolver and compatibility resolver are built once here and shared
     * by every later call on this instance.
     */
    public ForgeLaunchService(LauncherConfig config, PimmLog log) {
        this.config = config;
        this.log = log;
        this.javaManager = new JavaManager(log);
        this.versionResolver = new MinecraftVersionResolver(config.gameRoot());
        this.compatibilityResolver = new CompatibilityResolver(log);
    }

    /**
     * Performs a dry run: it validates the installation, Java, hardware, mods and sound files, and
     * resolves every library and the game JAR without starting a process. Unlike launch, it
     * neither restores the bundled JSON nor repairs artifacts, so any missing file surfaces as an
     * IOException.
     */
    public String preflight() throws IOException {
        validateInstallation();
        RuntimeSelection runtime = resolveJava();
        JsonObject version = readVersion();
        HardwareDetector.HardwareInfo hardware = new HardwareDetector().inspect(config.gameDirectory());
        ModScanner.ScanResult scan = new ModScanner().scan(config.gameDirectory());
        new LegacySoundValidator().requireValid(config.gameDirectory());
        // Native JARs are still really extracted, so they need a scratch directory; it lives under
        // the launcher home and is removed in the finally block.
        Path natives = config.home().resolve("diagnostics-natives");
        Files.createDirectories(natives);
        try {
            List<Path> libraries = resolveLibraries(version, natives);
            Path gameJar = resolveGameJar(version);
            return "Forge " + string(version, "id", VERSION_ID) + ": " + libraries.size() + " libraries, JAR "
                    + gameJar.getFileName()
                    + ", resolution " + config.width() + "x" + config.height()
                    + ", Java " + runtime.java().version() + " x64, профиль " + runtime.compatibility().effectiveProfile()
                    + ", модов " + scan.mods().size() + ", RAM-рекомендация " + hardware.recommendedMemoryMb() + " MiB";
        } finally {
            deleteTree(natives);
        }
    }

    /**
     * Convenience overload that discards the process id.
     */
    public int launch(Profile profile, String accessToken, ProgressListener progress, Consumer<String> gameLog)
            throws IOException, InterruptedException {
        return launch(profile, accessToken, progress, gameLog, ignored -> {});
    }

    /**
     * Passes an empty session proof, which addGameSessionProofArgument treats as "no proof" and
     * adds no property for.
     */
    public int launch(Profile profile, String accessToken, ProgressListener progress, Consumer<String> gameLog,
            LongConsumer processStarted) throws IOException, InterruptedException {
        return launch(profile, accessToken, "", progress, gameLog, processStarted);
    }

    public int launch(Profile profile, String accessToken, String gameSessionProof, ProgressListener progress,
            Consumer<String> gameLog, LongConsumer processStarted)
            throws IOException, InterruptedException {
        // Order matters here: the bundled JSON must exist before validateGameDirectory looks for
        // it, and readVersion needs it to resolve inheritance.
        ensureBundledVersionMetadata();
        validateGameDirectory();
        JourneyMapWaypointMigration.migrate(config.gameDirectory(), log);
        RuntimeSelection runtime = resolveJava();
        JsonObject version = readVersion();
        progress.update("Проверка компьютера", 0.01);
        HardwareDetector.HardwareInfo hardware = new HardwareDetector().inspect(config.gameDirectory());
        // Example: with 800 MiB free, 838,860,800 < 1,073,741,824, so the launch stops here before
        // anything is downloaded or extracted.
        if (hardware.usableDiskBytes() < MINIMUM_FREE_DISK_BYTES) {
            throw new IOException("Для запуска PIMM требуется не менее 1 ГиБ свободного места");
        }
        log.channel("runtime", "RAM=" + toMib(hardware.totalMemoryBytes()) + " MiB, freeDisk="
                + toMib(hardware.usableDiskBytes()) + " MiB, configured=" + config.memoryMb()
                + " MiB, recommended=" + hardware.recommendedMemoryMb() + " MiB");
        progress.update("Проверка модов Forge", 0.015);
        ModScanner.ScanResult scan = new ModScanner().scan(config.gameDirectory());
        new LegacySoundValidator().requireValid(config.gameDirectory());
        log.channel("mods", "mods=" + scan.mods().size() + ", coremods=" + scan.coremods()
                + ", mixinSystems=" + scan.mixinSystems());
        for (String warning : scan.warnings()) {
            log.channel("mods", "WARNING: " + warning);
        }
        // Compatibility warnings go to the log and also to the caller's game log with a "PIMM: "
        // prefix, so the user sees them among the game output.
        for (ModCompatibilityDatabase.Warning warning : new ModCompatibilityDatabase().evaluate(scan)) {
            log.channel("mods", warning.severity().toUpperCase(Locale.ROOT) + ": " + warning.message());
            gameLog.accept("PIMM: " + warning.message());
        }
        progress.update("Проверка компонентов Minecraft", 0.02);
        // Repair reports its own 0–1 fraction, which is mapped into the 0.02–0.18 band; for
        // example, halfway becomes 0.02 + 0.5 × 0.16 = 0.10.
        new MinecraftArtifactService(config, log).repair(version,
                (stage, fraction) -> progress.update(stage, 0.02 + fraction * 0.16));
        // Runs after repair, so a libraries directory that repair restores does not fail the
        // launch.
        validateInstallation();

        // The timestamp plus a random UUID gives each launch its own natives directory, so
        // deleting one launch's files in the finally block never touches another's.
        Path natives = config.gameDirectory().resolve(".pimm-native-natives")
                .resolve(DIRECTORY_TIME.format(LocalDateTime.now()) + "-" + UUID.randomUUID());
        Files.createDirectories(natives);
        progress.update("Подготовка библиотек Forge", 0.20);
        List<Path> classpath = resolveLibraries(version, natives);
        // The sound DLLs are required before the process starts; without this check, missing files
        // would only show up later as the game falling back to silent mode.
        validateSoundNatives(natives, runtime.java().x64());
        log.channel("runtime", soundNativeSummary(natives, runtime.java().x64()));
        // The game JAR is appended after all libraries, so it is always the last classpath entry.
        classpath.add(resolveGameJar(version));
        progress.update("Проверка авторизации PIMM", 0.22);
        String prefetchedYggdrasil = new YggdrasilMetadataProvider(config.home(), log).prefetchedArgument();
        progress.update("Формирование запуска PIMM", 0.24);
        // Minimum heap is fixed at 512 MiB, maximum comes from config, fullscreen is off, and the
        // prefetched authentication metadata is the only extra JVM argument.
        LaunchRequest request = new LaunchRequest(profile, accessToken, gameSessionProof, 512, config.memoryMb(), config.width(), config.height(),
                false, List.of(prefetchedYggdrasil));
        // Compatibility JVM arguments depend on both the resolved runtime profile and the major
        // version of the selected Java.
        LaunchPlan plan = createPlan(version, classpath, natives, request, runtime.java().executable(),
                compatibilityResolver.jvmArguments(runtime.compatibility(), runtime.java().major()));
        new LaunchValidator().validate(plan);
        log.info("Запуск Forge: Java=" + runtime.java().executable()
                + ", каталог=" + config.gameDirectory()
                + ", библиотек=" + classpath.size() + ", natives=" + natives.toAbsolutePath());
        // The deque is pre-sized to the cap and trimmed by the output callback, so it never holds
        // more than MAX_CAPTURED_OUTPUT_LINES entries.
        ArrayDeque<String> capturedOutput = new ArrayDeque<>(MAX_CAPTURED_OUTPUT_LINES);
        // Mutable holder because the output lambda cannot reassign local variables; its flags
        // persist across lines for this one launch.
        LaunchStageState launchStage = new LaunchStageState();
        try {
            MinecraftProcessManager.MinecraftProcess process = new MinecraftProcessManager().run(plan, line -> {
                if (capturedOutput.size() == MAX_CAPTURED_OUTPUT_LINES) {
                    capturedOutput.removeFirst();
                }
                capturedOutput.addLast(line);
                log.channel("minecraft", line);
                // Checking the flag first means the diagnostic is logged only once per launch,
                // even when several matching OpenAL lines appear.
                if (!launchStage.soundNativeFailure && isSoundNativeFailure(line)) {
                    launchStage.soundNativeFailure = true;
                    log.channel("diagnostics",
                            "OpenAL не загрузил native DLL; Minecraft включил Silent Mode");
                }
                gameLog.accept(line);
                reportStage(line, progress, launchStage);
            }, pid -> {
                log.channel("runtime", "Minecraft Process: PID=" + pid);
                processStarted.accept(pid);
                progress.update("Forge запущен — проверяем моды", 0.28);
            });
            int exitCode = process.exitCode();
            log.channel("runtime", "Minecraft Process: PID=" + process.pid()
                    + ", exit=" + exitCode
                    + ", runtime=" + process.runtime().toSeconds() + "s");
            // Example: Forge exits with a nonzero code after printing a line containing
            // "stopping!", so the code is rewritten to 0 and reported as a normal close. A nonzero
            // code without that line goes to crash analysis instead.
            if (exitCode != 0 && normalizedExitCode(exitCode, launchStage.normalShutdown) == 0) {
                log.channel("runtime", "Minecraft завершён штатно; Forge вернул служебный код " + exitCode);
                progress.update("Игра закрыта", 1.0);
                exitCode = 0;
            } else if (exitCode != 0) {
                // Passes a snapshot of the buffered lines, so the analyzer gets an immutable list
                // of at most the last 3,000 lines.
                CrashAnalyzer.Diagnosis diagnosis = new CrashAnalyzer().analyze(List.copyOf(capturedOutput), exitCode);
                String diagnostic = "PIMM DIAGNOSTICS — " + diagnosis.message();
                log.channel("diagnostics", diagnostic);
                gameLog.accept(diagnostic);
                progress.update(diagnosis.title(), 1.0);
            } else {
                progress.update("Игра завершена", 1.0);
            }
            return exitCode;
        } finally {
            // Runs on success and on exceptions alike; deleteTree swallows its own IO errors, so
            // cleanup cannot replace the original exception.
            deleteTree(natives);
        }
    }

    /**
     * Package-visible variant that builds only the command: it has no session proof and no
     * compatibility or extra JVM arguments, and it uses the configured Java path. It still
     * requires the authlib injector file to exist.
     */
    List<String> createCommand(JsonObject version, List<Path> classpath, Path natives, Profile profile,
            String accessToken) throws IOException {
        LaunchRequest request = new LaunchRequest(profile, accessToken, null, 512, config.memoryMb(), config.width(), config.height(),
                false, List.of());
        return createPlan(version, classpath, natives, request, config.javaPath(), List.of()).command();
    }

    /**
     * First fills a placeholder map, then builds the JVM list in a fixed order (heap, proof,
     * agent, compatibility, extras, native paths, properties, logging, JSON jvm arguments,
     * classpath), then the game list, which is finally adjusted for size and server.
     */
    private LaunchPlan createPlan(JsonObject version, List<Path> classpath, Path natives, LaunchRequest request,
            Path javaExecutable, List<String> compatibilityArguments) throws IOException {
        Map<String, String> values = new HashMap<>();
        Profile profile = request.account();
        // A name-based UUID of "OfflinePlayer:" plus the username, with hyphens stripped to 32 hex
        // digits, so the same name always yields the same id.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.username()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        values.put("auth_player_name", profile.username());
        values.put("version_name", VERSION_ID);
        values.put("game_directory", config.gameDirectory().toAbsolutePath().toString());
        values.put("assets_root", config.gameRoot().resolve("assets").toAbsolutePath().toString());
        values.put("assets_index_name", string(version, "assets", "1.7.10"));
        values.put("auth_uuid", uuid);
        // A null or blank token is replaced by the literal "0", so the placeholder never expands
        // to an empty argument.
        values.put("auth_access_token", request.accessToken() == null || request.accessToken().isBlank()
                ? "0" : request.accessToken());
        values.put("user_properties", "{}");
        values.put("user_type", "legacy");
        values.put("resolution_width", Integer.toString(request.width()));
        values.put("resolution_height", Integer.toString(request.height()));
        values.put("natives_directory", natives.toAbsolutePath().toString());
        values.put("library_directory", config.gameRoot().resolve("libraries").toAbsolutePath().toString());
        values.put("classpath_separator", System.getProperty("path.separator"));
        values.put("launcher_name", "PIMM");
        values.put("launcher_version", PimmVersion.VERSION);
        values.put("clientid", "");
        values.put("auth_xuid", "");
        // Paths are made absolute and joined with the platform path separator, which is ";" on
        // Windows; the same string feeds both the placeholder and a fallback -cp.
        String classpathValue = String.join(System.getProperty("path.separator"),
                classpath.stream().map(path -> path.toAbsolutePath().toString()).toList());
        values.put("classpath", classpathValue);

        List<String> jvm = new ArrayList<>();
        jvm.add("-Xms" + request.minMemoryMb() + "m");
        jvm.add("-Xmx" + request.maxMemoryMb() + "m");
        addGameSessionProofArgument(jvm, request.gameSessionProof());
        Path authlibInjector = config.gameDirectory().resolve("libraries").resolve(AUTHLIB_INJECTOR);
        // A missing agent aborts plan creation with a hint to run repair, before any JSON-driven
        // argument is added.
        if (!Files.isRegularFile(authlibInjector)) {
            throw new IOException("Компонент авторизации PIMM не найден: " + authlibInjector
                    + ". Запустите проверку и восстановление файлов.");
        }
        jvm.add(authlibInjectorArgument(authlibInjector));
        jvm.addAll(compatibilityArguments);
        jvm.addAll(request.extraJvmArguments());
        // The three library-path properties all point at the same normalized natives directory.
        addNativeLibraryArguments(jvm, natives);
        jvm.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
        jvm.add("-Dfml.ignorePatchDiscrepancies=true");
        jvm.add("-Dminecraft.launcher.brand=PIMM");
        jvm.add("-Dminecraft.launcher.version=Native-" + PimmVersion.VERSION);
        addLoggingArgument(version, jvm);
        Map<String, Boolean> features = Map.of(
                "custom_resolution", Boolean.TRUE,
                "is_demo_user", Boolean.FALSE,
                "has_custom_resolution", Boolean.TRUE,
                "has_quick_plays_support", Boolean.FALSE);
        List<String> modernJvm = MinecraftVersionResolver.arguments(version, "jvm", features).stream()
                .map(argument -> expand(argument, values)).toList();
        jvm.addAll(modernJvm);
        // A -cp is added only when the JSON's jvm arguments did not already supply -cp or
        // -classpath, so the classpath never appears twice.
        if (!containsClasspathSwitch(modernJvm)) {
            jvm.add("-cp");
            jvm.add(classpathValue);
        }

        List<String> game = new ArrayList<>();
        // The legacy single-string form is split before placeholders are expanded, so a
        // substituted value containing spaces, such as the game directory, stays a single
        // argument.
        if (version.has("minecraftArguments")) {
            for (String argument : splitArguments(version.get("minecraftArguments").getAsString())) {
                game.add(expand(argument, values));
            }
        } else {
            for (String argument : MinecraftVersionResolver.arguments(version, "game", features)) {
                game.add(expand(argument, values));
            }
        }
        // The width and height from the request always win: they are added if absent, and any
        // duplicates from the template are collapsed.
        upsertOption(game, "--width", Integer.toString(request.width()));
        upsertOption(game, "--height", Integer.toString(request.height()));
        if (request.fullscreen() && !game.contains("--fullscreen")) {
            game.add("--fullscreen");
        }
        // When the template gives no --server, a fixed server and port are appended; an existing
        // --server is left untouched.
        if (!game.contains("--server")) {
            game.add("--server");
            game.add("game.server.example");
            game.add("--port");
            game.add(Integer.toString(NetworkEndpoints.MINECRAFT_PORT));
        }
        return new LaunchPlan(javaExecutable, jvm, version.get("mainClass").getAsString(), game,
                config.gameDirectory(), natives);
    }

    /**
     * A null or blank proof adds nothing. Any other value must pass
     * PimmGameSessionProof.validToken, or the launch fails with an IOException before a property
     * is added.
     */
    static void addGameSessionProofArgument(List<String> arguments, String proof) throws IOException {
        if (proof == null || proof.isBlank()) {
            return;
        }
        if (!PimmGameSessionProof.validToken(proof)) {
            throw new IOException("Некорректное подтверждение игровой сессии PIMMStaff");
        }
        arguments.add("-Dpimm.game.session=" + proof);
    }

    static void addNativeLibraryArguments(List<String> jvm, Path natives) {
        String directory = natives.toAbsolutePath().normalize().toString();
        jvm.add("-Djava.library.path=" + directory);
        jvm.add("-Dorg.lwjgl.librarypath=" + directory);
        jvm.add("-Dnet.java.games.input.librarypath=" + directory);
    }

    /**
     * Yields "-javaagent:<absolute normalized path>=" followed by NetworkEndpoints.YGGDRASIL_BASE
     * as the agent's argument.
     */
    static String authlibInjectorArgument(Path injector) {
        return "-javaagent:" + injector.toAbsolutePath().normalize() + "=" + NetworkEndpoints.YGGDRASIL_BASE;
    }

    /**
     * Same preparation as launch (bundled JSON restore and directory check), then an artifact
     * repair with the caller's progress, then a full installation check that throws if libraries
     * are still missing.
     */
    public MinecraftArtifactService.RepairSummary repair(ProgressListener progress)
            throws IOException, InterruptedException {
        ensureBundledVersionMetadata();
        validateGameDirectory();
        MinecraftArtifactService.RepairSummary summary =
                new MinecraftArtifactService(config, log).repair(readVersion(), progress);
        validateInstallation();
        return summary;
    }

    /**
     * Requires the game directory and its version JSON, plus a libraries directory under the game
     * root; the game root and the game directory are separate locations.
     */
    private void validateInstallation() throws IOException {
        validateGameDirectory();
        if (!Files.isDirectory(config.gameRoot().resolve("libraries"))) {
            throw new IOException("Библиотеки Minecraft не найдены: " + config.gameRoot().resolve("libraries"));
        }
    }

    private void validateGameDirectory() throws IOException {
        if (!Files.isDirectory(config.gameDirectory())) {
            throw new IOException("Каталог сборки не найден: " + config.gameDirectory());
        }
        Path metadata = config.gameDirectory().resolve(VERSION_ID + ".json");
        if (!Files.isRegularFile(metadata)) {
            throw new IOException("Описание сборки Forge не найдено: " + metadata
                    + ". Повторите восстановление PIMM.");
        }
    }

    /**
     * An existing file is never overwritten; it is restored only when absent. The copy goes to a
     * sibling temporary file that is then moved into place, and the finally block removes the
     * temporary file if the copy or move failed, which is a no-op after a successful move.
     */
    private void ensureBundledVersionMetadata() throws IOException {
        Path metadata = config.gameDirectory().resolve(VERSION_ID + ".json");
        if (Files.isRegularFile(metadata)) {
            return;
        }
        Files.createDirectories(config.gameDirectory());
        try (InputStream input = ForgeLaunchService.class
                .getResourceAsStream("/pimm/minecraft/" + VERSION_ID + ".json")) {
            if (input == null) {
                throw new IOException("В лаунчере отсутствует описание сборки Forge");
            }
            Path temporary = metadata.resolveSibling(metadata.getFileName() + ".pimm-new");
            try {
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
                Files.move(temporary, metadata, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        log.info("Восстановлено описание сборки Forge: " + metadata);
    }

    /**
     * Parent metadata must be on disk before the resolver merges the inherited version, hence
     * ensureInheritedMetadata first.
     */
    private JsonObject readVersion() throws IOException {
        ensureInheritedMetadata();
        return versionResolver.resolve(VERSION_ID, config.gameDirectory());
    }

    /**
     * Downloads parent metadata only when the local JSON names an inheritsFrom parent whose
     * versions/<parent>/<parent>.json file is absent. Malformed JSON becomes an IOException, and
     * an interrupt is re-flagged on the thread before being wrapped.
     */
    private void ensureInheritedMetadata() throws IOException {
        Path custom = config.gameDirectory().resolve(VERSION_ID + ".json");
        if (!Files.isRegularFile(custom)) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(custom, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("inheritsFrom")) {
                return;
            }
            String parent = json.get("inheritsFrom").getAsString();
            Path parentJson = config.gameRoot().resolve("versions").resolve(parent).resolve(parent + ".json");
            if (!Files.isRegularFile(parentJson)) {
                try {
                    new MinecraftMetadataService(config.gameRoot(), config.home(), log)
                            .ensureVersionMetadata(parent, (stage, value) -> log.channel("download", stage));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Восстановление metadata Minecraft прервано", interrupted);
                }
            }
        } catch (JsonParseException error) {
            throw new IOException("Повреждён version JSON PIMM", error);
        }
    }

    /**
     * Resolves the compatibility plan from the game directory and the configured profile, then
     * requires a Java matching its allowed majors. If the chosen executable differs from the
     * configured one after absolute normalization, the config is updated and saved for later runs.
     */
    private RuntimeSelection resolveJava() throws IOException {
        CompatibilityResolver.CompatibilityPlan compatibility = compatibilityResolver.resolve(config.gameDirectory(),
                RuntimeProfile.parse(config.runtimeProfile()));
        JavaManager.JavaRuntime runtime = javaManager.require(compatibility.javaMajors(), config.javaPath());
        if (!runtime.executable().toAbsolutePath().normalize().equals(config.javaPath().toAbsolutePath().normalize())) {
            config.javaPath(runtime.executable());
            config.save();
        }
        return new RuntimeSelection(runtime, compatibility);
    }

    private record RuntimeSelection(JavaManager.JavaRuntime java,
                                    CompatibilityResolver.CompatibilityPlan compatibility) {}

    /**
     * Matches only the exact tokens -cp and -classpath; a joined form such as -cp=... is not
     * detected.
     */
    private static boolean containsClasspathSwitch(List<String> arguments) {
        return arguments.stream().anyMatch(argument -> "-cp".equals(argument) || "-classpath".equals(argument));
    }

    /**
     * Keeps the JSON order and drops duplicate artifacts by normalized path. A library may
     * contribute both a classpath JAR and a native JAR, and any missing file throws. Natives from
     * later libraries overwrite files of the same name, because extraction uses REPLACE_EXISTING.
     */
    private List<Path> resolveLibraries(JsonObject version, Path natives) throws IOException {
        List<Path> classpath = new ArrayList<>();
        Set<Path> unique = new HashSet<>();
        LibraryResolver resolver = new LibraryResolver(config.gameRoot().resolve("libraries"));
        for (JsonElement item : version.getAsJsonArray("libraries")) {
            JsonObject library = item.getAsJsonObject();
            if (!LibraryResolver.isAllowedOnWindows(library)) {
                continue;
            }
            String artifactPath = LibraryResolver.artifactPath(library);
            if (artifactPath != null) {
                Path artifact = config.gameRoot().resolve("libraries").resolve(artifactPath).normalize();
                resolver.requireInsideLibraries(artifact);
                if (!Files.isRegularFile(artifact)) {
                    throw new IOException("Не найдена библиотека: " + artifact);
                }
                if (unique.add(artifact)) {
                    classpath.add(artifact);
                }
            }
            String classifier = LibraryResolver.nativeClassifier(library);
            if (classifier != null) {
                String nativePath = LibraryResolver.nativePath(library, classifier);
                Path nativeJar = config.gameRoot().resolve("libraries").resolve(nativePath).normalize();
                resolver.requireInsideLibraries(nativeJar);
                if (!Files.isRegularFile(nativeJar)) {
                    throw new IOException("Не найдены native-библиотеки: " + nativeJar);
                }
                extractNatives(nativeJar, natives, excludedPrefixes(library));
            }
        }
        return classpath;
    }

    /**
     * META-INF/ is always excluded in addition to the JSON's own prefixes, so signature and
     * manifest files never land among the natives.
     */
    private static Set<String> excludedPrefixes(JsonObject library) {
        Set<String> excluded = new HashSet<>();
        if (library.has("extract") && library.getAsJsonObject("extract").has("exclude")) {
            for (JsonElement item : library.getAsJsonObject("extract").getAsJsonArray("exclude")) {
                excluded.add(item.getAsString());
            }
        }
        excluded.add("META-INF/");
        return excluded;
    }

    /**
     * Skips directory entries and names starting with an excluded prefix. Each output path is
     * normalized and must stay inside the target, so an entry such as "../a.dll" aborts the whole
     * extraction.
     */
    private static void extractNatives(Path archive, Path target, Set<String> excluded) throws IOException {
        Path normalizedTarget = target.toAbsolutePath().normalize();
        try (JarFile jar = new JarFile(archive.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || excluded.stream().anyMatch(entry.getName()::startsWith)) {
                    continue;
                }
                Path output = normalizedTarget.resolve(entry.getName()).normalize();
                if (!output.startsWith(normalizedTarget)) {
                    throw new IOException("Недопустимый native-путь");
                }
                Files.createDirectories(output.getParent());
                try (InputStream input = jar.getInputStream(entry)) {
                    Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * File names depend on the selected Java's bitness: OpenAL64.dll and lwjgl64.dll for x64,
     * OpenAL32.dll and lwjgl.dll otherwise. Both missing names are reported together.
     */
    static void validateSoundNatives(Path natives, boolean x64) throws IOException {
        String openAl = x64 ? "OpenAL64.dll" : "OpenAL32.dll";
        String lwjgl = x64 ? "lwjgl64.dll" : "lwjgl.dll";
        List<String> missing = new ArrayList<>();
        if (!Files.isRegularFile(natives.resolve(openAl))) {
            missing.add(openAl);
        }
        if (!Files.isRegularFile(natives.resolve(lwjgl))) {
            missing.add(lwjgl);
        }
        if (!missing.isEmpty()) {
            throw new IOException("Не распакованы звуковые native-библиотеки: " + String.join(", ", missing)
                    + ". Запустите проверку и восстановление файлов.");
        }
    }

    /**
     * Files.size throws if either file is absent, so this is called only after
     * validateSoundNatives has confirmed both exist.
     */
    static String soundNativeSummary(Path natives, boolean x64) throws IOException {
        String openAl = x64 ? "OpenAL64.dll" : "OpenAL32.dll";
        String lwjgl = x64 ? "lwjgl64.dll" : "lwjgl.dll";
        return "Sound natives: directory=" + natives.toAbsolutePath().normalize()
                + ", " + openAl + "=" + Files.size(natives.resolve(openAl))
                + " bytes, " + lwjgl + "=" + Files.size(natives.resolve(lwjgl)) + " bytes";
    }

    /**
     * Null-safe; the match is case-sensitive, unlike the stage matching in reportStage.
     */
    static boolean isSoundNativeFailure(String line) {
        return line != null
                && (line.contains("Could not locate OpenAL library")
                || line.contains("Unable to initialize OpenAL")
                || line.contains("Switching to No Sound"));
    }

    /**
     * The JAR id comes from "jar", then "id", then VERSION_ID. The standard versions/<id>/<id>.jar
     * wins over the game-directory copy, and the error names only the standard path.
     */
    private Path resolveGameJar(JsonObject version) throws IOException {
        String jarId = string(version, "jar", string(version, "id", VERSION_ID));
        Path standard = config.gameRoot().resolve("versions").resolve(jarId).resolve(jarId + ".jar");
        Path local = config.gameDirectory().resolve(VERSION_ID + ".jar");
        if (Files.isRegularFile(standard)) {
            return standard;
        }
        if (Files.isRegularFile(local)) {
            return local;
        }
        throw new IOException("Не найден JAR Minecraft/Forge: " + standard);
    }

    /**
     * Adds nothing if the version has no client logging block, the block lacks an argument or
     * file, or the config file is not on disk; otherwise ${path} is replaced with its absolute
     * path.
     */
    private void addLoggingArgument(JsonObject version, List<String> command) {
        if (!version.has("logging")) {
            return;
        }
        JsonObject client = version.getAsJsonObject("logging").getAsJsonObject("client");
        if (client == null || !client.has("argument") || !client.has("file")) {
            return;
        }
        String file = client.getAsJsonObject("file").get("id").getAsString();
        Path path = config.gameRoot().resolve("assets").resolve("log_configs").resolve(file);
        if (Files.isRegularFile(path)) {
            command.add(client.get("argument").getAsString().replace("${path}", path.toAbsolutePath().toString()));
        }
    }

    /**
     * Double quotes toggle grouping and are dropped; they are not escaped. Example: `--a "b c"  d`
     * gives [--a, b c, d]. Runs of whitespace collapse, empty input gives an empty list, and a
     * bare "" token produces nothing.
     */
    static List<String> splitArguments(String commandLine) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char character = commandLine.charAt(i);
            if (character == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(character) && !quoted) {
                if (!current.isEmpty()) {
                    result.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(character);
            }
        }
        if (!current.isEmpty()) {
            result.add(current.toString());
        }
        return result;
    }

    /**
     * Example: [--width, 800, --x, --width, 1024] with "1920" first becomes [--width, 1920, --x,
     * --width, 1024]. The backward loop then removes the later --width and its value, leaving
     * [--width, 1920, --x]. An option at the very end gets the value appended.
     */
    static void upsertOption(List<String> arguments, String option, String value) {
        int first = arguments.indexOf(option);
        if (first < 0) {
            arguments.add(option);
            arguments.add(value);
            return;
        }
        if (first + 1 < arguments.size()) {
            arguments.set(first + 1, value);
        } else {
            arguments.add(value);
        }
        for (int index = arguments.size() - 1; index > first; index--) {
            if (option.equals(arguments.get(index))) {
                arguments.remove(index);
                if (index < arguments.size()) {
                    arguments.remove(index);
                }
            }
        }
    }

    /**
     * Plain literal replacement for each map entry; placeholders with no entry are left in the
     * text unchanged.
     */
    private static String expand(String value, Map<String, String> variables) {
        String expanded = value;
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            expanded = expanded.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        return expanded;
    }

    /**
     * Returns the fallback both when the member is absent and when it is JSON null.
     */
    private static String string(JsonObject object, String name, String fallback) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : fallback;
    }

    /**
     * Integer division truncates; for example, 1,572,864 bytes gives 1 MiB.
     */
    private static long toMib(long bytes) {
        return bytes / (1024 * 1024);
    }

    /**
     * Only the first matching branch updates progress for a given line. "sound engine started"
     * means 1.0 once mods have loaded and 0.93 before that. The shutdown check runs independently
     * of the stage branches.
     */
    private static void reportStage(String line, ProgressListener progress, LaunchStageState state) {
        String lower = line.toLowerCase(Locale.ROOT);
        if (lower.contains("loading tweak class")) {
            progress.update("Forge: запуск загрузчика", 0.34);
        } else if (lower.contains("mixin subsystem")) {
            progress.update("Forge: подготовка модификаций", 0.43);
        } else if (lower.contains("searching") && lower.contains("mods")) {
            progress.update("Forge: проверка модов", 0.56);
        } else if (lower.contains("forge mod loader has identified")) {
            progress.update("Forge: моды найдены", 0.66);
        } else if (lower.contains("constructing mods")) {
            progress.update("Forge: настройка модов", 0.74);
        } else if (lower.contains("initializing mods")) {
            progress.update("Forge: инициализация модов", 0.82);
        } else if (lower.contains("lwjgl version")) {
            progress.update("Проверка графики и разрешения", 0.86);
        } else if (lower.contains("reloading resourcemanager")) {
            progress.update("Forge: проверка ресурсов", 0.90);
        } else if (lower.contains("forge mod loader has successfully loaded")) {
            state.modsLoaded = true;
            progress.update("Minecraft: финальная загрузка ресурсов", 0.96);
        } else if (state.modsLoaded && lower.contains("sound engine started")) {
            progress.update("Minecraft запущен", 1.0);
        } else if (lower.contains("sound engine started")) {
            progress.update("Minecraft почти готов", 0.93);
        } else if (lower.contains("loading complete")) {
            progress.update("PIMM готов к игре", 0.94);
        }
        if (isNormalShutdownLine(lower)) {
            state.normalShutdown = true;
        }
    }

    /**
     * Lowercases its input itself, so it also works on raw lines; reportStage passes an
     * already-lowercased line.
     */
    static boolean isNormalShutdownLine(String line) {
        return line != null && line.toLowerCase(Locale.ROOT).contains("stopping!");
    }

    /**
     * Example: (1, true) gives 0, (1, false) gives 1, and (0, either) gives 0.
     */
    static int normalizedExitCode(int exitCode, boolean normalShutdown) {
        return exitCode != 0 && normalShutdown ? 0 : exitCode;
    }

    /**
     * Per-launch flags written by the output callback: modsLoaded gates the final stage,
     * normalShutdown feeds exit-code normalization, and soundNativeFailure limits its diagnostic
     * to one log line.
     */
    private static final class LaunchStageState {
        private boolean modsLoaded;
        private boolean normalShutdown;
        private boolean soundNativeFailure;
    }

    /**
     * Missing roots are ignored.
     */
    private static void deleteTree(Path root) {
        try {
            if (!Files.exists(root)) {
                return;
            }
            try (Stream<Path> paths = Files.walk(root)) {
                // Sorting by descending path depth deletes children before their parents, so each
                // directory is already empty when its turn comes.
                for (Path path : paths.sorted((left, right) -> right.getNameCount() - left.getNameCount()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException ignored) {
            // Самоочистка директории natives не должна скрывать диагностику запуска.
        }
    }
}
