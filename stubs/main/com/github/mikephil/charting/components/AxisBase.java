// Stand-in for the chart library com.github.mikephil.charting (not served by any registry): see README.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** An axis: its range, how many labels it shows, its grid lines and how its labels read. */
public class AxisBase extends ComponentBase {
    private int labelCount = 6;
    private float axisMinimum;
    private float axisMaximum = 1f;
    private boolean drawGridLines = true;
    private int gridColor = 0xff808080;
    private IAxisValueFormatter valueFormatter = (value, axis) -> String.valueOf(value);

    /** Labels and grid lines every (maximum - minimum) / count, from minimum to maximum; this chart always spaces them so. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** The value of label i, 0 to getLabelCount(). */
    public float getLabelValue(int i) {
        return axisMinimum + i * (axisMaximum - axisMinimum) / labelCount;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
