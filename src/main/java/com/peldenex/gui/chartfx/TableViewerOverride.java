/*
 * Adds a table view, a clipboard copy and a CSV export to a chart toolbar, using the chartfx
 * TableViewer as its base. The table is shown by adding it to the chart's plot foreground, and
 * that membership is the only visibility state: the toggle button, the refresh and the clipboard
 * copy all read it. While the table is shown, a repeating 250 ms timeline keeps pulling fresh data
 * into the table model. The timeline stops when the table is hidden or when it leaves its scene.
 * The CSV export reads the chart's datasets directly instead of the table's cells.
 */
package com.peldenex.gui.chartfx;

import com.jfoenix.controls.JFXButton;

import io.fair_acc.chartfx.plugins.TableViewer;
import io.fair_acc.dataset.DataSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class TableViewerOverride extends TableViewer
{
    public TableViewerOverride()
    {
        super();
        // The single 250 ms key frame of this timer calls refreshTableData, and an indefinite
        // cycle count makes it repeat until stopped. The field is already set here because
        // instance initialisers run right after super() returns.
        tableRefreshTimer.setCycleCount(Timeline.INDEFINITE);

        // Consume all scroll events on the table so they are not passed on:
        super.getTable().addEventHandler(ScrollEvent.ANY, Event::consume);

        // Ensure that when this table viewer is closed, the refresh timer is also stopped:
        super.getTable().sceneProperty().addListener((obs, oldValue, newValue) -> {
            if(newValue == null)
            {
                tableRefreshTimer.stop();
            }
        });
    }

    @Override
    public void copySelectedToClipboard()
    {
        // Only a visible table is copied, since the snapshot captures rendered pixels, not cell
        // values.
        if(getChart() == null || !isTableVisible()) return;

        // Refreshing first makes the image show the current data instead of data the timer loaded
        // up to 250 ms earlier.
        refreshTableData();

        // Create an image out of a snapshot of the table:
        WritableImage image = super.getTable().snapshot(new SnapshotParameters(), null);
        ClipboardContent content = new ClipboardContent();
        content.putImage(image);

        Clipboard.getSystemClipboard().setContent(content);
    }

    @Override
    public void exportGridToCSV()
    {
        if(getChart() == null) return;

        final FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
        // The dialog is owned by the chart's window. Cancelling it returns null, which ends the
        // export with no file written.
        final File selectedFile = chooser.showSaveDialog(getChart().getScene().getWindow());

        if(selectedFile == null) return;

        // The data comes from the chart's datasets, so the export works whether the table is shown
        // or hidden. On an IOException the stack trace is printed, and the caller sees no error.
        try (BufferedWriter writer = Files.newBufferedWriter(selectedFile.toPath(), StandardCharsets.UTF_8))
        {
            writer.write(createSignalNamedCsv());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A new bar and new buttons are built on each call, but they all share this viewer's icons and
     * refresh timer.
     */
    @Override
    public HBox getInteractorBar()
    {
        Separator separator = new Separator();
        separator.setOrientation(Orientation.VERTICAL);
        separator.setPadding(new Insets(5.0, 0, 5.0, 0));

        HBox hbox = new HBox();
        hbox.setPadding(new Insets(1.0, 1.0, 1.0, 1.0));

        JFXButton toggleTableButton = new JFXButton("", tableIcon);
        toggleTableButton.getStyleClass().add("graph-tool-button");
        toggleTableButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));

        final Tooltip viewTableTooltip = new Tooltip("Switch between graph and table view");
        viewTableTooltip.setShowDelay(Duration.millis(100));
        viewTableTooltip.setHideDelay(Duration.millis(0));
        toggleTableButton.setTooltip(viewTableTooltip);
        toggleTableButton.setFocusTraversable(false);

        JFXButton copyToClipBoardButton = new JFXButton("", clipBoardIcon);
        copyToClipBoardButton.getStyleClass().add("graph-tool-button");
        copyToClipBoardButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));

        final Tooltip clipBoardTooltip = new Tooltip("Copy table content to clipboard");
        clipBoardTooltip.setShowDelay(Duration.millis(100));
        clipBoardTooltip.setHideDelay(Duration.millis(0));
        copyToClipBoardButton.setTooltip(clipBoardTooltip);
        copyToClipBoardButton.setOnAction(event -> copySelectedToClipboard());
        copyToClipBoardButton.setFocusTraversable(false);

        JFXButton saveTableToCSVButton = new JFXButton("", saveIcon);
        saveTableToCSVButton.getStyleClass().add("graph-tool-button");
        saveTableToCSVButton.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));

        final Tooltip saveTooltip = new Tooltip("Save table as .csv file");
        saveTooltip.setShowDelay(Duration.millis(100));
        saveTooltip.setHideDelay(Duration.millis(0));
        saveTableToCSVButton.setTooltip(saveTooltip);
        saveTableToCSVButton.setOnAction(event -> exportGridToCSV());
        saveTableToCSVButton.setFocusTraversable(false);

        // Visibility is read before anything changes, so the two branches undo each other. Hiding
        // stops the timer, removes the table and unbinds its size. Showing adds the table on top,
        // binds its size to the plot foreground so it covers the plot, loads data at once and
        // restarts the timer.
        toggleTableButton.setOnAction(event -> {
            ObservableList<Node> plotForegroundChildren = getChart().getPlotForeground().getChildren();
            boolean isTableVisible = plotForegroundChildren.contains(super.getTable());
            super.getTable().getStyleClass().add("signal-table");

            if (isTableVisible)
            {
                tableRefreshTimer.stop();
                plotForegroundChildren.remove(super.getTable());
                super.getTable().prefWidthProperty().unbind();
                super.getTable().prefHeightProperty().unbind();
            }
            else
            {
                plotForegroundChildren.add(super.getTable());
                super.getTable().toFront();
                super.getTable().prefWidthProperty().bind(getChart().getPlotForeground().widthProperty());
                super.getTable().prefHeightProperty().bind(getChart().getPlotForeground().heightProperty());

                refreshTableData();
                tableRefreshTimer.playFromStart();
            }

            // The icon names the view the user can switch to. Once the table is hidden, both nodes
            // become mouse transparent so mouse input reaches the chart. Once it is shown, the
            // table takes mouse input.
            toggleTableButton.setGraphic(isTableVisible ? tableIcon : graphIcon);
            getChart().getPlotForeground().setMouseTransparent(isTableVisible);
            super.getTable().setMouseTransparent(isTableVisible);
        });

        hbox.getChildren().addAll(separator, toggleTableButton, copyToClipBoardButton, saveTableToCSVButton);
        return hbox;
    }

    private void refreshTableData()
    {
        // Without a chart there is nothing to refresh.
        // Furthermore, not checking if the table is visible means that
        // the table data is continuously updated, even when the table
        // is hidden in the background:
        if(getChart() == null || !isTableVisible()) return;

        // Ensures that we have the most updated version of the data model:
        TableViewer.DataSetsModel dsModel = (TableViewer.DataSetsModel) getTable().getItems();
        // The current chart is handed to the model's chart-change handler with no previous chart,
        // and then the model's pre-layout step runs, before the cells are redrawn.
        dsModel.chartChanged(null, getChart());
        dsModel.runPreLayout();
        // ...and then refreshes the table with the new changes:
        super.getTable().refresh();
    }

    private boolean isTableVisible()
    {
        // False when there is no chart; otherwise the same foreground-membership test that the
        // toggle button uses.
        return getChart() != null && getChart().getPlotForeground().getChildren().contains(super.getTable());
    }

    private String createSignalNamedCsv()
    {
        // Sorting by display name makes the column order independent of the chart's dataset order.
        // Unnamed signals sort as "Signal".
        List<DataSet> orderedSignals = getChart().getAllDatasets().stream()
                .sorted(Comparator.comparing(signal -> safeName(signal.getName())))
                .toList();

        // Signals may have different lengths. For example, A with 3 points and B with 1 point give
        // maxRows 3, the header "Index,Time,A,Time,B", and row 1 "1,tA,vA,," where B is padded
        // with two empty cells.
        int maxRows = orderedSignals.stream().mapToInt(DataSet::getDataCount).max().orElse(0);

        StringBuilder csv = new StringBuilder();
        csv.append("Index");
        for (DataSet signal : orderedSignals)
        {
            String name = safeName(signal.getName());
            csv.append(",").append("Time");  // Time column of this signal
            csv.append(",").append(csvEscape(name));  // Value column of this signal
        }
        csv.append('\n');

        for (int row = 0; row < maxRows; row++)
        {
            csv.append(row);
            for (DataSet signal : orderedSignals)
            {
                if(row < signal.getDataCount())
                {
                    // Dimension 0 is written as the time column and dimension 1 as the value
                    // column, matching the header pair for this signal.
                    csv.append(',').append(signal.get(0, row));  // Index of time stamp
                    csv.append(',').append(signal.get(1, row));  // Index of signal value
                }
                else
                {
                    csv.append(",,");
                }
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    private static String safeName(String name)
    {
        // Null or blank names become "Signal", so several unnamed signals give identical header
        // columns.
        return name == null || name.isBlank() ? "Signal" : name;
    }

    private static String csvEscape(String value)
    {
        // Per CSV quoting, a field with a comma, quote or line break is wrapped in quotes, and
        // inner quotes are doubled: a,b becomes "a,b" and say "hi" becomes "say ""hi""".
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))
        {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }


    private final Timeline tableRefreshTimer = new Timeline(new KeyFrame(Duration.millis(250), event -> refreshTableData()));
    private final FontIcon tableIcon = new FontIcon("fa-table:22:WHITE");
    private final FontIcon graphIcon = new FontIcon("fa-line-chart:22:WHITE");
    private final FontIcon saveIcon = new FontIcon("fa-save:22:WHITE");
    private final FontIcon clipBoardIcon = new FontIcon("far-clipboard:22:WHITE");
}
