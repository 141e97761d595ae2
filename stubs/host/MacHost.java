/*
 * Stand-in for a macOS host, so the launcher's folder, options, reset, update and play jobs run on
 * this machine. It starts the JavaFX toolkit as on this system, then makes os.name report macOS
 * and hands the stage to the real Main. Start it with: mvn javafx:run -Dlauncher.mainClass=host.MacHost
 */
package host;

import com.telvador.launcher.Main;

import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.stage.Stage;

public class MacHost extends Application {
    @Override
    public void start(Stage stage) throws ClassNotFoundException {
        // The Preferences factory and the socket options are chosen from os.name on first use:
        // take this system's first.
        Preferences.userRoot();
        Class.forName("jdk.net.ExtendedSocketOptions");
        System.setProperty("os.name", "Mac OS X");
        new Main().start(stage);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
