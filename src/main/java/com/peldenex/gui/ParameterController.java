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
import com.peldenex.data.enums.PasswordEnum;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.data.samcan.ParameterDescriptionNormalizer;
import com.peldenex.data.samcan.SearchObject;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.filehandling.CsvHandling;
import com.peldenex.gui.conflictHelpers.MenuMapConflict;
import com.peldenex.gui.conflictHelpers.ParameterUploadResult;
import com.peldenex.gui.elements.CommStatusBar;
import com.peldenex.gui.elements.IconListCell;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.LoadingScreen;
import com.peldenex.gui.elements.NavBar;
import com.peldenex.gui.events.AppSettingsEvents;
import com.peldenex.gui.tableHelpers.CurCsvRow;
import com.peldenex.gui.tableHelpers.ParamCompareRow;
import com.peldenex.gui.tableHelpers.RowHalf;
import com.peldenex.gui.uploadHelpers.ParameterUploadChange;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintSides;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Primary controller for the Drive Parameter Table.
 *
 * Every dialog, file chooser and summary window here is attached through tableViewStackPane's
 * scene and window, so the view must be loaded and on screen before any of these methods run.
 * The print methods read only the items currently in the given
 * table, so the printed set matches what the table holds at the moment of printing.
 */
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

    // Constants declared here
    private static final double LOADING_DIALOG_PAUSE_SECONDS = 0.75;
    /**
     * Fixed scene width of the summary window in pixels; the stage may be narrowed to 80 less,
     * which is 820.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_WINDOW_WIDTH = 900;
    /**
     * Upper bound for the summary scene height; the table's preferred height is capped at 120 less
     * (500) to leave room for the message label and the button row.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_WINDOW_HEIGHT = 620;
    /**
     * Estimated pixel height of one summary row, used in both the table and the scene height
     * formulas; rows with wrapped text can still grow past it.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_ROW_HEIGHT = 38;
    /**
     * Added once to the row total when sizing the table, to allow for the column header.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_HEADER_HEIGHT = 45;
    /**
     * Lower bound for the table's preferred height, so a summary with only a few rows still gets a
     * usable table.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_MIN_TABLE_HEIGHT = 240;
    /**
     * Lower bound for both the initial scene height and the stage's minimum height.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_MIN_WINDOW_HEIGHT = 380;
    /**
     * Added to the row total when sizing the scene, to allow for the padding, message label and
     * buttons around the table.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_TOTAL_PADDING = 170;
    /**
     * Resource path resolved against this class's package; it is added to the summary scene only
     * when the stylesheets copied from the main scene don't already include it.
     */
    private static final String APPLICATION_CSS = "view/application.css";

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
    connectButton.setOnAction(event -> onResetConnectionClicked(event));
    navBarVBox.getStyleClass().add("nav-bar");
    drawerContainer.getStyleClass().add("function-drawer");
    functionDrawerHamburger.getStyleClass().add("nav-bar-hamburger");
    tableViewStackPane.getStylesheets()
            .add(String.valueOf(ParameterController.class.getResource(APPLICATION_CSS)));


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
                    event -> onWindowClosing(event)));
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
    reloadParametersIconListCell.getListCell().setOnMouseClicked(event -> onLoadParametersClicked(event));
}

/**
 * Function Drawer button for Parameter CSV Exporting.
 */
private void initDownloadParametersCsvButton() {
    // Create Drawer Item
    downloadParametersCsvIconListCell = new IconListCell(
            drawerContainer, "parameter-download-icon", "Download to CSV");
    // Set Click Action
    downloadParametersCsvIconListCell.getListCell().setOnMouseClicked(event -> onDownloadCsvClicked(event));
}

/**
 * Function Drawer button for Parameter CSV Import.
 */
private void initUploadParametersCsvButton() {
    // Create Drawer Item
    uploadParametersCsvIconListCell = new IconListCell(
            drawerContainer, "graph-upload-icon", "Upload from CSV");
    // Set Click Action
    uploadParametersCsvIconListCell.getListCell().setOnMouseClicked(event -> onUploadCsvClicked(event));
}

private void initParameterCompareButton() {

    // Create Drawer Item
    parameterCompareIconListCell = new IconListCell(
            drawerContainer, "parameter-compare-icon", "Compare Parameters");
    // Set Click Action
    parameterCompareIconListCell.getListCell().setOnMouseClicked(event -> onParameterCompareClicked(event));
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
    printParameterTableButton.setOnAction(event -> onPrintTableClicked(event));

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
            loadTask.setOnSucceeded(event -> onParameterLoadSucceeded(requestId, loadedDriveBus, event));
            loadTask.setOnCancelled(event -> onParameterReloadFinished(event));
            loadTask.setOnFailed(event -> onParameterLoadFailed(parameterInputDialogs, event));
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
        removeHandheldMessageListener(entry.getKey());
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
    colDriveName.setCellValueFactory(features -> driveNameValue(features));

    colParameterLocation.setCellValueFactory(features -> parameterLocationValue(features));

    colDescription.setCellValueFactory(features -> descriptionValue(features));

    colCurrentValue.setCellValueFactory(features -> currentValueCellValue(features));

    colUnit.setCellValueFactory(features -> parameterUnitValue(features));

    colEdit.setCellValueFactory(features -> wrapParameterValue(features));

    colEdit.setCellFactory(column -> createParameterCell(column));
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

    editButton.setOnAction(event -> openParameterEditor(editParameter, event));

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

    refreshButton.setOnAction(event -> toggleParameterRefresh(refreshParameter, parameterInputDialogs, event));
    return refreshButton;
}

/**
 * Starts parameter table refresh animation per row
 * @param iconRegion button region to receive rotation animation
 * @param refreshingParameter parameter item that is refreshing
 */
