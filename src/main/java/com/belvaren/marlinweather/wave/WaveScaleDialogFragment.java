/*
 * Info dialog whose only custom part is its layout resource, with the base class supplying the
 * rest, plus a public tag string for callers.
 */
package com.belvaren.marlinweather.wave;

import com.belvaren.marlinweather.ui.BaseInfoDialog;
import com.belvaren_marlin.R;

public class WaveScaleDialogFragment extends BaseInfoDialog {

    public static final String WAVE_SCALE_FRAGMENT_TAG = "WAVE_SCALE_FRAGMENT_TAG";

    /**
     * Takes no arguments, so every instance is built the same way.
     */
    public static WaveScaleDialogFragment newInstance() {
        return new WaveScaleDialogFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_marlin_wave_scale;
    }
}
