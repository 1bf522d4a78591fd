package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;

class DataConsumptionValueFormatter implements c.b.a.a.d.g_2 {
    final DataConsumptionFragment fragment;

    DataConsumptionValueFormatter(DataConsumptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public String a(float value, c.b.a.a.c.r entry, int dataSetIndex, c.b.a.a.k.m viewPortHandler) {
        // Truncates to a whole number, e.g. 12.9 is shown as 12 in the kB label.
        return fragment.getString(R.string.data_consumption_data_consumed_kb, (int)value);
    }
}