private void startRefreshAnimation(Region iconRegion, Parameter refreshingParameter) {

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

    runningRotateTransition.setNode(iconRegion);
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
    runningRotateTransition.setOnFinished(event -> stopRefreshTransition(runningRotateTransition, event));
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
                        .setOnAction(event -> applyParameterChoice(changedParameter, parameterInputDialogs, event));

                parameterInputDialogs
                        .getCancelButton()
                        .setOnAction(event -> closeParameterDialog(parameterInputDialogs, event));
            } else {
                // The current, max and min values are read on a new thread, and the value dialog
                // is opened from the task's success handler.
                Task<String[]> currentMaxMinTask = getCurrentMaxMinTask(changedParameter);
                currentMaxMinTask.setOnSucceeded(event -> onEditValuesLoaded(currentMaxMinTask,
                        parameterInputDialogs, changedParameter, event));
                new Thread(currentMaxMinTask).start();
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

/*
 * Moves drive parameters between the Parameter Screen and CSV files. For a download, the user
 * picks a save path on the JavaFX thread, then a daemon Task writes the shared static driveBus to
 * CSV while a loading dialog shows its progress messages. For an upload, the code reads a CSV and
 * stops on menu map conflicts. It then builds the list of changed values, lets the user check
 * which ones to apply, and runs a daemon Task that writes each approved value over the CAN bus,
 * reads it back to verify it, rolls back failed writes and records one result row per write. The
 * upload compares against masterFilteredParameterList, so that list and driveBus must be filled
 * before either action runs; the returned ParameterUploadResult feeds the scrollable summary
 * window.
 */

    /**********************************************************************************************************
     * BUTTON SECTION - Upload/Download
     **********************************************************************************************************/
    // Check whether the drive password grants write access at the parameter's access level
    private boolean hasWritePermission(Parameter parameter, String password) {
        // Trimmed so that padded access-level text still matches. The levels form a ladder: the
        // Factory password passes every level, Advanced passes Advanced and Basic, and Basic
        // passes only Basic.
        String level = parameter.getAccessLevel().trim();

        // Basic-level parameters accept any of the three passwords, each compared
        // case-insensitively.
        if (level.equalsIgnoreCase("Basic")) {
            return password.equalsIgnoreCase(PasswordEnum.BASIC.getPassword()) ||
                    password.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword()) ||
                    password.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword());
        }

        // Advanced-level parameters reject the Basic password.
        if (level.equalsIgnoreCase("Advanced")) {
            return password.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword()) ||
                    password.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword());
        }

        // Factory-level parameters accept only the Factory password.
        if (level.equalsIgnoreCase("Factory")) {
            return password.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword());
        }

        // Any other level text denies the write, so a parameter with an unrecognised level is
        // reported as a permission failure.
        return false;
    }

    // Open FileChooser interface to verify download file save location
    private void downloadParametersCSV() throws IOException{
        // Supplies the remembered parameter folder as the chooser's starting point; the task
        // stores the new path only after a write that wasn't cancelled.
        ConfigFileHandling configFileHandling = new ConfigFileHandling();

        // Create FileChooser object
        FileChooser csvDownloadFC = new FileChooser();

        // Create and add extension filter for the FileChooser object
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        csvDownloadFC.getExtensionFilters().add(extFilterCSV);

        // Set FileChooser's initial directory
        csvDownloadFC.setInitialDirectory(configFileHandling.getParamLastDirectory());

        // An invalid remembered folder makes the save dialog throw IllegalArgumentException; the
        // catch below resets the folder and runs this whole method again.
        try {
            // Verify path given by user
            Stage stage = (Stage) tableViewStackPane.getScene().getWindow();
            // Blocks on the JavaFX thread until the user picks a file or closes the dialog; null
            // means the dialog was closed and nothing happens.
            File file = csvDownloadFC.showSaveDialog(stage);

            downloadParametersCsv(file, configFileHandling);

            /*
             * If user types in invalid path in File Explorer window then
             * catch error caused by file path var and will open file explorer
             * window. If user selects no path and closes window normally then
             * file would be null and boolean check should fail
             */
        }catch(IllegalArgumentException ileg) {
            // Set to default dir "C:\"
            configFileHandling.setParamLastDirectory("C:\\");
            csvDownloadFC.setInitialDirectory(configFileHandling.getParamLastDirectory());
            // Recursive retry: a fresh chooser is built from the reset folder, and the method
            // recurses again if that folder is also rejected.
            downloadParametersCSV();
        }
    }

    // The part after the save dialog, which the program reaches with the chosen file; a closed
    // dialog gives null and nothing happens.
    void downloadParametersCsv(File file, ConfigFileHandling configFileHandling) {
        // If good, display progress, otherwise ignore downloading operation
        if (file != null) {
            // Create LoadingScreen object
            LoadingScreen loadingScreen = new LoadingScreen();

            // Create InputDialogs object
            InputDialogs notifyUser = new InputDialogs();
            // The dialog is shown before the task exists; its progress label is bound to the
            // task's messages a few steps later.
            notifyUser.createProgressLoadingDialog(tableViewStackPane, loadingScreen);

            // Set MessageLabel1 text
            if(notifyUser.getMessageLabel1() != null){
                notifyUser.getMessageLabel1().setText("Downloading Parameters.");
            }

            // Background task that writes the CSV file
            Task<Void> task = createDownloadParametersCsvTask(file, configFileHandling);

            // Stream when a new message sent from task is observed, update the label text field
            loadingScreen.getLoadingProgressLabel().textProperty().bind(task.messageProperty());

            // New dialog opened
            dialogOpened = true;

            // If the download is successful
            task.setOnSucceeded(event -> onDownloadCsvSucceeded(loadingScreen, notifyUser, event));

            // If the user selects the Cancel button
            task.setOnCancelled(event -> onDownloadCsvCancelled(loadingScreen, notifyUser, event));

            // If the download failed to complete
            task.setOnFailed(event -> onDownloadCsvFailed(loadingScreen, notifyUser, task, event));

            // Set ActionEvent so the cancel button can abort task operation
            notifyUser.getCancelButton().setOnAction(event -> onDownloadCsvCancelClicked(task, notifyUser, event));

            // Start the download task as a non-blocking daemon thread
            Thread thread = new Thread(task);
            // A daemon thread doesn't keep the JVM alive if the window closes mid-write. All
            // handlers are attached before start, so no state change of the task can be
            // missed; JavaFX runs those handlers on the application thread.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Create a background task that saves parameter data to a CSV file.
     *
     * The FileChooser stays on the JavaFX application thread. This task performs only the
     * file-writing work away from the UI thread and sends progress messages back through
     * updateMessage(), which are displayed by the loading dialog label.
     *
     * @param file selected CSV destination
     * @param configFileHandling configuration helper used to remember the selected folder
     * @return task that saves the CSV file
     */
    private Task<Void> createDownloadParametersCsvTask(File file, ConfigFileHandling configFileHandling) {
        // Task constructor created here
        return new Task<Void>() {
            // Runs on the background thread. Messages passed to updateMessage reach the bound
            // label on the JavaFX thread, so no UI object is touched here.
            @Override protected Void call() throws Exception {
                // Ensure that the dialog is visible for a short time
                long startedAtMillis = System.currentTimeMillis();

                updateMessage("0%");

                // Calling saveCsvFile to write the parameters
                CsvHandling csvHandling = new CsvHandling();
                // The CSV writer receives the shared driveBus rather than the table's list, and
                // each progress text it reports is forwarded straight to updateMessage.
                csvHandling.saveCsvFile(driveBus, file, message -> updateMessage(message));

                // Operation completes, message 100% displayed
                if (!isCancelled()) {
                    // The folder memory and the final 100% are skipped when the task was cancelled
                    // during the write.
                    configFileHandling.setParamLastDirectory(file.getPath());
                    updateMessage("100%");
                }

                // Calculating dialog duration time
                long elapsedMillis = System.currentTimeMillis() - startedAtMillis;
                // Pads the dialog to a minimum of 750 ms on screen. A write taking 200 ms leaves
                // 750 - 200 = 550 ms of sleep; a write taking 900 ms gives a negative remainder
                // and no sleep.
                long pauseMillis = (long) (LOADING_DIALOG_PAUSE_SECONDS * 1000);
                long remainingMillis = pauseMillis - elapsedMillis;

                // Checking if pause time has been met
                if (remainingMillis > 0 && !isCancelled()) {
                    // The pause is skipped once the task has been cancelled, so cancelling doesn't
                    // wait out the minimum display time.
                    Thread.sleep(remainingMillis);
                }

                return null;
            }
        };
    }

    // Open FileChooser interface to select the application CSV upload file.
    // This method reads the selected CSV, lets the user review the changes and starts the upload task.
    // The actual writing is handled in "runParameterCsvUpload".
    // The background task for uploading is created in "createUploadParametersCsvTask".
    private void uploadParametersCsv() throws IOException {
        // This is the config helper. The upload keeps its folder under the
        // serial-directory setting, which is separate from the parameter-directory setting used by
        // the download.
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        InputDialogs notifyUser = new InputDialogs();

        // Create FileChooser object and set title
        FileChooser csvUploadFC = new FileChooser();
        csvUploadFC.setTitle("Open .CSV File");

        // Set FileChooser's initial directory
        csvUploadFC.setInitialDirectory(configFileHandling.getSerialLastDirectory());

        /*
         * Not entire stack trace for IllegalArgumentException i.e.,
         * DIR location
         * file path var may be invalid
         * User may type wrong or invalid value into textfield
         * This catch will allow application to continue normal operation
         * for retrying right directory path
         */
        try {
            // Verify path given by user
            Stage stage = (Stage) tableViewStackPane.getScene().getWindow();
            // null when the user closes the dialog without choosing a file, which ends the method
            // silently.
            File file = csvUploadFC.showOpenDialog(stage);

            uploadParametersCsv(file, configFileHandling, notifyUser);

        }catch(IOException ioe) {
            // Read failures end the upload with a warning, before any dialog, task or write
            // exists.
            notifyUser.createAlertDialog(tableViewStackPane, "Warning!", getCsvReadFailureMessage(ioe));
            return;
        }catch(IllegalArgumentException ileg) {
            // Set to default dir "C:\"
            configFileHandling.setSerialLastDirectoryConfig("C:\\");
            csvUploadFC.setInitialDirectory(configFileHandling.getSerialLastDirectory());
            // Same recursive retry as the download, using the serial-directory setting.
            uploadParametersCsv();
        }
    }

    // The part after the open dialog, which the program reaches with the chosen file; a closed
    // dialog gives null and nothing happens. A file that can't be read throws IOException.
    void uploadParametersCsv(File file, ConfigFileHandling configFileHandling, InputDialogs notifyUser) throws IOException {
        // Creating Parameters Objects
        ObservableList<Parameter> importedParameterList = FXCollections.observableArrayList();
        // Creating CsvHandling Object
        CsvHandling csvHandlingParameter = new CsvHandling();

        // If good, display progress, otherwise ignore uploading operation
        if(file != null) {
            // Reading and adding parameters to the importedParametersList
            importedParameterList.addAll(csvHandlingParameter.readCSVFile(file));

            // Update upload folder path
            configFileHandling.setSerialLastDirectoryConfig(file.getPath());

            // Conflicts are checked here, before any review or write, and any conflict aborts
            // the whole upload. This is why the task below is told not to check again.
            List<MenuMapConflict> menuMapConflicts = getParameterUploadMenuMapConflicts(importedParameterList);

            if (!menuMapConflicts.isEmpty()) {
                showMenuMapConflictWindow(menuMapConflicts);
                return;
            }

            // Only parameters whose values differ are returned, so an unchanged file ends with
            // the alert below instead of an empty review table.
            List<ParameterUploadChange> changeList = getParameterUploadChanges(importedParameterList);

            if (changeList.isEmpty()) {
                notifyUser.createAlertDialog(tableViewStackPane, "Update!", "No parameter changes are required. The current parameters match the imported parameters.");
                return;
            }

            // Returns only the rows the user left checked; an empty list ends the upload
            // without any write.
            List<ParameterUploadChange> selectedChanges = showParameterUploadReviewWindow(
                    changeList,
                    "Review the parameter changes below. Only checked parameters will be changed."
            );

            if (selectedChanges.isEmpty()) {
                return;
            }

            ObservableList<Parameter> approvedParameterList = FXCollections.observableArrayList();

            // Turns each reviewed change back into the parameter read from the CSV, keeping
            // the review order, which becomes the write order.
            for (ParameterUploadChange parameterChange : selectedChanges) {
                approvedParameterList.add(parameterChange.getImportedParameter());
            }

            // Create LoadingScreen object
            LoadingScreen loadingScreen = new LoadingScreen();

            // Show the progress loading dialog
            notifyUser.createProgressLoadingDialog(tableViewStackPane, loadingScreen);

            // Set MessageLabel1 text
            if(notifyUser.getMessageLabel1() != null) {
                notifyUser.getMessageLabel1().setText("Uploading Parameters.");
            }

            // Background task that writes the approved parameters
            Task<ParameterUploadResult> task = createUploadParametersCsvTask(approvedParameterList);

            // Stream when a new message sent from task is observed, update the label text field
            loadingScreen.getLoadingProgressLabel().textProperty().bind(task.messageProperty());

            // New dialog opened
            dialogOpened = true;

            // If the upload completed successfully
            task.setOnSucceeded(event -> onUploadCsvSucceeded(loadingScreen, notifyUser, task, event));

            // If the user selects the Cancel button
            task.setOnCancelled(event -> onUploadCsvCancelled(loadingScreen, notifyUser, event));

            // If the upload failed to complete
            task.setOnFailed(event -> onUploadCsvFailed(loadingScreen, notifyUser, task, event));

            // Set ActionEvent so the cancel button can abort task operation
            notifyUser.getCancelButton().setOnAction(event -> onUploadCsvCancelClicked(task, notifyUser, event));

            // Start the upload task as a non-blocking daemon thread
            Thread thread = new Thread(task);
            // Same daemon-thread pattern as the download; the upload's handlers receive the
            // task so they can read its ParameterUploadResult.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Create a background task for uploading the parameter CSV.
     *
     * The file has already been selected and reviewed by the user. This task performs the
     * actual writing of the confirmed upload list. All live DriveBus writes are handled
     * in runParameterCsvUpload().
     *
     * @param importedParameterList parameters selected through the review table
     * @return filled result used to build the final parameter upload summary
     */
    private Task<ParameterUploadResult> createUploadParametersCsvTask(ObservableList<Parameter> importedParameterList) {
        // Ordinary exceptions are turned into a returned warning result, so the task still ends as
        // succeeded and the success handler receives the warning. Only Throwables that aren't
        // Exceptions reach the failed handler.
        return new Task<ParameterUploadResult>() {
            @Override protected ParameterUploadResult call() {
                try {
                    // Passes false because uploadParametersCsv already checked for menu map
                    // conflicts on the JavaFX thread before the review.
                    return runParameterCsvUpload(importedParameterList, message -> updateMessage(message), false);
                } catch (Exception e) {
                    e.printStackTrace();

                    // This result carries only a title and a message, with no summary rows.
                    return new ParameterUploadResult(
                            "Warning!",
                            "Parameter upload has encountered an unexpected problem and aborted!\n\nError: " + e.getMessage()
                    );
                }
            }
        };
    }

    /**
     * Main compare, write, and verification method for the Parameter Screen CSV upload feature.
     *
     * Compares the imported CSV list against the live masterFilteredParameterList, skips unchanged,
     * read-only, and history-only values, writes supported changed values to the DriveBus, then
     * reloads the written value and verifies the write before refreshing the Parameter Screen display.
     *
     * @param importedParameterList parameters selected for upload after user review
     * @param progressConsumer sends progress percentage/status text back to the loading dialog
     * @return upload result with the summary data
     */
    private ParameterUploadResult runParameterCsvUpload(ObservableList<Parameter> importedParameterList, Consumer<String> progressConsumer) {
        // Overload that always checks for menu map conflicts before writing, for callers that
        // haven't done so themselves.
        return runParameterCsvUpload(importedParameterList, progressConsumer, true);
    }

    private ParameterUploadResult runParameterCsvUpload(
            ObservableList<Parameter> importedParameterList,
            Consumer<String> progressConsumer,
            boolean verifyMenuMapBeforeUpload
    ) {

        // Declarations and initializations
        String driveStringPassword = "0";
        // Used as the progress denominator; it includes rows that will be skipped, because every
        // row advances the percentage.
        int uploadListSize = importedParameterList.size();
        // Every processed row adds exactly one to success, fail or skip, so their sum equals the
        // number of rows handled. Only success and fail rows get a summary item; skipped rows
        // leave no line in the table.
        int uploadCount = 0;
        int successCount = 0;
        int failCount = 0;
        int skipCount = 0;
        List<ParameterUploadSummaryItem> summaryItemList = new ArrayList<>();

        // Sent before the conflict check, so the dialog shows a starting value even when the
        // method returns early.
        progressConsumer.accept("0%");

        // A conflict returns before any bus traffic, with the conflicts carried in the result.
        if (verifyMenuMapBeforeUpload) {
            List<MenuMapConflict> menuMapConflicts = getParameterUploadMenuMapConflicts(importedParameterList);

            if (!menuMapConflicts.isEmpty()) {
                return new ParameterUploadResult(
                        "Warning!",
                        "Parameter upload aborted due to a Menu Map conflict.",
                        menuMapConflicts
                );
            }
        }

        // Iterate through list of imported parameters to compare
        for(Parameter importedParameterListObject: importedParameterList) {
            // Check if the current upload thread has been interrupted
            if (Thread.currentThread().isInterrupted()) {
                // The interrupt flag is tested once per row, before any work on it. If the thread
                // was interrupted, for example by Task.cancel(true), the counts and rows gathered
                // so far are returned with the final true marking the pass as stopped.
                return new ParameterUploadResult(
                        "Parameter Upload Summary",
                        buildParameterUploadSummaryMessage(successCount, failCount, skipCount, true),
                        Collections.emptyList(),
                        summaryItemList
                );
            }

            // Update the current percent finished in Loading Dialog
            uploadCount++;
            // Progress is advanced before the skip tests, so skipped rows also move the bar.
            updateUploadProgress(progressConsumer, uploadCount, uploadListSize);

            // Don't modify read only parameters
            if (importedParameterListObject.getAccessLevel().equalsIgnoreCase("Monitor Only")) {
                // Skipped before matching, even when the file holds a new value for the parameter.
                skipCount++;
                continue;
            }

            // Don't modify parameter history records
            if(importedParameterListObject.getParameterLocation().startsWith("H")){
                // Any location beginning with an upper-case H is skipped; the test is
                // case-sensitive.
                skipCount++;
                continue;
            }

            // Stays false when no table row matches; the row is then counted as skipped after the
            // inner loop.
            boolean foundMatchingParameter = false;

            // Iterate all parameters to compare map location and id number
            for(Parameter masterParameter: masterFilteredParameterList) {
                // Identity is decided by parameterIdentityMatches. Only the first match is used,
                // because every path through the matched branch ends in a break.
                if(!parameterIdentityMatches(masterParameter, importedParameterListObject)) {
                    continue;
                }

                foundMatchingParameter = true;
                String originalParameterListValue = masterParameter.getCurrentValue();
                String importedRequestedValue = importedParameterListObject.getCurrentValue();
                // The normalized form is used for the comparison, the range check, the scaling and
                // the numeric verification. The raw CSV text is kept for the summary and for
                // scroll-text writes.
                String importedValueForWrite = normalizeImportedParameterValueForWrite(masterParameter, importedRequestedValue);

                // Only upload if imported value is different from current value
                if(!parameterValuesMatch(masterParameter.getCurrentValue(), importedValueForWrite)) {
                    // Get parameter password
                    for(Drive driveObject: driveBus.getDrives()) {
                        // The password comes from the drive with the matching index. If no drive
                        // matches, driveStringPassword keeps the value found for an earlier row,
                        // or "0" before any match, and that value is what hasWritePermission
                        // checks.
                        if(importedParameterListObject.getDriveIndex() == driveObject.getDriveIndex()) {
                            driveStringPassword = driveObject.getPassword();
                            break;
                        }
                    }

                    // Skip write if user password does not meet the parameter's restricted access level
                    if(!hasWritePermission(masterParameter, driveStringPassword)) {
                        // A refused row is reported with the unchanged table value as Final and
                        // causes no bus traffic; the break leaves the inner loop before the skip
                        // count at its end.
                        failCount++;
                        summaryItemList.add(new ParameterUploadSummaryItem(
                                "Failed",
                                masterParameter.getDriveName(),
                                masterParameter.getParameterLocation(),
                                masterParameter.getDescription(),
                                originalParameterListValue,
                                importedRequestedValue,
                                masterParameter.getCurrentValue(),
                                "Permission level too low. Parameter was not changed."
                        ));
                        break;
                    }

                    // Verify that we still have a connection with the CAN Bus
                    if(!driveBus.verifyCanConnection()) {
                        // The connection is checked again for every changed row, so a bus that
                        // drops mid-upload makes each remaining changed row fail in turn rather
                        // than stopping the loop.
                        failCount++;
                        summaryItemList.add(new ParameterUploadSummaryItem(
                                "Failed",
                                masterParameter.getDriveName(),
                                masterParameter.getParameterLocation(),
                                masterParameter.getDescription(),
                                originalParameterListValue,
                                importedRequestedValue,
                                masterParameter.getCurrentValue(),
                                "CAN connection failed before write. Parameter was not changed."
                        ));
                        break;
                    }

                    // Wait half a second after verifying a can connection
                    try {
                        // Fixed 500 ms pause for each changed row, so ten changes take at least
                        // five seconds.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Restore the thread interruption status.
                        Thread.currentThread().interrupt();

                        // An interrupt during the sleep clears the flag; restoring it keeps the
                        // thread marked as interrupted. The early return carries the results so
                        // far, marked as stopped.
                        return new ParameterUploadResult(
                                "Parameter Upload Summary",
                                buildParameterUploadSummaryMessage(successCount, failCount, skipCount, true),
                                Collections.emptyList(),
                                summaryItemList
                        );
                    }

                    // Log the values for this write
                    System.out.println();
                    // Console log of the row about to be written, printed before the type decides
                    // whether a write happens at all.
                    System.out.println(masterParameter.getDriveName() + " - " + masterParameter.getParameterLocation() + " - " + masterParameter.getDescription());
                    System.out.println("Original Parameter Value: " + originalParameterListValue);
                    System.out.println("Imported Requested Value: " + importedRequestedValue);
                    System.out.println("Imported Value For Write: " + importedValueForWrite);

                    // For Scroll-text values // Type 3
                    if(importedParameterListObject.getType().equalsIgnoreCase("3")) {
                        // The type is read from the imported row, not from the matching table row.
                        try {
                            // "Reset To Default" values are converted through ResetToDefaultEnum,
                            // other scroll-text values through their text id
                            int dataTypeVal;

                            // The description text chooses the conversion and is compared
                            // case-insensitively.
                            if(importedParameterListObject.getDescription().equalsIgnoreCase("Reset To Default")) {
                                dataTypeVal = ResetToDefaultEnum.stringToIntVal(importedRequestedValue);
                            } else{
                                // parseInt throws on text that isn't an integer, and the catch
                                // below turns that into a rollback.
                                dataTypeVal = Integer.parseInt(importedParameterListObject.getTextIdValue(importedRequestedValue));
                            }

                            // Write the new data to the drive through the CAN Bus
                            driveBus.setParameter(masterParameter.getDriveIndex(), masterParameter.getIdNumber(), dataTypeVal);

                            // Verify the write operation. Roll back if value did not write.
                            if (driveBus.verifyDriveParameterWrite(masterParameter, importedRequestedValue)) {
                                // The final value is read back from the drive instead of copying
                                // the request, so the table and the summary show what the drive
                                // now holds.
                                String finalMasterParameterListValue = driveBus.getNewParameterValue(masterParameter);
                                updateUploadedParameterDisplay(masterParameter, finalMasterParameterListValue);
                                successCount++;
                                summaryItemList.add(new ParameterUploadSummaryItem(
                                        "Success",
                                        masterParameter.getDriveName(),
                                        masterParameter.getParameterLocation(),
                                        masterParameter.getDescription(),
                                        originalParameterListValue,
                                        importedRequestedValue,
                                        finalMasterParameterListValue,
                                        "Write verified."
                                ));
                            } else {
                                // The rollback helper builds the failed summary row itself.
                                ParameterUploadSummaryItem rollbackSummaryItem = rollbackScrollTextParameter(masterParameter, originalParameterListValue, importedRequestedValue);
                                failCount++;
                                summaryItemList.add(rollbackSummaryItem);
                            }
                        } catch (Exception e) {
                            // Any exception, including one thrown by setParameter, is treated as a
                            // possibly partial write, so the original value is restored.
                            e.printStackTrace();
                            // Put value back to its original value (as to not confuse the user)
                            ParameterUploadSummaryItem rollbackSummaryItem = rollbackScrollTextParameter(masterParameter, originalParameterListValue, importedRequestedValue);
                            failCount++;
                            summaryItemList.add(rollbackSummaryItem);
                        }
                    }
                    //for read only parameters // Type 1
                    else if(importedParameterListObject.getType().equalsIgnoreCase("1")) {
                        // Type 1 rows that already passed the permission, connection and pause
                        // steps are counted as skipped, with no write and no summary row.
                        skipCount++;
                    }
                    //for numeric parameters
                    else{
                        try {
                            // All three values are parsed as BigDecimal so the range test is exact
                            // for decimals. For example, with min 0, max 100 and a value of 100.5,
                            // compareTo returns above 0 and the row fails.
                            BigDecimal importedRequestedNumber = new BigDecimal(importedValueForWrite.trim());
                            BigDecimal minimumNumber = new BigDecimal(masterParameter.getMinValue().trim());
                            BigDecimal maximumNumber = new BigDecimal(masterParameter.getMaxValue().trim());

                            // Only write values that are between the minimum and maximum supported drive values.
                            if(importedRequestedNumber.compareTo(minimumNumber) < 0 || importedRequestedNumber.compareTo(maximumNumber) > 0) {
                                // The bounds are inclusive: a value equal to min or max is
                                // written.
                                failCount++;
                                summaryItemList.add(new ParameterUploadSummaryItem(
                                        "Failed",
                                        masterParameter.getDriveName(),
                                        masterParameter.getParameterLocation(),
                                        masterParameter.getDescription(),
                                        originalParameterListValue,
                                        importedRequestedValue,
                                        masterParameter.getCurrentValue(),
                                        "Imported value must be between " + masterParameter.getMinValue() + " and " + masterParameter.getMaxValue() + ". Parameter was not changed."
                                ));
                                // Leaves the inner loop without reaching the skip count below.
                                break;
                            }

                            // Convert formatted value to its unformatted form for writing to drive
                            int unformattedValue = getScaledParameterValue(masterParameter, importedValueForWrite);
                            // Logs the integer that is actually sent on the bus, after scaling.
                            System.out.println("Imported Value Scaled to Int: " + unformattedValue + "\n");

                            // Write the new data to the drive through the CAN Bus
                            driveBus.setParameter(masterParameter.getDriveIndex(), masterParameter.getIdNumber(), unformattedValue);

                            // Verify the write operation. Roll back if value did not write.
                            if (driveBus.verifyDriveParameterWrite(masterParameter, importedValueForWrite)) {
                                String finalMasterParameterListValue = driveBus.getNewParameterValue(masterParameter);
                                updateUploadedParameterDisplay(masterParameter, finalMasterParameterListValue);
                                successCount++;
                                summaryItemList.add(new ParameterUploadSummaryItem(
                                        "Success",
                                        masterParameter.getDriveName(),
                                        masterParameter.getParameterLocation(),
                                        masterParameter.getDescription(),
                                        originalParameterListValue,
                                        importedRequestedValue,
                                        finalMasterParameterListValue,
                                        "Write verified."
                                ));
                            } else {
                                // The numeric rollback receives both the raw and the normalized
                                // values for its summary row.
                                ParameterUploadSummaryItem rollbackSummaryItem = rollbackNumericParameter(masterParameter, originalParameterListValue, importedRequestedValue, importedValueForWrite);
                                failCount++;
                                summaryItemList.add(rollbackSummaryItem);
                            }
                        } catch (NumberFormatException nfe) {
                            // Reached when the value, min or max isn't a number.
                            // NumberFormatException extends IllegalArgumentException, so this
                            // catch must stay ahead of the next one to keep its own message.
                            failCount++;
                            summaryItemList.add(new ParameterUploadSummaryItem(
                                    "Failed",
                                    masterParameter.getDriveName(),
                                    masterParameter.getParameterLocation(),
                                    masterParameter.getDescription(),
                                    originalParameterListValue,
                                    importedRequestedValue,
                                    masterParameter.getCurrentValue(),
                                    "Invalid numeric value. Parameter was not changed."
                            ));
                        } catch (IllegalArgumentException | ArithmeticException e) {
                            // Takes the IllegalArgumentException or ArithmeticException thrown
                            // while scaling the value to an int; no write has happened at that
                            // point.
                            e.printStackTrace();
                            failCount++;
                            summaryItemList.add(new ParameterUploadSummaryItem(
                                    "Failed",
                                    masterParameter.getDriveName(),
                                    masterParameter.getParameterLocation(),
                                    masterParameter.getDescription(),
                                    originalParameterListValue,
                                    importedRequestedValue,
                                    masterParameter.getCurrentValue(),
                                    "Unable to scale imported value. Parameter was not changed."
                            ));
                        }
                    }

                    // Skip all next matching name occurrences
                    break;
                }

                // Reached only when the matched value already equals the imported one: the row is
                // counted as skipped and the search stops.
                skipCount++;
                break;
            }

            if(!foundMatchingParameter) {
                skipCount++;
            }
        }

        // Refresh on GUI JavaFX Thread
        Platform.runLater(() -> parameterTableView.refresh());

        // Update progress bar to 100%
        progressConsumer.accept("100%");

        // Normal end: false marks a complete pass, and an empty conflict list is passed because
        // any conflict would have returned earlier.
        return new ParameterUploadResult(
                "Parameter Upload Summary",
                buildParameterUploadSummaryMessage(successCount, failCount, skipCount, false),
                Collections.emptyList(),
                summaryItemList
        );
    }

    /**
     * Show a scrollable parameter upload summary window.
     *
     * The compare/write work is completed inside runParameterCsvUpload().
     * Every summary row shows Status, Drive, Location, Description, Original,
     * Requested, Final and Notes.
     *
     * @param parameterUploadResult the result returned by the upload task
     */
    private void showParameterUploadSummaryWindow(ParameterUploadResult parameterUploadResult) {
        // Verifying that result object includes a summary table item list
        if (parameterUploadResult == null || !parameterUploadResult.hasUploadSummaryItems()) {
            // Nothing is shown for a null result or a result without rows, such as a task warning
            // or an upload where every row was skipped.
            return;
        }

        // Creating observable table and list elements to display in upload summary
        ObservableList<ParameterUploadSummaryItem> summaryItemRows = FXCollections.observableArrayList(
                parameterUploadResult.getSummaryItems()
        );

        TableView<ParameterUploadSummaryItem> summaryTable = new TableView<>(summaryItemRows);
        summaryTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // A non-positive fixed cell size turns fixed sizing off, so rows with wrapped Description
        // or Notes text can grow taller.
        summaryTable.setFixedCellSize(-1);
        // The table won't shrink below 780, and CONSTRAINED_RESIZE_POLICY spreads the width across
        // the columns.
        summaryTable.setMinWidth(780);
        // Preferred height is 45 plus 38 per row, held between 240 and 500. For example, 3 rows
        // give 159, which becomes 240; 12 rows give 501, which becomes 500.
        summaryTable.setPrefHeight(Math.min(
                PARAMETER_UPLOAD_SUMMARY_WINDOW_HEIGHT - 120,
                Math.max(
                        PARAMETER_UPLOAD_SUMMARY_MIN_TABLE_HEIGHT,
                        PARAMETER_UPLOAD_SUMMARY_HEADER_HEIGHT + (summaryItemRows.size() * PARAMETER_UPLOAD_SUMMARY_ROW_HEIGHT)
                )
        ));
        // An unbounded maximum size, together with the Vgrow below, lets the table take any extra
        // height when the window is resized.
        summaryTable.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Intializing table columns and displaying parameter information
        TableColumn<ParameterUploadSummaryItem, String> statusCol = new TableColumn<>("Status");
        // Each column reads one field of the summary item as text; the eight columns follow the
        // field order of ParameterUploadSummaryItem's constructor.
        statusCol.setCellValueFactory(cellData -> summaryStatusValue(cellData));
        statusCol.setMinWidth(85);
        statusCol.setPrefWidth(90);

        TableColumn<ParameterUploadSummaryItem, String> driveCol = new TableColumn<>("Drive");
        driveCol.setCellValueFactory(cellData -> summaryDriveNameValue(cellData));
        driveCol.setMinWidth(100);
        driveCol.setPrefWidth(120);

        TableColumn<ParameterUploadSummaryItem, String> locationCol = new TableColumn<>("Location");
        locationCol.setCellValueFactory(cellData -> summaryLocationValue(cellData));
        locationCol.setMinWidth(75);
        locationCol.setPrefWidth(80);

        TableColumn<ParameterUploadSummaryItem, String> descriptionCol = new TableColumn<>("Description");
        descriptionCol.setCellValueFactory(cellData -> summaryDescriptionValue(cellData));
        descriptionCol.setMinWidth(160);
        descriptionCol.setPrefWidth(190);

        TableColumn<ParameterUploadSummaryItem, String> originalCol = new TableColumn<>("Original");
        originalCol.setCellValueFactory(cellData -> summaryOriginalValue(cellData));
        originalCol.setMinWidth(90);
        originalCol.setPrefWidth(105);

        TableColumn<ParameterUploadSummaryItem, String> requestedCol = new TableColumn<>("Requested");
        requestedCol.setCellValueFactory(cellData -> summaryRequestedValue(cellData));
        requestedCol.setMinWidth(90);
        requestedCol.setPrefWidth(105);

        TableColumn<ParameterUploadSummaryItem, String> finalCol = new TableColumn<>("Final");
        finalCol.setCellValueFactory(cellData -> summaryFinalValue(cellData));
        finalCol.setMinWidth(90);
        finalCol.setPrefWidth(105);

        TableColumn<ParameterUploadSummaryItem, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(cellData -> summaryNotesValue(cellData));
        notesCol.setMinWidth(180);
        notesCol.setPrefWidth(220);

        // Make the description and notes columns wrap their text
        makeWrappingSummaryColumn(descriptionCol);
        // Wrapping is applied only to the two free-text columns, which are the ones that can push
        // rows past the estimated row height.
        makeWrappingSummaryColumn(notesCol);

        // Setting values for columns in each row
        summaryTable.getColumns().setAll(
                statusCol,
                driveCol,
                locationCol,
                descriptionCol,
                originalCol,
                requestedCol,
                finalCol,
                notesCol
        );

        // Creating user helper label
        Label summaryMessageLabel = new Label(parameterUploadResult.getMessage());
        summaryMessageLabel.getStyleClass().add("dialog-message-label");
        summaryMessageLabel.setWrapText(true);
        // A minimum height equal to the preferred size stops a wrapped message from being cut off
        // when vertical space is tight.
        summaryMessageLabel.setMinHeight(Region.USE_PREF_SIZE);

        // Creating buttons for popup upload summary
        Button printButton = new Button("Print");
        Button closeButton = new Button("Close");
        // Marked as the default button, so pressing Enter activates Close.
        closeButton.setDefaultButton(true);

        // Setting data for print button
        printButton.setOnAction(actionEvent -> onPrintUploadSummaryClicked(summaryTable, parameterUploadResult, actionEvent));

        // Button row
        HBox summaryButtonBox = new HBox(8, printButton, closeButton);
        summaryButtonBox.setAlignment(Pos.CENTER_RIGHT);

        // Creating vertical box with padding
        VBox summaryRoot = new VBox(10, summaryMessageLabel, summaryTable, summaryButtonBox);
        summaryRoot.setPadding(new Insets(15));
        // Only the table grows vertically; the label and the button row keep their natural
        // heights.
        VBox.setVgrow(summaryTable, Priority.ALWAYS);

        Stage summaryStage = new Stage();

        // Creating Icon logo
        URL iconImage = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
        // The icon is looked up relative to SamCan2GraphController's package; if the resource is
        // missing, the stage keeps its default icon.
        if (iconImage != null) {
            summaryStage.getIcons().add(new Image(iconImage.toString()));
        }

        // Positioned relative to the parameter pane before modality and the scene are set.
        centerStageOnNode(summaryStage, tableViewStackPane);

        // Creating pop-up windows
        summaryStage.initModality(Modality.WINDOW_MODAL);
        // The window title comes from the result, so it matches the title the upload produced.
        summaryStage.setTitle(parameterUploadResult.getTitle());

        // Scene height follows the row count within fixed limits
        Scene summaryScene = new Scene(
                summaryRoot,
                PARAMETER_UPLOAD_SUMMARY_WINDOW_WIDTH,
                Math.min(
                        PARAMETER_UPLOAD_SUMMARY_WINDOW_HEIGHT,
                        Math.max(
                                PARAMETER_UPLOAD_SUMMARY_MIN_WINDOW_HEIGHT,
                                PARAMETER_UPLOAD_SUMMARY_TOTAL_PADDING + (summaryItemRows.size() * PARAMETER_UPLOAD_SUMMARY_ROW_HEIGHT)
                        )
                )
        );
        // Copies the main window's stylesheets so the summary is styled like the rest of the
        // application.
        summaryScene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());

        URL applicationCss = ParameterController.class.getResource(APPLICATION_CSS);
        if (applicationCss != null) {
            String applicationCssExternalForm = applicationCss.toExternalForm();

            // Adds application.css only when it isn't already among the copied sheets, so it isn't
            // loaded twice.
            if (!summaryScene.getStylesheets().contains(applicationCssExternalForm)) {
                summaryScene.getStylesheets().add(applicationCssExternalForm);
            }
        }

        // Set the scene and the minimum window size
        summaryStage.setScene(summaryScene);
        // The stage can be narrowed to 820 wide and can't be made shorter than 380.
        summaryStage.setMinWidth(PARAMETER_UPLOAD_SUMMARY_WINDOW_WIDTH - 80);
        summaryStage.setMinHeight(PARAMETER_UPLOAD_SUMMARY_MIN_WINDOW_HEIGHT);

        // Close button action
        closeButton.setOnAction(actionEvent -> onUploadSummaryCloseClicked(summaryStage, actionEvent));
        // show() doesn't wait, so this method returns while the summary window is still open.
        summaryStage.show();
    }

/*
 * Supports uploading CSV-imported parameter values to drives reached through the shared driveBus,
 * using masterFilteredParameterList as the drive-side reference. A menu map check pairs each
 * imported row with its closest drive row and lists every mismatch in a window that reports the
 * upload as aborted. The change path trims and normalizes imported values, compares them with
 * drive values, and lets the user tick rows in a modal review window. After a write fails
 * verification, the two rollback helpers rewrite, verify and read back the value. They then update
 * the table on the FX thread and return a "Failed" summary row, while progress and closing-message
 * text come from small helpers.
 */

	/**
	 * Builds the closing dialog text from counts the caller collects. For example, 5 successes, 1
	 * failure, 0 skips and no interruption give two count lines ending "Failures: 1". A skip count
	 * of 2 adds "Skipped by system: 2" on its own line, and an interruption adds a blank line and
	 * the notice last, after any skip line.
	 */
	private String buildParameterUploadSummaryMessage(int numSuccess,
	        int numFail,
	        int numSkip,
	        boolean wasInterrupted) {

	    String summaryMsg = "Parameter upload finished.\n\n"
	            + "Successful Changes: " + numSuccess + "\n"
	            + "Failures: " + numFail;

	    if (numSkip > 0) {
	        summaryMsg += "\nSkipped by system: " + numSkip;
	    }

	    if (wasInterrupted) {
	        summaryMsg += "\n\nUpload was interrupted before all selected parameters were processed.";
	    }

	    return summaryMsg;
	}
	
	/**
	 * Handles a parameter whose write could not be verified. It converts attemptedValue to the
	 * drive's scaled integer through getScaledParameterValue, sends it with setParameter, checks
	 * it with verifyDriveParameterWrite, then reads back the drive's value. The table is updated
	 * with the value that was read, and a "Failed" row is returned either way, so callers count
	 * this as a failure even when the rollback is confirmed.
	 */
	private ParameterUploadSummaryItem rollbackNumericParameter(Parameter param,
            String attemptedValue,
            String requestedValue,
            String valueForWrite) {

		boolean rollbackVerified = false;
		// Starts as attemptedValue so that, if any drive call throws, the table and summary show
		// that value rather than null, which updateUploadedParameterDisplay would ignore.
		String actualDriveValueAfterAttempt = attemptedValue;
		
		try {
		    int intVal = getScaledParameterValue(param, attemptedValue);
		
		    driveBus.setParameter(param.getDriveIndex(), param.getIdNumber(), intVal);
		    // Verification and read-back run only when the write call returned normally. An
		    // exception at any of the three calls skips the rest and leaves rollbackVerified
		    // false.
		    rollbackVerified = driveBus.verifyDriveParameterWrite(param, attemptedValue);
		    actualDriveValueAfterAttempt = driveBus.getNewParameterValue(param);
		} catch (Exception rollbackEx) {
			rollbackEx.printStackTrace();
			System.out.println("Rollback attempt failed in uploadParametersCsv().");
		}
		
		// Runs even when the try block failed, so the table row always reflects whatever
		// actualDriveValueAfterAttempt ended up holding.
		updateUploadedParameterDisplay(param, actualDriveValueAfterAttempt);
		
		String rollbackSummary = rollbackVerified
		        ? "Write verification failed. Rollback succeeded."
		        : "Write verification failed. Rollback could not be confirmed.";
		
		// The requested-value column carries the value for write appended, so requested "0x1F"
		// and value for write "31" give "0x1F / Write: 31".
		return new ParameterUploadSummaryItem(
		        "Failed",
		        param.getDriveName(),
		        param.getParameterLocation(),
		        param.getDescription(),
		        attemptedValue,
		        requestedValue + " / Write: " + valueForWrite,
		        actualDriveValueAfterAttempt,
		        rollbackSummary
		);
	}
	
	/**
	 * Follows the same rewrite, verify and read-back sequence as the numeric version, but for
	 * parameters whose value is text. When the description is Reset To Default (case-insensitive),
	 * the integer sent comes from ResetToDefaultEnum. Otherwise it comes from parsing the id that
	 * getTextIdValue returns for the text.
	 */
	private ParameterUploadSummaryItem rollbackScrollTextParameter(Parameter param,
	        String attemptedValue,
	        String requestedValue) {

	    boolean rollbackVerified = false;
	    String actualDriveValueAfterAttempt = attemptedValue;
	
	    try {
	        int intVal;
	
	        if (param.getDescription().equalsIgnoreCase("Reset To Default")) {
	            intVal = ResetToDefaultEnum.stringToIntVal(attemptedValue);
	        } else {
	            // Integer.parseInt throws NumberFormatException if the looked-up id is not a plain
	            // integer. The catch below absorbs it, so nothing is sent and the display falls
	            // back to attemptedValue.
	            intVal = Integer.parseInt(param.getTextIdValue(attemptedValue));
	        }
	
	        driveBus.setParameter(param.getDriveIndex(), param.getIdNumber(), intVal);
	        rollbackVerified = driveBus.verifyDriveParameterWrite(param, attemptedValue);
	        actualDriveValueAfterAttempt = driveBus.getNewParameterValue(param);
	    } catch (Exception rollbackEx) {
	        rollbackEx.printStackTrace();
	        System.out.println("Rollback attempt failed in uploadParametersCsv().");
	    }
	
	    updateUploadedParameterDisplay(param, actualDriveValueAfterAttempt);
	
	    String rollbackSummary = rollbackVerified
	            ? "Write verification failed. Rollback succeeded."
	            : "Write verification failed. Rollback could not be confirmed.";
	
	    // Unlike the numeric case, the requested value is reported without the value for write.
	    return new ParameterUploadSummaryItem(
	            "Failed",
	            param.getDriveName(),
	            param.getParameterLocation(),
	            param.getDescription(),
	            attemptedValue,
	            requestedValue,
	            actualDriveValueAfterAttempt,
	            rollbackSummary
	    );
	}
	
	/**
	 * Reports progress as a whole-number percent string, rounding half up. Item 2 of 3 gives
	 * 200.0/3 = 66.67, which becomes "67%", and item 1 of 3 gives "33%". A null consumer or a zero
	 * or negative total reports nothing, which also keeps the division away from a zero divisor.
	 */
	private void updateUploadProgress(Consumer<String> percentConsumer,
	        int currentItem,
	        int totalItems) {
		
		if (percentConsumer != null && totalItems > 0) {
	    	int percentComplete = (int) Math.round((currentItem * 100.0)/totalItems);
        	percentConsumer.accept(percentComplete + "%");
	    }
	}

	/**
	 * Pushes a value read from a drive into the table model; a null parameter or value is ignored.
	 */
	private void updateUploadedParameterDisplay(Parameter param, String driveValue) {
	    if (param == null || driveValue == null) {
	        return;
	    }
	
	    /* 
	     * When the password parameter is written, the stored password of the
	     * matching drive is updated as well
	     */
	    if (param.getDescription().trim().equalsIgnoreCase("Password")) {
	    	// Every drive whose index equals the parameter's gets the new password. This happens
	    	// immediately on the calling thread, unlike the table update below.
	    	for (Drive drive: driveBus.getDrives()) {
	    		if (drive.getDriveIndex() == param.getDriveIndex()) {
	    			drive.setPassword(driveValue);
	    		}
	    	}
	    }
	    
	    // The model change and refresh are queued to the JavaFX application thread, so this method
	    // may be called from a worker thread. The row shows the new value only once the queued
	    // task runs.
	    Platform.runLater(() -> {
	        param.setCurrentValue(driveValue);
	        parameterTableView.refresh();
	    });
	    
	}
	
	/**
	 * Turns imported CSV text into the form used for comparison. Values are always trimmed. For a
	 * parameter whose type parses to 2, a 0x-prefixed hex string becomes decimal, so " 0x1F "
	 * becomes "31". Anything else, including a type that is not an integer, comes back as the
	 * trimmed text.
	 */
	private String normalizeImportedParameterValueForWrite(Parameter param, String importedCurrentValue) {

	    if (param == null || importedCurrentValue == null) {
	        return importedCurrentValue;
	    }

	    String normalizedValue = importedCurrentValue.trim();

	    try {
	        int parameterType = Integer.parseInt(param.getType().trim());

	        // For Type 2 parameters, a 0x-prefixed hex value is converted to its decimal value.
	        if (parameterType == 2 && normalizedValue.matches("(?i)^0x[0-9a-f]+$")) {
	            String hexDigits = normalizedValue.substring(2);
	            // Long.parseLong throws on hex too large for a long. That lands in the catch, and
	            // the trimmed hex text is returned unchanged.
	            return String.valueOf(Long.parseLong(hexDigits, 16));
	        }
	    } catch (Exception ignored) {
	        // If anything goes wrong, just return the trimmed imported text.
	    }

	    return normalizedValue;
	}
	
	/**
	 * Decides whether an imported value differs from the drive's value. A null on either side
	 * counts as different, so a change is proposed.
	 */
	private boolean parameterValuesMatch(String originalCurrentValue, String importedCurrentValue) {

	    if (originalCurrentValue == null || importedCurrentValue == null) {
	        return false;
	    }

	    originalCurrentValue = originalCurrentValue.trim();
	    importedCurrentValue = importedCurrentValue.trim();

	    // When both sides look numeric they are compared by value, so "5", "5.0" and "5.00" match.
	    // NumberUtils.isCreatable also accepts forms such as "0x1F" that BigDecimal rejects. The
	    // resulting NumberFormatException falls back to a case-insensitive text match, so "0x1F"
	    // matches "0X1f" but not "31".
	    if (NumberUtils.isCreatable(originalCurrentValue) && NumberUtils.isCreatable(importedCurrentValue)) {
	        try {
	            BigDecimal originalNum = new BigDecimal(originalCurrentValue);
	            BigDecimal importedNum = new BigDecimal(importedCurrentValue);

	            // compareTo ignores scale, whereas BigDecimal.equals would treat 5.0 and 5.00 as
	            // unequal.
	            return originalNum.compareTo(importedNum) == 0;
	        } catch (NumberFormatException ignored) {
	            return originalCurrentValue.equalsIgnoreCase(importedCurrentValue);
	        }
	    }
	    
	    return originalCurrentValue.equalsIgnoreCase(importedCurrentValue);
	}
	
	/**
	 * Pairs an imported row with a drive row by drive index, trimmed location compared
	 * case-insensitively, and descriptionsMatch. Drive name and id number play no part here.
	 */
	private boolean parameterIdentityMatches(Parameter originalParameter, Parameter importedParameter) {
	    if (originalParameter == null || importedParameter == null) {
	        return false;
	    }

	    return originalParameter.getDriveIndex() == importedParameter.getDriveIndex()
	            && originalParameter.getParameterLocation().trim()
	                    .equalsIgnoreCase(importedParameter.getParameterLocation().trim())
	            && descriptionsMatch(originalParameter.getDescription(),
	                                 importedParameter.getDescription());
	}
	
	/**
	 * Builds the list of proposed writes from an imported list. A null or empty input yields an
	 * empty, mutable list.
	 */
	private List<ParameterUploadChange> getParameterUploadChanges(ObservableList<Parameter> importedParameterList) {

	    List<ParameterUploadChange> changes = new ArrayList<>();

	    if (importedParameterList == null || importedParameterList.isEmpty()) {
	        return changes;
	    }

	    for (Parameter importedParam : importedParameterList) {
	        if (importedParam == null) {
	            continue;
	        }

	        // Skip monitor-only parameters.
	        if (importedParam.getAccessLevel().equalsIgnoreCase("Monitor Only")) {
	            continue;
	        }

	        // Rows whose location starts with an uppercase H are never proposed, and neither are
	        // rows whose type is "1". The H test is case-sensitive.
	        if (importedParam.getParameterLocation().startsWith("H")) {
	            continue;
	        }

	        if (importedParam.getType().equalsIgnoreCase("1")) {
	            continue;
	        }

	        // Only the first master-list row that passes parameterIdentityMatches is used. The
	        // break stops the search whether or not the values differed, so a later duplicate
	        // never yields a second change. Imported rows with no identity match produce no change
	        // at all.
	        for (Parameter originalParam : masterFilteredParameterList) {
	            if (!parameterIdentityMatches(originalParam, importedParam)) {
	                continue;
	            }

	            // Normalization uses the drive-side parameter's type, not the imported row's, and
	            // the normalized text is what the change carries.
	            String normalizedImportedValue =
	                    normalizeImportedParameterValueForWrite(originalParam,
	                            importedParam.getCurrentValue());

	            if (!parameterValuesMatch(originalParam.getCurrentValue(),
	                    normalizedImportedValue)) {

	                changes.add(new ParameterUploadChange(originalParam,
	                        importedParam,
	                        normalizedImportedValue));
	            }

	            break;
	        }
	    }

	    return changes;
	}

	/**
	 * Shows the proposed changes in a modal review window and blocks until it closes, returning
	 * only the rows left checked. A null or empty input returns an empty list without opening a
	 * window. Because showAndWait is used, this must run on the JavaFX application thread.
	 */
	private List<ParameterUploadChange> showParameterUploadReviewWindow(
	        List<ParameterUploadChange> changes,
	        String previewWarningMessage) {

	    if (changes == null || changes.isEmpty()) {
	        return Collections.emptyList();
	    }

	    ObservableList<ParameterUploadChange> changeList =
	            FXCollections.observableArrayList(changes);

	    TableView<ParameterUploadChange> reviewTableView = new TableView<>(changeList);
	    reviewTableView.setEditable(true);
	    reviewTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	    reviewTableView.setMinWidth(700);
	    // Height grows by 38 per row plus 45, clamped to 220..500. For example, 3 rows give 159
	    // and are raised to 220, 10 rows give 425, and 20 rows give 805 and are capped at 500.
	    reviewTableView.setPrefHeight(Math.min(500, Math.max(220, changes.size() * 38 + 45)));
	    reviewTableView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

	    TableColumn<ParameterUploadChange, Boolean> applyCol = new TableColumn<>("Apply");
	    // Binding each cell to selectedProperty lets the checkbox write straight into its
	    // change; the table and column are both made editable so clicks are accepted.
	    applyCol.setCellValueFactory(cellData -> reviewSelectedValue(cellData));
	    applyCol.setCellFactory(CheckBoxTableCell.forTableColumn(applyCol));
	    applyCol.setEditable(true);
	    applyCol.setMinWidth(70);
	    applyCol.setPrefWidth(70);

	    TableColumn<ParameterUploadChange, String> driveNameCol =
	            new TableColumn<>("Drive Name");
	    // Name, location, description and current value come from the drive-side parameter, while
	    // the imported column shows the imported parameter; both value columns are formatted by
	    // formatParameterDisplayValue.
	    driveNameCol.setCellValueFactory(cellData -> reviewDriveNameValue(cellData));
	    driveNameCol.setMinWidth(120);
	    driveNameCol.setPrefWidth(130);

	    TableColumn<ParameterUploadChange, String> locationCol =
	            new TableColumn<>("Location");
	    locationCol.setCellValueFactory(cellData -> reviewLocationValue(cellData));
	    locationCol.setMinWidth(80);
	    locationCol.setPrefWidth(90);

	    TableColumn<ParameterUploadChange, String> descCol =
	            new TableColumn<>("Description");
	    descCol.setCellValueFactory(cellData -> reviewDescriptionValue(cellData));
	    descCol.setMinWidth(180);
	    descCol.setPrefWidth(220);

	    TableColumn<ParameterUploadChange, String> currentValueCol =
	            new TableColumn<>("Current Value");
	    currentValueCol.setCellValueFactory(cellData -> reviewCurrentValue(cellData));
	    currentValueCol.setMinWidth(120);
	    currentValueCol.setPrefWidth(140);

	    TableColumn<ParameterUploadChange, String> importedValueCol =
	            new TableColumn<>("Imported Value");
	    importedValueCol.setCellValueFactory(cellData -> reviewImportedValue(cellData));
	    importedValueCol.setMinWidth(120);
	    importedValueCol.setPrefWidth(140);

	    reviewTableView.getColumns().setAll(
	            applyCol,
	            driveNameCol,
	            locationCol,
	            descCol,
	            currentValueCol,
	            importedValueCol
	    );
	    
	    Label messageLabel = new Label(previewWarningMessage);
	    messageLabel.getStyleClass().add("dialog-message-label");
	    messageLabel.setWrapText(true);
	    messageLabel.setMinHeight(Region.USE_PREF_SIZE);
	    
	    Label warningMessageLabel = new Label("WARNING: It is recommended that 'Offset/Gain' and 'Time/Day/Month' parameters remain unchecked\n"
	    		+ "unless you understand the consequences associated with changing them.");
	    warningMessageLabel.getStyleClass().add("parameter-upload-warning-label");
	    warningMessageLabel.setWrapText(true);
	    warningMessageLabel.setMinHeight(Region.USE_PREF_SIZE);
	    warningMessageLabel.setPadding(new Insets(0, 0, 8, 0));

	    Button btnSelectAll = new Button("Select All");
	    Button btnDeselectAll = new Button("Deselect All");
	    Button btnReviewOk = new Button("OK");
	    Button btnReviewCancel = new Button("Cancel");
	    btnReviewOk.setDefaultButton(true);
	    btnReviewCancel.setCancelButton(true);

	    // Select All and Deselect All set every row's flag, then refresh so the checkboxes redraw
	    // at once.
	    btnSelectAll.setOnAction(ev -> onReviewSelectAllClicked(changeList, reviewTableView, ev));

	    btnDeselectAll.setOnAction(ev -> onReviewDeselectAllClicked(changeList, reviewTableView, ev));

	    HBox selectButtonBox = new HBox(8, btnSelectAll, btnDeselectAll);
	    selectButtonBox.setAlignment(Pos.CENTER_LEFT);

	    HBox okCancelBox = new HBox(8, btnReviewOk, btnReviewCancel);
	    okCancelBox.setAlignment(Pos.CENTER_RIGHT);

	    Region buttonSpacer = new Region();
	    HBox.setHgrow(buttonSpacer, Priority.ALWAYS);

	    HBox reviewButtonBox = new HBox(8, selectButtonBox, buttonSpacer, okCancelBox);
	    reviewButtonBox.setAlignment(Pos.CENTER);
	    
	    VBox reviewContentBox = new VBox(10,
	            messageLabel,
	            warningMessageLabel,
	            reviewTableView,
	            reviewButtonBox
	    );
	    reviewContentBox.setPadding(new Insets(15));
	    VBox.setVgrow(reviewTableView, Priority.ALWAYS);

	    Stage reviewStage = new Stage();
	    // The icon is looked up relative to SamCan2GraphController's package; when it is missing
	    // the window simply has no icon.
	    URL iconURL = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
	    if (iconURL != null) {
	        reviewStage.getIcons().add(new Image(iconURL.toString()));
	    }
	    
	    centerStageOnNode(reviewStage, tableViewStackPane);

	    // initModality is only allowed before a stage is first shown, which is why it precedes
	    // showAndWait.
	    reviewStage.initModality(Modality.WINDOW_MODAL);
	    reviewStage.setTitle("Review Parameter Upload");

	    // Scene height follows the same scheme: 38 per row plus 170, clamped to 360..600, so 5
	    // rows give 360 and 10 rows give 550.
	    Scene reviewScene = new Scene(
	            reviewContentBox,
	            780,
	            Math.min(600, Math.max(360, changes.size() * 38 + 170))
	    );
	    // Copies the main window's stylesheets so the dialog matches it. tableViewStackPane must
	    // already be in a scene, or getScene() is null here.
	    reviewScene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());
	    
        URL cssResource = ParameterController.class.getResource(APPLICATION_CSS);
	    if (cssResource != null) {
      		String cssUrl = cssResource.toExternalForm();
      		// The contains check keeps the stylesheet from being listed twice when the main scene
      		// already loaded it.
      		if (!reviewScene.getStylesheets().contains(cssUrl)) {
      			reviewScene.getStylesheets().add(cssUrl);
      		}
      	}
	    
	    reviewStage.setScene(reviewScene);
	    reviewStage.setMinWidth(760);
	    reviewStage.setMinHeight(360);

	    // A one-element array is used because the button lambdas cannot assign a captured local.
	    // Closing the window any other way leaves it false, which counts as a cancel.
	    final boolean[] reviewConfirmed = {false};

	    btnReviewOk.setOnAction(ev -> onReviewOkClicked(reviewConfirmed, reviewStage, ev));

	    btnReviewCancel.setOnAction(ev -> onReviewCancelClicked(reviewConfirmed, reviewStage, ev));

	    reviewStage.showAndWait();

	    if (!reviewConfirmed[0]) {
	        return Collections.emptyList();
	    }

	    List<ParameterUploadChange> selectedChanges = new ArrayList<>();

	    // Selection is read after the window closes, from the same change objects the checkboxes
	    // edited, via isSelected().
	    for (ParameterUploadChange change : changeList) {
	        if (change.isSelected()) {
	            selectedChanges.add(change);
	        }
	    }

	    return selectedChanges;
	}
	
	/**
	 * Compares the imported menu map with masterFilteredParameterList and returns each mismatch as
	 * a row for the conflict window. An empty or null import returns one explanatory row rather
	 * than an empty list, so callers that test for emptiness still see a conflict.
	 */
	private List<MenuMapConflict> getParameterUploadMenuMapConflicts(
	        ObservableList<Parameter> importedParameterList) {

	    List<MenuMapConflict> conflictList = new ArrayList<>();
	    Set<String> matchedCurrentParameterKeys = new HashSet<>();

	    if (importedParameterList == null || importedParameterList.isEmpty()) {
	        conflictList.add(new MenuMapConflict(
	                "No imported parameters.",
	                "Current parameters loaded.",
	                "CSV file is empty."
	        ));

	        return conflictList;
	    }

	    for (Parameter importedParam : importedParameterList) {
	        if (importedParam == null) {
	            conflictList.add(new MenuMapConflict(
	                    "Imported parameter is null.",
	                    "Unable to compare.",
	                    "Imported parameter is null."
	            ));

	            continue;
	        }

	        // A null result means no drive row shares even the location, so the imported row is
	        // reported as missing from the drive.
	        Parameter closestCurrentParam = findClosestCurrentMenuMapParameter(importedParam);

	        if (closestCurrentParam == null) {
	            conflictList.add(new MenuMapConflict(
	                    "No matching drive parameter.",
	                    formatMenuMapParameter(importedParam),
	                    "Missing from drive."
	            ));

	            continue;
	        }

	        List<String> differenceList = getMenuMapDifferences(closestCurrentParam, importedParam);

	        if (!differenceList.isEmpty()) {
	            conflictList.add(new MenuMapConflict(
	                    formatMenuMapParameter(closestCurrentParam),
	                    formatMenuMapParameter(importedParam),
	                    String.join(", ", differenceList)
	            ));

	            // Only drive rows matched with differences are recorded, so the second pass does
	            // not also report them as missing from the CSV. Exact matches are caught there by
	            // importedMenuMapContainsCurrentParameter instead.
	            matchedCurrentParameterKeys.add(menuMapKey(closestCurrentParam));
	        }
	    }

	    // Second pass: any drive row that no imported row matches on index, name, location and
	    // description is reported as missing from the CSV. Each drive row rescans the whole
	    // import, so the cost grows with the product of both list sizes.
	    for (Parameter currentParam : masterFilteredParameterList) {
	        if (currentParam == null) {
	            continue;
	        }

	        String currentKey = menuMapKey(currentParam);

	        if (matchedCurrentParameterKeys.contains(currentKey)) {
	            continue;
	        }

	        if (importedMenuMapContainsCurrentParameter(importedParameterList, currentParam)) {
	            continue;
	        }

	        conflictList.add(new MenuMapConflict(
	                formatMenuMapParameter(currentParam),
	                "No matching imported parameter.",
	                "Missing from CSV"
	        ));
	    }

	    return conflictList;
	}
	
	/**
	 * Returns true when some non-null imported row agrees with currentParam on drive index,
	 * trimmed case-insensitive drive name and location, and descriptionsMatch.
	 */
	private boolean importedMenuMapContainsCurrentParameter(
	        ObservableList<Parameter> importedParameterList,
	        Parameter currentParam) {

	    for (Parameter importedParam : importedParameterList) {
	        if (importedParam == null) {
	            continue;
	        }

	        boolean sameDriveIndex = currentParam.getDriveIndex()
	                == importedParam.getDriveIndex();

	        boolean sameDriveName = safeString(currentParam.getDriveName()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getDriveName()).trim());

	        boolean sameLocation = safeString(currentParam.getParameterLocation()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getParameterLocation()).trim());

	        boolean sameDescription = descriptionsMatch(
	                currentParam.getDescription(),
	                importedParam.getDescription()
	        );

	        if (sameDriveIndex && sameDriveName && sameLocation && sameDescription) {
	            return true;
	        }
	    }

	    return false;
	}
	
	/**
	 * Picks the drive row to compare against, in priority order. The first row matching on index,
	 * name, location and description is returned at once. Otherwise it takes the first with the
	 * same index and id number, then the first with the same index and location, then the first
	 * with the same location on any drive, else null. For example, an imported row whose
	 * description changed but whose index and id did not pairs with its old row and is reported
	 * with a Description difference.
	 */
	private Parameter findClosestCurrentMenuMapParameter(Parameter importedParam) {
	    Parameter sameDriveIndexAndId = null;
	    Parameter sameDriveIndexAndLocation = null;
	    Parameter sameLocation = null;

	    for (Parameter currentParam : masterFilteredParameterList) {
	        if (currentParam == null) {
	            continue;
	        }

	        boolean sameDriveIndex = currentParam.getDriveIndex()
	                == importedParam.getDriveIndex();

	        boolean sameIdNumber = currentParam.getIdNumber()
	                .equals(importedParam.getIdNumber());

	        boolean sameDriveName = safeString(currentParam.getDriveName()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getDriveName()).trim());

	        boolean sameLocationValue = safeString(currentParam.getParameterLocation()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getParameterLocation()).trim());

	        boolean sameDescription = descriptionsMatch(
	                currentParam.getDescription(),
	                importedParam.getDescription()
	        );

	        if (sameDriveIndex && sameDriveName && sameLocationValue && sameDescription) {
	            return currentParam;
	        }

	        // The == null checks keep the first candidate of each kind, so later rows never
	        // replace an earlier fallback.
	        if (sameDriveIndex && sameIdNumber && sameDriveIndexAndId == null) {
	            sameDriveIndexAndId = currentParam;
	        }

	        if (sameDriveIndex && sameLocationValue && sameDriveIndexAndLocation == null) {
	            sameDriveIndexAndLocation = currentParam;
	        }

	        if (sameLocationValue && sameLocation == null) {
	            sameLocation = currentParam;
	        }
	    }

	    if (sameDriveIndexAndId != null) {
	        return sameDriveIndexAndId;
	    }

	    if (sameDriveIndexAndLocation != null) {
	        return sameDriveIndexAndLocation;
	    }

	    return sameLocation;
	}
	
	/**
	 * Names each differing field, which the caller joins with commas, for example "Drive Name,
	 * Description". An empty list means the pair is not reported.
	 */
	private List<String> getMenuMapDifferences(Parameter currentParam, Parameter importedParam) {
	    List<String> differenceList = new ArrayList<>();

	    if (currentParam.getDriveIndex() != importedParam.getDriveIndex()) {
	        differenceList.add("Drive Index");
	    }

	    if (!safeString(currentParam.getDriveName()).trim()
	            .equalsIgnoreCase(safeString(importedParam.getDriveName()).trim())) {
	        differenceList.add("Drive Name");
	    }

	    if (!safeString(currentParam.getParameterLocation()).trim()
	            .equalsIgnoreCase(safeString(importedParam.getParameterLocation()).trim())) {
	        differenceList.add("Parameter Location");
	    }

	    if (!descriptionsMatch(currentParam.getDescription(), importedParam.getDescription())) {
	        differenceList.add("Description");
	    }

	    return differenceList;
	}
	
	/**
	 * Builds the key used to recognise drive rows already reported: index, upper-cased trimmed
	 * name, upper-cased trimmed location and comparableDescription, joined by "|". For example,
	 * index 1, name " left " and location "p2" give a key starting "1|LEFT|P2|". A null parameter
	 * gives an empty string.
	 */
	private String menuMapKey(Parameter param) {
	    if (param == null) {
	        return "";
	    }

	    return param.getDriveIndex()
	            + "|"
	            + safeString(param.getDriveName()).trim().toUpperCase()
	            + "|"
	            + safeString(param.getParameterLocation()).trim().toUpperCase()
	            + "|"
	            + comparableDescription(param.getDescription());
	}
	
	/**
	 * Builds the multi-line text for one conflict cell: name, "Index n", location and normalized
	 * description, one per line. The wrapping columns let all four lines show.
	 */
	private String formatMenuMapParameter(Parameter param) {
	    if (param == null) {
	        return "";
	    }

	    return safeString(param.getDriveName())
	            + "\nIndex "
	            + param.getDriveIndex()
	            + "\n"
	            + safeString(param.getParameterLocation())
	            + "\n"
	            + normalizedDescription(param.getDescription());
	}

	/**
	 * Shows conflicts in a window that does not block: show() returns at once, so the caller
	 * carries on while the user reads. Nothing is opened for a null or empty list.
	 */
	private void showMenuMapConflictWindow(List<MenuMapConflict> conflictList) {
	    if (conflictList == null || conflictList.isEmpty()) {
	        return;
	    }

	    TableView<MenuMapConflict> conflictTableView = new TableView<>();
	    conflictTableView.getStyleClass().add("menu-map-conflict-table");
	    conflictTableView.setItems(FXCollections.observableArrayList(conflictList));
	    conflictTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	    conflictTableView.setPlaceholder(new Label("No menu map conflicts found."));
	    // A negative fixed cell size turns fixed sizing off, letting each row grow to fit its
	    // wrapped multi-line text.
	    conflictTableView.setFixedCellSize(-1);
	    conflictTableView.setMinWidth(560);
	    // Height is 70 per row plus 35, clamped to 160..420, so 2 rows give 175 and 6 rows give
	    // 455, capped at 420. The scene below uses 70 per row plus 150, within 350..520.
	    conflictTableView.setPrefHeight(Math.min(420, Math.max(160, conflictList.size() * 70 + 35)));
	    conflictTableView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

	    TableColumn<MenuMapConflict, String> currentParamCol = new TableColumn<>("Current Parameter");
	    currentParamCol.setCellValueFactory(cellData -> conflictCurrentParameterValue(cellData));
	    currentParamCol.setMinWidth(180);
	    currentParamCol.setPrefWidth(260);

	    TableColumn<MenuMapConflict, String> importedParamCol = new TableColumn<>("Imported Parameter");
	    importedParamCol.setCellValueFactory(cellData -> conflictImportedParameterValue(cellData));
	    importedParamCol.setMinWidth(180);
	    importedParamCol.setPrefWidth(260);

	    TableColumn<MenuMapConflict, String> differenceCol = new TableColumn<>("Differences Observed");
	    differenceCol.setCellValueFactory(cellData -> conflictDifferencesValue(cellData));
	    differenceCol.setMinWidth(120);
	    differenceCol.setPrefWidth(120);

	    makeWrappingTextColumn(currentParamCol);
	    makeWrappingTextColumn(importedParamCol);
	    makeWrappingTextColumn(differenceCol);

	    conflictTableView.getColumns().setAll(
	            currentParamCol,
	            importedParamCol,
	            differenceCol
	    );

	    Label messageLabel = new Label(
	            "Parameter upload aborted because the drive menu map does not match the CSV."
	    );
	    messageLabel.getStyleClass().add("dialog-message-label");
	    messageLabel.setWrapText(true);
	    
	    Button btnMenuMapPrint = new Button("Print");
	    Button btnMenuMapClose = new Button("Close");
	    btnMenuMapClose.setDefaultButton(true);

	    // Print hands the live table node to printMenuMapConflicts rather than the conflict
	    // list.
	    btnMenuMapPrint.setOnAction(ev -> onPrintMenuMapConflictsClicked(conflictTableView, ev));

	    HBox buttonBox = new HBox(8, btnMenuMapPrint, btnMenuMapClose);
	    buttonBox.setAlignment(Pos.CENTER_RIGHT);

	    VBox contentBox = new VBox(10, messageLabel, conflictTableView, buttonBox);
	    contentBox.setPadding(new Insets(15));
	    VBox.setVgrow(conflictTableView, Priority.ALWAYS);

	    Stage conflictStage = new Stage();
	    URL iconURL = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
	    if (iconURL != null) {
	        conflictStage.getIcons().add(new Image(iconURL.toString()));
	    }

	    centerStageOnNode(conflictStage, tableViewStackPane);
	    conflictStage.initModality(Modality.WINDOW_MODAL);
	    conflictStage.setTitle("Menu Map Conflict");

	    Scene conflictScene = new Scene(
	            contentBox,
	            650,
	            Math.min(520, Math.max(350, conflictList.size() * 70 + 150))
	    );
	    // Copies the main window's stylesheets, which again requires tableViewStackPane to be
	    // attached to a scene.
	    conflictScene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());

	    URL cssResource = ParameterController.class.getResource(APPLICATION_CSS);
	    if (cssResource != null) {
	        String cssUrl = cssResource.toExternalForm();
	        if (!conflictScene.getStylesheets().contains(cssUrl)) {
	            conflictScene.getStylesheets().add(cssUrl);
	        }
	    }

	    conflictStage.setScene(conflictScene);
	    conflictStage.setMinWidth(650);
	    conflictStage.setMinHeight(350);
	    
	    // Close only hides this stage. Nothing is reported back to the caller, which has already
	    // moved on because show() does not wait.
	    btnMenuMapClose.setOnAction(ev -> onMenuMapConflictCloseClicked(conflictStage, ev));
	    conflictStage.show();
	}

