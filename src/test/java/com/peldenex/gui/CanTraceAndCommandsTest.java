/*
 * Covers the trace window and the drive commands opened from the CAN Utilities drawer. The trace
 * test checks one row per CAN id with its DBC name and data, decoded signals, the time between two
 * frames of a new id, error frame counters, greying of silent rows and reset. The commands test
 * checks that commands open only after the licence is accepted, then steps an enumerated value and
 * sends once. It also repeats sends at 500 ms until Stop, keeps repeating past an unsendable
 * value, and rejects a non-numeric value. The helpers find table rows by their items and read
 * their cells' texts.
 */
package com.peldenex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenex.connection.can.CanConnection;
import com.peldenex.connection.can.RawMessage;
import com.peldenex.data.samcan2.CanErrorSignal;
import com.peldenex.data.samcan2.ObservableMessage;
import com.peldenex.data.samcan2.Signal;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The trace window (J32) and the drive commands behind their licence window (J33), opened from
 * the CAN Utilities drawer.
 */
class CanTraceAndCommandsTest extends CanScreenTest {

    /** The header row of the trace for a CAN id. */
    Optional<TableRow<?>> traceRow(String id) {
        // Only rendered row cells are scanned; rows whose item is null or not a message fail the
        // instanceof test and are skipped. The first match wins.
        for (Node node : robot.lookup(".message-table .table-row-cell").queryAll()) {
            TableRow<?> row = (TableRow<?>) node;
            if (row.getItem() instanceof ObservableMessage message && message.getDisplayId().equals(id)) {
                return Optional.of(row);
            }
        }
        return Optional.empty();
    }

    /**
     * Throws NoSuchElementException when no row shows the id, so callers first wait for traceRow
     * to be present.
     */
    ObservableMessage message(String id) {
        return (ObservableMessage) traceRow(id).orElseThrow().getItem();
    }

    /** The text a table shows in a cell of the row whose item passes the test. */
    List<String> shown(String tableClass, java.util.function.Predicate<Object> item) {
        // The table class is combined with a descendant selector, so rows of nested tables are
        // found too. The texts come in cell order, and an empty list means no matching row is
        // shown yet, which the waits below rely on.
        for (Node node : robot.lookup(tableClass + " .table-row-cell").queryAll()) {
            TableRow<?> row = (TableRow<?>) node;
            if (row.getItem() != null && item.test(row.getItem())) {
                return row.lookupAll(".table-cell").stream().map(cell -> ((Labeled) cell).getText()).toList();
            }
        }
        return List.of();
    }

