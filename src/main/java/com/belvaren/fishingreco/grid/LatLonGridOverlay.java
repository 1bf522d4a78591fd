/*
 * Draws a latitude/longitude grid with text labels on an osmdroid map. On each non-shadow draw it
 * discards the previous grid and builds a new FolderOverlay of polylines and label markers from
 * the current bounding box and zoom. Line spacing comes from a per-zoom table scaled by
 * multiplier. Two range helpers snap the first and last lines to that spacing at or just outside
 * the view edges. Style fields and label-side flags are read during each rebuild, so setter
 * changes appear on the next draw.
 */
package com.belvaren.fishingreco.grid;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/**
 * <p>
 * Draws latitude longitude grid on map, with line labels (latitude and longitude values).
 * Use LatLonGridOverlay#labelOffsetDivisor to control distance of line text labels from the map edge.
 * Increase the divisor to move the labels closer to the edge and vice versa
 *
 */
public class LatLonGridOverlay extends Overlay {

    /**
     * Holds the grid built by the last draw so the next draw can detach it before building a
     * replacement.
     */
    private FolderOverlay gridOverlay;

    private int lineColor = Color.BLACK;
    private int fontColor = Color.WHITE;
    private short fontSizeDp = 24;
    private int backgroundColor = Color.BLACK;

    private DecimalFormat decimalFormat = new DecimalFormat("#.#####");
    private float lineWidth = 1f;
    /**
     * Scales every spacing from getIncrementor; 2 doubles the gap between lines at each zoom and
     * 0.5 halves it.
     */
    private float multiplier = 1;

    /**
     * Both flags default to false, which puts longitude labels near the south edge and latitude
     * labels near the west edge.
     */
    private boolean labelsOnNorth = false;
    private boolean labelsOnEast = false;
    /**
     * A divisor by which the degrees difference between lines is divided.
     * I.e. number of degrees between two lines over number of divisions
     */
    public int labelOffsetDivisor = 4;

    public LatLonGridOverlay() {
        super();

        lineColor = Color.BLACK;
        fontColor = Color.WHITE;
        backgroundColor = Color.BLACK;

        lineWidth = 1;

        fontSizeDp = 24;

    }


    /**
     * Apply attributes to a marker (label) on the map
     */
    private void applyMarkerAttributes(Marker m) {
        m.setTextLabelBackgroundColor(backgroundColor);
        m.setTextLabelFontSize(fontSizeDp);
        m.setTextLabelForegroundColor(fontColor);
    }

    /**
     * Maps a zoom level to the degrees between grid lines, times multiplier. From zoom 10 on, each
     * level halves the spacing (0.1, 0.05, 0.025 and so on). Levels above 21, and negative ones,
     * fall to the default. For example, zoom 7 with multiplier 1 gives lines one degree apart.
     */
    private double getIncrementor(int zoomLevel) {
        switch (zoomLevel) {
            case 0:
            case 1:
                return 30.0 * multiplier;
            case 2:
                return 15.0 * multiplier;
            case 3:
                return 9.0 * multiplier;
            case 4:
                return 6.0 * multiplier;
            case 5:
                return 3.0 * multiplier;
            case 6:
                return 2.0 * multiplier;
            case 7:
                return 1.0 * multiplier;
            case 8:
                return 0.5 * multiplier;
            case 9:
                return 0.25 * multiplier;
            case 10:
                return 0.1 * multiplier;
            case 11:
                return 0.05 * multiplier;
            case 12:
                return 0.025 * multiplier;
            case 13:
                return 0.0125 * multiplier;
            case 14:
                return 0.00625 * multiplier;
            case 15:
                return 0.003125 * multiplier;
            case 16:
                return 0.0015625 * multiplier;
            case 17:
                return 0.00078125 * multiplier;
            case 18:
                return 0.000390625 * multiplier;
            case 19:
                return 0.0001953125 * multiplier;
            case 20:
                return 0.00009765625 * multiplier;
            case 21:
                return 0.000048828125 * multiplier;
            default:
                return 0.0000244140625 * multiplier;
        }
    }


