/*
 * Tracks JavaFX windows opened from FXML views, keyed by resource path, so that opening a view
 * that is already showing brings its window forward instead of building a second copy.
 * loadNewWindow swaps the scene inside an existing window, while loadNewStage and loadNewTrace
 * create new stages (maximized, or 1000x600) placed at the focused window's position. refreshStage
 * reloads the FXML of a tracked stage and keeps its size. The one map is shared by every method
 * and is handed out live through getOpenStagesMap, so outside removals change what later calls
 * find.
 */
package com.peldenex.gui;

import com.peldenex.StagApp;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PageNavigation {

    /**
     * Maps an FXML resource path to the stage last used for it; closing a stage does not remove
     * its entry, so every reuse check also tests isShowing.
     */
    private final HashMap<String, Stage> openStagesMap;

    public PageNavigation() {
        openStagesMap = new HashMap<>();
    }

    @FXML
    public void loadNewWindow(StackPane stackPane, HBox hbox, String scenePath) throws Exception {

        // The lookup is relative to this class's package, so "view/X.fxml" resolves under
        // com/peldenex/gui; a missing resource throws NullPointerException here, before anything
        // on screen changes.
        Parent root = FXMLLoader.load(Objects.requireNonNull(PageNavigation.class.getResource(scenePath)));
        // Sizing the new scene to the current scene keeps the window from jumping to the view's
        // preferred size on the switch.
        Scene scene = new Scene(root, stackPane.getScene().getWidth(), stackPane.getScene().getHeight());
        Stage stage = (Stage) hbox.getScene().getWindow();
        stage.setScene(scene);
        stage.show();

        // The window is switched to the new scene either way, so the path of the view it showed
        // no longer leads to it; the map only gains the path when no showing stage holds it.
        openStagesMap.values().remove(stage);
        // When a different stage that is still showing already tracks scenePath, it only gets
        // focus, even though this window now shows that view too; otherwise this window becomes
        // the tracked stage for the path.
        if (!openStagesMap.isEmpty() && openStagesMap.containsKey(scenePath) && openStagesMap.get(scenePath).isShowing()) {
            openStagesMap.get(scenePath).requestFocus();
        } else {
            openStagesMap.put(scenePath, stage);
        }
    }

    @FXML
    public Stage loadNewStage(String scenePath) throws IOException {

        // An already showing stage for the path is raised and returned without reloading its FXML,
        // so its current state is kept.
        if (openStagesMap.containsKey(scenePath) && openStagesMap.get(scenePath).isShowing()) {
            openStagesMap.get(scenePath).toFront();
            return openStagesMap.get(scenePath);
        }


        Parent root = FXMLLoader.load(Objects.requireNonNull(PageNavigation.class.getResource(scenePath)));
        Scene scene = new Scene(root);

        //Get reference to calling stage/window
        Window callerWindow = null;
        // The first focused window is taken as the caller; when none is focused, the new stage
        // keeps its default position.
        Iterator<Window> it = Window.getWindows().iterator();
        while (it.hasNext()) {
            Window w = it.next();
            if (w.isFocused()) {
                callerWindow = w;
                break;
            }
        }
        // The icon path is relative to SamCan2GraphController's package; the assert only runs with
        // -ea, and without it a missing icon throws NullPointerException on resource.toString().
        URL resource = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
        assert resource != null;
        Image logo = new Image(resource.toString());
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setTitle(StagApp.originalTitle);
        stage.getIcons().add(logo);
        stage.setMaximized(true);

        if (callerWindow != null) {
            stage.setX(callerWindow.getX());
            stage.setY(callerWindow.getY());
        }
        stage.show();
        // put replaces any closed stage left under the same path.
        openStagesMap.put(scenePath, stage);
        return stage;
    }

    @FXML
    public Stage loadNewTrace(String scenePath) throws IOException {

        if (openStagesMap.containsKey(scenePath) && openStagesMap.get(scenePath).isShowing()) {
            openStagesMap.get(scenePath).toFront();
            return openStagesMap.get(scenePath);
        }


        Parent root = FXMLLoader.load(Objects.requireNonNull(PageNavigation.class.getResource(scenePath)));
        Scene scene = new Scene(root);

        //Get reference to calling stage/window
        Window callerWindow = null;
        Iterator<Window> it = Window.getWindows().iterator();
        while (it.hasNext()) {
            Window w = it.next();
            if (w.isFocused()) {
                callerWindow = w;
                break;
            }
        }
        URL resource = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
        assert resource != null;
        Image logo = new Image(resource.toString());
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setTitle(StagApp.originalTitle);
        stage.getIcons().add(logo);

        // Trace windows open at a fixed 1000x600, and the centred position is overridden whenever
        // a focused caller window was found.
        stage.setMaximized(false);
        stage.setWidth(1000);
        stage.setHeight(600);
        stage.centerOnScreen();

        if (callerWindow != null) {
            stage.setX(callerWindow.getX());
            stage.setY(callerWindow.getY());
        }
        stage.show();
        openStagesMap.put(scenePath, stage);
        return stage;
    }

    @FXML
    public void refreshStage(String scenePath) throws IOException {
        // Only tracked paths are reloaded, whether or not the stage is still showing.
        if (openStagesMap.containsKey(scenePath)) {

            Stage linkedStage = openStagesMap.get(scenePath);
            // The size is read before the scene swap and set again afterwards, so the window keeps
            // its dimensions across the reload.
            double height = linkedStage.getHeight();
            double width = linkedStage.getWidth();

            Parent root = FXMLLoader.load(Objects.requireNonNull(PageNavigation.class.getResource(scenePath)));
            Scene scene = new Scene(root);

            linkedStage.setScene(scene);
            linkedStage.setHeight(height);
            linkedStage.setWidth(width);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Stage> getOpenStagesMap() {
        return openStagesMap;
    }
}
