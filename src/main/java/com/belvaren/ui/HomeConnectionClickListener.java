package com.belvaren.ui;

import android.view.View;

class HomeConnectionClickListener implements View.OnClickListener {
    final HomeActivity activity;

    HomeConnectionClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Any tap refreshes the connection UI, whichever view was clicked.
        activity.refreshConnectionUi();
    }
}
