/*
 * Shows the map settings screen with an up arrow and records how long it stays in the foreground.
 * onResume logs the opening and stores the current time, and onPause logs the closing along with
 * the minutes and seconds since that resume. The home button is handled as a back press.
 */
package com.belvaren.map.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.BaseActivity;
import com.belvaren_marlin.R;

import java.util.concurrent.TimeUnit;

public class MapSettingsActivity extends BaseActivity {

    public void configureActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setContentView(R.layout.activity_map_settings);


    }

    private static final int requestCode = 1;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Home acts exactly like back, so it returns to whatever screen opened this one.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);


    }


    @Override
    protected void onPause() {
        super.onPause();
        long ResumedDuration = System.currentTimeMillis() - resumedAtMillis;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ResumedDuration);
        // Seconds are the remainder after whole minutes, so 125000 ms gives 2 minutes and 125 -
        // 120 = 5 seconds, logged as "2 m, 5 s".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ResumedDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ResumedDuration));
        String resumeDuration = String.format("%d m, %d s", minutes, seconds);
        AppLogger.logMappingEvent(AppLogger.LogCategory.USAGE, "Close MapSettings \t" + resumeDuration);

    }

    /**
     * Written on every onResume; because onPause follows a resume in the lifecycle, it holds the
     * start of the current visible period.
     */
    private long resumedAtMillis;

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logMappingEvent(AppLogger.LogCategory.USAGE, "Open MapSettings");
        resumedAtMillis = System.currentTimeMillis();
    }


}
