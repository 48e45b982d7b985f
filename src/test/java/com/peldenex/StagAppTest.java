/*
 * Starts the program the way a user would, with the bus peer address pointing where no adapter
 * answers, and checks the splash window's title, icon, three menu buttons and CAN status text.
 * Each test ends through TestApp.stop, so the next start gets a fresh window.
 */
package com.peldenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Labeled;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class StagAppTest {

    private final FxRobot robot = new FxRobot();

    @AfterEach
    void stop() throws Exception {
        TestApp.stop();
    }

    @Test
    void startShowsTheSplashWindowWithItsMenuButtons() throws Exception {
        // Port 1 on this machine is expected to have no listener, which counts as no adapter, so
        // the status label below must report no CAN activity.
        TestApp.start("localhost:1");

        assertTrue(StagApp.primaryStage.isShowing());
        assertEquals("Saminco Tools And Graphing - STAG", StagApp.primaryStage.getTitle());
        assertFalse(StagApp.primaryStage.getIcons().isEmpty());
        assertEquals("Drive Programmer", robot.lookup("#driveProgrammerButton").queryAs(Labeled.class).getText());
        assertEquals("Serial Utilities", robot.lookup("#serialProtocolButton").queryAs(Labeled.class).getText());
        assertEquals("CAN Utilities", robot.lookup("#canUtilityButton").queryAs(Labeled.class).getText());
        assertEquals("CAN activity not detected", robot.lookup("#connectionStatusLabel").queryAs(Labeled.class).getText());
    }
}
