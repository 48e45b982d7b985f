/*
 * Supports uploading CSV-imported parameter values to drives reached through the shared driveBus,
 * using masterFilteredParameterList as the drive-side reference. A menu map check pairs each
 * imported row with its closest drive row and lists every mismatch in a window that reports the
 * upload as aborted. The change path trims and normalizes imported values, compares them with
 * drive values, and lets the user untick rows in a modal review window. After a write fails
 * verification, the two rollback helpers rewrite, verify and read back the value. They then update
 * the table on the FX thread and return a "Failed" summary row, while progress and closing-message
 * text come from small helpers.
 */
package com.peldenex.gui;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.gui.conflictHelpers.MenuMapConflict;
import com.peldenex.gui.uploadHelpers.ParameterUploadChange;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.math.NumberUtils;

public class ParameterController {
	
    // The parent table view
	@FXML private StackPane tableViewStackPane;
    // The table view holding the parameter table
    @FXML private TableView<Parameter> parameterTableView;
	
    // Other Stuff
    public static DriveBus driveBus;
    
	// The master list of filtered communicated parameters
	private final ObservableList<Parameter> masterFilteredParameterList = FXCollections.observableArrayList();
	
	/**
	 * Builds the closing dialog text from counts the caller collects. For example, 5 successes, 1
	 * failure, 0 skips and no interruption give two count lines ending "Failures: 1". A skip count
	 * of 2 adds "Skipped by system: 2" on its own line, and an interruption adds a blank line and
	 * the notice last, after any skip line.
	 */
	private String buildParameterUploadSummaryMessage(int numSuccess,
	        int numFail,
	        int numSkip,
	        boolean wasInterrupted) {

	    String summaryMsg = "Parameter upload finished.\n\n"
	            + "Successful Changes: " + numSuccess + "\n"
	            + "Failures: " + numFail;

	    if (numSkip > 0) {
	        summaryMsg += "\nSkipped by system: " + numSkip;
	    }

	    if (wasInterrupted) {
	        summaryMsg += "\n\nUpload was interrupted before all selected parameters were processed.";
	    }

	    return summaryMsg;
	}
	
	/**
	 * Handles a parameter whose write could not be verified. It converts attemptedValue to the
	 * drive's scaled integer through getScaledParameterValue, sends it with setParameter, checks
	 * it with verifyDriveParameterWrite, then reads back the drive's value. The table is updated
	 * with the value that was read, and a "Failed" row is returned either way, so callers count
	 * this as a failure even when the rollback is confirmed.
	 */
	private ParameterUploadSummaryItem rollbackNumericParameter(Parameter param,
            String attemptedValue,
            String previousValue,
            String writeResponse) {

		boolean rollbackVerified = false;
		// Starts as attemptedValue so that, if any drive call throws, the table and summary show
		// that value rather than null, which updateUploadedParameterDisplay would ignore.
		String actualDriveValueAfterAttempt = attemptedValue;
		
		try {
		    int intVal = getScaledParameterValue(param, attemptedValue);
		
		    driveBus.setParameter(param.getDriveIndex(), param.getIdNumber(), intVal);
		    // Verification and read-back run only when the write call returned normally. An
		    // exception at any of the three calls skips the rest and leaves rollbackVerified
		    // false.
		    rollbackVerified = driveBus.verifyDriveParameterWrite(param, attemptedValue);
		    actualDriveValueAfterAttempt = driveBus.getNewParameterValue(param);
		} catch (Exception rollbackEx) {
			rollbackEx.printStackTrace();
			System.out.println("Rollback attempt failed in uploadParametersCsv().");
		}
		
		// Runs even when the try block failed, so the table row always reflects whatever
		// actualDriveValueAfterAttempt ended up holding.
		updateUploadedParameterDisplay(param, actualDriveValueAfterAttempt);
		
		String rollbackSummary = rollbackVerified
		        ? "Write verification failed. Rollback succeeded."
		        : "Write verification failed. Rollback could not be confirmed.";
		
		// The previous-value column carries the drive's write response appended, so previous "10"
		// and response "OK" give "10 / Write: OK".
		return new ParameterUploadSummaryItem(
		        "Failed",
		        param.getDriveName(),
		        param.getParameterLocation(),
		        param.getDescription(),
		        attemptedValue,
		        previousValue + " / Write: " + writeResponse,
		        actualDriveValueAfterAttempt,
		        rollbackSummary
		);
	}
	
