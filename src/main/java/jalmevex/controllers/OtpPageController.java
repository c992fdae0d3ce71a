/*
 * Drives the code-entry window: the login controller calls setEmail to hand over the address and
 * its own root pane, and the submit action then checks the typed code against the OTPService
 * singleton. A correct code closes this window and the login window, then opens a resizable main
 * window whose close request asks for confirmation before the process exits. A wrong or malformed
 * code only shows a red message. Messages in otpMsgLabel are cleared after five seconds by one
 * shared timeline, and the edit action opens a fresh login window instead.
 */
package jalmevex.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import util.OTPService;

/**
 * FXML Controller class
 */
public class OtpPageController implements Initializable {

    @FXML
    private Label emailMsgLabel;
    
    @FXML
    private TextField otpTextfield;

    @FXML
    private Button submitOtpBtn;
    
    /**
     * Key used for validation; it is set only through setEmail, which must run before validateOtp.
     */
    private String userEmail;
    
     @FXML
    private BorderPane otpPane;
    
     /**
      * Root of the login window, kept only so that window can be closed after a correct code; the
      * null check below covers the case where none was passed.
      */
     private BorderPane LoginPane;
     
     @FXML
     private Label resendOTP;
    
    @FXML
    private Label otpMsgLabel;

    /**
     * A single key frame at five seconds clears the label; the lambda reads otpMsgLabel only when
     * the frame fires, after FXML injection has filled it.
     */
    private final Timeline messageTimeline = new Timeline(new KeyFrame(Duration.seconds(5), event -> otpMsgLabel.setText("")));
     
   
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
         emailMsgLabel.setWrapText(true);
         otpMsgLabel.setWrapText(true);
       
        
    }    

    @FXML
    private void validateOtp(ActionEvent event) {
        String otpInput = otpTextfield.getText().trim();

    // Blank or whitespace-only input stops here before any parsing.
    if (otpInput.isEmpty()) {
        showMessage("fail", "Please enter OTP first."); 
        return;
    }

    try {
        // Letters, or values beyond int range, throw NumberFormatException, which is handled
        // below. Leading zeros are dropped, so '012345' becomes 12345, which never equals a stored
        // code because stored codes start at 100000.
        int otp = Integer.parseInt(otpInput);

        // A match also removes the stored code, so the same code cannot pass twice; a mismatch
        // leaves it stored until it expires.
        boolean isValid = OTPService.getInstance().validate(userEmail, otp);

        System.out.println("validate otp response ==>> " + isValid);

        if (isValid) {
            showMessage("success", "Valid OTP.");
          
            // Accessing the current stage
            Stage currentStage = (Stage) ((Node) event.getSource()).getScene().getWindow();
            currentStage.close();  // Closing current page

            // Close the LoginPane window if it exists
            if (LoginPane != null) {
                        // The login pane's scene window is the login stage, reached without
                        // keeping a separate Stage reference.
                        Stage loginStage = (Stage) LoginPane.getScene().getWindow();
                        if (loginStage != null) {
                            loginStage.close();  // Closing login stage
                        }
              } 

            // Load the next page
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/jalmevex/fxmls/mainScreen.fxml"));
                Pane mainScreenPane = fxmlLoader.load();

                Scene scene = new Scene(mainScreenPane);
                Stage stage = new Stage();
                Image icon = new Image(getClass().getResource("/img/advait_logo.png").toExternalForm());
                stage.getIcons().add(icon);

                stage.setScene(scene);
                stage.setMaximized(false);
                // Non-modal and resizable, unlike the login and code-entry windows.
                stage.initModality(Modality.NONE);
                stage.setResizable(true);
                stage.show();
                // Registered after show(), and it still applies to every later close request from
                // the window's title bar.
                stage.setOnCloseRequest(windowEvent -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Exit");
                alert.setHeaderText("Are you sure you want to close the application?");
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

                // Custom styling for the Alert dialog
                DialogPane dialog = alert.getDialogPane();
                dialog.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                Stage alertStage = (Stage) dialog.getScene().getWindow();
                alertStage.getIcons().add(icon);  // Adding the logo to the Alert as well

                // Handle YES/NO responses
                alert.showAndWait().ifPresent(response -> {
                    if (response == ButtonType.YES) {
                        // Ends the whole JVM, not just this stage.
                        System.exit(0);  // Closing the application on "Yes"
                    } else {
                        // Consuming the close request keeps the main window open.
                        windowEvent.consume();  // Prevent window from closing on "No"
                    }
                });
            });

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            showMessage("fail", "Invalid OTP, please enter a valid OTP.");
        }
    } catch (NumberFormatException e) {
        showMessage("fail", "OTP must be a valid number.");
    } catch (Exception e) {
        // Any other failure is printed, and the window stays open without a message.
        e.printStackTrace();
    }
    }
    
    void setEmail(String email, BorderPane loginPane){
        
        userEmail = email;
        System.out.println("email is : "+email+userEmail);
        // Shows which address the code was sent to.
        emailMsgLabel.setText("Enter 6 digit code sent to your email : "+email);
        LoginPane = loginPane;
    }
    
    @FXML
    private void editEmailAction(ActionEvent event) {
        
        try {
            // The clicked button's window is this code-entry stage, and it is closed before the
            // login page is loaded.
            Stage currentStage = (Stage) ((Node) event.getSource()).getScene().getWindow();
            currentStage.close();
            // Loads a new login page with its own controller and an empty email field.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/jalmevex/fxmls/loginPage.fxml"));
                Pane loginPagePane = fxmlLoader.load();

                Scene scene = new Scene(loginPagePane);

                Stage stage = new Stage();

                Image icon = new Image(getClass().getResource("/img/advait_logo.png").toExternalForm());
                stage.getIcons().add(icon);

                stage.setScene(scene);
                stage.setMaximized(false);
                stage.setResizable(false);
                stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    
    
    
    /**
     * Each call restarts the shared timeline from zero, so the newest message gets a full five
     * seconds and an earlier pending clear cannot cut it short; "success" in any letter case gives
     * green, anything else red.
     */
    public void showMessage(String isSuccess, String message) {

        otpMsgLabel.setText("");
        otpMsgLabel.setText(message);

        if (isSuccess.equalsIgnoreCase("success")) {
            otpMsgLabel.setTextFill(Color.GREEN);
        } else {
            otpMsgLabel.setTextFill(Color.RED);
        }

        otpMsgLabel.setFont(new Font("vardhana", 11));

        // Clear the message after 5 seconds
        messageTimeline.playFromStart();

    }  
    
}
