package com.peldenex.data.samcan2;

import com.peldenex.data.samcan2.logging.GraphBuffer;
import com.peldenex.gui.chartfx.PannerOverride;
import com.peldenex.gui.chartfx.ScreenshotOverride;
import com.peldenex.gui.chartfx.TableViewerOverride;
import com.peldenex.gui.chartfx.ZoomerOverride;
import com.peldenex.gui.elements.SplitLegend;
import com.peldenex.gui.utils.DragResizer;
import com.jfoenix.controls.JFXButton;

import io.fair_acc.chartfx.XYChart;
import io.fair_acc.chartfx.axes.AxisLabelOverlapPolicy;
import io.fair_acc.chartfx.axes.spi.DefaultNumericAxis;
import io.fair_acc.chartfx.axes.spi.format.DefaultTimeFormatter;
import io.fair_acc.chartfx.plugins.DataPointTooltip;
import io.fair_acc.chartfx.renderer.Renderer;
import io.fair_acc.dataset.spi.DoubleDataSet;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * In-memory telemetry rendering state for the app.
 *
 * This class owns the toolbar, the {@link io.fair_acc.chartfx.XYChart}, plugin overrides,
 * legend wiring, and helper methods for updating series data.
 */
public class TelemetryData {
    private final JFXButton addButton;
    private final JFXButton removeButton;
    private final HashMap<String, Boolean> signalIsGraphedMap;
    private final HBox toolBar;
    private final int MAX_NUM_SAMPLES;
    /**
     * Threshold multiplier for classifying sample timing gaps.
     *
     * A NaN separator is inserted when {@code (current - previous)} exceeds
     * {@code max(minimumGap, medianDelta * multiplier)}.
     */
    private static final double GAP_THRESHOLD_MULTIPLIER = 5.0;

    /** Minimum gap threshold for live/stream data, in seconds. */
    private static final double MIN_LIVE_GAP_SECONDS = 1.5;

    /** Minimum gap threshold for logged-file data, in milliseconds. */
    private static final double MIN_LOGGED_GAP_MILLIS = 1500.0;

    private final ScreenshotOverride screenshot;
    private final TableViewerOverride tableViewer;
    private XYChart lineChart;
    private final VBox lineChartContainer;
    private final ZoomerOverride zoomPlugin;
    private final PannerOverride panOverride;
    private final boolean isLoggedData;

    public enum AxisSide {
        LEFT,
        RIGHT
    }

    private static final Color[] PALETTE = new Color[]{
            // ================= Primary 1 =================
            Color.web("#0055FF"), // blue
            Color.web("#D62728"), // red

            // ================= Primary 2 =================
            Color.web("#FF7F0E"), // orange
            Color.web("#2CA02C"), // green
            Color.web("#9467BD"), // purple
            Color.web("#8C564B"), // brown
            Color.web("#17BECF"), // cyan

            // ================= Secondary / accent =================
            Color.web("#E377C2"), // pink
            Color.web("#7F7F7F"), // mid gray
            Color.web("#BCBD22"), // olive
            Color.web("#1F77B4"), // steel blue
            Color.web("#FF005E"), // bright red-pink
            Color.web("#00CC44"), // bright green

            // ================= Distinct high-saturation extras =================
            Color.web("#FFA600"), // golden orange
            Color.web("#FFD300"), // bright yellow
            Color.web("#AA00FF"), // electric violet
            Color.web("#00C8FF"), // electric cyan-blue
            Color.web("#FF82B2"), // vivid rose
            Color.web("#00FFB3"), // mint / neon aqua

            // ================= Neutral / supporting =================
            Color.web("#FF4500"), // orange-red
            Color.web("#000000"), // pure black

            // ================= Additional unique set =================
            Color.web("#93003A"), // deep maroon
            Color.web("#4C9000"), // forest green
            Color.web("#8B4513"), // saddle brown (dark warm tone)

            // ================= Deep navy mosaic =================
            Color.web("#00429D"), // deep navy blue
            Color.web("#003F5C"), // dark slate blue
            Color.web("#58508D"), // muted indigo

            // ================= Berry / crimson mosaic =================
            Color.web("#BC5090"), // raspberry pink
            Color.web("#FF6361"), // coral red

            // ================= Calm secondary trio =================
            Color.web("#6BAED6"), // muted sky blue
            Color.web("#FD8D3C"), // soft orange
            Color.web("#74C476")  // sage green
    };

