/*
 * Labels chart values by truncating each float to an int and inserting it into the
 * data_consumption_data_consumed_kb string resource, so 1536.9 appears as 1536.
 */
package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

class DataConsumptionValueFormatter implements IValueFormatter {
    final DataConsumptionFragment fragment;

    DataConsumptionValueFormatter(DataConsumptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return fragment.getString(R.string.data_consumption_data_consumed_kb, (int)value);
    }
}
