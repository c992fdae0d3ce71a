/*
 * Builds the JSON body of a notification request that carries an HTML mail with the code, and
 * hands it to an OTPSend service, which posts it on a background thread. sendOtpMail returns right
 * after starting that service, so its JsonResponse only says whether building and starting the
 * request threw. The HTTP outcome shows up later, through the service's success handler or its
 * logged failure. The target URL comes from the EMAIL_URL environment variable, read once per
 * instance, with a built-in default.
 */
package util;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailService {

    /**
     * Sent as the request's "region" field.
     */
    String region = "ap-south-1";
    String email_url = System.getenv().getOrDefault("EMAIL_URL", "https://notify.examplecorp.example/v1/notification/publishsmsemail");

    public JsonResponse sendOtpMail(String email_to, String otp) {

        JSONObject emailBody = new JSONObject();
        JSONArray endpoints = new JSONArray();

        try {
            
             emailBody.put("region", region);
            
            System.out.println("Ötp sending => "+email_to);
            
            // Adds one endpoint entry, giving a body shaped like {"region":...,
            // "endpoints":[{"endpoint":email_to,"message":html,"protocol":"email","subject":...}]}.
            endpoints.put(new JSONObject().put("endpoint", email_to).put("message", getOtpMessage(otp)).put("protocol", "email").put("subject", "Advait SCADA - Login OTP"));
            emailBody.put("endpoints", endpoints);

            OTPSend otpSendTask = new OTPSend(email_url, emailBody.toString());

            // Runs on the JavaFX application thread once the task returns without throwing, that
            // is, after a response code below 400.
            otpSendTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    System.out.println(" Successfully sent emails to All endpoints:>" + email_to);
                }
            });

            // On a new Service, restart simply starts it; JavaFX Service expects this call on the
            // application thread, and the login button handler runs there.
            otpSendTask.restart();

            // Reached as soon as the task is scheduled, before any response arrives.
            return new JsonResponse("success", "An OTP has been sent to your registered email address !!");
        } catch (Exception e) {
            e.printStackTrace();
            return new JsonResponse("fail", "Failed to Send Email !");
        }

    }

    /**
     * The code is inserted verbatim into the otp div; the rest of the page is fixed text.
     */
    public String getOtpMessage(String otp) {
        String htmlEmailContent = "<!DOCTYPE html>"
                + "<html lang='en'>"
                + "<head>"
                + "    <meta charset='UTF-8'>"
                + "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "    <title>OTP Verification</title>"
                + "    <style>"
                + "        body {font-family: Arial, sans-serif; margin: 0; padding: 0; background-color: #f4f4f4;}"
                + "        .container {width: 100%; max-width: 600px; margin: 0 auto; padding: 20px; background-color: #ffffff; border-radius: 8px; box-shadow: 0 0 10px rgba(0, 0, 0, 0.1);}"
                + "        h1 {font-size: 24px; color: #333333;}"
                + "        p {font-size: 16px; color: #555555;}"
                + "        .otp {font-size: 22px; font-weight: bold; color: #0000FF; margin: 20px 0;}"
                + "        .footer {margin-top: 20px; font-size: 14px; color: #888888; text-align: center;}"
                + "        .footer a {color: #ff4c4c; text-decoration: none;}"
                + "    </style>"
                + "</head>"
                + "<body>"
                + "    <div class='container'>"
                + "        <h1>OTP Verification</h1>"
                + "        <p>Dear User,</p>"
                + "        <p>Your One-Time Password (OTP) for verification is:</p>"
                + "        <div class='otp'>" + otp + "</div>"
                + "        <p>Please enter this OTP to proceed. If you did not request this, please ignore this email.</p>"
                + "        <p>Thank you!</p>"
                + "        <div class='footer'>"
                + "            <p>&copy; 2024 EXAMPLECORP. All rights reserved.</p>"
                + "            <p>If you have any questions, please contact our <a href='mailto:support@examplecorp.example'>support team</a>.</p>"
                + "        </div>"
                + "    </div>"
                + "</body>"
                + "</html>";
        return htmlEmailContent;
    }
}