    /**
     * Shared across every graph, so successive series get different colors even when they are on
     * different charts.
     */
    private static final AtomicInteger PALETTE_IDX = new AtomicInteger(0);
    /**
     * Concurrent map because legend paints can be registered or read from threads other than the
     * FX thread.
     */
    private static final Map<String, Paint> LEGEND_COLOR_BY_KEY = new ConcurrentHashMap<>();

    public static final class SeriesUpdate {
        private final TelemetryData telemetryData;
        private final Supplier<GraphBuffer> graphBufferSupplier;
        private final Renderer renderer;
        private final DoubleDataSet dataSet;

        /**
         * Creates a single immutable series update payload.
         */
        public SeriesUpdate(
                TelemetryData telemetryData,
                GraphBuffer graphBuffer,
                Renderer renderer,
                DoubleDataSet dataSet) {
            this(telemetryData, () -> graphBuffer, renderer, dataSet);
        }

        /**
         * Creates a single series update payload that resolves its buffer when
         * the update task prepares it.
         */
        public SeriesUpdate(
                TelemetryData telemetryData,
                Supplier<GraphBuffer> graphBufferSupplier,
                Renderer renderer,
                DoubleDataSet dataSet) {
            this.telemetryData = telemetryData;
            this.graphBufferSupplier = graphBufferSupplier;
            this.renderer = renderer;
            this.dataSet = dataSet;
        }

        /**
         * @return {@code true} when all required fields are available for processing.
         */
        private boolean isValid() {
            return telemetryData != null
                    && graphBufferSupplier != null
                    && renderer != null
                    && dataSet != null;
        }

        /**
         * Builds one {@link PreparedSeries} from this update by constructing gap-aware arrays.
         *
         * @return prepared series payload, or {@code null} when source data is invalid.
         */
        private PreparedSeries prepare() {
            // The supplier is called on the worker thread when the task runs, not when the update
            // object is created.
            GraphBuffer graphBuffer = graphBufferSupplier.get();
            if (graphBuffer == null
                    || graphBuffer.getTimeStamps() == null
                    || graphBuffer.getValues() == null
                    || graphBuffer.getTimeStamps().isEmpty()
                    || graphBuffer.getValues().isEmpty()) {
                return null;
            }

            // The buffer lists are copied first so that later appends by the producer cannot
            // change them while gaps are being computed.
            SeriesData seriesData = telemetryData.buildSeriesDataWithGaps(
                    new ArrayList<>(graphBuffer.getTimeStamps()),
                    new ArrayList<>(graphBuffer.getValues()));
            return new PreparedSeries(renderer, dataSet, seriesData);
        }
    }

