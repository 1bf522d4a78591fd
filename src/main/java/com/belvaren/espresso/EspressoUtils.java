/*
 * Provides static helpers for test-support code: log tags built from a class's simple name, two
 * broadcast action and extra name constants, and runtime checks for whether the Robolectric or
 * AndroidJUnitRunner classes can be loaded.
 */
package com.belvaren.espresso;

import android.content.Context;

public class EspressoUtils {

    public static final String ACTION_PROCESSED_OUTPUT = "espresso.broadcast.action.CM_PROCESSED_OUTPUT";
    public static final String EXTRA_PROCESSED_OUTPUT = "espresso.extras.EXTRA_PROCESSED_OUTPUT";

    // So no one can create this class.
    private EspressoUtils() {
    }

    /**
     * Delegates to the Class overload, so the tag is "Espresso." followed by the simple name of
     * the context's runtime class.
     */
    public static String getTag(Context context) {
        return getTag(context.getClass());
    }

    /**
     * Loads the runner by name at runtime, so no compile-time dependency on the library is needed.
     */
    public static boolean isRobolectricPresent() {
        try {
            Class.forName("org.robolectric.RobolectricTestRunner");
            return true;
        } catch (ClassNotFoundException classNotFound) {
            return false;
        }
    }

    public static String getTag(Class cls) {
        return "Espresso." + cls.getSimpleName();
    }

    public static boolean isAndroidJUnitRunnerPresent() {
        try {
            Class.forName("androidx.test.runner.AndroidJUnitRunner");
            return true;
        } catch (ClassNotFoundException classNotFound) {
            return false;
        }
    }
}
