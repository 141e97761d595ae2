/*
 * Controller for the error popup loaded from alert.fxml: it swaps the OK button's image on hover,
 * press and exit, and closes its stage on click. Main supplies the stage and the message before
 * showing it.
 */
package com.telvador.launcher.controller;

import com.telvador.launcher.Main;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class AlertController {
    @FXML
    private ImageView okButton;
    @FXML
    private Text message;
    private Stage stage;

    /**
     * Is called when ok button is entered.
     */
    public void okEntered() {
        Image image;
        // Entering while the button is still pressed, for example re-entering during a drag, keeps
        // the pressed image instead of the hover one.
        if (okButton.isPressed()) {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/okPressed.png")));
        } else {
            image = new Image(String.valueOf(Main.class.getResource("assets/buttons/okHovered.png")));
        }
        okButton.setImage(image);
    }

    /**
     * Is called when ok button is exited.
     */
    public void okExited() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/ok.png")));
        okButton.setImage(image);
    }

    /**
     * Is called when ok button is pressed.
     */
    public void okPressed() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/okPressed.png")));
        okButton.setImage(image);
    }

    /**
     * Is called when ok button is clicked.
     */
    public void okClicked() {
        Image image = new Image(String.valueOf(Main.class.getResource("assets/buttons/ok.png")));
        okButton.setImage(image);

        // Closing returns from showAndWait in Main.showPopup, so setStage must have been called
        // first.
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
     *
     * @param message   message to display to the user
     */
    public void setMessage(String message, double fontSize) {
        // The font is rebuilt at the given size in the default family; Main passes 18.
        this.message.setText(message);
        Font font = new Font(fontSize);
        this.message.setFont(font);
    }
}