    /**
     * Creates telemetry chart UI state for either live-stream or logged-file mode.
     *
     * @param isLoggedData {@code true} for logged-file rendering mode.
     */
    public TelemetryData(boolean isLoggedData) {
        this.isLoggedData = isLoggedData;
        this.signalIsGraphedMap = new HashMap<>();

        toolBar = new HBox();
        toolBar.getStyleClass().add("chart-tool-bar"); // Apply toolbar style from CSS

        screenshot = new ScreenshotOverride();
        tableViewer = new TableViewerOverride();

        addButton = new JFXButton();
        removeButton = new JFXButton();

        zoomPlugin = new ZoomerOverride();
        panOverride = new PannerOverride();
        // Window size used by updateLimitedSeries.
        MAX_NUM_SAMPLES = 2400;

        populateToolBar();
        // The chart has to exist before the container and legend are built, since both use
        // lineChart.
        createNewLineChart(isLoggedData);

        lineChartContainer = new VBox();
        lineChartContainer.getStyleClass().add("telemetry-vbox");
        lineChartContainer.setAlignment(Pos.CENTER);
        lineChartContainer.setMinWidth(0);
        lineChartContainer.setMaxWidth(Double.MAX_VALUE);

        SplitLegend splitLegend = new SplitLegend(lineChart);

        BorderPane content = new BorderPane();
        content.setCenter(lineChart);
        content.setBottom(splitLegend.getNode());
        BorderPane.setMargin(splitLegend.getNode(), new Insets(1, 0, 0, 0));

        lineChartContainer.getChildren().setAll(toolBar, content);
        lineChartContainer.setMinHeight(310);
        lineChartContainer.setFillWidth(true);

        // Screenshots capture the whole container, toolbar and legend included, at three times
        // scale on white.
        screenshot.setSnapshotRoot(lineChartContainer);
        screenshot.setExportScale(3.0);
        screenshot.setBackgroundColor(Color.WHITE);

        VBox.setVgrow(content, Priority.ALWAYS);
        content.setMinHeight(0);
        content.setMaxWidth(Double.MAX_VALUE);

        lineChart.setMinHeight(0);

        VBox.setVgrow(lineChartContainer, Priority.SOMETIMES);
        VBox.setMargin(content, new Insets(0, 0, 5, 0));
        VBox.setMargin(lineChartContainer, new Insets(5, 8, 8, 8));


        // The drag-resize minimum is the 310 set above, so the container cannot be dragged smaller
        // than that.
        DragResizer.makeResizable(lineChartContainer, lineChartContainer.getMinHeight());
    }

    /**
     * @return Remove-graph button in this telemetry's toolbar.
     */
    public Button getRemoveButton () {return removeButton;}

    /**
     * @return Add-signal button in this telemetry's toolbar.
     */
    public Button getAddButton () {return addButton;}

    /**
     * @return signal-id to graphed-flag map.
     */
    public HashMap<String, Boolean> getSignalIsGraphedMap() { return signalIsGraphedMap; }

    /**
     * @return Backing chart instance for this telemetry graph.
     */
    public XYChart getLineChart () {return lineChart;}

    /**
     * @return Container node holding toolbar + chart + legend wrapper.
     */
    public VBox getLineChartContainer () {return lineChartContainer;}

    /**
     * Replaces dataset content using the most recent trailing window of samples.
     *
     * @param graphBuffer source buffer containing timestamps and values.
     * @param xy renderer that owns the dataset.
     * @param dataSet destination dataset.
     */
    public void updateLimitedSeries(GraphBuffer graphBuffer, Renderer xy, DoubleDataSet dataSet) {
        int currentSize = graphBuffer.getValues().size();
        SeriesData seriesData;
        // Only the latest MAX_NUM_SAMPLES samples are plotted so rendering cost stays bounded no
        // matter how long the buffer grows.
        if(currentSize >= MAX_NUM_SAMPLES){
            // The window takes the newest MAX_NUM_SAMPLES samples; subList's upper bound is
            // exclusive, so with 3000 samples it copies indices 600 to 2999.
            ArrayList<Double> times = new ArrayList<>(graphBuffer.getTimeStamps().subList(currentSize - MAX_NUM_SAMPLES, currentSize));
            ArrayList<Double> values = new ArrayList<>(graphBuffer.getValues().subList(currentSize - MAX_NUM_SAMPLES, currentSize));
            seriesData = buildSeriesDataWithGaps(times, values);
        }
        else {
            seriesData = buildSeriesDataWithGaps(
                    new ArrayList<>(graphBuffer.getTimeStamps()),
                    new ArrayList<>(graphBuffer.getValues()));
        }
        dataSet.set(seriesData.timestamps(), seriesData.values());
        // This posts to the FX thread but only checks that the chart, renderer and dataset are
        // still linked; it changes nothing when a check fails.
        Platform.runLater(() -> {
            XYChart chart = this.getLineChart();
            if (chart == null) return;
            if (!chart.getRenderers().contains(xy)) return;
            if (!xy.getDatasets().contains(dataSet)) return;          });

    }

