/*
 * Builds the application's dialogs on a caller-supplied StackPane root: settings, serial port and
 * baud choice, parameter edit and scroll-text choice, loading and progress, parameter comparison,
 * chart gain/offset and range, DBC file management, CAN signal graph selection, plain alerts and a
 * scroll-to-accept agreement. Most builders only show their dialog and store it, its layout and
 * its Ok/Cancel buttons in instance fields, so the caller reads those through the getters and
 * attaches its own handlers; a later builder on the same instance overwrites them. The settings,
 * comparison, signal-list and DBC dialogs wire their own controls and act through config writes,
 * callbacks, events or direct chart changes. The text fields and the settings-dialog tracking are
 * static and shared by every instance. Alerts block in showAndWait, are centred over the root, and
 * the JFXAlert ones wait until the root is attached to a scene.
 */
package com.peldenex.gui.elements;

import com.peldenex.connection.can.RawMessage;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.data.samcan2.ObservableMessage;
import com.peldenex.data.samcan2.SamCan2Message;
import com.peldenex.data.samcan2.Signal;
import com.peldenex.data.samcan2.TelemetryData;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.filehandling.DbcConfigFileHandling;
import com.peldenex.gui.LineChartController;
import com.peldenex.gui.events.AppSettingsEvents;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListCell;
import com.jfoenix.controls.JFXTreeView;

import io.fair_acc.chartfx.renderer.ErrorStyle;
import io.fair_acc.chartfx.renderer.LineStyle;
import io.fair_acc.chartfx.renderer.spi.ErrorDataSetRenderer;
import io.fair_acc.chartfx.ui.geometry.Side;
import io.fair_acc.dataset.spi.DoubleDataSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Each builder reassigns dialog, dialogLayout and the buttons, so one instance only describes the
 * most recently built dialog; a caller that needs two of these dialogs alive at once must use two
 * instances.
 */
public class InputDialogs {

    // Buttons for the dialog
    private JFXButton addButton;
    private JFXButton okButton;
    private JFXButton cancelButton;

    // Dialog Layout and Dialog
    private JFXDialog dialog;
    private JFXDialogLayout dialogLayout;

    // CommPort ChoiceBox
    private ChoiceBox<String> commPortBox;
    // BaudRate ChoiceBox
    private ChoiceBox<String> baudRateBox;
    // Scroll Text ChoiceBox
    private ChoiceBox<String> scrollTextComboBox;

    // New Parameter Value TextField
    private static TextField firstTextField;
    /**
     * firstTextField and secondTextField are static, so every InputDialogs instance sees whichever
     * fields the edit-parameter or range dialog created last, and reading them after a newer such
     * dialog is built returns the newer field.
     */
    private static TextField secondTextField;
    /**
     * Shared by all instances: together with activeSettingsDialog it lets showSettingsDialog close
     * an earlier settings dialog that is still open before building a new one.
     */
    private static boolean settingsDialogOpen;
    private static JFXDialog activeSettingsDialog;

    // Download / Upload Progress Bar
    private ProgressBar progressBar;
    /**
     * Set only by createLoadingDialog and returned by getMessageLabel; the progress dialog's
     * heading is the separate messageLabel.
     */
    private Label resultLabel;

    public ChoiceBox<String> getCommPort()        { return commPortBox;}
    public ChoiceBox<String> getBaudRateBox()     { return baudRateBox; }
    public ChoiceBox<String> getScrollTextComboBox() { return scrollTextComboBox; }

    public JFXButton getOkButton()                  { return okButton; }
    public JFXButton getCancelButton()              { return cancelButton; }
    /**
     * Both choice buttons stay null until serialLoadChoiceDialog has run on this instance.
     */
    public JFXButton getFirstChoiceButton()         { return firstChoiceButton; }
    public JFXButton getSecondChoiceButton()        { return secondChoiceButton; }

    public TextField getFirstTextField()            { return firstTextField; }
    public TextField getSecondTextField()           { return secondTextField; }

    /**
     * Returns the dialog of the last builder that stored one; createParameterCompareDialog keeps
     * its dialog in a local, so it is never returned here.
     */
    public JFXDialog getDialog()                    { return dialog; }
    public JFXDialogLayout getDialogLayout()        { return dialogLayout; }

    public ProgressBar getProgressBar()             { return progressBar; }
    public Label getMessageLabel()                  { return resultLabel; }

    /**
     * Returns the heading label created by createProgressLoadingDialog, or null before that call.
     */
    public Label getMessageLabel1()                 { return  messageLabel;}

    /**
     * Alert Dialog for unsupported Print Layout options that require more than 5 drives
     */
    public void showDriveLimitDialog(StackPane root, int selectedCount) {
        // createAlertDialog blocks in showAndWait until the alert is dismissed, so this returns
        // only afterwards, unless the root has no scene yet, in which case it returns at once and
        // the alert appears later.
        InputDialogs dialog = new InputDialogs();
        dialog.createAlertDialog(
                root,
                "Print Layout Limit",
                "Current-by-Drive printing supports up to 5 drives.\n\n"
                        + "You selected " + selectedCount + " drives. Please reduce your selection to 5 or fewer and try again.");
    }

    public void showSettingsDialog(StackPane root) {
        // Only one settings dialog may be open: an earlier one still showing is closed and the
        // shared flags cleared before the new one is built.
        if (settingsDialogOpen) {
            if (activeSettingsDialog != null) {
                activeSettingsDialog.close();
            }
            settingsDialogOpen = false;
            activeSettingsDialog = null;
        }

        settingsDialogOpen = true;
        // Current settings are read once here; the Ok handler compares the ticked boxes against
        // these captured values to decide which events to raise.
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        boolean showNotUsedParameters = configFileHandling.getShowNotUsedParameters();
        boolean showInvalidParameters = configFileHandling.getShowInvalidParameters();
        boolean showDetailedSkippedLines = configFileHandling.getShowDetailedSkippedLines();

        Label headingLabel = new Label("Settings");
        headingLabel.getStyleClass().add("dialog-label");

        Label parameterLabel = new Label("Parameter Options");
        parameterLabel.getStyleClass().add("dialog-label");

        JFXCheckBox notUsedCheckBox = new JFXCheckBox("Show \"Not Used\" Parameters");
        notUsedCheckBox.getStyleClass().add("signal-checkbox");
        notUsedCheckBox.setSelected(showNotUsedParameters);
        notUsedCheckBox.setFocusTraversable(false);

        JFXCheckBox invalidCheckBox = new JFXCheckBox("Show Invalid Parameters");
        invalidCheckBox.getStyleClass().add("signal-checkbox");
        invalidCheckBox.setSelected(showInvalidParameters);
        invalidCheckBox.setFocusTraversable(false);

        Label loggingLabel = new Label("Data Log Options");
        loggingLabel.getStyleClass().add("dialog-label");

        JFXCheckBox detailedSkippedLogCheckBox = new JFXCheckBox("Show Detailed Skipped Log Lines");
        detailedSkippedLogCheckBox.getStyleClass().add("signal-checkbox");
        detailedSkippedLogCheckBox.setSelected(showDetailedSkippedLines);
        detailedSkippedLogCheckBox.setFocusTraversable(false);

        VBox bodyBox = new VBox(12.0);
        bodyBox.setPadding(new Insets(10.0));
        bodyBox.setAlignment(Pos.CENTER_LEFT);
        bodyBox.getChildren().addAll(
                new Separator(),
                parameterLabel,
                notUsedCheckBox,
                invalidCheckBox,
                new Separator(),
                loggingLabel,
                detailedSkippedLogCheckBox
        );

        // The buttons go into the instance fields, replacing any from an earlier dialog built on
        // this instance, but their handlers are set below rather than by the caller.
        okButton = new JFXButton("Ok");
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton = new JFXButton("Cancel");
        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(okButton, cancelButton);

        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(headingLabel);
        dialogLayout.setBody(bodyBox);
        dialogLayout.setActions(buttonBar);

        // activeSettingsDialog must point at this dialog so a later call can close it.
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        activeSettingsDialog = dialog;
        // Overlay clicks are ignored, so only Ok or Cancel end the dialog.
        dialog.setOverlayClose(false);
        // Closing by either button runs this handler, clearing the shared flags so the next call
        // does not try to close anything.
        dialog.setOnDialogClosed(event -> {
            settingsDialogOpen = false;
            activeSettingsDialog = null;
        });

        okButton.setOnAction(event -> {
            boolean newShowNotUsedParameters = notUsedCheckBox.isSelected();
            boolean newShowInvalidParameters = invalidCheckBox.isSelected();
            boolean newShowDetailedSkippedLines = detailedSkippedLogCheckBox.isSelected();
            // Compared with the value captured at opening, so ticking and unticking the box before
            // Ok counts as no change.
            boolean skippedDisplayChanged = showDetailedSkippedLines != newShowDetailedSkippedLines;

            // All three settings are written on every Ok, even when none changed.
            configFileHandling.setShowNotUsedParameters(newShowNotUsedParameters);
            configFileHandling.setShowInvalidParameters(newShowInvalidParameters);
            configFileHandling.setShowDetailedSkippedLines(newShowDetailedSkippedLines);

            // Example: flipping only the Not Used box makes this true while skippedDisplayChanged
            // stays false, so only notifySettingsSaved is raised.
            boolean appSettingsChanged =
                    showNotUsedParameters != newShowNotUsedParameters
                            || showInvalidParameters != newShowInvalidParameters
                            || showDetailedSkippedLines != newShowDetailedSkippedLines;
            // The close is requested before the events are raised, so listeners run after the
            // dialog has begun to dismiss.
            dialog.close();

            if (appSettingsChanged) {
                AppSettingsEvents.notifySettingsSaved();

                // The skipped-line event is sent only inside a general save and only when that one
                // setting changed.
                if (skippedDisplayChanged) {
                    AppSettingsEvents.notifySkippedLogLineDisplayChanged();
                }
            }
        });

        // Cancel writes nothing and raises no event.
        cancelButton.setOnAction(event -> dialog.close());

        dialog.show(root);
    }

    public void showCurrentToCSVMismatchAlert(StackPane root, Set<String> missingOnBus, Set<String> missingInCsv) {
        // Builds one bulleted section per non-empty set; with both sets empty the alert shows only
        // its header. Bullets follow each set's own iteration order.
        StringBuilder messageBuilder = new StringBuilder();

        if (!missingOnBus.isEmpty()) {
            messageBuilder.append("Drives present in CSV but not on the bus:\n");
            for (String device : missingOnBus) {
                messageBuilder.append("  • ").append(device).append('\n');
            }
            // A blank line separates the two sections and is added only after the first one.
            messageBuilder.append('\n');
        }

        if (!missingInCsv.isEmpty()) {
            messageBuilder.append("Drives present on the bus but not in CSV:\n");
            for (String device : missingInCsv) {
                messageBuilder.append("  • ").append(device).append('\n');
            }
        }

        // Use JavaFX Alert centered over the root pane
        Alert alert = new Alert(Alert.AlertType.INFORMATION, messageBuilder.toString(), ButtonType.OK);
        alert.setHeaderText("Drive Mismatch Detected");
        // Blocks until OK is pressed; the alert is window-modal over the root's window when the
        // root is in a scene.
        showAlertCentered(alert, root);
    }

