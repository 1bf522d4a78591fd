package com.belvaren.ui.fragment;

import android.app.Activity;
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

import com.belvaren.alert.db.AlertDb;
import com.belvaren.contact.model.Alert;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Alert history item fragment.
 */
public class AlertHistoryItemFragment extends BaseFragment {

    /**
     * The Log tag.
     */
    static final String LOG_TAG = "AlertHistoryItemFragment";

    /**
     * The Alert id.
     */
    Long alertId;
    /**
     * The Alert status.
     */
    private Integer alertStatus;
    /**
     * The Pdr reporter.
     */
    CmServiceClient pdrReporter;
    /**
     * The Listener.
     */
    //Calling activity
    private AlertMainFragment.AlertFragmentListener listener;

    /**
     * This method is used to revert back to the original pdrt and delay settings using the PDR client
     */
    final void restorePdrReporting() {
        AppLogger.info(LOG_TAG, "Restoring PDR reporting after alert.");

        RssiSettings rssiSettings = new RssiSettings(getActivity());
        boolean regularPos = rssiSettings.isRegularPositionReporting();
        int delay = rssiSettings.getReportingFrequency();

        //If delay is 0 then original preference is not defined.
        if(delay <= 0) {
            //Get default delay
            delay = 30;
        }

        // Settings are sent only while the client is connected. Otherwise the restore is skipped,
        // and nothing here tries again.
        if(pdrReporter != null && pdrReporter.isConnected()) {

            pdrReporter.sendRepeatedPdrSettings(regularPos, delay);

        }
    }
    /**
     * Create end alert uri uri.
     *
     * @return the uri
     */
    final Uri createEndAlertUri() {

        // Returns null and inserts nothing when the alert is not found or its status is outside 0
        // to 3. Statuses 0, 1 and 2 all map to new status 2, and status 3 maps to 1.
        Uri alertUri = null;
        Integer newStatus;
        Alert alert = AlertDb.getAlertById(getActivity(), alertId);

        if(alert != null) {

            // Pending alerts get cancelled, active alerts get ended
            if(alert.getAlertStatus() == 0 ||
                    alert.getAlertStatus() == 1 ||
                    alert.getAlertStatus() == 2) {

                newStatus = 2;

            } else if(alert.getAlertStatus() == 3) {

                newStatus = 1;

            } else {

                newStatus = null;

            }

        } else {

            newStatus = null;

        }

        if(newStatus != null) {

            // The message carries the new status, the same alert id and the silent flag read in
            // onCreateView. That flag must already be set, since comparing the Integer with 0
            // unboxes it.
            Alert endMsg = new Alert(newStatus, alertId, "", "", alertStatus, 0);

            // A toast appears only when the silent flag is 0. New status 2 shows the cancel text,
            // and any other status shows the end text.
            if(alertStatus == 0) {

                if(newStatus == 2) {

                    Toast.makeText(getActivity(), R.string.alert_toast_cancel_alert_pending, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(getActivity(), R.string.alert_toast_end_alert_pending, Toast.LENGTH_LONG).show();

                }

            }

            alertUri = AlertDb.insertAlertMessage(getActivity(), endMsg);

        }

        return alertUri;

    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param context The Context the Fragment has been attached to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Ensures that the activity implements the listener interface
        if(context instanceof Activity) {
            try {
                listener = (AlertMainFragment.AlertFragmentListener) context;
            } catch (ClassCastException ex) {
                // This is rethrown with the context in the message so the missing interface shows
                // in the crash.
                throw new ClassCastException(context.toString() + " must implement AlertMainFragment.AlertFragmentListener");
            }
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_alert_history_item, container, false);

        // The id comes from the hosting activity's intent. If the extra is absent, alertId keeps
        // its old value, and -1 is the value populateAlertDetails ignores.
        if (getActivity().getIntent().hasExtra("alert_history_item_index")) {

            alertId = getActivity().getIntent().getLongExtra("alert_history_item_index", -1L);

        }

        Alert alert = AlertDb.getAlertById(getActivity(), alertId);

        if(alert != null) {

            // The field holds the silent flag, not the alert status. createEndAlertUri uses it
            // both to pick the toast and to build the new message.
            alertStatus = alert.getSilentAlert();

        }

        if(listener != null) {

            // Binding here, when the client is not yet connected, lets a later restorePdrReporting
            // find it connected.
            pdrReporter = listener.getReportingManager();
            if (!pdrReporter.isConnected()) {
                pdrReporter.bindToService();
            }

        }

        // This runs after alertId is resolved, because populateAlertDetails reads it.
        setupCancelButton(rootView);
        populateAlertDetails(rootView);

        return rootView;

    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();

        // PDR is switched off each time this screen resumes.
        listener.setPdrEnabled(false);

    }

    /**
     * This method is used to setup the click listener for the button
     * @param rootView - root view of the fragment.
     */
    private void setupCancelButton(View rootView) {
        Button cancelBtn = (Button) rootView.findViewById(R.id.btn_alert_cancel_end_history);
        // The layout might not contain the button, so the null check avoids a crash.
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new SendAlertClickListener(AlertHistoryItemFragment.this));
        }
    }

    /**
     * This method is used to populate data in the fragment.
     * @param rootView - the root view for the fragment.
     */
    private void populateAlertDetails(View rootView) {
        UserSettings settings = UserSettings.getInstance(getActivity());
        int locationFormat = settings.getLocationMode();
        // A null or -1 id means no alert was passed, so the views keep their layout text.
        if (alertId != null && (alertId != -1L)) {
            Alert alert = AlertDb.getAlertById(getActivity(), alertId);
            if (alert != null) {
                String latitude = alert.getLatitude();
                String longitude = alert.getLongitude();
                // This local hides the field. Here it is the alert status, not the silent flag.
                int alertStatus = alert.getAlertStatus();
                TextView alertTypeText = (TextView) rootView.findViewById(R.id.alert_type);
                alertTypeText.append(alert.getAlertType());

                TextView alertDateText = (TextView) rootView.findViewById(R.id.alert_date_time_sent);
                // Status 5 is shown as cancelled in both lists below, so the date label reads as
                // cancelled instead of sent.
                if (alert.getAlertStatus() == 5) {
                    alertDateText.setText(R.string.alert_text_date_time_cancelled);
                } else {
                    alertDateText.setText(R.string.alert_text_date_time_sent);
                }
                // A date of 0 or less means the alert has not been sent yet.
                if (alert.getSentToSatelliteDate() > 0L) {
                    alertDateText.append(Alert.formatDate(getContext(), alert.getSentToSatelliteDate()));
                } else {
                    alertDateText.append(getString(R.string.alert_text_alert_not_yet_sent));
                }

                if (alert.getReceivedAckDate() > 0L) {
                    TextView alertProcessText = (TextView) rootView.findViewById(R.id.alert_date_time_processed);
                    alertProcessText.append(Alert.formatDate(getContext(), alert.getReceivedAckDate()));
                } else {
                    // Statuses 3 and 4 and any unknown value append an empty string when there is
                    // no ack date.
                    String processedString = "";
                    switch (alertStatus) {
                        case 0:
                        case 1:
                        case 2:
                            processedString = getString(R.string.alert_text_alert_not_yet_processed);
                            break;
                        case 6:
                        case 7:
                            processedString = getString(R.string.alert_text_failed);
                            break;
                        case 5:
                            processedString = getString(R.string.alert_text_cancelled);
                            break;
                        default:
                            break;
                    }
                    TextView alertProcessText = (TextView) rootView.findViewById(R.id.alert_date_time_processed);
                    alertProcessText.append(processedString);
                }
                // If formatting throws, the values reached so far are shown. Latitude may already
                // be formatted while longitude stays raw.
                try {

                    //Add location to history in correct format
                    if (latitude != null) {

                        if (!latitude.equals("")) {

                            latitude = FormatUtils.formatCoordinate(latitude, locationFormat);

                        } else {

                            latitude = getString(R.string.alert_text_default_lat_undefined);

                        }

                    }

                    if (longitude != null) {

                        if (!longitude.equals("")) {

                            longitude = FormatUtils.formatCoordinateSouthWest(longitude, locationFormat);

                        } else {

                            longitude = getString(R.string.alert_text_default_lon_undefined);

                        }

                    }

                } catch (NumberFormatException e) {

                    //Display coordinates without formating

                }

                TextView alertLocationText = (TextView) rootView.findViewById(R.id.alert_location);
                // Two spaces separate the values. A null coordinate prints as "null" through
                // string concatenation.
                alertLocationText.append(latitude + "  " + longitude);

                TextView alertRecipientText = (TextView) rootView.findViewById(R.id.alert_recipient);
                alertRecipientText.append(buildRecipientList(alert.getContactName(), alert.getEmailToText(), alert.getPhoneToText()));

                String alertStatusText = "";
                switch (alertStatus) {
                    case 0:
                    case 1:
                    case 2:
                        alertStatusText = getString(R.string.alert_text_alert_pending);
                        break;
                    case 3:
                    case 4:
                        alertStatusText = getString(R.string.alert_text_alert_successful);
                        break;
                    case 6:
                    case 7:
                        alertStatusText = getString(R.string.alert_text_alert_failed);
                        break;
                    case 5:
                        alertStatusText = getString(R.string.alert_text_alert_cancelled);
                        break;
                    default:
                        break;
                }
                TextView alertSendStatusText = (TextView) rootView.findViewById(R.id.alert_send_status);
                // FROM_HTML_MODE_LEGACY exists from API 24 (N). Older versions use the
                // one-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    alertSendStatusText.append(Html.fromHtml(alertStatusText, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    alertSendStatusText.append(Html.fromHtml(alertStatusText));
                }
                updateAlertButtons(rootView, alertSendStatusText, alert);
            }
        }
    }

    /**
     * This method is used to update the text and progressbar for the alert activity.
     * @param rootView - the root view.
     * @param alertSendStatusText - the status text view corresponding to sending status.
     * @param alert - alert to be updated.
     */
    private void updateAlertButtons(View rootView, TextView alertSendStatusText, Alert alert) {

        int alertStatus = alert.getAlertStatus();
        // Only statuses 1 to 4 change the sub status, progress bar or button. Other statuses keep
        // the layout defaults.
        if (alertStatus == 1 ||
                alertStatus == 2 ||
                alertStatus == 3 ||
                alertStatus == 4) {

            TextView alertSubStatusText = (TextView) rootView.findViewById(R.id.alert_sub_status);
            View progressBar = rootView.findViewById(R.id.alert_sub_status_progressBar);
            Button endCancelBtn = (Button) rootView.findViewById(R.id.btn_alert_cancel_end_history);
            // A row that points back to this alert by start reference means an end or cancel is in
            // progress. The button then stays hidden and progress is shown instead.
            Alert confirmationAlert = AlertDb.getAlertByStartRef(getActivity(), alert.getRowId());

            switch (alertStatus) {
                case 1:
                case 2:
                    if (confirmationAlert == null) {
                        //Display button for cancellation
                        endCancelBtn.setVisibility(View.VISIBLE);
                        endCancelBtn.setText(getString(R.string.alert_btn_cancel_alert));
                    } else {
                        alertSendStatusText.append(" - ");
                        progressBar.setVisibility(View.VISIBLE);
                        alertSubStatusText.setVisibility(View.VISIBLE);
                        alertSubStatusText.setText(getString(R.string.alert_text_alert_canceling));
                    }
                    break;
                case 3:
                    // The dash joins the main status and the sub status on one line.
                    alertSendStatusText.append(" - ");
                    String subStatusText;

                    if (confirmationAlert == null) {
                        subStatusText = getString(R.string.alert_text_alert_active);
                        //Display button for ending
                        endCancelBtn.setVisibility(View.VISIBLE);
                        endCancelBtn.setText(getString(R.string.alert_btn_end_alert));
                    } else {
                        subStatusText = getString(R.string.alert_text_alert_ending);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    alertSubStatusText.setVisibility(View.VISIBLE);
                    alertSubStatusText.setText(subStatusText);

                    break;
                case 4:
                    alertSendStatusText.append(" - ");
                    alertSubStatusText.setVisibility(View.VISIBLE);
                    alertSubStatusText.setText(getString(R.string.alert_text_alert_inactive));
                    break;
            }

        }

    }

    /**
     * This method is used to form the recipient list from name, email id and phone number.
     * @param names - recipient names separated by ";"
     * @param recipientEmail - recipient emails separated by ";"
     * @param recipientPhone - recipient phone numbers separated by ";"
     * @return one line per recipient
     */
    private String buildRecipientList(String names, String recipientEmail, String recipientPhone) {
        //Add recipients to history in correct format
        String[] splitNames = names.split(";", -1);
        // The -1 split limit keeps trailing empty entries, so "Ann;;" gives three entries and
        // index i lines up across names, mails and phones. All three inputs must be non-null.
        List<String> nameList = new ArrayList<>();
        for(String name : splitNames) {
            nameList.add(name);
        }

        String[] mails = recipientEmail.split(";", -1);
        List<String> mailList = new ArrayList<>();
        for(String mail : mails) {
            mailList.add(mail);
        }

        String[] phoneNumbers = recipientPhone.split(";", -1);
        List<String> phoneList = new ArrayList<>();
        for(String num : phoneNumbers) {
            phoneList.add(num);
        }

        // Example: names "Ann;Bob", mails "m;" and phones ";p" give "\n-  Ann - email\n-  Bob -
        // phone". The result starts with a newline.
        String result = "";

        boolean hasPreviousMail = false;
        // The name list sets the number of lines, so extra mails or phones are ignored.
        for(int i = 0; i < nameList.size(); i++) {
            try{

                if(!nameList.get(i).equals("")) {
                    result += "\n-  " + nameList.get(i);
                } else {
                    result += "\n-  ";
                }

                // get(i) throws when there are fewer mails or phones than names. The catch keeps
                // whatever this line already has.
                if(!mailList.get(i).equals("")) {
                    result+=" - "+"email";
                    hasPreviousMail = true;
                }

                if(!phoneList.get(i).equals("")) {
                    if(hasPreviousMail) {
                        result+= ", "+"phone";
                    } else {
                        result+= " - "+"phone";
                    }
                }

                // This is reset for each recipient so the comma form only follows that recipient's
                // own email.
                hasPreviousMail = false;

            } catch (IndexOutOfBoundsException e) {
                // No email or phone entry for this recipient
            }
        }

        return result;
    }

}
