/*
 * Drives a JavaFX screen that edits a script file in the working directory with a MAC address and
 * a serial number, then launches an external executable on that script or on a bootloader image in
 * a new Windows console. The buttons unlock in order: initialize disables execute and bootloader,
 * a successful serial write enables bootloader, a successful bootloader launch enables execute,
 * and clear returns to the starting state. Update runs on the FX thread and rewrites the file
 * twice, first the MAC bytes and then the serial block, so the second pass reads what the first
 * wrote. Both launch paths confirm in a dialog, then check files and start the process on a new
 * thread, posting all output back through Platform.runLater. Status text goes to one label, which
 * a shared timeline blanks five seconds after the latest message.
 */
package jalmevex.controllers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

public class mainScreenController implements Initializable
{

       private static final Logger LOGGER = Logger.getLogger(mainScreenController.class.getName());

       private Label label;
       @FXML
       private TextField textFieldOfMacId;
       @FXML
       private TextField textFieldOfSerialNo;
       @FXML
       private Button executeBtn;
       @FXML
       private Button updateBtn;
       @FXML
       private Button clearBtn;
       /**
        * Single status line shared by every step; showMessage sets its text and color and
        * schedules its clearing.
        */
       @FXML
       private Label errorMsg;
       /**
        * Blanks the status label five seconds after playFromStart. The lambda only reads errorMsg
        * when the frame fires, so building the timeline in a field initializer, before injection,
        * never touches an unset label.
        */
       private final Timeline messageTimeline = new Timeline(new KeyFrame(Duration.seconds(5), ae -> errorMsg.setText("")));
       /**
        * Output-only log pane: each action clears it first, and the background threads append to
        * it only through Platform.runLater.
        */
       @FXML
       private TextArea consoleTextAreaField;
       /**
        * Set by updateMacIdInFile to the script it edits; updateSerialNoInFile declares its own
        * local File instead of using this field.
        */
       File file;

       @FXML
      private Button bootLoader;

       private void handleButtonAction(ActionEvent event)
       {
              System.out.println("You clicked me!");
              label.setText("Hello World!");
       }

       @Override
       public void initialize(URL url, ResourceBundle rb)
       {
              // Bootloader waits for a successful update and execute waits for a successful
              // bootloader launch, so both start disabled; the console is for output only.
              executeBtn.setDisable(true);
              bootLoader.setDisable(true);
              consoleTextAreaField.setEditable(false);
              setupTooltips();
       }

       private void setupTooltips()
       {
              addTooltipAndStyle(clearBtn, "clear all field's");
              addTooltipAndStyle(updateBtn, "update .auto file");
              addTooltipAndStyle(executeBtn, "load image");
              addTooltipAndStyle(bootLoader, "load bootloader");
       }

       private void addTooltipAndStyle(Button button, String tooltipText)
       {
              Tooltip tooltip = new Tooltip(tooltipText);
              tooltip.getStyleClass().add("custom-tooltip");
              button.setTooltip(tooltip);
              // When the button is not yet in a scene, as can happen while initialize runs, the
              // stylesheet is added later by a listener that fires when a scene is attached. The
              // listener stays registered, so any later scene gets the stylesheet too.
              Scene scene = button.getScene();
              if (scene != null)
              {
                     scene.getStylesheets().add(getClass().getResource("/jalmevex/css/tooltip.css").toExternalForm());
              } else
              {
                     button.sceneProperty().addListener((obs, oldScene, newScene) ->
                     {
                            if (newScene != null)
                            {
                                   newScene.getStylesheets().add(getClass().getResource("/jalmevex/css/tooltip.css").toExternalForm());
                            }
                     });
              }
       }

       @FXML
       private void executeBtnAction(ActionEvent event)
       {
              // Clearing first leaves only this run's output in the console.
              consoleTextAreaField.clear();
              executeFactoryTest();
       }

