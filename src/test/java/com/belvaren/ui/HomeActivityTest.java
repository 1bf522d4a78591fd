package com.belvaren.ui;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.TestHost;
import com.belvaren.cm.service.CMService;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/**
 * J3: a registered user starts the launcher and lands on Home, with the modules and the beacon
 * status; each module button opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private MockThoriumService beacon;
    private ServiceController<CMService> cmService;
    private ActivityController<HomeActivity> controller;

    /** CMService started the way the code's test hook starts it, with the beacon stand-in. */
    @Before
    public void registeredUserWithBeacon() {
        Application app = RuntimeEnvironment.getApplication();
        beacon = new MockThoriumService(app, 599999);
        cmService = TestHost.startCmService(beacon);
        TestHost.grantStartPermissions(app);
        DialogUtils.setRegistrationComplete(app);
        // Registration stored the beacon's terminal id.
        new AppPreferences(app).setThoriumId("599999");
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestHost.stopCmService(cmService);
    }

    private HomeActivity startFromLauncher() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = controller.get();
        // The first run copies the forms folder's config; the forms button is enabled again after.
        assertTrue(waitFor(home.findViewById(R.id.btn_home_forms)::isEnabled));
        return home;
    }

    private void assertOpens(HomeActivity home, int buttonId, Class<? extends Activity> screen) {
        View button = home.findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " opens", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        assertFalse(screen.getSimpleName() + " stays open", opened.isFinishing());
    }

    @Test
    public void registeredUser_startShowsHomeWithModulesAndBeaconStatus() {
        HomeActivity home = startFromLauncher();

        for (int id : new int[] {R.id.btn_home_email, R.id.btn_home_weather, R.id.btn_home_forms, R.id.btn_home_maps,
                R.id.btn_home_marlinweather, R.id.btn_home_alert}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The mock beacon answers the status request: connected, with its signal icon.
        TextView status = home.findViewById(R.id.txt_home_connected);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(home.getString(R.string.text_home_status_connected), status.getText().toString());
        assertNotNull(((ImageView) home.findViewById(R.id.img_home_thoriumSignalStrength)).getDrawable());
    }

    /** Home opened before the location grant uses the phone GPS once the grant comes. */
    @Test
    public void locationGrantedAfterHomeOpened_phoneGpsIsUsed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TextView gps = home.findViewById(R.id.txt2_home_thoriumSignalGPS);
        assertEquals("", gps.getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        assertEquals(home.getString(R.string.text_home_gpsdevice), gps.getText().toString());
    }

    /** Home's log lines that begin with the given text: one a report it took. */
    private static long logged(String report) {
        return ShadowLog.getLogsForTag(HomeActivity.TAG).stream().filter(item -> item.msg.startsWith(report)).count();
    }

    @Test
    public void connectedBeacon_statusThenPositionThenQuiet_andNoSpeciesDialogAtAPass() throws Exception {
        HomeActivity home = startFromLauncher();

        // A connected status report asks for the position; the position report schedules the next status in 120 s.
        assertTrue(waitFor(() -> logged("thoriumLocationReport") > 0));
        long statusReports = logged("thoriumStatusReport");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("thoriumStatusReport") - statusReports <= 2);
        // The pass sends no over-limit signal: only a processed form does.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("curacao_over_limit"));
    }

    @Test
    public void eachModuleButton_opensItsScreen() {
        HomeActivity home = startFromLauncher();

        assertOpens(home, R.id.btn_home_email, EmailActivity.class);
        assertOpens(home, R.id.btn_home_weather, WeatherActivity.class);
        assertOpens(home, R.id.btn_home_forms, FormsActivity.class);
        assertOpens(home, R.id.btn_home_maps, MapActivity.class);
        assertOpens(home, R.id.btn_home_marlinweather, com.belvaren.marlinweather.MarlinWeatherActivity.class);
        assertOpens(home, R.id.btn_home_alert, AlertActivity.class);
        assertOpens(home, R.id.btn_home_fish_recommendations, com.belvaren.fishingreco.FishRecommendationsActivity.class);
        assertOpens(home, R.id.btn_home_thailand_fishing, com.belvaren.thailand.activity.FishingActivitiesActivity.class);
    }

    @Test
    public void modulesHiddenByFormConfig_stayHidden() throws Exception {
        startFromLauncher();
        controller.pause().stop().destroy();
        // The shore's formconfig.properties update hides weather and marlin weather.
        File config = new File(Collect.FORMS_PATH, "formconfig.properties");
        config.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("version=2\nEmail=visible\nWeather=hidden\nForms=visible\nMapping=visible\nMarlinWeather=hidden\n");
        }

        HomeActivity home = startFromLauncher();

        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_home_email).getVisibility());
        assertEquals(View.GONE, ((View) home.findViewById(R.id.btn_home_weather).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) home.findViewById(R.id.btn_home_marlinweather).getParent()).getVisibility());
        assertFalse(home.findViewById(R.id.btn_home_weather).isEnabled());
    }

    /** An e-mail that the beacon hands over while Settings is open over Home reaches the inbox. */
    @Test
    public void emailArrivingWhileSettingsIsOpen_landsInTheInbox() {
        HomeActivity home = startFromLauncher();
        shadowOf(home).clickMenuItem(R.id.menuItem_home_settings);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        TestHost.queueShoreEmail(beacon, "office@example.org", "skipper@example.org", "Fish market prices", "Tuna 4 EUR/kg");
        // CMService's 30 s beacon pass takes the e-mail off the beacon while Settings is open.
        assertTrue(waitFor(() -> {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            return beacon.getIncomingMessages().isEmpty();
        }));
        settings.pause().stop().destroy();

        home.findViewById(R.id.btn_home_email).performClick();
        Robolectric.buildActivity(EmailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(waitFor(() -> TestHost.inboxCount("Fish market prices") > 0));
    }
}
