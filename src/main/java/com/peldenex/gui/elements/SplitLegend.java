/*
 * Builds a two-column legend node for a chart-fx XYChart and keeps it in step with the chart as it
 * changes. The constructor listens to the chart's renderer list and to each renderer's dataset and
 * axis lists, and any change there calls rebuild. Rebuild throws away every legend row and
 * recreates the items from the current renderers. Clicking an item calls toggle, which flips the
 * dataset's name in hiddenKeys and its node's visibility, and then rebuilds so the item is drawn
 * muted or normal. Hidden state is keyed by dataset name, so it outlives the item nodes that
 * rebuild discards.
 */
package com.peldenex.gui.elements;

import io.fair_acc.chartfx.XYChart;
import io.fair_acc.chartfx.axes.Axis;
import io.fair_acc.chartfx.renderer.Renderer;
import io.fair_acc.chartfx.ui.geometry.Side;
import io.fair_acc.dataset.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Implements a simple, split colour-coded legend for a JavaFX chart.
 * A collection of 'hiddenKeys' is used to keep track of hidden dataset nodes.
 * Datasets of renderers with a right axis are listed in the right column,
 * all others in the left column. Clicking an item toggles the visibility of
 * its dataset; hidden datasets stay in the legend but are shown muted.
 */
public final class SplitLegend {
    /**
     * Read again on every rebuild and searched by toggle, so the legend always reflects the
     * chart's current renderers rather than a snapshot.
     */
    private final XYChart chart;

    private final VBox leftColumn  = new VBox(0);
    private final VBox rightColumn = new VBox(0);
    private final Region spacer    = new Region();
    /**
     * The growing spacer between the two columns pushes the right column toward the bar's right
     * edge.
     */
    private final HBox bar         = new HBox(12, leftColumn, spacer, rightColumn);

    // Keys of datasets toggled off. Use Set to persist across rebuilds.
    private final Set<String> hiddenKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Each listener instance is stored per renderer because removeListener needs the same object
     * that was added; the renderer listener looks these up when a renderer leaves the chart.
     */
    private final Map<Renderer, ListChangeListener<DataSet>> datasetsListeners = new HashMap<>();
    private final Map<Renderer, ListChangeListener<Axis>> axesListeners        = new HashMap<>();
    private ListChangeListener<Renderer> renderersListener;

    public SplitLegend(XYChart chart) {
        this.chart = chart;

        HBox.setHgrow(leftColumn, Priority.ALWAYS);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox.setHgrow(rightColumn, Priority.ALWAYS);
        leftColumn.setFillWidth(true);
        leftColumn.getStyleClass().add("legend-left");
        rightColumn.setFillWidth(true);
        rightColumn.getStyleClass().add("legend-right");

        bar.getStyleClass().add("legend-bar");
        bar.setPadding(new Insets(2));

        // Fit to text height and spread across width
        bar.setMinHeight(Region.USE_PREF_SIZE);
        bar.setMaxHeight(Region.USE_PREF_SIZE);
        bar.setMinWidth(0);
        bar.setMaxWidth(Double.MAX_VALUE);

        bar.setPickOnBounds(false); // avoid eating drags

        // Live updates: renderer list and per-renderer data lists
        renderersListener = ch -> {
            // A change may hold several parts, and each part detaches its removed renderers and
            // attaches its new ones before the legend is rebuilt.
            while (ch.next()) {
                for (Renderer r : ch.getRemoved()) {
                    r.getDatasets().removeListener(datasetsListeners.remove(r));
                    r.getAxes().removeListener(axesListeners.remove(r));
                }
                attachListeners(ch.getAddedSubList());
                rebuild();
            }
        };
        chart.getRenderers().addListener(renderersListener);
        // Renderers already present are not reported as a change, so they are attached here once;
        // the list listener is registered first and covers any renderers added later.
        attachListeners(chart.getRenderers()); // attach to existing
        rebuild();
    }

    // ---- Public API ---------------------------------------------------------

    public Node getNode() {
        return bar;
    }

    // ---- Internals ----------------------------------------------------------

    private void attachListeners(List<? extends Renderer> added) {
        for (Renderer r : added) {
            ListChangeListener<DataSet> dsListener = ch -> rebuild();
            ListChangeListener<Axis> axesListener  = ch -> rebuild();
            r.getDatasets().addListener(dsListener);
            r.getAxes().addListener(axesListener);
            datasetsListeners.put(r, dsListener);
            axesListeners.put(r, axesListener);
        }
    }

