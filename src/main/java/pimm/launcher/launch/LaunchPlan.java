/*
 * Holds everything needed to start the game process and flattens it into one command line in fixed
 * order: Java executable, JVM arguments, main class, then game arguments.
 */
package pimm.launcher.launch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public record LaunchPlan(
        Path javaExecutable,
        List<String> jvmArguments,
        String mainClass,
        List<String> gameArguments,
        Path workingDirectory,
        Path nativesDirectory) {
    public LaunchPlan {
        jvmArguments = List.copyOf(jvmArguments);
        gameArguments = List.copyOf(gameArguments);
    }

    public List<String> command() {
        List<String> command = new ArrayList<>();
        // Made absolute here, so a relative javaExecutable resolves against the launcher's current
        // directory.
        command.add(javaExecutable.toAbsolutePath().toString());
        command.addAll(jvmArguments);
        command.add(mainClass);
        command.addAll(gameArguments);
        return List.copyOf(command);
    }
}
