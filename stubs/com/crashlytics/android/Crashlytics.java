/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a plain stand-in
 * that keeps nothing and sends nothing. What the app reports only goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name: " + name);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception reported", throwable);
    }
}
