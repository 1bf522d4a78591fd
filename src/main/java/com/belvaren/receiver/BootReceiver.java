/*
 * Launches the splash screen as a new task once the device finishes booting, and ignores every
 * other broadcast action.
 */
package com.belvaren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.SplashscreenActivity;

/**
 * This BroadcastReceiver is used to load the application after device reboot.
 *
 */
public class BootReceiver extends BroadcastReceiver {

    public static final String TAG = BootReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppLogger.debug(TAG, "onReceive");

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            Intent i = new Intent(context, SplashscreenActivity.class);
            // A receiver's context is not an activity, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK. Without it, startActivity throws.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
