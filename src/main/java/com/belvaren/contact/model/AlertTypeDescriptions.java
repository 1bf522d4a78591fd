/*
 * Maps each of three alert-type string resource ids to the resource id of its description, filled
 * once in the constructor.
 */
package com.belvaren.contact.model;

import com.belvaren_marlin.R;

import java.util.HashMap;

final class AlertTypeDescriptions extends HashMap<Integer, Integer> {

    AlertTypeDescriptions() {

        put(R.string.alert_type_pan_pan, R.string.alert_type_pan_pan_description);
        put(R.string.alert_type_may_day, R.string.alert_type_may_day_description);
        put(R.string.alert_type_mob, R.string.alert_type_mob_description);
    }
}
