/*
 * Click listener that hands each clicked view to the typhoon fragment's selectAlertView and does
 * nothing else.
 */
package com.belvaren.marlinweather.typhoon;

import android.view.View;

class TyphoonRefreshClickListener implements View.OnClickListener {
    final TyphoonFragment fragment;

    TyphoonRefreshClickListener(TyphoonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.selectAlertView(view);
    }
}
