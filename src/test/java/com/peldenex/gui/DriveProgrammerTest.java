/*
 * Drives the Drive Programmer screen end to end against a BusPeer that answers as one or two
 * drives. Each test builds its drives, opens the screen at the peer's address and waits for the
 * expected row count before it acts. The helpers inherited from DriveProgrammerSupport hold the
 * shared state: the peer field and openDriveProgrammer, waitForRows, row, click, shown and
 * callLater. Rows are found by drive name and menu location, such as A5 or E22. Assertions read
 * back both the table's Parameter objects and the frames the peer received, so a change made on
 * screen and the bus traffic it causes are checked together.
 */
package com.peldenex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.peldenex.StagApp;
import com.peldenex.connection.can.BusPeer;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.gui.events.AppSettingsEvents;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.print.Printer;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Drive Programmer screen (view/ParameterView.fxml) with a test peer playing the drives: J6-J13.
 */
class DriveProgrammerTest extends DriveProgrammerSupport {

    @Test
    void theSplashButtonOpensTheScreenItsNavBarKeepsItAndClosingItForgetsIt() throws Exception {
        // Waiting for zero rows means the screen opens with no drive on the peer; the navigation
        // checks need only the window, not data.
        peer = new BusPeer(500_000, true);
        openDriveProgrammer(peer.address());
        waitForRows(0);

        // pageNavigation maps each FXML path to its open stage, and the Drive Programmer is
        // expected to reuse the primary stage rather than open one of its own.
        Map<String, Stage> open = SplashViewController.pageNavigation.getOpenStagesMap();
        assertSame(StagApp.primaryStage, open.get("view/ParameterView.fxml"));
        assertSame(StagApp.primaryStage, robot.lookup("#parameterTableView").query().getScene().getWindow());
        // Counting windows before and after the nav-bar click shows that asking for the screen
        // already shown opens no new window and keeps the stage up.
        int windows = Window.getWindows().size();
        robot.clickOn("#parameterPageButton");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(windows, Window.getWindows().size());
        assertTrue(StagApp.primaryStage.isShowing());

        // With another screen still open, closing this one only forgets it (the last one would
        // end the program through System.exit).
        robot.interact(() -> open.put("view/LineChart.fxml", new Stage()));
        // The close request is fired as an event on the FX thread through interact, so the
        // screen's close handler runs as it would when a user closes the window.
        robot.interact(() -> StagApp.primaryStage.fireEvent(new WindowEvent(StagApp.primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(open.containsKey("view/ParameterView.fxml"));
        assertFalse(StagApp.primaryStage.isShowing());
        // The static set of settings callbacks is read by reflection; an empty set shows the
        // closed screen left behind no listener for a later settings save to call.
        Field callbacks = AppSettingsEvents.class.getDeclaredField("settingsSavedCallbacks");
        callbacks.setAccessible(true);
        assertTrue(((Set<?>) callbacks.get(null)).isEmpty());
    }

    @Test
    void theSettingsDialogSavesToTheJsonFileAndTheScreenReloads() throws Exception {
        peer = new BusPeer(500_000, true);
        // One default drive is expected to give seven rows; across this class the tests address
        // A0, A5, B8, B9, C6, E22 and G8 among them.
        drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);

        robot.clickOn("#settingsButton");
        click("Show \"Not Used\" Parameters");
        click("Ok");

        // The settings file sits under the user's home in STAG/stag_config.json, and the check
        // matches the key with the spacing the written file uses.
        Path json = Path.of(System.getProperty("user.home"), "STAG", "stag_config.json");
        assertTrue(Files.readString(json).contains("\"showNotUsedParameters\" : true"));
        // With unused parameters shown, the one drive grows from 7 to 256 rows, and an unused slot
        // such as A1 carries the description Not Used.
        waitForRows(256);
        assertEquals("Not Used", row("TRAC1", "A1").getDescription());
    }

    @Test
    void everyDetectedDriveIsLoadedWithProgressAndReloadedFromTheDrawer() throws Exception {
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        BusPeer.SimDrive second = drive(2, "TRAC2");
        // Redefining parameter 5 replaces TRAC2's A5 rather than adding a row, while parameter 60
        // adds B28, so the two drives give 7 + 8 = 15 rows.
        second.parameter(5, "Accel Time", 1, 600, BusPeer.flags(1, 7, 1, false, 0, true), 0, 27);
        second.parameter(60, "Input Bits", 0, 255, BusPeer.flags(1, 0, 1, false, 1, true), 0, 5);   // B28, binary, 1 decimal
        // A system whose locale writes a decimal comma: values and progress keep their point.
        Locale locale = Locale.getDefault();
        // The default locale is changed only around opening and loading, and the finally block
        // restores it so later tests keep their own locale even if a wait times out.
        Locale.setDefault(Locale.GERMANY);
        try {
            openDriveProgrammer(peer.address());

            // The progress label must read like 12.5% with a point; a comma, or a label stuck at
            // 0%, does not match [1-9][0-9.]*%.
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
                    () -> labeled(l -> l.getStyleClass().contains("loading-percentage") && l.getText().matches("[1-9][0-9.]*%")).isPresent());
            waitForRows(15);
        } finally {
            Locale.setDefault(locale);
        }
        // Values show one decimal place here; for example, TRAC2's raw 27 reads 2.7.
        assertEquals("2.5", row("TRAC1", "A5").getCurrentValue());
        assertEquals("Sec", row("TRAC1", "A5").getUnit());
        assertEquals("2.7", row("TRAC2", "A5").getCurrentValue());
        assertEquals("300.0", row("TRAC2", "E22").getCurrentValue());
        assertEquals("Forward", row("TRAC2", "B8").getCurrentValue());
        // B28's raw 5 is shown as four groups of four binary digits.
        assertEquals("0000 0000 0000 0101", row("TRAC2", "B28").getCurrentValue());

        // Changing the peer's value after the first load shows that Reload Parameters reads the
        // drives again: the wait passes only once TRAC2's A5 reads 3.1 and the count is still 15.
        second.parameter(5).value = 31;
        click("Reload Parameters");
        WaitForAsyncUtils.waitFor(LOAD_SECONDS, TimeUnit.SECONDS,
                () -> table().getItems().size() == 15 && "3.1".equals(row("TRAC2", "A5").getCurrentValue()));
    }

    @Test
    void withoutAnAdapterLoadingWarns() throws Exception {
        // No adapter answers at localhost:1, so the load fails and the warning points to the
        // reload in the function menu.
        openDriveProgrammer("localhost:1");

        waitForShown("Parameter load failed. Please check CAN connection and attempt to reload parameters in the function menu.");
        click("Ok");
        assertTrue(table().getItems().isEmpty());
    }

    @Test
    void theFiveSearchFieldsFilterTogether() throws Exception {
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        drive(2, "TRAC2").parameter(5, "Accel Time", 1, 600, BusPeer.flags(1, 7, 1, false, 0, true), 0, 27);
        openDriveProgrammer(peer.address());
        waitForRows(14);

        // The five fields narrow the table together, each count starting from what the earlier
        // fields left: trac keeps all 14 rows, a keeps A0 and A5 of each drive (4), time keeps
        // both Accel Time rows (2), sec keeps them, and 2.7 keeps only TRAC2's A5. Matching
        // ignores case, since trac finds TRAC1 and TRAC2.
        robot.clickOn("#searchDriveNameTextField").write("trac");
        assertEquals(14, table().getItems().size());
        robot.clickOn("#searchLocationTextField").write("a");
        assertEquals(4, table().getItems().size());
        robot.clickOn("#searchDescriptionTextField").write("time");
        assertEquals(2, table().getItems().size());
        robot.clickOn("#searchUnitTextField").write("sec");
        assertEquals(2, table().getItems().size());
        robot.clickOn("#searchValueTextField").write("2.7");
        assertEquals(List.of(row("TRAC2", "A5")), List.copyOf(table().getItems()));

        // Backspace leaves 2. in the value field, which matches both 2.5 and 2.7, so the count
        // goes back to 2.
        robot.type(KeyCode.BACK_SPACE);
        assertEquals(2, table().getItems().size());
    }

    @Test
    void aNumericValueIsRangeCheckedWrittenReadBackAndRolledBackOnThePasswordRowWhileABasicRowStaysLocked() throws Exception {
        peer = new BusPeer(500_000, true);
        BusPeer.SimDrive drive = drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);

        // The Password row is always editable; the others wait for a password that ranks high enough.
        Parameter password = row("TRAC1", "A0");
        Parameter accel = row("TRAC1", "A5");
        // A button with no scene is not placed in its cell; that is how these tests tell that a
        // row is locked.
        assertNull(accel.getEditButton().getScene());
        robot.clickOn(password.getEditButton());
        robot.clickOn(valueField()).write("10000");
        click("Ok");
        // The password row takes 0 to 9999, so 10000 is refused in the dialog and no TX 6D frame
        // reaches the peer.
        waitForShown("Please enter a value between 0 and 9999");
        click("Ok");
        assertTrue(peer.received("TX 6D").isEmpty());

        TextField value = valueField();
        // The value field is still shown after the range warning, so it is cleared and reused
        // instead of opening a new dialog.
        robot.interact(value::clear);
        robot.clickOn(value).write("1234");
        click("Ok");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "1234".equals(password.getCurrentValue()));
        assertEquals(1234, drive.parameter(0).value);
        // The single frame carries 1234 as the bytes 04 D2 (0x04D2), and the drive's stored value
        // is checked as well as the screen.
        assertEquals(List.of("TX 6D STD 8 01 00 04 D2 00 00 00 00"), peer.received("TX 6D"));
        // Setting the password to 1234 leaves A5 locked.
        assertNull(accel.getEditButton().getScene());

