/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: turns the value of an
 * entry into the text drawn with it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
