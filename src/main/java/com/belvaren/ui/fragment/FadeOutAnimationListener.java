/*
 * Runs when the connecting view's fade-out ends and starts the connected view's fade-in.
 */
package com.belvaren.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeOutAnimationListener extends AnimatorListenerAdapter
{
    final CheckIridiumConnectionFragment owner;
    final int duration;

    FadeOutAnimationListener(CheckIridiumConnectionFragment owner, int duration)
    {
        this.owner = owner;
        this.duration = duration;
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // With duration 300 the connected layout waits 300 ms, then reaches full opacity 600 ms
        // after the fade-out ended; clearing the listener stops this callback from firing again.
        owner.connectingLayout.setVisibility(View.GONE);
        owner.connectedLayout.setAlpha(0.0f);
        owner.connectedLayout.setVisibility(View.VISIBLE);
        owner.connectedLayout.animate()
                .setStartDelay(duration)
                .alpha(1.0f)
                .setDuration(duration)
                .setListener(null);
    }
}
