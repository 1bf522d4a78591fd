package com.belvaren.ui;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvaren.contact.model.Alert;
import com.belvaren_marlin.R;

/**
 * Updates the alert status views of one fragment, chosen by fragmentTag. Nothing happens when
 * activityView is null.
 */
class AlertStatusUpdater implements Runnable {
    final AlertSilentHistoryActivity activity;
    final View activityView;
    final String fragmentTag;
    final Fragment fragment;
    final int status;
    final int subStatus;
    final Alert alertInfo;

    AlertStatusUpdater(AlertSilentHistoryActivity alertSilentHistoryActivity, View view, String str, Fragment fragment, int i, int i2, Alert alert) {
        this.activity = alertSilentHistoryActivity;
        this.activityView = view;
        this.fragmentTag = str;
        this.fragment = fragment;
        this.status = i;
        this.subStatus = i2;
        this.alertInfo = alert;
    }

    @Override
    public void run() {
        String str;
        if (this.activityView != null) {
            String str2 = this.fragmentTag;
            // Dispatch on the fragment tag
            char c = '\uffff';
            int hashCode = str2.hashCode();
            if (hashCode != 149836318) {
                if (hashCode == 1775017710 && str2.equals("alert_history_item_fragment")) {
                    c = 0;
                }
            } else if (str2.equals("alert_history_fragment")) {
                c = 1;
            }
            if (c != 0) {
                if (c == 1) {
                    // The history list is refreshed through the activity, not edited here.
                    this.activity.notifyListAdapter(this.fragment);
                }
            } else {
                TextView textView = (TextView) this.activityView.findViewById(R.id.alert_send_status);
                if (textView != null) {
                    // The label is reset before the status is appended, so repeated runs do not
                    // stack text.
                    textView.setText(R.string.alert_text_status);
                    int i = this.status;
                    // Status 0–2 means pending, 3–4 successful, 5 cancelled and 6–7 failed. Any
                    // other value appends nothing after the label.
                    if (i == 0 || i == 1 || i == 2) {
                        str = this.activity.getString(R.string.alert_text_alert_pending);
                    } else if (i == 3 || i == 4) {
                        str = this.activity.getString(R.string.alert_text_alert_successful);
                    } else if (i == 6 || i == 7) {
                        str = this.activity.getString(R.string.alert_text_alert_failed);
                    } else if (i == 5) {
                        str = this.activity.getString(R.string.alert_text_alert_cancelled);
                    } else {
                        str = "";
                    }
                    // The flags overload exists from API 24. Flag 0 is legacy mode, which matches
                    // the older one-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.append(Html.fromHtml(str, 0));
                    } else {
                        textView.append(Html.fromHtml(str));
                    }
                }
                TextView textView2 = (TextView) this.activityView.findViewById(R.id.alert_sub_status);
                View findViewById = this.activityView.findViewById(R.id.alert_sub_status_progressBar);
                View findViewById2 = this.activityView.findViewById(R.id.btn_alert_cancel_end_history);
                if (textView != null) {
                    int i2 = this.subStatus;
                    // Sub-status 1 or 2 hides the cancel/end button and shows the progress bar and
                    // sub-status. The ending text is set only for message type 1.
                    if (i2 == 1 || i2 == 2) {
                        textView.append(" - ");
                        findViewById2.setVisibility(View.GONE);
                        findViewById.setVisibility(View.VISIBLE);
                        textView2.setVisibility(View.VISIBLE);
                        // getMessageType() is unboxed here, so it must not be null for sub-status
                        // 1–3.
                        if (this.alertInfo.getMessageType().intValue() == 1) {
                            textView2.setText(this.activity.getString(R.string.alert_text_alert_ending));
                        }
                    } else if (i2 == 3 && this.alertInfo.getMessageType().intValue() == 1) {
                        textView.append(" - ");
                        findViewById2.setVisibility(View.GONE);
                        findViewById.setVisibility(View.GONE);
                        textView2.setVisibility(View.VISIBLE);
                        textView2.setText(this.activity.getString(R.string.alert_text_alert_inactive));
                    }
                }
            }
        }
    }
}
