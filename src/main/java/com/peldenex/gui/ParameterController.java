/*
 * Drives the parameter table screen: it loads drive parameters from a CAN-backed DriveBus, shows
 * them in a filterable table, and lets the user edit a value or live-monitor one row.
 * loadParameters either starts a background task on a new bus or fills the lists directly from an
 * existing bus. The parameterLoadRunning and parameterReloadRequested flags are shared by loading,
 * settings reloads and the drawer and print buttons: while either flag is set, those buttons stay
 * disabled and further reloads only cancel the running task. Row monitoring adds one listener to
 * CanConnection.handheldIndexMap and tracks it in valueChangeListeners, so it can be removed when
 * another row is picked or the connection is reset.
 */
package com.peldenex.gui;

import com.peldenex.connection.can.CanConnection;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.data.samcan.SearchObject;
import com.peldenex.gui.elements.CommStatusBar;
import com.peldenex.gui.elements.IconListCell;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.LoadingScreen;
import com.peldenex.gui.elements.NavBar;
import com.peldenex.gui.events.AppSettingsEvents;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class ParameterController {

@FXML
private JFXButton connectButton;
@FXML
private ChoiceBox<String> protocolChoiceBox;
@FXML
private JFXButton helpButton;
@FXML
private JFXButton loadGraphPageButton;
@FXML
private JFXButton parameterPageButton;
@FXML
private JFXButton settingsButton;
/**
 * Built in code rather than FXML and placed over the table's stack pane by
 * initPrintParameterTableButton.
 */
private Button printParameterTableButton;
@FXML
private JFXButton samCan2GraphButton;
@FXML
private JFXDrawer functionDrawer;
@FXML
private JFXHamburger functionDrawerHamburger;
@FXML
private StackPane tableViewStackPane;
@FXML
private Label bitRateLabel;
@FXML
private Label connectionStatusLabel;
@FXML
private Label protocolLabel;
@FXML
private Label busLoadLabel;
@FXML
private TableColumn<Parameter, String> colDriveName;
@FXML
private TableColumn<Parameter, String> colCurrentValue;
@FXML
private TableColumn<Parameter, String> colDescription;
@FXML
private TableColumn<Parameter, Parameter> colEdit;
@FXML
private TableColumn<Parameter, String> colParameterLocation;
@FXML
private TableColumn<Parameter, String> colUnit;
@FXML
private TableView<Parameter> parameterTableView;
@FXML
private TextField searchDescriptionTextField;
@FXML
private TextField searchDriveNameTextField;
@FXML
private TextField searchLocationTextField;
@FXML
private TextField searchUnitTextField;
@FXML
private TextField searchValueTextField;
@FXML
private VBox navBarVBox;
private IconListCell downloadParametersCsvIconListCell;
private IconListCell uploadParametersCsvIconListCell;
private IconListCell parameterCompareIconListCell;
/**
 * Static, so the same bus is shared by every instance of this controller; setting it to null makes
 * the next loadParameters build a new bus and load in the background.
 */
public static DriveBus driveBus;
/**
 * Backing list for the table; getDriveBusParameters fills it and masterFilteredParameterList from
 * the same master list, and resetConnection clears both.
 */
private final ObservableList<Parameter> parameterList = FXCollections.observableArrayList();
private final ObservableList<Parameter> masterFilteredParameterList = FXCollections.observableArrayList();
private boolean dialogOpened;
private boolean alertDialogOpened;
/**
 * Kept so that a reload request made during a load can cancel the running task.
 */
private Task<Void> currentParameterLoadTask;
private Thread currentParameterLoadThread;
private boolean parameterLoadRunning;
private boolean parameterReloadRequested;
/**
 * Incremented once per background load; the current value is captured for that task's success
 * handler, so later increments do not change what an earlier task receives.
 */
private int parameterLoadRequestId;
private MapChangeListener<Integer, String> driveBusListener;
/**
 * Keyed by drive index, so each drive index has at most one tracked listener;
 * removeHandheldMessageListener uses this map to detach it from handheldIndexMap.
 */
private HashMap<Integer, MapChangeListener<String, byte[]>> valueChangeListeners;
private List<SearchObject> searchObjectList;
/**
 * The one row being live-monitored; startRefreshAnimation stops the previous row before replacing
 * it.
 */
private Parameter refreshingParameter;
private RotateTransition runningRotateTransition;
private VBox drawerContainer;
private VBox emptyTableVBox = new VBox();
final boolean DIVIDE_LEFT_OF_FIRST = true;
final boolean DIVIDE_RIGHT_OF_LAST = true;

private static final PseudoClass DIFF_PSEUDO = PseudoClass.getPseudoClass("diff");

/**
 * Registered with AppSettingsEvents in initialize; does nothing until a bus exists, so saving
 * settings before the first bus is created does not trigger a load.
 */
private final Runnable settingsSavedCallback = () -> {
    if (driveBus != null) {
        reloadParametersFromSettings();
    }
};

/** JavaFX init. Run automatically when initialized. */
@FXML
public void initialize() {

    // Initialize Class Instance Variables
    dialogOpened = false;
    // Created before any listener could be stored, because startParameterUpdate and
    // removeHandheldMessageListener use this map without a null check.
    valueChangeListeners = new HashMap<>();
    searchObjectList = new ArrayList<>();
    drawerContainer = new VBox();
    drawerContainer.setPrefWidth(200);
    // Replaces the empty VBox with the placeholder defined in FXML, which must be a VBox; it is
    // put back whenever a load fails, after the loading screen had replaced it.
    emptyTableVBox = (VBox) parameterTableView.getPlaceholder();
    refreshingParameter = null;
    runningRotateTransition = new RotateTransition();

    // Set GUI Icon Actions
    new NavBar(functionDrawer, functionDrawerHamburger, drawerContainer,
            parameterPageButton, loadGraphPageButton, samCan2GraphButton,
            settingsButton, tableViewStackPane);

    // Set Function Drawer Icons and Actions
    initLoadParametersButton();
    // The drawer items must exist before updateParameterActionButtonStates runs, or its null
    // checks would skip them and they would keep their default enabled state.
    initDownloadParametersCsvButton();
    initUploadParametersCsvButton();
    initParameterCompareButton();
    initPrintParameterTableButton();
    updateParameterActionButtonStates();

    AppSettingsEvents.registerSettingsSavedCallback(settingsSavedCallback);

    // Set Dynamic Header
    new CommStatusBar(
            connectButton,
            bitRateLabel,
            protocolLabel,
            connectionStatusLabel,
            busLoadLabel,
            protocolChoiceBox,
            helpButton
    );

    // Set after CommStatusBar is built, so if that constructor also set an action on
    // connectButton, this one replaces it.
    connectButton.setOnAction(event -> _lambda$initialize$0(event));
    navBarVBox.getStyleClass().add("nav-bar");
    drawerContainer.getStyleClass().add("function-drawer");
    functionDrawerHamburger.getStyleClass().add("nav-bar-hamburger");
    tableViewStackPane.getStylesheets()
            .add(String.valueOf(ParameterController.class.getResource("view/application.css")));


    // Set Parameter Search Filters
    setSearchFieldListeners();

    // Create Function-Specific Items
    loadParameters();

    //Set Drive Bus State Change Listener
    driveBusListener = change -> {
        System.out.println("Drive Bus Change Occurred!");
        loadParameters();
    };

    // Deferred with runLater because the table's scene and window are usually not attached yet
    // while FXML initialize runs, and getScene would return null.
    Platform.runLater(() ->
            tableViewStackPane.getScene().getWindow().addEventFilter(
                    WindowEvent.WINDOW_CLOSE_REQUEST,
                    event -> _lambda$initialize$2(event)));
}

/**
 * Function Drawer button for Load Parameters.
 */
private void initLoadParametersButton() {
    // Create Drawer Item
    IconListCell reloadParametersIconListCell = new IconListCell(
            drawerContainer,
            "graph-table-icon",
            "Reload Parameters");
    // Set Click Action
    reloadParametersIconListCell.getListCell().setOnMouseClicked(event -> _lambda$initLoadParametersButton$5(event));
}

/**
 * Function Drawer button for Parameter CSV Exporting.
 */
private void initDownloadParametersCsvButton() {
    // Create Drawer Item
    downloadParametersCsvIconListCell = new IconListCell(
            drawerContainer, "parameter-download-icon", "Download to CSV");
    // Set Click Action
    downloadParametersCsvIconListCell.getListCell().setOnMouseClicked(event -> _lambda$initDownloadParametersCsvButton$6(event));
}

/**
 * Function Drawer button for Parameter CSV Import.
 */
private void initUploadParametersCsvButton() {
    // Create Drawer Item
    uploadParametersCsvIconListCell = new IconListCell(
            drawerContainer, "graph-upload-icon", "Upload from CSV");
    // Set Click Action
    uploadParametersCsvIconListCell.getListCell().setOnMouseClicked(event -> _lambda$initUploadParametersCsvButton$7(event));
}

private void initParameterCompareButton() {

    // Create Drawer Item
    parameterCompareIconListCell = new IconListCell(
            drawerContainer, "parameter-compare-icon", "Compare Parameters");
    // Set Click Action
    parameterCompareIconListCell.getListCell().setOnMouseClicked(event -> _lambda$initParameterCompareButton$11(event));
}

/**
 * Function Drawer button for Parameter Table Printing.
 */
private void initPrintParameterTableButton() {
    // Create Print Button
    printParameterTableButton = new Button("Print");
    // Not focus-traversable, so keyboard focus stays in the table and the search fields.
    printParameterTableButton.setFocusTraversable(false);
    printParameterTableButton.setCursor(Cursor.HAND);
    printParameterTableButton.setTooltip(new Tooltip("Print Parameter Table"));
    StackPane.setAlignment(printParameterTableButton, Pos.TOP_RIGHT);
    // The margin of 4 top and 18 right keeps the button inside the table's top-right corner.
    StackPane.setMargin(printParameterTableButton, new Insets(4, 18, 0.0, 0.0));

    // Set Print Action
    printParameterTableButton.setOnAction(event -> _lambda$initPrintParameterTableButton$12(event));

    tableViewStackPane.getChildren().add(printParameterTableButton);
    // Starts disabled if a load is already marked running.
    printParameterTableButton.setDisable(parameterActionsDisabled());
}

/**
 * Applies the same disabled state to the three drawer actions and the print button; each is
 * checked for null because this can run before its init method has built it.
 */
private void updateParameterActionButtonStates() {
    boolean disabled = parameterActionsDisabled();

    if (downloadParametersCsvIconListCell != null) {
        downloadParametersCsvIconListCell.getListCell().setDisable(disabled);
    }
    if (uploadParametersCsvIconListCell != null) {
        uploadParametersCsvIconListCell.getListCell().setDisable(disabled);
    }
    if (parameterCompareIconListCell != null) {
        parameterCompareIconListCell.getListCell().setDisable(disabled);
    }
    if (printParameterTableButton != null) {
        printParameterTableButton.setDisable(disabled);
    }
}

private boolean parameterActionsDisabled() {
    // True while a background load runs or a reload is queued; showParameterLoadFailedWarning
    // clears both flags.
    return parameterLoadRunning || parameterReloadRequested;
}

/**
 * loads parameter data to parameter table
 */
private void loadParameters() {
    // A second request during a load does not start a parallel task; it records the request and
    // cancels the running task, leaving any follow-up load to that task's cancel handler.
    if (parameterLoadRunning) {
        parameterReloadRequested = true;
        if (currentParameterLoadTask != null) {
            currentParameterLoadTask.cancel();
        }
        return;
    }

    // Set LoadingScreen Attributes
    VBox vBox = new VBox();
    LoadingScreen loadingScreen = new LoadingScreen();
    // The loading screen becomes the table placeholder, so it is visible only while the table has
    // no items.
    loadingScreen.startLoadingScreenWithProgress(vBox);
    parameterTableView.setPlaceholder(vBox);

    // Create Input Dialog Instance
    InputDialogs parameterInputDialogs = new InputDialogs();

    // Query CAN bus for data.
    if (driveBus == null) {
        // A new bus always takes the background path; an existing bus is read on the calling
        // thread through getDriveBusParameters.
        driveBus = new DriveBus();
        if (driveBus.verifyCanConnection()) {
            DriveBus loadedDriveBus = driveBus;
            // The request id and this exact bus are captured in locals so the success handler gets
            // them even if driveBus is replaced or another load starts before the task finishes.
            int requestId = ++parameterLoadRequestId;
            Task<Void> loadTask = loadedDriveBus.getAllDriveParametersTask();
            currentParameterLoadTask = loadTask;
            parameterLoadRunning = true;
            // Button states are refreshed through runLater so the change happens on the FX thread.
            Platform.runLater(this::updateParameterActionButtonStates);
            loadingScreen.getLoadingProgressLabel()
                    .textProperty().bind(loadTask.messageProperty());
            loadTask.setOnSucceeded(event -> _lambda$loadParameters$13(requestId, loadedDriveBus, event));
            loadTask.setOnCancelled(event -> _lambda$loadParameters$14(event));
            loadTask.setOnFailed(event -> _lambda$loadParameters$15(parameterInputDialogs, event));
            Thread parameterLoadThread = new Thread(loadTask);
            // A daemon thread, so an unfinished load does not keep the JVM alive after the window
            // closes.
            parameterLoadThread.setDaemon(true);
            parameterLoadThread.start();
        } else {
            // This path does not change the load flags, because none were set before the CAN check
            // failed.
            parameterTableView.setPlaceholder(emptyTableVBox);
            parameterInputDialogs.createAlertDialog(
                    tableViewStackPane,
                    "Warning!",
                    "Parameter load failed. Please check CAN connection " +
                            "and attempt to reload parameters in the " +
                            "function menu.");
        }
    } else {
        if (driveBus.verifyCanConnection()) {
            // With an existing bus, the lists are filled without a loading task, so the flags stay
            // cleared and the buttons stay enabled.
            getDriveBusParameters(driveBus);
        } else {
            showParameterLoadFailedWarning();
        }
    }
}

/**
 * loads and sets parameters from can connection to catch nullPointerException
 *
 * @param optDriveBus drive bus containing current c3Data values
 */
private void getDriveBusParameters(DriveBus optDriveBus) {

    if (optDriveBus.verifyCanConnection()) {
        try {
            // Items are appended, not replaced; callers such as resetConnection clear both lists
            // first so rows are not duplicated.
            parameterList.addAll(optDriveBus.getMasterParameterList());
            masterFilteredParameterList.addAll(parameterList);
        } catch (NullPointerException e) {
            System.out.println("Null Pointer Exception Ran!");
            // After a NullPointerException, a new load is started and the table columns below are
            // still set up and bound to the list.
            loadParameters();
        }
        createParameterTable();
        parameterTableView.setItems(parameterList);
    } else {
        // Only builds a dialog object; the warning itself is shown by the next call.
        new InputDialogs();
        showParameterLoadFailedWarning();
    }
}

/** Reset connection state and reload */
private void resetConnection() {
    if (driveBus != null) {
        // Clearing the static bus makes the following loadParameters create a new DriveBus and
        // load it in the background.
        driveBus = null;
    }
    searchDriveNameTextField.clear();
    searchLocationTextField.clear();
    searchDescriptionTextField.clear();
    searchValueTextField.clear();
    searchUnitTextField.clear();
    masterFilteredParameterList.clear();
    parameterList.clear();
    parameterTableView.getItems().clear();
    // Walks every key in handheldIndexMap; removeHandheldMessageListener only acts on keys that
    // have a tracked listener, so the others are skipped.
    for (Map.Entry<Integer, ?> entry : CanConnection.handheldIndexMap.entrySet()) {
        ParameterController.this.removeHandheldMessageListener(entry.getKey());
    }
    loadParameters();
}

/**
 * Same queue-and-cancel rule as loadParameters, but the buttons are refreshed at once so the
 * queued reload disables them.
 */
private void reloadParametersFromSettings() {
    if (parameterLoadRunning) {
        parameterReloadRequested = true;
        Platform.runLater(this::updateParameterActionButtonStates);
        if (currentParameterLoadTask != null) {
            currentParameterLoadTask.cancel();
        }
        return;
    }

    // A full reset runs only when the current bus still has a working CAN connection; otherwise
    // the flags are cleared and the warning is shown.
    if (driveBus != null && driveBus.verifyCanConnection()) {
        resetConnection();
    } else {
        showParameterLoadFailedWarning();
    }
}

private void showParameterLoadFailedWarning() {
    // Clears both flags and the task reference, so the next load is not treated as a queued reload
    // and the action buttons are enabled again.
    parameterLoadRunning = false;
    parameterReloadRequested = false;
    Platform.runLater(this::updateParameterActionButtonStates);
    currentParameterLoadTask = null;
    parameterTableView.setPlaceholder(emptyTableVBox);
    InputDialogs parameterInputDialogs = new InputDialogs();
    parameterInputDialogs.createAlertDialog(
            tableViewStackPane,
            "Warning!",
            "Parameter load failed. Please check CAN connection " +
                    "and attempt to reload parameters in the " +
                    "function menu.");
}

/**
 * Sets the cell value and cell factories of the parameter table columns.
 */
private void createParameterTable() {
    // Each column reads its value from the row's Parameter through the handler it delegates to;
    // colEdit also gets a custom cell factory, so the edit or refresh button can be drawn in the
    // cell.
    colDriveName.setCellValueFactory(features -> _lambda$createParameterTable$16(features));

    colParameterLocation.setCellValueFactory(features -> _lambda$createParameterTable$17(features));

    colDescription.setCellValueFactory(features -> _lambda$createParameterTable$18(features));

    colCurrentValue.setCellValueFactory(features -> _lambda$createParameterTable$20(features));

    colUnit.setCellValueFactory(features -> _lambda$createParameterTable$21(features));

    colEdit.setCellValueFactory(features -> _lambda$createParameterTable$22(features));

    colEdit.setCellFactory(column -> _lambda$createParameterTable$23(column));
}

/**
 * Sets action for edit button
 *
 * @param editParameter parameter data row
 * @return the edit button for the parameter
 */
private JFXButton setEditButtonActions(Parameter editParameter) {
    // The button and its icon region belong to the Parameter, so the same nodes are reused each
    // time the cell is redrawn.
    JFXButton editButton = editParameter.getEditButton();
    Region editButtonIcon = editParameter.getEditButtonRegion();

    // The icon class is only added when the region has none, so repeated calls do not stack
    // classes; whichever of this method or setRefreshButtonActions styles a parameter's region
    // first sets its icon class.
    if (editButtonIcon.getStyleClass().isEmpty()) {
        editButtonIcon.getStyleClass().add("icon-button");
    }

    editButtonIcon.setPickOnBounds(true);

    // Adds graph-icon-button only when exactly two style classes are present, so repeated calls
    // add it once.
    if (editButton.getStyleClass().size() == 2) {
        editButton.getStyleClass().add("graph-icon-button");
    }

    editButton.setFocusTraversable(false);
    editButton.setGraphic(editButtonIcon);

    editButton.setOnAction(event -> _lambda$setEditButtonActions$24(editParameter, event));

    return editButton;
}

/**
 * Sets action for the refresh icon button to enable refresh animation per row
 *
 * @param refreshParameter parameter data row
 * @return the refresh button with its animation controller
 */
private JFXButton setRefreshButtonActions(Parameter refreshParameter) {
    // Created per button and captured by the click handler, so every click uses the same dialog
    // object.
    InputDialogs parameterInputDialogs = new InputDialogs();
    JFXButton refreshButton = refreshParameter.getEditButton();
    Region refreshButtonIcon = refreshParameter.getEditButtonRegion();

    if (refreshButtonIcon.getStyleClass().isEmpty()) {
        refreshButtonIcon.getStyleClass().add("parameter-refresh-icon");
    }

    refreshButtonIcon.setPickOnBounds(true);

    if (refreshButton.getStyleClass().size() == 2) {
        refreshButton.getStyleClass().add("graph-icon-button");
    }

    refreshButton.setFocusTraversable(false);
    refreshButton.setGraphic(refreshButtonIcon);

    refreshButton.setOnAction(event -> _lambda$setRefreshButtonActions$25(refreshParameter, parameterInputDialogs, event));
    return refreshButton;
}

/**
 * Starts parameter table refresh animation per row
 * @param transferringRegion button region to receive rotation animation
 * @param refreshingParameter parameter item that is refreshing
 */
private void startRefreshAnimation(Region transferringRegion, Parameter refreshingParameter) {

    // Clearing this flag lets a monitoring failure on the newly picked row show its own warning.
    alertDialogOpened = false;

    // Only one row is monitored at a time: the previous row's flag, animation and value listener
    // are all stopped before the new row takes over.
    if (this.refreshingParameter != null) {
        this.refreshingParameter.setIsRefreshing(false);
        stopRefreshAnimation(this.refreshingParameter, runningRotateTransition);
        removeHandheldMessageListener(this.refreshingParameter.getDriveIndex());
    }

    // A fresh transition is made because stopRefreshAnimation keeps using the old one for its
    // final turn.
    runningRotateTransition = new RotateTransition();

    this.refreshingParameter = refreshingParameter;

    // Runs before the animation starts; if the first read fails, unableToMonitorAlarm queues its
    // stop on the FX thread, so that stop runs after play below.
    startParameterUpdate(refreshingParameter);

    runningRotateTransition.setNode(transferringRegion);
    // Half a second per full 0 to 360 degree turn, repeated until stopped.
    runningRotateTransition.setDuration(Duration.seconds(0.5));
    runningRotateTransition.setFromAngle(0);
    runningRotateTransition.setToAngle(360);
    runningRotateTransition.setCycleCount(RotateTransition.INDEFINITE);
    runningRotateTransition.play();

}

/**
 * Stops parameter table row refresh animation and method after manual stop
 * @param refreshingParameter parameter item that is
 *                            refreshing and able to stop
 * @param runningRotateTransition rotation animation to stop
 */
private void stopRefreshAnimation(Parameter refreshingParameter, RotateTransition runningRotateTransition) {
    // Stopping and replaying with a cycle count of 1 makes the icon finish one more full turn from
    // 0 degrees instead of freezing mid-rotation.
    runningRotateTransition.stop();

    runningRotateTransition.setCycleCount(1);
    runningRotateTransition.play();
    // The finish handler is set after play, but it still applies because the transition can only
    // finish in a later FX pulse.
    runningRotateTransition.setOnFinished(event -> _lambda$stopRefreshAnimation$26(runningRotateTransition, event));
    // The row's value listener is removed at once, so no further updates arrive during the final
    // turn.
    removeHandheldMessageListener(refreshingParameter.getDriveIndex());
}

/**
 * Reads the current value of the parameter and listens for further value
 * updates from the drive.
 *
 */
private void startParameterUpdate(Parameter refreshingParameter) {
    if (driveBus.verifyCanConnection()) {
        // The first value is read on the calling thread; if it is null, no listener is added and
        // no warning is shown.
        String initialValue = driveBus.getNewParameterValue(refreshingParameter);
        final Parameter updatingParameter = refreshingParameter;

        if (initialValue != null) {
            // Updates go through runLater and find the row by equality in
            // masterFilteredParameterList, so the changed value is set on the FX thread.
            Platform.runLater(() ->
                    masterFilteredParameterList.get(masterFilteredParameterList.indexOf(updatingParameter))
                            .setCurrentValue(initialValue));

            // Fires on any change in this drive's handheld map and reads the value again, so each
            // incoming message updates this one row.
            MapChangeListener<String, byte[]> listener = change -> {

                if (driveBus.verifyCanConnection()) {
                    String newParameterValue = driveBus.getUpdatedParameterValue(updatingParameter);

                    if (newParameterValue != null) {
                        Platform.runLater(() ->
                                masterFilteredParameterList.get(masterFilteredParameterList.indexOf(updatingParameter))
                                        .setCurrentValue(newParameterValue));
                    } else {
                        unableToMonitorAlarm(updatingParameter);
                    }
                } else {
                    unableToMonitorAlarm(updatingParameter);
                }
            };
            // Any listener already stored for this drive index is replaced in valueChangeListeners
            // by the put below.
            CanConnection.handheldIndexMap.get(updatingParameter.getDriveIndex()).addListener(listener);
            valueChangeListeners.put(updatingParameter.getDriveIndex(), listener);
        }
    } else {
        unableToMonitorAlarm(refreshingParameter);
    }
}

private void unableToMonitorAlarm(Parameter refreshingParameter) {
    InputDialogs parameterInputDialogs = new InputDialogs();
    // The stop, the flag change and the dialog all run on the FX thread, because this is also
    // called from the CAN listener's thread.
    Platform.runLater(() -> {
        stopRefreshAnimation(refreshingParameter, runningRotateTransition);
        refreshingParameter.setIsRefreshing(false);
        // Only the first failure shows a dialog; later failures stay silent until
        // startRefreshAnimation clears the flag.
        if (!alertDialogOpened) {
            alertDialogOpened = true;
            parameterInputDialogs.createAlertDialog(
                    tableViewStackPane,
                    "Warning!",
                    "Unable to monitor parameter. Check CAN connection!");
        }

    });
}

/**
 * Remove listener from C3's c3Data object.
 *
 * @param driveIndex listener c3Data index for drive bus
 */
private void removeHandheldMessageListener(int driveIndex) {
    // Does nothing when no listener is tracked, so it is harmless for drives that were never
    // monitored.
    if (valueChangeListeners.containsKey(driveIndex)) {
        CanConnection.handheldIndexMap.get(driveIndex)
                .removeListener(valueChangeListeners.get(driveIndex));
        valueChangeListeners.remove(driveIndex);
    }
}

private void changeParameterValue(Parameter changedParameter) {
    // Ignored while a value dialog is open, so two edit dialogs cannot be stacked.
    if (!dialogOpened) {
        InputDialogs parameterInputDialogs = new InputDialogs();

        if (driveBus.verifyCanConnection()) {

            // Parameters whose type is "3" after trimming, in any case, get a scrolling choice
            // dialog; all other types read their current, max and min values first.
            if (changedParameter.getType().trim().equalsIgnoreCase("3")) {
                //Create Scroll Text Box Option
                parameterInputDialogs.scrollTextCommBoxDialog(
                        tableViewStackPane,
                        "Please choose new value.",
                        changedParameter);

                parameterInputDialogs
                        .getOkButton()
                        .setOnAction(event -> _lambda$changeParameterValue$32(changedParameter, parameterInputDialogs, event));

                parameterInputDialogs
                        .getCancelButton()
                        .setOnAction(event -> _lambda$changeParameterValue$33(parameterInputDialogs, event));
            } else {
                // The current, max and min values are read on a new thread, and the value dialog
                // is opened from the task's success handler.
                Task<String[]> parameterTask2 = getCurrentMaxMinTask(changedParameter);
                parameterTask2.setOnSucceeded(event3 -> _lambda$changeParameterValue$36(parameterTask2,
                        parameterInputDialogs, changedParameter, event3));
                new Thread(parameterTask2).start();
            }
        } else {
            parameterInputDialogs.createAlertDialog(
                    tableViewStackPane,
                    "Warning!",
                    "Parameter change failed. Please check CAN connection " +
                            "and attempt to reload parameters in the " +
                            "function menu.");
        }
    }
}

/**
 * Polls getNewParameterValue with no delay or limit until the read equals
 * ResetToDefaultEnum.NO_ACTION's default string, then returns the parameter's current value rather
 * than the last read.
 */
private Task<String> performAction(Parameter action) {
    return new Task<String>() {
        @Override
        protected String call() {
            String readValue = action.getCurrentValue();
            // The cursor is set from inside call, so it runs on the task's thread rather than the
            // FX thread.
            tableViewStackPane.getScene().setCursor(Cursor.WAIT);
            while (!readValue.equalsIgnoreCase(ResetToDefaultEnum.NO_ACTION
                    .getDefaultString())) {
                readValue = driveBus.getNewParameterValue(action);
            }
            return action.getCurrentValue();
        }
    };
}

private Task<String[]> getCurrentMaxMinTask(Parameter changedParameter) {
    return new Task<String[]>() {
        @Override
        protected String[] call() {
            return getCurrentMaxMin(changedParameter);
        }
    };

}

private String[] getCurrentMaxMin(Parameter newParameter) {
    // Fixed order: index 0 is the current value, 1 the maximum, 2 the minimum.
    String[] returnArr = new String[3];
    returnArr[0] = newParameter.getCurrentValue();
    returnArr[1] = newParameter.getMaxValue();
    returnArr[2] = newParameter.getMinValue();

    return returnArr;
}

private int getScaledParameterValue(Parameter changedParameter, String inputValue) {
    // A non-numeric entry throws NumberFormatException here, before any scaling.
    BigDecimal enteredValue = new BigDecimal(inputValue.trim());
    float decimalPosition = changedParameter.getDecimalPosition();
    int scale;

    // Exact float comparisons against the same float literals; any other decimal position is
    // rejected. Example: "12.345" with 0.01 gives scale 100, 1234.5, rounded HALF_UP to 1235.
    if (decimalPosition == 1.0f) {
        scale = 1;
    } else if (decimalPosition == 0.1f) {
        scale = 10;
    } else if (decimalPosition == 0.01f) {
        scale = 100;
    } else if (decimalPosition == 0.001f) {
        scale = 1000;
    } else {
        throw new IllegalArgumentException(
                "Unsupported decimal position: " + decimalPosition);
    }

    // intValueExact throws ArithmeticException if the scaled value does not fit in an int, so
    // out-of-range entries fail rather than wrap.
    return enteredValue.multiply(BigDecimal.valueOf(scale))
            .setScale(0, RoundingMode.HALF_UP)
            .intValueExact();
}
}
