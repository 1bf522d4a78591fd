package com.belvaren.ui;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvaren.AppConstants;
import com.belvaren.db.contract.WeatherContract;
import com.belvaren.util.ForecastZoneUpdater;
import com.belvaren_marlin.R;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J33: a new weather request offers the areas, sub-areas and zones of the shipped forecast zone files.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewRequestActivityTest {

    /** The sub-area names the spinner lists, once it lists the awaited one. */
    private static List<String> subAreasOnceListing(Spinner spinner, String awaited) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100 && !names.contains(awaited); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            names.clear();
            Cursor rows = ((androidx.cursoradapter.widget.CursorAdapter) spinner.getAdapter()).getCursor();
            for (int row = 0; rows != null && rows.moveToPosition(row); row++) {
                names.add(rows.getString(rows.getColumnIndex("NOAAFORECASTZONE_SUBAREA_NAME")));
            }
        }
        return names;
    }

    @Test
    public void offshoreSubAreasOfAtlanticAndPacificAreAllNamed() throws Exception {
        WeatherNewRequestActivity activity = Robolectric.buildActivity(WeatherNewRequestActivity.class).setup().get();
        Spinner subAreas = activity.findViewById(R.id.spinner_weather_newRequest_subArea);

        ((Spinner) activity.findViewById(R.id.spinner_weather_newRequest_type)).setSelection(2);   // Offshore
        // The first area, Atlantic, is chosen as the areas load.
        assertEquals(Arrays.asList("Mid-Atlantic", "New England", "Southeast"), subAreasOnceListing(subAreas, "New England"));
        ((Spinner) activity.findViewById(R.id.spinner_weather_newRequest_area)).setSelection(2);   // Pacific
        assertEquals(Arrays.asList("California", "Washington and Oregon"), subAreasOnceListing(subAreas, "California"));
    }

    @Test
    public void buoyPositionInDegreesAndMinutesReachesTheChannelPrompt() throws Exception {
        WeatherNewRequestActivity activity = Robolectric.buildActivity(WeatherNewRequestActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_weather_newRequest_type)).setSelection(0);   // Buoy
        ((EditText) activity.findViewById(R.id.edttxt_weather_newRequest_latitude)).setText("45:30");
        ((EditText) activity.findViewById(R.id.edttxt_weather_newRequest_longitude)).setText("120:15");
        shadowOf(activity).clickMenuItem(R.id.menuItem_weather_newRequest_send);

        // No beacon reports the satellite, so the request is built and the user asked how to go on.
        String prompt = activity.getString(R.string.weather_satellite_strategy_not_available);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prompt.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
    }

    @Test
    public void noaaZoneIsListedOnceAfterAnUpdateFileIsParsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ForecastZoneUpdater.parseForecastZones(context, "Weather_NOAA_ForecastZones.csv");
        File update = new File(AppConstants.ODK_UPDATE_DIR_PATH, "Weather_NOAA_ForecastZones.csv");
        try (InputStream asset = context.getAssets().open("clsaweather/Weather_NOAA_ForecastZones.csv")) {
            FileUtils.copyInputStreamToFile(asset, update);
        }
        ForecastZoneUpdater.parseForecastZones(context, "Weather_NOAA_ForecastZones.csv");
        update.delete();

        try (Cursor zones = context.getContentResolver().query(WeatherContract.ForecastZoneEntry.CONTENT_URI, null,
                "NOAAFORECASTZONE_ZONE_CODE = ?", new String[]{"ANZ800"}, null)) {
            assertEquals(1, zones.getCount());
        }
    }
}
