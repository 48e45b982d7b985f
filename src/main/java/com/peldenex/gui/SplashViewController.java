/*
 * Controller for the start screen: on initialize it creates the shared static executor, page
 * navigator and CAN connection, then wires up the menu buttons and the connect button. Each menu
 * button swaps this same window to another FXML view through PageNavigation.loadNewWindow. The
 * static fields are assigned only here, so other code that reads them depends on this view being
 * initialized first. A close-request filter, added once the window exists, ends the JVM when no
 * tracked view is left.
 */
package com.peldenex.gui;

import com.peldenex.connection.can.CanConnection;
import com.peldenex.gui.elements.CommStatusBar;
import com.peldenex.pcan.device.PCANUsbDevice;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.WindowEvent;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANHandle;

public class SplashViewController {

    @FXML
    private JFXButton connectButton;

    @FXML
    private ChoiceBox<String> protocolChoiceBox;

    @FXML
    private Label busLoadLabel;

    @FXML
    private JFXButton driveProgrammerButton;

    @FXML
    private JFXButton serialProtocolButton;

    @FXML
    private JFXButton helpButton;

    @FXML
    private JFXButton canUtilityButton;

    @FXML
    private HBox splashViewHBox;

    @FXML
    private Label bitRateLabel;

    @FXML
    private Label connectionStatusLabel;

    @FXML
    private Label protocolLabel;

    @FXML
    private StackPane splashViewStackPane;

    @FXML
    private ImageView logoImageView;

    /**
     * Shared statics, replaced each time a splash view is initialized.
     */
    public static CanConnection canConnection;

    public static PageNavigation pageNavigation;

    public static ScheduledThreadPoolExecutor scheduledThreadExecutor;

    private static final String LOGO_PATH = "/com/peldenex/gui/icons/STAG_logo.png";

    @FXML
    public void initialize() {

        // With implicit exit off, JavaFX keeps running after the last window closes; exit instead
        // comes from the close filter registered below.
        Platform.setImplicitExit(false);

        // Three pooled threads; removal on cancel drops cancelled tasks from the queue at once
        // rather than keeping them until their delay runs out.
        scheduledThreadExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(3);
        scheduledThreadExecutor.setRemoveOnCancelPolicy(true);

        pageNavigation = new PageNavigation();
        
        initLogo();
        initMenuButtons();

        // Built before the status bar and the connect handler, both of which use canConnection.
        initializeCanConnection();
        new CommStatusBar(connectButton, bitRateLabel, protocolLabel, connectionStatusLabel, busLoadLabel, protocolChoiceBox, helpButton);
        connectButton.setOnAction(actionEvent -> {
            // The reset runs on a daemon thread so the UI thread is not blocked and the thread
            // cannot keep the JVM alive; the choice box is set to "Auto" right away, before the
            // reset finishes.
            Task<?> threadTask = canConnection.resetConnection();
            Thread resetConnectionThread = new Thread(threadTask);
            resetConnectionThread.setDaemon(true);
            resetConnectionThread.start();
            protocolChoiceBox.setValue("Auto");
        });
        protocolChoiceBox.setDisable(true);
        // The stylesheet is resolved relative to ParameterController's package; String.valueOf
        // turns a null URL into the text "null" rather than throwing.
        splashViewStackPane.getStylesheets().add(String.valueOf(ParameterController.class.getResource("view/application.css")));

        // Deferred because the pane is not yet attached to a scene or window while initialize
        // runs; if it still is not attached, no close filter is added.
        Platform.runLater(() -> {
            if (splashViewStackPane.getScene() == null) return;
            if (splashViewStackPane.getScene().getWindow() == null) return;
            splashViewStackPane.getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                // Exit happens only once the map is empty, so any remaining entry, showing or not,
                // keeps the process alive; after a menu button the map holds that view's path for
                // this window, so closing it here does not exit.
                pageNavigation.getOpenStagesMap().remove("view/SplashView.fxml");
                if (pageNavigation.getOpenStagesMap().isEmpty()) System.exit(0);
            });
        });
    }

    private void initLogo() {
        URL logoUrl = getClass().getResource(LOGO_PATH);

        if (logoUrl != null) {
            // The true flag loads the image in the background, so the view can show before the
            // logo arrives.
            Image logoImage = new Image(logoUrl.toExternalForm(), true);
            logoImageView.setImage(logoImage);
        } else {
            // A missing logo is only logged; the sizing bindings below are still set up.
            System.err.println("SplashView: Logo not found at " + LOGO_PATH);
        }

        logoImageView.setPreserveRatio(true);
        logoImageView.setSmooth(true);
        logoImageView.setCache(false);
        final double MAX_LOGO_WIDTH_PIXELS = 400;  // Largest width the logo grows to
        final double LOGO_SIZE_RATIO = 0.25;       // Ratio of parent container
        SimpleDoubleProperty maxLogoWidth = new SimpleDoubleProperty(MAX_LOGO_WIDTH_PIXELS);
        // Width is min(0.25 × pane width, 400): a 1200 px pane gives 300, a 2000 px pane gives
        // 500, capped to 400.
        NumberBinding dynamicLogoWidth = Bindings.min(splashViewStackPane.widthProperty().multiply(LOGO_SIZE_RATIO), maxLogoWidth);
        logoImageView.fitWidthProperty().bind(dynamicLogoWidth);
    }

    private void initMenuButtons() {

        // Picking on bounds makes clicks anywhere in the button's bounds count, including
        // transparent space around the graphic.
        driveProgrammerButton.setPickOnBounds(true);
        Region driveProgrammerIcon = new Region();
        driveProgrammerIcon.getStyleClass().add("splash-view-parameter-icon");
        driveProgrammerButton.setText("Drive Programmer");
        driveProgrammerButton.setGraphic(driveProgrammerIcon);
        driveProgrammerButton.setOnAction(actionEvent -> {
            try {
                // A load failure is printed, and the current view stays in place because the FXML
                // is loaded before the scene is set.
                pageNavigation.loadNewWindow(splashViewStackPane, splashViewHBox, "view/ParameterView.fxml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        serialProtocolButton.setPickOnBounds(true);
        Region serialIcon = new Region();
        serialIcon.getStyleClass().add("splash-view-parameter-line-chart-icon");
        serialProtocolButton.setText("Serial Utilities");
        serialProtocolButton.setGraphic(serialIcon);
        serialProtocolButton.setOnAction(actionEvent -> {
            try {
                pageNavigation.loadNewWindow(splashViewStackPane, splashViewHBox, "view/LineChart.fxml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        canUtilityButton.setPickOnBounds(true);
        Region canIcon = new Region();
        canIcon.getStyleClass().add("splash-view-nav-bar-data-download-icon");
        canUtilityButton.setText("CAN Utilities");
        canUtilityButton.setGraphic(canIcon);
        canUtilityButton.setOnAction(actionEvent -> {
            try {
                pageNavigation.loadNewWindow(splashViewStackPane, splashViewHBox, "view/SamCan2Graph.fxml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void initializeCanConnection() {

        final PCANBasic basic = new PCANBasic();

        // A single device on USB channel 1, marked working before the connection is built around
        // the list.
        final PCANUsbDevice device = new PCANUsbDevice(TPCANHandle.PCAN_USBBUS1, false);
        device.setIsWorking(true);
        ArrayList<PCANUsbDevice> devices = new ArrayList<>();
        devices.add(device);

        canConnection = new CanConnection(basic, devices);
    }
}
