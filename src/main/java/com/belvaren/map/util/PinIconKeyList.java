/*
 * Lists the seven pin icon keys in a fixed order, default first, for MapConstants.PIN_ICON_KEYS.
 */
package com.belvaren.map.util;

import java.util.ArrayList;

final class PinIconKeyList extends ArrayList<String> {

    PinIconKeyList() {
        add(MapConstants.DEFAULT_PIN_ICON_KEY);
        add("PIN_ICON_ALERT_KEY");
        add("PIN_ICON_GOOD_FISHING_KEY");
        add("PIN_ICON_BAD_FISHING_KEY");
        add("PIN_ICON_ARTIFICIAL_FADS_KEY");
        add("PIN_ICON_FISHING_EQUIPMENT_KEY");
        add("PIN_ICON_HAZARD_KEY");
    }
}
