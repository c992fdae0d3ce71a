/*
 * Tests the OTP page, which each test reaches by logging in with the shared address. The code to
 * type is read from the OTPService singleton, so a right code can be entered without the mail. The
 * tests cover a right code replacing login with the main window and the messages for wrong, empty
 * and non-numeric codes. They also cover the edit link returning to a new login window and the
 * confirmation asked before the main window closes.
 */
package jalmevex.controllers;

import static jalmevex.controllers.LoginPageControllerTest.EMAIL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import jalmevex.Main;
import util.OTPService;

@ExtendWith(ApplicationExtension.class)
class OtpPageControllerTest {

    /**
     * The stage TestFX passes to start, kept so tests can check that it is hidden after login and
     * that the edit link opens a different window.
     */
    private Stage loginStage;

    @Start
    void start(Stage stage) throws IOException {
        loginStage = stage;
        new Main().start(stage);
    }

    @BeforeEach
    void login(FxRobot robot) {
        LoginPageControllerTest.login(robot, EMAIL);
    }

    @AfterEach
    void closeWindows() throws TimeoutException {
        FxToolkit.cleanupStages();
    }

    /**
     * Clicks the given button of the open dialog. The lookup takes the first .dialog-pane it
     * finds, so only one dialog should be showing; MainScreenControllerTest uses this too.
     */
    static void answer(FxRobot robot, ButtonType button) {
        robot.clickOn(robot.lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(button));
    }

    private static void enterOtp(FxRobot robot, String otp) {
        robot.interact(() -> robot.lookup("#otpTextfield").queryAs(TextField.class).setText(otp));
        robot.clickOn("#submitOtpBtn");
    }

    /**
     * Enters the singleton's current code for the shared address and returns the window that holds
     * executeBtn, a control of the main screen.
     */
    private static Window openMainWindow(FxRobot robot) {
        enterOtp(robot, String.valueOf(OTPService.getInstance().getOtp(EMAIL)));
        return robot.lookup("#executeBtn").query().getScene().getWindow();
    }

    @Test
    void rightOtpOpensMainWindowInPlaceOfLogin(FxRobot robot) {
        Window otpWindow = robot.lookup("#otpPane").query().getScene().getWindow();

        Window mainWindow = openMainWindow(robot);

        assertTrue(mainWindow.isShowing());
        assertFalse(otpWindow.isShowing());
        assertFalse(loginStage.isShowing());
        assertTrue(robot.lookup("#bootLoader").queryButton().isDisabled());
        assertTrue(robot.lookup("#executeBtn").queryButton().isDisabled());
    }

    @Test
    void wrongEmptyOrNonNumericOtpShowsItsMessage(FxRobot robot) {
        enterOtp(robot, "123");
        assertEquals("Invalid OTP, please enter a valid OTP.", robot.lookup("#otpMsgLabel").queryLabeled().getText());
        enterOtp(robot, "");
        assertEquals("Please enter OTP first.", robot.lookup("#otpMsgLabel").queryLabeled().getText());
        enterOtp(robot, "12ab56");
        assertEquals("OTP must be a valid number.", robot.lookup("#otpMsgLabel").queryLabeled().getText());

        // No code was accepted, so the main screen's execute button must not exist.
        assertTrue(robot.lookup("#executeBtn").tryQuery().isEmpty());
    }

    @Test
    void editAddressGoesBackToLogin(FxRobot robot) {
        robot.clickOn("#editEmailLink");

        assertTrue(robot.lookup("#otpPane").tryQuery().isEmpty());
        // The link opens a new login window instead of reusing the original stage, so some
        // loginPane must belong to another window.
        assertTrue(robot.lookup("#loginPane").queryAll().stream().anyMatch(pane -> pane.getScene().getWindow() != loginStage));
    }

    @Test
    void closingMainWindowAsksFirst(FxRobot robot) {
        Window mainWindow = openMainWindow(robot);

        // Firing WINDOW_CLOSE_REQUEST on the FX thread reaches the same handler as the window's
        // close button. waitForFxEvents lets the confirmation dialog appear before answer looks
        // for it.
        Platform.runLater(() -> mainWindow.fireEvent(new WindowEvent(mainWindow, WindowEvent.WINDOW_CLOSE_REQUEST)));
        WaitForAsyncUtils.waitForFxEvents();
        // Answering NO must keep the window open.
        answer(robot, ButtonType.NO);

        assertTrue(mainWindow.isShowing());
    }
}