    public void showCsvPairMismatchAlert(StackPane root, Set<String> onlyInCsv1, Set<String> onlyInCsv2,
                                         String csv1Name, String csv2Name) {
        // Same layout as the current-to-CSV alert with the file names put into each section
        // heading; e.g. csv1Name "a.csv" and csv2Name "b.csv" give "Drives present in a.csv but
        // not in b.csv:" for the first set.
        StringBuilder messageBuilder = new StringBuilder();

        if (!onlyInCsv1.isEmpty()) {
            messageBuilder.append("Drives present in ").append(csv1Name).append(" but not in ").append(csv2Name).append(":\n");
            for (String device : onlyInCsv1) {
                messageBuilder.append("  • ").append(device).append('\n');
            }
            messageBuilder.append('\n');
        }

        if (!onlyInCsv2.isEmpty()) {
            messageBuilder.append("Drives present in ").append(csv2Name).append(" but not in ").append(csv1Name).append(":\n");
            for (String device : onlyInCsv2) {
                messageBuilder.append("  • ").append(device).append('\n');
            }
        }

        // Use JavaFX Alert centered over the root pane
        Alert alert = new Alert(Alert.AlertType.INFORMATION, messageBuilder.toString(), ButtonType.OK);
        alert.setHeaderText("Drive Mismatch Detected");
        showAlertCentered(alert, root);
    }