       private void executeFactoryTest()
       {
              Alert alert = new Alert(Alert.AlertType.WARNING);
              alert.setTitle("Factory Test Confirmation");
              alert.setHeaderText("Are you sure you want to execute the factory test?");
              alert.setContentText("Executing this test may cause changes to the system.");
              alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
              DialogPane dialog = alert.getDialogPane();
              dialog.setStyle(
                      "  -fx-font-size: 12px;\n"
                      + "    -fx-font-weight: bold; ");
              // If this resource is missing, getResource returns null and the next line
              // throws before the dialog is shown.
              Image icon = new Image(getClass().getResource("/img/advait_logo.png").toExternalForm());
              Stage stage = (Stage) dialog.getScene().getWindow();
              stage.getIcons().add(icon);
              // showAndWait blocks the FX thread until the dialog closes. Only OK starts the
              // launch; any other response only prints to standard output.
              alert.showAndWait().ifPresent(response ->
              {
                     if (response == ButtonType.OK)
                     {
                            executeCommand();
                     } else
                     {
                            alert.close();
                            System.out.println("Operation cancelled.");
                     }
              });
       }

       private void executeCommand()
       {

              // Runs on its own thread so the file checks and process start do not block the FX
              // thread; every UI change inside goes through Platform.runLater, because controls
              // must only be touched on the FX thread.
              new Thread(() ->
              {
                     String filePath1 = "uuu.exe";
                     String filePath2 = "uuu_8E4D_tas_factory.auto";
                     String command = "uuu.exe uuu_8E4D_tas_factory.auto";
                     try
                     {
                            // Both names are relative, so they resolve against the process working
                            // directory, the same place updatebtnAction edits the script.
                            File file1 = new File(filePath1);
                            File file2 = new File(filePath2);

                            if (file1.exists() && file2.exists())
                            {
                                   // start opens a new console window and /k keeps it open after
                                   // the command ends. exec returns once the process has started,
                                   // so the success text is printed without waiting for the tool's
                                   // result or exit code.
                                   String cmd = "cmd.exe /c start cmd.exe /k \"" + command + "\"";

                                   Runtime.getRuntime().exec(cmd);
                                   Platform.runLater(()
                                           -> consoleTextAreaField.appendText(" Both files found.\n Command executed: " + command + "\n")
                                   );
                            } else
                            {
                                   // Lists each missing name on its own line, e.g. only the script
                                   // name when the executable is present, and re-enables execute
                                   // so the user can retry.
                                   StringBuilder errorMessage = new StringBuilder("Error: The following file(s) not found:\n");
                                   if (!file1.exists())
                                   {
                                          errorMessage.append(filePath1).append("\n");
                                   }
                                   if (!file2.exists())
                                   {
                                          errorMessage.append(filePath2).append("\n");
                                   }
                                   Platform.runLater(()
                                           ->
                                   {
                                          consoleTextAreaField.appendText(errorMessage.toString());
                                          executeBtn.setDisable(false);
                                   }
                                   );
                            }
                     } catch (Exception e)
                     {
                            // Any exception while starting the process, such as an IOException
                            // from exec, is shown by its message only; the full trace goes to
                            // standard error.
                            Platform.runLater(()
                                    -> consoleTextAreaField.appendText("Error: " + e.getMessage() + "\n")
                            );

                            e.printStackTrace();
                     }
              }).start();
       }

       @FXML
       private void updatebtnAction(ActionEvent event)
       {
              consoleTextAreaField.clear();
              // Both fields are trimmed before validation, so surrounding spaces are accepted but
              // never written to the file.
              String macId = textFieldOfMacId.getText().trim();
              String serialNo = textFieldOfSerialNo.getText().trim();
              String filePath = "uuu_8E4D_tas_factory.auto";
              try
              {
                     // Each validator shows its own error and returns false; && short-circuits, so
                     // when both fields are invalid only the MAC error is shown. updateMacIdInFile
                     // reports its failures instead of throwing, so the serial update still runs
                     // after a failed MAC pass.
                     if (isValidMacId(macId) && isValidSerialNo(serialNo))
                     {
                            updateMacIdInFile(filePath, macId);
                            updateSerialNoInFile(filePath, serialNo);
                     }
              } catch (Exception e)
              {
                     // Catches unchecked exceptions from the edit steps; their IOExceptions are
                     // already handled inside them.
                     LOGGER.severe("Exception in updatebtnAction: " + e.getMessage());
                     showMessage("fail", "Exception in updatebtnAction: " + e.getMessage());
                     e.printStackTrace();
              }
       }

