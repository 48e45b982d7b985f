/*
 * Replaces the ChartFX screenshot toolbar with a split button that snapshots either the chart or a
 * caller-supplied root node, sending the image to the system clipboard or to a PNG file. The main
 * button repeats whichever mode was last picked from the menu (held in toFile), while the menu
 * items switch that mode, restyle the button and fire at once. A settings dialog edits the
 * directory, base name and naming pattern, and buildFileNameStem turns these into a file stem on
 * every save. The "Auto Increment" choice instead numbers files by scanning the target directory
 * for the highest existing index. The last directory is persisted through ConfigFileHandling and
 * read back at construction, when settings open and on every file save.
 */
package com.peldenex.gui.chartfx;

import com.peldenex.filehandling.ConfigFileHandling;

import io.fair_acc.chartfx.Chart;
import io.fair_acc.chartfx.plugins.Screenshot;
import io.fair_acc.chartfx.utils.WriteFxImage;
import io.fair_acc.dataset.DataSet;
import io.fair_acc.dataset.utils.DataSetUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class ScreenshotOverride extends Screenshot {

    /**
     * Mode used by the split button's main action: false sends the snapshot to the clipboard, true
     * to a file; only the two menu items change it.
     */
    private boolean toFile = false;

    // Root node to snapshot (e.g., padded container). If null, falls back to chart.
    private Node snapshotRoot;

    /**
     * When null or blank, buildFileNameStem falls back to suggestedBaseName, and opening the
     * settings dialog writes that suggestion back here.
     */
    private String baseFileName = "Screenshot";
    private boolean appendPattern = true;
    /**
     * Holds either a DataSetUtils file-name pattern that is expanded on each save or the
     * AUTO_INC_LABEL sentinel chosen in the dialog.
     */
    private String selectedPattern = "{systemTime;date;yyyyMMdd_HHmmss}";

    // === Auto Increment support ===
    private static final String AUTO_INC_LABEL = "Auto Increment";

    /**
     * True only when Append Pattern is on and the trimmed pattern equals the label ignoring case,
     * so unticking the checkbox turns numbering off even while the combo still shows Auto
     * Increment.
     */
    private boolean isAutoIncrementSelected() {
        return appendPattern
                && selectedPattern != null
                && AUTO_INC_LABEL.equalsIgnoreCase(selectedPattern.trim());
    }

    /**
     * Used by both snapshot methods in place of the chart; passing null returns them to
     * snapshotting the chart.
     */
    public void setSnapshotRoot(Node root) {
        this.snapshotRoot = root;
    }
    // Export scaling and background
    private double exportScale = 1.0;
    private javafx.scene.paint.Color backgroundColor = javafx.scene.paint.Color.WHITE;

    /**
     * Only the clipboard path applies this; 1.0 adds no transform, and 2.0 doubles both image
     * dimensions.
     */
    public void setExportScale(double scale) {
        this.exportScale = scale;
    }

    /**
     * Only the clipboard path uses this fill; null gives a transparent background.
     */
    public void setBackgroundColor(javafx.scene.paint.Color color) {
        this.backgroundColor = color;
    }

    public ScreenshotOverride() {
        super();

        // default to clipboard
        toFile = false;

        // if we have a saved directory path, use it
        try {
            // Any failure while reading the config is swallowed, so the plugin still builds and
            // keeps the superclass's default directory.
            ConfigFileHandling configFileHandling = new ConfigFileHandling();
            File lastGraphScreenshotDirectory
                    = configFileHandling.getGraphScreenshotLastDirectory();
            // Only an existing directory is applied; a stale or deleted path is ignored.
            if (lastGraphScreenshotDirectory != null
                    && lastGraphScreenshotDirectory.isDirectory()) {
                setDirectory(lastGraphScreenshotDirectory.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Ikonli icon literals in icon-code:size[:color] form; the small variants overlay the camera
     * to show the current mode.
     */
    private static final String ICON_CAMERA_RETRO = "fas-camera-retro:20:WHITE";
    private static final String ICON_CLIPBOARD = "far-clipboard:20";
    private static final String ICON_CLIPBOARD_SMALL = "far-clipboard:11:WHITE";
    private static final String ICON_FILES_O = "fa-files-o:20";
    private static final String ICON_FILES_O_SMALL = "fa-files-o:11:WHITE";
    private static final String ICON_WRENCH = "fa-wrench:20";
    
    @Override
    public HBox getScreenshotInteractorBar() {
        // Returns a vertical separator followed by the split button; each menu handler builds a
        // fresh icon box and tooltip, because one node cannot sit in two places in the scene
        // graph.
        HBox box = new HBox();

        Separator separator = new Separator();
        separator.setOrientation(Orientation.VERTICAL);
        separator.setPadding(new Insets(5, 0, 5, 0));

        SplitMenuButton btn = new SplitMenuButton();
        btn.getStyleClass().add("graph-tool-split-menu-button");

        // initial state
        HBox innerIcon = new HBox(
                0.1,
                new FontIcon(ICON_CAMERA_RETRO),
                new FontIcon(ICON_CLIPBOARD_SMALL)
        );
        // A spacing of 2 replaces the 0.1 that was passed to the constructor.
        innerIcon.setSpacing(2);
        innerIcon.setAlignment(Pos.CENTER);
        Tooltip tooltip = new Tooltip("Screenshot to clipboard");
        // A short show delay and an immediate hide make the tooltip react almost at once.
        tooltip.setShowDelay(Duration.millis(100));
        tooltip.setHideDelay(Duration.millis(0));
        btn.setTooltip(tooltip);
        btn.setGraphic(innerIcon);

        // Dispatches on toFile; file mode always opens the save chooser (openDialog true).
        btn.setOnAction(ae -> {
            if (toFile) {
                screenshotToFile(true);
            } else {
                screenshotToClipboard();
            }
        });

        // Clipboard option
        FontIcon clipboardIcon = new FontIcon(ICON_CLIPBOARD);
        MenuItem clipboard = new MenuItem("Screenshot to clipboard", clipboardIcon);
        // Switches to clipboard mode, updates the button's look and takes the screenshot straight
        // away.
        clipboard.setOnAction(ae -> {
            toFile = false;
            HBox innerIcon1 = new HBox(
                    0.1,
                    new FontIcon(ICON_CAMERA_RETRO),
                    new FontIcon(ICON_CLIPBOARD_SMALL)
            );
            innerIcon1.setSpacing(2);
            innerIcon1.setAlignment(Pos.CENTER);
            btn.setGraphic(innerIcon1);
            Tooltip tooltip1 = new Tooltip("Screenshot to clipboard");
            tooltip1.setShowDelay(Duration.millis(100));
            tooltip1.setHideDelay(Duration.millis(0));
            btn.setTooltip(tooltip1);
            screenshotToClipboard();
        });

        // Save to file option
        FontIcon filesIcon = new FontIcon(ICON_FILES_O);
        MenuItem saveToFile = new MenuItem("Screenshot to file", filesIcon);
        // Switches to file mode, updates the button's look and opens the save chooser straight
        // away.
        saveToFile.setOnAction(ae -> {
            toFile = true;
            HBox innerIcon1 = new HBox(
                    0.1,
                    new FontIcon(ICON_CAMERA_RETRO),
                    new FontIcon(ICON_FILES_O_SMALL)
            );
            innerIcon1.setSpacing(2);
            innerIcon1.setAlignment(Pos.CENTER);
            btn.setGraphic(innerIcon1);
            Tooltip tooltip1 = new Tooltip("Screenshot to file");
            tooltip1.setShowDelay(Duration.millis(100));
            tooltip1.setHideDelay(Duration.millis(0));
            btn.setTooltip(tooltip1);
            screenshotToFile(true);
        });

        // Settings (wrench)
        MenuItem settings = new MenuItem("Screenshot settings", new FontIcon(ICON_WRENCH));
        settings.setOnAction(ae -> {
            ConfigFileHandling configFileHandling = new ConfigFileHandling();
            File lastGraphScreenshotDirectory = null;
            // An IOException from the config is rethrown unchecked inside the event handler, so
            // the dialog does not open.
            try {
                lastGraphScreenshotDirectory
                        = configFileHandling.getGraphScreenshotLastDirectory();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }

            // Fills in a concrete base name so the dialog's text field never starts empty.
            if (baseFileName == null || baseFileName.isBlank()) {
                baseFileName = suggestedBaseName();
            }

            // The dialog starts from the saved directory if it still exists, otherwise from the
            // user's home.
            EnhancedScreenshotDialog dlg = new EnhancedScreenshotDialog(
                    lastGraphScreenshotDirectory != null && lastGraphScreenshotDirectory.isDirectory()
                    ? lastGraphScreenshotDirectory.getAbsolutePath()
                    : System.getProperty("user.home"),
                    baseFileName,
                    appendPattern,
                    selectedPattern
            );

            // Settings apply only on OK; the directory is persisted only when non-blank, while
            // name and pattern are always copied, and a blank name is later replaced by the
            // suggestion.
            dlg.showAndWait()
                    .filter(bt -> bt == ButtonType.OK)
                    .ifPresent(bt -> {
                        String newDir = dlg.getDirectory();
                        if (newDir != null && !newDir.isBlank()) {
                            configFileHandling.setGraphScreenshotLastDirectory(newDir);
                            setDirectory(newDir);
                        }
                        baseFileName = dlg.getBaseFileName();
                        appendPattern = dlg.isAppendPattern();
                        selectedPattern = dlg.getSelectedPattern();
                    });
        });

        // Menu order: clipboard, file, separator, settings.
        btn.getItems().addAll(clipboard, saveToFile, new SeparatorMenuItem(), settings);

        box.getChildren().addAll(separator, btn);
        return box;
    }
    
    @Override
    public void screenshotToClipboard() {
        // Snapshotting and clipboard access must run on the JavaFX thread, so calls from other
        // threads are queued with runLater.
        Runnable task = () -> {
            WritableImage img = snapshotContainerOrFallback();
            // Null means neither a snapshot root nor a chart is set, so the clipboard is left
            // untouched.
            if (img == null) {
                return;
            }
            ClipboardContent cc = new ClipboardContent();
            cc.putImage(img);
            Clipboard.getSystemClipboard().setContent(cc);
        };
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
    
    @Override
    public void screenshotToFile(boolean openDialog) {
        Runnable task = () -> {
            // Uses getScreenshot, which fills white and ignores exportScale and backgroundColor,
            // unlike the clipboard path.
            Image img = getScreenshot();

            if (img == null) {
                return;
            }

            ConfigFileHandling configFileHandling = new ConfigFileHandling();
            File lastGraphScreenshotDirectory;
            try {
                lastGraphScreenshotDirectory = configFileHandling.getGraphScreenshotLastDirectory();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }

            // Falls back to ~/Pictures; mkdirs creates it if missing, and its result is not
            // checked.
            if (lastGraphScreenshotDirectory == null || !lastGraphScreenshotDirectory.isDirectory()) {
                lastGraphScreenshotDirectory = new File(System.getProperty("user.home"), "Pictures");
            }
            lastGraphScreenshotDirectory.mkdirs();

            final String ext = "png";
            // The stem is computed once per save, so a time pattern records the moment the save
            // started.
            final String fileNameStem
                    = buildFileNameStem();

            File outFile;
            if (openDialog) {
                FileChooser fc = new FileChooser();
                fc.setTitle("Save Screenshot to File");
                fc.getExtensionFilters().setAll(new FileChooser.ExtensionFilter("PNG Image", "*.png"));

                // An IllegalArgumentException here is ignored, so the chooser still opens without
                // a preset folder.
                try {
                    fc.setInitialDirectory(lastGraphScreenshotDirectory);
                } catch (IllegalArgumentException ignored) {
                }

                
                // Soft suggestion: if auto-increment, prefill suggested next name
                String suggested = isAutoIncrementSelected()
                        ? proposeAutoIncName(lastGraphScreenshotDirectory, fileNameStem, ext)
                        : fileNameStem + "." + ext;
                // With auto-increment on, the chooser suggests the next free name, e.g.
                // MyChart_004.png when MyChart_003.png is the highest; otherwise it suggests
                // stem.png.
                fc.setInitialFileName(suggested);

                // Ties the modal chooser to the chart's window.
                Window owner = getChart().getScene().getWindow();
                File chosen = fc.showSaveDialog(owner);
                // Cancelling writes nothing and leaves the stored directory unchanged.
                if (chosen == null) {
                  
                    return; // cancelled
                }

                // The chosen folder becomes both the persisted last directory and the plugin's
                // directory before the file is written.
                File parent = chosen.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    configFileHandling.setGraphScreenshotLastDirectory(parent.toString());
                    setDirectory(parent.getAbsolutePath());
                }

                // If auto-incrementing, enforce/recompute the final filename in the chosen (or current) directory
                if (isAutoIncrementSelected()) {
                    // If the user accidentally typed a non-conforming name, we’ll still enforce sequencing:
                    // compute next index based on the chosen parent dir + current stem
                    File parentDir = chosen.getParentFile(); // respect the user's chosen directory
                    // A typed name is kept only if it is exactly stem_NNN.png (case-sensitive
                    // here). Anything else, e.g. "foo.png", is replaced by the next index in the
                    // chosen folder.
                    boolean looksLikeAutoInc = chosen.getName().matches(Pattern.quote(fileNameStem) + "_\\d{3}\\." + "png");
                    outFile = looksLikeAutoInc ? chosen : autoIncFile(parentDir, fileNameStem, ext);
                } else {
                    outFile = chosen;
                }
            } else {
                // Without a dialog, the file goes straight into the last directory, either
                // numbered or as stem.png.
                outFile = isAutoIncrementSelected()
                        ? autoIncFile(lastGraphScreenshotDirectory, fileNameStem, ext)
                        : new File(lastGraphScreenshotDirectory, fileNameStem + "." + ext);
            }

            try {
                // A write failure is only printed to stderr; the user sees no alert.
                WriteFxImage.savePng(img, outFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    @Override
    public Image getScreenshot() {
        // Prefer snapshotting the provided root (e.g., padded StackPane). Fallback to chart.
        Node root = (snapshotRoot != null) ? snapshotRoot : getChart();
        if (root == null) {
            return null;
        }

        // Ensure CSS/layout are up to date so the snapshot matches the live UI
        root.applyCss();
        // A Region lays out its children; any other node is resized to its preferred size.
        if (root instanceof Region region) {
            region.layout();
        } else {
            root.autosize();
        }

        SnapshotParameters params = new SnapshotParameters();
        params.setFill(javafx.scene.paint.Color.WHITE);
        // Passing null lets snapshot allocate an image sized to the node's bounds.
        return root.snapshot(params, null);
    }

    private WritableImage snapshotContainerOrFallback() {
        // Same layout preparation as getScreenshot, but it honours backgroundColor and
        // exportScale.
        Node root = (snapshotRoot != null) ? snapshotRoot : getChart();
        if (root == null) {
            return null;
        }

        // Ensure CSS/layout match current UI
        root.applyCss();
        if (root instanceof Region region) {
            region.layout();
        } else {
            root.autosize();
        }

        SnapshotParameters params = new SnapshotParameters();
        params.setFill(backgroundColor == null ? javafx.scene.paint.Color.TRANSPARENT : backgroundColor);
        // For example, a scale of 2.0 on a 400x300 node gives an 800x600 image.
        if (exportScale != 1.0) {
            params.setTransform(new Scale(exportScale, exportScale));
        }
        return root.snapshot(params, null);
    }

    /**
     * Suggest a base name if the user didn’t supply one. Preference order: 1)
     * Chart title 2) First dataset name 3) Chart ID 4) "UnknownChart"
     */
    private String suggestedBaseName() {
        // Any exception while querying the chart drops through to "UnknownChart".
        try {
            Chart ch = getChart();
            if (ch == null) {
                return "UnknownChart";
            }

            if (ch.getTitle() != null && !ch.getTitle().isBlank()) {
                return ch.getTitle();
            }
            // Only the first dataset is looked at; later datasets are never used for naming.
            if (!ch.getAllDatasets().isEmpty()
                    && ch.getAllDatasets().get(0).getName() != null
                    && !ch.getAllDatasets().get(0).getName().isBlank()) {
                return ch.getAllDatasets().get(0).getName();
            }
            if (ch.getId() != null && !ch.getId().isBlank()) {
                return ch.getId();
            }
        } catch (Exception ignored) {
        }
        return "UnknownChart";
    }

    /**
     * Build the filename stem (no extension) using base name + optional pattern
     * expansion.
     */
    private String buildFileNameStem() {
        // Illegal filename characters become underscores, e.g. "Temp: A/B" becomes "Temp_ A_B".
        String base = sanitize(baseFileName != null && !baseFileName.isBlank()
                ? baseFileName
                : suggestedBaseName());
        // No pattern requested: plain base name
        if (!appendPattern || selectedPattern == null || selectedPattern.isBlank()) {
            return base;
        }

        // Auto Increment: filenames are purely sequenced – no ChartFX pattern expansion
        if (isAutoIncrementSelected()) {
            return base;
        }

        // ts stays empty if expansion throws, which leaves the stem as the base name alone.
        String ts = "";
        try {
            Chart ch = getChart();
            if (ch != null && !ch.getAllDatasets().isEmpty()) {
                // DataSetUtils expands the placeholders against the first dataset, e.g. the
                // default system-time pattern yields the formatted current time; with no dataset
                // it gets null.
                ts = DataSetUtils.getFileName(ch.getAllDatasets().get(0), selectedPattern);
            } else {
                ts = DataSetUtils.getFileName(null, selectedPattern);
            }
        } catch (Exception ignored) {
        }

        String safeTs = sanitize(ts);
        // The expansion is joined with an underscore, and an empty expansion adds nothing.
        return safeTs.isBlank() ? base : base + "_" + safeTs;
    }

    private static String sanitize(String s) {
        // Replaces each of \ / : * ? " < > | with an underscore and trims; null gives an empty
        // string.
        return s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Find the next integer suffix for files like <baseShort>_XXX.png in the
     * directory.
     */
    private static int nextAutoIndex(File dir, String baseShort, String extLowerNoDot) {
        // Pattern: baseShort_### . ext  (e.g., MyChart_019.png)
        Pattern p = Pattern.compile(
                Pattern.quote(baseShort) + "_(\\d{3})\\." + Pattern.quote(extLowerNoDot),
                Pattern.CASE_INSENSITIVE
        );

        // Starting at 0 makes an empty folder, a folder with no matches or an unreadable directory
        // (listFiles returns null) yield index 1.
        int max = 0;
        // The filter and the loop both match, because group 1 can only be read from a fresh
        // matcher. Example: A_001.png and A_007.PNG give 8, while A_12.png is ignored because it
        // does not have exactly three digits.
        File[] files = dir.listFiles((d, name) -> p.matcher(name).matches());
        if (files != null) {
            for (File f : files) {
                Matcher m = p.matcher(f.getName());
                if (m.matches()) {
                    int val = Integer.parseInt(m.group(1));
                    if (val > max) {
                        max = val;
                    }
                }
            }
        }
        return max + 1;
    }

    private static String indexedName(String baseShort, int index, String extLowerNoDot) {
        // %03d pads to three digits, e.g. 7 becomes MyChart_007.png; indexes above 999 print with
        // more digits.
        return String.format("%s_%03d.%s", baseShort, index, extLowerNoDot);
    }

    private static String proposeAutoIncName(File dir, String baseShort, String extLowerNoDot) {
        // The directory is scanned at call time only; no file is reserved, so the name is just the
        // next free index at that moment.
        int next = nextAutoIndex(dir, baseShort, extLowerNoDot);
        return indexedName(baseShort, next, extLowerNoDot);
    }

    private static File autoIncFile(File dir, String baseShort, String extLowerNoDot) {
        // Resolves the proposed indexed name inside dir.
        return new File(dir, proposeAutoIncName(dir, baseShort, extLowerNoDot));
    }

    /**
     * Confirmation dialog holding the editable settings; the caller reads its getters only after
     * the user presses OK.
     */
    protected class EnhancedScreenshotDialog extends Alert {

        private final TextField dirTextbox;
        private final TextField baseNameTextbox;
        private final CheckBox appendPatternCheck;
        private final ComboBox<String> patternCombo;
        private final Button dirButton;

        EnhancedScreenshotDialog(String dirPath, String defaultBase, boolean appendPatternDefault, String defaultPattern) {
            super(AlertType.CONFIRMATION, "Screenshot Settings");
            setTitle("Screenshot to File Settings");
            setHeaderText("Customize your file location and naming convention below:");

            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(8);

            // Directory row
            dirTextbox = new TextField(dirPath != null ? dirPath : System.getProperty("user.home"));
            dirButton = new Button("choose...");
            grid.add(new Label("Directory:"), 0, 0);
            grid.add(dirTextbox, 1, 0, 2, 1);
            grid.add(dirButton, 3, 0);

            // Base name
            baseNameTextbox = new TextField(defaultBase != null ? defaultBase : "UnknownChart");
            grid.add(new Label("Base File Name:"), 0, 1);
            grid.add(baseNameTextbox, 1, 1, 2, 1);

            // Append pattern
            appendPatternCheck = new CheckBox("Append Pattern");
            appendPatternCheck.setSelected(appendPatternDefault);
            grid.add(appendPatternCheck, 0, 2);

            patternCombo = new ComboBox<>();
            // Only two choices are offered, and the combo is not editable: the timestamp pattern
            // or the auto-increment sentinel.
            patternCombo.getItems().addAll(
                    "{systemTime;date;yyyyMMdd_HHmmss}",
                    AUTO_INC_LABEL
            );
            patternCombo.setEditable(false);
            String initial = (defaultPattern != null && !defaultPattern.isBlank())
                    ? defaultPattern : "{systemTime;date;yyyyMMdd_HHmmss}";
            patternCombo.getSelectionModel().select(initial);
            grid.add(patternCombo, 1, 2, 2, 1);

            // Directory picker using JavaFX DirectoryChooser
            dirButton.setOnAction(ev -> {
                DirectoryChooser dc = new DirectoryChooser();
                File cur = new File(dirTextbox.getText());
                if (!cur.isDirectory()) {
                    cur = new File(System.getProperty("user.home"));
                }
                try {
                    dc.setInitialDirectory(cur);
                } catch (IllegalArgumentException ignore) {
                }
                // Uses the enclosing plugin's chart window as the owner of the directory chooser.
                Window owner = ScreenshotOverride.this.getChart().getScene().getWindow();
                File chosen = dc.showDialog(owner);
                if (chosen != null) {
                    dirTextbox.setText(chosen.getAbsolutePath());
                }
            });

            this.getDialogPane().setContent(grid);

            this.getDialogPane().setMinWidth(520);
            this.getDialogPane().setMinHeight(200);

            // Ensure we have OK/Cancel to drive our listener
            this.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        }

        String getDirectory() {
            // Returns the raw text without validation; the caller skips only a blank value.
            return dirTextbox.getText();
        }

        String getBaseFileName() {
            return baseNameTextbox.getText();
        }

        boolean isAppendPattern() {
            return appendPatternCheck.isSelected();
        }

        String getSelectedPattern() {
            // May be null if nothing is selected, which buildFileNameStem treats as no pattern.
            return patternCombo.getSelectionModel().getSelectedItem();
        }
    }
}
