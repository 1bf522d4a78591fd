/*
 * Maps each of the seven pin icon keys to the string resource that describes it, backing
 * MapConstants.PIN_ICON_DESCRIPTIONS; its keys match those in PinIconKeyList and
 * PinIconDrawableMap.
 */
package com.belvaren.map.util;

import com.belvaren_marlin.R;

import java.util.HashMap;

final class PinIconDescriptionMap extends HashMap<String, Integer> {

    PinIconDescriptionMap() {
        put(MapConstants.DEFAULT_PIN_ICON_KEY, R.string.pin_icon_default_description);
        put("PIN_ICON_ALERT_KEY", R.string.pin_icon_alert_description);
        put("PIN_ICON_GOOD_FISHING_KEY", R.string.pin_icon_good_fishing_description);
        put("PIN_ICON_BAD_FISHING_KEY", R.string.pin_icon_bad_fishing_description);
        put("PIN_ICON_ARTIFICIAL_FADS_KEY", R.string.pin_icon_fads_description);
        put("PIN_ICON_FISHING_EQUIPMENT_KEY", R.string.pin_icon_fishing_equip_description);
        put("PIN_ICON_HAZARD_KEY", R.string.pin_icon_hazard);
    }
}
