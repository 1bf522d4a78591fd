package com.belvaren.ui.fragment;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.belvaren_marlin.R;

//When the checkbox is clicked.

class ToggleBoxClickListener implements View.OnClickListener {
    final ContactDetailsFragment owner;

    ToggleBoxClickListener(ContactDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // see if the toggle was set on or off and change the image
        if (owner.emergencyStatus == 0) {
            owner.emergencyButton.setBackground(ContextCompat.getDrawable(owner.getContext(), R.drawable.btn_box_blue_on));
            owner.emergencyStatus = 1;
        } else {
            owner.emergencyButton.setBackground(ContextCompat.getDrawable(owner.getContext(), R.drawable.btn_box_blue_off));
            owner.emergencyStatus = 0;
        }
    }
}
