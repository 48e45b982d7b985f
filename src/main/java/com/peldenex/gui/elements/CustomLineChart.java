package com.peldenex.gui.elements;

import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.shape.Line;

/**
 * Line chart that can mark a range of the X axis with two vertical lines across the plot
 */
public class CustomLineChart<X, Y> extends LineChart<X, Y> {

    /**
     * The marked range: its X value is the start and its Y value the end, both on the X axis.
     * Null when no range is shown.
     */
    private Data<X, X> verticalRange;
    private final Line rangeStartLine = new Line();
    private final Line rangeEndLine = new Line();

    public CustomLineChart(Axis<X> xAxis, Axis<Y> yAxis) {
        super(xAxis, yAxis);
        rangeStartLine.getStyleClass().add("chart-vertical-range-line");
        rangeEndLine.getStyleClass().add("chart-vertical-range-line");
    }

    /**
     * Shows the two lines at the range's start and end, replacing the previous pair.
     */
    public void addVerticalRangeLines(Data<X, X> range) {
        verticalRange = range;
        if (!getPlotChildren().contains(rangeStartLine)) {
            getPlotChildren().addAll(rangeStartLine, rangeEndLine);
        }
        requestChartLayout();
    }

    public void removeVerticalRangeLines() {
        verticalRange = null;
        getPlotChildren().removeAll(rangeStartLine, rangeEndLine);
        requestChartLayout();
    }

    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();
        if (verticalRange != null) {
            placeVerticalLine(rangeStartLine, verticalRange.getXValue());
            placeVerticalLine(rangeEndLine, verticalRange.getYValue());
            rangeStartLine.toFront();
            rangeEndLine.toFront();
        }
    }

    private void placeVerticalLine(Line line, X value) {
        double x = getXAxis().getDisplayPosition(value);
        line.setStartX(x);
        line.setEndX(x);
        line.setStartY(0);
        line.setEndY(getBoundsInLocal().getHeight());
    }
}