    /**
     * Dialog to choose and apply Com Port Options
     */
    public void createCommBoxDialog(StackPane root, String heading) {
        // Initialize flags
        boolean portFound = false, baudFound = false;

        // Set up dialog elements
        commPortBox  = new ChoiceBox<>();
        // Both boxes are kept in fields so the caller reads the chosen port and baud through
        // getCommPort and getBaudRateBox when it handles Ok.
        baudRateBox = new ChoiceBox<>();
        // ConfigFileHandling supplies the saved port and baud rate; either may be rewritten below
        // when the saved value cannot be matched.
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        ButtonBar buttonBar   = new ButtonBar();
        HBox commHBox     = new HBox();
        cancelButton = new JFXButton("Cancel");
        okButton     = new JFXButton("Ok");
        Label headingLabel = new Label();

        // Available connected ports
        // CommPort ChoiceBox
        commPortBox.setItems(FXCollections.observableArrayList(stringSerial(SerialPort.getCommPorts())));

        // The saved port name is trimmed and matched case-insensitively against the listed names;
        // the box then shows the saved spelling, and if several entries match the last one wins
        // since the loop does not stop.
        try {
            // Get list and check to see if previously selected port is connected
            for (String port : commPortBox.getItems()) {
                if (configFileHandling.getCommPortConfig().getSystemPortName().trim().equalsIgnoreCase(port)) {
                    commPortBox.setValue(configFileHandling.getCommPortConfig().getSystemPortName());
                    portFound = true;
                }
            }

            // If previously selected port not found choose first port in list and set in config file
            if (!portFound) {
                // Fallback: the first listed port is selected and saved, so the next opening finds
                // it as the saved port.
                if (!commPortBox.getItems().isEmpty()) {
                    commPortBox.setValue(commPortBox.getItems().get(0));
                    configFileHandling.setCommPortConfig(commPortBox.getItems().get(0));
                // If no ports connected
                } else {
                    // With no ports the box stays empty; this alert blocks while the root has a
                    // scene, and the comm dialog is still built afterwards.
                    createAlertDialog(root, "Warning!", "No Comm ports connected!");
                }
            }

        // On Linux jSerialComm refuses the name of a saved port that is no longer present.
        } catch (IOException | SerialPortInvalidPortException e) {
            // Errors are only printed; the dialog is still built with whatever selection was made
            // before the failure.
            e.printStackTrace();
        }

        //Setup CommBox dropdown of possible baud rates
        baudRateBox.setItems(FXCollections.observableArrayList(
                "9600", "19200", "38400", "57600", "115200"
        ));

        // Check to see if previously selected baud rate has changed
        try {
            // Same matching rule for the baud rate; e.g. a saved 57600 selects the fourth entry
            // and leaves the config unchanged.
            for (String rate : baudRateBox.getItems()) {
                if (configFileHandling.getBaudRateConfig().trim().equalsIgnoreCase(rate)) {
                    baudRateBox.setValue(configFileHandling.getBaudRateConfig());
                    baudFound = true;
                }
            }

            // If not found set to 115200 as default
            if (!baudFound) {
                // Any saved rate outside the five listed, e.g. 4800, is replaced by 115200 both in
                // the box and in the config.
                baudRateBox.setValue("115200");
                configFileHandling.setBaudRateConfig("115200");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Add boxes to HBox Dialog Content layout
        commHBox.setSpacing(10);
        commHBox.getChildren().addAll(commPortBox, baudRateBox);

        // Set up cancel and ok buttons
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        //Add both buttons to the button bar
        buttonBar.getButtons().addAll(okButton, cancelButton);

        headingLabel.setText(heading);
        headingLabel.getStyleClass().add("dialog-label");

        // Create Dialog
        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(headingLabel);
        dialogLayout.setBody(commHBox);
        dialogLayout.setActions(buttonBar);
        // The dialog is shown without Ok or Cancel handlers; the caller attaches them through
        // getOkButton and getCancelButton after this returns.
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * Offers a parameter's allowed text values in a ChoiceBox kept in scrollTextComboBox; the
     * caller reads the selection through getScrollTextComboBox when it handles Ok.
     */
    public void scrollTextCommBoxDialog(StackPane root, String heading, Parameter parameter) {
        // Set up dialog elements
        scrollTextComboBox  = new ChoiceBox<>();
        ButtonBar buttonBar   = new ButtonBar();
        HBox commHBox     = new HBox();
        cancelButton = new JFXButton("Cancel");
        okButton     = new JFXButton("Ok");
        Label headingLabel = new Label();

        scrollTextComboBox.setFocusTraversable(false);

        // Available scroll text options
        if (parameter.getDescription().trim().equalsIgnoreCase("Reset To Default")) {
            // A parameter whose trimmed description equals "Reset To Default" in any case gets the
            // fixed ResetToDefaultEnum list in this order instead of its own scroll values.
            scrollTextComboBox.setItems(FXCollections.observableArrayList(
                    ResetToDefaultEnum.NO_ACTION.getDefaultString(),
                    ResetToDefaultEnum.STORE_SETUP.getDefaultString(),
                    ResetToDefaultEnum.RESTORE_SETUP.getDefaultString(),
                    ResetToDefaultEnum.FACTORY_SETUP.getDefaultString(),
                    ResetToDefaultEnum.DATA_DOWNLOAD.getDefaultString(),
                    ResetToDefaultEnum.PARAM_DOWNLOAD.getDefaultString(),
                    ResetToDefaultEnum.PARAM_UPLOAD.getDefaultString()
            ));
        } else {
            // Grab list of possible scroll text values
            ObservableList<String> list = FXCollections.observableArrayList();
            // The values go into a new observable list, so the box holds its own list rather than
            // the parameter's collection.
            list.addAll(parameter.getAllScrollTextValues());

            // Set list to scrollTextComboBox
            scrollTextComboBox.setItems(list);
        }

        // Select the parameter's current value in the combo box
        if (!scrollTextComboBox.getItems().isEmpty()) {
            // If the current value is not in the list, indexOf returns -1 and nothing is selected.
            scrollTextComboBox.getSelectionModel().select(scrollTextComboBox.getItems().indexOf(parameter.getCurrentValue()));
        // If no scroll text values available
        } else {
            // The alert blocks first, then the dialog is still built around the empty box.
            createAlertDialog(root, "Warning!", "Error Generating Default Directory!");
        }

        // Add to Hbox Dialog Content
        commHBox.setSpacing(10);
        commHBox.getChildren().addAll(scrollTextComboBox);

        // Create cancel and ok buttons
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        // Add buttons to Button Bar
        buttonBar.getButtons().addAll(okButton, cancelButton);

        headingLabel.setText(heading);
        headingLabel.getStyleClass().add("dialog-label");

        // Create Dialog
        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(headingLabel);
        dialogLayout.setBody(commHBox);
        dialogLayout.setActions(buttonBar);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /*
         Convert SerialPort list into array of strings for use in CommPort Dialog Comm Box
    */
    private static String[] stringSerial(SerialPort[] ports) {
        // Names keep the order returned by SerialPort.getCommPorts; an empty array gives an empty
        // box, which leads the comm dialog to its no-ports alert.
        String[] stringArray = new String[ports.length];

        for (int i = 0; i < ports.length; i++) {
            stringArray[i] = ports[i].getSystemPortName();
        }

        return stringArray;
    }

    /**
     * Edit Parameter Dialog, used to get new parameter value from user
     */
    public void createEditParameterDialog(StackPane root, String currentValue, String maxValue, String minValue) {
        // Setup Dialog
        ButtonBar buttonBar = new ButtonBar();
        // The current, max and min values are only shown as text; nothing here checks the entry
        // against them, so the caller reads it through getFirstTextField and validates it.
        HBox textFields = new HBox();
        cancelButton = new JFXButton("Cancel");
        okButton = new JFXButton("Ok");

        // Assigned to the static field, replacing the field any earlier edit or range dialog left
        // there.
        firstTextField = new TextField();
        firstTextField.getStyleClass().add("dialog-text-field");
        firstTextField.setPromptText("New Value");

        textFields.setSpacing(10);
        textFields.getChildren().addAll(firstTextField);
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        buttonBar.getButtons().addAll(okButton, cancelButton);

        VBox box = new VBox();

        Label currentValueL = new Label("Current Value: " + currentValue);
        currentValueL.getStyleClass().add("dialog-label");

        Label maxValueL = new Label("Max Value: " + maxValue);
        maxValueL.getStyleClass().add("dialog-label");

        Label minValueL = new Label("Min Value: " + minValue);
        minValueL.getStyleClass().add("dialog-label");

        box.getChildren().addAll(currentValueL, maxValueL, minValueL);

        dialogLayout = new JFXDialogLayout();
        // The heading holds the three value labels stacked, and the body holds only the entry
        // field.
        dialogLayout.setHeading(box);
        dialogLayout.setBody(textFields);
        dialogLayout.setActions(buttonBar);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        // Waiting for the opened event ensures the field is part of the shown dialog when focus is
        // requested.
        dialog.setOnDialogOpened(event -> {
            // Focus the text field once the dialog is open
            firstTextField.requestFocus();
        });
        dialog.show(root);
    }

    /**
     * Ask user if they want to load current data or poll for new data
     */
    JFXButton firstChoiceButton;
    /**
     * Package-private fields filled by serialLoadChoiceDialog and returned by the choice-button
     * getters.
     */
    JFXButton secondChoiceButton;
    /**
     * The dialog has no action bar and ignores overlay clicks, so it stays open until the caller
     * closes it through getDialog, for example from handlers it puts on the two choice buttons.
     */
    public void serialLoadChoiceDialog(StackPane root, String heading) {
        // Setup Dialog
        HBox choiceHBox = new HBox();
        firstChoiceButton = new JFXButton();
        firstChoiceButton.setText("Load Existing Data");
        firstChoiceButton.getStyleClass().add("button-input-dialog");
        firstChoiceButton.setFocusTraversable(false);

        secondChoiceButton = new JFXButton();
        secondChoiceButton.setText("Download New Data");
        secondChoiceButton.getStyleClass().add("button-input-dialog");
        secondChoiceButton.setFocusTraversable(false);

        choiceHBox.setAlignment(Pos.CENTER);
        choiceHBox.getChildren().addAll(firstChoiceButton, secondChoiceButton);
        choiceHBox.setSpacing(10);

        Label headingLabel = new Label(heading);
        headingLabel.getStyleClass().add("dialog-label");

        // Create Dialog
        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(headingLabel);
        dialogLayout.setBody(choiceHBox);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * Loading Data Dialog
     */
    public void createLoadingDialog(StackPane root) {
        // Setup Dialog
        ButtonBar buttonBar = new ButtonBar();
        // The progress bar and result label are stored in fields for the caller to update; the
        // Cancel button has no handler here and is reached through getCancelButton.
        HBox textFields = new HBox();
        cancelButton = new JFXButton("Cancel");
        progressBar = new ProgressBar();
        Label headingLabel = new Label("Downloading Data...");
        resultLabel = new Label();

        progressBar.setPrefWidth(350);

        textFields.setSpacing(10);
        textFields.getChildren().add(progressBar);

        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        buttonBar.getButtons().add(cancelButton);

        headingLabel.getStyleClass().add("dialog-label");
        resultLabel.getStyleClass().add("result-label");

        // The result label sits under the bar and starts empty.
        VBox bodyContent = new VBox(10, textFields, resultLabel);
        bodyContent.setAlignment(Pos.CENTER);

        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(headingLabel);
        dialogLayout.setBody(bodyContent);
        dialogLayout.setActions(buttonBar);

        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * Heading label of the progress loading dialog, returned by getMessageLabel1; it starts with
     * no text.
     */
    private Label messageLabel;

    public void createProgressLoadingDialog(StackPane root, LoadingScreen loadingScreen) {
        cancelButton = new JFXButton("Cancel");
        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().add(cancelButton);

        messageLabel = new Label();
        messageLabel.getStyleClass().add("dialog-label");

        VBox body = new VBox();
        // The empty body VBox is handed to the loading screen before the dialog is built around
        // it.
        loadingScreen.startLoadingScreenWithProgress(body);

        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(messageLabel);
        dialogLayout.setBody(body);
        dialogLayout.setActions(buttonBar);

        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }


    /**
     * Compare Parameter Dialog
     */
    public void createParameterCompareDialog(StackPane root,
                                             Map<Integer, String> devices,
                                             Consumer<List<Integer>> onCompareSelected,
                                             Consumer<File> onCompareCsvSelected,
                                             java.util.function.BiConsumer<File, File> onCompareTwoCsvsSelected)
    {
        // Each option string is both the visible choice and the value compared in swapContent,
        // validate and the Ok handler, so all three decisions key off these constants.
        final String HEADING = "Parameter Comparison";

        final String OPT_BY_DRIVE = "Compare Current Parameters by Drive";
        final String OPT_BY_PPC   = "Compare Current Parameters to Parameter CSV";
        final String OPT_BY_TWOCSV = "Compare Parameter CSV to Parameter CSV";

        // ---- Title label
        Label headingLabel = new Label(HEADING);
        headingLabel.getStyleClass().add("dialog-title");

        // ---- Main choice
        Label mainLabel = new Label("What would you like to compare?");

        ChoiceBox<String> compareChoice = new ChoiceBox<>(
                FXCollections.observableArrayList(OPT_BY_DRIVE, OPT_BY_PPC, OPT_BY_TWOCSV)
        );

        // Nothing is selected at first, so the initial swapContent run leaves the option area
        // empty.
        compareChoice.getSelectionModel().clearSelection();
        compareChoice.setMaxWidth(Double.MAX_VALUE);

        // ---- Shared container (shows/hides contents based on choice)
        VBox optionContent = new VBox(8);
        optionContent.setFillWidth(true);
        optionContent.setPadding(new Insets(8, 0, 0, 0));

        // Notes (always shown beneath content)
        Label notesLabel = new Label(
                "NOTE: Parameter Differences Are Only Highlighted For Locations/Menus B - G"
        );
        notesLabel.setWrapText(true);

        // =======================
        // 1) Compare Current Parameters by Drive
        // =======================
        VBox deviceListBox = new VBox(6);
        deviceListBox.setFillWidth(true);

        ScrollPane deviceScroll = new ScrollPane(deviceListBox);
        deviceScroll.setFitToWidth(true);
        deviceScroll.setPrefViewportHeight(260);

        if (devices != null && !devices.isEmpty()) {
            // TreeMap orders the drives by id; each checkbox carries its id as user data for the
            // Ok handler. A null bus name shows as empty text, e.g. id 3 with a null name gives "3
            // — ".
            TreeMap<Integer, String> sorted = new TreeMap<>(devices);
            sorted.forEach((id, busName) -> {
                CheckBox cb = new CheckBox(id + " — " + (busName == null ? "" : busName));
                cb.setUserData(id);
                deviceListBox.getChildren().add(cb);
            });
        } else {
            // With no drives the box holds only this label, so the Ok handler finds no checkboxes
            // and passes an empty list.
            deviceListBox.getChildren().add(new Label("No drives currently detected"));
        }

        //Add file chooser status tracking
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        // One-element arrays let the picker lambdas record a file in an effectively final local;
        // the BooleanProperties do the same for the flags and also trigger validate through their
        // listeners.
        final File[] selectedCsvSingle = new File[1];
        final BooleanProperty singleCsvChosen = new SimpleBooleanProperty(false);
        Label csvFileLabel = new Label("No CSV selected.");
        csvFileLabel.setStyle("-fx-font-size: medium;");

        // ======= CSV picker button
        Button chooseCsvBtn = new Button("Choose CSV…");
        chooseCsvBtn.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
            fc.getExtensionFilters().add(filter);
            fc.setTitle("Select Parameter CSV");
            try {
                // The chooser opens in the last parameter directory; a chosen file's path is saved
                // as the next start directory, and cancelling leaves everything as it was.
                fc.setInitialDirectory(configFileHandling.getParamLastDirectory());

                File file = fc.showOpenDialog(root.getScene().getWindow());

                if (file != null) {
                    selectedCsvSingle[0] = file;
                    csvFileLabel.setText("Selected: " + file.getName());
                    singleCsvChosen.set(true);
                    configFileHandling.setParamLastDirectory(file.getPath());
                }

            } catch (Exception ex) {
                // Any failure, including an unusable saved directory, resets the saved directory
                // to the drive root and sets it on the chooser without reopening it; an
                // IOException at that point is rethrown as a RuntimeException.
                configFileHandling.setParamLastDirectory("C:\\");

                try {
                    fc.setInitialDirectory(configFileHandling.getParamLastDirectory());
                } catch (IOException ex1) {
                    throw new RuntimeException(ex1);
                }
            }
        });

        HBox csvPickRow = new HBox(10, chooseCsvBtn, csvFileLabel);

        // =======================
        // 2) Compare Parameter CSV to Parameter CSV
        // =======================
        final File[] csv1 = new File[1];
        final File[] csv2 = new File[1];
        final BooleanProperty csv1Chosen = new SimpleBooleanProperty(false);
        final BooleanProperty csv2Chosen = new SimpleBooleanProperty(false);

        Label csv1Label = new Label("No CSV selected.");
        csv1Label.setStyle("-fx-font-size: medium;");
        Button btnCsv1 = new Button("Choose CSV 1…");
        // Same picker flow as the single CSV, writing into csv1 and csv1Chosen and sharing the
        // same saved directory.
        btnCsv1.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
            fc.getExtensionFilters().add(filter);
            fc.setTitle("Select CSV 1");
            try {
                fc.setInitialDirectory(configFileHandling.getParamLastDirectory());

                File file = fc.showOpenDialog(root.getScene().getWindow());

                if (file != null) {
                    csv1[0] = file;
                    csv1Label.setText("CSV 1: " + file.getName());
                    csv1Chosen.set(true);
                    configFileHandling.setParamLastDirectory(file.getPath());
                }

            } catch (Exception ex) {
                configFileHandling.setParamLastDirectory("C:\\");

                try {
                    fc.setInitialDirectory(configFileHandling.getParamLastDirectory());
                } catch (IOException ex1) {
                    throw new RuntimeException(ex1);
                }
            }
        });

        Label csv2Label = new Label("No CSV selected.");
        csv2Label.setStyle("-fx-font-size: medium;");
        Button btnCsv2 = new Button("Choose CSV 2…");
        // Same picker flow again for the second file, writing into csv2 and csv2Chosen.
        btnCsv2.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
            fc.getExtensionFilters().add(filter);
            fc.setTitle("Select CSV 2");

            try {
                fc.setInitialDirectory(configFileHandling.getParamLastDirectory());

                File file = fc.showOpenDialog(root.getScene().getWindow());

                if (file != null) {
                    csv2[0] = file;
                    csv2Label.setText("CSV 2: " + file.getName());
                    csv2Chosen.set(true);
                    configFileHandling.setParamLastDirectory(file.getPath());
                }

            } catch (Exception ex) {
                configFileHandling.setParamLastDirectory("C:\\");

                try {
                    fc.setInitialDirectory(configFileHandling.getParamLastDirectory());
                } catch (IOException ex1) {
                    throw new RuntimeException(ex1);
                }
            }
        });

        HBox csv1Row = new HBox(10, btnCsv1, csv1Label);
        HBox csv2Row = new HBox(10, btnCsv2, csv2Label);
        VBox twoCsvRow = new VBox(8, csv1Row, csv2Row);

        // ---- Swap visible content based on selection
        Runnable swapContent = () -> {
            // The option area is rebuilt from scratch on every selection, so only the current
            // choice's controls are attached, and notesLabel moves to the newly built area each
            // time.
            optionContent.getChildren().clear();
            String sel = compareChoice.getSelectionModel().getSelectedItem();

            if (OPT_BY_DRIVE.equals(sel)) {
                optionContent.getChildren().add(deviceScroll);
                optionContent.getChildren().add(notesLabel);

            } else if (OPT_BY_PPC.equals(sel)) {
                // If no devices, show an informational label above the picker
                if (devices != null && devices.isEmpty()) {
                    // Shown only when a non-null but empty device map was passed; with a null map
                    // the CSV picker appears alone.
                    Label csvDeviceLabel = new Label("No drives currently detected.");
                    Label csvSpacerLabel = new Label("");
                    optionContent.getChildren().add(csvDeviceLabel);
                    optionContent.getChildren().add(csvSpacerLabel);
                }
                optionContent.getChildren().add(csvPickRow);
                optionContent.getChildren().add(notesLabel);

            } else if (OPT_BY_TWOCSV.equals(sel)) {
                optionContent.getChildren().add(twoCsvRow);
                optionContent.getChildren().add(notesLabel);
            }
        };

        // initial render
        swapContent.run();

        // react to main choice changes
        compareChoice.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> swapContent.run());

