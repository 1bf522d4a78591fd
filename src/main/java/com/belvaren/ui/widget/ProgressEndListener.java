/*
 * Redraws a progress view once its animation ends; only the end callback is overridden.
 */
package com.belvaren.ui.widget;

import android.animation.Animator;

class ProgressEndListener extends ProgressLineView.EmptyAnimatorListener {
    final ProgressLineView progressView;

    ProgressEndListener(ProgressLineView progressView) {
        // EmptyAnimatorListener is an inner class of ProgressLineView, so its constructor needs
        // this enclosing instance.
        progressView.super();
        this.progressView = progressView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        progressView.invalidate();
    }
}
