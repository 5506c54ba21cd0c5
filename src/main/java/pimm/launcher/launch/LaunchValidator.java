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
        int classpath = plan.jvmArguments().indexOf("-cp");
        if (classpath < 0) {
            classpath = plan.jvmArguments().indexOf("-classpath");
        }
        if (classpath < 0 || classpath + 1 >= plan.jvmArguments().size()
                || plan.jvmArguments().get(classpath + 1).isBlank()) {
            throw new IOException("В LaunchPlan отсутствует classpath");
        }
        boolean maxMemory = plan.jvmArguments().stream().anyMatch(argument -> argument.startsWith("-Xmx"));
        if (!maxMemory) {
            throw new IOException("В LaunchPlan не задан максимальный объём памяти");
        }
    }
}
