package com.belvaren.marlinweather.typhoon;

import android.view.View;

class TyphoonMarkerClickListener implements View.OnClickListener {
    final TyphoonFragment fragment;

    TyphoonMarkerClickListener(TyphoonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Passes the clicked view on to selectAlertView.
        fragment.selectAlertView(view);
    }
}
