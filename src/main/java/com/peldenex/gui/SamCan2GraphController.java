/*
 * Drives a JavaFX page that plots CAN signal values, either live from the bus or from an uploaded
 * log file. In live mode, a listener on the connection's message map copies each added frame into
 * a bounded history and decodes it with the DBC definitions into per-signal buffers. A 30 Hz timer
 * then pushes those buffers into the chart datasets whose names match the buffer keys. In log
 * mode, the file is parsed and indexed on background tasks, and a signal's samples are decoded
 * only when the user adds it to a chart. The loggedData flag selects the mode, pressing play or
 * record while in log mode returns the page to a fresh live view, and dialogOpened keeps modal
 * dialogs from overlapping.
 */
package com.peldenex.gui;

import com.peldenex.StagApp;
import com.peldenex.connection.can.CanConnection;
import com.peldenex.connection.can.RawMessage;
import com.peldenex.data.samcan2.SamCan2Message;
import com.peldenex.data.samcan2.Signal;
import com.peldenex.data.samcan2.SignalParser;
import com.peldenex.data.samcan2.TelemetryData;
import com.peldenex.data.samcan2.logging.GraphBuffer;
import com.peldenex.data.samcan2.logging.asc.AscLog;
import com.peldenex.filehandling.AscParser;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.filehandling.DbcParser;
import com.peldenex.gui.elements.CommStatusBar;
import com.peldenex.gui.elements.IconListCell;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.LoadingScreen;
import com.peldenex.gui.elements.NavBar;
import com.peldenex.gui.events.AppSettingsEvents;
import com.peldenex.pcan.device.PCANUsbDevice;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;

import io.fair_acc.chartfx.renderer.Renderer;
import io.fair_acc.chartfx.utils.AxisSynchronizer;
import io.fair_acc.dataset.DataSet;
import io.fair_acc.dataset.spi.DoubleDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import peak.can.basic.MutableInteger;
import peak.can.basic.TPCANParameter;
import peak.can.basic.TPCANParameterValue;

/**
 * Controller for the graph page. The FXML loader injects the annotated controls, and the mutable
 * state below is shared between FX event handlers, the CAN listener and background tasks.
 */
public class SamCan2GraphController {

    @FXML
    private  JFXButton addGraphButton;

    @FXML
    private  ChoiceBox<String> protocolChoiceBox;

    @FXML
    private  JFXButton helpButton;

    @FXML
    private  JFXButton connectButton;

    @FXML
    private  JFXButton loadGraphPageButton;

    @FXML
    private  JFXButton parameterPageButton;

    @FXML
    private  JFXButton playButton;

    @FXML
    private  JFXButton recordButton;

    @FXML
    private  JFXButton samCan2GraphButton;

    @FXML
    private  JFXButton settingsButton;

    @FXML
    private  JFXButton uploadLogButton;

    @FXML
    private  JFXButton syncGraphsButton;

    @FXML
    private JFXButton screenshotAllToClipboardButton;

    @FXML
    private  JFXDrawer functionDrawer;

    @FXML
    private  JFXHamburger functionDrawerHamburger;

    @FXML
    private  Label bitRateLabel;

    @FXML
    private Label connectionStatusLabel;

    @FXML
    private  Label fpsLabel;

    @FXML
    private Label protocolLabel;

    @FXML
    private  Label busLoadLabel;

    @FXML
    private  StackPane graphsStackPane;

    @FXML
    private  VBox drawerContainer;

    @FXML
    private VBox graphsVBox;

    @FXML
    private VBox navBarVBox;

    /**
     * Every chart's x-axis is added here when the chart is created and removed when the chart is
     * removed or cleared, so zooming or panning one chart moves the others with it.
     */
    private AxisSynchronizer axisSynchronizer;

    /**
     * Frames parsed from the most recent uploaded log. The list is replaced on each upload and
     * read by createLoggedDataIndex.
     */
    private ArrayList<AscLog> ascLogs;

    /**
     * Becomes true once frameTimeIndex wraps to 0 for the first time. Until then the ring still
     * holds zeros, so no refresh rate is shown.
     */
    private boolean arrayFilled;
    /**
     * True while an upload progress dialog, a signal picker or the DBC dialog is open. While it is
     * set, openLog ignores a selected file, addGraph leaves the new chart's add button unwired,
     * and modifyDatabase does nothing.
     */
    private boolean dialogOpened;
    /**
     * True while the charts show an uploaded log. New charts get the log-mode picker, the live
     * listener drops incoming frames, and play or record leave this mode through
     * graphStateTransition.
     */
    private boolean loggedData;
    /**
     * While true, refreshVisibleGraphSeries returns at once and mouse events over the graphs
     * trigger a relayout of every chart instead.
     */
    private boolean isPaused;
    private boolean isRecording;

    /**
     * Maps a CAN id string, as spelled in the DBC, to its message definition. It is replaced after
     * the DBC dialog's OK.
     */
    private HashMap<String, SamCan2Message> dbcMessageMap;

    /**
     * Decoded buffers for uploaded-log signals, filled lazily. putIfAbsent in
     * getOrDecodeUploadedGraphBuffer keeps the first buffer stored when two callers decode the
     * same key.
     */
    private ConcurrentHashMap<String, GraphBuffer> loggedDataMap;

    /**
     * Upper-cased CAN id mapped to the log frames carrying that id, in log order. Only ids known
     * to the DBC are present.
     */
    private HashMap<String, List<AscLog>> loggedMessagesByCanId;

    /**
     * Holds one frame per exact CAN id spelling seen in the log. It is passed to the signal picker
     * as the set of messages present in the log.
     */
    private ObservableMap<String, RawMessage> loggedRawMessageMap;

    /**
     * Maps a "node-signal-units" key to what is needed to decode that signal from the log. Only
     * messages that occur in the log are included.
     */
    private HashMap<String, LoggedSignalDefinition> loggedSignalDefinitionMap;

    /**
     * Live buffers keyed the same way as loggedSignalDefinitionMap. The keys must equal the chart
     * dataset names, because refresh looks buffers up by dataset name.
     */
    private ConcurrentHashMap<String, GraphBuffer> liveDataMap;

    /**
     * Next slot of frameTimes to overwrite; it cycles through 0..99.
     */
    private int frameTimeIndex;

    /**
     * One entry per chart, in the order the charts were added.
     */
    private List<TelemetryData> dataList;

    /**
     * The live listener is kept in a field so it can be removed on reconnect and on window close
     * before updateRealTimeLogs installs a new one.
     */
    private MapChangeListener<String, RawMessage> valueChangeListener;

    private Region playButtonIcon;
    private Region recordButtonIcon;
    private Region uploadLogIcon;
    private Region syncGraphsButtonIcon;
    private Region screenshotAllToClipboardButtonIcon;

    /**
     * Ring of the last 100 animation pulse times in nanoseconds. The rate is derived from the time
     * 100 pulses took.
     */
    private final long[] frameTimes = new long[100];

    /**
     * Parser of the last upload, kept so the skipped-lines warning can be shown again when its
     * display setting changes. clearUploadedLogData resets it to null.
     */
    private AscParser currentAscParser;

    /**
     * Count cap on the retained live history, applied before the age cap.
     */
    private static final int MAX_RETAINED_RAW_FRAMES = 200000;
    /**
     * 10 × 60 × 1000 = 600000, which is ten minutes when timestamps are in milliseconds.
     * decodeRawMessage treats them that way, since it multiplies by 1e-3 to get seconds.
     */
    private static final long RAW_FRAME_RETENTION_MILLIS = 10 * 60 * 1000L;
    /**
     * 1,000,000,000 / 30 = 33,333,333 ns, so the charts are refreshed at most about 30 times a
     * second whatever the pulse rate is.
     */
    private static final long GRAPH_REFRESH_INTERVAL_NANOS = 1_000_000_000L / 30L;

    /**
     * Guards retainedRawMessages. The deque is appended from the live listener and copied or
     * cleared from UI handlers.
     */
    private final Object retainedRawMessagesLock = new Object();

    /**
     * Copies of live frames, oldest first, so both trims remove from the front. It is replayed
     * when the DBC changes.
     */
    private final Deque<RawMessage> retainedRawMessages = new ArrayDeque<>();

    /**
     * One parser is reused for every live frame, while each uploaded-signal decode creates its
     * own.
     */
    private final SignalParser liveSignalParser = new SignalParser();

