package com.belvaren.ui;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belvaren.TestHost;
import com.belvaren.AppConstants;
import com.belvaren.cm.service.CMService;
import com.belvaren.contact.model.Submission.SubmissionType;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.logs.upload.LogUpload;
import com.belvaren.logs.upload.UploadLogsIntentService;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.preferences.LogUploadPreferences;
import com.belvaren.ui.adapter.AdminSettingsAdapter;
import com.belvaren.ui.fragment.AdminConsoleAuthenticationFragment;
import com.belvaren.ui.fragment.DemoModeDisclaimerFragment;
import com.belvaren.ui.fragment.DeveloperModeFragment;
import com.belvaren.ui.fragment.DownloadMapFragment;
import com.belvaren.ui.fragment.WhitelistAuthenticationDialog;
import com.belvaren.util.AssetCopyTask;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

import app.iridium.model.ModemType;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import shore.ShoreServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * J42: a new user opens Settings from the registration wizard's menu; each row opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceController<CMService> cmService;

    /**
     * CMService started the way the code's test hook starts it, with the beacon stand-in, whose id
     * the pairing saved.
     */
    @Before
    public void startBeaconService() {
        Application app = RuntimeEnvironment.getApplication();
        new AppPreferences(app).setThoriumId("599999");
        cmService = TestHost.startCmService(new MockThoriumService(app, 599999));
        TestHost.grantStartPermissions(app);
        DialogUtils.setRegistrationCompleteFlag(app, false);
    }

    @After
    public void stop() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TestHost.stopCmService(cmService);
    }

    /** The activity that {@code from} started last, built and set up. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " opens", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Launcher -> registration wizard -> its menu's Settings item. */
    static SettingsActivity openSettings() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RegistrationActivity registration = next(splash, RegistrationActivity.class);
        shadowOf(registration).clickMenuItem(R.id.menuItem_home_settings);
        return next(registration, SettingsActivity.class);
    }

    /** Clicks the settings row showing the string {@code rowId}. */
    static void clickRow(FragmentActivity settings, int rowId) {
        AdapterView<?> list = settings.findViewById(R.id.listview_settings_settingsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (settings.getString(rowId).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + settings.getString(rowId));
    }

    @Test
    public void newUser_settingsRowsOpenTheirScreens() {
        SettingsActivity settings = openSettings();

        clickRow(settings, R.string.settings_communication);
        assertNotNull(next(settings, CommunicationSettingsActivity.class).findViewById(R.id.recycler_devices_list));

        clickRow(settings, R.string.admin_category_thorium_x_synchronization);
        assertNotNull(next(settings, ThoriumXSynchronizationSettingsActivity.class).findViewById(R.id.period_of_time_between_mailbox_synchronization_edit_text));

        clickRow(settings, R.string.settings_profile);
        assertNotNull(next(settings, UpdateUserDetailsActivity.class).findViewById(R.id.edttxt_profileUpdate_name));

        clickRow(settings, R.string.settings_about);
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("v" + DialogUtils.getVersionName(about),
                ((TextView) about.findViewById(R.id.txt_about_versionName)).getText().toString());
        about.findViewById(R.id.text_about_terms_conditions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(about.getSupportFragmentManager().findFragmentByTag("DISCLAIMER_DIALOG_TAG"));

        // The row opens once the beacon's status report has reached the screen.
        assertTrue(waitFor(() -> {
            clickRow(settings, R.string.settings_data_consumption);
            return shadowOf(settings).peekNextStartedActivity() != null;
        }));
        DataConsumptionActivity data = next(settings, DataConsumptionActivity.class);
        assertNotNull(data.getSupportFragmentManager().findFragmentById(R.id.fragment_data_consumption));

        clickRow(settings, R.string.admin_category_demo_mode);
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("enableDemoModeDialog")
                instanceof DemoModeDisclaimerFragment);
    }

    /** Settings' admin row asks for the code; {@code code} is typed and confirmed. */
    static AdminConsoleAuthenticationFragment typeAdminCode(SettingsActivity settings, String code) {
        AdminConsoleAuthenticationFragment dialog = (AdminConsoleAuthenticationFragment)
                settings.getSupportFragmentManager().findFragmentByTag("ADMINCONSOLE_AUTHENTICATION_DIALOG_TAG");
        ((EditText) dialog.getView().findViewById(R.id.edttxt_adminConsoleAuthentication_password)).setText(code);
        dialog.getView().findViewById(R.id.btn_adminConsoleAuthentication_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Settings -> admin row -> the code of the month, from the stored GPS date. */
    static AdminConsoleActivity openAdminConsole() {
        SettingsActivity settings = openSettings();
        clickRow(settings, R.string.settings_admin);
        typeAdminCode(settings, KioskUtils.generateYearMonthCode(settings, new AppPreferences(settings).getGpsDate("")));
        return next(settings, AdminConsoleActivity.class);
    }

    /** Clicks the admin console's category or option named {@code name}. */
    static void clickAdmin(AdminConsoleActivity console, String name) {
        ExpandableListView list = console.findViewById(R.id.expandableListView);
        AdminSettingsAdapter adapter = (AdminSettingsAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            long packed = ExpandableListView.getPackedPositionForGroup(g);
            View view = adapter.getGroupView(g, false, null, list);
            for (int c = -1; c < adapter.getChildrenCount(g); c++) {
                if (c >= 0) {
                    list.expandGroup(g);
                    packed = ExpandableListView.getPackedPositionForChild(g, c);
                    view = adapter.getChildView(g, c, false, null, list);
                }
                if (name.equals(c < 0 ? adapter.getCategoryName(g) : adapter.getChild(g, c))) {
                    list.performItemClick(view, list.getFlatListPosition(packed), c);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no admin row " + name);
    }

    @Test
    public void adminConsole_refusesWrongCode_thenListsItsCategories() {
        SettingsActivity settings = openSettings();
        clickRow(settings, R.string.settings_admin);
        typeAdminCode(settings, "0000");
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.toast_authentication_dialog_incorrect_password),
                ShadowToast.getTextOfLatestToast());

        typeAdminCode(settings, KioskUtils.generateYearMonthCode(settings, new AppPreferences(settings).getGpsDate("")));
        AdminConsoleActivity console = next(settings, AdminConsoleActivity.class);
        ExpandableListView list = console.findViewById(R.id.expandableListView);
        assertEquals(14, list.getExpandableListAdapter().getGroupCount());
        assertEquals(console.getString(R.string.admin_category_beacon),
                ((AdminSettingsAdapter) list.getExpandableListAdapter()).getCategoryName(0));
    }

    /** The shipped config files in the forms folder, as the first run copies them. */
    static void copyConfigs() {
        new File(Collect.FORMS_PATH).mkdirs();
        AssetCopyTask.copyAssetFile(RuntimeEnvironment.getApplication(), "Config", "tcpipconfig.properties");
        AssetCopyTask.copyAssetFile(RuntimeEnvironment.getApplication(), "FormsConfig", "formconfig.properties");
    }

    @Test
    public void adminOptions_doTheirJobs() throws Exception {
        copyConfigs();
        ShoreServer shore = ShoreServer.start(0, tmp.newFolder("store"), tmp.newFolder("archives"), 999999, "99.0");
        FormConfig.setPropertyAndStore(FormConfig.loadTcpipConfig(), "tcpipconfig.properties", "url",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + shore.getPort() + "/");
        AdminConsoleActivity console = openAdminConsole();
        FragmentManager fragments = console.getSupportFragmentManager();

        // App update: the shore has a newer version, so the store page opens.
        clickAdmin(console, console.getString(R.string.admin_app_update));
        assertTrue(waitFor(() -> shadowOf(console).peekNextStartedActivity() != null));
        shore.stop();
        assertTrue(shadowOf(console).getNextStartedActivity().getDataString().startsWith("market://"));

        // Logging: the dialog switches file logging and log upload on.
        clickAdmin(console, console.getString(R.string.admin_app_logs));
        View logging = fragments.findFragmentByTag("LOGGING_SETTINGS_DIALOG").getView();
        logging.findViewById(R.id.switch_log_settings_dialog_activate).performClick();
        logging.findViewById(R.id.switch_log_settings_dialog_upload).performClick();
        assertTrue(new File(AppConstants.LOG_DIR_PATH, "enabled").exists());
        assertTrue(LogUploadPreferences.getInstance(console).isUploadEnabled());

        // Beacon type: choosing LEO changes the type.
        clickAdmin(console, console.getString(R.string.admin_beacon_type));
        AlertDialog types = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("admin_beacon_type_selection")).getDialog();
        shadowOf(types.getListView()).performItemClick(0);
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> BeaconPreferences.getBeaconType(console) == ModemType.LEO));

        // Map download: its dialog opens.
        clickAdmin(console, console.getString(R.string.admin_download_map));
        assertTrue(fragments.findFragmentByTag(DownloadMapFragment.CLASS_NAME).isAdded());

        // Whitelist: behind its own password, the editor opens.
        clickAdmin(console, console.getString(R.string.admin_category_whitelist));
        DialogFragment auth = (DialogFragment) fragments.findFragmentByTag("WHITELIST_AUTHENTICATION_DIALOG_TAG");
        Field password = WhitelistAuthenticationDialog.class.getDeclaredField("EXPECTED_PASSWORD");
        password.setAccessible(true);
        ((EditText) auth.getView().findViewById(R.id.edttxt_edit_whitelist_authentication_password)).setText((String) password.get(null));
        auth.getView().findViewById(R.id.btn_edit_whitelist_authentication_done).performClick();
        assertFalse(next(console, WhiteListActivity.class).getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void developerMode_writesFormConfig() {
        // A spinner's listener hears only a changed selection, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        copyConfigs();
        AdminConsoleActivity console = openAdminConsole();
        clickAdmin(console, console.getString(R.string.admin_category_developer_mode));
        DeveloperModeActivity developer = next(console, DeveloperModeActivity.class);
        assertTrue(waitFor(() -> developer.findViewById(R.id.text_developer_mode_loading).getVisibility() == View.GONE));

        shadowOf(developer).clickMenuItem(R.id.menuItem_developer_mode_enable_disable);
        assertEquals(View.VISIBLE, developer.findViewById(R.id.layout_developer_mode_fragment).getVisibility());
        developer.findViewById(R.id.switch_admin_developer_mode_template_drafts_submission_deletion_drafts).performClick();
        assertTrue(waitFor(() -> FormConfig.isDraftHidden(FormConfig.loadFormConfig())));

        // A modules selection saved next keeps the switch's value.
        ((DeveloperModeFragment) developer.getSupportFragmentManager().findFragmentById(R.id.fragment_developer_mode))
                .saveModulesSelection(new CharSequence[]{"Weather"}, new boolean[]{false});
        assertTrue(waitFor(() -> "hidden".equals(FormConfig.loadFormConfig().getProperty("Weather"))));
        assertTrue(FormConfig.isDraftHidden(FormConfig.loadFormConfig()));
    }

    /** Timings: leaving the screen keeps each field that holds an int, and drops a lone sign or an overflow. */
    @Test
    public void timings_leavingSavesTheValidFields() {
        org.robolectric.android.controller.ActivityController<TimingsActivity> timings =
                Robolectric.buildActivity(TimingsActivity.class).setup();
        ((EditText) timings.get().findViewById(R.id.edttxt_timings_cmservice)).setText("-");
        ((EditText) timings.get().findViewById(R.id.edttxt_timings_bt_init)).setText("99999999999");
        ((EditText) timings.get().findViewById(R.id.edttxt_timings_bt_status)).setText("750");
        timings.pause();
        android.content.SharedPreferences saved = timings.get().getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE);
        assertEquals(750, saved.getInt("timing_bt_status_key", 0));
        assertFalse(saved.contains("timing_cmservice_key") || saved.contains("timing_bt_init_key"));
    }

    @Test
    public void developerMode_hiddenWithAStoredBadCcList_backLeaves() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        DeveloperModePreferences prefs = new DeveloperModePreferences(RuntimeEnvironment.getApplication());
        prefs.setDeveloperModeEnabled(false);
        prefs.setFormsSending(true);
        prefs.setFormsSendingType(SubmissionType.EFORM);
        prefs.setFormsSendingCc("not an address");
        DeveloperModeActivity developer = Robolectric.buildActivity(DeveloperModeActivity.class).setup().get();
        assertTrue(waitFor(() -> developer.findViewById(R.id.text_developer_mode_loading).getVisibility() == View.GONE));

        developer.onBackPressed();
        boolean left = developer.isFinishing();
        // These preferences outlive the test in the process.
        prefs.removeFormsSending();
        prefs.removeFormsSendingType();
        prefs.removeFormsSendingCc();
        assertTrue(left);
    }

    /** Developer mode: leaving the screen while the forms list loads does not show its dialog on a detached screen. */
    @Test
    public void developerMode_leftWhileTheFormsListLoads() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        copyConfigs();
        org.robolectric.android.controller.ActivityController<DeveloperModeActivity> screen =
                Robolectric.buildActivity(DeveloperModeActivity.class).setup();
        DeveloperModeActivity developer = screen.get();
        assertTrue(waitFor(() -> developer.findViewById(R.id.text_developer_mode_loading).getVisibility() == View.GONE));
        shadowOf(developer).clickMenuItem(R.id.menuItem_developer_mode_enable_disable);

        developer.findViewById(R.id.button_developer_mode_forms_selection).performClick();
        screen.pause().stop().destroy();
        // The query's result arrives after the screen is gone, and is dropped.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Log upload: the logging dialog's upload switch sets the alarm whose service posts the app's logs to the shore. */
    @Test
    public void logUploadSwitch_sendsTheLogsToTheShore() throws Exception {
        copyConfigs();
        File store = tmp.newFolder("store");
        ShoreServer shore = ShoreServer.start(0, store, tmp.newFolder("archives"), 999999, "99.0");
        FormConfig.setPropertyAndStore(FormConfig.loadTcpipConfig(), "tcpipconfig.properties", "url",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + shore.getPort() + "/");
        // The app's start binds the log upload to the process's first application (an earlier test's): bind this
        // test's, upload off.
        Application app = RuntimeEnvironment.getApplication();
        LogUpload.reset();
        LogUpload.initialize(app);
        LogUploadPreferences.getInstance(app).setUploadEnabled(false);
        AdminConsoleActivity console = openAdminConsole();
        clickAdmin(console, console.getString(R.string.admin_app_logs));
        console.getSupportFragmentManager().findFragmentByTag("LOGGING_SETTINGS_DIALOG").getView()
                .findViewById(R.id.switch_log_settings_dialog_upload).performClick();

        // The alarm the switch set fires its service, which posts the entries logged since.
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        Robolectric.buildIntentService(UploadLogsIntentService.class, shadowOf(alarm).getSavedIntent()).create().handleIntent();
        shore.stop();
        String kept = new String(Files.readAllBytes(new File(store, "logs/599999-1.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("Starting periodic upload..."));
    }
}
