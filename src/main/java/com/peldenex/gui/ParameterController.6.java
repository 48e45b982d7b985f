/*
 * Prints the parameter tables shown in the window to the default printer as paginated,
 * letter-sized pages built from JavaFX nodes. Each print routine follows the same order: check its
 * input, get the default printer and a page layout, create a job, show the print dialog, work out
 * how many rows fit on a page, then build one node tree per page and hand it to the job. Page
 * nodes are never placed in a scene, so each is styled and laid out by hand before printing. The
 * comparison routines share small node builders for title bars, headers, cells and dividers, so
 * their row heights and fonts stay consistent.
 */
package com.peldenex.gui;
import com.peldenex.data.samcan.Drive;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.tableHelpers.CurCsvRow;
import com.peldenex.gui.tableHelpers.ParamCompareRow;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintSides;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Holds FXML-injected controls. The print methods read only the items currently in the given
 * table, so the printed set matches what the table holds at the moment of printing.
 */
public class ParameterController {

    /**
     * Owner node for alert dialogs and the source of the window that parents the print dialog.
     */
    @FXML
    private StackPane tableViewStackPane;
    /**
     * Supplies the rows for the main parameter printout.
     */
    @FXML
    private TableView<Parameter> parameterTableView;

    /**
     * Prints every parameter in the main table, a fixed number of rows per page, with a page
     * counter on each page.
     */
    private void printMainParameterTable() {
        // An empty table shows an alert and stops before any printer work, so no blank job is
        // created.
        if (parameterTableView.getItems() == null || parameterTableView.getItems().isEmpty()) {
            new InputDialogs().createAlertDialog(tableViewStackPane, "No Parameters to Print",
                    "There are no parameters currently displayed in the table.");
            return;
        }

        // A null default printer means there is nothing to send the job to, so the user is told
        // and the method returns.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            new InputDialogs().createAlertDialog(tableViewStackPane, "No Printer Found",
                    "No default printer was found.");
            return;
        }

        // A null job means the job could not be created; the method returns quietly here, unlike
        // the printer check above.
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            return;
        }

        // Portrait letter with the printer's default margins; the printable height of this layout
        // drives the row count below.
        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.PORTRAIT,
                Printer.MarginType.DEFAULT
        );

        // The dialog returns false when the user cancels, and nothing is printed in that case.
        boolean accepted = job.showPrintDialog(tableViewStackPane.getScene().getWindow());
        if (!accepted) {
            return;
        }

        // Copies the items so paging works on a fixed snapshot even if the table changes while
        // printing.
        ObservableList<Parameter> allParams = FXCollections.observableArrayList(parameterTableView.getItems());

        // Fixed heights in points reserved for the title and page labels, the header row, one data
        // row and the bottom gap. They must stay large enough for the fonts used in
        // createParameterPrintPage, or rows will run off the page.
        double titleHeight = 42;
        double headerHeight = 16;
        double rowHeight = 14;
        double footerGap = 20;

        // Example: if the printable height were 720, then 720 - 42 - 16 - 20 = 642 points are left
        // for data rows.
        double usableHeight = pageLayout.getPrintableHeight()
                - titleHeight
                - headerHeight
                - footerGap;

        // With 642 usable points, 642 / 14 = 45.86, so 45 rows fit. The floor of 1 keeps the page
        // count finite even on a very short page.
        int rowsPerPage = Math.max(1, (int) Math.floor(usableHeight / rowHeight));
        // For example, 100 parameters at 45 rows per page gives ceil(2.22) = 3 pages. The table is
        // known to be non-empty here, so there is at least one page.
        int totalPages = (int) Math.ceil((double) allParams.size() / rowsPerPage);

        // Starts true so that a loop of zero pages would still end the job. After the loop it
        // holds the result of the last page sent.
        boolean printedAny = true;

        // Page i covers rows from i*rowsPerPage up to the list end. With 100 rows and 45 per page,
        // the pages hold 0-44, 45-89 and 90-99.
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // The last page is clipped to the list size by the min on the next line.
            int from = pageIndex * rowsPerPage;
            int to = Math.min(from + rowsPerPage, allParams.size());

            Node pageNode = createParameterPrintPage(
                    allParams.subList(from, to),
                    pageIndex + 1,
                    totalPages,
                    pageLayout
            );

            // Stops on the first page the job refuses, so later pages are not sent.
            printedAny = job.printPage(pageLayout, pageNode);
            if (!printedAny) {
                break;
            }
        }

        // The job is ended only when every page was accepted.
        if (printedAny) {
            job.endJob();
        }
    }

    /**
     * Builds one printable page: a bold title, a "Page x of y" label and a bordered grid with a
     * header row followed by one row per parameter in the slice.
     */
    private Node createParameterPrintPage(java.util.List<Parameter> parameters,
            int pageNumber,
            int totalPages,
            PageLayout pageLayout) {

        // Six points of spacing between the title, the page label and the grid.
        VBox page = new VBox(6);
        page.setPadding(new Insets(0));
        // Pins the width to the printable width so the grid cannot grow past the page edge.
        page.setPrefWidth(pageLayout.getPrintableWidth());
        page.setMaxWidth(pageLayout.getPrintableWidth());
        page.setStyle("-fx-background-color: white;");

        Label titleLabel = new Label("Parameter Table");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 12));

        Label pageLabel = new Label("Page " + pageNumber + " of " + totalPages);
        pageLabel.setFont(Font.font("System", 9));

        // Grid lines draw the cell borders of the printed table.
        GridPane grid = new GridPane();
        // The grid is pinned to the same printable width as the page.
        grid.setGridLinesVisible(true);
        grid.setPrefWidth(pageLayout.getPrintableWidth());
        grid.setMaxWidth(pageLayout.getPrintableWidth());
        grid.setStyle("-fx-background-color: white;");

        // Column constraints must be set before cells are added so the five columns get their
        // print widths.
        addPrintColumnConstraints(grid);

        // Row 0 holds the column headers, and data begins at row 1.
        int row = 0;

        addPrintHeaderCell(grid, "Drive Name", 0, row);
        addPrintHeaderCell(grid, "Location", 1, row);
        addPrintHeaderCell(grid, "Description", 2, row);
        addPrintHeaderCell(grid, "Current Value", 3, row);
        addPrintHeaderCell(grid, "Unit", 4, row);

        // Moves past the header row so the first parameter lands on row 1.
        row++;

        // Each parameter takes one grid row with five cells in header order, each value passed
        // through safeString.
        for (Parameter p : parameters) {
            addPrintCell(grid, safeString(p.getDriveName()), 0, row);
            addPrintCell(grid, safeString(p.getParameterLocation()), 1, row);
            addPrintCell(grid, safeString(p.getDescription()), 2, row);
            addPrintCell(grid, safeString(p.getCurrentValue()), 3, row);
            addPrintCell(grid, safeString(p.getUnit()), 4, row);
            row++;
        }

        // The title comes first, then the page label, then the grid.
        page.getChildren().addAll(titleLabel, pageLabel, grid);

        // The node is not in a scene, so CSS and layout are applied here to give it real sizes
        // before the printer renders it.
        page.applyCss();
        page.layout();

        return page;
    }

    /**
     * Prints a side-by-side comparison with a Location column, then a Description and Value pair
     * for each drive, separated by 1-point dividers. The orientation, font size and column widths
     * all scale with the number of drives.
     */
    private void printComparisonCurrentByDrive(
            TableView<ParamCompareRow> tv,
            List<Drive> drives) {

        // Needs a table attached to a scene, for the dialog owner, and at least one drive.
        // Otherwise it returns without printing.
        if (tv == null || tv.getScene() == null || drives == null || drives.isEmpty()) {
            return;
        }

        // Failures here and at job creation are reported only on standard error, not in a dialog.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        // Portrait for up to two drives, landscape for more
        PageOrientation orientation
                = (drives.size() <= 2) ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;

        // Uses 12-point margins on every side. In portrait that would leave 588 by 768 points
        // printable if the printer honours them.
        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,                  // 8.5 x 11 "page"
                orientation,
                12, 12, 12, 12                 // printable margins in points (1/72")
        );

        // All layout below is done in points against this printable area.
        final double printableW = pageLayout.getPrintableWidth();   // points
        final double printableH = pageLayout.getPrintableHeight();  // points

        // Visual constants (printer points ~1/72")
        final double BASE_FONT = (drives.size() <= 4) ? 7.0 : 6.0;

        // With 7-point text, ROW_H = ceil(10) = 10; with 6-point text it is 9.
        final double ROW_H = Math.ceil(BASE_FONT + 3.0); // compact tight rows
        // Reserves one row plus 2 points below the table, for example 12 points at 7-point text.
        final double GAP_AFTER_TBL = ROW_H + 2.0;                 // just below the table

        // The drive-name header row is taller than a data row: 13 points at 7-point text.
        final double GROUP_H = Math.ceil(BASE_FONT + 6.0);
        final double CELL_H_WRAP = ROW_H;                         // single line to keep compact
        final double CELL_H_NORM = ROW_H;

        // Prepare data
        ObservableList<ParamCompareRow> fullData
                = (tv.getItems() == null) ? FXCollections.observableArrayList()
                        : FXCollections.observableArrayList(tv.getItems());

        // Job creation and the dialog come before any measuring, so a cancel does no layout work.
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        // Forces single-sided output whatever the dialog's default is.
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        // The print dialog is owned by the table's window.
        if (!job.showPrintDialog(tv.getScene().getWindow())) {
            return;
        }

        // Measure the real title bar height
        String titleTxt = "Current-by-Drive Parameter Comparison";
        // Builds a throwaway title bar with the same font and width as the real ones and lays it
        // out, so the measured height matches the printed title.
        HBox titleProbe = makeTitleBar("Current-by-Drive Parameter Comparison", BASE_FONT, printableW, "Page 1 of 1");
        titleProbe.applyCss();
        titleProbe.layout();
        // The measured height replaces a guessed constant, so the rows-per-page count follows the
        // real title size.
        final double HDR_H = titleProbe.getBoundsInLocal().getHeight();

        // Capacity (title bar, group header and gap below the table)
        final double AVAIL_H_PER_PAGE = printableH - HDR_H - GROUP_H - GAP_AFTER_TBL;
        // Example in portrait with a 20-point title and 7-point text: 768 - 20 - 13 - 12 = 723
        // points, and 723 / 10 gives 72 rows per page. The floor of 1 keeps paging moving even if
        // nothing fits.
        final int ROWS_PER_PAGE = Math.max(1, (int) Math.floor(AVAIL_H_PER_PAGE / ROW_H));

        // Empty data gives 0 pages, so the page label below uses max(1, totalPages).
        int totalPages = (int) Math.ceil(fullData.size() / (double) Math.max(1, ROWS_PER_PAGE));

        // Column widths: Location %, then per drive a fixed 1pt divider plus equal desc/value percents
        final double LOC_MAX_PCT = (drives.size() <= 4) ? 6.0 : 4.0;
        // Each drive takes two percent columns (description and value) plus one fixed divider.
        final int n = drives.size();
        final int driveCols = n * 2;
        final double divUnit = 1.0;
        // Turns the n one-point dividers into a share of the printable width, so the percent
        // columns leave room for them.
        final double divPct = divUnit * n / printableW * 100.0;
        final double pctGap = 0.05; // tiny spacer
        // Example with 3 drives in landscape (768 wide): divPct = 3 / 768 * 100 = 0.39, so 100 -
        // 0.39 - 0.05 = 99.56 percent remains.
        double remainingPct = 100.0 - divPct - 0.05;
        // Guards against dividers taking the whole width, which would otherwise leave a zero or
        // negative share.
        if (remainingPct <= 0.0) {
            remainingPct = 1.0;
        }
        // Location is capped at 6 percent for up to four drives and 4 percent beyond. With 99.56
        // percent remaining it gets min(6, 49.78) = 6.
        final double locPct = Math.min(LOC_MAX_PCT, remainingPct * 0.5);
        // The rest is split evenly over the drive columns: (99.56 - 6) / 6 = 15.59 percent each.
        // The small floor keeps the width positive.
        final double colPct = Math.max(1e-06, remainingPct - locPct) / Math.max(1, driveCols);

        // Iterate pages
        int pageNum = 1;
        // Advances by whole slices. The last slice is clipped to the data size, and empty data
        // prints no pages.
        for (int from = 0; from < fullData.size();) {
            int to = Math.min(fullData.size(), from + ROWS_PER_PAGE);
            List<ParamCompareRow> slice = fullData.subList(from, to);

            // The page root is fixed at the printable size so every printed page has identical
            // bounds.
            Pane page = new Pane();          // absolute layout to avoid unmanaged child issues
            page.setMinSize(printableW, printableH);
            page.setPrefSize(printableW, printableH);
            page.setMaxSize(printableW, printableH);

            // Stacks the title bar above the grid with 4 points between them.
            VBox content = new VBox(4);
            content.setPadding(new Insets(0));
            content.setPrefWidth(printableW);

            // Title + page number
            HBox titleBar = makeTitleBar(titleTxt, BASE_FONT, printableW, "Page " + pageNum + " of " + Math.max(1, totalPages));
            // The page counter shows the real page number out of at least 1.
            content.getChildren().add(titleBar);

            // Grid
            GridPane grid = new GridPane();
            // No vertical gap, so rows sit exactly ROW_H apart as the capacity math assumes.
            grid.setVgap(0.0);
            grid.setPrefWidth(printableW);
            grid.setStyle("-fx-font-size:" + BASE_FONT + "px;");
            // Column order must match cell order: Location, then divider, description and value
            // for each drive.
            grid.getColumnConstraints().clear();

            // Left: Location
            ColumnConstraints cNameCC = new ColumnConstraints();
            // Location is column 0, sized by the percent computed before the loop.
            cNameCC.setPercentWidth(locPct);
            grid.getColumnConstraints().add(cNameCC);

            // Middle: per-drive [divider][desc][value]
            for (int d = 0; d < n; d++) {
                // The divider is fixed at 1 point and never grows, matching the divPct reserved
                // above.
                ColumnConstraints cDivCC = new ColumnConstraints();
                cDivCC.setMinWidth(divUnit);
                cDivCC.setPrefWidth(divUnit);
                cDivCC.setMaxWidth(divUnit);
                cDivCC.setHgrow(Priority.NEVER);
                grid.getColumnConstraints().add(cDivCC);

                ColumnConstraints cDescCC = new ColumnConstraints();
                cDescCC.setPercentWidth(colPct);
                grid.getColumnConstraints().add(cDescCC);

                ColumnConstraints cValCC = new ColumnConstraints();
                cValCC.setPercentWidth(colPct);
                grid.getColumnConstraints().add(cValCC);
            }

            // Zero out grid gaps so our fixed divider is the only separator
            grid.setHgap(0.0);
            // Zero horizontal gap keeps the percent widths and dividers summing to the page width,
            // and pixel snapping keeps the thin dividers crisp.
            grid.setSnapToPixel(true);

            // ---- Row 0: group names (one per drive)
            int r = 0, c = 0;
            // blank corner over Location column
            grid.add(makeGroupHeader("", GROUP_H), c++, r);

            // per-drive: [divider][drive name spanning desc+value]
            for (int d = 0; d < n; d++) {
                // Each drive's header block starts with a divider so the header columns line up
                // with the data columns below.
                grid.add(makeDivider(), c++, r);
                // The drive name spans that drive's description and value columns and is centered
                // over them.
                Label dn = makeGroupHeader(safe(drives.get(d).getDriveName()), GROUP_H);
                grid.add(dn, c, r);
                // Skips the two spanned columns, so c lands on the next drive's divider.
                GridPane.setColumnSpan(dn, 2);
                GridPane.setHalignment(dn, HPos.CENTER);
                c += 2;
            }
            // Row 1 repeats Location, then divider, Description and Value for each drive.
            r++;

            // ---- Row 1: column headers
            int cc = 0;
            // Row 1 carries the column headers, using the same column sequence as the data rows.
            grid.add(makeHeader("Location"), cc++, r);
            for (int d = 0; d < n; d++) {
                grid.add(makeDivider(), cc++, r);
                grid.add(makeHeader("Description"), cc++, r);
                grid.add(makeHeader("Value"), cc++, r);
            }
            r++;

            // ---- Rows: data
            for (ParamCompareRow row : slice) {
                // The highlight flag is worked out once per row and applied to every cell in it,
                // so a row is shaded whole or not at all.
                boolean highlight = shouldHighlightByDriveRowPrint(row, drives);

                // Resets the column index for each data row.
                cc = 0;
                // Location (left of the first divider)
                grid.add(makeCell(safe(row.locationProperty().get()), CELL_H_WRAP, highlight), cc++, r);

                for (int d = 0; d < n; d++) {
                    // The row's value slot comes from safeIndex for the drive, not from the loop
                    // position d, so the drive order in the list sets the printed column order.
                    int idx = safeIndex(drives.get(d));
                    grid.add(makeDivider(), cc++, r);

                    // Description and value are read from the same slot index so each pair belongs
                    // to one drive.
                    String desc = safe(row.getDescProperty(idx).get());
                    String val = safe(row.getValueProperty(idx).get());

                    grid.add(makeCell(desc, CELL_H_WRAP, highlight), cc++, r);
                    grid.add(makeCell(val, CELL_H_NORM, highlight), cc++, r);
                }
                r++;
            }

            // The grid is added below the title bar in the content box.
            content.getChildren().add(grid);

            // Fill page (absolute layout)
            content.setManaged(false);
            // Content is unmanaged, so the Pane never lays it out; it is placed and sized
            // explicitly to fill the page.
            content.setLayoutX(0);
            content.setLayoutY(0);
            // Without this explicit size an unmanaged node keeps zero size and would print empty.
            content.resizeRelocate(0, 0, printableW, printableH);

            // The content becomes the page root's only child.
            page.getChildren().add(content);

            // Prime CSS/layout
            page.applyCss();
            // CSS and layout are applied on the off-scene page, then it is resized to the exact
            // printable bounds before printing.
            page.layout();
            // Resizes the page to the printable bounds after layout.
            page.resize(printableW, printableH);

            // The first page the job rejects stops the loop.
            boolean ok = job.printPage(pageLayout, page);
            if (!ok) {
                break;
            }

            // The next slice starts where this one ended.
            from = to;
            pageNum++;
        }

        // The job is ended after the loop, whether it finished or broke early.
        job.endJob();
    }

    /**
     * Prints a two-sided comparison of current and CSV parameters: four columns per side (drive,
     * location, description, value) around a center divider, with csvHeader naming the right-hand
     * group.
     */
    private void printComparisonCurrentToCsv(
            TableView<CurCsvRow> tv,
            String csvHeader) {

        // A table with no scene cannot parent the print dialog, so nothing is printed.
        if (tv == null || tv.getScene() == null) {
            return;
        }

        // A missing printer is reported on standard error only.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        // 1) Logical page (PORTRAIT) + margins in points (1/72 inch)
        PageLayout pl = printer.createPageLayout(
                Paper.NA_LETTER, PageOrientation.PORTRAIT,
                12, 12, 12, 12
        );
        // Portrait letter with 12-point margins; these printable sizes bound every page node.
        final double PRINT_W = pl.getPrintableWidth();   // points
        final double PRINT_H = pl.getPrintableHeight();  // points

        // 2) Layout constants (printer points ~ 1/72")
        double FONT_PTS = 7;   // smaller font ⇒ more rows per page
        // A 7-point font gives 10-point rows, a 12-point gap below the table and a 13-point group
        // header, the same as the drive comparison at that font.
        double ROW_H = Math.ceil(FONT_PTS + 3);
        final double GAP_AFTER_TBL = ROW_H + 2;
        final double GROUP_H = Math.ceil(FONT_PTS + 6);

        // 3) Rows
        ObservableList<CurCsvRow> fullData;
        {
            // A null item list becomes an empty snapshot, which prints no pages.
            ObservableList<CurCsvRow> items = tv.getItems();
            fullData = (items == null)
                    ? FXCollections.observableArrayList()
                    : FXCollections.observableArrayList(items);
        }

        // 4) Printer job
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        // Single-sided output is forced before the dialog is shown.
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        if (!job.showPrintDialog(tv.getScene().getWindow())) {
            return;
        }

        // The title probe uses the same text, font and width as the printed title so its height is
        // accurate.
        final String titleText = "Current ↔ CSV Parameter Comparison";
        // The probe bar is laid out only to measure its height.
        HBox titleProbe = makeTitleBar(titleText, FONT_PTS, PRINT_W, "Page 1 of 1");
        titleProbe.applyCss();
        titleProbe.layout();

        // ===== Pagination capacity =====
        final double HDR_H = titleProbe.getBoundsInLocal().getHeight();
        // Space left for data rows after the measured title, the group header and the trailing
        // gap.
        final double AVAIL_H_PER_PAGE = PRINT_H - HDR_H - GROUP_H - GAP_AFTER_TBL;
        // The same floor-to-at-least-one rule as the drive comparison. For example, 723 usable
        // points over 10-point rows gives 72 rows.
        final int ROWS_PER_PAGE = Math.max(1, (int) Math.floor(AVAIL_H_PER_PAGE / ROW_H));
        // 5) Column model: four columns per side plus a narrow divider, total 100%
        final double COL_NAME_SIDE = 9.252669039145907;          // Drive Name (pos&neg)
        // Each side uses the same four widths, so matching columns on the left and right are
        // equally wide.
        final double COL_LOC = 9.252669039145907;          // Location   (pos&neg)
        final double COL_DESC = 15.658362989323843;          // Description(pos&neg)
        final double COL_VALUE = 15.658362989323843;         // Value (pos&neg)
        final double COL_DIV = 0.3558718861209964;    // single divider

        // 6) Build pages
        int totalPages = (int) Math.ceil(fullData.size() / (double) Math.max(1, ROWS_PER_PAGE));
        // Page numbers start at 1 for the "Page x of y" label.
        int pageNum = 1;

        // The loop walks the snapshot in ROWS_PER_PAGE slices. Empty data skips it entirely.
        for (int from = 0; from < fullData.size();) {
            int to = Math.min(fullData.size(), from + ROWS_PER_PAGE);
            List<CurCsvRow> slice = fullData.subList(from, to);

            // The page root is fixed to the printable size for every page.
            Pane pageRoot = new Pane(); // use Pane to allow manual sizing
            pageRoot.setMinSize(PRINT_W, PRINT_H);
            pageRoot.setPrefSize(PRINT_W, PRINT_H);
            pageRoot.setMaxSize(PRINT_W, PRINT_H);

            VBox pageContent = new VBox(4);
            pageContent.setPadding(new Insets(0));
            pageContent.setPrefWidth(PRINT_W);

            // Title
            HBox titleBar = makeTitleBar("Current ↔ CSV Parameter Comparison", FONT_PTS, PRINT_W, "Page " + pageNum + " of " + Math.max(1, totalPages));
            pageContent.getChildren().add(titleBar);

            // Table
            GridPane grid = new GridPane();
            // Zero vertical gap keeps rows exactly ROW_H apart.
            grid.setVgap(0);
            // This grid keeps a 6-point gap between columns, on top of the percent widths.
            grid.setHgap(6);
            grid.setPrefWidth(PRINT_W);
            grid.setStyle("-fx-font-size:" + FONT_PTS + "px;");
            // Column constraints (pos+neg per group)
            grid.getColumnConstraints().clear();
            // Nine columns: 0-3 for current values, 4 for the divider, and 5-8 for CSV values.
            // Cell indices below depend on this order.
            grid.getColumnConstraints().addAll(
                    percentCol(COL_NAME_SIDE), percentCol(COL_LOC), percentCol(COL_DESC), percentCol(COL_VALUE), percentCol(COL_DIV),
                    percentCol(COL_NAME_SIDE), percentCol(COL_LOC), percentCol(COL_DESC), percentCol(COL_VALUE)
            );

            // Row 0: group headers "Current Parameters" (cols 0-3) and csvHeader (cols 5-8)
            int rIdx = 0;
            // Group headers label the two halves, with the right half titled by the caller's
            // csvHeader.
            Label gHdrLeft = makeGroupHeader("Current Parameters", GROUP_H);
            Label gHdrRight = makeGroupHeader(csvHeader, GROUP_H);

            // Place left group header (columns 0..3); right group header (5..8)
            grid.add(gHdrLeft, 0, rIdx);
            // The left header spans the four current columns and leaves column 4 free for the
            // divider.
            GridPane.setColumnSpan(gHdrLeft, 4);
            GridPane.setHalignment(gHdrLeft, HPos.CENTER);

            // The right header starts after the divider and spans columns 5 through 8.
            grid.add(gHdrRight, 5, rIdx);
            GridPane.setColumnSpan(gHdrRight, 4);
            GridPane.setHalignment(gHdrRight, HPos.CENTER);
            rIdx++;

            // Row 1: headers for each side
            grid.add(makeHeader("Drive Name"), 0, rIdx);
            // Header columns match the data cell columns below exactly.
            grid.add(makeHeader("Location"), 1, rIdx);
            grid.add(makeHeader("Description"), 2, rIdx);
            grid.add(makeHeader("Value"), 3, rIdx);

            // center divider
            grid.add(makeDivider(), 4, rIdx);

            grid.add(makeHeader("Drive Name"), 5, rIdx);
            grid.add(makeHeader("Location"), 6, rIdx);
            grid.add(makeHeader("Description"), 7, rIdx);
            grid.add(makeHeader("Value"), 8, rIdx);
            rIdx++;

            // Rows
            for (CurCsvRow rd : slice) {
                // Each row is shaded as a whole when shouldHighlightRow says so.
                boolean highlight = shouldHighlightRow(rd);

                String curDrive = safe(rd.curDriveProperty().get());
                String curLoc = safe(rd.curLocProperty().get());
                String curDesc = safe(rd.curDescProperty().get());
                String curVal = safe(rd.curValProperty().get());

                String csvDrive = safe(rd.csvDriveProperty().get());
                String csvLoc = safe(rd.csvLocProperty().get());
                String csvDesc = safe(rd.csvDescProperty().get());
                String csvVal = safe(rd.csvValProperty().get());

                // left side
                grid.add(makeCell(curDrive, ROW_H, highlight), 0, rIdx);
                // All cells use the same ROW_H so the page holds the number of rows counted above.
                grid.add(makeCell(curLoc, ROW_H, highlight), 1, rIdx);
                grid.add(makeCell(curDesc, ROW_H, highlight), 2, rIdx);
                grid.add(makeCell(curVal, ROW_H, highlight), 3, rIdx);

                // center divider
                grid.add(makeDivider(), 4, rIdx);

                // right side
                grid.add(makeCell(csvDrive, ROW_H, highlight), 5, rIdx);
                grid.add(makeCell(csvLoc, ROW_H, highlight), 6, rIdx);
                grid.add(makeCell(csvDesc, ROW_H, highlight), 7, rIdx);
                grid.add(makeCell(csvVal, ROW_H, highlight), 8, rIdx);

                rIdx++;
            }

            // The grid sits under the title in the page content.
            pageContent.getChildren().add(grid);

            // Fill page (use absolute layout to avoid unmanaged child problems)
            pageContent.setManaged(false);
            // Unmanaged content is placed and sized by hand to fill the page root.
            pageContent.setLayoutX(0);
            pageContent.setLayoutY(0);
            pageContent.resizeRelocate(0, 0, PRINT_W, PRINT_H);

            pageRoot.getChildren().add(pageContent);

            // Prime CSS/layout
            pageRoot.applyCss();
            pageRoot.layout();
            pageRoot.resize(PRINT_W, PRINT_H);

            // The loop breaks on the first refused page.
            boolean ok = job.printPage(pl, pageRoot);
            if (!ok) {
                break;
            }

            // Moves to the next slice and page number.
            from = to;
            pageNum++;
        }

        // The job is ended after the loop, as in the drive comparison.
        job.endJob();
    }
}
