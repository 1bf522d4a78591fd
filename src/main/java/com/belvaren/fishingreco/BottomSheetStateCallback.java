/*
 * Reacts to bottom-sheet state changes on FishRecommendationsActivity. For expanded and collapsed
 * states it swaps the expand icon and resizes the spacer through setSpaceHeight. After any state
 * it recomputes the lat/lon grid and redraws the map.
 */
package com.belvaren.fishingreco;

import android.view.View;

import androidx.annotation.NonNull;

import com.belvaren_marlin.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

class BottomSheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    final FishRecommendationsActivity activity;

    BottomSheetStateCallback(FishRecommendationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        // Hidden and settling states change neither the icon nor the spacer but still reach the
        // grid refresh below.
        switch (newState) {
            case BottomSheetBehavior.STATE_HIDDEN:
                break;

            // When expanded, the icon shows the collapse arrow and the spacer takes the sheet's
            // current pixel height.
            case BottomSheetBehavior.STATE_EXPANDED:
                if (activity.expandIcon != null) {
                    activity.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_expand_more_black_48dp));
                }
                activity.setSpaceHeight("BOTTOM_SHEET_HEIGHT", bottomSheet.getHeight());
                break;

            case BottomSheetBehavior.STATE_COLLAPSED:
                if (activity.expandIcon != null) {
                    activity.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_expand_less_black_48dp));
                }
                activity.setSpaceHeight("ACTION_BAR_HEIGHT", null);
                break;

            // Dragging resets the spacer to the action-bar size exactly as collapsing does,
            // passing null in place of a height.
            case BottomSheetBehavior.STATE_DRAGGING:
                activity.setSpaceHeight("ACTION_BAR_HEIGHT", null);
                break;

            case BottomSheetBehavior.STATE_SETTLING:
                break;

        }
        // Runs for every state, so the grid follows each layout change; the redraw is skipped
        // while mapView is unset.
        activity.updateLatLonGrid();
        if (activity.mapView != null) {
            activity.mapView.invalidate();
        }
    }

    /**
     * Slide offsets are ignored, so only state changes drive the layout.
     */
    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        return;
    }
}
