/*
 * Writes one test result into CMTestActivity's text views. On success each view is filled from the
 * stored fields, and on failure the views are blanked or set to a placeholder. Since it changes
 * views, it belongs on the UI thread.
 */
package com.belvaren.ui;

import java.text.DateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

class CmTestResultUpdater implements Runnable {
    final CMTestActivity activity;
    final boolean success;
    final String address;
    final String serialNumber;
    final int rssi;
    final float level;
    final Date timestamp;
    final int signal;

    CmTestResultUpdater(CMTestActivity activity,
                        boolean success,
                        String address,
                        String serialNumber,
                        int rssi,
                        float level,
                        Date timestamp,
                        int signal) {
        this.activity = activity;
        this.success = success;
        this.address = address;
        this.serialNumber = serialNumber;
        this.rssi = rssi;
        this.level = level;
        this.timestamp = timestamp;
        this.signal = signal;
    }

    @Override
    public void run() {
        if (success) {
            activity.thoriumLatText.setText(address);
            activity.thoriumLonText.setText(serialNumber);
            activity.thoriumHeadingText.setText(String.valueOf(rssi));
            activity.thoriumSpeedText.setText(String.valueOf(level));
            // A new UTC zone and formatter are built on every run. The timestamp therefore appears
            // in UTC, not device local time, using the locale's long date and long time style.
            SimpleTimeZone timeZone = new SimpleTimeZone(0, "UTC");
            DateFormat formatter = DateFormat
                    .getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            formatter.setTimeZone(timeZone);
            activity.thoriumDateText.setText(formatter.format(timestamp));
            // For example, signal 42 shows "42", while signal -1 shows Not Available.
            if (signal != -1) {
                activity.thoriumRssiText.setText(String.valueOf(signal));
            } else {
                activity.thoriumRssiText.setText("Not Available");
            }
        } else {
            // This branch leaves the RSSI view showing whatever it held before.
            activity.thoriumLatText.setText("No Available");
            activity.thoriumLonText.setText("No Available");
            activity.thoriumHeadingText.setText("");
            activity.thoriumSpeedText.setText("");
            activity.thoriumDateText.setText("");
        }
    }
}
