package com.belvaren.cm.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.belvaren.cmdb.MarlinContract.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message engine's request queue in the cm provider, reached on its manifest authority.
 */
@RunWith(RobolectricTestRunner.class)
public class CMContentProviderTest {

    @Test
    public void requestsAreQueuedReadByIdAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues request = new ContentValues();
        request.put(Request.CLIENT_ID, 42);
        request.put(Request.TYPE, 9);
        request.put(Request.STATUS, 0);
        Uri uri = resolver.insert(Request.CONTENT_URI, request);

        try (Cursor c = resolver.query(Request.withId(ContentUris.parseId(uri)), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(42, c.getInt(c.getColumnIndex(Request.CLIENT_ID)));
            // START_DATE takes its default when the request is queued.
            assertTrue(c.getString(c.getColumnIndex(Request.START_DATE)) != null);
        }
        assertEquals(1, resolver.delete(Request.CONTENT_URI, "CLIENT_ID = ?", new String[]{"42"}));
        try (Cursor c = resolver.query(Request.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
