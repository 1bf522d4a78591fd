/*
 * Builds a fixed array of 12 colour ints in which entry i comes from colorAt(i), so the same index
 * always gives the same colour.
 */
package com.belvaren.map.argos.util;

import android.graphics.Color;

public class PinColors {

    public static int[] buildPalette() {
        int[] palette = new int[12];

        // The bound 11 matches the array length of 12, and indexes 0 to 11 each have their own
        // case.
        for (int i = 0; i <= 11; i++) {
            palette[i] = colorAt(i);
        }

        return palette;
    }

    private static int colorAt(int i) {
        int color;
        switch (i) {
            case 0:  color = Color.BLACK;
                break;
            case 1:  color = Color.BLUE;
                break;
            case 2:  color = Color.rgb(102, 0, 204);
                break;
            case 3:  color = Color.CYAN;
                break;
            case 4:  color = Color.GRAY;
                break;
            case 5:  color = Color.LTGRAY;
                break;
            case 6:  color = Color.GREEN;
                break;
            case 7:  color = Color.MAGENTA;
                break;
            case 8:  color = Color.rgb(26, 77, 15);
                break;
            case 9:  color = Color.YELLOW;
                break;
            case 10: color = Color.WHITE;
                break;
            // Index 11 and any value outside 0..10, negatives included, fall through to the same
            // custom RGB colour, so colorAt never fails.
            case 11:
            default: color = Color.rgb(255, 102, 0);
                break;
        }
        return color;
    }
}
