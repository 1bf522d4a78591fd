/*
 * Settings screen for mailbox checking, RSSI timing and regular position reporting (PDR) through a
 * CmServiceClient. onResume fills the fields from MailboxCheckPreferences and RssiSettings,
 * attaches listeners and binds to the service. onPause parses the fields, falling back to
 * defaults, saves them and disconnects. On connection the screen pushes the stored PDR settings
 * and requests settings and status. Service callbacks then update the views through runnables
 * posted to the UI thread. Back and Up are refused while validateInputs finds an invalid field.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.prefs.MailboxCheckPreferences;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ThoriumXSynchronizationSettingsActivity extends BaseActivity implements ServiceCallbacks.ConnectionListener, ServiceCallbacks.IridiumListener {
    private static final int MIN_PDR_FREQUENCY = 5;
    private static final int MAX_PDR_FREQUENCY = 1440;

    static final String TAG = ThoriumXSynchronizationSettingsActivity.class.getSimpleName();

    private EditText periodEdit, minimumDelayEdit, unknownDelayEdit, acquisitionDurationEdit, rssiRecheckDelayEdit;
    private Switch checkMailboxSwitch, relatedInfoSwitch;

    /**
     * Package-private so the helper listeners and runnables that receive this activity can read
     * and change these views and settings.
     */
    Switch regularReportingSwitch;
    EditText pdrSyncEdit;
    private LinearLayout pdrSyncLayout, checkMailboxLayout, relatedInfoLayout;


    StyleableTextView relatedInfoConnectionValue,
            relatedInfoBindingValue,
            relatedInfoRssiValue,
            thoriumIdValue,
            thoriumErrorValue,
            lastRssiTimeValue,
            rssiNoCachedValue,
            modemRunningTimeValue,
            lastGpsTimeValue,
            iridiumModemStateValue,
            serviceCompatibilityValue;

    LinearLayout additionalValuesLayout;


    private MailboxCheckPreferences preferences;
    RssiSettings pdrSettings;
    CmServiceClient mailboxSync;
    boolean mailboxPending;

    /**
     * Held as fields so the same instances are reused. The text watcher must be the same object
     * for removeTextChangedListener to detach it.
     */
    CompoundButton.OnCheckedChangeListener reportingCheckListener = new PdrCheckedChangeListener(this);
    private TextWatcher pdrTextWatcher = new FrequencyTextWatcher(this);

    /**
     * Each section follows its own switch, and GONE also frees the hidden section's layout space.
     */
    final void updateSectionVisibility() {
        // refresh view
        if (regularReportingSwitch.isChecked()) {
            pdrSyncLayout.setVisibility(View.VISIBLE);
        } else {
            pdrSyncLayout.setVisibility(View.GONE);
        }
        if (checkMailboxSwitch.isChecked()) {
            checkMailboxLayout.setVisibility(View.VISIBLE);
        } else {
            checkMailboxLayout.setVisibility(View.GONE);
        }
        if (relatedInfoSwitch.isChecked()) {
            relatedInfoLayout.setVisibility(View.VISIBLE);
        } else {
            relatedInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when an alert without message is pending. onResume still loads the switch and text,
     * but the user cannot change them.
     */
    private void disableReportingControls() {
        regularReportingSwitch.setEnabled(false);
        pdrSyncEdit.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while any field fails validation; the errors stay on the fields. The
        // Up button goes through this same check.
        if (validateInputs()) {
            super.onBackPressed();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setContentView(R.layout.activity_thorium_x_synchronization);
        bindViews();
        preferences = MailboxCheckPreferences.getInstance(this);
        pdrSettings = new RssiSettings(getApplicationContext());
        // Created once here, but bound in every onResume and disconnected in every onPause.
        mailboxSync = new CmServiceClient(this, 0);

        if (AlertDb.hasPendingAlertWithoutMessage(this)) {
            AppLogger.info(TAG, "No access to PDR reporting because an alert is pending.");
            disableReportingControls();
            Toast.makeText(this, getString(R.string.settings_thorium_x_cannot_modify_pdr_reporting_while_pending_alert), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (mailboxSync != null) {
            mailboxSync.cleanup();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        boolean isChecking = checkMailboxSwitch.isChecked();
        String sPeriod = periodEdit.getText().toString();
        // Each field falls back to a default when its text is not a number: period 120, minimum
        // 30, unknown 3, acquisition 1, recheck 15. NumberUtils.isNumber also accepts decimals
        // such as 2.5, but toLong cannot parse them, so those also end up as the default.
        long period = 120L;
        if (NumberUtils.isNumber(sPeriod)) {
            period = NumberUtils.toLong(sPeriod, period);
        }
        String sMinimum = minimumDelayEdit.getText().toString();
        long minimum = 30L;
        if (NumberUtils.isNumber(sMinimum)) {
            minimum = NumberUtils.toLong(sMinimum, minimum);
        }
        AppLogger.info(TAG, "Check mailbox periodically : " + isChecking);
        AppLogger.info(TAG, "New period between synchronization : " + period);
        AppLogger.info(TAG, "New delay before synchronization : " + minimum);
        String sUnknown = unknownDelayEdit.getText().toString();
        long unknown = 3L;
        if (NumberUtils.isNumber(sUnknown)) {
            unknown = NumberUtils.toLong(sUnknown, unknown);
        }
        String sAcquisitionDuration = acquisitionDurationEdit.getText().toString();
        long acquisitionDuration = 1L;
        if (NumberUtils.isNumber(sAcquisitionDuration)) {
            acquisitionDuration = NumberUtils.toLong(sAcquisitionDuration, acquisitionDuration);
        }
        String sRechecking = rssiRecheckDelayEdit.getText().toString();
        long rechecking = 15L;
        if (NumberUtils.isNumber(sRechecking)) {
            rechecking = NumberUtils.toLong(sRechecking, rechecking);
        }
        AppLogger.info(TAG, "Minimum delay before setting RSSI to unknown : " + sUnknown);
        AppLogger.info(TAG, "Duration of 'acquisition' state : " + sAcquisitionDuration);
        AppLogger.info(TAG, "Delay before rechecking RSSI : " + rechecking);
        preferences.setCheckingPeriodically(isChecking);
        preferences.setCheckingPeriod(period);
        // Stored under a raw key that onResume reads back with the same default of 30, so the two
        // key strings must match.
        preferences.putLong("SHARED_PREF_KEY_MINIMAL_DELAY_BEFORE_CHECKING_MAILBOX", minimum);
        pdrSettings.setMinimumDelayRssiUnknown(unknown);
        pdrSettings.setMinimumDelayRssiAcquisitionInProgress(acquisitionDuration);
        pdrSettings.setMinimumDelayBeforeNewRssi(rechecking);
        if (mailboxSync != null && mailboxSync.isConnected()) {
            mailboxSync.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isChecking = preferences.isCheckingPeriodically();
        long period = preferences.getCheckingPeriod();
        long minimum = preferences.getLong("SHARED_PREF_KEY_MINIMAL_DELAY_BEFORE_CHECKING_MAILBOX", 30L);
        long unknown = pdrSettings.getMinimumDelayRssiUnknown();
        long acquisitionDuration = pdrSettings.getMinimumDelayRssiAcquisitionInProgress();
        long rechecking = pdrSettings.getMinimumDelayBeforeNewRssi();
        periodEdit.setText(String.valueOf(period));
        minimumDelayEdit.setText(String.valueOf(minimum));
        unknownDelayEdit.setText(String.valueOf(unknown));
        acquisitionDurationEdit.setText(String.valueOf(acquisitionDuration));
        rssiRecheckDelayEdit.setText(String.valueOf(rechecking));
        checkMailboxSwitch.setChecked(isChecking);
        regularReportingSwitch.setChecked(pdrSettings.isRegularPositionReporting());
        pdrSyncEdit.setText(String.valueOf(pdrSettings.getReportingFrequency()));
        // Listeners are attached after the values are loaded.
        registerListeners();
        // This binding pairs with the disconnect in onPause.
        mailboxSync.bindToService();
        updateSectionVisibility();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected() {
        // While an alert without message is pending the stored PDR settings are not pushed,
        // matching the controls disabled in onCreate.
        if (!AlertDb.hasPendingAlertWithoutMessage(this)) {
            int frequency = pdrSettings.getReportingFrequency();
            // A stored frequency of 0 or less is sent as 30; the stored value itself is not
            // changed.
            if (frequency <= 0) {
                frequency = 30;
            }
            mailboxSync.sendRepeatedPdrSettings(regularReportingSwitch.isChecked(), frequency);
        }
        mailboxSync.requestCmSettings();
        mailboxSync.requestTritonStatus();
        mailboxSync.requestSendingStatus();
        // new Handler() uses the calling thread's Looper. BindingInfoRunnable runs once, 30000 ms
        // (30 s) after each connection.
        new Handler().postDelayed(new BindingInfoRunnable(this), 30000L);
    }

    private void bindViews() {
        periodEdit = (EditText) findViewById(R.id.period_of_time_between_mailbox_synchronization_edit_text);
        minimumDelayEdit = (EditText) findViewById(R.id.minimum_delay_before_synchronization_edit_text);
        unknownDelayEdit = (EditText) findViewById(R.id.delay_before_unknown_edit_text);
        acquisitionDurationEdit = (EditText) findViewById(R.id.duration_of_acquisition_edit_text);
        rssiRecheckDelayEdit = (EditText) findViewById(R.id.delay_before_rechecking_rssi_edit_text);
        checkMailboxSwitch = (Switch) findViewById(R.id.switch_check_mailbox_periodically);
        regularReportingSwitch = (Switch) findViewById(R.id.switch_regular_position_reporting);
        pdrSyncEdit = (EditText) findViewById(R.id.pdr_synchronization_edit_text);
        pdrSyncLayout = (LinearLayout) findViewById(R.id.pdr_synchronization_layout);
        checkMailboxLayout = (LinearLayout) findViewById(R.id.check_mailbox_synchronization_layout);
        relatedInfoSwitch = (Switch) findViewById(R.id.switch_related_info_thorium_x);
        relatedInfoLayout = (LinearLayout) findViewById(R.id.related_info_layout);
        relatedInfoConnectionValue = (StyleableTextView) findViewById(R.id.related_info_connection_value);
        relatedInfoBindingValue = (StyleableTextView) findViewById(R.id.related_info_binding_value);
        relatedInfoRssiValue = (StyleableTextView) findViewById(R.id.related_info_rssi_value);
        thoriumIdValue = (StyleableTextView) findViewById(R.id.related_info_thorium_id);
        thoriumErrorValue = (StyleableTextView) findViewById(R.id.related_info_thorium_error);
        lastRssiTimeValue = (StyleableTextView) findViewById(R.id.related_info_last_rssi_time);
        rssiNoCachedValue = (StyleableTextView) findViewById(R.id.related_info_rssi_value_no_cached);
        modemRunningTimeValue = (StyleableTextView) findViewById(R.id.related_info_modem_running_time);
        lastGpsTimeValue = (StyleableTextView) findViewById(R.id.related_info_last_gps_time);
        iridiumModemStateValue = (StyleableTextView) findViewById(R.id.related_info_iridium_modem_state);
        serviceCompatibilityValue = (StyleableTextView) findViewById(R.id.related_info_service_compatibility);
        additionalValuesLayout = (LinearLayout) findViewById(R.id.related_info_additional_values);
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Inclusive on both ends: with min 5 and max 1440, 5 and 1440 pass while 4 and 1441 fail.
     */
    boolean isWithinRange(int number, int min, int max) {
        return number >= min && number <= max;

    }

    /**
     * Zero passes; "-1", empty text and "abc" fail.
     */
    private boolean isNonNegative(String entry) {
        return isNumberInRange(entry, 0, Integer.MAX_VALUE);

    }

    /**
     * Text that is not a whole number within long range is read as Long.MIN_VALUE and so
     * fails the range test.
     */
    boolean isNumberInRange(String entry, int min, int max) {

        // Example: "-3" parses to -3 and fails a minimum of 0, while "12" passes a range of 0 to
        // Integer.MAX_VALUE.
        return NumberUtils.isNumber(entry)
                && NumberUtils.toLong(entry, Long.MIN_VALUE) >= min
                && NumberUtils.toLong(entry, Long.MIN_VALUE) <= max;
    }

    private void registerListeners() {
        regularReportingSwitch.setOnCheckedChangeListener(reportingCheckListener);
        checkMailboxSwitch.setOnCheckedChangeListener(new SyncToggleListener(this));
        relatedInfoSwitch.setOnCheckedChangeListener(new SyncToggleRefreshListener(this));
        // Removing before adding keeps a single watcher on the field when onResume runs again. The
        // switch listeners are simply replaced, since a view holds one checked-change listener.
        pdrSyncEdit.removeTextChangedListener(pdrTextWatcher);
        pdrSyncEdit.addTextChangedListener(pdrTextWatcher);
    }

    /**
     * setText also fires pdrTextWatcher once it is registered, so the new value goes through the
     * same checks as typed input.
     */
    final void showPdrFrequency(int minutesPdrFrequency) {
        pdrSyncEdit.setText(String.valueOf(minutesPdrFrequency));
    }

    private boolean validateInputs() {
        boolean validated = true;

        // only test if the reporting switch is on
        if (regularReportingSwitch.isChecked() && !StringUtils.isEmpty(pdrSyncEdit.getError())) {
            validated = false;
        }

        // Period and minimum delay are checked only when periodic checking is on, while the three
        // RSSI delays below are always checked. Every failing field gets its own error, so all
        // problems show at once.
        if (checkMailboxSwitch.isChecked()) {
            String sPeriod = periodEdit.getText().toString();
            String sMinimum = minimumDelayEdit.getText().toString();
            if (!isNonNegative(sPeriod)) {
                periodEdit.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
                validated = false;
            }

            if (!isNonNegative(sMinimum)) {
                minimumDelayEdit.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
                validated = false;
            }
        }


        String sRechecking = rssiRecheckDelayEdit.getText().toString();
        String sAcquisitionDuration = acquisitionDurationEdit.getText().toString();
        String sUnknown = unknownDelayEdit.getText().toString();

        if (!isNonNegative(sRechecking)) {
            rssiRecheckDelayEdit.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
            validated = false;
        }

        if (!isNonNegative(sAcquisitionDuration)) {
            acquisitionDurationEdit.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
            validated = false;
        }

        if (!isNonNegative(sUnknown)) {
            unknownDelayEdit.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
            validated = false;
        }

        return validated;
    }

    @Override
    public void onThoriumError(int code, String message) {
        // Views are changed only through runOnUiThread, which runs the update on the UI thread
        // whichever thread delivers the callback.
        runOnUiThread(new ThoriumErrorRunnable(this, code, message));
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
        runOnUiThread(new ThoriumInfoRunnable(this, status, thoriumId, rssi));
        // Each status report leads to a new comm status request while the client is connected.
        if (mailboxSync != null && mailboxSync.isConnected()) {
            mailboxSync.requestCommStatus();
        }
    }

    @Override
    public void onRepeatedPdrStatus(IrdSvcReturnCode status) {
        boolean checked = regularReportingSwitch.isChecked();
        AppLogger.debug(TAG, "status setup PDR " + status);
        // Both IRID_SVC_RET_OK and IRID_SVC_RET_PERIODIC_REPORT_DISABLED_OK count as success. Any
        // other code reverts the switch to its opposite state, and only success is written to
        // pdrSettings.
        if (status != IrdSvcReturnCode.IRID_SVC_RET_OK && status != IrdSvcReturnCode.IRID_SVC_RET_PERIODIC_REPORT_DISABLED_OK) {
            // An error occurred, switch back initial state
            if (checked) {
                Toast.makeText(this, getString(R.string.error_enabling_repeated_PDR), Toast.LENGTH_LONG).show();
                runOnUiThread(new UncheckSwitchRunnable(this));
            } else {
                Toast.makeText(this, getString(R.string.error_disabling_repeated_PDR), Toast.LENGTH_LONG).show();
                runOnUiThread(new CheckSwitchRunnable(this));
            }
        } else {
            pdrSettings.setRegularPositionReporting(checked);
        }
    }

    @Override
    public void onRepeatedPdrSettings(boolean enabled, int frequency) {
        AppLogger.debug(TAG, "repeatedPDRStatus activated :" + enabled + " , frequency : " + frequency);
        // The switch always follows the service's value, but the frequency is stored and shown
        // only when reporting is enabled and no alert is pending.
        runOnUiThread(new SyncCheckboxUpdater(this, enabled));
        if (enabled && !AlertDb.hasPendingAlertWithoutMessage(this)) {
            pdrSettings.setReportingFrequency(frequency);
            runOnUiThread(new ThoriumSettingsTask(this, frequency));
        }
    }

    @Override
    public void onThoriumXRealValues(boolean boundToService, int rssi, long runningTime, boolean modemOn, long lastGpsTime) {
        runOnUiThread(new ThoriumBindingUpdateTask(this, boundToService, rssi, modemOn, runningTime, lastGpsTime));
    }

    /**
     * Left empty: this screen does not use channel counters, network state, bundle, device,
     * mailbox, location or request events.
     */
    @Override
    public void onChannelCounters(app.iridium.model.impl.ChannelCounters counters) {

    }

    @Override
    public void onNetworkStateChanged(app.iridium.model.impl.NetworkStatus.NetworkState networkState) {

    }

    @Override
    public void onThoriumXCompatibility(boolean compatible, int serviceVersion) {
        runOnUiThread(new ServiceCompatibilityTask(this, compatible, serviceVersion));
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode status) {

    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

    }


}
