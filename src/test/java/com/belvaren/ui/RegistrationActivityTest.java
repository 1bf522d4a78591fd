package com.belvaren.ui;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belvaren.TestHost;
import com.belvaren.cm.service.CMService;
import com.belvaren.ui.fragment.CommunicationSettingsFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J2: a new user starts the launcher, goes through the three registration pages with the mock
 * beacon standing in for the satellite beacon, and ends on Home.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private MockThoriumService beacon;
    private ServiceController<CMService> cmService;
    private ActivityController<RegistrationActivity> controller;

    /** CMService started the way the code's test hook starts it, with the beacon stand-in. */
    @Before
    public void startBeaconService() {
        Application app = RuntimeEnvironment.getApplication();
        beacon = new MockThoriumService(app, 599999);
        cmService = TestHost.startCmService(beacon);
        TestHost.grantStartPermissions(app);
        DialogUtils.setRegistrationCompleteFlag(app, false);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestHost.stopCmService(cmService);
    }

    /** Launcher -> after the splash delay, the registration wizard. */
    private RegistrationActivity startFromLauncher() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(RegistrationActivity.class, next).setup();
        return controller.get();
    }

    private static ViewPager pager(RegistrationActivity activity) {
        return activity.findViewById(R.id.viewPager_profileRegistration);
    }

    /** Page 1: the beacon reports connected, Next enables, the user goes to the profile page. */
    private Button goToProfilePage(RegistrationActivity activity) {
        Button next = activity.findViewById(R.id.btn_profileRegistration_next);
        assertTrue("Next enables once the beacon is connected", waitFor(next::isEnabled));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager(activity).getCurrentItem());
        return next;
    }

    private static EditText vesselName(RegistrationActivity activity) {
        return RegistrationActivity.currentDetailsFragment.getView().findViewById(R.id.edttxt_profileUpdate_name);
    }

    @Test
    public void newUser_seesRegistrationWizardOnBeaconPage() {
        RegistrationActivity activity = startFromLauncher();

        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(0, pager(activity).getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CommunicationSettingsFragment));
    }

    @Test
    public void failedBluetoothConnect_isNotReportedAsConnected() {
        RegistrationActivity activity = startFromLauncher();
        assertTrue(waitFor(activity.findViewById(R.id.btn_profileRegistration_next)::isEnabled));
        CommunicationSettingsFragment beaconPage = (CommunicationSettingsFragment) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof CommunicationSettingsFragment).findFirst().get();
        TextView status = beaconPage.getView().findViewById(R.id.text_status);
        status.setText("");

        // 1: no Bluetooth adapter.
        beaconPage.postConnectResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status.getText().toString().contains(activity.getString(R.string.communicationSettings_progress_bluetooth_connected)));
    }

    @Test
    public void emptyVesselName_isRefused() {
        RegistrationActivity activity = startFromLauncher();
        Button next = goToProfilePage(activity);
        EditText name = vesselName(activity);
        name.setText("");

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(name.getError());
        assertEquals(1, pager(activity).getCurrentItem());
        assertFalse(DialogUtils.isRegistrationComplete(activity));
        // Past CMService's next 30 s pass, nothing went out on the beacon.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(waitFor(() -> !beacon.getSentMessages().isEmpty()));
    }

    @Test
    public void filledProfile_isSentThroughTheBeacon_andFinishOpensHome() {
        RegistrationActivity activity = startFromLauncher();
        Button next = goToProfilePage(activity);
        vesselName(activity).setText("Sea Breeze");

        next.performClick();

        assertTrue("summary page shows", waitFor(() -> pager(activity).getCurrentItem() == 2));
        assertTrue(DialogUtils.isRegistrationComplete(activity));
        // CMService sends its queue on its next 30 s pass.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue("the registration goes out on the beacon", waitFor(() -> !beacon.getSentMessages().isEmpty()));
        assertTrue(new String(beacon.getSentMessages().get(0).getPayload()).contains("Sea Breeze"));

        next.performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
