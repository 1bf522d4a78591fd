package com.belvaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.belvaren.cm.service.CMService;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** The app under Robolectric: CMService on the beacon stand-in, and waits on what its worker threads do. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * CMService started the way the code's test hook starts it, with the given beacon stand-in; every
     * bindService of the app reaches this running service.
     */
    public static ServiceController<CMService> startCmService(MockThoriumService beacon) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("espresso.intent.action.MOCK_SERVICE").setClass(app, CMService.class)
                .putExtra("espresso.extras.EXTRA_MOCK_SERVICE", beacon);
        ServiceController<CMService> cmService = Robolectric.buildService(CMService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                cmService.get().onBind(intent));
        return cmService;
    }

    /** Idles the main looper until the condition holds: service replies come from worker threads. */
    public static boolean waitFor(BooleanSupplier condition) {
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
}
