/*
 * The update job through the real Updater as Main starts it under the macOS host stand-in, against
 * the stand-in server on localhost.
 */
package com.telvador.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdaterTest extends LauncherTest {
    /**
     * Executable inside the app bundle; it is compared byte for byte and must end up executable.
     */
    private static final String GAME = "World of Warcraft.app/Contents/MacOS/World of Warcraft";
    /**
     * Fixed old modification time; finding it unchanged after an update shows the file was not
     * rewritten.
     */
    private static final FileTime OLD = FileTime.fromMillis(1_000_000_000_000L);
    @TempDir
    Path root;

    @BeforeAll
    static void startServer() throws Exception {
        serveGame();
    }

    @Test
    void firstUpdateInstallsTheGameAndEnablesPlay() throws Exception {
        // The game folder sits inside root so the test can check that nothing else was written
        // next to it.
        Path folder = root.resolve("game");
        // A file left in Cache lets the test check that the whole Cache folder is removed.
        Files.createDirectories(folder.resolve("Cache/Data"));
        Files.writeString(folder.resolve("Cache/Data/old.bin"), "old");
        Stage window = startOnMac(folder);

        click(waitForStage("Information"), "yesButton");
        waitForUpdate();

        for (String name : new String[] {"realmlist.wtf", "Data Files/common.txt", GAME}) {
            assertArrayEquals(Files.readAllBytes(SERVED.resolve(name)), Files.readAllBytes(folder.resolve(name)), name);
        }
        // Polled rather than asserted, in case the execute permission is set after the files are
        // written.
        waitUntil(() -> Files.isExecutable(folder.resolve(GAME)));
        assertFalse(Files.exists(folder.resolve("Win")));
        assertFalse(Files.exists(folder.resolve("Cache")));
        try (var outside = Files.list(root)) {
            // Only the game folder itself is expected in root.
            assertEquals(1, outside.count());
        }
        assertFalse(node(window, "playButton").isDisabled());
        assertEquals(LocalDate.now().toString(), preferences.get("lastUpdate", null));
    }

    @Test
    void weekOldUpdateDownloadsChangedFilesOnly() throws Exception {
        install(root);
        Files.writeString(root.resolve("realmlist.wtf"), "set realmlist old");
        Files.setLastModifiedTime(root.resolve("Data Files/common.txt"), OLD);
        preferences.put("lastUpdate", LocalDate.now().minusDays(8).toString());
        startOnMac(root);
        waitForUpdate();

        assertEquals(Files.readString(SERVED.resolve("realmlist.wtf")), Files.readString(root.resolve("realmlist.wtf")));
        assertEquals(OLD, Files.getLastModifiedTime(root.resolve("Data Files/common.txt")));
    }

    @Test
    void recentUpdateKeepsChangedFiles() throws Exception {
        install(root);
        Files.writeString(root.resolve("realmlist.wtf"), "set realmlist old");
        preferences.put("lastUpdate", LocalDate.now().minusDays(7).toString());
        startOnMac(root);
        waitForUpdate();

        assertEquals("set realmlist old", Files.readString(root.resolve("realmlist.wtf")));
    }
}
