/*
 * Maps chart axis positions to text labels by index.
 */
package com.belvaren.ui.fragment;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

class ArrayAxisValueFormatter implements IAxisValueFormatter {
    final DataConsumptionFragment fragment;
    final String[] labels;

    ArrayAxisValueFormatter(DataConsumptionFragment fragment, String[] labels) {
        this.fragment = fragment;
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The float is truncated to an index, so with three labels 1.7 shows labels[1], while 3.0
        // or more shows an empty label.
        if (value < labels.length) {
            return labels[(int)value];
        }
        return "";
    }
}