	/**
	 * Follows the same rewrite, verify and read-back sequence as the numeric version, but for
	 * parameters whose value is text. When the description is Reset To Default (case-insensitive),
	 * the integer sent comes from ResetToDefaultEnum. Otherwise it comes from parsing the id that
	 * getTextIdValue returns for the text.
	 */
	private ParameterUploadSummaryItem rollbackScrollTextParameter(Parameter param,
	        String attemptedValue,
	        String previousValue) {

	    boolean rollbackVerified = false;
	    String actualDriveValueAfterAttempt = attemptedValue;
	
	    try {
	        int intVal;
	
	        if (param.getDescription().equalsIgnoreCase("Reset To Default")) {
	            intVal = ResetToDefaultEnum.stringToIntVal(attemptedValue);
	        } else {
	            // Integer.parseInt throws NumberFormatException if the looked-up id is not a plain
	            // integer. The catch below absorbs it, so nothing is sent and the display falls
	            // back to attemptedValue.
	            intVal = Integer.parseInt(param.getTextIdValue(attemptedValue));
	        }
	
	        driveBus.setParameter(param.getDriveIndex(), param.getIdNumber(), intVal);
	        rollbackVerified = driveBus.verifyDriveParameterWrite(param, attemptedValue);
	        actualDriveValueAfterAttempt = driveBus.getNewParameterValue(param);
	    } catch (Exception rollbackEx) {
	        rollbackEx.printStackTrace();
	        System.out.println("Rollback attempt failed in uploadParametersCsv().");
	    }
	
	    updateUploadedParameterDisplay(param, actualDriveValueAfterAttempt);
	
	    String rollbackSummary = rollbackVerified
	            ? "Write verification failed. Rollback succeeded."
	            : "Write verification failed. Rollback could not be confirmed.";
	
	    // Unlike the numeric case, the previous value is reported without a write response.
	    return new ParameterUploadSummaryItem(
	            "Failed",
	            param.getDriveName(),
	            param.getParameterLocation(),
	            param.getDescription(),
	            attemptedValue,
	            previousValue,
	            actualDriveValueAfterAttempt,
	            rollbackSummary
	    );
	}
	
	/**
	 * Reports progress as a whole-number percent string, rounding half up. Item 2 of 3 gives
	 * 200.0/3 = 66.67, which becomes "67%", and item 1 of 3 gives "33%". A null consumer or a zero
	 * or negative total reports nothing, which also keeps the division away from a zero divisor.
	 */
	private void updateUploadProgress(Consumer<String> percentConsumer,
	        int currentItem,
	        int totalItems) {
		
		if (percentConsumer != null && totalItems > 0) {
	    	int percentComplete = (int) Math.round((currentItem * 100.0)/totalItems);
        	percentConsumer.accept(percentComplete + "%");
	    }
	}

	/**
	 * Pushes a value read from a drive into the table model; a null parameter or value is ignored.
	 */
	private void updateUploadedParameterDisplay(Parameter param, String driveValue) {
	    if (param == null || driveValue == null) {
	        return;
	    }
	
	    /* 
	     * When the password parameter is written, the stored password of the
	     * matching drive is updated as well
	     */
	    if (param.getDescription().trim().equalsIgnoreCase("Password")) {
	    	// Every drive whose index equals the parameter's gets the new password. This happens
	    	// immediately on the calling thread, unlike the table update below.
	    	for (Drive drive: driveBus.getDrives()) {
	    		if (drive.getDriveIndex() == param.getDriveIndex()) {
	    			drive.setPassword(driveValue);
	    		}
	    	}
	    }
	    
	    // The model change and refresh are queued to the JavaFX application thread, so this method
	    // may be called from a worker thread. The row shows the new value only once the queued
	    // task runs.
	    Platform.runLater(() -> {
	        param.setCurrentValue(driveValue);
	        parameterTableView.refresh();
	    });
	    
	}
	
