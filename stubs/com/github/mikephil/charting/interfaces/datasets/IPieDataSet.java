/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: what a pie chart reads
 * from its data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IPieDataSet {
    int getEntryCount();

    PieEntry getEntryForIndex(int index);

    int getColor(int index);

    IValueFormatter getValueFormatter();
}
