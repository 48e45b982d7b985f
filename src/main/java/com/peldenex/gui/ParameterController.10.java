/*
 * Backs the drive parameter table: it writes edited or chosen values to drives over CAN, picks
 * each row's button from the drive's stored password level, toggles live monitoring and opens
 * compare and CSV dialogs. A typed value is range-checked, scaled, written and read back, and a
 * failed write triggers a rollback. Every handler shares the static driveBus and clears
 * dialogOpened when it closes a dialog. Background loads report through the three load callbacks,
 * which read the running, reload-requested and request-id fields so that a superseded load
 * restarts the connection instead of filling the table.
 */
package com.peldenex.gui;

import com.peldenex.connection.can.CanConnection;
import com.peldenex.data.enums.PasswordEnum;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.gui.elements.InputDialogs;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

/**
 * Primary controller for the Drive Parameter Table.
 */
public class ParameterController {

	/**
	 * Injected by the FXML loader, so these are null until the view has been loaded.
	 */
	@FXML
	private ChoiceBox<String> protocolChoiceBox;

	@FXML
	private StackPane tableViewStackPane;

	@FXML
	private TableView<Parameter> parameterTableView;

	/**
	 * Shared by every instance; all handlers except the compare dialog dereference it without a
	 * null check, so it must be set before the table is used.
	 */
	public static DriveBus driveBus;

	/**
	 * Set back to false on every path that closes a parameter dialog.
	 */
	private boolean dialogOpened;

	private Task<Void> currentParameterLoadTask;
	private boolean parameterLoadRunning;
	private boolean parameterReloadRequested;
	/**
	 * The succeeded callback compares this against the id its task was started with; a mismatch
	 * means a newer load was requested, so the stale result is dropped and the connection is reset
	 * instead.
	 */
	private int parameterLoadRequestId;

	/**
	 * A single transition is shared by all rows, and toggleParameterRefresh passes it to
	 * stopRefreshAnimation when monitoring is switched off.
	 */
	private RotateTransition runningRotateTransition;

	/**
	 * Shown as the table placeholder after a failed load.
	 */
	private VBox emptyTableVBox = new VBox();