	/**
	 * Turns imported CSV text into the form used for comparison. Values are always trimmed. For a
	 * parameter whose type parses to 2, a 0x-prefixed hex string becomes decimal, so " 0x1F "
	 * becomes "31". Anything else, including a type that is not an integer, comes back as the
	 * trimmed text.
	 */
	private String normalizeImportedParameterValueForWrite(Parameter param, String importedCurrentValue) {

	    if (param == null || importedCurrentValue == null) {
	        return importedCurrentValue;
	    }

	    String normalizedValue = importedCurrentValue.trim();

	    try {
	        int parameterType = Integer.parseInt(param.getType().trim());

	        // For Type 2 parameters, a 0x-prefixed hex value is converted to its decimal value.
	        if (parameterType == 2 && normalizedValue.matches("(?i)^0x[0-9a-f]+$")) {
	            String hexDigits = normalizedValue.substring(2);
	            // Long.parseLong throws on hex too large for a long. That lands in the catch, and
	            // the trimmed hex text is returned unchanged.
	            return String.valueOf(Long.parseLong(hexDigits, 16));
	        }
	    } catch (Exception ignored) {
	        // If anything goes wrong, just return the trimmed imported text.
	    }

	    return normalizedValue;
	}
	
	/**
	 * Decides whether an imported value differs from the drive's value. A null on either side
	 * counts as different, so a change is proposed.
	 */
	private boolean parameterValuesMatch(String originalCurrentValue, String importedCurrentValue) {

	    if (originalCurrentValue == null || importedCurrentValue == null) {
	        return false;
	    }

	    originalCurrentValue = originalCurrentValue.trim();
	    importedCurrentValue = importedCurrentValue.trim();

	    // When both sides look numeric they are compared by value, so "5", "5.0" and "5.00" match.
	    // NumberUtils.isCreatable also accepts forms such as "0x1F" that BigDecimal rejects. The
	    // resulting NumberFormatException falls back to a case-insensitive text match, so "0x1F"
	    // matches "0X1f" but not "31".
	    if (NumberUtils.isCreatable(originalCurrentValue) && NumberUtils.isCreatable(importedCurrentValue)) {
	        try {
	            BigDecimal originalNum = new BigDecimal(originalCurrentValue);
	            BigDecimal importedNum = new BigDecimal(importedCurrentValue);

	            // compareTo ignores scale, whereas BigDecimal.equals would treat 5.0 and 5.00 as
	            // unequal.
	            return originalNum.compareTo(importedNum) == 0;
	        } catch (NumberFormatException ignored) {
	            return originalCurrentValue.equalsIgnoreCase(importedCurrentValue);
	        }
	    }
	    
	    return originalCurrentValue.equalsIgnoreCase(importedCurrentValue);
	}
	
	/**
	 * Pairs an imported row with a drive row by drive index, trimmed location compared
	 * case-insensitively, and descriptionsMatch. Drive name and id number play no part here.
	 */
	private boolean parameterIdentityMatches(Parameter originalParameter, Parameter importedParameter) {
	    if (originalParameter == null || importedParameter == null) {
	        return false;
	    }

	    return originalParameter.getDriveIndex() == importedParameter.getDriveIndex()
	            && originalParameter.getParameterLocation().trim()
	                    .equalsIgnoreCase(importedParameter.getParameterLocation().trim())
	            && descriptionsMatch(originalParameter.getDescription(),
	                                 importedParameter.getDescription());
	}
	
	/**
	 * Builds the list of proposed writes from an imported list. A null or empty input yields an
	 * empty, mutable list.
	 */
	private List<ParameterUploadChange> getParameterUploadChanges(ObservableList<Parameter> importedParameterList) {

	    List<ParameterUploadChange> changes = new ArrayList<>();

	    if (importedParameterList == null || importedParameterList.isEmpty()) {
	        return changes;
	    }

	    for (Parameter importedParam : importedParameterList) {
	        if (importedParam == null) {
	            continue;
	        }

	        // Skip monitor-only parameters.
	        if (importedParam.getAccessLevel().equalsIgnoreCase("Monitor Only")) {
	            continue;
	        }

	        // Rows whose location starts with an uppercase H are never proposed, and neither are
	        // rows whose type is "1". The H test is case-sensitive.
	        if (importedParam.getParameterLocation().startsWith("H")) {
	            continue;
	        }

	        if (importedParam.getType().equalsIgnoreCase("1")) {
	            continue;
	        }

	        // Only the first master-list row that passes parameterIdentityMatches is used. The
	        // break stops the search whether or not the values differed, so a later duplicate
	        // never yields a second change. Imported rows with no identity match produce no change
	        // at all.
	        for (Parameter originalParam : masterFilteredParameterList) {
	            if (!parameterIdentityMatches(originalParam, importedParam)) {
	                continue;
	            }

	            // Normalization uses the drive-side parameter's type, not the imported row's, and
	            // the normalized text is what the change carries.
	            String normalizedImportedValue =
	                    normalizeImportedParameterValueForWrite(originalParam,
	                            importedParam.getCurrentValue());

	            if (!parameterValuesMatch(originalParam.getCurrentValue(),
	                    normalizedImportedValue)) {

	                changes.add(new ParameterUploadChange(originalParam,
	                        importedParam,
	                        normalizedImportedValue));
	            }

	            break;
	        }
	    }

	    return changes;
	}

