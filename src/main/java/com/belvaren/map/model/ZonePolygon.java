/*
 * Osmdroid polygon overlay that remembers the PolygonZone it was built for and passes confirmed
 * taps to an optional listener. Equality and hashing follow the zone id, so all overlays of one
 * zone compare equal.
 */
package com.belvaren.map.model;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public class ZonePolygon extends Polygon {

	public interface ZoneTapListener {
		boolean onTap(MotionEvent e, MapView mapView, boolean contained);
	}
	
	private PolygonZone zone;
	
	private ZoneTapListener tapListener;
	
	
	public ZonePolygon(Context context, PolygonZone zone) {
		super();
		this.zone = zone;
		tapListener = null;
	}
	
	public PolygonZone getZone() {
		return this.zone;
	}
	
	public String getZoneId() {
		return this.zone != null ? this.zone.getId() : null;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o == this) return true;
		if (o instanceof ZonePolygon) {
			ZonePolygon zp = (ZonePolygon)o;
			// Equal only when both ids are non-null and match; with a null id only the same
			// instance counts as equal, which is why hashCode falls back to identity there.
			return zp.getZoneId() != null && zp.getZoneId().equals( getZoneId() ); 
		} 
		return false;
	}

	@Override
	public int hashCode() {
		String id = getZoneId();
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		// With no listener the tap is not consumed; otherwise the listener gets whether the tap
		// point lies inside this polygon and its answer is returned.
		return tapListener != null && tapListener.onTap(e, mapView, contains(e));
	}
	
	public void setTapListener(ZoneTapListener tapListener) {
		this.tapListener = tapListener;
	}
}
