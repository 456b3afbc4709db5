/*
 * Stand-in for MPAndroidChart's axes (the chart library is not served by the registries): an axis
 * line with optional labels and grid lines.
 */
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private boolean drawGridLines = true;

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }
}
