package org.raltalor.collect.android.database;

import android.app.Activity;

import android.util.Log;

import org.javarosa.core.model.FormIndex;

/**
 * Records what the user does on the form screens, one line per action in the app log.
 */
public class ActivityLogger {

    private static final String TAG = "ActivityLogger";

    public void logOnStart(Activity activity) {
        Log.d(TAG, activity.getClass().getSimpleName() + " onStart");
    }

    public void logOnStop(Activity activity) {
        Log.d(TAG, activity.getClass().getSimpleName() + " onStop");
    }

    public void logInstanceAction(Object t, String context, String action) {
        logInstanceAction(t, context, action, null);
    }

    /**
     * The index, when given, names the question the action was made on.
     */
    public void logInstanceAction(Object t, String context, String action, FormIndex index) {
        Log.d(TAG, t.getClass().getName() + " " + context + " " + action
                + (index == null ? "" : " " + index.getReference()));
    }
}