	/**
	 * Shows the proposed changes in a modal review window and blocks until it closes, returning
	 * only the rows left checked. A null or empty input returns an empty list without opening a
	 * window. Because showAndWait is used, this must run on the JavaFX application thread.
	 */
	private List<ParameterUploadChange> showParameterUploadReviewWindow(
	        List<ParameterUploadChange> changes,
	        String previewWarningMessage) {

	    if (changes == null || changes.isEmpty()) {
	        return Collections.emptyList();
	    }

	    ObservableList<ParameterUploadChange> changeList =
	            FXCollections.observableArrayList(changes);

	    TableView<ParameterUploadChange> reviewTableView = new TableView<>(changeList);
	    reviewTableView.setEditable(true);
	    reviewTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	    reviewTableView.setMinWidth(700);
	    // Height grows by 38 per row plus 45, clamped to 220..500. For example, 3 rows give 159
	    // and are raised to 220, 10 rows give 425, and 20 rows give 805 and are capped at 500.
	    reviewTableView.setPrefHeight(Math.min(500, Math.max(220, changes.size() * 38 + 45)));
	    reviewTableView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

	    TableColumn<ParameterUploadChange, Boolean> applyCol = new TableColumn<>("Apply");
	    // Binding each cell to applyChangeProperty lets the checkbox write straight into its
	    // change; the table and column are both made editable so clicks are accepted.
	    applyCol.setCellValueFactory(cellData -> cellData.getValue().applyChangeProperty());
	    applyCol.setCellFactory(CheckBoxTableCell.forTableColumn(applyCol));
	    applyCol.setEditable(true);
	    applyCol.setMinWidth(70);
	    applyCol.setPrefWidth(70);

	    TableColumn<ParameterUploadChange, String> driveNameCol =
	            new TableColumn<>("Drive Name");
	    // Name, location, description and current value come from the drive-side parameter, while
	    // the imported column shows the normalized value, so a hex import appears in decimal.
	    driveNameCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(
	                    cellData.getValue().getOriginalParameter().getDriveName()));
	    driveNameCol.setMinWidth(120);
	    driveNameCol.setPrefWidth(130);

