/*
 * Starts the game from a LaunchPlan, reports its pid, passes each line of combined stdout and
 * stderr to a callback, and returns pid, exit code and runtime once it ends. run blocks the
 * calling thread until the process exits.
 */
package pimm.launcher.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

public final class MinecraftProcessManager {
    public MinecraftProcess run(LaunchPlan plan, Consumer<String> output, Consumer<Long> started)
            throws IOException, InterruptedException {
        Instant start = Instant.now();
        Process process = new ProcessBuilder(plan.command())
                .directory(plan.workingDirectory().toFile())
                .redirectErrorStream(true)
                .start();
        started.accept(process.pid());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.accept(line);
            }
        }
        // Reached only after the output stream ends, which normally happens when the process
        // exits.
        int exitCode = process.waitFor();
        return new MinecraftProcess(process.pid(), exitCode, Duration.between(start, Instant.now()));
    }

    public record MinecraftProcess(long pid, int exitCode, Duration runtime) {
    }
}
