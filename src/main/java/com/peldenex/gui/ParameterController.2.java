/*
 * Moves drive parameters between the Parameter Screen and CSV files. For a download, the user
 * picks a save path on the JavaFX thread, then a daemon Task writes the shared static driveBus to
 * CSV while a loading dialog shows its progress messages. For an upload, the code reads a CSV and
 * stops on menu map conflicts. It then builds the list of changed values, lets the user check
 * which ones to apply, and runs a daemon Task that writes each approved value over the CAN bus,
 * reads it back to verify it, rolls back failed writes and records one result row per write. The
 * upload compares against masterFilteredParameterList, so that list and driveBus must be filled
 * before either action runs; the returned ParameterUploadResult feeds the scrollable summary
 * window.
 */
package com.peldenex.gui;
import com.peldenex.data.enums.PasswordEnum;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.filehandling.CsvHandling;
import com.peldenex.gui.conflictHelpers.ParameterUploadResult;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.LoadingScreen;
import com.peldenex.gui.uploadHelpers.ParameterUploadChange;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Every dialog, file chooser and summary window here is attached through tableViewStackPane's
 * scene and window, so the view must be loaded and on screen before any of these methods run.
 */
public class ParameterController {

    // Constants declared here
    private static final double LOADING_DIALOG_PAUSE_SECONDS = 0.75;
    /**
     * Fixed scene width of the summary window in pixels; the stage may be narrowed to 80 less,
     * which is 820.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_WINDOW_WIDTH = 900;
    /**
     * Upper bound for the summary scene height; the table's preferred height is capped at 120 less
     * (500) to leave room for the message label and the button row.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_WINDOW_HEIGHT = 620;
    /**
     * Estimated pixel height of one summary row, used in both the table and the scene height
     * formulas; rows with wrapped text can still grow past it.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_ROW_HEIGHT = 38;
    /**
     * Added once to the row total when sizing the table, to allow for the column header.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_HEADER_HEIGHT = 45;
    /**
     * Lower bound for the table's preferred height, so a summary with only a few rows still gets a
     * usable table.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_MIN_TABLE_HEIGHT = 240;
    /**
     * Lower bound for both the initial scene height and the stage's minimum height.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_MIN_WINDOW_HEIGHT = 380;
    /**
     * Added to the row total when sizing the scene, to allow for the padding, message label and
     * buttons around the table.
     */
    private static final double PARAMETER_UPLOAD_SUMMARY_TOTAL_PADDING = 170;
    /**
     * Resource path resolved against this class's package; it is added to the summary scene only
     * when the stylesheets copied from the main scene don't already include it.
     */
    private static final String APPLICATION_CSS = "view/application.css";

    // FXML items declared here
    @FXML private StackPane tableViewStackPane;
    /**
     * After an upload this table is refreshed on the JavaFX thread, so values written to the
     * drives become visible.
     */
    @FXML private TableView<Parameter> parameterTableView;

    // Drive bus shared by the controller
    public static DriveBus driveBus;

    // Non-static, private declarations
    private final ObservableList<Parameter> masterFilteredParameterList = FXCollections.observableArrayList();
    /**
     * Set to true just before each download or upload task thread is started.
     */
    private boolean dialogOpened;

