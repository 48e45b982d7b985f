package com.peldenex;

import com.peldenex.connection.serial.SerialConnection;
import com.peldenex.gui.SplashViewController;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 *  Main FXML Application class for the program.
 *  Creates the primary stage and holds the shared stage, title and serial connection
 *
 *
 */

public final class StagApp extends Application {

    //Shared application state
    public static Stage primaryStage;
    public static String originalTitle;
    public static SerialConnection serialConnection;

    /**
     * Create the StagApp (stage) primary stage for the entire program (one and only window)
     * Stage icon, title and scene load inside as defaulted launch settings
     *
     * @param primaryStage: Only main stage for the application
     * @throws IOException: Throws for any loading errors inside
     */
    @Override
    public void start(Stage primaryStage) throws IOException {
        // The stage is stored statically before anything else so other controllers can reach the
        // single window through StagApp.primaryStage.
        StagApp.primaryStage = primaryStage;
        URL localURL = getClass().getResource("gui/icons/Bolt_100x100.png");
        assert localURL != null;
        Image icon = new Image(localURL.toString());

        //Read Properties to change StagApp title
        Properties props = new Properties();
        // If /pom.properties is missing from the classpath, getResourceAsStream returns null and
        // load throws, so start fails before the window is built.
        props.load(StagApp.class.getResourceAsStream("/pom.properties"));
        // When the properties file has no "name" key, the title ends in the literal text "null".
        originalTitle = "Saminco Tools And Graphing - " + props.getProperty("name");

        //Attempt to load main graphing scene
        try {
            // A failure to load the FXML ends the start with that exception, so no empty window is
            // shown below.
            Parent root = FXMLLoader.load(Objects.requireNonNull(getClass().getResource("gui/view/SplashView.fxml")));
            Scene scene = new Scene(root);

            //Change title and icon
            primaryStage.getIcons().add(icon);
            primaryStage.setTitle(originalTitle);
            primaryStage.setScene(scene);

            //Maximize window size
            primaryStage.setMaximized(true);

        } catch(Exception e) {throw e;}
        primaryStage.show();
    }

    /**
     * Stop the program: kills the CAN connection and shuts down the scheduled executor,
     * forcing it down if it does not terminate within 5 seconds
     *
     * @throws Exception: Throws for any error
     */
    @Override
    public void stop() throws Exception {
        // The CAN connection and executor owned by SplashViewController are shut down here; they
        // must already exist, or stop throws before System.exit is reached.
        super.stop();
        //Kill the program
        SplashViewController.canConnection.killConnection();
        SplashViewController.scheduledThreadExecutor.shutdown();
        // The executor gets five seconds for running tasks to finish before they are interrupted
        // with shutdownNow.
        if (!SplashViewController.scheduledThreadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
            SplashViewController.scheduledThreadExecutor.shutdownNow();
        }
        // The JVM is forced to exit so that no lingering non-daemon threads keep the process
        // alive.
        System.exit(0);
    }

    /**
     * Launch the program, kicks off the program with given arguments
     * @param args None for this program
     */
    public static void main(String[] args) {
        launch(args);
    }
}
