package com.peldenex;

import com.peldenex.gui.SplashViewController;

import javafx.stage.Stage;

import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program in a test as its users do, with the PCAN stand-in pointed at a test peer,
 * and takes it down again without ending the test JVM.
 */
public final class TestApp {

    private TestApp() {}

    /** @param peer host:port of the bus peer; a port nothing listens on means no adapter */
    public static void start(String peer) throws Exception {
        System.setProperty("pcan.peer", peer);
        FxToolkit.registerPrimaryStage();
        // A fresh window per start: the last test's scenes stay with their hidden window, as in
        // the program, where a scene never loses its window.
        FxToolkit.registerStage(Stage::new);
        FxToolkit.setupApplication(StagApp.class);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** StagApp.stop would end the JVM, so the connection is closed and the windows hidden. */
    public static void stop() throws Exception {
        if (SplashViewController.canConnection != null) {
            SplashViewController.canConnection.killConnection();
        }
        FxToolkit.cleanupStages();
    }
}
