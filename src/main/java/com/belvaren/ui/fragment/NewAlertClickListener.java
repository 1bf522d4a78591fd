package com.belvaren.ui.fragment;

import android.view.View;

class NewAlertClickListener implements View.OnClickListener {

    private final AlertMainFragment fragment;

    NewAlertClickListener(AlertMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The click opens the alert type choice.
        this.fragment.showAlertChooseType();
    }
}
