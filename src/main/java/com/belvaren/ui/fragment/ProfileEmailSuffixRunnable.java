/*
 * Fills the email suffix view with the user's Thorium ID formatted into an italic suffix. When the
 * raw text is wider than the view, an HTML line break is added after "@".
 */
package com.belvaren.ui.fragment;

import android.text.Html;
import android.text.TextPaint;

import com.belvaren_marlin.R;

class ProfileEmailSuffixRunnable implements Runnable {

    final EmailChoiceListener owner;

    ProfileEmailSuffixRunnable(EmailChoiceListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        String thoriumId = owner.fragment.userPreferences.getThoriumId("TID");

        String mailSuffix = "<i>" + String.format(owner.fragment.getString(R.string.txt_profileUpdate_default_email_suffix_part_marlin), thoriumId) + "</i>";

        TextPaint paint = owner.fragment.mailSuffixView.getPaint();
        float textWidth = paint.measureText(mailSuffix);
        if (textWidth > owner.fragment.mailSuffixView.getWidth()) {
            // Each "@" gets a <br> after it, which fromHtml turns into a line break.
            mailSuffix = mailSuffix.replace("@", "@<br>");
        }
        owner.fragment.mailSuffixView.setText(Html.fromHtml(mailSuffix));
    }
}
