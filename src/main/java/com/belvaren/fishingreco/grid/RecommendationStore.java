/*
 * Reads, writes and prunes fish recommendation rows through the ContentResolver at one table URI,
 * converting between rows and RecommendationRecord objects. Writing skips every field still at its
 * unset value and stores the grid bytes as a Gson JSON array. Reading goes through query and
 * readRecord, which turn NULL columns back into unset values and drop a grid list whose length
 * does not match rows times columns. The finders return an unset record or an empty list rather
 * than null when nothing matches. deleteExpired relies on newest-first order to keep the latest
 * row of each type.
 */
package com.belvaren.fishingreco.grid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.provider.contract.ArgosContract.FishRecommendationsTable;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendationStore {

    private static Uri uri = FishRecommendationsTable.CONTENT_URI;

    /**
     * Returns the id of the new row, parsed from the last path segment of the Uri the resolver
     * hands back.
     */
    public static long insert(Context context, RecommendationRecord recommendation) {
        ContentValues values = new ContentValues();
        // Each unset field (-1, or null for objects) is left out of the values rather than written
        // as a sentinel.
        if (recommendation.getType() != null) {
            values.put("TYPE", recommendation.getType());
        }
        if (recommendation.getCreationDate() != -1) {
            values.put("CREATION_DATE", recommendation.getCreationDate());
        }
        // -999 is the same marker readRecord uses for a missing coordinate, so it is treated as
        // unset here too.
        if (recommendation.getLocation()!= null && recommendation.getLocation().getLatitude() != -999) {
            values.put("LATITUDE", recommendation.getLocation().getLatitude());
        }
        if (recommendation.getLocation()!= null && recommendation.getLocation().getLongitude() != -999) {
            values.put("LONGITUDE", recommendation.getLocation().getLongitude());
        }
        if (recommendation.getGridRows() != -1) {
            values.put("GRID_ROWS", recommendation.getGridRows());
        }
        if (recommendation.getGridColumns() != -1) {
            values.put("GRID_COLUMNS", recommendation.getGridColumns());
        }
        if (recommendation.getGridResolution() != -1) {
            values.put("GRID_RESOLUTION", recommendation.getGridResolution());
        }
        if (recommendation.getSpeciesCode() != null) {
            values.put("SPECIES_CODE", recommendation.getSpeciesCode());
        }
        if (recommendation.getDaysFromCreationValid() != -1) {
            values.put("DAYS_FROM_CREATION_VALID", recommendation.getDaysFromCreationValid());
        }
        // The grid is written only when it matches the declared size, e.g. 12 bytes for 3 rows and
        // 4 columns; a list of 11 leaves the column out. The null check on the cell count comes
        // first, so the Integer is never unboxed while null.
        if (recommendation.getEncodedGridElements() != null &&
                recommendation.getGridCellCount() != null && recommendation.getGridCellCount() == recommendation.getEncodedGridElements().size()) {
            Gson gson = new Gson();
            // Gson writes the List<Byte> as a JSON array of numbers, which readRecord parses back.
            String json = gson.toJson(recommendation.getEncodedGridElements());
            values.put("ENCODED_GRID_ELEMENTS", json);
        }
        ContentResolver cr = context.getContentResolver();
        return Long.valueOf(cr.insert(uri, values).getLastPathSegment());
    }

    /**
     * True only when the record's creation date is strictly later than every stored row of the
     * same type, and true when there are none. An equal date gives false, so a record that is
     * already stored never counts as newest.
     */
    public static boolean isNewest(Context context, RecommendationRecord record) {
        List<RecommendationRecord> currents = findAllByType(context, record.getType());
        boolean newest = true;
        for(RecommendationRecord current : currents) {
            if (record.getCreationDate() > current.getCreationDate()) {
                // this is good - the newly created is newer - so true
            } else {
                newest = false;
            }
        }
        return newest;
    }

    /**
     * Deletes rows whose creation date is more than expiryMs in the past, but never the newest row
     * of each type.
     */
    public static void deleteExpired(Context context, long expiryMs) {
        Cursor cursor = null;
        List<RecommendationRecord> recommendations = new ArrayList<>();
        try {
            // Newest first, so the first row met for each type is that type's newest.
            cursor = query(context, null, null,null,"CREATION_DATE DESC");
            if (cursor != null && cursor.moveToFirst()) {
                RecommendationRecord recommendation;
                while(!cursor.isAfterLast()) {
                    recommendation = readRecord(cursor);
                    recommendations.add(recommendation);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // All rows are read and the cursor is closed before any delete, so deletions never run
        // against an open cursor.
        Map<String, Long> newestByType = new HashMap<>();
        // We have all recommendations, we must now inspect them.
        for(RecommendationRecord recommendationRecord :recommendations) {
            // The first row seen for a type is recorded as its newest and never deleted. Rows with
            // a null type share one key, as HashMap accepts null.
            if (newestByType.get(recommendationRecord.getType()) == null) {
                newestByType.put(recommendationRecord.getType(), recommendationRecord.getCreationDate());
            }
            else {
                // Only rows strictly older than their type's newest are candidates, so a row with
                // the same date as the newest is kept.
                if (newestByType.get(recommendationRecord.getType()) > recommendationRecord.getCreationDate()) {
                    // E.g. a row created at 1,000,000 ms with expiryMs 500,000 and a clock of
                    // 2,000,000: 1,500,000 is earlier, so the row is deleted.
                    if (recommendationRecord.getCreationDate() + expiryMs < System.currentTimeMillis()) {
                        deleteById(context, recommendationRecord.getId());
                    }
                }
            }
        }
    }

    /**
     * Returns the first row in newest-first order, or a fresh unset record (never null) when no
     * row has this type; isValid tells the two apart.
     */
    public static RecommendationRecord findLatestByType(@NonNull Context context, @NonNull String type) {
        Cursor cursor = query(context, null, "TYPE = ?",
                new String[]{type}, "CREATION_DATE DESC");
        RecommendationRecord recommendation = new RecommendationRecord();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                recommendation = readRecord(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recommendation;
    }

    /**
     * Works like findLatestByType but matches on _id; a missing id yields an unset record with id
     * -1.
     */
    public static RecommendationRecord findById(@NonNull Context context, long id) {
        Cursor cursor = query(context, null, "_id = ?", new String[]{Long.toString(id)},null);
        RecommendationRecord recommendation = new RecommendationRecord();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                recommendation = readRecord(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recommendation;
    }

    public static int deleteById(Context context, long id) {
        ContentResolver cr = context.getContentResolver();

        // Returns the row count the resolver reports as deleted, 0 when no row has this id.
        return cr.delete(uri,"_id = ?", new String[]{String.valueOf(id)});
    }

    public static void deleteAll(Context context) {
        ContentResolver cr = context.getContentResolver();

        cr.delete(FishRecommendationsTable.CONTENT_URI, null, null);
    }

    /**
     * Returns the rows of one type, newest first. The list is empty, not null, when nothing
     * matches or the cursor is null.
     */
    public static List<RecommendationRecord> findAllByType(@NonNull Context context, @NonNull String type) {
        List<RecommendationRecord> recommendations = new ArrayList<>();
        Cursor cursor = query(context, null, "TYPE = ?",
                new String[]{type}, "CREATION_DATE DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                RecommendationRecord recommendation;
                while(!cursor.isAfterLast()) {
                    recommendation = readRecord(cursor);
                    recommendations.add(recommendation);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recommendations;
    }

    private static Cursor query(Context context, @Nullable String[] projection,
                                 @Nullable String selection, @Nullable String[] selectionArgs,
                                 @Nullable String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        // May return a null cursor; each caller checks for null before reading and closes the
        // cursor in a finally block.
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Copies the cursor's current row without moving the cursor. Each NULL column leaves the
     * matching field at its unset value.
     */
    private static RecommendationRecord readRecord(Cursor cursor) {
        RecommendationRecord recommendation = new RecommendationRecord();
        if (cursor != null) {
            if (!cursor.isNull(cursor.getColumnIndex("_id"))) {
                recommendation.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("TYPE"))) {
                recommendation.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("CREATION_DATE"))) {
                recommendation.setCreationDate(cursor.getLong(cursor.getColumnIndex("CREATION_DATE")));
            }
            // -999 marks a missing coordinate. The Location is attached only when both coordinates
            // are present, so a row missing either has a null location.
            Location location = new Location("US");
            if (!cursor.isNull(cursor.getColumnIndex("LATITUDE"))) {
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
            } else {
                location.setLatitude(-999);
            }
            if (!cursor.isNull(cursor.getColumnIndex("LONGITUDE"))) {
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
            } else {
                location.setLongitude(-999);
            }
            if (location.getLongitude() != -999 && location.getLatitude() != -999) {
                recommendation.setLocation(location);
            }
            if (!cursor.isNull(cursor.getColumnIndex("GRID_ROWS"))) {
                recommendation.setGridRows(cursor.getInt(cursor.getColumnIndex("GRID_ROWS")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("GRID_COLUMNS"))) {
                recommendation.setGridColumns(cursor.getInt(cursor.getColumnIndex("GRID_COLUMNS")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("GRID_RESOLUTION"))) {
                recommendation.setGridResolution(cursor.getFloat(cursor.getColumnIndex("GRID_RESOLUTION")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("SPECIES_CODE"))) {
                recommendation.setSpeciesCode(cursor.getString(cursor.getColumnIndex("SPECIES_CODE")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("DAYS_FROM_CREATION_VALID"))) {
                recommendation.setDaysFromCreationValid(cursor.getShort(cursor.getColumnIndex("DAYS_FROM_CREATION_VALID")));
            }
            String cache = null;
            if (!cursor.isNull(cursor.getColumnIndex("ENCODED_GRID_ELEMENTS"))) {
                cache = cursor.getString(cursor.getColumnIndex("ENCODED_GRID_ELEMENTS"));
            }
            // Defaults to an empty list when the column is NULL, so the size check below always
            // runs on a non-null list.
            List<Byte> encodedGridElements = new ArrayList<>();
            if (cache != null) {
                Gson gson = new Gson();
                // Parses the JSON array back into a List<Byte> using the type from
                // ByteListTypeToken.
                encodedGridElements = gson.fromJson(cache, new ByteListTypeToken().getType());
            }
            // Do a mini sanity check
            if (encodedGridElements.size() == recommendation.getGridCellCount()) {
                // Reached only when the list length equals rows times columns, e.g. 12 entries for
                // a 3 by 4 grid. Otherwise the element list stays null and isValid returns false.
                recommendation.setEncodedGridElements(encodedGridElements);
            }
        }
        return recommendation;
    }

}
