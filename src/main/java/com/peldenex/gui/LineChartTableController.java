package com.peldenex.gui;

import com.peldenex.data.serial.DebugData;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Data table of the Serial Utilities chart: the samples LineChartController shares, one column per
 * displayed signal.
 */
public class LineChartTableController {

    @FXML
    private TableView<DebugData> lineChartTableView;

    @FXML
    public void initialize() {
        TableColumn<DebugData, Number> sampleColumn = new TableColumn<>(LineChartController.columnTitles[1]);
        sampleColumn.setCellValueFactory(new PropertyValueFactory<>("sample"));
        lineChartTableView.getColumns().add(sampleColumn);

        // columnNames holds the displayed signals; signal N of a sample is column N + 1 of the log.
        for (int i = 0; i < LineChartController.numSignals; i++) {
            String name = LineChartController.columnNames.get(i);
            int signal = Arrays.asList(LineChartController.columnTitles).indexOf(name) - 1;
            TableColumn<DebugData, Number> signalColumn = new TableColumn<>(name);
            signalColumn.setCellValueFactory(new PropertyValueFactory<>("realViewedValue" + signal));
            lineChartTableView.getColumns().add(signalColumn);
        }

        lineChartTableView.setItems(LineChartController.filteredDebugDataList);
    }
}
