/*
 * Handles the login window: the typed email is checked against a single-domain pattern, a
 * six-digit code is generated and stored for that address, a mail request is started, and on a
 * success status a modal code-entry window opens. The OTPService singleton holds the code between
 * this window and the code-entry controller. That controller receives the email and this window's
 * root pane, so it can close this window later.
 */
package jalmevex.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import util.EmailService;
import util.JsonResponse;
import util.OTPService;

/**
 * FXML Controller class
 */

public class LoginPageController implements Initializable {

    @FXML
    private TextField emailTextField;
    
     @FXML
    private Button loginBtn;
     
    @FXML
    private Label msgLabel;
    
    @FXML
    private BorderPane loginPane;
    

   
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Lets long messages, such as the domain hint, break over several lines instead of being
        // clipped.
        msgLabel.setWrapText(true);
        
    }    
    
     @FXML
    private void sendOtpToEmail(ActionEvent event) {
       
         String email = emailTextField.getText().trim();
          // Anchored at both ends and case-sensitive, so the local part may only use letters,
          // digits and ._%+-, and the part after @ must be exactly this one literal domain; an
          // upper-case domain or a subdomain fails the match.
          String emailRegex = "^[a-zA-Z0-9._%+-]+@examplecorp\\.example$";
        
        if (email.matches(emailRegex)) {
            
            System.out.println("Valid email address: " + email);
            
            // The code must be stored before the mail goes out, because the code-entry window
            // validates against this stored value, keyed by the trimmed email.
            int otp = OTPService.getInstance().generateOTP(email);
            
            JsonResponse mailResponse = new EmailService().sendOtpMail(email,String.valueOf(otp));
            System.out.println("Response of email sent ==>>  "+mailResponse);
            
            // EmailService reports success once its background request has been started, so this
            // branch is taken unless building that request threw; a later HTTP failure does not
            // reach this check.
            if(mailResponse.getStatus().equalsIgnoreCase("success")){
            
             showMessage("success", "OTP Sent on Your mail Successfully.");
            
            System.out.println("OTP sent successfully to: " + email);
            
             try {

               FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/jalmevex/fxmls/otpPage.fxml"));
                
                 Pane otpPagePane = fxmlLoader.load();
                
                Scene scene = new Scene(otpPagePane);

                Stage stage = new Stage();

                Image icon = new Image(getClass().getResource("/img/advait_logo.png").toExternalForm());

                stage.getIcons().add(icon);

                // getController returns the instance created by load(), so this call has to come
                // after the load.
                OtpPageController controller = fxmlLoader.getController();
        
                // Passing loginPane lets the code-entry controller find and close this window
                // after a correct code.
                controller.setEmail(email,loginPane);
              
                stage.setScene(scene);
                stage.setMaximized(false);
                 // Application-modal blocks input to the login window while the code is entered;
                 // initModality must be called before show().
                 stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.setAlwaysOnTop(true);
                stage.show();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            }else{
             showMessage("fail", "Failed to send OTP. Please try again.");   
            }
           
        } else {
            System.out.println("Invalid email address: " + email);
            showMessage("fail", "Please enter a valid email address ending with '@examplecorp.example'");
        }
        
       
    }
    private boolean isvalidEmail(String email) {
        
        String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\." +
                        "[a-zA-Z0-9_+&*-]+)*@" +
                        "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                        "A-Z]{2,7}$";
     return email.matches(emailRegex);
    }
     
      public void showMessage(String isSuccess, String message){

        msgLabel.setText("");
        msgLabel.setText(message);
        
        // Any status other than "success", compared ignoring case, shows the message in red.
        if(isSuccess.equalsIgnoreCase("success")){
            msgLabel.setTextFill(Color.GREEN);
        }else{
            msgLabel.setTextFill(Color.RED);
        }

        msgLabel.setFont(new Font("vardhana", 14));
        

    }
    
}
