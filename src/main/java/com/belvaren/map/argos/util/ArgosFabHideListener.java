/*
 * Callback that the scroll-aware button behaviour passes to hide(); once the hide animation ends
 * it sets the button INVISIBLE.
 */
package com.belvaren.map.argos.util;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

class ArgosFabHideListener extends FloatingActionButton.OnVisibilityChangedListener {
    final ArgosScrollAwareFabBehavior behavior;

    ArgosFabHideListener(ArgosScrollAwareFabBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onHidden(FloatingActionButton fab) {
        super.onHidden(fab);
        // INVISIBLE keeps the button in the CoordinatorLayout's nested scroll dispatch, which
        // skips GONE children, so a later upward scroll can still show it again.
        fab.setVisibility(View.INVISIBLE);
    }
}