	    TableColumn<ParameterUploadChange, String> locationCol =
	            new TableColumn<>("Location");
	    locationCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(
	                    cellData.getValue().getOriginalParameter().getParameterLocation()));
	    locationCol.setMinWidth(80);
	    locationCol.setPrefWidth(90);

	    TableColumn<ParameterUploadChange, String> descCol =
	            new TableColumn<>("Description");
	    descCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(
	                    cellData.getValue().getOriginalParameter().getDescription()));
	    descCol.setMinWidth(180);
	    descCol.setPrefWidth(220);

	    TableColumn<ParameterUploadChange, String> currentValueCol =
	            new TableColumn<>("Current Value");
	    currentValueCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(
	                    cellData.getValue().getOriginalParameter().getCurrentValue()));
	    currentValueCol.setMinWidth(120);
	    currentValueCol.setPrefWidth(140);

	    TableColumn<ParameterUploadChange, String> importedValueCol =
	            new TableColumn<>("Imported Value");
	    importedValueCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(
	                    cellData.getValue().getNormalizedImportedValue()));
	    importedValueCol.setMinWidth(120);
	    importedValueCol.setPrefWidth(140);

	    reviewTableView.getColumns().setAll(
	            applyCol,
	            driveNameCol,
	            locationCol,
	            descCol,
	            currentValueCol,
	            importedValueCol
	    );
	    
	    Label messageLabel = new Label(previewWarningMessage);
	    messageLabel.getStyleClass().add("dialog-message-label");
	    messageLabel.setWrapText(true);
	    messageLabel.setMinHeight(Region.USE_PREF_SIZE);
	    
	    Label warningMessageLabel = new Label("WARNING: It is recommended that 'Offset/Gain' and 'Time/Day/Month' parameters remain unchecked\n"
	    		+ "unless you understand the consequences associated with changing them.");
	    warningMessageLabel.getStyleClass().add("parameter-upload-warning-label");
	    warningMessageLabel.setWrapText(true);
	    warningMessageLabel.setMinHeight(Region.USE_PREF_SIZE);
	    warningMessageLabel.setPadding(new Insets(0, 0, 8, 0));

	    Button btnSelectAll = new Button("Select All");
	    Button btnDeselectAll = new Button("Deselect All");
	    Button btnReviewOk = new Button("OK");
	    Button btnReviewCancel = new Button("Cancel");
	    btnReviewOk.setDefaultButton(true);
	    btnReviewCancel.setCancelButton(true);

	    // Select All and Deselect All set every row's flag, then refresh so the checkboxes redraw
	    // at once.
	    btnSelectAll.setOnAction(ev -> {
	        for (ParameterUploadChange change : changeList) {
	            change.setApplyChange(true);
	        }

	        reviewTableView.refresh();
	    });

	    btnDeselectAll.setOnAction(ev -> {
	        for (ParameterUploadChange change : changeList) {
	            change.setApplyChange(false);
	        }

	        reviewTableView.refresh();
	    });

	    HBox selectButtonBox = new HBox(8, btnSelectAll, btnDeselectAll);
	    selectButtonBox.setAlignment(Pos.CENTER_LEFT);

	    HBox okCancelBox = new HBox(8, btnReviewOk, btnReviewCancel);
	    okCancelBox.setAlignment(Pos.CENTER_RIGHT);

	    Region buttonSpacer = new Region();
	    HBox.setHgrow(buttonSpacer, Priority.ALWAYS);

	    HBox reviewButtonBox = new HBox(8, selectButtonBox, buttonSpacer, okCancelBox);
	    reviewButtonBox.setAlignment(Pos.CENTER);
	    
	    VBox reviewContentBox = new VBox(10,
	            messageLabel,
	            warningMessageLabel,
	            reviewTableView,
	            reviewButtonBox
	    );
	    reviewContentBox.setPadding(new Insets(15));
	    VBox.setVgrow(reviewTableView, Priority.ALWAYS);

	    Stage reviewStage = new Stage();
	    // The icon is looked up relative to SamCan2GraphController's package; when it is missing
	    // the window simply has no icon.
	    URL iconURL = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
	    if (iconURL != null) {
	        reviewStage.getIcons().add(new Image(iconURL.toString()));
	    }
	    
	    centerStageOnNode(reviewStage, tableViewStackPane);

	    // initModality is only allowed before a stage is first shown, which is why it precedes
	    // showAndWait.
	    reviewStage.initModality(Modality.WINDOW_MODAL);
	    reviewStage.setTitle("Review Parameter Upload");

	    // Scene height follows the same scheme: 38 per row plus 170, clamped to 360..600, so 5
	    // rows give 360 and 10 rows give 550.
	    Scene reviewScene = new Scene(
	            reviewContentBox,
	            780,
	            Math.min(600, Math.max(360, changes.size() * 38 + 170))
	    );
	    // Copies the main window's stylesheets so the dialog matches it. tableViewStackPane must
	    // already be in a scene, or getScene() is null here.
	    reviewScene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());
	    
        URL cssResource = ParameterController.class.getResource("view/application.css");
	    if (cssResource != null) {
      		String cssUrl = cssResource.toExternalForm();
      		// The contains check keeps the stylesheet from being listed twice when the main scene
      		// already loaded it.
      		if (!reviewScene.getStylesheets().contains(cssUrl)) {
      			reviewScene.getStylesheets().add(cssUrl);
      		}
      	}
	    
	    reviewStage.setScene(reviewScene);
	    reviewStage.setMinWidth(760);
	    reviewStage.setMinHeight(360);

	    // A one-element array is used because the button lambdas cannot assign a captured local.
	    // Closing the window any other way leaves it false, which counts as a cancel.
	    final boolean[] reviewConfirmed = {false};

	    btnReviewOk.setOnAction(ev -> {
	        reviewConfirmed[0] = true;

	        reviewStage.close();
	    });

	    btnReviewCancel.setOnAction(ev -> {
	        reviewConfirmed[0] = false;

	        reviewStage.close();
	    });

	    reviewStage.showAndWait();

	    if (!reviewConfirmed[0]) {
	        return Collections.emptyList();
	    }

	    List<ParameterUploadChange> selectedChanges = new ArrayList<>();

	    // Selection is read after the window closes, from the same change objects the checkboxes
	    // edited, via isSelected().
	    for (ParameterUploadChange change : changeList) {
	        if (change.isSelected()) {
	            selectedChanges.add(change);
	        }
	    }

	    return selectedChanges;
	}
	
	/**
	 * Compares the imported menu map with masterFilteredParameterList and returns each mismatch as
	 * a row for the conflict window. An empty or null import returns one explanatory row rather
	 * than an empty list, so callers that test for emptiness still see a conflict.
	 */
	private List<MenuMapConflict> getParameterUploadMenuMapConflicts(
	        ObservableList<Parameter> importedParameterList) {

	    List<MenuMapConflict> conflictList = new ArrayList<>();
	    Set<String> matchedCurrentParameterKeys = new HashSet<>();

	    if (importedParameterList == null || importedParameterList.isEmpty()) {
	        conflictList.add(new MenuMapConflict(
	                "No imported parameters.",
	                "Current parameters loaded.",
	                "CSV file is empty."
	        ));

	        return conflictList;
	    }

	    for (Parameter importedParam : importedParameterList) {
	        if (importedParam == null) {
	            conflictList.add(new MenuMapConflict(
	                    "Imported parameter is null.",
	                    "Unable to compare.",
	                    "Imported parameter is null."
	            ));

	            continue;
	        }

	        // A null result means no drive row shares even the location, so the imported row is
	        // reported as missing from the drive.
	        Parameter closestCurrentParam = findClosestCurrentMenuMapParameter(importedParam);

	        if (closestCurrentParam == null) {
	            conflictList.add(new MenuMapConflict(
	                    "No matching drive parameter.",
	                    formatMenuMapParameter(importedParam),
	                    "Missing from drive."
	            ));

	            continue;
	        }

	        List<String> differenceList = getMenuMapDifferences(closestCurrentParam, importedParam);

	        if (!differenceList.isEmpty()) {
	            conflictList.add(new MenuMapConflict(
	                    formatMenuMapParameter(closestCurrentParam),
	                    formatMenuMapParameter(importedParam),
	                    String.join(", ", differenceList)
	            ));

	            // Only drive rows matched with differences are recorded, so the second pass does
	            // not also report them as missing from the CSV. Exact matches are caught there by
	            // importedMenuMapContainsCurrentParameter instead.
	            matchedCurrentParameterKeys.add(menuMapKey(closestCurrentParam));
	        }
	    }

	    // Second pass: any drive row that no imported row matches on index, name, location and
	    // description is reported as missing from the CSV. Each drive row rescans the whole
	    // import, so the cost grows with the product of both list sizes.
	    for (Parameter currentParam : masterFilteredParameterList) {
	        if (currentParam == null) {
	            continue;
	        }

	        String currentKey = menuMapKey(currentParam);

	        if (matchedCurrentParameterKeys.contains(currentKey)) {
	            continue;
	        }

	        if (importedMenuMapContainsCurrentParameter(importedParameterList, currentParam)) {
	            continue;
	        }

	        conflictList.add(new MenuMapConflict(
	                formatMenuMapParameter(currentParam),
	                "No matching imported parameter.",
	                "Missing from CSV"
	        ));
	    }

	    return conflictList;
	}
	
	/**
	 * Returns true when some non-null imported row agrees with currentParam on drive index,
	 * trimmed case-insensitive drive name and location, and descriptionsMatch.
	 */
	private boolean importedMenuMapContainsCurrentParameter(
	        ObservableList<Parameter> importedParameterList,
	        Parameter currentParam) {

	    for (Parameter importedParam : importedParameterList) {
	        if (importedParam == null) {
	            continue;
	        }

	        boolean sameDriveIndex = currentParam.getDriveIndex()
	                == importedParam.getDriveIndex();

	        boolean sameDriveName = safeString(currentParam.getDriveName()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getDriveName()).trim());

	        boolean sameLocation = safeString(currentParam.getParameterLocation()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getParameterLocation()).trim());

	        boolean sameDescription = descriptionsMatch(
	                currentParam.getDescription(),
	                importedParam.getDescription()
	        );

	        if (sameDriveIndex && sameDriveName && sameLocation && sameDescription) {
	            return true;
	        }
	    }

	    return false;
	}
	
	/**
	 * Picks the drive row to compare against, in priority order. The first row matching on index,
	 * name, location and description is returned at once. Otherwise it takes the first with the
	 * same index and id number, then the first with the same index and location, then the first
	 * with the same location on any drive, else null. For example, an imported row whose
	 * description changed but whose index and id did not pairs with its old row and is reported
	 * with a Description difference.
	 */
	private Parameter findClosestCurrentMenuMapParameter(Parameter importedParam) {
	    Parameter sameDriveIndexAndId = null;
	    Parameter sameDriveIndexAndLocation = null;
	    Parameter sameLocation = null;

	    for (Parameter currentParam : masterFilteredParameterList) {
	        if (currentParam == null) {
	            continue;
	        }

	        boolean sameDriveIndex = currentParam.getDriveIndex()
	                == importedParam.getDriveIndex();

	        boolean sameIdNumber = currentParam.getIdNumber()
	                == importedParam.getIdNumber();

	        boolean sameDriveName = safeString(currentParam.getDriveName()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getDriveName()).trim());

	        boolean sameLocationValue = safeString(currentParam.getParameterLocation()).trim()
	                .equalsIgnoreCase(safeString(importedParam.getParameterLocation()).trim());

	        boolean sameDescription = descriptionsMatch(
	                currentParam.getDescription(),
	                importedParam.getDescription()
	        );

	        if (sameDriveIndex && sameDriveName && sameLocationValue && sameDescription) {
	            return currentParam;
	        }

	        // The == null checks keep the first candidate of each kind, so later rows never
	        // replace an earlier fallback.
	        if (sameDriveIndex && sameIdNumber && sameDriveIndexAndId == null) {
	            sameDriveIndexAndId = currentParam;
	        }

	        if (sameDriveIndex && sameLocationValue && sameDriveIndexAndLocation == null) {
	            sameDriveIndexAndLocation = currentParam;
	        }

	        if (sameLocationValue && sameLocation == null) {
	            sameLocation = currentParam;
	        }
	    }

	    if (sameDriveIndexAndId != null) {
	        return sameDriveIndexAndId;
	    }

	    if (sameDriveIndexAndLocation != null) {
	        return sameDriveIndexAndLocation;
	    }

	    return sameLocation;
	}
	
	/**
	 * Names each differing field, which the caller joins with commas, for example "Drive Name,
	 * Description". An empty list means the pair is not reported.
	 */
	private List<String> getMenuMapDifferences(Parameter currentParam, Parameter importedParam) {
	    List<String> differenceList = new ArrayList<>();

	    if (currentParam.getDriveIndex() != importedParam.getDriveIndex()) {
	        differenceList.add("Drive Index");
	    }

	    if (!safeString(currentParam.getDriveName()).trim()
	            .equalsIgnoreCase(safeString(importedParam.getDriveName()).trim())) {
	        differenceList.add("Drive Name");
	    }

	    if (!safeString(currentParam.getParameterLocation()).trim()
	            .equalsIgnoreCase(safeString(importedParam.getParameterLocation()).trim())) {
	        differenceList.add("Parameter Location");
	    }

	    if (!descriptionsMatch(currentParam.getDescription(), importedParam.getDescription())) {
	        differenceList.add("Description");
	    }

	    return differenceList;
	}
	
	/**
	 * Builds the key used to recognise drive rows already reported: index, upper-cased trimmed
	 * name, upper-cased trimmed location and comparableDescription, joined by "|". For example,
	 * index 1, name " left " and location "p2" give a key starting "1|LEFT|P2|". A null parameter
	 * gives an empty string.
	 */
	private String menuMapKey(Parameter param) {
	    if (param == null) {
	        return "";
	    }

	    return param.getDriveIndex()
	            + "|"
	            + safeString(param.getDriveName()).trim().toUpperCase()
	            + "|"
	            + safeString(param.getParameterLocation()).trim().toUpperCase()
	            + "|"
	            + comparableDescription(param.getDescription());
	}
	
	/**
	 * Builds the multi-line text for one conflict cell: name, "Index n", location and normalized
	 * description, one per line. The wrapping columns let all four lines show.
	 */
	private String formatMenuMapParameter(Parameter param) {
	    if (param == null) {
	        return "";
	    }

	    return safeString(param.getDriveName())
	            + "\nIndex "
	            + param.getDriveIndex()
	            + "\n"
	            + safeString(param.getParameterLocation())
	            + "\n"
	            + normalizedDescription(param.getDescription());
	}

	/**
	 * Shows conflicts in a window that does not block: show() returns at once, so the caller
	 * carries on while the user reads. Nothing is opened for a null or empty list.
	 */
	private void showMenuMapConflictWindow(List<MenuMapConflict> conflictList) {
	    if (conflictList == null || conflictList.isEmpty()) {
	        return;
	    }

	    TableView<MenuMapConflict> conflictTableView = new TableView<>();
	    conflictTableView.getStyleClass().add("menu-map-conflict-table");
	    conflictTableView.setItems(FXCollections.observableArrayList(conflictList));
	    conflictTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	    conflictTableView.setPlaceholder(new Label("No menu map conflicts found."));
	    // A negative fixed cell size turns fixed sizing off, letting each row grow to fit its
	    // wrapped multi-line text.
	    conflictTableView.setFixedCellSize(-1);
	    conflictTableView.setMinWidth(560);
	    // Height is 70 per row plus 35, clamped to 160..420, so 2 rows give 175 and 6 rows give
	    // 455, capped at 420. The scene below uses 70 per row plus 150, within 350..520.
	    conflictTableView.setPrefHeight(Math.min(420, Math.max(160, conflictList.size() * 70 + 35)));
	    conflictTableView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

	    TableColumn<MenuMapConflict, String> currentParamCol = new TableColumn<>("Current Parameter");
	    currentParamCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(cellData.getValue().getCurrentParameter()));
	    currentParamCol.setMinWidth(180);
	    currentParamCol.setPrefWidth(260);

	    TableColumn<MenuMapConflict, String> importedParamCol = new TableColumn<>("Imported Parameter");
	    importedParamCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(cellData.getValue().getImportedParameter()));
	    importedParamCol.setMinWidth(180);
	    importedParamCol.setPrefWidth(260);

	    TableColumn<MenuMapConflict, String> differenceCol = new TableColumn<>("Differences Observed");
	    differenceCol.setCellValueFactory(cellData ->
	            new ReadOnlyStringWrapper(cellData.getValue().getDifferencesObserved()));
	    differenceCol.setMinWidth(120);
	    differenceCol.setPrefWidth(120);

	    makeWrappingTextColumn(currentParamCol);
	    makeWrappingTextColumn(importedParamCol);
	    makeWrappingTextColumn(differenceCol);

	    conflictTableView.getColumns().setAll(
	            currentParamCol,
	            importedParamCol,
	            differenceCol
	    );

	    Label messageLabel = new Label(
	            "Parameter upload aborted because the drive menu map does not match the CSV."
	    );
	    messageLabel.getStyleClass().add("dialog-message-label");
	    messageLabel.setWrapText(true);
	    
	    Button btnMenuMapPrint = new Button("Print");
	    Button btnMenuMapClose = new Button("Close");
	    btnMenuMapClose.setDefaultButton(true);

	    // Print hands the live table node to printMenuMapConflictTable rather than the conflict
	    // list.
	    btnMenuMapPrint.setOnAction(ev -> printMenuMapConflictTable(conflictTableView));

	    HBox buttonBox = new HBox(8, btnMenuMapPrint, btnMenuMapClose);
	    buttonBox.setAlignment(Pos.CENTER_RIGHT);

	    VBox contentBox = new VBox(10, messageLabel, conflictTableView, buttonBox);
	    contentBox.setPadding(new Insets(15));
	    VBox.setVgrow(conflictTableView, Priority.ALWAYS);

	    Stage conflictStage = new Stage();
	    URL iconURL = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
	    if (iconURL != null) {
	        conflictStage.getIcons().add(new Image(iconURL.toString()));
	    }

	    centerStageOnNode(conflictStage, tableViewStackPane);
	    conflictStage.initModality(Modality.WINDOW_MODAL);
	    conflictStage.setTitle("Menu Map Conflict");

	    Scene conflictScene = new Scene(
	            contentBox,
	            650,
	            Math.min(520, Math.max(350, conflictList.size() * 70 + 150))
	    );
	    // Copies the main window's stylesheets, which again requires tableViewStackPane to be
	    // attached to a scene.
	    conflictScene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());

	    URL cssResource = ParameterController.class.getResource("view/application.css");
	    if (cssResource != null) {
	        String cssUrl = cssResource.toExternalForm();
	        if (!conflictScene.getStylesheets().contains(cssUrl)) {
	            conflictScene.getStylesheets().add(cssUrl);
	        }
	    }

	    conflictStage.setScene(conflictScene);
	    conflictStage.setMinWidth(650);
	    conflictStage.setMinHeight(350);
	    
	    // Close only hides this stage. Nothing is reported back to the caller, which has already
	    // moved on because show() does not wait.
	    btnMenuMapClose.setOnAction(ev -> conflictStage.close());
	    conflictStage.show();
	}
}
