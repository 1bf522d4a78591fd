/*
 * Shows the date-time warning container of HomeActivity when the debug switch is checked, hides it
 * when unchecked, and stores the state under NE_DEBUG.
 */
package com.belvaren.ui;

import android.view.View;
import android.widget.CompoundButton;

class HomeDebugCheckListener implements CompoundButton.OnCheckedChangeListener{

    final HomeActivity activity;
    HomeDebugCheckListener(HomeActivity activity){this.activity=activity;}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.dateTimeWarningContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        this.activity.neDebugPrefs.putBoolean("NE_DEBUG", isChecked);
    }
}