    /**
     * Links a graph key to the upper-cased CAN id whose frames carry the signal, and to the Signal
     * used to decode those frames.
     */
    private record LoggedSignalDefinition(String canIdKey, SamCan2Message message, String signalName, Signal signal) {
    }

    /**
     * FXML calls this after injection. It creates all state, wires the nav bar, status bar and
     * buttons, adds one live chart, starts the rate and refresh timers, and attaches the live
     * listener.
     */
    @FXML
    public void initialize() {

        axisSynchronizer = new AxisSynchronizer();
        ascLogs = new ArrayList<>();
        arrayFilled = false;
        dialogOpened = false;
        isPaused = false;
        loggedData = false;
        isRecording = false;
        // The map is loaded from the DBC parser once here and is reloaded only after the DBC
        // dialog's OK.
        dbcMessageMap = new DbcParser().getDriveTypeHashMap();
        loggedDataMap = new ConcurrentHashMap<>();
        loggedMessagesByCanId = new HashMap<>();
        loggedRawMessageMap = FXCollections.observableHashMap();
        loggedSignalDefinitionMap = new HashMap<>();
        liveDataMap = new ConcurrentHashMap<>();

        frameTimeIndex = 0;

        dataList = new ArrayList<>();

        playButtonIcon = new Region();
        recordButtonIcon = new Region();
        uploadLogIcon = new Region();
        syncGraphsButtonIcon = new Region();
        screenshotAllToClipboardButtonIcon = new Region();
        // The drawer content used from here on is this new VBox. NavBar and every IconListCell
        // created below receive this same instance.
        drawerContainer = new VBox();
        drawerContainer.setPrefWidth(200.0);

        new NavBar(
                functionDrawer,
                functionDrawerHamburger,
                drawerContainer,
                parameterPageButton,
                loadGraphPageButton,
                samCan2GraphButton,
                settingsButton,
                graphsStackPane);

        new CommStatusBar(
                connectButton,
                bitRateLabel,
                protocolLabel,
                connectionStatusLabel,
                busLoadLabel,
                protocolChoiceBox,
                helpButton);

        // The listener is detached before the connection is reset, and a new one is attached only
        // when the reset task succeeds, so exactly one listener is attached after a successful
        // reconnect.
        connectButton.setOnAction(e -> {
            CanConnection.samCan2MessageHashMap.removeListener(valueChangeListener);
            Task<Void> task = SplashViewController.canConnection.resetConnection();
            Thread thread = new Thread(task);
            task.setOnSucceeded(event1 -> updateRealTimeLogs());
            // A daemon thread does not keep the JVM alive if the window closes during a reset.
            thread.setDaemon(true);
            thread.start();
            protocolChoiceBox.setValue("Auto");
        });

        protocolChoiceBox.setDisable(true);

        // Initialize all navigation buttons and their graphics.
        initTraceButton();
        initModifyDbcButton();
        initCommandMessageButton();
        initAddGraphButton();
        initGraphPlayButton();
        initRecordButton();
        initUploadLogButton();
        initSyncGraphsButton();
        initScreenshotAllToClipboardButton();

        // loggedData is still false here, so the first chart is a live chart.
        addGraph(loggedData);

        navBarVBox.getStyleClass().add("nav-bar");
        drawerContainer.getStyleClass().add("function-drawer");
        functionDrawerHamburger.getStyleClass().add("nav-bar-hamburger");
        graphsStackPane.getStylesheets().add(String.valueOf(SamCan2GraphController.class.getResource("view/application.css")));

        AnimationTimer animationTimer = new AnimationTimer() {

            @Override
            public void handle(long now) {
                // This slot is about to be overwritten, so it still holds the time of the pulse
                // 100 pulses ago.
                long oldFrameTime = frameTimes[frameTimeIndex];
                frameTimes[frameTimeIndex] = now;
                frameTimeIndex = (frameTimeIndex + 1) % frameTimes.length;
                if (frameTimeIndex == 0) {
                    arrayFilled = true;
                }
                // Example: if the last 100 pulses took 1,666,666,600 ns, then per frame is
                // 16,666,666 ns and the rate is 1e9 / 16,666,666 ≈ 60 Hz. The per-frame value uses
                // integer division.
                if (arrayFilled) {
                    long elapsedNanos = now - oldFrameTime;
                    long elapsedNanosPerFrame = elapsedNanos / frameTimes.length;
                    double frameRate = 1_000_000_000.0 / elapsedNanosPerFrame;
                    fpsLabel.setText("Graph Refresh Rate: " + String.format("%.0f", frameRate) + "Hz");
                }
            }
        };
        animationTimer.start();

        AnimationTimer graphTimer = new AnimationTimer() {
            // Starting at 0 makes the very first pulse refresh.
            private long lastRefreshNanos = 0;

            @Override
            public void handle(long nowNanos) {
                // At 60 Hz pulses about 16.7 ms apart, one pulse is skipped (16.7 < 33.3 ms) and
                // the next refreshes (33.4 ≥ 33.3 ms), so the charts update on roughly every other
                // pulse.
                if (nowNanos - lastRefreshNanos < GRAPH_REFRESH_INTERVAL_NANOS) {
                    return;
                }

                lastRefreshNanos = nowNanos;
                refreshVisibleGraphSeries();
            }
        };
        graphTimer.start();

        // Live decoding starts as soon as the page opens, before any connect action.
        updateRealTimeLogs();

        // When the skipped-line display setting changes, the warning is rebuilt from the current
        // parser, but only if the last upload skipped at least one line.
        AppSettingsEvents.setSkippedLogLineDisplayChangedCallback(() -> {
            if (currentAscParser != null && !currentAscParser.getSkippedParseLines().isEmpty()) {
                showSkippedParseLinesWarning(currentAscParser);
            }
        });

        // While paused the refresh timer does nothing, so each mouse event over the graphs
        // requests a new layout of every chart instead.
        graphsStackPane.addEventFilter(MouseEvent.ANY, e -> {
            if (isPaused) {
                for (TelemetryData data : dataList) {
                    data.getLineChart().requestLayout();
                }
            }
        });

        // Deferred with runLater because the scene and window may not be attached yet while
        // initialize runs. Closing stops the timers that refresh the charts. The application exits
        // only when this was the last stage open.
        Platform.runLater(() -> graphsStackPane.getScene()
                .getWindow()
                .addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                    CanConnection.samCan2MessageHashMap.removeListener(valueChangeListener);
                    animationTimer.stop();
                    graphTimer.stop();
                    SplashViewController.pageNavigation.getOpenStagesMap().remove("view/SamCan2Graph.fxml");
                    if (SplashViewController.pageNavigation.getOpenStagesMap().isEmpty()) {
                        System.exit(0);
                    }
                }));
    }

    /**
     * Sets up the add-graph button with its icon, tooltip and click handler.
     */
    private void initAddGraphButton() {
        Region iconRegion = new Region();
        iconRegion.getStyleClass().add("graph-add-icon");
        iconRegion.setPickOnBounds(true);
        iconRegion.setFocusTraversable(false);
        Tooltip addGraphToolTip = new Tooltip("Add graph");
        addGraphToolTip.setShowDelay(Duration.millis(100));
        addGraphToolTip.setHideDelay(Duration.millis(0));
        addGraphButton.setDefaultButton(false);
        addGraphButton.setFocusTraversable(false);
        addGraphButton.setTooltip(addGraphToolTip);
        addGraphButton.setGraphic(iconRegion);
        // The mode is read at click time, so a chart added during log mode gets the log-mode
        // signal picker.
        addGraphButton.setOnAction(event -> addGraph(loggedData));
    }

    /**
     * Sets up the play/pause button with its icon, tooltip and click handler.
     */
    private void initGraphPlayButton() {
        playButton.setPickOnBounds(true);
        playButton.setFocusTraversable(false);
        playButtonIcon.getStyleClass().add("play-button-icon");
        Tooltip playToolTip = new Tooltip("Play");
        playToolTip.setShowDelay(Duration.millis(100));
        playToolTip.setHideDelay(Duration.millis(0));
        playButton.setTooltip(playToolTip);
        playButton.setGraphic(playButtonIcon);
        playButton.setOnAction(event -> {
            // The current state is passed in and flipped. In log mode the call also returns the
            // page to a fresh live view through graphStateTransition.
            changePlayButtonState(isPaused);
            // isPaused now holds the new state. On pausing, each dataset with a live buffer is
            // filled with the whole buffer through updateEntireSeries, while the running refresh
            // only uses updateLimitedSeries.
            if (isPaused) {
                for (TelemetryData data : dataList) {
                    for (Renderer renderer : data.getLineChart().getRenderers()) {
                        for (DataSet dataSet : renderer.getDatasets()) {
                            if (dataSet != null) {
                                // Dataset names use the same "node-signal-units" form as
                                // liveDataMap keys. Datasets without a live buffer are left as
                                // they are.
                                GraphBuffer graphBuffer = liveDataMap.get(dataSet.getName());
                                if (graphBuffer != null) {
                                    data.updateEntireSeries(graphBuffer, renderer, (DoubleDataSet) dataSet);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets up the record button. Starting asks for a folder and turns on tracing on each device;
     * stopping turns tracing off.
     */
    private void initRecordButton() {
        recordButton.setPickOnBounds(true);
        recordButton.setFocusTraversable(false);
        recordButtonIcon.getStyleClass().add("record-button-icon");
        Tooltip recordToolTip = new Tooltip("Record");
        recordToolTip.setShowDelay(Duration.millis(100));
        recordToolTip.setHideDelay(Duration.millis(0));
        recordButton.setTooltip(recordToolTip);
        recordButton.setGraphic(recordButtonIcon);
        recordButton.setOnAction(event -> {
            // After this call isRecording holds the new state, so the block below runs only when
            // recording has just started.
            changeRecordButtonState(isRecording);
            if (isRecording) {
                try {
                    if (StagApp.primaryStage != null) {
                        StagApp.primaryStage.setTitle(StagApp.originalTitle);
                    }
                    saveLog();
                } catch (IllegalArgumentException | IOException e) {
                    e.printStackTrace();
                    // Tracing was never set up, so the button goes back to Record.
                    changeRecordButtonState(isRecording);
                }
            }
        });
    }

    /**
     * Sets up the open-log button. An IOException from the chooser or parser is only printed.
     */
    private void initUploadLogButton() {
        uploadLogIcon.getStyleClass().add("upload-folder-icon");
        uploadLogIcon.setPickOnBounds(true);
        uploadLogIcon.setFocusTraversable(false);
        Tooltip uploadToolTip = new Tooltip("Open existing log file");
        uploadToolTip.setShowDelay(Duration.millis(100));
        uploadToolTip.setHideDelay(Duration.millis(0));
        uploadLogButton.setDefaultButton(false);
        uploadLogButton.setFocusTraversable(false);
        uploadLogButton.setTooltip(uploadToolTip);
        uploadLogButton.setGraphic(uploadLogIcon);
        uploadLogButton.setOnAction(event -> {
            try {
                uploadLog();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sets up the sync button, which only asks every chart to lay itself out again.
     */
    private void initSyncGraphsButton() {
        syncGraphsButton.setPickOnBounds(true);
        syncGraphsButton.setFocusTraversable(false);
        syncGraphsButtonIcon.getStyleClass().add("sync-graphs-button-icon");
        Tooltip syncGraphsToolTip = new Tooltip("Sync Graphs");
        syncGraphsToolTip.setShowDelay(Duration.millis(100));
        syncGraphsToolTip.setHideDelay(Duration.millis(0));
        syncGraphsButton.setTooltip(syncGraphsToolTip);
        syncGraphsButton.setGraphic(syncGraphsButtonIcon);
        syncGraphsButton.setOnAction(event -> {
            for (TelemetryData data : dataList) {
                data.getLineChart().requestLayout();
            }
        });
    }

    /**
     * Sets up the button that copies all charts to the clipboard as a single image.
     */
    private void initScreenshotAllToClipboardButton() {
        screenshotAllToClipboardButton.setPickOnBounds(true);
        screenshotAllToClipboardButton.setFocusTraversable(false);
        screenshotAllToClipboardButtonIcon.getStyleClass().add("screenshot-all-to-clipboard-button-icon");
        Tooltip tooltip = new Tooltip("Copy ALL graphs to clipboard");
        tooltip.setShowDelay(Duration.millis(100));
        tooltip.setHideDelay(Duration.millis(0));
        screenshotAllToClipboardButton.setTooltip(tooltip);
        screenshotAllToClipboardButton.setGraphic(screenshotAllToClipboardButtonIcon);

        screenshotAllToClipboardButton.setOnAction(event -> {
            Node contentNode = getGraphsRootForScreenshot();
            if (contentNode == null) {
                return;
            }
            screenshotNodeToClipboard(contentNode);
        });
    }

    /**
     * The parameter is the current state, not the wanted one, and shadows the field. Passing true
     * resumes (green icon, tooltip "Pause", original window title); passing false pauses. Both
     * paths end in graphStateTransition.
     */
    private void changePlayButtonState(boolean isPaused) {
        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(Duration.millis(100));
        tooltip.setHideDelay(Duration.millis(0));
        if (isPaused) {
            this.isPaused = false;
            playButtonIcon.setStyle("-fx-background-color: limegreen;");
            tooltip.setText("Pause");
            playButton.setTooltip(tooltip);
            StagApp.primaryStage.setTitle(StagApp.originalTitle);
        } else {
            playButtonIcon.setStyle("-fx-background-color: rgba(3, 3, 3, 0.24);");
            tooltip.setText("Play");
            playButton.setTooltip(tooltip);
            this.isPaused = true;
        }
        graphStateTransition();
    }

    /**
     * The parameter is the current state. Passing true stops recording and sets trace status off
     * on every listed device; passing false only marks recording as started, because the trace
     * itself is configured in saveLog.
     */
    private void changeRecordButtonState(boolean isRecording) {
        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(Duration.millis(100));
        tooltip.setHideDelay(Duration.millis(0));
        if (isRecording) {
            this.isRecording = false;
            tooltip.setText("Record");
            recordButtonIcon.setStyle("-fx-background-color: rgba(3, 3, 3, 0.24);");
            // The last argument 4 is the byte size of the value passed to SetValue.
            for (PCANUsbDevice device : SplashViewController.canConnection.getDeviceList()) {
                SplashViewController.canConnection.pcanBasic
                        .SetValue(device.getHandle(),
                                TPCANParameter.PCAN_TRACE_STATUS,
                                TPCANParameterValue.PCAN_PARAMETER_OFF,
                                4);
            }
        } else {
            this.isRecording = true;
            tooltip.setText("Stop Recording");
            recordButtonIcon.setStyle("-fx-background-color: crimson;");
        }
        graphStateTransition();
    }

    /**
     * Forces the buttons to paused and not recording before a log is shown. The fields are set
     * first so each call takes its pausing or stopping branch. The stop branch also switches
     * device tracing off.
     */
    private void changeUploadLogButtonState() {
        isPaused = true;
        changePlayButtonState(false);

        isRecording = false;
        changeRecordButtonState(true);

        loggedData = true;
    }

    /**
     * Does nothing in live mode. In log mode it drops all charts, uploaded data and live buffers,
     * resets the upload icon and adds one empty live chart.
     */
    private void graphStateTransition() {
        if (loggedData) {
            clearGraphs();
            clearUploadedLogData();
            clearLiveGraphData();
            loggedData = false;
            uploadLogIcon.setStyle("-fx-background-color: rgba(3, 3, 3, 0.24);");
            addGraph(loggedData);
        }
    }

    /**
     * Fresh instances are created instead of clearing in place, so a chart's add handler that
     * captured the earlier loggedRawMessageMap keeps that map's contents.
     */
    private void clearUploadedLogData() {
        ascLogs = new ArrayList<>();
        loggedDataMap = new ConcurrentHashMap<>();
        loggedMessagesByCanId = new HashMap<>();
        loggedRawMessageMap = FXCollections.observableHashMap();

        loggedSignalDefinitionMap = new HashMap<>();
        currentAscParser = null;
    }

    private void clearLiveGraphData() {
        liveDataMap.clear();
        // Takes the same lock as retainLiveRawMessage, since the live listener may be appending at
        // the same time.
        synchronized (retainedRawMessagesLock) {
            retainedRawMessages.clear();
        }
    }

    /**
     * Opens the chooser in the last log directory. If the chooser or openLog throws, it resets the
     * remembered directory to a fixed path and calls itself to show the chooser again.
     */
    private void uploadLog() throws IOException {
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Log files (*.asc,*.trc,*.trace,*.zip)", "*.asc","*.trc","*.trace","*.zip");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialDirectory(configFileHandling.getDataLogLastDirectory());
        try {
            openLog(fileChooser.showOpenDialog(graphsVBox.getScene().getWindow()));
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            configFileHandling.setDataLogLastDirectory("C:\\");
            fileChooser.setInitialDirectory(configFileHandling.getDataLogLastDirectory());
            uploadLog();
        }
    }

    /**
     * The rest of Open Log once the chooser has returned the file, or null when it was cancelled.
     */
    void openLog(File initialSelectedFile) throws IOException {
        // A null file changes nothing. Otherwise a ZIP is first reduced to one extracted log, and
        // then, unless a dialog is already open, the old state is cleared and the file is parsed
        // and indexed on two daemon threads in turn.
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        if (initialSelectedFile != null) {
            if (StagApp.primaryStage != null) {
                StagApp.primaryStage.setTitle(StagApp.originalTitle);
            }

            File file = initialSelectedFile;

            // ZIP handling
            if (file.getName().toLowerCase().endsWith(".zip")) {
                // Returns the extracted files in archive order. It is empty when the archive has
                // no supported entries or could not be read, and that case has already been
                // reported to the user.
                List<File> extractedFiles = extractAllLogsFromZip(file);

                if (extractedFiles.isEmpty()) {
                    return; // Error already shown by extractAllLogsFromZip
                }

                InputDialogs inputDialogs = new InputDialogs();

                File selectedExtractedFile;
                // With one log the extracted file is used directly after a notice. With several,
                // the user picks one from the extraction folder, and cancelling that second
                // chooser leaves the page unchanged.
                if (extractedFiles.size() == 1) {
                    selectedExtractedFile = extractedFiles.get(0);
                    inputDialogs.createAlertDialog(graphsStackPane,
                            "File Extraction Complete",
                            "Converted .zip log saved as:\n\n" +
                                    selectedExtractedFile.getAbsolutePath() +
                                    "\n\nClick 'OK' to proceed.");
                } else {
                    StringBuilder extractedFileList = new StringBuilder();

                    for (File extractedFile : extractedFiles) {
                        extractedFileList.append("• ")
                                .append(extractedFile.getName())
                                .append("\n");
                    }

                    inputDialogs.createAlertDialog(graphsStackPane,
                            "Multiple Log Files Extracted",
                            "The following logs were extracted from the ZIP:\n\n" +
                                    extractedFileList +
                                    "\nClick 'OK' to proceed, then choose a file to graph.");

                    FileChooser extractedFileChooser = new FileChooser();
                    extractedFileChooser.setTitle("Select Extracted Log File");
                    extractedFileChooser.setInitialDirectory(extractedFiles.get(0).getParentFile());
                    extractedFileChooser.getExtensionFilters().add(
                            new FileChooser.ExtensionFilter(
                                    "Extracted Log Files",
                                    "*.asc",
                                    "*.trc",
                                    "*.trace"
                            )
                    );

                    selectedExtractedFile = extractedFileChooser.showOpenDialog(StagApp.primaryStage);

                    if (selectedExtractedFile == null) {
                        return;
                    }
                }

                file = selectedExtractedFile;
            }

            // file is reassigned in the ZIP branch, so it is not effectively final. This copy is
            // what the success lambda below can capture.
            File logFile = file;

            // A file chosen while another dialog is open is ignored without any message.
            if (!dialogOpened) {

                isPaused = true;

                loggedData = true;

                clearUploadedLogData();
                // Trace, with loggedData already true: the pause call runs graphStateTransition,
                // which clears graphs, uploaded data and live buffers, sets loggedData false and
                // adds a live chart. The stop call then finds loggedData false and only switches
                // tracing off. The next line restores loggedData, and clearGraphs below removes
                // that temporary chart.
                changeUploadLogButtonState();

                configFileHandling.setDataLogLastDirectory(logFile.getPath());

                clearGraphs();

                AscParser ascParser = new AscParser(logFile);
                currentAscParser = ascParser;

                // The task is only created here and is started on a daemon thread further down,
                // after its handlers are set.
                Task<ArrayList<AscLog>> ascParserTask = ascParser.parseAscFile();

                LoadingScreen loadingScreen = new LoadingScreen();

                InputDialogs inputDialogs = new InputDialogs();
                inputDialogs.createProgressLoadingDialog(graphsStackPane, loadingScreen);

                Platform.runLater(() -> {
                    if (inputDialogs.getMessageLabel1() != null) {
                        inputDialogs.getMessageLabel1().setText("Uploading Log File...");
                    }
                });

                // The progress label follows the parse task's messages until the task ends.
                loadingScreen
                        .getLoadingProgressLabel()
                        .textProperty()
                        .bind(ascParserTask.messageProperty());

                dialogOpened = true;

                // Task handlers run on the FX thread. The index is built on a second daemon
                // thread, and the progress dialog closes only when that task succeeds.
                ascParserTask.setOnSucceeded(event -> {
                    ascLogs = ascParserTask.getValue();

                    Task<Void> createIndexTask = createLoggedDataIndex();

                    // A bound property cannot be set directly, so it is unbound before "100%" is
                    // written.
                    loadingScreen
                            .getLoadingProgressLabel()
                            .textProperty()
                            .unbind();

                    loadingScreen
                            .getLoadingProgressLabel()
                            .setText("100%");

                    // At this point the index fields have been swapped in, so the new log-mode
                    // chart's picker sees this log's messages.
                    createIndexTask.setOnSucceeded(finishedEvent -> {
                        inputDialogs.getDialog().close();
                        dialogOpened = false;

                        addGraph(loggedData);

                        uploadLogIcon.setStyle("-fx-background-color: limegreen;");

                        String currentTitle = StagApp.primaryStage.getTitle();

                        if (StagApp.primaryStage != null) {
                            StagApp.primaryStage.setTitle(currentTitle + "                            Loaded Log File: " + logFile.getAbsolutePath());
                        }

                        showSkippedParseLinesWarning(ascParser);
                    });

                    Thread createIndexThread = new Thread(createIndexTask);
                    createIndexThread.setDaemon(true);
                    createIndexThread.start();
                });

                // On a parse failure the dialog is closed and the deepest cause is shown.
                // loggedData stays true and the charts stay cleared.
                ascParserTask.setOnFailed(event -> {
                    Throwable error = ascParserTask.getException();

                    loadingScreen
                            .getLoadingProgressLabel()
                            .textProperty()
                            .unbind();

                    dialogOpened = false;

                    Platform.runLater(() -> {
                        if (inputDialogs.getDialog() != null) {
                            inputDialogs.getDialog().close();
                        }

                        inputDialogs.createAlertDialog(
                                graphsStackPane,
                                "Log Upload Error",
                                getRootErrorMessage(error),
                                true);
                    });
                });

                Thread ascParserThread = new Thread(ascParserTask);
                ascParserThread.setDaemon(true);
                ascParserThread.start();

                // Cancelling stops the parse task. A cancelled task does not run its succeeded
                // handler, so no index is built.
                inputDialogs.getCancelButton().setOnAction(cancelEvent -> {
                    inputDialogs.getDialog().close();
                    dialogOpened = false;
                    ascParserTask.cancel();
                });
            }
        }
    }

    /**
     * Asks for a save folder starting from the remembered one and passes the result on. A null
     * result is handled by saveLog(File).
     */
    private void saveLog() throws IOException {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        directoryChooser.setTitle("Log File Save Location");
        directoryChooser.setInitialDirectory(configFileHandling.getDataLogSaveDirectory());

        saveLog(directoryChooser.showDialog(graphsVBox.getScene().getWindow()));
    }

    /**
     * The rest of Record once the chooser has returned the folder, or null when it was cancelled.
     */
    void saveLog(File selectedDirectory) {
        // The configuration value ORs the date, time and segmented trace-file flags into one
        // integer.
        MutableInteger traceSizeDefinition = new MutableInteger(50);
        MutableInteger traceConfiguration = new MutableInteger(TPCANParameterValue.TRACE_FILE_DATE.getValue() |
                TPCANParameterValue.TRACE_FILE_TIME.getValue() |
                TPCANParameterValue.TRACE_FILE_SEGMENTED.getValue());
        MutableInteger traceStatus = new MutableInteger(TPCANParameterValue.PCAN_PARAMETER_ON.getValue());
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        // For each device the trace location, configuration and size are set first, and the trace
        // status is switched on last.
        if (selectedDirectory != null) {
            configFileHandling.setDataLogSaveDirectory(selectedDirectory.getAbsolutePath());

            for (PCANUsbDevice device : SplashViewController.canConnection.getDeviceList()) {
                // The buffer holds the folder path, and its length is passed as the value size.
                StringBuffer traceFileLocDef = new StringBuffer(256);
                traceFileLocDef.append(selectedDirectory);
                SplashViewController.canConnection.pcanBasic
                        .SetValue(device.getHandle(),
                                TPCANParameter.PCAN_TRACE_LOCATION,
                                traceFileLocDef,
                                traceFileLocDef.length());
                SplashViewController.canConnection.pcanBasic
                        .SetValue(device.getHandle(),
                                TPCANParameter.PCAN_TRACE_CONFIGURE,
                                traceConfiguration,
                                4);
                SplashViewController.canConnection.pcanBasic
                        .SetValue(device.getHandle(),
                                TPCANParameter.PCAN_TRACE_SIZE,
                                traceSizeDefinition,
                                4);
                SplashViewController.canConnection.pcanBasic
                        .SetValue(device.getHandle(),
                                TPCANParameter.PCAN_TRACE_STATUS,
                                traceStatus,
                                4);
            }
        } else {
            // Cancelling the chooser comes right after the record handler set isRecording true, so
            // this call takes the stop branch: trace off and the icon reset.
            changeRecordButtonState(isRecording);
        }
    }

    /**
     * Adds a chart in the given mode, registers its x-axis, and wires its add and remove buttons.
     * When a dialog is open the add button stays unwired for this chart.
     */
    private void addGraph(boolean logData) {
        TelemetryData telemetryData = new TelemetryData(logData);
        graphsVBox.getChildren().add(telemetryData.getLineChartContainer());
        dataList.add(telemetryData);
        axisSynchronizer.add(telemetryData.getLineChart().getXAxis());
        InputDialogs inputDialogs = new InputDialogs();

        if (!dialogOpened) {
            // The picker lists messages from a DBC parse taken when the chart is created, not from
            // dbcMessageMap.
            HashMap<String, SamCan2Message> defaultDbcMessageMap = new DbcParser().getDriveTypeHashMap();
            if (!logData) {
                // In live mode the picker lists the connection's message map, and the refresh
                // timer fills newly chosen signals, so OK only closes the dialog.
                telemetryData.getAddButton().setOnAction(e -> {
                    dialogOpened = true;
                    inputDialogs.createSignalDisplayList(graphsStackPane,
                            defaultDbcMessageMap,
                            CanConnection.samCan2MessageHashMap,
                            telemetryData.getSignalIsGraphedMap(),
                            telemetryData.getLineChart());
                    inputDialogs.getOkButton().setOnAction(event -> {
                        dialogOpened = false;
                        closeSignalDisplayDialog(inputDialogs);
                    });
                });
            } else {
                // Captured when the chart is created. Later swaps of the field, by a new upload or
                // a DBC rebuild, are not seen by this chart's picker.
                ObservableMap<String, RawMessage> ascMessagesMap = loggedRawMessageMap;
                telemetryData.getAddButton().setOnAction(e -> {
                    dialogOpened = true;
                    inputDialogs.createSignalDisplayList(graphsStackPane,
                            defaultDbcMessageMap,
                            ascMessagesMap,
                            telemetryData.getSignalIsGraphedMap(),
                            telemetryData.getLineChart());
                    inputDialogs.getOkButton().setOnAction(event -> {
                        dialogOpened = false;

                        // Updates cover every chart's logged datasets, not only this chart's. Keys
                        // already decoded are served from loggedDataMap.
                        List<TelemetryData.SeriesUpdate> seriesUpdates = collectLoggedSeriesUpdates();

                        closeSignalDisplayDialog(inputDialogs);

                        updateLoggedGraphSeries(seriesUpdates);
                    });
                });
            }
        }
        // The chart leaves the refresh list and the axis synchronizer as well as the layout, so
        // nothing keeps updating it.
        telemetryData.getRemoveButton().setOnAction(e -> {
            dataList.remove(telemetryData);
            axisSynchronizer.remove(telemetryData.getLineChart().getXAxis());
            graphsVBox.getChildren().remove(telemetryData.getLineChartContainer());
        });
    }

    /**
     * Moves focus to the graph area before the picker closes. Either argument may be null.
     */
    private void closeSignalDisplayDialog(InputDialogs inputDialogs) {
        if (graphsStackPane != null) {
            graphsStackPane.setFocusTraversable(true);
            graphsStackPane.requestFocus();
        }

        if (inputDialogs != null && inputDialogs.getDialog() != null) {
            inputDialogs.getDialog().close();
        }
    }

    /**
     * Builds one update for each dataset, on any chart, whose name is a known logged signal key.
     * Decoding is wrapped in a lambda so it happens only when the batch task invokes it.
     */
    private List<TelemetryData.SeriesUpdate> collectLoggedSeriesUpdates() {
        List<TelemetryData.SeriesUpdate> seriesUpdates = new ArrayList<>();

        for (TelemetryData data : dataList) {
            if (data == null || data.getLineChart() == null) {
                continue;
            }

            for (Renderer renderer : data.getLineChart().getRenderers()) {
                for (DataSet dataSet : renderer.getDatasets()) {
                    if (dataSet == null) {
                        continue;
                    }

                    // Datasets named after signals whose message never occurs in the log have no
                    // definition and are skipped.
                    String key = dataSet.getName();
                    if (key == null || !loggedSignalDefinitionMap.containsKey(key)) {
                        continue;
                    }

                    seriesUpdates.add(new TelemetryData.SeriesUpdate(
                            data,
                            () -> getOrDecodeUploadedGraphBuffer(key),
                            renderer,
                            (DoubleDataSet) dataSet));
                }
            }
        }

        return seriesUpdates;
    }

    /**
     * Runs the chosen logged-series updates as one background task with a cancellable progress
     * dialog. An empty or null list shows nothing.
     */
    private void updateLoggedGraphSeries(List<TelemetryData.SeriesUpdate> seriesUpdates) {
        if (seriesUpdates == null || seriesUpdates.isEmpty()) {
            return;
        }

        LoadingScreen loadingScreen = new LoadingScreen();
        InputDialogs inputDialogs = new InputDialogs();

        inputDialogs.createProgressLoadingDialog(graphsStackPane, loadingScreen);

        if (inputDialogs.getMessageLabel1() != null) {
            inputDialogs.getMessageLabel1().setText("Loading Selected Signals...");
        }

        // The second argument closes the progress dialog when the task finishes with it.
        Task<Void> updateTask = TelemetryData.createLoggedSeriesBatchUpdateTask(
                seriesUpdates,
                () -> {
                    if (inputDialogs.getDialog() != null) {
                        inputDialogs.getDialog().close();
                    }
                });

        loadingScreen
                .getLoadingProgressLabel()
                .textProperty()
                .bind(updateTask.messageProperty());

        inputDialogs.getCancelButton().setOnAction(cancelEvent -> {
            updateTask.cancel();
            inputDialogs.getDialog().close();
        });

        Thread thread = new Thread(updateTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Axes are removed from the synchronizer before the charts are dropped, so it holds no axes of
     * removed charts.
     */
    private void clearGraphs() {
        for (TelemetryData telemetryData : dataList) {
            axisSynchronizer.remove(telemetryData.getLineChart().getXAxis());
        }
        graphsVBox.getChildren().clear();
        dataList.clear();
    }

    /**
     * Adds a drawer entry that opens the trace page and prints an IOException if loading fails.
     */
    private void initTraceButton() {
        Node node = new IconListCell(drawerContainer, "can2-trace-icon", "Trace Window").getListCell();
        node.setOnMouseClicked(event -> {
            try {
                SplashViewController.pageNavigation.loadNewTrace("view/SamCan2Trace.fxml");
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Adds a drawer entry that shows the agreement first. The command page opens only from the
     * accept callback; declining does nothing.
     */
    private void initCommandMessageButton() {
        Node node = new IconListCell(drawerContainer, "command-message-icon", "Drive Commands").getListCell();
        node.setOnMouseClicked(event -> {
            InputDialogs inputDialogs = new InputDialogs();

            inputDialogs.showCommandMessagingEulaAlertRTF(
                    drawerContainer.getScene() != null ? drawerContainer.getScene().getWindow() : null,
                    "/eula/STAG_EULA.rtf",
                    "USE OF THIS SOFTWARE MUST BE DONE CAUTIOUSLY AND WITH AN UNDERSTANDING OF THE RISKS!\n\n" +
                            "DO NOT use this feature unless you have been properly trained and are qualified with respect to this software and the hardware connected to the CAN network.\n\n" +
                            "Improper actions could cause serious damage, injury, and/or death to occur! Please review the agreement below. ",
                    () -> {
                        try {
                            SplashViewController.pageNavigation.loadNewStage("view/CommandMessageView.fxml");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    },
                    () -> {
                        // User declined.
                    });
        });
    }

    /**
     * Adds a drawer entry that opens the DBC management dialog.
     */
    private void initModifyDbcButton() {
        Node node = new IconListCell(drawerContainer, "can2-dbc-icon", "Manage Database").getListCell();
        node.setOnMouseClicked(event -> modifyDatabase());
    }

    /**
     * On OK it refreshes an open trace window, reloads the DBC, rebuilds the decoded data for the
     * current mode, and replaces all charts with one new chart. Cancel only closes the dialog.
     */
    private void modifyDatabase() {
        if (!dialogOpened) {
            InputDialogs inputDialogs = new InputDialogs();
            try {
                // dialogOpened is set only when the dialog was created without an IOException.
                inputDialogs.createDbcDialog(graphsStackPane);
                dialogOpened = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            inputDialogs.getOkButton().setOnAction(event -> {
                DbcParser dbcParser = new DbcParser();
                resetTraceWindow();
                dbcMessageMap = dbcParser.getDriveTypeHashMap();

                inputDialogs.getDialog().close();
                dialogOpened = false;

                if (!loggedData) {
                    // The retained copies let the live charts show up to ten minutes, or 200000
                    // frames, of history decoded with the new definitions.
                    rebuildLiveGraphBuffersFromRetainedRawMessages();
                }

                clearGraphs();

                // Cached log buffers were decoded with the old definitions, so they are discarded,
                // and the index is rebuilt before a chart is added. The chart is added whether the
                // rebuild succeeds or fails.
                if (loggedData && ascLogs != null && !ascLogs.isEmpty()) {
                    loggedDataMap = new ConcurrentHashMap<>();
                    loggedMessagesByCanId = new HashMap<>();
                    loggedRawMessageMap = FXCollections.observableHashMap();
                    loggedSignalDefinitionMap = new HashMap<>();

                    Task<Void> rebuildIndexTask = createLoggedDataIndex();

                    rebuildIndexTask.setOnSucceeded(finishedEvent -> {
                        addGraph(loggedData);

                        System.out.println("Rebuilt logged graph data after DBC update.");
                    });

                    rebuildIndexTask.setOnFailed(failedEvent -> {
                        Throwable error = rebuildIndexTask.getException();

                        addGraph(loggedData);

                        new InputDialogs().createAlertDialog(
                                graphsStackPane,
                                "DBC Reload Error",
                                error != null ? error.getMessage() : "Unable to rebuild graph data after loading DBC files.");
                    });

                    Thread rebuildIndexThread = new Thread(rebuildIndexTask);
                    rebuildIndexThread.setDaemon(true);
                    rebuildIndexThread.start();
                } else {
                    addGraph(loggedData);
                }

                System.out.println("Added Graph!");
            });

            inputDialogs.getCancelButton().setOnAction(event -> {
                inputDialogs.getDialog().close();
                dialogOpened = false;
            });
        }
    }

    /**
     * Refreshes the trace window only when its stage is open, so that window picks up the reloaded
     * DBC.
     */
    private void resetTraceWindow() {
        if (SplashViewController.pageNavigation
                .getOpenStagesMap()
                .containsKey("view/SamCan2Trace.fxml")) {
                try {
                    SplashViewController.pageNavigation.refreshStage("view/SamCan2Trace.fxml");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Error refreshing trace window.");
                }
        }
    }

    /**
     * Installs a new listener each time it is called. Callers remove the previous one first, as
     * the connect handler does.
     */
    private void updateRealTimeLogs() {
        valueChangeListener = change -> {
            // A pure removal carries no new frame. A put that replaces a value reports both
            // removed and added, so it is still handled below.
            if (change.wasRemoved() && !change.wasAdded()) {
                return;
            }

            if (change.wasAdded()) {
                String canId = change.getKey();

                RawMessage addedMessage = change.getValueAdded();

                if (canId == null || addedMessage == null || addedMessage.getData() == null) {
                    return;
                }

                // Frames arriving in log mode are neither retained nor decoded, so they are
                // missing from the live history afterwards.
                if (loggedData) {
                    return;
                }

                // The frame is retained before it is decoded, so a later DBC reload can replay it.
                retainLiveRawMessage(canId, addedMessage);
                decodeRawMessage(canId, addedMessage);
            }
        };

        CanConnection.samCan2MessageHashMap.addListener(valueChangeListener);
    }

    /**
     * Stores a copy of the frame under the map key, with its own byte array, so the history does
     * not share the array held by the map's message.
     */
    private void retainLiveRawMessage(String canId, RawMessage message) {
        byte[] dataCopy = Arrays.copyOf(message.getData(), message.getData().length);

        RawMessage copiedMessage = new RawMessage(
                message.getTimestamp(),
                canId,
                dataCopy);

        synchronized (retainedRawMessagesLock) {
            retainedRawMessages.addLast(copiedMessage);

            // Trimming uses the incoming frame's timestamp as "now".
            trimRetainedRawMessages(message.getTimestamp());
        }
    }

    /**
     * Applies the count cap first, then drops frames older than ten minutes before newest.
     * Example: newest 700000 ms gives cutoff 100000, so a frame at 99999 is removed and one at
     * 100000 is kept. The age loop stops at the first frame inside the window.
     */
    private void trimRetainedRawMessages(long newestTimestamp) {
        long oldestAllowedTimestamp = newestTimestamp - RAW_FRAME_RETENTION_MILLIS;

        while (retainedRawMessages.size() > MAX_RETAINED_RAW_FRAMES) {
            retainedRawMessages.removeFirst();
        }

        while (!retainedRawMessages.isEmpty()
                && retainedRawMessages.peekFirst().getTimestamp() < oldestAllowedTimestamp) {
            retainedRawMessages.removeFirst();
        }
    }

    /**
     * Copies the deque under the lock, so the replay can decode without holding it.
     */
    private List<RawMessage> getRetainedRawMessagesSnapshot() {
        synchronized (retainedRawMessagesLock) {
            return new ArrayList<>(retainedRawMessages);
        }
    }

    /**
     * Runs on the FX thread from the DBC OK handler. It empties the live buffers and replays every
     * retained frame, oldest first, through the same decoder the listener uses.
     */
    private void rebuildLiveGraphBuffersFromRetainedRawMessages() {
        liveDataMap.clear();

        for (RawMessage rawMessage : getRetainedRawMessagesSnapshot()) {
            if (rawMessage == null || rawMessage.getId() == null || rawMessage.getData() == null) {
                continue;
            }

            decodeRawMessage(rawMessage.getId(), rawMessage);
        }
    }

    /**
     * Decodes every signal of the frame's message into liveDataMap. A frame whose id matches no
     * DBC message is ignored.
     */
    private void decodeRawMessage(String canId, RawMessage message) {
        if (canId == null || message == null || message.getData() == null) {
            return;
        }

        // An exact id match is tried first. The normalized scan is a linear pass over all DBC
        // entries.
        SamCan2Message decodedMessage = dbcMessageMap.get(canId);

        if (decodedMessage == null) {
            decodedMessage = findDecodedGraphMessage(canId);
        }

        if (decodedMessage == null) {
            return;
        }

        byte[] frameBytes = message.getData();

        // Milliseconds are converted to seconds, so 1500 ms is stored as 1.5.
        double messageTimeSeconds = message.getTimestamp() * 1e-3;

        for (Map.Entry<String, Signal> entry : decodedMessage.getSignalsHashMap().entrySet()) {
            Signal signal = entry.getValue();
            String signalUnits = signal.getUnits();

            double value;

            // A signal that fails to parse or gives NaN or infinity is skipped alone; the frame's
            // other signals are still recorded.
            try {
                value = liveSignalParser.parseNumericCurrentValueBytes(frameBytes, signal);

                if (Double.isNaN(value) || Double.isInfinite(value)) {
                    continue;
                }
            } catch (RuntimeException ignored) {
                continue;
            }

            // Must match the dataset names the charts use. A null unit becomes the text "null" in
            // this concatenation.
            String dataMapKey = decodedMessage.getNode() + "-" + entry.getKey() + "-" + signalUnits;

            GraphBuffer graphBuffer = liveDataMap.get(dataMapKey);

            // Buffers are created on a signal's first valid sample, so a signal that never decodes
            // has no entry.
            if (graphBuffer == null) {
                graphBuffer = new GraphBuffer(false);
                liveDataMap.put(dataMapKey, graphBuffer);
            }

            graphBuffer.addSample(value, messageTimeSeconds);
        }
    }

    /**
     * Returns the first DBC message whose normalized key equals the normalized frame id. If
     * several keys normalize alike, which one wins follows HashMap iteration order.
     */
    private SamCan2Message findDecodedGraphMessage(String rawFrameId) {
        String normalizedRawFrameId = normalizeCanId(rawFrameId);

        for (Map.Entry<String, SamCan2Message> entry : dbcMessageMap.entrySet()) {
            if (normalizeCanId(entry.getKey()).equals(normalizedRawFrameId)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Example: " 0x00001a3x " is trimmed, the trailing x is dropped, then the 0x prefix and
     * leading zeros are removed, giving "1A3". "000" becomes "0", and null becomes "".
     */
    private String normalizeCanId(String canId) {
        if (canId == null) {
            return "";
        }

        String normalizedCanId = canId.trim();

        if (normalizedCanId.endsWith("x") || normalizedCanId.endsWith("X")) {
            normalizedCanId = normalizedCanId.substring(0, normalizedCanId.length() - 1);
        }

        if (normalizedCanId.startsWith("0x") || normalizedCanId.startsWith("0X")) {
            normalizedCanId = normalizedCanId.substring(2);
        }

        // The lookahead leaves one zero when the id is all zeros.
        normalizedCanId = normalizedCanId.replaceFirst("^0+(?!$)", "");

        return normalizedCanId.toUpperCase();
    }

    /**
     * Pushes live buffers into charts for datasets marked as graphed. Log-mode pages keep isPaused
     * set, so this returns at once there.
     */
    private void refreshVisibleGraphSeries() {
        if (isPaused || dataList == null || dataList.isEmpty()) {
            return;
        }

        for (TelemetryData data : dataList) {
            if (data == null || data.getLineChart() == null) {
                continue;
            }

            for (Renderer renderer : data.getLineChart().getRenderers()) {
                for (DataSet dataSet : renderer.getDatasets()) {
                    if (dataSet == null) {
                        continue;
                    }

                    String key = dataSet.getName();
                    // The map may have no entry for this key. Boolean.TRUE.equals treats that null
                    // as not graphed.
                    Boolean graphed = data.getSignalIsGraphedMap().get(key);
                    GraphBuffer graphBuffer = liveDataMap.get(key);

                    if (Boolean.TRUE.equals(graphed) && graphBuffer != null) {
                        data.updateLimitedSeries(graphBuffer, renderer, (DoubleDataSet) dataSet);
                    }
                }
            }
        }
    }

    /**
     * Builds the uploaded-log index into local maps and assigns the three fields only at the end,
     * so they change as a whole. A cancelled run returns before that assignment and leaves the
     * previous fields in place.
     */
    private Task<Void> createLoggedDataIndex() {
        return new Task<>() {
            @Override
            protected Void call() {
                // Frames are matched to the DBC by upper-cased id, so "0x1a" and "0x1A" land in
                // the same group.
                HashMap<String, SamCan2Message> caseInsensitiveDbcMap = createCaseInsensitiveDbcMessageMap();

                HashMap<String, List<AscLog>> loggedMessagesByCanId = new HashMap<>();

                ObservableMap<String, RawMessage> loggedRawMessageMap =
                        FXCollections.observableHashMap();

                HashMap<String, LoggedSignalDefinition> loggedSignalDefinitionMap = new HashMap<>();

                for (AscLog log : ascLogs) {
                    if (isCancelled()) {
                        return null;
                    }

                    String canIdKey = toCaseInsensitiveCanIdKey(log.getCanId());

                    if (!caseInsensitiveDbcMap.containsKey(canIdKey)) {
                        continue;
                    }

                    loggedMessagesByCanId
                            .computeIfAbsent(canIdKey, ignored -> new ArrayList<>())
                            .add(log);

                    // This check uses the exact id, so ids differing only in case each keep their
                    // own first frame here.
                    if (!loggedRawMessageMap.containsKey(log.getCanId())) {
                        // The cast drops any fractional part of the log timestamp for this sample
                        // frame.
                        RawMessage rawMessage = new RawMessage(
                                (long) log.getTimeStamp(),
                                log.getCanId(),
                                log.getData());

                        loggedRawMessageMap.put(log.getCanId(), rawMessage);
                    }
                }

                // Definitions come only from DBC messages that have frames in the log. If two
                // messages share node, signal name and units, the one iterated later replaces the
                // earlier definition.
                for (Map.Entry<String, SamCan2Message> entry : dbcMessageMap.entrySet()) {
                    String canIdKey = toCaseInsensitiveCanIdKey(entry.getKey());

                    if (!loggedMessagesByCanId.containsKey(canIdKey)) {
                        continue;
                    }

                    SamCan2Message samCan2Message = entry.getValue();

                    for (Map.Entry<String, Signal> signalEntry : samCan2Message.getSignalsHashMap().entrySet()) {
                        Signal signal = signalEntry.getValue();

                        String key = samCan2Message.getNode() + "-" + signalEntry.getKey() + "-" + signal.getUnits();

                        loggedSignalDefinitionMap.put(
                                key,
                                new LoggedSignalDefinition(
                                        canIdKey,
                                        samCan2Message,
                                        signalEntry.getKey(),
                                        signal));
                    }
                }

                // The fields are assigned from the task's thread.
                SamCan2GraphController.this.loggedMessagesByCanId = loggedMessagesByCanId;
                SamCan2GraphController.this.loggedRawMessageMap = loggedRawMessageMap;
                SamCan2GraphController.this.loggedSignalDefinitionMap = loggedSignalDefinitionMap;

                updateMessage("100%");
                return null;
            }
        };
    }

    /**
     * Returns the cached buffer if there is one; otherwise it decodes the signal from every frame
     * of its id and caches the result. It returns null when the key is unknown or its id has no
     * frames.
     */
    private GraphBuffer getOrDecodeUploadedGraphBuffer(String key) {
        GraphBuffer existingGraphBuffer = loggedDataMap.get(key);

        if (existingGraphBuffer != null) {
            return existingGraphBuffer;
        }

        LoggedSignalDefinition signalDefinition = loggedSignalDefinitionMap.get(key);

        if (signalDefinition == null) {
            return null;
        }

        List<AscLog> rawMessages =
                loggedMessagesByCanId.get(signalDefinition.canIdKey());

        if (rawMessages == null || rawMessages.isEmpty()) {
            return null;
        }

        SignalParser signalParser = new SignalParser();

        GraphBuffer graphBuffer = new GraphBuffer(true);

        for (AscLog rawMessage : rawMessages) {
            try {
                double value = signalParser.parseNumericCurrentValueBytes(
                        rawMessage.getData(),
                        signalDefinition.signal());

                // Non-finite values and frames that throw are left out, so the buffer can hold
                // fewer samples than there are frames.
                if (Double.isFinite(value)) {
                    graphBuffer.addSample(value, rawMessage.getTimeStamp());
                }
            } catch (RuntimeException ignored) {
                // Skip malformed or unsupported log lines for this signal.
            }
        }

        // If another caller stored a buffer for this key first, that buffer is returned and this
        // one is discarded.
        GraphBuffer previous = loggedDataMap.putIfAbsent(key, graphBuffer);

        return previous != null ? previous : graphBuffer;
    }

    /**
     * Upper-cases every DBC key. Two keys differing only in case collapse to one, and the later
     * one in iteration wins.
     */
    private HashMap<String, SamCan2Message> createCaseInsensitiveDbcMessageMap() {
        HashMap<String, SamCan2Message> caseInsensitiveMap = new HashMap<>();

        for (Map.Entry<String, SamCan2Message> entry : dbcMessageMap.entrySet()) {
            caseInsensitiveMap.put(
                    toCaseInsensitiveCanIdKey(entry.getKey()),
                    entry.getValue());
        }

        return caseInsensitiveMap;
    }

    /**
     * Null becomes "", which matches no upper-cased DBC key unless the DBC has an empty id.
     */
    private String toCaseInsensitiveCanIdKey(String canId) {
        return canId == null ? "" : canId.toUpperCase();
    }

    // Extracts all supported log files from a .zip archive next to the ZIP, or into a subfolder if there are several.
    private List<File> extractAllLogsFromZip(File zipFile) {
        // On a read error a dialog is shown and the files extracted so far are still returned.
        List<File> extractedLogs = new ArrayList<>();

        try (ZipFile zip = new ZipFile(zipFile)) {
            List<ZipEntry> logEntries = new ArrayList<>();

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().toLowerCase();

                // Extensions are matched case-insensitively, and directory entries are skipped.
                if (!entry.isDirectory() &&
                        (name.endsWith(".asc") || name.endsWith(".trc") || name.endsWith(".trace"))) {
                    logEntries.add(entry);
                }
            }

            if (logEntries.isEmpty()) {
                new InputDialogs().createAlertDialog(graphsStackPane,
                        "ZIP Error",
                        "No supported log files found in ZIP.");
                return extractedLogs;
            }

            // If only one log file exists, extract directly next to the ZIP.
            // If multiple exist, extract into a subfolder.
            File outputDirectory = (logEntries.size() == 1) ?
                    zipFile.getParentFile() :
                    new File(zipFile.getParentFile(), zipFile.getName().replaceAll("\\.zip$", "") + "_extracted");

            // Create output directory only when needed.
            if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
                new InputDialogs().createAlertDialog(graphsStackPane,
                        "Extraction Failed",
                        "Unable to create directory for extracted files.");
                return extractedLogs;
            }

            // Extract each log file.
            for (ZipEntry entry : logEntries) {
                // Directory parts of the entry name are dropped, so files from nested folders all
                // land in one output directory. With several logs that directory is "<zip name
                // without .zip>_extracted" beside the archive.
                File outputFile = new File(outputDirectory, new File(entry.getName()).getName());

                // Avoid overwriting existing files if duplicate names exist across nested folders.
                int duplicateIndex = 1;
                // Example: if "log.asc" exists this tries "log_1.asc". If that also exists, the
                // name is rebuilt from "log_1.asc", giving "log_1_2.asc". The base name is cut at
                // the first dot and the extension taken from the last dot.
                while (outputFile.exists()) {
                    String baseName = outputFile.getName().replaceAll("\\..*$", "");
                    String ext = outputFile.getName().replaceAll("^.*(\\..*)$", "$1");
                    outputFile = new File(outputDirectory, baseName + "_" + duplicateIndex + ext);
                    duplicateIndex++;
                }

                try (InputStream is = zip.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(outputFile)) {

                    byte[] buffer = new byte[4096];
                    int read;

                    // read returns -1 at the end of the entry, which ends the copy.
                    while ((read = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }

                    extractedLogs.add(outputFile);
                }
            }

        } catch (IOException e) {
            new InputDialogs().createAlertDialog(
                    graphsStackPane,
                    "ZIP Error",
                    "Error reading ZIP file:\n" + e.getMessage());
        }

        return extractedLogs;
    }

    /**
     * Renders the node in horizontal slices of at most 8000 pixel rows and stitches them into one
     * image on the system clipboard. A node with zero width or height is not copied.
     */
    private void screenshotNodeToClipboard(Node node) {
        if (node == null) {
            return;
        }

        // CSS and layout are applied first so the bounds below reflect the current content.
        node.applyCss();

        if (node instanceof Parent parent) {
            parent.layout();
        }

        if (node instanceof Region region) {
            if (Double.isNaN(region.getWidth()) || Double.isNaN(region.getHeight())) {
                region.autosize();
            }
        }

        Bounds layoutBounds = node.getLayoutBounds();
        int totalWidth = (int) Math.ceil(layoutBounds.getWidth());
        int totalHeight = (int) Math.ceil(layoutBounds.getHeight());

        if (totalWidth <= 0 || totalHeight <= 0) {
            return;
        }

        WritableImage fullImage = new WritableImage(totalWidth, totalHeight);

        int slicePixelTarget = 8000;

        for (int offsetY = 0; offsetY < totalHeight; offsetY += slicePixelTarget) {
            int sliceHeight = Math.min(slicePixelTarget, totalHeight - offsetY);

            // Shifting the node up by offsetY brings the slice to the top of the viewport.
            // Example: a height of 19000 gives slices 0–8000, 8000–16000 and 16000–19000.
            Translate translate = Transform.translate(0, -offsetY);
            node.getTransforms().add(translate);

            try {
                SnapshotParameters parameters = new SnapshotParameters();
                parameters.setFill(Color.WHITE);
                // White fill gives transparent areas a white background in the copied image.
                parameters.setViewport(new Rectangle2D(
                        0,
                        0,
                        totalWidth,
                        sliceHeight));

                WritableImage sliceImage = new WritableImage(totalWidth, sliceHeight);
                node.snapshot(parameters, sliceImage);

                fullImage.getPixelWriter().setPixels(
                        0,
                        offsetY,
                        totalWidth,
                        sliceHeight,
                        sliceImage.getPixelReader(),
                        0,
                        0);
            } finally {
                // The finally block removes the shift even if the snapshot throws, so the node's
                // transforms are left as they were.
                node.getTransforms().remove(translate);
            }
        }

        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putImage(fullImage);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * graphsVBox is not a ScrollPane, so it is returned unchanged.
     */
    private Node getGraphsRootForScreenshot() {
        return resolveContentNode(graphsVBox);
    }

    /**
     * Returns a ScrollPane's content node, or any other node itself.
     */
    private Node resolveContentNode(Node maybeScrollPane) {
        if (maybeScrollPane instanceof ScrollPane scrollPane) {
            return scrollPane.getContent();
        }

        return maybeScrollPane;
    }

    /**
     * Extracts a user-friendly root error message from a throwable.
     */
    private String getRootErrorMessage(Throwable throwable) {
        // A parser message starting with "Failed to parse line" is shown as is. Otherwise the
        // deepest cause's message is used, or its toString when it has none. Example: a
        // RuntimeException wrapping IOException("disk") yields "disk".
        if (throwable == null) {
            return "Unknown parsing error occurred.";
        }

        if (throwable.getMessage() != null && throwable.getMessage().startsWith("Failed to parse line")) {
            return throwable.getMessage();
        }

        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        return current.getMessage() != null ? current.getMessage() : current.toString();
    }

    /**
     * Warns only when the upload skipped at least one line, showing the details or just the line
     * numbers depending on the saved setting.
     */
    private void showSkippedParseLinesWarning(AscParser ascParser) {
        ConfigFileHandling configFileHandling = new ConfigFileHandling();
        boolean showDetailedSkippedLines = configFileHandling.getShowDetailedSkippedLines();

        ArrayList<String> lines = showDetailedSkippedLines
                ? ascParser.getSkippedParseLineDetails()
                : ascParser.getSkippedParseLines();

        if (lines.isEmpty()) {
            return;
        }

        // Example: with 40 skipped lines the header reports 40, the first 25 are listed, and a
        // closing note says the rest were omitted.
        final int maxLinesToDisplay = 25;

        int linesToDisplay = Math.min(lines.size(), maxLinesToDisplay);

        StringBuilder message = new StringBuilder();
        message.append("The log file loaded successfully,")
                .append("\nbut ")
                .append(lines.size())
                .append(" line(s) were skipped because")
                .append("\nthey could not be parsed.")
                .append(System.lineSeparator())
                .append(System.lineSeparator());

        if (showDetailedSkippedLines) {
            message.append("Detailed skipped line information:")
                    .append(System.lineSeparator())
                    .append(System.lineSeparator());
        } else {
            message.append("Skipped line numbers:")
                    .append(System.lineSeparator())
                    .append(System.lineSeparator());
        }

        for (int i = 0; i < linesToDisplay; i++) {
            message.append(lines.get(i))
                    .append(System.lineSeparator())
                    .append(System.lineSeparator());
        }

        if (lines.size() > linesToDisplay) {
            message.append("Additional skipped lines were omitted from this message.");
        }

        new InputDialogs().createAlertDialog(
                graphsStackPane,
                "Log Upload Warning",
                message.toString(),
                true);
    }
}