    @Test
    void theTraceShowsOneLiveRowPerIdWithSignalsErrorsAgeingAndReset() throws Exception {
        addDbc(dir);
        openScreen();
        robot.clickOn("Trace Window");
        // Both ids come from the traffic thread, so each has a row once a frame of it has arrived.
        waitFor(() -> traceRow("100").isPresent() && traceRow("18FF0001").isPresent());
        assertEquals("DriveStatus", message("100").getDisplayName());
        assertEquals("DriveCommand", message("18FF0001").getDisplayName());
        assertTrue(message("100").getDisplayData().startsWith("E8 03 C4 09"));

        expand("DriveStatus");
        expand("DriveCommand");
        waitFor(() -> !shown(".tree-cell .table-view", s -> s instanceof Signal sig && sig.getSignalName().equals("Mode")).isEmpty());
        // Columns are name, decoded value, raw hex and unit: 0x03E8 shows as 1000, 0x09C4 = 2500 ×
        // 0.1 as 250.0, and 0x05 × 0.5 as 2.5. Only the first four cells are compared.
        assertEquals(List.of("MotorSpeed", "1000", "0x03E8", "RPM"), shown(".tree-cell .table-view", s -> s instanceof Signal sig && sig.getSignalName().equals("MotorSpeed")).subList(0, 4));
        assertEquals(List.of("DcVoltage", "250.0", "0x09C4", "VDC"), shown(".tree-cell .table-view", s -> s instanceof Signal sig && sig.getSignalName().equals("DcVoltage")).subList(0, 4));
        assertEquals(List.of("Torque", "2.5", "0x05", "Nm"), shown(".tree-cell .table-view", s -> s instanceof Signal sig && sig.getSignalName().equals("Torque")).subList(0, 4));
        // The raw Mode value 1 shows as its VAL_ description "Run" in the second cell.
        assertEquals("Run", shown(".tree-cell .table-view", s -> s instanceof Signal sig && sig.getSignalName().equals("Mode")).get(1));

        // A new id seen twice: the second frame shows the time since the first. The message map
        // changes, as ever, on the FX thread.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Registered before the new id is sent, so every map change from then on records whether
        // it ran on the FX thread.
        CanConnection.samCan2MessageHashMap.addListener((MapChangeListener<String, RawMessage>) change -> onFxThread.add(Platform.isFxApplicationThread()));
        peer.send("RX 123 STD 8 11 22 33 44 55 66 77 88");
        waitFor(() -> traceRow("123").isPresent());
        assertFalse(onFxThread.contains(false));
        // A 300 ms gap between the two frames of id 123. The shown difference must be whole
        // milliseconds between 250 and 1999, a window around that gap.
        Thread.sleep(300);
        peer.send("RX 123 STD 8 11 22 33 44 55 66 77 89");
        waitFor(() -> message("123").getDisplayData().startsWith("11 22 33 44 55 66 77 89"));
        String diff = message("123").getDisplayDiffTime();
        assertTrue(diff.matches("\\d+ ms") && Integer.parseInt(diff.split(" ")[0]) >= 250 && Integer.parseInt(diff.split(" ")[0]) < 2000, diff);

        // An error frame: its counters, updated by the next one.
        peer.send("RX 0 ERR 4 01 0A 05 07");
        // The error frame's id 0 gets a row of its own named for error counters.
        waitFor(() -> traceRow("0").isPresent());
        assertEquals("Error counter values", message("0").getDisplayName());
        expand("Error counter values");
        waitFor(() -> !shown(".tree-cell .table-view", e -> e instanceof CanErrorSignal).isEmpty());
        // The test expects bytes 01 and 0A to read as "Reception error" and "Data field", and
        // bytes 05 and 07 as the counters 5 and 7.
        assertEquals(List.of("Reception error", "Data field", "5", "7"), shown(".tree-cell .table-view", e -> e instanceof CanErrorSignal).subList(0, 4));
        peer.send("RX 0 ERR 4 01 0A 06 08");
        // The second error frame updates the same row's counters to 6 and 8 rather than adding a
        // row.
        waitFor(() -> shown(".tree-cell .table-view", e -> e instanceof CanErrorSignal).subList(2, 4).equals(List.of("6", "8")));

        // Five seconds of silence grey a row; the live ones stay as they are.
        waitFor(() -> traceRow("123").orElseThrow().getStyle().contains("rgba(130,130,130"));
        // The traffic thread refreshes DriveStatus every 100 ms, so its row keeps an empty style
        // while id 123, silent since its second frame, turns grey within the 20 s wait.
        assertEquals("", traceRow("100").orElseThrow().getStyle());

        // After reset only ids still on the bus come back: 100 returns from the traffic thread,
        // while 123 and the error frame are never sent again.
        robot.clickOn("#resetTraceWindowButton");
        waitFor(() -> traceRow("100").isPresent());
        assertFalse(traceRow("123").isPresent());
        assertFalse(traceRow("0").isPresent());
    }

