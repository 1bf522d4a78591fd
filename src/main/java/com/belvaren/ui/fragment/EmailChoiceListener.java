/*
 * Reacts to the profile email radio group. Keeping the default email hides the custom-address
 * fields and the prefix hint. Choosing to change it shows them, fills the suffix view and focuses
 * the prefix field.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belvaren_marlin.R;

class EmailChoiceListener implements RadioGroup.OnCheckedChangeListener {

    final UserDetailsFragment fragment;

    EmailChoiceListener(UserDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton checkedRadio = (RadioButton) group.findViewById(checkedId);
        // Proceeds only when the reported button is actually checked.
        if (checkedRadio.isChecked()) {
            View emailPrefixInfo = fragment.rootView.findViewById(R.id.txt_profileUpdate_info_set_email_prefix);
            View changeEmailContainer = fragment.rootView.findViewById(R.id.linearLayout_profileUpdate_change_email);
            if (checkedId == R.id.radio_button_profileUpdate_keep_default_email) {
                changeEmailContainer.setVisibility(View.GONE);
                emailPrefixInfo.setVisibility(View.GONE);
            } else if (checkedId == R.id.radio_button_profileUpdate_change_email) {
                changeEmailContainer.setVisibility(View.VISIBLE);
                emailPrefixInfo.setVisibility(View.VISIBLE);
                // The suffix is posted rather than built here, so it runs on a later turn of the
                // main loop, after the container has just been made visible. This matters because
                // the runnable compares the text width with this view's width.
                fragment.mailSuffixView.post(new ProfileEmailSuffixRunnable(this));
                fragment.emailPrefixView.requestFocus();
            }
        }
    }
}
