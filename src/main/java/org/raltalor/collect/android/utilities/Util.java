package org.raltalor.collect.android.utilities;

import android.content.Context;

public class Util {

    /**
     * Width of the screen in pixels.
     */
    public static float getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
