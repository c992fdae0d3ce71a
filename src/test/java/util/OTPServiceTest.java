/*
 * Tests OTPService directly. A six-digit code checks true only once and only for its own address.
 * An expiry scheduled for an older code must not clear a newer code. Running the class as a
 * program must print a passing check and exit.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OTPServiceTest {

    @Test
    void codeValidatesOnceAndOnlyForItsAddress() {
        OTPService service = new OTPService();
        int otp = service.generateOTP("tester@examplecorp.example");

        assertTrue(otp >= 100000 && otp <= 999999);
        // A neighbouring code, wrapping from 999999 to 100000, must be rejected.
        assertFalse(service.validate("tester@examplecorp.example", otp == 999999 ? 100000 : otp + 1));
        assertFalse(service.validate("other@examplecorp.example", otp));
        assertTrue(service.validate("tester@examplecorp.example", otp));
        // The repeat check fails, so a successful validate uses up the code.
        assertFalse(service.validate("tester@examplecorp.example", otp));
    }

    @Test
    void expiryOfAnEarlierCodeLeavesTheNewerOne() throws Exception {
        List<Callable<?>> expiries = new ArrayList<>();
        OTPService service = new OTPService();
        // Reflection swaps the scheduler field for an executor that records each expiry task
        // without running it, so the test decides when each expiry fires. Returning null is fine
        // as long as generateOTP ignores the future.
        Field scheduler = OTPService.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        scheduler.set(service, new ScheduledThreadPoolExecutor(1) {
            @Override
            public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
                expiries.add(callable);
                return null;
            }
        });
        service.generateOTP("tester@examplecorp.example");
        int newer = service.generateOTP("tester@examplecorp.example");

        // The first expiry belongs to the replaced code, so the newer code must survive it.
        expiries.get(0).call();
        assertEquals(newer, service.getOtp("tester@examplecorp.example"));
        expiries.get(1).call();
        // After the newer code's expiry, getOtp returns 0 for an address with no code.
        assertEquals(0, service.getOtp("tester@examplecorp.example"));
    }

    @Test
    void mainPrintsItsResultAndEnds() throws Exception {
        // Runs the compiled main classes in a separate JVM from java.home, with stderr merged into
        // stdout. basedir must point at the project so that target/classes resolves.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get(System.getProperty("basedir"), "target", "classes").toString(), "util.OTPService")
                .redirectErrorStream(true).start();

        // The thirty-second limit fails the test if main never returns; the output is read only
        // after the process ends.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "OTPService.main did not end");
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("Is OTP valid? true"));
    }
}
