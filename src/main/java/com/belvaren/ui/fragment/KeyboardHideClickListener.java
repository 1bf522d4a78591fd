package com.belvaren.ui.fragment;

import android.view.View;

class KeyboardHideClickListener implements View.OnClickListener {

    private final AlertMainFragment fragment;

    KeyboardHideClickListener(AlertMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The click opens the alert type choice.
        this.fragment.showAlertChooseType();
    }
}
