/*
 * Click listener that opens the contact screen: each click starts ContactActivity from the
 * activity of the fragment given to the constructor.
 */
package com.belvaren.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.belvaren.ui.ContactActivity;

/**
 * Goes to Contact list screen
 */
class OpenContactListener implements View.OnClickListener {
    final ChooseContactsFragment fragment;

    OpenContactListener(ChooseContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), ContactActivity.class);
        fragment.startActivity(intent);
    }
}
