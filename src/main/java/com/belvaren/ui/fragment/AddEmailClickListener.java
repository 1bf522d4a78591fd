/*
 * Click handler for the add-email button that appends a new email row, with no preset text, to the
 * contact details form.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class AddEmailClickListener implements View.OnClickListener {

    private final ContactDetailsFragment fragment;

    AddEmailClickListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.addEmailField(null);
    }
}
