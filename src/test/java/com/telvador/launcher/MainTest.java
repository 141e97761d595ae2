/*
 * Jobs of the launcher as Main starts itself on this system: the window, the missing-folder popup
 * and the image buttons.
 */
package com.telvador.launcher;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest extends LauncherTest {
    private Stage window;

    @BeforeEach
    void start() throws Exception {
        // start must run on the FX thread; runLater returns at once, so waitForStage polls for the
        // titled window.
        Platform.runLater(() -> new Main().start(new Stage()));
        window = waitForStage(TITLE);
    }

    @Test
    void startShowsTheMainView() throws Exception {
        assertFalse(onFx(() -> window.getIcons().isEmpty()));
        for (String id : new String[] {"helpButton", "optionsButton", "playButton", "progressText"}) {
            assertNotNull(node(window, id), id);
        }
    }

    @Test
    void withNoFolderPlayIsGreyedAndThePopupClosesOnOk() throws Exception {
        Stage popup = waitForStage("Erreur");
        // With no installPath stored, the popup is expected to say the folder is not defined.
        assertTrue(text(popup, "message").contains("n’est pas défini"));
        assertTrue(node(window, "playButton").isDisabled());

        click(popup, "okButton");
        waitUntil(() -> !call(popup::isShowing));
    }

    @Test
    void buttonsSwapImagesOnHoverPressAndExit() throws Exception {
        // The popup is dismissed first; each mouse call only queues its event, and FX runs queued
        // runnables in order, so the onFx read after it sees the swapped image.
        click(waitForStage("Erreur"), "okButton");
        ImageView help = (ImageView) node(window, "helpButton");

        mouse(window, "helpButton", MouseEvent.MOUSE_ENTERED);
        assertTrue(onFx(() -> help.getImage().getUrl()).endsWith("/helpHovered.png"));
        mouse(window, "helpButton", MouseEvent.MOUSE_PRESSED);
        assertTrue(onFx(() -> help.getImage().getUrl()).endsWith("/helpPressed.png"));
        mouse(window, "helpButton", MouseEvent.MOUSE_EXITED);
        assertTrue(onFx(() -> help.getImage().getUrl()).endsWith("/help.png"));
    }
}
