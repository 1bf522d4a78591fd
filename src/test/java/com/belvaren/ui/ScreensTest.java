package com.belvaren.ui;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import android.app.AlertDialog;

import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;

import com.belvaren.TestHost;
import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.cm.service.CMService;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.fa.FaConstants;
import com.belvaren.map.activities.SetDisplayedZoneActivity;
import com.belvaren.map.argos.settings.accounts.create.ArgosCreateAccountActivity;
import com.belvaren.map.model.PolygonZone;
import com.belvaren.marlinweather.MarlinWeatherActivity;
import com.belvaren.prefs.MailboxCheckPreferences;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.service.DataConsumptionPeriodicService;
import com.belvaren.thailand.activity.FishingActivitiesSettingsActivity;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.ui.fragment.ZoneAlertDialogFragment;
import com.belvaren.ui.fragment.ZoneAlertDialogFragment.ZoneAlertMode;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.CounterActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * What the screens show and take, with the beacon stand-in (TID 599999) behind CMService: the unit
 * e-mail (J45), data consumption (J13), synchronization (J12), displayed zones (J36), the tally
 * counter (J30), the Typhoon tab (J34) and the Thailand settings and history (J41).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MockThoriumService beacon;
    private ServiceController<CMService> cmService;

    @Before
    public void registeredUserWithBeacon() {
        new AppPreferences(app).setThoriumId("599999");
        beacon = new MockThoriumService(app, 599999);
        cmService = TestHost.startCmService(beacon);
        TestHost.grantStartPermissions(app);
        DialogUtils.setRegistrationComplete(app);
    }

    @After
    public void stop() {
        TestHost.stopCmService(cmService);
        // Zone filters saved by a test outlive it in the process: the sticky event and the stored value.
        EventBus.getDefault().removeAllStickyEvents();
        MultiProcessPreferences.getInstance(app).remove("SHARED_PREF_KEY_FILTER_DISPLAYED");
        MultiProcessPreferences.getInstance(app).remove(BeaconPreferences.BEACON_TYPE_PREF_KEY);
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** 52 hex counters: satellite (first + second groups) and GPRS (third + fourth), in bytes. */
    private static ChannelCounters counters(long satelliteBytes) {
        String[] values = new String[52];
        java.util.Arrays.fill(values, "0");
        values[0] = Long.toHexString(satelliteBytes);
        return (ChannelCounters) new ChannelCounters().parse(String.join(",", values));
    }

    @Test
    public void userPreferences_showAndEditTheUnitEmail() {
        UserPreferencesActivity prefs = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        TextView email = prefs.findViewById(R.id.txt_pref_unit_email_marquee);
        assertEquals("captain.599999@mail-eu.example", email.getText().toString());

        prefs.findViewById(R.id.btn_edit_unit_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText prefix = dialog.findViewById(R.id.txt_pref_email_prefix);
        assertEquals("captain", prefix.getText().toString());
        prefix.setText("skipper");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("skipper.599999@mail-eu.example", email.getText().toString());
        assertEquals("skipper", new AppPreferences(app).getEmailAddressPrefix());
    }

    @Test
    public void userPreferences_closingKeepsTheStoredDataLimit() {
        AppPreferences prefs = new AppPreferences(app);
        prefs.setIridiumDataLimit(1000);
        // A TST beacon has no data limit section: closing the screen must not clear the limit.
        BeaconPreferences.setBeaconType(app, ModemType.TST);
        Robolectric.buildActivity(UserPreferencesActivity.class).setup().destroy();
        assertEquals(1000, prefs.getIridiumDataLimit());

        // On a Triton, a limit past the int range is not taken, and closing does not crash.
        BeaconPreferences.setBeaconType(app, ModemType.TRITON);
        ActivityController<UserPreferencesActivity> triton = Robolectric.buildActivity(UserPreferencesActivity.class).setup();
        ((EditText) triton.get().findViewById(R.id.et_data_consumption_user_preferences_limit)).setText("99999999999");
        triton.destroy();
        assertEquals(1000, prefs.getIridiumDataLimit());
    }

    @Test
    public void userPreferences_tutorialsStayOnWhenATipIsDismissed() {
        TutorialPrefs tutorials = new TutorialPrefs(app);
        tutorials.persistTutorialState(true);
        tutorials.dismissWeatherReportsTutorial();
        Switch shown = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get().findViewById(R.id.switch_tutorial);
        boolean on = shown.isChecked();
        tutorials.removeUserPreference();
        tutorials.clearWeatherReportsTutorial();
        assertTrue(on);
    }

    @Test
    public void dataConsumption_warningAndScreenShowUsedAndLimit() {
        new AppPreferences(app).setIridiumDataLimit(1000);
        DataConsumptionPeriodicService watchdog = Robolectric.buildService(DataConsumptionPeriodicService.class).create().get();
        watchdog.onChannelCounters(counters(900_000));
        shadowOf(Looper.getMainLooper()).idle();
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("80% of your 1000 KB data limit has been used.", warning.getText().toString());

        beacon.setChannelCounters(counters(900_000));
        DataConsumptionActivity screen = Robolectric.buildActivity(DataConsumptionActivity.class).setup().get();
        TextView satellite = screen.findViewById(R.id.data_consumption_satellite_consumption);
        assertTrue(waitFor(() -> satellite.getText().length() > 0));
        assertEquals("900 KB consumed", satellite.getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.data_consumption_current_date_text_view)).getText()
                .toString().startsWith("From "));
    }

    @Test
    public void dataConsumption_refreshKeepsOneServiceBinding() {
        beacon.setChannelCounters(counters(900_000));
        ActivityController<DataConsumptionActivity> screen = Robolectric.buildActivity(DataConsumptionActivity.class).setup();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        shadowOf(screen.get()).clickMenuItem(R.id.menuItem_refresh_data_consumption);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        screen.destroy();
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void synchronization_showsTheBeaconValuesAndTheFrequencyLimit() {
        ThoriumXSynchronizationSettingsActivity sync =
                Robolectric.buildActivity(ThoriumXSynchronizationSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Bound to the service: No",
                ((TextView) sync.findViewById(R.id.related_info_binding_value)).getText().toString());
        TextView tid = sync.findViewById(R.id.related_info_thorium_id);
        assertTrue(waitFor(() -> tid.getText().length() > 0));
        assertEquals("Thorium ID: 599999", tid.getText().toString());

        EditText frequency = sync.findViewById(R.id.pdr_synchronization_edit_text);
        frequency.setText("3");
        assertEquals("Cannot be less than 5", frequency.getError().toString());
    }

    @Test
    public void synchronization_takesOddEntriesWithoutCrashing() {
        ActivityController<ThoriumXSynchronizationSettingsActivity> controller =
                Robolectric.buildActivity(ThoriumXSynchronizationSettingsActivity.class).setup();
        ThoriumXSynchronizationSettingsActivity sync = controller.get();
        // A fresh install shows the acquisition state's own default of 1 minute.
        assertEquals("1", ((EditText) sync.findViewById(R.id.duration_of_acquisition_edit_text)).getText().toString());

        EditText frequency = sync.findViewById(R.id.pdr_synchronization_edit_text);
        frequency.setText("99999999999");
        assertEquals("Cannot be greater than 1440", frequency.getError().toString());

        ((EditText) sync.findViewById(R.id.period_of_time_between_mailbox_synchronization_edit_text)).setText("1.5");
        controller.pause();
        assertEquals(120L, MailboxCheckPreferences.getInstance(app).getCheckingPeriod());
    }

    @Test
    public void argosAccountUpdate_showsTheAccountNameAndUsername() {
        TransmitterRef account = new TransmitterRef(7, "My boat", "skipper", "c2VjcmV0");
        Intent intent = new Intent(app, ArgosCreateAccountActivity.class).putExtra("EXTRA_ARGOS_ACCOUNT", account);
        ArgosCreateAccountActivity update = Robolectric.buildActivity(ArgosCreateAccountActivity.class, intent).setup().get();

        assertEquals("My boat", ((EditText) update.findViewById(R.id.argos_create_account_account_name)).getText().toString());
        assertEquals("skipper", ((EditText) update.findViewById(R.id.argos_create_account_username)).getText().toString());
    }

    @Test
    public void displayedZones_listsAndTicksZones() throws Exception {
        ZoneDbUtil.insertPolygon(new PolygonZone("z1", "Reef north", "", "MPA", "Closed", "North", "", null, null,
                1, "", false, "", ""));
        ZoneDbUtil.insertPolygon(new PolygonZone("z2", "Bank south", "", "MPA", "Closed", "South", "", null, null,
                1, "", false, "", ""));
        SetDisplayedZoneActivity zones = Robolectric.buildActivity(SetDisplayedZoneActivity.class).setup().get();
        ListView list = zones.findViewById(R.id.listview_zone_search_results);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));

        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.checkbox_zone_displayed)).setChecked(true);

        assertEquals(1, ZoneDbUtil.getDisplayedZones().size());
    }

    @Test
    public void displayedZones_savedFiltersShowTheirCount() {
        // Spinners select as on a device: Robolectric's own setSelection calls the listener each time,
        // and the filter screen's spinners would then refill one another without end.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ZoneDbUtil.insertPolygon(new PolygonZone("z1", "Reef north", "", "MPA", "Closed", "North", "", null, null,
                1, "", false, "", ""));
        SetDisplayedZoneActivity zones = Robolectric.buildActivity(SetDisplayedZoneActivity.class).setup().get();
        ListView list = zones.findViewById(R.id.listview_zone_search_results);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

        zones.findViewById(R.id.btn_set_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Displayed: yes.
        ((Spinner) zones.findViewById(R.id.spinner_displayed_filter)).setSelection(1);
        zones.findViewById(R.id.btn_save_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView applied = zones.findViewById(R.id.txt_nb_filters_applied);
        assertEquals(View.VISIBLE, applied.getVisibility());
        assertEquals("1 filter applied", applied.getText().toString());
    }

    @Test
    public void displayedZones_filtersStillNarrowEachOtherAfterRotation() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ZoneDbUtil.insertPolygon(new PolygonZone("z1", "Reef north", "", "MPA", "Closed", "North", "", null, null,
                1, "", false, "", ""));
        ZoneDbUtil.insertPolygon(new PolygonZone("z2", "Bank south", "", "Fishery", "Closed", "South", "", null, null,
                1, "", false, "", ""));
        ActivityController<SetDisplayedZoneActivity> controller = Robolectric.buildActivity(SetDisplayedZoneActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listview_zone_search_results);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        controller.get().findViewById(R.id.btn_set_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        Spinner region = controller.get().findViewById(R.id.spinner_region_filter);
        Spinner family = controller.get().findViewById(R.id.spinner_family_filter);
        assertTrue(waitFor(() -> region.getAdapter().getCount() == 3));
        // North: only its family, MPA, is left after the placeholder.
        region.setSelection(1);
        assertTrue(waitFor(() -> family.getAdapter().getCount() == 2));
    }

    @Test
    public void zoneAlert_keepsItsModeWhenRestoredFromAParcel() {
        // The dialog's arguments go through a parcel when the process is killed and the user returns.
        Bundle args = ZoneAlertDialogFragment.newInstance(ZoneAlertMode.CROSS_LINE, Arrays.asList("z1")).getArguments();
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(ZoneAlertDialogFragment.class.getClassLoader());
        parcel.recycle();
        assertEquals(ZoneAlertMode.CROSS_LINE, restored.getParcelable("mode"));
    }

    @Test
    public void tallyCounter_addsCountsAndDeletes() {
        CounterActivity counter = Robolectric.buildActivity(CounterActivity.class).setup().get();
        LinearLayout container = counter.findViewById(R.id.counterContainer);
        counter.findViewById(R.id.btn_add_counter).performClick();
        assertEquals(1, container.getChildCount());

        View tally = container.getChildAt(0);
        tally.findViewById(R.id.btn_counter_increment).performClick();
        tally.findViewById(R.id.btn_counter_increment).performClick();
        tally.findViewById(R.id.btn_counter_decrement).performClick();
        assertEquals("1", ((TextView) tally.findViewById(R.id.counterView)).getText().toString());

        tally.findViewById(R.id.btn_counter_delete).performClick();
        assertEquals(0, container.getChildCount());
        counter.findViewById(R.id.btn_add_counter).performClick();
        counter.findViewById(R.id.btn_delete_counters).performClick();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void tallyCounter_deletedCountersStayDeletedAfterAnAdd() {
        CounterActivity counter = Robolectric.buildActivity(CounterActivity.class).setup().get();
        counter.findViewById(R.id.btn_add_counter).performClick();
        counter.findViewById(R.id.btn_delete_counters).performClick();
        counter.findViewById(R.id.btn_add_counter).performClick();

        CounterActivity reopened = Robolectric.buildActivity(CounterActivity.class).setup().get();
        assertEquals(1, ((LinearLayout) reopened.findViewById(R.id.counterContainer)).getChildCount());
    }

    @Test
    public void marlinWeather_typhoonTabOpens() {
        Intent intent = new Intent(app, MarlinWeatherActivity.class)
                .putExtra(MarlinWeatherActivity.TAB_EXTRA_KEY, MarlinWeatherActivity.TAB_TYPHOON);
        MarlinWeatherActivity weather = Robolectric.buildActivity(MarlinWeatherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View map = weather.findViewById(R.id.typhoon_map);
        assertTrue(map.isShown());
        assertFalse(map.isLayoutRequested());
    }

    @Test
    public void thailandSettings_showVesselTypeAndEventHistory() {
        Bundle event = new Bundle();
        event.putString("EVENT_TYPE", FaConstants.TYPE_T0);
        event.putDouble("EVENT_LATITUDE", 7.5);
        event.putDouble("EVENT_LONGITUDE", 98.25);
        event.putLong("EVENT_TIMEOFFIX", System.currentTimeMillis());
        event.putString("BEACON_CMD_TYPE", FaConstants.KEY_DTE_EVENT);
        CmdbUtils.addBeaconEvent(app, event);

        FishingActivitiesSettingsActivity settings =
                Robolectric.buildActivity(FishingActivitiesSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("FA_SETTINGS_FRAGMENT");
        ListPreference vesselType = (ListPreference) fragment.findPreference("settings_fa_vessel_type");
        assertEquals("Non purse seiner", vesselType.getSummary().toString());

        ListView history = settings.findViewById(R.id.listview_thailand_previous_events);
        // The header row, then the event.
        assertEquals(2, history.getAdapter().getCount());
        View row = history.getAdapter().getView(1, null, history);
        assertEquals("98.25", ((TextView) row.findViewById(R.id.thailand_settings_history_longitude)).getText().toString());
    }
}
