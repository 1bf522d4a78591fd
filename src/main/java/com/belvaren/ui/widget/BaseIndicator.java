/*
 * Abstract base for drawn loading indicators that keeps a target View and a list of animators.
 * Callers set the target, call initAnimators to take the subclass's animators, steer them with
 * applyAction, and call release to drop the target and cancel and clear the list. Width and height
 * come from the target and are 0 while none is set.
 */
package com.belvaren.ui.widget;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public abstract class BaseIndicator {

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimators();

    private View target;

    public enum AnimationAction {
        START, END, CANCEL
    }

    private List<Animator> animators;

    /**
     * Cancels each animator and removes its listeners before clearing the list; returns at once if
     * initAnimators never ran or release already did.
     */
    private void stopAnimators() {
        if (animators == null) {
            return;
        }
        for (int i = 0, size = animators.size(); i < size; i++) {
            Animator animator = animators.get(i);
            animator.cancel();
            animator.removeAllListeners();
        }
        animators.clear();
        animators = null;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    public View getTarget() {
        return target;
    }

    public int getHeight() {
        if (target == null) {
            return 0;
        }
        return target.getHeight();
    }

    public int getWidth() {
        if (target == null) {
            return 0;
        }
        return target.getWidth();
    }

    /**
     * A second call replaces the list without stopping the animators already held.
     */
    public void initAnimators() {
        animators = createAnimators();
    }

    /**
     * Returns without acting before initAnimators or after release, because the list is null then.
     */
    public void applyAction(AnimationAction action) {
        if (animators == null) {
            return;
        }
        for (int i = 0, size = animators.size(); i < size; i++) {
            Animator animator = animators.get(i);
            boolean isStarted = animator.isStarted();
            switch (action) {
                case START:

                    // START skips started animators; END and CANCEL act only on started ones.
                    if (!isStarted) {
                        animator.start();
                    }

                    break;
                case END:

                    if (isStarted) {
                        animator.end();
                    }

                    break;
                case CANCEL:

                    if (isStarted) {
                        animator.cancel();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    public void invalidateTarget() {
        if (target != null) {
            // postInvalidate queues the repaint, so animator callbacks can request it from any
            // thread.
            target.postInvalidate();
        }
    }

    public void release() {
        target = null;
        stopAnimators();
        animators = null;
    }
}
