package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

class RemoveEmailClickListener implements View.OnClickListener {

    private final ContactDetailsFragment fragment;

    RemoveEmailClickListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The button's parent is the whole email row, so the entire row leaves the container.
        fragment.emailContainer.removeView((LinearLayout) view.getParent());
    }
}
