/*
 * Hides the floating action button while content scrolls forward and shows it again when it
 * scrolls back, driven by CoordinatorLayout's nested scroll callbacks. Hiding hands an
 * ArgosFabHideListener to hide(), so the button ends INVISIBLE and keeps getting those callbacks.
 */
package com.belvaren.map.argos.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ArgosScrollAwareFabBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout needs this (Context, AttributeSet) signature to create the behaviour from
     * a layout_behavior attribute; both arguments are ignored.
     */
    public ArgosScrollAwareFabBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton argosFab,
                                       @NonNull View directTargetChild,
                                       @NonNull View target,
                                       int axes,
                                       int type) {
        // Accepting every nested scroll, on either axis, makes sure onNestedScroll is called; only
        // vertical movement is acted on.
        return true;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton argosFab,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, argosFab, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, type);

        // Only the vertical distance the scrolling view consumed counts. For example, dyConsumed
        // 12 on a visible button hides it, -12 on an invisible one shows it, and 0 changes
        // nothing.
        if (dyConsumed > 0 && argosFab.getVisibility() == View.VISIBLE) {
            argosFab.hide(new ArgosFabHideListener(this));
        } else if (dyConsumed < 0 && argosFab.getVisibility() != View.VISIBLE) {
            argosFab.show();
        }

    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Any RecyclerView sibling becomes a dependency, so the coordinator lays the button out
        // after it.
        return dependency instanceof RecyclerView;
    }

}
