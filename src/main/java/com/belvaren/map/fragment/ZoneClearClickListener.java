/*
 * On click, hides any soft keyboard and passes the zone adapter's current zones to the zone search
 * fragment's listener.
 */
package com.belvaren.map.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ZoneClearClickListener implements View.OnClickListener {
    final ZoneSearchFragment owner;

    ZoneClearClickListener(ZoneSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        // The focused view supplies the window token. With nothing focused there is no keyboard to
        // hide, so this step is skipped and the zones are still passed on.
        if (owner.getActivity().getCurrentFocus() != null) {
            ((InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(owner.getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        owner.listener.onZonesChanged(owner.zoneAdapter.getZones());
    }
}
