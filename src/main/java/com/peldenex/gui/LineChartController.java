/*
 * Loads debug-data logs, either picked from disk or received over a serial port and first saved to
 * a file, and plots up to twelve signal columns as line series with zoom, pan, per-signal gain and
 * offset, axis-bound dialogs and a data table window. A load parses the file into debugDataList on
 * the FX thread, then createChartTask builds the point lists on a background thread and hands them
 * back through Platform.runLater, where each signal fills a kept original series and a copied,
 * displayed updated series. The task's success handler places the chart, builds the checkbox
 * column and installs the mouse handlers, so those steps follow a finished chart build.
 * Gain/offset edits change only the updated series, and clearChart copies the originals back into
 * them. The dialogOpened flag keeps the gain/offset and serial dialogs from opening twice, and the
 * protected static fields hold rows, column names and a signal count at class level for other
 * classes in the package.
 */
package com.peldenex.gui;

import com.peldenex.StagApp;
import com.peldenex.connection.serial.SerialConnection;
import com.peldenex.data.serial.DebugData;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.gui.elements.ButtonFactory;
import com.peldenex.gui.elements.CustomLineChart;
import com.peldenex.gui.elements.IconListCell;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.LoadingScreen;
import com.peldenex.gui.elements.NavBar;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;

/**
 * Per-instance chart state is wiped by clearAllDynamicContent before each load, while the
 * protected static fields below are shared by every instance of the class.
 */
public class LineChartController {

    // Declaration of Navigation Buttons
    @FXML
    private JFXButton lineChartButton, loadParameterPageButton, samCan2GraphButton, settingsButton;

    // Declaration of JFX Elements
    @FXML
    private JFXHamburger lineChartHamburger;
    @FXML
    private JFXDrawer functionDrawer;
    @FXML
    private StackPane lineChartStackPane;
    /**
     * A single window object is reused for each table view; loadGraphTableView replaces its scene
     * on every call rather than opening a new stage.
     */
    @FXML
    private final Stage graphTableWindow = new Stage();
    @FXML
    private VBox checkBoxVbox, navBarVBox, lineChartVbox;
    @FXML
    private ChoiceBox<String> dataPointChoiceBox;
    @FXML
    private JFXButton helpButton;

    // Shared fields
    protected static int numSignals;
    /**
     * Signal titles without the first two header fields. It starts in file order, and the toggle
     * methods remove a title when its series is hidden and append it at the end when shown again,
     * so after toggling the order can differ from the file's.
     */
    protected static List<String> columnNames = new ArrayList<>();
    /**
     * Rows for the table window: a full copy of debugDataList after a load or reset, rebuilt from
     * the displayed series when the table entry is clicked.
     */
    protected static ObservableList<DebugData> filteredDebugDataList = FXCollections.observableArrayList();
    /**
     * Entries 2 to 13 title series 1 to 12; createChartTask fills series i only when this array
     * has an entry at i + 2. It is replaced by the first parsed row's titles on each load that
     * yields samples.
     */
    protected static String[] columnTitles = new String[14];

    // Instance fields

    private boolean mouseDragged;
    /**
     * Set while a gain/offset, axis-bound, serial-settings or download dialog is open; the
     * gain/offset dialog, selectComm and downloadDebugData refuse to start while it is true.
     */
    private boolean dialogOpened = false;
    /**
     * Null until the first chart task runs and set back to null by clearAllDynamicContent, so each
     * load builds a fresh chart with fresh axes; the dialogs and the table entry check for null
     * before using it.
     */
    private CustomLineChart<Number, Number> lineChart;
    /**
     * The file the last serial export was written to; when non-null, the download success handler
     * charts it through loadFile(File) instead of opening the file chooser.
     */
    public File downloadedDataFile = null;
    /**
     * Last range applied by a mouse drag, reused as the drag range while the dragged span covers
     * fewer than two points.
     */
    private double initialNumberStart;
    private double initialNumberEnd;
    /**
     * Checkbox n shows or hides updatedSeriesN through toggleSeriesN; the click handlers are
     * installed once, by the first setCheckBoxParameters call.
     */
    private final JFXCheckBox series1CheckBox = new JFXCheckBox();
    private final JFXCheckBox series2CheckBox = new JFXCheckBox();
    private final JFXCheckBox series3CheckBox = new JFXCheckBox();
    private final JFXCheckBox series4CheckBox = new JFXCheckBox();
    private final JFXCheckBox series5CheckBox = new JFXCheckBox();
    private final JFXCheckBox series6CheckBox = new JFXCheckBox();
    private final JFXCheckBox series7CheckBox = new JFXCheckBox();
    private final JFXCheckBox series8CheckBox = new JFXCheckBox();
    private final JFXCheckBox series9CheckBox = new JFXCheckBox();
    private final JFXCheckBox series10CheckBox = new JFXCheckBox();
    private final JFXCheckBox series11CheckBox = new JFXCheckBox();
    private final JFXCheckBox series12CheckBox = new JFXCheckBox();
    /**
     * Parsed rows in file order; position k here is the position of point k in every series, which
     * the table entry and clearChart rely on.
     */
    private final ObservableList<DebugData> debugDataList = FXCollections.observableArrayList();
    /**
     * Holds the twelve checkboxes in series order once setCheckBoxParameters has run; the list
     * index decides each checkbox's color class.
     */
    private final List<JFXCheckBox> checkBoxes = new ArrayList<>();
    /**
     * Displayed series in the same order as seriesList, so entry k of both lists belongs to the
     * same signal; gain/offset dialog entry k is applied to entry k here.
     */
    private final List<XYChart.Series<Number, Number>> updatedSeriesList = new ArrayList<>();
    /**
     * Unmodified series built from the parsed values, one per signal with data; clearChart copies
     * their values back into the displayed series.
     */
    private final List<XYChart.Series<Number, Number>> seriesList = new ArrayList<>();
    /**
     * Gains and offsets read from the dialog on OK; the previous lists hold the values last
     * applied to each displayed series, which updateOffsetAndGain subtracts and divides out before
     * applying new ones.
     */
    private final List<Double> currentGainList = new ArrayList<>();
    private final List<Double> currentOffsetList = new ArrayList<>();
    private final List<Double> previousGainList = new ArrayList<>();
    private final List<Double> previousOffsetList = new ArrayList<>();
    private NumberAxis xAxis;
    private NumberAxis yAxis;
    /**
     * Twelve fixed series objects reused across loads: the chart task clears and refills their
     * data instead of creating new series.
     */
    private final XYChart.Series<Number, Number> originalSeries1 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries2 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries3 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries4 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries5 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries6 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries7 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries8 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries9 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries10 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries11 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> originalSeries12 = new XYChart.Series<>();
    /**
     * Displayed copies of the twelve original series; these are the objects added to and removed
     * from the chart and changed by gain and offset.
     */
    private final XYChart.Series<Number, Number> updatedSeries1 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries2 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries3 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries4 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries5 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries6 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries7 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries8 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries9 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries10 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries11 = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> updatedSeries12 = new XYChart.Series<>();

    /**
     * Holds the drawer's function entries; passed to NavBar and to each drawer IconListCell.
     */
    private final VBox drawerContainer = new VBox();
    /**
     * Port and baud rate last confirmed in the serial dialog; both are also written to the config
     * file.
     */
    private String selectedCommPort;
    private String selectedBaudRate;

