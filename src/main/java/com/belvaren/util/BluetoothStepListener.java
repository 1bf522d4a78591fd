/*
 * Step listener that shows the Bluetooth start message whenever the LoadingHelper it is attached
 * to reports its content shown; when loading is shown it does nothing.
 */
package com.belvaren.util;

import com.belvaren_marlin.R;

import com.belvaren.ui.widget.LoadingHelper;

class BluetoothStepListener implements LoadingHelper.StateListener {
    final SetupStepper stepsOwner;

    BluetoothStepListener(SetupStepper loadingHelper) {
        this.stepsOwner = loadingHelper;
    }

    @Override
    public void onContentShown(LoadingHelper loadingHelper) {
        loadingHelper.setMessageResource(R.string.communicationSettings_step_bluetooth_start);
    }

    @Override
    public void onLoadingShown(LoadingHelper loadingHelper) {

    }
}
