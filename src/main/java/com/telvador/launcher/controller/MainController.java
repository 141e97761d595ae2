/*
 * Controller for the main window: it swaps the images of the help, options and play buttons, opens
 * the help page, opens the options window through Main, and starts the game process. Main wires it
 * with setMain and setHostServices right after loading main.fxml. Main then drives it through
 * disablePlayButton, and setProgressText also changes the window. Both setters must run before any
 * click handler uses them.
 */
package com.telvador.launcher.controller;

import com.telvador.launcher.Main;
import com.telvador.launcher.services.Os;

import java.io.IOException;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

public class MainController {
    /**
     * Used by helpClicked to open the help page in the desktop browser.
     */
    private HostServices hostServices;
    @FXML
    private ImageView helpButton;
    @FXML
    private ImageView optionsButton;
    @FXML
    private ImageView playButton;
    @FXML
    private Text progressText;

    /**
     * Gives access to the install path and the options window; set by Main after loading.
     */
    private Main main;

    /**
     * Is called when help button is entered.
     */
    public void helpEntered() {
        Image image;
        // Re-entering while still pressed keeps the pressed image, so a drag back onto the button
        // still looks pressed.
        if (helpButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/helpPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/helpHovered.png")));
        }
        helpButton.setImage(image);
    }

    /**
     * Is called when help button is exited.
     */
    public void helpExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/help.png")));
        helpButton.setImage(image);
    }

    /**
     * Is called when help button is pressed.
     */
    public void helpPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/helpPressed.png")));
        helpButton.setImage(image);
    }

    /**
     * Is called when help button is clicked.
     */
    public void helpClicked() {
        // The normal image is restored before the browser opens, so the button does not stay in
        // its pressed look.
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/help.png")));
        helpButton.setImage(image);

        // Open the browser to FAQ
        hostServices.showDocument("https://www.game-server.example/foire_au_questions");
    }

    /**
     * Is called when options button is entered.
     */
    public void optionsEntered() {
        Image image;
        if (optionsButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/optionsPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/optionsHovered.png")));
        }
        optionsButton.setImage(image);
    }

    /**
     * Is called when options button is exited.
     */
    public void optionsExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/options.png")));
        optionsButton.setImage(image);
    }

    /**
     * Is called when options button is pressed.
     */
    public void optionsPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/optionsPressed.png")));
        optionsButton.setImage(image);
    }

    /**
     * Is called when options button is clicked.
     */
    public void optionsClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/options.png")));
        optionsButton.setImage(image);

        // Blocks until the options window closes, because showOptions uses showAndWait; Main then
        // re-checks the install path.
        main.showOptions();
    }

    /**
     * Is called when play button is entered.
     */
    public void playEntered() {
        Image image;
        if (playButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/playPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/playHovered.png")));
        }
        playButton.setImage(image);
    }

    /**
     * Is called when play button is exited.
     */
    public void playExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/play.png")));
        playButton.setImage(image);
    }

    /**
     * Is called when play button is pressed.
     */
    public void playPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/playPressed.png")));
        playButton.setImage(image);
    }

    /**
     * Is called when play button is clicked.
     */
    public void playClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/play.png")));
        playButton.setImage(image);

        // The path from Main ends with a separator, so the install folder plus the app bundle's
        // inner executable (macOS) or the exe (Windows) forms the command. Other systems do
        // nothing. A launch failure is only printed to stderr, and the launcher does not wait for
        // the game.
        if (Os.isMac()) {
            try {
                // A one-element array keeps the path, which contains spaces, as a single argument
                // instead of letting exec(String) split it on whitespace.
                String[] program = {main.getInstallationPath() + "World of Warcraft.app/Contents/MacOS/World of Warcraft"};
                Runtime.getRuntime().exec(program);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (Os.isWindows()) {
            try {
                String[] program = {main.getInstallationPath() + "wow.exe"};
                Runtime.getRuntime().exec(program);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disable play button.
     *
     * @param status true to disable, false to enable.
     */
    public void disablePlayButton(boolean status) {
        Image image;
        // The image and the disabled state move together. setDisable also stops the ImageView
        // receiving mouse events, so playClicked cannot fire while it is greyed.
        if (status) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/playDisabled.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/play.png")));
        }
        playButton.setImage(image);
        playButton.setDisable(status);
    }

    /**
     * Update main progress text with the string in parameter.
     * @param newText content to set to text field.
     */
    public void setProgressText(String newText) {
        // JavaFX nodes must be changed on the FX thread, and the Updater calls this from its own
        // threads, so the change goes through Platform.runLater.
        Platform.runLater(() -> progressText.setText(newText));
    }

    /**
     * Pass host services to controller to have access to showDocument
     * @param hostServices passed from main.
     */
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Access main object methods.
     *
     * @param main main object.
     */
    public void setMain(Main main) {
        this.main = main;
    }
}
