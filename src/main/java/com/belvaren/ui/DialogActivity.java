/*
 * Sets the weather-alert preference to true, then shows the weather alert dialog fragment over
 * this activity. The fragment is told to finish the activity when it is dismissed, so the activity
 * lasts only as long as the dialog.
 */
package com.belvaren.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.ui.fragment.WeatherAlertDialogFragment;

public class DialogActivity extends AppCompatActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // The preference is written before the dialog is shown.
        WeatherPreferences prefs = new WeatherPreferences( getApplicationContext() );
        prefs.setWeatherAlert( true );

        // Create the DialogFragment and show it
        WeatherAlertDialogFragment weatherAlertDialogFragment = WeatherAlertDialogFragment.newInstance();
        // Without this, dismissing the dialog would leave an empty activity on screen.
        weatherAlertDialogFragment.setFinishActivityOnDismiss( true );
        weatherAlertDialogFragment.show( getSupportFragmentManager(), WeatherAlertDialogFragment.TAG );

    }

}
