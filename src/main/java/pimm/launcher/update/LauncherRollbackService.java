/*
 * Finds the newest rollback point for the installed PIMM launcher and hands the actual swap to a
 * PowerShell script that runs after PIMM exits. A rollback point is either a whole sibling install
 * folder (FULL) or a saved launcher jar inside the app folder (CORE). previous locates candidates
 * from the jpackage.app-path property. rollbackAfterExit checks the chosen Target with
 * LauncherPackageIdentity, writes the script into the home folder and starts it. The script waits
 * for this process's PID and records its outcome only in launcher-update-status.txt.
 */
package pimm.launcher.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pimm.launcher.PimmVersion;

public final class LauncherRollbackService {
    public enum Kind {
        FULL,
        CORE
    }

    /**
     * path is the backup folder for FULL or the backup jar for CORE, modified is its last-modified
     * time in epoch milliseconds, and executable is the launcher file name the script starts
     * afterwards.
     */
    public record Target(Kind kind, Path path, String version, long modified, String executable) {
        public String displayName() {
            return version + " • " + DATE.format(Instant.ofEpochMilli(modified));
        }
    }

    /**
     * Captures the value of a pimm.version= entry in a package configuration; letters, digits,
     * dot, underscore and hyphen are taken, and the key is matched in any case.
     */
    private static final Pattern VERSION = Pattern.compile(
            "pimm\\.version=([0-9A-Za-z._-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * The install folder is the parent of the jpackage launcher path; an unset property or a path
     * that is not a file gives no candidate rather than an error.
     */
    public Optional<Target> previous() throws IOException {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath == null || appPath.isBlank()) {
            return Optional.empty();
        }
        Path executable = Path.of(appPath).toAbsolutePath().normalize();
        if (!Files.isRegularFile(executable) || executable.getParent() == null) {
            return Optional.empty();
        }
        return previous(executable.getParent());
    }