    /**
     * Wires the drawer entries, choice box, navigation bar and a new serial connection, then asks
     * through a startup dialog whether to load a file or download over serial.
     */
    @FXML
    public void initialize() {

        initGraphOffsetButton();
        initSetGraphXaxisBoundsButton();
        initSetGraphYaxisBoundsButton();
        initGraphTableButton();
        initLoadNewFileButton();
        initDownloadNewDataButton();
        initDataPointChoiceBox();
        ButtonFactory.styleHelpButton(helpButton);

        new NavBar(
                functionDrawer,
                lineChartHamburger,
                drawerContainer,
                loadParameterPageButton,
                lineChartButton,
                samCan2GraphButton,
                settingsButton,
                lineChartStackPane
        );

        // Replaces the shared serial connection each time this view initializes; selectComm and
        // downloadDebugData reach the port only through this static field.
        StagApp.serialConnection = new SerialConnection();

        navBarVBox.getStyleClass().add("nav-bar");
        drawerContainer.getStyleClass().add("function-drawer");
        drawerContainer.setPrefWidth(200);
        lineChartHamburger.getStyleClass().add("nav-bar-hamburger");
        lineChartStackPane.getStylesheets().add(
                String.valueOf(LineChartController.class.getResource("view/application.css"))
        );

        // The first choice runs loadNewFile, the second runs selectComm; each closes the startup
        // dialog afterwards if it exists.
        InputDialogs inputDialogs = new InputDialogs();
        inputDialogs.serialLoadChoiceDialog(lineChartStackPane, "Please choose an option.");
        inputDialogs.getFirstChoiceButton().setOnAction(event -> {
            loadNewFile();
            if (inputDialogs.getDialog() != null) {
                inputDialogs.getDialog().close();
            }
        });
        inputDialogs.getSecondChoiceButton().setOnAction(event -> {
            selectComm();
            if (inputDialogs.getDialog() != null) {
                inputDialogs.getDialog().close();
            }
        });

        // Deferred because during initialize the root is not yet attached to a scene, so
        // getScene() would return null.
        Platform.runLater(() -> {
            lineChartStackPane.getScene().getWindow().addEventFilter(
                    WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                        // Removes this page from the open-stages map and ends the process when
                        // that map is left empty.
                        SplashViewController.pageNavigation.getOpenStagesMap().remove("view/LineChart.fxml");
                        if (SplashViewController.pageNavigation.getOpenStagesMap().isEmpty()) {
                            System.exit(0);
                        }
                    }
            );
        });
    }

    /**
     * The choice box stays disabled until the chart task finishes building a chart, since its
     * listener uses lineChart.
     */
    private void initDataPointChoiceBox() {
        dataPointChoiceBox.getItems().addAll(
                "Data Points: Disabled",
                "Data Points: Enabled"
        );
        dataPointChoiceBox.setValue("Data Points: Disabled");
        dataPointChoiceBox.setDisable(true);

        dataPointChoiceBox.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
            // Tooltips are installed after symbols are switched on because each point's node is
            // its symbol, which exists only while symbols are created.
            if (Objects.equals(newValue, "Data Points: Enabled")) {
                lineChart.setCreateSymbols(true);
                addTooltipsToData();
            } else {
                lineChart.setCreateSymbols(false);
            }
        });
    }

    /**
     * Errors from building the dialog are only printed, so the drawer stays usable.
     */
    private void initGraphOffsetButton() {
        IconListCell offsetCell = new IconListCell(drawerContainer,
                "graph-offset-icon", "Adjust Gain/Offset");

        offsetCell.getListCell().setOnMouseClicked(event -> {
            try {
                createGainOffsetDialog();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds the filtered row list from the displayed series and opens the table window over it;
     * warns instead when there is no chart or no displayed point.
     */
    private void initGraphTableButton() {
        IconListCell graphTableButton = new IconListCell(drawerContainer,
                "graph-table-icon", "View Data Table");
        InputDialogs inputDialogs = new InputDialogs();

        if (graphTableButton.getListCell().getOnMouseClicked() == null) {
            graphTableButton.getListCell().setOnMouseClicked(event -> {
                // The table lists only the samples that appear in at least one currently displayed
                // series. Each series holds one point per entry of debugDataList, in file order,
                // so a point's position is its index there whatever the sample numbers are; the
                // indexes are sorted so rows appear in file order.
                if (lineChart == null || lineChart.getData().isEmpty()) {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Warning!",
                            "Valid debug data log must be loaded to display a data table."
                    );
                    return;
                }

                filteredDebugDataList.clear();
                Set<Integer> xValueIndexes = new HashSet<>();
                // Example: with two displayed series of 500 points over 500 rows, indexes 0 to 499
                // are collected and every row is listed; with all series hidden the set stays
                // empty and the warning below shows.
                for (XYChart.Series<Number, Number> series : lineChart.getData()) {
                    for (int xIndex = 0; xIndex < series.getData().size(); xIndex++) {
                        if (xIndex < debugDataList.size()) {
                            xValueIndexes.add(xIndex);
                        }
                    }
                }

                if (xValueIndexes.isEmpty()) {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Warning!",
                            "To display the table, at least one series must be selected."
                    );
                    return;
                }

                List<Integer> sortedIndexes = new ArrayList<>(xValueIndexes);
                Collections.sort(sortedIndexes);

                for (int index : sortedIndexes) {
                    filteredDebugDataList.add(debugDataList.get(index));
                }

                System.out.println(
                        "Populated filteredDebugDataList with " +
                                filteredDebugDataList.size() +
                                " unique entries."
                );
                // Set before the window loads so the static count matches the displayed series
                // when the table opens.
                numSignals = lineChart.getData().size();
                try {
                    loadGraphTableView();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Opens the chooser through loadNewFile, which first resets any existing chart.
     */
    private void initLoadNewFileButton() {
        IconListCell loadNewFileButton = new IconListCell(drawerContainer,
                "graph-upload-icon", "Load Existing Data");

        loadNewFileButton.getListCell().setOnMouseClicked(event -> loadNewFile());
    }

    /**
     * Opens the X-axis bounds dialog, which warns when no chart is loaded.
     */
    private void initSetGraphXaxisBoundsButton() {
        IconListCell xAxisBoundsButton = new IconListCell(drawerContainer,
                "graph-bounds-icon-x-axis", "Set X-Axis Bounds");

        xAxisBoundsButton.getListCell().setOnMouseClicked(event -> createGraphXaxisBoundsDialog());
    }

    /**
     * Opens the Y-axis bounds dialog, which warns when no chart is loaded.
     */
    private void initSetGraphYaxisBoundsButton() {
        IconListCell yAxisBoundsButton = new IconListCell(drawerContainer,
                "graph-bounds-icon-y-axis", "Set Y-Axis Bounds");

        yAxisBoundsButton.getListCell().setOnMouseClicked(event -> createGraphYaxisBoundsDialog());
    }

    /**
     * Starts the serial-settings dialog, whose OK path runs the download.
     */
    private void initDownloadNewDataButton() {
        IconListCell downloadNewDataButton = new IconListCell(drawerContainer,
                "parameter-data-download-icon", "Download New Data");

        downloadNewDataButton.getListCell().setOnMouseClicked(event -> {
            selectComm();
        });
    }

    /**
     * Rebuilt by setCheckBoxParameters each time it clears the checkbox column; clicking restores
     * the chart to its parsed values through clearChart.
     */
    private void initRefreshGraphButton() {
        IconListCell refreshGraphButton = new IconListCell(checkBoxVbox, "refresh-icon",
                "Reset Graph");

        refreshGraphButton.getListCell().setOnMouseClicked(event -> clearChart());
    }

    /**
     * Chooser path: asks for a .log or .csv file, parses it on the FX thread, then builds the
     * chart on a background task while a loading screen shows progress.
     */
    @FXML
    private void loadFile() throws IOException {
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        InputDialogs inputDialogs = new InputDialogs();
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter filterLog = new FileChooser.ExtensionFilter(
                "Log Files (*.log)", "*.log");
        FileChooser.ExtensionFilter filterCSV = new FileChooser.ExtensionFilter(
                "CSV Files (*.csv)", "*.csv");

        fileChooser.getExtensionFilters().add(filterLog);
        fileChooser.getExtensionFilters().add(filterCSV);
        // Starts in the directory stored by a previous successful load.
        fileChooser.setInitialDirectory(configFileHandling.getSerialLastDirectory());

        try {
            File file = fileChooser.showOpenDialog(lineChartVbox.getScene().getWindow());
            if (file != null) {
                if (file.exists() && file.isFile()) {
                    // An empty file is refused before parsing and leaves the view cleared.
                    if (file.length() == 0) {
                        clearAllDynamicContent();
                        inputDialogs.createAlertDialog(
                                lineChartStackPane,
                                "Warning!",
                                "Debug data log contains no data."
                        );
                    } else {
                        // Clearing first drops the old chart, series and rows, so a later failure
                        // never leaves stale data behind the warning.
                        clearAllDynamicContent();
                        LoadingScreen loadingScreen = new LoadingScreen();
                        loadingScreen.startLoadingScreenWithProgress(lineChartVbox);

                        System.out.println("Valid File");
                        System.out.println(file.getAbsolutePath());
                        // Parsing runs here before the task starts; the task only turns the rows
                        // into chart points.
                        loadDebugData(file);
                        if (refuseEmptyDebugData(inputDialogs)) {
                            return;
                        }
                        // The loading screen's label shows the percent messages the task reports.
                        Task<Void> task = createChartTask();
                        loadingScreen.getLoadingProgressLabel()
                                .textProperty()
                                .bind(task.messageProperty());
                        // Runs on the FX thread after the chart has been built; the directory is
                        // stored only when the load succeeds.
                        task.setOnSucceeded(event -> {
                            configFileHandling.setSerialLastDirectoryConfig(file.getPath());
                            lineChartVbox.getChildren().clear();
                            VBox.setVgrow(lineChart, Priority.ALWAYS);
                            lineChartVbox.getChildren().add(lineChart);
                            showCheckBoxVBox();
                            setCheckBoxParameters();
                            handleEvents();
                            if (StagApp.primaryStage != null) {
                                String originalTitle = StagApp.primaryStage.getTitle();
                                // clearAllDynamicContent resets the title before each load, so the
                                // file path is appended once rather than piling up across loads.
                                StagApp.primaryStage.setTitle(originalTitle +
                                        "                            Loaded Debug Data File: " +
                                        file.getAbsolutePath());
                            }
                        });

                        // Any exception thrown by the task clears the view and shows a format
                        // warning.
                        task.setOnFailed(event -> {
                            clearAllDynamicContent();
                            inputDialogs.createAlertDialog(
                                    lineChartStackPane,
                                    "Debug data could not be loaded!",
                                    "Please verify debug data log format and data integrity."
                            );
                        });

                        // Runs the chart task on a new plain thread, leaving the FX thread free to
                        // update the loading screen.
                        new Thread(task).start();
                    }
                } else {
                    clearAllDynamicContent();
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Error!",
                            "Selected file is invalid or does not exist."
                    );
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from anywhere in the block, including the chooser,
            // resets the stored last directory to a fixed default and clears the view.
            configFileHandling.setSerialLastDirectoryConfig("C:\\");
            fileChooser.setInitialDirectory(configFileHandling.getSerialLastDirectory());
            clearAllDynamicContent();
            inputDialogs.createAlertDialog(
                    lineChartStackPane,
                    "Debug data could not be loaded!",
                    "Please verify debug log format and serial data integrity."
            );
        }
    }

    /**
     * Download path: charts the file just written from the serial export. Unlike the chooser path,
     * the empty-data check comes before the loading screen starts and the directory config is not
     * changed.
     */
    private void loadFile(File file) throws IOException {
        InputDialogs inputDialogs = new InputDialogs();
        new ConfigFileHandling();

        if (file != null && file.exists() && file.isFile()) {
            // Zero length here means the export wrote no text into the file.
            if (file.length() == 0) {
                clearAllDynamicContent();
                inputDialogs.createAlertDialog(
                        lineChartStackPane,
                        "Warning!",
                        "No debug data was received from the drive."
                );
                return;
            }

            clearAllDynamicContent();
            loadDebugData(file);

            // As on the chooser path, an empty parse result is refused before the chart task
            // starts.
            if (refuseEmptyDebugData(inputDialogs)) {
                return;
            }

            LoadingScreen loadingScreen = new LoadingScreen();
            loadingScreen.startLoadingScreenWithProgress(lineChartVbox);
            Task<Void> task = createChartTask();
            loadingScreen.getLoadingProgressLabel().textProperty().bind(task.messageProperty());

            task.setOnSucceeded(event -> {
                lineChartVbox.getChildren().clear();
                VBox.setVgrow(lineChart, Priority.ALWAYS);
                lineChartVbox.getChildren().add(lineChart);
                // Shows the checkbox column, as showCheckBoxVBox does on the chooser path.
                checkBoxVbox.setVisible(true);
                checkBoxVbox.setManaged(true);
                setCheckBoxParameters();
                handleEvents();
                if (StagApp.primaryStage != null) {
                    String originalTitle = StagApp.primaryStage.getTitle();
                    StagApp.primaryStage.setTitle(
                            originalTitle +
                                    "                            Loaded Debug Data File: " +
                                    file.getAbsolutePath()
                    );
                }
            });

            task.setOnFailed(event -> {
                clearAllDynamicContent();
                inputDialogs.createAlertDialog(
                        lineChartStackPane,
                        "Error!",
                        "Debug data could not be loaded. Please verify the file."
                );
            });

            new Thread(task).start();
        } else {
            clearAllDynamicContent();
            inputDialogs.createAlertDialog(
                    lineChartStackPane,
                    "Error!",
                    "Selected file is invalid or does not exist."
            );
        }
    }

    /**
     * Reads the file line by line into DebugData rows, carrying the latest gain, offset, Q format
     * and title header rows into each row built after them, then refreshes the static row and
     * title lists. A null or empty file leaves every list untouched.
     */
    private void loadDebugData(File file) {
        if (file != null && file.length() > 0) {
            debugDataList.clear();
            filteredDebugDataList.clear();
            columnNames.clear();

            String line;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                // Before any header row, each of these is an array of fourteen nulls, and rows
                // read that early are built with those arrays.
                String[] gains = new String[14];
                String[] offsets = new String[14];
                String[] qValues = new String[14];
                // Shadows the static field of the same name; the static list is filled from this
                // array after the loop.
                String[] columnNames = new String[14];

                while ((line = reader.readLine()) != null) {
                    String[] split = line.split(",");

                    // Blank lines and lines starting with the listed status prefixes are skipped.
                    // Any other line is read at split[1] below, so it must contain at least one
                    // comma.
                    if (line.equals("") ||
                            line.startsWith("ERROR") ||
                            line.startsWith("ERROR:") ||
                            line.startsWith("Start") ||
                            line.startsWith("Macro") ||
                            line.startsWith("End") ||
                            line.startsWith("OK")) {
                        continue;
                    }

                    // Header rows hold the gains, offsets, Q formats and column names for the samples that follow
                    switch (split[1]) {
                        case "Gains:" -> {
                            gains = split;
                            continue;
                        }
                        case "Offsets:" -> {
                            offsets = split;
                            continue;
                        }
                        case "Q Format:" -> {
                            qValues = split;
                            continue;
                        }
                        case "Sample" -> {
                            columnNames = split;
                            continue;
                        }
                    }

                    // The field count chooses the constructor: field 0 is dropped, field 1 is the
                    // sample and the rest are values. Example: "a,5,1.2,3.4" splits into 4 fields
                    // and gives sample "5" with two values. Trailing empty fields are dropped by
                    // split, so "a,5,1.2," counts as 3; lines of 2 or more than 14 fields match no
                    // case and are skipped.
                    switch (split.length) {
                        case 3 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 4 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 5 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 6 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 7 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 8 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 9 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    split[8],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 10 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    split[8],
                                    split[9],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 11 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    split[8],
                                    split[9],
                                    split[10],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 12 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    split[8],
                                    split[9],
                                    split[10],
                                    split[11],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        case 13 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    split[8],
                                    split[9],
                                    split[10],
                                    split[11],
                                    split[12],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                        // Fourteen fields carry the maximum of twelve values, one per series.
                        case 14 -> {
                            DebugData data = new DebugData(
                                    split[1],
                                    split[2],
                                    split[3],
                                    split[4],
                                    split[5],
                                    split[6],
                                    split[7],
                                    split[8],
                                    split[9],
                                    split[10],
                                    split[11],
                                    split[12],
                                    split[13],
                                    columnNames,
                                    gains,
                                    offsets,
                                    qValues
                            );
                            debugDataList.add(data);
                        }
                    }
                }
                // Column titles are taken from the first parsed row; a file that produced no
                // samples leaves them as they were, and the callers warn of the empty list.
                if (!debugDataList.isEmpty()) {
                    LineChartController.columnTitles = debugDataList.get(0).getColumnTitles();
                }
                // After a load the table rows start as every parsed row.
                filteredDebugDataList.addAll(debugDataList);
                // Takes header fields from index 2 on: a header splitting into [x, Sample, A, B]
                // adds A and B. If no header row was read, the array is fourteen nulls and twelve
                // null titles are added.
                LineChartController.columnNames.addAll(
                        Arrays.asList(columnNames).subList(2, columnNames.length)
                );
                reader.close();
            } catch (IOException e) {
                // On a read error the rows read so far stay in debugDataList, but the static
                // titles and rows are not refreshed; the callers' empty check then decides whether
                // to chart.
                e.printStackTrace();
            }
        }
    }

    /**
     * Background work: builds one point list per signal from debugDataList while reporting
     * progress, then schedules the chart update on the FX thread. Chart and series objects are
     * touched only inside the runLater block.
     */
    private Task<Void> createChartTask() {
        return new Task<>() {
            @Override
            protected Void call() {
                int totalSamples = debugDataList.size();
                int sampleCount = 0;

                List<List<XYChart.Data<Number, Number>>> seriesData = new ArrayList<>();
                for (int i = 0; i < 12; i++) {
                    seriesData.add(new ArrayList<>());
                }

                for (DebugData debugData : debugDataList) {
                    // The sample passes through intValue, so every X value is a whole number
                    // stored as a double.
                    double sample = debugData.getSample().intValue();

                    // Series i gets points only when columnTitles has an entry at i + 2; a titles
                    // array of length 5, for example, fills the first three lists and leaves the
                    // other nine empty, so those series are skipped below.
                    if (columnTitles.length >= 3) seriesData.get(0).add(
                            new XYChart.Data<>(sample, debugData.getRealValue1())
                    );
                    if (columnTitles.length >= 4) seriesData.get(1).add(
                            new XYChart.Data<>(sample, debugData.getRealValue2())
                    );
                    if (columnTitles.length >= 5) seriesData.get(2).add(
                            new XYChart.Data<>(sample, debugData.getRealValue3())
                    );
                    if (columnTitles.length >= 6) seriesData.get(3).add(
                            new XYChart.Data<>(sample, debugData.getRealValue4())
                    );
                    if (columnTitles.length >= 7) seriesData.get(4).add(
                            new XYChart.Data<>(sample, debugData.getRealValue5())
                    );
                    if (columnTitles.length >= 8) seriesData.get(5).add(
                            new XYChart.Data<>(sample, debugData.getRealValue6())
                    );
                    if (columnTitles.length >= 9) seriesData.get(6).add(
                            new XYChart.Data<>(sample, debugData.getRealValue7())
                    );
                    if (columnTitles.length >= 10) seriesData.get(7).add(
                            new XYChart.Data<>(sample, debugData.getRealValue8())
                    );
                    if (columnTitles.length >= 11) seriesData.get(8).add(
                            new XYChart.Data<>(sample, debugData.getRealValue9())
                    );
                    if (columnTitles.length >= 12) seriesData.get(9).add(
                            new XYChart.Data<>(sample, debugData.getRealValue10())
                    );
                    if (columnTitles.length >= 13) seriesData.get(10).add(
                            new XYChart.Data<>(sample, debugData.getRealValue11())
                    );
                    if (columnTitles.length >= 14) seriesData.get(11).add(
                            new XYChart.Data<>(sample, debugData.getRealValue12())
                    );

                    sampleCount++;
                    // Example: with 250 samples the label shows 40% at sample 100, 80% at 200 and
                    // 100% at 250. With no samples the loop never runs, so the division is never
                    // reached.
                    if (sampleCount % 100 == 0 || sampleCount == totalSamples) {
                        updateMessage((int) (sampleCount * 100.0 / totalSamples) + "%");
                    }

                    // Half a millisecond of spinning per sample, so 10,000 samples take at least
                    // five seconds.
                    nanoDelay(500000);
                }

                // Queued before call returns, ahead of the task's succeeded event, so the success
                // handlers find lineChart built and filled.
                Platform.runLater(() -> {
                    // A new chart starts without symbols, animation or legend, and its axes need
                    // not include zero, so they fit tightly around the data.
                    if (lineChart == null) {
                        xAxis = new NumberAxis();
                        yAxis = new NumberAxis();
                        lineChart = new CustomLineChart<>(xAxis, yAxis);
                        lineChart.setCreateSymbols(false);
                        xAxis.setLabel("Samples");
                        lineChart.setAnimated(false);
                        lineChart.setLegendVisible(false);
                        xAxis.setForceZeroInRange(false);
                        yAxis.setForceZeroInRange(false);
                    }

                    // The same twelve series objects are refilled, so both lists and the chart are
                    // emptied before they are filled again.
                    lineChart.getData().clear();
                    lineChartVbox.getChildren().clear();
                    seriesList.clear();
                    updatedSeriesList.clear();
                    List<XYChart.Series<Number, Number>> originalSeriesList = List.of(
                            originalSeries1, originalSeries2, originalSeries3, originalSeries4,
                            originalSeries5, originalSeries6, originalSeries7, originalSeries8,
                            originalSeries9, originalSeries10, originalSeries11, originalSeries12
                    );
                    // Local list of the twelve fixed objects; it shadows the field, which is
                    // reached below through LineChartController.this.
                    List<XYChart.Series<Number, Number>> updatedSeriesList = List.of(
                            updatedSeries1, updatedSeries2, updatedSeries3, updatedSeries4,
                            updatedSeries5, updatedSeries6, updatedSeries7, updatedSeries8,
                            updatedSeries9, updatedSeries10, updatedSeries11, updatedSeries12
                    );

                    for (int i = 0; i < updatedSeriesList.size(); i++) {
                        // Only signals with points are added, so position k in seriesList and
                        // updatedSeriesList need not be signal k; the chart receives the displayed
                        // copies, never the originals.
                        if (!seriesData.get(i).isEmpty() && columnTitles.length >= i + 3) {
                            originalSeriesList.get(i).setName(columnTitles[i + 2]);
                            updatedSeriesList.get(i).setName(columnTitles[i + 2]);
                            // The updated series gets copies of the original Data objects, so
                            // changes to the displayed Y values leave the originals intact.
                            originalSeriesList.get(i).getData().clear();
                            originalSeriesList.get(i).getData().addAll(seriesData.get(i));
                            updatedSeriesList.get(i).getData().clear();
                            updatedSeriesList.get(i).getData().addAll(seriesData.get(i).stream()
                                    .map(point -> new XYChart.Data<>(point.getXValue(), point.getYValue())).toList());
                            seriesList.add(originalSeriesList.get(i));
                            LineChartController.this.updatedSeriesList.add(updatedSeriesList.get(i));

                            lineChart.getData().add(updatedSeriesList.get(i));
                        }
                    }

                    // The success handlers clear the box and add the chart again, so it ends up
                    // there once.
                    lineChartVbox.getChildren().add(lineChart);
                    VBox.setVgrow(lineChart, Priority.ALWAYS);

                    if (lineChart.getCreateSymbols()) {
                        addTooltipsToData();
                    }

                    // Enabled only now, when lineChart exists for its listener.
                    dataPointChoiceBox.setDisable(false);

                    // Queued after the current block, so colors and checkboxes are set once the
                    // chart is in the box and holds the displayed series.
                    Platform.runLater(() -> {
                        changeSeriesColor();
                        setCheckBoxParameters();
                    });
                });
                return null;
            }
        };
    }

    /**
     * Installs a tooltip on every point of the displayed series, showing series name, sample and
     * the value rounded to three places; used only while symbols are on, since each point's node
     * is its symbol.
     */
    private void addTooltipsToData() {
        for (XYChart.Series<Number, Number> series : lineChart.getData()) {
            for (XYChart.Data<Number, Number> data : series.getData()) {
                Tooltip tooltip = new Tooltip();

                tooltip.setShowDelay(Duration.millis(50));
                tooltip.setHideDelay(Duration.millis(50));

                tooltip.setText(
                                "Name: " + series.getName() +
                                "\nSample: " + data.getXValue() +
                                "\nValue: " + roundValue3DecimalPlaces((Double) data.getYValue())
                );

                Tooltip.install(data.getNode(), tooltip);
            }
        }
    }

    /**
     * Gives each displayed series the color class of its signal's position in seriesList, so a
     * signal keeps its color when others are hidden. Example: with signals A, B and C loaded and B
     * hidden, C still gets default-color2 rather than the chart's second color.
     */
    private void changeSeriesColor() {
        for (XYChart.Series<Number, Number> series : lineChart.getData()) {
            int index = 0;

            // The chart gives each series line three style classes, the last being its color
            // class; when there are more than two, that last one, the chart's or one added
            // earlier, is replaced.
            if (series.getNode().getStyleClass().size() > 2) {
                series.getNode().getStyleClass().remove(series.getNode().getStyleClass().size() - 1);
            }

            for (XYChart.Series<Number, Number> seriesListItem : seriesList) {
                // Names are matched ignoring case; with duplicate names the last match wins, and a
                // series with no match falls back to index 0.
                if (seriesListItem.getName().equalsIgnoreCase(series.getName())) {
                    index = seriesList.indexOf(seriesListItem);
                }
            }

            series.getNode().getStyleClass().add(
                    String.format("default-color%d", index)
            );
        }
    }

    /**
     * Restores the view to the parsed data: every displayed point gets its original values back,
     * all series are shown again with autoranging, and the table rows, column names, applied
     * gain/offset history and checkboxes are reset.
     */
    private void clearChart() {
        System.out.println("Clearing all chart data");

        filteredDebugDataList.clear();
        filteredDebugDataList.addAll(debugDataList);
        columnNames.clear();
        // Takes titles 2 onward, so twelve names whenever columnTitles has fourteen entries,
        // whatever number of series was loaded.
        columnNames.addAll(Arrays.asList(columnTitles).subList(2, columnTitles.length));

        // Emptied first so the re-add below shows each series once, including those hidden by
        // their checkboxes.
        lineChart.getData().clear();
        int seriesIndex = 0;
        for (XYChart.Series<Number, Number> series : seriesList) {
            for (int pointIndex = 0; pointIndex < series.getData().size(); pointIndex++) {
                XYChart.Data<Number, Number> point = series.getData().get(pointIndex);
                // The updated series holds a copy of each point at the same position, so sample
                // numbers that do not start at 0 or have gaps pair up as well.
                XYChart.Data<Number, Number> updatedPoint = updatedSeriesList.get(seriesIndex).getData().get(pointIndex);
                updatedPoint.setXValue(point.getXValue());
                updatedPoint.setYValue(point.getYValue());
            }
            seriesIndex++;
        }

        lineChart.getData().addAll(updatedSeriesList);
        changeSeriesColor();
        xAxis.setAutoRanging(true);
        yAxis.setAutoRanging(true);
        // The displayed values are raw again, so the next update must start from gain 1 and offset
        // 0; updateOffsetAndGain pads the emptied lists with those values.
        previousGainList.clear();
        previousOffsetList.clear();
        numSignals = seriesList.size();
        setCheckBoxParameters();
    }

    /**
     * Opens the gain/offset dialog for the loaded series and, on OK, validates every field before
     * applying anything.
     */
    private void createGainOffsetDialog() throws IOException {
        InputDialogs inputDialogs = new InputDialogs();

        // The gains and offsets apply to the chart, which exists only once a log has been charted.
        if (lineChart == null) {
            inputDialogs.createAlertDialog(
                    lineChartStackPane,
                    "Warning!",
                    "Valid debug data log must be loaded to adjust gain or offset."
            );
            return;
        }

        // Only one such dialog at a time; dialogOpened is cleared again by OK after a valid apply
        // or by Cancel.
        if (!dialogOpened) {
            inputDialogs.createGainOffsetDialog(
                    lineChartStackPane,
                    seriesList,
                    previousGainList,
                    previousOffsetList,
                    "Input Desired Gain or Offset."
            );
            dialogOpened = true;

            inputDialogs.getOkButton().setOnAction(event -> {
                // Walks the dialog's layout: body item 0 holds a VBox whose child 1 has one VBox
                // per signal, and each of those has an HBox at child 1 with the gain field first
                // and the offset field second.
                VBox rootVbox = (VBox) inputDialogs.getDialogLayout().getBody().get(0);
                VBox signalVbox = (VBox) rootVbox.getChildren().get(1);
                List<VBox> sigNameValueVboxList = new ArrayList<>();

                for (Node sigName : signalVbox.getChildren()) {
                    sigNameValueVboxList.add((VBox) sigName);
                }

                List<HBox> valueHboxList = new ArrayList<>();
                for (VBox sigNameValueVbox : sigNameValueVboxList) {
                    valueHboxList.add((HBox) sigNameValueVbox.getChildren().get(1));
                }

                List<TextField> gainTextFieldList = new ArrayList<>();
                List<TextField> offsetTextFieldList = new ArrayList<>();
                for (HBox valueHbox : valueHboxList) {
                    gainTextFieldList.add((TextField) valueHbox.getChildren().get(0));
                    offsetTextFieldList.add((TextField) valueHbox.getChildren().get(1));
                }

                currentGainList.clear();
                currentOffsetList.clear();
                for (TextField gain : gainTextFieldList) {
                    // A blank gain means 1.0, not the current gain: a signal shown with gain 2
                    // goes back to its raw scale when its gain field is left empty.
                    if (gain.getText().trim().equalsIgnoreCase("")) {
                        currentGainList.add(1.0);
                        continue;
                    }

                    try {
                        // Zero is refused because the next update divides by the previous gain.
                        if (Double.parseDouble(gain.getText()) != 0) {
                            currentGainList.add(Double.parseDouble(gain.getText()));
                        } else {
                            inputDialogs.createAlertDialog(lineChartStackPane, "Warning!", "Gain cannot be zero!");
                            // Returning leaves the dialog open for correction with dialogOpened
                            // still true; the lists are cleared again on the next OK.
                            event.consume();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        inputDialogs.createAlertDialog(lineChartStackPane, "Warning!", "Please enter a numerical value.");
                        event.consume();
                        return;
                    }
                }

                for (TextField offset : offsetTextFieldList) {
                    // A blank offset means 0.0, which likewise removes any offset applied before.
                    if (offset.getText().trim().equalsIgnoreCase("")) {
                        currentOffsetList.add(0.0);
                        continue;
                    }

                    try {
                        currentOffsetList.add(Double.parseDouble(offset.getText()));
                    } catch (NumberFormatException e) {
                        inputDialogs.createAlertDialog(lineChartStackPane, "Warning!", "Please enter a numerical value.");
                        event.consume();
                        return;
                    }
                }

                // Reached only after every gain and offset parsed, so a bad field never applies a
                // partial update.
                updateOffsetAndGain();
                if (inputDialogs.getDialog() != null) {
                    inputDialogs.getDialog().close();
                }
                dialogOpened = false;
            });

            inputDialogs.getCancelButton().setOnAction(event -> {
                if (inputDialogs.getDialog() != null) {
                    inputDialogs.getDialog().close();
                }
                dialogOpened = false;
            });
        }
    }

    /**
     * Rescales every displayed series, hidden ones included, with the gain and offset at its
     * position, then removes and re-adds the shown series, reassigns colors and autoranges both
     * axes.
     */
    private void updateOffsetAndGain() {
        int loopCounter = 0;
        for (XYChart.Series<Number, Number> series : updatedSeriesList) {
            for (XYChart.Data<Number, Number> data : series.getData()) {
                // The history lists are padded to the number of dialog entries, with 1.0 for gain
                // and 0.0 for offset, so the first update after a load or reset treats values as
                // raw. Both pad to the gain count, which equals the offset count after a valid OK.
                while (previousGainList.size() < currentGainList.size()) {
                    previousGainList.add(1.0);
                }
                while (previousOffsetList.size() < currentGainList.size()) {
                    previousOffsetList.add(0.0);
                }

                // Gain and offset are applied relative to the last applied values: remove the
                // previous offset, divide out the previous gain, multiply by the new one, then add
                // the new offset. Example: a raw value of 10 with previous gain 2 and offset 1 is
                // displayed as 21; applying gain 3 and offset 0 gives 21 - 1 = 20, then 20 / 2 =
                // 10, then 10 * 3 = 30, so the displayed value is always raw * gain + offset.
                data.setYValue((Double) data.getYValue() - previousOffsetList.get(loopCounter));
                data.setYValue((Double) data.getYValue() / previousGainList.get(loopCounter));
                data.setYValue((Double) data.getYValue() * currentGainList.get(loopCounter));

                data.setYValue((Double) data.getYValue() + currentOffsetList.get(loopCounter));
            }

            // Recorded after the whole series so every point of it used the same previous values.
            previousOffsetList.set(loopCounter, currentOffsetList.get(loopCounter));
            previousGainList.set(loopCounter, currentGainList.get(loopCounter));
            loopCounter++;
        }

        // Only the shown series are copied, so hidden series stay hidden after the refresh.
        ArrayList<XYChart.Series<Number, Number>> tempSeriesList = new ArrayList<>(lineChart.getData());
        lineChart.getData().clear();
        lineChart.getData().addAll(tempSeriesList);
        changeSeriesColor();
        xAxis.setAutoRanging(true);
        yAxis.setAutoRanging(true);
    }

    /**
     * Installs zoom, pan, drag-to-range and reset handlers on the current chart; each load's
     * success handler calls it, since every load creates a new chart.
     */
    private void handleEvents() {
        lineChart.setOnScroll(event -> {
            // Autoranging is switched off first, otherwise the chart would overwrite the bounds
            // set below.
            yAxis.setAutoRanging(false);
            xAxis.setAutoRanging(false);

            double xAxisRange = xAxis.getUpperBound() - xAxis.getLowerBound();
            double yAxisRange = yAxis.getUpperBound() - yAxis.getLowerBound();
            // Steps are fractions of the current range: one eighth for zoom, one hundredth for
            // fine panning. Example: an X range of 0 to 800 zooms in to 100 to 700 on an upward
            // scroll and out to -100 to 900 on a downward one; with Alt held it pans by 8 instead.
            double verticalTickScaleUnit = xAxisRange / 8;
            double horizontalTickScaleUnit = yAxisRange / 8;
            double verticalFineTickScaleUnit = xAxisRange / 100;
            double horizontalFineTickScaleUnit = yAxisRange / 100;

            if (event.getDeltaY() > 0) {
                // Control pans Y, Alt pans X, and no modifier zooms both axes.
                if (event.isControlDown()) {
                    yAxis.setUpperBound(yAxis.getUpperBound() + horizontalFineTickScaleUnit);
                    yAxis.setLowerBound(yAxis.getLowerBound() + horizontalFineTickScaleUnit);
                } else if (event.isAltDown()) {
                    xAxis.setUpperBound(xAxis.getUpperBound() + verticalFineTickScaleUnit);
                    xAxis.setLowerBound(xAxis.getLowerBound() + verticalFineTickScaleUnit);
                } else {
                    xAxis.setUpperBound(xAxis.getUpperBound() - verticalTickScaleUnit);
                    xAxis.setLowerBound(xAxis.getLowerBound() + verticalTickScaleUnit);
                    yAxis.setUpperBound(yAxis.getUpperBound() - horizontalTickScaleUnit);
                    yAxis.setLowerBound(yAxis.getLowerBound() + horizontalTickScaleUnit);
                }
                event.consume();
            } else if (event.getDeltaY() < 0) {
                if (event.isControlDown()) {
                    yAxis.setUpperBound(yAxis.getUpperBound() - horizontalFineTickScaleUnit);
                    yAxis.setLowerBound(yAxis.getLowerBound() - horizontalFineTickScaleUnit);
                } else if (event.isAltDown()) {
                    xAxis.setUpperBound(xAxis.getUpperBound() - verticalFineTickScaleUnit);
                    xAxis.setLowerBound(xAxis.getLowerBound() - verticalFineTickScaleUnit);
                } else {
                    xAxis.setUpperBound(xAxis.getUpperBound() + verticalTickScaleUnit);
                    xAxis.setLowerBound(xAxis.getLowerBound() - verticalTickScaleUnit);
                    yAxis.setUpperBound(yAxis.getUpperBound() + horizontalTickScaleUnit);
                    yAxis.setLowerBound(yAxis.getLowerBound() - horizontalTickScaleUnit);
                }

                event.consume();
            }
        });

        // Each press records where it started in x-axis coordinates and installs a new drag
        // handler that captures that position; each drag in turn installs the release handler for
        // its latest range.
        lineChart.setOnMousePressed(mousePressEvent -> {
            Point2D initialScenePosition = new Point2D(mousePressEvent.getSceneX(), mousePressEvent.getSceneY());
            double initialLocalXAxisPosition = xAxis.sceneToLocal(initialScenePosition).getX();

            lineChart.setOnMouseDragged(mouseDraggedEvent -> {
                mouseDragged = true;

                Point2D draggedScenePosition = new Point2D(
                        mouseDraggedEvent.getSceneX(),
                        mouseDraggedEvent.getSceneY()
                );
                double draggedLocalXAxisPosition = xAxis.sceneToLocal(draggedScenePosition).getX();

                List<Double> withinRangeList = filterSeries(
                        initialLocalXAxisPosition,
                        draggedLocalXAxisPosition
                );

                int withinRangeListSize = withinRangeList.size();
                // A span covering fewer than two points keeps the previous dragged range, which is
                // 0 to 0 before any drag.
                double numberStart = withinRangeListSize > 1 ? withinRangeList.get(0) : initialNumberStart;
                double numberEnd = withinRangeList.size() > 1 ? withinRangeList.get(withinRangeListSize - 1) : initialNumberEnd;

                // Range lines are drawn only for a span of at least two points.
                if (withinRangeListSize > 1) {
                    lineChart.addVerticalRangeLines(
                            new XYChart.Data<>(numberStart, numberEnd)
                    );
                }

                lineChart.setOnMouseReleased(mouseReleasedEvent -> {
                    xAxis.setAutoRanging(false);
                    yAxis.setAutoRanging(false);

                    // Applies the range only if a drag happened since the last release, then
                    // clears the flag and the range lines.
                    if (mouseDragged) {
                        initialNumberStart = numberStart;
                        initialNumberEnd = numberEnd;
                        mouseDragged = false;
                        xAxis.setLowerBound(numberStart);
                        xAxis.setUpperBound(numberEnd);
                        lineChart.removeVerticalRangeLines();
                    }
                });
            });
        });

        // Middle-click hands both axes back to autoranging, undoing zoom, pan, drag ranges and
        // bound dialogs.
        lineChart.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.MIDDLE) {
                xAxis.setAutoRanging(true);
                yAxis.setAutoRanging(true);
            }
        });
    }

    /**
     * Returns, in series order, the X values of the first displayed series whose pixel position on
     * the x-axis lies between min and max. The check needs min not above max, so a span dragged
     * from right to left matches no point.
     */
    private List<Double> filterSeries(double min, double max) {
        ArrayList<Double> withinRangeList = new ArrayList<>();
        lineChart.getData().get(0).getData().forEach(dataPoint -> {
            double localXPixelCoordinate = lineChart.getXAxis().getDisplayPosition(dataPoint.getXValue());
            if (localXPixelCoordinate >= min && localXPixelCoordinate <= max) {
                withinRangeList.add(Double.parseDouble(dataPoint.getXValue().toString()));
            }
        });
        return withinRangeList;
    }

    /**
     * Installs the click handlers once; focus traversal is off so Tab navigation skips the
     * checkboxes.
     */
    private void setInitCheckBoxParameters() {
        series1CheckBox.setFocusTraversable(false);
        series1CheckBox.setOnMouseClicked(event -> toggleSeries1());
        series2CheckBox.setFocusTraversable(false);
        series2CheckBox.setOnMouseClicked(event -> toggleSeries2());
        series3CheckBox.setFocusTraversable(false);
        series3CheckBox.setOnMouseClicked(event -> toggleSeries3());
        series4CheckBox.setFocusTraversable(false);
        series4CheckBox.setOnMouseClicked(event -> toggleSeries4());
        series5CheckBox.setFocusTraversable(false);
        series5CheckBox.setOnMouseClicked(event -> toggleSeries5());
        series6CheckBox.setFocusTraversable(false);
        series6CheckBox.setOnMouseClicked(event -> toggleSeries6());
        series7CheckBox.setFocusTraversable(false);
        series7CheckBox.setOnMouseClicked(event -> toggleSeries7());
        series8CheckBox.setFocusTraversable(false);
        series8CheckBox.setOnMouseClicked(event -> toggleSeries8());
        series9CheckBox.setFocusTraversable(false);
        series9CheckBox.setOnMouseClicked(event -> toggleSeries9());
        series10CheckBox.setFocusTraversable(false);
        series10CheckBox.setOnMouseClicked(event -> toggleSeries10());
        series11CheckBox.setFocusTraversable(false);
        series11CheckBox.setOnMouseClicked(event -> toggleSeries11());
        series12CheckBox.setFocusTraversable(false);
        series12CheckBox.setOnMouseClicked(event -> toggleSeries12());
    }

    private void setCheckBoxParameters() {
        // An empty list means the first call, which installs the handlers; later calls only empty
        // the list before it is rebuilt.
        if (checkBoxes.size() > 0) {
            checkBoxes.clear();
        } else {
            setInitCheckBoxParameters();
        }

        // The column is rebuilt from scratch: the reset entry, then one checkbox per series.
        checkBoxVbox.getChildren().clear();
        initRefreshGraphButton();
        checkBoxVbox.setAlignment(Pos.CENTER_LEFT);

        series1CheckBox.setDisable(false);
        series2CheckBox.setDisable(false);
        series3CheckBox.setDisable(false);
        series4CheckBox.setDisable(false);
        series5CheckBox.setDisable(false);
        series6CheckBox.setDisable(false);
        series7CheckBox.setDisable(false);
        series8CheckBox.setDisable(false);
        series9CheckBox.setDisable(false);
        series10CheckBox.setDisable(false);
        series11CheckBox.setDisable(false);
        series12CheckBox.setDisable(false);

        checkBoxes.add(series1CheckBox);
        checkBoxes.add(series2CheckBox);
        checkBoxes.add(series3CheckBox);
        checkBoxes.add(series4CheckBox);
        checkBoxes.add(series5CheckBox);
        checkBoxes.add(series6CheckBox);
        checkBoxes.add(series7CheckBox);
        checkBoxes.add(series8CheckBox);
        checkBoxes.add(series9CheckBox);
        checkBoxes.add(series10CheckBox);
        checkBoxes.add(series11CheckBox);
        checkBoxes.add(series12CheckBox);

        int checkBoxIndex = 0;
        // Checkbox k is labeled with seriesList entry k's name and selected, since every series is
        // shown after a load or reset; checkboxes beyond the series count stay in the list but not
        // in the column.
        for (XYChart.Series<Number, Number> series : seriesList) {
            checkBoxes.get(checkBoxIndex).setSelected(true);
            checkBoxes.get(checkBoxIndex).setText(series.getName());
            checkBoxVbox.getChildren().add(checkBoxes.get(checkBoxIndex));
            checkBoxIndex++;
        }

        changeCheckBoxColor();
    }

    /**
     * Gives each checkbox the color class "jfx-check-box" plus its list index, replacing the last
     * class when there are more than two so repeated calls do not stack classes.
     */
    private void changeCheckBoxColor() {
        for (JFXCheckBox checkBox : checkBoxes) {
            if (checkBox.getStyleClass().size() > 2) {
                checkBox.getStyleClass().remove(checkBox.getStyleClass().size() - 1);
            }
            checkBox.getStyleClass().add(
                    String.format("jfx-check-box%s", checkBoxes.indexOf(checkBox))
            );
        }
    }

    /**
     * Shows updatedSeries1 when its checkbox is selected and the series is absent, and otherwise
     * removes it; the title goes back onto columnNames at the end, and colors are recomputed from
     * seriesList positions so the series keeps its color.
     */
    private void toggleSeries1() {
        if (series1CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries1)) {
            lineChart.getData().add(updatedSeries1);
            columnNames.add(columnTitles[2]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries1);
            columnNames.remove(columnTitles[2]);
            changeSeriesColor();
        }
    }

    /**
     * Same pattern as toggleSeries1 for the second series and title 3; toggleSeries3 to
     * toggleSeries12 follow it with titles 4 to 13.
     */
    private void toggleSeries2() {
        if (series2CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries2)) {
            lineChart.getData().add(updatedSeries2);
            columnNames.add(columnTitles[3]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries2);
            columnNames.remove(columnTitles[3]);
            changeSeriesColor();
        }
    }

    private void toggleSeries3() {
        if (series3CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries3)) {
            lineChart.getData().add(updatedSeries3);
            columnNames.add(columnTitles[4]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries3);
            columnNames.remove(columnTitles[4]);
            changeSeriesColor();
        }
    }

    private void toggleSeries4() {
        if (series4CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries4)) {
            lineChart.getData().add(updatedSeries4);
            columnNames.add(columnTitles[5]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries4);
            columnNames.remove(columnTitles[5]);
            changeSeriesColor();
        }
    }

    private void toggleSeries5() {
        if (series5CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries5)) {
            lineChart.getData().add(updatedSeries5);
            columnNames.add(columnTitles[6]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries5);
            columnNames.remove(columnTitles[6]);
            changeSeriesColor();
        }
    }

    private void toggleSeries6() {
        if (series6CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries6)) {
            lineChart.getData().add(updatedSeries6);
            columnNames.add(columnTitles[7]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries6);
            columnNames.remove(columnTitles[7]);
            changeSeriesColor();
        }
    }

    private void toggleSeries7() {
        if (series7CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries7)) {
            lineChart.getData().add(updatedSeries7);
            columnNames.add(columnTitles[8]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries7);
            columnNames.remove(columnTitles[8]);
            changeSeriesColor();
        }
    }

    private void toggleSeries8() {
        if (series8CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries8)) {
            lineChart.getData().add(updatedSeries8);
            columnNames.add(columnTitles[9]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries8);
            columnNames.remove(columnTitles[9]);
            changeSeriesColor();
        }
    }

    private void toggleSeries9() {
        if (series9CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries9)) {
            lineChart.getData().add(updatedSeries9);
            columnNames.add(columnTitles[10]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries9);
            columnNames.remove(columnTitles[10]);
            changeSeriesColor();
        }
    }

    private void toggleSeries10() {
        if (series10CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries10)) {
            lineChart.getData().add(updatedSeries10);
            columnNames.add(columnTitles[11]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries10);
            columnNames.remove(columnTitles[11]);
            changeSeriesColor();
        }
    }

    private void toggleSeries11() {
        if (series11CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries11)) {
            lineChart.getData().add(updatedSeries11);
            columnNames.add(columnTitles[12]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries11);
            columnNames.remove(columnTitles[12]);
            changeSeriesColor();
        }
    }

    private void toggleSeries12() {
        if (series12CheckBox.isSelected() && !lineChart.getData().contains(updatedSeries12)) {
            lineChart.getData().add(updatedSeries12);
            columnNames.add(columnTitles[13]);
            changeSeriesColor();
            changeCheckBoxColor();
        } else {
            lineChart.getData().remove(updatedSeries12);
            columnNames.remove(columnTitles[13]);
            changeSeriesColor();
        }
    }

    /**
     * Loads a fresh table view from FXML on each call and shows it in the shared window at the
     * main window's position, titled with the application's original title.
     */
    @FXML
    private void loadGraphTableView() throws IOException {
        Parent root = FXMLLoader.load(Objects.requireNonNull(getClass()
                .getResource("view/LineChartTable.fxml")));
        Scene scene = new Scene(root);
        URL iconUrl = LineChartController.class.getResource("icons/Bolt_100x100.png");

        assert iconUrl != null;
        Image iconImage = new Image(iconUrl.toString());
        Stage currentStage = (Stage) lineChartVbox.getScene().getWindow();
        graphTableWindow.getIcons().add(iconImage);
        graphTableWindow.setTitle(StagApp.originalTitle);
        graphTableWindow.setScene(scene);
        graphTableWindow.setX(currentStage.getX());
        graphTableWindow.setY(currentStage.getY());
        graphTableWindow.show();
    }

    /**
     * Resets an existing chart before the chooser opens, so cancelling the chooser leaves that
     * chart showing its raw values with all series on; a chosen file then clears it fully.
     */
    @FXML
    private void loadNewFile() {
        try {
            if (lineChart != null) {
                clearChart();
            }
            loadFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a dialog prefilled with the current X bounds and, on OK, applies new ones after
     * checking them.
     */
    private void createGraphXaxisBoundsDialog() {
        InputDialogs inputDialogs = new InputDialogs();

        // The axes exist only once a log has been charted.
        if (lineChart == null) {
            inputDialogs.createAlertDialog(
                    lineChartStackPane,
                    "Warning!",
                    "Valid debug data log must be loaded to set axis bounds."
            );
            return;
        }

        inputDialogs.createRangeDialog(
                lineChartStackPane,
                "Set X-Axis bounds.",
                Double.toString(xAxis.getLowerBound()),
                Double.toString(xAxis.getUpperBound())
        );
        // This dialog does not check the flag itself, but while it is set the gain/offset and
        // serial dialogs cannot open.
        dialogOpened = true;

        inputDialogs.getOkButton().setOnAction(event -> {
            try {
                // Autoranging is off as soon as OK is pressed, even when the input is then
                // rejected.
                xAxis.setAutoRanging(false);

                // The new lower bound is checked against the new upper bound and set before the
                // upper bound is checked, so a range lying entirely above the current one is taken.
                if (Double.parseDouble(inputDialogs.getFirstTextField().getText()) >= Double.parseDouble(inputDialogs.getSecondTextField().getText())) {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Warning!",
                            "Lower bound must be less than upper bound."
                    );
                    // Returning keeps the dialog open for another try.
                    return;
                }
                xAxis.setLowerBound(Double.parseDouble(inputDialogs.getFirstTextField().getText()));

                if (Double.parseDouble(inputDialogs.getSecondTextField().getText()) <= xAxis.getLowerBound()) {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Warning!",
                            "Upper bound must be greater than lower bound."
                    );
                    return;
                }
                xAxis.setUpperBound(Double.parseDouble(inputDialogs.getSecondTextField().getText()));
            } catch (NumberFormatException e) {
                inputDialogs.createAlertDialog(
                        lineChartStackPane,
                        "Warning!",
                        "Please enter a numerical value."
                );
                event.consume();
                return;
            }
            if (inputDialogs.getDialog() != null) {
                inputDialogs.getDialog().close();
            }
            dialogOpened = false;
        });

        inputDialogs.getCancelButton().setOnAction(event -> {
            if (inputDialogs.getDialog() != null) {
                inputDialogs.getDialog().close();
            }
            dialogOpened = false;
        });
    }

    /**
     * Y-axis counterpart of the X-axis dialog, with the same checks in the same order.
     */
    private void createGraphYaxisBoundsDialog() {
        InputDialogs inputDialogs = new InputDialogs();

        // The axes exist only once a log has been charted.
        if (lineChart == null) {
            inputDialogs.createAlertDialog(
                    lineChartStackPane,
                    "Warning!",
                    "Valid debug data log must be loaded to set axis bounds."
            );
            return;
        }

        inputDialogs.createRangeDialog(
                lineChartStackPane,
                "Set Y-axis bounds.",
                Double.toString(yAxis.getLowerBound()),
                Double.toString(yAxis.getUpperBound())
        );
        dialogOpened = true;

        inputDialogs.getOkButton().setOnAction(event -> {
            try {
                // As for X, autoranging stops as soon as OK is pressed, whether or not the bounds
                // are accepted.
                yAxis.setAutoRanging(false);

                if (Double.parseDouble(inputDialogs.getFirstTextField().getText()) >=
                        Double.parseDouble(inputDialogs.getSecondTextField().getText())) {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Warning!",
                            "Lower bound must be less than upper bound."
                    );
                    return;
                }
                yAxis.setLowerBound(Double.parseDouble(inputDialogs.getFirstTextField().getText()));

                if (Double.parseDouble(inputDialogs.getSecondTextField().getText()) <=
                        yAxis.getLowerBound()) {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane,
                            "Warning!",
                            "Upper bound must be greater than lower bound."
                    );
                    return;
                }
                yAxis.setUpperBound(Double.parseDouble(inputDialogs.getSecondTextField().getText()));
            } catch (NumberFormatException e) {
                inputDialogs.createAlertDialog(
                        lineChartStackPane,
                        "Warning!",
                        "Please enter a numerical value."
                );
                event.consume();
                return;
            }

            if (inputDialogs.getDialog() != null) {
                inputDialogs.getDialog().close();
            }
            dialogOpened = false;
        });

        inputDialogs.getCancelButton().setOnAction(event -> {
            if (inputDialogs.getDialog() != null) {
                inputDialogs.getDialog().close();
            }
            dialogOpened = false;
        });
    }

    /**
     * Asks for a port and baud rate, opens the port with them, stores both in the config and, on
     * OK with a port chosen, starts the download.
     */
    private void selectComm() {
        InputDialogs inputDialogs = new InputDialogs();

        if (!dialogOpened) {
            inputDialogs.createCommBoxDialog(lineChartStackPane, "Please enter desired communication settings.");
            dialogOpened = true;
            inputDialogs.getCommPort().setFocusTraversable(false);
            inputDialogs.getBaudRateBox().setFocusTraversable(false);

            // Any open port is closed before the dialog shows, and again on OK, so the new
            // settings open a fresh port.
            if (StagApp.serialConnection.getPort() != null) {
                StagApp.serialConnection.getPort().closePort();
            }

            inputDialogs.getOkButton().setOnAction(event -> {
                if (StagApp.serialConnection.getPort() != null) {
                    StagApp.serialConnection.getPort().closePort();
                }
                // A port must be selected and its name non-empty; otherwise a warning shows and
                // the dialog stays open.
                if (!inputDialogs.getCommPort().getSelectionModel().isEmpty() &&
                        !inputDialogs.getCommPort().getSelectionModel().getSelectedItem().isEmpty() &&
                        inputDialogs.getCommPort().getSelectionModel().getSelectedItem() != null
                ) {
                    selectedCommPort = inputDialogs.getCommPort().getSelectionModel().getSelectedItem();
                    selectedBaudRate = inputDialogs.getBaudRateBox().getSelectionModel().getSelectedItem();
                    StagApp.serialConnection.setPort(selectedCommPort);
                    // Integer.decode parses the selected text, so "115200" gives 115200.
                    StagApp.serialConnection.setBaudrate(Integer.decode(selectedBaudRate));

                    // The open result only controls the confirmation message: the settings are
                    // saved, the listener is set and the download is attempted either way, and
                    // downloadDebugData warns when the port is not open.
                    boolean openPort = StagApp.serialConnection.openPort();
                    ConfigFileHandling configFileHandling = new ConfigFileHandling();
                    configFileHandling.setCommPortConfig(selectedCommPort);
                    configFileHandling.setBaudRateConfig(selectedBaudRate);
                    StagApp.serialConnection.setDataListener();
                    if (openPort) {
                        inputDialogs.createAlertDialog(
                                lineChartStackPane,
                                "Update!", selectedCommPort +
                                        " has been opened with a baud rate of " + selectedBaudRate
                        );
                    }

                    if (inputDialogs.getDialog() != null) {
                        inputDialogs.getDialog().close();
                    }
                    // Cleared before the download starts because downloadDebugData returns at once
                    // while the flag is set.
                    dialogOpened = false;
                    try {
                        downloadDebugData();
                    } catch (IOException e) {
                        // The event handler cannot throw a checked exception, so it is rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                } else {
                    inputDialogs.createAlertDialog(
                            lineChartStackPane, "Warning!", "No Serial COM port has been chosen."
                    );
                }
            });
            inputDialogs.getCancelButton().setOnAction(event -> {
                if (inputDialogs.getDialog() != null) {
                    inputDialogs.getDialog().close();
                }
                dialogOpened = false;
            });
        }
    }

    /**
     * Exports the log from the open port into a file the user names, then charts it, showing a
     * progress dialog with a cancel button while the export runs.
     */
    private void downloadDebugData() throws IOException {
        InputDialogs inputDialogs = new InputDialogs();
        ConfigFileHandling configFileHandling = new ConfigFileHandling();

        // Requires an open port; the check reads getPort(), so a port must have been set on the
        // connection.
        if (StagApp.serialConnection != null &&
                StagApp.serialConnection.getPort().isOpen()) {
            // Returns silently while another dialog is open.
            if (dialogOpened) {
                return;
            }

            inputDialogs.createLoadingDialog(lineChartStackPane);

            if (inputDialogs.getCancelButton() != null) {
                // Cancel asks the connection to stop the export and closes the progress dialog.
                inputDialogs.getCancelButton().setOnAction(event -> {
                    StagApp.serialConnection.cancelDebugData();
                    if (inputDialogs.getDialog() != null) {
                        inputDialogs.getDialog().close();
                    }
                    dialogOpened = false;
                });
            }

            // Set once the progress dialog is up, so a second download cannot start over it.
            dialogOpened = true;
            try {
                // A failure clearing the connection's data stops the download with a warning and
                // releases the flag.
                StagApp.serialConnection.clearData();
            } catch (IOException e) {
                inputDialogs.createAlertDialog(
                        lineChartStackPane,
                        "Warning!",
                        "Serial connection has been broken!"
                );
                if (inputDialogs.getDialog() != null) {
                    inputDialogs.getDialog().close();
                }
                dialogOpened = false;
                return;
            }

            FileChooser debugLogFileChooser = new FileChooser();
            debugLogFileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("log files (*.log)", "*.log")
            );
            // Starts in the same stored directory as the load chooser.
            debugLogFileChooser.setInitialDirectory(configFileHandling.getSerialLastDirectory());

            File file = debugLogFileChooser.showSaveDialog(
                    lineChartVbox.getScene().getWindow()
            );
            if (file != null) {
                // The export runs on its own thread; its progress and messages drive the dialog's
                // bar and label.
                Task<String> serialExportTask = StagApp.serialConnection.exportDebugLogTask();
                inputDialogs.getProgressBar().progressProperty().
                        bind(serialExportTask.progressProperty());
                inputDialogs.getMessageLabel().textProperty().
                        bind(serialExportTask.messageProperty());

                // On success the text is written as UTF-8 and, only if that worked, remembered as
                // downloadedDataFile before being charted.
                serialExportTask.setOnSucceeded(serialExportTaskEvent -> {
                    try {
                        FileUtils.writeStringToFile(
                                file,
                                serialExportTask.getValue(),
                                StandardCharsets.UTF_8
                        );
                        downloadedDataFile = file;
                    } catch (IOException | IndexOutOfBoundsException e) {
                        inputDialogs.createAlertDialog(
                                lineChartStackPane,
                                "Warning!",
                                "Debug data file write failed! Please make sure the file is not open in another program."
                        );
                    }
                    if (inputDialogs.getDialog() != null) {
                        inputDialogs.getDialog().close();
                    }
                    dialogOpened = false;
                    LoadingScreen loadingScreen = new LoadingScreen();
                    try {
                        // A non-null file goes to loadFile(File); a null one, when no export has
                        // been written yet, falls back to the file chooser.
                        if (downloadedDataFile != null) {
                            lineChartVbox.getChildren().clear();
                            // The loading screen shows only for a non-empty file; loadFile(File)
                            // warns about an empty one.
                            if (downloadedDataFile.length() > 0) {
                                loadingScreen.startLoadingScreen(lineChartVbox);
                            }
                            loadFile(downloadedDataFile);
                        } else {
                            try {
                                loadFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IndexOutOfBoundsException | IOException e) {
                        // If loading throws one of these errors, the export is cancelled and the
                        // chart area cleared after the warning.
                        inputDialogs.createAlertDialog(
                                lineChartStackPane,
                                "Error!",
                                "Debug data could not be retrieved from the drive. Please ensure your drive is powered on and your serial port settings are correct!"
                        );
                        StagApp.serialConnection.cancelDebugData();
                        lineChartVbox.getChildren().clear();
                    }
                });
                new Thread(serialExportTask).start();
            } else {
                // No file chosen: the progress dialog closes and the flag is released without
                // exporting.
                if (inputDialogs.getDialog() != null) {
                    inputDialogs.getDialog().close();
                }
                dialogOpened = false;
            }
        } else {
            inputDialogs.createAlertDialog(
                    lineChartStackPane,
                    "Warning!",
                    "Not connected to a serial device!"
            );
        }
    }

    /**
     * Rounds half away from zero at three decimals, working from the value's shortest decimal
     * text: 2.0005 gives 2.001 and 1.23449 gives 1.234.
     */
    private Double roundValue3DecimalPlaces(Double value) {
        return BigDecimal.valueOf(value)
                .setScale(3, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * When parsing left no samples, clears the view, warns and returns true, so the caller starts
     * no chart task. Both the chooser and the download paths refuse such a log this way.
     */
    private boolean refuseEmptyDebugData(InputDialogs inputDialogs) {
        if (!debugDataList.isEmpty()) {
            return false;
        }
        clearAllDynamicContent();
        inputDialogs.createAlertDialog(
                lineChartStackPane,
                "Warning!",
                "Debug data log contains no usable data."
        );
        return true;
    }

    /**
     * Returns the view to its empty state: no chart, hidden checkbox column, original window title
     * and empty row, title and series lists. Setting lineChart to null makes the next chart task
     * build a new chart.
     */
    private void clearAllDynamicContent() {
        lineChartVbox.getChildren().clear();

        checkBoxVbox.getChildren().clear();
        checkBoxVbox.setVisible(false);
        checkBoxVbox.setManaged(false);

        lineChart = null;
        if (StagApp.primaryStage != null) {
            StagApp.primaryStage.setTitle(StagApp.originalTitle);
        }
        if (debugDataList != null) {
            debugDataList.clear();
        }
        if (filteredDebugDataList != null) {
            filteredDebugDataList.clear();
        }
        if (columnNames != null) {
            columnNames.clear();
        }
        if (seriesList != null) {
            seriesList.clear();
        }
        if (updatedSeriesList != null) {
            updatedSeriesList.clear();
        }
    }

    private void showCheckBoxVBox() {
        checkBoxVbox.setVisible(true);
        checkBoxVbox.setManaged(true);
    }

    /**
     * Spins on System.nanoTime for the given time; only the chart task calls it, so the spinning
     * occupies the task thread, not the FX thread.
     */
    private void nanoDelay(long nanoseconds) {
        long startTime = System.nanoTime();
        while (System.nanoTime() - startTime < nanoseconds) {
            // Busy-wait until the specified number of nanoseconds have passed
        }
    }
}
