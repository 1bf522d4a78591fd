/*
 * Handles a confirm button: it clears the wait-message preference and then finishes the host
 * activity.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.weather.prefs.WeatherPrefs;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final ExitActivityFragment fragment;

    ExitConfirmListener(ExitActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both steps use the fragment's current activity, so the fragment must still be attached
        // when the button is clicked.
        new WeatherPrefs(fragment.getActivity()).setWaitMessage(false);
        fragment.getActivity().finish();
    }
}
