/*
 * Checks that an update can be applied and builds the PowerShell scripts that apply it after the
 * launcher exits. validate and validateCore are the preconditions for the two update kinds: a full
 * install-folder swap (script) and a compact swap of only app/pimm-launcher.jar (coreScript).
 * executable finds the launcher file both checks require. Each script waits for the given process
 * id, stops leftover processes under the target folder, backs up and replaces files, and runs a
 * hidden health check. It then starts the new launcher, and on any failure restores the backup and
 * records the outcome in the Status and Receipt files.
 */
package pimm.launcher.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Holds only static helpers and script text, so no instance state is shared between calls.
 */
final class UpdateTransaction {
    /**
     * The private constructor blocks instantiation.
     */
    private UpdateTransaction() {
    }

    /**
     * Precondition for the full-folder update. Both paths are made absolute and normalized before
     * comparing, so "C:\PIMM\." and "C:\PIMM" count as the same folder and are rejected. Only the
     * prepared folder is inspected; the install folder may be missing, and the script then skips
     * the backup move.
     */
    static void validate(Path install, Path prepared) throws IOException {
        Path normalizedInstall = install.toAbsolutePath().normalize();
        Path normalizedPrepared = prepared.toAbsolutePath().normalize();
        if (normalizedInstall.equals(normalizedPrepared)) {
            throw new IOException("Папка установки и обновление PIMM совпадают");
        }
        // The returned path is discarded; the call serves only to throw when neither launcher
        // executable is in the prepared folder.
        executable(normalizedPrepared);
        // A prepared folder without a runtime directory is rejected because after the swap it
        // becomes the whole install.
        if (!Files.isDirectory(normalizedPrepared.resolve("runtime"))) {
            throw new IOException("Подготовленное обновление PIMM неполное");
        }
    }

    /**
     * Precondition for the compact update, which replaces only the jar. The executable and runtime
     * directory therefore must already exist in the current folder, not the prepared one. The
     * prepared folder only needs app/pimm-launcher.jar as a regular file.
     */
    static void validateCore(Path current, Path prepared) throws IOException {
        Path normalizedCurrent = current.toAbsolutePath().normalize();
        Path normalizedPrepared = prepared.toAbsolutePath().normalize();
        if (normalizedCurrent.equals(normalizedPrepared)) throw new IOException("Текущая папка и обновление PIMM совпадают");
        // Throws when the current folder has neither launcher name; the result is unused here.
        executable(normalizedCurrent);
        if (!Files.isDirectory(normalizedCurrent.resolve("runtime"))) {
            throw new IOException("Встроенная Java PIMM не найдена");
        }
        // The relative path is resolved against the prepared folder, matching the $source path
        // that coreScript builds.
        if (!Files.isRegularFile(normalizedPrepared.resolve("app/pimm-launcher.jar"))) {
            throw new IOException("Файл компактного обновления PIMM не найден");
        }
    }

