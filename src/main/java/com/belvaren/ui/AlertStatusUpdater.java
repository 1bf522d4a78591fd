/*
 * Refreshes an alert-history screen after an alert's status changes, and can be posted to the UI
 * thread as a Runnable. The fragment tag chooses the work. For the list fragment's tag, it asks
 * the activity to refresh the list adapter. For the single-item tag, it rewrites the status line
 * and the sub-status views from the status and sub-status codes. Any other tag, or a null view,
 * does nothing.
 */
package com.belvaren.ui;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvaren.contact.model.Alert;
import com.belvaren_marlin.R;

class AlertStatusUpdater implements Runnable {
    final AlertSilentHistoryActivity activity;
    final View activityView;
    final String fragmentTag;
    final Fragment fragment;
    final int status;
    final int subStatus;
    final Alert alertInfo;

    AlertStatusUpdater(AlertSilentHistoryActivity alertSilentHistoryActivity, View view, String tag, Fragment fragment, int status, int subStatus, Alert alert) {
        this.activity = alertSilentHistoryActivity;
        this.activityView = view;
        this.fragmentTag = tag;
        this.fragment = fragment;
        this.status = status;
        this.subStatus = subStatus;
        this.alertInfo = alert;
    }

    @Override
    public void run() {
        String statusText;
        if (this.activityView != null) {
            String tag = this.fragmentTag;
            // Dispatch on the fragment tag
            char c = '\uffff';
            int hashCode = tag.hashCode();
            if (hashCode != 149836318) {
                if (hashCode == 1775017710 && tag.equals("alert_history_item_fragment")) {
                    c = 0;
                }
            } else if (tag.equals("alert_history_fragment")) {
                c = 1;
            }
            if (c != 0) {
                if (c == 1) {
                    this.activity.notifyListAdapter(this.fragment);
                }
            } else {
                TextView textView = (TextView) this.activityView.findViewById(R.id.alert_send_status);
                if (textView != null) {
                    // The label is set first and the status word is then appended to it, so each
                    // run rebuilds the text instead of adding to the previous one.
                    textView.setText(R.string.alert_text_status);
                    // Codes 0 to 2 read as pending, 3 and 4 as successful, 6 and 7 as failed, and
                    // 5 as cancelled; any other code appends an empty string, which leaves only
                    // the label.
                    if (status == 0 || status == 1 || status == 2) {
                        statusText = this.activity.getString(R.string.alert_text_alert_pending);
                    } else if (status == 3 || status == 4) {
                        statusText = this.activity.getString(R.string.alert_text_alert_successful);
                    } else if (status == 6 || status == 7) {
                        statusText = this.activity.getString(R.string.alert_text_alert_failed);
                    } else if (status == 5) {
                        statusText = this.activity.getString(R.string.alert_text_alert_cancelled);
                    } else {
                        statusText = "";
                    }
                    // The flags overload exists from API 24. Legacy mode matches the older
                    // one-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.append(Html.fromHtml(statusText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textView.append(Html.fromHtml(statusText));
                    }
                }
                TextView subStatusView = (TextView) this.activityView.findViewById(R.id.alert_sub_status);
                View subStatusProgressBar = this.activityView.findViewById(R.id.alert_sub_status_progressBar);
                View cancelEndButton = this.activityView.findViewById(R.id.btn_alert_cancel_end_history);
                // The three sub-status views are used without null checks, so the item layout must
                // contain all of them whenever the status view exists.
                if (textView != null) {
                    // Sub-status 1 or 2 hides the cancel/end button and shows the spinner; the
                    // "ending" text is set only for message type 1, so other types keep whatever
                    // text that view already had.
                    if (subStatus == 1 || subStatus == 2) {
                        textView.append(" - ");
                        cancelEndButton.setVisibility(View.GONE);
                        subStatusProgressBar.setVisibility(View.VISIBLE);
                        subStatusView.setVisibility(View.VISIBLE);
                        if (this.alertInfo.getMessageType().intValue() == 1) {
                            subStatusView.setText(this.activity.getString(R.string.alert_text_alert_ending));
                        }
                    } else if (subStatus == 3 && this.alertInfo.getMessageType().intValue() == 1) {
                        textView.append(" - ");
                        cancelEndButton.setVisibility(View.GONE);
                        subStatusProgressBar.setVisibility(View.GONE);
                        subStatusView.setVisibility(View.VISIBLE);
                        subStatusView.setText(this.activity.getString(R.string.alert_text_alert_inactive));
                    }
                }
            }
        }
    }
}
