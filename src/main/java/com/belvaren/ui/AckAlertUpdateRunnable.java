/*
 * Refreshes an alert's send status and sub-status inside a given view. The fragment tag picks
 * which set of view ids to look up; for the history list it asks the activity to refresh the list
 * adapter and stops there. The send status code is mapped to a localized HTML string appended
 * after the status label. The sub-status code then decides whether the cancel/end button is hidden
 * and the sub-status line, with or without its progress bar, is shown.
 */
package com.belvaren.ui;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvaren.contact.model.Alert;
import com.belvaren_marlin.R;

/**
 * Captures the activity, target view, fragment and status codes at construction; run reads only
 * these fields.
 */
class AckAlertUpdateRunnable implements Runnable {

    final AlertActivity activity;
    final View view;
    final String fragmentTag;
    final Fragment fragment;
    final int sendStatus;
    final int subStatus;
    final Alert alert;


    AckAlertUpdateRunnable(AlertActivity activity, View view, String fragmentTag, Fragment fragment, int sendStatus, int subStatus, Alert alert) {
        this.activity = activity;
        this.view = view;
        this.fragmentTag = fragmentTag;
        this.fragment = fragment;
        this.sendStatus = sendStatus;
        this.subStatus = subStatus;
        this.alert = alert;
    }


    @Override
    public void run() {

        // With no view there is nothing to update, so the whole refresh is skipped, including the
        // adapter notification for the history list.
        if (view == null)
            return;

        int idAlertSendStatus;
        int idAlertSubStatus;
        int idAlertSubStatusProgressBar;
        int idBtnAlertCancelEnd;

        // The main and history item fragments use different layouts, so the same four roles map to
        // different view ids; an unknown tag returns before any lookup.
        switch (fragmentTag){
            case "alert_main_fragment" :
                idAlertSendStatus = R.id.last_alert_send_status;
                idAlertSubStatus = R.id.last_alert_sub_status;
                idAlertSubStatusProgressBar = R.id.last_alert_sub_status_progressBar;
                idBtnAlertCancelEnd = R.id.btn_alert_cancel_end;
                break;
            case "alert_history_fragment" :
                // The history list draws its rows through its adapter, so notifying the adapter is
                // enough and no ids are needed.
                activity.notifyListAdapter(fragment);
                return;
            case "alert_history_item_fragment" :
                idAlertSendStatus = R.id.alert_send_status;
                idAlertSubStatus = R.id.alert_sub_status;
                idAlertSubStatusProgressBar = R.id.alert_sub_status_progressBar;
                idBtnAlertCancelEnd = R.id.btn_alert_cancel_end_history;
                break;
            default:
                // Simply exit
                return;
        }

        String htmlText;

        TextView subStatusText;
        View subStatusProgressBar;
        View btnEndAlert;

        TextView textView = view.findViewById(idAlertSendStatus);
        if (textView != null) {
            // setText resets the view to the bare label first, so the appends below don't pile
            // onto text left by an earlier run.
            textView.setText(R.string.alert_text_status);
            htmlText = "";

            // Codes 0-2 read as pending, 3-4 as successful, 5 as cancelled and 6-7 as failed; any
            // other code appends nothing after the label.
            switch (sendStatus) {
                case 0:
                case 1:
                case 2:
                    htmlText = activity.getString(R.string.alert_text_alert_pending);
                    break;
                case 3:
                case 4:
                    htmlText = activity.getString(R.string.alert_text_alert_successful);
                    break;
                case 5:
                    htmlText = activity.getString(R.string.alert_text_alert_cancelled);
                    break;
                case 6:
                case 7:
                    htmlText = activity.getString(R.string.alert_text_alert_failed);
                    break;
            }

            // The fromHtml overload that takes a mode flag exists from API 24 (N); older devices
            // use the single-argument version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.append(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.append(Html.fromHtml(htmlText));
            }
        }

        subStatusText = view.findViewById(idAlertSubStatus);
        subStatusProgressBar = view.findViewById(idAlertSubStatusProgressBar);
        btnEndAlert = view.findViewById(idBtnAlertCancelEnd);
        // The sub-status changes depend on the status TextView being present, since the separator
        // is appended to it.
        if (textView != null) {
            // Codes 1 and 2 hide the button and show the progress bar and sub-status line, but set
            // the ending text only for message type 1. Code 3 changes the views only for message
            // type 1, hiding the progress bar and showing the inactive text. Other codes leave
            // these views as they were.
            switch (subStatus) {
                case 1:
                case 2:
                    // Add text separator between status and substatus msg
                    textView.append(" - ");
                    // Hide button cancel/end alert
                    btnEndAlert.setVisibility(View.GONE);
                    subStatusProgressBar.setVisibility(View.VISIBLE);
                    subStatusText.setVisibility(View.VISIBLE);

                    if (alert.getMessageType() == 1) {
                        subStatusText.setText(activity.getString(R.string.alert_text_alert_ending));
                    }
                    break;
                case 3:
                    if (alert.getMessageType() == 1) {
                        // Add text separator between status and substatus msg
                        textView.append(" - ");
                        // Hide button cancel/end alert
                        btnEndAlert.setVisibility(View.GONE);
                        subStatusProgressBar.setVisibility(View.GONE);
                        subStatusText.setVisibility(View.VISIBLE);
                        subStatusText.setText(activity.getString(R.string.alert_text_alert_inactive));
                    }
                    break;
            }
        }
    }  // run
}
