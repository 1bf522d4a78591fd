package com.belvaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.belvaren.cmdb.MarlinContract;
import com.belvaren.db.contract.ContactContract.ContactEntry;
import com.belvaren.db.contract.EmailContract.EmailEntry;
import com.belvaren.db.contract.WeatherContract.WeatherEntry;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void turningDemoModeOnSeedsTheProvidersAndOffRemovesOnlyTheSamples() {
        ContentValues own = new ContentValues();
        own.put(EmailEntry.COLUMN_SUBJECT, "My own mail");
        own.put(EmailEntry.COLUMN_STATUS, 1);
        resolver.insert(EmailEntry.CONTENT_URI, own);

        DemoMode.setDemoMode(context, null, true);

        assertTrue(DemoMode.isDemoModeEnabled(context));
        assertEquals(4, count(EmailEntry.CONTENT_URI));
        assertEquals(1, count(WeatherEntry.CONTENT_URI));
        assertEquals(16, count(MarlinContract.MarlinWeatherReport.CONTENT_URI));
        assertEquals(1, count(MarlinContract.WeatherAlert.CONTENT_URI));
        assertEquals(4, count(ContactEntry.CONTENT_URI));

        DemoMode.setDemoMode(context, null, false);

        assertFalse(DemoMode.isDemoModeEnabled(context));
        assertEquals(1, count(EmailEntry.CONTENT_URI));
        assertEquals(0, count(WeatherEntry.CONTENT_URI));
        assertEquals(0, count(MarlinContract.MarlinWeatherReport.CONTENT_URI));
        assertEquals(0, count(MarlinContract.WeatherAlert.CONTENT_URI));
        assertEquals(1, count(ContactEntry.CONTENT_URI));
    }

    @Test
    public void theDemoMapLayerIsSelectedUntilAnotherIsChosenAndItsFileHoldsTiles() {
        assertTrue(DemoMode.isDemoMapLayerSelected(context));
        DemoMode.setMapLayerSelection(context, "Marine");
        assertFalse(DemoMode.isDemoMapLayerSelected(context));

        File file = DemoMode.createDemoMapFile(context);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM tiles WHERE zoom_level = ?", new String[]{"3"})) {
            c.moveToFirst();
            assertEquals(64, c.getInt(0));
        } finally {
            db.close();
        }
    }
}
