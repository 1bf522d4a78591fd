/*
 * Settings screen that loads stored user choices into its controls and attaches listeners that
 * persist later edits. onCreate first applies any pending location mode handed over through shared
 * preferences. It then fills the location, distance and speed radio groups, the pro-activity
 * checkboxes, the unit email text, the form controls, the data limit field and the tutorial
 * switch. Each init method sets checked state before attaching its listener, so loading values
 * fires no save. The data limit is shown only for TRITON beacons and is written back in onDestroy.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.belvaren.AppConstants;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.settings.UserSettings;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;
import app.iridium.model.ModemType;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import app.iridium.model.impl.ChannelCounters;

import java.util.Date;

public class UserPreferencesActivity extends BaseActivity
        implements EditUnitEmailDialogFragment.OnUserActionListener,
                   ServiceCallbacks.ConnectionListener {
    static final String TAG = "UserPreferencesActivity";

    /**
     * Shows the unit email text; filled in onCreate from DialogUtils.getEmailBody and replaced
     * when onEmailEdited delivers a new value.
     */
    TextView emailMarqueeText;

    private LinearLayout dataConsumptionLayout;
    /**
     * Text as typed by the user; saveDataLimit accepts only digit strings as a limit and treats
     * anything else as clearing it.
     */
    private StyleableEditText dataConsumptionLimitEdit;

    RadioButton distanceOneRadio;
    RadioButton distanceTwoRadio;
    RadioButton locationOneRadio;
    RadioButton locationTwoRadio;
    RadioButton locationThreeRadio;
    /**
     * Holds location mode, distance and speed unit codes and the tutorial flag; obtained from
     * UserSettings.getInstance in onCreate before any init method reads it.
     */
    UserSettings userPreferences;
    /**
     * Pro-activity flags are kept here as strings and parsed with Boolean.valueOf, not stored as
     * booleans.
     */
    net.grandcentrix.tray.AppPreferences appSettings;
    /**
     * Holds the Iridium data limit and its 80 and 100 reached flags.
     */
    private AppPreferences dataLimitPrefs;
    CheckBox gearCheckBox;
    CheckBox fadCheckBox;
    CheckBox transhipmentCheckBox;
    CheckBox noFishingCheckBox;
    CheckBox zoneCheckBox;
    /**
     * Assigned in onCreate after the radio and pro setup, but it must be set before
     * initFormInstructionsSwitch and initFormsNavigation, which read it.
     */
    PreferenceManager2 formSettings;

    private RadioButton knotsRadio;

    private RadioButton mphRadio;

    private RadioButton kmhRadio;

    private RadioButton nmiRadio;

    /**
     * Built once per activity instance; each is attached only by its init method, after the
     * initial checked state is applied.
     */
    private RadioGroup.OnCheckedChangeListener locationChangeListener =
        new UserPreferencesLocationListener(this);
    private RadioGroup.OnCheckedChangeListener distanceChangeListener =
        new UserPreferencesDistanceListener(this);
    private RadioGroup.OnCheckedChangeListener speedChangeListener =
        new UserPreferencesDistanceSelector(this);
    private View.OnClickListener editUnitEmailClickListener =
        new UserPreferencesEmailEditClickListener(this);

    /**
     * Check the RadioButton matching the saved distance unit
     */
    private void initDistanceUnits() {
        // Code 1 checks the first radio and 2 the second; any other stored code leaves both
        // unchecked.
        int distanceUnit = userPreferences.getDistanceUnit();
        distanceOneRadio.setChecked(distanceUnit == 1);
        distanceTwoRadio.setChecked(distanceUnit == 2);
    }

    private void initSpeedUnits() {
        // Codes match speedUnitForRadioId: 1 mph, 2 knots, 3 km/h, 4 the nmi/h radio. For example,
        // a stored 3 checks only kmhRadio, and an unknown code checks none.
        int speedUnit = userPreferences.getSpeedUnit();

        mphRadio.setChecked(speedUnit == 1);
        knotsRadio.setChecked(speedUnit == 2);
        kmhRadio.setChecked(speedUnit == 3);
        nmiRadio.setChecked(speedUnit == 4);
    }

    private boolean isProActivitiesVisible() {
        // A missing key falls back to "visible". Only the exact, case-sensitive value "hidden"
        // hides the section, so "Hidden" still counts as visible.
        String ma =
            FormConfig.loadFormConfig().getProperty(AppConstants.MPRO_ACTIVITIES_KEY, "visible");
        return null == ma || !ma.equals("hidden");
    }

    /**
     * Set distance labels to the RadioButtons
     */
    private void initDistanceRadios() {
        String sDistance1 = getString(R.string.prefDistanceOne);
        String sDistance2 = getString(R.string.prefDistanceTwo);

        RadioGroup radioGroup = findViewById(R.id.radioDistance);

        distanceOneRadio = findViewById(R.id.radioPrefDistanceone);
        distanceTwoRadio = findViewById(R.id.radioPrefDistancetwo);
        // Labels go through Html.fromHtml, so markup in the string resources is rendered rather
        // than shown literally.
        distanceOneRadio.setText(Html.fromHtml(sDistance1));
        distanceTwoRadio.setText(Html.fromHtml(sDistance2));

        // The saved unit is applied before the group listener is attached, so restoring it does
        // not trigger a save.
        initDistanceUnits();
        // set change listener
        radioGroup.setOnCheckedChangeListener(distanceChangeListener);
    }

    /**
     * Check the location RadioButton matching the saved location mode
     */
    private void initLocationRadios() {
        RadioGroup radioGroup = findViewById(R.id.radioLocation);

        locationOneRadio = findViewById(R.id.radioLocationPrefone);
        locationTwoRadio = findViewById(R.id.radioLocationPreftwo);
        locationThreeRadio = findViewById(R.id.radioLocationPrefthree);

        // Modes 1 to 3 each check one radio; any other value leaves all three unchecked.
        int locationMode = userPreferences.getLocationMode();

        locationOneRadio.setChecked(locationMode == 1);
        locationTwoRadio.setChecked(locationMode == 2);
        locationThreeRadio.setChecked(locationMode == 3);

        // set change listener
        radioGroup.setOnCheckedChangeListener(locationChangeListener);
    }

    private void initSpeedRadios() {
        RadioGroup radioGroup = findViewById(R.id.radioSpeedUnit);
        kmhRadio = findViewById(R.id.radioPrefKmhSpeed);
        knotsRadio = findViewById(R.id.radioPrefKnotsSpeed);
        mphRadio = findViewById(R.id.radioPrefMPHSpeed);
        nmiRadio = findViewById(R.id.radio_user_prefs_nmi_h);

        String kferry = getString(R.string.preSpeedKilometer);
        String knots = getString(R.string.prefSpeedKnots);
        String mph = getString(R.string.prefSpeedMPH);

        kmhRadio.setText(Html.fromHtml(kferry));
        knotsRadio.setText(Html.fromHtml(knots));
        mphRadio.setText(Html.fromHtml(mph));
        nmiRadio.setText(Html.fromHtml(getString(R.string.prefSpeedNmiH)));

        // The same order as the other groups: state first, then listener, so initial checks are
        // not saved back.
        initSpeedUnits();
        radioGroup.setOnCheckedChangeListener(speedChangeListener);
    }

    private void resetDataLimit() {
        // Clears both reached flags; only onDestroy calls this, and only after saveDataLimit
        // reports a changed limit.
        dataLimitPrefs.setDataLimit80Reached(false);
        dataLimitPrefs.setDataLimit100Reached(false);
    }

    /**
     * @return true if data limit changed
     */
    private boolean saveDataLimit() { // Save the data limit
        String text = dataConsumptionLimitEdit.getText().toString();
        // Empty or non-digit text stores 0 and returns false. For example, "abc" clears the limit
        // but does not count as a change, so the reached flags are not reset.
        if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) { // Clear the data limit
            dataLimitPrefs.setIridiumDataLimit(0);
        } else {
            int dataLimit;
            try {
                // Digit strings too large for an int throw here, and the method returns false with
                // nothing stored.
                dataLimit = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return false;
            }
            // An unset limit reads as 0, so typing 0 with nothing stored counts as unchanged.
            // Typing 500 over a stored 300 stores 500 and returns true.
            int current = dataLimitPrefs.getIridiumDataLimit(0);
            if (dataLimit != current) {
                dataLimitPrefs.setIridiumDataLimit(dataLimit);
                return true;
            }
        }
        return false;
    }

    private void loadDataLimit() {
        // -1 marks an unset limit and leaves the field empty; any stored value, including 0, is
        // shown as text.
        int dataLimit = dataLimitPrefs.getIridiumDataLimit(-1);
        if (dataLimit != -1) {
            dataConsumptionLimitEdit.setText(String.valueOf(dataLimit));
        }
    }

    private void initTutorialSwitch() {
        Switch tutorialSwitch = findViewById(R.id.switch_tutorial);
        // The stored flag is shown before the listener is attached, so the initial check is not
        // written back.
        tutorialSwitch.setChecked(userPreferences.isTutorialCompleted());
        tutorialSwitch.setOnCheckedChangeListener(new UserPreferencesTutorialListener(this));
    }

    private void initFormsNavigation() {
        RadioButton swipeNavButton = findViewById(R.id.radio_btn_prefs_forms_nav_swipe);
        RadioButton normalNavButton = findViewById(R.id.radio_btn_prefs_forms_nav_button);

        boolean swipeEnabled = formSettings.isSwipeEnabled();
        // The two buttons mirror one flag: swipe is checked when isSwipeEnabled is true, normal
        // otherwise. Only the swipe button carries a listener.
        swipeNavButton.setChecked(swipeEnabled);
        normalNavButton.setChecked(!swipeEnabled);
        swipeNavButton.setOnCheckedChangeListener(new UserPreferencesFormListener(this));
    }

    private void initProSettings() {
        boolean isVisible = isProActivitiesVisible();
        findViewById(R.id.marlin_pro_activities_container).setVisibility(
            isVisible ? View.VISIBLE : View.GONE);
        // Boolean.valueOf is true only for "true" in any letter case. The "true" defaults make
        // missing keys count as shown, while any other stored text counts as hidden.
        boolean showGear =
            Boolean.valueOf(appSettings.getString(AppConstants.SETTINGS_GEAR_KEY, "true"));

        boolean showFad = Boolean.valueOf(appSettings.getString(AppConstants.SETTINGS_FAD_KEY,
                "true"));
        boolean showTra =
            Boolean.valueOf(appSettings.getString(AppConstants.SETTINGS_TRA_KEY, "true"));
        boolean showNoFishing =
            Boolean.valueOf(appSettings.getString(AppConstants.SETTINGS_NO_FISHING_KEY, "true"));
        boolean showZone =
            Boolean.valueOf(appSettings.getString(AppConstants.SETTINGS_ZONE_KEY, "true"));

        // When the section is hidden, the checkboxes keep their layout state and get no listeners
        // here.
        if (isVisible) {
            gearCheckBox.setChecked(showGear);
            fadCheckBox.setChecked(showFad);
            transhipmentCheckBox.setChecked(showTra);
            zoneCheckBox.setChecked(showZone);
            noFishingCheckBox.setChecked(showNoFishing);
        }

        if (isVisible) {
            gearCheckBox.setOnCheckedChangeListener(new UserPreferencesGearListener(this));
            fadCheckBox.setOnCheckedChangeListener(new UserPreferencesFadListener(this));
            transhipmentCheckBox.setOnCheckedChangeListener(new UserPreferencesTraListener(this));
            zoneCheckBox.setOnCheckedChangeListener(new UserPreferencesZoneListener(this));
            noFishingCheckBox.setOnCheckedChangeListener(new UserPreferencesNoFishingListener(this));
        }
    }

    private void initFormInstructionsSwitch() {
        Switch formInstructionsSwitch = findViewById(R.id.switch_form_instructions);
        boolean isFormInstructionsEnabled =
            formSettings.isSkipFormFirstScreen();
        AppLogger.verbose(TAG,
                              "Should skip form instructions screen: " + isFormInstructionsEnabled);
        // Checked means the form's first, instructions screen is skipped, matching
        // isSkipFormFirstScreen.
        formInstructionsSwitch.setChecked(isFormInstructionsEnabled);
        formInstructionsSwitch.setOnCheckedChangeListener(new UserPreferencesSkipFormListener(this));
    }

    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The result is used directly, so the activity needs a support action bar from its theme.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();

        setContentView(R.layout.activity_userpreferences);

        // The checkboxes are looked up here because initProSettings dereferences them further
        // down.
        gearCheckBox = findViewById(R.id.checkboxGear);
        fadCheckBox = findViewById(R.id.checkboxFAD);
        transhipmentCheckBox = findViewById(R.id.checkboxTranshipment);
        noFishingCheckBox = findViewById(R.id.checkboxNoFishing);
        zoneCheckBox = findViewById(R.id.checkboxZone);

        userPreferences = UserSettings.getInstance(getApplicationContext());
        appSettings = new net.grandcentrix.tray.AppPreferences(this);
        dataLimitPrefs = new AppPreferences(this);

        // -19 is the sentinel for no pending value. A stored mode is copied into UserSettings and
        // the key is reset to -19, so it is applied once and before initLocationRadios reads the
        // mode.
        SharedPreferences sharedPrefs =
            this.getSharedPreferences("shared_preferences", AppConstants.MULTI_PROCESS_MODE);
        int preferenceLocationMode =
            sharedPrefs.getInt(AppConstants.SETTINGS_USER_PREFERENCE_KEY, -19);

        if (preferenceLocationMode != -19) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            userPreferences.setLocationMode(preferenceLocationMode);
            editor.putInt(AppConstants.SETTINGS_USER_PREFERENCE_KEY, -19);
            editor.apply();
        }

        initLocationRadios();
        initDistanceRadios();
        initSpeedRadios();

        initEmpty();
        initProSettings();
        emailMarqueeText = findViewById(R.id.txt_pref_unit_email_marquee);
        Button editUnitEmailButton = findViewById(R.id.btn_edit_unit_email);
        editUnitEmailButton.setOnClickListener(editUnitEmailClickListener);
        // setUnitEmail writes to emailMarqueeText, so this call must follow the lookup two lines
        // above.
        setUnitEmail(DialogUtils.getEmailBody(this));

        // Must precede the two form init calls below, which read formSettings.
        formSettings = PreferenceManager2.getInstance(this);
        initFormInstructionsSwitch();
        initFormsNavigation();

        dataConsumptionLayout = findViewById(R.id.layout_data_consumption_user_preferences);
        dataConsumptionLimitEdit = findViewById(R.id.et_data_consumption_user_preferences_limit);

        // For non-TRITON beacons, the layout is hidden and nothing is loaded, which also makes
        // onDestroy skip saving.
        if (BeaconPreferences.getBeaconType(this) != ModemType.TRITON) {
            dataConsumptionLayout.setVisibility(View.GONE);
        } else {
            loadDataLimit();
        }
        initTutorialSwitch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The && short-circuits: saveDataLimit runs only when the field is visible, and the flags
        // are reset only when it reports a changed limit.
        if (dataConsumptionLayout.getVisibility() == View.VISIBLE && saveDataLimit()) {
            resetDataLimit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Goes to the parent activity declared for this screen and returns true to mark the
            // item handled.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUnitEmail(String text) {
        emailMarqueeText.setText(text);
    }

    final void saveSpeedUnit(int unit) {
        // Stores the given code and confirms it with a short toast.
        userPreferences.setSpeedUnit(unit);
        Toast.makeText(this, R.string.speed_units_preference, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmailEdited(String unitEmail) {
        setUnitEmail(unitEmail);
    }

    private void initEmpty() {
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId,
            BluetoothDevice device) {
        // Not used
    }

    @Override
    public void onDisconnected() {
        // Not used
    }

    @Override
    public void onConnected() {
        // Not used
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
        // Not used
    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
        // Not used
    }

    @Override
    public void onThoriumError(int code, String message) {
        // Not used
    }

    /**
     * Inverse of initSpeedUnits: maps a checked radio id to its stored code. For example,
     * radioPrefKnotsSpeed gives 2; any other id gives -1.
     */
    final int speedUnitForRadioId(int radioID) {
        switch (radioID) {
            case R.id.radioPrefKmhSpeed:
                return 3;
            case R.id.radioPrefKnotsSpeed:
                return 2;
            case R.id.radioPrefMPHSpeed:
                return 1;
            case R.id.radio_user_prefs_nmi_h:
                return 4;
            default:
                return -1;
        }
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon,
            int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
        // Not used
    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {
        // Not used
    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code,
            String message, int type) {
        // Not used
    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {
        // Not used
    }
}