       @FXML
       private void clearBtnAction(ActionEvent event)
       {
              textFieldOfMacId.clear();
              textFieldOfSerialNo.clear();
              consoleTextAreaField.clear();
              errorMsg.setText("");
              // Returns the buttons to the state set by initialize, so a new update is needed
              // before bootloader is enabled again.
              executeBtn.setDisable(true);
              bootLoader.setDisable(true);
       }

       private boolean isValidMacId(String macId)
       {
              if (macId == null || macId.trim().isEmpty())
              {
                     LOGGER.severe("MAC ID is blank.");
                     showMessage("fail", "Error: MAC ID cannot be blank.");
                     return false;
              }
              // Six pairs of hex digits joined by colons, e.g. 'a0:1B:c2:3D:e4:5F' passes, while
              // dashes, five pairs or a trailing colon fail. Letters of either case match, and the
              // case typed is the case written to the file.
              String macIdRegex = "^[a-fA-F0-9]{2}(:[a-fA-F0-9]{2}){5}$";
              if (!macId.matches(macIdRegex))
              {
                     LOGGER.severe("Invalid MAC ID format.");
                     showMessage("fail", "Error: MAC ID is not in the proper format 'sd:dh:fh:hs:12:dy'");
                     return false;
              }
              return true;
       }

       private boolean isValidSerialNo(String serialNo)
       {
              if (serialNo == null || serialNo.trim().isEmpty())
              {
                     LOGGER.severe("Serial Number is blank.");
                     showMessage("fail", "Error: Serial Number cannot be blank.");
                     return false;
              }
              // Exactly ten ASCII letters or digits, e.g. 'AB12345678'; nine or eleven characters,
              // spaces or dashes are rejected. This fixes the serial block written later at ten
              // bytes plus two trailing bytes.
              String serialNoRegex = "^[a-zA-Z0-9]{10}$";
              if (!serialNo.matches(serialNoRegex))
              {
                     LOGGER.severe("Invalid Serial Number format.");
                     showMessage("fail", "Error: Serial Number must be exactly 10 alphanumeric/numeric characters.");
                     return false;
              }
              return true;
       }

