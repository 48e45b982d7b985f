/*
 * Each test starts the application through TestApp against a BusPeer address (or against
 * localhost:1, where nothing is expected to answer) and then checks the status bar in two ways. It
 * reads the UI labels and styles, and it checks the lines the peer logged from the application.
 * Label checks poll until the expected text appears, because detection runs in the background
 * after start. Static state in CanConnection.driveBusMap and SplashViewController.canConnection is
 * read directly. The peer field is set only by tests that create one, and stop() tears down the
 * application before closing it.
 */
package com.peldenex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenex.TestApp;
import com.peldenex.connection.can.BusPeer;
import com.peldenex.connection.can.CanConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import peak.can.basic.TPCANHandle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The status bar that every screen shows, on the splash window: connect and detect, protocol
 * choice, bus load and help.
 */
class StatusBarTest {

    private final FxRobot robot = new FxRobot();
    /**
     * Stays null in the tests that start against localhost:1, which is why stop() checks it.
     */
    private BusPeer peer;

    @AfterEach
    void stop() throws Exception {
        TestApp.stop();
        if (peer != null) {
            peer.close();
        }
    }

    private String label(String id) {
        return robot.lookup(id).queryAs(Label.class).getText();
    }

    /**
     * WaitForAsyncUtils.waitFor re-reads the label until it equals text and throws a
     * TimeoutException after 10 s, so a label that never reaches the text fails the test.
     */
    private void waitFor(String id, String text) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> text.equals(label(id)));
    }

    @Test
    void aTractionDriveAt500kIsDetectedWithItsName() throws Exception {
        peer = new BusPeer(500_000, true);
        peer.addDrive(1, "TRAC1");
        // The bit rate is found from the traffic that follows the adapter's start.
        peer.framesBeforeReady = false;

        TestApp.start(peer.address());

        waitFor("#bitRateLabel", "Bit rate: 500 kbit/s");
        waitFor("#protocolLabel", "Protocol: Traction");
        waitFor("#connectionStatusLabel", "OK");
        assertEquals("TRAC1", CanConnection.driveBusMap.get(1));
        // Requires that at least one transmit on id 6E with exactly these data bytes reached the
        // peer; received(prefix) is matched against the peer's logged lines.
        assertTrue(peer.received("TX 6E STD 8 53 54 41 47 20 20 20 20").size() > 0);
        // The style is compared as an exact string; the not-detected test expects
        // "-fx-background-color: red" without a trailing semicolon.
        assertEquals("-fx-background-color: green;", robot.lookup("#connectButton").queryButton().getGraphic().getStyle());

        // A read on a channel that has gone down ends at once instead of polling it for ever.
        CanConnection connection = SplashViewController.canConnection;
        connection.killConnection();
        // The read runs on a daemon thread so that a read that never returns cannot keep the JVM
        // alive, and join gives it at most 2 s.
        Thread read = new Thread(() -> connection.canRead(TPCANHandle.PCAN_USBBUS1));
        read.setDaemon(true);
        read.start();
        read.join(2000);
        // Captured before the channel is reinitialized, so the result reflects only the killed
        // channel.
        boolean ended = !read.isAlive();
        // The channel comes up again, so a read that did not end finishes too.
        connection.initializePCANDevicesForTraction();
        assertTrue(ended);
    }

    @Test
    void aMiningBusAt250kIsDetectedAndTheChoiceReconnectsInTheChosenProtocol() throws Exception {
        peer = new BusPeer(250_000, false);
        peer.addDrive(2, "MINE2");
        TestApp.start(peer.address());
        waitFor("#bitRateLabel", "Bit rate: 250 kbit/s");
        waitFor("#protocolLabel", "Protocol: Mining");
        // The peer logs every INIT; detection first tries 500 kbit/s, then 250 kbit/s, where this
        // bus actually runs.
        assertEquals(List.of("INIT 500000", "INIT 250000"), peer.received("INIT"));

        @SuppressWarnings("unchecked")
        ChoiceBox<String> choiceBox = robot.lookup("#protocolChoiceBox").queryAs(ChoiceBox.class);
        // Clearing the log makes the later queries see only the traffic caused by the reconnect.
        peer.received().clear();
        robot.interact(() -> choiceBox.setValue("Protocol: Traction"));
        // The Mining broadcast on 7EE is awaited as proof that probing has got past the Traction
        // broadcast.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !peer.received("TX 7EE").isEmpty());
        // Traction probes 500 kbit/s first and broadcasts on the Traction id first; the Mining
        // drive answers only the Mining broadcast that follows.
        assertEquals("INIT 500000", peer.received("INIT").get(0));
        // indexOf finds the first logged line equal to each prefix match, so this checks that the
        // first 6E transmit precedes the first 7EE transmit.
        assertTrue(peer.received().indexOf(peer.received("TX 6E").get(0)) < peer.received().indexOf(peer.received("TX 7EE").get(0)));
        waitFor("#protocolLabel", "Protocol: Mining");

        peer.received().clear();
        robot.interact(() -> choiceBox.setValue("Protocol: Mining"));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !peer.received("TX 7EE").isEmpty());
        // Choosing Mining initializes only at 250 kbit/s and sends no Traction broadcast at all.
        assertEquals(List.of("INIT 250000"), peer.received("INIT"));
        assertTrue(peer.received("TX 6E").isEmpty());
        assertEquals("MINE2", CanConnection.driveBusMap.get(2));
    }

    @Test
    void theBusLoadFollowsTheTraffic() throws Exception {
        peer = new BusPeer(500_000, true);
        peer.addDrive(1, "TRAC1");
        TestApp.start(peer.address());
        waitFor("#bitRateLabel", "Bit rate: 500 kbit/s");
        Label busLoad = robot.lookup("#busLoadLabel").queryAs(Label.class);
        // Waiting until the label leaves 0.0% ensures that a first load value has been computed,
        // and waitForFxEvents flushes pending UI updates before the text and style are read.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !busLoad.getText().equals("0.0%"));
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(percent(busLoad) < 5, busLoad.getText());
        assertTrue(busLoad.getStyleClass().contains("bus-ok"));

        // About 2500 standard 8-byte frames a second: 2500 x 128 bits of 500 kbit/s is 64 %.
        Thread traffic = new Thread(() -> {
            // Sends 25 frames and then sleeps at least 10 ms, for 4 s. That allows at most about
            // 2500 frames a second, so the 40 % threshold leaves room for a lower achieved rate.
            long end = System.currentTimeMillis() + 4000;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < 25; i++) {
                    peer.send("RX 123 STD 8 01 02 03 04 05 06 07 08");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        traffic.start();
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> percent(busLoad) >= 40);
        WaitForAsyncUtils.waitForFxEvents();
        // Either level is accepted, because the exact load depends on the rate the sender
        // achieved.
        assertTrue(busLoad.getStyleClass().contains("bus-warn") || busLoad.getStyleClass().contains("bus-hot"));
        assertTrue(!busLoad.getStyleClass().contains("bus-ok"));
        // Waits out the sender so that it does not write to a peer that stop() is about to close.
        traffic.join();
    }

    private static double percent(Label label) {
        // Expects a number followed by %, for example "3.2%" gives 3.2; any other text throws
        // NumberFormatException.
        return Double.parseDouble(label.getText().replace("%", ""));
    }

    @Test
    void withNoPeerTheStatusStaysNotDetected() throws Exception {
        long start = System.currentTimeMillis();
        TestApp.start("localhost:1");

        // Nothing listens on port 1, so adapter initialization fails quickly, and start must
        // return well within 10 s.
        assertTrue(System.currentTimeMillis() - start < 10_000);
        assertEquals("CAN activity not detected", label("#connectionStatusLabel"));
        // Nothing follows the label prefix because no bit rate was found.
        assertEquals("Bit rate: ", label("#bitRateLabel"));
        assertTrue(CanConnection.driveBusMap.isEmpty());
        assertEquals("-fx-background-color: red", robot.lookup("#connectButton").queryButton().getGraphic().getStyle());
    }

    @Test
    void helpExtractsTheBundledManual() throws Exception {
        TestApp.start("localhost:1");
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // One second of slack lets a file written just as the click lands still count as new.
        long before = System.currentTimeMillis() - 1000;

        robot.clickOn("#helpButton");

        // A one-element array, because the polling lambda cannot assign a local variable.
        File[] extracted = new File[1];
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> {
            // Accepts stag-help-*.pdf files that are non-empty and modified since before; if
            // several match, the last one listed wins. listFiles gives null when the directory
            // cannot be read, and requireNonNull then throws.
            for (File file : Objects.requireNonNull(tempDir.listFiles((dir, name) -> name.startsWith("stag-help-") && name.endsWith(".pdf")))) {
                if (file.lastModified() >= before && file.length() > 0) {
                    extracted[0] = file;
                }
            }
            return extracted[0] != null;
        });
        byte[] bundled = Objects.requireNonNull(getClass().getResourceAsStream("/help/Z2001-003_SAMm_4.00.3.00.pdf")).readAllBytes();
        // The extracted file must have the same content as the manual bundled as a resource.
        assertEquals(new String(bundled), Files.readString(extracted[0].toPath()));
    }
}