    @Test
    void driveCommandsOpenOnlyThroughTheLicenceWindowAndSendOnceOrRepeatedly() throws Exception {
        addDbc(dir);
        openScreen();

        robot.clickOn("Drive Commands");
        waitFor(() -> licence().isPresent());
        assertTrue(robot.lookup((Node n) -> n instanceof javafx.scene.text.Text t && t.getText().contains("The text of the licence agreement belongs here.")).tryQuery().isPresent());
        // Proceed stays disabled until the licence is accepted.
        assertTrue(proceed().isDisabled());
        clickButton("Cancel");
        WaitForAsyncUtils.waitForFxEvents();
        // Cancelling closes the licence without opening the commands view, whose placeholder text
        // is therefore absent.
        assertTrue(robot.lookup("No Messages Selected...").tryQuery().isEmpty());

        robot.clickOn("Drive Commands");
        waitFor(() -> licence().isPresent());
        assertTrue(proceed().isDisabled());
        // The accept box is found from the licence window's own scene root. The test waits for it
        // to become enabled before clicking, after which Proceed is enabled.
        CheckBox accept = (CheckBox) licence().orElseThrow().getScene().getRoot().lookup(".check-box");
        waitFor(() -> !accept.isDisabled());
        robot.clickOn(accept);
        assertFalse(proceed().isDisabled());
        robot.clickOn(proceed());
        // The placeholder shows that the commands view opened with no message selected yet.
        waitFor(() -> robot.lookup("No Messages Selected...").tryQuery().isPresent());

        // Messages by node: HMI sends DriveCommand, DRIVE1 sends DriveStatus.
        expand("HMI");
        expand("DRIVE1");
        // Ticking both messages' filter boxes gives one command table each, two in all.
        robot.clickOn(filterBox("DriveCommand"));
        robot.clickOn(filterBox("DriveStatus"));
        waitFor(() -> robot.lookup(".command-table-view").queryAll().size() == 2);

        Node command = box("DriveCommand");
        // Mode starts at raw 0, shown as its description "Off".
        assertEquals("Off", valueField(command, "Mode").getText());
        // The list icon opens a chooser of the signal's descriptions, from which "Run" is picked.
        robot.clickOn(signalRow(command, "Mode").lookup(".can2-list-icon"));
        waitFor(() -> robot.lookup("Select value.").tryQuery().isPresent());
        robot.clickOn("Run");
        assertEquals("Run", valueField(command, "Mode").getText());
        // Dec and Inc step an enumerated signal through its descriptions.
        robot.clickOn(stepButton(command, "Mode", "-"));
        assertEquals("Off", valueField(command, "Mode").getText());
        // Worked steps: from Off, "+" goes to Run and a second "+" to Fault; "-" from Fault goes
        // back to Run.
        robot.clickOn(stepButton(command, "Mode", "+"));
        robot.clickOn(stepButton(command, "Mode", "+"));
        assertEquals("Fault", valueField(command, "Mode").getText());
        robot.clickOn(stepButton(command, "Mode", "-"));
        assertEquals("Run", valueField(command, "Mode").getText());

        // Cleared so that only the frame of this one send is counted.
        peer.received().clear();
        robot.clickOn(command.lookup(".button-raised"));
        waitFor(() -> peer.received("TX 18FF0001").size() == 1);
        // Run is value 1, so byte 0 is 01, sent with the extended id 18FF0001.
        assertEquals("TX 18FF0001 EXT 8 01 00 00 00 00 00 00 00", peer.received("TX 18FF0001").get(0));

        // Every 500 ms until Stop, which ends the scheduler's thread.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // The checkbox turns on repeating; the thread set taken just before it lets the end of the
        // test find threads started since.
        robot.clickOn(command.lookup(".signal-checkbox"));
        TextField interval = (TextField) command.lookup(".table-view").lookup(".jfx-text-field");
        // Four characters are erased from the end of the interval field before 500 is typed.
        robot.clickOn(interval).push(KeyCode.END).eraseText(4).write("500");
        peer.received().clear();
        robot.clickOn(command.lookup(".button-raised"));
        // While repeating, the send button reads Stop.
        assertEquals("Stop", ((Labeled) command.lookup(".button-raised")).getText());
        Thread.sleep(2200);
        robot.clickOn(command.lookup(".button-raised"));
        int sent = peer.received("TX 18FF0001 EXT 8 01 00").size();
        // 2200 ms at a 500 ms interval is about 4.4 periods. The range 4 to 7 allows for a frame
        // at the start and for timing slack.
        assertTrue(sent >= 4 && sent <= 7, "frames in 2.2 s: " + sent);
        assertEquals("Send", ((Labeled) command.lookup(".button-raised")).getText());
        Thread.sleep(700);
        // 700 ms after Stop is more than one interval, so an unchanged count shows the repeats
        // ended.
        assertEquals(sent, peer.received("TX 18FF0001").size());

        // A value that cannot be sent stops no repeats: once it is mended, the frames go on.
        TextField mode = valueField(command, "Mode");
        robot.clickOn(command.lookup(".button-raised"));
        // Field text is changed through Platform.runLater because the field belongs to the FX
        // thread. "Nonsense" stays for 700 ms while repeats run, then Fault replaces it.
        Platform.runLater(() -> mode.setText("Nonsense"));
        Thread.sleep(700);
        Platform.runLater(() -> mode.setText("Fault"));
        Thread.sleep(700);
        // Discards exceptions TestFX has collected from work on other threads meanwhile, so they
        // do not fail a later wait.
        WaitForAsyncUtils.clearExceptions();
        peer.received().clear();
        // Fault is value 2. At least two frames with 02 after the clear show the repeats carried
        // on after the bad value.
        waitFor(() -> peer.received("TX 18FF0001 EXT 8 02 00").size() >= 2);
        robot.clickOn(command.lookup(".button-raised"));
        assertEquals("Send", ((Labeled) command.lookup(".button-raised")).getText());
        // Passes once no thread started since the snapshot has a ScheduledThreadPoolExecutor frame
        // on its stack, that is, once the repeat scheduler's thread has ended after Stop.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !threadsBefore.contains(thread.getKey())
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().contains("ScheduledThreadPoolExecutor"))));

        // A value that is not a number.
        Node status = box("DriveStatus");
        // Three characters at the end of the MotorSpeed field are replaced by "abc"; the "+" step
        // then meets a value that is not a number.
        robot.clickOn(valueField(status, "MotorSpeed")).push(KeyCode.END).eraseText(3).write("abc");
        robot.clickOn((Node) signalRow(status, "MotorSpeed").lookupAll(".button").stream()
                .filter(b -> b instanceof Button button && "+".equals(button.getText())).findFirst().orElseThrow());
        waitFor(() -> robot.lookup("Invalid input").tryQuery().isPresent());
        assertTrue(robot.lookup("Please enter a valid value.").tryQuery().isPresent());
        // Closes the invalid input dialog.
        clickButton("Ok");
    }

    Optional<Window> licence() {
        // Empty when no licence window is showing, which the waits above rely on.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof javafx.stage.Stage s && "Command Messaging Warning".equals(s.getTitle())).findFirst();
    }

    Button proceed() {
        // queryAs throws when no Proceed button is shown.
        return robot.lookup(".button").match((Node n) -> n instanceof Button b && "Proceed".equals(b.getText())).queryAs(Button.class);
    }

    Node filterBox(String message) {
        for (Node node : robot.lookup(".filter-table .table-row-cell").queryAll()) {
            TableRow<?> row = (TableRow<?>) node;
            // Every non-empty row item of the filter table is cast to ObservableCommandMessage;
            // the row's filter checkbox is returned.
            if (row.getItem() != null && ((com.peldenex.data.samcan2.ObservableCommandMessage) row.getItem()).getMessageName().equals(message)) {
                return row.lookup(".filter-checkbox");
            }
        }
        throw new AssertionError("no filter row for " + message);
    }

    /** The command box of a message in the flow pane. */
    Node box(String message) {
        for (Node node : robot.lookup(".telemetry-vbox").queryAll()) {
            TableView<?> table = (TableView<?>) node.lookup(".table-view");
            // Only boxes holding a command table count. The message name is read from the first
            // item of the first table the box contains.
            if (node.lookup(".command-table-view") != null && ((com.peldenex.data.samcan2.ObservableCommandMessage) table.getItems().get(0)).getMessageName().equals(message)) {
                return node;
            }
        }
        throw new AssertionError("no command box for " + message);
    }

    static TableRow<?> signalRow(Node box, String signal) {
        // Rows are searched only inside the box's command table, so a signal name used by two
        // messages resolves within the given box.
        for (Node node : box.lookup(".command-table-view").lookupAll(".table-row-cell")) {
            TableRow<?> row = (TableRow<?>) node;
            if (row.getItem() instanceof Signal s && s.getSignalName().equals(signal)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + signal);
    }

    static Node stepButton(Node box, String signal, String text) {
        // The first button in the signal's row whose text equals "+" or "-"; orElseThrow fails
        // when none is shown.
        return (Node) signalRow(box, signal).lookupAll(".button").stream()
                .filter(b -> b instanceof Button button && text.equals(button.getText())).findFirst().orElseThrow();
    }

    static TextField valueField(Node box, String signal) {
        // Returns the text field the Signal item itself holds rather than looking one up among the
        // row's nodes.
        return ((Signal) signalRow(box, signal).getItem()).getValueTextField();
    }
}
