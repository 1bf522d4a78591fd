/*
 * Gives the owner's input field left and right margins of twice the vertical activity margin, with
 * zero top and bottom.
 */
package com.belvaren.ui.fragment;

import android.view.ViewGroup;

import com.belvaren_marlin.R;

class MarginAdjustRunnable implements Runnable {

    final AddAlertTypeDialogFragment owner;

    MarginAdjustRunnable(AddAlertTypeDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final int verticalMarginPx = (int) owner.getResources().getDimension(R.dimen.activity_vertical_margin);
        // For example, a 16 px vertical margin gives 32 px on each side; the float from
        // getDimension is truncated first.
        final int sideMarginFix = verticalMarginPx * 2;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) owner.input.getLayoutParams();
        params.setMargins(sideMarginFix, 0, sideMarginFix, 0);
    }
}
