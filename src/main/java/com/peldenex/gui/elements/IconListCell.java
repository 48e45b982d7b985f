/*
 * Builds one JFoenix list cell holding an icon and a label, styles it by its text, and appends it
 * to a given VBox as part of construction. Two icon names draw built-in SVG shapes. Any other name
 * is used as a CSS class on the icon Region.
 */
package com.peldenex.gui.elements;

import com.jfoenix.controls.JFXListCell;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

/**
 * Helper class that builds a JFXListCell with an SVG icon and adds it to a parent VBox
 */
public class IconListCell {

    private final JFXListCell<HBox> listCell = new JFXListCell<>();

    public IconListCell(VBox parent, String icon, String text){

        Label iconText = new Label(text);

        // The match is trimmed and case-insensitive, so " reset graph " also gets the refresh
        // style. Every other text gets the normal drawer style.
        if(text.trim().equalsIgnoreCase("Reset Graph")){
            iconText.getStyleClass().add("graph-drawer-label-refresh");
            listCell.getStyleClass().add("graph-drawer-cell-refresh");
        }
        else{
            iconText.getStyleClass().add("graph-drawer-label");
            listCell.getStyleClass().add("graph-drawer-cell");
        }

        HBox hbox = new HBox();
        Region iconRegion = new Region();
        hbox.setAlignment(Pos.CENTER_LEFT);
        SVGPath iconPath = new SVGPath();

        if(icon.equalsIgnoreCase("checkbox-icon")){
            iconPath.setContent("M10.2426 16.3137L6 12.071L7.41421 10.6568L10.2426 13.4853L15.8995 7.8284L17.3137 9.24262L10.2426 16.3137Z M1 5C1 2.79086 2.79086 1 5 1H19C21.2091 1 23 2.79086 23 5V19C23 21.2091 21.2091 23 19 23H5C2.79086 23 1 21.2091 1 19V5ZM5 3H19C20.1046 3 21 3.89543 21 5V19C21 20.1046 20.1046 21 19 21H5C3.89543 21 3 20.1046 3 19V5C3 3.89543 3.89543 3 5 3Z");
            iconPath.setFillRule(FillRule.EVEN_ODD);

            iconRegion.setShape(iconPath);
            iconRegion.getStyleClass().add("checkbox-icon");
        }
        else if(icon.equalsIgnoreCase("command-message-icon")){
            iconPath.setContent("M5.0333 14.8284L6.44751 16.2426L10.6902 12L6.44751 7.75733L5.0333 9.17155L7.86172 12L5.0333 14.8284ZM15 14H11V16H15V14ZM2 2C0.895431 2 0 2.89543 0 4V20C0 21.1046 0.89543 22 2 22H22C23.1046 22 24 21.1046 24 20V4C24 2.89543 23.1046 2 22 2H2ZM22 4H2L2 20H22V4Z");
            iconPath.setFillRule(FillRule.EVEN_ODD);

            iconRegion.setShape(iconPath);
            // Shares the checkbox-icon class, so both built-in icons take the same stylesheet
            // look.
            iconRegion.getStyleClass().add("checkbox-icon");
        }
        else{
            // No shape is set here, so the stylesheet class named by icon has to supply the icon
            // itself, for example through -fx-shape and a background.
            iconRegion.getStyleClass().add(icon);
        }

        hbox.getChildren().addAll(iconRegion, iconText);
        listCell.setGraphic(hbox);
        // The cell joins parent during construction, and getListCell returns this same cell so
        // callers can attach handlers later.
        parent.getChildren().add(listCell);
        parent.setAlignment(Pos.TOP_CENTER);
    }

    public ListCell<HBox> getListCell(){
        return listCell;
    }
}
