/*
 * Backs a JavaFX parameter table and its pop-up windows. Five text listeners filter Parameter rows
 * by unit, current value, description, location or drive name, and keep each step as a
 * SearchObject, so longer text narrows the newest result while shorter text goes through
 * removeSearchTerm. Other handlers feed the compare, conflict, upload-review and summary tables
 * with cell values and wrapping cells, and close stages, toggle selections or print. Background
 * Task callbacks for CSV upload, download and value editing unbind the loading label, close the
 * progress dialog and clear dialogOpened before they show a result or an alert.
 */
package com.peldenex.gui;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.data.samcan.SearchObject;
import com.peldenex.gui.conflictHelpers.MenuMapConflict;
import com.peldenex.gui.conflictHelpers.ParameterUploadResult;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.LoadingScreen;
import com.peldenex.gui.tableHelpers.ParamCompareRow;
import com.peldenex.gui.uploadHelpers.ParameterUploadChange;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;
import java.io.File;
import java.util.List;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class ParameterController {
    /**
     * Injected by the FXML loader; alert, limit and edit dialogs all use it as their parent so
     * they appear over the table.
     */
    @FXML
    private StackPane tableViewStackPane;

    /**
     * Shows either a search result list or, when a search matches nothing, the emptyTableVBox
     * placeholder.
     */
    @FXML
    private TableView<Parameter> parameterTableView;

    // Parameter list which stores all parameters
    private final ObservableList<Parameter> masterFilteredParameterList = FXCollections.observableArrayList();

    /**
     * Set to true when the edit dialog opens, and set back to false by every close, cancel,
     * success and failure handler below.
     */
    private boolean dialogOpened;
    /**
     * Search steps, newest last. Each step holds its text, a field tag and the rows it matched;
     * the listeners use tag 1 for drive name, 2 location, 3 description, 4 current value and 5
     * unit. With no steps stored, the next search scans masterFilteredParameterList.
     */
    private List<SearchObject> searchObjectList;
    private VBox emptyTableVBox = new VBox(); // Placeholder shown when a search finds no parameters

    /**
     * Success handler for the export task. It closes the progress stage first, then builds the
     * current-versus-CSV table from the chosen file and the list the task returned.
     */
    private void _lambda$showCurrentToCsvParametersWindowTask$83(Stage stage, File destinationFile, Task<List<Parameter>> task,
                                              WorkerStateEvent event) {
        stage.close();

        // Read inside the succeeded handler, so getValue is the list the task finished with.
        List<Parameter> importedUploadParameterList = task.getValue();
        buildCurrentToCsvParameterTable(destinationFile, importedUploadParameterList);
    }

    /**
     * Compare button handler. It checks the drive count before printing: with 6 drives selected,
     * the limit dialog shows the count 6 and nothing is printed, while 5 or fewer go on to
     * printComparisonCurrentByDrive.
     */
    private void _lambda$showParameterComparisonByDriveWindow$82(List selectedDrives, TableView<ParamCompareRow> tableView, ActionEvent event) {
        int selectedDriveCount = selectedDrives.size();

        if (selectedDriveCount > 5) {
            InputDialogs inputDialogs = new InputDialogs();
            inputDialogs.showDriveLimitDialog(tableViewStackPane, selectedDriveCount);
            return;
        }

        printComparisonCurrentByDrive(tableView, selectedDrives);
    }

    /**
     * Value column for one drive. driveIndex is fixed per column, so each column reads its own
     * slot of the row, and the row's own property is returned so the cell follows later changes.
     */
    private static ObservableValue _lambda$showParameterComparisonByDriveWindow$81(int driveIndex, TableColumn.CellDataFeatures<ParamCompareRow, String> cellData) {
        return cellData.getValue().getValueProperty(driveIndex);
    }

    /**
     * Description column for one drive, read by the same per-column driveIndex as the value
     * column.
     */
    private static ObservableValue _lambda$showParameterComparisonByDriveWindow$80(int driveIndex, TableColumn.CellDataFeatures<ParamCompareRow, String> cellData) {
        return cellData.getValue().getDescProperty(driveIndex);
    }

    /**
     * Location column, shared by all drives and bound to the row's live property.
     */
    private static ObservableValue _lambda$showParameterComparisonByDriveWindow$79(TableColumn.CellDataFeatures<ParamCompareRow, String> cellData) {
        return cellData.getValue().locationProperty();
    }

    // Search by unit: narrows the last result while text is added, otherwise rebuilds from the stored search terms
    private void _lambda$setSearchFieldListeners$78(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Built fresh on every keystroke; it becomes the table's items when it has matches, and it
        // is stored inside the new search step.
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        // First search step: every master row is tested, and the matches are kept as the first
        // step, tagged 5.
        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getUnit(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 5, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            // Longer text only re-tests the newest step's rows. After "k" has matched some rows,
            // typing "kw" scans just those rows rather than the master list. Equal or shorter text
            // (a deletion or a cleared field) goes to removeSearchTerm with tag 5.
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getUnit(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 5, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 5, newValue);
            }
        }

        // Items are emptied before either branch. With no match the table is left empty, and the
        // placeholder appears instead of stale rows.
        parameterTableView.getItems().clear();

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Current-value search listener. It follows the same steps as the unit listener but matches
     * getCurrentValue and tags its steps 4.
     */
    private void _lambda$setSearchFieldListeners$77(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getCurrentValue(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 4, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getCurrentValue(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 4, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 4, newValue);
            }
        }

        parameterTableView.getItems().clear();

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Description search listener. It follows the same steps as the unit listener but matches
     * getDescription and tags its steps 3.
     */
    private void _lambda$setSearchFieldListeners$76(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getDescription(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 3, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getDescription(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 3, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 3, newValue);
            }
        }

        parameterTableView.getItems().clear();

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Location search listener. It follows the same steps as the unit listener but matches
     * getParameterLocation and tags its steps 2.
     */
    private void _lambda$setSearchFieldListeners$75(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getParameterLocation(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 2, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getParameterLocation(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 2, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 2, newValue);
            }
        }

        parameterTableView.getItems().clear();

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Drive-name search listener. It follows the same steps as the unit listener but matches
     * getDriveName and tags its steps 1.
     */
    private void _lambda$setSearchFieldListeners$74(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        ObservableList<Parameter> searchParameterList = FXCollections.observableArrayList();

        if (searchObjectList.isEmpty()) {
            for (Parameter param : masterFilteredParameterList) {
                if (StringUtils.containsIgnoreCase(param.getDriveName(), newValue)) {
                    searchParameterList.add(param);
                }
            }

            SearchObject searchObject = new SearchObject(newValue, 1, searchParameterList);
            searchObjectList.add(searchObject);

        } else {
            if (oldValue.length() < newValue.length()) {
                for (Parameter param : searchObjectList.get(searchObjectList.size() - 1).getParameterList()) {
                    if (StringUtils.containsIgnoreCase(param.getDriveName(), newValue)) {
                        searchParameterList.add(param);
                    }
                }

                SearchObject searchObject = new SearchObject(newValue, 1, searchParameterList);
                searchObjectList.add(searchObject);

            } else {
                removeSearchTerm(searchParameterList, searchObjectList, 1, newValue);
            }
        }

        parameterTableView.getItems().clear();

        if (!searchParameterList.isEmpty()) {
            parameterTableView.setItems(searchParameterList);
        } else {
            parameterTableView.setPlaceholder(emptyTableVBox);
        }
    }

    /**
     * Cell factory for summary columns. Each cell shows a Text node whose wrap width tracks the
     * column width minus 20 pixels, so a 300-pixel column wraps at 280 and the row grows to its
     * computed height instead of cutting the text off.
     */
    private TableCell<ParameterUploadSummaryItem, String> _lambda$makeWrappingSummaryColumn$73(TableColumn<ParameterUploadSummaryItem, String> col) {
        return new TableCell<>() {
            private final Text text = new Text();

            {
                text.wrappingWidthProperty().bind(col.widthProperty().subtract(20));
                // GRAPHIC_ONLY keeps the cell's own label hidden, so only the wrapped Text is
                // drawn.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPrefHeight(Region.USE_COMPUTED_SIZE);
                setAlignment(Pos.TOP_LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused while scrolling. Empty, null or blank items therefore clear
                // both the text and the graphic, or a reused cell would keep an earlier row's
                // text.
                if (empty || item == null || item.isBlank()) {
                    text.setText(null);
                    setGraphic(null);
                } else {
                    text.setText(item);
                    setGraphic(text);
                }
            }
        };
    }

    /**
     * Conflict-table version of the wrapping cell. It leaves a 24-pixel margin, so a 400-pixel
     * column wraps at 376, and it adds a style class to the Text node for CSS.
     */
    private TableCell<MenuMapConflict, String> _lambda$makeWrappingTextColumn$72(TableColumn<MenuMapConflict, String> col) {
        return new TableCell<MenuMapConflict, String>() {
            private final Text text = new Text();

            {
                text.getStyleClass().add("menu-map-conflict-cell-text");
                text.wrappingWidthProperty().bind(col.widthProperty().subtract(24));

                setAlignment(Pos.TOP_LEFT);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPrefHeight(Region.USE_COMPUTED_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Same clearing rule as the summary cell: blank or empty cells drop their graphic
                // so reused cells show nothing.
                if (empty || item == null || item.isBlank()) {
                    text.setText(null);
                    setGraphic(null);
                } else {
                    text.setText(item);
                    setGraphic(text);
                }
            }
        };
    }

    /**
     * Close button for the conflict window; it only closes the stage.
     */
    private static void _lambda$showMenuMapConflictWindow$71(Stage menuMapWindowStage, ActionEvent event) {
        menuMapWindowStage.close();
    }

    /**
     * Print button for the conflict window; it hands over the whole table so the printout matches
     * what is shown.
     */
    private void _lambda$showMenuMapConflictWindow$70(TableView<MenuMapConflict> tableView, ActionEvent event) {
        printMenuMapConflicts(tableView);
    }

    /**
     * Conflict cells wrap plain strings in new properties. Each cell shows the value it had when
     * filled and does not follow later changes to the conflict object.
     */
    private static ObservableValue _lambda$showMenuMapConflictWindow$69(TableColumn.CellDataFeatures<MenuMapConflict, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDifferences());
    }

    private static ObservableValue _lambda$showMenuMapConflictWindow$68(TableColumn.CellDataFeatures<MenuMapConflict, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getImportedParameter());
    }

    private static ObservableValue _lambda$showMenuMapConflictWindow$67(TableColumn.CellDataFeatures<MenuMapConflict, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getCurrentParameter());
    }

    /**
     * result is a one-element array, so this handler can write a choice the enclosing code still
     * holds. It writes false and then closes the review window.
     */
    private static void _lambda$showParameterUploadReviewWindow$66(boolean[] result, Stage secondaryStage, ActionEvent event) {
        result[0] = false;
        secondaryStage.close();
    }

    /**
     * Writes true into the shared array and then closes the review window.
     */
    private static void _lambda$showParameterUploadReviewWindow$65(boolean[] result, Stage secondaryStage, ActionEvent event) {
        result[0] = true;
        secondaryStage.close();
    }

    /**
     * Clears the selection on every change, visible or not. refresh() then redraws the rows after
     * the bulk update.
     */
    private static void _lambda$showParameterUploadReviewWindow$64(ObservableList<ParameterUploadChange> parameterUploadChanges,
                                                 TableView<ParameterUploadChange> changeTableView, ActionEvent event) {
        for (ParameterUploadChange change : parameterUploadChanges) {
            change.setSelected(false);
        }

        changeTableView.refresh();
    }

    /**
     * Selects every change and then refreshes, the counterpart of the clear-all handler.
     */
    private static void _lambda$showParameterUploadReviewWindow$63(ObservableList<ParameterUploadChange> parameterUploadChanges,
                                               TableView<ParameterUploadChange> changeTableView, ActionEvent event) {
        for (ParameterUploadChange change : parameterUploadChanges) {
            change.setSelected(true);
        }

        changeTableView.refresh();
    }

    /**
     * Imported value column. Its text goes through formatParameterDisplayValue, so both value
     * columns are formatted the same way.
     */
    private ObservableValue _lambda$showParameterUploadReviewWindow$62(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(formatParameterDisplayValue(cellData.getValue().getImportedParameter()));
    }

    /**
     * Current value column, formatted the same way as the imported column so the two can be
     * compared.
     */
    private ObservableValue _lambda$showParameterUploadReviewWindow$61(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(formatParameterDisplayValue(cellData.getValue().getCurrentParameter()));
    }

    private static ObservableValue _lambda$showParameterUploadReviewWindow$60(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDescription());
    }

    private static ObservableValue _lambda$showParameterUploadReviewWindow$59(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getParameterLocation());
    }

    private static ObservableValue _lambda$showParameterUploadReviewWindow$58(TableColumn.CellDataFeatures<ParameterUploadChange, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDriveName());
    }

    /**
     * Returns the row's live selected property rather than a copy, so the select and clear
     * handlers' changes reach this column.
     */
    private static ObservableValue _lambda$showParameterUploadReviewWindow$57(TableColumn.CellDataFeatures<ParameterUploadChange, Boolean> cellData) {
        return cellData.getValue().selectedProperty();
    }

    /**
     * Close button for the summary window.
     */
    private static void _lambda$showParameterUploadSummaryWindow$55(Stage stage, ActionEvent event) {
        stage.close();
    }

    /**
     * Prints the summary table together with the upload result's message; the result is captured
     * when the window is built.
     */
    private void _lambda$showParameterUploadSummaryWindow$54(TableView<ParameterUploadSummaryItem> summaryTable,
                                                      ParameterUploadResult result, ActionEvent event) {
        printParameterUploadSummary(summaryTable, result.getMessage());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$53(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getNotes());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$52(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getFinalValue());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$51(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getRequestedValue());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$50(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getOriginalValue());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$49(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDescription());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$48(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getLocation());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$47(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        return new SimpleStringProperty(cellData.getValue().getDriveName());
    }

    private static ObservableValue _lambda$showParameterUploadSummaryWindow$46(TableColumn.CellDataFeatures<ParameterUploadSummaryItem, String> cellData) {
        // Summary cells copy plain strings into new properties, like the status, drive, location,
        // description, value and notes columns above.
        return new SimpleStringProperty(cellData.getValue().getStatus());
    }

    /**
     * Cancel button on the upload progress dialog. It cancels the task, closes the dialog and
     * clears the flag.
     */
    private void _lambda$uploadParametersCsv$44(Task<?> task, InputDialogs inputDialogs, ActionEvent event) {
        task.cancel();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Upload failure handler. It unbinds the label from the task before the dialog closes, then
     * reports the exception. An exception with message "file locked" gives "Parameter upload
     * failed.", a blank line, then "file locked"; a missing exception or message gives "Unknown
     * error.".
     */
    private void _lambda$uploadParametersCsv$43(LoadingScreen loadingScreen, InputDialogs inputDialogs, Task<?> task,
                                   WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        Throwable ex = task.getException();
        String errorMessage = ex != null && ex.getMessage() != null ? ex.getMessage() : "Unknown error.";

        inputDialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter upload failed.\n\n" + errorMessage);
    }

    /**
     * Cleanup only: it unbinds, closes and clears the flag, and shows no alert.
     */
    private void _lambda$uploadParametersCsv$42(LoadingScreen loadingScreen, InputDialogs inputDialogs, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Upload success handler. It does the same cleanup, then shows either the summary window or a
     * plain alert.
     */
    private void _lambda$uploadParametersCsv$41(LoadingScreen loadingScreen, InputDialogs inputDialogs,
                                      Task<?> task, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        // The cast holds only if the upload task returns a ParameterUploadResult.
        ParameterUploadResult result = (ParameterUploadResult) task.getValue();

        // The summary window receives the whole result, so its print button can later reuse
        // result.getMessage().
        if (result.hasUploadSummaryItems()) {
            showParameterUploadSummaryWindow(result);
        } else {
            // Without summary items only the result message is shown
            inputDialogs.createAlertDialog(tableViewStackPane, result.getTitle(), result.getMessage());
        }
    }

    /**
     * Cancel button on the download progress dialog. It cancels the task, closes the dialog and
     * clears the flag.
     */
    private void _lambda$downloadParametersCSV$40(Task<?> task, InputDialogs inputDialogs, ActionEvent event) {
        task.cancel();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Download failure handler. It does the same cleanup and uses the same "Unknown error."
     * fallback as the upload failure handler.
     */
    private void _lambda$downloadParametersCSV$39(LoadingScreen loadingScreen, InputDialogs inputDialogs,
                                     Task<?> task, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        Throwable ex = task.getException();
        String errorMessage = ex != null && ex.getMessage() != null ? ex.getMessage() : "Unknown error.";

        inputDialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter download failed.\n\n" + errorMessage);
    }

    /**
     * Cleanup only for the download, with no alert.
     */
    private void _lambda$downloadParametersCSV$38(LoadingScreen loadingScreen, InputDialogs inputDialogs, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;
    }

    /**
     * Download success handler. After cleanup it shows a fixed confirmation, since the task's
     * value is not read here.
     */
    private void _lambda$downloadParametersCSV$37(LoadingScreen loadingScreen, InputDialogs inputDialogs, WorkerStateEvent event) {
        loadingScreen.getLoadingProgressLabel().textProperty().unbind();
        inputDialogs.getDialog().close();

        dialogOpened = false;

        inputDialogs.createAlertDialog(tableViewStackPane, "Update!", "Parameters have been downloaded.");
    }

    /**
     * Runs when the task that loads the edit fields succeeds. The returned array must hold at
     * least three entries, title, description and value, at indexes 0 to 2; fewer entries throw an
     * ArrayIndexOutOfBoundsException.
     */
    private void _lambda$changeParameterValue$36(Task<String[]> task, InputDialogs inputDialogs, Parameter selectedParameter,
                                             WorkerStateEvent event) {
        String[] parameterValueArray = task.getValue();

        // String Array for all fields
        String editTitle = parameterValueArray[0];
        String editDescription = parameterValueArray[1];
        String editValue = parameterValueArray[2];

        // The dialog is built first, because the OK and Cancel buttons wired below belong to this
        // dialog.
        inputDialogs.createEditParameterDialog(tableViewStackPane, editTitle, editDescription, editValue);

        dialogOpened = true;

        // selectedParameter was captured when the edit started, so OK acts on that row even if the
        // table selection has changed since.
        inputDialogs.getOkButton().setOnAction(event1 -> _lambda$changeParameterValue$34(inputDialogs, selectedParameter, event1));
        inputDialogs.getCancelButton().setOnAction(event1 -> _lambda$changeParameterValue$35(inputDialogs, event1));
    }

    /**
     * Cancel in the edit dialog closes it and clears the flag; it does not touch any parameter.
     */
    private void _lambda$changeParameterValue$35(InputDialogs inputDialogs, ActionEvent event) {
        inputDialogs.getDialog().close();
        dialogOpened = false;
    }
}
