/*
 * Wraps one HTTP POST of a prepared body in a JavaFX Service, so the request runs off the
 * application thread. Each start builds a new task that sends through HttpClass.sendAWSPostRequest
 * and logs the response message. A status code of 400 or more fails the task; otherwise it
 * succeeds with an empty string.
 */
package util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class OTPSend extends Service<String> {

    private String email_url;
    private String emailBody;

    public OTPSend(String email_url,  String emailBody) {
        this.email_url = email_url;
        this.emailBody = emailBody;
    }

    @Override
    protected Task<String> createTask() {
        return new Task<String>() {
            @Override
            protected String call() throws Exception {

                try {

                    HttpURLConnection connection = new HttpClass().sendAWSPostRequest(email_url, emailBody);

                    try {
                        String responseMessage = connection.getResponseMessage();
                        System.out.println(" response message =>> "+responseMessage);
                        // For example, 403 or 503 throws and moves the task to FAILED, while 200
                        // or 302 pass.
                        if (connection.getResponseCode() >= 400) {
                            throw new IOException("Email request failed: " + connection.getResponseCode() + " " + responseMessage);
                        }
                    } catch (IOException ex) {
                                Logger.getLogger(EmailService.class.getName()).log(Level.SEVERE, null, ex);
                                throw ex;
                            } finally {
                        // Runs whether the status check passed or threw.
                        connection.disconnect();
                    }
                    
                    

                } catch (Exception e) {

                    e.printStackTrace();
                    // Rethrowing makes the Service report failure instead of success.
                    throw e;
                }

                return "";
            }
        };
    }
}
