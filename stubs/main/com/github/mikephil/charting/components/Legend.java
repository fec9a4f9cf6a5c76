// Stand-in for the chart library com.github.mikephil.charting (not served by any registry): see README.
package com.github.mikephil.charting.components;

/** The chart's legend; this plain chart draws none. */
public class Legend extends ComponentBase {
}
