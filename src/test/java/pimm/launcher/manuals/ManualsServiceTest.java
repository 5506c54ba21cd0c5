package pimm.launcher.manuals;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manuals viewer's sync. The signed manifest comes from the default API bases, which can't be
 * reached from a test, so every run here takes the fallback: the cached revision, else the book
 * bundled in the jar.
 */
class ManualsServiceTest {
    @TempDir
    Path home;

    private ManualLibrary synchronize() throws Exception {
        return new ManualsService(null).synchronize(home, null, "a".repeat(32), "stable", (stage, value) -> { });
    }

    @Test
    void withoutTheServerTheCachedRevisionOpensElseTheBundledBook() throws Exception {
        ManualLibrary bundled = synchronize();
        assertEquals("Мануалы PIMM", bundled.title());
        assertTrue(Files.isRegularFile(bundled.sections().getFirst().pages().getFirst().file()));

        Path cached = Files.createDirectories(home.resolve("manuals/versions/0a1b2c3d"));
        Files.writeString(cached.resolve("guide.html"), "<p>Reactor</p>");
        Files.writeString(cached.resolve("index.json"), "{\"title\":\"Server guide\",\"sections\":[{\"title\":\"S\","
                + "\"pages\":[{\"id\":\"guide\",\"title\":\"Guide\",\"file\":\"guide.html\"}]}]}");
        Files.writeString(home.resolve("manuals/current.txt"), "0a1b2c3d\n");
        assertEquals("Server guide", synchronize().title());

        Files.delete(cached.resolve("index.json"));
        assertEquals("Мануалы PIMM", synchronize().title());
        assertEquals(bundled.root(), synchronize().root());
    }
}
