/*
 * Builds the game-side files that the launcher needs and that cannot be had here, at run time from
 * the compiled stand-in classes (no binaries are committed): the game client jar (stands in for
 * the Minecraft 1.7.10/Forge client, main class net.minecraft.launchwrapper.Launch), the
 * authlib-injector agent jar, the Windows natives jar with the dll names the launch checks, plain
 * jars for the other libraries the version JSONs name, and a Java 8 runtime home whose release
 * file says 1.8 and whose bin/java runs this machine's Java. Jars get fixed entry times, so the
 * same input always gives the same bytes and hashes.
 */
package pimm.stubs.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class GameJars {
    /** 2020-01-01T00:00:00Z; any fixed time keeps the bytes stable. */
    private static final long ENTRY_TIME = 1_577_836_800_000L;

    private GameJars() {
    }

    /** The game client stand-in: net.minecraft.launchwrapper.Launch and nothing else. */
    public static byte[] client() {
        return jar(Map.of("Main-Class", "net.minecraft.launchwrapper.Launch",
                        "Implementation-Title", "PIMM stand-in for the Minecraft 1.7.10 Forge client"),
                classEntries(net.minecraft.launchwrapper.Launch.class));
    }

    /** The authlib-injector stand-in: an agent whose premain does nothing. */
    public static byte[] authlibInjector() {
        return jar(Map.of("Premain-Class", AuthlibInjectorAgent.class.getName(),
                        "Implementation-Title", "PIMM stand-in for authlib-injector"),
                classEntries(AuthlibInjectorAgent.class));
    }

    /** Windows natives of LWJGL 2 and OpenAL: the dll names the launch checks, for x64 and x86. */
    public static byte[] natives() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : new String[] {"OpenAL64.dll", "lwjgl64.dll", "OpenAL32.dll", "lwjgl.dll"}) {
            entries.put(name, ("PIMM stand-in for " + name + "; never loaded\n").getBytes(StandardCharsets.UTF_8));
        }
        return jar(Map.of("Implementation-Title", "PIMM stand-in for the LWJGL Windows natives"), entries);
    }

    /** A plain jar standing in for the library with this Maven name. */
    public static byte[] library(String name) {
        return jar(Map.of("Implementation-Title", "PIMM stand-in for " + name), Map.of());
    }

    /** A zip of the given entries, in the given order, with fixed times. */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(ENTRY_TIME);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes the Java 8 runtime stand-in under directory and returns its home: a release file for
     * the launcher's probe and a bin/java script that runs the Java this code runs on.
     */
    public static Path java8Home(Path directory) throws IOException {
        Path home = directory.resolve("java8-standin");
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("release"),
                "JAVA_VERSION=\"1.8.0_999\"\nOS_ARCH=\"amd64\"\nIMPLEMENTOR=\"PIMM stand-in\"\n");
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Path script = home.resolve("bin/java");
        Files.writeString(script, "#!/bin/sh\n# PIMM stand-in for a Java 8 runtime\nexec '" + java + "' \"$@\"\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        return home;
    }

    private static byte[] jar(Map<String, String> attributes, Map<String, byte[]> entries) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.forEach((name, value) -> manifest.getMainAttributes().putValue(name, value));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            manifest.write(text);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("META-INF/MANIFEST.MF", text.toByteArray());
        all.putAll(entries);
        return zip(all);
    }

    private static Map<String, byte[]> classEntries(Class<?> type) {
        String name = type.getName().replace('.', '/') + ".class";
        try (InputStream input = type.getClassLoader().getResourceAsStream(name)) {
            if (input == null) {
                throw new IOException("Compiled stand-in class missing: " + name);
            }
            return Map.of(name, input.readAllBytes());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
