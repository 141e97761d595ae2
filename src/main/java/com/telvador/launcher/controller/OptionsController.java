/*
 * Controller for the options window: it lets the user pick the install folder, delete four named
 * folders inside it, and close the window. It keeps the button images and enabled states in step
 * with Main. Main calls setStage and setMain, then initController, which reads the path and update
 * status from Main; updateClicked repeats initController after storing a new path. When the window
 * closes, Main re-runs its start-up checks, which is how a new path leads to an update.
 */
package com.telvador.launcher.controller;

import com.telvador.launcher.Main;
import com.telvador.launcher.services.Files;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class OptionsController {
    @FXML
    private ImageView updateButton;
    @FXML
    private ImageView defaultButton;
    @FXML
    private ImageView returnButton;
    @FXML
    private Text pathText;
    private Stage stage;
    /**
     * Source of the install path and update status, and target of path changes; must be set before
     * initController.
     */
    private Main main;

    /**
     * Is called when update button is entered.
     */
    public void updateEntered() {
        Image image;
        // Re-entering while still pressed keeps the pressed image rather than the hover one.
        if (updateButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/updatePressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/updateHovered.png")));
        }
        updateButton.setImage(image);
    }

    /**
     * Is called when update button is exited.
     */
    public void updateExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/update.png")));
        updateButton.setImage(image);
    }

    /**
     * Is called when update button is pressed.
     */
    public void updatePressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/updatePressed.png")));
        updateButton.setImage(image);
    }

    /**
     * Is called when update button is clicked.
     */
    public void updateClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/update.png")));
        updateButton.setImage(image);

        DirectoryChooser directoryChooser = new DirectoryChooser();
        // showDialog blocks until a folder is chosen or the chooser is cancelled; a cancel returns
        // null and nothing changes.
        File selectedDirectory = directoryChooser.showDialog(stage);

        if (selectedDirectory != null) {
            // String.valueOf on a File gives its path. Saving persists it and sets needUpdate in
            // Main when it differs. Backdating lastUpdate a year makes clientUpdateNeeded return
            // true.
            main.setInstallationPath(String.valueOf(selectedDirectory), true);
            main.setLastUpdate(LocalDate.now().minusYears(1).toString());

            // Refreshes the path label and button states so they reflect the new path.
            initController();
        }
    }

    /**
     * Disable update button.
     *
     * @param status true to disable, false to enable.
     */
    private void disableUpdateButton(boolean status) {
        Image image;
        if (status) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/updateDisabled.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/update.png")));
        }
        updateButton.setImage(image);
        // setDisable also stops mouse events, so a greyed update button cannot open the chooser.
        updateButton.setDisable(status);
    }

    private void initPathText() {
        // getInstallationPath already ends with a separator, so the label shows the path with a
        // trailing separator, or "Aucun" when no path is set.
        if (main.getInstallationPath() == null) {
            pathText.setText("Aucun");
        } else {
            pathText.setText(main.getInstallationPath());
        }
    }

    /**
     * Is called when default button is entered.
     */
    public void defaultEntered() {
        Image image;
        if (defaultButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/defaultPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/defaultHovered.png")));
        }
        defaultButton.setImage(image);
    }

    /**
     * Is called when default button is exited.
     */
    public void defaultExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/default.png")));
        defaultButton.setImage(image);
    }

    /**
     * Is called when default button is pressed.
     */
    public void defaultPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/defaultPressed.png")));
        defaultButton.setImage(image);
    }

    /**
     * Is called when default button is clicked.
     */
    public void defaultClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/default.png")));
        defaultButton.setImage(image);

        // The four folders are deleted in this order. An IOException from one skips the rest and
        // is only printed to stderr, with no message to the user.
        try {
            resetGame("WTF");
            resetGame("Movies");
            resetGame("Logs");
            resetGame("Errors");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void resetGame(String folder) throws IOException {
        // The folder name is appended directly, relying on the trailing separator from
        // getInstallationPath. Missing folders are skipped. Files here is this program's services
        // class, not java.nio.file.Files.
        File target = new File(main.getInstallationPath() + folder);
        if (target.exists()) {
            Files.delete(target);
        }
    }

    /**
     * Disable default button.
     *
     * @param status true to disable, false to enable.
     */
    private void disableDefaultButton(boolean status) {
        Image image;
        if (status) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/defaultDisabled.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/default.png")));
        }
        defaultButton.setImage(image);
        defaultButton.setDisable(status);
    }

    private void initDefaultButton() {
        // Reset is offered only when a path is set, exists on disk, holds the game app bundle, and
        // no update is running; otherwise the button is greyed and ignores clicks.
        if (main.getInstallationPath() != null && new File(main.getInstallationPath()).exists() &&
                new File(main.getInstallationPath() + "/World of Warcraft.app").exists() &&
                !main.isUpdating()) {
            disableDefaultButton(false);
        } else {
            disableDefaultButton(true);
        }

        // Choosing a new folder is blocked only while an update is flagged as running.
        if (main.isUpdating()) {
            disableUpdateButton(true);
        } else {
            disableUpdateButton(false);
        }
    }

    /**
     * Is called when return button is entered.
     */
    public void returnEntered() {
        Image image;
        if (returnButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/returnPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/returnHovered.png")));
        }
        returnButton.setImage(image);
    }

    /**
     * Is called when return button is exited.
     */
    public void returnExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/return.png")));
        returnButton.setImage(image);
    }

    /**
     * Is called when return button is pressed.
     */
    public void returnPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/returnPressed.png")));
        returnButton.setImage(image);
    }

    /**
     * Is called when return button is clicked.
     */
    public void returnClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/return.png")));
        returnButton.setImage(image);

        // Closing returns from showAndWait in Main.showOptions, which then re-checks the install
        // path unless an update is running.
        stage.close();
    }

    public void initController() {
        // Both steps read from Main, so setMain must have run before this is called.
        initDefaultButton();
        initPathText();
    }

    /**
     * Set the stage of this popup.
     *
     * @param stage stage of the popup.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Set main to have access to main methods.
     *
     * @param main main object.
     */
    public void setMain(Main main) {
        this.main = main;
    }
}
