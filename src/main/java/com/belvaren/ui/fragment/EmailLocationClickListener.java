/*
 * Opens EmailComposeActivity with the location description as the mail body when the
 * current-location dialog's positive button is pressed, and logs a marker event first.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.EmailComposeActivity;

class EmailLocationClickListener implements DialogInterface.OnClickListener {
    final CurrentLocationDialogFragment fragment;
    final String locationText;

    EmailLocationClickListener(CurrentLocationDialogFragment fragment, String locationText) {
        this.fragment = fragment;
        this.locationText = locationText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.logMappingEvent(AppLogger.LogCategory.MARKER, "Send current location email");
        // Builds an explicit intent: the component is EmailComposeActivity, and that activity
        // receives the action string together with the body extra.
        Intent intent = new Intent("INTENT_ACTION_EMAIL_MAP_SHARE_CURRENT_LOCATION", null,
                fragment.getActivity(), EmailComposeActivity.class);
        intent.putExtra("SHARE_CURRENT_LOCATION_INFO_BY_MAIL_BODY", locationText);
        fragment.startActivity(intent);
    }
}
