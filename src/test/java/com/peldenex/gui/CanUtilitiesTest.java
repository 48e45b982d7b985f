/*
 * Drives the CAN utilities screen through its real nodes with the robot and helpers of
 * CanScreenTest. Each test first puts a database in place with addDbc and then opens the screen.
 * The static helpers read a chart's renderers to find a signal's dataset, its values and the side
 * of its axis. The graph and tick helpers work the add-signal dialog. The controller and call
 * helpers reach the screen's controller and its private methods by reflection, so a test can carry
 * on the way the program does once a file or folder chooser has returned.
 */
package com.peldenex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenex.data.samcan2.Signal;
import com.peldenex.gui.chartfx.ScreenshotOverride;
import com.peldenex.gui.chartfx.TableViewerOverride;

import io.fair_acc.chartfx.XYChart;
import io.fair_acc.chartfx.renderer.Renderer;
import io.fair_acc.chartfx.ui.geometry.Side;
import io.fair_acc.dataset.DataSet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * CAN Utilities (J26-J31) through the real screen. Where the screen opens a file or folder
 * chooser, the test goes on the way the program does once the chooser has returned.
 */
class CanUtilitiesTest extends CanScreenTest {

    /**
     * Returns the first dataset, across every renderer of the chart, whose name equals the given
     * one, or null when none does; values() treats that null as an empty list.
     */
    static DataSet dataSet(XYChart chart, String name) {
        for (Renderer renderer : chart.getRenderers()) {
            for (DataSet dataSet : renderer.getDatasets()) {
                if (name.equals(dataSet.getName())) {
                    return dataSet;
                }
            }
        }
        return null;
    }

    /**
     * Checks only the first dataset of each renderer and returns the side of the second axis that
     * renderer holds; the tests expect LEFT for a signal ticked in the first checkbox column and
     * RIGHT for the second.
     */
    static Side side(XYChart chart, String name) {
        for (Renderer renderer : chart.getRenderers()) {
            if (!renderer.getDatasets().isEmpty() && name.equals(renderer.getDatasets().get(0).getName())) {
                return renderer.getAxes().get(1).getSide();
            }
        }
        return null;
    }

    /** The values a chart shows for a signal, gap markers left out. */
    static List<Double> values(XYChart chart, String name) {
        List<Double> values = new ArrayList<>();
        DataSet dataSet = dataSet(chart, name);
        if (dataSet != null) {
            for (int i = 0; i < dataSet.getDataCount(); i++) {
                // Gap markers are NaN y values, so y values 1000, NaN, 1000 come back as [1000.0,
                // 1000.0]; a missing dataset gives an empty list, so a waitFor on it simply keeps
                // waiting.
                if (!Double.isNaN(dataSet.get(1, i))) {
                    values.add(dataSet.get(1, i));
                }
            }
        }
        return values;
    }


    /**
     * The chart's grandparent is a VBox whose first child holds the tool buttons, taken in lookup
     * order: the tests use 0 for add signal, 1 to remove the chart, 6 to toggle the table and 7 to
     * copy it as an image.
     */
    Node toolBarButton(XYChart chart, int index) {
        VBox container = (VBox) chart.getParent().getParent();
        return container.getChildren().get(0).lookupAll(".graph-tool-button").toArray(new Node[0])[index];
    }

    /** The chart's add-signal dialog: opens the message, ticks the signals on the given side, Ok. */
    void graph(XYChart chart, String message, String leftSignal, String rightSignal) throws Exception {
        robot.clickOn(toolBarButton(chart, 0));
        expand(message);
        // The signal table only appears once the expanded message has loaded its rows, so the
        // ticks must wait for it.
        waitFor(() -> robot.lookup(".signal-table").tryQuery().isPresent());
        tick(leftSignal, 0);
        tick(rightSignal, 1);
        robot.clickOn("Ok");
        // Waits out the FX events raised by Ok, so a caller reading the chart right after sees the
        // new renderers.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * A null signal leaves that side unticked; side 0 clicks the row's first checkbox and 1 its
     * second, and a name with no row fails the test.
     */
    void tick(String signal, int side) {
        if (signal == null) {
            return;
        }
        for (Node node : robot.lookup(".signal-table .table-row-cell").queryAll()) {
            TableRow<?> row = (TableRow<?>) node;
            if (row.getItem() instanceof Signal s && s.getSignalName().equals(signal)) {
                robot.clickOn(row.lookupAll(".signal-checkbox").toArray(new Node[0])[side]);
                return;
            }
        }
        throw new AssertionError("no row for " + signal);
    }

    /** The screen's controller, as its Open Log button holds it. */
    SamCan2GraphController controller() throws Exception {
        // Reads the Open Log button's action handler and returns the first of its declared fields
        // that holds a SamCan2GraphController; setAccessible comes first so private captured
        // fields can be read.
        Object handler = robot.lookup("#uploadLogButton").queryAs(ButtonBase.class).getOnAction();
        for (Field field : handler.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(handler) instanceof SamCan2GraphController controller) {
                return controller;
            }
        }
        throw new AssertionError("no controller");
    }

