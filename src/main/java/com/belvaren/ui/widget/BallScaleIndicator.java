/*
 * Builds a three-circle pulse on top of AnimatorDrawable. Each circle gets a looping scale
 * animator (0 to 1) and a looping alpha animator (255 to 0), delayed by 0, 200 or 400 ms. Their
 * listeners write into scales and alphas and call redraw. Unlike BallPulseIndicator,
 * createAnimators returns the animators without starting them, and drawContent reads the arrays on
 * each draw.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

public class BallScaleIndicator extends AnimatorDrawable {

    float[] scales = new float[]{1, 1, 1};
    int[] alphas = new int[]{255, 255, 255};

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        long[] delays = new long[]{0, 200, 400};

        for (int i = 0; i < 3; i++) {
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(0, 1.0f);
            scaleAnim.setInterpolator(new LinearInterpolator());
            scaleAnim.setDuration(1000);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            // Registered through putUpdateListener rather than addUpdateListener, so the listener
            // is handed to AnimatorDrawable with its animator.
            putUpdateListener(scaleAnim, new ScaleUpdateListener(this, i));
            scaleAnim.setStartDelay(delays[i]);

            ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 0);
            alphaAnim.setInterpolator(new LinearInterpolator());
            alphaAnim.setDuration(1000);
            alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
            putUpdateListener(alphaAnim, new AlphaUpdateListener(this, i));
            alphaAnim.setStartDelay(delays[i]);

            animators.add(scaleAnim);
            animators.add(alphaAnim);
        }

        return animators;
    }

    @Override
    public void drawContent(Canvas canvas, Paint paint) {
        for (int i = 0; i < 3; i++) {
            // Combines the circle's own alpha with the drawable's alpha on a 0-255 scale; for
            // example 128 * 255 / 255 = 128, and 128 * 128 / 255 = 64 after integer division.
            paint.setAlpha(alphas[i] * getAlpha() / 255);
            canvas.save();
            canvas.scale(scales[i], scales[i], getWidth() / 2, getHeight() / 2);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - 4,
                    paint);
            canvas.restore();
        }
    }
}
