/*
 * Filters parameters through five search fields and opens two comparison windows. When a search
 * term is removed, the remaining terms are reapplied in order, and each term stores the results it
 * produced. One window places every drive side by side, with one row per parameter location. The
 * other reads a CSV file on a background thread and merges its rows with the live drives'
 * parameters, matched on canonical drive name plus normalized location. The static driveBus feeds
 * the CSV comparison, and masterFilteredParameterList is the result whenever no search term is
 * left.
 */
package com.peldenex.gui;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.data.samcan.SearchObject;
import com.peldenex.filehandling.CsvHandling;
import com.peldenex.gui.conflictHelpers.MenuMapConflict;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.tableHelpers.CurCsvRow;
import com.peldenex.gui.tableHelpers.ParamCompareRow;
import com.peldenex.gui.tableHelpers.RowHalf;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class ParameterController {

	@FXML private StackPane tableViewStackPane;
	@FXML private TextField searchDescriptionTextField;
	@FXML private TextField searchDriveNameTextField;
	@FXML private TextField searchLocationTextField;
	@FXML private TextField searchUnitTextField;
	@FXML private TextField searchValueTextField;

	/**
	 * Static, so every instance of this controller shares it. The CSV comparison treats a null
	 * bus, or a bus with a null drive list, as having no drives.
	 */
	public static DriveBus driveBus;

	// keep a master list to use as the final fallback
	private final ObservableList<Parameter> masterFilteredParameterList = FXCollections.observableArrayList();

	/**
	 * Installs a cell factory on the conflict column, so every cell it creates comes from
	 * _lambda$makeWrappingTextColumn$72.
	 */
	private void makeWrappingTextColumn(TableColumn<MenuMapConflict, String> col) {
		col.setCellFactory(tc -> _lambda$makeWrappingTextColumn$72(tc));
	}

	/**
	 * Same as the conflict-column helper, but for upload summary columns, with cells from
	 * _lambda$makeWrappingSummaryColumn$73.
	 */
	private void makeWrappingSummaryColumn(TableColumn<ParameterUploadSummaryItem, String> col) {
		col.setCellFactory(tc -> _lambda$makeWrappingSummaryColumn$73(tc));
	}


	/**
	 * Each call adds one listener to each of the five fields. JavaFX keeps every listener it is
	 * given, so calling this twice makes each text change reach its handler twice.
	 */
	private void setSearchFieldListeners () {
		searchDriveNameTextField.textProperty().addListener((o, oldVal, newVal) -> {
			_lambda$setSearchFieldListeners$74(o, oldVal, newVal);
		});

		searchLocationTextField.textProperty().addListener((o, oldVal, newVal) -> {
			_lambda$setSearchFieldListeners$75(o, oldVal, newVal);
		});

		searchDescriptionTextField.textProperty().addListener((o, oldVal, newVal) -> {
			_lambda$setSearchFieldListeners$76(o, oldVal, newVal);
		});
		
 		searchValueTextField.textProperty().addListener((o, oldVal, newVal) -> {
 			_lambda$setSearchFieldListeners$77(o, oldVal, newVal);
 		});

 		searchUnitTextField.textProperty().addListener((o, oldVal, newVal) -> {
 			_lambda$setSearchFieldListeners$78(o, oldVal, newVal);
 		});
	}


	/**
	 * Rebuilds parentTerms after a search term is removed. childSearchTerms is an ordered chain in
	 * which each term holds the parameters left after it and every earlier term was applied. The
	 * matched term is kept, every term after it is dropped, and the chain is refiltered from
	 * there. If the terms are [driveName "A" (1), location "3" (2), unit "V" (5)] and the call
	 * passes "3" with bar 2, the match is index 1. The unit term is removed, index 1 is refiltered
	 * from its own list, and parentTerms ends as that list.
	 */
	private void removeSearchTerm(ObservableList<Parameter> parentTerms, List<SearchObject> childSearchTerms, int whichSearchBar, String text) {
		/**
		 * 
		 * The whichSearchBar values are:
		 * 
		 * searchDriveName = 1
		 * searchLocation = 2
		 * searchDescription = 3
		 * searchValue = 4
		 * searchUnit = 5
		 * 
		 */
		int i = 0;
		// Fixed before the loop and lowered as entries are removed from the end, so it always
		// points at the current last entry.
		int lastListIndex = childSearchTerms.size() - 1;

		// Drop every search term after the one being removed; an empty text clears them all
		if (!text.trim().equalsIgnoreCase("")) {
			// A term matches only when both its text (ignoring case) and its search bar agree.
			// After the loop, i holds the position of the last term visited, and refiltering
			// starts there.
			for (SearchObject searchTerm : childSearchTerms) {
		 		i = childSearchTerms.indexOf(searchTerm);
				if (searchTerm.getValue().equalsIgnoreCase(text)) {
		 			if (searchTerm.getSearchBarIndex() == whichSearchBar) {
		 				// When the matched term is already last, nothing is removed and only that
		 				// term is refiltered.
		 				if (i != lastListIndex) {
		 					while (lastListIndex != i) {
				 				childSearchTerms.remove(lastListIndex);
		 						--lastListIndex;
		 					}
		 				}
		 			}
				}
			}
		} else {
			// Blank text clears the whole chain, so the loop below breaks at once and parentTerms
			// ends as the master list.
			childSearchTerms.clear();
		}

		/**
		 * refilter the search list in the same order
		 */

		for (int j = i; j < childSearchTerms.size(); j++) {
			ObservableList<Parameter> auxParameterList = null;

			// indexOf yields -1 only for an element it cannot find. In that case filtering starts
			// again from the master list.
			if (i < 0 && !childSearchTerms.isEmpty()) {
				auxParameterList = masterFilteredParameterList;
			} else if (childSearchTerms.isEmpty()) {
				break;
			} else {
				// Term i's stored results are the input, so terms before i are not filtered again.
				auxParameterList = childSearchTerms.get(i).getParameterList();
			}
			
			parentTerms.clear();

			for (Parameter parameter : auxParameterList) {
				// The bar index picks the parameter field compared with containsIgnoreCase. A term
				// whose bar index is outside 1 to 5 matches nothing, which leaves parentTerms
				// empty.
				if (childSearchTerms.get(j).getSearchBarIndex() == 1) {
					if (StringUtils.containsIgnoreCase(parameter.getDriveName(), childSearchTerms.get(j).getValue())) {
						parentTerms.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 2) {
					if (StringUtils.containsIgnoreCase(parameter.getParameterLocation(), childSearchTerms.get(j).getValue())) {
						parentTerms.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 3) {
					if (StringUtils.containsIgnoreCase(parameter.getDescription(), childSearchTerms.get(j).getValue())) {
						parentTerms.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 4) {
					if (StringUtils.containsIgnoreCase(parameter.getCurrentValue(), childSearchTerms.get(j).getValue())) {
						parentTerms.add(parameter);
					}
				} else if (childSearchTerms.get(j).getSearchBarIndex() == 5) { 
					if (StringUtils.containsIgnoreCase(parameter.getUnit(), childSearchTerms.get(j).getValue())) {
						parentTerms.add(parameter);
					}
				} 
	 		}
			// clear the old lists values
			childSearchTerms.get(j).getParameterList().clear();
			// Overwrite the list with the update from the removed search term
	 		childSearchTerms.get(j).setParameterList(parentTerms);
		}

		/**
		 * Get the last searchterm and if there are none use the master list
		 */
		parentTerms.clear();
		// The visible result is always the last surviving term's list, or the master list when no
		// term is left.
		if (!childSearchTerms.isEmpty()) {
			parentTerms.addAll(childSearchTerms.get(childSearchTerms.size() - 1).getParameterList());
		} else {
			parentTerms.addAll(masterFilteredParameterList);
		}
	}

	/* ----------------------------- Comparison Review Box Processing ----------------------------- */

	/** Compare rows keyed by parameter location, with one Description/Value column group per drive.
	*/
	private void showParameterComparisonByDriveWindow(List<Drive> excludedDrives) {
 		// A null or empty list opens no window.
 		if (excludedDrives == null || excludedDrives.isEmpty()) return;

		// --- make a unique-by-index view of the drives, preserving order ---
	    LinkedHashMap<Integer, Drive> uniqueByIdx = new LinkedHashMap<>();
	    // Drives are deduplicated by safeIndex. A LinkedHashMap keeps the position of a key's
	    // first insertion but the value of its last put. Indexes [2, 5, 2] give two drives in the
	    // order 2 then 5, and the entry for 2 holds the third drive object.
	    for (Drive d : excludedDrives) uniqueByIdx.put(safeIndex(d), d);
	    List<Drive> uniqueDrives = new ArrayList<>(uniqueByIdx.values());

	    // If dedupe made the list empty, bail.
	    if (uniqueDrives.isEmpty()) return;

	    // ---- Build per-drive maps using ONLY the deduped drives ----
	    Map<Integer, Map<String, Parameter>> byIdxLocToParam = new LinkedHashMap<>();
	    // The TreeSet orders locations by locationComparator. It also merges any two locations
	    // that comparator ranks as equal into a single row.
	    Set<String> allLocations = new TreeSet<>(locationComparator());

	    for (Drive d : uniqueDrives) {
	        int idx = safeIndex(d);
	        Map<String, Parameter> map = new HashMap<>();
	        for (Parameter p : getCurrentParametersForDrive(d)) {
	            String loc = safeLocationKey(p);
	            // If a drive has two parameters with the same location key, the later one replaces
	            // the earlier.
	            map.put(loc, p);
	            allLocations.add(loc);
	        }
	        byIdxLocToParam.put(idx, map);
	    }

	    // ---- Build rows ----
	    ObservableList<ParamCompareRow> rows = FXCollections.observableArrayList();
	    for (String loc : allLocations) {
	        ParamCompareRow row = new ParamCompareRow(loc);
	        for (Drive d : uniqueDrives) {
	            int idx = safeIndex(d);
	            // A drive that lacks a location gets blank description and value cells, so every
	            // row fills a column pair for every drive.
	            Parameter p = byIdxLocToParam.getOrDefault(idx, Collections.emptyMap()).get(loc);
	            String desc = (p != null) ? safeString(p.getDescription()) : "";
	            String val  = (p != null) ? formatValueWithUnit(p) : "";
	            row.setForDrive(idx, desc, val);
	        }
	        rows.add(row);
	    }

		TableView<ParamCompareRow> tv = new TableView<>(rows);
 		// Unconstrained resizing keeps each column at its preferred width. With many drives the
 		// table scrolls sideways instead of squeezing columns.
 		tv.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		List<TableColumn<ParamCompareRow, ?>> cols = new ArrayList<>();

		// First column
		TableColumn<ParamCompareRow, String> locCol = new TableColumn<>("Location");
		locCol.setPrefWidth(60);
		locCol.setCellValueFactory(cd -> _lambda$showParameterComparisonByDriveWindow$79(cd));
		// mark the column
		locCol.setUserData("LOCATION");
		cols.add(locCol);

		cols.add(makeDividerColumnGeneric());

		// Per-drive columns (Description + Value only)
	    for (int i = 0; i < uniqueDrives.size(); i++) {
        	Drive d = uniqueDrives.get(i);
        	int idx = safeIndex(d);
        	String baseName = safeString(d.getDriveName());

			TableColumn<ParamCompareRow, String> descCol = new TableColumn<>("Description");
			descCol.setPrefWidth(130);
			// idx is a fresh local on each pass, so each value factory reads its own drive's entry
			// in the row.
			descCol.setCellValueFactory(cd -> _lambda$showParameterComparisonByDriveWindow$80(idx, cd));

			TableColumn<ParamCompareRow, String> valCol = new TableColumn<>("Value");
			valCol.setPrefWidth(130);
			valCol.setCellValueFactory(cd -> _lambda$showParameterComparisonByDriveWindow$81(idx, cd));

			String canon = canonicalDriveName(baseName);
			descCol.setUserData("DESC::" + canon);
			valCol.setUserData("VAL::"  + canon);

			// The drive's display name heads a group column that nests its Description and Value
			// columns.
			TableColumn<ParamCompareRow, String> groupCol = new TableColumn<>(baseName);
			groupCol.getColumns().addAll(descCol, valCol);
			cols.add(groupCol);

			cols.add(makeDividerColumnGeneric());
	    }

		// Columns are set before the highlight helpers run, so those helpers can see the final
		// column layout.
		tv.getColumns().setAll(cols);

	  	// Row-level changes decide if a row is "different"
 		applyByDriveDiffRowHighlight(tv);

 		// Cell-level fallback highlight
 		applyByDriveDiffCellFallbackHighlight(tv);

		// Window icon
		URL url = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
		// The icon stays null when the resource cannot be found.
		Image icon = (url != null) ? new Image(url.toString()) : null;

		// Action bar
		HBox actionBar = new HBox(10);
		Label title = new Label("Current by Drive Parameter Comparison");
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Button btnPrint = new Button("Print");
	 	btnPrint.setMinHeight(26);
		// The print handler gets the deduplicated drives together with the table.
		btnPrint.setOnAction(ae -> { _lambda$showParameterComparisonByDriveWindow$82(uniqueDrives, tv, ae); });
		actionBar.getChildren().addAll(title, spacer, btnPrint);
		actionBar.setAlignment(Pos.CENTER_LEFT);
		actionBar.setPadding(new Insets(6,6,6,6));

		BorderPane root = new BorderPane(tv);
		root.setPadding(new Insets(10));
		root.setTop(actionBar);

		Stage stage = new Stage();
		// Using the main view's window as owner assumes that view is showing, because getScene()
		// must not be null. With Modality.NONE the main window stays usable while this one is
		// open.
		stage.initOwner(tableViewStackPane.getScene().getWindow());
		stage.initModality(Modality.NONE);
		stage.setTitle("Parameter Comparison");
		stage.getIcons().add(icon);
		Scene scene = new Scene(root, 1000, 640);
		// Copying the main scene's stylesheets lets the popup use the same styles, including any
		// highlight classes.
		scene.getStylesheets().addAll(tableViewStackPane.getScene().getStylesheets());
		stage.setScene(scene);
		stage.show();
	}
	
	/* ----------------------------- Current ↔ CSV Window ----------------------------- */

	private void showCurrentToCsvParametersWindowTask(File selectedFile) {

		// With no file, neither a waiting dialog nor a parsing thread is created.
		if (selectedFile == null) return;

		// Spinner stage
		javafx.scene.control.ProgressIndicator spinner = new javafx.scene.control.ProgressIndicator();
		javafx.scene.control.Label label = new javafx.scene.control.Label("Reading " + selectedFile.getName() + "…");
		javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(12, spinner, label);
		box.setPadding(new javafx.geometry.Insets(20));
		box.setAlignment(javafx.geometry.Pos.CENTER);

		javafx.stage.Stage waiting = new javafx.stage.Stage();
		waiting.initOwner(tableViewStackPane.getScene().getWindow());
		// APPLICATION_MODAL blocks input to the application's other windows while the CSV is
		// parsed.
		waiting.initModality(javafx.stage.Modality.APPLICATION_MODAL);
		waiting.setResizable(false);
		waiting.setTitle("Please wait");
		waiting.setScene(new javafx.scene.Scene(box, 320, 160));

		// Background task to parse CSV
		javafx.concurrent.Task<List<Parameter>> task = new javafx.concurrent.Task<List<Parameter>>() {
			// Runs on the csv-loader thread. A null result from the reader becomes an empty list,
			// and any other result is copied into a new list.
			@Override protected List<Parameter> call() throws Exception {
				// Do NOT touch UI here; only parse data
				CsvHandling csv = new CsvHandling();
				ObservableList<Parameter> read = csv.readCSVFile(selectedFile);
				return (read == null) ? Collections.emptyList() : new ArrayList<>(read);
			}
		};

		// JavaFX runs a Task's succeeded and failed handlers on the FX thread. Because this method
		// also runs there, neither handler can run before waiting.show() below has returned.
		task.setOnSucceeded(ev -> {
			_lambda$showCurrentToCsvParametersWindowTask$83(waiting, selectedFile, task, ev);
		});

		task.setOnFailed(ev -> {
			_lambda$showCurrentToCsvParametersWindowTask$84(waiting, task, ev);
		});

		// Starting the thread first is fine: the handlers are queued behind this method on the FX
		// thread.
		new Thread(task, "csv-loader").start();
		waiting.show();
	}

	private void buildCurrentToCsvParameterTable(File selectedFile, List<Parameter> paramCsv) {
		// A null CSV list is handled as an empty file, so the table still shows the current side.
		if (paramCsv == null) {
			paramCsv = Collections.emptyList();
		}

		// -------------------- Drives (order + names) --------------------
		List<Drive> driveList = (driveBus != null && driveBus.getDrives() != null)
			? new ArrayList<>(driveBus.getDrives()) : Collections.emptyList();
		// Drives are ordered by safeIndex. seq then records each canonical name's position in that
		// order, not the drive index itself. If a canonical name appears twice, the later position
		// wins.
		driveList.sort(Comparator.comparingInt(this::safeIndex));

		Map<String,Integer> currentIdxByCanonName = new HashMap<>();
		Set<String> currentCanonNames = new LinkedHashSet<>();
		int seq = 0;
		for (Drive d : driveList) {
			String seen = canonicalDriveName(safeString(d.getDriveName()));
			currentIdxByCanonName.put(seen, seq++);
			currentCanonNames.add(seen);
		}

		// -------------------- CSV index -> name (seed + fallback scan) --------------------
		Map<Integer,String> idxToName = buildCsvIndexToNameMap(paramCsv);
		Map<Integer,String> scanned   = scanCsvDriveNames(selectedFile);
		for (Map.Entry<Integer,String> e : scanned.entrySet()) {
			idxToName.putIfAbsent(e.getKey(), e.getValue());
		}

		// -------------------- Build Current rows (order for reference only) --------------------
		Map<String, RowHalf> currentRows = new LinkedHashMap<>();
		for (Drive d : driveList) {
			String driveName = safeString(d.getDriveName());
			String canonDrive = canonicalDriveName(driveName);
			for (Parameter p : (d.getParameters() != null ? d.getParameters() : Collections.<Parameter>emptyList())) {
				// Both sides normalize locations the same way, so that matching entries produce
				// equal keys.
				String location = normalizeLocation(safeLocationKey(p));
				String value    = safeValueString(p);
				String unit     = safeString(p.getUnit());
				String valWithUnit = formatValueWithUnit(p);
				String desc     = safeString(p.getDescription());
				RowHalf half = new RowHalf(driveName, location, desc, valWithUnit);
				// Keys combine canonical drive name and normalized location. A repeated key keeps
				// the last parameter but the first insertion position.
				currentRows.put(RowHalf.keyOf(canonDrive, location), half);
			}
		}

		// -------------------- Build CSV rows (order for reference only) --------------------
		Map<String, RowHalf> csvRows = new LinkedHashMap<>();
		Set<String> csvCanonNames = new LinkedHashSet<>();
		for (Parameter p : paramCsv) {
			String driveName = safeString(tryGetDriveName(p));
			String loc       = safeString(safeLocationKey(p));
			
			// Rows that look like a header repeated inside the file are skipped before they can
			// become parameters.
			if (isHeaderLike(driveName, loc, safeString(p.getDescription()))) continue;

			String csvDrive = deriveCsvDisplayDriveName(p, idxToName);
			String canonCsv = canonicalDriveName(csvDrive);
			String location = normalizeLocation(loc);
			String valWithUnit = formatValueWithUnit(p);
			
			RowHalf half = new RowHalf(csvDrive, location, safeString(p.getDescription()), valWithUnit);
			csvRows.put(RowHalf.keyOf(canonCsv, location), half);

			// Blank canonical names are left out of the drive-set comparison.
			if (!canonCsv.isBlank()) csvCanonNames.add(canonCsv);

			// Gives a drive index learned from a row a name, but only when the index was not
			// already known.
			Integer di = tryGetDriveIndex(p);
			if (di != null && !idxToName.containsKey(di) && !csvDrive.isBlank()) {
				idxToName.put(di, csvDrive);
				csvCanonNames.add(canonicalDriveName(csvDrive));
			}
		}

		// -------------------- Alerts on set mismatch --------------------
		Set<String> onlyInCsv = new LinkedHashSet<>(csvCanonNames);
		onlyInCsv.removeAll(currentCanonNames);
		Set<String> onlyInCurrent = new LinkedHashSet<>(currentCanonNames);
		onlyInCurrent.removeAll(csvCanonNames);
		if (!onlyInCsv.isEmpty() || !onlyInCurrent.isEmpty()) {
			InputDialogs inputDialogs = new InputDialogs();
			inputDialogs.showCurrentToCSVMismatchAlert(tableViewStackPane, onlyInCsv, onlyInCurrent);
		}

		// -------------------- CSV drive order map (canonical -> original index) --------------------
		Map<String,Integer> csvOrderByCanon = new LinkedHashMap<>();
		List<Integer> seenIdx = new ArrayList<>(idxToName.keySet());
		Collections.sort(seenIdx);
		for (int si : seenIdx) {
			String nm = idxToName.get(si);
			if (nm != null) csvOrderByCanon.putIfAbsent(canonicalDriveName(nm), si);
		}
		int append = seenIdx.isEmpty() ? 0 : (seenIdx.get(seenIdx.size()-1) + 1);
		for (Parameter p : paramCsv) {
			String nm = deriveCsvDisplayDriveName(p, idxToName);
			if (nm != null && !nm.isBlank()) csvOrderByCanon.putIfAbsent(canonicalDriveName(nm), append++);
		}

		// -------------------- Merge rows by canonical drive + normalized location --------------------
		LinkedHashSet<String> orderedKeys = new LinkedHashSet<>();
		orderedKeys.addAll(currentRows.keySet());
		orderedKeys.addAll(csvRows.keySet());
		List<String> keys = new ArrayList<>(orderedKeys);

		final java.util.Comparator<String> locCmp = locationComparator();
		final int currCanonCount = currentIdxByCanonName.size();

		// Keys are parsed back into drive and location. They are ordered by the orderRank band,
		// then by locationComparator, then by canonical name ignoring case.
		keys.sort((a, b) -> {
			RowHalf aCur = RowHalf.fromKey(a);
			RowHalf bCur = RowHalf.fromKey(b);
			String aCanon = aCur.canonicalDriveName;
			String bCanon = bCur.canonicalDriveName;

			int aBand = orderRank(aCanon, currentIdxByCanonName, csvOrderByCanon, currCanonCount);
			int bBand = orderRank(bCanon, currentIdxByCanonName, csvOrderByCanon, currCanonCount);
			if (aBand != bBand) return Integer.compare(aBand, bBand);

			int byLoc = locCmp.compare(aCur.location, bCur.location);
			if (byLoc != 0) return byLoc;

			return aCanon.compareToIgnoreCase(bCanon);
		});

		ObservableList<CurCsvRow> rows = FXCollections.observableArrayList();
		for (String key : keys) {
			// A key found on only one side gives a null for the other half of its CurCsvRow.
			rows.add(new CurCsvRow(currentRows.get(key), csvRows.get(key)));
		}

		TableView<CurCsvRow> tv = new TableView<>(rows);
		tv.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		// Hides the menu button in the header, so users cannot hide columns from there.
		tv.setTableMenuButtonVisible(false);
		
		List<TableColumn<CurCsvRow, ?>> cols = new ArrayList<>();

		// LEFT divider
		cols.add(makeDividerColumnGeneric());

		// -------- Group 1: Current Parameters --------
		TableColumn<CurCsvRow, String> leftGroup = new TableColumn<>("Current Parameters");

		TableColumn<CurCsvRow, String> cNameCol = new TableColumn<>("Drive Name");
		cNameCol.setPrefWidth(80);
		cNameCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$86(cd));

		TableColumn<CurCsvRow, String> cLocCol = new TableColumn<>("Location");
		cLocCol.setPrefWidth(60);
		cLocCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$87(cd));

		TableColumn<CurCsvRow, String> cDescCol = new TableColumn<>("Description");
		cDescCol.setPrefWidth(130);
		cDescCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$88(cd));

		TableColumn<CurCsvRow, String> cValCol  = new TableColumn<>("Value");
		cValCol.setPrefWidth(130);
		cValCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$89(cd));

		leftGroup.getColumns().addAll(cNameCol, cLocCol, cDescCol, cValCol);
		cols.add(leftGroup);

		// MIDDLE divider
		cols.add(makeDividerColumnGeneric());

		// -------- Group 2: CSV Parameters --------
		String csvLabel = selectedFile.getName() + " Parameters";

		TableColumn<CurCsvRow, String> middleGroup = new TableColumn<>(csvLabel);

		TableColumn<CurCsvRow, String> csvNameCol = new TableColumn<>("Drive Name");
		csvNameCol.setPrefWidth(80);
		csvNameCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$90(cd));

		TableColumn<CurCsvRow, String> csvLocCol = new TableColumn<>("Location");
		csvLocCol.setPrefWidth(60);
		csvLocCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$91(cd));

		TableColumn<CurCsvRow, String> csvDescCol = new TableColumn<>("Description");
		csvDescCol.setPrefWidth(130);
		csvDescCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$92(cd));

		TableColumn<CurCsvRow, String> csvValCol  = new TableColumn<>("Value");
		csvValCol.setPrefWidth(130);
		csvValCol.setCellValueFactory(cd -> _lambda$buildCurrentToCsvParameterTable$93(cd));

		middleGroup.getColumns().addAll(csvNameCol, csvLocCol, csvDescCol, csvValCol);
		cols.add(middleGroup);

		// RIGHT divider
		cols.add(makeDividerColumnGeneric());

		tv.getColumns().setAll(cols);

		// Row- and cell-level diffing
		applyDiffRowHighlight(tv);
		// As in the by-drive window, row highlighting goes on first and cell-level highlighting
		// second, both after the columns are set.
		applyDiffCellFallbackHighlight(tv);


		// --- Action bar ---
		URL url = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
		Image icon = (url != null) ? new Image(url.toString()) : null;

		String title = "Current ↔ CSV Parameter Comparison";
		String csvFileName = selectedFile.getName();
		HBox actionBar = new HBox(10);
		Label lb = new Label(title);
		Region sp = new Region();
		HBox.setHgrow(sp, Priority.ALWAYS);
		Button btnPrint = new Button("Print");
		btnPrint.setMinHeight(26);
		// Printing receives the table and the CSV file name.
		btnPrint.setOnAction(ae -> { _lambda$buildCurrentToCsvParameterTable$94(tv, csvFileName, ae); });
		actionBar.getChildren().addAll(lb, sp, btnPrint);
		actionBar.setAlignment(Pos.CENTER_LEFT);
		actionBar.setPadding(new Insets(6,6,6,6));

		BorderPane root = new BorderPane(tv);
		root.setPadding(new Insets(10));
		root.setTop(actionBar);

		Stage stage = new Stage();
		stage.initOwner(tableViewStackPane.getScene().getWindow());
		stage.initModality(Modality.NONE);
		stage.setTitle("Parameter Comparison");
		// The icon is added only when the resource was found.
		if (icon != null) stage.getIcons().add(icon);

		Scene scene = new Scene(root, 1000, 640);
		stage.setScene(scene);
		stage.show();
	}



}