	// This method triggers when the user clicks the confirm/save button in the change parameter dialog box.
	private void handleParameterConfirm(InputDialogs dialogs, Parameter parameter, ActionEvent event) {
		// Nothing is parsed or written without a live connection; that case jumps to the final
		// else, which alerts and closes the dialog.
		if (driveBus.verifyCanConnection()) {
			String parameterValue = dialogs.getFirstTextField().getText();
			if (parameterValue == null || parameterValue.trim().isEmpty()) {
				return; // Check to ensure the user didn't pass in a null or empty String value.
			}

			String requestedText = parameterValue.trim();
			// Captured before any write so the rollback below has the drive's prior text value.
			String oldParam = parameter.getCurrentValue();
			try {
				// BigDecimal keeps the comparison exact and inclusive. With min 0 and max 100, 100
				// is accepted and 100.01 is rejected. A non-numeric entry, or an unparsable min or
				// max, throws NumberFormatException and lands in the numeric-value alert.
				BigDecimal requestedValue = new BigDecimal(requestedText);
				BigDecimal minValue = new BigDecimal(parameter.getMinValue());
				BigDecimal maxValue = new BigDecimal(parameter.getMaxValue());
				if (requestedValue.compareTo(minValue) < 0 || requestedValue.compareTo(maxValue) > 0) {
					dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Please enter a value between " + parameter.getMinValue() + " and " + parameter.getMaxValue());
				} else {
					// Scaling failures surface as IllegalArgumentException or ArithmeticException
					// and are caught at the bottom; in that case nothing has been written.
					int scaledValue = getScaledParameterValue(parameter, requestedText);
					System.out.println();
					System.out.println(parameter.getDriveName() + " - " + parameter.getParameterLocation() + " - " + parameter.getDescription());
					System.out.println("Original Parameter Value: " + oldParam);
					System.out.println("User Requested Value: " + requestedText);
					System.out.println("Requested Value Scaled to Int: " + scaledValue + "\n");
					driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), scaledValue); // Attempt to write the new parameter
					// On success the table shows the value read back from the drive, not the typed
					// text, so any rounding the drive applies becomes visible.
					if (driveBus.verifyDriveParameterWrite(parameter, requestedText)) { // If drive responds back that it wrote the requested value
						parameter.setCurrentValue(driveBus.getNewParameterValue(parameter));
						parameterTableView.refresh();
						// Copies a new password onto the matching Drive, because
						// createParameterCell reads it to decide which rows get an edit button.
						if (parameter.getDescription().trim().equalsIgnoreCase("Password")) {
							for (Drive drive : driveBus.getDrives()) {
								if (drive.getDriveIndex() == parameter.getDriveIndex()) {
									drive.setPassword(parameter.getCurrentValue());
								}
							}
						}
						// On the range, format and scaling errors the dialog stays open so the
						// user can correct the entry.
						dialogs.getDialog().close();
						dialogOpened = false;
					} else {
						System.out.println("Parameter write verification failed! The value on the drive differs from the requested value!");
						System.out.println("User Requested Value: " + requestedText);
						System.out.println("Attempting to rollback to original parameter value: " + oldParam);
						int oldScaledValue;
						boolean rollbackSuccessful = false;
						// Defaults to the old value so the row still shows it if the rollback
						// throws before the read-back.
						String displayedParamValue = oldParam;
						// Any exception here leaves rollbackSuccessful false, which sends control
						// to the unconfirmed-rollback alert.
						try {
							oldScaledValue = getScaledParameterValue(parameter, oldParam);
							driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), oldScaledValue); // Attempt to rollback/write the parameter to the original value
							rollbackSuccessful = driveBus.verifyDriveParameterWrite(parameter, oldParam);
							displayedParamValue = driveBus.getNewParameterValue(parameter);
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Rollback attempt failed in changeParameterValue().");
						}
						if (rollbackSuccessful) {
							System.out.println("Success! Parameter rolled back to " + displayedParamValue);
							parameter.setCurrentValue(displayedParamValue);
							parameterTableView.refresh();
							if (parameter.getDescription().trim().equalsIgnoreCase("Password")) {
								for (Drive drive : driveBus.getDrives()) {
									if (drive.getDriveIndex() == parameter.getDriveIndex()) {
										drive.setPassword(parameter.getCurrentValue());
									}
								}
							}
							dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter change unsuccessful! \n\nPlease verify decimal precision and placement. \n\nThe original parameter value ( " + oldParam + " ) was restored to the drive.");
						} else {
							// Shows whatever the drive last reported, or oldParam if the read-back
							// was never reached.
							parameter.setCurrentValue(displayedParamValue);
							parameterTableView.refresh();
							dialogs.createAlertDialog(tableViewStackPane, "Warning!",
									"Parameter write failed, and rollback to the original value could not be confirmed.\n\nOriginal Drive Value: " + oldParam +
									"\nUser Requested Value: " + requestedText +
									"\nCurrent Drive Value: " + displayedParamValue);
						}
						dialogs.getDialog().close();
						dialogOpened = false;
					}
				}
			} catch (NumberFormatException e) {
				dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Please enter a valid numeric value.");
			} catch (IllegalArgumentException | ArithmeticException e) {
				e.printStackTrace();
				dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Unable to scale the parameter value for write. Please verify the parameter decimal position and value.");
			}
		} else {
			// The dialog is closed without writing, so the user must reload before trying again.
			dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter write failed. \n\nPlease check CAN connection and reload the parameters.");
			dialogs.getDialog().close();
			dialogOpened = false;
		}
	}

	private void closeParameterDialog(InputDialogs dialogs, ActionEvent event) {
		dialogs.getDialog().close();
		dialogOpened = false;
	}

	/**
	 * Reset To Default maps the chosen label through ResetToDefaultEnum, writes it, and judges
	 * success only by the connection still being up. It then runs the task from performAction on a
	 * new thread; on success that task's handler reads the value back, restores the default cursor
	 * and calls resetConnection. Other choice parameters convert the label to its id and verify
	 * the write directly.
	 */
	private void applyParameterChoice(Parameter parameter, InputDialogs dialogs, ActionEvent event) {
		if (driveBus.verifyCanConnection()) {
			if (parameter.getDescription().trim().equalsIgnoreCase("Reset To Default")) {
				String selectedParameter = dialogs.getScrollTextComboBox().getSelectionModel().getSelectedItem();
				int selectedParameterIntVal = ResetToDefaultEnum.stringToIntVal(selectedParameter);
				driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), selectedParameterIntVal);
				if (driveBus.verifyCanConnection()) {
					parameter.setCurrentValue(selectedParameter);
						parameterTableView.refresh();
					
					Task<String> loadTaskResult = performAction(parameter);

					loadTaskResult.setOnSucceeded(t -> { // what do we want to do when the task is completed
						parameter.setCurrentValue(driveBus.getNewParameterValue(parameter));
						parameterTableView.refresh();
						tableViewStackPane.getScene().setCursor(Cursor.DEFAULT);
						resetConnection();
					});
					Thread resetParametersThread = new Thread(loadTaskResult);
					resetParametersThread.start();	
				} else {
					dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter write failed. Please check CAN Connection!");
				}
			} else {
				String selectedParameter = dialogs.getScrollTextComboBox().getSelectionModel().getSelectedItem();
				// Converts the selected label to the id text the parameter defines for it, then to
				// the integer that is written.
				int selectedParameterIntVal = Integer.parseInt(parameter.getTextIdValue(selectedParameter));
				driveBus.setParameter(parameter.getDriveIndex(), parameter.getIdNumber(), selectedParameterIntVal);
				if (driveBus.verifyDriveParameterWrite(parameter, selectedParameter)) {
					parameter.setCurrentValue(selectedParameter);
					parameterTableView.refresh();
				} else {
					dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter write failed. Please check CAN Connection!");
				}
			}
			// Reached after both branches, so the dialog closes even when the write alert has been
			// shown.
			dialogs.getDialog().close();
			dialogOpened = false;
		} else {
			// With no connection the dialog is left open and nothing is written.
			dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter load failed. Please check CAN connection and attempt to reload parameters in the function menu.");
		}
	}

	private static void stopRefreshTransition(RotateTransition transition, ActionEvent event) {
		transition.stop();
	}

	// This method triggers when the user clicks a monitor only parameter's refresh button.
	private void toggleParameterRefresh(Parameter parameter, InputDialogs dialogs, ActionEvent event) {
		// The flag decides the direction. Starting requires a live connection, while stopping
		// always succeeds and also removes the handheld message listener for the row's drive.
		if (!parameter.getIsRefreshing()) {
			if (driveBus.verifyCanConnection()) {
				startRefreshAnimation(parameter.getEditButtonRegion(), parameter);
				parameter.setIsRefreshing(true);
			} else {
				dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Unable to monitor parameter. Check CAN connection and attempt to reload parameters.");
			}
		} else {
			stopRefreshAnimation(parameter, runningRotateTransition);
			parameter.setIsRefreshing(false);
			removeHandheldMessageListener(parameter.getDriveIndex());
		}
	}

	private void openParameterEditor(Parameter parameter, ActionEvent event) {
		changeParameterValue(parameter);
	}

	/**
	 * Cells are reused as the table scrolls, so every branch sets the graphic, including null. A
	 * Password row is always editable and a Monitor Only row gets the refresh button. Other rows
	 * are editable only when the drive's password ranks high enough: Basic accepts the basic,
	 * advanced or factory password, Advanced accepts advanced or factory, and Factory accepts only
	 * factory. For example, with the advanced password Basic and Advanced rows are editable and
	 * Factory rows show nothing.
	 */
	private TableCell createParameterCell(final TableColumn param) {
		TableCell cell = new TableCell<Parameter, Parameter>() {
			@Override
			protected void updateItem(Parameter item, boolean empty) {
				// Stays "0" when no drive matches the row's index; if several drives share an
				// index, the last one in the list wins.
				String accessLevel = "0";
				super.updateItem(item, empty);
				if (item != null) {
					for (Drive drive : driveBus.getDrives()) {
						if (item.getDriveIndex() == drive.getDriveIndex())
							accessLevel = drive.getPassword();
					}
				}

				if (item != null && !empty) {
					if (item.getDescription().trim().equalsIgnoreCase("Password"))
						this.setGraphic(setEditButtonActions(item));
					else if (!item.getDescription().trim().equalsIgnoreCase("Password")
							&& item.getAccessLevel().trim().equalsIgnoreCase("Monitor Only"))
						this.setGraphic(setRefreshButtonActions(item));
					else if (item.getAccessLevel().trim().equalsIgnoreCase("Basic") && (
						accessLevel.equalsIgnoreCase(PasswordEnum.BASIC.getPassword())
						|| accessLevel.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword())
						|| accessLevel.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword())))
						this.setGraphic(setEditButtonActions(item));
					else if (item.getAccessLevel().trim().equalsIgnoreCase("Advanced") && (
						accessLevel.equalsIgnoreCase(PasswordEnum.ADVANCED.getPassword())
						|| accessLevel.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword())))
						this.setGraphic(setEditButtonActions(item));
					else if (item.getAccessLevel().trim().equalsIgnoreCase("Factory") && (
						accessLevel.equalsIgnoreCase(PasswordEnum.FACTORY.getPassword())))
						this.setGraphic(setEditButtonActions(item));
					else
						this.setGraphic(null);
				} else {
					this.setGraphic(null);
				}
			}
		};
		return cell;
	}

	/**
	 * Passes the whole Parameter as the cell value so createParameterCell receives the row object.
	 */
	private static ObservableValue wrapParameterValue(TableColumn.CellDataFeatures features) {
		return new ReadOnlyObjectWrapper(((Parameter) features.getValue()));
	}

	private static ObservableValue parameterUnitValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).unitProperty();
	}

	/**
	 * Builds a formatted copy of the current value and registers a listener on the parameter, so
	 * later writes and read-backs refresh the displayed text.
	 */
	private ObservableValue currentValueCellValue(TableColumn.CellDataFeatures features) {
		Parameter parameter = ((Parameter) features.getValue());
		SimpleStringProperty cellValue = new SimpleStringProperty(formatParameterDisplayValue(parameter));
		parameter.currentValueProperty().addListener((observable, oldValue, newValue) -> {
			cellValue.set(formatParameterDisplayValue(parameter));
		});
		return cellValue;
	}

	private static ObservableValue descriptionValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).descriptionProperty();
	}

	private static ObservableValue parameterLocationValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).parameterLocationProperty();
	}

	private static ObservableValue driveNameValue(TableColumn.CellDataFeatures features) {
		return ((Parameter) features.getValue()).driveNameProperty();
	}

	/**
	 * The button-state refresh is queued on the FX thread. If a reload was requested while this
	 * load ran, the connection is reset instead of showing the failure alert.
	 */
	private void onParameterLoadFailed(InputDialogs dialogs, WorkerStateEvent event) {
		parameterLoadRunning = false;
		Platform.runLater(this::updateParameterActionButtonStates);
		currentParameterLoadTask = null;
		if (parameterReloadRequested) {
			parameterReloadRequested = false;
			resetConnection();
			return;
		}
		parameterTableView.setPlaceholder(emptyTableVBox);
		dialogs.createAlertDialog(tableViewStackPane, "Warning!", "Parameter load failed. Please check CAN connection and attempt to reload parameters in the function menu.");
	}

	/**
	 * Handles a finished reload: it clears the same load state as the other callbacks and starts
	 * any reload that was requested while it ran.
	 */
	private void onParameterReloadFinished(WorkerStateEvent event) {
		parameterLoadRunning = false;
		Platform.runLater(this::updateParameterActionButtonStates);
		currentParameterLoadTask = null;
		if (parameterReloadRequested) {
			parameterReloadRequested = false;
			resetConnection();
		}
	}

	private void onParameterLoadSucceeded(int loadRequestId, DriveBus driveBus, WorkerStateEvent event) {
		parameterLoadRunning = false;
		Platform.runLater(this::updateParameterActionButtonStates);
		currentParameterLoadTask = null;
		// For example, if a task started with id 3 finishes after the id has moved to 4, its
		// drives are ignored and a fresh reset begins.
		if (parameterReloadRequested || loadRequestId != parameterLoadRequestId) {
			parameterReloadRequested = false;
			resetConnection();
			return;
		}
		getDriveBusParameters(driveBus);
	}

	private void onPrintTableClicked(ActionEvent event) {
		printMainParameterTable();
	}

	private void onParameterCompareClicked(MouseEvent event) {
		// Like the CSV handlers, this ignores clicks while parameter actions are disabled.
		if (parameterActionsDisabled()) {
			return;
		}

		// TreeMap lists the drives in the dialog in ascending index order.
		Map<Integer, String> driveIndexToNameMap = new TreeMap<>();
		// The list is copied when the dialog opens, and the selection callback resolves indices
		// against that copy.
		List<Drive> availableDrives = driveBus != null && driveBus.getDrives() != null
				? new ArrayList<>(driveBus.getDrives())
				: Collections.emptyList();

		for (Drive drive : availableDrives) {
			driveIndexToNameMap.put(safeIndex(drive), safeString(drive.getDriveName()));
		}

		InputDialogs dialogHelper = new InputDialogs();
		dialogHelper.createParameterCompareDialog(
				tableViewStackPane,
				driveIndexToNameMap,
				selectedDriveIndexes -> {
					if (selectedDriveIndexes == null || selectedDriveIndexes.isEmpty()) {
						return;
					}

					Map<Integer, Drive> driveIndexMap = new HashMap<>();
					for (Drive drive : availableDrives) {
						driveIndexMap.put(safeIndex(drive), drive);
					}

					List<Drive> selectedDrives = new ArrayList<>();
					// The TreeSet removes duplicates and sorts the selection, and indices with no
					// matching drive are dropped. A selection of 3, 1 and 3 yields drives 1 and 3
					// in that order.
					for (Integer driveIndex : new TreeSet<>(selectedDriveIndexes)) {
						Drive selectedDrive = driveIndexMap.get(driveIndex);
						if (selectedDrive != null) {
							selectedDrives.add(selectedDrive);
						}
					}

					if (!selectedDrives.isEmpty()) {
						showParameterComparisonByDriveWindow(selectedDrives);
					}
				},
				csvFile -> {
					// Each CSV callback proceeds only when every file it needs was chosen;
					// otherwise it does nothing.
					if (csvFile != null) {
						showCurrentToCsvParametersWindowTask(csvFile);
					}
				},
				(firstCsvFile, secondCsvFile) -> {
					if (firstCsvFile != null && secondCsvFile != null) {
						showCsvToCsvParametersWindowTask(firstCsvFile, secondCsvFile);
					}
				}
		);
	}

	private void onUploadCsvClicked(MouseEvent event) {
		if (parameterActionsDisabled()) {
			return;
		}
		// IOException is only printed, so the user sees no alert.
		try {
			uploadParametersCsv();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onDownloadCsvClicked(MouseEvent event) {
		if (parameterActionsDisabled()) {
			return;
		}
		try {
			downloadParametersCSV();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loading parameters goes through the same path as a reset connection.
	 */
	private void onLoadParametersClicked(MouseEvent event) {
		resetConnection();
	}

	private void onWindowClosing(WindowEvent event) {
		// Removes the handheld listeners for every known handheld index before the stage is
		// deregistered.
		for (Map.Entry mapPair : CanConnection.handheldIndexMap.entrySet()) {
			removeHandheldMessageListener((Integer) mapPair.getKey());
		}
		SplashViewController.pageNavigation.getOpenStagesMap().remove("view/ParameterView.fxml");
		// The process exits only when this was the last open stage.
		if (SplashViewController.pageNavigation.getOpenStagesMap().isEmpty()) {
			System.exit(0);
		}
	}

	private void onResetConnectionClicked(ActionEvent event) {
		Task resetConnectionTask = SplashViewController.canConnection.resetConnection();
		Thread resetTaskThread = new Thread(resetConnectionTask);
		// A daemon thread won't keep the JVM running if the application exits mid-reset.
		resetTaskThread.setDaemon(true);
		resetTaskThread.start();
		// The choice box is set to "Auto" right away, without waiting for the reset task to
		// finish.
		protocolChoiceBox.setValue("Auto");
	}

}
