/*
 * ViewPager whose touch swiping can be switched off; swiping is on by default.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean swipingEnabled;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.swipingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (this.swipingEnabled) {
            return super.onInterceptTouchEvent(motionEvent);
        }

        // Returning false here and in onTouchEvent means that, while swiping is disabled, the
        // pager neither takes touches from its children nor drags pages.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.swipingEnabled) {
            return super.onTouchEvent(motionEvent);
        }

        return false;
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        this.swipingEnabled = swipingEnabled;
    }
}
