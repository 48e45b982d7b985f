/*
 * Drives the Serial Utilities screen of the running program against a SerialDevice created in a
 * temporary folder. The tests cover downloading, loading, the chart, gain and offset, axis bounds,
 * tooltips and the data table. Each test starts the program through open, triggers a native file
 * chooser with a button and answers it with answerFileChooser, which uses xdotool. It then waits
 * with waitFor, which polls for up to 20 seconds and then flushes FX events. Chart state is read
 * back through series, names and ys, which query the live chart on every call rather than keep
 * references. After each test, stop closes the serial port, stops the program and closes the
 * device, even when an earlier step fails.
 */
package com.peldenex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenex.StagApp;
import com.peldenex.TestApp;
import com.peldenex.connection.serial.SerialDevice;
import com.peldenex.data.serial.DebugData;
import com.peldenex.filehandling.ConfigFileHandling;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VerticalDirection;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Serial Utilities screen (J19-J25), opened from the splash window. The native file chooser
 * is answered by typing the path into it with xdotool, as a user would type it.
 */
class SerialUtilitiesTest {

    /** The debug log of PROTOCOLS.md §3 as the tool saves it. */
    private static final List<String> SAVED_LOG = SerialDevice.EXAMPLE_LOG.subList(1, 11);

    /** The saved log with samples 5, 7 and 9 in place of 0, 1 and 2. */
    private static final String[] GAPS_LOG = SAVED_LOG.stream()
            .map(line -> line.replaceFirst("^,0,", ",5,").replaceFirst("^,1,", ",7,").replaceFirst("^,2,", ",9,"))
            .toArray(String[]::new);

    /**
     * One FxRobot serves every test; its lookups search all open windows.
     */
    private final FxRobot robot = new FxRobot();
    /**
     * Set only by the download tests; stop closes it when it is present.
     */
    private SerialDevice device;

    @TempDir
    Path dir;

    @AfterEach
    void stop() throws Exception {
        try {
            // The port is closed before the program stops, and only when a connection and its port
            // exist, since most tests never open one.
            if (StagApp.serialConnection != null && StagApp.serialConnection.getPort() != null) {
                StagApp.serialConnection.getPort().closePort();
            }
            TestApp.stop();
        } finally {
            // The device is closed in finally, so it is released even when stopping the program
            // throws.
            if (device != null) {
                device.close();
            }
        }
    }

    @Test
    void downloadsTheDebugLogOfTheSerialDeviceSavesAndChartsIt() throws Exception {
        // The device serves SerialDevice.EXAMPLE_LOG; the saved file is expected to hold its
        // entries 1 to 10, the same lines as SAVED_LOG.
        device = new SerialDevice(dir, SerialDevice.EXAMPLE_LOG, 5);
        Path saved = dir.resolve("download.log");
        // The port saved last time is gone; the dialog still opens.
        new ConfigFileHandling().setCommPortConfig("ttySTAGgone");
        open();

        startDownload();
        answerFileChooser(saved);

        waitFor(() -> series().size() == 3);
        // The device received exactly one command, ATDD, for the whole download.
        assertEquals(List.of("ATDD"), device.received());
        assertEquals(String.join("\n", SAVED_LOG), Files.readString(saved).trim());
        assertEquals(List.of("Speed", "Current", "Voltage"), names());
        assertEquals(List.of(100.0, 101.0, 102.0), ys("Speed"));
        // Current's second point is expected to be 257 / 256 × 0.5, about 0.50195, compared within
        // 1e-9.
        assertEquals(257 / 256.0 * 0.5, ys("Current").get(1), 1e-9);
        assertEquals(List.of(-10.0, -8.0, -6.0), ys("Voltage"));
        // Once the download has been charted, the window title ends with the loaded file's path.
        assertTrue(StagApp.primaryStage.getTitle().endsWith("Loaded Debug Data File: " + saved));
    }

