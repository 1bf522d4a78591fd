/*
 * Wraps an ArchiveTileProvider in osmdroid's MapTileApproximater so each tile request goes to the
 * archive first. It falls back to the approximater's own loading only when the archive returns
 * nothing or throws. The archive is registered with addProvider as the provider the approximater
 * draws on, and its zoom bounds are copied once in the constructor.
 */
package com.belvaren.map.MBTile;

import android.graphics.drawable.Drawable;

import com.belvaren.log.AppLogger;

import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileApproximater;

/**
 * A tile provider that uses {@link MapTileApproximater}.
 */
public class ApproximatingTileProvider extends MapTileApproximater {

    private static final String TAG = ApproximatingTileProvider.class.getSimpleName();

    private int maxZoom, minZoom;
    private ArchiveTileProvider archive;

    public ApproximatingTileProvider(ArchiveTileProvider provider) {
        super();
        archive = provider;
        addProvider(archive);
        // The bounds are read once here, so a later change to the archive's source does not update
        // them.
        minZoom = provider.getMinimumZoomLevel();
        maxZoom = provider.getMaximumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return maxZoom;
    }

    @Override
    public int getMinimumZoomLevel() {
        return minZoom;
    }

    @Override
    public TileLoader getTileLoader() {
        return new ApproximatingTileLoader();
    }

    protected class ApproximatingTileLoader extends MapTileApproximater.TileLoader {

        @Override
        public Drawable loadTile(final long pMapTileIndex) {
            Drawable result = null;
            try {
                // try the archive first, approximate only when it has no tile
                result = archive.getTileLoader().loadTile(pMapTileIndex);
            } catch (final CantContinueException e) {
                // A CantContinueException is logged and treated like a missing tile, so control
                // still reaches the approximation below.
                AppLogger.errorWithStackTrace(TAG, "Error when attempting to load tiles. pMapTileIndex: " + pMapTileIndex, e);
            }
            if (result != null) {
                return result;
            } else {
                return super.loadTile(pMapTileIndex);
            }
        }
    }
}
