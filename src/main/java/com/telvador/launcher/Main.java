/*
 * Builds the JavaFX launcher window, loads the stored settings, and decides at start-up whether
 * the game can be played or must first be fetched. start reads the install path and last-update
 * date from user Preferences and sets up the primary stage; initRootLayout then loads the main
 * view and calls initButtons. initButtons checks the path, may ask through a modal choice popup
 * whether to install, and starts an Updater on a background thread. Controllers call back into
 * this class: ChoiceController writes the dialog answer, and OptionsController changes the path
 * before showOptions re-runs the checks.
 */
package com.telvador.launcher;

import com.telvador.launcher.controller.AlertController;
import com.telvador.launcher.controller.ChoiceController;
import com.telvador.launcher.controller.MainController;
import com.telvador.launcher.controller.OptionsController;
import com.telvador.launcher.services.Os;
import com.telvador.launcher.services.Updater;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

public class Main extends Application {

    private Stage primaryStage;
    private String installationPath;
    private MainController mainController;
    /**
     * Answer from the choice popup. ChoiceController sets it through setDialog while the popup is
     * open, and initButtons reads it after showAndWait returns. start clears it to false.
     */
    private boolean dialog;
    /**
     * Raised by initButtons when it starts an Updater; while it is true, showOptions does not
     * re-run initButtons. It is changed only through setUpdateStatus.
     */
    private boolean update;
    /**
     * Set whenever setInstallationPath receives a different path, and unconditionally by
     * initRootLayout; initButtons starts an Updater only while it is true.
     */
    private boolean needUpdate;
    /**
     * Date of the last client update, stored under the Preferences key "lastUpdate" and compared
     * with today by clientUpdateNeeded.
     */
    private LocalDate lastUpdate;

    /**
     * Initialize the main frame from a FXML file.
     */
    private void initRootLayout() {
        // Controller wiring comes before initButtons, because initButtons may disable the play
        // button and hands mainController to the Updater.
        try {
            // Load main frame from fxml file
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("view/main.fxml"));
            Pane rootLayout = loader.load();

            // Show the scene containing the main frame
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);

            // Give the controller access to the main app
            mainController = loader.getController();
            mainController.setMain(this);

            // Give the controller access to hostServices
            mainController.setHostServices(getHostServices());

            // Forces the update branch on every launch, whatever setInstallationPath decided while
            // the preferences were read.
            this.needUpdate = true;

            // The main window is shown before initButtons, so its modal popups open over a visible
            // owner.
            primaryStage.show();

