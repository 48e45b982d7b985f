package com.peldenex.gui.elements;

import com.jfoenix.controls.JFXSpinner;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Loading screen with two spinners and a label
 */
public class LoadingScreen {

    Label loadingProgressLabel;

    public LoadingScreen(){
        // Shows 0% until the first progress update arrives.
        loadingProgressLabel = new Label("0%");
    }

    public void setLoadingProgress(double percentLoaded){
        // The value is printed exactly as given with no rounding, so 42.5 shows "42.5%" and 42.0
        // shows "42.0%".
        loadingProgressLabel.setText(percentLoaded + "%");
    }

    public Label getLoadingProgressLabel(){
        return loadingProgressLabel;
    }

    /**
     * Adds a loading spinner to the parent's children
     * @param parent VBox
     */
    public void startLoadingScreen(VBox parent){
        // Every call builds fresh spinners and adds another pane; calling it twice shows two
        // loaders.
        StackPane loadingPane = initLoadingSpinners();
        parent.setAlignment(Pos.CENTER);

        parent.getChildren().add(loadingPane);
    }

    /**
     * Adds a loading spinner to the parent's children with a label in the center of the spinner.
     * Label text can be changed using setLoadingProgress.
     * @param parent VBox
     */
    public void startLoadingScreenWithProgress(VBox parent){
        StackPane loadingPane = initLoadingSpinners();
        parent.setAlignment(Pos.CENTER);

        parent.getChildren().add(loadingPane);

        loadingProgressLabel.getStyleClass().add("loading-percentage");
        // Added after the spinners so the label draws on top of them, at the centre of the stack.
        loadingPane.getChildren().add(loadingProgressLabel);
    }

    /**
     * Sets up two indeterminate Spinners in a StackPane,
     * styled with the "first-spinner" and "second-spinner" classes
     * @return StackPane: filled with two spinners
     */
    private StackPane initLoadingSpinners(){
        // A progress of -1 makes the spinner indeterminate, so it keeps turning without showing a
        // fraction.
        JFXSpinner spinner = new JFXSpinner(JFXSpinner.INDETERMINATE_PROGRESS);
        JFXSpinner spinnerSmall = new JFXSpinner(JFXSpinner.INDETERMINATE_PROGRESS);

        StackPane loadingPane = new StackPane();
        loadingPane.setAlignment(Pos.CENTER);

        spinner.getStyleClass().add("first-spinner");
        spinnerSmall.getStyleClass().add("second-spinner");

        // The spinners are stacked on top of each other
        loadingPane.getChildren().add(spinner);
        loadingPane.getChildren().add(spinnerSmall);

        return loadingPane;

    }

}