    /**
     * Returns the first regular file found, so PIMM-Beta.exe wins when both names exist. A
     * directory with one of these names does not count, and the method never returns null.
     */
    static Path executable(Path directory) throws IOException {
        for (String name : new String[]{"PIMM-Beta.exe", "PIMM.exe"}) {
            Path candidate = directory.resolve(name);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        throw new IOException("В папке отсутствует PIMM-Beta.exe или PIMM.exe");
    }

    /**
     * Builds the full-swap script run after the launcher exits. The caller must bind every param
     * by name. $Prepared is moved to $Install, and the old install goes to $Install.previous; any
     * older .previous is first renamed with a yyyyMMdd-HHmmss stamp. The working directory is set
     * to the parent of $Install, and the status and receipt files are written before the wait. A
     * launch counts as failed only if the process exits nonzero within 12 seconds; a process still
     * running then counts as success.
     */
    static String script() {
        // Lines are joined with CRLF, and the trailing empty element ends the script with one. The
        // $movedInstall and $movedPrepared flags let the catch block undo only the moves that
        // happened. For example, if the health check fails, the new folder goes to
        // $Install.failed-<stamp> and .previous returns to $Install. If the restored install lacks
        // $CurrentExe, the rollback health check uses $Current instead. The relaunch after
        // rollback happens only when that check passes. Desktop shortcut updates sit in an empty
        // catch, so a shortcut error never triggers rollback. Matching shortcuts must name the
        // same exe and agree with the prepared exe on being beta.
        return String.join("\r\n",
                "param([int]$PimmPid,[string]$Current,[string]$Prepared,[string]$Install,[string]$Status,[string]$Receipt,[string]$CurrentExe,[string]$PreparedExe,[string]$ExpectedVersion,[string]$CurrentVersion,[string]$ExpectedChannel)",
                "$ErrorActionPreference='Stop'",
                "function Write-PimmOutcome([string]$StatusValue,[string]$ReceiptValue){",
                "  Set-Content -LiteralPath $Status -Value $StatusValue -Encoding UTF8",
                "  Set-Content -LiteralPath $Receipt -Value $ReceiptValue -Encoding UTF8",
                "}",
                "function Assert-PimmRuntime([string]$Launcher,[string]$Version,[string]$Channel){",
                "  if(-not(Test-Path -LiteralPath $Launcher -PathType Leaf)){throw 'PIMM launcher health target is missing'}",
                "  $health=Start-Process -FilePath $Launcher -ArgumentList @('--update-health-check',$Version,$Channel) -WorkingDirectory (Split-Path -Parent $Launcher) -WindowStyle Hidden -PassThru",
                "  if(-not $health.WaitForExit(20000)){Stop-Process -Id $health.Id -Force -ErrorAction SilentlyContinue; throw 'PIMM update health check timed out'}",
                "  if($health.ExitCode -ne 0){throw ('PIMM update health check failed with '+$health.ExitCode+' for '+$Version+' '+$Channel)}",
                "}",
                "$safeRoot=Split-Path -Parent $Install",
                "New-Item -ItemType Directory -Force -Path $safeRoot | Out-Null",
                "Set-Location -LiteralPath $safeRoot",
                "Write-PimmOutcome 'waiting-for-launcher' ('scheduled: expectedVersion='+$ExpectedVersion+'; channel='+$ExpectedChannel)",
                "Wait-Process -Id $PimmPid -ErrorAction SilentlyContinue",
                "Start-Sleep -Milliseconds 700",
                "$backup=$Install+'.previous'",
                "$stamp=Get-Date -Format 'yyyyMMdd-HHmmss'",
                "$failed=$Install+'.failed-'+$stamp",
                "$installPrefix=$Install+[IO.Path]::DirectorySeparatorChar",
                "$movedInstall=$false",
                "$movedPrepared=$false",
                "try{",
                "  New-Item -ItemType Directory -Force -Path (Split-Path -Parent $Install) | Out-Null",
                "  Get-Process -ErrorAction SilentlyContinue | Where-Object {",
                "    try{$path=$_.Path; $path -and $path.StartsWith($installPrefix,[StringComparison]::OrdinalIgnoreCase)}catch{$false}",
                "  } | Stop-Process -Force -ErrorAction SilentlyContinue",
                "  Start-Sleep -Milliseconds 700",
                "  if(Test-Path -LiteralPath $backup){Move-Item -LiteralPath $backup -Destination ($backup+'-'+$stamp)}",
                "  if(Test-Path -LiteralPath $Install){Move-Item -LiteralPath $Install -Destination $backup; $movedInstall=$true}",
                "  Move-Item -LiteralPath $Prepared -Destination $Install",
                "  $movedPrepared=$true",
                "  $launcher=Join-Path $Install $PreparedExe",
                "  Assert-PimmRuntime $launcher $ExpectedVersion $ExpectedChannel",
                "  $process=Start-Process -FilePath $launcher -WorkingDirectory $Install -PassThru",
                "  Start-Sleep -Seconds 12",
                "  if($process.HasExited -and $process.ExitCode -ne 0){throw ('PIMM exited with '+$process.ExitCode)}",
                "  try{",
                "    $shell=New-Object -ComObject WScript.Shell",
                "    $desktop=[Environment]::GetFolderPath('Desktop')",
                "    $preparedIsBeta=$PreparedExe -match '(?i)^PIMM-Beta\\.'",
                "    $shortcutName=if($preparedIsBeta){'PIMM Beta.lnk'}else{'PIMM.lnk'}",
                "    $shortcutPath=Join-Path $desktop $shortcutName",
                "    $shortcut=$shell.CreateShortcut($shortcutPath)",
                "    $shortcut.TargetPath=$launcher; $shortcut.WorkingDirectory=$Install; $shortcut.IconLocation=$launcher+',0'; $shortcut.Save()",
                "    Get-ChildItem -LiteralPath $desktop -Filter '*.lnk' -ErrorAction SilentlyContinue | ForEach-Object {",
                "      $candidate=$shell.CreateShortcut($_.FullName)",
                "      $betaShortcut=$_.BaseName -match '(?i)beta|\\u0431\\u0435\\u0442\\u0430'",
                "      if([IO.Path]::GetFileName($candidate.TargetPath) -ieq $PreparedExe -and ($preparedIsBeta -eq $betaShortcut)){",
                "        $candidate.TargetPath=$launcher; $candidate.WorkingDirectory=$Install; $candidate.IconLocation=$launcher+',0'; $candidate.Save()",
                "      }",
                "    }",
                "  }catch{}",
                "  Write-PimmOutcome 'installed' ('installed-verified: version='+$ExpectedVersion+'; channel='+$ExpectedChannel)",
                "}catch{",
                "  $message=$_.Exception.Message -replace '[\\r\\n]+',' '",
                "  $rollbackLauncher=$null",
                "  $rollbackVerified=$false",
                "  try{",
                "    if($movedPrepared -and (Test-Path -LiteralPath $Install)){Move-Item -LiteralPath $Install -Destination $failed}",
                "    if($movedInstall -and (Test-Path -LiteralPath $backup)){Move-Item -LiteralPath $backup -Destination $Install}",
                "    $rollbackLauncher=Join-Path $Install $CurrentExe",
                "    if(-not(Test-Path -LiteralPath $rollbackLauncher -PathType Leaf)){$rollbackLauncher=Join-Path $Current $CurrentExe}",
                "    Assert-PimmRuntime $rollbackLauncher $CurrentVersion $ExpectedChannel",
                "    $rollbackVerified=$true",
                "  }catch{$message=$message+'; rollback failed: '+($_.Exception.Message -replace '[\\r\\n]+',' ')}",
                "  if($rollbackVerified){",
                "    Write-PimmOutcome ('rolled-back: '+$message) ('rolled-back-verified: restoredVersion='+$CurrentVersion+'; channel='+$ExpectedChannel+'; failure='+$message)",
                "    Start-Process -FilePath $rollbackLauncher -WorkingDirectory (Split-Path -Parent $rollbackLauncher)",
                "  }else{",
                "    Write-PimmOutcome ('rollback-failed: '+$message) ('rollback-failed: expectedRestoreVersion='+$CurrentVersion+'; channel='+$ExpectedChannel+'; failure='+$message)",
                "  }",
                "}",
                "");
    }

    /**
     * Builds the compact-update script, which swaps only app\pimm-launcher.jar inside $Current and
     * reuses its executable and runtime. Unlike the full script, it works from the parent of the
     * $Status file. The jar is copied rather than moved, so the prepared jar stays in place. The
     * old jar is kept as pimm-launcher.jar.previous, with an older backup renamed using the
     * timestamp.
     */
    static String coreScript() {
        // The same health check runs twice: once with $ExpectedVersion against the new jar and, on
        // failure, once with $CurrentVersion after rollback. Both checks use the same launcher,
        // $Current\$Executable. $moved records whether the old jar reached the backup, and
        // rollback restores it only then. Error messages have line breaks replaced by spaces, so
        // each outcome stays on one line of the status and receipt files.
        return String.join("\r\n",
                "param([int]$PimmPid,[string]$Current,[string]$Prepared,[string]$Status,[string]$Receipt,[string]$Executable,[string]$ExpectedVersion,[string]$CurrentVersion,[string]$ExpectedChannel)",
                "$ErrorActionPreference='Stop'",
                "function Write-PimmOutcome([string]$StatusValue,[string]$ReceiptValue){",
                "  Set-Content -LiteralPath $Status -Value $StatusValue -Encoding UTF8",
                "  Set-Content -LiteralPath $Receipt -Value $ReceiptValue -Encoding UTF8",
                "}",
                "function Assert-PimmRuntime([string]$Launcher,[string]$Version,[string]$Channel){",
                "  if(-not(Test-Path -LiteralPath $Launcher -PathType Leaf)){throw 'PIMM launcher health target is missing'}",
                "  $health=Start-Process -FilePath $Launcher -ArgumentList @('--update-health-check',$Version,$Channel) -WorkingDirectory (Split-Path -Parent $Launcher) -WindowStyle Hidden -PassThru",
                "  if(-not $health.WaitForExit(20000)){Stop-Process -Id $health.Id -Force -ErrorAction SilentlyContinue; throw 'PIMM update health check timed out'}",
                "  if($health.ExitCode -ne 0){throw ('PIMM update health check failed with '+$health.ExitCode+' for '+$Version+' '+$Channel)}",
                "}",
                "$safeRoot=Split-Path -Parent $Status",
                "New-Item -ItemType Directory -Force -Path $safeRoot | Out-Null",
                "Set-Location -LiteralPath $safeRoot",
                "Write-PimmOutcome 'waiting-for-launcher' ('scheduled: expectedVersion='+$ExpectedVersion+'; channel='+$ExpectedChannel)",
                "Wait-Process -Id $PimmPid -ErrorAction SilentlyContinue",
                "Start-Sleep -Milliseconds 700",
                "$target=Join-Path $Current 'app\\pimm-launcher.jar'",
                "$source=Join-Path $Prepared 'app\\pimm-launcher.jar'",
                "$backup=$target+'.previous'",
                "$stamp=Get-Date -Format 'yyyyMMdd-HHmmss'",
                "$moved=$false",
                "try{",
                "  if(-not(Test-Path -LiteralPath $source)){throw 'Compact update file is missing'}",
                "  $prefix=$Current+[IO.Path]::DirectorySeparatorChar",
                "  Get-Process -ErrorAction SilentlyContinue | Where-Object {",
                "    try{$path=$_.Path; $path -and $path.StartsWith($prefix,[StringComparison]::OrdinalIgnoreCase)}catch{$false}",
                "  } | Stop-Process -Force -ErrorAction SilentlyContinue",
                "  Start-Sleep -Milliseconds 500",
                "  if(Test-Path -LiteralPath $backup){Move-Item -LiteralPath $backup -Destination ($backup+'-'+$stamp)}",
                "  if(Test-Path -LiteralPath $target){Move-Item -LiteralPath $target -Destination $backup; $moved=$true}",
                "  Copy-Item -LiteralPath $source -Destination $target",
                "  $launcher=Join-Path $Current $Executable",
                "  Assert-PimmRuntime $launcher $ExpectedVersion $ExpectedChannel",
                "  $process=Start-Process -FilePath $launcher -WorkingDirectory $Current -PassThru",
                "  Start-Sleep -Seconds 12",
                "  if($process.HasExited -and $process.ExitCode -ne 0){throw ('PIMM exited with '+$process.ExitCode)}",
                "  Write-PimmOutcome 'installed' ('installed-verified: version='+$ExpectedVersion+'; channel='+$ExpectedChannel)",
                "}catch{",
                "  $message=$_.Exception.Message -replace '[\\r\\n]+',' '",
                "  $rollbackVerified=$false",
                "  try{",
                "    if($moved -and (Test-Path -LiteralPath $target)){Move-Item -LiteralPath $target -Destination ($target+'.failed-'+$stamp)}",
                "    if($moved -and (Test-Path -LiteralPath $backup)){Move-Item -LiteralPath $backup -Destination $target}",
                "    $launcher=Join-Path $Current $Executable",
                "    Assert-PimmRuntime $launcher $CurrentVersion $ExpectedChannel",
                "    $rollbackVerified=$true",
                "  }catch{$message=$message+'; rollback failed: '+($_.Exception.Message -replace '[\\r\\n]+',' ')}",
                "  if($rollbackVerified){",
                "    Write-PimmOutcome ('rolled-back: '+$message) ('rolled-back-verified: restoredVersion='+$CurrentVersion+'; channel='+$ExpectedChannel+'; failure='+$message)",
                "    Start-Process -FilePath $launcher -WorkingDirectory $Current",
                "  }else{",
                "    Write-PimmOutcome ('rollback-failed: '+$message) ('rollback-failed: expectedRestoreVersion='+$CurrentVersion+'; channel='+$ExpectedChannel+'; failure='+$message)",
                "  }",
                "}",
                "");
    }
}
