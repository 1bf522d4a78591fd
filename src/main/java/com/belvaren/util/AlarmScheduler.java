/*
 * Schedules and cancels repeating alarms through AlarmManager, delivering either a broadcast for
 * an action or a service intent. Alarms are matched through their PendingIntent, which is built
 * each time with request code 0 from the same intent, so scheduling, checking and cancelling for
 * one action all resolve to the same pending intent. The broadcast path first switches the
 * receiver component on through PackageManager, and disableReceiver is the only way to switch it
 * off again.
 */
package com.belvaren.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

public class AlarmScheduler {
    private AlarmScheduler() {
    }

    /**
     * Schedules a repeating alarm firing an intent at each specified repetition.
     */
    public static void scheduleRepeatingBroadcast(final Context mContext, final long repetitionInterval, final boolean recreate,
                                                  @NonNull final String actionName,
                                                  @NonNull final Class<? extends BroadcastReceiver> receiverClass) {
        // Turns the receiver back on in case disableReceiver switched it off; DONT_KILL_APP keeps
        // the app's process running while the setting changes.
        enableReceiver(mContext, receiverClass);
        final PendingIntent pendingIntent = getBroadcastPendingIntent(mContext, actionName);
        final AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // With recreate set, any alarm already registered for this pending intent is dropped
        // before the new one is set.
        if (recreate) {
            alarmMgr.cancel(pendingIntent);
        }

        // The elapsed-realtime clock keeps counting through deep sleep, and WAKEUP wakes the
        // device. The first trigger comes 1000 ms from now and then repeats every
        // repetitionInterval ms, so an interval of 60000 fires at about +1 s, +61 s and +121 s.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000,
                repetitionInterval, pendingIntent);
    }

    private static PendingIntent getServicePendingIntent(final Context mContext, @NonNull final Intent service) {
        return PendingIntent.getService(mContext, 0, service, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getBroadcastPendingIntent(final Context mContext, @NonNull final String actionName) {
        final Intent intent = new Intent();
        intent.setAction(actionName);

        // PendingIntent identity ignores extras, so any two calls with the same action and request
        // code 0 match. FLAG_CANCEL_CURRENT cancels an existing match before creating a new one.
        return PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static boolean isBroadcastScheduled(final Context mContext, @NonNull final String actionName) {
        // FLAG_NO_CREATE returns null instead of creating, so this only checks. The result stays
        // true until the matching pending intent is cancelled.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(actionName), PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    /**
     * Enables a receiver.
     */
    private static void enableReceiver(final Context mContext, @NonNull final Class<? extends BroadcastReceiver> receiverClass) {
        final ComponentName receiver = new ComponentName(mContext, receiverClass);
        final PackageManager pm = mContext.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Schedules a repeating alarm firing an intent at each specified repetition.
     */
    public static void scheduleRepeatingService(final Context mContext, final long repetitionInterval, final boolean recreate,
                                                @NonNull final Intent service) {
        final PendingIntent pendingIntent = getServicePendingIntent(mContext, service);
        final AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (recreate) {
            alarmMgr.cancel(pendingIntent);
        }

        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000,
                repetitionInterval, pendingIntent);
    }

    /**
     * Cancels pending broadcasts from triggering.
     */
    public static void cancelBroadcast(final Context mContext, @NonNull final String actionName) {

        final AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = AlarmScheduler.getBroadcastPendingIntent(mContext, actionName);
        alarmMgr.cancel(pendingIntent);
        // Cancelling the pending intent as well as the alarm is what makes isBroadcastScheduled
        // return false afterwards.
        pendingIntent.cancel();

    }

    /**
     * Cancels a scheduled service from triggering.
     */
    public static void cancelService(final Context mContext, @NonNull final Intent service) {
        final AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is matched by the service intent's action, data, type, component and
        // categories, not by its extras.
        alarmMgr.cancel(AlarmScheduler.getServicePendingIntent(mContext, service));

    }

    /**
     * Disables a receiver.
     */
    public static void disableReceiver(final Context mContext, @NonNull final Class<? extends BroadcastReceiver> receiverClass) {
        final ComponentName receiver = new ComponentName(mContext, receiverClass);
        final PackageManager pm = mContext.getPackageManager();

        // This stays in effect until scheduleRepeatingBroadcast enables the receiver again.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
