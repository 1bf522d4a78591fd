/*
 * Supplies the pressure-scale layout to BaseInfoDialog through getLayoutResId. newInstance only
 * constructs the dialog, and fragmentTag gives callers a fixed tag string for it.
 */
package com.belvaren.marlinweather.pressure;

import com.belvaren.marlinweather.ui.BaseInfoDialog;
import com.belvaren_marlin.R;

public class PressureScaleDialogFragment extends BaseInfoDialog {
    public static final String fragmentTag = "PRESSURE_SCALE_FRAGMENT_TAG";

    public static PressureScaleDialogFragment newInstance() {
        return new PressureScaleDialogFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_marlin_pressure_scale;
    }

}
