/*
 * Custom view that draws a loading animation by delegating to a BaseIndicator, painted with one
 * fill Paint. The paint's color comes from the first attribute of the AVLoadingIndicatorView
 * styleable, with white as the default. The indicator's animators are created at the first layout
 * or when the indicator is swapped later; it is started on attach, cancelled on detach, and ended
 * or restarted as visibility changes. Each side defaults to 48dp, and after release the drawing
 * and lifecycle hooks return early.
 */
package com.belvaren.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvaren_marlin.R;

public class AVLoading extends View {

    /**
     * Only INDICATOR_TYPE_15 is mapped to an indicator in updateIndicator; other values leave the
     * current one in place.
     */
    public static final int INDICATOR_TYPE_0 = 0;
    public static final int INDICATOR_TYPE_1 = 1;
    public static final int INDICATOR_TYPE_2 = 2;
    public static final int INDICATOR_TYPE_3 = 3;
    public static final int INDICATOR_TYPE_4 = 4;
    public static final int INDICATOR_TYPE_5 = 5;
    public static final int INDICATOR_TYPE_6 = 6;
    public static final int INDICATOR_TYPE_7 = 7;
    public static final int INDICATOR_TYPE_8 = 8;
    public static final int INDICATOR_TYPE_9 = 9;
    public static final int INDICATOR_TYPE_10 = 10;
    public static final int INDICATOR_TYPE_11 = 11;
    public static final int INDICATOR_TYPE_12 = 12;
    public static final int INDICATOR_TYPE_13 = 13;
    public static final int INDICATOR_TYPE_14 = 14;
    public static final int INDICATOR_TYPE_15 = 15;
    public static final int INDICATOR_TYPE_16 = 16;
    public static final int INDICATOR_TYPE_17 = 17;
    public static final int INDICATOR_TYPE_18 = 18;
    public static final int INDICATOR_TYPE_19 = 19;
    public static final int INDICATOR_TYPE_20 = 20;
    public static final int INDICATOR_TYPE_21 = 21;
    public static final int INDICATOR_TYPE_22 = 22;
    public static final int INDICATOR_TYPE_23 = 23;
    public static final int INDICATOR_TYPE_24 = 24;
    public static final int INDICATOR_TYPE_25 = 25;
    public static final int INDICATOR_TYPE_26 = 26;
    public static final int INDICATOR_TYPE_27 = 27;
    public static final int INDICATOR_TYPE_48 = 48;
    int indicatorId;
    int indicatorColor;
    Paint paint;
    BaseIndicator indicator;
    /**
     * Set at the first layout; until then, updateIndicator leaves the creation of animators to
     * onLayout.
     */
    private boolean initialized;
    // Read and written by ShowIndicatorTask and HideIndicatorTask.
    boolean postedShow;
    boolean postedHide;
    boolean dismissed;
    long startTime = -1;

    public AVLoading(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public AVLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public AVLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AVLoading(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AVLoadingIndicatorView);
        // The id is fixed to type 15 here regardless of attributes; callers can change it
        // afterwards with setIndicatorId.
        indicatorId = INDICATOR_TYPE_15;
        indicatorColor = a.getColor(0, Color.WHITE);
        a.recycle();

        // The paint is built before updateIndicator, since the indicator draws with it.
        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        updateIndicator();
    }

    private void updateIndicator() {
        BaseIndicator old = indicator;
        if (this.indicatorId == INDICATOR_TYPE_15) {
            indicator = new BallPulseIndicator();
        }
        // setTarget runs on every call, even when the existing indicator was kept.
        indicator.setTarget(this);
        // A replaced indicator is released, and the new one's animators are created at once only
        // if layout has already happened.
        if (indicator != old) {
            if (old != null) {
                old.release();
            }
            if (initialized) {
                startAnimation();
            }
        }
    }

    public void release() {
        // Marking the view initialized keeps a later onLayout from creating animators again.
        initialized = true;
        if (indicator != null) {
            indicator.release();
            indicator = null;
        }
        paint = null;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indicator == null) {
            return;
        }
        indicator.applyAction(BaseIndicator.AnimationAction.START);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (indicator == null) {
            return;
        }
        indicator.applyAction(BaseIndicator.AnimationAction.CANCEL);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicator(canvas);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!initialized) {
            initialized = true;
            startAnimation();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On a screen with density 2.0, the default is 96px per side.
        int width = this.measureDimension(this.dpToPx(48), widthMeasureSpec);
        int height = this.measureDimension(this.dpToPx(48), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the default at it, and UNSPECIFIED keeps the
     * default. With a 96px default, AT_MOST 60 gives 60 and AT_MOST 200 gives 96.
     */
    private int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        this.paint.setColor(this.indicatorColor);
        invalidate();
    }

    public void setIndicatorId(int indicatorId) {
        this.indicatorId = indicatorId;
        updateIndicator();
    }

    public void setVisibility(int v) {
        // Acts only on a real change, so setting the same visibility again does not restart the
        // animation.
        if (getVisibility() != v) {
            super.setVisibility(v);
            if (indicator == null) {
                return;
            }
            // Any hidden state ends the animation.
            if (v == View.GONE || v == View.INVISIBLE) {
                indicator.applyAction(BaseIndicator.AnimationAction.END);
            } else {
                indicator.applyAction(BaseIndicator.AnimationAction.START);
            }
        }
    }

    void drawIndicator(Canvas canvas) {
        if (indicator == null) {
            return;
        }
        indicator.draw(canvas, paint);
    }

    void startAnimation() {
        if (indicator == null) {
            return;
        }
        indicator.initAnimators();
    }

    private int dpToPx(int dp) {
        // The cast truncates: 48dp at density 1.5 is 72px, and 10dp at 1.33 is 13px.
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

    public @interface IndicatorType {
    }
}