       private void updateMacIdInFile(String filePath, String macId)
       {
              file = new File(filePath);
              LOGGER.log(Level.INFO, "Starting MAC ID update process.");

              // Check if the file exists
              if (!file.exists())
              {
                     LOGGER.log(Level.SEVERE, "File does not exist: {0}", filePath);
                     showMessage("fail", "File does not exist: " + filePath);
                     return;
              }

              // Remove colons from the MAC ID
              String macIdWithoutColons = macId.replace(":", "");
              // After isValidMacId this string always has 12 characters, so this check only stops
              // callers that skip that validation.
              if (macIdWithoutColons.length() != 12)
              {
                     LOGGER.log(Level.SEVERE, "Invalid MAC ID length: {0}. It should be 12 hexadecimal characters long.", macIdWithoutColons.length());
                     showMessage("fail", "Invalid MAC ID length: {0}. It should be 12 hexadecimal characters long.");
                     return;
              }

              // Split the MAC ID into octets
              String[] macOctets = new String[6];
              // Octet i is characters 2i and 2i+1; for 'A0:1B:C2:3D:E4:5F' the stripped
              // 'A01BC23DE45F' gives A0, 1B, C2, 3D, E4 and 5F.
              for (int i = 0; i < 6; i++)
              {
                     macOctets[i] = macIdWithoutColons.substring(i * 2, i * 2 + 2);
                     LOGGER.log(Level.INFO, "MAC ID Octet {0}: {1}", new Object[]
                     {
                            i, macOctets[i]
                     });
              }

              try
              {
                     List<String> lines = Files.readAllLines(Paths.get(filePath));
                     LOGGER.log(Level.INFO, "File read successfully.");
                     showMessage("success", "File read successfully.");

                     // Each line is tested against the six prefixes in order, and at most one
                     // branch runs per line. A line holding a prefix more than once still has only
                     // its first match replaced, and every line holding a given prefix is updated.
                     for (int i = 0; i < lines.size(); i++)
                     {
                            String line = lines.get(i);

                            if (line.contains("ucmd mw.b 1000"))
                            {
                                   // The lookbehind keeps the prefix and replaces only the next
                                   // two word characters, so a line like 'FB: ucmd mw.b 1000 00
                                   // 01' becomes 'FB: ucmd mw.b 1000 A0 01' with the rest kept. If
                                   // no two word characters follow the prefix, the line is left
                                   // unchanged.
                                   lines.set(i, line.replaceFirst("(?<=ucmd mw.b 1000 )\\w{2}", macOctets[0]));
                                   LOGGER.log(Level.INFO, "Updated MAC ID at memory location 1000.");
                            } else if (line.contains("ucmd mw.b 1001"))
                            {
                                   lines.set(i, line.replaceFirst("(?<=ucmd mw.b 1001 )\\w{2}", macOctets[1]));
                                   LOGGER.log(Level.INFO, "Updated MAC ID at memory location 1001.");
                            } else if (line.contains("ucmd mw.b 1002"))
                            {
                                   lines.set(i, line.replaceFirst("(?<=ucmd mw.b 1002 )\\w{2}", macOctets[2]));
                                   LOGGER.log(Level.INFO, "Updated MAC ID at memory location 1002.");
                            } else if (line.contains("ucmd mw.b 1003"))
                            {
                                   lines.set(i, line.replaceFirst("(?<=ucmd mw.b 1003 )\\w{2}", macOctets[3]));
                                   LOGGER.log(Level.INFO, "Updated MAC ID at memory location 1003.");
                            } else if (line.contains("ucmd mw.b 1004"))
                            {
                                   lines.set(i, line.replaceFirst("(?<=ucmd mw.b 1004 )\\w{2}", macOctets[4]));
                                   LOGGER.log(Level.INFO, "Updated MAC ID at memory location 1004.");
                            } else if (line.contains("ucmd mw.b 1005"))
                            {
                                   lines.set(i, line.replaceFirst("(?<=ucmd mw.b 1005 )\\w{2}", macOctets[5]));
                                   LOGGER.log(Level.INFO, "Updated MAC ID at memory location 1005.");
                            }
                     }

                     // Rewrites the whole file in UTF-8. readAllLines drops the line terminators,
                     // so every line, the last included, is written back with the platform line
                     // separator.
                     Files.write(Paths.get(filePath), lines);
                     LOGGER.log(Level.INFO, "MAC ID updated in file successfully.");
                     showMessage("success", "MAC ID updated in file successfully.");

              } catch (IOException e)
              {

                     // Errors are logged and reported, not rethrown, so the caller goes on to the
                     // serial update.
                     LOGGER.log(Level.SEVERE, "Error updating the file: {0}", e.getMessage());
                     showMessage("fail", "Error while update MAC ID In File");
              }
       }

