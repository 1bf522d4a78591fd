package com.belvaren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;

import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.MailMessage2;

import cls.thoriumx.IridiumServiceAPI.VmsLocation;

import com.belvaren.cm.service.CMService;
import com.belvaren.db.contract.EmailContract.EmailEntry;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import thorium.message.RawMessage;

import java.util.concurrent.TimeUnit;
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

    /**
     * Destroys CMService and waits for its worker thread: a message it is still handling would
     * otherwise reach the next test's providers once this test's context is gone.
     */
    public static void stopCmService(ServiceController<CMService> cmService) {
        Thread worker = ReflectionHelpers.getField(cmService.get(), "mWorkerThread");
        cmService.destroy();
        try {
            if (worker != null) {
                worker.join(TimeUnit.SECONDS.toMillis(10));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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

    /** What the app asks a user for at its start: location and storage, and drawing over other apps. */
    public static void grantStartPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The beacon's position fix, taken now: the engine stamps what it sends with its time. */
    public static void positionFix(MockThoriumService beacon) {
        Location fix = new Location("gps");
        fix.setLatitude(43.25);
        fix.setLongitude(-1.5);
        fix.setTime(System.currentTimeMillis());
        beacon.setVms(new VmsLocation(fix));
    }

    /** An e-mail from the shore, held by the beacon stand-in until CMService's next pass takes it off. */
    public static void queueShoreEmail(MockThoriumService beacon, String from, String to, String subject, String body) {
        MailMessage2 mail = new MailMessage2(ModemType.TRITON, NetworkType.IRIDIUM);
        mail.setHeader(from);
        mail.setFooter(to);
        mail.setRecipient(subject);
        mail.setBody(body);
        beacon.queueMessage(RawMessage.fromBytes(mail.getRawBytes()));
    }

    /** How many e-mails with this subject the app's e-mail store holds. */
    public static int inboxCount(String subject) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EmailEntry.CONTENT_URI, null,
                EmailEntry.COLUMN_SUBJECT + " = ?", new String[]{subject}, null)) {
            return c.getCount();
        }
    }
}
