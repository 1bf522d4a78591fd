package com.belvaren.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.belvaren.alert.AlertContract;
import com.belvaren.contact.model.VesselLocation;
import com.belvaren.db.contract.ContactContract.ContactEntry;
import com.belvaren.db.contract.EmailContract.EmailEntry;
import com.belvaren.db.contract.WeatherContract.WeatherEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own data providers, reached through the ContentResolver on their manifest authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void emailsAreStoredCountedPerStatusAndDeleted() {
        ContentValues inbox = new ContentValues();
        inbox.put(EmailEntry.COLUMN_SUBJECT, "Catch report");
        inbox.put(EmailEntry.COLUMN_STATUS, 0);
        Uri inboxUri = resolver.insert(EmailEntry.CONTENT_URI, inbox);
        ContentValues sent = new ContentValues();
        sent.put(EmailEntry.COLUMN_SUBJECT, "Arrival");
        sent.put(EmailEntry.COLUMN_STATUS, 3);
        resolver.insert(EmailEntry.CONTENT_URI, sent);

        assertEquals(1, count(inboxUri, null));
        assertEquals(1, count(EmailEntry.CONTENT_URI, "EMAIL_STATUS IN (?)", "3"));
        try (Cursor report = resolver.query(EmailEntry.REPORT_CONTENT_URI, null, null, null, null)) {
            assertNotNull(report);
            assertEquals(2, report.getCount());
        }
        assertEquals(1, resolver.delete(inboxUri, null, null));
        assertEquals(1, count(EmailEntry.CONTENT_URI, null));
    }

    @Test
    public void weatherReportsAreStoredCountedAndDeleted() {
        ContentValues report = new ContentValues();
        report.put(WeatherEntry.COLUMN_TYPE, "Marine");
        report.put(WeatherEntry.COLUMN_STATUS, 103);
        Uri uri = resolver.insert(WeatherEntry.CONTENT_URI, report);

        assertEquals(1, count(WeatherEntry.CONTENT_URI, "WEATHER_STATUS = ?", "103"));
        try (Cursor c = resolver.query(WeatherEntry.REPORT_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(103, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, count(WeatherEntry.CONTENT_URI, null));
    }

    @Test
    public void vesselLocationsAreStoredUpdatedAndDeleted() {
        resolver.insert(VesselLocation.CONTENT_URI, new VesselLocation(1000L, "14.6", "120.9", VesselLocation.SOURCE_VMS).toContentValues());
        ContentValues moved = new ContentValues();
        moved.put(VesselLocation.COLUMN_LATITUDE, "14.7");

        assertEquals(1, resolver.update(VesselLocation.CONTENT_URI, moved, "location_timestamp = ?", new String[]{"1000"}));
        assertEquals(1, count(VesselLocation.CONTENT_URI, "latitude = ?", "14.7"));
        assertEquals(1, resolver.delete(VesselLocation.CONTENT_URI, "location_timestamp < ?", new String[]{"2000"}));
        assertEquals(0, count(VesselLocation.CONTENT_URI, null));
    }

    @Test
    public void contactsKeepTheSupportEntryAndRejectADuplicateName() {
        assertEquals(1, count(ContactEntry.CONTENT_URI, "NAME = ?", "Support"));
        ContentValues skipper = new ContentValues();
        skipper.put(ContactEntry.COLUMN_NAME, "Skipper");
        skipper.put(ContactEntry.COLUMN_EMAIL, "skipper@example.org");
        Uri uri = resolver.insert(ContactEntry.CONTENT_URI, skipper);

        assertNotNull(uri);
        assertNull(resolver.insert(ContactEntry.CONTENT_URI, skipper));
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, count(ContactEntry.CONTENT_URI, "NAME = ?", "Skipper"));
    }

    @Test
    public void alertsStartAndEndAgainstTheSeededTypes() {
        assertTrue(count(AlertContract.AlertTypeColumns.CONTENT_URI, "LOCKED = ?", "1") > 0);
        ContentValues start = new ContentValues();
        start.put("ALERT_TYPE", "Mayday");
        start.put("MESSAGE_TYPE", 0);
        start.put("ALERT_STATUS", 1);
        long startId = ContentUris.parseId(resolver.insert(AlertContract.AlertStartColumns.CONTENT_URI, start));
        ContentValues end = new ContentValues();
        end.put("ALERT_START_REF", startId);
        end.put("MESSAGE_TYPE", 2);
        Uri endUri = resolver.insert(AlertContract.AlertEndCancelColumns.CONTENT_URI, end);

        assertEquals(1, count(AlertContract.AlertEndCancelColumns.CONTENT_URI, "ALERT_START_REF = ?", String.valueOf(startId)));
        assertEquals(1, resolver.delete(endUri, null, null));
        assertEquals(1, resolver.delete(AlertContract.AlertStartColumns.uriForId(startId), null, null));
    }
}
