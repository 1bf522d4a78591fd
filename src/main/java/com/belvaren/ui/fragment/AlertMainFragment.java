package com.belvaren.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvaren.alert.db.AlertDb;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.contact.model.Alert;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

/**
 * First alert screen: the state of the last alert sent, with buttons to start a new alert, open
 * the history, and end or cancel the last alert.
 */
public class AlertMainFragment extends BaseFragment {

    static final String TAG = "AlertMainFragment";

    /**
     * Row id of the last non-silent alert, 0 when there is none.
     */
    long alertId;

    CmServiceClient reportingManager;

    private AlertFragmentListener listener;

    /**
     * Implemented by the activities that host the alert screens.
     */
    public interface AlertFragmentListener {
        CmServiceClient getReportingManager();

        void setPdrEnabled(boolean enable);

        void showFragment(Fragment f, String key);

        // Each of these drops one piece of the alert being built from the host's intent.
        void removeUnsetReminder();

        void refreshAlertRecipients();

        void refreshAlertState();

        void refreshAlertHistory();

        void onAlertUpdated();

        void clearOtherAlertTypeSelected();

        void refreshLastAlert();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AlertFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AlertMainFragment.AlertFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alert_main, container, false);

        // Bound now so that restorePdrReporting finds the client connected later.
        reportingManager = listener.getReportingManager();
        if (!reportingManager.isConnected()) {
            reportingManager.bindToService();
        }

        rootView.findViewById(R.id.btn_alert_new).setOnClickListener(new KeyboardHideClickListener(this));
        rootView.findViewById(R.id.btn_alert_history).setOnClickListener(new ClearAlertClickListener(this));
        rootView.findViewById(R.id.btn_alert_cancel_end).setOnClickListener(new SendAlertClickListener2(this));

        Alert alert = AlertDb.getLatestAlert(getActivity());
        alertId = (alert != null) ? alert.getRowId() : 0L;
        if (alert != null) {
            showLastAlert(rootView, alert);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setPdrEnabled(true);
    }

    /**
     * A new alert starts with no type, contacts or silent choice left from an earlier one.
     */
    final void showAlertChooseType() {
        listener.removeUnsetReminder();
        listener.refreshAlertRecipients();
        listener.refreshAlertState();
        listener.refreshAlertHistory();
        listener.clearOtherAlertTypeSelected();
        listener.refreshLastAlert();
        listener.showFragment(new AlertTypeFragment(), "alert_choose_type_fragment");
    }

    final void showAlertHistory() {
        listener.showFragment(new AlertHistoryFragment(), "alert_history_fragment");
    }

    /**
     * Inserts the message that cancels a pending last alert (new status 2) or ends an active one
     * (new status 1). Returns null and inserts nothing for any other status.
     */
    final Uri endOrCancelAlert() {
        Alert alert = AlertDb.getAlertById(getActivity(), alertId);
        if (alert == null) {
            return null;
        }
        int newStatus;
        int status = alert.getAlertStatus();
        if (status == 0 || status == 1 || status == 2) {
            newStatus = 2;
            Toast.makeText(getActivity(), R.string.alert_toast_cancel_alert_pending, Toast.LENGTH_LONG).show();
        } else if (status == 3) {
            newStatus = 1;
            Toast.makeText(getActivity(), R.string.alert_toast_end_alert_pending, Toast.LENGTH_LONG).show();
        } else {
            return null;
        }
        return AlertDb.insertAlertMessage(getActivity(),
                new Alert(newStatus, alertId, "", "", alert.getSilentAlert(), 0));
    }

    /**
     * Sends back the position reporting the user had before the alert (30 minutes when none is
     * stored). Skipped while the client is not connected.
     */
    final void restorePdrReporting() {
        RssiSettings rssiSettings = new RssiSettings(getActivity());
        int delay = rssiSettings.getReportingFrequency();
        if (delay <= 0) {
            delay = 30;
        }
        if (reportingManager != null && reportingManager.isConnected()) {
            reportingManager.sendRepeatedPdrSettings(rssiSettings.isRegularPositionReporting(), delay);
        }
    }

