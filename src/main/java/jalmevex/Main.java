/*
 * Starts the JavaFX application by loading the login page layout from the classpath into a window
 * that has an icon and a fixed size, then shows it.
 */
package jalmevex;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        Pane loginPane = FXMLLoader.load(getClass().getResource("/jalmevex/fxmls/loginPage.fxml"));
        stage.setScene(new Scene(loginPane));
        stage.getIcons().add(new Image(getClass().getResource("/img/advait_logo.png").toExternalForm()));
        // The user cannot resize the window, so the login layout keeps its FXML-defined size.
        stage.setResizable(false);
        stage.show();
    }
}