        // ---- Buttons (OK / Cancel)
        JFXButton okButton = new JFXButton("OK");
        // These buttons are locals that shadow the fields, so getOkButton and getCancelButton do
        // not return them; this dialog wires its own handlers.
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);

        JFXButton cancelButton = new JFXButton("Cancel");
        cancelButton.getStyleClass().add("button-raised");

        // Disable OK until minimal inputs are satisfied
        Runnable validate = () -> {
            // Drive comparison allows Ok even with no drive ticked; the single-CSV option needs
            // its file and the two-CSV option needs both files.
            String sel = compareChoice.getSelectionModel().getSelectedItem();

            if (OPT_BY_DRIVE.equals(sel)) {
                // Enable OK always
                okButton.setDisable(false);
            } else if (OPT_BY_PPC.equals(sel)) {
                okButton.setDisable(!singleCsvChosen.get());
            } else if (OPT_BY_TWOCSV.equals(sel)) {
                okButton.setDisable(!(csv1Chosen.get() && csv2Chosen.get()));
            }
        };
        // Run once now, then again whenever the choice or any of the three file flags changes.
        validate.run();
        compareChoice.getSelectionModel().selectedItemProperty().addListener((o,a,b) -> validate.run());
        singleCsvChosen.addListener((o,a,b) -> validate.run());
        csv1Chosen.addListener((o,a,b) -> validate.run());
        csv2Chosen.addListener((o,a,b) -> validate.run());

        // Footer buttons
        HBox buttonRow = new HBox(10, okButton, cancelButton);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        // ---- Body
        VBox body = new VBox(10, mainLabel, compareChoice, optionContent);

        // ---- Layout & Dialog
        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(headingLabel);
        layout.setBody(new VBox(16, body, buttonRow));

        // Also a local shadowing the field; the Ok and Cancel handlers close it directly.
        JFXDialog dialog = new JFXDialog(root, layout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false); // prevent accidental close; Cancel closes manually

        // ---- Actions
        cancelButton.setOnAction(e -> dialog.close());

        // Ok sends the result to the callback matching the current choice, skipping a null
        // callback, and closes the dialog in every case.
        okButton.setOnAction(e -> {
            String sel = compareChoice.getSelectionModel().getSelectedItem();

            if (OPT_BY_DRIVE.equals(sel)) {
                List<Integer> selected = new ArrayList<>();

                // Only ticked CheckBoxes with Integer user data count; e.g. ticking drives 5 and 2
                // passes [2, 5], because the boxes were added in ascending TreeMap order.
                for (Node n : deviceListBox.getChildren()) {
                    if (n instanceof CheckBox cb && cb.isSelected()) {
                        Object ud = cb.getUserData();
                        if (ud instanceof Integer) selected.add((Integer) ud);
                    }
                }

                if (onCompareSelected != null) onCompareSelected.accept(selected);

            } else if (OPT_BY_PPC.equals(sel)) {
                if (onCompareCsvSelected != null) onCompareCsvSelected.accept(selectedCsvSingle[0]);

            } else if (OPT_BY_TWOCSV.equals(sel)) {
                if (onCompareTwoCsvsSelected != null) onCompareTwoCsvsSelected.accept(csv1[0], csv2[0]);
            }
            dialog.close();
        });

        dialog.show(root);
    }

    /**
     * Create Gain and Offset Dialog
     */
    public void createGainOffsetDialog(StackPane root, List<XYChart.Series<Number, Number>> series, List<Double> gains, List<Double> offsets, String id) {
        // Setup Dialog Elements
        ButtonBar gainOffsetButtonBar = new ButtonBar();

        // Ok and Cancel go into the fields for the caller to wire; the gain and offset fields are
        // not stored in fields, so their values have to be read back from the dialog layout.
        cancelButton = new JFXButton("Cancel");
        okButton = new JFXButton("Ok");
        Label gainOffsetLabel = new Label();

        // Setup Header Labels
        HBox labelsTextFieldsHBox0 = new HBox();
        labelsTextFieldsHBox0.setSpacing(162);
        Label gainLabel = new Label("Gain:");
        gainLabel.getStyleClass().add("dialog-label-header");
        Label offsetLabel = new Label("Offset:");
        offsetLabel.getStyleClass().add("dialog-label-header");
        labelsTextFieldsHBox0.getChildren().addAll(gainLabel, offsetLabel);
        // i indexes gains and offsets in step with series, so a non-empty gains or offsets list
        // must hold at least one entry per series.
        int i = 0;
        VBox labelsTextFieldsVBox0 = new VBox();
        labelsTextFieldsVBox0.getChildren().add(labelsTextFieldsHBox0);

        VBox labelsTextFieldsVBox = new VBox();
        labelsTextFieldsVBox.setSpacing(10);
        // One row per series in list order: the series name above a gain field and an offset
        // field.
        for (XYChart.Series<Number, Number> values : series) {
            VBox labelsHVBox1 = new VBox();
            Label label = new Label(values.getName());
            label.getStyleClass().add("dialog-label");
            HBox labelsTextFieldsHBox = new HBox();
            TextField gainTextField = new TextField();
            TextField offsetTextField = new TextField();

            gainTextField.getStyleClass().add("dialog-text-field");
            gainTextField.setFocusTraversable(false);
            // Defaults of 1.0 gain and 0.0 offset apply only when the whole list is empty; e.g.
            // gains [] gives 1.0 to every series, while gains [2.0, 0.5] gives 2.0 and 0.5 to the
            // first two series.
            gainTextField.setText("1.0");

            if (!gains.isEmpty()) {
                gainTextField.setText(String.valueOf(gains.get(i)));
            }

            offsetTextField.getStyleClass().add("dialog-text-field");
            offsetTextField.setFocusTraversable(false);
            offsetTextField.setText("0.0");

            if (!offsets.isEmpty()) {
                offsetTextField.setText(String.valueOf(offsets.get(i)));
            }

            labelsTextFieldsHBox.setSpacing(10);
            labelsTextFieldsHBox.getChildren().addAll(gainTextField, offsetTextField);
            labelsHVBox1.getChildren().addAll(label, labelsTextFieldsHBox);
            labelsTextFieldsVBox.getChildren().add(labelsHVBox1);
            i++;
        }

        // The body holds the header row first and then the per-series rows, which is the order a
        // caller walking the layout meets them.
        VBox labelsTextFieldsVBox1 = new VBox();
        labelsTextFieldsVBox1.setSpacing(10);
        labelsTextFieldsVBox1.getChildren().addAll(labelsTextFieldsVBox0, labelsTextFieldsVBox);

        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        gainOffsetButtonBar.getButtons().addAll(okButton, cancelButton);

        // The id becomes the dialog heading.
        gainOffsetLabel.setText(id);
        gainOffsetLabel.getStyleClass().add("dialog-label");

        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(gainOffsetLabel);
        dialogLayout.setBody(labelsTextFieldsVBox1);
        dialogLayout.setActions(gainOffsetButtonBar);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * Create x-axis min and max Dialog
     */
    public void createRangeDialog(StackPane root, String id, String rangeMin, String rangeMax) {
        // Setup Dialog Elements
        ButtonBar rangeBox = new ButtonBar();
        // The lower and upper bounds are prefilled into the static text fields, read back through
        // getFirstTextField and getSecondTextField; no parsing or ordering check happens here.
        VBox labelsTextFieldsVBox = new VBox();
        HBox labelsHBox = new HBox();
        HBox textFieldsHBox = new HBox();
        cancelButton = new JFXButton("Cancel");
        okButton = new JFXButton("Ok");
        Label rangeLabel = new Label();
        Label minLabel = new Label("Lower Bound");
        minLabel.getStyleClass().add("dialog-label");
        Label maxLabel = new Label("Upper Bound");
        maxLabel.getStyleClass().add("dialog-label");

        // Set space between min and max labels
        labelsHBox.setSpacing(120);
        labelsHBox.getChildren().addAll(minLabel, maxLabel);

        firstTextField = new TextField();
        firstTextField.getStyleClass().add("dialog-text-field");
        firstTextField.setText(rangeMin);

        secondTextField = new TextField();
        secondTextField.getStyleClass().add("dialog-text-field");
        secondTextField.setText(rangeMax);

        // Add space between min and max text fields
        textFieldsHBox.setSpacing(10);
        textFieldsHBox.getChildren().addAll(firstTextField, secondTextField);
        labelsTextFieldsVBox.getChildren().addAll(labelsHBox, textFieldsHBox);

        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setFocusTraversable(false);

        rangeBox.getButtons().addAll(okButton, cancelButton);

        rangeLabel.setText(id);
        rangeLabel.getStyleClass().add("dialog-label");

        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(rangeLabel);
        dialogLayout.setBody(labelsTextFieldsVBox);
        dialogLayout.setActions(rangeBox);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * DBC Dialog
     * @param root Parent
     * @throws IOException if the DBC file names cannot be read
     */
    public void createDbcDialog(StackPane root) throws IOException {
        // Setup Dialog
        ButtonBar fileBox = new ButtonBar();

        // Read in existing CAN2 config file names
        DbcConfigFileHandling dbcConfigFileHandling = new DbcConfigFileHandling();
        // The stored DBC file names are read before any of the dialog is built.
        ObservableList<String> fileList = dbcConfigFileHandling.getFileNames();

        VBox addButtonBox = new VBox();
        addButtonBox.setAlignment(Pos.TOP_CENTER);

        Region avatar = new Region();
        avatar.getStyleClass().add("can2-add-icon");
        avatar.setPickOnBounds(true);
        avatar.setFocusTraversable(false);

        // addButton must exist before addNewListItem runs, since every list build appends it as
        // the last row.
        addButton = new JFXButton();
        addButton.getStyleClass().add("can2-add-button");
        addButton.setDefaultButton(false);
        addButton.setFocusTraversable(false);
        addButton.setGraphic(avatar);

        // Create ListView element
        ListView<GridPane> fileListView = new ListView<>();

        // Add the existing file names to the ListView element
        addNewListItem(fileListView, fileList);

        addButton.setOnAction(event -> {
            ConfigFileHandling configFileHandling = new ConfigFileHandling();

            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("DBC files (*.dbc)", "*.dbc");

            // On an unusable saved directory the config is reset to the drive root and the
            // original exception is rethrown as a RuntimeException, so no chooser opens on that
            // click; the next click starts from the root.
            try {
                fileChooser.setInitialDirectory(configFileHandling.getDbcLastDirectory());
            } catch (IOException e) {
                // Set last working directory to C Drive
                configFileHandling.setDbcLastDirectoryConfig("C:\\");

                try {
                    fileChooser.setInitialDirectory(configFileHandling.getDbcLastDirectory());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

                throw new RuntimeException(e);
            }

            fileChooser.getExtensionFilters().add(extFilter);
            // No owner window is passed; a null result means the user cancelled and nothing
            // changes.
            List<File> files = fileChooser.showOpenMultipleDialog(null);

            // The first chosen file's path is saved as the next start directory.
            if (files != null) {
                // Set last working directory to current working directory
                configFileHandling.setDbcLastDirectoryConfig(files.get(0).getPath());

                // Each file is stored and the whole list rebuilt from the stored names, so the
                // view mirrors DbcConfigFileHandling, including the add-button row appended again
                // at the end. A failure on one file is printed and the rest are still processed.
                for (File file : files) {
                    if (file != null) {
                        try {
                            // Add new file to the Array list of file paths
                            dbcConfigFileHandling.addDbcConfigFile(file);

                            // Read in existing CAN2 config file names
                            ObservableList<String> fileList1 = dbcConfigFileHandling.getFileNames();

                            // Clear ListView
                            fileListView.getItems().clear();

                            // Populate ListView
                            addNewListItem(fileListView, fileList1);

                            // Refresh ListView
                            fileListView.refresh();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Only the ListView goes into the body; the add button lives inside it as the last row.
        addButtonBox.getChildren().add(fileListView);

        // Setup Ok and Cancel button
        okButton = new JFXButton("Ok");
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        cancelButton = new JFXButton("Cancel");
        cancelButton.getStyleClass().add("button-raised");
        cancelButton.setDefaultButton(false);
        cancelButton.setFocusTraversable(false);

        fileBox.getButtons().addAll(okButton, cancelButton);

        dialogLayout = new JFXDialogLayout();
        dialogLayout.setBody(addButtonBox);
        dialogLayout.setActions(fileBox);

        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * Adds a new element to a ListView
     * @param fileListView ListView
     * @param fileList List of items to be added
     */
    private void addNewListItem(ListView<GridPane> fileListView, List<String> fileList) {
        // An empty list still gets the add-button row below, so the first file can be added.
        if (fileList.isEmpty()) {
            System.out.println("No Files Loaded");
        } else {
            // If list is populated fill the ListView with item.
            for (String file : fileList) {
                GridPane dbcFileList = new GridPane();
                // Fixed columns of 20 px for the icon, 275 px for the name and 30 px for the
                // remove button, with 10 px gaps; long names are cut with an ellipsis instead of
                // wrapping.
                ColumnConstraints fileIcon = new ColumnConstraints(20.0);
                dbcFileList.getColumnConstraints().add(fileIcon);
                ColumnConstraints txtSize = new ColumnConstraints(275.0);
                dbcFileList.getColumnConstraints().add(txtSize);
                ColumnConstraints removeIcon = new ColumnConstraints(30.0);
                dbcFileList.getColumnConstraints().add(removeIcon);
                dbcFileList.setHgap(10);
                dbcFileList.setVgap(10);
                dbcFileList.setAlignment(Pos.CENTER);

                Region dbcAvatar = new Region();
                dbcAvatar.getStyleClass().add("can2-black-dbc-icon");
                dbcAvatar.setPickOnBounds(true);
                dbcAvatar.setFocusTraversable(false);

                Region removeAvatar = new Region();
                removeAvatar.getStyleClass().add("remove-icon-black-14px");
                removeAvatar.setPickOnBounds(true);
                removeAvatar.setFocusTraversable(false);

                Label dbcFileName = new Label(file);
                dbcFileName.setWrapText(false);
                dbcFileName.setTextOverrun(OverrunStyle.ELLIPSIS);
                dbcFileName.getStyleClass().add("dialog-label");

                JFXButton removeButton = new JFXButton();
                removeButton.getStyleClass().add("can2-remove-button");
                removeButton.setFocusTraversable(false);
                removeButton.setGraphic(removeAvatar);

                // Children are added in this order, so index 1 is the name label the remove
                // handler reads.
                dbcFileList.addRow(0, dbcAvatar, dbcFileName, removeButton);
                GridPane.setHalignment(dbcAvatar, HPos.CENTER);
                GridPane.setHalignment(dbcFileName, HPos.LEFT);
                GridPane.setHalignment(removeButton, HPos.CENTER);
                fileListView.getItems().add(dbcFileList);

                removeButton.setOnAction(event -> {
                    // Looks the row up in the list again and takes its second child, the name
                    // label, to get the stored name passed to removeDbcConfigFile.
                    Label nameLabel = (Label) fileListView.getItems().get(fileListView.getItems().indexOf(dbcFileList)).getChildren().get(1);
                    String name = nameLabel.getText();
                    DbcConfigFileHandling dbcConfigFileHandling = new DbcConfigFileHandling();

                    // If removal from the config fails the error is printed and the row is still
                    // taken out of the view.
                    try {
                        dbcConfigFileHandling.removeDbcConfigFile(name);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    fileListView.getItems().remove(dbcFileList);
                    fileListView.refresh();
                });
            }
        }

        // Last row holds the add button
        GridPane addButtonRow = new GridPane();
        // Three columns with the button in the middle one keep it centred under the file rows.
        addButtonRow.addColumn(0);
        addButtonRow.addColumn(1);
        addButtonRow.addColumn(2);
        addButtonRow.setHgap(10);
        addButtonRow.setVgap(10);
        addButtonRow.setAlignment(Pos.CENTER);
        addButtonRow.add(addButton, 1, 0);
        GridPane.setHalignment(addButton, HPos.CENTER);
        // Appended after every file row, so it stays last until the list is cleared and rebuilt.
        fileListView.getItems().add(addButtonRow);
        fileListView.setFocusTraversable(false);
    }

    /**
     * Creates and populates Signal Display List for CAN 2
     * @param root Parent
     * @param samCanMessage List of SamCan2 messages from CAN 2 DBC
     * @param busMessage List of active messages currently on the CAN bus
     * @param chartSeries graphed state of each series, keyed by series name
     * @param chart chart the selected signals are graphed on
     */
    public void createSignalDisplayList(StackPane root, HashMap<String, SamCan2Message> samCanMessage, ObservableMap<String, RawMessage> busMessage, HashMap<String, Boolean> chartSeries, io.fair_acc.chartfx.XYChart chart) {
        // Setup dialog elements
        List<TreeItem<VBox>> tree = new ArrayList<>();

        // Orders bus ids by length and then text, so shorter ids come first: e.g. "9", "10",
        // "1A0", where plain text order would give "10", "1A0", "9".
        TreeMap<String, RawMessage> sortedBusMessages = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        sortedBusMessages.putAll(busMessage);

        // Only messages present both on the bus and in the DBC map produce a tree entry; ids match
        // case-insensitively.
        for (Map.Entry<String, RawMessage> bus : sortedBusMessages.entrySet()) {
            for (Map.Entry<String, SamCan2Message> message : samCanMessage.entrySet()) {
                if (bus.getKey().equalsIgnoreCase(message.getKey())) {
                    String messageID = message.getValue().getId();
                    String messageName = message.getValue().getMessageName();
                    TableView<ObservableMessage> messageTableView = new TableView<>();
                    TableColumn<ObservableMessage, String> displayID = new TableColumn<>();
                    TableColumn<ObservableMessage, String> displayName = new TableColumn<>();
                    displayID.setPrefWidth(100);
                    displayID.setCellValueFactory(d -> d.getValue().displayIdProperty());
                    displayName.setPrefWidth(200);
                    displayName.setCellValueFactory(d -> d.getValue().displayNameProperty());
                    messageTableView.getColumns().add(displayID);
                    messageTableView.getColumns().add(displayName);
                    ObservableList<ObservableMessage> messageList = FXCollections.observableArrayList();
                    messageList.add(new ObservableMessage(messageID, messageName));
                    messageTableView.getItems().addAll(messageList);
                    messageTableView.getStyleClass().add("message-table");
                    messageTableView.setFocusTraversable(false);
                    messageTableView.setFixedCellSize(21);
                    messageTableView
                            .prefHeightProperty()
                            .bind(messageTableView.fixedCellSizeProperty()
                                    .multiply(Bindings.size(messageTableView.getItems()).add(.05)));
                    // Height is fixed at 21 px times (rows + 0.05); with its single row the
                    // message table is 22.05 px tall and neither grows nor scrolls.
                    messageTableView.minHeightProperty().bind(messageTableView.prefHeightProperty());
                    messageTableView.maxHeightProperty().bind(messageTableView.prefHeightProperty());

                    VBox vBox1 = new VBox(messageTableView);

                    // Second table lists the message's signals, each row with a left-axis and a
                    // right-axis selector.
                    TableView<Signal> signalTableView = new TableView<>();
                    TableColumn<Signal, Signal> graphSignal = new TableColumn<>();
                    TableColumn<Signal, String> signalName = new TableColumn<>("Signal Name");
                    signalTableView.getStyleClass().add("compact-header");

                    Label leftLabel  = new Label(" Left\n Axis");
                    Label rightLabel = new Label(" Right\n Axis");

                    leftLabel.getStyleClass().add("message-table-header-mini");
                    rightLabel.getStyleClass().add("message-table-header-mini");

                    // Tighter: remove label padding/insets so width = text width
                    leftLabel.setPadding(Insets.EMPTY);
                    rightLabel.setPadding(Insets.EMPTY);
                    leftLabel.setMinHeight(Region.USE_PREF_SIZE);
                    rightLabel.setMinHeight(Region.USE_PREF_SIZE);

                    // Two-column header; we’ll center each half—no growing labels
                    GridPane header = new GridPane();
                    header.setHgap(8.0);  // small breathing room
                    header.setVgap(0.0);
                    header.setPadding(Insets.EMPTY);

                    // Two 50% columns centre each header label above the matching checkbox column
                    // in the cells.
                    ColumnConstraints c1 = new ColumnConstraints();
                    ColumnConstraints c2 = new ColumnConstraints();
                    c1.setPercentWidth(50);
                    c2.setPercentWidth(50);
                    c1.setHalignment(HPos.CENTER);
                    c2.setHalignment(HPos.CENTER);
                    header.getColumnConstraints().addAll(c1, c2);

                    header.add(leftLabel,  0, 0);
                    header.add(rightLabel, 1, 0);
                    header.setAlignment(Pos.CENTER); // center block inside table col

                    graphSignal.setText(null);
                    graphSignal.setGraphic(header);
                    graphSignal.setPrefWidth(110);
                    // Each cell's value is the Signal itself, so the cell factory can build the
                    // series key from it.
                    graphSignal.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
                    // updateItem runs every time a cell is reused, so the checkboxes are rebuilt
                    // each time and their state recovered from chartSeries and the chart's
                    // renderers rather than kept in the cell.
                    graphSignal.setCellFactory(tableColumn -> new TableCell<Signal, Signal>() {
                        @Override
                        protected void updateItem(Signal item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                return;
                            }

                            // Build a stable key for this signal (do NOT include checkbox state)
                            final String seriesKey = message.getValue().getNode()
                                    + "-" + item.getSignalName() + "-" + item.getUnits();

                            // Two checkboxes: left axis and right axis
                            final JFXCheckBox leftAxisSelector  = new JFXCheckBox();
                            final JFXCheckBox rightAxisSelector = new JFXCheckBox();
                            leftAxisSelector.getStyleClass().add("signal-checkbox");
                            rightAxisSelector.getStyleClass().add("signal-checkbox");
                            // Both boxes start clear. The key built above, e.g. node "N1", signal
                            // "Speed", units "rpm" giving "N1-Speed-rpm", names the DoubleDataSet,
                            // the chartSeries entry and the legend paint.
                            leftAxisSelector.setSelected(false);
                            rightAxisSelector.setSelected(false);

                            // ---- helpers to find the chart axes by side
                            java.util.function.Supplier<io.fair_acc.chartfx.axes.Axis> findBottomAxis = () -> {
                                // The bottom axis serves as x; without one the first axis is used,
                                // and null comes back only when the chart has no axes.
                                for (io.fair_acc.chartfx.axes.Axis a : chart.getAxes()) {
                                    if (a.getSide() == Side.BOTTOM) return a;
                                }
                                return chart.getAxes().isEmpty() ? null : chart.getAxes().get(0);
                            };
                            java.util.function.Supplier<io.fair_acc.chartfx.axes.spi.DefaultNumericAxis> findLeftAxis = () -> {
                                // The left and right lookups return only DefaultNumericAxis
                                // instances on that side, otherwise null.
                                for (io.fair_acc.chartfx.axes.Axis a : chart.getAxes()) {
                                    if (a.getSide() == Side.LEFT && a instanceof io.fair_acc.chartfx.axes.spi.DefaultNumericAxis) {
                                        return (io.fair_acc.chartfx.axes.spi.DefaultNumericAxis) a;
                                    }
                                }
                                return null;
                            };
                            java.util.function.Supplier<io.fair_acc.chartfx.axes.spi.DefaultNumericAxis> findRightAxis = () -> {
                                for (io.fair_acc.chartfx.axes.Axis a : chart.getAxes()) {
                                    if (a.getSide() == Side.RIGHT && a instanceof io.fair_acc.chartfx.axes.spi.DefaultNumericAxis) {
                                        return (io.fair_acc.chartfx.axes.spi.DefaultNumericAxis) a;
                                    }
                                }
                                return null;
                            };

                            // ---- remover: delete only renderers whose first DataSet name == seriesKey
                            final Runnable removeThisSeries = () -> {
                                // Matches the first dataset's name case-insensitively; renderers
                                // with no datasets are kept.
                                chart.getRenderers().removeIf(r ->
                                        !r.getDatasets().isEmpty() && seriesKey.equalsIgnoreCase(r.getDatasets().get(0).getName())
                                );
                            };

                            // Initialize checkbox state from chartSeries and set correct axis automatically
                            if (Boolean.TRUE.equals(chartSeries.get(seriesKey))) {
                                // Only a series marked true in chartSeries is looked up; the first
                                // renderer with its key decides the ticked box by whether any of
                                // its axes is on the right. A true entry without a renderer leaves
                                // both boxes clear.
                                for (var r : chart.getRenderers()) {
                                    if (!r.getDatasets().isEmpty()
                                            && seriesKey.equalsIgnoreCase(r.getDatasets().get(0).getName())) {
                                        // Check if renderer is attached to LEFT or RIGHT axis
                                        boolean onRight = r.getAxes().stream().anyMatch(ax -> ax.getSide() == Side.RIGHT);
                                        rightAxisSelector.setSelected(onRight);
                                        leftAxisSelector.setSelected(!onRight);
                                        break;
                                    }
                                }
                            }

                            // Enforce single selection per row (Left vs Right)
                            leftAxisSelector.selectedProperty().addListener((obs, oldV, newV) -> {
                                // These listeners also fire on programmatic changes, while
                                // setOnAction below fires only on user clicks, so clearing the
                                // other box here does not run that box's add or remove handler.
                                if (newV) rightAxisSelector.setSelected(false);
                            });
                            rightAxisSelector.selectedProperty().addListener((obs, oldV, newV) -> {
                                if (newV) leftAxisSelector.setSelected(false);
                            });

                            // Shared color logic
                            final java.util.function.BiConsumer<DoubleDataSet, String> applyPalette = (ds, key) -> {
                                // Reuses a Color already registered for the key, so a re-added
                                // series keeps its colour; otherwise the next palette colour is
                                // taken. Line and markers share the colour, which is then
                                // registered for the legend.
                                Color c = (TelemetryData.getLegendPaint(key) instanceof Color)
                                        ? (Color) TelemetryData.getLegendPaint(key)
                                        : TelemetryData.nextPaletteColor();
                                String hex = TelemetryData.toCssHex(c);
                                ds.setStyle("-fx-line-color: " + hex + "; -fx-marker-color: " + hex + ";");
                                TelemetryData.registerLegendPaint(key, c);
                            };

                            // -------- Row controls -> add or remove the series on the chosen axis
                            leftAxisSelector.setOnAction(evt -> {
                                // Trace: right ticked, user ticks left. Right is cleared without
                                // its action running, removeThisSeries drops the right-axis
                                // renderer, and a new renderer on the left axis is added, so
                                // chartSeries stays true throughout.
                                if (leftAxisSelector.isSelected()) {
                                    rightAxisSelector.setSelected(false);
                                    removeThisSeries.run(); // ensure a single instance

                                    // 1) DataSet
                                    final DoubleDataSet dataSet = new DoubleDataSet(seriesKey);
                                    applyPalette.accept(dataSet, seriesKey);

                                    // 2) Renderer
                                    ErrorDataSetRenderer rendererS = new ErrorDataSetRenderer();
                                    // Markers on, no error bars, every point drawn without
                                    // reduction, and NaN values allowed in the data set.
                                    rendererS.setDrawMarker(true);
                                    rendererS.setErrorStyle(ErrorStyle.NONE);
                                    rendererS.setPolyLineStyle(LineStyle.NORMAL);
                                    rendererS.setPointReduction(false);
                                    rendererS.setAllowNaNs(true);
                                    rendererS.getDatasets().add(dataSet);

                                    // 3) Axes — bottom X + LEFT Y
                                    io.fair_acc.chartfx.axes.Axis xAxis = findBottomAxis.get();
                                    io.fair_acc.chartfx.axes.spi.DefaultNumericAxis leftY  = findLeftAxis.get();
                                    // If either axis is missing, the renderer is added with its
                                    // axes list as created.
                                    if (xAxis != null && leftY != null) {
                                        rendererS.getAxes().setAll(xAxis, leftY);
                                    }

                                    // 4) Attach & record
                                    chart.getRenderers().add(rendererS);
                                    chartSeries.put(seriesKey, true);

                                } else if (!rightAxisSelector.isSelected()) {
                                    // Only remove if no other axis is still checked
                                    removeThisSeries.run();
                                    // Unticking the only ticked box removes the series and its
                                    // legend colour and records false, so a rebuilt cell shows
                                    // both boxes clear.
                                    TelemetryData.unregisterLegendPaint(seriesKey);
                                    chartSeries.put(seriesKey, false);
                                }
                            });

                            // Mirror of the left handler, attaching the series to the right
                            // numeric axis instead.
                            rightAxisSelector.setOnAction(evt -> {
                                if (rightAxisSelector.isSelected()) {
                                    leftAxisSelector.setSelected(false);
                                    removeThisSeries.run(); // ensure a single instance

                                    // 1) DataSet
                                    final DoubleDataSet dataSet = new DoubleDataSet(seriesKey);
                                    applyPalette.accept(dataSet, seriesKey);

                                    // 2) Renderer
                                    ErrorDataSetRenderer rendererS = new ErrorDataSetRenderer();
                                    rendererS.setDrawMarker(true);
                                    rendererS.setErrorStyle(ErrorStyle.NONE);
                                    rendererS.setPolyLineStyle(LineStyle.NORMAL);
                                    rendererS.setPointReduction(false);
                                    rendererS.setAllowNaNs(true);
                                    rendererS.getDatasets().add(dataSet);

                                    // 3) Axes — bottom X + RIGHT Y
                                    io.fair_acc.chartfx.axes.Axis xAxis = findBottomAxis.get();
                                    io.fair_acc.chartfx.axes.spi.DefaultNumericAxis rightY = findRightAxis.get();
                                    if (xAxis != null && rightY != null) {
                                        rendererS.getAxes().setAll(xAxis, rightY);
                                    }

                                    // 4) Attach & record
                                    chart.getRenderers().add(rendererS);
                                    chartSeries.put(seriesKey, true);

                                } else if (!leftAxisSelector.isSelected()) {
                                    // Only remove if no other axis is still checked
                                    removeThisSeries.run();
                                    TelemetryData.unregisterLegendPaint(seriesKey);
                                    chartSeries.put(seriesKey, false);
                                }
                            });

                            // Layout: [Left | Right] side-by-side (these are single selectors per row)
                            GridPane buttonBox = new GridPane();
                            // Same two 50% columns as the header, so each box sits under its own
                            // label.
                            buttonBox.setHgap(8.0);
                            ColumnConstraints cellL = new ColumnConstraints();
                            ColumnConstraints cellR = new ColumnConstraints();
                            cellL.setPercentWidth(50);
                            cellR.setPercentWidth(50);
                            cellL.setHalignment(HPos.CENTER);
                            cellR.setHalignment(HPos.CENTER);
                            buttonBox.getColumnConstraints().addAll(cellL, cellR);

                            buttonBox.add(leftAxisSelector,  0, 0);
                            buttonBox.add(rightAxisSelector, 1, 0);
                            buttonBox.setAlignment(Pos.CENTER);

                            setGraphic(buttonBox);
                        }
                    });


                    signalName.setPrefWidth(200);
                    signalName.setCellValueFactory(d -> d.getValue().signalNameProperty());
                    signalTableView.getColumns().addAll(graphSignal, signalName);

                    VBox vBox2 = new VBox(signalTableView);

                    ObservableList<Signal> signalList = FXCollections.observableArrayList();

                    // Signals come out of the message's map and are then sorted by most
                    // significant bit, ascending, so the map's order does not matter.
                    for (Map.Entry<String, Signal> signal : message.getValue().getSignalsHashMap().entrySet()) {
                        signalList.add(signal.getValue());
                    }

                    signalList.sort(Comparator.comparingInt(Signal::getMostSignificantBit));

                    signalTableView.getStyleClass().add("signal-table");
                    signalTableView.getItems().addAll(signalList);
                    signalTableView.setFixedCellSize(21);
                    signalTableView
                            .prefHeightProperty()
                            .bind(signalTableView.fixedCellSizeProperty()
                                    .multiply(Bindings.size(signalTableView.getItems()).add(2.0)));
                    // Height is fixed at 21 px times (signals + 2), e.g. 5 signals give 147 px, so
                    // every signal row shows without the table scrolling.
                    signalTableView.minHeightProperty().bind(signalTableView.prefHeightProperty());
                    signalTableView.maxHeightProperty().bind(signalTableView.prefHeightProperty());

                    // Each tree entry is the message table with the signal table as its only
                    // child, so expanding an entry reveals that message's signals.
                    TreeItem<VBox> treeItem1 = new TreeItem<>(vBox1);
                    TreeItem<VBox> treeItem2 = new TreeItem<>(vBox2);
                    treeItem1.getChildren().add(treeItem2);
                    tree.add(treeItem1);
                    // Stops at the first DBC match, so each bus id yields at most one tree entry.
                    break;
                }
            }
        }

        // Root tree view
        TreeItem<VBox> treeRoot = new TreeItem<>();
        treeRoot.getChildren().addAll(tree);
        JFXTreeView<VBox> treeView = new JFXTreeView<>(treeRoot);
        // The root is hidden, leaving the message entries at the top level.
        treeView.setShowRoot(false);
        treeView.setFocusTraversable(false);

        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.setPrefHeight(550);
        vBox.setFillWidth(true);
        vBox.getStyleClass().add("dialog-pane");
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        // When no bus message matched the DBC, a label replaces the tree.
        if (treeRoot.getChildren().isEmpty()) {
            Label noSignalsLabel = new Label("No active signals. Check database file.");
            noSignalsLabel.getStyleClass().add("dialog-label");
            vBox.getChildren().add(noSignalsLabel);
        } else {
            vBox.getChildren().add(treeView);
        }

        // Ok button
        okButton = new JFXButton("Ok");
        // Only Ok is offered and it gets no handler here; chart changes take effect as the boxes
        // are clicked, not when Ok is pressed.
        okButton.getStyleClass().add("button-raised");
        okButton.setDefaultButton(true);
        okButton.setFocusTraversable(false);

        // Create Dialog
        Label dialogHeading = new Label("Choose signals to graph.");
        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(dialogHeading);
        dialogLayout.setBody(vBox);
        // Width is pinned at 440 px.
        dialogLayout.setPrefWidth(440);
        dialogLayout.setMinWidth(440);
        dialogLayout.setMaxWidth(440);
        dialogLayout.setActions(okButton);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.addEventHandler(ScrollEvent.ANY, Event::consume); // keeps scroll events from reaching the panes behind the dialog
        dialog.setOverlayClose(false);
        dialog.show(root);
    }

    /**
     * Create Additional Value list, list of available additional values for each CAN 2 signal
     * @param root Parent
     * @param additionalValues String values
     * @return ArrayList of Jfx list values
     */
    public ArrayList<JFXListCell<String>> createAdditionalValueList(StackPane root, HashMap<Integer, String> additionalValues) {
        // Array list for additional values
        ArrayList<JFXListCell<String>> listCell = new ArrayList<>();
        // The cells are returned for the caller to attach selection handlers; entries follow the
        // HashMap's iteration order, not key order, and only the values are shown.
        VBox valueTableVBox = new VBox();
        valueTableVBox.setAlignment(Pos.CENTER);

        for (var entry : additionalValues.entrySet()) {
            JFXListCell<String> value = new JFXListCell<>();
            value.setAlignment(Pos.CENTER);
            value.setText(entry.getValue());
            value.getStyleClass().add("value-table-list-cell");
            listCell.add(value);
            VBox vBox = new VBox();
            VBox.setMargin(vBox, new Insets(5, 5, 5, 5));
            vBox.getStyleClass().add("signal-vbox");
            vBox.getChildren().add(value);
            // Each cell stretches to its wrapper's width.
            value.prefWidthProperty().bind(vBox.widthProperty());
            vBox.setAlignment(Pos.CENTER);
            valueTableVBox.getChildren().add(vBox);
        }

        ScrollPane valueSP = new ScrollPane();
        valueSP.setFitToWidth(true);
        valueSP.setContent(valueTableVBox);

        // Create Dialog
        Label dialogHeading = new Label("Select value.");
        dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(dialogHeading);
        dialogLayout.setBody(valueSP);
        dialog = new JFXDialog(root, dialogLayout, JFXDialog.DialogTransition.CENTER);
        // Unlike the other dialogs here, a click outside closes this one.
        dialog.setOverlayClose(true);
        dialog.show(root);

        return listCell;
    }

    /**
     * A standard Error Message pop up dialog
     * @param root Parent
     * @param headingText heading text
     * @param messageText message text
     */
    public void createAlertDialog(StackPane root, String headingText, String messageText) {
        // Without a scene there is no window to own the alert, so the call re-queues itself on the
        // FX thread and returns at once, repeating until the root is attached.
        if (root.getScene() == null) {
            Platform.runLater(() -> createAlertDialog(root, headingText, messageText));
            return;
        }

        // The cast requires the root to be shown in a Stage.
        Stage stage = (Stage) root.getScene().getWindow();
        JFXAlert<Void> alert = new JFXAlert<>(stage);
        ButtonBar buttonBar = new ButtonBar();
        JFXButton button = new JFXButton("Ok");
        JFXDialogLayout layout = new JFXDialogLayout();

        Label headingLabel = new Label(headingText);
        Label messageLabel = new Label(messageText);

        // Copies the root's stylesheets so the style classes below resolve inside the alert's own
        // scene.
        layout.getStylesheets().addAll(root.getStylesheets());
        button.getStyleClass().add("button-raised");
        button.setFocusTraversable(false);
        button.setDefaultButton(true);
        buttonBar.getButtons().add(button);

        headingLabel.getStyleClass().add("dialog-label");
        messageLabel.getStyleClass().add("dialog-label");
        layout.setHeading(headingLabel);
        layout.setBody(messageLabel);
        layout.setActions(buttonBar);

        button.setOnAction(event -> alert.close());
        alert.setOverlayClose(true);
        alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
        alert.setContent(layout);
        // Non-modal, yet showAlertCentered still blocks this call in showAndWait until the alert
        // is closed.
        alert.initModality(Modality.NONE);

        // The icon is added to the owner stage only once; later alerts find it by URL and skip it.
        URL iconUrl = LineChartController.class.getResource("icons/Bolt_100x100.png");
        if (iconUrl != null) {
            Image icon = new Image(iconUrl.toString());
            // Image has no value equality, so compare by source URL
            if (stage.getIcons().stream().noneMatch(existing -> iconUrl.toString().equals(existing.getUrl()))) {
                stage.getIcons().add(icon);
            }
        }

        showAlertCentered(alert, root);

    }

    /**
     * A standard error message pop up dialog with optional long-text scrollable display
     * @param root Parent
     * @param headingText heading text
     * @param messageText message text
     * @param longText use scrollable text area
     */
    public void createAlertDialog(StackPane root, String headingText, String messageText, boolean longText) {
        // Short messages reuse the Label-based alert; the deferred retry below passes true so it
        // takes this long-text path again.
        if (!longText) {
            createAlertDialog(root, headingText, messageText);
            return;
        }

        if (root.getScene() == null) {
            Platform.runLater(() -> createAlertDialog(root, headingText, messageText, true));
            return;
        }

        Stage stage = (Stage) root.getScene().getWindow();
        JFXAlert<Void> alert = new JFXAlert<>(stage);

        ButtonBar buttonBar = new ButtonBar();
        JFXButton okButton = new JFXButton("Ok");
        JFXDialogLayout layout = new JFXDialogLayout();

        Label headingLabel = new Label(headingText);

        layout.getStylesheets().addAll(root.getStylesheets());
        okButton.getStyleClass().add("button-raised");
        okButton.setFocusTraversable(false);
        okButton.setDefaultButton(true);
        buttonBar.getButtons().add(okButton);

        headingLabel.getStyleClass().add("dialog-label");

        // A read-only, unwrapped TextArea in a monospaced font keeps aligned text in its columns
        // and lets long lines scroll sideways.
        TextArea messageArea = new TextArea(messageText);
        messageArea.getStyleClass().add("dialog-label");
        messageArea.setEditable(false);
        messageArea.setWrapText(false);
        messageArea.setFocusTraversable(true);

        messageArea.setPrefWidth(500);
        messageArea.setMinWidth(500);
        messageArea.setPrefHeight(400);
        messageArea.setMinHeight(400);
        messageArea.setStyle("-fx-font-family: 'Consolas', 'Courier New', monospace;");

        // The layout is pinned at 550 px, 50 px wider than the 500 px text area.
        layout.setPrefWidth(550);
        layout.setMinWidth(550);
        layout.setMaxWidth(550);

        layout.setHeading(headingLabel);
        layout.setBody(messageArea);
        layout.setActions(buttonBar);

        okButton.setOnAction(event -> alert.close());
        alert.setOverlayClose(true);
        alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
        alert.setContent(layout);
        alert.initModality(Modality.NONE);

        URL iconUrl = LineChartController.class.getResource("icons/saminco-thunderbolt.png");
        if (iconUrl != null) {
            Image icon = new Image(iconUrl.toString());
            // Image has no value equality, so compare by source URL
            if (stage.getIcons().stream().noneMatch(existing -> iconUrl.toString().equals(existing.getUrl()))) {
                stage.getIcons().add(icon);
            }
        }

        showAlertCentered(alert, root);
    }

    /**
     * A standard Error Message pop up dialog, shown later on the FX thread so the caller is not blocked
     * @param root Parent
     * @param headingText heading text
     * @param messageText message text
     */
    public void createNonBlockingAlertDialog(StackPane root, String headingText, String messageText) {
        // Same deferral as createAlertDialog while the root has no scene.
        if (root.getScene() == null) {
            Platform.runLater(() -> createNonBlockingAlertDialog(root, headingText, messageText));
            return;
        }

        Stage stage = (Stage) root.getScene().getWindow();
        JFXAlert<Void> alert = new JFXAlert<>(stage);
        ButtonBar buttonBar = new ButtonBar();
        JFXButton button = new JFXButton("Ok");
        JFXDialogLayout layout = new JFXDialogLayout();

        Label headingLabel = new Label(headingText);
        Label messageLabel = new Label(messageText);

        layout.getStylesheets().addAll(root.getStylesheets());
        button.getStyleClass().add("button-raised");
        button.setFocusTraversable(false);
        button.setDefaultButton(true);
        buttonBar.getButtons().add(button);

        headingLabel.getStyleClass().add("dialog-label");
        messageLabel.getStyleClass().add("dialog-label");
        layout.setHeading(headingLabel);
        layout.setBody(messageLabel);
        layout.setActions(buttonBar);

        button.setOnAction(event -> alert.close());
        alert.setOverlayClose(true);
        alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
        alert.setContent(layout);
        // Window-modal, unlike createAlertDialog, so the owner window takes no input while the
        // alert is open.
        alert.initModality(Modality.WINDOW_MODAL);

        // Showing is queued, so this method returns before showAndWait blocks; the blocking then
        // happens inside the queued task.
        Platform.runLater(() -> showAlertCentered(alert, root));
    }

    /**
     * Shows a blocking agreement alert and runs onAccept only when Proceed ends it; Cancel or
     * closing the window runs onDecline. Either callback may be null.
     */
    public void showCommandMessagingEulaAlertRTF(
            Window owner,
            String eulaRtfResourcePath,
            String warningHeaderText,
            Runnable onAccept,
            Runnable onDecline) {

        Alert alert = new Alert(Alert.AlertType.WARNING);
        if (owner != null) alert.initOwner(owner);

        alert.setTitle("Command Messaging Warning");
        alert.setHeaderText("Warning! You are about to assume control of the connected CAN network.");

        // ---- Warning paragraph ----
        Label warningLabel = new Label(warningHeaderText);
        warningLabel.setWrapText(true);

        // ---- EULA: RTF → plain text ----
        byte[] rtf = loadResourceBytes(eulaRtfResourcePath);
        // A missing resource gives null bytes, which rtfToPlainText turns into a fixed message, so
        // the alert still opens.
        String plainText = rtfToPlainText(rtf);
        Text content = new Text(plainText);
        content.setStyle("-fx-font-family: 'Segoe UI', system-ui, sans-serif; -fx-font-size: 12px;");

        // ---- Scrollable CENTER EULA ----
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefSize(700, 200);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Keep the text wrapped at the viewport width
        scrollPane.viewportBoundsProperty().addListener((obs, ov, nv) ->
                content.setWrappingWidth(Math.max(0, nv.getWidth() - 20)) // small padding for scrollbar
        );
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // ---- Accept checkbox + persistent prompt (bound to checkbox) ----
        CheckBox acceptCheck = new CheckBox();
        acceptCheck.setDisable(true); // must scroll to enable

        Label promptLabel = new Label("I have read the agreement and accept its terms and conditions.\n"
                + "Additionally, I understand the risks involved with using Command Messaging on a live CAN network.");
        promptLabel.setWrapText(true);
        promptLabel.setTextAlignment(TextAlignment.LEFT);
        promptLabel.setMaxWidth(Double.MAX_VALUE);

        // Bind label disabled state to the checkbox so it’s grey when disabled, default when enabled
        promptLabel.disableProperty().bind(acceptCheck.disabledProperty());

        // Tooltip with slight delay
        Tooltip tip = new Tooltip("Please read the agreement prior to accepting.");
        tip.setShowDelay(Duration.millis(100));
        tip.setHideDelay(Duration.millis(0));

        HBox acceptRow = new HBox(8, acceptCheck, promptLabel);
        acceptRow.setAlignment(Pos.TOP_LEFT);
        acceptRow.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(promptLabel, Priority.ALWAYS);

        // Hover "always works", even while disabled (install on a resizable parent)
        Tooltip.install(acceptRow, tip);

        // ---- Compose dialog content ----
        VBox dialogContent = new VBox(8, warningLabel, scrollPane, acceptRow);
        dialogContent.setPadding(new Insets(10));
        dialogContent.setFillWidth(true);
        alert.getDialogPane().setContent(dialogContent);

        alert.getDialogPane().setPrefWidth(760);
        alert.getDialogPane().setPrefHeight(520);
        // The minimum size equals the preferred size, so the dialog cannot shrink below 760 by
        // 520.
        alert.getDialogPane().setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // ---- Buttons ----
        ButtonType acceptButton  = new ButtonType("Proceed",  ButtonBar.ButtonData.OK_DONE);
        ButtonType declineButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(acceptButton, declineButton);

        // Proceed starts disabled and is enabled only by updateAcceptEnableState or the checkbox
        // listener.
        Button proceedBtn = (Button) alert.getDialogPane().lookupButton(acceptButton);
        proceedBtn.setDisable(true);

        // Enable checkbox on bottom reached; enable Proceed when checked.
        Runnable updateAcceptEnableState = () -> {
            // Overflow needs the text more than 2 px taller than the viewport. Example: 900 px of
            // text in a 200 px viewport overflows, so the box unlocks only once vvalue is within
            // 0.001 of vmax; 190 px of text does not overflow and unlocks on the first check.
            boolean overflow = scrollPane.getContent().getBoundsInLocal().getHeight() > scrollPane.getViewportBounds().getHeight() + 2;
            boolean atBottom = overflow && scrollPane.getVvalue() >= scrollPane.getVmax() - 0.001;

            // Enable the checkbox once the end of the text is visible (or nothing overflows)
            if ((atBottom || !overflow) && acceptCheck.isDisabled()) {
                acceptCheck.setDisable(false);
                Tooltip.uninstall(acceptRow, tip); // remove tooltip once enabled
            }

            // Proceed follows the checkbox only after the box is unlocked.
            if (!acceptCheck.isDisabled()) {
                proceedBtn.setDisable(!acceptCheck.isSelected());
            }
        };

        // Poll state early while layout settles (so it still works after any internal resize)
        Platform.runLater(updateAcceptEnableState);
        PauseTransition earlyCheck = new PauseTransition(Duration.millis(150));
        earlyCheck.setOnFinished(e -> updateAcceptEnableState.run());
        earlyCheck.play();
        PauseTransition lateCheck = new PauseTransition(Duration.millis(400));
        lateCheck.setOnFinished(e -> updateAcceptEnableState.run());
        lateCheck.play();

        // If EULA is short (no overflow), enable as soon as layout is known.
        scrollPane.vvalueProperty().addListener((obs, o, n) -> updateAcceptEnableState.run());
        scrollPane.viewportBoundsProperty().addListener((obs, o, n) -> updateAcceptEnableState.run());
        content.boundsInLocalProperty().addListener((obs, o, n) -> updateAcceptEnableState.run()); // wrapping width change → recompute

        // Keep Proceed in sync with the checkbox after it's enabled
        acceptCheck.selectedProperty().addListener((obs, o, n) -> {
            if (!acceptCheck.isDisabled()) {
                proceedBtn.setDisable(!n);
            }
        });

        // Blocks until a button or a window close ends the alert.
        Optional<ButtonType> choice = alert.showAndWait();
        // The identity check holds because the result is the same ButtonType instance added above.
        if (choice.isPresent() && choice.get() == acceptButton) {
            if (onAccept != null) onAccept.run();
        } else {
            if (onDecline != null) onDecline.run();
        }
    }

    /**
     * Owner and modality are set only when the parent is in a scene, and must be set before
     * showing; the position is applied once the window exists and has a size. Example: parent at
     * screen x 100 and 800 wide with a 400-wide alert gives x = 100 + (800 - 400) / 2 = 300.
     */
    private void showAlertCentered(Alert alert, Node parent) {
        if (parent != null && parent.getScene() != null) {
            alert.initOwner(parent.getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
        }

        alert.setOnShown(e -> {
            Window win = alert.getDialogPane().getScene().getWindow();

            Bounds b = parent == null
                    ? null
                    : parent.localToScreen(parent.getBoundsInLocal());

            if (win != null && b != null) {
                win.setX(b.getMinX() + (b.getWidth() - win.getWidth()) / 2.0);
                win.setY(b.getMinY() + (b.getHeight() - win.getHeight()) / 2.0);
            }
        });

        alert.showAndWait();
    }

    /**
     * Centres just after showing and again 75 ms later, using whatever window size the alert has
     * at that second moment.
     */
    private void showAlertCentered(JFXAlert<Void> alert, Node parent) {
        alert.setOnShown(e -> {
            Platform.runLater(() -> centerJFXAlertOverNode(alert, parent));

            PauseTransition delay = new PauseTransition(Duration.millis(75));
            delay.setOnFinished(ev -> centerJFXAlertOverNode(alert, parent));
            delay.play();
        });

        alert.showAndWait();
    }

    /**
     * Does nothing while the alert has no scene or the parent is detached; otherwise applies the
     * same half-difference formula as the Alert overload.
     */
    private void centerJFXAlertOverNode(JFXAlert<Void> alert, Node parent) {
        if (alert == null || alert.getDialogPane() == null || alert.getDialogPane().getScene() == null
                || parent == null || parent.getScene() == null) {
            return;
        }

        Window window = alert.getDialogPane().getScene().getWindow();

        Bounds b = parent.localToScreen(parent.getBoundsInLocal());

        if (window != null && b != null) {
            window.setX(b.getMinX() + (b.getWidth() - window.getWidth()) / 2.0);
            window.setY(b.getMinY() + (b.getHeight() - window.getHeight()) / 2.0);
        }
    }

    /**
     * Returns null for a null path, a missing resource or a read error; rtfToPlainText treats null
     * as not loaded.
     */
    private byte[] loadResourceBytes(String resourcePath) {
        if (resourcePath == null) return null;
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) return null;
            return is.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses the RTF into a Swing document and returns its full text; on a parse failure the raw
     * bytes are decoded as UTF-8 and shown instead.
     */
    private String rtfToPlainText(byte[] rtfBytes) {
        if (rtfBytes == null) return "EULA could not be loaded.";
        try {
            RTFEditorKit rtf = new RTFEditorKit();
            DefaultStyledDocument doc = new DefaultStyledDocument();
            rtf.read(new ByteArrayInputStream(rtfBytes), doc, 0);
            return doc.getText(0, doc.getLength());
        } catch (IOException | BadLocationException e) {
            return new String(rtfBytes, StandardCharsets.UTF_8); // fallback: raw preview
        }
    }
}
