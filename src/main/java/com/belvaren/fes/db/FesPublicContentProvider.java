package com.belvaren.fes.db;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.data.provider.BaseContentProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Content provider that exposes the FES database tables.
 */
public class FesPublicContentProvider extends BaseContentProvider {

    // match code 1 is a whole table, 2 is a single row by id
    static {
        // Each table is registered twice, once with no id for the whole table and once with a
        // numeric "/#" segment for a single row, so query can read the table name from the first
        // path segment in both cases.
        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.OutboxColumns.TABLE_NAME,
                MATCH_TABLE);
        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.OutboxColumns.TABLE_NAME + "/#",
                MATCH_TABLE_ID);

        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.InboxColumns.TABLE_NAME,
                MATCH_TABLE);
        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.InboxColumns.TABLE_NAME + "/#",
                MATCH_TABLE_ID);

        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.StatusColumns.TABLE_NAME,
                MATCH_TABLE);
        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.StatusColumns.TABLE_NAME + "/#",
                MATCH_TABLE_ID);

        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.BroadcastLogsColumns.TABLE_NAME,
                MATCH_TABLE);
        uriMatcher.addURI(FesContract.AUTHORITY,
                FesContract.BroadcastLogsColumns.TABLE_NAME + "/#",
                MATCH_TABLE_ID);
    }


    /**
     * Looks up the name the package manager reports for the UID of the process making the current
     * binder call; outside a binder call this is the provider's own UID.
     */
    private String getCallingPackageName() {
        return getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
    }

    /**
     * True for every caller except the single hard-coded package name, including callers for which
     * no name is reported.
     */
    private boolean isNotMarlinCaller() {
        return !"com.belvaren_marlin".equals(getCallingPackageName());
    }


    @Override
    public boolean onCreate() {
        // Every table URI in FesContract uses this authority.
        super.init(FesContract.AUTHORITY, new FesDbHelper(getContext()));
        return true;
    }


    @Override
    public Cursor query(@NonNull Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // An unmatched URI falls through with cursor still null, so the caller receives null
        // rather than an exception.
        Cursor cursor = null;
        int matchedCode = uriMatcher.match(uri);
        if (matchedCode != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            String rowId = null;
            if (matchedCode == MATCH_TABLE_ID) {
                rowId = uri.getPathSegments().get(1);
                String condition = "_id = " + rowId;
                if (selection != null) {
                    // extend the existing selection
                    condition = "(" + selection + ") AND " + condition;
                }
                selection = condition;
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Must run before the database query, because an Outbox column outside PROJECTION
            // throws IllegalArgumentException here and no query is then made.
            columns = filterAllowedColumns(tableName, columns);
            String source = tableName;
            // Wrapping Outbox in a subquery that selects only the PROJECTION columns makes any
            // other Outbox column, such as CMID, unknown to the WHERE and ORDER BY clauses as
            // well.
            if (isNotMarlinCaller() && FesContract.OutboxColumns.TABLE_NAME.equals(tableName)) {
                // selection and sort order may only see the allowed columns
                source = "(SELECT " + TextUtils.join(", ", FesContract.OutboxColumns.PROJECTION)
                        + " FROM " + tableName + ")";
            }
            cursor = database.query(source, columns, selection, selectionArgs, null, null, sortOrder, null);
            if (cursor != null) {
                // Registers the cursor to receive change notifications for the requested URI
                // through the content resolver.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }

        }
        return cursor;
    }


    /**
     * Callers other than Marlin may only read the Outbox columns in
     * {@link FesContract.OutboxColumns#PROJECTION}.
     */
    private String[] filterAllowedColumns(@NonNull String tableName, @Nullable String[] columns) {
        // Only the Outbox table is filtered, and only for callers other than the hard-coded
        // package; every other combination gets the columns array back unchanged, including null.
        if (isNotMarlinCaller() && FesContract.OutboxColumns.TABLE_NAME.equals(tableName)) {
            // A null column list would mean every column, CMID included, so it is replaced by a
            // copy of PROJECTION; the copy keeps the shared constant array from being changed by
            // anyone holding the returned value.
            if (columns == null) {
                // make them explicit
                columns = FesContract.OutboxColumns.PROJECTION.clone();
            } else {
                List<String> allowed = Arrays.asList(FesContract.OutboxColumns.PROJECTION);
                for (String col : columns) {
                    if (!allowed.contains(col)) {
                        throw new IllegalArgumentException("column " + col + " is not allowed in queries");
                    }
                }
            }
        }
        return columns;
    }


}