    /**
     * Every call starts from empty columns, so items, click handlers and tooltips are all
     * recreated from current chart state.
     */
    private void rebuild() {
        leftColumn.getChildren().clear();
        rightColumn.getChildren().clear();

        List<Node> leftItems = new ArrayList<>();
        List<Node> rightItems = new ArrayList<>();

        for (Renderer r : chart.getRenderers()) {
            // A renderer goes to the right column if any of its axes sits on the right side; a
            // renderer with no axes of its own gives an empty stream and lands on the left.
            final boolean isRight = r.getAxes().stream().anyMatch(a -> a.getSide() == Side.RIGHT);
            for (DataSet ds : r.getDatasets()) {
                final String name     = ds.getName();
                final boolean hidden = hiddenKeys.contains(name);
                final Color color    = colorOf(ds);

                Node item = makeLegendItem(name, color, hidden);
                // The event is consumed so the click does not also reach chart handlers
                // underneath; the rebuild afterwards redraws this item with its new muted or
                // normal look.
                item.setOnMouseClicked(evt -> {
                    evt.consume();
                    toggle(name);
                    rebuild();
                });

                if (isRight) {
                    rightItems.add(item);
                } else {
                    leftItems.add(item);
                }
            }
        }

        // Fill each column with rows of two items
        fillColumnAsRows(leftColumn, leftItems, Pos.CENTER_LEFT);
        fillColumnAsRows(rightColumn, rightItems, Pos.CENTER_RIGHT);
    }
    private static Node makeLegendItem(String name, Color color, boolean hidden) {
        // A null or blank name is only shown as "Series"; toggle and hiddenKeys still use the raw
        // name, and toggle returns at once for null.
        final String legendName = (name == null || name.isBlank()) ? "Series" : name;

        Rectangle swatch = new Rectangle(16, 8);
        swatch.setArcWidth(2);
        swatch.setArcHeight(2);
        swatch.setFill(color);
        swatch.setStroke(color);
        swatch.setStrokeWidth(1);
        // A hidden item is muted three ways: swatch opacity 0.35, label opacity 0.55, and the
        // "muted" style class for CSS to use.
        if (hidden) {
            swatch.setOpacity(0.35);
        }

        Label label = new Label(legendName);
        label.getStyleClass().add("legend-item-label");
        if(hidden){
            label.setOpacity(0.55);
        }
        HBox item = new HBox(6, swatch, label);
        item.getStyleClass().add("legend-item");
        if (hidden) {
            item.getStyleClass().add("muted");
        }
        item.setAlignment(Pos.CENTER_LEFT);

        // Tooltip with dataset name
        Tooltip tip = new Tooltip(legendName);
        tip.setShowDelay(Duration.millis(100));
        tip.setHideDelay(Duration.millis(0));
        // The same tooltip goes on the whole item and on the label, so hovering either part shows
        // it.
        Tooltip.install(item, tip);
        label.setTooltip(tip);

        return item;
    }
    /**
     * Pairs items into rows, e.g. 5 items give rows (0,1), (2,3) and (4) alone, with separators
     * after the first two rows only, because i+2<5 holds for i=0 and i=2 but not for i=4.
     */
    private static void fillColumnAsRows(VBox column, List<Node> items, Pos align) {
        final double vGap = 2; // small visual divider height
        for (int i = 0; i < items.size(); i += 2) {
            Node a = items.get(i);
            Node b = (i + 1 < items.size()) ? items.get(i + 1) : null;

            HBox row = new HBox(12);
            row.setAlignment(align);
            row.getChildren().add(a);
            if (b != null) row.getChildren().add(b);
            HBox.setHgrow(row, Priority.ALWAYS);
            column.getChildren().add(row);

            // Separator after each row (but not after the last)
            if (i + 2 < items.size()) {
                Region sep = new Region();
                sep.setMinHeight(vGap);
                sep.setPrefHeight(vGap);
                sep.setMaxHeight(vGap);
                column.getChildren().add(sep);
            }
        }
    }
    /**
     * Keys are tried in a fixed order and the first one found wins. For example,
     * "strokeColor=red;fillColor=blue" has none of the colon keys, so "strokeColor=" gives "red".
     * An unparseable value makes Color.web throw, which is caught, so the swatch falls back to
     * white.
     */
    private static Color colorOf(DataSet ds) {
        try {
            String s = ds.getStyle();
            if (s != null) {
                String value = extract(s, "-fx-line-color:");
                if (value == null) value = extract(s, "-fx-marker-color:");
                if (value == null) value = extract(s, "strokeColor:");
                if (value == null) value = extract(s, "fillColor:");
                // Also support '=' style entries
                if (value == null) value = extract(s, "strokeColor=");
                if (value == null) value = extract(s, "fillColor=");
                if (value != null && !value.isEmpty()) {
                    return Color.web(value.trim());
                }
            }
        } catch (Exception ignore) {
            // Style parsing is best effort.
        }
        return Color.WHITE;
    }
    /**
     * Returns the text after the first occurrence of key up to the next semicolon, or to the end
     * if there is none. For example, key "-fx-line-color:" in "-fx-line-color: #f00; x" yields "
     * #f00", which colorOf trims.
     */
    private static String extract(String style, String key) {
        int i = style.indexOf(key);
        if (i < 0) return null;
        int start = i + key.length();
        int semi = style.indexOf(';', start);
        return (semi >= 0) ? style.substring(start, semi) : style.substring(start);
    }
    /**
     * Looks up the first renderer and dataset whose name equals key, so the search order follows
     * the chart's renderer list. If no dataset matches, both hiddenKeys and visibility are left
     * untouched.
     */
    private void toggle(String key) {
        if (key == null) return;
        Renderer owner = null; DataSet target = null;
        for (Renderer r : chart.getRenderers()) {
            for (DataSet ds : r.getDatasets()) {
                if (key.equals(ds.getName())) { owner = r; target = ds; break; }
            }
            if (target != null) break;
        }
        if (target == null) return;

        // Set membership and node visibility are changed together, so a name in hiddenKeys means
        // its found node is invisible.
        if (hiddenKeys.contains(key)) {
            hiddenKeys.remove(key);
            owner.getStyleableNode(target).setVisible(true);
        } else {
            hiddenKeys.add(key);
            owner.getStyleableNode(target).setVisible(false);
        }
        // Asks the chart to lay out again after the node's visibility changes.
        chart.requestLayout();
    }
}