    /**
     * Calculate latitude range for drawing grid lines.
     *
     * @param zoomLevel Map view zoom level
     * @return [southern bound, northern bound]
     */
    private double[] getStartEndPointsNS(double startLat, double endLat, int zoomLevel) {

        // As called from getLatLonGrid, startLat receives the north edge and endLat the south
        // edge. Below zoom 10 the code steps in from the poles. Example with zoom 5 (step 3),
        // south 10.4 and north 20.6: latStart climbs from -90 to 12, the first value not below
        // floor(10.4)=10, and latEnd falls from 90 to 21, giving lines at 12, 15, 18 and 21.
        double latStart = -90, latEnd = 90;

        if (zoomLevel < 10) {
            double floor = Math.floor(endLat);
            double increment = getIncrementor(zoomLevel);
            while (latStart < floor) {
                latStart += increment;
            }
            double ceil = Math.ceil(startLat);
            while (latEnd > ceil) {
                latEnd -= increment;
            }
            latStart = latStart < -90 ? -90 : latStart;
            latEnd = latEnd > 90 ? 90 : latEnd;
            return new double[]{latStart, latEnd};

        }
        // From zoom 10 a bound starts at 0 when the view lies wholly on one side of the equator,
        // and otherwise at a pole. The steps of every zoom from 2 up then refine it, each moving
        // the bound toward the view while it stays more than one step outside. The bound ends less
        // than one finest step beyond the edge.
        latStart = endLat > 0 ? 0 : -90;
        latEnd = startLat < 0 ? 0 : 90;
        for (int zoom = 2; zoom <= zoomLevel; zoom++) {
            double increment = getIncrementor(zoom);
            while (latStart < endLat - increment) {
                latStart += increment;
            }
            while (latEnd > startLat + increment) {
                latEnd -= increment;
            }
        }
        return new double[]{latStart, latEnd};
    }

    /**
     * Calculate longitude range for drawing grid lines.
     *
     * @param zoomLevel Map view zoom level
     * @return [eastern bound, western bound]
     */
    private double[] getStartEndPointsWE(double startLon, double endLon, int zoomLevel) {
        // Called with the west edge first and the east edge second, it returns the eastern value
        // in element 0. Example below zoom 10 with zoom 5 (step 3), west 10.4 and east 20.6:
        // startLonEnd falls from 180 to 9, the first value not above floor(10.4)=10, and
        // startLonStart is ceil(20.6)=21, giving lines from 9 to 21.
        double increment = getIncrementor(zoomLevel);
        double startLonStart = -180, startLonEnd = 180;
        if (zoomLevel < 10) {
            double floor = Math.floor(startLon);
            while (startLonEnd > floor) {
                startLonEnd -= increment;
            }
            startLonStart = Math.ceil(endLon);
            while (startLonStart < endLon) {
                startLonStart += increment;
            }
            startLonStart = startLonStart > 180 ? 180 : startLonStart;
            startLonEnd = startLonEnd < -180 ? -180 : startLonEnd;
            return new double[]{startLonStart, startLonEnd};
        }
        // From zoom 10 the latitude refinement is mirrored. The eastern value starts at 0 when the
        // view is wholly west of the prime meridian, otherwise at 180, and steps down. The western
        // value starts at 0 or -180 and steps up.
        startLonStart = endLon < 0 ? 0 : 180;
        startLonEnd = startLon > 0 ? 0 : -180;
        for (int zoom = 2; zoom <= zoomLevel; zoom++) {
            increment = getIncrementor(zoom);
            while (startLonStart > endLon + increment) {
                startLonStart -= increment;
            }
            while (startLonEnd < startLon - increment) {
                startLonEnd += increment;
            }
        }
        return new double[]{startLonStart, startLonEnd};
    }

