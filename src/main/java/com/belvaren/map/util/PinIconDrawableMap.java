/*
 * Maps each of the seven pin icon keys to its drawable resource id, backing
 * MapConstants.PIN_ICON_DRAWABLES; a key added to PinIconKeyList without an entry here returns
 * null from get.
 */
package com.belvaren.map.util;

import com.belvaren_marlin.R;

import java.util.HashMap;

final class PinIconDrawableMap extends HashMap<String, Integer> {

    PinIconDrawableMap() {
        put(MapConstants.DEFAULT_PIN_ICON_KEY, R.drawable.ic_pin_default);
        put("PIN_ICON_ALERT_KEY", R.drawable.ic_pin_alert);
        put("PIN_ICON_GOOD_FISHING_KEY", R.drawable.ic_pin_good_fishing);
        put("PIN_ICON_BAD_FISHING_KEY", R.drawable.ic_pin_bad_fishing);
        put("PIN_ICON_ARTIFICIAL_FADS_KEY", R.drawable.ic_pin_fads);
        put("PIN_ICON_FISHING_EQUIPMENT_KEY", R.drawable.ic_pin_fishing_equip);
        put("PIN_ICON_HAZARD_KEY", R.drawable.ic_pin_hazards);
    }
}
