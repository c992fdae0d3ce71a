/*
 * Checks the main screen, which writes a MAC ID and a serial number into a script and then runs a
 * flashing tool on it. Before each test the tool, the script and the image are copied fresh from
 * the stubs folder into the working folder, and the command log is removed, so every test starts
 * from the same files. The tool's activity appears in cmd.log only after the click returns, so the
 * tests poll that log with awaitLog. Dialogs are answered through OtpPageControllerTest.answer.
 */
package jalmevex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Runs in the bench folder that surefire starts the tests in, with copies of the stand-ins of
 * stubs/ there and stubs/ on PATH, as the README's start does.
 */
@ExtendWith(ApplicationExtension.class)
class MainScreenControllerTest {

    /**
     * Built from the basedir system property, which must be set or class initialisation fails. The
     * other paths are relative to the working folder.
     */
    private static final Path STUBS = Paths.get(System.getProperty("basedir"), "stubs");
    private static final Path SCRIPT = Paths.get("uuu_8E4D_tas_factory.auto");
    private static final Path IMAGE = Paths.get("imx-boot-taswp500-fspi.bin-flash_evk_flexspi");
    private static final Path LOG = Paths.get("cmd.log");

    @Start
    void start(Stage stage) throws IOException {
        stage.setScene(new Scene(FXMLLoader.load(getClass().getResource("/jalmevex/fxmls/mainScreen.fxml"))));
        stage.show();
    }

    @BeforeEach
    void layBench() throws IOException {
        // REPLACE_EXISTING undoes edits that an earlier test made to the script, and
        // COPY_ATTRIBUTES carries over the stubs' file attributes, such as permissions.
        for (Path file : List.of(Paths.get("uuu.exe"), SCRIPT, IMAGE)) {
            Files.copy(STUBS.resolve(file), file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // A log left over from an earlier test would let awaitLog match old lines, and
        // bootloaderListsMissingFile needs the log to be absent.
        Files.deleteIfExists(LOG);
    }

    /**
     * Sets both fields in one interaction on the FX thread, then clicks update, which validates
     * them and rewrites the script.
     */
    private static void update(FxRobot robot, String macId, String serialNo) {
        robot.interact(() -> {
            robot.lookup("#textFieldOfMacId").queryAs(TextField.class).setText(macId);
            robot.lookup("#textFieldOfSerialNo").queryAs(TextField.class).setText(serialNo);
        });
        robot.clickOn("#updateBtn");
    }

    private static String message(FxRobot robot) {
        return robot.lookup("#errorMsg").queryLabeled().getText();
    }

    private static String console(FxRobot robot) {
        return robot.lookup("#consoleTextAreaField").queryTextInputControl().getText();
    }

    /**
     * Polls for up to ten seconds until cmd.log holds this exact line. The && checks that the file
     * exists before readAllLines tries to read it.
     */
    private static void awaitLog(String line) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(LOG) && Files.readAllLines(LOG).contains(line));
    }

