/*
 * Logs an error under the MapFileUtils tag when SQLite reports a corrupt database opened by
 * isValidTileDatabase, and does nothing else.
 */
package com.belvaren.map.util;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.belvaren.log.AppLogger;

final class DatabaseCorruptionHandler implements DatabaseErrorHandler {
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        AppLogger.error(MapFileUtils.LOG_TAG, "File is an invalid database.");
    }
}
