package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class CancelWeatherRequestClickListener implements DialogInterface.OnClickListener {
    final WeatherNewRequestFragment.SendRequestTask owner;

    CancelWeatherRequestClickListener(WeatherNewRequestFragment.SendRequestTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is cleared before the dialog is cancelled.
        owner.owner.requestPending = false;
        dialog.cancel();
    }
}
