package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belvaren.TestHost;
import com.belvaren.util.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J1: the launcher waits 2 s, checks the permissions, then opens registration or home depending on
 * the registration flag.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

    private static void grantAllPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.grantStartPermissions(app);
    }

    private static Intent nextScreenAfterSplash(SplashscreenActivity activity) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notRegistered_opensRegistration() {
        grantAllPermissions();
        DialogUtils.setRegistrationCompleteFlag(RuntimeEnvironment.getApplication(), false);
        SplashscreenActivity activity = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        Intent next = nextScreenAfterSplash(activity);

        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registered_opensHome() {
        grantAllPermissions();
        DialogUtils.setRegistrationComplete(RuntimeEnvironment.getApplication());
        SplashscreenActivity activity = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        Intent next = nextScreenAfterSplash(activity);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void missingPermissions_staysOnSplash() {
        SplashscreenActivity activity = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The system prompt is asked for and the splash screen stays until the result comes back.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
    }
}
