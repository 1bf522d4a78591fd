/*
 * Copies one alpha animator's current int value into BallPulseIndicator's alphas at index, then
 * asks the indicator to invalidate its target so the next draw uses it.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;

class CircleAlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final BallPulseIndicator owner;
    final int index;

    CircleAlphaUpdateListener(BallPulseIndicator indicator, int index) {
        this.owner = indicator;
        this.index = index;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.alphas[index] = (int) animation.getAnimatedValue();
        owner.invalidateTarget();
    }
}
