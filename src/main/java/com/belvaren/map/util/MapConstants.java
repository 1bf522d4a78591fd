/*
 * Holds shared map values: the folder layout under the app's root directory, zoom and cache
 * limits, zone labels, preference keys, and the pin icon catalogue. The pin icon key list,
 * description map and drawable map are built once when the class loads, from this package's helper
 * collection classes. All three use the same key strings, so any key taken from the list can look
 * up both its text and its icon.
 */
package com.belvaren.map.util;

import com.belvaren.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MapConstants {

    public static final String MAP_DB_VERSION = "2";

    public static final String DEFAULT_PIN_ICON_KEY = "PIN_ICON_DEFAULT_KEY";
    /**
     * These private keys repeat, as literals, the strings the pin icon collection classes put in;
     * changing a value here without changing those classes would make the keys disagree.
     */
    private static final String ALERT_PIN_ICON_KEY = "PIN_ICON_ALERT_KEY";
    private static final String ARTIFICIAL_FADS_PIN_ICON_KEY = "PIN_ICON_ARTIFICIAL_FADS_KEY";
    private static final String FISHING_EQUIPMENT_PIN_ICON_KEY = "PIN_ICON_FISHING_EQUIPMENT_KEY";
    private static final String GOOD_FISHING_PIN_ICON_KEY = "PIN_ICON_GOOD_FISHING_KEY";
    private static final String BAD_FISHING_PIN_ICON_KEY = "PIN_ICON_BAD_FISHING_KEY";
    private static final String HAZARD_PIN_ICON_KEY = "PIN_ICON_HAZARD_KEY";

    public static final String MBTILES_CACHE_FILE_NAME = "cmap_cache.mbtiles";
    public static final int MIN_ZOOM_LEVEL = 3;
    public static final int MAX_TILE_CACHE_SIZE = 20000;

    /**
     * All map folders hang off THORIUM_DIR_PATH, for example THORIUM_DIR_PATH + "/maps/zones" for ZONES_DIR.
     */
    private static final String MAPS_DIR = AppConstants.THORIUM_DIR_PATH + File.separator + "maps";
    /**
     * Each path is a plain string built with File.separator; nothing here creates the folders,
     * though UpdateMapZonesTask makes ZONES_DIR when it first moves a file there.
     */
    public static final String ZONES_DIR = MAPS_DIR + File.separator + "zones";
    public static final String ZONE_LIST_DIR = MAPS_DIR + File.separator + "zonelist";
    public static final String MBTILES_DIR = MAPS_DIR + File.separator + "mbtiles";
    public static final String CMAP_CACHE_FILE = MBTILES_DIR + File.separator + MBTILES_CACHE_FILE_NAME;

    public static final String ZONE_NAME_LABEL = "Zone Name ";
    public static final String DESCRIPTION_LABEL = "Description ";
    public static final String FAMILY_LABEL = "Family ";
    public static final String TYPE_LABEL = "Type ";
    public static final String RELEVANT_REGION_LABEL = "Relevant Region ";
    public static final String POINT_OF_CONTACT_LABEL = "Point Of Contact ";

    public static final int DEFAULT_ZOOM_LEVEL = 5;

    public static final String SHARE_LOCATION_MAIL_BODY_KEY = "SHARE_CURRENT_LOCATION_INFO_BY_MAIL_BODY";

    public static final int DEFAULT_SPAN = 3;
    public static final int MAX_SPAN = 5;

    public static final int MAX_ZONE_RESULTS = 50;

    public static final String FILTER_REGION_PREF_KEY = "SHARED_PREF_KEY_FILTER_REGION";
    public static final String FILTER_FAMILY_PREF_KEY = "SHARED_PREF_KEY_FILTER_FAMILY";
    public static final String FILTER_TYPE_PREF_KEY = "SHARED_PREF_KEY_FILTER_TYPE";
    public static final String FILTER_DISPLAYED_PREF_KEY = "SHARED_PREF_KEY_FILTER_DISPLAYED";
    /**
     * Filter flags are kept as the strings "0" and "1", not as booleans.
     */
    public static final String FILTER_OFF_VALUE = "0";
    public static final String FILTER_ON_VALUE = "1";

    public static final int[] CHECKSUM_VALUES = {
            -2019296750,
            1728033298,
            -251946734,
            -436405998,
            -1910199790,
            -287323118,
            -1112091374,
            -37376750,
            33554194,
            -1385502190
    };

    /**
     * PIN_ICON_KEYS fixes the order of the seven keys, default first; for each of those keys the
     * two maps give a string resource id and a drawable resource id.
     */
    public static final ArrayList<String> PIN_ICON_KEYS = new PinIconKeyList();
    public static final HashMap<String, Integer> PIN_ICON_DESCRIPTIONS = new PinIconDescriptionMap();
    public static final HashMap<String, Integer> PIN_ICON_DRAWABLES = new PinIconDrawableMap();

    /**
     * The constructor is private because the class only carries static values.
     */
    private MapConstants() {
    }
}
