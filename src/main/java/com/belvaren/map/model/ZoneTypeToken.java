/*
 * Subclassing TypeToken lets getType return the full List<List<GeoPoint>> type for Gson
 * registration.
 */
package com.belvaren.map.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.osmdroid.util.GeoPoint;

class ZoneTypeToken extends TypeToken<List<List<GeoPoint>>>
{
	final AbstractZone zone; 

	ZoneTypeToken(AbstractZone zone)
	{
		this.zone = zone;
	}	
}
