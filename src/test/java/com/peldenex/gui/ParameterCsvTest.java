/*
 * Checks the Drive Programmer's CSV download, upload and comparison windows against a BusPeer that
 * plays the drives, calling the controller's methods directly with a file from a JUnit temporary
 * folder. Test CSVs come from saving the live drive bus with CsvHandling and then editing chosen
 * rows by location through edit and set. rows reads a comparison window back by mapping each shown
 * TableRow to its location, and isDiff and assertHighlighted check the diff pseudo-class and its
 * background. openFiles lists the process's open descriptors so a test can check that the files it
 * read were closed.
 */
package com.peldenex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenex.connection.can.BusPeer;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.filehandling.CsvHandling;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.tableHelpers.CurCsvRow;
import com.peldenex.gui.tableHelpers.ParamCompareRow;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Drive Programmer's CSV download and upload and its three comparisons (J14-J18). The file
 * choosers can't be driven, so the tests hand the chosen file to the code that follows them.
 */
class ParameterCsvTest extends DriveProgrammerSupport {

    /**
     * Columns count from 0, so column 3 is Parameter Location, 4 is Description and 5 is Current
     * Value, as edit and set use them.
     */
    private static final String HEADER = "Drive Name,Drive Index,ID,Parameter Location,Description,Current Value,Max Value,"
            + "Min Value,Unit,Access Level,Type,Text,Decimal Position,Is Valid";

    @TempDir
    Path folder;

    @Test
    void downloadWritesEveryShownRowToTheChosenFile() throws Exception {
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);
        ParameterController controller = controller();

        // A closed save dialog hands on no file.
        robot.interact(() -> controller.downloadParametersCsv(null, new ConfigFileHandling()));
        assertTrue(shown("Downloading Parameters.").isEmpty());

        File file = folder.resolve("drives.csv").toFile();
        // interact runs the call on the FX thread and waits for it; the progress message and the
        // done message are then waited for in turn.
        robot.interact(() -> controller.downloadParametersCsv(file, new ConfigFileHandling()));
        waitForShown("Downloading Parameters.");
        waitForShown("Parameters have been downloaded.");
        click("Ok");

