package com.belvaren.ui;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cls.thoriumx.IridiumServiceAPI.MessageSendingState;

import com.belvaren.TestHost;
import com.belvaren.cm.service.CMService;
import com.belvaren.db.contract.EmailContract.EmailEntry;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * J1-J4: a new user's first run, from the launcher through registration to Home, then one e-mail
 * out through the beacon stand-in and one in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserFirstRunTest {

    private MockThoriumService beacon;
    private ServiceController<CMService> cmService;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void newUserWithBeacon() {
        Application app = RuntimeEnvironment.getApplication();
        beacon = new MockThoriumService(app, 599999);
        TestHost.positionFix(beacon);
        cmService = TestHost.startCmService(beacon);
        TestHost.grantStartPermissions(app);
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        TestHost.stopCmService(cmService);
    }

    /** Lets CMService's 30 s beacon pass come round until the condition holds. */
    private static boolean pollUntil(BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            waitFor(condition);
        }
        return condition.getAsBoolean();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newUser_registersThenHomeShowsTheBeacon_andEmailGoesOutAndComesIn() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RegistrationActivity registration = open(RegistrationActivity.class, shadowOf(splash).getNextStartedActivity());
        ViewPager pager = registration.findViewById(R.id.viewPager_profileRegistration);
        TextView next = registration.findViewById(R.id.btn_profileRegistration_next);
        assertTrue(waitFor(next::isEnabled));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) RegistrationActivity.currentDetailsFragment.getView().findViewById(R.id.edttxt_profileUpdate_name))
                .setText("Sea Breeze");
        next.performClick();
        assertTrue(waitFor(() -> pager.getCurrentItem() == 2));
        next.performClick();

        HomeActivity home = open(HomeActivity.class, shadowOf(registration).getNextStartedActivity());
        assertTrue(pollUntil(() -> text(home, R.id.txt_home_tid).equals("599999")
                && text(home, R.id.txt_home_lat).equals("43:15 N")));
        assertEquals(home.getString(R.string.text_home_status_connected), text(home, R.id.txt_home_connected));

        home.findViewById(R.id.btn_home_email).performClick();
        EmailActivity email = open(EmailActivity.class, shadowOf(home).getNextStartedActivity());
        shadowOf(email).clickMenuItem(R.id.menuItem_email_inbox_new);
        EmailComposeActivity compose = open(EmailComposeActivity.class, shadowOf(email).getNextStartedActivity());
        ((EditText) compose.findViewById(R.id.edttxt_email_compose_to)).setText("office@example.org");
        ((EditText) compose.findViewById(R.id.edttxt_email_compose_subject)).setText("Catch report");
        ((EditText) compose.findViewById(R.id.edttxt_email_compose_body)).setText("40 kg of tuna");
        shadowOf(compose).clickMenuItem(R.id.menuItem_compose_send);
        // The beacon reports the registration sent; the e-mail goes out next, and is reported sent.
        assertTrue(pollUntil(() -> beacon.getSentMessages().size() == 1));
        beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
        assertTrue(pollUntil(() -> beacon.getSentMessages().size() == 2));
        assertTrue(new String(beacon.getSentMessages().get(1).getPayload()).contains("Catch report"));
        beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
        assertTrue(pollUntil(() -> emailStatus("Catch report") == 3));

        TestHost.queueShoreEmail(beacon, "office@example.org", "skipper@example.org", "Fish market prices", "Tuna 4 EUR/kg");
        assertTrue(pollUntil(() -> emailStatus("Fish market prices") == 0));
    }

    private static int emailStatus(String subject) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EmailEntry.CONTENT_URI, null,
                EmailEntry.COLUMN_SUBJECT + " = ?", new String[]{subject}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(EmailEntry.COLUMN_STATUS)) : -1;
        }
    }
}
