/*
 * Drives a three-step setup progress display, with one LoadingHelper per step built from view IDs,
 * in the order Bluetooth, beacon, final. init must run before any other method, because it creates
 * the step list and resets it. currentStep only moves forward when the step being completed is the
 * current one. Each step's listener sets its start message when that step's content is shown.
 */
package com.belvaren.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.belvaren_marlin.R;

import java.util.ArrayList;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.widget.LoadingHelper;

public class SetupStepper {
    private static final String TAG = "SetupStepper";
    /**
     * This is null until init. Index 0 is the Bluetooth step, 1 the beacon step and 2 the final
     * step.
     */
    private ArrayList<LoadingHelper> steps;

    private int currentStep = 0;

    public void init(@NonNull final View view) {
        AppLogger.debug(TAG, "Init");
        this.steps = new ArrayList<>();
        steps.add(createBluetoothStep(view));
        steps.add(createBeaconStep(view));
        steps.add(createFinalStep(view));

        reset();
    }

    public void setStepMessageResource(final int i, @StringRes final int res) {
        // An index outside 0 to 2 throws IndexOutOfBoundsException.
        this.steps.get(i).setMessageResource(res);
    }

    public void setStepText(final int i, final String message) {
        this.steps.get(i).setMessage(message);
    }

    public void startStep(final int i) {
        AppLogger.debug(TAG, "Start step " + i);
        this.steps.get(i).showContent();
    }

    public void reset() {
        AppLogger.debug(TAG, "Reset");
        // Reset steps states
        this.currentStep = 0;

        // Every step goes back to its empty view, so the display starts over from the first step.
        for (LoadingHelper loadingHelper : this.steps) {
            loadingHelper.showEmpty();
        }
    }

    private LoadingHelper createFinalStep(@NonNull final View view) {
        // The final step is given only a content view and a message view, and both use the same
        // view ID.
        return new LoadingHelper.Builder(view)
                .withContentView(R.id.text_communicationSettings_step_3)
                .withMessageView(R.id.text_communicationSettings_step_3)
                .withListener(new FinalStepListener(this))
                .build();
    }

    private LoadingHelper createBeaconStep(@NonNull final View view) {
        return new LoadingHelper.Builder(view)
                .withContentView(R.id.image_step_2)
                .withProgressLine(R.id.line2)
                .withLoadingView(R.id.indicator_step_2)
                .withEmptyView(R.id.image_step_2_completed)
                .withMessageView(R.id.text_step2_description)
                .withListener(new BeaconStepListener(this))
                .build();
    }

    private LoadingHelper createBluetoothStep(@NonNull final View view) {
        return new LoadingHelper.Builder(view)
                .withContentView(R.id.image_step_1)
                .withProgressLine(R.id.line1)
                .withLoadingView(R.id.progress_step_1)
                .withEmptyView(R.id.image_step_1_completed)
                .withMessageView(R.id.text_step1_description)
                .withListener(new BluetoothStepListener(this))
                .build();
    }

    public int completeCurrentStep() {
        return completeStep(this.currentStep);
    }

    public int completeStep(final int stepNumber) {
        AppLogger.debug(TAG, "Complete step " + stepNumber);
        // Every step up to and including stepNumber is put into loading, skipping those already
        // loading. For example, completeStep(1) affects steps 0 and 1.
        for (int i = 0; i < stepNumber + 1; i++) {
            if (!this.steps.get(i).isLoading()) {
                this.steps.get(i).showLoading();
            }
        }

        // The next step's content is shown only if a next step exists, so completing step 2
        // changes nothing past the last step.
        if (stepNumber + 1 < this.steps.size()) {
            this.steps.get(stepNumber + 1).showContent();
            // Completing a step other than the current one updates the views but leaves
            // currentStep unchanged. Starting from 0, completeStep(0) returns 1 and
            // completeStep(1) then returns 2.
            if (stepNumber == this.currentStep) {
                this.currentStep++;
            }
        }

        return this.currentStep;
    }

    public int getCurrentStep() {
        return  this.currentStep;
    }
}
