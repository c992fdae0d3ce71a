/*
 * Keeps one-time codes in memory per key, here an email, for five minutes, and shares them across
 * windows through a lazily created singleton. generateOTP stores a code and schedules its removal
 * on a daemon thread. validate accepts a code only while it is stored and removes it on a match,
 * so each code works at most once.
 */
package util;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OTPService {

    private static final int EXPIRE_MINS = 5;

    
    
   /**
    * Created on the first call; later calls return the same object and so the same cache.
    */
   public static  OTPService getInstance(){
       
       if(instance == null){
           instance = new OTPService();
       }
       
       return instance;
   }
    
    private final Map<String, Integer> otpCache = new ConcurrentHashMap<>();
    /**
     * Daemon, so pending expiry tasks do not keep the JVM alive after the windows close.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    
      private static OTPService instance;

    public int generateOTP(String key) {
        Random random = new SecureRandom();
        
        // nextInt(900000) yields 0 to 899999, so codes range from 100000 to 999999.
        int otp = 100000 + random.nextInt(900000); // 6-digit OTP
        otpCache.put(key, otp);

        // The two-argument remove deletes the entry only if the key still maps to this code. A
        // code made at minute 0 and replaced at minute 2 leaves the newer code in place when the
        // first timer fires at minute 5.
        scheduler.schedule(() -> otpCache.remove(key, otp), EXPIRE_MINS, TimeUnit.MINUTES);

        return otp;
    }

    public int getOtp(String key) {
        // 0 signals that no code is stored, which validate relies on since real codes are never
        // below 100000.
        return otpCache.getOrDefault(key, 0);
    }

    public void clearOTP(String key) {
        otpCache.remove(key);
    }

    public String sendOTP(String email) {
        try {
            int otp = generateOTP(email);
            // sendOTPMail only prints and returns a fixed string.
            return sendOTPMail(email, String.valueOf(otp));
        } catch (Exception e) {
            e.printStackTrace();
            return "fail" + ": " + "Email Not Sent!";
        }
    }

    public boolean validate(String username, int otp) {
        int serverOtp = getOtp(username);
        if (serverOtp > 0) {
            if (otp == serverOtp) {
                clearOTP(username);
                return true;
            }
        }
        return false;

    }

    private String sendOTPMail(String email, String otp) {
        // Implement the email sending logic using your preferred method (e.g., JavaMail)
        // This method is a simple simulation for demonstration purposes
        System.out.println("Sending OTP " + otp + " to email: " + email);
        return "success: OTP Sent!";
    }

    public static void main(String[] args) {
        // Uses its own instance, not the shared singleton.
        OTPService otpService = new OTPService();
        
        String email = "user@example.com";

        // Send OTP
        String result = otpService.sendOTP(email);
        System.out.println(result);

        // For testing purposes, get the OTP manually
        int otp = otpService.getOtp(email);
        System.out.println("Generated OTP: " + otp);

        // Validate the OTP
         boolean isValid =  otpService.validate(email, otp);
        
        System.out.println("Is OTP valid? " + isValid);
    }
}