    /**
     * Replaces one dataset with the full buffered history and guarantees renderer membership.
     *
     * @param graphBuffer source buffer containing timestamps and values.
     * @param xy renderer that should contain the series.
     * @param dataSet destination dataset.
     */
    public void updateEntireSeries(GraphBuffer graphBuffer, Renderer xy, DoubleDataSet dataSet) {
        if (graphBuffer == null || xy == null || dataSet == null)
            return;

        if (graphBuffer.getTimeStamps() == null
                || graphBuffer.getValues() == null
                || graphBuffer.getTimeStamps().isEmpty()
                || graphBuffer.getValues().isEmpty()) {
            return;
        }

        // The buffer lists are passed directly here, not copied as in the other update paths, so
        // they must not change while the gap arrays are built.
        SeriesData seriesData = buildSeriesDataWithGaps(graphBuffer.getTimeStamps(), graphBuffer.getValues());
        dataSet.set(seriesData.timestamps(), seriesData.values());

        // Renderer membership is changed only on the FX thread; setAll replaces every dataset the
        // renderer held, leaving this one as its only series.
        Platform.runLater(() -> {
            if (!xy.getDatasets().contains(dataSet)) {
                xy.getDatasets().setAll(dataSet);
            }
        });
    }

    /**
     * Two-phase logged-series update:
     * 1) Prepare all series data off the FX thread.
     * 2) Apply prepared data to renderers/datasets on the FX thread.
     */
    public static Task<Void> createLoggedSeriesBatchUpdateTask(List<SeriesUpdate> updates, Runnable onDone) {
        // Filled by call() on the worker thread and read by onSucceeded on the FX thread, which
        // the Task only runs after call() returns.
        ArrayList<PreparedSeries> preparedSeriesList = new ArrayList<>();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                if (updates == null || updates.isEmpty()) {
                    updateMessage("100%");
                    return null;
                }

                final int numberOfUpdates = updates.size();
                int index = 0;
                for (SeriesUpdate update : updates) {
                    // On cancel nothing prepared so far is applied, because onSucceeded does not
                    // run for a cancelled task.
                    if (isCancelled()) return null;
                    if (update != null && update.isValid()) {
                        PreparedSeries prepared = update.prepare();
                        if (prepared != null) {
                            preparedSeriesList.add(prepared);
                        }
                    }

                    index++;
                    // Progress is reported as a whole-number percent; with 3 updates the messages
                    // are 33%, 66% and 100%.
                    double percent = (index * 100.0) / numberOfUpdates;
                    updateMessage(((int) percent) + "%");
                }
                return null;
            }
        };

        // All prepared series are applied together on the FX thread, so the chart never shows a
        // partly updated batch.
        task.setOnSucceeded(e -> {
            for (PreparedSeries ps : preparedSeriesList) {
                ps.apply();
            }

            if (onDone != null) onDone.run();
        });
        // onDone still runs on failure, so callers waiting for completion are not left stuck.
        task.setOnFailed(e -> {
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
            if (onDone != null) onDone.run();
        });

        return task;
    }

    /**
     * Converts raw timestamp/value lists into arrays with NaN separators at detected sampling gaps.
     *
     * @param timestamps numeric timestamp values.
     * @param values numeric sample values.
     * @return gap-aware {@link SeriesData} (never {@code null}).
     */
    private SeriesData buildSeriesDataWithGaps(List<Double> timestamps, List<Double> values) {
        // Empty or null input gives empty arrays, which clears the dataset rather than leaving old
        // points in it.
        if (timestamps == null || values == null || timestamps.isEmpty() || values.isEmpty()) {
            return new SeriesData(new double[0], new double[0]);
        }

        // Extra entries in the longer list are dropped so every timestamp keeps its matching
        // value.
        int size = Math.min(timestamps.size(), values.size());
        // A single point has no interval to measure, so it is returned without any gap check.
        if (size < 2) {
            return new SeriesData(
                    ArrayUtils.toPrimitive(timestamps.subList(0, size).toArray(new Double[0])),
                    ArrayUtils.toPrimitive(values.subList(0, size).toArray(new Double[0])));
        }

        double threshold = calculateGapThreshold(timestamps, size);
        ArrayList<Double> outT = new ArrayList<>(size);
        ArrayList<Double> outV = new ArrayList<>(size);

        outT.add(timestamps.get(0));
        outV.add(values.get(0));

        for (int i = 1; i < size; i++) {
            double prevT = timestamps.get(i - 1);
            double currT = timestamps.get(i);
            // A NaN value breaks the line, so the chart does not draw a straight segment across a
            // time span with no samples.
            if (isDataGap(prevT, currT, threshold)) {
                // NaN separator at the midpoint of the gap
                outT.add(prevT + (currT - prevT) * 0.5);
                outV.add(Double.NaN);
            }
            outT.add(currT);
            outV.add(values.get(i));
        }

        return new SeriesData(
                ArrayUtils.toPrimitive(outT.toArray(new Double[0])),
                ArrayUtils.toPrimitive(outV.toArray(new Double[0])));
    }

    /**
     * Zero, negative and non-finite intervals are skipped, so duplicate or backward timestamps
     * cannot pull the median down to zero.
     */
    private double calculateGapThreshold(List<Double> timestamps, int size) {
        ArrayList<Double> deltas = new ArrayList<>(size - 1);
        for (int i = 1; i < size; i++) {
            double dt = timestamps.get(i) - timestamps.get(i - 1);
            if (Double.isFinite(dt) && dt > 0) {
                deltas.add(dt);
            }
        }

        // Logged data is in milliseconds and live data in seconds, so the minimum threshold is 1.5
        // s in either unit.
        double fallbackThreshold = isLoggedData ? MIN_LOGGED_GAP_MILLIS : MIN_LIVE_GAP_SECONDS;
        if (deltas.isEmpty()) {
            return fallbackThreshold;
        }

        deltas.sort(Double::compareTo);
        // The upper median of the sorted intervals; for intervals 0.1, 0.1, 0.2, 0.2 it picks 0.2,
        // giving a threshold of max(1.5, 1.0) = 1.5 s for live data.
        double medianDelta = deltas.get(deltas.size() / 2);
        return Math.max(fallbackThreshold, medianDelta * GAP_THRESHOLD_MULTIPLIER);
    }

    private static boolean isDataGap(double previous, double current, double threshold) {
        double delta = current - previous;
        // A NaN or infinite difference never counts as a gap, so bad timestamps do not add
        // separators.
        return Double.isFinite(delta) && delta > threshold;
    }

    private void createNewLineChart(boolean isLoggedData) {
        // -------------------- X Axis --------------------
        DefaultNumericAxis xAxis = new DefaultNumericAxis("");
        tuneXAxisLayout(xAxis, true);

        if (isLoggedData) {
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy").withZone(ZoneId.systemDefault());
            DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSSS").withZone(ZoneId.systemDefault());

            xAxis.setTickLabelFormatter(new StringConverter<>() {
                @Override
                public String toString(Number value) {
                    try {
                        double ms = value.doubleValue();

                        // Logged x values are epoch milliseconds; 1500.5 ms becomes 1 s plus
                        // 500,500,000 ns.
                        long whole = (long) (ms / 1000.0);
                        double fracMillis = ms - whole * 1000.0;
                        long nanos = (long) (fracMillis * 1_000_000);

                        Instant instant = Instant.ofEpochSecond(whole, nanos);
                        LocalDateTime ldt = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();

                        return dateFormatter.format(ldt)
                                + "\n"
                                + timeFormatter.format(ldt);
                    } catch (Exception e) {
                        // A value that cannot be converted shows a blank label instead of throwing
                        // during axis layout.
                        return "";
                    }
                }
                @Override
                public Number fromString(String string) {
                    return null;
                }
            });
        } else {
            xAxis.setTickLabelFormatter(new StringConverter<>() {
                @Override
                public String toString(Number number) {
                    // seconds to milliseconds
                    long millis = (long) (number.doubleValue() / 0.001);
                    ZonedDateTime dateTime =
                            ZonedDateTime.ofInstant(
                                    Instant.ofEpochMilli(millis),
                                    ZoneId.systemDefault()
                            );

                    return dateTime.format(
                            DateTimeFormatter.ofPattern("MM-dd-yyyy\nHH:mm:ss.SSSS")
                    );
                }

                @Override
                public Number fromString(String s) {
                    return null;
                }
            });
        }
        xAxis.setOverlapPolicy(AxisLabelOverlapPolicy.SKIP_ALT);
        xAxis.setUnit(null);
        xAxis.setTimeAxis(true);
        xAxis.setAnimated(false);
        xAxis.setAutoGrowRanging(false);
        xAxis.setAutoRanging(true);
        xAxis.setAutoRangeRounding(false);
        xAxis.setAutoRangePadding(0.01);
        xAxis.setForceZeroInRange(false);

        // ensure local timezone offset
        ((DefaultTimeFormatter) xAxis.getAxisLabelFormatter())
                .setTimeZoneOffset(
                        ZoneId.systemDefault()
                                .getRules()
                                .getOffset(Instant.now())
                );

        // -------------------- Left Y Axis --------------------
        DefaultNumericAxis yAxis = new DefaultNumericAxis("");
        tuneYAxisLayout(yAxis, true);
        yAxis.setOverlapPolicy(AxisLabelOverlapPolicy.SKIP_ALT);
        yAxis.setUnit(null);
        yAxis.setAnimated(false);
        yAxis.setAutoRanging(true);
        yAxis.setAutoRangePadding(0.1);

        // -------------------- Right Y Axis --------------------
        DefaultNumericAxis yAxis2 = new DefaultNumericAxis("");
        tuneYAxisLayout(yAxis2, false);
        yAxis2.setOverlapPolicy(AxisLabelOverlapPolicy.SKIP_ALT);
        yAxis2.setUnit(null);
        yAxis2.setAnimated(false);
        yAxis2.setAutoRanging(true);
        yAxis2.setAutoRangePadding(0.1);

        // -------------------- XYChart --------------------
        lineChart = new XYChart(xAxis, yAxis, yAxis2);
        // Whatever renderers XYChart starts with are removed, so only renderers added later draw
        // series.
        lineChart.getRenderers().clear();

        lineChart.getStyleClass().add("telemetry-chart");
        lineChart.legendVisibleProperty().set(false);
        zoomPlugin.setSliderVisible(false);
        zoomPlugin.setUpdateTickUnit(true);

        // -------------------- Plugins --------------------
        DataPointTooltip tooltip = new DataPointTooltip();
        lineChart.getPlugins().add(zoomPlugin);
        lineChart.getPlugins().add(panOverride);
        lineChart.getPlugins().add(tooltip);
        lineChart.getPlugins().add(tableViewer);
        lineChart.getPlugins().add(screenshot);


        lineChart.getGridRenderer().setDrawOnTop(true);
        lineChart.setToolBarPinned(false);
        // An activation distance of zero keeps the chart's own toolbar from appearing as the
        // pointer nears it.
        lineChart.getPlotArea().setTriggerDistance(0);
        lineChart.setAnimated(false);

    }

    /**
     * Builds the per-graph toolbar with add/remove actions and exporter controls.
     */
    private void populateToolBar() {
        // add button
        Region addIcon = new Region();
        addIcon.getStyleClass().add("add-icon-white-20px");          // vector icon via CSS
        addIcon.setPickOnBounds(true);
        addIcon.setFocusTraversable(true);

        addButton.getStyleClass().add("graph-tool-button");
        addButton.setDefaultButton(false);
        addButton.setFocusTraversable(false);
        addButton.setGraphic(addIcon);

        Tooltip addToolTip = new Tooltip();
        addToolTip.setShowDelay(Duration.millis(100));
        addToolTip.setHideDelay(Duration.millis(0));
        addToolTip.setText("Add signals");
        addButton.setTooltip(addToolTip);

        // remove button
        Region removeIcon = new Region();
        removeIcon.getStyleClass().add("remove-icon-white-16px");          // vector icon via CSS
        removeIcon.setPickOnBounds(true);
        removeIcon.setFocusTraversable(false);

        removeButton.getStyleClass().add("graph-tool-button");
        removeButton.setFocusTraversable(false);
        removeButton.setGraphic(removeIcon);

        Tooltip removeToolTip = new Tooltip();
        removeToolTip.setShowDelay(Duration.millis(100));
        removeToolTip.setHideDelay(Duration.millis(0));
        removeToolTip.setText("Remove graph");
        removeButton.setTooltip(removeToolTip);

        toolBar.setSpacing(5);
        toolBar.setAlignment(Pos.CENTER);
        toolBar.setMaxWidth(Double.MAX_VALUE);
        toolBar.getChildren().addAll(
                addButton,
                removeButton,
                initZoomPlugin(),
                initTableViewPlugin(),
                initScreenshotPlugin());
    }

    private HBox initZoomPlugin() {
        // zoom controls go into this toolbar instead of the chart's
        zoomPlugin.setAddButtonsToToolBar(false);
        return zoomPlugin.getZoomInteractorBar();
    }

    private HBox initTableViewPlugin() {
        // table view controls go into this toolbar instead of the chart's
        tableViewer.setAddButtonsToToolBar(false);
        return tableViewer.getInteractorBar();
    }

    private HBox initScreenshotPlugin() {
        // screenshot controls go into this toolbar instead of the chart's
        screenshot.setAddButtonsToToolBar(false);
        return screenshot.getScreenshotInteractorBar();
    }

    /**
     * Applies shared spacing/style classes for left or right Y axis nodes.
     */
    private static void tuneYAxisLayout(Region yAxis, boolean isLeftAxis) {
        yAxis.setMinWidth(50);
        yAxis.setPrefWidth(-1);
        yAxis.setPadding(new Insets(0, 5, 0, 5));

        if (isLeftAxis) {
            yAxis.getStyleClass().add("y-axis-left");
        } else {
            yAxis.getStyleClass().add("y-axis-right");
        }
    }

    /**
     * Applies shared spacing/style classes for top or bottom X axis nodes.
     */
    private static void tuneXAxisLayout(Region xAxis, boolean isBottomAxis) {
        xAxis.setMinHeight(40);
        xAxis.setPadding(new Insets(8, 8, 8, 8));

        if (isBottomAxis) {
            xAxis.getStyleClass().add("x-axis-bottom");
        } else {
            xAxis.getStyleClass().add("x-axis-top");
        }
    }

    /**
     * @return next color from the shared rotating palette.
     */
    public static Color nextPaletteColor() {
        // floorMod keeps the index within range even after the shared counter overflows to
        // negative values; colors repeat every PALETTE.length calls.
        int i = Math.floorMod(PALETTE_IDX.getAndIncrement(), PALETTE.length);
        return PALETTE[i];
    }

    /**
     * Registers a legend paint for a series key.
     */
    public static void registerLegendPaint(String seriesKey, Paint paint) {
        if (seriesKey == null || paint == null)
            return;
        LEGEND_COLOR_BY_KEY.put(seriesKey, paint);
    }

    /**
     * Removes a legend-paint association for a series key.
     */
    public static void unregisterLegendPaint(String seriesKey) {
        if (seriesKey == null)
            return;
        LEGEND_COLOR_BY_KEY.remove(seriesKey);
    }

    /**
     * @return previously registered legend paint for a series key, else {@code null}.
     */
    public static Paint getLegendPaint(String seriesKey) {
        if (seriesKey == null)
            return null;
        return LEGEND_COLOR_BY_KEY.get(seriesKey);
    }

    /**
     * @return lowercase {@code #rrggbb} css hex string for the given color.
     */
    public static String toCssHex(Color color) {
        int r = (int) Math.round(color.getRed() * 255.0);
        int g = (int) Math.round(color.getGreen() * 255.0);
        int b = (int) Math.round(color.getBlue() * 255.0);
        // Each channel is scaled to 0 to 255; for example, a red of 0.5 rounds to 128, written as
        // 80. Opacity is dropped.
        return String.format("#%02x%02x%02x", r, g, b);
    }

    private record SeriesData(double[] timestamps, double[] values) {}

    private record PreparedSeries(Renderer renderer, DoubleDataSet dataSet, SeriesData seriesData) {
        private void apply() {
            dataSet.set(seriesData.timestamps(), seriesData.values());
            if (!renderer.getDatasets().contains(dataSet)) {
                renderer.getDatasets().setAll(dataSet);
            }
        }
    }
}
