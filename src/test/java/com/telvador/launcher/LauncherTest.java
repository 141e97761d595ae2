/*
 * Test helper: starts the JavaFX toolkit once per test class, keeps the launcher's Preferences
 * node empty between tests, finds the launcher's windows by title and clicks their image buttons.
 */
package com.telvador.launcher;

import com.telvador.launcher.services.Updater;

import host.MacHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import server.UpdateServer;

import static org.junit.jupiter.api.Assertions.fail;

public abstract class LauncherTest {
    protected static final Path SERVED = Path.of("stubs/server/files");
    protected static final String TITLE = "Launcher Terre d'Ysera 3.3.5";
    protected static Preferences preferences;
    private static Server server;

    @BeforeAll
    static void startToolkit() throws Exception {
        preferences = Preferences.userRoot().node(Main.class.getName());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // Already started by an earlier test of this class
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Serves the stand-in game folder on a free port and points the Updater at it.
     */
    protected static void serveGame() throws Exception {
        server = UpdateServer.start(SERVED, 0);
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("launcher.updateServer", "http://localhost:" + port + "/");
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Stores the folder and starts the real Main as the macOS host stand-in does.
     */
    protected static Stage startOnMac(Path installPath) throws Exception {
        preferences.put("installPath", installPath.toString());
        Platform.runLater(() -> {
            try {
                new MacHost().start(new Stage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return waitForStage(TITLE);
    }

    @BeforeEach
    void clearPreferences() throws Exception {
        preferences.clear();
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // Main lets the toolkit exit with its last window: keep it for the next test.
            Platform.setImplicitExit(false);
            Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w).toList().forEach(Stage::close);
            return null;
        });
    }

    protected static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Condition not met in 60 s");
    }

    protected static Stage waitForStage(String title) throws Exception {
        Stage[] found = new Stage[1];
        waitUntil(() -> (found[0] = call(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null))) != null);
        return found[0];
    }

    protected static <T> T call(Callable<T> call) {
        try {
            return onFx(call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Node node(Stage stage, String id) throws Exception {
        return onFx(() -> stage.getScene().lookup("#" + id));
    }

    protected static String text(Stage stage, String id) throws Exception {
        return onFx(() -> ((Text) stage.getScene().lookup("#" + id)).getText());
    }

    /**
     * Sends a mouse event to a node without waiting, since a click may open a modal window.
     */
    protected static void mouse(Stage stage, String id, EventType<MouseEvent> type) {
        Platform.runLater(() -> stage.getScene().lookup("#" + id).fireEvent(new MouseEvent(type, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
    }

    protected static void click(Stage stage, String id) {
        mouse(stage, id, MouseEvent.MOUSE_CLICKED);
    }

    /**
     * Waits until the Updater has recorded today's update and its thread has ended, then until the
     * FX changes it queued are done.
     */
    protected static void waitForUpdate() throws Exception {
        waitUntil(() -> LocalDate.now().toString().equals(preferences.get("lastUpdate", null)));
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(Updater.class.getName()))));
        onFx(() -> null);
    }

    /**
     * Copies the served game folder into a folder, as an install would leave it.
     */
    protected static void install(Path folder) throws Exception {
        try (Stream<Path> files = Files.walk(SERVED)) {
            for (Path source : files.toList()) {
                Path target = folder.resolve(SERVED.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else if (!source.endsWith("Manifest.xml")) {
                    Files.copy(source, target);
                }
            }
        }
    }
}
