package util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OTPServiceTest {

    @Test
    void codeValidatesOnceAndOnlyForItsAddress() {
        OTPService service = new OTPService();
        int otp = service.generateOTP("tester@examplecorp.example");

        assertTrue(otp >= 100000 && otp <= 999999);
        assertFalse(service.validate("tester@examplecorp.example", otp == 999999 ? 100000 : otp + 1));
        assertFalse(service.validate("other@examplecorp.example", otp));
        assertTrue(service.validate("tester@examplecorp.example", otp));
        assertFalse(service.validate("tester@examplecorp.example", otp));
    }

    @Test
    void mainPrintsItsResultAndEnds() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get(System.getProperty("basedir"), "target", "classes").toString(), "util.OTPService")
                .redirectErrorStream(true).start();

        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "OTPService.main did not end");
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("Is OTP valid? true"));
    }
}
