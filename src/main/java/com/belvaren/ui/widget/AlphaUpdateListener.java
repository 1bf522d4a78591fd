/*
 * Writes one alpha animator's current int value into the owning BallScaleIndicator's alphas slot
 * at index, then calls the owner's redraw after every frame.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;

class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final BallScaleIndicator owner;
    final int index;

    AlphaUpdateListener(BallScaleIndicator owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.alphas[index] = (int) animation.getAnimatedValue();
        owner.redraw();
    }
}
