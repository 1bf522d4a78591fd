package org.raltalor.collect.android.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.MenuItem;

/**
 * Suppressed because every newer call here runs only behind a runtime SDK_INT check.
 */
@SuppressLint("NewApi")
public class CompatibilityUtils {

    /**
     * On Honeycomb and newer, asks the activity to redraw its options menu.
     * Does nothing on older versions.
     */
    public static void invalidateOptionsMenu(Activity activity) {
        if (Build.VERSION.SDK_INT >= 11) {
            // need to do it on the ui thread
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.invalidateOptionsMenu();
                }
            });
        }
    }

    public static void setShowAsAction(MenuItem item, int action) {
        if (Build.VERSION.SDK_INT >= 11) {
            item.setShowAsAction(action);
        }
    }

    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is OpenGL ES 2.0;
     * 0x30000 (3.0) also passes.
     */
    public static boolean useMapsV2(Context context) {
        // if the opengl version is 2.0 or greater, we'll choose the new maps
        return Build.VERSION.SDK_INT >= 8
                && ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

}
