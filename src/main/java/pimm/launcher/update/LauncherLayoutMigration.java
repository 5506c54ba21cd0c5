/*
 * Moves a packaged launcher image into one fixed install folder per channel under the home
 * directory, and once removes loose installers, stray launcher images and update leftovers. At
 * startup, prepare either cleans up in place and writes a done marker, or takes a lock file and
 * hands the move to a generated PowerShell script. That script waits for this process to exit,
 * then moves the files, restarts the launcher and writes the same marker. The done marker and lock
 * under home\migrations keep the work from repeating and keep two starts from migrating at once. A
 * true result means a migration script was started or another start already holds the claim.
 */
package pimm.launcher.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import pimm.launcher.util.PimmLog;

public final class LauncherLayoutMigration {
    /**
     * Names both the lock and the done marker and is written into both. The script hardcodes
     * 'launcher-layout-v1' in its marker path and text, so a change here must also be made in
     * migrationScript.
     */
    static final String SCHEMA = "launcher-layout-v1";
    /**
     * A claim whose last-modified time is older than this counts as abandoned and is deleted by
     * claimMigration. For example, a lock written at 10:00:00 blocks new claims until 10:02:00.
     */
    private static final Duration CLAIM_STALE_AFTER = Duration.ofMinutes(2);
    /**
     * Matches loose installer and archive names. For example, "PIMM-1.4.2-beta.3-portable.zip"
     * passes as PIMM, -1.4.2, -beta.3, -portable, .zip; "PIMM-Setup-x.exe" and a bare "PIMM.exe"
     * also match. migrationScript carries a copy of this pattern as $packagePattern, so the two
     * must be kept in sync.
     */
    private static final Pattern LOOSE_PACKAGE = Pattern.compile(
        "(?i)^PIMM(?:-Native|-Beta)?-\\d+\\.\\d+\\.\\d+(?:-(?:beta|dev)(?:\\.\\d+)?)?(?:-portable|-core|-Rescue)?\\.(?:exe|zip)$|"
            + "^PIMM-(?:Setup|Transition).*\\.exe$|^PIMM(?:-Beta)?-.*(?:Transition|Rescue).*\\.exe$|^PIMM(?:-Beta)?\\.exe$");

    private LauncherLayoutMigration() {
    }

