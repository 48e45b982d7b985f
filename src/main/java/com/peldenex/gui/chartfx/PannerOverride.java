/*
 * Turns the chart-fx Zoomer into a pan-only tool: it hides the toolbar buttons and has every zoom
 * filter reject all events, while panning accepts only a primary-button drag with Ctrl as the sole
 * modifier, inside the chart canvas.
 */
package com.peldenex.gui.chartfx;

import io.fair_acc.chartfx.plugins.MouseEventsHelper;
import io.fair_acc.chartfx.plugins.Zoomer;

public class PannerOverride extends Zoomer {

    public PannerOverride() {
        super();
        this.setAddButtonsToToolBar(false);
        this.setZoomInMouseFilter(mouseEvent -> false);
        this.setZoomOutMouseFilter(mouseEvent -> false);
        this.setZoomOriginMouseFilter(mouseEvent -> false);
        this.setZoomScrollFilter(scrollEvent -> false);
        this.setPannerEnabled(true);
        this.setPanMouseFilter(mouseEvent -> {
            if (MouseEventsHelper.isOnlyCtrlModifierDown(mouseEvent) && MouseEventsHelper.isOnlyPrimaryButtonDown(mouseEvent)) {
                return isMouseEventWithinCanvas(mouseEvent);
            }
            return false;
        });
    }
}
