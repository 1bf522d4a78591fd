/*
 * Serves map tiles from an MBTiles SQLite archive as an osmdroid file-storage module that makes no
 * network use. getTileLoader hands out loaders whose loadTile decodes the packed tile index and
 * opens the database through the current ArchiveTileSource. It then reads one tile_data blob,
 * turns it into a Drawable through that same source, and closes the cursor and the database. A
 * null result means there is no tile, either because no row matched or because decoding failed and
 * was logged.
 */
package com.belvaren.map.MBTile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import com.belvaren.log.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;

public class ArchiveTileProvider extends MapTileFileStorageProviderBase {
    // ===========================================================
// Constants
// ===========================================================

    public static final String TILES_TABLE = "tiles";
    private static final String TILE_DATA_COLUMN = "tile_data";

    private static final String TAG = ArchiveTileProvider.class.getSimpleName();

    // ===========================================================
// Fields
// ===========================================================

    private ArchiveTileSource source;

    public ArchiveTileProvider(final IRegisterReceiver pRegisterReceiver, final ArchiveTileSource tileSource) {
        // The worker thread count and queue size come from osmdroid's global Configuration and are
        // read once, at construction.
        super(pRegisterReceiver, Configuration.getInstance().getTileFileSystemThreads(), Configuration.getInstance()
                .getTileFileSystemMaxQueueSize());
        source = tileSource;
    }

    // ===========================================================
// Getter & Setter
// ===========================================================

    @Override
    public int getMinimumZoomLevel() {
        return source.getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return source.getMaximumZoomLevel();
    }

    @Override
    public void setTileSource(final ITileSource pTileSource) {
        // Any other kind of source is ignored, so the provider keeps reading the archive it
        // already has.
        if (pTileSource instanceof ArchiveTileSource) {
            source = (ArchiveTileSource) pTileSource;
        }
    }

    @Override
    public boolean getUsesDataConnection() {
        // Tiles come only from the local archive file, so osmdroid can use this provider while
        // offline.
        return false;
    }

    @Override
    protected String getName() {
        return "MBTiles File Archive Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "mbtilesarchive";
    }

    @Override
    public TileLoader getTileLoader() {
        return new ArchiveTileLoader();
    }

    private class ArchiveTileLoader extends TileLoader {

        @Override
        public Drawable loadTile(final long pMapTileIndex) throws CantContinueException {
            // The three values are unpacked from the single long that osmdroid uses as a tile key.
            final int x = MapTileIndex.getX(pMapTileIndex);
            final int y = MapTileIndex.getY(pMapTileIndex);
            final int z = MapTileIndex.getZoom(pMapTileIndex);

            Drawable drawable = null;
            final String[] selectionArgs;
            Cursor cursor = null;
            SQLiteDatabase database = null;
            InputStream is;
            try {
                selectionArgs = new String[3];
                selectionArgs[0] = Integer.toString(x);
                // MBTiles rows use the TMS scheme, so the y axis is flipped
                selectionArgs[1] = Double.toString((Math.pow(2.0, z) - y) - 1);
                selectionArgs[2] = Integer.toString(z);

                // The database is opened for each tile and closed in the finally block, so no
                // handle outlives one lookup.
                database = source.openDatabase();
                cursor = database.query(
                        TILES_TABLE, // a. table
                        new String[]{TILE_DATA_COLUMN}, // b. column names
                        "tile_column=? and tile_row=? and zoom_level=?", // c. selections
                        selectionArgs, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null);// g. order by
                // Only the first matching row is read. With no match, drawable stays null.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    is = new ByteArrayInputStream(cursor.getBlob(0));
                    // Decoding goes through the source and can throw LowMemoryException, which is
                    // logged below, and null is returned.
                    drawable = source.getDrawable(is);
                    is.close();
                }
            } catch (final BitmapTileSourceBase.LowMemoryException e) {
                AppLogger.errorWithStackTrace(TAG, "Error loading the tiles", e);
            } catch (IOException e) {
                AppLogger.errorWithStackTrace(TAG, "Error closing inputsrea", e);
            } finally {
                // This runs on every path, including the caught exceptions, and closes the cursor
                // before the database.
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
            return drawable;
        }
    }

}
