/*
 * Checks a LaunchPlan before it is started, throwing IOException with a user-facing message at the
 * first failed check, in this order: Java file, working folder, main class, classpath, maximum
 * memory.
 */
package pimm.launcher.launch;

import java.io.IOException;
import java.nio.file.Files;

public final class LaunchValidator {
    public void validate(LaunchPlan plan) throws IOException {
        if (plan == null) {
            throw new IOException("LaunchPlan не создан");
        }
        if (!Files.isRegularFile(plan.javaExecutable())) {
            throw new IOException("Java не найдена: " + plan.javaExecutable());
        }
        if (!Files.isDirectory(plan.workingDirectory())) {
            throw new IOException("Рабочая папка Minecraft не найдена: " + plan.workingDirectory());
        }
        if (plan.mainClass() == null || plan.mainClass().isBlank()) {
            throw new IOException("В LaunchPlan отсутствует mainClass");
        }
        // -cp is looked up first and -classpath only if -cp is absent; the value must be the next
        // argument, so [-cp, a.jar] passes while a trailing [-cp] or [-cp, " "] fails.
        int classpathIndex = plan.jvmArguments().indexOf("-cp");
        if (classpathIndex < 0) {
            classpathIndex = plan.jvmArguments().indexOf("-classpath");
        }
        if (classpathIndex < 0 || classpathIndex + 1 >= plan.jvmArguments().size()
                || plan.jvmArguments().get(classpathIndex + 1).isBlank()) {
            throw new IOException("В LaunchPlan отсутствует classpath");
        }
        // Only the -Xmx prefix is checked, not its value, so a bare "-Xmx" passes.
        boolean hasMaxMemory = plan.jvmArguments().stream().anyMatch(argument -> argument.startsWith("-Xmx"));
        if (!hasMaxMemory) {
            throw new IOException("В LaunchPlan не задан максимальный объём памяти");
        }
    }
}
