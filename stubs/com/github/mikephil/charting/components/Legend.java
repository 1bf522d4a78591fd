/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the legend of a chart
 * (held, not drawn).
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
