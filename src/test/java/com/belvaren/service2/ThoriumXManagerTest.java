package com.belvaren.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.widget.Switch;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore;

import com.belvaren.TestHost;
import com.belvaren.cm.service.CMService;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.ui.ThoriumXSynchronizationSettingsActivity;
import com.belvaren_marlin.R;

import app.iridium.model.FormType;
import app.iridium.model.NetworkType;
import fr.mellaren.thorium.exception.ThoriumException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * On an iX device the app talks to the ThoriumX Iridium service app (here its stand-in), another
 * program: ThoriumXManager binds it, passes its version check, authenticates and reads its status;
 * CMService reaches it that way for the synchronization screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ThoriumXManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The ThoriumX service app on an iX phone: running, and bound from another process. */
    private IridiumNomadServiceCore standIn() {
        ShadowBuild.setModel("iX-Nomad");
        IridiumNomadServiceCore core = Robolectric.buildService(IridiumNomadServiceCore.class).create().get();
        Intent bind = new Intent("cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore")
                .setPackage("cls.thoriumx.iridiumNomadService");
        IBinder local = core.onBind(bind);
        // another process: every call crosses the binder as parcels
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("cls.thoriumx.iridiumNomadService", IridiumNomadServiceCore.class.getName());
        running.started = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, running.service, remote);
        return core;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void bindsPassesTheVersionCheckAndReportsTheModemStatus() throws Exception {
        IridiumNomadServiceCore core = standIn();
        core.setTerminalId(599999);
        core.setModemStatus(true, true, (byte) 4);

        ThoriumXManager manager = new ThoriumXManager(app);
        assertTrue(manager.connect());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isConnected());
        assertEquals(599999, manager.getThoriumId());
        IrdSvcOperatingStatus status = manager.getOperatingStatus();
        assertTrue(status.isIrdPower());
        assertTrue(status.isIrdNetworkWorking());
        assertEquals(4, status.getIrdRssi());
    }

    /** The synchronization screen, open once it shows what the ThoriumX service reports. */
    private ActivityController<ThoriumXSynchronizationSettingsActivity> openSynchronization() throws InterruptedException {
        ActivityController<ThoriumXSynchronizationSettingsActivity> screen =
                Robolectric.buildActivity(ThoriumXSynchronizationSettingsActivity.class).setup();
        View reported = screen.get().findViewById(R.id.related_info_additional_values);
        waitFor(() -> reported.getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void reportingTurnedOffOnTheSynchronizationScreenShowsOff() throws Exception {
        standIn().setModemStatus(true, true, (byte) 4);
        // CMService as an iX phone starts it: it binds the ThoriumX service.
        ServiceController<CMService> cm = Robolectric.buildService(CMService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                cm.get().onBind(new Intent()));
        waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        new RssiSettings(app).setRegularPositionReporting(true);
        ActivityController<ThoriumXSynchronizationSettingsActivity> screen = openSynchronization();
        // The screen's first exchange with the service (settings and status replies) ends before the
        // switch is used, as a user's tap would come.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ((Switch) screen.get().findViewById(R.id.switch_regular_position_reporting)).performClick();
        waitFor(() -> !new RssiSettings(app).isRegularPositionReporting());
        screen.pause().stop().destroy();

        // Back on the screen, the switch shows what the service reports.
        screen = openSynchronization();
        Switch reporting = screen.get().findViewById(R.id.switch_regular_position_reporting);
        for (int i = 0; i < 20 && !reporting.isChecked(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(reporting.isChecked());
        screen.pause().stop().destroy();
        TestHost.stopCmService(cm);
    }

    @Test(expected = ThoriumException.class)
    public void messageListingBeforeTheBindIsRefused() throws Exception {
        // A message event can arrive before the service is bound.
        new ThoriumXManager(RuntimeEnvironment.getApplication()).listMessages(FormType.MAIL, NetworkType.IRIDIUM);
    }
}
