/*
 * Folder, options, reset and play jobs through the real Main as the macOS host stand-in starts it,
 * in a temporary folder, with the Updater pointed at the stand-in server.
 */
package com.telvador.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets its own empty temporary folder from JUnit, while LauncherTest clears the
 * preferences before each test and closes every stage after it.
 */
class MacHostTest extends LauncherTest {
    @TempDir
    Path folder;

    @BeforeAll
    static void startServer() throws Exception {
        // Runs once for the class and sets launcher.updateServer to the server's free port, so it
        // must come before any startOnMac call.
        serveGame();
    }

    @Test
    void missingFolderShowsThePopup() throws Exception {
        // The absent subfolder is never created, so the stored installPath names a folder that
        // does not exist.
        Stage window = startOnMac(folder.resolve("absent"));
        Stage popup = waitForStage("Erreur");

        assertTrue(text(popup, "message").contains("n’existe pas"));
        assertTrue(node(window, "playButton").isDisabled());
    }

    @Test
    void refusingTheInstallStartsNothing() throws Exception {
        Stage window = startOnMac(folder);
        // An existing but empty folder is expected to bring up the Information choice rather than
        // the error popup.
        Stage choice = waitForStage("Information");

        click(choice, "noButton");
        waitUntil(() -> !call(choice::isShowing));
        // Gives any late background work two seconds to write into the folder before checking that
        // it is still empty.
        Thread.sleep(2000);
        assertTrue(node(window, "playButton").isDisabled());
        try (var files = Files.list(folder)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void optionsShowTheFolderResetAndReturn() throws Exception {
        install(folder);
        // Puts one file in each of five folders, so the reset can be checked for removing WTF,
        // Movies, Logs and Errors while keeping Interface/AddOns.
        for (String name : new String[] {"WTF/Account/config.wtf", "Movies/intro.avi", "Logs/a.log", "Errors/b.txt", "Interface/AddOns/x.lua"}) {
            Files.createDirectories(folder.resolve(name).getParent());
            Files.writeString(folder.resolve(name), name);
        }
        Stage window = startOnMac(folder);
        // Lets the update finish, including its queued FX changes, before the clicks, so they do
        // not race it.
        waitForUpdate();

        click(window, "optionsButton");
        Stage options = waitForStage("Options");
        // The shown path ends with a slash, e.g. "/tmp/junit1/" for a folder "/tmp/junit1".
        assertEquals(folder + "/", text(options, "pathText"));
        assertFalse(node(options, "updateButton").isDisabled());
        assertFalse(node(options, "defaultButton").isDisabled());

        click(options, "defaultButton");
        // Only Errors is polled; the other three folders are then expected to be gone already.
        waitUntil(() -> !Files.exists(folder.resolve("Errors")));
        for (String name : new String[] {"WTF", "Movies", "Logs"}) {
            assertFalse(Files.exists(folder.resolve(name)), name);
        }
        assertTrue(Files.exists(folder.resolve("Interface/AddOns/x.lua")));

        click(options, "returnButton");
        waitUntil(() -> !call(options::isShowing));
    }

    @Test
    void playRunsTheGame() throws Exception {
        install(folder);
        Stage window = startOnMac(folder);
        waitForUpdate();

        assertFalse(node(window, "playButton").isDisabled());
        click(window, "playButton");
        // waitUntil polls for up to 60 s for a file named ran in the bundle's MacOS folder.
        waitUntil(() -> Files.exists(folder.resolve("World of Warcraft.app/Contents/MacOS/ran")));
    }
}
