/*
 * Shows the home screen's date warning by formatting the current time with its zone offset and
 * making the warning container visible.
 */
package com.belvaren.ui;

import android.view.View;

import com.belvaren_marlin.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DeviceDateDesyncTask implements Runnable {

    final HomeActivity activity;


    DeviceDateDesyncTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Pattern letter Z appends a numeric offset such as +0100 after the literal GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm 'GMT'Z", Locale.getDefault());
        String gmtDate = sdf.format(new Date());

        activity.dateTimeWarningText.setText(activity.getString(R.string.device_date_desynchronized, gmtDate));
        activity.dateTimeWarningContainer.setVisibility(View.VISIBLE);
    }
}
