/*
 * Orders map zones by name with case-sensitive String.compareTo; a null name throws.
 */
package com.belvaren.alert.db;

import com.belvaren.map.model.MapZone;

import java.util.Comparator;

final class ZoneNameComparator implements Comparator<MapZone> {
    // order by zone name
    @Override
    public int compare(MapZone zone1, MapZone zone2) {
        return zone1.getName().compareTo(zone2.getName());
    }
}
