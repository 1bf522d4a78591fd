/*
 * Stand-in for RadiusMarkerClusterer of osmbonuspack (org.osmdroid.bonuspack.clustering), which no
 * registry serves: an osmdroid Overlay that holds the markers added to it and draws them. Up to the
 * maximal clustering zoom level, markers whose screen positions lie within a radius of a cluster's
 * first marker are drawn as one icon with their count; a tap on such an icon zooms onto its
 * markers. Above that level, and for a marker alone, the markers are drawn and tapped themselves.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class RadiusMarkerClusterer extends Overlay {
    private final ArrayList<Marker> items = new ArrayList<>();
    private final ArrayList<List<Marker>> clusters = new ArrayList<>();
    private final ArrayList<Point> clusterPoints = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private int maxClusteringZoomLevel = 17;
    private Bitmap icon;

    public RadiusMarkerClusterer(Context context) {
        super();
        radius = (int) (100 * context.getResources().getDisplayMetrics().density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(15 * context.getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    public ArrayList<Marker> getItems() {
        return items;
    }

    public void setMaxClusteringZoomLevel(int zoomLevel) {
        maxClusteringZoomLevel = zoomLevel;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        clusters.clear();
        clusterPoints.clear();
        boolean clustering = projection.getZoomLevel() <= maxClusteringZoomLevel && icon != null;
        for (Marker marker : items) {
            Point point = projection.toPixels(marker.getPosition(), null);
            int index = -1;
            for (int i = 0; clustering && i < clusterPoints.size() && index < 0; i++) {
                Point first = clusterPoints.get(i);
                if (Math.hypot(point.x - first.x, point.y - first.y) <= radius) {
                    index = i;
                }
            }
            if (index < 0) {
                clusters.add(new ArrayList<Marker>());
                clusterPoints.add(point);
                index = clusters.size() - 1;
            }
            clusters.get(index).add(marker);
        }
        for (int i = 0; i < clusters.size(); i++) {
            List<Marker> cluster = clusters.get(i);
            if (cluster.size() == 1) {
                cluster.get(0).draw(canvas, projection);
            } else {
                Point point = clusterPoints.get(i);
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
                canvas.drawText(String.valueOf(cluster.size()), point.x,
                        point.y - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = clusters.size() - 1; i >= 0; i--) {
            List<Marker> cluster = clusters.get(i);
            if (cluster.size() == 1) {
                if (cluster.get(0).onSingleTapConfirmed(event, mapView)) {
                    return true;
                }
            } else {
                Point point = clusterPoints.get(i);
                if (Math.abs(event.getX() - point.x) <= icon.getWidth() / 2f
                        && Math.abs(event.getY() - point.y) <= icon.getHeight() / 2f) {
                    List<GeoPoint> positions = new ArrayList<>();
                    for (Marker marker : cluster) {
                        positions.add(marker.getPosition());
                    }
                    mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(positions), true);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDetach(MapView mapView) {
        for (Marker marker : items) {
            marker.onDetach(mapView);
        }
    }
}