    /**
     * Collects both kinds of candidate and returns the one with the latest modification time, so a
     * newer jar backup beats an older folder backup and vice versa; the result is empty when
     * neither kind exists.
     */
    Optional<Target> previous(Path current) throws IOException {
        Path normalized = current.toAbsolutePath().normalize();
        List<Target> candidates = new ArrayList<>();
        Path parent = normalized.getParent();
        if (parent != null && Files.isDirectory(parent)) {
            // For an install folder named PIMM, this matches siblings such as PIMM.previous or
            // PIMM.previous-2.
            String prefix = normalized.getFileName() + ".previous";
            try (var paths = Files.list(parent)) {
                for (Path path : paths.filter(Files::isDirectory).toList()) {
                    if (!path.getFileName().toString().startsWith(prefix)) {
                        continue;
                    }
                    // A folder that lacks runtime, or for which UpdateTransaction.executable or
                    // reading its timestamp throws IOException, is left out instead of failing the
                    // whole search.
                    try {
                        Path executable = UpdateTransaction.executable(path);
                        if (!Files.isDirectory(path.resolve("runtime"))) {
                            continue;
                        }
                        candidates.add(new Target(Kind.FULL, path, version(path),
                                Files.getLastModifiedTime(path).toMillis(),
                                executable.getFileName().toString()));
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // CORE candidates are saved jars beside app/pimm-launcher.jar; their executable is the
        // current install's, because only the jar is swapped.
        Path app = normalized.resolve("app");
        if (Files.isDirectory(app)) {
            try (var paths = Files.list(app)) {
                for (Path path : paths.filter(Files::isRegularFile).toList()) {
                    String name = path.getFileName().toString();
                    if (!name.startsWith("pimm-launcher.jar.previous")) {
                        continue;
                    }
                    candidates.add(new Target(Kind.CORE, path, version(path),
                            Files.getLastModifiedTime(path).toMillis(),
                            UpdateTransaction.executable(normalized).getFileName().toString()));
                }
            }
        }
        return candidates.stream().max(Comparator.comparingLong(Target::modified));
    }

    /**
     * Every check runs before the script is written, so an IOException leaves nothing behind; once
     * the hidden PowerShell process is started, the method returns without waiting for it.
     */
    public void rollbackAfterExit(Target target, Path home) throws IOException {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath == null || appPath.isBlank()) {
            throw new IOException("PIMM запущен не из установленного пакета");
        }
        Path executable = Path.of(appPath).toAbsolutePath().normalize();
        Path current = executable.getParent();
        if (current == null || !Files.isRegularFile(executable)) {
            throw new IOException("Папка PIMM не найдена");
        }
        // The script writes rollback-waiting, rollback-installed or rollback-failed: <message>
        // here.
        Path status = home.resolve("launcher-update-status.txt");
        Path script = home.resolve("rollback-pimm.ps1");
        ProcessBuilder process;
        if (target.kind == Kind.FULL) {
            validateFull(current, target.path);
            // The backup folder is checked against its own embedded version but against the
            // running channel, so a beta package cannot replace a stable install; the full check
            // also requires the matching executable, runtime and configuration.
            LauncherPackageIdentity.validate(target.path, LauncherPackageIdentity.version(target.path),
                    PimmVersion.CHANNEL, true);
            String body = fullScript();
            // The script text is fixed ASCII; paths travel as -Current, -Backup and the other
            // arguments rather than being embedded, so non-ASCII folder names never pass through
            // this encoding.
            Files.writeString(script, body, StandardCharsets.US_ASCII);
            process = new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden",
                    "-ExecutionPolicy", "Bypass", "-File", script.toString(), "-PimmPid",
                    Long.toString(ProcessHandle.current().pid()), "-Current", current.toString(),
                    "-Backup", target.path.toString(), "-Status", status.toString(),
                    "-Executable", target.executable);
        } else {
            // Only the channel of the backup jar is compared with the running one, so a 1.3.0
            // backup under a running 1.4.0 stable is allowed, while a 1.4.0-beta backup is
            // refused.
            validateCore(current, target.path);
            String backupVersion = LauncherPackageIdentity.jarVersion(target.path);
            if (!LauncherPackageIdentity.channel(backupVersion).equals(PimmVersion.CHANNEL)) {
                throw new IOException("Откат на другую ветку запрещён. " +
                        "Используйте установщик нужного канала.");
            }
            // The surrounding install must still be a complete package of the running version and
            // channel, because the script keeps its executable, runtime and configuration and
            // replaces only the jar.
            LauncherPackageIdentity.validate(current, PimmVersion.VERSION, PimmVersion.CHANNEL, true);
            Files.writeString(script, coreScript(), StandardCharsets.US_ASCII);
            process = new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden",
                    "-ExecutionPolicy", "Bypass", "-File", script.toString(), "-PimmPid",
                    Long.toString(ProcessHandle.current().pid()), "-Current", current.toString(),
                    "-Backup", target.path.toString(), "-Status", status.toString(),
                    "-Executable", target.executable);
        }
        process.directory(home.toFile());
        process.start();
    }

    /**
     * A FULL backup must be a different folder in the same parent as the current install, so the
     * script's renames stay within that directory; it must also pass UpdateTransaction.executable
     * and contain runtime.
     */
    private static void validateFull(Path current, Path backup) throws IOException {
        Path normalizedCurrent = current.toAbsolutePath().normalize();
        Path normalizedBackup = backup.toAbsolutePath().normalize();
        if (normalizedCurrent.equals(normalizedBackup)
                || normalizedCurrent.getParent() == null
                || !normalizedBackup.getParent().equals(normalizedCurrent.getParent())) {
            throw new IOException("Небезопасная папка отката PIMM");
        }
        UpdateTransaction.executable(normalizedBackup);
        if (!Files.isDirectory(normalizedBackup.resolve("runtime"))) {
            throw new IOException("Резервная копия неполная");
        }
    }

    /**
     * A CORE backup must be a regular file directly inside the current install's app folder, with
     * a pimm-launcher.jar.previous name, before the script may move it over the jar.
     */
    private static void validateCore(Path current, Path backup) throws IOException {
        Path app = current.toAbsolutePath().normalize().resolve("app");
        Path normalized = backup.toAbsolutePath().normalize();
        if (!normalized.getParent().equals(app)
                || !normalized.getFileName().toString().startsWith("pimm-launcher.jar.previous")
                || !Files.isRegularFile(normalized)) {
            throw new IOException("Небезопасный файл отката PIMM");
        }
    }

    /**
     * Yields a display label and never throws: a folder is read through app/PIMM.cfg only, a file
     * through its manifest Implementation-Version, and any missing value or read error gives the
     * fixed fallback label.
     */
    private static String version(Path application) {
        if (Files.isDirectory(application)) {
            Path cfg = application.resolve("app/PIMM.cfg");
            if (Files.isRegularFile(cfg)) {
                try {
                    Matcher matcher = VERSION.matcher(Files.readString(cfg));
                    return matcher.find() ? matcher.group(1) : "предыдущая версия";
                } catch (IOException ignored) {
                    return "предыдущая версия";
                }
            }
        } else if (Files.isRegularFile(application)) {
            try (JarFile jar = new JarFile(application.toFile())) {
                String value = jar.getManifest() == null ? null
                        : jar.getManifest().getMainAttributes().getValue("Implementation-Version");
                return value == null || value.isBlank() ? "предыдущая версия" : value.trim();
            } catch (IOException ignored) {
                return "предыдущая версия";
            }
        }
        return "предыдущая версия";
    }

    // Waits for PIMM to exit, swaps the backup folder in and restores the previous state on failure.
    static String fullScript() {
        // After PIMM's PID ends and a further 700 ms, every process whose path starts with the
        // current folder plus a separator is killed, so a sibling such as PIMM.previous is spared.
        // A launch that exits non-zero within 12 seconds counts as failure. movedCurrent and
        // movedBackup decide which renames to undo; the failed folder is kept as
        // .failed-rollback-<stamp>, and whichever launcher is then in place is started.
        return String.join("\r\n",
                "param([int]$PimmPid,[string]$Current,[string]$Backup,[string]$Status,[string]$Executable)",
                "$ErrorActionPreference='Stop'",
                "$stamp=Get-Date -Format 'yyyyMMdd-HHmmss'",
                "$newBackup=$Current+'.before-rollback-'+$stamp",
                "$movedCurrent=$false",
                "$movedBackup=$false",
                "Set-Content -LiteralPath $Status -Value 'rollback-waiting' -Encoding UTF8",
                "Wait-Process -Id $PimmPid -ErrorAction SilentlyContinue",
                "Start-Sleep -Milliseconds 700",
                "try{",
                "  $prefix=$Current+[IO.Path]::DirectorySeparatorChar",
                "  Get-Process -ErrorAction SilentlyContinue|Where-Object{try{$_.Path -and $_.Path.StartsWith($prefix,[StringComparison]::OrdinalIgnoreCase)}catch{$false}}|Stop-Process -Force -ErrorAction SilentlyContinue",
                "  Start-Sleep -Milliseconds 500",
                "  Move-Item -LiteralPath $Current -Destination $newBackup; $movedCurrent=$true",
                "  Move-Item -LiteralPath $Backup -Destination $Current; $movedBackup=$true",
                "  $launcher=Join-Path $Current $Executable",
                "  $process=Start-Process -FilePath $launcher -WorkingDirectory $Current -PassThru",
                "  Start-Sleep -Seconds 12",
                "  if($process.HasExited -and $process.ExitCode -ne 0){throw ('PIMM exited with '+$process.ExitCode)}",
                "  Set-Content -LiteralPath $Status -Value 'rollback-installed' -Encoding UTF8",
                "}catch{",
                "  $message=$_.Exception.Message",
                "  try{",
                "    if($movedBackup -and (Test-Path -LiteralPath $Current)){Move-Item -LiteralPath $Current -Destination ($Current+'.failed-rollback-'+$stamp)}",
                "    if($movedCurrent -and (Test-Path -LiteralPath $newBackup)){Move-Item -LiteralPath $newBackup -Destination $Current}",
                "  }catch{$message=$message+'; restore failed: '+$_.Exception.Message}",
                "  Set-Content -LiteralPath $Status -Value ('rollback-failed: '+$message) -Encoding UTF8",
                "  $launcher=Join-Path $Current $Executable; if(Test-Path -LiteralPath $launcher){Start-Process -FilePath $launcher -WorkingDirectory $Current}",
                "}",
                "");
    }

    // Same as fullScript, but swaps only app\pimm-launcher.jar.
    static String coreScript() {
        // Unlike fullScript, no processes are killed. The displaced jar becomes
        // pimm-launcher.jar.before-rollback-<stamp>, a name that previous never offers as a CORE
        // candidate. The backup jar is moved, not copied, so it drops out of the candidates after
        // a successful swap.
        return String.join("\r\n",
                "param([int]$PimmPid,[string]$Current,[string]$Backup,[string]$Status,[string]$Executable)",
                "$ErrorActionPreference='Stop'",
                "$stamp=Get-Date -Format 'yyyyMMdd-HHmmss'",
                "$target=Join-Path $Current 'app\\pimm-launcher.jar'",
                "$newBackup=$target+'.before-rollback-'+$stamp",
                "$movedCurrent=$false",
                "$movedBackup=$false",
                "Set-Content -LiteralPath $Status -Value 'rollback-waiting' -Encoding UTF8",
                "Wait-Process -Id $PimmPid -ErrorAction SilentlyContinue",
                "Start-Sleep -Milliseconds 700",
                "try{",
                "  Move-Item -LiteralPath $target -Destination $newBackup; $movedCurrent=$true",
                "  Move-Item -LiteralPath $Backup -Destination $target; $movedBackup=$true",
                "  $launcher=Join-Path $Current $Executable",
                "  $process=Start-Process -FilePath $launcher -WorkingDirectory $Current -PassThru",
                "  Start-Sleep -Seconds 12",
                "  if($process.HasExited -and $process.ExitCode -ne 0){throw ('PIMM exited with '+$process.ExitCode)}",
                "  Set-Content -LiteralPath $Status -Value 'rollback-installed' -Encoding UTF8",
                "}catch{",
                "  $message=$_.Exception.Message",
                "  try{",
                "    if($movedBackup -and (Test-Path -LiteralPath $target)){Move-Item -LiteralPath $target -Destination ($target+'.failed-rollback-'+$stamp)}",
                "    if($movedCurrent -and (Test-Path -LiteralPath $newBackup)){Move-Item -LiteralPath $newBackup -Destination $target}",
                "  }catch{$message=$message+'; restore failed: '+$_.Exception.Message}",
                "  Set-Content -LiteralPath $Status -Value ('rollback-failed: '+$message) -Encoding UTF8",
                "  $launcher=Join-Path $Current $Executable; if(Test-Path -LiteralPath $launcher){Start-Process -FilePath $launcher -WorkingDirectory $Current}",
                "}",
                "");
    }
}