    /**
     * Invokes the first declared method of the runtime class with this name and argument count, so
     * overloads of equal arity are not told apart and inherited methods are not found; exceptions
     * thrown inside arrive wrapped in InvocationTargetException.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Open Log with the file the chooser returned; later than now, as the chooser returns. */
    void openLog(File file) throws Exception {
        SamCan2GraphController controller = controller();
        // Posted with runLater and not awaited, so the caller waits for the visible result; a null
        // file stands for a cancelled chooser, and an IOException is rethrown unchecked on the FX
        // thread.
        Platform.runLater(() -> {
            try {
                controller.openLog(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The tests read a limegreen background on this graphic as a loaded log.
     */
    String uploadIconStyle() {
        return robot.lookup("#uploadLogButton").queryAs(Labeled.class).getGraphic().getStyle();
    }

    @Test
    void manageDatabaseListsAddsAndRemovesTheRepositoryFiles() throws Exception {
        addDbc(dir);
        // addDbc is expected to have copied drive.dbc into this repository folder under the user's
        // home.
        File repository = new File(System.getProperty("user.home"), "STAG" + File.separator + "dbc_repo");
        assertTrue(new File(repository, "drive.dbc").isFile());
        openScreen();

        robot.clickOn("Manage Database");
        waitFor(() -> robot.lookup("drive.dbc").tryQuery().isPresent());
        robot.clickOn("Ok");
        graph(charts().get(0), "DriveStatus", "MotorSpeed", null);
        waitFor(() -> values(charts().get(0), SPEED).contains(1000.0));

        robot.clickOn("Manage Database");
        waitFor(() -> robot.lookup("drive.dbc").tryQuery().isPresent());
        // Removing the entry deletes the file from the repository, after which the add-signal
        // dialog has no signals to offer.
        robot.clickOn((Node) robot.lookup(".can2-remove-button").query());
        waitFor(() -> robot.lookup("drive.dbc").tryQuery().isEmpty());
        assertFalse(new File(repository, "drive.dbc").exists());
        robot.clickOn("Ok");
        robot.clickOn(toolBarButton(charts().get(0), 0));
        waitFor(() -> robot.lookup("No active signals. Check database file.").tryQuery().isPresent());
    }

    @Test
    void liveGraphsPlotDecodedSignalsOnTheirAxesAndGraphsComeAndGo() throws Exception {
        addDbc(dir);
        openScreen();
        XYChart chart = charts().get(0);

        graph(chart, "DriveStatus", "MotorSpeed", "DcVoltage");

        waitFor(() -> values(chart, SPEED).size() > 3 && values(chart, VOLTAGE).size() > 3);
        assertTrue(values(chart, SPEED).stream().allMatch(v -> v == 1000.0));
        assertTrue(values(chart, VOLTAGE).stream().allMatch(v -> v == 250.0));
        assertEquals(Side.LEFT, side(chart, SPEED));
        assertEquals(Side.RIGHT, side(chart, VOLTAGE));
        assertTrue(robot.lookup(".legend-item-label").queryAllAs(Labeled.class).stream().anyMatch(l -> l.getText().equals(SPEED)));

        robot.clickOn("#addGraphButton");
        waitFor(() -> charts().size() == 2);
        robot.clickOn(toolBarButton(charts().get(1), 1));
        waitFor(() -> charts().size() == 1);
        // Removing the second chart must leave the original chart instance at index 0.
        assertTrue(charts().get(0) == chart);

        // Closing the window while another stays open stops the timers that refresh its charts.
        Labeled refreshRate = robot.lookup("#fpsLabel").queryAs(Labeled.class);
        Stage window = (Stage) refreshRate.getScene().getWindow();
        // Registering another open stage makes the close request count as one window closing while
        // another stays open.
        robot.interact(() -> SplashViewController.pageNavigation.getOpenStagesMap().put("view/LineChart.fxml", new Stage()));
        robot.interact(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(window.isShowing());
        // With the label cleared, any refresh timer still running would write a new rate into it
        // within the half second.
        robot.interact(() -> refreshRate.setText(""));
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("", refreshRate.getText());
    }

    @Test
    void pauseFreezesTheGraphsAndPlayGoesOn() throws Exception {
        addDbc(dir);
        openScreen();
        XYChart chart = charts().get(0);
        graph(chart, "DriveStatus", "MotorSpeed", null);
        waitFor(() -> values(chart, SPEED).size() > 3);

        // The first click pauses; the data count must then stay the same across a full second.
        robot.clickOn("#playButton");
        WaitForAsyncUtils.waitForFxEvents();
        int paused = dataSet(chart, SPEED).getDataCount();
        Thread.sleep(1000);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(paused, dataSet(chart, SPEED).getDataCount());

        robot.clickOn("#playButton");
        waitFor(() -> dataSet(chart, SPEED).getDataCount() > paused + 3);
    }

    @Test
    void recordWritesATraceFileThatOpensAgain() throws Exception {
        addDbc(dir);
        openScreen();
        SamCan2GraphController controller = controller();
        File folder = dir.resolve("records").toFile();
        assertTrue(folder.mkdir());

        // The click on Record flips the state, and the folder chooser returns the folder.
        robot.interact(() -> {
            try {
                // Flipping the state stands for the Record click, and saveLog receives the folder
                // as the chooser would return it; both run on the FX thread through interact.
                call(controller, "changeRecordButtonState", false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            controller.saveLog(folder);
        });
        // Waits for exactly one file in the folder and for the recorded frame line to be written.
        waitFor(() -> Objects.requireNonNull(folder.listFiles()).length == 1 && Files.readString(trace(folder)).contains(" DT 0100 Rx 8 E8 03 C4 09"));
        // The second Record click stops recording, so the file length must not grow over the next
        // 500 ms.
        robot.clickOn("#recordButton");
        WaitForAsyncUtils.waitForFxEvents();
        long length = trace(folder).toFile().length();
        Thread.sleep(500);
        assertEquals(length, trace(folder).toFile().length());
        // The name holds an 8-digit and a 6-digit group and ends in _1.trc.
        assertTrue(trace(folder).getFileName().toString().matches("PCAN_USBBUS1_\\d{8}_\\d{6}_1\\.trc"));

        openLog(trace(folder).toFile());
        waitFor(() -> "-fx-background-color: limegreen;".equals(uploadIconStyle()));
        graph(charts().get(0), "DriveStatus", "MotorSpeed", "DcVoltage");
        waitFor(() -> !values(charts().get(0), VOLTAGE).isEmpty());
        assertTrue(values(charts().get(0), SPEED).stream().allMatch(v -> v == 1000.0));
        assertTrue(values(charts().get(0), VOLTAGE).stream().allMatch(v -> v == 250.0));
    }

    static Path trace(File folder) {
        // Takes the first file the folder lists; the record test has already waited for there to
        // be exactly one.
        return Objects.requireNonNull(folder.listFiles())[0].toPath();
    }

    @Test
    void aZippedVectorLogIsExtractedGraphedAndItsSkippedLineReported() throws Exception {
        addDbc(dir);
        Path zip = dir.resolve("logs.zip");
        // Resources close in reverse order, so the writer flushes into the current zip entry
        // before the zip stream is finished.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); PrintWriter writer = new PrintWriter(out)) {
            // The entry sits in a subfolder, yet the test expects vector.asc directly in dir once
            // extracted.
            out.putNextEntry(new ZipEntry("drive/vector.asc"));
            writer.print("""
                    date Fri Dec 18 12:00:00 2026
                    base hex  timestamps absolute
                    // version 7.0
                    0.100000 1  100  Rx   d 8 E8 03 C4 09 00 00 00 00
                    0.200000 1  100  Rx   d 8 D0 07 A8 0A 00 00 00 00
                    0.300000 1  18FF0001x  Rx   d 8 01 00 00 00 00 00 00 00
                    0.400000 1  100  Rx   d 8 ZZ 07 A8 0A 00 00 00 00
                    0.500000 1  Heartbeat  Rx   d 0  Length = 0 BitCount = 47 ID = 291
                    """);
        }
        openScreen();

        openLog(zip.toFile());
        waitFor(() -> robot.lookup("File Extraction Complete").tryQuery().isPresent());
        assertTrue(Files.isRegularFile(dir.resolve("vector.asc")));
        clickButton("Ok");
        waitFor(() -> robot.lookup("Log Upload Warning").tryQuery().isPresent());
        String warning = robot.lookup(".text-area").queryAs(javafx.scene.control.TextArea.class).getText();
        assertTrue(warning.contains("1 line(s) were skipped"), warning);
        assertTrue(warning.contains("Line #7"), warning);
        clickButton("Ok");
        assertTrue(StagApp().getTitle().endsWith("Loaded Log File: " + dir.resolve("vector.asc")));

        XYChart chart = charts().get(0);
        graph(chart, "DriveStatus", "MotorSpeed", "DcVoltage");
        // Two values from the two valid frames with id 100; the extended-id and Heartbeat lines
        // add none.
        waitFor(() -> values(chart, SPEED).size() == 2);
        assertEquals(List.of(1000.0, 2000.0), values(chart, SPEED));
        assertEquals(List.of(250.0, 272.8), values(chart, VOLTAGE));
        // The log's own time: 12:00:00.1 on the date of its header.
        assertEquals(java.time.LocalDateTime.of(2026, 12, 18, 12, 0, 0, 100_000_000)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(), dataSet(chart, SPEED).get(0, 0));
    }

    static javafx.stage.Stage StagApp() {
        // The program's primary stage, whose title ends with the path of the loaded log.
        return com.peldenex.StagApp.primaryStage;
    }

    @Test
    void aLogInAnUnsupportedFormatIsRefusedAndCancelledChoosersOrParsesChangeNothing() throws Exception {
        addDbc(dir);
        openScreen();
        XYChart live = charts().get(0);
        SamCan2GraphController controller = controller();

        // Cancelled choosers: no log is opened, and Record goes back to not recording.
        openLog(null);
        robot.interact(() -> {
            try {
                call(controller, "changeRecordButtonState", false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            controller.saveLog(null);
        });
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(charts().get(0) == live);
        // Cancelling the folder chooser must put the record graphic back to its grey,
        // not-recording style.
        assertEquals("-fx-background-color: rgba(3, 3, 3, 0.24);", robot.lookup("#recordButton").queryAs(Labeled.class).getGraphic().getStyle());
        assertFalse(uploadIconStyle().contains("limegreen"));

        Path old = dir.resolve("old.asc");
        // A version 5.0 header is refused, and the error text quotes that header line.
        Files.writeString(old, "// version 5.0\n0.100000 1  100  Rx   d 8 E8 03 C4 09 00 00 00 00\n");
        openLog(old.toFile());
        waitFor(() -> robot.lookup("Log Upload Error").tryQuery().isPresent());
        String message = robot.lookup(".text-area").queryAs(javafx.scene.control.TextArea.class).getText();
        assertTrue(message.startsWith("Unsupported log file format:"), message);
        assertTrue(message.contains("// version 5.0"), message);
        clickButton("Ok");

        // A long log: Cancel stops the parse and nothing is loaded.
        Path big = dir.resolve("big.asc");
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(big))) {
            writer.println("// version 7.0");
            // A million frame lines make the parse last long enough for the Cancel click to land
            // while it runs.
            for (int i = 0; i < 1_000_000; i++) {
                writer.println(i / 1000.0 + " 1  100  Rx   d 8 E8 03 C4 09 00 00 00 00");
            }
        }
        openLog(big.toFile());
        waitFor(() -> robot.lookup("Uploading Log File...").tryQuery().isPresent());
        robot.clickOn("Cancel");
        waitFor(() -> robot.lookup("Uploading Log File...").tryQuery().isEmpty());
        // The extra second gives a parse that ignored Cancel time to load and turn the icon green.
        Thread.sleep(1000);
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(uploadIconStyle().contains("limegreen"));
        assertFalse(StagApp().getTitle().contains("Loaded Log File"));
    }

    @Test
    void chartToolsSyncZoomTableCopyCsvAndScreenshots() throws Exception {
        addDbc(dir);
        openScreen();
        graph(charts().get(0), "DriveStatus", "MotorSpeed", null);
        robot.clickOn("#addGraphButton");
        waitFor(() -> charts().size() == 2);
        XYChart first = charts().get(0);
        XYChart second = charts().get(1);
        graph(second, "DriveStatus", null, "DcVoltage");
        waitFor(() -> values(first, SPEED).size() > 10 && values(second, VOLTAGE).size() > 10);
        // Pausing keeps live data from moving the time axes while the zoom is checked.
        robot.clickOn("#playButton");
        robot.clickOn("#syncGraphsButton");
        WaitForAsyncUtils.waitForFxEvents();

        // Zoom into the first chart by dragging over it: the second follows on the time axis.
        double before = first.getXAxis().getMax() - first.getXAxis().getMin();
        javafx.geometry.Bounds plot = first.getCanvas().localToScreen(first.getCanvas().getBoundsInLocal());
        // Dragging from 30% to 60% of the width selects under half the visible time span, which
        // the wait below checks.
        robot.drag(plot.getMinX() + plot.getWidth() * 0.3, plot.getMinY() + 20, MouseButton.PRIMARY)
                .dropTo(plot.getMinX() + plot.getWidth() * 0.6, plot.getMaxY() - 20);
        waitFor(() -> first.getXAxis().getMax() - first.getXAxis().getMin() < before * 0.5);
        // With sync on, the second chart's time axis takes the same bounds, within 1e-6.
        assertEquals(first.getXAxis().getMin(), second.getXAxis().getMin(), 1e-6);
        assertEquals(first.getXAxis().getMax(), second.getXAxis().getMax(), 1e-6);

        robot.interact(() -> Clipboard.getSystemClipboard().clear());
        robot.clickOn("#screenshotAllToClipboardButton");
        WaitForAsyncUtils.waitForFxEvents();
        javafx.scene.image.Image all = clipboardImage();
        assertNotNull(all);
        // The all-graphs screenshot must be as tall as the graphs VBox, within one pixel.
        assertEquals(robot.lookup("#graphsVBox").queryAs(VBox.class).getHeight(), all.getHeight(), 1.0);

        // Table view of the first chart, copied as an image and exported as CSV.
        TableViewerOverride tableViewer = (TableViewerOverride) first.getPlugins().stream().filter(p -> p instanceof TableViewerOverride).findFirst().orElseThrow();
        // Button 6 puts the table into the plot foreground; the second click on it below takes it
        // out again.
        robot.clickOn(toolBarButton(first, 6));
        WaitForAsyncUtils.waitForFxEvents();
        TableView<?> table = tableViewer.getTable();
        assertTrue(first.getPlotForeground().getChildren().contains(table));
        assertTrue(table.getItems().size() > 10);
        robot.interact(() -> Clipboard.getSystemClipboard().clear());
        robot.clickOn(toolBarButton(first, 7));
        WaitForAsyncUtils.waitForFxEvents();
        assertNotNull(clipboardImage());
        // The private CSV builder is reached reflectively; the header lists Index, Time and the
        // signal name, and the first row starts at index 0 and ends with the value 1000.0.
        String csv = (String) call(tableViewer, "createSignalNamedCsv");
        assertTrue(csv.startsWith("Index,Time," + SPEED + "\n0,"), csv);
        assertTrue(csv.split("\n")[1].endsWith(",1000.0"), csv);
        robot.clickOn(toolBarButton(first, 6));
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(first.getPlotForeground().getChildren().contains(table));

        // Screenshot of one chart to the clipboard (the split button) and to a PNG file.
        robot.interact(() -> Clipboard.getSystemClipboard().clear());
        // A plain click on the split menu button copies this chart's image to the clipboard.
        robot.clickOn((Node) ((VBox) first.getParent().getParent()).lookup(".graph-tool-split-menu-button"));
        WaitForAsyncUtils.waitForFxEvents();
        assertNotNull(clipboardImage());
        ScreenshotOverride screenshot = (ScreenshotOverride) first.getPlugins().stream().filter(p -> p instanceof ScreenshotOverride).findFirst().orElseThrow();
        robot.interact(() -> screenshot.screenshotToFile(false));
        // screenshotToFile(false) is expected to write a PNG named Screenshot_*.png in the user's
        // home.
        File[] pngs = new File(System.getProperty("user.home")).listFiles((d, name) -> name.startsWith("Screenshot_") && name.endsWith(".png"));
        assertTrue(pngs != null && pngs.length > 0);
    }

    static javafx.scene.image.Image clipboardImage() throws Exception {
        // The clipboard may only be read on the FX thread; asyncFx runs the read there and get
        // blocks until it returns, giving null when no image is held.
        return WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().getImage()).get();
    }
}
