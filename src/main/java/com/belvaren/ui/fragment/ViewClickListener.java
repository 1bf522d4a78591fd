/*
 * Click listener that forwards any click to AlertTypeFragment.goToContactsStep, passing the view
 * captured at construction rather than the clicked view.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class ViewClickListener implements View.OnClickListener {
    final AlertTypeFragment owner;
    final View view;

    ViewClickListener(AlertTypeFragment owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        owner.goToContactsStep(view);
    }
}