    /**********************************************************************************************************
     * BUTTON SECTION - Upload/Download
     **********************************************************************************************************/
    // Check whether the drive password grants write access at the parameter's access level
    private boolean hasWritePermission(Parameter parameter, String password) {
        // Trimmed so that padded access-level text still matches. The levels form a ladder: the
        // Factory password passes every level, Advanced passes Advanced and Basic, and Basic
        // passes only Basic.
        String level = parameter.getAccessLevel().trim();

        // Basic-level parameters accept any of the three passwords, each compared
        // case-insensitively.
        if (level.equalsIgnoreCase("Basic")) {
            return password.equalsIgnoreCase(PasswordEnum.BASIC.getPassword()) ||
                    password.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword()) ||
                    password.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword());
        }

        // Advanced-level parameters reject the Basic password.
        if (level.equalsIgnoreCase("Advanced")) {
            return password.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword()) ||
                    password.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword());
        }

        // Factory-level parameters accept only the Factory password.
        if (level.equalsIgnoreCase("Factory")) {
            return password.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword());
        }

        // Any other level text denies the write, so a parameter with an unrecognised level is
        // reported as a permission failure.
        return false;
    }

    // Open FileChooser interface to verify download file save location
    private void downloadParametersCSV() throws IOException{
        // Supplies the remembered parameter folder as the chooser's starting point; the task
        // stores the new path only after a write that wasn't cancelled.
        ConfigFileHandling csvHandling = new ConfigFileHandling();

        // Create FileChooser object
        FileChooser csvDownloadFC = new FileChooser();

        // Create and add extension filter for the FileChooser object
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        csvDownloadFC.getExtensionFilters().add(extFilterCSV);

        // Set FileChooser's initial directory
        csvDownloadFC.setInitialDirectory(csvHandling.getParamLastDirectory());

        // An invalid remembered folder makes the save dialog throw IllegalArgumentException; the
        // catch below resets the folder and runs this whole method again.
        try {
            // Verify path given by user
            Stage stage = (Stage) tableViewStackPane.getScene().getWindow();
            // Blocks on the JavaFX thread until the user picks a file or closes the dialog; null
            // means the dialog was closed and nothing happens.
            File file = csvDownloadFC.showSaveDialog(stage);

            // If good, display progress, otherwise ignore downloading operation
            if (file != null) {
                // Create LoadingScreen object
                LoadingScreen loadingScreen = new LoadingScreen();

                // Create InputDialogs object
                InputDialogs notifyUser = new InputDialogs();
                // The dialog is shown before the task exists; its progress label is bound to the
                // task's messages a few steps later.
                notifyUser.createProgressLoadingDialog(tableViewStackPane, loadingScreen);

                // Set MessageLabel1 text
                if(notifyUser.getMessageLabel1() != null){
                    notifyUser.getMessageLabel1().setText("Downloading Parameters.");
                }

                // Background task that writes the CSV file
                Task<Void> task = createDownloadParametersCsvTask(file, csvHandling);

                // Stream when a new message sent from task is observed, update the label text field
                loadingScreen.getLoadingProgressLabel().textProperty().bind(task.messageProperty());

                // New dialog opened
                dialogOpened = true;

                // If the download is successful
                task.setOnSucceeded(event -> _lambda$downloadParametersCSV$37(loadingScreen, notifyUser, event));

                // If the user selects the Cancel button
                task.setOnCancelled(event -> _lambda$downloadParametersCSV$38(loadingScreen, notifyUser, event));

                // If the download failed to complete
                task.setOnFailed(event -> _lambda$downloadParametersCSV$39(loadingScreen, notifyUser, task, event));

                // Set ActionEvent so the cancel button can abort task operation
                notifyUser.getCancelButton().setOnAction(event -> _lambda$downloadParametersCSV$40(task, notifyUser, event));

                // Start the download task as a non-blocking daemon thread
                Thread thread = new Thread(task);
                // A daemon thread doesn't keep the JVM alive if the window closes mid-write. All
                // handlers are attached before start, so no state change of the task can be
                // missed; JavaFX runs those handlers on the application thread.
                thread.setDaemon(true);
                thread.start();
            }

            /*
             * If user types in invalid path in File Explorer window then
             * catch error caused by file path var and will open file explorer
             * window. If user selects no path and closes window normally then
             * file would be null and boolean check should fail
             */
        }catch(IllegalArgumentException ileg) {
            // Set to default dir "C:\"
            csvHandling.setParamLastDirectory("C:\\");
            csvDownloadFC.setInitialDirectory(csvHandling.getParamLastDirectory());
            // Recursive retry: a fresh chooser is built from the reset folder, and the method
            // recurses again if that folder is also rejected.
            downloadParametersCSV();
        }
    }

    /**
     * Create a background task that saves parameter data to a CSV file.
     *
     * The FileChooser stays on the JavaFX application thread. This task performs only the
     * file-writing work away from the UI thread and sends progress messages back through
     * updateMessage(), which are displayed by the loading dialog label.
     *
     * @param file selected CSV destination
     * @param configFileHandling configuration helper used to remember the selected folder
     * @return task that saves the CSV file
     */
    private Task<Void> createDownloadParametersCsvTask(File file, ConfigFileHandling configFileHandling) {
        // Task constructor created here
        return new Task<Void>() {
            // Runs on the background thread. Messages passed to updateMessage reach the bound
            // label on the JavaFX thread, so no UI object is touched here.
            @Override protected Void call() throws Exception {
                // Ensure that the dialog is visible for a short time
                long startedAtMillis = System.currentTimeMillis();

                updateMessage("0%");

                // Calling saveCsvFile to write the parameters
                CsvHandling csvHandling = new CsvHandling();
                // The CSV writer receives the shared driveBus rather than the table's list, and
                // each progress text it reports is forwarded straight to updateMessage.
                csvHandling.saveCsvFile(driveBus, file, message -> updateMessage(message));

                // Operation completes, message 100% displayed
                if (!isCancelled()) {
                    // The folder memory and the final 100% are skipped when the task was cancelled
                    // during the write.
                    configFileHandling.setParamLastDirectory(file.getPath());
                    updateMessage("100%");
                }

                // Calculating dialog duration time
                long elapsedMillis = System.currentTimeMillis() - startedAtMillis;
                // Pads the dialog to a minimum of 750 ms on screen. A write taking 200 ms leaves
                // 750 - 200 = 550 ms of sleep; a write taking 900 ms gives a negative remainder
                // and no sleep.
                long pauseMillis = (long) (LOADING_DIALOG_PAUSE_SECONDS * 1000);
                long remainingMillis = pauseMillis - elapsedMillis;

                // Checking if pause time has been met
                if (remainingMillis > 0 && !isCancelled()) {
                    // The pause is skipped once the task has been cancelled, so cancelling doesn't
                    // wait out the minimum display time.
                    Thread.sleep(remainingMillis);
                }

                return null;
            }
        };
    }

    // Open FileChooser interface to select the application CSV upload file.
    // This method reads the selected CSV, lets the user review the changes and starts the upload task.
    // The actual writing is handled in "runParameterCsvUpload".
    // The background task for uploading is created in "createUploadParametersCsvTask".
    private void uploadParametersCsv() throws IOException {
        // Creating Parameters Objects
        ObservableList<Parameter> importedParameterList = FXCollections.observableArrayList();
        // This is the config helper despite its name. The upload keeps its folder under the
        // serial-directory setting, which is separate from the parameter-directory setting used by
        // the download.
        ConfigFileHandling csvHandling = new ConfigFileHandling();
        InputDialogs notifyUser = new InputDialogs();

        // Creating CsvHandling Object
        CsvHandling csvHandlingParameter = new CsvHandling();

        // Create FileChooser object and set title
        FileChooser csvUploadFC = new FileChooser();
        csvUploadFC.setTitle("Open .CSV File");

        // Set FileChooser's initial directory
        csvUploadFC.setInitialDirectory(csvHandling.getSerialLastDirectory());

        /*
         * Not entire stack trace for IllegalArgumentException i.e.,
         * DIR location
         * file path var may be invalid
         * User may type wrong or invalid value into textfield
         * This catch will allow application to continue normal operation
         * for retrying right directory path
         */
        try {
            // Verify path given by user
            Stage stage = (Stage) tableViewStackPane.getScene().getWindow();
            // null when the user closes the dialog without choosing a file, which ends the method
            // silently.
            File file = csvUploadFC.showOpenDialog(stage);

            // If good, display progress, otherwise ignore uploading operation
            if(file != null) {
                // Reading and adding parameters to the importedParametersList
                importedParameterList.addAll(csvHandlingParameter.readCSVFile(file));

                // Update upload folder path
                csvHandling.setSerialLastDirectoryConfig(file.getPath());

                // Conflicts are checked here, before any review or write, and any conflict aborts
                // the whole upload. This is why the task below is told not to check again.
                List<MenuMapConflict> menuMapConflicts = getParameterUploadMenuMapConflicts(importedParameterList);

                if (!menuMapConflicts.isEmpty()) {
                    showMenuMapConflictWindow(menuMapConflicts);
                    return;
                }

                // Only parameters whose values differ are returned, so an unchanged file ends with
                // the alert below instead of an empty review table.
                List<ParameterUploadChange> changeList = getParameterUploadChanges(importedParameterList);

                if (changeList.isEmpty()) {
                    notifyUser.createAlertDialog(tableViewStackPane, "Update!", "No parameter changes are required. The current parameters match the imported parameters.");
                    return;
                }

                // Returns only the rows the user left checked; an empty list ends the upload
                // without any write.
                List<ParameterUploadChange> selectedChanges = showParameterUploadReviewWindow(
                        changeList,
                        "Review the parameter changes below. Only checked parameters will be changed."
                );

                if (selectedChanges.isEmpty()) {
                    return;
                }

                ObservableList<Parameter> approvedParameterList = FXCollections.observableArrayList();

                // Turns each reviewed change back into the parameter read from the CSV, keeping
                // the review order, which becomes the write order.
                for (ParameterUploadChange parameterChange : selectedChanges) {
                    approvedParameterList.add(parameterChange.getImportedParameter());
                }

                // Create LoadingScreen object
                LoadingScreen loadingScreen = new LoadingScreen();

                // Show the progress loading dialog
                notifyUser.createProgressLoadingDialog(tableViewStackPane, loadingScreen);

                // Set MessageLabel1 text
                if(notifyUser.getMessageLabel1() != null) {
                    notifyUser.getMessageLabel1().setText("Uploading Parameters.");
                }

                // Background task that writes the approved parameters
                Task<ParameterUploadResult> task = createUploadParametersCsvTask(approvedParameterList);

                // Stream when a new message sent from task is observed, update the label text field
                loadingScreen.getLoadingProgressLabel().textProperty().bind(task.messageProperty());

                // New dialog opened
                dialogOpened = true;

                // If the upload completed successfully
                task.setOnSucceeded(event -> _lambda$uploadParametersCsv$41(loadingScreen, notifyUser, task, event));

                // If the user selects the Cancel button
                task.setOnCancelled(event -> _lambda$uploadParametersCsv$42(loadingScreen, notifyUser, event));

                // If the upload failed to complete
                task.setOnFailed(event -> _lambda$uploadParametersCsv$43(loadingScreen, notifyUser, task, event));

                // Set ActionEvent so the cancel button can abort task operation
                notifyUser.getCancelButton().setOnAction(event -> _lambda$uploadParametersCsv$44(task, notifyUser, event));

                // Start the upload task as a non-blocking daemon thread
                Thread thread = new Thread(task);
                // Same daemon-thread pattern as the download; the upload's handlers receive the
                // task so they can read its ParameterUploadResult.
                thread.setDaemon(true);
                thread.start();
            }

        }catch(IOException ioe) {
            // Read failures end the upload with a warning, before any dialog, task or write
            // exists.
            notifyUser.createAlertDialog(tableViewStackPane, "Warning!", getCsvReadFailureMessage(ioe));
            return;
        }catch(IllegalArgumentException ileg) {
            // Set to default dir "C:\"
            csvHandling.setSerialLastDirectoryConfig("C:\\");
            csvUploadFC.setInitialDirectory(csvHandling.getSerialLastDirectory());
            // Same recursive retry as the download, using the serial-directory setting.
            uploadParametersCsv();
        }
    }

    /**
     * Create a background task for uploading the parameter CSV.
     *
     * The file has already been selected and reviewed by the user. This task performs the
     * actual writing of the confirmed upload list. All live DriveBus writes are handled
     * in runParameterCsvUpload().
     *
     * @param importedParameterList parameters selected through the review table
     * @return filled result used to build the final parameter upload summary
     */
    private Task<ParameterUploadResult> createUploadParametersCsvTask(ObservableList<Parameter> importedParameterList) {
        // Ordinary exceptions are turned into a returned warning result, so the task still ends as
        // succeeded and the success handler receives the warning. Only Throwables that aren't
        // Exceptions reach the failed handler.
        return new Task<ParameterUploadResult>() {
            @Override protected ParameterUploadResult call() {
                try {
                    // Passes false because uploadParametersCsv already checked for menu map
                    // conflicts on the JavaFX thread before the review.
                    return runParameterCsvUpload(importedParameterList, message -> updateMessage(message), false);
                } catch (Exception e) {
                    e.printStackTrace();

                    // This result carries only a title and a message, with no summary rows.
                    return new ParameterUploadResult(
                            "Warning!",
                            "Parameter upload has encountered an unexpected problem and aborted!\n\nError: " + e.getMessage()
                    );
                }
            }
        };
    }

    /**
     * Main compare, write, and verification method for the Parameter Screen CSV upload feature.
     *
     * Compares the imported CSV list against the live masterFilteredParameterList, skips unchanged,
     * read-only, and history-only values, writes supported changed values to the DriveBus, then
     * reloads the written value and verifies the write before refreshing the Parameter Screen display.
     *
     * @param importedParameterList parameters selected for upload after user review
     * @param progressConsumer sends progress percentage/status text back to the loading dialog
     * @return upload result with the summary data
     */
    private ParameterUploadResult runParameterCsvUpload(ObservableList<Parameter> importedParameterList, Consumer<String> progressConsumer) {
        // Overload that always checks for menu map conflicts before writing, for callers that
        // haven't done so themselves.
        return runParameterCsvUpload(importedParameterList, progressConsumer, true);
    }

    private ParameterUploadResult runParameterCsvUpload(
            ObservableList<Parameter> importedParameterList,
            Consumer<String> progressConsumer,
            boolean verifyMenuMapBeforeUpload
    ) {

        // Declarations and initializations
        String driveStringPassword = "0";
        // Used as the progress denominator; it includes rows that will be skipped, because every
        // row advances the percentage.
        int uploadListSize = importedParameterList.size();
        // Every processed row adds exactly one to success, fail or skip, so their sum equals the
        // number of rows handled. Only success and fail rows get a summary item; skipped rows
        // leave no line in the table.
        int uploadCount = 0;
        int successCount = 0;
        int failCount = 0;
        int skipCount = 0;
        List<ParameterUploadSummaryItem> summaryItemList = new ArrayList<>();

        // Sent before the conflict check, so the dialog shows a starting value even when the
        // method returns early.
        progressConsumer.accept("0%");

        // A conflict returns before any bus traffic, with the conflicts carried in the result.
        if (verifyMenuMapBeforeUpload) {
            List<MenuMapConflict> menuMapConflicts = getParameterUploadMenuMapConflicts(importedParameterList);

            if (!menuMapConflicts.isEmpty()) {
                return new ParameterUploadResult(
                        "Warning!",
                        "Parameter upload aborted due to a Menu Map conflict.",
                        menuMapConflicts
                );
            }
        }

        // Iterate through list of imported parameters to compare
        for(Parameter importedParameterListObject: importedParameterList) {
            // Check if the current upload thread has been interrupted
            if (Thread.currentThread().isInterrupted()) {
                // The interrupt flag is tested once per row, before any work on it. If the thread
                // was interrupted, for example by Task.cancel(true), the counts and rows gathered
                // so far are returned with the final true marking the pass as stopped.
                return new ParameterUploadResult(
                        "Parameter Upload Summary",
                        buildParameterUploadSummaryMessage(successCount, failCount, skipCount, true),
                        Collections.emptyList(),
                        summaryItemList
                );
            }

            // Update the current percent finished in Loading Dialog
            uploadCount++;
            // Progress is advanced before the skip tests, so skipped rows also move the bar.
            updateUploadProgress(progressConsumer, uploadCount, uploadListSize);

            // Don't modify read only parameters
            if (importedParameterListObject.getAccessLevel().equalsIgnoreCase("Monitor Only")) {
                // Skipped before matching, even when the file holds a new value for the parameter.
                skipCount++;
                continue;
            }

            // Don't modify parameter history records
            if(importedParameterListObject.getParameterLocation().startsWith("H")){
                // Any location beginning with an upper-case H is skipped; the test is
                // case-sensitive.
                skipCount++;
                continue;
            }

            // Stays false when no table row matches; the row is then counted as skipped after the
            // inner loop.
            boolean foundMatchingParameter = false;

            // Iterate all parameters to compare map location and id number
            for(Parameter masterParameter: masterFilteredParameterList) {
                // Identity is decided by parameterIdentityMatches. Only the first match is used,
                // because every path through the matched branch ends in a break.
                if(!parameterIdentityMatches(masterParameter, importedParameterListObject)) {
                    continue;
                }

                foundMatchingParameter = true;
                String originalParameterListValue = masterParameter.getCurrentValue();
                String importedRequestedValue = importedParameterListObject.getCurrentValue();
                // The normalized form is used for the comparison, the range check, the scaling and
                // the numeric verification. The raw CSV text is kept for the summary and for
                // scroll-text writes.
                String importedValueForWrite = normalizeImportedParameterValueForWrite(masterParameter, importedRequestedValue);

                // Only upload if imported value is different from current value
                if(!parameterValuesMatch(masterParameter.getCurrentValue(), importedValueForWrite)) {
                    // Get parameter password
                    for(Drive driveObject: driveBus.getDrives()) {
                        // The password comes from the drive with the matching index. If no drive
                        // matches, driveStringPassword keeps the value found for an earlier row,
                        // or "0" before any match, and that value is what hasWritePermission
                        // checks.
                        if(importedParameterListObject.getDriveIndex() == driveObject.getDriveIndex()) {
                            driveStringPassword = driveObject.getPassword();
                            break;
                        }
                    }

                    // Skip write if user password does not meet the parameter's restricted access level
                    if(!hasWritePermission(masterParameter, driveStringPassword)) {
                        // A refused row is reported with the unchanged table value as Final and
                        // causes no bus traffic; the break leaves the inner loop before the skip
                        // count at its end.
                        failCount++;
                        summaryItemList.add(new ParameterUploadSummaryItem(
                                "Failed",
                                masterParameter.getDriveName(),
                                masterParameter.getParameterLocation(),
                                masterParameter.getDescription(),
                                originalParameterListValue,
                                importedRequestedValue,
                                masterParameter.getCurrentValue(),
                                "Permission level too low. Parameter was not changed."
                        ));
                        break;
                    }

                    // Verify that we still have a connection with the CAN Bus
                    if(!driveBus.verifyCanConnection()) {
                        // The connection is checked again for every changed row, so a bus that
                        // drops mid-upload makes each remaining changed row fail in turn rather
                        // than stopping the loop.
                        failCount++;
                        summaryItemList.add(new ParameterUploadSummaryItem(
                                "Failed",
                                masterParameter.getDriveName(),
                                masterParameter.getParameterLocation(),
                                masterParameter.getDescription(),
                                originalParameterListValue,
                                importedRequestedValue,
                                masterParameter.getCurrentValue(),
                                "CAN connection failed before write. Parameter was not changed."
                        ));
                        break;
                    }

                    // Wait half a second after verifying a can connection
                    try {
                        // Fixed 500 ms pause for each changed row, so ten changes take at least
                        // five seconds.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Restore the thread interruption status.
                        Thread.currentThread().interrupt();

                        // An interrupt during the sleep clears the flag; restoring it keeps the
                        // thread marked as interrupted. The early return carries the results so
                        // far, marked as stopped.
                        return new ParameterUploadResult(
                                "Parameter Upload Summary",
                                buildParameterUploadSummaryMessage(successCount, failCount, skipCount, true),
                                Collections.emptyList(),
                                summaryItemList
                        );
                    }

                    // Log the values for this write
                    System.out.println();
                    // Console log of the row about to be written, printed before the type decides
                    // whether a write happens at all.
                    System.out.println(masterParameter.getDriveName() + " - " + masterParameter.getParameterLocation() + " - " + masterParameter.getDescription());
                    System.out.println("Original Parameter Value: " + originalParameterListValue);
                    System.out.println("Imported Requested Value: " + importedRequestedValue);
                    System.out.println("Imported Value For Write: " + importedValueForWrite);

                    // For Scroll-text values // Type 3
                    if(importedParameterListObject.getType().equalsIgnoreCase("3")) {
                        // The type is read from the imported row, not from the matching table row.
                        try {
                            // "Reset To Default" values are converted through ResetToDefaultEnum,
                            // other scroll-text values through their text id
                            int dataTypeVal;

                            // The description text chooses the conversion and is compared
                            // case-insensitively.
                            if(importedParameterListObject.getDescription().equalsIgnoreCase("Reset To Default")) {
                                dataTypeVal = ResetToDefaultEnum.stringToIntVal(importedRequestedValue);
                            } else{
                                // parseInt throws on text that isn't an integer, and the catch
                                // below turns that into a rollback.
                                dataTypeVal = Integer.parseInt(importedParameterListObject.getTextIdValue(importedRequestedValue));
                            }

                            // Write the new data to the drive through the CAN Bus
                            driveBus.setParameter(masterParameter.getDriveIndex(), masterParameter.getIdNumber(), dataTypeVal);

                            // Verify the write operation. Roll back if value did not write.
                            if (driveBus.verifyDriveParameterWrite(masterParameter, importedRequestedValue)) {
                                // The final value is read back from the drive instead of copying
                                // the request, so the table and the summary show what the drive
                                // now holds.
                                String finalMasterParameterListValue = driveBus.getNewParameterValue(masterParameter);
                                updateUploadedParameterDisplay(masterParameter, finalMasterParameterListValue);
                                successCount++;
                                summaryItemList.add(new ParameterUploadSummaryItem(
                                        "Success",
                                        masterParameter.getDriveName(),
                                        masterParameter.getParameterLocation(),
                                        masterParameter.getDescription(),
                                        originalParameterListValue,
                                        importedRequestedValue,
                                        finalMasterParameterListValue,
                                        "Write verified."
                                ));
                            } else {
                                // The rollback helper builds the failed summary row itself.
                                ParameterUploadSummaryItem rollbackSummaryItem = rollbackScrollTextParameter(masterParameter, originalParameterListValue, importedRequestedValue);
                                failCount++;
                                summaryItemList.add(rollbackSummaryItem);
                            }
                        } catch (Exception e) {
                            // Any exception, including one thrown by setParameter, is treated as a
                            // possibly partial write, so the original value is restored.
                            e.printStackTrace();
                            // Put value back to its original value (as to not confuse the user)
                            ParameterUploadSummaryItem rollbackSummaryItem = rollbackScrollTextParameter(masterParameter, originalParameterListValue, importedRequestedValue);
                            failCount++;
                            summaryItemList.add(rollbackSummaryItem);
                        }
                    }
                    //for read only parameters // Type 1
                    else if(importedParameterListObject.getType().equalsIgnoreCase("1")) {
                        // Type 1 rows that already passed the permission, connection and pause
                        // steps are counted as skipped, with no write and no summary row.
                        skipCount++;
                    }
                    //for numeric parameters
                    else{
                        try {
                            // All three values are parsed as BigDecimal so the range test is exact
                            // for decimals. For example, with min 0, max 100 and a value of 100.5,
                            // compareTo returns above 0 and the row fails.
                            BigDecimal importedRequestedNumber = new BigDecimal(importedValueForWrite.trim());
                            BigDecimal minimumNumber = new BigDecimal(masterParameter.getMinValue().trim());
                            BigDecimal maximumNumber = new BigDecimal(masterParameter.getMaxValue().trim());

                            // Only write values that are between the minimum and maximum supported drive values.
                            if(importedRequestedNumber.compareTo(minimumNumber) < 0 || importedRequestedNumber.compareTo(maximumNumber) > 0) {
                                // The bounds are inclusive: a value equal to min or max is
                                // written.
                                failCount++;
                                summaryItemList.add(new ParameterUploadSummaryItem(
                                        "Failed",
                                        masterParameter.getDriveName(),
                                        masterParameter.getParameterLocation(),
                                        masterParameter.getDescription(),
                                        originalParameterListValue,
                                        importedRequestedValue,
                                        masterParameter.getCurrentValue(),
                                        "Imported value must be between " + masterParameter.getMinValue() + " and " + masterParameter.getMaxValue() + ". Parameter was not changed."
                                ));
                                // Leaves the inner loop without reaching the skip count below.
                                break;
                            }

                            // Convert formatted value to its unformatted form for writing to drive
                            int unformattedValue = getScaledParameterValue(masterParameter, importedValueForWrite);
                            // Logs the integer that is actually sent on the bus, after scaling.
                            System.out.println("Imported Value Scaled to Int: " + unformattedValue + "\n");

                            // Write the new data to the drive through the CAN Bus
                            driveBus.setParameter(masterParameter.getDriveIndex(), masterParameter.getIdNumber(), unformattedValue);

                            // Verify the write operation. Roll back if value did not write.
                            if (driveBus.verifyDriveParameterWrite(masterParameter, importedValueForWrite)) {
                                String finalMasterParameterListValue = driveBus.getNewParameterValue(masterParameter);
                                updateUploadedParameterDisplay(masterParameter, finalMasterParameterListValue);
                                successCount++;
                                summaryItemList.add(new ParameterUploadSummaryItem(
                                        "Success",
                                        masterParameter.getDriveName(),
                                        masterParameter.getParameterLocation(),
                                        masterParameter.getDescription(),
                                        originalParameterListValue,
                                        importedRequestedValue,
                                        finalMasterParameterListValue,
                                        "Write verified."
                                ));
                            } else {
                                // The numeric rollback receives both the raw and the normalized
                                // values for its summary row.
                                ParameterUploadSummaryItem rollbackSummaryItem = rollbackNumericParameter(masterParameter, originalParameterListValue, importedRequestedValue, importedValueForWrite);
                                failCount++;
                                summaryItemList.add(rollbackSummaryItem);
                            }
                        } catch (NumberFormatException nfe) {
                            // Reached when the value, min or max isn't a number.
                            // NumberFormatException extends IllegalArgumentException, so this
                            // catch must stay ahead of the next one to keep its own message.
                            failCount++;
                            summaryItemList.add(new ParameterUploadSummaryItem(
                                    "Failed",
                                    masterParameter.getDriveName(),
                                    masterParameter.getParameterLocation(),
                                    masterParameter.getDescription(),
                                    originalParameterListValue,
                                    importedRequestedValue,
                                    masterParameter.getCurrentValue(),
                                    "Invalid numeric value. Parameter was not changed."
                            ));
                        } catch (IllegalArgumentException | ArithmeticException e) {
                            // Takes the IllegalArgumentException or ArithmeticException thrown
                            // while scaling the value to an int; no write has happened at that
                            // point.
                            e.printStackTrace();
                            failCount++;
                            summaryItemList.add(new ParameterUploadSummaryItem(
                                    "Failed",
                                    masterParameter.getDriveName(),
                                    masterParameter.getParameterLocation(),
                                    masterParameter.getDescription(),
                                    originalParameterListValue,
                                    importedRequestedValue,
                                    masterParameter.getCurrentValue(),
                                    "Unable to scale imported value. Parameter was not changed."
                            ));
                        }
                    }

                    // Skip all next matching name occurrences
                    break;
                }

                // Reached only when the matched value already equals the imported one: the row is
                // counted as skipped and the search stops.
                skipCount++;
                break;
            }

            if(!foundMatchingParameter) {
                skipCount++;
            }
        }

        // Refresh on GUI JavaFX Thread
        Platform.runLater(() -> parameterTableView.refresh());

        // Update progress bar to 100%
        progressConsumer.accept("100%");

        // Normal end: false marks a complete pass, and an empty conflict list is passed because
        // any conflict would have returned earlier.
        return new ParameterUploadResult(
                "Parameter Upload Summary",
                buildParameterUploadSummaryMessage(successCount, failCount, skipCount, false),
                Collections.emptyList(),
                summaryItemList
        );
    }

    /**
     * Show a scrollable parameter upload summary window.
     *
     * The compare/write work is completed inside runParameterCsvUpload().
     * Every summary row shows Status, Drive, Location, Description, Original,
     * Requested, Final and Notes.
     *
     * @param parameterUploadResult the result returned by the upload task
     */
    private void showParameterUploadSummaryWindow(ParameterUploadResult parameterUploadResult) {
        // Verifying that result object includes a summary table item list
        if (parameterUploadResult == null || !parameterUploadResult.hasUploadSummaryItems()) {
            // Nothing is shown for a null result or a result without rows, such as a task warning
            // or an upload where every row was skipped.
            return;
        }

        // Creating observable table and list elements to display in upload summary
        ObservableList<ParameterUploadSummaryItem> summaryItemRows = FXCollections.observableArrayList(
                parameterUploadResult.getSummaryItems()
        );

        TableView<ParameterUploadSummaryItem> summaryTable = new TableView<>(summaryItemRows);
        summaryTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // A non-positive fixed cell size turns fixed sizing off, so rows with wrapped Description
        // or Notes text can grow taller.
        summaryTable.setFixedCellSize(-1);
        // The table won't shrink below 780, and CONSTRAINED_RESIZE_POLICY spreads the width across
        // the columns.
        summaryTable.setMinWidth(780);
        // Preferred height is 45 plus 38 per row, held between 240 and 500. For example, 3 rows
        // give 159, which becomes 240; 12 rows give 501, which becomes 500.
        summaryTable.setPrefHeight(Math.min(
                PARAMETER_UPLOAD_SUMMARY_WINDOW_HEIGHT - 120,
                Math.max(
                        PARAMETER_UPLOAD_SUMMARY_MIN_TABLE_HEIGHT,
                        PARAMETER_UPLOAD_SUMMARY_HEADER_HEIGHT + (summaryItemRows.size() * PARAMETER_UPLOAD_SUMMARY_ROW_HEIGHT)
                )
        ));
        // An unbounded maximum size, together with the Vgrow below, lets the table take any extra
        // height when the window is resized.
        summaryTable.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Intializing table columns and displaying parameter information
        TableColumn<ParameterUploadSummaryItem, String> statusCol = new TableColumn<>("Status");
        // Each column reads one field of the summary item as text; the eight columns follow the
        // field order of ParameterUploadSummaryItem's constructor.
        statusCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$46(cellData));
        statusCol.setMinWidth(85);
        statusCol.setPrefWidth(90);

        TableColumn<ParameterUploadSummaryItem, String> driveCol = new TableColumn<>("Drive");
        driveCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$47(cellData));
        driveCol.setMinWidth(100);
        driveCol.setPrefWidth(120);

        TableColumn<ParameterUploadSummaryItem, String> locationCol = new TableColumn<>("Location");
        locationCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$48(cellData));
        locationCol.setMinWidth(75);
        locationCol.setPrefWidth(80);

        TableColumn<ParameterUploadSummaryItem, String> descriptionCol = new TableColumn<>("Description");
        descriptionCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$49(cellData));
        descriptionCol.setMinWidth(160);
        descriptionCol.setPrefWidth(190);

        TableColumn<ParameterUploadSummaryItem, String> originalCol = new TableColumn<>("Original");
        originalCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$50(cellData));
        originalCol.setMinWidth(90);
        originalCol.setPrefWidth(105);

        TableColumn<ParameterUploadSummaryItem, String> requestedCol = new TableColumn<>("Requested");
        requestedCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$51(cellData));
        requestedCol.setMinWidth(90);
        requestedCol.setPrefWidth(105);

        TableColumn<ParameterUploadSummaryItem, String> finalCol = new TableColumn<>("Final");
        finalCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$52(cellData));
        finalCol.setMinWidth(90);
        finalCol.setPrefWidth(105);

        TableColumn<ParameterUploadSummaryItem, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(cellData -> _lambda$showParameterUploadSummaryWindow$53(cellData));
        notesCol.setMinWidth(180);
        notesCol.setPrefWidth(220);

        // Make the description and notes columns wrap their text
        makeWrappingSummaryColumn(descriptionCol);
        // Wrapping is applied only to the two free-text columns, which are the ones that can push
        // rows past the estimated row height.
        makeWrappingSummaryColumn(notesCol);

        // Setting values for columns in each row
        summaryTable.getColumns().setAll(
                statusCol,
                driveCol,
                locationCol,
                descriptionCol,
                originalCol,
                requestedCol,
                finalCol,
                notesCol
        );

        // Creating user helper label
        Label summaryMessageLabel = new Label(parameterUploadResult.getMessage());
        summaryMessageLabel.getStyleClass().add("dialog-message-label");
        summaryMessageLabel.setWrapText(true);
        // A minimum height equal to the preferred size stops a wrapped message from being cut off
        // when vertical space is tight.
        summaryMessageLabel.setMinHeight(Region.USE_PREF_SIZE);

        // Creating buttons for popup upload summary
        Button printButton = new Button("Print");
        Button closeButton = new Button("Close");
        // Marked as the default button, so pressing Enter activates Close.
        closeButton.setDefaultButton(true);

        // Setting data for print button
        printButton.setOnAction(actionEvent -> _lambda$showParameterUploadSummaryWindow$54(summaryTable, parameterUploadResult, actionEvent));

        // Button row
        HBox summaryButtonBox = new HBox(8, printButton, closeButton);
        summaryButtonBox.setAlignment(Pos.CENTER_RIGHT);

        // Creating vertical box with padding
        VBox summaryRoot = new VBox(10, summaryMessageLabel, summaryTable, summaryButtonBox);
        summaryRoot.setPadding(new Insets(15));
        // Only the table grows vertically; the label and the button row keep their natural
        // heights.
        VBox.setVgrow(summaryTable, Priority.ALWAYS);

        Stage summaryStage = new Stage();

        // Creating Icon logo
        URL iconImage = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
        // The icon is looked up relative to SamCan2GraphController's package; if the resource is
        // missing, the stage keeps its default icon.
        if (iconImage != null) {
            summaryStage.getIcons().add(new Image(iconImage.toString()));
        }

        // Positioned relative to the parameter pane before modality and the scene are set.
        centerStageOnNode(summaryStage, tableViewStackPane);

        // Creating pop-up windows
        summaryStage.initModality(Modality.WINDOW_MODAL);
        // The window title comes from the result, so it matches the title the upload produced.
        summaryStage.setTitle(parameterUploadResult.getTitle());

        // Scene height follows the row count within fixed limits
        Scene summaryScene = new Scene(
                summaryRoot,
                PARAMETER_UPLOAD_SUMMARY_WINDOW_WIDTH,
                Math.min(
                        PARAMETER_UPLOAD_SUMMARY_WINDOW_HEIGHT,
                        Math.max(
                                PARAMETER_UPLOAD_SUMMARY_MIN_WINDOW_HEIGHT,
                                PARAMETER_UPLOAD_SUMMARY_TOTAL_PADDING + (summaryItemRows.size() * PARAMETER_UPLOAD_SUMMARY_ROW_HEIGHT)
                        )
                )
        );
        // Copies the main window's stylesheets so the summary is styled like the rest of the
        // application.
        summaryScene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());

        URL applicationCss = ParameterController.class.getResource(APPLICATION_CSS);
        if (applicationCss != null) {
            String applicationCssExternalForm = applicationCss.toExternalForm();

            // Adds application.css only when it isn't already among the copied sheets, so it isn't
            // loaded twice.
            if (!summaryScene.getStylesheets().contains(applicationCssExternalForm)) {
                summaryScene.getStylesheets().add(applicationCssExternalForm);
            }
        }

        // Set the scene and the minimum window size
        summaryStage.setScene(summaryScene);
        // The stage can be narrowed to 820 wide and can't be made shorter than 380.
        summaryStage.setMinWidth(PARAMETER_UPLOAD_SUMMARY_WINDOW_WIDTH - 80);
        summaryStage.setMinHeight(PARAMETER_UPLOAD_SUMMARY_MIN_WINDOW_HEIGHT);

        // Close button action
        closeButton.setOnAction(actionEvent -> _lambda$showParameterUploadSummaryWindow$55(summaryStage, actionEvent));
        // show() doesn't wait, so this method returns while the summary window is still open.
        summaryStage.show();
    }

}
