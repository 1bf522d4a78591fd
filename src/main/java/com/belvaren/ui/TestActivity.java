/*
 * Keeps a yearly counter in MultiProcessPreferences. Each launch increments LIBERIA_SQ, or resets
 * it to 1 when the year of the stored date is earlier than the current year. It then stores
 * today's date, returns the new value in the value extra with RESULT_OK and finishes at once.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvaren.log.AppLogger;
import com.belvaren.prefs.MultiProcessPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TestActivity extends Activity {
    private static final String TAG = TestActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MultiProcessPreferences multiProcessPreferences = MultiProcessPreferences.getInstance(getApplicationContext());

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        // Get values
        Calendar c = Calendar.getInstance();
        int cpt = multiProcessPreferences.getInt("LIBERIA_SQ", 0);
        // With no stored date today's date is assumed, so the first run gives 0 + 1 = 1.
        String lastDate =  multiProcessPreferences.getString("LIBERIA_SQ_DATE", sdf.format(c.getTime()));
        int oldYear = c.get(Calendar.YEAR);
        try {
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(sdf.parse(lastDate));
            oldYear = lastCalendar.get(Calendar.YEAR);
        } catch (ParseException e) {
            // On a parse failure oldYear keeps the current year, so the counter increments instead
            // of resetting.
            AppLogger.error(TAG, e.toString());
        }
        // Increment and save values
        AppLogger.info( "LT", "old Month " + oldYear + ":Actual " + c.get(Calendar.YEAR));
        // Example: a stored 7 dated last year gives 1; a stored 7 dated this year gives 8.
        if( oldYear < c.get(Calendar.YEAR))
            multiProcessPreferences.putInt("LIBERIA_SQ", 1);
        else
            multiProcessPreferences.putInt("LIBERIA_SQ", ++cpt);
        multiProcessPreferences.putString("LIBERIA_SQ_DATE", sdf.format(c.getTime()));
        // Return the new value to the caller
        Intent returnIntent = new Intent();
        returnIntent.putExtra("value",multiProcessPreferences.getInt("LIBERIA_SQ", 0));
        setResult(Activity.RESULT_OK,returnIntent);
        finish();

    }

}
