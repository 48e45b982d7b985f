/*
 * Base for the CAN Utilities screen tests, sharing the repository clean-up, screen opening and UI
 * lookup helpers. Before each test it deletes every DBC file the repository lists; tests that need
 * the DBC call addDbc before openScreen. openScreen starts the peer and its traffic thread, then
 * the program, and waits for the detected bit rate before opening the screen. After each test the
 * traffic thread, the program and the peer are taken down in that order.
 */
package com.peldenex.gui;

import com.peldenex.TestApp;
import com.peldenex.connection.can.BusPeer;
import com.peldenex.filehandling.DbcConfigFileHandling;

import io.fair_acc.chartfx.XYChart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeCell;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The CAN Utilities screen opened from the splash with the DBC of PROTOCOLS.md §4 in the
 * repository, while a peer sends DriveStatus 0x100 (1000 RPM, 250.0 V, 2.5 Nm) and DriveCommand
 * 0x18FF0001 (Mode Run) every 100 ms.
 */
abstract class CanScreenTest {

    /** The DBC of PROTOCOLS.md §4 with the attribute lines an ordinary DBC file carries. */
    static final String DBC = """
            VERSION ""

            BU_: DRIVE1 HMI

            BO_ 256 DriveStatus: 8 DRIVE1
             SG_ MotorSpeed : 0|16@1+ (1,0) [0|65535] "RPM" HMI
             SG_ DcVoltage : 16|16@1+ (0.1,0) [0|6553.5] "VDC" HMI
             SG_ Torque : 32|8@1+ (0.5,0) [0|127.5] "Nm" HMI
            BO_ 2566848513 DriveCommand: 8 HMI
             SG_ Mode : 0|8@1+ (1,0) [0|2] "" DRIVE1

            BA_DEF_ BO_ "GenMsgCycleTime" INT 0 10000;
            BA_ "GenMsgCycleTime" BO_ 256 100;
            VAL_ 2566848513 Mode 0 "Off" 1 "Run" 2 "Fault" ;
            """;

    /**
     * Chart labels that join the DBC's sending node DRIVE1, the signal name and its unit.
     */
    static final String SPEED = "DRIVE1-MotorSpeed-RPM";
    static final String VOLTAGE = "DRIVE1-DcVoltage-VDC";

    final FxRobot robot = new FxRobot();
    BusPeer peer;
    Thread traffic;

    @TempDir
    Path dir;

    @BeforeEach
    void clearRepository() throws IOException {
        for (File file : new DbcConfigFileHandling().getDbcFiles()) {
            Files.delete(file.toPath());
        }
    }

    /**
     * The traffic thread is interrupted before the peer closes, so it stops calling send. The
     * program's CAN connection is closed before its peer goes away. The null checks cover tests
     * that never opened the screen.
     */
    @AfterEach
    void stop() throws Exception {
        if (traffic != null) {
            traffic.interrupt();
        }
        TestApp.stop();
        if (peer != null) {
            peer.close();
        }
    }

    /** Adds the DBC to the repository as Manage Database does with a chosen file. */
    static void addDbc(Path dir) throws IOException {
        Path dbc = dir.resolve("drive.dbc");
        Files.writeString(dbc, DBC);
        new DbcConfigFileHandling().addDbcConfigFile(dbc.toFile());
    }

    void openScreen() throws Exception {
        // The peer sets up its bus at 500000 bit/s with the Traction tool block 0x060, and drive 1
        // answers on that bus.
        peer = new BusPeer(500_000, true);
        peer.addDrive(1, "TRAC1");
        // Worked bytes of DriveStatus, little-endian as the DBC's @1 says: E8 03 is 0x03E8 = 1000
        // RPM, C4 09 is 0x09C4 = 2500 × 0.1 = 250.0 V, and 05 × 0.5 = 2.5 Nm. The DBC id
        // 2566848513 minus 2^31 is 419364865, which is 0x18FF0001. Its first byte 01 is Mode
        // "Run".
        traffic = sendEvery100ms(peer, "RX 100 STD 8 E8 03 C4 09 05 00 00 00", "RX 18FF0001 EXT 8 01 00 00 00 00 00 00 00");
        TestApp.start(peer.address());
        // The CAN Utilities button is clicked only after the program has found the peer's bit
        // rate.
        waitFor(() -> "Bit rate: 500 kbit/s".equals(robot.lookup("#bitRateLabel").queryAs(Labeled.class).getText()));
        robot.clickOn("#canUtilityButton");
        // The screen counts as open once the graphs box exists and holds at least one chart.
        waitFor(() -> robot.lookup("#graphsVBox").tryQuery().isPresent() && !charts().isEmpty());
    }

    /**
     * Stops on interrupt either way. An interrupt during the sleep ends it through the catch, and
     * one that lands while it is sending is caught by the loop test. As a daemon thread it never
     * keeps the JVM alive.
     */
    static Thread sendEvery100ms(BusPeer peer, String... lines) {
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (String line : lines) {
                    peer.send(line);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Polls the condition for up to 20 s and fails the test if it never holds. It then drains the
     * FX event queue, so the lookups that follow see the scene after the change.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    List<XYChart> charts() {
        List<XYChart> charts = new ArrayList<>();
        // Every node with the telemetry-chart style class is cast to a chartfx XYChart; any other
        // node type there would throw ClassCastException.
        robot.lookup(".telemetry-chart").queryAll().forEach(node -> charts.add((XYChart) node));
        return charts;
    }

    /** Opens the tree item whose cell shows the text, as a click on its arrow does. */
    void expand(String text) throws Exception {
        // Looking up by text finds the text node inside the cell, not the cell. The loop climbs
        // parents until it reaches the TreeCell, and it would end in a NullPointerException if the
        // text sat outside any tree cell.
        waitFor(() -> robot.lookup(text).tryQuery().isPresent());
        Node cell = robot.lookup(text).query();
        while (!(cell instanceof TreeCell)) {
            cell = cell.getParent();
        }
        robot.clickOn(cell.lookup(".tree-disclosure-node"));
        WaitForAsyncUtils.waitForFxEvents();
    }

    void clickButton(String text) {
        // Clicks the first button whose label equals the text; query throws if no such button is
        // shown.
        robot.clickOn((Node) robot.lookup(".button").match((Node n) -> n instanceof Labeled l && text.equals(l.getText())).query());
    }
}