    @Test
    void cancellingADownloadSendsAtendAndChartsWhatCameSoFar() throws Exception {
        // The first eight entries of EXAMPLE_LOG are kept, the third is replaced to announce 100
        // samples, and 100 sample lines of the form ,N,100,256,0 follow, so that Cancel lands
        // partway through.
        List<String> longLog = new ArrayList<>(SerialDevice.EXAMPLE_LOG.subList(0, 8));
        longLog.set(2, "Start of data log,Samples,100");
        for (int sample = 0; sample < 100; sample++) {
            longLog.add("," + sample + ",100,256,0");
        }
        device = new SerialDevice(dir, longLog, 100);
        Path saved = dir.resolve("cancelled.log");
        open();

        startDownload();
        answerFileChooser(saved);
        ProgressBar progress = robot.lookup(".progress-bar").queryAs(ProgressBar.class);
        // Waiting for 15% progress ensures that some samples have arrived before Cancel is
        // clicked.
        waitFor(() -> progress.getProgress() >= 0.15);
        robot.clickOn(button("Cancel"));

        // Cancel sends ATEND to the device, and whatever arrived before it is still charted.
        waitFor(() -> device.received().contains("ATEND"));
        waitFor(() -> !series().isEmpty());
        int samples = series().get(0).getData().size();
        // The count must lie strictly between 0 and 100: some samples, but not the full log.
        assertTrue(samples > 0 && samples < 100, samples + " samples");
        // Every charted sample also reached the saved file, one line each.
        assertEquals(samples, Files.readAllLines(saved).stream().filter(line -> line.endsWith(",100,256,0")).count());
    }

