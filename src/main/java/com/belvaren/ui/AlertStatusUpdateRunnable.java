/*
 * Fills in an alert's sent date, processed date, location and status inside a view, choosing view
 * ids by fragment tag or, for the history list, only refreshing the list adapter. Each field is
 * looked up by id and skipped if absent; each starts from a label set with setText, and its value
 * is appended after it. The status code passed in drives both the processed-date fallback text and
 * the status block. In that block only code 3 marks the alert active, showing the end-alert button
 * and the active sub-status text, while codes 5, 6 and 7 hide the button, progress bar and
 * sub-status line.
 */
package com.belvaren.ui;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvaren.contact.model.Alert;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

class AlertStatusUpdateRunnable implements Runnable {

    final AlertActivity activity;
    final View view;
    final String fragmentTag;
    final Fragment fragment;
    final Alert alert;
    final int status;

    AlertStatusUpdateRunnable(AlertActivity activity, View view, String fragmentTag, Fragment fragment, Alert alert, int status) {
        this.activity = activity;
        this.view = view;
        this.fragmentTag = fragmentTag;
        this.fragment = fragment;
        this.alert = alert;
        this.status = status;
    }

    @Override
    public void run() {

        // With no view there is nothing to update, so even the history-list adapter refresh is
        // skipped.
        if (view == null)
            return;

        int idDateTimeSent;
        int idDateTimeProcessed;
        int idAlertLocation;
        int idAlertSendStatus;
        int idAlertSubStatus;
        int idAlertSubStatusProgressBar;
        int idBtnAlertCancelEnd;

        // Main and history item layouts hold the same fields under different ids; an unknown tag
        // returns before any lookup.
        switch (fragmentTag) {
            case "alert_main_fragment":
                idDateTimeSent = R.id.last_alert_date_time_sent;
                idDateTimeProcessed = R.id.last_alert_date_time_processed;
                idAlertLocation = R.id.last_alert_location;
                idAlertSendStatus = R.id.last_alert_send_status;
                idAlertSubStatus = R.id.last_alert_sub_status;
                idAlertSubStatusProgressBar = R.id.last_alert_sub_status_progressBar;
                idBtnAlertCancelEnd = R.id.btn_alert_cancel_end;
                break;
            case "alert_history_fragment":
                activity.notifyListAdapter(fragment);
                return;
            case "alert_history_item_fragment":
                idDateTimeSent = R.id.alert_date_time_sent;
                idDateTimeProcessed = R.id.alert_date_time_processed;
                idAlertLocation = R.id.alert_location;
                idAlertSendStatus = R.id.alert_send_status;
                idAlertSubStatus = R.id.alert_sub_status;
                idAlertSubStatusProgressBar = R.id.alert_sub_status_progressBar;
                idBtnAlertCancelEnd = R.id.btn_alert_cancel_end_history;
                break;
            default:
                // Simply exit
                return;
        }

        int locationMode;

        TextView pTextView = view.findViewById(idDateTimeSent);
        // The label comes from the alert's own status, not the status field, so an alert with
        // status 5 gets the cancelled label but still has its sent date appended after it.
        if (pTextView != null) {
            // alert status 5: cancelled
            if (alert.getAlertStatus() == 5)
                pTextView.setText(R.string.alert_text_date_time_cancelled);
            else
                pTextView.setText(R.string.alert_text_date_time_sent);

            // A positive sent-to-satellite date is formatted and appended; zero or a negative
            // value shows the not-yet-sent text instead.
            if (alert.getSentToSatelliteDate() > 0) {
                pTextView.append(Alert.formatDate(activity, alert.getSentToSatelliteDate()));
            } else {
                pTextView.append(activity.getString(R.string.alert_text_alert_not_yet_sent));
            }
        }

        pTextView = view.findViewById(idDateTimeProcessed);
        if (pTextView != null) {
            pTextView.setText(R.string.alert_text_date_time_processed);

            // With an ack date the time is shown; otherwise the status field picks the filler: 1
            // not yet processed, 5 cancelled, 6 or 7 failed, and any other code leaves only the
            // label.
            if (alert.getReceivedAckDate() > 0) {
                pTextView.append(Alert.formatDate(activity, alert.getReceivedAckDate()));
            } else {
                switch (status) {
                    case 1:
                        pTextView.append(activity.getString(R.string.alert_text_alert_not_yet_processed));
                        break;
                    case 5:
                        pTextView.append(activity.getString(R.string.alert_text_cancelled));
                        break;
                    case 6:
                    case 7:
                        pTextView.append(activity.getString(R.string.alert_text_failed));
                        break;
                }
            }
        }

        pTextView = view.findViewById(idAlertLocation);
        if (pTextView != null) {
            // The location mode from user settings goes to both coordinate formatters, with
            // latitude and longitude passed through different methods.
            locationMode = UserSettings.getInstance(activity.getApplicationContext()).getLocationMode();
            pTextView.setText(R.string.alert_text_location);

            String alertLat = alert.getLatitude();
            String alertLon = alert.getLongitude();

            // Empty strings become the undefined placeholders. If formatting throws
            // NumberFormatException, that coordinate keeps its raw string; a failure on latitude
            // also skips longitude formatting, so both are printed unformatted.
            try {
                if (alertLat != null) {
                    if (!alertLat.equals(""))
                        alertLat = FormatUtils.formatCoordinate(alertLat, locationMode);
                    else
                        alertLat = activity.getString(R.string.alert_text_default_lat_undefined);
                }
                if (alertLon != null) {
                    if (!alertLon.equals(""))
                        alertLon = FormatUtils.formatCoordinateSouthWest(alertLon, locationMode);
                    else
                        alertLon = activity.getString(R.string.alert_text_default_lon_undefined);
                }
            } catch (NumberFormatException nfe) {
                // do nothing
            }
            pTextView.append(alertLat + "  " + alertLon);
        }

        // The status block expects the layout to hold the button, progress bar and sub-status
        // view, since it uses them without null checks once statusText is found.
        TextView statusText = view.findViewById(idAlertSendStatus);
        TextView subStatusText = view.findViewById(idAlertSubStatus);
        View subStatusProgressBar = view.findViewById(idAlertSubStatusProgressBar);
        Button btnEndAlert = view.findViewById(idBtnAlertCancelEnd);

        if (statusText != null) {
            statusText.setText(R.string.alert_text_status);

            String htmlText = "";

            boolean alertIsActive = false;

            // Code 1 is pending, 3 is successful and active, 5 is cancelled, and 6 or 7 failed.
            // Codes 5-7 hide the button, progress bar and sub-status line; code 1 and unlisted
            // codes leave their visibility as it was.
            switch (status) {
                case 1:
                    htmlText = activity.getString(R.string.alert_text_alert_pending);
                    alertIsActive = false;
                    break;
                case 5:
                    htmlText = activity.getString(R.string.alert_text_alert_cancelled);
                    btnEndAlert.setVisibility(View.GONE);
                    subStatusProgressBar.setVisibility(View.GONE);
                    subStatusText.setVisibility(View.GONE);
                    alertIsActive = false;
                    break;
                case 3:
                    htmlText = activity.getString(R.string.alert_text_alert_successful);
                    alertIsActive = true;
                    break;
                case 6:
                case 7:
                    htmlText = activity.getString(R.string.alert_text_alert_failed);
                    btnEndAlert.setVisibility(View.GONE);
                    subStatusProgressBar.setVisibility(View.GONE);
                    subStatusText.setVisibility(View.GONE);
                    alertIsActive = false;
                    break;
            }

            // The mode-flag fromHtml overload needs API 24 (N); older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                statusText.append(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
            else
                statusText.append(Html.fromHtml(htmlText));

            // Only status 3 reaches here: the separator is appended, the button gets the end-alert
            // label and is shown, the progress bar is hidden and the sub-status line says the
            // alert is active.
            if (alertIsActive) {
                statusText.append(" - ");
                btnEndAlert.setVisibility(View.VISIBLE);
                btnEndAlert.setText(activity.getString(R.string.alert_btn_end_alert));
                subStatusProgressBar.setVisibility(View.GONE);
                subStatusText.setVisibility(View.VISIBLE);
                subStatusText.setText(activity.getString(R.string.alert_text_alert_active));
            }
        }
    }  // run
}
