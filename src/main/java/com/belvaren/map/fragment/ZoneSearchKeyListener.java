/*
 * Makes Enter or D-pad centre in the zone search field hide the keyboard and clear the search
 * text.
 */
package com.belvaren.map.fragment;

import android.view.KeyEvent;
import android.view.View;

class ZoneSearchKeyListener implements View.OnKeyListener {
    final ZoneSearchFragment owner;

    ZoneSearchKeyListener(ZoneSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only key-down events are consumed. The matching key-up and every other key return false
        // and go to the field's default handling.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    ZoneSearchFragment.hideKeyboard(owner.getActivity(), view);
                    owner.searchView.setText("");
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
