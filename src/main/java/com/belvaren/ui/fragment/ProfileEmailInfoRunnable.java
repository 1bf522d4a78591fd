/*
 * Fills the default-email info view with a plain first part and an italic second part holding the
 * user's Thorium ID. When the text is too wide, the second part is split after "@".
 */
package com.belvaren.ui.fragment;

import android.text.Html;
import android.text.TextPaint;

import com.belvaren_marlin.R;

class ProfileEmailInfoRunnable implements Runnable {

    final UserDetailsUpdateRunnable owner;

    ProfileEmailInfoRunnable(UserDetailsUpdateRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String thoriumId = owner.fragment.userPreferences.getThoriumId("TID");

        String defaultEmailTextPt1 = owner.fragment.getString(R.string.txt_profileUpdate_default_email_info_part_1);
        String defaultEmailTextPt2 = "<i>" + String.format(owner.fragment.getString(R.string.txt_profileUpdate_default_email_info_part_2_marlin), thoriumId) + "</i>";

        String defaultEmailText = defaultEmailTextPt1 + defaultEmailTextPt2;
        TextPaint paint = owner.fragment.defaultEmailView.getPaint();
        // Measures the joined raw string, HTML tags included, against the view's width. A view not
        // yet laid out has width 0, so the split is chosen.
        float textWidth = paint.measureText(defaultEmailText);
        if (textWidth > owner.fragment.defaultEmailView.getWidth()) {
            // Every "@" in the second part gets a newline after it; the first part is kept as is.
            defaultEmailText = defaultEmailTextPt2.replace("@", "@\n");
        } else {
            defaultEmailText = defaultEmailTextPt2;
        }
        // Either way, the parts are joined with a space, which the measured text lacked.
        defaultEmailText = defaultEmailTextPt1 + " " + defaultEmailText;

        owner.fragment.defaultEmailView.setText(Html.fromHtml(defaultEmailText));

    }
}
