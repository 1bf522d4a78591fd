package com.belvaren.map.MBTile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvaren.log.AppLogger;

import java.io.File;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * Tile source for an MBTiles SQLite file of 256 pixel tiles. Its zoom range is the range of zoom
 * levels found in the file's tiles table.
 */
public class ArchiveTileSource extends BitmapTileSourceBase {

    private static final String TAG = ArchiveTileSource.class.getSimpleName();

    private final File archiveFile;

    private ArchiveTileSource(File archiveFile, int minZoom, int maxZoom) {
        super(archiveFile.getName(), minZoom, maxZoom, 256, ".png");
        this.archiveFile = archiveFile;
    }

    /**
     * A file that cannot be read, or holds no tiles, gives the zoom range 0 to 0.
     */
    public static ArchiveTileSource fromFile(File archiveFile) {
        int minZoom = 0;
        int maxZoom = 0;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = openDatabase(archiveFile);
            cursor = database.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM "
                    + ArchiveTileProvider.TILES_TABLE, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                minZoom = cursor.getInt(0);
                maxZoom = cursor.getInt(1);
            }
        } catch (Exception e) {
            AppLogger.errorWithStackTrace(TAG, "Error reading the zoom levels of " + archiveFile, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return new ArchiveTileSource(archiveFile, minZoom, maxZoom);
    }

    /**
     * Opens a new read-only connection; the caller closes it.
     */
    public SQLiteDatabase openDatabase() {
        return openDatabase(archiveFile);
    }

    private static SQLiteDatabase openDatabase(File file) {
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