    /**
     * Shared setup: a valid update enables the bootloader button and OK confirms its dialog. The
     * test then waits for the qspi invocation in the log and for pending FX events, so the screen
     * reflects the launch.
     */
    private static void loadBootloader(FxRobot robot) throws Exception {
        update(robot, "0A:1b:2C:3d:4E:5f", "AB12CD34EF");
        robot.clickOn("#bootLoader");
        OtpPageControllerTest.answer(robot, ButtonType.OK);
        awaitLog("> uuu.exe -b qspi imx-boot-taswp500-fspi.bin-flash_evk_flexspi");
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void updateWritesMacAndSerialIntoScript(FxRobot robot) throws IOException {
        update(robot, "0A:1b:2C:3d:4E:5f", "AB12CD34EF");

        // The six MAC pairs appear verbatim, case kept, at addresses 1000 to 1005, and the
        // serial's lines start at 1020. The whole file is compared, so a change to any other line
        // also fails the test.
        assertEquals("""
                FB: ucmd mw.b 1000 0A 01
                FB: ucmd mw.b 1001 1b 01
                FB: ucmd mw.b 1002 2C 01
                FB: ucmd mw.b 1003 3d 01
                FB: ucmd mw.b 1004 4E 01
                FB: ucmd mw.b 1005 5f 01
                FB: ucmd sf read 0x1010 0x1f00400 0x05

                #Procedure to write serial number
                FB: ucmd md.b 1020
                FB: ucmd mw.b 1020 41 01
                FB: ucmd mw.b 1021 42 01
                FB: ucmd mw.b 1022 31 01
                FB: ucmd mw.b 1023 32 01
                FB: ucmd mw.b 1024 43 01
                FB: ucmd mw.b 1025 44 01
                FB: ucmd mw.b 1026 33 01
                FB: ucmd mw.b 1027 34 01
                FB: ucmd mw.b 1028 45 01
                FB: ucmd mw.b 1029 46 01
                FB: ucmd mw.b 1030 5c 01
                FB: ucmd mw.b 1031 30 01
                FB: ucmd sf write 0x1020 0x1f00500 0x0a

                FB: ucmd setenv fastboot_dev mmc
                """, Files.readString(SCRIPT));
        assertEquals("Serial number & MAC ID updated in file successfully.", message(robot));
        assertFalse(robot.lookup("#bootLoader").queryButton().isDisabled());
    }

    @Test
    void badMacOrSerialLeavesScriptAsItWas(FxRobot robot) throws IOException {
        // Snapshot of the fresh script; after three rejected inputs the file must read back
        // unchanged.
        String script = Files.readString(SCRIPT);

        // Each bad input shows its own error: a blank MAC, dashes in place of colons, and a
        // nine-character serial.
        update(robot, "", "AB12CD34EF");
        assertEquals("Error: MAC ID cannot be blank.", message(robot));
        update(robot, "0A-1b-2C-3d-4E-5f", "AB12CD34EF");
        assertEquals("Error: MAC ID is not in the proper format 'sd:dh:fh:hs:12:dy'", message(robot));
        update(robot, "0A:1b:2C:3d:4E:5f", "AB12CD34E");
        assertEquals("Error: Serial Number must be exactly 10 alphanumeric/numeric characters.", message(robot));

        assertEquals(script, Files.readString(SCRIPT));
        assertTrue(robot.lookup("#bootLoader").queryButton().isDisabled());
    }

    @Test
    void updateWithoutScriptNamesIt(FxRobot robot) throws IOException {
        // With the script deleted, the update must report the missing file by name instead of
        // enabling the bootloader.
        Files.delete(SCRIPT);

        update(robot, "0A:1b:2C:3d:4E:5f", "AB12CD34EF");

        assertEquals("File does not exist: uuu_8E4D_tas_factory.auto", message(robot));
        assertTrue(robot.lookup("#bootLoader").queryButton().isDisabled());
    }

    @Test
    void bootloaderLaunchesUuuAndEnablesExecute(FxRobot robot) throws Exception {
        loadBootloader(robot);

        // Waits for the tool's write line before checking that the launch enabled execute.
        awaitLog("would write imx-boot-taswp500-fspi.bin-flash_evk_flexspi (74 bytes) to the board's qspi flash");
        assertFalse(robot.lookup("#executeBtn").queryButton().isDisabled());
    }

    @Test
    void bootloaderListsMissingFile(FxRobot robot) throws Exception {
        // With the image deleted, the wait keys on the file name reaching the console, and the
        // absent log shows the tool never ran.
        Files.delete(IMAGE);
        update(robot, "0A:1b:2C:3d:4E:5f", "AB12CD34EF");
        robot.clickOn("#bootLoader");
        OtpPageControllerTest.answer(robot, ButtonType.OK);

        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> console(robot).contains("imx-boot-taswp500-fspi.bin-flash_evk_flexspi"));
        assertEquals("Error: The following file(s) not found:\nimx-boot-taswp500-fspi.bin-flash_evk_flexspi\n", console(robot));
        assertTrue(robot.lookup("#executeBtn").queryButton().isDisabled());
        assertFalse(Files.exists(LOG));
    }

    @Test
    void executeRunsScriptOnlyWhenConfirmed(FxRobot robot) throws Exception {
        loadBootloader(robot);

        // Cancel must leave the console empty and run nothing; only the OK answer runs the tool on
        // the script, and the log then shows a script line being sent.
        robot.clickOn("#executeBtn");
        OtpPageControllerTest.answer(robot, ButtonType.CANCEL);
        assertEquals("", console(robot));

        robot.clickOn("#executeBtn");
        OtpPageControllerTest.answer(robot, ButtonType.OK);
        awaitLog("> uuu.exe uuu_8E4D_tas_factory.auto");
        awaitLog("would send: FB: ucmd mw.b 1020 41 01");
    }

    @Test
    void clearEmptiesFieldsAndDisablesRunButtons(FxRobot robot) throws Exception {
        // Starts from a fully loaded state so that clear has every field and both run buttons to
        // reset.
        loadBootloader(robot);

        robot.clickOn("#clearBtn");

        assertEquals("", robot.lookup("#textFieldOfMacId").queryTextInputControl().getText());
        assertEquals("", robot.lookup("#textFieldOfSerialNo").queryTextInputControl().getText());
        assertEquals("", console(robot));
        assertEquals("", message(robot));
        assertTrue(robot.lookup("#bootLoader").queryButton().isDisabled());
        assertTrue(robot.lookup("#executeBtn").queryButton().isDisabled());
    }
}
