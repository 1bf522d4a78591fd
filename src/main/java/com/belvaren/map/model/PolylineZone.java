/*
 * Line-shaped zone that draws its point lists as osmdroid polylines and checks whether a given
 * segment crosses any of them. getPolylines creates one styled Polyline per point list on first
 * use and caches them. intersects walks consecutive point pairs of each list and asks one shared
 * JTS line intersector, created lazily, whether that pair's segment meets the given segment.
 */
package com.belvaren.map.model;

import com.belvaren.CLSAApplication;
import com.belvaren_marlin.R;
import com.vividsolutions.jts.algorithm.RobustLineIntersector;
import com.vividsolutions.jts.algorithm.LineIntersector;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public class PolylineZone extends AbstractZone
{
    protected String code;

    protected List<Polyline> polylines;

    /**
     * One instance serves every test; computeIntersection stores its result inside it, so each
     * compute must be followed by its own hasIntersection with no other use in between.
     */
    protected LineIntersector lineIntersector;

	public PolylineZone(String id, String name, String description, String family, String type, String relevantRegion, String pointOfContact,
	        Calendar dateStart, Calendar dateExpires, int version, String label, boolean active, String code)
	{
		super(id, name, description, family, type, relevantRegion, pointOfContact, dateStart, dateExpires, version, label, active);
		this.setCode(code);
	}

	@Override
	public void buildOverlays()
	{
		// Builds and caches the polylines ahead of display; the returned list is not needed here.
		this.getPolylines();
	}



	/**
	 * @return the lazily created line intersector
	 */
	protected LineIntersector getLineIntersector()
	{
		if (this.lineIntersector == null)
		{
			this.lineIntersector = new RobustLineIntersector();
		}
		return this.lineIntersector;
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
	 * @return the polylines
	 */
	public List<Polyline> getPolylines()
	{
		if (this.polylines == null)
		{
			this.polylines = new ArrayList<Polyline>();
			for (final List<GeoPoint> points : this.loadZonePoints())
			{
				final Polyline customLine = new Polyline();
				customLine.setPoints(points);
				// The colour is read from app resources for each polyline built.
				customLine.setColor(CLSAApplication.getContext().getResources().getColor(R.color.color_zone_line));
				customLine.setWidth(3.0f);
				this.polylines.add(customLine);
			}
		}
		return this.polylines;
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
	 * Does the segment between the two points cross any segment of this zone's lines?
	 */
	public boolean intersects(GeoPoint left, GeoPoint right)
	{
		// Coordinates are E6 integer degrees (degrees times one million) treated as plane x and y,
		// latitude first; the zone points below use the same mapping so both segments share one
		// space.
		final Coordinate coord1 = new Coordinate(left.getLatitudeE6(), left.getLongitudeE6());
		final Coordinate coord2 = new Coordinate(right.getLatitudeE6(), right.getLongitudeE6());	
		for (final List<GeoPoint> points : this.loadZonePoints())
		{
			// A list needs at least two points to form a segment; shorter lists are skipped.
			if (points.size() > 1)
			{
				// each pair of consecutive points is one segment
				for (int idx = 0; idx < points.size() - 1;)
				{
					// idx advances inside the body, so n points give n-1 segments; for points A,
					// B, C the pairs tested are A-B and B-C.
					final GeoPoint p1 = points.get(idx);
					idx++;
					final GeoPoint p2 = points.get(idx);

					final Coordinate coord3 = new Coordinate(p1.getLatitudeE6(), p1.getLongitudeE6());
					final Coordinate coord4 = new Coordinate(p2.getLatitudeE6(), p2.getLongitudeE6());
					
					if (this.segmentIntersects(coord1, coord2, coord3, coord4))
					{
						// Stops at the first crossing found in any list.
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean segmentIntersects(Coordinate c1, Coordinate c2, Coordinate d1, Coordinate d2)
	{
		boolean intersects = false;
		final LineIntersector lineIntersector = this.getLineIntersector();
		lineIntersector.computeIntersection(c1, c2, d1, d2);
		intersects = lineIntersector.hasIntersection();
		return intersects;
	}

}
