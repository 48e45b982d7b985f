/*
 * Replaces the chartfx Zoomer toolbar with four icon buttons: one zooms back to the origin, and
 * three choose whether zooming acts on X and Y, on X only, or on Y only. The active mode is shown
 * by giving one mode button a highlighted inline background, and each handler sets all three
 * backgrounds again. The origin button also turns auto-ranging back on for every axis and resets
 * the mode to XY.
 */
package com.peldenex.gui.chartfx;

import com.jfoenix.controls.JFXButton;

import io.fair_acc.chartfx.axes.AxisMode;
import io.fair_acc.chartfx.plugins.Zoomer;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class ZoomerOverride extends Zoomer
{
    @Override
    public HBox getZoomInteractorBar()
    {
        // Icon codes take the form name:size:colour, for example "fa-arrows:22:WHITE".
        String iconSize = "22";
        String iconColor = ":WHITE";
        String fa_arrows_alt = "fa-arrows-alt:" + iconSize + iconColor;
        String fa_arrows = "fa-arrows:" + iconSize + iconColor;
        String fa_arrows_h = "fa-arrows-h:" + iconSize + iconColor;
        String fa_arrows_v = "fa-arrows-v:" + iconSize + iconColor;

        String buttonStyleClass = "graph-tool-button";

        Separator separator = new Separator();
        separator.setOrientation(Orientation.VERTICAL);
        separator.setPadding(new Insets(5.0, 0, 5.0, 0));

        HBox hbox = new HBox();
        hbox.setPadding(new Insets(1.0, 1.0, 1.0, 1.0));

        JFXButton zoomOriginButton = new JFXButton(null, new FontIcon(fa_arrows_alt));
        zoomOriginButton.getStyleClass().add(buttonStyleClass);
        zoomOriginButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));
        zoomOriginButton.setTooltip(createCustomTooltip("Zooms to origin (enables auto-ranging)"));
        zoomOriginButton.setFocusTraversable(false);

        // This button starts highlighted, so the bar opens with XY marked. The handlers below keep
        // exactly one of the three mode buttons highlighted; the origin button is never
        // highlighted.
        JFXButton zoomXYButton = new JFXButton(null, new FontIcon(fa_arrows));  // <- default
        zoomXYButton.getStyleClass().add(buttonStyleClass);
        zoomXYButton.setStyle("-fx-background-color: #5586c0;");
        zoomXYButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));
        zoomXYButton.setTooltip(createCustomTooltip("Set zoom-mode to X & Y axis (disables auto-ranging)"));
        zoomXYButton.setFocusTraversable(false);

        JFXButton zoomXButton = new JFXButton(null, new FontIcon(fa_arrows_h));
        zoomXButton.getStyleClass().add(buttonStyleClass);
        zoomXButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));
        zoomXButton.setTooltip(createCustomTooltip("Set zoom-mode to X axis (disables auto-ranging)"));
        zoomXButton.setFocusTraversable(false);

        JFXButton zoomYButton = new JFXButton(null, new FontIcon(fa_arrows_v));
        zoomYButton.getStyleClass().add(buttonStyleClass);
        zoomYButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));
        zoomYButton.setTooltip(createCustomTooltip("Set zoom-mode to Y axis (disables auto-ranging)"));
        zoomYButton.setFocusTraversable(false);

        // After the zoom-out, auto-ranging is switched on for every axis of the chart. The mode is
        // forced back to XY, so the highlight moves to the XY button whatever mode was active
        // before.
        zoomOriginButton.setOnAction((ActionEvent event) -> {
            zoomOrigin();
            getChart().getAxes().forEach(axis -> axis.setAutoRanging(true)); // <- enable ranging on all axes
            setAxisMode(AxisMode.XY);
            zoomXYButton.setStyle("-fx-background-color: #5586c0;");
            zoomXButton.setStyle("-fx-background-color: transparent;");
            zoomYButton.setStyle("-fx-background-color: transparent;");
        });
        // Each mode button sets the axis mode used by later zooms. It repaints the highlight
        // through setStyle, because an inline style overrides the background from the shared style
        // class.
        zoomXYButton.setOnAction((ActionEvent event) -> {
            setAxisMode(AxisMode.XY);
            zoomXYButton.setStyle("-fx-background-color: #5586c0;");
            zoomXButton.setStyle("-fx-background-color: transparent;");
            zoomYButton.setStyle("-fx-background-color: transparent;");
        });
        zoomXButton.setOnAction((ActionEvent event) -> {
            setAxisMode(AxisMode.X);
            zoomXYButton.setStyle("-fx-background-color: transparent;");
            zoomXButton.setStyle("-fx-background-color: #5586c0;");
            zoomYButton.setStyle("-fx-background-color: transparent;");
        });
        zoomYButton.setOnAction((ActionEvent event) -> {
            setAxisMode(AxisMode.Y);
            zoomXYButton.setStyle("-fx-background-color: transparent;");
            zoomXButton.setStyle("-fx-background-color: transparent;");
            zoomYButton.setStyle("-fx-background-color: #5586c0");
        });

        hbox.getChildren().addAll(separator, zoomOriginButton, zoomXYButton, zoomXButton, zoomYButton);
        return hbox;
    }

    /**
     * A 100 ms show delay and a zero hide delay make the tooltips appear almost at once and vanish
     * as soon as the pointer leaves. This matches the tooltips in the table viewer's bar.
     */
    private Tooltip createCustomTooltip(String text)
    {
        final Tooltip tooltip = new Tooltip(text);
        tooltip.setShowDelay(Duration.millis(100));
        tooltip.setHideDelay(Duration.millis(0));
        return tooltip;
    }
}
