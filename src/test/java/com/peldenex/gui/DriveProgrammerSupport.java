package com.peldenex.gui;

import com.peldenex.TestApp;
import com.peldenex.connection.can.BusPeer;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.gui.events.AppSettingsEvents;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static com.peldenex.connection.can.BusPeer.flags;

/**
 * Starts the program with a test peer, opens the Drive Programmer from the splash window and
 * finds its nodes; shared by the Drive Programmer tests.
 */
abstract class DriveProgrammerSupport {

    /** A drive's 256 ids take 10-30 s; the machine running the tests may be shared. */
    static final long LOAD_SECONDS = 300;

    final FxRobot robot = new FxRobot();
    BusPeer peer;

    @AfterEach
    void stopProgram() throws Exception {
        TestApp.stop();
        if (peer != null) {
            peer.close();
        }
    }

    /** A Traction drive n with seven parameters; every other id reads "Not Used". */
    BusPeer.SimDrive drive(int n, String name) {
        BusPeer.SimDrive drive = peer.addDrive(n, name);
        drive.parameter(0, "Password", 0, 9999, flags(1, 0, 0, false, 0, true), 0, 0);              // A0
        drive.parameter(5, "Accel Time", 1, 600, flags(1, 7, 1, false, 0, true), 0, 25);            // A5, Basic, 2.5 Sec
        drive.parameter(40, "Direction", 0, 1, flags(2, 0, 0, false, 3, true), 1, 0);                // B8, Advanced, choice
        drive.parameter(41, "Reset To Default", 0, 6, flags(1, 0, 0, false, 3, true), 0, 0);         // B9
        drive.parameter(70, "Motor Speed", 0, 5000, flags(0, 2, 0, false, 0, true), 0, 1500);        // C6, Monitor Only
        drive.parameter(150, "Max Current", 0, 5000, flags(2, 6, 1, false, 0, true), 0, 3000);       // E22, Advanced, 300.0 A
        drive.parameter(200, "Motor Poles", 2, 12, flags(3, 0, 0, false, 0, true), 0, 4);             // G8, Factory
        return drive;
    }

    /** Starts the program and clicks Drive Programmer on the splash window. */
    void openDriveProgrammer(String peerAddress) throws Exception {
        // Earlier tests of this JVM leave their bus and their settings callbacks behind.
        ParameterController.driveBus = null;
        Field callbacks = AppSettingsEvents.class.getDeclaredField("settingsSavedCallbacks");
        callbacks.setAccessible(true);
        ((Set<?>) callbacks.get(null)).clear();
        new ConfigFileHandling().setShowNotUsedParameters(false);

        TestApp.start(peerAddress);
        robot.clickOn("#driveProgrammerButton");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !robot.lookup("#parameterTableView").queryAll().isEmpty());
    }

    /** Waits until the table shows the given number of rows and the load has finished. */
    void waitForRows(int rows) throws Exception {
        WaitForAsyncUtils.waitFor(LOAD_SECONDS, TimeUnit.SECONDS,
                () -> table().getItems().size() == rows && !printButton().isDisabled());
        WaitForAsyncUtils.waitForFxEvents();
    }

    TableView<Parameter> table() {
        return robot.lookup("#parameterTableView").queryTableView();
    }

    Button printButton() {
        return robot.lookup("#tableViewStackPane > .button").queryAs(Button.class);
    }

    Parameter row(String driveName, String location) {
        return table().getItems().stream()
                .filter(p -> p.getDriveName().equals(driveName) && p.getParameterLocation().equals(location))
                .findFirst().orElseThrow();
    }

    /** The controller the FXML loader made, read from the print button's handler. */
    ParameterController controller() throws Exception {
        Object handler = printButton().getOnAction();
        for (Field field : handler.getClass().getDeclaredFields()) {
            if (field.getType() == ParameterController.class) {
                field.setAccessible(true);
                return (ParameterController) field.get(handler);
            }
        }
        throw new IllegalStateException("no controller");
    }

    /** Calls one of the controller's private methods on the FX thread, without waiting. */
    void callLater(String name, Object... args) throws Exception {
        ParameterController controller = controller();
        Method method = null;
        for (Method m : ParameterController.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                method = m;
            }
        }
        Method target = method;
        target.setAccessible(true);
        javafx.application.Platform.runLater(() -> {
            try {
                target.invoke(controller, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A shown Labeled (label, button) with exactly this text, in any window. */
    Optional<Labeled> shown(String text) {
        return labeled(l -> text.equals(l.getText()));
    }

    Optional<Labeled> labeled(Predicate<Labeled> predicate) {
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> robot.from(w.getScene().getRoot()).lookup((Node n) -> n instanceof Labeled).queryAll().stream())
                .map(n -> (Labeled) n)
                .filter(l -> l.getScene() != null && l.isVisible() && predicate.test(l))
                .reduce((first, last) -> last);
    }

    Labeled waitForShown(String text) throws Exception {
        WaitForAsyncUtils.waitFor(LOAD_SECONDS, TimeUnit.SECONDS, () -> shown(text).isPresent());
        WaitForAsyncUtils.waitForFxEvents();
        return shown(text).orElseThrow();
    }

    /**
     * Clicks the shown button with this text, else the shown label (a drawer entry), once it stands
     * still: dialogs open with an animation.
     */
    void click(String text) throws Exception {
        waitForShown(text);
        Labeled node = labeled(l -> l instanceof ButtonBase && text.equals(l.getText())).orElse(shown(text).orElseThrow());
        Bounds[] last = {null};
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> {
            Thread.sleep(60);
            Bounds now = WaitForAsyncUtils.asyncFx(() -> node.localToScreen(node.getBoundsInLocal())).get();
            boolean still = now.equals(last[0]);
            last[0] = now;
            return still;
        });
        robot.clickOn(node);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The last shown window with this title, once it is there. */
    Window window(String title) throws Exception {
        WaitForAsyncUtils.waitFor(LOAD_SECONDS, TimeUnit.SECONDS, () -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && w instanceof Stage s && title.equals(s.getTitle())));
        WaitForAsyncUtils.waitForFxEvents();
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && title.equals(s.getTitle()))
                .reduce((first, last) -> last).orElseThrow();
    }
}