       private void updateSerialNoInFile(String filePath, String serialNo)
{
    LOGGER.log(Level.INFO, "Starting Serial Number update process.");

    // Local File, separate from the field set by updateMacIdInFile.
    File file = new File(filePath);
    if (!file.exists())
    {
        LOGGER.log(Level.SEVERE, "File does not exist: {0}", filePath);
        showMessage("fail", "File does not exist: " + filePath);
        return;
    }

    // Reject serial numbers shorter than 6 characters
    if (serialNo.length() < 6)
    {
        // With isValidSerialNo's ten-character rule, neither this check nor the length limit below
        // stops a call made from updatebtnAction.
        LOGGER.log(Level.SEVERE, "Serial number must be at least 8 characters long. Provided length: {0}", serialNo.length());
        showMessage("fail", "Serial number must be at least 8 characters long.");
        return;
    }

    // Convert the serial number to hexadecimal
    StringBuilder hexBuilder = new StringBuilder();
    // Each character becomes two uppercase hex digits of its char code followed by a space, and
    // trim drops the final space; 'AB12345678' gives '41 42 31 32 33 34 35 36 37 38'. Two digits
    // per character hold for ASCII input, which the serial regex ensures.
    for (char c : serialNo.toCharArray())
    {
        hexBuilder.append(String.format("%02X ", (int) c));
    }
    String hexSerialNo = hexBuilder.toString().trim();
    LOGGER.log(Level.INFO, "Converted Serial Number to hexadecimal: {0}", hexSerialNo);
    showMessage("success", "Converted Serial Number to hexadecimal.");

    // Splitting on single spaces gives one octet per character, so the line count below equals the
    // serial length.
    String[] serialOctets = hexSerialNo.split(" ");

    // Calculate how many `FB: ucmd mw.b` lines are needed to write the serial number
    int numberOfLinesForSerial = serialOctets.length;

    // Check if the serial number exceeds the maximum supported length
    if (numberOfLinesForSerial > 30)
    {
        LOGGER.log(Level.SEVERE, "Error: the serial number is too long. Maximum supported length is 20 characters.");
        showMessage("fail", "Error: The serial number is too long. Maximum supported length is 20 characters.");
        return;
    }

    try
    {
        // Read all lines from the file
        List<String> lines = Files.readAllLines(Paths.get(filePath));
        LOGGER.log(Level.INFO, "File read successfully.");
        showMessage("success", "File read successfully.");

        List<String> updatedLines = new ArrayList<>();
        // Lines between the flash read command and the fastboot_dev line are replaced by the serial block
        boolean insideBlock = false;

        // Copies the file line by line. From the start marker up to, but not including, the
        // fastboot_dev line, the original lines are dropped and a new serial block is written in
        // their place, so running the update again replaces the block rather than stacking copies.
        // If no fastboot_dev line follows the marker, every later line is dropped.
        for (String line : lines)
        {
            if (line.contains("FB: ucmd sf read 0x1010 0x1f00400 0x05"))
            {
                insideBlock = true;
                updatedLines.add(line); // Keep the line that starts the block
                updatedLines.add("");

                // Add new content
                updatedLines.add("#Procedure to write serial number");
                updatedLines.add("FB: ucmd md.b 1020");

                // baseAddress is formatted with %d, so addresses are written as the decimal digits
                // 1020, 1021 and so on. For a ten-character serial the octets go to 1020 through
                // 1029, then 1030 gets 5c and 1031 gets 30.
                int baseAddress = 1020;

                // Write serial number octets
                for (int i = 0; i < numberOfLinesForSerial; i++)
                {
                    updatedLines.add(String.format("FB: ucmd mw.b %d %s 01", baseAddress + i, serialOctets[i]));
                }

                // Append the two trailing bytes after the serial number
                updatedLines.add(String.format("FB: ucmd mw.b %d 5c 01", baseAddress + numberOfLinesForSerial));
                updatedLines.add(String.format("FB: ucmd mw.b %d 30 01", baseAddress + numberOfLinesForSerial +1));

                // Add ending lines
                updatedLines.add("FB: ucmd sf write 0x1020 0x1f00500 0x0a");
                updatedLines.add(""); // Add an empty line after the block

            } else if (insideBlock && line.contains("FB: ucmd setenv fastboot_dev mmc"))
            {
                // End of the block, no new content added
                insideBlock = false;
                // The closing line is kept and copying resumes from the next line; this line is
                // only treated as an end inside a block, so anywhere else it is copied by the
                // branch below.
                updatedLines.add(line); // Keep the line that ends the block
            } else if (!insideBlock)
            {
                updatedLines.add(line);

            }
        }

        // All lines are rebuilt in memory and the file is written in one call, so a read failure
        // leaves it untouched.
        Files.write(Paths.get(filePath), updatedLines);
        LOGGER.log(Level.INFO, "Serial number updated in file successfully.");
        showMessage("success", "Serial number & MAC ID updated in file successfully.");
        // Only a successful serial write enables the bootloader button; an earlier failure in the
        // MAC pass does not prevent this.
        bootLoader.setDisable(false);
    } catch (IOException e)
    {
        LOGGER.log(Level.SEVERE, "Error updating the file: {0}", e.getMessage());
        showMessage("fail", "Error while updating serial number in file");
    }
}