    /**
     * Returns false when there is nothing to do, when cleanup finished in place, or when any step
     * failed. Returns true only when a migration script was started or a fresh claim from another
     * start exists.
     */
    public static boolean prepare(Path home, String channel, PimmLog log) {
        Path normalizedHome = home.toAbsolutePath().normalize();
        // Normalizing once up front makes the marker, lock and install paths agree in every later
        // comparison and in the script's own prefix checks.
        Path marker = marker(normalizedHome);
        // The done marker makes all of this a one-time operation. The script sets the environment
        // variable before starting the moved launcher, so that child run skips migration while the
        // script is still working.
        if (Files.isRegularFile(marker) || "1".equals(System.getenv("PIMM_LAYOUT_MIGRATION_CHILD"))) {
            return false;
        }
        String propertyPath = System.getProperty("jpackage.app-path");
        // Without the jpackage app path property there is no packaged executable to locate, so
        // nothing is moved or deleted.
        if (propertyPath == null || propertyPath.isBlank()) {
            return false;
        }
        Path executable = Path.of(propertyPath).toAbsolutePath().normalize();
        Path current = executable.getParent();
        // The executable's folder must look like a complete launcher image (runtime folder, app
        // jar, one of the two executables) before anything is touched.
        if (current == null || !Files.isRegularFile(executable) || !isLauncherImage(current)) {
            if (log != null) {
                log.channel("updater", "Одноразовая уборка пропущена: папка packaged PIMM не распознана");
            }
            return false;
        }
        final String packagedChannel;
        final Path install;
        try {
            // Any IOException from the identity checks rejects the move. The channel reported by
            // the package, not the channel argument, chooses the install folder.
            String image = LauncherPackageIdentity.version(current);
            packagedChannel = LauncherPackageIdentity.channel(image);
            LauncherPackageIdentity.validate(current, image, packagedChannel, true);
            install = canonicalInstall(normalizedHome, packagedChannel);
        } catch (IOException invalid) {
            if (log != null) {
                log.channel("updater", "Автоперенос отклонён: пакет не соответствует своей ветке");
            }
            return false;
        }
        // Tracks whether this call holds the lock and has not yet handed it to the script. The
        // catch block releases the claim only in that window.
        boolean claimOwned = false;
        try {
            // When already running from the install folder, only shortcuts and cleanup are needed,
            // and startup continues with false. If refreshShortcuts throws, cleanup and the marker
            // are skipped, so the next start tries again.
            if (samePath(current, install)) {
                refreshShortcuts(install, executable.getFileName().toString());
                CleanupResult cleanup = cleanupAndMark(normalizedHome, install, knownUserRoots(), marker);
                if (log != null) {
                    log.channel("updater", "Одноразовая уборка PIMM завершена: " + cleanup);
                }
                return false;
            }
            // A fresh lock held by another start means a migration is already under way, so this
            // start reports true as if it had started one.
            if (!claimMigration(normalizedHome, Instant.now())) {
                if (log != null) {
                    log.channel("updater", "Перенос PIMM уже выполняется; повторный запуск остановлен");
                }
                return true;
            }
            claimOwned = true;
            Files.createDirectories(normalizedHome);
            // The script is rewritten into home on every migration and gets its inputs as separate
            // process arguments.
            Path script = normalizedHome.resolve("migrate-pimm-layout-v1.ps1");
            Files.writeString(script, migrationScript(), StandardCharsets.UTF_8);
            // This process's pid lets the script wait until the running executable and its files
            // are released before moving them. The lock path is passed so the script's finally
            // block deletes it. The child process is started and not waited on.
            new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden",
                "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                "-PimmPid", Long.toString(ProcessHandle.current().pid()),
                "-Current", current.toString(), "-Install", install.toString(),
                "-PimmHome", normalizedHome.toString(), "-Executable", executable.getFileName().toString(),
                "-Lock", migrationClaim(normalizedHome).toString())
                .directory(normalizedHome.toFile()).start();
            // Once the script is running, it owns the lock. Clearing the flag stops a later
            // exception from deleting a lock the script still relies on.
            claimOwned = false;
            if (log != null) {
                log.channel("updater", "PIMM переносится в единую папку: " + install);
            }
            return true;
        } catch (Exception error) {
            if (claimOwned) {
                releaseMigrationClaim(normalizedHome);
            }
            if (log != null) {
                log.error("Не удалось выполнить одноразовую уборку PIMM", error);
            }
            return false;
        }
    }

    /**
     * Any channel except "beta" (case-insensitive), including null, maps to stable. For example,
     * home C:\P with "Beta" gives C:\P\launcher\beta\current.
     */
    static Path canonicalInstall(Path home, String channel) {
        String normalized = "beta".equalsIgnoreCase(channel) ? "beta" : "stable";
        return home.toAbsolutePath().normalize().resolve("launcher").resolve(normalized)
            .resolve("current");
    }

    /**
     * Runs in a fixed order: user roots, then the update workspace, then old rollback copies, then
     * the marker. Any IOException propagates before the marker is written, so a partial cleanup is
     * retried on a later start. All helpers add to one shared MutableCount.
     */
    static CleanupResult cleanupAndMark(Path home, Path current, List<Path> roots, Path marker) throws IOException {
        Path normalizedHome = home.toAbsolutePath().normalize();
        Path normalizedCurrent = current.toAbsolutePath().normalize();
        MutableCount count = new MutableCount();
        for (Path root : roots) {
            cleanupRoot(root, normalizedCurrent, count);
        }
        cleanupUpdateWorkspace(normalizedHome, count);
        cleanupOldTransactions(normalizedHome.resolve("launcher"), count);
        Files.createDirectories(marker.getParent());
        String value = "schema=" + SCHEMA + System.lineSeparator()
            + "state=complete" + System.lineSeparator()
            + "completedAt=" + Instant.now() + System.lineSeparator()
            + "install=" + normalizedCurrent + System.lineSeparator()
            + "removedFiles=" + count.files + System.lineSeparator()
            + "removedDirectories=" + count.directories + System.lineSeparator();
        // Writing to a ".new" sibling and then moving it means readers see either no marker or a
        // complete one. Where an atomic move is unsupported, a plain replacing move is used
        // instead.
        Path temporary = marker.resolveSibling(marker.getFileName() + ".new");
        Files.writeString(temporary, value, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, marker, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, marker, StandardCopyOption.REPLACE_EXISTING);
        }
        // The status text carries counts; for example "completed:3:12" means 3 files and 12
        // directories were removed. The script writes plain "completed" to the same file.
        Files.writeString(home.resolve("launcher-layout-migration-status.txt"),
            "completed:" + count.files + ":" + count.directories, StandardCharsets.UTF_8);
        return new CleanupResult(count.files, count.directories);
    }

    /**
     * Both roots are resolved from the user.home profile. The script instead gets Desktop from
     * GetFolderPath('Desktop'), so the two can differ when that folder is redirected.
     */
    private static List<Path> knownUserRoots() {
        Path profile = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
        List<Path> roots = new ArrayList<>();
        roots.add(profile.resolve("Desktop"));
        roots.add(profile.resolve("Downloads"));
        return roots;
    }

    private static void cleanupRoot(Path root, Path current, MutableCount count) throws IOException {
        Path normalized = root.toAbsolutePath().normalize();
        // Missing roots are skipped, as is a root that is itself the install folder.
        if (!Files.isDirectory(normalized) || samePath(normalized, current)) {
            return;
        }
        try (Stream<Path> children = Files.list(normalized)) {
            for (Path child : children.toList()) {
                Path absolute = child.toAbsolutePath().normalize();
                // The install folder and every ancestor of it are never deleted. For example, if
                // home lay under Desktop\Games, the Desktop\Games entry is skipped whole.
                if (samePath(absolute, current) || current.startsWith(absolute)) {
                    continue;
                }
                // Only regular files are matched against the name pattern. A directory with a
                // matching name falls through to the launcher-image check.
                if (Files.isRegularFile(absolute)
                    && LOOSE_PACKAGE.matcher(absolute.getFileName().toString()).matches()) {
                    Files.deleteIfExists(absolute);
                    count.files++;
                } else if (Files.isDirectory(absolute) && isLauncherImage(absolute)) {
                    // A complete portable root that contains .minecraft is user data,
                    // not just an installer. Remove only its mutable launcher image.
                    if (Files.isDirectory(absolute.resolve(".minecraft"))) {
                        // deleteComponent skips parts that do not exist, so an image missing one
                        // of the two executables is still handled.
                        deleteComponent(absolute.resolve("app"), count);
                        deleteComponent(absolute.resolve("runtime"), count);
                        deleteComponent(absolute.resolve("PIMM.exe"), count);
                        deleteComponent(absolute.resolve("PIMM-Beta.exe"), count);
                    } else {
                        // A launcher image with no .minecraft folder is removed whole, including
                        // any other files in it, and each one is counted.
                        deleteTree(absolute, count);
                    }
                }
            }
        }
    }

    private static void cleanupUpdateWorkspace(Path home, MutableCount count) throws IOException {
        Path updates = home.resolve("launcher-updates");
        if (!Files.isDirectory(updates)) {
            return;
        }
        try (Stream<Path> children = Files.list(updates)) {
            // Everything in the update workspace except the cache directory is removed.
            for (Path child : children.toList()) {
                // The comparison ignores case, so a folder named "Cache" is kept too.
                if (child.getFileName().toString().equalsIgnoreCase("cache")) {
                    continue;
                }
                deleteComponent(child, count);
            }
        }
        // Each of these two script names is counted only when the file actually existed and was
        // deleted.
        for (String name : List.of("install-pimm-update.ps1", "install-pimm-core-update.ps1")) {
            Path file = home.resolve(name);
            if (Files.deleteIfExists(file)) {
                count.files++;
            }
        }
    }

    /**
     * Every subfolder of launcher is treated as a channel folder, and names are lowercased before
     * matching, so case does not matter.
     */
    private static void cleanupOldTransactions(Path launcherRoot, MutableCount count) throws IOException {
        if (!Files.isDirectory(launcherRoot)) {
            return;
        }
        try (Stream<Path> channels = Files.list(launcherRoot)) {
            for (Path channel : channels.filter(Files::isDirectory).toList()) {
                try (Stream<Path> entries = Files.list(channel)) {
                    for (Path entry : entries.toList()) {
                        String name = entry.getFileName().toString().toLowerCase(Locale.ROOT);
                        // The pattern needs a dash and a suffix after the state word.
                        // "current.failed-x" is removed; the script's own "current.previous"
                        // backup, and "current.previous.before-layout-…", do not match and are
                        // kept.
                        if (name.matches("current\\.(?:previous|failed|failed-rollback|before-rollback)-.+")) {
                            deleteComponent(entry, count);
                        }
                    }
                }
                // Jar backups live inside the live install's app folder. Channels with no
                // current\app are skipped.
                Path app = channel.resolve("current").resolve("app");
                if (!Files.isDirectory(app)) {
                    continue;
                }
                try (Stream<Path> entries = Files.list(app)) {
                    for (Path entry : entries.toList()) {
                        String name = entry.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (name.matches("pimm-launcher\\.jar\\.(?:previous|failed|failed-rollback|before-rollback)-.+")) {
                            deleteComponent(entry, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * All three conditions must hold. A folder that has runtime and the app jar but neither
     * executable name is not treated as an image and is never deleted by cleanupRoot.
     */
    private static boolean isLauncherImage(Path directory) {
        return Files.isDirectory(directory.resolve("runtime"))
            && Files.isRegularFile(directory.resolve("app").resolve("pimm-launcher.jar"))
            && (Files.isRegularFile(directory.resolve("PIMM.exe"))
                || Files.isRegularFile(directory.resolve("PIMM-Beta.exe")));
    }

    /**
     * Works for files and whole folders. A file counts only when deleteIfExists reports that it
     * removed it.
     */
    private static void deleteComponent(Path path, MutableCount count) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        if (Files.isDirectory(path)) {
            deleteTree(path, count);
        } else if (Files.deleteIfExists(path)) {
            count.files++;
        }
    }

    private static void deleteTree(Path root, MutableCount count) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse natural order puts each path after everything below it, because a child path
            // sorts after its parent. Each folder is therefore empty by the time it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                if (Files.isDirectory(path)) {
                    Files.deleteIfExists(path);
                    count.directories++;
                } else if (Files.deleteIfExists(path)) {
                    count.files++;
                }
            }
        }
    }

    private static boolean samePath(Path left, Path right) {
        try {
            if (Files.exists(left) && Files.exists(right) && Files.isSameFile(left, right)) {
                return true;
            }
        } catch (IOException ignored) {
            // Fall back to comparing normalized paths below.
        }
        return left.toAbsolutePath().normalize().toString()
            .equalsIgnoreCase(right.toAbsolutePath().normalize().toString());
    }

    /**
     * CREATE_NEW makes creating the lock a single atomic step, so only one process wins. A stale
     * lock is deleted and the write is tried once more. If another process recreates it in
     * between, the second attempt loses. Example: now 10:05, lock modified 10:02; 10:02 is not
     * after 10:03, so the lock is stale.
     */
    static boolean claimMigration(Path home, Instant now) throws IOException {
        Path claim = migrationClaim(home.toAbsolutePath().normalize());
        Files.createDirectories(claim.getParent());
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Files.writeString(claim,
                    "schema=" + SCHEMA + System.lineSeparator()
                        + "startedAt=" + now + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return true;
            } catch (FileAlreadyExistsException occupied) {
                Instant modified = Files.getLastModifiedTime(claim).toInstant();
                if (modified.isAfter(now.minus(CLAIM_STALE_AFTER))) {
                    return false;
                }
                Files.deleteIfExists(claim);
            }
        }
        return false;
    }

    /**
     * A failed delete is ignored here. A lock left behind blocks only until CLAIM_STALE_AFTER has
     * passed.
     */
    static void releaseMigrationClaim(Path home) {
        try {
            Files.deleteIfExists(migrationClaim(home.toAbsolutePath().normalize()));
        } catch (IOException ignored) {
            // A stale claim ages out after two minutes and never blocks correction indefinitely.
        }
    }

    /**
     * The script refuses a lock path outside home\migrations. This path always lies inside it.
     */
    private static Path migrationClaim(Path home) {
        return home.resolve("migrations").resolve(SCHEMA + ".lock");
    }

    private static Path marker(Path home) {
        return home.resolve("migrations").resolve(SCHEMA + ".done");
    }

    /**
     * The two trailing arguments follow the command text and bind to the script block's $install
     * and $exe. On a timeout or a nonzero exit, the process is killed and an IOException is
     * thrown, which makes prepare skip cleanup.
     */
    private static void refreshShortcuts(Path install, String executable)
        throws IOException, InterruptedException {
        Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden",
            "-Command", shortcutCommand(), install.toString(), executable).start();
        try {
            // The || order makes exitValue run only after waitFor returned true, when the process
            // has surely ended.
            if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IOException("Не удалось обновить ярлык PIMM");
            }
        } catch (InterruptedException error) {
            // The interrupt flag is restored before rethrowing, so callers further up still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw error;
        }
    }

    /**
     * Creates or overwrites "PIMM.lnk", or "PIMM Beta.lnk" for the beta executable, on the Desktop
     * and under Start Menu\Programs\PIMM. It then retargets every PIMM*.lnk in those folders and
     * in the taskbar-pinned folder whose target file name equals this executable. Shortcuts to the
     * other channel's executable are left alone.
     */
    static String shortcutCommand() {
        return "& { param($install,$exe) $launcher=Join-Path $install $exe;"
            + "$desktop=[Environment]::GetFolderPath('Desktop');"
            + "$startMenu=Join-Path ([Environment]::GetFolderPath('StartMenu')) 'Programs\\PIMM';"
            + "$pinned=Join-Path ([Environment]::GetFolderPath('ApplicationData')) "
            + "'Microsoft\\Internet Explorer\\Quick Launch\\User Pinned\\TaskBar';"
            + "$shell=New-Object -ComObject WScript.Shell;"
            + "$name=if($exe -ieq 'PIMM-Beta.exe'){'PIMM Beta.lnk'}else{'PIMM.lnk'};"
            + "foreach($destination in @($desktop,$startMenu)){New-Item -ItemType Directory -Force -Path "
            + "$destination|Out-Null;$shortcut=$shell.CreateShortcut((Join-Path $destination $name));"
            + "$shortcut.TargetPath=$launcher;$shortcut.WorkingDirectory=$install;"
            + "$shortcut.IconLocation=$launcher+',0';$shortcut.Save()};"
            + "foreach($location in @($desktop,$startMenu,$pinned)){if(-not(Test-Path -LiteralPath $location)){continue};"
            + "Get-ChildItem -LiteralPath $location -Filter 'PIMM*.lnk' -ErrorAction SilentlyContinue|ForEach-Object{"
            + "$candidate=$shell.CreateShortcut($_.FullName);$target=[IO.Path]::GetFileName($candidate.TargetPath);"
            + "if($target -ieq $exe){$candidate.TargetPath=$launcher;$candidate.WorkingDirectory=$install;"
            + "$candidate.IconLocation=$launcher+',0';$candidate.Save()}}} }";
    }

    /**
     * The script waits for the pid, then pauses 700 ms. It renames any old backup, moves the
     * existing install to ".previous" and moves the four components across, then checks them. Next
     * it starts the moved launcher with the child flag and fails if that exits nonzero within 12
     * seconds. It then runs cleanup, fixes Desktop shortcuts (errors ignored), and writes the
     * marker and status. On failure it deletes the marker, moves everything back, writes "failed:
     * …" and relaunches the old executable. The finally block always deletes the lock.
     */
    static String migrationScript() {
        return String.join("\r\n",
            "param([int]$PimmPid,[string]$Current,[string]$Install,[string]$PimmHome,[string]$Executable,[string]$Lock)",
            "$ErrorActionPreference='Stop'",
            "$stamp=Get-Date -Format 'yyyyMMdd-HHmmss'",
            "$homeFull=[IO.Path]::GetFullPath($PimmHome).TrimEnd('\\')",
            "$launcherRoot=Join-Path $homeFull 'launcher'",
            "$installFull=[IO.Path]::GetFullPath($Install).TrimEnd('\\')",
            "$currentFull=[IO.Path]::GetFullPath($Current).TrimEnd('\\')",
            "$lockFull=[IO.Path]::GetFullPath($Lock)",
            "if(-not $installFull.StartsWith($launcherRoot+'\\',[StringComparison]::OrdinalIgnoreCase)){throw 'Unsafe PIMM install path'}",
            "if(-not $lockFull.StartsWith((Join-Path $homeFull 'migrations')+'\\',[StringComparison]::OrdinalIgnoreCase)){throw 'Unsafe PIMM migration lock path'}",
            "$marker=Join-Path $homeFull 'migrations\\launcher-layout-v1.done'",
            "$status=Join-Path $homeFull 'launcher-layout-migration-status.txt'",
            "$backup=$installFull+'.previous'",
            "$olderBackup=$backup+'.before-layout-'+$stamp",
            "$moved=@()",
            "$installedBackup=$false",
            "$rotatedBackup=$false",
            "Set-Content -LiteralPath $status -Value 'waiting-for-launcher' -Encoding UTF8",
            "Wait-Process -Id $PimmPid -ErrorAction SilentlyContinue",
            "Start-Sleep -Milliseconds 700",
            "try{",
            "  New-Item -ItemType Directory -Force -Path (Split-Path -Parent $installFull) | Out-Null",
            "  if(Test-Path -LiteralPath $backup){Move-Item -LiteralPath $backup -Destination $olderBackup; $rotatedBackup=$true}",
            "  if(Test-Path -LiteralPath $installFull){Move-Item -LiteralPath $installFull -Destination $backup; $installedBackup=$true}",
            "  New-Item -ItemType Directory -Force -Path $installFull | Out-Null",
            "  foreach($name in @('app','runtime','PIMM.exe','PIMM-Beta.exe')){",
            "    $source=Join-Path $currentFull $name; if(Test-Path -LiteralPath $source){Move-Item -LiteralPath $source -Destination $installFull; $moved+=$name}",
            "  }",
            "  $launcher=Join-Path $installFull $Executable",
            "  if(-not(Test-Path -LiteralPath (Join-Path $installFull 'app\\pimm-launcher.jar'))){throw 'PIMM app is missing after migration'}",
            "  if(-not(Test-Path -LiteralPath (Join-Path $installFull 'runtime'))){throw 'PIMM runtime is missing after migration'}",
            "  if(-not(Test-Path -LiteralPath $launcher)){throw 'PIMM executable is missing after migration'}",
            "  $env:PIMM_LAYOUT_MIGRATION_CHILD='1'",
            "  $process=Start-Process -FilePath $launcher -WorkingDirectory $installFull -PassThru",
            "  Start-Sleep -Seconds 12",
            "  if($process.HasExited -and $process.ExitCode -ne 0){throw ('PIMM exited with '+$process.ExitCode)}",
            "  $removedFiles=0; $removedDirectories=0",
            "  function Remove-PimmTree([string]$path){if(-not(Test-Path -LiteralPath $path)){return}; $items=@(Get-ChildItem -LiteralPath $path -Force -Recurse -ErrorAction SilentlyContinue); $script:removedFiles+=@($items|Where-Object{-not $_.PSIsContainer}).Count; $script:removedDirectories+=@($items|Where-Object{$_.PSIsContainer}).Count+1; Remove-Item -LiteralPath $path -Recurse -Force}",
            "  $roots=@([Environment]::GetFolderPath('Desktop'),(Join-Path ([Environment]::GetFolderPath('UserProfile')) 'Downloads'))|Select-Object -Unique",
            "  $packagePattern='(?i)^PIMM(?:-Native|-Beta)?-\\d+\\.\\d+\\.\\d+(?:-(?:beta|dev)(?:\\.\\d+)?)?(?:-portable|-core|-Rescue)?\\.(?:exe|zip)$|^PIMM-(?:Setup|Transition).*\\.exe$|^PIMM(?:-Beta)?-.*(?:Transition|Rescue).*\\.exe$|^PIMM(?:-Beta)?\\.exe$'",
            "  foreach($root in $roots){if(-not(Test-Path -LiteralPath $root)){continue}; foreach($item in @(Get-ChildItem -LiteralPath $root -Force -ErrorAction SilentlyContinue)){",
            "    $full=[IO.Path]::GetFullPath($item.FullName); if($full -ieq $installFull -or $installFull.StartsWith($full+'\\',[StringComparison]::OrdinalIgnoreCase)){continue}",
            "    if(-not $item.PSIsContainer -and $item.Name -match $packagePattern){Remove-Item -LiteralPath $full -Force; $removedFiles++; continue}",
            "    if($item.PSIsContainer -and (Test-Path -LiteralPath (Join-Path $full 'app\\pimm-launcher.jar')) -and (Test-Path -LiteralPath (Join-Path $full 'runtime'))){",
            "      if(Test-Path -LiteralPath (Join-Path $full '.minecraft')){foreach($name in @('app','runtime','PIMM.exe','PIMM-Beta.exe')){Remove-PimmTree (Join-Path $full $name)}}else{Remove-PimmTree $full}",
            "    }",
            "  }}",
            "  $updates=Join-Path $homeFull 'launcher-updates'; if(Test-Path -LiteralPath $updates){foreach($item in @(Get-ChildItem -LiteralPath $updates -Force)){if($item.Name -ine 'cache'){Remove-PimmTree $item.FullName}}}",
            "  foreach($oldScript in @('install-pimm-update.ps1','install-pimm-core-update.ps1')){$path=Join-Path $homeFull $oldScript;if(Test-Path -LiteralPath $path){Remove-Item -LiteralPath $path -Force;$removedFiles++}}",
            "  if($rotatedBackup -and (Test-Path -LiteralPath $olderBackup)){Remove-PimmTree $olderBackup}",
            "  try{$shell=New-Object -ComObject WScript.Shell;$desktop=[Environment]::GetFolderPath('Desktop');$shortcutName=if($Executable -ieq 'PIMM-Beta.exe'){'PIMM Beta.lnk'}else{'PIMM.lnk'};$shortcut=$shell.CreateShortcut((Join-Path $desktop $shortcutName));$shortcut.TargetPath=$launcher;$shortcut.WorkingDirectory=$installFull;$shortcut.IconLocation=$launcher+',0';$shortcut.Save();Get-ChildItem -LiteralPath $desktop -Filter 'PIMM*.lnk' -ErrorAction SilentlyContinue|ForEach-Object{$candidate=$shell.CreateShortcut($_.FullName);$targetName=[IO.Path]::GetFileName($candidate.TargetPath);if($targetName -ieq $Executable){$candidate.TargetPath=$launcher;$candidate.WorkingDirectory=$installFull;$candidate.IconLocation=$launcher+',0';$candidate.Save()}}}catch{}",
            "  New-Item -ItemType Directory -Force -Path (Split-Path -Parent $marker) | Out-Null",
            "  @('schema=launcher-layout-v1','state=complete','completedAt='+[DateTime]::UtcNow.ToString('o'),'install='+$installFull,'removedFiles='+$removedFiles,'removedDirectories='+$removedDirectories)|Set-Content -LiteralPath $marker -Encoding UTF8",
            "  Set-Content -LiteralPath $status -Value 'completed' -Encoding UTF8",
            "}catch{",
            "  $message=$_.Exception.Message; Remove-Item -LiteralPath $marker -Force -ErrorAction SilentlyContinue",
            "  try{foreach($name in $moved){$source=Join-Path $installFull $name;if(Test-Path -LiteralPath $source){Move-Item -LiteralPath $source -Destination $currentFull}}; if(Test-Path -LiteralPath $installFull){Remove-Item -LiteralPath $installFull -Recurse -Force}; if($installedBackup -and (Test-Path -LiteralPath $backup)){Move-Item -LiteralPath $backup -Destination $installFull}; if($rotatedBackup -and (Test-Path -LiteralPath $olderBackup)){Move-Item -LiteralPath $olderBackup -Destination $backup}}catch{$message=$message+'; rollback failed: '+$_.Exception.Message}",
            "  Set-Content -LiteralPath $status -Value ('failed: '+$message) -Encoding UTF8",
            "  $oldLauncher=Join-Path $currentFull $Executable; if(Test-Path -LiteralPath $oldLauncher){Start-Process -FilePath $oldLauncher -WorkingDirectory $currentFull}",
            "}finally{",
            "  Remove-Item -LiteralPath $lockFull -Force -ErrorAction SilentlyContinue",
            "}",
            "");
    }

    /**
     * Totals from one cleanupAndMark pass. The directory count includes every folder walked by
     * deleteTree.
     */
    public record CleanupResult(int removedFiles, int removedDirectories) {
    }

    /**
     * One accumulator passed through every cleanup helper, so a single pass reports combined
     * totals.
     */
    private static final class MutableCount {
        int files;
        int directories;
    }
}
