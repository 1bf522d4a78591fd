/*
 * When an UpdateMapZonesTask finishes, marks two zones, given as fixed numbers turned into decimal
 * strings, as displayed in ZoneDbUtil. A failure is logged under DemoMode's tag; progress reports
 * are ignored.
 */
package com.belvaren.util;

import android.util.Log;

import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.map.util.UpdateMapZonesTask;
import com.belvaren.alert.db.ZoneDbUtil;

final class ZoneDbUpdateListener implements UpdateMapZonesTask.ProgressListener {
    @Override
    public void onTaskFinished(UpdateMapZonesTask task) {
        try {
            ZoneDbUtil.setZoneDisplayed(Long.toString(8675309867L), true);
            ZoneDbUtil.setZoneDisplayed(Long.toString(86753098672L), true);

        } catch (ZoneDbUtilException e) {
            Log.e(DemoMode.TAG, "Unable to update zone db entries.", e);
        }
    }

    @Override
    public void onProgress(int value) {

    }
}
