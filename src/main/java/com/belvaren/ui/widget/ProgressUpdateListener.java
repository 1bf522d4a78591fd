/*
 * Writes each frame's animated fraction into the view's progress field, then invalidates the view
 * so it redraws using that value.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;

class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ProgressLineView progressView;

    ProgressUpdateListener(ProgressLineView progressView) {
        this.progressView = progressView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progressView.progress = animation.getAnimatedFraction();
        progressView.invalidate();
    }
}
