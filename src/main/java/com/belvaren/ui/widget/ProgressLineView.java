/*
 * Draws a horizontal progress line in two colours: the done colour from the left padding to a
 * split point, the next colour from there to the right padding. progress, from 0 to 1, sets the
 * split. animateProgress runs a 500 ms int animator between the ends recorded by the last onDraw,
 * with update and end listeners attached. reset ends any running animator and returns progress to
 * 0.
 */
package com.belvaren.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belvaren_marlin.R;

public class ProgressLineView extends View {

    private ValueAnimator animator;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressLineView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public ProgressLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Only a running animator is ended; end jumps it to its final value and runs its listeners
     * before a new one replaces it.
     */
    private void cancelAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    public void animateProgress() {
        cancelAnimator();
        // startX and endX are set only in onDraw, so before the first draw both are 0 and the
        // animator runs from 0 to 0.
        animator = ValueAnimator.ofInt(startX, endX);
        if (animator == null) {
            return;
        }
        animator.addUpdateListener(new ProgressUpdateListener(this));
        animator.addListener(new ProgressEndListener(this));
        animator.setDuration(500);
        animator.start();
    }

    public void reset() {
        cancelAnimator();
        progress = 0;
        invalidate();
    }

    float progress;
    private int startX;
    private int endX;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical position of the line: half the height left after top and bottom padding; for
        // example height 20 with no padding gives y = 10.
        int startY = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        startX = getPaddingLeft();
        endX = getWidth() - getPaddingRight();
        // Split x for progress in [0,1]; with left padding 10, width 210, right padding 10 and
        // progress 0.5, the line runs 10 to 200 and splits at 10 + 190 * 0.5 = 105.
        int splitIndex = (int) (startX + (endX - startX) * progress);
        drawSegment(canvas, startX, splitIndex, startY, true);
        drawSegment(canvas,  splitIndex, endX, startY, false);
    }

    /**
     * Both branches use stroke width 5 and differ only in colour resource, which is resolved on
     * every draw.
     */
    private void drawSegment(Canvas canvas, int startPosX, int endPosX, int startPosY, boolean isDone) {
        if (isDone) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.stepview_line_done));
            paint.setStrokeWidth(5);
            canvas.drawLine(startPosX, startPosY, endPosX, startPosY, paint);
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.stepview_line_next));
            paint.setStrokeWidth(5);
            canvas.drawLine(startPosX, startPosY, endPosX, startPosY, paint);
        }
    }

    /**
     * Listener with all four callbacks empty, so a subclass can override only the ones it needs.
     */
    public class EmptyAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

}
