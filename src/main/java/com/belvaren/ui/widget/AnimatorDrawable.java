/*
 * Base drawable that hands drawing to a subclass's drawContent along with one shared paint, which
 * starts white, filled and anti-aliased. It also runs a set of value animators that the subclass
 * supplies. The animators are created lazily, once, on the first start(). start attaches any
 * update listeners registered through putUpdateListener and starts each animator; stop detaches
 * the listeners and ends the started animators. Bounds are kept in a separate Rect that is
 * replaced on each bounds change, and the size and center getters read from it.
 */
package com.belvaren.ui.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class AnimatorDrawable extends Drawable implements Animatable {

    /**
     * Starts as the shared empty Rect and is later replaced, never modified, so the size and
     * center getters return 0 until bounds are first set.
     */
    protected Rect bounds;
    /**
     * Listeners are attached only inside startAnimators, so a listener registered while the
     * animators run takes effect only on the next start.
     */
    private HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener> listeners;
    private int alpha;
    private ArrayList<ValueAnimator> animators;
    /**
     * Set after the first createAnimators call even when that call returns null, so a null result
     * is never retried and start does nothing from then on.
     */
    private boolean animatorsCreated;
    private Paint paint;
    private static final Rect emptyBounds = new Rect();

    public AnimatorDrawable() {
        listeners = new HashMap<>();

        alpha = 255;
        bounds = emptyBounds;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        drawContent(canvas, paint);
    }

    public abstract void drawContent(Canvas canvas, Paint paint);

    @Override
    public void setAlpha(int alpha) {
        // Kept separately so getAlpha returns the value set here, while the paint carries the same
        // value into drawing.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void stopAnimators() {
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                if (animator != null && animator.isStarted()) {
                    // Listeners are removed before end(), so the final jump to the end value does
                    // not reach them, and so a later startAnimators can add them again without
                    // duplicates.
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            }
        }
    }

    // Only the first animator is checked
    private boolean hasStartedAnimator() {
        Iterator<ValueAnimator> iterator = animators.iterator();
        if (iterator.hasNext()) {
            return iterator.next().isStarted();
        }
        return false;
    }

    private void startAnimators() {
        for (int i = 0; i < animators.size(); i++) {
            ValueAnimator animator = animators.get(i);
            ValueAnimator.AnimatorUpdateListener listener = listeners.get(animator);
            if (listener != null) {
                animator.addUpdateListener(listener);
            }
            animator.start();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Copies the new edges into a fresh Rect, which keeps the getters in step with every
        // bounds change.
        updateBounds(bounds);
    }

    private void ensureAnimators() {
        if (!animatorsCreated) {
            animators = createAnimators();
            animatorsCreated = true;
        }
    }

    public abstract ArrayList<ValueAnimator> createAnimators();

    public void setColor(int value) {
        paint.setColor(value);
    }

    public int getCenterY() {
        return bounds.centerY();
    }

    public float getExactCenterX() {
        return bounds.exactCenterX();
    }

    public float getExactCenterY() {
        return bounds.exactCenterY();
    }

    public int getColor() {
        return paint.getColor();
    }

    public Rect getBoundsRect() {
        return bounds;
    }

    public int getHeight() {
        return bounds.height();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public int getWidth() {
        return bounds.width();
    }

    // Only the first animator is checked
    @Override
    public boolean isRunning() {
        // Animators are only assigned in start(), so report not running until then.
        if (animators == null) {
            return false;
        }
        Iterator<ValueAnimator> iterator = animators.iterator();
        if (iterator.hasNext()) {
            return iterator.next().isRunning();
        }
        return false;
    }

    public void redraw() {
        invalidateSelf();
    }

    @Override
    public void start() {
        ensureAnimators();

        // Reached when createAnimators returned null.
        if (animators == null) {
            return;
        }
        // Guards against a second start: only the first animator's started state is consulted, so
        // a call while it runs leaves every animator and listener as it is.
        if (hasStartedAnimator()) {
            return;
        }
        startAnimators();

        // Requests a redraw so the first frame appears without waiting for an update listener to
        // ask for one.
        invalidateSelf();
    }

    @Override
    public void stop() {
        stopAnimators();
    }

    public void putUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener listener) {
        listeners.put(animator, listener);
    }

    public void updateBounds(Rect bounds) {
        setBoundsFromEdges(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void setBoundsFromEdges(int left, int top, int right, int bottom) {
        // Assigns a new Rect, so the static empty Rect shared by all instances before their first
        // bounds change is never written.
        bounds = new Rect(left, top, right, bottom);
    }

    public int getCenterX() {
        return bounds.centerX();
    }
}
