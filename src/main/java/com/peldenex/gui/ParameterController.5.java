/*
 * Reads parameter lists from two CSV files and shows them side by side in a JavaFX table, coloring
 * rows whose values disagree. showCsvToCsvParametersWindowTask loads both files on a worker thread
 * behind a modal wait dialog and attaches its completion handlers before the thread starts.
 * buildCsvToCsvParameterTable keys each side by canonical drive name plus normalized location,
 * merges and sorts the keys, and pairs the two halves into CurCsvRow rows framed by thin divider
 * columns. The highlight helpers install row and cell factories that ask a predicate per row, and
 * a second set does the same for ParamCompareRow tables whose per-drive description and value
 * columns are tagged through column user data.
 */
package com.peldenex.gui;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.filehandling.CsvHandling;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.tableHelpers.CurCsvRow;
import com.peldenex.gui.tableHelpers.ParamCompareRow;
import com.peldenex.gui.tableHelpers.RowHalf;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ParameterController {

    /**
     * Injected by FXML; every window built here uses this pane's scene window as its owner, so the
     * pane must be in a showing scene before either public path runs.
     */
    @FXML
    private StackPane tableViewStackPane;

    // ======= CSV ↔ CSV parameter comparison (THREAD VERSION) =======
    /** Show a modal waiting dialog, load both CSVs on a background thread,
     *  then hand the loaded parameter lists on to the comparison window.
     */
    private void showCsvToCsvParametersWindowTask(File left, File right) {
        // Either file missing ends the call before any window or thread is created.
        if (left == null || right == null) return;

        // Simple waiting dialog
        ProgressIndicator spinner = new ProgressIndicator();
        Label msg = new Label("Reading " + left.getName() + " and " + right.getName() + "…");
        VBox box = new VBox(12, spinner, msg);
        box.setPadding(new Insets(20));
        box.setAlignment(Pos.CENTER);

        Stage wait = new Stage();
        wait.initOwner(tableViewStackPane.getScene().getWindow());
        // APPLICATION_MODAL keeps input away from the application's other windows while the files
        // load.
        wait.initModality(Modality.APPLICATION_MODAL);
        wait.setResizable(false);
        wait.setTitle("Please wait");
        wait.setScene(new Scene(box, 360, 170));

        // Background task
        Task<List<List<Parameter>>> task = new Task<>() {
            @Override
            protected List<List<Parameter>> call() throws Exception {
                // Runs on the worker thread, so nothing here touches the scene graph; both files
                // are read one after the other with a single CsvHandling instance.
                var handling = new CsvHandling();
                var lA = handling.readCSVFile(left);
                var lB = handling.readCSVFile(right);
                // A null read becomes an empty list, so the result always holds two non-null
                // lists: index 0 for the left file, index 1 for the right.
                List<Parameter> a = (lA == null) ? Collections.emptyList() : new ArrayList<>(lA);
                List<Parameter> b = (lB == null) ? Collections.emptyList() : new ArrayList<>(lB);
                return Arrays.asList(a, b);
            }
        };

        // On success → close waiting dialog → build the comparison window
        task.setOnSucceeded(evt -> _lambda$showCsvToCsvParametersWindowTask$95(wait, task, left, right, evt));

        // On failure → close dialog and error
        task.setOnFailed(evt -> _lambda$showCsvToCsvParametersWindowTask$96(wait, task, evt));

        Thread th = new Thread(task, "csv2csv-loader");
        th.start();

        // show() returns at once; since the handlers are queued to the FX thread that is running
        // this method, they run only after the dialog is shown, even if loading finishes first.
        wait.show();
    }

    /** CSV ↔ CSV Parameter Comparison using CurCsvRow:
     *  divider | File A group (Drive Name, Location, Description, Value)
     *  | divider | File B group (Drive Name, Location, Description, Value) | divider
     */
    private void buildCsvToCsvParameterTable(File leftFileName,
                                             List<Parameter> listParametersA,
                                             File rightFileName,
                                             List<Parameter> listParametersB) {

        // Null lists become empty, so the loops below skip them and only the scanned drive names
        // fill the name map.
        if (listParametersA == null) listParametersA = Collections.emptyList();
        if (listParametersB == null) listParametersB = Collections.emptyList();

        // ---------- Build index->name maps, filling gaps from the scanned CSV drive names ----------
        Map<Integer, String> nameMapA = buildCsvIndexToNameMap(listParametersA);
        // putIfAbsent keeps names built from the parameters; names scanned from the file only fill
        // indexes the parameters left unnamed.
        for (var hb : scanCsvDriveNames(leftFileName).entrySet()) {
            nameMapA.putIfAbsent(hb.getKey(), hb.getValue());
        }

        Map<Integer, String> nameMapB = buildCsvIndexToNameMap(listParametersB);
        for (var hb : scanCsvDriveNames(rightFileName).entrySet()) {
            nameMapB.putIfAbsent(hb.getKey(), hb.getValue());
        }

        // ---------- Index each side as RowHalf ----------
        Map<String, RowHalf> mapLeft = new LinkedHashMap<>();
        Set<String> left  = new LinkedHashSet<>();
        for (Parameter p : listParametersA) {
            String dn = safeString(tryGetDriveName(p));
            String lo = safeString(safeLocationKey(p));
            // Header-like rows yield no table row and never enter the drive sets used for the
            // mismatch alert.
            if (isHeaderLike(dn, lo, safeString(p.getDescription()))) continue;

            String dispDrive = deriveCsvDisplayDriveName(p, nameMapA);
            String canon     = canonicalDriveName(dispDrive);
            String loc       = normalizeLocation(lo);

            String vRaw   = safeValueString(p);
            String unit   = safeString(p.getUnit());
            String value  = formatValueWithUnit(p);

            RowHalf r = new RowHalf(dispDrive, loc, safeString(p.getDescription()), value);
            // A later parameter with the same canonical drive and normalized location replaces the
            // earlier one, so each side keeps the last row per key.
            mapLeft.put(RowHalf.keyOf(canon, loc), r);
            // Rows with a blank canonical drive are still keyed and shown, but they stay out of
            // the drive set and cannot trigger the mismatch alert.
            if (!canon.isBlank()) left.add(canon);

        }

        Map<String, RowHalf> mapRight= new LinkedHashMap<>();
        Set<String> rightSet  = new LinkedHashSet<>();
        for (Parameter p : listParametersB) {
            String dn = safeString(tryGetDriveName(p));
            String lo = safeString(safeLocationKey(p));
            if (isHeaderLike(dn, lo, safeString(p.getDescription()))) continue;

            String dispDrive = deriveCsvDisplayDriveName(p, nameMapB);
            String canon     = canonicalDriveName(dispDrive);
            String loc       = normalizeLocation(lo);

            String value = formatValueWithUnit(p);

            RowHalf row;
            // Build RowHalf
            row = new RowHalf(dispDrive, loc, safeString(p.getDescription()), value);

            mapRight.put(RowHalf.keyOf(canon, loc), row);
            if (!canon.isBlank()) rightSet.add(canon);
        }
        // Drives present on only one side
        Set<String> onlyLeft = new LinkedHashSet<>(left);
        onlyLeft.removeAll(rightSet);
        Set<String> onlyRight = new LinkedHashSet<>(rightSet);
        onlyRight.removeAll(left);
        // The alert only informs; the method goes on and builds the table, where one-sided drives
        // appear with an empty other half.
        if (!onlyLeft.isEmpty() || !onlyRight.isEmpty()) {
            //Pop Up in Alert Form
            new InputDialogs().showCsvPairMismatchAlert(tableViewStackPane, onlyLeft, onlyRight, leftFileName.getName(), rightFileName.getName());
            //and continue

        }
        // ---------- Drive order from file order (file A, then file B) ----------
        Map<String, Integer> driveOrder = new LinkedHashMap<>(); // canonical -> index from file order
        // rank counts distinct canonical drives in first-appearance order, file A before file B: A
        // listing D2 then D1 and B adding D3 gives D2=0, D1=1, D3=2.
        int rank = 0;
        for (Parameter p : listParametersA) {
            String cd = canonicalDriveName(deriveCsvDisplayDriveName(p, nameMapA));
            if (!cd.isBlank()) driveOrder.putIfAbsent(cd, rank++);
        }
        for (Parameter p : listParametersB) {
            String cd = canonicalDriveName(deriveCsvDisplayDriveName(p, nameMapB));
            if (!cd.isBlank()) driveOrder.putIfAbsent(cd, rank++);
        }

        // ---------- Union keys ----------
        Set<String> allKeys = new LinkedHashSet<>();
        // Insertion order is left keys, then right-only keys; the sort below sets the final order.
        allKeys.addAll(mapLeft.keySet());
        allKeys.addAll(mapRight.keySet());

        // ---------- Transform to CurCsvRow, sorted by Drive then Location ----------
        List<String> keysSorted = new ArrayList<>(allKeys);
        Comparator<String> locCmpV = locationComparator();

        // Each comparison rebuilds drive and location from the key string through RowHalf.fromKey.
        keysSorted.sort((k1, k2) -> {
            RowHalf d1 = RowHalf.fromKey(k1);
            RowHalf d2 = RowHalf.fromKey(k2);

            // order by drive sequence from the files
            int ord1 = driveOrder.getOrDefault(d1.canonicalDriveName, 1073741823);
            int ord2 = driveOrder.getOrDefault(d2.canonicalDriveName, 1073741823);
            if (ord1 != ord2) return Integer.compare(ord1, ord2);

            // then by location
            int locCmp = locCmpV.compare(d1.location, d2.location);
            if (locCmp != 0) return locCmp;

            // final tie-breaker
            return d1.canonicalDriveName.compareToIgnoreCase(d2.canonicalDriveName);
        });

        ObservableList<CurCsvRow> rows = FXCollections.observableArrayList();
        for (String k : keysSorted) {
            RowHalf left1  = mapLeft.get(k);
            RowHalf right2 = mapRight.get(k);
            // If a side is missing for this key, pass null
            rows.add(new CurCsvRow(left1, right2));
        }

        // ===== Build columns: DIV | <Left file> (Drive Name, Location, Description, Value) | DIV | <Right file> (...) | DIV =====
        TableView<CurCsvRow> table = new TableView<>(rows);
        // The unconstrained policy keeps preferred widths: each group is 80+60+130+130 = 400 px,
        // plus three 3 px dividers, 809 px in all, which fits the 1000 px scene minus its 20 px of
        // padding.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setTableMenuButtonVisible(false);

        List<TableColumn<CurCsvRow,?>> top = new ArrayList<>();

        // 1) Left divider
        top.add(makeDividerColumnGeneric());

        // 2) Left file nested: Drive Name | Location | Description | Value
        TableColumn<CurCsvRow,?> leftGroup = new TableColumn<>(leftFileName.getName() + " Parameters");
        TableColumn<CurCsvRow,String> leftDriveName   = new TableColumn<>("Drive Name");
        leftDriveName.setPrefWidth(80);
        leftDriveName.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$98(cd));

        TableColumn<CurCsvRow,String> leftLocAddr   = new TableColumn<>("Location");
        leftLocAddr.setPrefWidth(60);
        leftLocAddr.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$99(cd));

        TableColumn<CurCsvRow,String> leftDesc = new TableColumn<>("Description");
        leftDesc.setPrefWidth(130);
        leftDesc.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$100(cd));
        TableColumn<CurCsvRow,String> leftVal  = new TableColumn<>("Value");
        leftVal.setPrefWidth(130);
        leftVal.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$101(cd));
        leftGroup.getColumns().addAll(leftDriveName, leftLocAddr, leftDesc, leftVal);
        top.add(leftGroup);

        // 3) Middle divider
        top.add(makeDividerColumnGeneric());

        // 4) Right file nested: Drive Name | Location | Description | Value
        TableColumn<CurCsvRow,?> rightGroup = new TableColumn<>(rightFileName.getName() + " Parameters");
        TableColumn<CurCsvRow,String> rightDriveName   = new TableColumn<>("Drive Name");
        rightDriveName.setPrefWidth(80);
        rightDriveName.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$102(cd));
        TableColumn<CurCsvRow,String> rightLocAddr   = new TableColumn<>("Location");
        rightLocAddr.setPrefWidth(60);
        rightLocAddr.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$103(cd));

        TableColumn<CurCsvRow,String> rightDesc = new TableColumn<>("Description");
        rightDesc.setPrefWidth(130);
        rightDesc.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$104(cd));
        TableColumn<CurCsvRow,String> rightVal  = new TableColumn<>("Value");
        rightVal.setPrefWidth(130);
        rightVal.setCellValueFactory(cd -> _lambda$buildCsvToCsvParameterTable$105(cd));

        rightGroup.getColumns().addAll(rightDriveName, rightLocAddr, rightDesc, rightVal);
        top.add(rightGroup);

        // 5) Right divider
        top.add(makeDividerColumnGeneric());

        // Columns must be in place before applyDiffCellFallbackHighlight runs, because it walks
        // the table's current leaf columns.
        table.getColumns().setAll(top);

        // row & fallback cell highlighting
        applyDiffRowHighlight(table);
        applyDiffCellFallbackHighlight(table);

        // Icon + toolbar (Print only; no rename)
        URL url = SamCan2GraphController.class.getResource("icons/Bolt_100x100.png");
        Image icon = (url != null) ? new Image(url.toString()) : null;

        String title = "CSV ↔ CSV Parameter Comparison\n";
        String fileLeft  = leftFileName.getName();
        String fileRight = rightFileName.getName();

        HBox toolbar = new HBox(10);
        Label header = new Label(title);
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        Button print  = new Button("Print");
        print.setMinHeight(26);
        // The print handler captures the table, the title and both file names at build time.
        print.setOnAction(e -> _lambda$buildCsvToCsvParameterTable$106(table, title, fileLeft, fileRight, e));
        toolbar.getChildren().addAll(header, spacer, print);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(6, 6, 6, 6));

        BorderPane holder = new BorderPane(table);
        holder.setPadding(new Insets(10));
        holder.setTop(toolbar);

        Stage sView = new Stage();
        sView.initOwner(tableViewStackPane.getScene().getWindow());
        // Modality.NONE leaves the main window usable while the comparison is open, and several
        // comparisons can be open at once.
        sView.initModality(Modality.NONE);
        sView.setTitle("Parameter Comparison");
        if (icon != null) sView.getIcons().add(icon);
        sView.setScene(new Scene(holder, 1000, 640));
        sView.show();
    }

    // Thin vertical divider column, tagged with "DIVIDER" user data
    private <R> TableColumn<R, String> makeDividerColumnGeneric() {
        TableColumn<R,String> col = new TableColumn<>();
        // This tag is the first thing isDividerColumn checks.
        col.setUserData("DIVIDER");
        col.setSortable(false);
        col.setReorderable(false);
        col.setEditable(false);

        // Equal min, pref and max widths fix the column at 3 px so it cannot be resized; 3 px also
        // stays under the 3.5 px limit of the untagged-divider test.
        double thickness = 3.0;
        col.setPrefWidth(thickness);
        col.setMinWidth(thickness);
        col.setMaxWidth(thickness);

        // No text, no alignment needed
        col.setText(null);

        // Thin accent graphic
        double px = Math.max(1.0, 1.0); // min 1px
        Region bar = new Region();
        bar.setMinWidth(px);
        bar.setPrefWidth(px);
        bar.setMaxWidth(px);
        bar.setMinHeight(0);   // Grows with row height naturally
        bar.setStyle("-fx-background-color: -fx-accent; -fx-padding: 0;");

        StackPane line = new StackPane(bar);
        col.setGraphic(line);

        // Divider cells
        col.setCellValueFactory(cd -> _lambda$makeDividerColumnGeneric$107(cd));
        col.setCellFactory(c -> _lambda$makeDividerColumnGeneric$108(c));

        return col;
    }

    // Apply row-level coloring on ParamCompareRow
    private void applyByDriveDiffRowHighlight(TableView<ParamCompareRow> table) {
        // The row factory receives the table so the predicate can read cells through the table's
        // tagged columns.
        table.setRowFactory(tv -> _lambda$applyByDriveDiffRowHighlight$109(table, tv));
    }

    // Fallback at cell level for all non-divider leaf columns
    private void applyByDriveDiffCellFallbackHighlight(TableView<ParamCompareRow> table) {
        List<TableColumn<ParamCompareRow,?>> leaves = new ArrayList<>();
        collectLeafColumnsParam(table.getColumns(), leaves);
        for (TableColumn<ParamCompareRow,?> c : leaves) {
            // The unchecked cast assumes every non-divider leaf column holds String values.
            if (isDividerColumn(c)) continue;
            @SuppressWarnings("unchecked")
            TableColumn<ParamCompareRow, String> sc = (TableColumn<ParamCompareRow, String>) c;
            sc.setCellFactory(col -> _lambda$applyByDriveDiffCellFallbackHighlight$110(table, col));
        }
    }

    // Row factory for highlight
    private void applyDiffRowHighlight(TableView<CurCsvRow> table) {
        // Row-level coloring; the cell factories added by applyDiffCellFallbackHighlight cover
        // what the row style does not.
        table.setRowFactory(tv -> _lambda$applyDiffRowHighlight$111(tv));
    }

    // Fallback highlighter at cell level
    private void applyDiffCellFallbackHighlight(TableView<CurCsvRow> table) {
        List<TableColumn<CurCsvRow,?>> leaves = new ArrayList<>();
        collectLeafColumns(table.getColumns(), leaves);
        for (TableColumn<CurCsvRow,?> c : leaves) {
            if (isDividerColumn(c)) continue;
            @SuppressWarnings("unchecked")
            TableColumn<CurCsvRow,String> sc = (TableColumn<CurCsvRow,String>) c;
            sc.setCellFactory(col -> _lambda$applyDiffCellFallbackHighlight$112(col));
        }
    }

    private boolean isDividerColumn(TableColumn<?, ?> c) {
        if (c == null) return false;
        // The tag check comes first; untagged columns count as dividers only if they have no
        // children, blank text and all three widths at most 3.5, so an untagged 3 px headerless
        // leaf matches while a "Value" column never does.
        if ("DIVIDER".equals(c.getUserData())) return true;
        // fallback heuristics for untagged divider columns:
        boolean noChildren = c.getColumns().isEmpty();
        boolean noText = (c.getText() == null || c.getText().isBlank());
        double pw = c.getPrefWidth();
        double xw = c.getMaxWidth();
        double nw = c.getMinWidth();
        boolean narrow = (pw <= 3.5 && xw <= 3.5 && nw <= 3.5);
        return noChildren && noText && narrow;
    }

    private void collectLeafColumns(List<TableColumn<CurCsvRow,?>> cols, List<TableColumn<CurCsvRow,?>> out) {
        for (TableColumn<CurCsvRow,?> c : cols) {
            // Depth-first walk: group headers are not added, and leaves come out in display order,
            // left group before right group.
            if (c.getColumns().isEmpty()) out.add(c);
            else collectLeafColumns(c.getColumns(), out);
        }
    }

    /**
     * Same walk as collectLeafColumns, for ParamCompareRow tables.
     */
    private void collectLeafColumnsParam(List<TableColumn<ParamCompareRow,?>> cols, List<TableColumn<ParamCompareRow,?>> out) {
        for (TableColumn<ParamCompareRow,?> c : cols) {
            if (c.getColumns().isEmpty()) out.add(c);
            else collectLeafColumnsParam(c.getColumns(), out);
        }
    }

    // Helper to decide if the row should be highlighted
    private boolean shouldHighlightRow(CurCsvRow row) {
        // All eight fields are read up front through val; the cur and csv prefixes are the two
        // halves of the row.
        String cd = val(row.curDriveProperty()), fd = val(row.csvDriveProperty());
        String cl = val(row.curLocProperty()),   fl = val(row.csvLocProperty());
        String cdesc = val(row.curDescProperty()), fdesc = val(row.csvDescProperty());
        String cv = val(row.curValProperty()),   fv = val(row.csvValProperty());

        // If any field on either side is empty, treat as non-diff
        if (cd.isEmpty() || fd.isEmpty() || cl.isEmpty() || fl.isEmpty() || cdesc.isEmpty() || fdesc.isEmpty()
                || cv.isEmpty() || fv.isEmpty()) {
            return false;
        }

        // Exclude A* and H* address families
        String locKey = normalizeLocation(cl);
        // Only the cur-side location is tested; any location normalizing to a value starting with
        // A or H is never highlighted, whatever its values.
        if (locKey.startsWith("A") || locKey.startsWith("H")) return false;

        boolean driveEq = canonicalDriveName(cd).equals(canonicalDriveName(fd));
        boolean locEq   = normalizeLocation(cl).equals(normalizeLocation(fl));
        boolean descEq  = canonText(cdesc).equals(canonText(fdesc));

        // Must match drive, location, and description to compare values
        if (!(driveEq && locEq && descEq)) return false;

        return !canonValue(cv).equals(canonValue(fv));
    }

    // ByDrive row highlight (compare values by description across drives)
    private boolean shouldHighlightByDriveRow(TableView<ParamCompareRow> table, ParamCompareRow row) {
        // Skip A* / H*
        TableColumn<ParamCompareRow,?> LOC = findTaggedLeaf(table, "LOCATION");
        // With no LOCATION-tagged column the sample is normalized from an empty string.
        String locSample = normalizeLocation(LOC == null ? "" : getCellString(LOC, row));
        if (locSample.startsWith("A") || locSample.startsWith("H")) return false;

        // Gather DESC and VAL per tag into maps: tag -> desc / tag -> val
        Map<String,String> descByTag = new HashMap<>();
        Map<String,String> valByTag  = new HashMap<>();
        List<TableColumn<ParamCompareRow,?>> leaves = new ArrayList<>();
        collectLeafColumnsParam(table.getColumns(), leaves);
        for (TableColumn<ParamCompareRow,?> c : leaves) {
            if (isDividerColumn(c)) continue;
            String tag = asTag(c.getUserData());
            // Tags pair columns by suffix: "DESC::1" goes with "VAL::1", and the suffix becomes
            // the key of both maps.
            if (tag.startsWith("DESC::")) {
                descByTag.put(tag.substring("DESC::".length()), canonText(getCellString(c, row)));
            } else if (tag.startsWith("VAL::")) {
                valByTag.put(tag.substring("VAL::".length()), canonValue(getCellString(c, row)));
            }
        }

        // Build desc -> list(values across drives)
        Map<String, List<String>> byDesc = new HashMap<>();
        for (String tag : valByTag.keySet()) {
            String d = descByTag.get(tag);
            String v = valByTag.get(tag);
            // A value with no matching description, or with either side empty, is skipped.
            if (d == null || d.isEmpty() || v == null || v.isEmpty()) continue;
            byDesc.computeIfAbsent(d, k -> new ArrayList<>()).add(v);
        }
        // If ANY desc group has 2+ values and not all equal -> highlight row
        for (List<String> vals : byDesc.values()) {
            // Example: descriptions "gain" on two drives with values "10" and "12" give {"gain":
            // [10, 12]}, so the row is highlighted; a description found on only one drive can
            // never trigger it.
            if (vals.size() >= 2 && !allEqual(vals)) return true;
        }
        return false;
    }

    // Print-time row predicate
    private boolean shouldHighlightByDriveRowPrint(ParamCompareRow r, List<Drive> drives) {
        // No row or no drives means nothing to compare, so no highlight.
        if (r == null || drives == null || drives.isEmpty()) return false;

        // Skip A*/H*
        String loc = normalizeLocation(safe(r.locationProperty().get()));
        if (loc.startsWith("A") || loc.startsWith("H")) return false;

        // desc -> list(values across drives)
        Map<String, List<String>> byDesc = new LinkedHashMap<>();
        for (Drive d : drives) {
            // Each drive's safeIndex picks which description and value properties of the row to
            // read.
            int idx = safeIndex(d);
            String desc = canonText(safe(r.getDescProperty(idx).get()));
            // Values are grouped per description in drive order, as in shouldHighlightByDriveRow,
            // but read straight from the row's properties rather than from table columns.
            String val  = canonValue(safe(r.getValueProperty(idx).get()));
            if (desc.isEmpty() || val.isEmpty()) continue;
            byDesc.computeIfAbsent(desc, k -> new ArrayList<>()).add(val);
        }
        for (List<String> vals : byDesc.values()) {
            if (vals.size() >= 2 && !allEqual(vals)) return true;
        }
        return false;
    }

    private boolean allEqual(List<String> vals) {
        // An empty or single-element list counts as all equal; every other element is compared
        // with the first.
        if (vals.isEmpty()) return true;
        String v0 = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            if (!v0.equals(vals.get(i))) return false;
        }
        return true;
    }

    private String getCellString(TableColumn<ParamCompareRow, ?> col, ParamCompareRow row) {
        // Any failure while reading the cell yields an empty string, which callers treat as a
        // missing value.
        try {
            ObservableValue<?> ov = col.getCellObservableValue(row);
            Object val = ov == null ? null : ov.getValue();
            return val == null ? "" : val.toString().trim();
        } catch (Exception ignore) {
            return "";
        }
    }

    private TableColumn<ParamCompareRow,?> findTaggedLeaf(TableView<ParamCompareRow> table, String tag) {
        List<TableColumn<ParamCompareRow,?>> leaves = new ArrayList<>();
        collectLeafColumnsParam(table.getColumns(), leaves);
        for (TableColumn<ParamCompareRow,?> c : leaves) {
            // Returns the first leaf in depth-first order whose tag matches exactly, or null.
            if (tag.equals(asTag(c.getUserData()))) return c;
        }
        return null;
    }

    private String asTag(Object ud) {
        // Null user data becomes an empty string so the tag comparisons never see null.
        return ud == null ? "" : ud.toString();
    }

    private int orderRank(String driveExact,
                          Map<String,Integer> rankByExact,
                          Map<String,Integer> rankByCanon,
                          int fallback) {
        // An exact-name hit returns its rank unchanged; a hit in rankByCanon (looked up with the
        // same string) is offset by fallback, e.g. fallback 100 and rank 2 give 102; no hit
        // returns the common default rank.
        Integer r = rankByExact.get(driveExact);
        if (r != null) return r;
        r = rankByCanon.get(driveExact);
        if (r != null) return fallback + r;
        return 1073741823;
    }
}
