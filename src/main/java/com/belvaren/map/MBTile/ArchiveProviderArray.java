/*
 * Builds a tile-provider array whose tile source is read from the given archive file. It registers
 * one module provider over that same source: a plain ArchiveTileProvider, or one wrapped in an
 * ApproximatingTileProvider when approximate is true.
 */
package com.belvaren.map.MBTile;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

/**
 * Simply connects an {@link ArchiveTileProvider}, optionally wrapped in an
 * {@link ApproximatingTileProvider}, and the ArchiveTileSource.
 */
public class ArchiveProviderArray extends MapTileProviderArray {


    public ArchiveProviderArray(IRegisterReceiver pRegisterReceiver, File archiveFile, boolean approximate) {
        super(ArchiveTileSource.fromFile(archiveFile), pRegisterReceiver);

        MapTileModuleProviderBase tileProvider;

        if (!approximate) {
            // The cast holds because super was given the ArchiveTileSource built from archiveFile.
            tileProvider = new ArchiveTileProvider(pRegisterReceiver, (ArchiveTileSource) getTileSource());
        } else {
            tileProvider = new ApproximatingTileProvider(
                    new ArchiveTileProvider(pRegisterReceiver, (ArchiveTileSource) getTileSource())
            );
        }

        mTileProviderList.add(tileProvider);
    }

}
