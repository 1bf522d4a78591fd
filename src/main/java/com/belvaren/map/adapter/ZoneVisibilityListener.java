/*
 * Handles the visibility switch in ZoneAdapter2 rows. It reads the zone and the row position from
 * the button's tags. Only when the new state differs from the zone's active flag does it write the
 * state through ZoneDbUtil, show a toast and update the entry in the owner's visibleZones. If the
 * database write fails, the error is logged and the switch is set back.
 */
package com.belvaren.map.adapter;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.CLSAApplication;
import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren.map.model.MapZone;
import com.belvaren_marlin.R;

class ZoneVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    final ZoneAdapter2 owner;

    ZoneVisibilityListener(ZoneAdapter2 owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object object = buttonView.getTag(R.id.TAG_ZONE);
        Object positionObject = buttonView.getTag(R.id.TAG_VIEW_POSITION);
        if (object != null && positionObject != null) {
            MapZone zone = (MapZone) object;
            // This check makes the rollback below a no-op: reverting sets the switch back to the
            // zone's current active value, which this check then skips.
            if (zone.isActive() != isChecked) {
                try {
                    int position = (Integer) positionObject;
                    if (isChecked) {
                        ZoneDbUtil.setZoneDisplayed(zone.getId(), true);
                        Toast.makeText(CLSAApplication.getContext(), R.string.zone_displayed_toast, Toast.LENGTH_SHORT).show();
                        owner.visibleZones.get(position).setActive(true);
                    } else {
                        ZoneDbUtil.setZoneDisplayed(zone.getId(), false);
                        Toast.makeText(CLSAApplication.getContext(), R.string.zone_not_displayed_toast, Toast.LENGTH_SHORT).show();
                        owner.visibleZones.get(position).setActive(false);

                    }

                } catch (ZoneDbUtilException e) {
                    AppLogger.errorWithStackTrace(ZoneAdapter2.TAG, e.getMessage(), e);
                    buttonView.setChecked(!isChecked);
                }
            }
        }
    }
}
