/*
 * Wires status-bar controls to the shared canConnection object from SplashViewController. Labels
 * show bit rate, protocol, status and bus load, a choice box switches the protocol, and the status
 * label and connect icon turn green or red with the connection state. Each value is shown once at
 * construction and then kept current by property listeners or a binding. The buttons are styled
 * before the connection check because that check colors the connect button's graphic.
 */
package com.peldenex.gui.elements;

import static com.peldenex.gui.SplashViewController.canConnection;

import com.jfoenix.controls.JFXButton;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

public class CommStatusBar {

    public CommStatusBar(JFXButton connectButton, Label bitRateLabel, Label protocolLabel, Label statusLabel, Label busLoadLabel,
                         ChoiceBox modeChoiceBox, JFXButton helpButton) {
        initializeCommStatusBar(connectButton, bitRateLabel, protocolLabel, statusLabel, busLoadLabel, modeChoiceBox, helpButton);
    }

    private void initializeCommStatusBar(JFXButton connectButton, Label bitRateLabel, Label protocolLabel, Label statusLabel, Label busLoadLabel,
                                         ChoiceBox modeChoiceBox, JFXButton helpButton) {
        // --- CAN comm status ---
        bitRateLabel.setText(canConnection.getBitRateProperty().get());
        protocolLabel.setText(canConnection.getCommProtocolProperty().get());

        String commStatus = canConnection.getCommStatusProperty().get();
        System.out.println("Status: " + commStatus);
        StringBuilder sb_status = new StringBuilder(commStatus);
        // Keeps only the text after the last underscore: "A_B_C" gives "C". With no underscore,
        // lastIndexOf returns -1, so the whole string is shown.
        statusLabel.setText(sb_status.substring(sb_status.lastIndexOf("_", commStatus.length() - 1) + 1));

        modeChoiceBox.getItems().addAll("Auto", "Protocol: Mining", "Protocol: Traction");
        modeChoiceBox.setValue("Auto");

        modeChoiceBox.getSelectionModel().selectedItemProperty().addListener( (ObservableValue ov, Object oldValue, Object newValue) -> {
            // Only the two protocol items restart the connection, and choosing "Auto" does
            // nothing. The reset task runs on a daemon thread so the FX thread is not blocked
            // while it works.
            if (newValue == "Protocol: Mining") {
                Task connectionTask = canConnection.resetConnectionForMining();
                Thread connectionThread = new Thread(connectionTask);
                connectionThread.setDaemon(true);
                connectionThread.start();
                // The labels are read as soon as the thread starts. The property listeners below
                // also update them whenever the task changes those properties.
                bitRateLabel.setText(canConnection.getBitRateProperty().get());
                protocolLabel.setText(canConnection.getCommProtocolProperty().get());
            }
            else if (newValue == "Protocol: Traction") {
                Task connectionTask = canConnection.resetConnectionForTraction();
                Thread connectionThread = new Thread(connectionTask);
                connectionThread.setDaemon(true);
                connectionThread.start();
                bitRateLabel.setText(canConnection.getBitRateProperty().get());
                protocolLabel.setText(canConnection.getCommProtocolProperty().get());
            }
        });

        // Add change listeners for the comm properties
        canConnection.getBitRateProperty().addListener((ov, oldVal, newVal) -> bitRateLabel.setText(newVal));
        canConnection.getCommProtocolProperty().addListener((ov, oldVal, newVal) -> protocolLabel.setText(newVal));
        canConnection.getCommStatusProperty().addListener((ov, oldVal, newVal) -> {
            StringBuilder statusStringBuilder = new StringBuilder(newVal);
            statusLabel.setText(statusStringBuilder.substring(statusStringBuilder.lastIndexOf("_", newVal.length() - 1) + 1));

        });

        //Bind Bus Load label to an observable value so that it prints to the correct value string.
        busLoadLabel.textProperty().bind(Bindings.createStringBinding(
                () -> String.format("%.1f%%", canConnection.getBusLoadPercent()),
                canConnection.busLoadPercentProperty()
        ));
        // The binding above formats with one decimal, so 12.34 shows as "12.3%". bus-ok is added
        // up front because the color listener only runs on the first change.
        if(!busLoadLabel.getStyleClass().contains("bus-ok")){
            busLoadLabel.getStyleClass().add("bus-ok");
        }
        // Hook up the listener, do the color change for 3 different levels:
        canConnection.busLoadPercentProperty().addListener((ov, oldVal, newVal)-> {
            //Treat a missing value as zero load.
            double pctVal = (newVal != null)? newVal.doubleValue(): 0.0;
            //Clear the styling, get the looks to match:
            busLoadLabel.getStyleClass().removeAll("bus-ok","bus-warn","bus-hot");
            // Below 40 gives bus-ok, 40 up to below 80 gives bus-warn, and 80 or more gives
            // bus-hot; for example, 79.9 warns and 80.0 is hot. All three classes are removed
            // first, so only one applies at a time.
            if(pctVal < 40){ //Looks good
                busLoadLabel.getStyleClass().add("bus-ok");
            } else if (pctVal < 80){ //Warning to the user, getting close to the bus bandwidth limit.
                busLoadLabel.getStyleClass().add("bus-warn");
            } else { //High bus load
                busLoadLabel.getStyleClass().add("bus-hot");
            }
        });

        ButtonFactory.styleHelpButton(helpButton);
        ButtonFactory.styleConnectButton(connectButton);

        if (canConnection.getConnectionEstablished()) {
            statusLabel.setStyle("-fx-text-fill: green;");
            // This relies on styleConnectButton having already set the graphic; before that,
            // getGraphic would return null.
            connectButton.getGraphic().setStyle("-fx-background-color: green;");
        }
        else {
            statusLabel.setStyle("-fx-text-fill: red;");
            connectButton.getGraphic().setStyle("-fx-background-color: red");
        }

        canConnection.getConnectionEstablishedProperty().addListener(((observable, oldValue, newValue) -> {
            if (newValue) {
                statusLabel.setStyle("-fx-text-fill: green;");
                connectButton.getGraphic().setStyle("-fx-background-color: green;");
            }
            else {
                statusLabel.setStyle("-fx-text-fill: red;");
                connectButton.getGraphic().setStyle("-fx-background-color: red");
            }
        }));

    }
}