    @Test
    void loadsALogFileWithOneSeriesPerSignal() throws Exception {
        // The expected values fit raw / 2^Q × gain + offset: C with Q 4 turns 16 into 1.0, and D
        // with gain 0.1 and offset 5 turns 10 into 6.0, while A and B stay raw.
        Path csv = write("four.csv", "Start of data log,Samples,4", "Macro,Rate,1", ",Gains:,1.0,1.0,1.0,0.1",
                ",Offsets:,0,0,0,5", ",Q Format:,0,0,4,0", ",Sample,A,B,C,D",
                ",0,1,2,16,10", ",1,2,3,32,20", ",2,3,4,48,30", ",3,4,5,64,40", "End of data log.");
        open();

        load(csv);

        // Each column after Sample becomes one series and one check box, in file order.
        assertEquals(List.of("A", "B", "C", "D"), names());
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0), ys("C"));
        assertEquals(List.of(6.0, 7.0, 8.0, 9.0), ys("D"));
        assertEquals(List.of("A", "B", "C", "D"), checkBoxes().stream().map(CheckBox::getText).toList());
    }

    @Test
    void logsWithoutSamplesAreRefusedWithAWarningAndTheChartDialogsWaitForALog() throws Exception {
        // With no lines given, the file is empty.
        Path empty = write("empty.log");
        open();

        robot.clickOn(button("Load Existing Data"));
        answerFileChooser(empty);

        waitFor(() -> robot.lookup("Debug data log contains no data.").tryQuery().isPresent());
        // A refused file builds no chart.
        assertTrue(robot.lookup(".chart").tryQuery().isEmpty());
        dismiss("Debug data log contains no data.");

        // Header lines and no samples.
        robot.clickOn("Load Existing Data");
        // Takes the first seven of SAVED_LOG's ten lines, which leaves out its three samples.
        answerFileChooser(write("headers.log", SAVED_LOG.subList(0, 7).toArray(String[]::new)));
        dismiss("Debug data log contains no usable data.");
        assertTrue(robot.lookup(".chart").tryQuery().isEmpty());
        // No progress label remains after the refusal.
        assertTrue(robot.lookup(".loading-percentage").tryQuery().isEmpty());

        // No chart yet: the axis and gain dialogs warn instead.
        robot.clickOn("Set X-Axis Bounds");
        dismiss("Valid debug data log must be loaded to set axis bounds.");
        robot.clickOn("Adjust Gain/Offset");
        dismiss("Valid debug data log must be loaded to adjust gain or offset.");
    }

    @Test
    void theCheckBoxesHideAndShowSignalsAndResetGraphShowsThemAll() throws Exception {
        open();
        load(write("example.log", SAVED_LOG.toArray(String[]::new)));

        robot.clickOn(checkBox("Current"));
        // Unticking Current removes its series; ticking it again appends it at the end, so the
        // order changes.
        assertEquals(List.of("Speed", "Voltage"), names());
        robot.clickOn(checkBox("Current"));
        assertEquals(List.of("Speed", "Voltage", "Current"), names());

        robot.clickOn(checkBox("Speed"));
        robot.clickOn(checkBox("Voltage"));
        assertEquals(List.of("Current"), names());
        // Reset Graph restores the file's order and ticks every box.
        robot.clickOn("Reset Graph");
        assertEquals(List.of("Speed", "Current", "Voltage"), names());
        assertTrue(checkBoxes().stream().allMatch(CheckBox::isSelected));

        // Sample numbers that start above 0 and have gaps.
        robot.clickOn("Load Existing Data");
        // With the samples renumbered 5, 7 and 9, Reset Graph must still bring back all three
        // series with their values.
        answerFileChooser(write("gaps.log", GAPS_LOG));
        // The series and all three check boxes are both waited for, so the next click finds the
        // rebuilt boxes.
        waitFor(() -> ys("Speed").size() == 3 && checkBoxes().size() == 3);
        robot.clickOn(checkBox("Current"));
        robot.clickOn("Reset Graph");
        assertEquals(List.of("Speed", "Current", "Voltage"), names());
        assertEquals(List.of(100.0, 101.0, 102.0), ys("Speed"));
    }

    @Test
    void gainAndOffsetChangeOneSignalAndGoBackToTheRawValues() throws Exception {
        open();
        load(write("example.log", SAVED_LOG.toArray(String[]::new)));

        // A click beside the open dialog leaves it open, and its Ok still applies the values.
        openGainOffsetDialog();
        // The click lands 40 pixels in from the chart pane's bottom-right corner, beside the
        // dialog.
        robot.clickOn(robot.point("#lineChartStackPane").atPosition(Pos.BOTTOM_RIGHT).atOffset(new Point2D(-40, -40)));
        robot.sleep(1000); // a closing dialog leaves after its animation
        assertTrue(robot.lookup("Input Desired Gain or Offset.").tryQuery().isPresent());
        fillGainAndOffset("2", "10");
        // Gain 2 and offset 10 turn Speed's 100, 101 and 102 into 210, 212 and 214, while Voltage
        // stays raw.
        assertEquals(List.of(210.0, 212.0, 214.0), ys("Speed"));
        assertEquals(List.of(-10.0, -8.0, -6.0), ys("Voltage"));

        // Gain 1 and offset 0 give the raw values back.
        setGainAndOffset("1", "0");
        assertEquals(List.of(100.0, 101.0, 102.0), ys("Speed"));

        setGainAndOffset("2", "10");
        // Reset Graph also removes a gain and offset that are still set.
        robot.clickOn("Reset Graph");
        assertEquals(List.of(100.0, 101.0, 102.0), ys("Speed"));
    }

    @Test
    void axisBoundsMouseZoomAndDragToRange() throws Exception {
        open();
        load(write("example.log", SAVED_LOG.toArray(String[]::new)));
        NumberAxis xAxis = (NumberAxis) chart().getXAxis();
        NumberAxis yAxis = (NumberAxis) chart().getYAxis();

        // Ranges wholly above the current ones (0 to 2.25, -20 to 110) are taken as they are.
        setBounds("Set X-Axis Bounds", "5", "10");
        // The bounds are taken exactly as typed, with no rounding.
        assertEquals(List.of(5.0, 10.0), List.of(xAxis.getLowerBound(), xAxis.getUpperBound()));
        setBounds("Set Y-Axis Bounds", "200", "300");
        assertEquals(List.of(200.0, 300.0), List.of(yAxis.getLowerBound(), yAxis.getUpperBound()));

        // A middle click restores the automatic range, which starts at 0 and extends past sample
        // 2.
        robot.clickOn(chart(), MouseButton.MIDDLE);
        waitFor(() -> xAxis.getLowerBound() == 0 && xAxis.getUpperBound() > 2);
        double range = xAxis.getUpperBound() - xAxis.getLowerBound();
        robot.scroll(1, VerticalDirection.UP);
        // One scroll step up narrows the X range to three quarters of its width.
        assertEquals(range * 3 / 4, xAxis.getUpperBound() - xAxis.getLowerBound(), 1e-9);

        robot.clickOn(chart(), MouseButton.MIDDLE);
        waitFor(() -> xAxis.getLowerBound() == 0 && xAxis.getUpperBound() > 2);
        // The drag runs from sample 0.5 through 1.5 to 2.1; while the button is held, two vertical
        // range lines mark its ends.
        robot.drag(onPlot(xAxis, 0.5), MouseButton.PRIMARY).moveTo(onPlot(xAxis, 1.5)).moveTo(onPlot(xAxis, 2.1));
        assertEquals(2, robot.lookup(".chart-vertical-range-line").queryAll().size());
        robot.release(MouseButton.PRIMARY);
        WaitForAsyncUtils.waitForFxEvents();
        // After release the range is expected to be 1 to 2, and the range lines are gone.
        assertEquals(List.of(1.0, 2.0), List.of(xAxis.getLowerBound(), xAxis.getUpperBound()));
        assertTrue(robot.lookup(".chart-vertical-range-line").queryAll().isEmpty());
    }

    @Test
    void dataPointsShowTheirValueInATooltip() throws Exception {
        open();
        load(write("example.log", SAVED_LOG.toArray(String[]::new)));

        // With data points enabled, each point gets a node that can carry a tooltip; with them
        // disabled, every node is null.
        chooseDataPoints("Data Points: Enabled");
        XYChart.Data<Number, Number> point = series().get(0).getData().get(1);
        assertNotNull(point.getNode());
        robot.moveTo(point.getNode());
        // Point 1 of Speed is sample 1 with value 101, shown in a three-line tooltip.
        waitFor(() -> robot.lookup(".tooltip").match(LabeledMatchers.hasText("Name: Speed\nSample: 1.0\nValue: 101.0"))
                .tryQuery().isPresent());

        chooseDataPoints("Data Points: Disabled");
        assertTrue(series().stream().flatMap(series -> series.getData().stream()).allMatch(data -> data.getNode() == null));
    }

    @Test
    void theDataTableListsTheDisplayedSignals() throws Exception {
        open();
        load(write("example.log", SAVED_LOG.toArray(String[]::new)));
        // Current is unticked first, so the table must list only the displayed signals.
        robot.clickOn(checkBox("Current"));

        robot.clickOn("View Data Table");

        waitFor(() -> robot.lookup(".table-view").tryQuery().isPresent());
        @SuppressWarnings("unchecked")
        TableView<DebugData> table = robot.lookup(".table-view").queryAs(TableView.class);
        assertEquals(List.of("Sample", "Speed", "Voltage"), table.getColumns().stream().map(TableColumn::getText).toList());
        assertEquals(3, table.getItems().size());
        // Column 1 is Speed and column 2 is Voltage; row 1 holds 101.0 and -8.0.
        assertEquals(101.0, table.getColumns().get(1).getCellData(1));
        assertEquals(-8.0, table.getColumns().get(2).getCellData(1));

        // Sample numbers that start above 0 and have gaps.
        robot.interact(() -> table.getScene().getWindow().hide());
        robot.clickOn("Load Existing Data");
        answerFileChooser(write("gaps.log", GAPS_LOG));
        waitFor(() -> ys("Speed").size() == 3);
        robot.clickOn("View Data Table");
        waitFor(() -> robot.lookup(".table-view").tryQuery().isPresent());
        @SuppressWarnings("unchecked")
        TableView<DebugData> gaps = robot.lookup(".table-view").queryAs(TableView.class);
        // The table keeps the file's sample numbers instead of renumbering them from 0.
        assertEquals(List.of(5, 7, 9), gaps.getItems().stream().map(DebugData::getSample).toList());
    }

    /** Starts the program and opens the Serial Utilities screen from the splash window. */
    private void open() throws Exception {
        // localhost:1 is the address at which the Drive Programmer tests find no adapter; this
        // screen does not use it.
        TestApp.start("localhost:1");
        robot.clickOn("#serialProtocolButton");
        // The chart's stack pane appearing shows that the screen is open.
        waitFor(() -> robot.lookup("#lineChartStackPane").tryQuery().isPresent());
    }

    /** Download New Data, the device's port at 115200 baud, Ok and the Update alert. */
    private void startDownload() throws Exception {
        robot.clickOn(button("Download New Data"));
        @SuppressWarnings("unchecked")
        ChoiceBox<String> ports = (ChoiceBox<String>) robot.lookup(".choice-box")
                .match(node -> ((ChoiceBox<?>) node).getItems().contains(device.portName())).query();
        // The port box is found by its items and the device's port is picked from its menu; the
        // baud box is then expected to hold 115200.
        robot.clickOn(ports);
        clickMenuItem(device.portName());
        assertEquals(device.portName(), ports.getValue());
        assertTrue(robot.lookup(".choice-box").queryAll().stream().anyMatch(box -> "115200".equals(((ChoiceBox<?>) box).getValue())));
        robot.clickOn(button("Ok"));
        // Ok is followed by an Update! alert, which is dismissed before the file chooser is
        // answered.
        dismiss("Update!");
    }

    private void load(Path log) throws Exception {
        robot.clickOn(button("Load Existing Data"));
        answerFileChooser(log);
        // Both the series and the check boxes are waited for, since they can appear at different
        // moments.
        waitFor(() -> !series().isEmpty() && !checkBoxes().isEmpty());
    }

    /**
     * Waits for the alert that shows the text and clicks its Ok. With no window manager the alert
     * can open behind the screen's window, so it is raised first.
     */
    private void dismiss(String text) throws Exception {
        waitFor(() -> robot.lookup(text).tryQuery().isPresent());
        // The Ok button is searched for only within the scene that holds the text, so another
        // window's button is not taken.
        Button ok = robot.from(robot.lookup(text).query().getScene().getRoot()).lookup(".button").queryButton();
        robot.interact(() -> ((Stage) ok.getScene().getWindow()).toFront());
        robot.clickOn(ok);
        // Waiting for the text to disappear ensures the next action sees the screen without the
        // alert.
        waitFor(() -> robot.lookup(text).tryQuery().isEmpty());
    }

    private void setGainAndOffset(String gain, String offset) throws Exception {
        openGainOffsetDialog();
        fillGainAndOffset(gain, offset);
    }

    private void openGainOffsetDialog() throws Exception {
        robot.clickOn("Adjust Gain/Offset");
        // The dialog's prompt text appearing shows that it is open.
        waitFor(() -> robot.lookup("Input Desired Gain or Offset.").tryQuery().isPresent());
    }

    private void fillGainAndOffset(String gain, String offset) throws Exception {
        // In lookup order, the first field is gain and the second is offset.
        List<TextField> fields = new ArrayList<>(robot.lookup(".dialog-text-field").queryAllAs(TextField.class));
        replaceText(fields.get(0), gain);
        replaceText(fields.get(1), offset);
        robot.clickOn(button("Ok"));
        // The prompt disappearing means the dialog closed after applying the values.
        waitFor(() -> robot.lookup("Input Desired Gain or Offset.").tryQuery().isEmpty());
    }

    private void setBounds(String entry, String lower, String upper) throws Exception {
        // entry is the menu text, so the same helper sets either axis.
        robot.clickOn(entry);
        waitFor(() -> robot.lookup("Lower Bound").tryQuery().isPresent());
        // The first field is the lower bound and the second is the upper bound.
        List<TextField> fields = new ArrayList<>(robot.lookup(".dialog-text-field").queryAllAs(TextField.class));
        replaceText(fields.get(0), lower);
        replaceText(fields.get(1), upper);
        robot.clickOn(button("Ok"));
        waitFor(() -> robot.lookup("Lower Bound").tryQuery().isEmpty());
    }

    private void replaceText(TextField field, String text) {
        // END and then one backspace per character empty the field before typing; the assertion
        // catches a field that kept part of its old text.
        robot.clickOn(field).push(KeyCode.END).eraseText(field.getText().length()).write(text);
        assertEquals(text, field.getText());
    }

    private void chooseDataPoints(String choice) throws Exception {
        robot.clickOn("#dataPointChoiceBox");
        clickMenuItem(choice);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void clickMenuItem(String text) throws Exception {
        // Menu items appear only once the popup opens, so the label is waited for before it is
        // clicked.
        waitFor(() -> robot.lookup(".menu-item .label").match(LabeledMatchers.hasText(text)).tryQuery().isPresent());
        robot.clickOn(robot.lookup(".menu-item .label").match(LabeledMatchers.hasText(text)).queryLabeled());
    }

    /** A point of the plot above the X axis at the given sample. */
    private static Point2D onPlot(NumberAxis xAxis, double sample) {
        // In the axis's own coordinates, y = -40 lies above its top edge, on the plot, at the
        // sample's X position.
        return xAxis.localToScreen(xAxis.getDisplayPosition(sample), -40);
    }

    private Button button(String text) {
        return robot.lookup(".button").match(LabeledMatchers.hasText(text)).queryButton();
    }

    private CheckBox checkBox(String text) {
        // Only check boxes inside #checkBoxVbox count, so check boxes in dialogs are ignored.
        return robot.lookup("#checkBoxVbox .check-box").match(LabeledMatchers.hasText(text)).queryAs(CheckBox.class);
    }

    private List<CheckBox> checkBoxes() {
        // queryAllAs returns a set; copying it into a list allows indexing and comparison.
        return List.copyOf(robot.lookup("#checkBoxVbox .check-box").queryAllAs(CheckBox.class));
    }

    @SuppressWarnings("unchecked")
    private XYChart<Number, Number> chart() {
        return robot.lookup(".chart").queryAs(XYChart.class);
    }

    private List<XYChart.Series<Number, Number>> series() {
        // When there is no chart yet the result is an empty list, so waits can poll before the
        // chart exists without an exception.
        return robot.lookup(".chart").tryQuery().isPresent() ? List.copyOf(chart().getData()) : List.of();
    }

    private List<String> names() {
        return series().stream().map(XYChart.Series::getName).toList();
    }

    private List<Double> ys(String name) {
        // orElseThrow throws when no series has the name, for example while that signal is
        // unticked.
        return series().stream().filter(series -> series.getName().equals(name)).findFirst().orElseThrow()
                .getData().stream().map(data -> data.getYValue().doubleValue()).toList();
    }

    private Path write(String name, String... lines) throws IOException {
        // With no lines given, this writes an empty file.
        return Files.write(dir.resolve(name), List.of(lines));
    }

    private static void waitFor(Callable<Boolean> condition) throws TimeoutException {
        // Polls for up to 20 seconds, then runs the queued FX events so the state checked next has
        // settled.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Types the path into the GTK file chooser that the program has open and confirms it. The
     * chooser is the visible window of class Java with no title; it gets the keyboard from
     * xdotool, since no window manager gives it.
     */
    private static void answerFileChooser(Path file) throws Exception {
        String chooser = null;
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 200 ms for up to 30 seconds for a visible window whose class is exactly Java
        // and whose name is empty; when several match, the last one listed is kept.
        while (chooser == null && System.currentTimeMillis() < end) {
            for (String id : xdotool("search", "--onlyvisible", "--class", "^Java$").split("\\s+")) {
                // !id.isEmpty() skips the empty string that the split returns when xdotool prints
                // nothing.
                if (!id.isEmpty() && xdotool("getwindowname", id).isEmpty()) {
                    chooser = id;
                }
            }
            Thread.sleep(200);
        }
        assertNotNull(chooser, "no file chooser");
        xdotool("windowfocus", chooser);
        // The short pause gives the focus change time to take effect before typing.
        Thread.sleep(300);
        xdotool("type", "--delay", "20", file.toString());
        // Return is sent up to five times, and after each one the chooser is checked for up to 2
        // seconds (10 × 200 ms) to see whether it has closed.
        for (int attempt = 0; attempt < 5 && isShowing(chooser); attempt++) {
            Thread.sleep(500);
            xdotool("key", "Return");
            for (int wait = 0; wait < 10 && isShowing(chooser); wait++) {
                Thread.sleep(200);
            }
        }
        assertFalse(isShowing(chooser), "the file chooser stayed open");
        // With no window manager the keyboard does not return to the program's window by itself.
        WaitForAsyncUtils.asyncFx(() -> StagApp.primaryStage.requestFocus());
        // The wait throws after 10 seconds if the stage never gets focus.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> StagApp.primaryStage.isFocused());
    }

    private static boolean isShowing(String window) throws Exception {
        // The window counts as showing while its id is still among the visible Java windows.
        return List.of(xdotool("search", "--onlyvisible", "--class", "^Java$").split("\\s+")).contains(window);
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Standard error is discarded, so only the command's output is read.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The output is read in full before waiting, so a full pipe cannot stall the process; the
        // wait itself is limited to 10 seconds.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor(10, TimeUnit.SECONDS);
        // The trimmed output is empty when the command printed nothing.
        return out;
    }
}
