/*
 * Draws three concentric circles centred in the target view, each scaled and faded by its own pair
 * of looping animators. Listeners write each animator's value into scales and alphas and
 * invalidate the target. createAnimators builds the six animators, staggers each circle by start
 * delay, starts them at once and returns them to BaseIndicator, which keeps them for applyAction
 * and release.
 */
package com.belvaren.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class BallPulseIndicator extends BaseIndicator {

    /**
     * Slot i holds circle i's state; both arrays must stay length three to match the loops in draw
     * and createAnimators.
     */
    float[] scales = new float[]{1, 1, 1};
    int[] alphas = new int[]{255, 255, 255};

    @Override
    public void draw(Canvas canvas, Paint paint) {
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(alphas[i]);
            canvas.save();
            canvas.scale(scales[i], scales[i], getWidth() / 2, getHeight() / 2);
            // Radius is half the width minus 4, so a 100-pixel-wide target gives a 46-pixel circle
            // before scaling.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - 4,
                    paint);
            canvas.restore();
        }
    }

    @Override
    public List<Animator> createAnimators() {
        List<Animator> animators = new ArrayList<>();
        long[] delays = new long[]{0, 200, 400};
        for (int i = 0; i < 3; i++) {
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(0f, 1f);
            scaleAnim.setInterpolator(new LinearInterpolator());
            scaleAnim.setDuration(1000);
            // INFINITE repeats forever, so only cancel or end stops it.
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.addUpdateListener(new CircleScaleUpdateListener(this, i));
            scaleAnim.setStartDelay(delays[i]);
            // The animator is started here, so a later BaseIndicator START skips it as already
            // started.
            scaleAnim.start();

            ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 0);
            alphaAnim.setInterpolator(new LinearInterpolator());
            alphaAnim.setDuration(1000);
            alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnim.addUpdateListener(new CircleAlphaUpdateListener(this, i));
            alphaAnim.setStartDelay(delays[i]);
            alphaAnim.start();
            animators.add(scaleAnim);
            animators.add(alphaAnim);
        }

        return animators;
    }
}