/*
 * Filters parameters through five search fields and opens two comparison windows. When a search
 * term is removed, the remaining terms are reapplied in order, and each term stores the results it
 * produced. One window places every drive side by side, with one row per parameter location. The
 * other reads a CSV file on a background thread and merges its rows with the live drives'
 * parameters, matched on canonical drive name plus normalized location. The static driveBus feeds
 * the CSV comparison, and masterFilteredParameterList is the result whenever no search term is
 * left.
 */

	/**
	 * Installs a cell factory on the conflict column, so every cell it creates comes from
	 * createWrappingConflictCell.
	 */
	private void makeWrappingTextColumn(TableColumn<MenuMapConflict, String> col) {
		col.setCellFactory(tc -> createWrappingConflictCell(tc));
	}

	/**
	 * Same as the conflict-column helper, but for upload summary columns, with cells from
	 * createWrappingSummaryCell.
	 */
	private void makeWrappingSummaryColumn(TableColumn<ParameterUploadSummaryItem, String> col) {
		col.setCellFactory(tc -> createWrappingSummaryCell(tc));
	}


	/**
	 * Each call adds one listener to each of the five fields. JavaFX keeps every listener it is
	 * given, so calling this twice makes each text change reach its handler twice.
	 */
	private void setSearchFieldListeners () {
		searchDriveNameTextField.textProperty().addListener((o, oldVal, newVal) -> {
			onDriveNameSearchChanged(o, oldVal, newVal);
		});

		searchLocationTextField.textProperty().addListener((o, oldVal, newVal) -> {
			onLocationSearchChanged(o, oldVal, newVal);
		});

		searchDescriptionTextField.textProperty().addListener((o, oldVal, newVal) -> {
			onDescriptionSearchChanged(o, oldVal, newVal);
		});
		
 		searchValueTextField.textProperty().addListener((o, oldVal, newVal) -> {
 			onValueSearchChanged(o, oldVal, newVal);
 		});

 		searchUnitTextField.textProperty().addListener((o, oldVal, newVal) -> {
 			onUnitSearchChanged(o, oldVal, newVal);
 		});
	}


	/**
	 * Rebuilds resultList after a search term is removed. childSearchTerms is an ordered chain in
	 * which each term holds the parameters left after it and every earlier term was applied. The
	 * matched term is kept, every term after it is dropped, and the chain is refiltered from
	 * there. If the terms are [driveName "A" (1), location "3" (2), unit "V" (5)] and the call
	 * passes "3" with bar 2, the match is index 1. The unit term is removed, index 1 is refiltered
	 * from its own list, and resultList ends as that list.
	 */
	private void removeSearchTerm(ObservableList<Parameter> resultList, List<SearchObject> childSearchTerms, int whichSearchBar, String text) {
		/**
		 * 
		 * The whichSearchBar values are:
		 * 
		 * searchDriveName = 1
		 * searchLocation = 2
		 * searchDescription = 3
		 * searchValue = 4
		 * searchUnit = 5
		 * 
		 */
		int i = 0;
		// Fixed before the loop and lowered as entries are removed from the end, so it always
		// points at the current last entry.
		int lastListIndex = childSearchTerms.size() - 1;

		// Drop every search term after the one being removed; an empty text clears them all
		if (!text.trim().equalsIgnoreCase("")) {
			// A term matches only when both its text (ignoring case) and its search bar agree.
			// After the loop, i holds the position of the last term visited, and refiltering
			// starts there.
			for (SearchObject searchTerm : childSearchTerms) {
		 		i = childSearchTerms.indexOf(searchTerm);
				if (searchTerm.getValue().equalsIgnoreCase(text)) {
		 			if (searchTerm.getSearchBarIndex() == whichSearchBar) {
		 				// When the matched term is already last, nothing is removed and only that
		 				// term is refiltered.
		 				if (i != lastListIndex) {
		 					while (lastListIndex != i) {
				 				childSearchTerms.remove(lastListIndex);
		 						--lastListIndex;
		 					}
		 				}
		 			}
				}
			}
		} else {
			// Blank text clears the whole chain, so the loop below breaks at once and resultList
			// ends as the master list.
			childSearchTerms.clear();
		}

		/**
		 * refilter the search list in the same order
		 */

		for (int j = i; j < childSearchTerms.size(); j++) {
			ObservableList<Parameter> auxParameterList = null;

			// indexOf yields -1 only for an element it cannot find. In that case filtering starts
			// again from the master list.
			if (i < 0 && !childSearchTerms.isEmpty()) {
				auxParameterList = masterFilteredParameterList;
			} else if (childSearchTerms.isEmpty()) {
				break;
			} else {
				// Term i's stored results are the input, so terms before i are not filtered again.
				auxParameterList = childSearchTerms.get(i).getParameterList();
			}
			
			resultList.clear();

			for (Parameter parameter : auxParameterList) {
				// The bar index picks the parameter field compared with containsIgnoreCase. A term
				// whose bar index is outside 1 to 5 matches nothing, which leaves resultList
				// empty.
				if (childSearchTerms.get(j).getSearchBarIndex() == 1) {
					if (StringUtils.containsIgnoreCase(parameter.getDriveName(), childSearchTerms.get(j).getValue())) {
						resultList.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 2) {
					if (StringUtils.containsIgnoreCase(parameter.getParameterLocation(), childSearchTerms.get(j).getValue())) {
						resultList.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 3) {
					if (StringUtils.containsIgnoreCase(parameter.getDescription(), childSearchTerms.get(j).getValue())) {
						resultList.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 4) {
					if (StringUtils.containsIgnoreCase(parameter.getCurrentValue(), childSearchTerms.get(j).getValue())) {
						resultList.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 5) { 
					if (StringUtils.containsIgnoreCase(parameter.getUnit(), childSearchTerms.get(j).getValue())) {
						resultList.add(parameter);
					}
				} 
	 		}
			// clear the old lists values
			childSearchTerms.get(j).getParameterList().clear();
			// Overwrite the list with the update from the removed search term
	 		childSearchTerms.get(j).addParameters(resultList);
		}

		/**
		 * Get the last searchterm and if there are none use the master list
		 */
		resultList.clear();
		// The visible result is always the last surviving term's list, or the master list when no
		// term is left.
		if (!childSearchTerms.isEmpty()) {
			resultList.addAll(childSearchTerms.get(childSearchTerms.size() - 1).getParameterList());
		} else {
			resultList.addAll(masterFilteredParameterList);
		}
	}

	/* ----------------------------- Comparison Review Box Processing ----------------------------- */

	/** Compare rows keyed by parameter location, with one Description/Value column group per drive.
	*/
	private void showParameterComparisonByDriveWindow(List<Drive> selectedDrives) {
 		// A null or empty list opens no window.
 		if (selectedDrives == null || selectedDrives.isEmpty()) return;

		// --- make a unique-by-index view of the drives, preserving order ---
	    LinkedHashMap<Integer, Drive> uniqueByIdx = new LinkedHashMap<>();
	    // Drives are deduplicated by safeIndex. A LinkedHashMap keeps the position of a key's
	    // first insertion but the value of its last put. Indexes [2, 5, 2] give two drives in the
	    // order 2 then 5, and the entry for 2 holds the third drive object.
	    for (Drive d : selectedDrives) uniqueByIdx.put(safeIndex(d), d);
	    List<Drive> uniqueDrives = new ArrayList<>(uniqueByIdx.values());

	    // If dedupe made the list empty, bail.
	    if (uniqueDrives.isEmpty()) return;

	    // ---- Build per-drive maps using ONLY the deduped drives ----
	    Map<Integer, Map<String, Parameter>> byIdxLocToParam = new LinkedHashMap<>();
	    // The TreeSet orders locations by locationComparator. It also merges any two locations
	    // that comparator ranks as equal into a single row.
	    Set<String> allLocations = new TreeSet<>(locationComparator());

	    for (Drive d : uniqueDrives) {
	        int idx = safeIndex(d);
	        Map<String, Parameter> map = new HashMap<>();
	        for (Parameter p : getCurrentParametersForDrive(d)) {
	            String loc = safeLocationKey(p);
	            // If a drive has two parameters with the same location key, the later one replaces
	            // the earlier.
	            map.put(loc, p);
	            allLocations.add(loc);
	        }
	        byIdxLocToParam.put(idx, map);
	    }

	    // ---- Build rows ----
	    ObservableList<ParamCompareRow> rows = FXCollections.observableArrayList();
	    for (String loc : allLocations) {
	        ParamCompareRow row = new ParamCompareRow(loc);
	        for (Drive d : uniqueDrives) {
	            int idx = safeIndex(d);
	            // A drive that lacks a location gets blank description and value cells, so every
	            // row fills a column pair for every drive.
	            Parameter p = byIdxLocToParam.getOrDefault(idx, Collections.emptyMap()).get(loc);
	            String desc = (p != null) ? safeString(p.getDescription()) : "";
	            String val  = (p != null) ? formatValueWithUnit(p) : "";
	            row.setForDrive(idx, desc, val);
	        }
	        rows.add(row);
	    }

		TableView<ParamCompareRow> tv = new TableView<>(rows);
 		// Unconstrained resizing keeps each column at its preferred width. With many drives the
 		// table scrolls sideways instead of squeezing columns.
 		tv.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		List<TableColumn<ParamCompareRow, ?>> cols = new ArrayList<>();

		// First column
		TableColumn<ParamCompareRow, String> locCol = new TableColumn<>("Location");
		locCol.setPrefWidth(60);
		locCol.setCellValueFactory(cd -> compareLocationValue(cd));
		// mark the column
		locCol.setUserData("LOCATION");
		cols.add(locCol);

		cols.add(makeDividerColumnGeneric());

		// Per-drive columns (Description + Value only)
	    for (int i = 0; i < uniqueDrives.size(); i++) {
        	Drive d = uniqueDrives.get(i);
        	int idx = safeIndex(d);
        	String baseName = safeString(d.getDriveName());

			TableColumn<ParamCompareRow, String> descCol = new TableColumn<>("Description");
			descCol.setPrefWidth(130);
			// idx is a fresh local on each pass, so each value factory reads its own drive's entry
			// in the row.
			descCol.setCellValueFactory(cd -> compareDescriptionValue(idx, cd));

			TableColumn<ParamCompareRow, String> valCol = new TableColumn<>("Value");
			valCol.setPrefWidth(130);
			valCol.setCellValueFactory(cd -> compareDriveValue(idx, cd));

			String canon = canonicalDriveName(baseName);
			descCol.setUserData("DESC::" + canon);
			valCol.setUserData("VAL::"  + canon);

			// The drive's display name heads a group column that nests its Description and Value
			// columns.
			TableColumn<ParamCompareRow, String> groupCol = new TableColumn<>(baseName);
			groupCol.getColumns().addAll(descCol, valCol);
			cols.add(groupCol);

			cols.add(makeDividerColumnGeneric());
	    }

		// Columns are set before the highlight helpers run, so those helpers can see the final
		// column layout.
		tv.getColumns().setAll(cols);

	  	// Row-level changes decide if a row is "different"
 		applyByDriveDiffRowHighlight(tv);

 		// Cell-level fallback highlight
 		applyByDriveDiffCellFallbackHighlight(tv);

		// Window icon
		URL url = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
		// The icon stays null when the resource cannot be found.
		Image icon = (url != null) ? new Image(url.toString()) : null;

		// Action bar
		HBox actionBar = new HBox(10);
		Label title = new Label("Current by Drive Parameter Comparison");
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Button btnPrint = new Button("Print");
	 	btnPrint.setMinHeight(26);
		// The print handler gets the deduplicated drives together with the table.
		btnPrint.setOnAction(ae -> { onPrintByDriveComparisonClicked(uniqueDrives, tv, ae); });
		actionBar.getChildren().addAll(title, spacer, btnPrint);
		actionBar.setAlignment(Pos.CENTER_LEFT);
		actionBar.setPadding(new Insets(6,6,6,6));

		BorderPane root = new BorderPane(tv);
		root.setPadding(new Insets(10));
		root.setTop(actionBar);
		// The :diff highlight comes from application.css, which the main scene itself does not hold.
		root.getStylesheets().add(String.valueOf(ParameterController.class.getResource(APPLICATION_CSS)));

		Stage stage = new Stage();
		// Using the main view's window as owner assumes that view is showing, because getScene()
		// must not be null. With Modality.NONE the main window stays usable while this one is
		// open.
		stage.initOwner(tableViewStackPane.getScene().getWindow());
		stage.initModality(Modality.NONE);
		stage.setTitle("Parameter Comparison");
		stage.getIcons().add(icon);
		Scene scene = new Scene(root, 1000, 640);
		// Copying the main scene's stylesheets lets the popup use the same styles, including any
		// highlight classes.
		scene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());
		stage.setScene(scene);
		stage.show();
	}
	
	/* ----------------------------- Current ↔ CSV Window ----------------------------- */

	private void showCurrentToCsvParametersWindowTask(File selectedFile) {

		// With no file, neither a waiting dialog nor a parsing thread is created.
		if (selectedFile == null) return;

		// Spinner stage
		ProgressIndicator spinner = new ProgressIndicator();
		Label label = new Label("Reading " + selectedFile.getName() + "…");
		VBox box = new VBox(12, spinner, label);
		box.setPadding(new Insets(20));
		box.setAlignment(Pos.CENTER);

		Stage waiting = new Stage();
		waiting.initOwner(tableViewStackPane.getScene().getWindow());
		// APPLICATION_MODAL blocks input to the application's other windows while the CSV is
		// parsed.
		waiting.initModality(Modality.APPLICATION_MODAL);
		waiting.setResizable(false);
		waiting.setTitle("Please wait");
		waiting.setScene(new Scene(box, 320, 160));

		// Background task to parse CSV
		Task<List<Parameter>> task = new Task<List<Parameter>>() {
			// Runs on the csv-loader thread. A null result from the reader becomes an empty list,
			// and any other result is copied into a new list.
			@Override protected List<Parameter> call() throws Exception {
				// Do NOT touch UI here; only parse data
				CsvHandling csv = new CsvHandling();
				ObservableList<Parameter> read = csv.readCSVFile(selectedFile);
				return (read == null) ? Collections.emptyList() : new ArrayList<>(read);
			}
		};

		// JavaFX runs a Task's succeeded and failed handlers on the FX thread. Because this method
		// also runs there, neither handler can run before waiting.show() below has returned.
		task.setOnSucceeded(ev -> {
			onCurrentToCsvReadSucceeded(waiting, selectedFile, task, ev);
		});

		task.setOnFailed(ev -> {
			onCurrentToCsvReadFailed(waiting, task, ev);
		});

		// Starting the thread first is fine: the handlers are queued behind this method on the FX
		// thread.
		new Thread(task, "csv-loader").start();
		waiting.show();
	}

	private void buildCurrentToCsvParameterTable(File selectedFile, List<Parameter> paramCsv) {
		// A null CSV list is handled as an empty file, so the table still shows the current side.
		if (paramCsv == null) {
			paramCsv = Collections.emptyList();
		}

		// -------------------- Drives (order + names) --------------------
		List<Drive> driveList = (driveBus != null && driveBus.getDrives() != null)
			? new ArrayList<>(driveBus.getDrives()) : Collections.emptyList();
		// Drives are ordered by safeIndex. seq then records each canonical name's position in that
		// order, not the drive index itself. If a canonical name appears twice, the later position
		// wins.
		driveList.sort(Comparator.comparingInt(this::safeIndex));

		Map<String,Integer> currentIdxByCanonName = new HashMap<>();
		Set<String> currentCanonNames = new LinkedHashSet<>();
		int seq = 0;
		for (Drive d : driveList) {
			String canonName = canonicalDriveName(safeString(d.getDriveName()));
			currentIdxByCanonName.put(canonName, seq++);
			currentCanonNames.add(canonName);
		}

		// -------------------- CSV index -> name (seed + fallback scan) --------------------
		Map<Integer,String> idxToName = buildCsvIndexToNameMap(paramCsv);
		Map<Integer,String> scanned   = scanCsvDriveNames(selectedFile);
		for (Map.Entry<Integer,String> e : scanned.entrySet()) {
			idxToName.putIfAbsent(e.getKey(), e.getValue());
		}

		// -------------------- Build Current rows (order for reference only) --------------------
		Map<String, RowHalf> currentRows = new LinkedHashMap<>();
		for (Drive d : driveList) {
			String driveName = safeString(d.getDriveName());
			String canonDrive = canonicalDriveName(driveName);
			for (Parameter p : (d.getParameters() != null ? d.getParameters() : Collections.<Parameter>emptyList())) {
				// Both sides normalize locations the same way, so that matching entries produce
				// equal keys.
				String location = normalizeLocation(safeLocationKey(p));
				String valWithUnit = formatValueWithUnit(p);
				String desc     = safeString(p.getDescription());
				RowHalf half = new RowHalf(driveName, location, desc, valWithUnit);
				// Keys combine canonical drive name and normalized location. A repeated key keeps
				// the last parameter but the first insertion position.
				currentRows.put(RowHalf.keyOf(canonDrive, location), half);
			}
		}

		// -------------------- Build CSV rows (order for reference only) --------------------
		Map<String, RowHalf> csvRows = new LinkedHashMap<>();
		Set<String> csvCanonNames = new LinkedHashSet<>();
		for (Parameter p : paramCsv) {
			String driveName = safeString(tryGetDriveName(p));
			String loc       = safeString(safeLocationKey(p));
			
			// Rows that look like a header repeated inside the file are skipped before they can
			// become parameters.
			if (isHeaderLike(driveName, loc, safeString(p.getDescription()))) continue;

			String csvDrive = deriveCsvDisplayDriveName(p, idxToName);
			String canonCsv = canonicalDriveName(csvDrive);
			String location = normalizeLocation(loc);
			String valWithUnit = formatValueWithUnit(p);
			
			RowHalf half = new RowHalf(csvDrive, location, safeString(p.getDescription()), valWithUnit);
			csvRows.put(RowHalf.keyOf(canonCsv, location), half);

			// Blank canonical names are left out of the drive-set comparison.
			if (!canonCsv.isBlank()) csvCanonNames.add(canonCsv);

			// Gives a drive index learned from a row a name, but only when the index was not
			// already known.
			Integer di = tryGetDriveIndex(p);
			if (di != null && !idxToName.containsKey(di) && !csvDrive.isBlank()) {
				idxToName.put(di, csvDrive);
				csvCanonNames.add(canonicalDriveName(csvDrive));
			}
		}

		// -------------------- Alerts on set mismatch --------------------
		Set<String> onlyInCsv = new LinkedHashSet<>(csvCanonNames);
		onlyInCsv.removeAll(currentCanonNames);
		Set<String> onlyInCurrent = new LinkedHashSet<>(currentCanonNames);
		onlyInCurrent.removeAll(csvCanonNames);
		if (!onlyInCsv.isEmpty() || !onlyInCurrent.isEmpty()) {
			InputDialogs inputDialogs = new InputDialogs();
			inputDialogs.showCurrentToCSVMismatchAlert(tableViewStackPane, onlyInCsv, onlyInCurrent);
		}

		// -------------------- CSV drive order map (canonical -> original index) --------------------
		Map<String,Integer> csvOrderByCanon = new LinkedHashMap<>();
		List<Integer> seenIdx = new ArrayList<>(idxToName.keySet());
		Collections.sort(seenIdx);
		for (int si : seenIdx) {
			String nm = idxToName.get(si);
			if (nm != null) csvOrderByCanon.putIfAbsent(canonicalDriveName(nm), si);
		}
		int append = seenIdx.isEmpty() ? 0 : (seenIdx.get(seenIdx.size()-1) + 1);
		for (Parameter p : paramCsv) {
			String nm = deriveCsvDisplayDriveName(p, idxToName);
			if (nm != null && !nm.isBlank()) csvOrderByCanon.putIfAbsent(canonicalDriveName(nm), append++);
		}

		// -------------------- Merge rows by canonical drive + normalized location --------------------
		LinkedHashSet<String> orderedKeys = new LinkedHashSet<>();
		orderedKeys.addAll(currentRows.keySet());
		orderedKeys.addAll(csvRows.keySet());
		List<String> keys = new ArrayList<>(orderedKeys);

		final java.util.Comparator<String> locCmp = locationComparator();
		final int currCanonCount = currentIdxByCanonName.size();

		// Keys are parsed back into drive and location. They are ordered by the orderRank band,
		// then by locationComparator, then by canonical name ignoring case.
		keys.sort((a, b) -> {
			RowHalf aCur = RowHalf.fromKey(a);
			RowHalf bCur = RowHalf.fromKey(b);
			String aCanon = aCur.canonicalDriveName;
			String bCanon = bCur.canonicalDriveName;

			int aBand = orderRank(aCanon, currentIdxByCanonName, csvOrderByCanon, currCanonCount);
			int bBand = orderRank(bCanon, currentIdxByCanonName, csvOrderByCanon, currCanonCount);
			if (aBand != bBand) return Integer.compare(aBand, bBand);

			int byLoc = locCmp.compare(aCur.location, bCur.location);
			if (byLoc != 0) return byLoc;

			return aCanon.compareToIgnoreCase(bCanon);
		});

		ObservableList<CurCsvRow> rows = FXCollections.observableArrayList();
		for (String key : keys) {
			// A key found on only one side gives a null for the other half of its CurCsvRow.
			rows.add(new CurCsvRow(currentRows.get(key), csvRows.get(key)));
		}

		TableView<CurCsvRow> tv = new TableView<>(rows);
		tv.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		// Hides the menu button in the header, so users cannot hide columns from there.
		tv.setTableMenuButtonVisible(false);
		
		List<TableColumn<CurCsvRow, ?>> cols = new ArrayList<>();

		// LEFT divider
		cols.add(makeDividerColumnGeneric());

		// -------- Group 1: Current Parameters --------
		TableColumn<CurCsvRow, String> leftGroup = new TableColumn<>("Current Parameters");

		TableColumn<CurCsvRow, String> cNameCol = new TableColumn<>("Drive Name");
		cNameCol.setPrefWidth(80);
		cNameCol.setCellValueFactory(cd -> cd.getValue().curDriveProperty());

		TableColumn<CurCsvRow, String> cLocCol = new TableColumn<>("Location");
		cLocCol.setPrefWidth(60);
		cLocCol.setCellValueFactory(cd -> cd.getValue().curLocProperty());

		TableColumn<CurCsvRow, String> cDescCol = new TableColumn<>("Description");
		cDescCol.setPrefWidth(130);
		cDescCol.setCellValueFactory(cd -> cd.getValue().curDescProperty());

		TableColumn<CurCsvRow, String> cValCol  = new TableColumn<>("Value");
		cValCol.setPrefWidth(130);
		cValCol.setCellValueFactory(cd -> cd.getValue().curValProperty());

		leftGroup.getColumns().addAll(cNameCol, cLocCol, cDescCol, cValCol);
		cols.add(leftGroup);

		// MIDDLE divider
		cols.add(makeDividerColumnGeneric());

		// -------- Group 2: CSV Parameters --------
		String csvLabel = selectedFile.getName() + " Parameters";

		TableColumn<CurCsvRow, String> middleGroup = new TableColumn<>(csvLabel);

		TableColumn<CurCsvRow, String> csvNameCol = new TableColumn<>("Drive Name");
		csvNameCol.setPrefWidth(80);
		csvNameCol.setCellValueFactory(cd -> cd.getValue().csvDriveProperty());

		TableColumn<CurCsvRow, String> csvLocCol = new TableColumn<>("Location");
		csvLocCol.setPrefWidth(60);
		csvLocCol.setCellValueFactory(cd -> cd.getValue().csvLocProperty());

		TableColumn<CurCsvRow, String> csvDescCol = new TableColumn<>("Description");
		csvDescCol.setPrefWidth(130);
		csvDescCol.setCellValueFactory(cd -> cd.getValue().csvDescProperty());

		TableColumn<CurCsvRow, String> csvValCol  = new TableColumn<>("Value");
		csvValCol.setPrefWidth(130);
		csvValCol.setCellValueFactory(cd -> cd.getValue().csvValProperty());

		middleGroup.getColumns().addAll(csvNameCol, csvLocCol, csvDescCol, csvValCol);
		cols.add(middleGroup);

		// RIGHT divider
		cols.add(makeDividerColumnGeneric());

		tv.getColumns().setAll(cols);

		// Row- and cell-level diffing
		applyDiffRowHighlight(tv);
		// As in the by-drive window, row highlighting goes on first and cell-level highlighting
		// second, both after the columns are set.
		applyDiffCellFallbackHighlight(tv);


		// --- Action bar ---
		URL url = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
		Image icon = (url != null) ? new Image(url.toString()) : null;

		String title = "Current ↔ CSV Parameter Comparison";
		String csvFileName = selectedFile.getName();
		HBox actionBar = new HBox(10);
		Label lb = new Label(title);
		Region sp = new Region();
		HBox.setHgrow(sp, Priority.ALWAYS);
		Button btnPrint = new Button("Print");
		btnPrint.setMinHeight(26);
		// Printing receives the table and the CSV file name.
		btnPrint.setOnAction(ae -> { onPrintCurrentToCsvClicked(tv, csvFileName, ae); });
		actionBar.getChildren().addAll(lb, sp, btnPrint);
		actionBar.setAlignment(Pos.CENTER_LEFT);
		actionBar.setPadding(new Insets(6,6,6,6));

		BorderPane root = new BorderPane(tv);
		root.setPadding(new Insets(10));
		root.setTop(actionBar);
		root.getStylesheets().add(String.valueOf(ParameterController.class.getResource(APPLICATION_CSS)));

		Stage stage = new Stage();
		stage.initOwner(tableViewStackPane.getScene().getWindow());
		stage.initModality(Modality.NONE);
		stage.setTitle("Parameter Comparison");
		// The icon is added only when the resource was found.
		if (icon != null) stage.getIcons().add(icon);

		Scene scene = new Scene(root, 1000, 640);
		stage.setScene(scene);
		stage.show();
	}

/*
 * Reads parameter lists from two CSV files and shows them side by side in a JavaFX table, coloring
 * rows whose values disagree. showCsvToCsvParametersWindowTask loads both files on a worker thread
 * behind a modal wait dialog and attaches its completion handlers before the thread starts.
 * buildCsvToCsvParameterTable keys each side by canonical drive name plus normalized location,
 * merges and sorts the keys, and pairs the two halves into CurCsvRow rows framed by thin divider
 * columns. The highlight helpers install row and cell factories that ask a predicate per row, and
 * a second set does the same for ParamCompareRow tables whose per-drive description and value
 * columns are tagged through column user data.
 */

    // ======= CSV ↔ CSV parameter comparison (THREAD VERSION) =======
    /** Show a modal waiting dialog, load both CSVs on a background thread,
     *  then hand the loaded parameter lists on to the comparison window.
     */
    private void showCsvToCsvParametersWindowTask(File left, File right) {
        // Either file missing ends the call before any window or thread is created.
        if (left == null || right == null) return;

        // Simple waiting dialog
        ProgressIndicator spinner = new ProgressIndicator();
        Label msg = new Label("Reading " + left.getName() + " and " + right.getName() + "…");
        VBox box = new VBox(12, spinner, msg);
        box.setPadding(new Insets(20));
        box.setAlignment(Pos.CENTER);

        Stage wait = new Stage();
        wait.initOwner(tableViewStackPane.getScene().getWindow());
        // APPLICATION_MODAL keeps input away from the application's other windows while the files
        // load.
        wait.initModality(Modality.APPLICATION_MODAL);
        wait.setResizable(false);
        wait.setTitle("Please wait");
        wait.setScene(new Scene(box, 360, 170));

        // Background task
        Task<List<List<Parameter>>> task = new Task<>() {
            @Override
            protected List<List<Parameter>> call() throws Exception {
                // Runs on the worker thread, so nothing here touches the scene graph; both files
                // are read one after the other with a single CsvHandling instance.
                var handling = new CsvHandling();
                var lA = handling.readCSVFile(left);
                var lB = handling.readCSVFile(right);
                // A null read becomes an empty list, so the result always holds two non-null
                // lists: index 0 for the left file, index 1 for the right.
                List<Parameter> a = (lA == null) ? Collections.emptyList() : new ArrayList<>(lA);
                List<Parameter> b = (lB == null) ? Collections.emptyList() : new ArrayList<>(lB);
                return Arrays.asList(a, b);
            }
        };

        // On success → close waiting dialog → build the comparison window
        task.setOnSucceeded(evt -> onCsvToCsvReadSucceeded(wait, task, left, right, evt));

        // On failure → close dialog and error
        task.setOnFailed(evt -> onCsvToCsvReadFailed(wait, task, evt));

        Thread th = new Thread(task, "csv2csv-loader");
        th.start();

        // show() returns at once; since the handlers are queued to the FX thread that is running
        // this method, they run only after the dialog is shown, even if loading finishes first.
        wait.show();
    }

    /** CSV ↔ CSV Parameter Comparison using CurCsvRow:
     *  divider | File A group (Drive Name, Location, Description, Value)
     *  | divider | File B group (Drive Name, Location, Description, Value) | divider
     */
    private void buildCsvToCsvParameterTable(File leftFile,
                                             List<Parameter> listParametersA,
                                             File rightFile,
                                             List<Parameter> listParametersB) {

        // Null lists become empty, so the loops below skip them and only the scanned drive names
        // fill the name map.
        if (listParametersA == null) listParametersA = Collections.emptyList();
        if (listParametersB == null) listParametersB = Collections.emptyList();

        // ---------- Build index->name maps, filling gaps from the scanned CSV drive names ----------
        Map<Integer, String> nameMapA = buildCsvIndexToNameMap(listParametersA);
        // putIfAbsent keeps names built from the parameters; names scanned from the file only fill
        // indexes the parameters left unnamed.
        for (var hb : scanCsvDriveNames(leftFile).entrySet()) {
            nameMapA.putIfAbsent(hb.getKey(), hb.getValue());
        }

        Map<Integer, String> nameMapB = buildCsvIndexToNameMap(listParametersB);
        for (var hb : scanCsvDriveNames(rightFile).entrySet()) {
            nameMapB.putIfAbsent(hb.getKey(), hb.getValue());
        }

        // ---------- Index each side as RowHalf ----------
        Map<String, RowHalf> mapLeft = new LinkedHashMap<>();
        Set<String> left  = new LinkedHashSet<>();
        for (Parameter p : listParametersA) {
            String dn = safeString(tryGetDriveName(p));
            String lo = safeString(safeLocationKey(p));
            // Header-like rows yield no table row and never enter the drive sets used for the
            // mismatch alert.
            if (isHeaderLike(dn, lo, safeString(p.getDescription()))) continue;

            String dispDrive = deriveCsvDisplayDriveName(p, nameMapA);
            String canon     = canonicalDriveName(dispDrive);
            String loc       = normalizeLocation(lo);

            String value  = formatValueWithUnit(p);

            RowHalf r = new RowHalf(dispDrive, loc, safeString(p.getDescription()), value);
            // A later parameter with the same canonical drive and normalized location replaces the
            // earlier one, so each side keeps the last row per key.
            mapLeft.put(RowHalf.keyOf(canon, loc), r);
            // Rows with a blank canonical drive are still keyed and shown, but they stay out of
            // the drive set and cannot trigger the mismatch alert.
            if (!canon.isBlank()) left.add(canon);

        }

        Map<String, RowHalf> mapRight= new LinkedHashMap<>();
        Set<String> rightSet  = new LinkedHashSet<>();
        for (Parameter p : listParametersB) {
            String dn = safeString(tryGetDriveName(p));
            String lo = safeString(safeLocationKey(p));
            if (isHeaderLike(dn, lo, safeString(p.getDescription()))) continue;

            String dispDrive = deriveCsvDisplayDriveName(p, nameMapB);
            String canon     = canonicalDriveName(dispDrive);
            String loc       = normalizeLocation(lo);

            String value = formatValueWithUnit(p);

            RowHalf row;
            // Build RowHalf
            row = new RowHalf(dispDrive, loc, safeString(p.getDescription()), value);

            mapRight.put(RowHalf.keyOf(canon, loc), row);
            if (!canon.isBlank()) rightSet.add(canon);
        }
        // Drives present on only one side
        Set<String> onlyLeft = new LinkedHashSet<>(left);
        onlyLeft.removeAll(rightSet);
        Set<String> onlyRight = new LinkedHashSet<>(rightSet);
        onlyRight.removeAll(left);
        // The alert only informs; the method goes on and builds the table, where one-sided drives
        // appear with an empty other half.
        if (!onlyLeft.isEmpty() || !onlyRight.isEmpty()) {
            //Pop Up in Alert Form
            new InputDialogs().showCsvPairMismatchAlert(tableViewStackPane, onlyLeft, onlyRight, leftFile.getName(), rightFile.getName());
            //and continue

        }
        // ---------- Drive order from file order (file A, then file B) ----------
        Map<String, Integer> driveOrder = new LinkedHashMap<>(); // canonical -> index from file order
        // rank counts distinct canonical drives in first-appearance order, file A before file B: A
        // listing D2 then D1 and B adding D3 gives D2=0, D1=1, D3=2.
        int rank = 0;
        for (Parameter p : listParametersA) {
            String cd = canonicalDriveName(deriveCsvDisplayDriveName(p, nameMapA));
            if (!cd.isBlank()) driveOrder.putIfAbsent(cd, rank++);
        }
        for (Parameter p : listParametersB) {
            String cd = canonicalDriveName(deriveCsvDisplayDriveName(p, nameMapB));
            if (!cd.isBlank()) driveOrder.putIfAbsent(cd, rank++);
        }

        // ---------- Union keys ----------
        Set<String> allKeys = new LinkedHashSet<>();
        // Insertion order is left keys, then right-only keys; the sort below sets the final order.
        allKeys.addAll(mapLeft.keySet());
        allKeys.addAll(mapRight.keySet());

        // ---------- Transform to CurCsvRow, sorted by Drive then Location ----------
        List<String> keysSorted = new ArrayList<>(allKeys);
        Comparator<String> locCmpV = locationComparator();

        // Each comparison rebuilds drive and location from the key string through RowHalf.fromKey.
        keysSorted.sort((k1, k2) -> {
            RowHalf d1 = RowHalf.fromKey(k1);
            RowHalf d2 = RowHalf.fromKey(k2);

            // order by drive sequence from the files
            int ord1 = driveOrder.getOrDefault(d1.canonicalDriveName, 1073741823);
            int ord2 = driveOrder.getOrDefault(d2.canonicalDriveName, 1073741823);
            if (ord1 != ord2) return Integer.compare(ord1, ord2);

            // then by location
            int locCmp = locCmpV.compare(d1.location, d2.location);
            if (locCmp != 0) return locCmp;

            // final tie-breaker
            return d1.canonicalDriveName.compareToIgnoreCase(d2.canonicalDriveName);
        });

        ObservableList<CurCsvRow> rows = FXCollections.observableArrayList();
        for (String k : keysSorted) {
            RowHalf leftHalf = mapLeft.get(k);
            RowHalf rightHalf = mapRight.get(k);
            // If a side is missing for this key, pass null
            rows.add(new CurCsvRow(leftHalf, rightHalf));
        }

        // ===== Build columns: DIV | <Left file> (Drive Name, Location, Description, Value) | DIV | <Right file> (...) | DIV =====
        TableView<CurCsvRow> table = new TableView<>(rows);
        // The unconstrained policy keeps preferred widths: each group is 80+60+130+130 = 400 px,
        // plus three 3 px dividers, 809 px in all, which fits the 1000 px scene minus its 20 px of
        // padding.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setTableMenuButtonVisible(false);

        List<TableColumn<CurCsvRow,?>> top = new ArrayList<>();

        // 1) Left divider
        top.add(makeDividerColumnGeneric());

        // 2) Left file nested: Drive Name | Location | Description | Value
        TableColumn<CurCsvRow,?> leftGroup = new TableColumn<>(leftFile.getName() + " Parameters");
        TableColumn<CurCsvRow,String> leftDriveName   = new TableColumn<>("Drive Name");
        leftDriveName.setPrefWidth(80);
        leftDriveName.setCellValueFactory(cd -> cd.getValue().curDriveProperty());

        TableColumn<CurCsvRow,String> leftLocAddr   = new TableColumn<>("Location");
        leftLocAddr.setPrefWidth(60);
        leftLocAddr.setCellValueFactory(cd -> cd.getValue().curLocProperty());

        TableColumn<CurCsvRow,String> leftDesc = new TableColumn<>("Description");
        leftDesc.setPrefWidth(130);
        leftDesc.setCellValueFactory(cd -> cd.getValue().curDescProperty());
        TableColumn<CurCsvRow,String> leftVal  = new TableColumn<>("Value");
        leftVal.setPrefWidth(130);
        leftVal.setCellValueFactory(cd -> cd.getValue().curValProperty());
        leftGroup.getColumns().addAll(leftDriveName, leftLocAddr, leftDesc, leftVal);
        top.add(leftGroup);

        // 3) Middle divider
        top.add(makeDividerColumnGeneric());

        // 4) Right file nested: Drive Name | Location | Description | Value
        TableColumn<CurCsvRow,?> rightGroup = new TableColumn<>(rightFile.getName() + " Parameters");
        TableColumn<CurCsvRow,String> rightDriveName   = new TableColumn<>("Drive Name");
        rightDriveName.setPrefWidth(80);
        rightDriveName.setCellValueFactory(cd -> cd.getValue().csvDriveProperty());
        TableColumn<CurCsvRow,String> rightLocAddr   = new TableColumn<>("Location");
        rightLocAddr.setPrefWidth(60);
        rightLocAddr.setCellValueFactory(cd -> cd.getValue().csvLocProperty());

        TableColumn<CurCsvRow,String> rightDesc = new TableColumn<>("Description");
        rightDesc.setPrefWidth(130);
        rightDesc.setCellValueFactory(cd -> cd.getValue().csvDescProperty());
        TableColumn<CurCsvRow,String> rightVal  = new TableColumn<>("Value");
        rightVal.setPrefWidth(130);
        rightVal.setCellValueFactory(cd -> cd.getValue().csvValProperty());

        rightGroup.getColumns().addAll(rightDriveName, rightLocAddr, rightDesc, rightVal);
        top.add(rightGroup);

        // 5) Right divider
        top.add(makeDividerColumnGeneric());

        // Columns must be in place before applyDiffCellFallbackHighlight runs, because it walks
        // the table's current leaf columns.
        table.getColumns().setAll(top);

        // row & fallback cell highlighting
        applyDiffRowHighlight(table);
        applyDiffCellFallbackHighlight(table);

        // Icon + toolbar (Print only; no rename)
        URL url = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
        Image icon = (url != null) ? new Image(url.toString()) : null;

        String title = "CSV ↔ CSV Parameter Comparison\n";
        String fileLeft  = leftFile.getName();
        String fileRight = rightFile.getName();

        HBox toolbar = new HBox(10);
        Label header = new Label(title);
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        Button print  = new Button("Print");
        print.setMinHeight(26);
        // The print handler captures the table, the title and both file names at build time.
        print.setOnAction(e -> onPrintCsvToCsvClicked(table, title, fileLeft, fileRight, e));
        toolbar.getChildren().addAll(header, spacer, print);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(6, 6, 6, 6));

        BorderPane holder = new BorderPane(table);
        holder.setPadding(new Insets(10));
        holder.setTop(toolbar);
        holder.getStylesheets().add(String.valueOf(ParameterController.class.getResource(APPLICATION_CSS)));

        Stage sView = new Stage();
        sView.initOwner(tableViewStackPane.getScene().getWindow());
        // Modality.NONE leaves the main window usable while the comparison is open, and several
        // comparisons can be open at once.
        sView.initModality(Modality.NONE);
        sView.setTitle("Parameter Comparison");
        if (icon != null) sView.getIcons().add(icon);
        sView.setScene(new Scene(holder, 1000, 640));
        sView.show();
    }

    // Thin vertical divider column, tagged with "DIVIDER" user data
    private <R> TableColumn<R, String> makeDividerColumnGeneric() {
        TableColumn<R,String> col = new TableColumn<>();
        // This tag is the first thing isDividerColumn checks.
        col.setUserData("DIVIDER");
        col.setSortable(false);
        col.setReorderable(false);
        col.setEditable(false);

        // Equal min, pref and max widths fix the column at 3 px so it cannot be resized; 3 px also
        // stays under the 3.5 px limit of the untagged-divider test.
        double thickness = 3.0;
        col.setPrefWidth(thickness);
        col.setMinWidth(thickness);
        col.setMaxWidth(thickness);

        // No text, no alignment needed
        col.setText(null);

        // Thin accent graphic
        double px = Math.max(1.0, 1.0); // min 1px
        Region bar = new Region();
        bar.setMinWidth(px);
        bar.setPrefWidth(px);
        bar.setMaxWidth(px);
        bar.setMinHeight(0);   // Grows with row height naturally
        bar.setStyle("-fx-background-color: -fx-accent; -fx-padding: 0;");

        StackPane line = new StackPane(bar);
        col.setGraphic(line);

        // Divider cells
        col.setCellValueFactory(cd -> new SimpleStringProperty(""));
        col.setCellFactory(c -> createDividerCell(c));

        return col;
    }

    // Apply row-level coloring on ParamCompareRow
    private void applyByDriveDiffRowHighlight(TableView<ParamCompareRow> table) {
        // The row factory receives the table so the predicate can read cells through the table's
        // tagged columns.
        table.setRowFactory(tv -> createByDriveDiffRow(table, tv));
    }

    // Fallback at cell level for all non-divider leaf columns
    private void applyByDriveDiffCellFallbackHighlight(TableView<ParamCompareRow> table) {
        List<TableColumn<ParamCompareRow,?>> leaves = new ArrayList<>();
        collectLeafColumnsParam(table.getColumns(), leaves);
        for (TableColumn<ParamCompareRow,?> c : leaves) {
            // The unchecked cast assumes every non-divider leaf column holds String values.
            if (isDividerColumn(c)) continue;
            @SuppressWarnings("unchecked")
            TableColumn<ParamCompareRow, String> sc = (TableColumn<ParamCompareRow, String>) c;
            sc.setCellFactory(col -> createByDriveDiffCell(table, col));
        }
    }

    // Row factory for highlight
    private void applyDiffRowHighlight(TableView<CurCsvRow> table) {
        // Row-level coloring; the cell factories added by applyDiffCellFallbackHighlight cover
        // what the row style does not.
        table.setRowFactory(tv -> createDiffRow(tv));
    }

    // Fallback highlighter at cell level
    private void applyDiffCellFallbackHighlight(TableView<CurCsvRow> table) {
        List<TableColumn<CurCsvRow,?>> leaves = new ArrayList<>();
        collectLeafColumns(table.getColumns(), leaves);
        for (TableColumn<CurCsvRow,?> c : leaves) {
            if (isDividerColumn(c)) continue;
            @SuppressWarnings("unchecked")
            TableColumn<CurCsvRow,String> sc = (TableColumn<CurCsvRow,String>) c;
            sc.setCellFactory(col -> createDiffCell(col));
        }
    }

    private boolean isDividerColumn(TableColumn<?, ?> c) {
        if (c == null) return false;
        // The tag check comes first; untagged columns count as dividers only if they have no
        // children, blank text and all three widths at most 3.5, so an untagged 3 px headerless
        // leaf matches while a "Value" column never does.
        if ("DIVIDER".equals(c.getUserData())) return true;
        // fallback heuristics for untagged divider columns:
        boolean noChildren = c.getColumns().isEmpty();
        boolean noText = (c.getText() == null || c.getText().isBlank());
        double pw = c.getPrefWidth();
        double xw = c.getMaxWidth();
        double nw = c.getMinWidth();
        boolean narrow = (pw <= 3.5 && xw <= 3.5 && nw <= 3.5);
        return noChildren && noText && narrow;
    }

    private void collectLeafColumns(List<TableColumn<CurCsvRow,?>> cols, List<TableColumn<CurCsvRow,?>> out) {
        for (TableColumn<CurCsvRow,?> c : cols) {
            // Depth-first walk: group headers are not added, and leaves come out in display order,
            // left group before right group.
            if (c.getColumns().isEmpty()) out.add(c);
            else collectLeafColumns(c.getColumns(), out);
        }
    }

    /**
     * Same walk as collectLeafColumns, for ParamCompareRow tables.
     */
    private void collectLeafColumnsParam(List<TableColumn<ParamCompareRow,?>> cols, List<TableColumn<ParamCompareRow,?>> out) {
        for (TableColumn<ParamCompareRow,?> c : cols) {
            if (c.getColumns().isEmpty()) out.add(c);
            else collectLeafColumnsParam(c.getColumns(), out);
        }
    }

    // Helper to decide if the row should be highlighted
    private boolean shouldHighlightRow(CurCsvRow row) {
        // All eight fields are read up front through val; the cur and csv prefixes are the two
        // halves of the row.
        String cd = val(row.curDriveProperty()), fd = val(row.csvDriveProperty());
        String cl = val(row.curLocProperty()),   fl = val(row.csvLocProperty());
        String cdesc = val(row.curDescProperty()), fdesc = val(row.csvDescProperty());
        String cv = val(row.curValProperty()),   fv = val(row.csvValProperty());

        // If any field on either side is empty, treat as non-diff
        if (cd.isEmpty() || fd.isEmpty() || cl.isEmpty() || fl.isEmpty() || cdesc.isEmpty() || fdesc.isEmpty()
                || cv.isEmpty() || fv.isEmpty()) {
            return false;
        }

        // Exclude A* and H* address families
        String locKey = normalizeLocation(cl);
        // Only the cur-side location is tested; any location normalizing to a value starting with
        // A or H is never highlighted, whatever its values.
        if (locKey.startsWith("A") || locKey.startsWith("H")) return false;

        boolean driveEq = canonicalDriveName(cd).equals(canonicalDriveName(fd));
        boolean locEq   = normalizeLocation(cl).equals(normalizeLocation(fl));
        boolean descEq  = canonText(cdesc).equals(canonText(fdesc));

        // Must match drive, location, and description to compare values
        if (!(driveEq && locEq && descEq)) return false;

        return !canonValue(cv).equals(canonValue(fv));
    }

    // ByDrive row highlight (compare values by description across drives)
    private boolean shouldHighlightByDriveRow(TableView<ParamCompareRow> table, ParamCompareRow row) {
        // Skip A* / H*
        TableColumn<ParamCompareRow,?> LOC = findTaggedLeaf(table, "LOCATION");
        // With no LOCATION-tagged column the sample is normalized from an empty string.
        String locSample = normalizeLocation(LOC == null ? "" : getCellString(LOC, row));
        if (locSample.startsWith("A") || locSample.startsWith("H")) return false;

        // Gather DESC and VAL per tag into maps: tag -> desc / tag -> val
        Map<String,String> descByTag = new HashMap<>();
        Map<String,String> valByTag  = new HashMap<>();
        List<TableColumn<ParamCompareRow,?>> leaves = new ArrayList<>();
        collectLeafColumnsParam(table.getColumns(), leaves);
        for (TableColumn<ParamCompareRow,?> c : leaves) {
            if (isDividerColumn(c)) continue;
            String tag = asTag(c.getUserData());
            // Tags pair columns by suffix: "DESC::1" goes with "VAL::1", and the suffix becomes
            // the key of both maps.
            if (tag.startsWith("DESC::")) {
                descByTag.put(tag.substring("DESC::".length()), canonText(getCellString(c, row)));
            } else if (tag.startsWith("VAL::")) {
                valByTag.put(tag.substring("VAL::".length()), canonValue(getCellString(c, row)));
            }
        }

        // Build desc -> list(values across drives)
        Map<String, List<String>> byDesc = new HashMap<>();
        for (String tag : valByTag.keySet()) {
            String d = descByTag.get(tag);
            String v = valByTag.get(tag);
            // A value with no matching description, or with either side empty, is skipped.
            if (d == null || d.isEmpty() || v == null || v.isEmpty()) continue;
            byDesc.computeIfAbsent(d, k -> new ArrayList<>()).add(v);
        }
        // If ANY desc group has 2+ values and not all equal -> highlight row
        for (List<String> vals : byDesc.values()) {
            // Example: descriptions "gain" on two drives with values "10" and "12" give {"gain":
            // [10, 12]}, so the row is highlighted; a description found on only one drive can
            // never trigger it.
            if (vals.size() >= 2 && !allEqual(vals)) return true;
        }
        return false;
    }

    // Print-time row predicate
    private boolean shouldHighlightByDriveRowPrint(ParamCompareRow r, List<Drive> drives) {
        // No row or no drives means nothing to compare, so no highlight.
        if (r == null || drives == null || drives.isEmpty()) return false;

        // Skip A*/H*
        String loc = normalizeLocation(safe(r.locationProperty().get()));
        if (loc.startsWith("A") || loc.startsWith("H")) return false;

        // desc -> list(values across drives)
        Map<String, List<String>> byDesc = new LinkedHashMap<>();
        for (Drive d : drives) {
            // Each drive's safeIndex picks which description and value properties of the row to
            // read.
            int idx = safeIndex(d);
            String desc = canonText(safe(r.getDescProperty(idx).get()));
            // Values are grouped per description in drive order, as in shouldHighlightByDriveRow,
            // but read straight from the row's properties rather than from table columns.
            String val  = canonValue(safe(r.getValueProperty(idx).get()));
            if (desc.isEmpty() || val.isEmpty()) continue;
            byDesc.computeIfAbsent(desc, k -> new ArrayList<>()).add(val);
        }
        for (List<String> vals : byDesc.values()) {
            if (vals.size() >= 2 && !allEqual(vals)) return true;
        }
        return false;
    }

    private boolean allEqual(List<String> vals) {
        // An empty or single-element list counts as all equal; every other element is compared
        // with the first.
        if (vals.isEmpty()) return true;
        String v0 = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            if (!v0.equals(vals.get(i))) return false;
        }
        return true;
    }

    private String getCellString(TableColumn<ParamCompareRow, ?> col, ParamCompareRow row) {
        // Any failure while reading the cell yields an empty string, which callers treat as a
        // missing value.
        try {
            ObservableValue<?> ov = col.getCellObservableValue(row);
            Object val = ov == null ? null : ov.getValue();
            return val == null ? "" : val.toString().trim();
        } catch (Exception ignore) {
            return "";
        }
    }

    private TableColumn<ParamCompareRow,?> findTaggedLeaf(TableView<ParamCompareRow> table, String tag) {
        List<TableColumn<ParamCompareRow,?>> leaves = new ArrayList<>();
        collectLeafColumnsParam(table.getColumns(), leaves);
        for (TableColumn<ParamCompareRow,?> c : leaves) {
            // Returns the first leaf in depth-first order whose tag matches exactly, or null.
            if (tag.equals(asTag(c.getUserData()))) return c;
        }
        return null;
    }

    private String asTag(Object ud) {
        // Null user data becomes an empty string so the tag comparisons never see null.
        return ud == null ? "" : ud.toString();
    }

    private int orderRank(String driveExact,
                          Map<String,Integer> rankByExact,
                          Map<String,Integer> rankByCanon,
                          int fallback) {
        // An exact-name hit returns its rank unchanged; a hit in rankByCanon (looked up with the
        // same string) is offset by fallback, e.g. fallback 100 and rank 2 give 102; no hit
        // returns the common default rank.
        Integer r = rankByExact.get(driveExact);
        if (r != null) return r;
        r = rankByCanon.get(driveExact);
        if (r != null) return fallback + r;
        return 1073741823;
    }

/*
 * Prints the parameter tables shown in the window to the default printer as paginated,
 * letter-sized pages built from JavaFX nodes. Each print routine follows the same order: check its
 * input, get the default printer and a page layout, create a job, show the print dialog, work out
 * how many rows fit on a page, then build one node tree per page and hand it to the job. Page
 * nodes are never placed in a scene, so each is styled and laid out by hand before printing. The
 * comparison routines share small node builders for title bars, headers, cells and dividers, so
 * their row heights and fonts stay consistent.
 */

    /**
     * Prints every parameter in the main table, a fixed number of rows per page, with a page
     * counter on each page.
     */
    private void printMainParameterTable() {
        // An empty table shows an alert and stops before any printer work, so no blank job is
        // created.
        if (parameterTableView.getItems() == null || parameterTableView.getItems().isEmpty()) {
            new InputDialogs().createAlertDialog(tableViewStackPane, "No Parameters to Print",
                    "There are no parameters currently displayed in the table.");
            return;
        }

        // A null default printer means there is nothing to send the job to, so the user is told
        // and the method returns.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            new InputDialogs().createAlertDialog(tableViewStackPane, "No Printer Found",
                    "No default printer was found.");
            return;
        }

        // A null job means the job could not be created; the method returns quietly here, unlike
        // the printer check above.
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            return;
        }

        // Portrait letter with the printer's default margins; the printable height of this layout
        // drives the row count below.
        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.PORTRAIT,
                Printer.MarginType.DEFAULT
        );

        // The dialog returns false when the user cancels, and nothing is printed in that case.
        boolean accepted = job.showPrintDialog(tableViewStackPane.getScene().getWindow());
        if (!accepted) {
            return;
        }

        // Copies the items so paging works on a fixed snapshot even if the table changes while
        // printing.
        ObservableList<Parameter> allParams = FXCollections.observableArrayList(parameterTableView.getItems());

        // Fixed heights in points reserved for the title and page labels, the header row, one data
        // row and the bottom gap. They must stay large enough for the fonts used in
        // createParameterPrintPage, or rows will run off the page.
        double titleHeight = 42;
        double headerHeight = 16;
        double rowHeight = 14;
        double footerGap = 20;

        // Example: if the printable height were 720, then 720 - 42 - 16 - 20 = 642 points are left
        // for data rows.
        double usableHeight = pageLayout.getPrintableHeight()
                - titleHeight
                - headerHeight
                - footerGap;

        // With 642 usable points, 642 / 14 = 45.86, so 45 rows fit. The floor of 1 keeps the page
        // count finite even on a very short page.
        int rowsPerPage = Math.max(1, (int) Math.floor(usableHeight / rowHeight));
        // For example, 100 parameters at 45 rows per page gives ceil(2.22) = 3 pages. The table is
        // known to be non-empty here, so there is at least one page.
        int totalPages = (int) Math.ceil((double) allParams.size() / rowsPerPage);

        // Starts true so that a loop of zero pages would still end the job. After the loop it
        // holds the result of the last page sent.
        boolean printedAny = true;

        // Page i covers rows from i*rowsPerPage up to the list end. With 100 rows and 45 per page,
        // the pages hold 0-44, 45-89 and 90-99.
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // The last page is clipped to the list size by the min on the next line.
            int from = pageIndex * rowsPerPage;
            int to = Math.min(from + rowsPerPage, allParams.size());

            Node pageNode = createParameterPrintPage(
                    allParams.subList(from, to),
                    pageIndex + 1,
                    totalPages,
                    pageLayout
            );

            // Stops on the first page the job refuses, so later pages are not sent.
            printedAny = job.printPage(pageLayout, pageNode);
            if (!printedAny) {
                break;
            }
        }

        // The job is ended only when every page was accepted.
        if (printedAny) {
            job.endJob();
        }
    }

    /**
     * Builds one printable page: a bold title, a "Page x of y" label and a bordered grid with a
     * header row followed by one row per parameter in the slice.
     */
    private Node createParameterPrintPage(java.util.List<Parameter> parameters,
            int pageNumber,
            int totalPages,
            PageLayout pageLayout) {

        // Six points of spacing between the title, the page label and the grid.
        VBox page = new VBox(6);
        page.setPadding(new Insets(0));
        // Pins the width to the printable width so the grid cannot grow past the page edge.
        page.setPrefWidth(pageLayout.getPrintableWidth());
        page.setMaxWidth(pageLayout.getPrintableWidth());
        page.setStyle("-fx-background-color: white;");

        Label titleLabel = new Label("Parameter Table");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 12));

        Label pageLabel = new Label("Page " + pageNumber + " of " + totalPages);
        pageLabel.setFont(Font.font("System", 9));

        // Grid lines draw the cell borders of the printed table.
        GridPane grid = new GridPane();
        // The grid is pinned to the same printable width as the page.
        grid.setGridLinesVisible(true);
        grid.setPrefWidth(pageLayout.getPrintableWidth());
        grid.setMaxWidth(pageLayout.getPrintableWidth());
        grid.setStyle("-fx-background-color: white;");

        // Column constraints must be set before cells are added so the five columns get their
        // print widths.
        addPrintColumnConstraints(grid);

        // Row 0 holds the column headers, and data begins at row 1.
        int row = 0;

        addPrintHeaderCell(grid, "Drive Name", 0, row);
        addPrintHeaderCell(grid, "Location", 1, row);
        addPrintHeaderCell(grid, "Description", 2, row);
        addPrintHeaderCell(grid, "Current Value", 3, row);
        addPrintHeaderCell(grid, "Unit", 4, row);

        // Moves past the header row so the first parameter lands on row 1.
        row++;

        // Each parameter takes one grid row with five cells in header order, each value passed
        // through safeString.
        for (Parameter p : parameters) {
            addPrintCell(grid, safeString(p.getDriveName()), 0, row);
            addPrintCell(grid, safeString(p.getParameterLocation()), 1, row);
            addPrintCell(grid, safeString(p.getDescription()), 2, row);
            addPrintCell(grid, safeString(p.getCurrentValue()), 3, row);
            addPrintCell(grid, safeString(p.getUnit()), 4, row);
            row++;
        }

        // The title comes first, then the page label, then the grid.
        page.getChildren().addAll(titleLabel, pageLabel, grid);

        // The node is not in a scene, so CSS and layout are applied here to give it real sizes
        // before the printer renders it.
        page.applyCss();
        page.layout();

        return page;
    }

    /**
     * Prints a side-by-side comparison with a Location column, then a Description and Value pair
     * for each drive, separated by 1-point dividers. The orientation, font size and column widths
     * all scale with the number of drives.
     */
    private void printComparisonCurrentByDrive(
            TableView<ParamCompareRow> tv,
            List<Drive> drives) {

        // Needs a table attached to a scene, for the dialog owner, and at least one drive.
        // Otherwise it returns without printing.
        if (tv == null || tv.getScene() == null || drives == null || drives.isEmpty()) {
            return;
        }

        // Failures here and at job creation are reported only on standard error, not in a dialog.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        // Portrait for up to two drives, landscape for more
        PageOrientation orientation
                = (drives.size() <= 2) ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;

        // Uses 12-point margins on every side. In portrait that would leave 588 by 768 points
        // printable if the printer honours them.
        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,                  // 8.5 x 11 "page"
                orientation,
                12, 12, 12, 12                 // printable margins in points (1/72")
        );

        // All layout below is done in points against this printable area.
        final double printableW = pageLayout.getPrintableWidth();   // points
        final double printableH = pageLayout.getPrintableHeight();  // points

        // Visual constants (printer points ~1/72")
        final double BASE_FONT = (drives.size() <= 4) ? 7.0 : 6.0;

        // With 7-point text, ROW_H = ceil(10) = 10; with 6-point text it is 9.
        final double ROW_H = Math.ceil(BASE_FONT + 3.0); // compact tight rows
        // Reserves one row plus 2 points below the table, for example 12 points at 7-point text.
        final double GAP_AFTER_TBL = ROW_H + 2.0;                 // just below the table

        // The drive-name header row is taller than a data row: 13 points at 7-point text.
        final double GROUP_H = Math.ceil(BASE_FONT + 6.0);
        final double CELL_H_WRAP = ROW_H;                         // single line to keep compact
        final double CELL_H_NORM = ROW_H;

        // Prepare data
        ObservableList<ParamCompareRow> fullData
                = (tv.getItems() == null) ? FXCollections.observableArrayList()
                        : FXCollections.observableArrayList(tv.getItems());

        // Job creation and the dialog come before any measuring, so a cancel does no layout work.
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        // Forces single-sided output whatever the dialog's default is.
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        // The print dialog is owned by the table's window.
        if (!job.showPrintDialog(tv.getScene().getWindow())) {
            return;
        }

        // Measure the real title bar height
        String titleTxt = "Current-by-Drive Parameter Comparison";
        // Builds a throwaway title bar with the same font and width as the real ones and lays it
        // out, so the measured height matches the printed title.
        HBox titleProbe = makeTitleBar("Current-by-Drive Parameter Comparison", BASE_FONT, printableW, "Page 1 of 1");
        titleProbe.applyCss();
        titleProbe.layout();
        // The measured height replaces a guessed constant, so the rows-per-page count follows the
        // real title size.
        final double HDR_H = titleProbe.getBoundsInLocal().getHeight();

        // Capacity (title bar, group header and gap below the table)
        final double AVAIL_H_PER_PAGE = printableH - HDR_H - GROUP_H - GAP_AFTER_TBL;
        // Example in portrait with a 20-point title and 7-point text: 768 - 20 - 13 - 12 = 723
        // points, and 723 / 10 gives 72 rows per page. The floor of 1 keeps paging moving even if
        // nothing fits.
        final int ROWS_PER_PAGE = Math.max(1, (int) Math.floor(AVAIL_H_PER_PAGE / ROW_H));

        // Empty data gives 0 pages, so the page label below uses max(1, totalPages).
        int totalPages = (int) Math.ceil(fullData.size() / (double) Math.max(1, ROWS_PER_PAGE));

        // Column widths: Location %, then per drive a fixed 1pt divider plus equal desc/value percents
        final double LOC_MAX_PCT = (drives.size() <= 4) ? 6.0 : 4.0;
        // Each drive takes two percent columns (description and value) plus one fixed divider.
        final int n = drives.size();
        final int driveCols = n * 2;
        final double divUnit = 1.0;
        // Turns the n one-point dividers into a share of the printable width, so the percent
        // columns leave room for them.
        final double divPct = divUnit * n / printableW * 100.0;
        final double pctGap = 0.05; // tiny spacer
        // Example with 3 drives in landscape (768 wide): divPct = 3 / 768 * 100 = 0.39, so 100 -
        // 0.39 - 0.05 = 99.56 percent remains.
        double remainingPct = 100.0 - divPct - pctGap;
        // Guards against dividers taking the whole width, which would otherwise leave a zero or
        // negative share.
        if (remainingPct <= 0.0) {
            remainingPct = 1.0;
        }
        // Location is capped at 6 percent for up to four drives and 4 percent beyond. With 99.56
        // percent remaining it gets min(6, 49.78) = 6.
        final double locPct = Math.min(LOC_MAX_PCT, remainingPct * 0.5);
        // The rest is split evenly over the drive columns: (99.56 - 6) / 6 = 15.59 percent each.
        // The small floor keeps the width positive.
        final double colPct = Math.max(1e-06, remainingPct - locPct) / Math.max(1, driveCols);

        // Iterate pages
        int pageNum = 1;
        // Advances by whole slices. The last slice is clipped to the data size, and empty data
        // prints no pages.
        for (int from = 0; from < fullData.size();) {
            int to = Math.min(fullData.size(), from + ROWS_PER_PAGE);
            List<ParamCompareRow> slice = fullData.subList(from, to);

            // The page root is fixed at the printable size so every printed page has identical
            // bounds.
            Pane page = new Pane();          // absolute layout to avoid unmanaged child issues
            page.setMinSize(printableW, printableH);
            page.setPrefSize(printableW, printableH);
            page.setMaxSize(printableW, printableH);

            // Stacks the title bar above the grid with 4 points between them.
            VBox content = new VBox(4);
            content.setPadding(new Insets(0));
            content.setPrefWidth(printableW);

            // Title + page number
            HBox titleBar = makeTitleBar(titleTxt, BASE_FONT, printableW, "Page " + pageNum + " of " + Math.max(1, totalPages));
            // The page counter shows the real page number out of at least 1.
            content.getChildren().add(titleBar);

            // Grid
            GridPane grid = new GridPane();
            // No vertical gap, so rows sit exactly ROW_H apart as the capacity math assumes.
            grid.setVgap(0.0);
            grid.setPrefWidth(printableW);
            grid.setStyle("-fx-font-size:" + BASE_FONT + "px;");
            // Column order must match cell order: Location, then divider, description and value
            // for each drive.
            grid.getColumnConstraints().clear();

            // Left: Location
            ColumnConstraints locationCC = new ColumnConstraints();
            // Location is column 0, sized by the percent computed before the loop.
            locationCC.setPercentWidth(locPct);
            grid.getColumnConstraints().add(locationCC);

            // Middle: per-drive [divider][desc][value]
            for (int d = 0; d < n; d++) {
                // The divider is fixed at 1 point and never grows, matching the divPct reserved
                // above.
                ColumnConstraints cDivCC = new ColumnConstraints();
                cDivCC.setMinWidth(divUnit);
                cDivCC.setPrefWidth(divUnit);
                cDivCC.setMaxWidth(divUnit);
                cDivCC.setHgrow(Priority.NEVER);
                grid.getColumnConstraints().add(cDivCC);

                ColumnConstraints cDescCC = new ColumnConstraints();
                cDescCC.setPercentWidth(colPct);
                grid.getColumnConstraints().add(cDescCC);

                ColumnConstraints cValCC = new ColumnConstraints();
                cValCC.setPercentWidth(colPct);
                grid.getColumnConstraints().add(cValCC);
            }

            // Zero out grid gaps so our fixed divider is the only separator
            grid.setHgap(0.0);
            // Zero horizontal gap keeps the percent widths and dividers summing to the page width,
            // and pixel snapping keeps the thin dividers crisp.
            grid.setSnapToPixel(true);

            // ---- Row 0: group names (one per drive)
            int r = 0, c = 0;
            // blank corner over Location column
            grid.add(makeGroupHeader("", GROUP_H), c++, r);

            // per-drive: [divider][drive name spanning desc+value]
            for (int d = 0; d < n; d++) {
                // Each drive's header block starts with a divider so the header columns line up
                // with the data columns below.
                grid.add(makeDivider(), c++, r);
                // The drive name spans that drive's description and value columns and is centered
                // over them.
                Label dn = makeGroupHeader(safe(drives.get(d).getDriveName()), GROUP_H);
                grid.add(dn, c, r);
                // Skips the two spanned columns, so c lands on the next drive's divider.
                GridPane.setColumnSpan(dn, 2);
                GridPane.setHalignment(dn, HPos.CENTER);
                c += 2;
            }
            // Row 1 repeats Location, then divider, Description and Value for each drive.
            r++;

            // ---- Row 1: column headers
            int cc = 0;
            // Row 1 carries the column headers, using the same column sequence as the data rows.
            grid.add(makeHeader("Location"), cc++, r);
            for (int d = 0; d < n; d++) {
                grid.add(makeDivider(), cc++, r);
                grid.add(makeHeader("Description"), cc++, r);
                grid.add(makeHeader("Value"), cc++, r);
            }
            r++;

            // ---- Rows: data
            for (ParamCompareRow row : slice) {
                // The highlight flag is worked out once per row and applied to every cell in it,
                // so a row is shaded whole or not at all.
                boolean highlight = shouldHighlightByDriveRowPrint(row, drives);

                // Resets the column index for each data row.
                cc = 0;
                // Location (left of the first divider)
                grid.add(makeCell(safe(row.locationProperty().get()), CELL_H_WRAP, highlight), cc++, r);

                for (int d = 0; d < n; d++) {
                    // The row's value slot comes from safeIndex for the drive, not from the loop
                    // position d, so the drive order in the list sets the printed column order.
                    int idx = safeIndex(drives.get(d));
                    grid.add(makeDivider(), cc++, r);

                    // Description and value are read from the same slot index so each pair belongs
                    // to one drive.
                    String desc = safe(row.getDescProperty(idx).get());
                    String val = safe(row.getValueProperty(idx).get());

                    grid.add(makeCell(desc, CELL_H_WRAP, highlight), cc++, r);
                    grid.add(makeCell(val, CELL_H_NORM, highlight), cc++, r);
                }
                r++;
            }

            // The grid is added below the title bar in the content box.
            content.getChildren().add(grid);

            // Fill page (absolute layout)
            content.setManaged(false);
            // Content is unmanaged, so the Pane never lays it out; it is placed and sized
            // explicitly to fill the page.
            content.setLayoutX(0);
            content.setLayoutY(0);
            // Without this explicit size an unmanaged node keeps zero size and would print empty.
            content.resizeRelocate(0, 0, printableW, printableH);

            // The content becomes the page root's only child.
            page.getChildren().add(content);

            // Prime CSS/layout
            page.applyCss();
            // CSS and layout are applied on the off-scene page, then it is resized to the exact
            // printable bounds before printing.
            page.layout();
            // Resizes the page to the printable bounds after layout.
            page.resize(printableW, printableH);

            // The first page the job rejects stops the loop.
            boolean ok = job.printPage(pageLayout, page);
            if (!ok) {
                break;
            }

            // The next slice starts where this one ended.
            from = to;
            pageNum++;
        }

        // The job is ended after the loop, whether it finished or broke early.
        job.endJob();
    }

    /**
     * Prints a two-sided comparison of current and CSV parameters: four columns per side (drive,
     * location, description, value) around a center divider, with csvHeader naming the right-hand
     * group.
     */
    private void printComparisonCurrentToCsv(
            TableView<CurCsvRow> tv,
            String csvHeader) {

        // A table with no scene cannot parent the print dialog, so nothing is printed.
        if (tv == null || tv.getScene() == null) {
            return;
        }

        // A missing printer is reported on standard error only.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        // 1) Logical page (PORTRAIT) + margins in points (1/72 inch)
        PageLayout pl = printer.createPageLayout(
                Paper.NA_LETTER, PageOrientation.PORTRAIT,
                12, 12, 12, 12
        );
        // Portrait letter with 12-point margins; these printable sizes bound every page node.
        final double PRINT_W = pl.getPrintableWidth();   // points
        final double PRINT_H = pl.getPrintableHeight();  // points

        // 2) Layout constants (printer points ~ 1/72")
        double FONT_PTS = 7;   // smaller font ⇒ more rows per page
        // A 7-point font gives 10-point rows, a 12-point gap below the table and a 13-point group
        // header, the same as the drive comparison at that font.
        double ROW_H = Math.ceil(FONT_PTS + 3);
        final double GAP_AFTER_TBL = ROW_H + 2;
        final double GROUP_H = Math.ceil(FONT_PTS + 6);

        // 3) Rows
        ObservableList<CurCsvRow> fullData;
        {
            // A null item list becomes an empty snapshot, which prints no pages.
            ObservableList<CurCsvRow> items = tv.getItems();
            fullData = (items == null)
                    ? FXCollections.observableArrayList()
                    : FXCollections.observableArrayList(items);
        }

        // 4) Printer job
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        // Single-sided output is forced before the dialog is shown.
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        if (!job.showPrintDialog(tv.getScene().getWindow())) {
            return;
        }

        // The title probe uses the same text, font and width as the printed title so its height is
        // accurate.
        final String titleText = "Current ↔ CSV Parameter Comparison";
        // The probe bar is laid out only to measure its height.
        HBox titleProbe = makeTitleBar(titleText, FONT_PTS, PRINT_W, "Page 1 of 1");
        titleProbe.applyCss();
        titleProbe.layout();

        // ===== Pagination capacity =====
        final double HDR_H = titleProbe.getBoundsInLocal().getHeight();
        // Space left for data rows after the measured title, the group header and the trailing
        // gap.
        final double AVAIL_H_PER_PAGE = PRINT_H - HDR_H - GROUP_H - GAP_AFTER_TBL;
        // The same floor-to-at-least-one rule as the drive comparison. For example, 723 usable
        // points over 10-point rows gives 72 rows.
        final int ROWS_PER_PAGE = Math.max(1, (int) Math.floor(AVAIL_H_PER_PAGE / ROW_H));
        // 5) Column model: four columns per side plus a narrow divider, total 100%
        final double COL_NAME_SIDE = 9.252669039145907;          // Drive Name (pos&neg)
        // Each side uses the same four widths, so matching columns on the left and right are
        // equally wide.
        final double COL_LOC = 9.252669039145907;          // Location   (pos&neg)
        final double COL_DESC = 15.658362989323843;          // Description(pos&neg)
        final double COL_VALUE = 15.658362989323843;         // Value (pos&neg)
        final double COL_DIV = 0.3558718861209964;    // single divider

        // 6) Build pages
        int totalPages = (int) Math.ceil(fullData.size() / (double) Math.max(1, ROWS_PER_PAGE));
        // Page numbers start at 1 for the "Page x of y" label.
        int pageNum = 1;

        // The loop walks the snapshot in ROWS_PER_PAGE slices. Empty data skips it entirely.
        for (int from = 0; from < fullData.size();) {
            int to = Math.min(fullData.size(), from + ROWS_PER_PAGE);
            List<CurCsvRow> slice = fullData.subList(from, to);

            // The page root is fixed to the printable size for every page.
            Pane pageRoot = new Pane(); // use Pane to allow manual sizing
            pageRoot.setMinSize(PRINT_W, PRINT_H);
            pageRoot.setPrefSize(PRINT_W, PRINT_H);
            pageRoot.setMaxSize(PRINT_W, PRINT_H);

            VBox pageContent = new VBox(4);
            pageContent.setPadding(new Insets(0));
            pageContent.setPrefWidth(PRINT_W);

            // Title
            HBox titleBar = makeTitleBar("Current ↔ CSV Parameter Comparison", FONT_PTS, PRINT_W, "Page " + pageNum + " of " + Math.max(1, totalPages));
            pageContent.getChildren().add(titleBar);

            // Table
            GridPane grid = new GridPane();
            // Zero vertical gap keeps rows exactly ROW_H apart.
            grid.setVgap(0);
            // This grid keeps a 6-point gap between columns, on top of the percent widths.
            grid.setHgap(6);
            grid.setPrefWidth(PRINT_W);
            grid.setStyle("-fx-font-size:" + FONT_PTS + "px;");
            // Column constraints (pos+neg per group)
            grid.getColumnConstraints().clear();
            // Nine columns: 0-3 for current values, 4 for the divider, and 5-8 for CSV values.
            // Cell indices below depend on this order.
            grid.getColumnConstraints().addAll(
                    percentCol(COL_NAME_SIDE), percentCol(COL_LOC), percentCol(COL_DESC), percentCol(COL_VALUE), percentCol(COL_DIV),
                    percentCol(COL_NAME_SIDE), percentCol(COL_LOC), percentCol(COL_DESC), percentCol(COL_VALUE)
            );

            // Row 0: group headers "Current Parameters" (cols 0-3) and csvHeader (cols 5-8)
            int rIdx = 0;
            // Group headers label the two halves, with the right half titled by the caller's
            // csvHeader.
            Label gHdrLeft = makeGroupHeader("Current Parameters", GROUP_H);
            Label gHdrRight = makeGroupHeader(csvHeader, GROUP_H);

            // Place left group header (columns 0..3); right group header (5..8)
            grid.add(gHdrLeft, 0, rIdx);
            // The left header spans the four current columns and leaves column 4 free for the
            // divider.
            GridPane.setColumnSpan(gHdrLeft, 4);
            GridPane.setHalignment(gHdrLeft, HPos.CENTER);

            // The right header starts after the divider and spans columns 5 through 8.
            grid.add(gHdrRight, 5, rIdx);
            GridPane.setColumnSpan(gHdrRight, 4);
            GridPane.setHalignment(gHdrRight, HPos.CENTER);
            rIdx++;

            // Row 1: headers for each side
            grid.add(makeHeader("Drive Name"), 0, rIdx);
            // Header columns match the data cell columns below exactly.
            grid.add(makeHeader("Location"), 1, rIdx);
            grid.add(makeHeader("Description"), 2, rIdx);
            grid.add(makeHeader("Value"), 3, rIdx);

            // center divider
            grid.add(makeDivider(), 4, rIdx);

            grid.add(makeHeader("Drive Name"), 5, rIdx);
            grid.add(makeHeader("Location"), 6, rIdx);
            grid.add(makeHeader("Description"), 7, rIdx);
            grid.add(makeHeader("Value"), 8, rIdx);
            rIdx++;

            // Rows
            for (CurCsvRow rd : slice) {
                // Each row is shaded as a whole when shouldHighlightRow says so.
                boolean highlight = shouldHighlightRow(rd);

                String curDrive = safe(rd.curDriveProperty().get());
                String curLoc = safe(rd.curLocProperty().get());
                String curDesc = safe(rd.curDescProperty().get());
                String curVal = safe(rd.curValProperty().get());

                String csvDrive = safe(rd.csvDriveProperty().get());
                String csvLoc = safe(rd.csvLocProperty().get());
                String csvDesc = safe(rd.csvDescProperty().get());
                String csvVal = safe(rd.csvValProperty().get());

                // left side
                grid.add(makeCell(curDrive, ROW_H, highlight), 0, rIdx);
                // All cells use the same ROW_H so the page holds the number of rows counted above.
                grid.add(makeCell(curLoc, ROW_H, highlight), 1, rIdx);
                grid.add(makeCell(curDesc, ROW_H, highlight), 2, rIdx);
                grid.add(makeCell(curVal, ROW_H, highlight), 3, rIdx);

                // center divider
                grid.add(makeDivider(), 4, rIdx);

                // right side
                grid.add(makeCell(csvDrive, ROW_H, highlight), 5, rIdx);
                grid.add(makeCell(csvLoc, ROW_H, highlight), 6, rIdx);
                grid.add(makeCell(csvDesc, ROW_H, highlight), 7, rIdx);
                grid.add(makeCell(csvVal, ROW_H, highlight), 8, rIdx);

                rIdx++;
            }

            // The grid sits under the title in the page content.
            pageContent.getChildren().add(grid);

            // Fill page (use absolute layout to avoid unmanaged child problems)
            pageContent.setManaged(false);
            // Unmanaged content is placed and sized by hand to fill the page root.
            pageContent.setLayoutX(0);
            pageContent.setLayoutY(0);
            pageContent.resizeRelocate(0, 0, PRINT_W, PRINT_H);

            pageRoot.getChildren().add(pageContent);

            // Prime CSS/layout
            pageRoot.applyCss();
            pageRoot.layout();
            pageRoot.resize(PRINT_W, PRINT_H);

            // The loop breaks on the first refused page.
            boolean ok = job.printPage(pl, pageRoot);
            if (!ok) {
                break;
            }

            // Moves to the next slice and page number.
            from = to;
            pageNum++;
        }

        // The job is ended after the loop, as in the drive comparison.
        job.endJob();
    }

