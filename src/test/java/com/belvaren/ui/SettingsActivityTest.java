package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belvaren.cm.service.CMService;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.ui.fragment.DemoModeDisclaimerFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * J42: a new user opens Settings from the registration wizard's menu; each row opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ServiceController<CMService> cmService;

    /**
     * CMService started the way the code's test hook starts it, with the beacon stand-in, whose id
     * the pairing saved.
     */
    @Before
    public void startBeaconService() {
        Application app = RuntimeEnvironment.getApplication();
        new AppPreferences(app).setThoriumId("599999");
        Intent intent = new Intent("espresso.intent.action.MOCK_SERVICE").setClass(app, CMService.class)
                .putExtra("espresso.extras.EXTRA_MOCK_SERVICE", new MockThoriumService(app, 599999));
        cmService = Robolectric.buildService(CMService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                cmService.get().onBind(intent));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stop() {
        cmService.destroy();
    }

    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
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
}