            // Manage buttons
            initButtons(mainController);
        } catch (IOException e) {
            // Warning popup
            errorPopup(e);
        }
    }

    /**
     * Update the launcher or set no installation folder popup if needed.
     *
     * @param controller main controller to have the status of play button
     */
    private void initButtons(MainController controller) {
        // Three cases: no path, a path missing on disk, or a valid path. In the first two, the
        // play button stays disabled and a blocking error popup is the only action.
        if (getInstallationPath() == null) {                        // No path choosen
            // Disable play button
            controller.disablePlayButton(true);
            // Warn user about missing game installation
            showPopup("Le dossier d’installation n’est pas défini. Veuillez le définir dans les options.");
        } else if (!new File(getInstallationPath()).exists()) {    // Path is not valid
            // Disable play button
            controller.disablePlayButton(true);
            // Warn user about invalid path
            showPopup("Le dossier d’installation défini n’existe pas. Veuillez le définir dans les options.");
        } else {
            // Check if the World of Warcraft app or exe exists
            String appName;
            // getInstallationPath already ends with a separator, so appending appName gives the
            // full path of the game file for this OS.
            if (Os.isMac()) {
                appName = "World of Warcraft.app";
            } else if (Os.isWindows()) {
                appName = "wow.exe";
            } else {
                appName = "";
            }
            if (!new File(getInstallationPath() + appName).exists()) {
                // Ask the user if he wants to reinstall the game
                this.setLastUpdate(LocalDate.now().minusYears(1).toString());
                controller.disablePlayButton(true);
                // choicePopup blocks until its stage closes, so getDialog then holds the user's
                // answer.
                choicePopup();
                if (!getDialog()) {
                    // User has refused, do nothing
                    return;
                }
            }

            // The update flag is raised before the thread starts, so a later showOptions will not
            // start a second Updater. The work runs off the JavaFX thread, so the window keeps
            // responding.
            if (isNeedUpdate()) {
                /* Update if needed */
                setUpdateStatus(true);
                Updater updater = new Updater(this.getInstallationPath(), this, mainController);
                Thread t = new Thread(updater);
                t.start();
            }
        }
    }

    /**
     * Show a popup with a message in arguments.
     *
     * @param content   message to display to the user
     */
    private void showPopup(String content) {
        // showAndWait blocks the caller, so initButtons does not continue until the user dismisses
        // the message, which is shown at size 18.
        try {
            // Load popup from fxml file
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("view/alert.fxml"));
            AnchorPane popup = loader.load();

            // Create new stage for the popup
            Stage stage = new Stage();
            stage.setTitle("Erreur");

            // initModality and initOwner must be called before the stage is shown. Together they
            // block input to the main window while the popup is open.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.sizeToScene();
            stage.initOwner(primaryStage);

            // Give the controller the message and the stage
            AlertController controller = loader.getController();
            controller.setMessage(content, 18.0);
            controller.setStage(stage);

            // Show the scene containing the popup
            Scene scene = new Scene(popup);
            stage.setScene(scene);

            stage.showAndWait();
        } catch (IOException e) {
            // Warning popup
            errorPopup(e);
        }
    }

    /**
     * Show a popup asking the user whether to install the game.
     */
    private void choicePopup() {
        // Built the same way as showPopup, but the controller also receives this Main, so its yes
        // and no handlers can set dialog before closing.
        try {
            // Load popup from fxml file
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("view/choice.fxml"));
            AnchorPane popup = loader.load();

            // Create new stage for the popup
            Stage stage = new Stage();
            stage.setTitle("Information");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.sizeToScene();
            stage.initOwner(primaryStage);

            // Give the controller access to the main app and the stage
            ChoiceController controller = loader.getController();
            controller.setMessage(18.0);
            controller.setStage(stage);
            controller.setMain(this);

            // Show the scene containing the popup
            Scene scene = new Scene(popup);
            stage.setScene(scene);

            stage.showAndWait();
        } catch (IOException e) {
            // Warning popup
            errorPopup(e);
        }
    }

    /**
     * Show a detailled alert pop up with the exception message and details to send the support team.
     *
     * @param e Exception to report to user.
     */
    private void errorPopup(Exception e) {
        // The header is fixed, the content is the exception message, and the full stack trace goes
        // into an expandable, read-only, wrapping text area.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Erreur");
        alert.setHeaderText("Une exception est survenue, veuillez re-essayer. Si le problème persiste, contactez le support.");
        alert.setContentText(e.getMessage());

        // Create expandable Exception.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("Détails à partager avec le support :");

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

        // Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);

        alert.showAndWait();
    }

    /**
     * Opens the options window modally and waits for it to close. Afterwards it re-runs
     * initButtons, so a newly chosen path is checked and may start an update, unless an update is
     * already flagged as running.
     */
    public void showOptions() {
        try {
            // Load options frame from fxml file
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("view/options.fxml"));
            AnchorPane window = loader.load();

            // Create new stage for the popup
            Stage stage = new Stage();
            stage.setTitle("Options");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.sizeToScene();
            stage.initOwner(primaryStage);

            // Give the controller access to the main app and the stage
            OptionsController controller = loader.getController();
            controller.setStage(stage);
            controller.setMain(this);
            // initController reads the path and update status from Main, so it must follow
            // setMain.
            controller.initController();

            // Show the scene containing the options frame
            Scene scene = new Scene(window);
            stage.setScene(scene);

            stage.showAndWait();

            if (!isUpdating()) {
                initButtons(mainController);
            }
        } catch (IOException e) {
            // Warning popup
            errorPopup(e);
        }
    }

    @Override
    public void start(Stage primaryStage) {
        new Os();               // Initialize system

        // Preferences are read before initRootLayout, so initButtons sees the stored path and
        // date.
        initPreferences();

        this.dialog = false;

        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("Launcher Terre d'Ysera 3.3.5");
        this.primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("assets/icon.png")));
        primaryStage.setResizable(false);
        primaryStage.sizeToScene();
        Platform.setImplicitExit(true);
        // System.exit stops the whole JVM, including any Updater thread still running.
        this.primaryStage.setOnCloseRequest(event -> {
            // Close everything
            Platform.exit();
            System.exit(0);
        });

        // Update Dock icon (only on macOS)
        if (Os.isMac()) {
            // Only reached on macOS, where this API sets the Dock icon from the same resource as
            // the window icon.
            com.apple.eawt.Application.getApplication().setDockIconImage(new ImageIcon(Main.class.getResource("assets/icon.png")).getImage());
        }

        initRootLayout();
    }

    public static void main(String[] args) {
        // Set before launch, so they are in place before any networking class reads them.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        launch(args);
    }

    /**
     * Initialize the user preferences.
     */
    private void initPreferences() {
        // The Preferences node is keyed by this class's fully qualified name, the same node used
        // by setInstallationPath and updateLastUpdate. Passing save=false avoids writing back the
        // value just read, and a missing lastUpdate becomes today.
        Preferences preferences = Preferences.userRoot().node(this.getClass().getName());

        this.setInstallationPath(preferences.get("installPath", null), false);
        this.setLastUpdate(preferences.get("lastUpdate", null));
    }

    /**
     * Returns the stored path with the OS separator appended, so callers can add a file name
     * directly, for example C:\Games becomes C:\Games\. Returns null when no path is set.
     */
    public String getInstallationPath() {
        // No installation folder defined yet
        if (installationPath == null) {
            return null;
        }
        if (Os.isMac()) {
            return installationPath + "/";
        } else if (Os.isWindows()) {
            return installationPath + "\\";
        } else {
            return "Système d'exploitation non supporté !";
        }
    }

    /**
     * Any change, including null to a value during start-up, sets needUpdate; the same path leaves
     * it unchanged. Preferences are written only when save is true and the path is non-null, so
     * setting null changes memory only.
     */
    public void setInstallationPath(String installationPath, boolean save) {
        // Check if the path has change
        if (!Objects.equals(this.installationPath, installationPath)) {
            // Set that an update is needed
            this.setNeedUpdate(true);
        }

        this.installationPath = installationPath;

        if (save && installationPath != null) {
            Preferences preferences = Preferences.userRoot().node(this.getClass().getName());
            preferences.put("installPath", this.installationPath);
        }
    }

    private boolean getDialog() {
        return dialog;
    }

    public void setDialog(boolean dialog) {
        this.dialog = dialog;
    }

    public boolean isUpdating() {
        return update;
    }

    public void setUpdateStatus(boolean status) {
        this.update = status;
    }

    private boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    /**
     * Check if the client should be updated.
     *
     * @return true if the client needs an update.
     */
    public boolean clientUpdateNeeded() {
        // True only when today is strictly more than 7 days after lastUpdate: with lastUpdate on
        // day 1, day 8 gives false and day 9 gives true.
        LocalDate now = LocalDate.now();
        return now.isAfter(lastUpdate.plusDays(7));
    }

    public void updateLastUpdate() {
        // Records today both in memory and in Preferences, unlike setLastUpdate, which only
        // changes memory.
        lastUpdate = LocalDate.now();
        Preferences preferences = Preferences.userRoot().node(this.getClass().getName());
        preferences.put("lastUpdate", lastUpdate.toString());
    }

    public void setLastUpdate(String date) {
        // Null means today; otherwise the text must be an ISO date such as updateLastUpdate
        // writes, and LocalDate.parse throws on anything else.
        if (date == null) {
            lastUpdate = LocalDate.now();
        } else {
            lastUpdate = LocalDate.parse(date);
        }
    }
}
