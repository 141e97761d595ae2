/*
 * Controller for the yes/no install prompt: its handlers swap the two buttons' images on hover,
 * press and exit, and the click handlers write the user's answer into Main through setDialog. Main
 * supplies the stage and itself before showing, then reads the answer once showAndWait returns.
 * The answer must be set before stage.close, because closing is what releases Main.
 */
package com.telvador.launcher.controller;

import com.telvador.launcher.Main;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ChoiceController {
    @FXML
    private ImageView yesButton;
    @FXML
    private ImageView noButton;
    @FXML
    private Text message;
    private Stage stage;
    /**
     * Receives the answer; it must be set through setMain before either button is clicked.
     */
    private Main main;

    /**
     * Is called when no button is entered.
     */
    public void noEntered() {
        Image image;
        // Re-entering while still pressed keeps the pressed image rather than the hover one.
        if (noButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/noPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/noHovered.png")));
        }
        noButton.setImage(image);
    }

    /**
     * Is called when no button is exited.
     */
    public void noExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/no.png")));
        noButton.setImage(image);
    }

    /**
     * Is called when no button is pressed.
     */
    public void noPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/noPressed.png")));
        noButton.setImage(image);
    }

    /**
     * Is called when no button is clicked.
     */
    public void noClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/no.png")));
        noButton.setImage(image);

        // false makes initButtons return without starting an update.
        main.setDialog(false);
        stage.close();
    }

    /**
     * Is called when yes button is entered.
     */
    public void yesEntered() {
        Image image;
        if (yesButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/yesPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/yesHovered.png")));
        }
        yesButton.setImage(image);
    }

    /**
     * Is called when yes button is exited.
     */
    public void yesExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/yes.png")));
        yesButton.setImage(image);
    }

    /**
     * Is called when yes button is pressed.
     */
    public void yesPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/yesPressed.png")));
        yesButton.setImage(image);
    }

    /**
     * Is called when yes button is clicked.
     */
    public void yesClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/yes.png")));
        yesButton.setImage(image);

        // true lets initButtons go on to the update check.
        main.setDialog(true);
        stage.close();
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
     * Set the controller message.
     */
    public void setMessage(double fontSize) {
        // The prompt text is fixed; only the font size comes from the caller, and Main passes 18.
        message.setText("Le jeu n'est pas present dans ce dossier. Désirez vous l'installer?");
        Font font = new Font(fontSize);
        message.setFont(font);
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
