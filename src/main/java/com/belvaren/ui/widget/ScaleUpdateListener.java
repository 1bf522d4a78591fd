/*
 * Writes one scale animator's current float value into the owning BallScaleIndicator's scales slot
 * at index, then calls the owner's redraw after every frame.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;

class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final BallScaleIndicator owner;
    final int index;

    ScaleUpdateListener(BallScaleIndicator owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.scales[index] = (float) animation.getAnimatedValue();
        owner.redraw();
    }
}
