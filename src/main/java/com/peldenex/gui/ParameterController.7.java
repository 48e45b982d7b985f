/*
 * Builds paginated printouts of three kinds of table data: a side-by-side comparison of current
 * and imported parameters, a menu-map conflict report and a parameter upload summary. It also
 * holds small string and description helpers. Each print method copies the table's items and opens
 * the default printer's dialog on the table's window. It then measures the fixed page header to
 * work out how many fixed-height rows fit, and for each slice builds a detached Pane of exactly
 * the printable size, lays it out and hands it to the PrinterJob. The make* and percentCol helpers
 * supply the labels, title bar, divider and column constraints that the pages share, so changing
 * one changes every report that uses it.
 */
package com.peldenex.gui;
import com.peldenex.data.samcan.Parameter;
import com.peldenex.data.samcan.ParameterDescriptionNormalizer;
import com.peldenex.gui.conflictHelpers.MenuMapConflict;
import com.peldenex.gui.tableHelpers.CurCsvRow;
import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintSides;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ParameterController {

    /**
     * Prints the table's rows as a nine-column grid: four columns of current values, a thin
     * divider column and four columns of imported values, under headings supplied by the caller.
     * Returns silently when there is no table or scene, no default printer or no job, or when the
     * user cancels the dialog. A page the job refuses stops the loop, and endJob still runs.
     */
    private void printComparisonCsvToCsv(
            TableView<CurCsvRow> source,
            String title,
            String currentHeading,
            String importedHeading) {
        // The scene is required because its window later becomes the owner of the print dialog.
        if (source == null || source.getScene() == null) {
            return;
        }

        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        // Letter paper, portrait, with 12-point margins on every side; the printable width and
        // height read next come from this layout, and every page pane is sized to them.
        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.PORTRAIT,
                12.0,
                12.0,
                12.0,
                12.0);

        double pageWidth = pageLayout.getPrintableWidth();
        double pageHeight = pageLayout.getPrintableHeight();

        // The 7.0 title size still prints at 10px, because makePageTitle and makeTitleBar use
        // max(10, size + 1).
        double titleFont = 7.0;
        double headerFont = 7.0;
        // rowPx is the fixed height of every data cell and also the divisor for rows per page;
        // textPaddingPx holds back one row plus two more points from the body.
        double rowPx = Math.ceil(10.0);
        double textPaddingPx = rowPx + 2.0;

        // The nine column percentages (two drive, two location, two description, two value and one
        // divider) add up to 100, so the grid fills the printable width; change them together.
        double driveColumnPercent = 9.252669039145907;
        double locationColumnPercent = 9.252669039145907;
        double descriptionColumnPercent = 15.658362989323843;
        double valueColumnPercent = 15.658362989323843;
        double dividerColumnPercent = 0.3558718861209964;

        // Copying the items means the print works from a snapshot; a null item list becomes an
        // empty list, in which case the loop below prints no page.
        ObservableList<CurCsvRow> rows = source.getItems() == null
                ? FXCollections.observableArrayList()
                : FXCollections.observableArrayList(source.getItems());

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }

        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        // showPrintDialog returns false when the user cancels, and the method returns before any
        // page is built.
        if (!job.showPrintDialog(source.getScene().getWindow())) {
            return;
        }

        // The title is measured on its own Text so its wrapped height can be subtracted before
        // rows per page are known; the cast holds because makePageTitle returns a Text.
        Node titlePreview = makePageTitle(title, titleFont, pageWidth);
        titlePreview.applyCss();
        double titleBlockHeight = ((Text) titlePreview).getBoundsInLocal().getHeight();
        // Fixed allowance for the group header row, also passed to makeGroupHeader so the measured
        // and the printed heights agree.
        double csvHeaderMeasuredHeight = Math.ceil(13.0);

        // Space left for data rows after the title, the group header row and padding
        double availableBodyHeight =
                pageHeight
                        - titleBlockHeight
                        - csvHeaderMeasuredHeight
                        - textPaddingPx;

        // Worked example: with a printable height of 768, a title 14 high, the 13 header allowance
        // and 12 padding, the body gets 729, and floor(729 / 10) gives 72 rows. The max keeps at
        // least one row per page when the header leaves no room.
        int rowsPerPage = Math.max(
                1,
                (int) Math.floor(availableBodyHeight / rowPx));

        // 150 rows at 72 per page gives ceil(2.08) = 3 pages; with no rows the result is 0, but
        // then the loop prints nothing.
        int totalPages = (int) Math.ceil(rows.size() / (double) rowsPerPage);

        for (int startIndex = 0; startIndex < rows.size(); startIndex += rowsPerPage) {
            int endIndex = Math.min(rows.size(), startIndex + rowsPerPage);
            List<CurCsvRow> pageRows = rows.subList(startIndex, endIndex);
            // startIndex is always a multiple of rowsPerPage, so this division is exact: start 144
            // at 72 per page is page 3.
            int pageNumber = (startIndex / rowsPerPage) + 1;

            // Min, pref and max are all pinned so the pane is exactly one printable page, whatever
            // its children ask for.
            Pane pagePane = new Pane();
            pagePane.setMinSize(pageWidth, pageHeight);
            pagePane.setPrefSize(pageWidth, pageHeight);
            pagePane.setMaxSize(pageWidth, pageHeight);

            VBox body = new VBox(4);
            body.setPadding(new Insets(0));
            body.setPrefWidth(pageWidth);

            // Rebuilt per page because the page label differs; its title follows the same font
            // rule as the preview measured above.
            HBox titleBar = makeTitleBar(
                    title,
                    titleFont,
                    pageWidth,
                    "Page " + pageNumber + " of " + totalPages);
            body.getChildren().add(titleBar);

            GridPane tablePrint = new GridPane();
            tablePrint.setVgap(0.0);
            tablePrint.setHgap(6.0);
            tablePrint.setPrefWidth(pageWidth);
            tablePrint.setStyle("-fx-font-size:" + headerFont + "px;");

            // The addAll order must match the column indexes used below, with index 4 as the
            // divider.
            tablePrint.getColumnConstraints().clear();
            tablePrint.getColumnConstraints().addAll(
                    percentCol(driveColumnPercent),
                    percentCol(locationColumnPercent),
                    percentCol(descriptionColumnPercent),
                    percentCol(valueColumnPercent),
                    percentCol(dividerColumnPercent),
                    percentCol(driveColumnPercent),
                    percentCol(locationColumnPercent),
                    percentCol(descriptionColumnPercent),
                    percentCol(valueColumnPercent));

            int gridRow = 0;

            Label currentGroup = makeGroupHeader(currentHeading, csvHeaderMeasuredHeight);
            Label importedGroup = makeGroupHeader(importedHeading, csvHeaderMeasuredHeight);

            // Each group heading spans the four data columns of its side, 0 to 3 and 5 to 8, which
            // leaves column 4 to the divider.
            tablePrint.add(currentGroup, 0, gridRow);
            GridPane.setColumnSpan(currentGroup, 4);
            GridPane.setHalignment(currentGroup, HPos.CENTER);

            tablePrint.add(importedGroup, 5, gridRow);
            GridPane.setColumnSpan(importedGroup, 4);
            GridPane.setHalignment(importedGroup, HPos.CENTER);

            gridRow++;

            tablePrint.add(makeHeader("Drive Name"), 0, gridRow);
            tablePrint.add(makeHeader("Location"), 1, gridRow);
            tablePrint.add(makeHeader("Description"), 2, gridRow);
            tablePrint.add(makeHeader("Value"), 3, gridRow);

            tablePrint.add(makeDivider(), 4, gridRow);

            tablePrint.add(makeHeader("Drive Name"), 5, gridRow);
            tablePrint.add(makeHeader("Location"), 6, gridRow);
            tablePrint.add(makeHeader("Description"), 7, gridRow);
            tablePrint.add(makeHeader("Value"), 8, gridRow);

            gridRow++;

            for (CurCsvRow row : pageRows) {
                // Both halves of a row share one highlight flag, so a flagged row is tinted on the
                // current and the imported side together.
                boolean highlight = shouldHighlightRow(row);
                // Each current field is read next to its CSV counterpart; the column index of each
                // cell added below must match the header placed above it.
                String currentDrive = safe(row.curDriveProperty().get());
                String currentLocation = safe(row.curLocProperty().get());
                String currentDescription = safe(row.curDescProperty().get());
                String currentValue = safe(row.curValProperty().get());
                String csvDrive = safe(row.csvDriveProperty().get());
                String csvLocation = safe(row.csvLocProperty().get());
                String csvDescription = safe(row.csvDescProperty().get());
                String csvValue = safe(row.csvValProperty().get());

                tablePrint.add(makeCell(currentDrive, rowPx, highlight), 0, gridRow);
                tablePrint.add(makeCell(currentLocation, rowPx, highlight), 1, gridRow);
                tablePrint.add(makeCell(currentDescription, rowPx, highlight), 2, gridRow);
                tablePrint.add(makeCell(currentValue, rowPx, highlight), 3, gridRow);

                tablePrint.add(makeDivider(), 4, gridRow);

                tablePrint.add(makeCell(csvDrive, rowPx, highlight), 5, gridRow);
                tablePrint.add(makeCell(csvLocation, rowPx, highlight), 6, gridRow);
                tablePrint.add(makeCell(csvDescription, rowPx, highlight), 7, gridRow);
                tablePrint.add(makeCell(csvValue, rowPx, highlight), 8, gridRow);

                gridRow++;
            }

            body.getChildren().add(tablePrint);

            // As an unmanaged child, the VBox is skipped by the Pane's own layout pass, so the
            // explicit resizeRelocate is what fixes it at the origin at full page size.
            body.setManaged(false);
            body.setLayoutX(0);
            body.setLayoutY(0);
            body.resizeRelocate(0, 0, pageWidth, pageHeight);

            pagePane.getChildren().add(body);
            // The pane is never shown in a window, so CSS and layout are applied by hand here,
            // which computes sizes and styles before the page is printed.
            pagePane.applyCss();
            pagePane.layout();
            pagePane.resize(pageWidth, pageHeight);

            // printPage returns false when the page could not be printed; the loop stops there,
            // and endJob below still closes the job with the pages already sent.
            boolean printed = job.printPage(pageLayout, pagePane);
            if (!printed) {
                break;
            }
        }

        job.endJob();
    }

    /**
     * Prints one row per MenuMapConflict, showing the current parameter, the imported parameter
     * and the differences side by side, under a fixed title and explanatory sentence on every
     * page. It uses the same early returns and page loop as the comparison print.
     */
    private void printMenuMapConflicts(TableView<MenuMapConflict> source) {
        if (source == null || source.getScene() == null) {
            return;
        }

        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.PORTRAIT,
                12.0, 12.0, 12.0, 12.0);

        double pageWidth = pageLayout.getPrintableWidth();
        double pageHeight = pageLayout.getPrintableHeight();
        double titleFont = 10.0;
        // rowHeight is the min and pref height of each wrapped cell and the divisor for rows per
        // page, so every conflict counts as one row whatever its text length.
        double rowHeight = 70.0;
        double sectionGap = 14.0;

        ObservableList<MenuMapConflict> rows = source.getItems() == null
                ? FXCollections.observableArrayList()
                : FXCollections.observableArrayList(source.getItems());

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        if (!job.showPrintDialog(source.getScene().getWindow())) {
            return;
        }

        // The title bar is measured with a placeholder page label, because the real page total
        // depends on this very height.
        String title = "Menu Map Conflict Report";
        HBox titleBar = makeTitleBar(title, titleFont, pageWidth, "Page 1 of 1");
        titleBar.applyCss();
        titleBar.layout();
        double titleBarHeight = titleBar.getBoundsInLocal().getHeight();

        // Measured on a throwaway Text at the page width, with 8 added as room below it. The same
        // sentence is rebuilt for each page further down, so both copies must stay identical for
        // the measurement to hold.
        Text intro = new Text("Parameter upload aborted because the drive menu map does not match the CSV.");
        intro.setStyle("-fx-font-size:" + 10.0 + "px;");
        intro.setWrappingWidth(pageWidth);
        intro.applyCss();
        double introHeight = intro.getBoundsInLocal().getHeight() + 8.0;

        // Worked example: a printable height of 768, a title bar of 14, an intro of 22 and the 14
        // gap leave 718, and floor(718 / 70) = 10 conflicts per page.
        double availableBodyHeight = pageHeight - titleBarHeight - introHeight - sectionGap;
        int rowsPerPage = Math.max(1, (int) Math.floor(availableBodyHeight / rowHeight));
        // The max keeps the label at least "of 1", though with no conflicts the loop prints
        // nothing.
        int totalPages = Math.max(1, (int) Math.ceil(rows.size() / (double) rowsPerPage));

        // start and page advance together, so page always equals start / rowsPerPage + 1.
        for (int start = 0, page = 1; start < rows.size(); start += rowsPerPage, page++) {
            List<MenuMapConflict> pageRows = rows.subList(start, Math.min(rows.size(), start + rowsPerPage));

            Pane pagePane = new Pane();
            pagePane.setMinSize(pageWidth, pageHeight);
            pagePane.setPrefSize(pageWidth, pageHeight);
            pagePane.setMaxSize(pageWidth, pageHeight);

            VBox body = new VBox(4);
            body.setPadding(new Insets(0));
            body.setPrefWidth(pageWidth);

            HBox pageTitleBar = makeTitleBar(title, titleFont, pageWidth, "Page " + page + " of " + totalPages);
            body.getChildren().add(pageTitleBar);

            Text pageIntro = new Text("Parameter upload aborted because the drive menu map does not match the CSV.");
            pageIntro.setStyle("-fx-font-size:" + 10.0 + "px;");
            pageIntro.setWrappingWidth(pageWidth);
            body.getChildren().add(pageIntro);

            GridPane printGrid = new GridPane();
            printGrid.setVgap(0.0);
            printGrid.setHgap(4.0);
            printGrid.setPrefWidth(pageWidth);
            printGrid.setStyle("-fx-font-size:" + 10.0 + "px;");
            printGrid.getColumnConstraints().setAll(
                    percentCol(25.0),
                    percentCol(25.0),
                    percentCol(50.0));

            int row = 0;
            printGrid.add(makeHeader("Current Parameter"), 0, row);
            printGrid.add(makeHeader("Imported Parameter"), 1, row);
            printGrid.add(makeHeader("Differences Observed"), 2, row);
            row++;

            for (MenuMapConflict item : pageRows) {
                // highlight is always false here, so conflict rows are never tinted.
                printGrid.add(makeWrappedPrintCell(item.getCurrentParameter(), rowHeight, false), 0, row);
                printGrid.add(makeWrappedPrintCell(item.getImportedParameter(), rowHeight, false), 1, row);
                printGrid.add(makeWrappedPrintCell(item.getDifferences(), rowHeight, false), 2, row);
                row++;
            }

            body.getChildren().add(printGrid);
            body.setManaged(false);
            body.resizeRelocate(0, 0, pageWidth, pageHeight);
            pagePane.getChildren().add(body);
            pagePane.applyCss();
            pagePane.layout();
            pagePane.resize(pageWidth, pageHeight);

            if (!job.printPage(pageLayout, pagePane)) {
                break;
            }
        }

        job.endJob();
    }

    /**
     * Prints the upload results on landscape Letter paper, eight columns per row, with the
     * caller's summary text repeated beneath the title on every page. Rows whose status reads
     * Failed are tinted. Early returns and paging follow the other two print methods.
     */
    private void printParameterUploadSummary(
            TableView<ParameterUploadSummaryItem> source,
            String summaryValue) {
        if (source == null || source.getScene() == null) {
            return;
        }

        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            System.err.println("No printer available.");
            return;
        }

        PageLayout pageLayout = printer.createPageLayout(
                Paper.NA_LETTER,
                PageOrientation.LANDSCAPE,
                12.0, 12.0, 12.0, 12.0);

        double pageWidth = pageLayout.getPrintableWidth();
        double pageHeight = pageLayout.getPrintableHeight();
        double titleFont = 10.0;
        double rowHeight = 30.0;
        double sectionGap = 14.0;

        ObservableList<ParameterUploadSummaryItem> rows = source.getItems() == null
                ? FXCollections.observableArrayList()
                : FXCollections.observableArrayList(source.getItems());

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            System.err.println("Unable to create printer job.");
            return;
        }
        job.getJobSettings().setPrintSides(PrintSides.ONE_SIDED);
        if (!job.showPrintDialog(source.getScene().getWindow())) {
            return;
        }

        String title = "Parameter Upload Summary";
        HBox titleBar = makeTitleBar(title, titleFont, pageWidth, "Page 1 of 1");
        titleBar.applyCss();
        titleBar.layout();
        double titleBarHeight = titleBar.getBoundsInLocal().getHeight();

        // Measured at the page width in the same way as the conflict intro; a long summary takes
        // room from the rows, though rows per page never falls below one.
        Text summary = new Text(safe(summaryValue));
        summary.setStyle("-fx-font-size:" + 10.0 + "px;");
        summary.setWrappingWidth(pageWidth);
        summary.applyCss();
        double summaryHeight = summary.getBoundsInLocal().getHeight() + 8.0;

        double availableBodyHeight = pageHeight - titleBarHeight - summaryHeight - sectionGap;
        // Example: a landscape printable height of 588, a title bar of 14, a summary of 22 and the
        // 14 gap leave 538, and floor(538 / 30) = 17 rows per page.
        int rowsPerPage = Math.max(1, (int) Math.floor(availableBodyHeight / rowHeight));
        int totalPages = Math.max(1, (int) Math.ceil(rows.size() / (double) rowsPerPage));

        for (int start = 0, page = 1; start < rows.size(); start += rowsPerPage, page++) {
            List<ParameterUploadSummaryItem> pageRows = rows.subList(start, Math.min(rows.size(), start + rowsPerPage));

            Pane pagePane = new Pane();
            pagePane.setMinSize(pageWidth, pageHeight);
            pagePane.setPrefSize(pageWidth, pageHeight);
            pagePane.setMaxSize(pageWidth, pageHeight);

            VBox body = new VBox(4);
            body.setPadding(new Insets(0));
            body.setPrefWidth(pageWidth);

            HBox pageTitleBar = makeTitleBar(title, titleFont, pageWidth, "Page " + page + " of " + totalPages);
            body.getChildren().add(pageTitleBar);

            Text pageSummary = new Text(safe(summaryValue));
            pageSummary.setStyle("-fx-font-size:" + 10.0 + "px;");
            pageSummary.setWrappingWidth(pageWidth);
            body.getChildren().add(pageSummary);

            GridPane printGrid = new GridPane();
            printGrid.setVgap(0.0);
            printGrid.setHgap(4.0);
            printGrid.setPrefWidth(pageWidth);
            printGrid.setStyle("-fx-font-size:" + 10.0 + "px;");
            // Eight percentages that add up to 100, in the same order as the header cells below.
            printGrid.getColumnConstraints().setAll(
                    percentCol(8.0),
                    percentCol(10.0),
                    percentCol(8.0),
                    percentCol(18.0),
                    percentCol(10.0),
                    percentCol(10.0),
                    percentCol(10.0),
                    percentCol(26.0));

            int row = 0;
            printGrid.add(makeHeader("Status"), 0, row);
            printGrid.add(makeHeader("Drive"), 1, row);
            printGrid.add(makeHeader("Location"), 2, row);
            printGrid.add(makeHeader("Description"), 3, row);
            printGrid.add(makeHeader("Original"), 4, row);
            printGrid.add(makeHeader("Requested"), 5, row);
            printGrid.add(makeHeader("Final"), 6, row);
            printGrid.add(makeHeader("Notes"), 7, row);
            row++;

            for (ParameterUploadSummaryItem item : pageRows) {
                // The comparison ignores case, so FAILED and failed also tint the row; a null
                // status is never treated as failed.
                boolean failed = "Failed".equalsIgnoreCase(item.getStatus());
                printGrid.add(makeWrappedPrintCell(item.getStatus(), rowHeight, failed), 0, row);
                printGrid.add(makeWrappedPrintCell(item.getDriveName(), rowHeight, failed), 1, row);
                printGrid.add(makeWrappedPrintCell(item.getLocation(), rowHeight, failed), 2, row);
                printGrid.add(makeWrappedPrintCell(item.getDescription(), rowHeight, failed), 3, row);
                printGrid.add(makeWrappedPrintCell(item.getOriginalValue(), rowHeight, failed), 4, row);
                printGrid.add(makeWrappedPrintCell(item.getRequestedValue(), rowHeight, failed), 5, row);
                printGrid.add(makeWrappedPrintCell(item.getFinalValue(), rowHeight, failed), 6, row);
                printGrid.add(makeWrappedPrintCell(item.getNotes(), rowHeight, failed), 7, row);
                row++;
            }

            body.getChildren().add(printGrid);
            body.setManaged(false);
            body.resizeRelocate(0, 0, pageWidth, pageHeight);
            pagePane.getChildren().add(body);
            pagePane.applyCss();
            pagePane.layout();
            pagePane.resize(pageWidth, pageHeight);

            if (!job.printPage(pageLayout, pagePane)) {
                break;
            }
        }

        job.endJob();
    }

    /**
     * Adds five percentage columns that may grow and may shrink to zero width, unlike percentCol,
     * which sets only the percentage. Each call appends, so calling it twice on one grid doubles
     * the columns.
     */
    private void addPrintColumnConstraints(GridPane grid) {
        double[] percentages = {
                15d, 12d, 25d, 25d, 10d
        };

        for (double percent : percentages) {
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setPercentWidth(percent);
            constraint.setHgrow(Priority.ALWAYS);
            constraint.setMinWidth(0);
            grid.getColumnConstraints().add(constraint);
        }
    }

    private void addPrintHeaderCell(GridPane grid, String text, int column, int row) {
        Label label = createPrintLabel(text, true);
        GridPane.setHalignment(label, HPos.CENTER);
        grid.add(label, column, row);
    }

    private void addPrintCell(GridPane grid, String text, int column, int row) {
        Label label = createPrintLabel(text, false);
        grid.add(label, column, row);
    }

    private Label createPrintLabel(String text, boolean bold) {
        Label label = new Label(text);
        label.setFont(Font.font("System", bold ? FontWeight.BOLD : FontWeight.NORMAL, 9));
        label.setPadding(new Insets(1, 3, 1, 3));
        label.setMinHeight(14);
        label.setPrefHeight(14);
        label.setMaxHeight(14);
        label.setWrapText(false);
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinWidth(0);
        return label;
    }

    /**
     * Java picks this overload over the Object version whenever the argument's static type is
     * String.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses the message of the deepest cause, so the user sees the innermost failure rather than
     * the outer wrapper's text. A null ex, or a root with no message, gives "Unknown error."; the
     * fixed tail explains the 14-column rule and quoting.
     */
    private String getCsvReadFailureMessage(Throwable ex) {
        Throwable rootCause = ex;

        // Stops at the first throwable whose getCause is null, which for an exception with no
        // cause is ex itself.
        while (rootCause != null && rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        String detail = (rootCause != null && (rootCause.getMessage() != null)) ? rootCause.getMessage() : "Unknown error.";

        return "Failed to read CSV.\n\n" + detail + "\n\nThe parameter CSV format requires 14 columns per row. If the row contains a comma inside a value, quote that field or replace the comma with the correct decimal point.";
    }

    private String normalizedDescription(String description) {
        return ParameterDescriptionNormalizer.normalize(description);
    }

    private String comparableDescription(String description) {
        return ParameterDescriptionNormalizer.comparable(description);
    }

    /**
     * Both sides go through the same comparable form, so two descriptions that differ only in what
     * that form discards count as equal.
     */
    private boolean descriptionsMatch(String actual, String expected) {
        return comparableDescription(actual).equals(comparableDescription(expected));
    }

    /**
     * Unlike makeCell, text wraps and sits at the top left; min and pref height are the row
     * height, and no max height is set.
     */
    private Label makeWrappedPrintCell(String text, double rowHeight, boolean highlight) {
        Label label = new Label(safe(text));
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(rowHeight);
        label.setPrefHeight(rowHeight);
        label.setWrapText(true);
        label.setAlignment(Pos.TOP_LEFT);
        label.setStyle("-fx-padding: 1 2 1 2;"
                + "-fx-font-size: 10px;"
                + (highlight ? " -fx-background-color: #fff3cd;" : ""));
        return label;
    }

    /**
     * Only the percent width is set, so grow and minimum width keep their defaults.
     */
    private ColumnConstraints percentCol(double percent) {
        ColumnConstraints c = new ColumnConstraints();
        c.setPercentWidth(percent);
        return c;
    }

    /**
     * With a fontSize of 7 the style asks for max(10, 8.0) = 10.0px, so titles never print below
     * 10.
     */
    private Node makePageTitle(String title, double fontSize, double wrappingWidth) {
        Text t = new Text(safe(title));
        t.setStyle("-fx-font-size:" + Math.max(10, fontSize + 1) + "px; -fx-font-weight:bold;");
        t.setWrappingWidth(wrappingWidth);
        return t;
    }

    private Label makeHeader(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-padding: 0 2 2 2;");
        return l;
    }

    /**
     * Single-line cell of fixed min and pref height; overflowing text is cut and ends with the
     * ellipsis character. Highlighted cells get the same pale background as wrapped cells.
     */
    private Label makeCell(String text, double rowHeight, boolean highlight) {
        Label l = new Label(safe(text));
        l.setMaxWidth(Double.MAX_VALUE);
        l.setMinHeight(rowHeight);
        l.setPrefHeight(rowHeight);
        l.setWrapText(false);
        l.setEllipsisString("…");
        l.setStyle("-fx-padding: 0 2 0 2;" + (highlight ? " -fx-background-color: #fff3cd;" : ""));
        return l;
    }
    /**
     * An empty region filled with the looked-up accent colour; its width comes from the column it
     * sits in.
     */
    private Region makeDivider() {
        Region r = new Region();
        r.setStyle("-fx-background-color: -fx-accent;");
        return r;
    }

    /**
     * Uses a fixed font size of 9, separate from the grid's own font-size style; height is passed
     * in so it matches the header allowance the caller used for pagination.
     */
    private Label makeGroupHeader(String text, double height) {
        Label l = new Label(safe(text));
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        l.setMinHeight(height);
        l.setPrefHeight(height);
        l.setStyle("-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 0 2 2 2;");
        return l;
    }

    /**
     * The title text wraps at 80 percent of the width, and a spacer that takes all spare room
     * pushes the page label to the right edge. The title font is max(10, fontSize + 1) and the
     * label max(10, fontSize), so a fontSize of 10 gives 11 and 10.
     */
    private HBox makeTitleBar(String title, double fontSize, double wrappingWidth, String pageLabel) {
        Text t = new Text(safe(title));
        t.setStyle("-fx-font-size:" + Math.max(10, fontSize + 1) + "px; -fx-font-weight:bold;");
        t.setWrappingWidth(wrappingWidth * 0.80);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label pageNum = new Label(pageLabel);
        pageNum.setStyle("-fx-font-size:" + Math.max(10, fontSize) + "px; -fx-font-weight:bold;");

        HBox bar = new HBox(8, t, spacer, pageNum);
        bar.setPrefWidth(wrappingWidth);
        return bar;
    }

    /**
     * Accepts any object through String.valueOf; null gives an empty string rather than "null".
     */
    private String safeString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Any Throwable from the lookup becomes an empty string, including a NullPointerException from
     * a null parameter, and so does a null value.
     */
    private String safeValueString(Parameter parameter) {
        try {
            String value = parameter.getCurrentValue();
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
