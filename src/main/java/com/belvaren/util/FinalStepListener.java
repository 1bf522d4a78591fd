/*
 * Step listener that shows the final-step start message whenever the LoadingHelper it is attached
 * to reports its content shown; when loading is shown it does nothing.
 */
package com.belvaren.util;

import com.belvaren_marlin.R;

import com.belvaren.ui.widget.LoadingHelper;

class FinalStepListener implements LoadingHelper.StateListener {
    final SetupStepper stepsOwner;

    FinalStepListener(SetupStepper loadingHelper) {
        this.stepsOwner = loadingHelper;
    }

    @Override
    public void onContentShown(LoadingHelper loadingHelper) {
        loadingHelper.setMessageResource(R.string.communicationSettings_step_final_start);
    }

    @Override
    public void onLoadingShown(LoadingHelper loadingHelper) {

    }
}