        assertEquals(HEADER, Files.readAllLines(file.toPath()).get(0));
        // Comparing keys row by row, in order, shows that the file holds exactly the table's rows
        // with their displayed values.
        List<String> written = new CsvHandling().readCSVFile(file).stream().map(ParameterCsvTest::key).toList();
        assertEquals(table().getItems().stream().map(ParameterCsvTest::key).toList(), written);
        assertTrue(written.contains("TRAC1|E22|Max Current|300.0"));
    }

    private static String key(Parameter p) {
        // Drive name, location, description and current value are joined with | into one
        // comparable string per row.
        return p.getDriveName() + "|" + p.getParameterLocation() + "|" + p.getDescription() + "|" + p.getCurrentValue();
    }

    @Test
    void anUploadIsReviewedAndTheRowsTheAccessLevelRefusesAreSummarisedUnwrittenAndAnotherMenuMapWritesNothing() throws Exception {
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);
        File file = folder.resolve("upload.csv").toFile();
        // The upload source is the drives' own saved state, so unedited rows match and only the
        // edited ones differ.
        new CsvHandling().saveCsvFile(ParameterController.driveBus, file);

        // A null file, as from a cancelled chooser, is handed in first; the later checks still
        // find no frame sent.
        upload(null);
        // Renaming A5's description makes the CSV's menu map disagree with the drive's, which
        // aborts the whole upload before any write.
        File otherMap = edit(file, "other.csv", Map.of("A5", f -> set(f, 4, "Decel Time")));
        upload(otherMap);
        window("Menu Map Conflict");
        waitForShown("Parameter upload aborted because the drive menu map does not match the CSV.");
        click("Close");
        assertTrue(peer.received("TX 6D").isEmpty());

        // The drive's password (its Password parameter, 0) ranks for none of the Basic, Advanced
        // and Factory rows, so each is refused before any write.
        File changed = edit(file, "changed.csv", Map.of(
                "A5", f -> set(f, 5, "3.0"), "E22", f -> set(f, 5, "250.0"), "G8", f -> set(f, 5, "6")));
        upload(changed);
        // The review lists the three changed rows: A5, E22 and G8.
        TableView<?> review = robot.from(window("Review Parameter Upload").getScene().getRoot()).lookup(".table-view").queryTableView();
        assertEquals(3, review.getItems().size());
        click("Select All");
        click("OK");

        TableView<?> summary = robot.from(window("Parameter Upload Summary").getScene().getRoot()).lookup(".table-view").queryTableView();
        // Summary rows are keyed by location; toMap throws on a repeated key, so each location
        // must appear only once.
        Map<String, ParameterUploadSummaryItem> rows = summary.getItems().stream().map(i -> (ParameterUploadSummaryItem) i)
                .collect(Collectors.toMap(ParameterUploadSummaryItem::getLocation, i -> i));
        assertEquals(Set.of("A5", "E22", "G8"), rows.keySet());
        for (ParameterUploadSummaryItem item : rows.values()) {
            assertEquals("Failed", item.getStatus());
            assertEquals("Permission level too low. Parameter was not changed.", item.getNotes());
            // A refused row's final value equals its original one; for E22 the request was 250.0
            // and the final value stays 300.0.
            assertEquals(item.getOriginalValue(), item.getFinalValue());
        }
        assertEquals("250.0", rows.get("E22").getRequestedValue());
        assertEquals("300.0", rows.get("E22").getFinalValue());
        // Neither the bus nor the table changed: no TX 6D frame was sent, and the rows keep 2.5,
        // 300.0 and 4.
        assertTrue(peer.received("TX 6D").isEmpty());
        assertEquals("2.5", row("TRAC1", "A5").getCurrentValue());
        assertEquals("300.0", row("TRAC1", "E22").getCurrentValue());
        assertEquals("4", row("TRAC1", "G8").getCurrentValue());
        click("Close");
    }

    private void upload(File file) throws Exception {
        ParameterController controller = controller();
        // The review window waits for the user, so the upload is not waited for here.
        Platform.runLater(() -> {
            try {
                controller.uploadParametersCsv(file, new ConfigFileHandling(), new InputDialogs());
            } catch (IOException e) {
                // The IOException is rethrown unchecked because the Runnable given to runLater
                // cannot throw checked exceptions.
                throw new UncheckedIOException(e);
            }
        });
        // Only the queued FX events are flushed, which lets the review or conflict window appear
        // before the test looks for it.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static String[] set(String[] fields, int column, String value) {
        // Changes the array in place and returns it, so set can serve as the function in edit's
        // map.
        fields[column] = value;
        return fields;
    }

    /** A copy of the CSV with the rows of the given locations changed. */
    private File edit(File file, String name, Map<String, Function<String[], String[]>> byLocation) throws IOException {
        // Every line is split and joined again; a line whose location has no entry, including the
        // header, passes through unchanged.
        List<String> lines = Files.readAllLines(file.toPath()).stream().map(line -> {
            // The limit -1 keeps trailing empty fields, so a row that ends in empty columns keeps
            // its column count when it is joined again.
            String[] fields = line.split(",", -1);
            return String.join(",", byLocation.getOrDefault(fields[3], f -> f).apply(fields));
        }).toList();
        return Files.write(folder.resolve(name), lines).toFile();
    }

    @Test
    void drivesAreComparedSideBySideWithDifferencesHighlightedOutsideMenusAAndH() throws Exception {
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        BusPeer.SimDrive second = drive(2, "TRAC2");
        // TRAC2 differs from TRAC1 in A5 (27) and in E22 (raw 2500); only E22 lies outside menus A
        // and H, so only it is expected to be highlighted.
        second.parameter(5).value = 27;
        second.parameter(150).value = 2500;
        openDriveProgrammer(peer.address());
        waitForRows(14);

        click("Compare Parameters");
        // The dialog is built after the click, so its choice box under .jfx-dialog-layout is
        // waited for.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !robot.lookup(".jfx-dialog-layout .choice-box").queryAll().isEmpty());
        @SuppressWarnings("unchecked")
        ChoiceBox<String> what = robot.lookup(".jfx-dialog-layout .choice-box").queryAs(ChoiceBox.class);
        robot.interact(() -> what.setValue("Compare Current Parameters by Drive"));
        // The check box labels join the drive index and name with an em dash, and both drives are
        // ticked before OK.
        click("1 — TRAC1");
        click("2 — TRAC2");
        assertTrue(((CheckBox) shown("2 — TRAC2").orElseThrow()).isSelected());
        click("OK");

        // Seven rows, one per location, are expected because the two drives share their locations.
        Map<String, TableRow<?>> rows = rows(window("Parameter Comparison"), r -> ((ParamCompareRow) r).locationProperty().get());
        assertEquals(7, rows.size());
        assertHighlighted(rows.get("E22"));
        assertFalse(isDiff(rows.get("C6")));
        assertFalse(isDiff(rows.get("A5")));
    }

    @Test
    void theCurrentParametersAreComparedWithACsvFile() throws Exception {
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);
        File saved = folder.resolve("saved.csv").toFile();
        new CsvHandling().saveCsvFile(ParameterController.driveBus, saved);
        // E22 becomes 280.0 and A5 becomes 9.9; the A5 difference lies in menu A and stays
        // unhighlighted.
        File changed = edit(saved, "changed.csv", Map.of("E22", f -> set(f, 5, "280.0"), "A5", f -> set(f, 5, "9.9")));

        // The file is the only input to this comparison; the other side is the drives' current
        // values.
        callLater("showCurrentToCsvParametersWindowTask", changed);

        Map<String, TableRow<?>> rows = rows(window("Parameter Comparison"), r -> ((CurCsvRow) r).curLocProperty().get());
        assertEquals(7, rows.size());
        assertHighlighted(rows.get("E22"));
        assertFalse(isDiff(rows.get("C6")));
        assertFalse(isDiff(rows.get("A5")));
    }

    @Test
    void twoCsvFilesAreComparedSideBySide() throws Exception {
        peer = new BusPeer(500_000, true);
        openDriveProgrammer(peer.address());
        // No drive needs to answer, since both sides of this comparison are files.
        waitForRows(0);
        // C6 is identical in both files; only E22's current value differs, 300.0 against 280.0.
        String rowC6 = "TRAC1,1,70,C6,Motor Speed,1500,5000,0,RPM,Monitor Only,0,0,1.0,1";
        File first = Files.write(folder.resolve("first.csv"), List.of(HEADER, rowC6,
                "TRAC1,1,150,E22,Max Current,300.0,500.0,0.0,A,Advanced,0,0,0.1,1")).toFile();
        File second = Files.write(folder.resolve("second.csv"), List.of(HEADER, rowC6,
                "TRAC1,1,150,E22,Max Current,280.0,500.0,0.0,A,Advanced,0,0,0.1,1")).toFile();

        callLater("showCsvToCsvParametersWindowTask", first, second);

        Map<String, TableRow<?>> rows = rows(window("Parameter Comparison"), r -> ((CurCsvRow) r).curLocProperty().get());
        assertEquals(2, rows.size());
        assertHighlighted(rows.get("E22"));
        assertFalse(isDiff(rows.get("C6")));
        // Column 1 of the comparison table is titled after the first file's name.
        assertEquals("first.csv Parameters", rows.get("E22").getTableView().getColumns().get(1).getText());
        // Both files were closed once read.
        assertFalse(openFiles().contains(first.toPath().toRealPath()));
        assertFalse(openFiles().contains(second.toPath().toRealPath()));
    }

    /** The files this process holds open. */
    private static List<Path> openFiles() throws IOException {
        List<Path> files = new ArrayList<>();
        // On Linux each entry of /proc/self/fd is a symbolic link to what that descriptor holds
        // open; try-with-resources closes the listing itself.
        try (var descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // The links resolve to real paths, which is why the test compares them with
                    // toRealPath of each file.
                    files.add(Files.readSymbolicLink(descriptor));
                } catch (IOException closedMeanwhile) {
                    // The descriptor was closed while the folder was listed.
                }
            }
        }
        return files;
    }

    private Map<String, TableRow<?>> rows(javafx.stage.Window window, Function<Object, String> location) throws Exception {
        // Flushing FX events first lets the table lay out its cells before they are looked up.
        WaitForAsyncUtils.waitForFxEvents();
        return robot.from(window.getScene().getRoot()).lookup(".table-row-cell").queryAllAs(TableRow.class).stream()
                .filter(r -> r.getItem() != null)
                .collect(Collectors.toMap(r -> location.apply(r.getItem()), r -> (TableRow<?>) r));
    }

    private static boolean isDiff(TableRow<?> row) {
        // The pseudo-class is looked up by its name; PseudoClass.getPseudoClass gives the same
        // instance for the same name, so contains finds it.
        return row.getPseudoClassStates().contains(PseudoClass.getPseudoClass("diff"));
    }

    /** The row has the diff pseudo-class and application.css colours it. */
    private static void assertHighlighted(TableRow<?> row) {
        assertTrue(isDiff(row));
        // The background check shows that the stylesheet rule took effect, not only that the
        // pseudo-class was set.
        assertTrue(row.getBackground().getFills().stream().map(BackgroundFill::getFill).anyMatch(Color.web("#fff3cd")::equals));
    }
}