    /**
     * Where the labels of Longitude lines are placed
     *
     * @param boolHeight True = near the north edge. False = near the south edge
     */
    public void setLabelsOnNorth(boolean boolHeight) {
        labelsOnNorth = boolHeight;
    }

    /**
     * Where the labels of Latitude lines are placed
     *
     * @param boolWidth True = near the east edge. False = near the west edge
     */
    public void setLabelsOnEast(boolean boolWidth) {
        labelsOnEast = boolWidth;
    }


    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Shadow passes draw nothing; the grid is drawn only in the normal pass.
        if (shadow) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        // A new folder with new markers is built on every draw, so the previous one is detached
        // first.
        if (gridOverlay != null) {
            gridOverlay.onDetach(mapView);
        }
        gridOverlay = getLatLonGrid(mapView);
        gridOverlay.draw(canvas, mapView, shadow);
    }


    public FolderOverlay getLatLonGrid(MapView mapView) {
        BoundingBox boundingBox = mapView.getBoundingBox();
        int zoomLevel = mapView.getZoomLevel();

        FolderOverlay gridOverlay = new FolderOverlay();

        // Below zoom 2 the returned folder is empty and no grid is drawn.
        if (zoomLevel >= 2) {
            boolean wrappingEntireGlobe = false;
            double startLon, startLat, endLon, endLat;

            endLat = boundingBox.getLatNorth();
            startLat = boundingBox.getLatSouth();
            endLon = boundingBox.getLonEast();
            startLon = boundingBox.getLonWest();

            // A box whose north edge lies below its south edge yields an empty grid.
            if (endLat < startLat) {
                return gridOverlay;
            }

            // A negative east edge with a positive west edge means the view crosses ±180; the
            // extra loops further down handle that case.
            wrappingEntireGlobe = endLon < 0 && startLon > 0;

            double increment = getIncrementor(zoomLevel);

            double[] horizontalPoints = getStartEndPointsNS(endLat, startLat, zoomLevel);

            // Each latitude line spans the box from the east edge to the west edge. Only positive
            // values get N, so 0 is labelled S.
            for (double boundLat = horizontalPoints[0]; boundLat <= (horizontalPoints[1]); boundLat += increment) {

                Polyline line = new Polyline();
                line.setWidth(lineWidth);
                line.setColor(lineColor);

                List<GeoPoint> points = new ArrayList<GeoPoint>();
                points.add(new GeoPoint(boundLat, endLon));
                points.add(new GeoPoint(boundLat, startLon));
                line.setPoints(points);
                gridOverlay.add(line);

                Marker m;
                m = new Marker(mapView);
                applyMarkerAttributes(m);

                String lat = decimalFormat.format(boundLat) + (boundLat > 0 ? "N" : "S");
                m.setTitle(lat);
                m.setTextIcon(lat);
                GeoPoint gp;
                // Labels sit increment/labelOffsetDivisor degrees inside the chosen edge; at zoom
                // 7 (step 1) with divisor 4 that is 0.25 degrees.
                if (labelsOnEast) {
                    gp = new GeoPoint(boundLat, endLon - increment / (double) labelOffsetDivisor);
                } else {
                    gp = new GeoPoint(boundLat, startLon + increment / (double) labelOffsetDivisor);
                }
                m.setPosition(gp);
                gridOverlay.add(m);
            }

            // eastLong takes element 1, the snapped western value, and westLong takes element 0,
            // the eastern one, so the loop below steps from west to east.
            double[] verticalPoints = getStartEndPointsWE(startLon, endLon, zoomLevel);
            double eastLong = verticalPoints[1];
            double westLong = verticalPoints[0];
            // Each longitude line spans the box from the north edge to the south edge, and its
            // label is rotated -90 degrees. Only positive values get E, so 0 is labelled W.
            for (double boundLat = eastLong; boundLat <= westLong; boundLat += increment) {
                Polyline line = new Polyline();
                line.setWidth(lineWidth);
                line.setColor(lineColor);

                List<GeoPoint> points = new ArrayList<GeoPoint>();
                points.add(new GeoPoint(endLat, boundLat));
                points.add(new GeoPoint(startLat, boundLat));
                line.setPoints(points);
                gridOverlay.add(line);

                Marker m;
                m = new Marker(mapView);
                applyMarkerAttributes(m);
                m.setRotation(-(90f));

                String lon = decimalFormat.format(boundLat) + (boundLat > 0 ? "E" : "W");
                m.setTitle(lon);
                m.setTextIcon(lon);
                if (labelsOnNorth) {
                    m.setPosition(new GeoPoint(endLat - increment / (double) labelOffsetDivisor, boundLat));
                } else {
                    m.setPosition(new GeoPoint(startLat + increment / (double) labelOffsetDivisor, boundLat));
                }
                gridOverlay.add(m);
            }

            // When the box crosses ±180, lines are drawn from the western start up to 180 and from
            // -180 up to the eastern end, since that range does not rise across the crossing.
            if (wrappingEntireGlobe) {
                // Draws lines only; the last loop adds this side's labels and stops below 180, so
                // no label sits at 180 itself.
                for (double boundLat = eastLong; boundLat <= 180; boundLat += increment) {
                    Polyline line = new Polyline();
                    line.setWidth(lineWidth);
                    line.setColor(lineColor);

                    List<GeoPoint> points = new ArrayList<GeoPoint>();
                    points.add(new GeoPoint(endLat, boundLat));
                    points.add(new GeoPoint(startLat, boundLat));
                    line.setPoints(points);
                    gridOverlay.add(line);
                }

                // Draws lines and labels on the negative side of the crossing, from -180 up to
                // westLong.
                for (double boundLat = -180; boundLat <= westLong; boundLat += increment) {
                    Polyline line = new Polyline();
                    line.setWidth(lineWidth);
                    line.setColor(lineColor);

                    List<GeoPoint> points = new ArrayList<GeoPoint>();
                    points.add(new GeoPoint(endLat, boundLat));
                    points.add(new GeoPoint(startLat, boundLat));
                    line.setPoints(points);
                    gridOverlay.add(line);

                    Marker m;
                    m = new Marker(mapView);
                    applyMarkerAttributes(m);
                    m.setRotation(-(90f));

                    String lon = decimalFormat.format(boundLat) + (boundLat > 0 ? "E" : "W");
                    m.setTitle(lon);
                    m.setTextIcon(lon);
                    if (labelsOnNorth) {
                        m.setPosition(new GeoPoint(endLat - increment / (double) labelOffsetDivisor, boundLat));
                    } else {
                        m.setPosition(new GeoPoint(startLat + increment / (double) labelOffsetDivisor, boundLat));
                    }
                    gridOverlay.add(m);
                }


                for (double boundLat = eastLong; boundLat < 180; boundLat += increment) {

                    Marker m;
                    m = new Marker(mapView);
                    applyMarkerAttributes(m);
                    m.setRotation(-(90f));

                    String lon = decimalFormat.format(boundLat) + (boundLat > 0 ? "E" : "W");
                    m.setTitle(lon);
                    m.setTextIcon(lon);
                    if (labelsOnNorth) {
                        m.setPosition(new GeoPoint(endLat - increment / (double) labelOffsetDivisor, boundLat));
                    } else {
                        m.setPosition(new GeoPoint(startLat + increment / (double) labelOffsetDivisor, boundLat));
                    }
                    gridOverlay.add(m);
                }
            }
        }
        // Each call returns a new folder, and draw keeps it in gridOverlay.
        return gridOverlay;
    }

    /**
     * Like the other style setters, this affects only markers and lines built at the next draw.
     */
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * The default format prints up to five decimals and drops trailing zeros.
     */
    public void setDecimalFormatter(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public void setFontColor(@ColorInt int fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontSizeDp(short fontSize) {
        this.fontSizeDp = fontSize;
    }

    public void setLineColor(@ColorInt int lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Changes both line spacing and label inset, since both use the same increment.
     */
    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;

    }
}