       @FXML
       private void executeBootloaderAction(ActionEvent event)
       {
              consoleTextAreaField.clear();
              downloadBootLoader();
       }

       private void downloadBootLoader()
       {
              Alert alert = new Alert(Alert.AlertType.WARNING);
              alert.setTitle("Bootloader Download Confirmation");
              alert.setHeaderText("Are you sure you want to download the bootloader?");
              alert.setContentText("This action will initiate the bootloader download process.");
              alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
              DialogPane dialog = alert.getDialogPane();
              dialog.setStyle(
                      "  -fx-font-size: 12px;\n"
                      + "    -fx-font-weight: bold; ");
              Image icon = new Image(getClass().getResource("/img/advait_logo.png").toExternalForm());
              Stage stage = (Stage) dialog.getScene().getWindow();
              stage.getIcons().add(icon);
              // Same confirmation flow as the factory test: only OK starts the download, and the
              // call blocks the FX thread until the dialog closes.
              alert.showAndWait().ifPresent(response ->
              {
                     if (response == ButtonType.OK)
                     {
                            executeBootLoaderDownload();
                     } else
                     {
                            alert.close();
                            System.out.println("Operation cancelled.");
                     }
              });
       }

       private void executeBootLoaderDownload()
       {
              // Same threaded check-and-launch pattern as executeCommand, with the -b qspi option
              // and the bootloader image in place of the script.
              new Thread(() ->
              {
                     String filePath1 = "uuu.exe";
                     String filePath2 = "imx-boot-taswp500-fspi.bin-flash_evk_flexspi";
                     String command = "uuu.exe -b qspi imx-boot-taswp500-fspi.bin-flash_evk_flexspi";
                     try
                     {
                            File file1 = new File(filePath1);
                            File file2 = new File(filePath2);
                            if (file1.exists() && file2.exists())
                            {
                                   String cmd = "cmd.exe /c start cmd.exe /k \"" + command + "\"";
                                   Runtime.getRuntime().exec(cmd);
                                   Platform.runLater(()
                                           ->
                                   {
                                          consoleTextAreaField.appendText(" Both files found.\n Command executed: " + command + "\n");
                                          // A successful launch is what enables the execute
                                          // button, so the factory script can only be run after a
                                          // bootloader launch; a missing file keeps execute
                                          // disabled.
                                          executeBtn.setDisable(false);
                                   }
                                   );
                            } else
                            {
                                   StringBuilder errorMessage = new StringBuilder("Error: The following file(s) not found:\n");
                                   if (!file1.exists())
                                   {
                                          errorMessage.append(filePath1).append("\n");
                                   }
                                   if (!file2.exists())
                                   {
                                          errorMessage.append(filePath2).append("\n");
                                   }
                                   Platform.runLater(()
                                           ->
                                   {
                                          consoleTextAreaField.appendText(errorMessage.toString());
                                          executeBtn.setDisable(true);
                                   }
                                   );
                            }
                     } catch (Exception e)
                     {
                            Platform.runLater(()
                                    -> consoleTextAreaField.appendText("Error: " + e.getMessage() + "\n")
                            );
                            e.printStackTrace();
                     }
              }).start();
       }

       public void showMessage(String isSuccess, String message)
       {
              errorMsg.setText("");
              errorMsg.setText(message);

              // Only 'success', matched without regard to case, gives green; every other value,
              // including 'fail', gives red, and a null first argument throws.
              if (isSuccess.equalsIgnoreCase("success"))
              {
                     errorMsg.setTextFill(Color.GREEN);
              } else
              {
                     errorMsg.setTextFill(Color.RED);
              }
              errorMsg.setFont(new Font("vardhana", 14));
              // Each call restarts the one five-second timer, so a newer message keeps its full time.
              messageTimeline.playFromStart();
       }
}
