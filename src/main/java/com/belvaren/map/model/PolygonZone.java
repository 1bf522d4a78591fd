/*
 * Polygon-shaped zone that turns its parsed point lists into ZonePolygon overlays and answers
 * point-in-zone and detail-text queries. getPolygons builds the overlays on first use, one per
 * point list, and caches them; buildOverlays and setFillColor both go through it, so either call
 * triggers the label parse. The fill colour is kept in a field so overlays built later pick up a
 * colour set earlier. containsLocation reads the point lists directly and creates no overlays.
 */
package com.belvaren.map.model;

import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import com.belvaren.CLSAApplication;
import com.belvaren.map.util.MapFileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PolygonZone extends AbstractZone
{
    private static final int DEFAULT_FILL_COLOR = 0x12121212;

    protected String code;

    protected String provider;

    protected int fillColor = DEFAULT_FILL_COLOR;

    protected List<ZonePolygon> polygons;

    public PolygonZone(String id, String name, String description, String family, String type, String relevantRegion, String pointOfContact,
            Calendar dateStart, Calendar dateExpires, int version, String label, boolean active, String code, String provider)
    {
        super(id, name, description, family, type, relevantRegion, pointOfContact, dateStart, dateExpires, version, label, active);
        setCode(code);
        setProvider(provider);
    }

    @Override
    public void buildOverlays()
    {
        // Called to build overlays ahead of display; the returned list is discarded because
        // getPolygons caches it.
        this.getPolygons();
    }

    /**
     * @param provider
     *            the provider to set
     */
    protected void setProvider(String provider)
    {
        this.provider = provider;
    }

    /**
     * @return a multi-line description of the non-empty zone fields
     */
    public String getDetails()
    {
        final StringBuilder sb = new StringBuilder();
        // Null or empty fields are left out; for example a zone with name North, type Grid and
        // nothing else yields Zone Name North, a newline, Type Grid, a newline.
        if (!TextUtils.isEmpty(getName()))
        {
            sb.append("Zone Name ").append(getName()).append("\n");
        }
        if (!TextUtils.isEmpty(getDescription()))
        {
            sb.append("Description ").append(getDescription()).append("\n");
        }
        if (!TextUtils.isEmpty(getFamily()))
        {
            sb.append("Family ").append(getFamily()).append("\n");
        }
        if (!TextUtils.isEmpty(getType()))
        {
            sb.append("Type ").append(getType()).append("\n");
        }
        if (!TextUtils.isEmpty(getRelevantRegion()))
        {
            sb.append("Relevant Region ").append(getRelevantRegion()).append("\n");
        }
        if (!TextUtils.isEmpty(getPointOfContact()))
        {
            sb.append("Point Of Contact ").append(getPointOfContact()).append("\n");
        }
        return sb.toString();
    }

    // ---------------------
    // Accessors and Mutators

    /**
     * @return the code
     */
    public String getCode()
    {
        return this.code;
    }

    /**
     * @return the provider
     */
    public String getProvider()
    {
        return this.provider;
    }

    /*
     * @return the polygons
     */
    public List<ZonePolygon> getPolygons()
    {
        // Built once; later colour changes reach these cached overlays through setFillColor rather
        // than through a rebuild.
        if (this.polygons == null)
        {
            this.polygons = new ArrayList<ZonePolygon>();
            for (final List<GeoPoint> points : this.loadZonePoints())
            {
                // Each ring gets its own overlay pointing back to this zone, so all overlays of a
                // multi-ring zone report the same zone id.
                final ZonePolygon polygonOverlay = new ZonePolygon(CLSAApplication.getContext(), this);
                polygonOverlay.setPoints(points);
                polygonOverlay.setFillColor(this.fillColor);
                // red stroke color
                polygonOverlay.setStrokeColor(Color.RED);
                polygonOverlay.setStrokeWidth(2.0f);
                this.polygons.add(polygonOverlay);
            }
        }
        return this.polygons;
    }

    public void resetFillColor()
    {
        // Puts every existing overlay back to the constructor's default fill.
        setFillColor(DEFAULT_FILL_COLOR);
    }

    /**
     * @param color
     *            the fillColor to set
     */
    public void setFillColor(int color)
    {
        this.fillColor = color;
        // Calling this before any overlay exists makes getPolygons build them, which parses the
        // label.
        for (final ZonePolygon p : getPolygons())
        {
            p.setFillColor(this.fillColor);
        }
    }

    /**
     * @param code
     *            the code to set
     */
    protected void setCode(String code)
    {
        this.code = code;
    }

    /**
     * Does at least one polygon contain the specified location?
     * 
     * @param location
     * @return
     */
    public boolean containsLocation(Location location)
    {
        // Returns on the first ring that contains the location; a zone with no rings returns
        // false.
        for (final List<GeoPoint> curPoints : this.loadZonePoints())
        {
            if (MapFileUtils.isLocationInPolygon(location, curPoints))
            {
                return true;
            }
        }
        return false;
    }

}