    private void showLastAlert(View rootView, Alert alert) {
        int status = alert.getAlertStatus();

        TextView sentText = (TextView) rootView.findViewById(R.id.last_alert_date_time_sent);
        sentText.setText(status == 5 ? R.string.alert_text_date_time_cancelled : R.string.alert_text_date_time_sent);
        sentText.append(alert.getSentToSatelliteDate() > 0L
                ? Alert.formatDate(getContext(), alert.getSentToSatelliteDate())
                : getString(R.string.alert_text_alert_not_yet_sent));

        TextView processedText = (TextView) rootView.findViewById(R.id.last_alert_date_time_processed);
        processedText.setText(R.string.alert_text_date_time_processed);
        if (alert.getReceivedAckDate() > 0L) {
            processedText.append(Alert.formatDate(getContext(), alert.getReceivedAckDate()));
        } else if (status <= 2) {
            processedText.append(getString(R.string.alert_text_alert_not_yet_processed));
        } else if (status == 5) {
            processedText.append(getString(R.string.alert_text_cancelled));
        } else if (status == 6 || status == 7) {
            processedText.append(getString(R.string.alert_text_failed));
        }

        int locationMode = UserSettings.getInstance(getActivity()).getLocationMode();
        String latitude = alert.getLatitude();
        String longitude = alert.getLongitude();
        try {
            if (latitude != null) {
                latitude = latitude.equals("") ? getString(R.string.alert_text_default_lat_undefined)
                        : FormatUtils.formatCoordinate(latitude, locationMode);
            }
            if (longitude != null) {
                longitude = longitude.equals("") ? getString(R.string.alert_text_default_lon_undefined)
                        : FormatUtils.formatCoordinateSouthWest(longitude, locationMode);
            }
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, "Alert location not formatted: " + e.getMessage());
        }
        TextView locationText = (TextView) rootView.findViewById(R.id.last_alert_location);
        locationText.setText(R.string.alert_text_location);
        locationText.append(latitude + "  " + longitude);

        String statusHtml = "";
        if (status <= 2) {
            statusHtml = getString(R.string.alert_text_alert_pending);
        } else if (status == 3 || status == 4) {
            statusHtml = getString(R.string.alert_text_alert_successful);
        } else if (status == 5) {
            statusHtml = getString(R.string.alert_text_alert_cancelled);
        } else if (status == 6 || status == 7) {
            statusHtml = getString(R.string.alert_text_alert_failed);
        }
        TextView statusText = (TextView) rootView.findViewById(R.id.last_alert_send_status);
        statusText.setText(R.string.alert_text_status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusText.append(Html.fromHtml(statusHtml, Html.FROM_HTML_MODE_LEGACY));
        } else {
            statusText.append(Html.fromHtml(statusHtml));
        }

        // As on the history item screen: a message pointing back to the alert means an end or
        // cancel is already on its way, so progress is shown instead of the button.
        TextView subStatusText = (TextView) rootView.findViewById(R.id.last_alert_sub_status);
        View progressBar = rootView.findViewById(R.id.last_alert_sub_status_progressBar);
        Button endCancelBtn = (Button) rootView.findViewById(R.id.btn_alert_cancel_end);
        boolean endingOrCanceling = AlertDb.getAlertByStartRef(getActivity(), alert.getRowId()) != null;
        if (status == 1 || status == 2) {
            if (!endingOrCanceling) {
                endCancelBtn.setVisibility(View.VISIBLE);
                endCancelBtn.setText(R.string.alert_btn_cancel_alert);
            } else {
                statusText.append(" - ");
                progressBar.setVisibility(View.VISIBLE);
                subStatusText.setVisibility(View.VISIBLE);
                subStatusText.setText(R.string.alert_text_alert_canceling);
            }
        } else if (status == 3) {
            statusText.append(" - ");
            subStatusText.setVisibility(View.VISIBLE);
            if (!endingOrCanceling) {
                subStatusText.setText(R.string.alert_text_alert_active);
                endCancelBtn.setVisibility(View.VISIBLE);
                endCancelBtn.setText(R.string.alert_btn_end_alert);
            } else {
                subStatusText.setText(R.string.alert_text_alert_ending);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (status == 4) {
            statusText.append(" - ");
            subStatusText.setVisibility(View.VISIBLE);
            subStatusText.setText(R.string.alert_text_alert_inactive);
        }
    }
}
