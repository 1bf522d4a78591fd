/*
 * Copies one scale animator's current float value into BallPulseIndicator's scales at index, then
 * asks the indicator to invalidate its target so the next draw uses it.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;

class CircleScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final BallPulseIndicator owner;
    final int index;

    CircleScaleUpdateListener(BallPulseIndicator indicator, int index) {
        this.owner = indicator;
        this.index = index;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.scales[index] = (float) animation.getAnimatedValue();
        owner.invalidateTarget();
    }
}
