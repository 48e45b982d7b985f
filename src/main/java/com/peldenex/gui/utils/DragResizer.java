/*
 * Lets the user drag the bottom edge of a JavaFX Region to change its height. makeResizable
 * installs mouse handlers that share one resizer: a press in the bottom margin starts a drag, each
 * drag event shifts the region's min height by the vertical mouse travel, and release ends the
 * drag. A 50 ms timeline also polls the screen pointer through AWT to restore the default cursor
 * when the pointer leaves the edge zone without a mouse event.
 */
package com.peldenex.gui.utils;

import java.awt.MouseInfo;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class DragResizer {
    /**
     * Pixel height of the bottom strip that acts as the handle: for a region 200 high, a local y
     * above 190 counts.
     */
    private static final int RESIZE_MARGIN = 10;
    private final Region region;
    /**
     * Baseline y for the drag. It moves only when a step is applied.
     */
    private double y;
    private final double userDefinedMinHeight;
    /**
     * False until the first press, which seeds the min height with the current height so the drag
     * starts from the shown size.
     */
    private boolean initMinHeight;
    private boolean dragging;
    /**
     * Set when the resize cursor is shown and cleared when the default cursor returns, so the
     * timer resets the cursor only once per exit.
     */
    private boolean wasInDraggableZone = false;

    private DragResizer(Region region, double userDefinedMinHeight) {
        this.region = region;
        this.userDefinedMinHeight = userDefinedMinHeight;
    }

    public static void makeResizable( Region region, double userDefinedMinHeight ) {
        final DragResizer resizer = new DragResizer(region, userDefinedMinHeight);

        // Each setOn call replaces any handler the region already had for that event.
        region.setOnMousePressed(event -> resizer.mousePressed(event));
        region.setOnMouseDragged(event -> resizer.mouseDragged(event));
        region.setOnMouseMoved(event -> resizer.mouseOver(event));
        region.setOnMouseReleased(event -> resizer.mouseReleased(event));
        region.setOnMouseExited(event -> resizer.mouseExited(event));
        
        // Polls the pointer to reset the resize cursor when it leaves the resize zone without a mouse event
        Timeline timer = new Timeline(new KeyFrame(Duration.millis(50), e -> {
            // Polling is skipped while dragging so the resize cursor stays, and while the region
            // has no scene or its window is hidden.
            if (resizer.dragging || region.getScene() == null || !region.getScene().getWindow().isShowing()) {
                return;
            }
            java.awt.Point mousePoint = MouseInfo.getPointerInfo().getLocation();
            // This converts AWT screen coordinates into the region's local space; only the
            // vertical coordinate is tested below.
            Point2D mouseWithinRegion = region.screenToLocal(mousePoint.getX(), mousePoint.getY());
            if (mouseWithinRegion.getY() >= 0 && mouseWithinRegion.getY() <= region.getHeight()) {
                if (!resizer.isInDraggableZone(mouseWithinRegion.getY())) {
                    if (resizer.wasInDraggableZone) {
                        region.setCursor(Cursor.DEFAULT);
                        resizer.wasInDraggableZone = false;
                    }
                }
            }
        }));
        // The timer polls while the region is in a scene, so a region taken out of its view is
        // not kept reachable by it.
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
        // The timer stops when the region leaves its scene and restarts when it is placed in one.
        region.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                timer.stop();
            } else {
                timer.play();
            }
        });
        
    }

    protected void mouseReleased(MouseEvent event) {
        dragging = false;
        region.setCursor(Cursor.DEFAULT);
    }

    protected void mouseOver(MouseEvent event) {
        // Dragging keeps the resize cursor even after the pointer moves out of the zone.
        if (isInDraggableZone(event) || dragging) {
            region.setCursor(Cursor.S_RESIZE);
            wasInDraggableZone = true;
        } else {
            region.setCursor(Cursor.DEFAULT);
            wasInDraggableZone = false;
        }
    }

    protected void mouseExited(MouseEvent event) {
        if (!dragging) {
            region.setCursor(Cursor.DEFAULT);
        }
    }

    protected boolean isInDraggableZone(MouseEvent event) {
        // The comparison is strict, so a y exactly at height minus RESIZE_MARGIN lies outside the
        // zone.
        return event.getY() > region.getHeight() - RESIZE_MARGIN;
    }

    protected boolean isInDraggableZone(double y) {
        return y > region.getHeight() - RESIZE_MARGIN;
    }

    protected void mouseDragged(MouseEvent event) {
        // Drag events without a press in the zone only restore the cursor outside the zone.
        if (!dragging) {
            if (!isInDraggableZone(event)) {
                region.setCursor(Cursor.DEFAULT);
            }
            return;
        }

        double mousey = event.getY();
        // Example: min height 200, baseline 195, mouse at 205 gives 210.
        double newMinHeight = region.getMinHeight() + (mousey - y);
        // Steps below userDefinedMinHeight are dropped without moving the baseline. Once the
        // region sits at that floor, it grows again only after the pointer comes back down to the
        // baseline.
        if (newMinHeight >= userDefinedMinHeight) {
            region.setMinHeight(newMinHeight);
            y = mousey;
        }
    }

    protected void mousePressed(MouseEvent event) {
        // A press outside the zone leaves dragging false, so the following drag events change
        // nothing.
        if (!isInDraggableZone(event)) return;
        
        dragging = true;

        if (!initMinHeight) {
            // The min height is seeded once per resizer; later drags build on the min height left
            // by earlier ones.
            region.setMinHeight(region.getHeight());
            initMinHeight = true;
        }

        y = event.getY();
    }
}
