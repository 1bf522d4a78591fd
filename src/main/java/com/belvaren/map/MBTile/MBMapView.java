/*
 * Shows a map from a given tile provider. After every multitouch selection it snaps the zoom to
 * the nearest whole level, so a pinch that ends at 12.6 settles at 13 and one that ends at 12.4
 * settles at 12.
 */
package com.belvaren.map.MBTile;

import android.content.Context;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class MBMapView extends MapView {

    public MBMapView(Context context, MapTileProviderBase aTileProvider) {
        super(context, aTileProvider, null);
    }

    @Override
    public void selectObject(Object obj, MultiTouchController.PointInfo info) {
        super.selectObject(obj, info);
        getController().setZoom(Math.round(getZoomLevelDouble()));
    }
}