        // A drive that keeps its value: the write is read back, found different and undone.
        drive.parameter(0).acceptsWrites = false;
        robot.clickOn(password.getEditButton());
        robot.clickOn(valueField()).write("4321");
        click("Ok");
        waitForShown("Parameter change unsuccessful! \n\nPlease verify decimal precision and placement. \n\nThe original parameter value ( 1234 ) was restored to the drive.");
        click("Ok");
        // The frames come in order: the earlier 1234, the attempted 4321 (0x10E1), and 1234
        // written again once the read-back showed that the drive had kept its value.
        assertEquals(List.of("TX 6D STD 8 01 00 04 D2 00 00 00 00", "TX 6D STD 8 01 00 10 E1 00 00 00 00",
                "TX 6D STD 8 01 00 04 D2 00 00 00 00"), peer.received("TX 6D"));
        assertEquals("1234", password.getCurrentValue());
    }

    @Test
    void choiceRowsShowTheirLabelAndResetToDefaultShowsNoActionButNeitherOffersAnEditButtonWithoutARankingPassword() throws Exception {
        peer = new BusPeer(500_000, true);
        // Raw 1 in parameter 40 shows as Reverse on B8, while TRAC2's raw 2 has no label in its
        // text table.
        drive(1, "TRAC1").parameter(40).value = 1;
        drive(2, "TRAC2").parameter(40).value = 2;
        openDriveProgrammer(peer.address());
        waitForRows(14);

        Parameter direction = row("TRAC1", "B8");
        Parameter reset = row("TRAC1", "B9");
        assertEquals("Reverse", direction.getCurrentValue());
        assertEquals("No Action", reset.getCurrentValue());
        // The drive's password (its Password parameter, 0) ranks for neither the Advanced nor the Basic row.
        assertNotNull(row("TRAC1", "A0").getEditButton().getScene());
        assertNull(direction.getEditButton().getScene());
        assertNull(reset.getEditButton().getScene());

        // A value its text table does not list: the choice dialog opens with nothing chosen.
        callLater("changeParameterValue", row("TRAC2", "B8"));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> shown("Please choose new value.").isPresent());
        // The box is matched by its items, so the lookup takes the one that lists B8's choices.
        ChoiceBox<?> choices = robot.lookup(".choice-box").match((ChoiceBox<?> box) -> box.getItems().contains("Forward")).query();
        assertEquals(List.of("Forward", "Reverse"), choices.getItems());
        // TRAC2's raw 2 has no label, so the box opens empty rather than showing a wrong choice.
        assertNull(choices.getValue());
        click("Cancel");

        // Reset To Default offers each action of the drive once, its current one chosen.
        callLater("changeParameterValue", reset);
        // tryQuery is polled until the box has been built; only then is query used, since it
        // throws when nothing matches.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".choice-box").match((ChoiceBox<?> box) -> box.getItems().contains("No Action")).tryQuery().isPresent());
        ChoiceBox<?> actions = robot.lookup(".choice-box").match((ChoiceBox<?> box) -> box.getItems().contains("No Action")).query();
        assertEquals(List.of("No Action", "Store Setup", "Restore Setup", "Factory Setup", "Data Download", "Param Download", "Param Upload"), actions.getItems());
        assertEquals("No Action", actions.getValue());
    }

    private TextField valueField() throws Exception {
        // Waits until exactly one dialog text field exists, so the field returned belongs to the
        // open dialog and not to one that is still closing.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-text-field").queryAll().size() == 1);
        return robot.lookup(".dialog-text-field").queryAs(TextField.class);
    }

    @Test
    void aMonitorOnlyValueFollowsTheDriveLive() throws Exception {
        peer = new BusPeer(500_000, true);
        BusPeer.SimDrive drive = drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);

        Parameter speed = row("TRAC1", "C6");
        // A Monitor Only row's button shows a refresh icon; one click starts live reading and a
        // second click stops it.
        assertTrue(speed.getEditButtonRegion().getStyleClass().contains("parameter-refresh-icon"));
        robot.clickOn(speed.getEditButton());
        // Two successive values show that the row keeps reading rather than reading once.
        drive.parameter(70).value = 1612;
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "1612".equals(speed.getCurrentValue()));
        drive.parameter(70).value = 1700;
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "1700".equals(speed.getCurrentValue()));
        robot.clickOn(speed.getEditButton());
        assertFalse(speed.getIsRefreshing());
    }

    @Test
    void printingNeedsRowsAndAPrinter() throws Exception {
        // Skipped when a default printer exists, since the test depends on the missing-printer
        // warning.
        assumeTrue(Printer.getDefaultPrinter() == null, "a printer is set up; printing is tried by hand");
        peer = new BusPeer(500_000, true);
        drive(1, "TRAC1");
        openDriveProgrammer(peer.address());
        waitForRows(7);

        // With rows shown the missing printer is reported first; once the filter zz empties the
        // table, the empty-table warning is shown instead.
        robot.clickOn(printButton());
        waitForShown("No default printer was found.");
        click("Ok");

        robot.clickOn("#searchDescriptionTextField").write("zz");
        assertTrue(table().getItems().isEmpty());
        robot.clickOn(printButton());
        waitForShown("There are no parameters currently displayed in the table.");
        click("Ok");
    }
}
