/*
 * Toggles the fragment's silentAlertSelection flag and swaps the clicked view's background to
 * match.
 */
package com.belvaren.ui.fragment;

import android.view.View;

import com.belvaren_marlin.R;

class BoxToggleClickListener implements View.OnClickListener {
    final ChooseContactsFragment fragment;

    BoxToggleClickListener(ChooseContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Only 0 counts as off: 0 becomes 1 with the on drawable, and any other value resets to 0
        // with the off drawable.
        if (fragment.silentAlertSelection == 0) {
            v.setBackground(androidx.core.content.ContextCompat.getDrawable(fragment.getActivity(), R.drawable.btn_box_blue_on));
            fragment.silentAlertSelection = 1;
        } else {
            v.setBackground(androidx.core.content.ContextCompat.getDrawable(fragment.getActivity(), R.drawable.btn_box_blue_off));
            fragment.silentAlertSelection = 0;
        }
    }
}
