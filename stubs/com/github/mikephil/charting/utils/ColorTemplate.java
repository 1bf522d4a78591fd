/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a palette of soft colours.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] PASTEL_COLORS = {
            Color.rgb(120, 170, 220), Color.rgb(240, 170, 130), Color.rgb(150, 210, 150),
            Color.rgb(210, 160, 210), Color.rgb(230, 220, 130)
    };
}
