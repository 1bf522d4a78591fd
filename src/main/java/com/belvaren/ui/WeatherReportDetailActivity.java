/*
 * Screen that shows the activity_weather_reportdetail layout with an up arrow in its action bar.
 * onCreate enables that arrow first and then inflates the layout.
 */
package com.belvaren.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.belvaren_marlin.R;

public class WeatherReportDetailActivity extends BaseActivity {

    private static final String TAG = "WeatherReportDetailActivity";

    /**
     * Configures the action bar
     */
    public void configureActionBar() {

        ActionBar actionBar = getSupportActionBar();
        // The result is used directly, so the theme must provide a support action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();

        setContentView(R.layout.activity_weather_reportdetail);
    }

}