/*
 * Builds paginated printouts of three kinds of table data: a side-by-side comparison of current
 * and imported parameters, a menu-map conflict report and a parameter upload summary. It also
 * holds small string and description helpers. Each print method copies the table's items and opens
 * the default printer's dialog on the table's window. It then measures the fixed page header to
 * work out how many fixed-height rows fit, and for each slice builds a detached Pane of exactly
 * the printable size, lays it out and hands it to the PrinterJob. The make* and percentCol helpers
 * supply the labels, title bar, divider and column constraints that the pages share, so changing
 * one changes every report that uses it.
 */

    /**
     * Prints the table's rows as a nine-column grid: four columns of current values, a thin
     * divider column and four columns of imported values, under headings supplied by the caller.
     * Returns silently when there is no table or scene, no default printer or no job, or when the
     * user cancels the dialog. A page the job refuses stops the loop, and endJob still runs.
     */
    private void printComparisonCsvToCsv(
            TableView<CurCsvRow> source,
            String title,
            String currentHeading,
            String importedHeading) {
        // The scene is required because its window later becomes the owner of the print dialog.
        if (source == null || source.getScene() == null) {
            return;
        }

        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        // Letter paper, portrait, with 12-point margins on every side; the printable width and
        // height read next come from this layout, and every page pane is sized to them.
        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.PORTRAIT,
                12.0,
                12.0,
                12.0,
                12.0);

        double pageWidth = pageLayout.getPrintableWidth();
        double pageHeight = pageLayout.getPrintableHeight();

        // The 7.0 title size still prints at 10px, because makePageTitle and makeTitleBar use
        // max(10, size + 1).
        double titleFont = 7.0;
        double headerFont = 7.0;
        // rowPx is the fixed height of every data cell and also the divisor for rows per page;
        // textPaddingPx holds back one row plus two more points from the body.
        double rowPx = Math.ceil(10.0);
        double textPaddingPx = rowPx + 2.0;

        // The nine column percentages (two drive, two location, two description, two value and one
        // divider) add up to 100, so the grid fills the printable width; change them together.
        double driveColumnPercent = 9.252669039145907;
        double locationColumnPercent = 9.252669039145907;
        double descriptionColumnPercent = 15.658362989323843;
        double valueColumnPercent = 15.658362989323843;
        double dividerColumnPercent = 0.3558718861209964;

        // Copying the items means the print works from a snapshot; a null item list becomes an
        // empty list, in which case the loop below prints no page.
        ObservableList<CurCsvRow> rows = source.getItems() == null
                ? FXCollections.observableArrayList()
                : FXCollections.observableArrayList(source.getItems());

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }

        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        // showPrintDialog returns false when the user cancels, and the method returns before any
        // page is built.
        if (!job.showPrintDialog(source.getScene().getWindow())) {
            return;
        }

        // The title is measured on its own Text so its wrapped height can be subtracted before
        // rows per page are known.
        Node titlePreview = makePageTitle(title, titleFont, pageWidth);
        titlePreview.applyCss();
        double titleBlockHeight = titlePreview.getBoundsInLocal().getHeight();
        // Fixed allowance for the group header row, also passed to makeGroupHeader so the measured
        // and the printed heights agree.
        double groupHeaderHeight = Math.ceil(13.0);

        // Space left for data rows after the title, the group header row and padding
        double availableBodyHeight =
                pageHeight
                        - titleBlockHeight
                        - groupHeaderHeight
                        - textPaddingPx;

        // Worked example: with a printable height of 768, a title 14 high, the 13 header allowance
        // and 12 padding, the body gets 729, and floor(729 / 10) gives 72 rows. The max keeps at
        // least one row per page when the header leaves no room.
        int rowsPerPage = Math.max(
                1,
                (int) Math.floor(availableBodyHeight / rowPx));

        // 150 rows at 72 per page gives ceil(2.08) = 3 pages; with no rows the result is 0, but
        // then the loop prints nothing.
        int totalPages = (int) Math.ceil(rows.size() / (double) rowsPerPage);

        for (int startIndex = 0; startIndex < rows.size(); startIndex += rowsPerPage) {
            int endIndex = Math.min(rows.size(), startIndex + rowsPerPage);
            List<CurCsvRow> pageRows = rows.subList(startIndex, endIndex);
            // startIndex is always a multiple of rowsPerPage, so this division is exact: start 144
            // at 72 per page is page 3.
            int pageNumber = (startIndex / rowsPerPage) + 1;

            // Min, pref and max are all pinned so the pane is exactly one printable page, whatever
            // its children ask for.
            Pane pagePane = new Pane();
            pagePane.setMinSize(pageWidth, pageHeight);
            pagePane.setPrefSize(pageWidth, pageHeight);
            pagePane.setMaxSize(pageWidth, pageHeight);

            VBox body = new VBox(4);
            body.setPadding(new Insets(0));
            body.setPrefWidth(pageWidth);

            // Rebuilt per page because the page label differs; its title follows the same font
            // rule as the preview measured above.
            HBox titleBar = makeTitleBar(
                    title,
                    titleFont,
                    pageWidth,
                    "Page " + pageNumber + " of " + totalPages);
            body.getChildren().add(titleBar);

            GridPane tablePrint = new GridPane();
            tablePrint.setVgap(0.0);
            tablePrint.setHgap(6.0);
            tablePrint.setPrefWidth(pageWidth);
            tablePrint.setStyle("-fx-font-size:" + headerFont + "px;");

            // The addAll order must match the column indexes used below, with index 4 as the
            // divider.
            tablePrint.getColumnConstraints().clear();
            tablePrint.getColumnConstraints().addAll(
                    percentCol(driveColumnPercent),
                    percentCol(locationColumnPercent),
                    percentCol(descriptionColumnPercent),
                    percentCol(valueColumnPercent),
                    percentCol(dividerColumnPercent),
                    percentCol(driveColumnPercent),
                    percentCol(locationColumnPercent),
                    percentCol(descriptionColumnPercent),
                    percentCol(valueColumnPercent));

            int gridRow = 0;

            Label currentGroup = makeGroupHeader(currentHeading, groupHeaderHeight);
            Label importedGroup = makeGroupHeader(importedHeading, groupHeaderHeight);

            // Each group heading spans the four data columns of its side, 0 to 3 and 5 to 8, which
            // leaves column 4 to the divider.
            tablePrint.add(currentGroup, 0, gridRow);
            GridPane.setColumnSpan(currentGroup, 4);
            GridPane.setHalignment(currentGroup, HPos.CENTER);

            tablePrint.add(importedGroup, 5, gridRow);
            GridPane.setColumnSpan(importedGroup, 4);
            GridPane.setHalignment(importedGroup, HPos.CENTER);

            gridRow++;

            tablePrint.add(makeHeader("Drive Name"), 0, gridRow);
            tablePrint.add(makeHeader("Location"), 1, gridRow);
            tablePrint.add(makeHeader("Description"), 2, gridRow);
            tablePrint.add(makeHeader("Value"), 3, gridRow);

            tablePrint.add(makeDivider(), 4, gridRow);

            tablePrint.add(makeHeader("Drive Name"), 5, gridRow);
            tablePrint.add(makeHeader("Location"), 6, gridRow);
            tablePrint.add(makeHeader("Description"), 7, gridRow);
            tablePrint.add(makeHeader("Value"), 8, gridRow);

            gridRow++;

            for (CurCsvRow row : pageRows) {
                // Both halves of a row share one highlight flag, so a flagged row is tinted on the
                // current and the imported side together.
                boolean highlight = shouldHighlightRow(row);
                // Each current field is read next to its CSV counterpart; the column index of each
                // cell added below must match the header placed above it.
                String currentDrive = safe(row.curDriveProperty().get());
                String currentLocation = safe(row.curLocProperty().get());
                String currentDescription = safe(row.curDescProperty().get());
                String currentValue = safe(row.curValProperty().get());
                String csvDrive = safe(row.csvDriveProperty().get());
                String csvLocation = safe(row.csvLocProperty().get());
                String csvDescription = safe(row.csvDescProperty().get());
                String csvValue = safe(row.csvValProperty().get());

                tablePrint.add(makeCell(currentDrive, rowPx, highlight), 0, gridRow);
                tablePrint.add(makeCell(currentLocation, rowPx, highlight), 1, gridRow);
                tablePrint.add(makeCell(currentDescription, rowPx, highlight), 2, gridRow);
                tablePrint.add(makeCell(currentValue, rowPx, highlight), 3, gridRow);

                tablePrint.add(makeDivider(), 4, gridRow);

                tablePrint.add(makeCell(csvDrive, rowPx, highlight), 5, gridRow);
                tablePrint.add(makeCell(csvLocation, rowPx, highlight), 6, gridRow);
                tablePrint.add(makeCell(csvDescription, rowPx, highlight), 7, gridRow);
                tablePrint.add(makeCell(csvValue, rowPx, highlight), 8, gridRow);

                gridRow++;
            }

            body.getChildren().add(tablePrint);

            // As an unmanaged child, the VBox is skipped by the Pane's own layout pass, so the
            // explicit resizeRelocate is what fixes it at the origin at full page size.
            body.setManaged(false);
            body.setLayoutX(0);
            body.setLayoutY(0);
            body.resizeRelocate(0, 0, pageWidth, pageHeight);

            pagePane.getChildren().add(body);
            // The pane is never shown in a window, so CSS and layout are applied by hand here,
            // which computes sizes and styles before the page is printed.
            pagePane.applyCss();
            pagePane.layout();
            pagePane.resize(pageWidth, pageHeight);

            // printPage returns false when the page could not be printed; the loop stops there,
            // and endJob below still closes the job with the pages already sent.
            boolean printed = job.printPage(pageLayout, pagePane);
            if (!printed) {
                break;
            }
        }

        job.endJob();
    }

    /**
     * Prints one row per MenuMapConflict, showing the current parameter, the imported parameter
     * and the differences side by side, under a fixed title and explanatory sentence on every
     * page. It uses the same early returns and page loop as the comparison print.
     */
    private void printMenuMapConflicts(TableView<MenuMapConflict> source) {
        if (source == null || source.getScene() == null) {
            return;
        }

        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.PORTRAIT,
                12.0, 12.0, 12.0, 12.0);

        double pageWidth = pageLayout.getPrintableWidth();
        double pageHeight = pageLayout.getPrintableHeight();
        double titleFont = 10.0;
        // rowHeight is the min and pref height of each wrapped cell and the divisor for rows per
        // page, so every conflict counts as one row whatever its text length.
        double rowHeight = 70.0;
        double sectionGap = 14.0;

        ObservableList<MenuMapConflict> rows = source.getItems() == null
                ? FXCollections.observableArrayList()
                : FXCollections.observableArrayList(source.getItems());

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        if (!job.showPrintDialog(source.getScene().getWindow())) {
            return;
        }

        // The title bar is measured with a placeholder page label, because the real page total
        // depends on this very height.
        String title = "Menu Map Conflict Report";
        HBox titleBar = makeTitleBar(title, titleFont, pageWidth, "Page 1 of 1");
        titleBar.applyCss();
        titleBar.layout();
        double titleBarHeight = titleBar.getBoundsInLocal().getHeight();

        // Measured on a throwaway Text at the page width, with 8 added as room below it. The same
        // sentence is rebuilt for each page further down, so both copies must stay identical for
        // the measurement to hold.
        Text intro = new Text("Parameter upload aborted because the drive menu map does not match the CSV.");
        intro.setStyle("-fx-font-size:" + 10.0 + "px;");
        intro.setWrappingWidth(pageWidth);
        intro.applyCss();
        double introHeight = intro.getBoundsInLocal().getHeight() + 8.0;

        // Worked example: a printable height of 768, a title bar of 14, an intro of 22 and the 14
        // gap leave 718, and floor(718 / 70) = 10 conflicts per page.
        double availableBodyHeight = pageHeight - titleBarHeight - introHeight - sectionGap;
        int rowsPerPage = Math.max(1, (int) Math.floor(availableBodyHeight / rowHeight));
        // The max keeps the label at least "of 1", though with no conflicts the loop prints
        // nothing.
        int totalPages = Math.max(1, (int) Math.ceil(rows.size() / (double) rowsPerPage));

        // start and page advance together, so page always equals start / rowsPerPage + 1.
        for (int start = 0, page = 1; start < rows.size(); start += rowsPerPage, page++) {
            List<MenuMapConflict> pageRows = rows.subList(start, Math.min(rows.size(), start + rowsPerPage));

            Pane pagePane = new Pane();
            pagePane.setMinSize(pageWidth, pageHeight);
            pagePane.setPrefSize(pageWidth, pageHeight);
            pagePane.setMaxSize(pageWidth, pageHeight);

            VBox body = new VBox(4);
            body.setPadding(new Insets(0));
            body.setPrefWidth(pageWidth);

            HBox pageTitleBar = makeTitleBar(title, titleFont, pageWidth, "Page " + page + " of " + totalPages);
            body.getChildren().add(pageTitleBar);

            Text pageIntro = new Text("Parameter upload aborted because the drive menu map does not match the CSV.");
            pageIntro.setStyle("-fx-font-size:" + 10.0 + "px;");
            pageIntro.setWrappingWidth(pageWidth);
            body.getChildren().add(pageIntro);

            GridPane printGrid = new GridPane();
            printGrid.setVgap(0.0);
            printGrid.setHgap(4.0);
            printGrid.setPrefWidth(pageWidth);
            printGrid.setStyle("-fx-font-size:" + 10.0 + "px;");
            printGrid.getColumnConstraints().setAll(
                    percentCol(25.0),
                    percentCol(25.0),
                    percentCol(50.0));

            int row = 0;
            printGrid.add(makeHeader("Current Parameter"), 0, row);
            printGrid.add(makeHeader("Imported Parameter"), 1, row);
            printGrid.add(makeHeader("Differences Observed"), 2, row);
            row++;

            for (MenuMapConflict item : pageRows) {
                // highlight is always false here, so conflict rows are never tinted.
                printGrid.add(makeWrappedPrintCell(item.getCurrentParameter(), rowHeight, false), 0, row);
                printGrid.add(makeWrappedPrintCell(item.getImportedParameter(), rowHeight, false), 1, row);
                printGrid.add(makeWrappedPrintCell(item.getDifferences(), rowHeight, false), 2, row);
                row++;
            }

            body.getChildren().add(printGrid);
            body.setManaged(false);
            body.resizeRelocate(0, 0, pageWidth, pageHeight);
            pagePane.getChildren().add(body);
            pagePane.applyCss();
            pagePane.layout();
            pagePane.resize(pageWidth, pageHeight);

            if (!job.printPage(pageLayout, pagePane)) {
                break;
            }
        }

        job.endJob();
    }

    /**
     * Prints the upload results on landscape Letter paper, eight columns per row, with the
     * caller's summary text repeated beneath the title on every page. Rows whose status reads
     * Failed are tinted. Early returns and paging follow the other two print methods.
     */
    private void printParameterUploadSummary(
            TableView<ParameterUploadSummaryItem> source,
            String summaryValue) {
        if (source == null || source.getScene() == null) {
            return;
        }

        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.LANDSCAPE,
                12.0, 12.0, 12.0, 12.0);

        double pageWidth = pageLayout.getPrintableWidth();
        double pageHeight = pageLayout.getPrintableHeight();
        double titleFont = 10.0;
        double rowHeight = 30.0;
        double sectionGap = 14.0;

        ObservableList<ParameterUploadSummaryItem> rows = source.getItems() == null
                ? FXCollections.observableArrayList()
                : FXCollections.observableArrayList(source.getItems());

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        if (!job.showPrintDialog(source.getScene().getWindow())) {
            return;
        }

        String title = "Parameter Upload Summary";
        HBox titleBar = makeTitleBar(title, titleFont, pageWidth, "Page 1 of 1");
        titleBar.applyCss();
        titleBar.layout();
        double titleBarHeight = titleBar.getBoundsInLocal().getHeight();

        // Measured at the page width in the same way as the conflict intro; a long summary takes
        // room from the rows, though rows per page never falls below one.
        Text summary = new Text(safe(summaryValue));
        summary.setStyle("-fx-font-size:" + 10.0 + "px;");
        summary.setWrappingWidth(pageWidth);
        summary.applyCss();
        double summaryHeight = summary.getBoundsInLocal().getHeight() + 8.0;

        double availableBodyHeight = pageHeight - titleBarHeight - summaryHeight - sectionGap;
        // Example: a landscape printable height of 588, a title bar of 14, a summary of 22 and the
        // 14 gap leave 538, and floor(538 / 30) = 17 rows per page.
        int rowsPerPage = Math.max(1, (int) Math.floor(availableBodyHeight / rowHeight));
        int totalPages = Math.max(1, (int) Math.ceil(rows.size() / (double) rowsPerPage));

        for (int start = 0, page = 1; start < rows.size(); start += rowsPerPage, page++) {
            List<ParameterUploadSummaryItem> pageRows = rows.subList(start, Math.min(rows.size(), start + rowsPerPage));

            Pane pagePane = new Pane();
            pagePane.setMinSize(pageWidth, pageHeight);
            pagePane.setPrefSize(pageWidth, pageHeight);
            pagePane.setMaxSize(pageWidth, pageHeight);

            VBox body = new VBox(4);
            body.setPadding(new Insets(0));
            body.setPrefWidth(pageWidth);

            HBox pageTitleBar = makeTitleBar(title, titleFont, pageWidth, "Page " + page + " of " + totalPages);
            body.getChildren().add(pageTitleBar);

            Text pageSummary = new Text(safe(summaryValue));
            pageSummary.setStyle("-fx-font-size:" + 10.0 + "px;");
            pageSummary.setWrappingWidth(pageWidth);
            body.getChildren().add(pageSummary);

            GridPane printGrid = new GridPane();
            printGrid.setVgap(0.0);
            printGrid.setHgap(4.0);
            printGrid.setPrefWidth(pageWidth);
            printGrid.setStyle("-fx-font-size:" + 10.0 + "px;");
            // Eight percentages that add up to 100, in the same order as the header cells below.
            printGrid.getColumnConstraints().setAll(
                    percentCol(8.0),
                    percentCol(10.0),
                    percentCol(8.0),
                    percentCol(18.0),
                    percentCol(10.0),
                    percentCol(10.0),
                    percentCol(10.0),
                    percentCol(26.0));

            int row = 0;
            printGrid.add(makeHeader("Status"), 0, row);
            printGrid.add(makeHeader("Drive"), 1, row);
            printGrid.add(makeHeader("Location"), 2, row);
            printGrid.add(makeHeader("Description"), 3, row);
            printGrid.add(makeHeader("Original"), 4, row);
            printGrid.add(makeHeader("Requested"), 5, row);
            printGrid.add(makeHeader("Final"), 6, row);
            printGrid.add(makeHeader("Notes"), 7, row);
            row++;

            for (ParameterUploadSummaryItem item : pageRows) {
                // The comparison ignores case, so FAILED and failed also tint the row; a null
                // status is never treated as failed.
                boolean failed = "Failed".equalsIgnoreCase(item.getStatus());
                printGrid.add(makeWrappedPrintCell(item.getStatus(), rowHeight, failed), 0, row);
                printGrid.add(makeWrappedPrintCell(item.getDriveName(), rowHeight, failed), 1, row);
                printGrid.add(makeWrappedPrintCell(item.getLocation(), rowHeight, failed), 2, row);
                printGrid.add(makeWrappedPrintCell(item.getDescription(), rowHeight, failed), 3, row);
                printGrid.add(makeWrappedPrintCell(item.getOriginalValue(), rowHeight, failed), 4, row);
                printGrid.add(makeWrappedPrintCell(item.getRequestedValue(), rowHeight, failed), 5, row);
                printGrid.add(makeWrappedPrintCell(item.getFinalValue(), rowHeight, failed), 6, row);
                printGrid.add(makeWrappedPrintCell(item.getNotes(), rowHeight, failed), 7, row);
                row++;
            }

            body.getChildren().add(printGrid);
            body.setManaged(false);
            body.resizeRelocate(0, 0, pageWidth, pageHeight);
            pagePane.getChildren().add(body);
            pagePane.applyCss();
            pagePane.layout();
            pagePane.resize(pageWidth, pageHeight);

            if (!job.printPage(pageLayout, pagePane)) {
                break;
            }
        }

        job.endJob();
    }

    /**
     * Adds five percentage columns that may grow and may shrink to zero width, unlike percentCol,
     * which sets only the percentage. Each call appends, so calling it twice on one grid doubles
     * the columns.
     */
    private void addPrintColumnConstraints(GridPane grid) {
        double[] percentages = {
                15d, 12d, 25d, 25d, 10d
        };

        for (double percent : percentages) {
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setPercentWidth(percent);
            constraint.setHgrow(Priority.ALWAYS);
            constraint.setMinWidth(0);
            grid.getColumnConstraints().add(constraint);
        }
    }

    private void addPrintHeaderCell(GridPane grid, String text, int column, int row) {
        Label label = createPrintLabel(text, true);
        GridPane.setHalignment(label, HPos.CENTER);
        grid.add(label, column, row);
    }

    private void addPrintCell(GridPane grid, String text, int column, int row) {
        Label label = createPrintLabel(text, false);
        grid.add(label, column, row);
    }

    private Label createPrintLabel(String text, boolean bold) {
        Label label = new Label(text);
        label.setFont(Font.font("System", bold ? FontWeight.BOLD : FontWeight.NORMAL, 9));
        label.setPadding(new Insets(1, 3, 1, 3));
        label.setMinHeight(14);
        label.setPrefHeight(14);
        label.setMaxHeight(14);
        label.setWrapText(false);
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinWidth(0);
        return label;
    }

    /**
     * Java picks this overload over the Object version whenever the argument's static type is
     * String.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses the message of the deepest cause, so the user sees the innermost failure rather than
     * the outer wrapper's text. A null ex, or a root with no message, gives "Unknown error."; the
     * fixed tail explains the 14-column rule and quoting.
     */
    private String getCsvReadFailureMessage(Throwable ex) {
        Throwable rootCause = ex;

        // Stops at the first throwable whose getCause is null, which for an exception with no
        // cause is ex itself.
        while (rootCause != null && rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        String detail = (rootCause != null && (rootCause.getMessage() != null)) ? rootCause.getMessage() : "Unknown error.";

        return "Failed to read CSV.\n\n" + detail + "\n\nThe parameter CSV format requires 14 columns per row. If the row contains a comma inside a value, quote that field or replace the comma with the correct decimal point.";
    }

    private String normalizedDescription(String description) {
        return ParameterDescriptionNormalizer.normalize(description);
    }

    private String comparableDescription(String description) {
        return ParameterDescriptionNormalizer.comparable(description);
    }

    /**
     * Both sides go through the same comparable form, so two descriptions that differ only in what
     * that form discards count as equal.
     */
    private boolean descriptionsMatch(String actual, String expected) {
        return comparableDescription(actual).equals(comparableDescription(expected));
    }

    /**
     * Unlike makeCell, text wraps and sits at the top left; min and pref height are the row
     * height, and no max height is set.
     */
    private Label makeWrappedPrintCell(String text, double rowHeight, boolean highlight) {
        Label label = new Label(safe(text));
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(rowHeight);
        label.setPrefHeight(rowHeight);
        label.setWrapText(true);
        label.setAlignment(Pos.TOP_LEFT);
        label.setStyle("-fx-padding: 1 2 1 2;"
                + "-fx-font-size: 10px;"
                + (highlight ? " -fx-background-color: #fff3cd;" : ""));
        return label;
    }

    /**
     * Only the percent width is set, so grow and minimum width keep their defaults.
     */
    private ColumnConstraints percentCol(double percent) {
        ColumnConstraints c = new ColumnConstraints();
        c.setPercentWidth(percent);
        return c;
    }

    /**
     * With a fontSize of 7 the style asks for max(10, 8.0) = 10.0px, so titles never print below
     * 10.
     */
    private Node makePageTitle(String title, double fontSize, double wrappingWidth) {
        Text t = new Text(safe(title));
        t.setStyle("-fx-font-size:" + Math.max(10, fontSize + 1) + "px; -fx-font-weight:bold;");
        t.setWrappingWidth(wrappingWidth);
        return t;
    }

    private Label makeHeader(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-padding: 0 2 2 2;");
        return l;
    }

    /**
     * Single-line cell of fixed min and pref height; overflowing text is cut and ends with the
     * ellipsis character. Highlighted cells get the same pale background as wrapped cells.
     */
    private Label makeCell(String text, double rowHeight, boolean highlight) {
        Label l = new Label(safe(text));
        l.setMaxWidth(Double.MAX_VALUE);
        l.setMinHeight(rowHeight);
        l.setPrefHeight(rowHeight);
        l.setWrapText(false);
        l.setEllipsisString("…");
        l.setStyle("-fx-padding: 0 2 0 2;" + (highlight ? " -fx-background-color: #fff3cd;" : ""));
        return l;
    }
    /**
     * An empty region filled with the looked-up accent colour; its width comes from the column it
     * sits in.
     */
    private Region makeDivider() {
        Region r = new Region();
        r.setStyle("-fx-background-color: -fx-accent;");
        return r;
    }

    /**
     * Uses a fixed font size of 9, separate from the grid's own font-size style; height is passed
     * in so it matches the header allowance the caller used for pagination.
     */
    private Label makeGroupHeader(String text, double height) {
        Label l = new Label(safe(text));
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        l.setMinHeight(height);
        l.setPrefHeight(height);
        l.setStyle("-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 0 2 2 2;");
        return l;
    }

    /**
     * The title text wraps at 80 percent of the width, and a spacer that takes all spare room
     * pushes the page label to the right edge. The title font is max(10, fontSize + 1) and the
     * label max(10, fontSize), so a fontSize of 10 gives 11 and 10.
     */
    private HBox makeTitleBar(String title, double fontSize, double wrappingWidth, String pageLabel) {
        Text t = new Text(safe(title));
        t.setStyle("-fx-font-size:" + Math.max(10, fontSize + 1) + "px; -fx-font-weight:bold;");
        t.setWrappingWidth(wrappingWidth * 0.80);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label pageNum = new Label(pageLabel);
        pageNum.setStyle("-fx-font-size:" + Math.max(10, fontSize) + "px; -fx-font-weight:bold;");

        HBox bar = new HBox(8, t, spacer, pageNum);
        bar.setPrefWidth(wrappingWidth);
        return bar;
    }

    /**
     * Accepts any object through String.valueOf; null gives an empty string rather than "null".
     */
    private String safeString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Any Throwable from the lookup becomes an empty string, including a NullPointerException from
     * a null parameter, and so does a null value.
     */
    private String safeValueString(Parameter parameter) {
        try {
            String value = parameter.getCurrentValue();
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

/*
 * Helpers for a JavaFX parameter view over drives. Reads of drive indexes, drive names and
 * parameter locations are wrapped so that any thrown error becomes a placeholder instead of an
 * exception. Drive names come from the parameter objects by reflection or from the header-detected
 * columns of a CSV file. Location keys are ordered by letter prefix and then by hex value. Values
 * of type 2 render as uppercase hex. Stages and dialogs are centered over a parent node only once
 * they are shown, when their size is known.
 */

	/**
	 * Catching Throwable also covers a null drive, whose NullPointerException becomes the same -1
	 * as a failing getter.
	 */
	private int safeIndex(Drive d) {
	     try {
	          return d.getDriveIndex();
	     } catch (Throwable T) {
	          return -1;
	     }
	}

	/**
	 * Text keys are trimmed and numeric keys become at least two uppercase hex digits, e.g. 10
	 * gives "0A" and 300 gives "12C"; a null value or any failure gives "?".
	 */
	private String safeLocationKey(Parameter p) {
	     try {
	          Object raw = null;
	          // The inner catch leaves raw null when the getter throws, so that case also ends as
	          // "?" below.
	          try {
	               raw = p.getParameterLocation();
	          } catch (Throwable T) {
	          }
	          if (raw instanceof String s) {
	               return s.trim();
	          }
	          if (raw instanceof Number n) {
	               return String.format("%02X", n.intValue());
	          }
	          return raw == null ? "?" : String.valueOf(raw).trim();
	     } catch (Throwable T) {
	          return "?";
	     }
	}

     /**
      * Nulls sort last, and keys starting with a letter sort before all others, grouped by that
      * letter. Within a group the rest of the key is compared as hex. "A2" precedes "A10" because
      * 0x2 < 0x10, and "B01" precedes "05" because it has a letter prefix.
      */
     private java.util.Comparator<String> locationComparator() {
          return (s1, s2) -> {
               if (s1 == null) {
                    return (s2 == null) ? 0 : 1;
               }
               if (s2 == null) {
                    return -1;
               }
               // Uppercasing makes prefixes and hex digits case-insensitive; an empty key gets
               // '\0', which falls into the non-letter group.
               s1 = s1.trim().toUpperCase();
               s2 = s2.trim().toUpperCase();
               char p1 = s1.isEmpty() ? '\0' : s1.charAt(0);
               char p2 = s2.isEmpty() ? '\0' : s2.charAt(0);
               boolean p1IsLetter = p1 >= 'A' && p1 <= 'Z';
               boolean p2IsLetter = p2 >= 'A' && p2 <= 'Z';
               if (p1IsLetter && !p2IsLetter) {
                    return -1;
               }
               if (!p1IsLetter && p2IsLetter) {
                    return 1;
               }
               // Two non-letter keys skip this and compare their whole text as hex, e.g. "1F" (31)
               // before "20" (32); note that "C3" counts as prefix C with remainder 3, not as
               // 0xC3.
               if (p1IsLetter && p2IsLetter && p1 != p2) {
                    return Character.compare(p1, p2);
               }

               // Same bucket → compare hex value of remainder when it’s valid hex.
               String h1 = p1IsLetter ? s1.substring(1) : s1;
               String h2 = p2IsLetter ? s2.substring(1) : s2;
               int v1, v2;
               try {
                    v1 = Integer.parseInt(h1, 16);
               } catch (Exception e) {
                    // Text that is not hex, is empty or exceeds int range maps to MAX_VALUE, so
                    // such keys tie with one another and sort after every parsable key in their
                    // group.
                    v1 = Integer.MAX_VALUE;
               }
               try {
                    v2 = Integer.parseInt(h2, 16);
               } catch (Exception e) {
                    v2 = Integer.MAX_VALUE;
               }
               return Integer.compare(v1, v2);
          };
     }

     /**
      * Never returns null: when the drive or its list is null, an immutable empty list is
      * returned.
      */
     private java.util.List<Parameter> getCurrentParametersForDrive(Drive drive) {
          return (drive != null && drive.getParameters() != null)
               ? drive.getParameters()
               : java.util.Collections.emptyList();
     }

     /**
      * Trims, turns em and en dashes into hyphens, collapses whitespace runs and uppercases, so "
      * drive – 1 " becomes "DRIVE - 1"; null becomes "".
      */
     private String canonicalDriveName(String s) {
          if (s == null) {
               return "";
          }
          return s.trim()
               .replace('—', '-')
               .replace('–', '-')
               .replaceAll("\\s+", " ")
               .toUpperCase();
     }

     private String normalizeLocation(String s) {
          return (s == null) ? "" : s.trim().toUpperCase();
     }

     /**
      * True when at least two of the three cells are header words, so "Drive Name", "Location",
      * "5" counts as a header row even with one data-looking cell.
      */
     private boolean isHeaderLike(String a, String b, String c) {
          a = canonicalDriveName(a);
          b = canonicalDriveName(b);
          c = canonicalDriveName(c);
          int score = 0;
          if (isHeaderToken(a)) score++;
          if (isHeaderToken(b)) score++;
          if (isHeaderToken(c)) score++;
          return score >= 2;
     }

     /**
      * Matching is exact and uppercase, so callers pass text through canonicalDriveName first.
      */
     private boolean isHeaderToken(String s) {
          if (s == null) {
               return false;
          }
          return s.equals("DRIVE NAME") || s.equals("LOCATION") || s.equals("DESCRIPTION") || s.equals("VALUE");
     }

     /**
      * The first name seen for each index wins through putIfAbsent; entries with no index, a blank
      * name or a header word as name are skipped.
      */
     private java.util.Map<Integer, String> buildCsvIndexToNameMap(java.util.List<Parameter> raw) {
          java.util.Map<Integer, String> map = new java.util.HashMap<>();
          for (Parameter p : raw) {
               Integer idx = tryGetDriveIndex(p);
               String name = safeString(tryGetDriveName(p)).trim();
               if (idx != null && !name.isBlank() && !isHeaderToken(canonicalDriveName(name))) {
                    map.putIfAbsent(idx, name);
               }
          }
          return map;
     }

     /**
      * Tries public getDriveName, then getDrive, on the runtime class. A missing method or a
      * throwing getter falls through to the next try and finally to "". The result may be any
      * object type.
      */
     private Object tryGetDriveName(Parameter p) {
          try {
               return p.getClass().getMethod("getDriveName").invoke(p);
          } catch (Throwable ignored) {
          }
          try {
               return p.getClass().getMethod("getDrive").invoke(p);
          } catch (Throwable ignored) {
          }
          return "";
     }

     /**
      * Numbers are truncated by intValue, and other values are parsed from their text, e.g. "7"
      * gives 7; any failure, including non-numeric text, gives null.
      */
     private Integer tryGetDriveIndex(Parameter p) {
          try {
               Object val = p.getClass().getMethod("getDriveIndex").invoke(p);
               if (val instanceof Number n) {
                    return n.intValue();
               }
               return val == null ? null : Integer.valueOf(String.valueOf(val));
          } catch (Throwable ignored) {
          }
          return null;
     }

     /**
      * Finds the name and index columns by trimmed lowercase header aliases, taking the first
      * match for each, then keys each row's name by its index. The LinkedHashMap keeps
      * first-appearance file order, and an I/O or parse error returns whatever was gathered so
      * far.
      */
     private java.util.Map<Integer, String> scanCsvDriveNames(java.io.File f) {
          java.util.Map<Integer, String> map = new java.util.LinkedHashMap<>();
          if (f == null || !f.isFile()) {
               return map;
          }
          try (java.io.BufferedReader br = java.nio.file.Files.newBufferedReader(f.toPath())) {
               String header = br.readLine();
               if (header == null) {
                    return map;
               }
               java.util.List<String> headers = parseCsvLine(header);
               int nameCol = -1;
               int idxCol = -1;
               for (int i = 0; i < headers.size(); i++) {
                    String h = headers.get(i) == null ? "" : headers.get(i).trim().toLowerCase();
                    if (nameCol < 0 && (h.equals("drive name") || h.equals("drivename") || h.equals("drive"))) {
                         nameCol = i;
                    }
                    if (idxCol < 0 && (h.equals("drive index") || h.equals("driveindex") || h.equals("index") || h.equals("drive #") || h.equals("drive no") || h.equals("drive id") || h.equals("driveid"))) {
                         idxCol = i;
                    }
               }
               // Without an index column no name can be keyed, so the map stays empty even when a
               // name column exists.
               if (idxCol < 0) {
                    return map;
               }
               String line;
               while ((line = br.readLine()) != null) {
                    java.util.List<String> cols = parseCsvLine(line);
                    if (idxCol >= cols.size()) {
                         continue;
                    }
                    String idxPiece = cols.get(idxCol);
                    if (idxPiece == null || idxPiece.isBlank()) {
                         continue;
                    }
                    Integer idx = null;
                    try {
                         // Decimal is tried first, then a "0x" prefix as hex: "12" gives 12,
                         // "0x1A" gives 26, and "1A" is skipped.
                         idx = Integer.valueOf(idxPiece.trim());
                    } catch (NumberFormatException ignored) {
                         String t = idxPiece.trim().toLowerCase();
                         if (t.startsWith("0x")) {
                              try {
                                   idx = Integer.parseInt(t.substring(2), 16);
                              } catch (Exception ignored2) {
                              }
                         }
                    }
                    if (idx == null) {
                         continue;
                    }
                    // A row without a name column or too short to reach it contributes nothing.
                    String name = (nameCol >= 0 && nameCol < cols.size()) ? cols.get(nameCol) : null;
                    if (name != null) {
                         name = name.trim();
                         if (!name.isEmpty() && !isHeaderToken(canonicalDriveName(name))) {
                              map.putIfAbsent(idx, name);
                         }
                    }
               }
          } catch (Exception ignored) {
          }
          return map;
     }

     /**
      * Splits on commas outside double quotes, and a doubled quote inside quotes yields one
      * literal quote. Fields are not trimmed, so a,"b,c","d""e" gives a, b,c and d"e. The last
      * field is always added, so "a," gives two fields and an empty line gives one.
      */
     private java.util.List<String> parseCsvLine(String line) {
          java.util.List<String> out = new java.util.ArrayList<>();
          if (line == null) {
               return out;
          }
          StringBuilder sb = new StringBuilder();
          boolean inQ = false;
          for (int i = 0; i < line.length(); i++) {
               char ch = line.charAt(i);
               if (ch == '"') {
                    if (inQ && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                         sb.append('"');
                         i++;
                    } else {
                         inQ = !inQ;
                    }
               } else if (ch == ',' && !inQ) {
                    out.add(sb.toString());
                    sb.setLength(0);
               } else {
                    sb.append(ch);
               }
          }
          out.add(sb.toString());
          return out;

     }

     /**
      * Preference order is the parameter's own non-header name, then the mapped name for its
      * index, then "Drive N", then "". A parameter named "Drive Name" with index 3 and no map
      * entry shows "Drive 3".
      */
     private String deriveCsvDisplayDriveName(Parameter p, java.util.Map<Integer, String> idxToName) {
          String name = safeString(tryGetDriveName(p)).trim();
          Integer idx = tryGetDriveIndex(p);
          if (!name.isEmpty() && !isHeaderToken(canonicalDriveName(name))) {
               return name;
          }
          if (idx != null) {
               String mapped = idxToName.get(idx);
               if (mapped != null && !mapped.isBlank()) {
                    return mapped.trim();
               }
               return "Drive " + idx;
          }
          return "";
     }

     /**
      * For type 2, 255 gives "0xFF", the text "0xab" gives "0xAB", and "-1" gives sixteen F's
      * through two's complement. Digit text beyond long range goes through BigInteger. Other types
      * use the value's plain text.
      */
     private String formatValueWithUnit(Parameter p) {
          if (p == null) {
               return "";
          }
          String display = "";
          try {
               // getType is parsed untrimmed, so padded or non-integer text throws and the empty
               // display is returned.
               int t = Integer.parseInt(p.getType());
               Object cv = p.getCurrentValue();
               if (t == 2) {
                    if (cv instanceof java.math.BigInteger bi) {
                         display = "0x" + bi.toString(16).toUpperCase();
                    } else if (cv instanceof Number n) {
                         display = "0x" + Long.toHexString(n.longValue()).toUpperCase();
                    } else if (cv != null) {
                         String s = String.valueOf(cv).trim();
                         if (s.matches("(?i)^0x[0-9a-f]+$")) {
                              display = "0x" + s.substring(2).toUpperCase();
                         } else if (s.matches("^[+-]?\\d+$")) {
                              try {
                                   long v = Long.parseLong(s);

                                   display = "0x" + Long.toHexString(v).toUpperCase();
                              } catch (NumberFormatException ignore) {
                                   try {
                                        java.math.BigInteger bi = new java.math.BigInteger(s);

                                        display = "0x" + bi.toString(16).toUpperCase();
                                   } catch (Exception ignore2) {
                                        display = s;
                                   }
                              }
                         } else {
                              display = s;
                         }
                    }
               } else {
                    display = cv == null ? "" : String.valueOf(cv);
               }

               // The unit is added only when both parts are non-empty, so a missing value never
               // shows a bare unit.
               String unit = safeString(p.getUnit());
               if (!display.isEmpty() && !unit.isEmpty()) {
                    display = display + " " + unit;
               }
          } catch (Throwable ignore) {
          }
          return display;
     }

     /**
      * The type is trimmed before parsing; a null or non-integer type, or a hex conversion that
      * throws, leaves the raw text unchanged.
      */
     private String formatParameterDisplayValue(Parameter p) {
          if (p == null) {
               return "";
          }

          String raw = safeValueString(p);
          try {
               int type = Integer.parseInt(p.getType().trim());
               return type == 2 ? formatHexParameterValue(raw) : raw;
          } catch (Exception ignored) {
               return raw;
          }
     }

     /**
      * "0xff" and "255" both give "0xFF", and other text comes back trimmed. Digit text beyond
      * long range makes parseLong throw to the caller.
      */
     private String formatHexParameterValue(String raw) {
          if (raw == null || raw.trim().isEmpty()) {
               return "";
          }
          String value = raw.trim();
          if (value.matches("(?i)^0x[0-9a-f]+$")) {
               return "0x" + value.substring(2).toUpperCase();
          }
          if (value.matches("^[+-]?\\d+$")) {
               long n = Long.parseLong(value);
               return "0x" + Long.toHexString(n).toUpperCase();
          }
          return value;
     }

     private String safe(String s) {
          return s == null ? "" : s;
     }

     /**
      * Gives "" for a null property or a property holding null; otherwise the trimmed value.
      */
     private String val(javafx.beans.property.StringProperty p) {
          return (p != null && p.get() != null) ? p.get().trim() : "";
     }

     /**
      * Collapses whitespace runs in the result of comparableDescription so that spacing
      * differences do not count.
      */
     private String canonText(String s) {
          return comparableDescription(s).replaceAll("\\s+", " ");
     }

     /**
      * Trimming, collapsing spaces and uppercasing make "1  a" and "1 A" compare equal.
      */
     private String canonValue(String s) {
          return (s == null) ? "" : s.trim().replaceAll("\\s+", " ").toUpperCase();
     }

     /**
      * Blocks the calling thread; on the JavaFX application thread this freezes the UI. An
      * interrupt ends the sleep early and restores the interrupt flag for callers.
      */
     public static void wait(int ms) {
          try {
               Thread.sleep(ms);
          } catch (InterruptedException ignored) {
               Thread.currentThread().interrupt();
          }
     }

     // Center JavaFX Stages and Dialogs on their parent nodes
     // Center a JavaFX Stage on a parent node (e.g., tableViewStackPane)
     private void centerStageOnNode(Stage stage, Node parent) {
          // The parent must already be in a scene placed on screen; otherwise the method returns
          // without changing the stage.
          if (stage == null || parent == null || parent.getScene() == null) {
               return;
          }
          Window owner = parent.getScene().getWindow();
          // localToScreen gives null when the node's scene has no window, which stops the
          // centering.
          Bounds b = parent.localToScreen(parent.getBoundsInLocal());
          if (b == null) {
               return;
          }
          // Position is set in onShown because the stage's width and height are known only after
          // it is shown. With the parent at x 100 and width 800 and a 400-wide stage, x = 100 +
          // (800 - 400) / 2 = 300. This replaces any earlier onShown handler.
          stage.setOnShown(e -> {
               stage.setX(b.getMinX() + (b.getWidth() - stage.getWidth()) / 2);
               stage.setY(b.getMinY() + (b.getHeight() - stage.getHeight()) / 2);
          });
          // JavaFX allows initOwner only before the stage is first shown, so this method must run
          // before show().
          if (owner != null) {
               stage.initOwner(owner);
          }
     }

     /**
      * Owner and modality are set before showing, as JavaFX requires; WINDOW_MODAL blocks only the
      * owner window. Unlike the stage version, the parent's bounds are read at show time.
      */
     private void centerDialogOnNode(javafx.scene.control.Dialog<?> dialog, Node parent) {
          if (dialog == null || parent == null || parent.getScene() == null) {
               return;
          }
          dialog.initOwner(parent.getScene().getWindow());
          dialog.initModality(Modality.WINDOW_MODAL);
          dialog.setOnShown(e -> {
               // A Dialog is backed by the window of its DialogPane's Scene
               Window dlgWindow = dialog.getDialogPane().getScene().getWindow();
               Bounds b = parent.localToScreen(parent.getBoundsInLocal());
               if (dlgWindow != null && b != null) {
                    dlgWindow.setX(b.getMinX() + (b.getWidth() - dlgWindow.getWidth()) / 2);
                    dlgWindow.setY(b.getMinY() + (b.getHeight() - dlgWindow.getHeight()) / 2);
               }
          });
     }

/*
 * Backs a JavaFX parameter table and its pop-up windows. Five text listeners filter Parameter rows
 * by unit, current value, description, location or drive name, and keep each step as a
 * SearchObject, so longer text narrows the newest result while shorter text goes through
 * removeSearchTerm. Other handlers feed the compare, conflict, upload-review and summary tables
 * with cell values and wrapping cells, and close stages, toggle selections or print. Background
 * Task callbacks for CSV upload, download and value editing unbind the loading label, close the
 * progress dialog and clear dialogOpened before they show a result or an alert.
 */

    /**
     * Cell factory for the non-divider CSV comparison columns. Each cell shows its text and, when
     * shouldHighlightRow flags its row, takes the diff pseudo-class that application.css colours.
     */
    private TableCell<CurCsvRow, String> createDiffCell(TableColumn<CurCsvRow, String> col) {
        return new TableCell<CurCsvRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused while scrolling, so the text and the highlight are set on
                // every update.
                CurCsvRow row = (empty || getTableRow() == null) ? null : getTableRow().getItem();
                boolean highlight = row != null && shouldHighlightRow(row);
                setText(empty ? null : item);
                pseudoClassStateChanged(DIFF_PSEUDO, highlight);
            }
        };
    }

    /**
     * Row factory for the CSV comparison tables; a row flagged by shouldHighlightRow gets the diff
     * pseudo-class.
     */
    private TableRow<CurCsvRow> createDiffRow(TableView<CurCsvRow> tableView) {
        return new TableRow<CurCsvRow>() {
            @Override
            protected void updateItem(CurCsvRow item, boolean empty) {
                super.updateItem(item, empty);
                pseudoClassStateChanged(DIFF_PSEUDO, !empty && item != null && shouldHighlightRow(item));
            }
        };
    }

    /**
     * By-drive version of the diff cell. The row is judged by shouldHighlightByDriveRow, which
     * reads the tagged columns of the given table.
     */
    private TableCell<ParamCompareRow, String> createByDriveDiffCell(TableView<ParamCompareRow> table,
                                                                   TableColumn<ParamCompareRow, String> col) {
        return new TableCell<ParamCompareRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                ParamCompareRow row = (empty || getTableRow() == null) ? null : getTableRow().getItem();
                boolean highlight = row != null && shouldHighlightByDriveRow(table, row);
                setText(empty ? null : item);
                pseudoClassStateChanged(DIFF_PSEUDO, highlight);
            }
        };
    }

    /**
     * By-drive version of the diff row, judged by shouldHighlightByDriveRow.
     */
    private TableRow<ParamCompareRow> createByDriveDiffRow(TableView<ParamCompareRow> table,
                                                           TableView<ParamCompareRow> tableView) {
        return new TableRow<ParamCompareRow>() {
            @Override
            protected void updateItem(ParamCompareRow item, boolean empty) {
                super.updateItem(item, empty);
                pseudoClassStateChanged(DIFF_PSEUDO, !empty && item != null && shouldHighlightByDriveRow(table, item));
            }
        };
    }

    /**
     * Divider cells show no text; the accent fill over the 3 px column draws the line.
     */
    private static <R> TableCell<R, String> createDividerCell(TableColumn<R, String> col) {
        return new TableCell<R, String>() {
            {
                setStyle("-fx-background-color: -fx-accent; -fx-padding: 0;");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
            }
        };
    }

    /**
     * Print button of the CSV-to-CSV window. Each side is headed by its file name, as in the
     * table's group columns.
     */
    private void onPrintCsvToCsvClicked(TableView<CurCsvRow> tableView, String title, String leftFileName,
                                        String rightFileName, ActionEvent event) {
        printComparisonCsvToCsv(tableView, title, leftFileName + " Parameters", rightFileName + " Parameters");
    }

    /**
     * Failure handler for the CSV-to-CSV read. It closes the waiting stage and reports the read
     * error.
     */
    private void onCsvToCsvReadFailed(Stage stage, Task<List<List<Parameter>>> task, WorkerStateEvent event) {
        stage.close();

        InputDialogs inputDialogs = new InputDialogs();
        inputDialogs.createAlertDialog(tableViewStackPane, "Warning!", getCsvReadFailureMessage(task.getException()));
    }

    /**
     * Success handler for the CSV-to-CSV read. The task returns the left file's list at index 0
     * and the right file's at index 1.
     */
    private void onCsvToCsvReadSucceeded(Stage stage, Task<List<List<Parameter>>> task, File leftFile, File rightFile,
                                         WorkerStateEvent event) {
        stage.close();

        List<List<Parameter>> parameterLists = task.getValue();
        buildCsvToCsvParameterTable(leftFile, parameterLists.get(0), rightFile, parameterLists.get(1));
    }

    /**
     * Print button of the current-to-CSV window; the CSV side is headed by the file name, as in
     * the table's group column.
     */
    private void onPrintCurrentToCsvClicked(TableView<CurCsvRow> tableView, String csvFileName, ActionEvent event) {
        printComparisonCurrentToCsv(tableView, csvFileName + " Parameters");
    }

    /**
     * Failure handler for the current-to-CSV read. It closes the waiting stage and reports the read
     * error.
     */
    private void onCurrentToCsvReadFailed(Stage stage, Task<List<Parameter>> task, WorkerStateEvent event) {
        stage.close();

        InputDialogs inputDialogs = new InputDialogs();
        inputDialogs.createAlertDialog(tableViewStackPane, "Warning!", getCsvReadFailureMessage(task.getException()));
    }

    /**
     * Success handler for the export task. It closes the progress stage first, then builds the
     * current-versus-CSV table from the chosen file and the list the task returned.
     */
    private void onCurrentToCsvReadSucceeded(Stage stage, File selectedFile, Task<List<Parameter>> task,
                                              WorkerStateEvent event) {
        stage.close();

        // Read inside the succeeded handler, so getValue is the list the task finished with.
        List<Parameter> csvParameterList = task.getValue();
        buildCurrentToCsvParameterTable(selectedFile, csvParameterList);
    }

    /**
     * Compare button handler. It checks the drive count before printing: with 6 drives selected,
     * the limit dialog shows the count 6 and nothing is printed, while 5 or fewer go on to
     * printComparisonCurrentByDrive.
     */
    private void onPrintByDriveComparisonClicked(List selectedDrives, TableView<ParamCompareRow> tableView, ActionEvent event) {
        int selectedDriveCount = selectedDrives.size();

        if (selectedDriveCount > 5) {
            InputDialogs inputDialogs = new InputDialogs();
            inputDialogs.showDriveLimitDialog(tableViewStackPane, selectedDriveCount);
            return;
        }

        printComparisonCurrentByDrive(tableView, selectedDrives);
    }

    /**
     * Value column for one drive. driveIndex is fixed per column, so each column reads its own
     * slot of the row, and the row's own property is returned so the cell follows later changes.
     */
    private static ObservableValue compareDriveValue(int driveIndex, TableColumn.CellDataFeatures<ParamCompareRow, String> cellData) {
        return cellData.getValue().getValueProperty(driveIndex);
    }

    /**
     * Description column for one drive, read by the same per-column driveIndex as the value
     * column.
     */
    private static ObservableValue compareDescriptionValue(int driveIndex, TableColumn.CellDataFeatures<ParamCompareRow, String> cellData) {
        return cellData.getValue().getDescProperty(driveIndex);
    }

    /**
     * Location column, shared by all drives and bound to the row's live property.
     */
    private static ObservableValue compareLocationValue(TableColumn.CellDataFeatures<ParamCompareRow, String> cellData) {
        return cellData.getValue().locationProperty();
    }

    // Search by unit: narrows the last result while text is added, otherwise rebuilds from the stored search terms
    private void onUnitSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Built fresh on every keystroke; it becomes the table's items when it has matches, and it
        // is stored inside the new search step.
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        // First search step: every master row is tested, and the matches are kept as the first
        // step, tagged 5.
        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getUnit(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 5, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            // Longer text only re-tests the newest step's rows. After "k" has matched some rows,
            // typing "kw" scans just those rows rather than the master list. Equal or shorter text
            // (a deletion or a cleared field) goes to removeSearchTerm with tag 5.
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getUnit(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 5, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 5, newValue);
            }
        }

        // The table gets an empty list before either branch, so the list it showed (the master
        // list at first) keeps its rows. With no match the table is left empty, and the
        // placeholder appears instead of stale rows.
        parameterTableView.setItems(FXCollections.observableArrayList());

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Current-value search listener. It follows the same steps as the unit listener but matches
     * getCurrentValue and tags its steps 4.
     */
    private void onValueSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getCurrentValue(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 4, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getCurrentValue(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 4, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 4, newValue);
            }
        }

        parameterTableView.setItems(FXCollections.observableArrayList());

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Description search listener. It follows the same steps as the unit listener but matches
     * getDescription and tags its steps 3.
     */
    private void onDescriptionSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getDescription(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 3, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getDescription(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 3, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 3, newValue);
            }
        }

        parameterTableView.setItems(FXCollections.observableArrayList());

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Location search listener. It follows the same steps as the unit listener but matches
     * getParameterLocation and tags its steps 2.
     */
    private void onLocationSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getParameterLocation(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 2, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getParameterLocation(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 2, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 2, newValue);
            }
        }

        parameterTableView.setItems(FXCollections.observableArrayList());

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Drive-name search listener. It follows the same steps as the unit listener but matches
     * getDriveName and tags its steps 1.
     */
    private void onDriveNameSearchChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getDriveName(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 1, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getDriveName(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 1, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 1, newValue);
            }
        }

        parameterTableView.setItems(FXCollections.observableArrayList());

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Cell factory for summary columns. Each cell shows a Text node whose wrap width tracks the
     * column width minus 20 pixels, so a 300-pixel column wraps at 280 and the row grows to its
     * computed height instead of cutting the text off.
     */
    private TableCell<ParameterUploadSummaryItem, String> createWrappingSummaryCell(TableColumn<ParameterUploadSummaryItem, String> col) {
        return new TableCell<>() {
            private final Text text = new Text();

            {
                text.wrappingWidthProperty().bind(col.widthProperty().subtract(20));
                // GRAPHIC_ONLY keeps the cell's own label hidden, so only the wrapped Text is
                // drawn.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPrefHeight(Region.USE_COMPUTED_SIZE);
                setAlignment(Pos.TOP_LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused while scrolling. Empty, null or blank items therefore clear
                // both the text and the graphic, or a reused cell would keep an earlier row's
                // text.
                if (empty || item == null || item.isBlank()) {
                    text.setText(null);
                    setGraphic(null);
                } else {
                    text.setText(item);
                    setGraphic(text);
                }
            }
        };
    }

    /**
     * Conflict-table version of the wrapping cell. It leaves a 24-pixel margin, so a 400-pixel
     * column wraps at 376, and it adds a style class to the Text node for CSS.
     */
    private TableCell<MenuMapConflict, String> createWrappingConflictCell(TableColumn<MenuMapConflict, String> col) {
        return new TableCell<MenuMapConflict, String>() {
            private final Text text = new Text();

            {
                text.getStyleClass().add("menu-map-conflict-cell-text");
                text.wrappingWidthProperty().bind(col.widthProperty().subtract(24));

                setAlignment(Pos.TOP_LEFT);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPrefHeight(Region.USE_COMPUTED_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Same clearing rule as the summary cell: blank or empty cells drop their graphic
                // so reused cells show nothing.
                if (empty || item == null || item.isBlank()) {
                    text.setText(null);
                    setGraphic(null);
                } else {
                    text.setText(item);
                    setGraphic(text);
                }
            }
        };
    }

    /**
     * Close button for the conflict window; it only closes the stage.
     */
    private static void onMenuMapConflictCloseClicked(Stage menuMapWindowStage, ActionEvent event) {
        menuMapWindowStage.close();
    }

    /**
     * Print button for the conflict window; it hands over the whole table so the printout matches
     * what is shown.
     */
    private void onPrintMenuMapConflictsClicked(TableView<MenuMapConflict> tableView, ActionEvent event) {
        printMenuMapConflicts(tableView);
    }

    /**
     * Conflict cells wrap plain strings in new properties. Each cell shows the value it had when
     * filled and does not follow later changes to the conflict object.
     */
    private static ObservableValue conflictDifferencesValue(TableColumn.CellDataFeatures<MenuMapConflict, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDifferences());
    }

    private static ObservableValue conflictImportedParameterValue(TableColumn.CellDataFeatures<MenuMapConflict, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getImportedParameter());
    }

    private static ObservableValue conflictCurrentParameterValue(TableColumn.CellDataFeatures<MenuMapConflict, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getCurrentParameter());
    }

    /**
     * result is a one-element array, so this handler can write a choice the enclosing code still
     * holds. It writes false and then closes the review window.
     */
    private static void onReviewCancelClicked(boolean[] result, Stage secondaryStage, ActionEvent event) {
        result[0] = false;
        secondaryStage.close();
    }

    /**
     * Writes true into the shared array and then closes the review window.
     */
    private static void onReviewOkClicked(boolean[] result, Stage secondaryStage, ActionEvent event) {
        result[0] = true;
        secondaryStage.close();
    }

    /**
     * Clears the selection on every change, visible or not. refresh() then redraws the rows after
     * the bulk update.
     */
    private static void onReviewDeselectAllClicked(ObservableList<ParameterUploadChange> parameterUploadChanges,
                                                 TableView<ParameterUploadChange> changeTableView, ActionEvent event) {
        for (ParameterUploadChange change : parameterUploadChanges) {
            change.setSelected(false);
        }

        changeTableView.refresh();
    }

    /**
     * Selects every change and then refreshes, the counterpart of the clear-all handler.
     */
    private static void onReviewSelectAllClicked(ObservableList<ParameterUploadChange> parameterUploadChanges,
                                               TableView<ParameterUploadChange> changeTableView, ActionEvent event) {
        for (ParameterUploadChange change : parameterUploadChanges) {
            change.setSelected(true);
        }

        changeTableView.refresh();
    }

    /**
     * Imported value column. Its text goes through formatParameterDisplayValue, so both value
     * columns are formatted the same way.
     */
    private ObservableValue reviewImportedValue(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(formatParameterDisplayValue(cellData.getValue().getImportedParameter()));
    }

    /**
     * Current value column, formatted the same way as the imported column so the two can be
     * compared.
     */
    private ObservableValue reviewCurrentValue(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(formatParameterDisplayValue(cellData.getValue().getCurrentParameter()));
    }

    private static ObservableValue reviewDescriptionValue(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDescription());
    }

    private static ObservableValue reviewLocationValue(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getParameterLocation());
    }

    private static ObservableValue reviewDriveNameValue(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDriveName());
    }

    /**
     * Returns the row's live selected property rather than a copy, so the select and clear
     * handlers' changes reach this column.
     */
    private static ObservableValue reviewSelectedValue(TableColumn.CellDataFeatures<ParameterUploadChange, Boolean> cellData) {
        return cellData.getValue().selectedProperty();
    }

    /**
     * Close button for the summary window.
     */
    private static void onUploadSummaryCloseClicked(Stage stage, ActionEvent event) {
        stage.close();
    }

    /**
     * Prints the summary table together with the upload result's message; the result is captured
     * when the window is built.
     */
    private void onPrintUploadSummaryClicked(TableView<ParameterUploadSummaryItem> summaryTable,
                                                      ParameterUploadResult result, ActionEvent event) {
        printParameterUploadSummary(summaryTable, result.getMessage());
    }

    private static ObservableValue summaryNotesValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getNotes());
    }

    private static ObservableValue summaryFinalValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getFinalValue());
    }

    private static ObservableValue summaryRequestedValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getRequestedValue());
    }

    private static ObservableValue summaryOriginalValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getOriginalValue());
    }

    private static ObservableValue summaryDescriptionValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDescription());
    }

    private static ObservableValue summaryLocationValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getLocation());
    }

    private static ObservableValue summaryDriveNameValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDriveName());
    }

    private static ObservableValue summaryStatusValue(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        // Summary cells copy plain strings into new properties, like the status, drive, location,
        // description, value and notes columns above.
        return new SimpleStringProperty(cellData.getValue().getStatus());
    }

    /**
     * Cancel button on the upload progress dialog. It cancels the task, closes the dialog and
     * clears the flag.
     */
    private void onUploadCsvCancelClicked(Task<?> task, InputDialogs inputDialogs, ActionEvent event) {
        task.cancel();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Upload failure handler. It unbinds the label from the task before the dialog closes, then
     * reports the exception. An exception with message "file locked" gives "Parameter upload
     * failed.", a blank line, then "file locked"; a missing exception or message gives "Unknown
     * error.".
     */
    private void onUploadCsvFailed(LoadingScreen loadingScreen, InputDialogs inputDialogs, Task<?> task,
                                   WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        Throwable ex = task.getException();
        String errorMessage = ex != null && ex.getMessage() != null ? ex.getMessage() : "Unknown error.";

        inputDialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter upload failed.\n\n" + errorMessage);
    }

    /**
     * Cleanup only: it unbinds, closes and clears the flag, and shows no alert.
     */
    private void onUploadCsvCancelled(LoadingScreen loadingScreen, InputDialogs inputDialogs, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Upload success handler. It does the same cleanup, then shows either the summary window or a
     * plain alert.
     */
    private void onUploadCsvSucceeded(LoadingScreen loadingScreen, InputDialogs inputDialogs,
                                      Task<?> task, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        // The cast holds only if the upload task returns a ParameterUploadResult.
        ParameterUploadResult result = (ParameterUploadResult) task.getValue();

        // The summary window receives the whole result, so its print button can later reuse
        // result.getMessage().
        if (result.hasUploadSummaryItems()) {
            showParameterUploadSummaryWindow(result);
        } else {
            // Without summary items only the result message is shown
            inputDialogs.createAlertDialog(tableViewStackPane, result.getTitle(), result.getMessage());
        }
    }

    /**
     * Cancel button on the download progress dialog. It cancels the task, closes the dialog and
     * clears the flag.
     */
    private void onDownloadCsvCancelClicked(Task<?> task, InputDialogs inputDialogs, ActionEvent event) {
        task.cancel();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Download failure handler. It does the same cleanup and uses the same "Unknown error."
     * fallback as the upload failure handler.
     */
    private void onDownloadCsvFailed(LoadingScreen loadingScreen, InputDialogs inputDialogs,
                                     Task<?> task, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        Throwable ex = task.getException();
        String errorMessage = ex != null && ex.getMessage() != null ? ex.getMessage() : "Unknown error.";

        inputDialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter download failed.\n\n" + errorMessage);
    }

    /**
     * Cleanup only for the download, with no alert.
     */
    private void onDownloadCsvCancelled(LoadingScreen loadingScreen, InputDialogs inputDialogs, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Download success handler. After cleanup it shows a fixed confirmation, since the task's
     * value is not read here.
     */
    private void onDownloadCsvSucceeded(LoadingScreen loadingScreen, InputDialogs inputDialogs, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        inputDialogs.createAlertDialog(tableViewStackPane, "Update!", "Parameters have been downloaded.");
    }

    /**
     * Runs when the task that loads the edit fields succeeds. The returned array must hold at
     * least three entries, current value, maximum and minimum, at indexes 0 to 2; fewer entries
     * throw an ArrayIndexOutOfBoundsException.
     */
    private void onEditValuesLoaded(Task<String[]> task, InputDialogs inputDialogs, Parameter selectedParameter,
                                             WorkerStateEvent event) {
        String[] parameterValueArray = task.getValue();

        // String Array for all fields
        String currentValue = parameterValueArray[0];
        String maxValue = parameterValueArray[1];
        String minValue = parameterValueArray[2];

        // The dialog is built first, because the OK and Cancel buttons wired below belong to this
        // dialog.
        inputDialogs.createEditParameterDialog(tableViewStackPane, currentValue, maxValue, minValue);

        dialogOpened = true;

        // selectedParameter was captured when the edit started, so OK acts on that row even if the
        // table selection has changed since.
        inputDialogs.getOkButton().setOnAction(event1 -> handleParameterConfirm(inputDialogs, selectedParameter, event1));
        inputDialogs.getCancelButton().setOnAction(event1 -> onEditParameterCancelClicked(inputDialogs, event1));
    }

    /**
     * Cancel in the edit dialog closes it and clears the flag; it does not touch any parameter.
     */
    private void onEditParameterCancelClicked(InputDialogs inputDialogs, ActionEvent event) {
        inputDialogs.getDialog().close();
        dialogOpened = false;
    }

/*
 * Backs the drive parameter table: it writes edited or chosen values to drives over CAN, picks
 * each row's button from the drive's stored password level, toggles live monitoring and opens
 * compare and CSV dialogs. A typed value is range-checked, scaled, written and read back, and a
 * failed write triggers a rollback. Every handler shares the static driveBus and clears
 * dialogOpened when it closes a dialog. Background loads report through the three load callbacks,
 * which read the running, reload-requested and request-id fields so that a superseded load
 * restarts the connection instead of filling the table.
 */

	// This method triggers when the user clicks the confirm/save button in the change parameter dialog box.
	private void handleParameterConfirm(InputDialogs dialogs, Parameter parameter, ActionEvent event) {
		// Nothing is parsed or written without a live connection; that case jumps to the final
		// else, which alerts and closes the dialog.
		if (driveBus.verifyCanConnection()) {
			String parameterValue = dialogs.getFirstTextField().getText();
			if (parameterValue == null || parameterValue.trim().isEmpty()) {
				return; // Check to ensure the user didn't pass in a null or empty String value.
			}

			String requestedText = parameterValue.trim();
			// Captured before any write so the rollback below has the drive's prior text value.
			String oldParam = parameter.getCurrentValue();
			try {
				// BigDecimal keeps the comparison exact and inclusive. With min 0 and max 100, 100
				// is accepted and 100.01 is rejected. A non-numeric entry, or an unparsable min or
				// max, throws NumberFormatException and lands in the numeric-value alert.
				BigDecimal requestedValue = new BigDecimal(requestedText);
				BigDecimal minValue = new BigDecimal(parameter.getMinValue());
				BigDecimal maxValue = new BigDecimal(parameter.getMaxValue());
				if (requestedValue.compareTo(minValue) < 0 || requestedValue.compareTo(maxValue) > 0) {
					dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Please enter a value between " + parameter.getMinValue() + " and " + parameter.getMaxValue());
				} else {
					// Scaling failures surface as IllegalArgumentException or ArithmeticException
					// and are caught at the bottom; in that case nothing has been written.
					int scaledValue = getScaledParameterValue(parameter, requestedText);
					System.out.println();
					System.out.println(parameter.getDriveName() + " - " + parameter.getParameterLocation() + " - " + parameter.getDescription());
					System.out.println("Original Parameter Value: " + oldParam);
					System.out.println("User Requested Value: " + requestedText);
					System.out.println("Requested Value Scaled to Int: " + scaledValue + "\n");
					driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), scaledValue); // Attempt to write the new parameter
					// On success the table shows the value read back from the drive, not the typed
					// text, so any rounding the drive applies becomes visible.
					if (driveBus.verifyDriveParameterWrite(parameter, requestedText)) { // If drive responds back that it wrote the requested value
						parameter.setCurrentValue(driveBus.getNewParameterValue(parameter));
						parameterTableView.refresh();
						// Copies a new password onto the matching Drive, because
						// createParameterCell reads it to decide which rows get an edit button.
						if (parameter.getDescription().trim().equalsIgnoreCase("Password")) {
							for (Drive drive : driveBus.getDrives()) {
								if (drive.getDriveIndex() == parameter.getDriveIndex()) {
									drive.setPassword(parameter.getCurrentValue());
								}
							}
						}
						// On the range, format and scaling errors the dialog stays open so the
						// user can correct the entry.
						dialogs.getDialog().close();
						dialogOpened = false;
					} else {
						System.out.println("Parameter write verification failed! The value on the drive differs from the requested value!");
						System.out.println("User Requested Value: " + requestedText);
						System.out.println("Attempting to rollback to original parameter value: " + oldParam);
						int oldScaledValue;
						boolean rollbackSuccessful = false;
						// Defaults to the old value so the row still shows it if the rollback
						// throws before the read-back.
						String displayedParamValue = oldParam;
						// Any exception here leaves rollbackSuccessful false, which sends control
						// to the unconfirmed-rollback alert.
						try {
							oldScaledValue = getScaledParameterValue(parameter, oldParam);
							driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), oldScaledValue); // Attempt to rollback/write the parameter to the original value
							rollbackSuccessful = driveBus.verifyDriveParameterWrite(parameter, oldParam);
							displayedParamValue = driveBus.getNewParameterValue(parameter);
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Rollback attempt failed in changeParameterValue().");
						}
						if (rollbackSuccessful) {
							System.out.println("Success! Parameter rolled back to " + displayedParamValue);
							parameter.setCurrentValue(displayedParamValue);
							parameterTableView.refresh();
							if (parameter.getDescription().trim().equalsIgnoreCase("Password")) {
								for (Drive drive : driveBus.getDrives()) {
									if (drive.getDriveIndex() == parameter.getDriveIndex()) {
										drive.setPassword(parameter.getCurrentValue());
									}
								}
							}
							dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter change unsuccessful! \n\nPlease verify decimal precision and placement. \n\nThe original parameter value ( " + oldParam + " ) was restored to the drive.");
						} else {
							// Shows whatever the drive last reported, or oldParam if the read-back
							// was never reached.
							parameter.setCurrentValue(displayedParamValue);
							parameterTableView.refresh();
							dialogs.createAlertDialog(tableViewStackPane, "Warning!",
									"Parameter write failed, and rollback to the original value could not be confirmed.\n\nOriginal Drive Value: " + oldParam +
									"\nUser Requested Value: " + requestedText +
									"\nCurrent Drive Value: " + displayedParamValue);
						}
						dialogs.getDialog().close();
						dialogOpened = false;
					}
				}
			} catch (NumberFormatException e) {
				dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Please enter a valid numeric value.");
			} catch (IllegalArgumentException | ArithmeticException e) {
				e.printStackTrace();
				dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Unable to scale the parameter value for write. Please verify the parameter decimal position and value.");
			}
		} else {
			// The dialog is closed without writing, so the user must reload before trying again.
			dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter write failed. \n\nPlease check CAN connection and reload the parameters.");
			dialogs.getDialog().close();
			dialogOpened = false;
		}
	}

	private void closeParameterDialog(InputDialogs dialogs, ActionEvent event) {
		dialogs.getDialog().close();
		dialogOpened = false;
	}

	/**
	 * Reset To Default maps the chosen label through ResetToDefaultEnum, writes it, and judges
	 * success only by the connection still being up. It then runs the task from performAction on a
	 * new thread; on success that task's handler reads the value back, restores the default cursor
	 * and calls resetConnection. Other choice parameters convert the label to its id and verify
	 * the write directly.
	 */
	private void applyParameterChoice(Parameter parameter, InputDialogs dialogs, ActionEvent event) {
		if (driveBus.verifyCanConnection()) {
			if (parameter.getDescription().trim().equalsIgnoreCase("Reset To Default")) {
				String selectedChoice = dialogs.getScrollTextComboBox().getSelectionModel().getSelectedItem();
				int selectedChoiceIntVal = ResetToDefaultEnum.stringToIntVal(selectedChoice);
				driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), selectedChoiceIntVal);
				if (driveBus.verifyCanConnection()) {
					parameter.setCurrentValue(selectedChoice);
						parameterTableView.refresh();
					
					Task<String> resetToDefaultTask = performAction(parameter);

					resetToDefaultTask.setOnSucceeded(t -> { // what do we want to do when the task is completed
						parameter.setCurrentValue(driveBus.getNewParameterValue(parameter));
						parameterTableView.refresh();
						tableViewStackPane.getScene().setCursor(Cursor.DEFAULT);
						resetConnection();
					});
					Thread resetParametersThread = new Thread(resetToDefaultTask);
					resetParametersThread.start();	
				} else {
					dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter write failed. Please check CAN Connection!");
				}
			} else {
				String selectedChoice = dialogs.getScrollTextComboBox().getSelectionModel().getSelectedItem();
				// Converts the selected label to the id text the parameter defines for it, then to
				// the integer that is written.
				int selectedChoiceIntVal = Integer.parseInt(parameter.getTextIdValue(selectedChoice));
				driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), selectedChoiceIntVal);
				if (driveBus.verifyDriveParameterWrite(parameter, selectedChoice)) {
					parameter.setCurrentValue(selectedChoice);
					parameterTableView.refresh();
				} else {
					dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter write failed. Please check CAN Connection!");
				}
			}
			// Reached after both branches, so the dialog closes even when the write alert has been
			// shown.
			dialogs.getDialog().close();
			dialogOpened = false;
		} else {
			// With no connection the dialog is left open and nothing is written.
			dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter load failed. Please check CAN connection and attempt to reload parameters in the function menu.");
		}
	}

	private static void stopRefreshTransition(RotateTransition transition, ActionEvent event) {
		transition.stop();
	}

	// This method triggers when the user clicks a monitor only parameter's refresh button.
	private void toggleParameterRefresh(Parameter parameter, InputDialogs dialogs, ActionEvent event) {
		// The flag decides the direction. Starting requires a live connection, while stopping
		// always succeeds and also removes the handheld message listener for the row's drive.
		if (!parameter.getIsRefreshing()) {
			if (driveBus.verifyCanConnection()) {
				startRefreshAnimation(parameter.getEditButtonRegion(), parameter);
				parameter.setIsRefreshing(true);
			} else {
				dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Unable to monitor parameter. Check CAN connection and attempt to reload parameters.");
			}
		} else {
			stopRefreshAnimation(parameter, runningRotateTransition);
			parameter.setIsRefreshing(false);
			removeHandheldMessageListener(parameter.getDriveIndex());
		}
	}

	private void openParameterEditor(Parameter parameter, ActionEvent event) {
		changeParameterValue(parameter);
	}

	/**
	 * Cells are reused as the table scrolls, so every branch sets the graphic, including null. A
	 * Password row is always editable and a Monitor Only row gets the refresh button. Other rows
	 * are editable only when the drive's password ranks high enough: Basic accepts the basic,
	 * advanced or factory password, Advanced accepts advanced or factory, and Factory accepts only
	 * factory. For example, with the advanced password Basic and Advanced rows are editable and
	 * Factory rows show nothing.
	 */
	private TableCell createParameterCell(final TableColumn column) {
		TableCell cell = new TableCell<Parameter, Parameter>() {
			@Override
			protected void updateItem(Parameter item, boolean empty) {
				// Stays "0" when no drive matches the row's index; if several drives share an
				// index, the last one in the list wins.
				String accessLevel = "0";
				super.updateItem(item, empty);
				if (item != null) {
					for (Drive drive : driveBus.getDrives()) {
						if (item.getDriveIndex() == drive.getDriveIndex())
							accessLevel = drive.getPassword();
					}
				}

				if (item != null && !empty) {
					if (item.getDescription().trim().equalsIgnoreCase("Password"))
						this.setGraphic(setEditButtonActions(item));
					else if (!item.getDescription().trim().equalsIgnoreCase("Password")
							&& item.getAccessLevel().trim().equalsIgnoreCase("Monitor Only"))
						this.setGraphic(setRefreshButtonActions(item));
					else if (item.getAccessLevel().trim().equalsIgnoreCase("Basic") && (
						accessLevel.equalsIgnoreCase(PasswordEnum.BASIC.getPassword())
						|| accessLevel.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword())
						|| accessLevel.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword())))
						this.setGraphic(setEditButtonActions(item));
					else if (item.getAccessLevel().trim().equalsIgnoreCase("Advanced") && (
						accessLevel.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword())
						|| accessLevel.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword())))
						this.setGraphic(setEditButtonActions(item));
					else if (item.getAccessLevel().trim().equalsIgnoreCase("Factory") && (
						accessLevel.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword())))
						this.setGraphic(setEditButtonActions(item));
					else
						this.setGraphic(null);
				} else {
					this.setGraphic(null);
				}
			}
		};
		return cell;
	}

	/**
	 * Passes the whole Parameter as the cell value so createParameterCell receives the row object.
	 */
	private static ObservableValue wrapParameterValue(TableColumn.CellDataFeatures features) {
		return new ReadOnlyObjectWrapper(features.getValue());
	}

	private static ObservableValue parameterUnitValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).unitProperty();
	}

	/**
	 * Builds a formatted copy of the current value bound to the parameter's current value, so
	 * later writes and read-backs refresh the displayed text. The parameter holds the binding
	 * weakly, so a cell's earlier bindings are dropped with it.
	 */
	private ObservableValue currentValueCellValue(TableColumn.CellDataFeatures features) {
		Parameter parameter = ((Parameter) features.getValue());
		return Bindings.createStringBinding(() -> formatParameterDisplayValue(parameter), parameter.currentValueProperty());
	}

	private static ObservableValue descriptionValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).descriptionProperty();
	}

	private static ObservableValue parameterLocationValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).parameterLocationProperty();
	}

	private static ObservableValue driveNameValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).driveNameProperty();
	}

	/**
	 * The button-state refresh is queued on the FX thread. If a reload was requested while this
	 * load ran, the connection is reset instead of showing the failure alert.
	 */
	private void onParameterLoadFailed(InputDialogs dialogs, WorkerStateEvent event) {
		parameterLoadRunning = false;
		Platform.runLater(this::updateParameterActionButtonStates);
		currentParameterLoadTask = null;
		if (parameterReloadRequested) {
			parameterReloadRequested = false;
			resetConnection();
			return;
		}
		parameterTableView.setPlaceholder(emptyTableVBox);
		dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter load failed. Please check CAN connection and attempt to reload parameters in the function menu.");
	}

	/**
	 * Handles a finished reload: it clears the same load state as the other callbacks and starts
	 * any reload that was requested while it ran.
	 */
	private void onParameterReloadFinished(WorkerStateEvent event) {
		parameterLoadRunning = false;
		Platform.runLater(this::updateParameterActionButtonStates);
		currentParameterLoadTask = null;
		if (parameterReloadRequested) {
			parameterReloadRequested = false;
			resetConnection();
		}
	}

	private void onParameterLoadSucceeded(int loadRequestId, DriveBus loadedDriveBus, WorkerStateEvent event) {
		parameterLoadRunning = false;
		Platform.runLater(this::updateParameterActionButtonStates);
		currentParameterLoadTask = null;
		// For example, if a task started with id 3 finishes after the id has moved to 4, its
		// drives are ignored and a fresh reset begins.
		if (parameterReloadRequested || loadRequestId != parameterLoadRequestId) {
			parameterReloadRequested = false;
			resetConnection();
			return;
		}
		getDriveBusParameters(loadedDriveBus);
	}

	private void onPrintTableClicked(ActionEvent event) {
		printMainParameterTable();
	}

	private void onParameterCompareClicked(MouseEvent event) {
		// Like the CSV handlers, this ignores clicks while parameter actions are disabled.
		if (parameterActionsDisabled()) {
			return;
		}

		// TreeMap lists the drives in the dialog in ascending index order.
		Map<Integer, String> driveIndexToNameMap = new TreeMap<>();
		// The list is copied when the dialog opens, and the selection callback resolves indices
		// against that copy.
		List<Drive> availableDrives = driveBus != null && driveBus.getDrives() != null
				? new ArrayList<>(driveBus.getDrives())
				: Collections.emptyList();

		for (Drive drive : availableDrives) {
			driveIndexToNameMap.put(safeIndex(drive), safeString(drive.getDriveName()));
		}

		InputDialogs dialogHelper = new InputDialogs();
		dialogHelper.createParameterCompareDialog(
				tableViewStackPane,
				driveIndexToNameMap,
				selectedDriveIndexes -> {
					if (selectedDriveIndexes == null || selectedDriveIndexes.isEmpty()) {
						return;
					}

					Map<Integer, Drive> driveIndexMap = new HashMap<>();
					for (Drive drive : availableDrives) {
						driveIndexMap.put(safeIndex(drive), drive);
					}

					List<Drive> selectedDrives = new ArrayList<>();
					// The TreeSet removes duplicates and sorts the selection, and indices with no
					// matching drive are dropped. A selection of 3, 1 and 3 yields drives 1 and 3
					// in that order.
					for (Integer driveIndex : new TreeSet<>(selectedDriveIndexes)) {
						Drive selectedDrive = driveIndexMap.get(driveIndex);
						if (selectedDrive != null) {
							selectedDrives.add(selectedDrive);
						}
					}

					if (!selectedDrives.isEmpty()) {
						showParameterComparisonByDriveWindow(selectedDrives);
					}
				},
				csvFile -> {
					// Each CSV callback proceeds only when every file it needs was chosen;
					// otherwise it does nothing.
					if (csvFile != null) {
						showCurrentToCsvParametersWindowTask(csvFile);
					}
				},
				(firstCsvFile, secondCsvFile) -> {
					if (firstCsvFile != null && secondCsvFile != null) {
						showCsvToCsvParametersWindowTask(firstCsvFile, secondCsvFile);
					}
				}
		);
	}

	private void onUploadCsvClicked(MouseEvent event) {
		if (parameterActionsDisabled()) {
			return;
		}
		// IOException is only printed, so the user sees no alert.
		try {
			uploadParametersCsv();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onDownloadCsvClicked(MouseEvent event) {
		if (parameterActionsDisabled()) {
			return;
		}
		try {
			downloadParametersCSV();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loading parameters goes through the same path as a reset connection.
	 */
	private void onLoadParametersClicked(MouseEvent event) {
		resetConnection();
	}

	private void onWindowClosing(WindowEvent event) {
		// Removes the handheld listeners for every known handheld index before the stage is
		// deregistered.
		for (Map.Entry mapPair : CanConnection.handheldIndexMap.entrySet()) {
			removeHandheldMessageListener((Integer) mapPair.getKey());
		}
		// A closed view no longer reloads when the settings are saved.
		AppSettingsEvents.unregisterSettingsSavedCallback(settingsSavedCallback);
		SplashViewController.pageNavigation.getOpenStagesMap().remove("view/ParameterView.fxml");
		// The process exits only when this was the last open stage.
		if (SplashViewController.pageNavigation.getOpenStagesMap().isEmpty()) {
			System.exit(0);
		}
	}

	private void onResetConnectionClicked(ActionEvent event) {
		Task resetConnectionTask = SplashViewController.canConnection.resetConnection();
		Thread resetTaskThread = new Thread(resetConnectionTask);
		// A daemon thread won't keep the JVM running if the application exits mid-reset.
		resetTaskThread.setDaemon(true);
		resetTaskThread.start();
		// The choice box is set to "Auto" right away, without waiting for the reset task to
		// finish.
		protocolChoiceBox.setValue("Auto");
	}
}
