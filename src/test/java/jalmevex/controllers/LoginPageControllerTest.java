/*
 * Drives the login window through TestFX, with each test starting the real application on the
 * robot's stage. One test opens a local HTTP server on the port and path from the EMAIL_URL
 * environment variable to catch the mail request. It then checks the recipient, checks that the
 * message holds the code OTPService has for that address, and checks the OTP page's prompt.
 * Another test checks that an address outside the allowed domain is refused in red and that no OTP
 * pane opens.
 */
package jalmevex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import jalmevex.Main;
import util.OTPService;

@ExtendWith(ApplicationExtension.class)
class LoginPageControllerTest {

    /**
     * Address in the accepted domain; OtpPageControllerTest imports it to log in the same way.
     */
    static final String EMAIL = "tester@examplecorp.example";

    @Start
    void start(Stage stage) throws IOException {
        new Main().start(stage);
    }

    @AfterEach
    void closeWindows() throws TimeoutException {
        FxToolkit.cleanupStages();
    }

    /**
     * Shared with OtpPageControllerTest. setText runs on the FX thread inside interact, and then
     * the robot clicks as a user would.
     */
    static void login(FxRobot robot, String email) {
        robot.interact(() -> robot.lookup("#emailTextField").queryAs(TextField.class).setText(email));
        robot.clickOn("#loginBtn");
    }

    @Test
    void startOpensLoginWindow(FxRobot robot) {
        assertTrue(robot.lookup("#loginBtn").query().getScene().getWindow().isShowing());
    }

    @Test
    void companyAddressIsMailedItsCodeAndGetsOtpWindow(FxRobot robot) throws Exception {
        URI emailUrl = URI.create(System.getenv("EMAIL_URL"));
        // The server's handler thread completes this with the parsed request body, so the test
        // thread can wait on it with a timeout.
        CompletableFuture<JSONObject> mail = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", emailUrl.getPort()), 0);
        server.createContext(emailUrl.getPath(), exchange -> {
            mail.complete(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            login(robot, EMAIL);

            // Waits at most ten seconds for the mail request, and a TimeoutException fails the
            // test. The first entry of the endpoints array holds the recipient and the message.
            JSONObject endpoint = mail.get(10, TimeUnit.SECONDS).getJSONArray("endpoints").getJSONObject(0);
            assertEquals(EMAIL, endpoint.getString("endpoint"));
            assertTrue(endpoint.getString("message").contains("<div class='otp'>" + OTPService.getInstance().getOtp(EMAIL) + "</div>"));
            assertEquals("Enter 6 digit code sent to your email : " + EMAIL, robot.lookup("#emailMsgLabel").queryLabeled().getText());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void addressOutsideCompanyIsRefused(FxRobot robot) {
        login(robot, "tester@example.com");

        Label msgLabel = robot.lookup("#msgLabel").queryAs(Label.class);
        assertEquals("Please enter a valid email address ending with '@examplecorp.example'", msgLabel.getText());
        assertEquals(Color.RED, msgLabel.getTextFill());
        assertTrue(robot.lookup("#otpPane").tryQuery().isEmpty());
    }
}
