/*
 * Formats a Date as month-day-year and 24-hour time with seconds, through one SimpleDateFormat
 * shared by every call and fixed to Locale.US.
 */
package com.belvaren.map.argos.util;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ArgosDateFormat {

    private static final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);

    public static String formatDate(@NonNull Date date) {
        return formatter.format(date);
    }
}
