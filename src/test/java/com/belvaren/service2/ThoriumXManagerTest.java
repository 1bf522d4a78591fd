package com.belvaren.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore;

import app.iridium.model.FormType;
import app.iridium.model.NetworkType;
import fr.mellaren.thorium.exception.ThoriumException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * On an iX device the app talks to the ThoriumX Iridium service app (here its stand-in), another
 * program: ThoriumXManager binds it, passes its version check, authenticates and reads its status.
 */
@RunWith(RobolectricTestRunner.class)
public class ThoriumXManagerTest {

    @Test
    public void bindsPassesTheVersionCheckAndReportsTheModemStatus() throws Exception {
        ShadowBuild.setModel("iX-Nomad");
        Application app = RuntimeEnvironment.getApplication();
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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("cls.thoriumx.iridiumNomadService", IridiumNomadServiceCore.class.getName()), remote);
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

    @Test(expected = ThoriumException.class)
    public void messageListingBeforeTheBindIsRefused() throws Exception {
        // A message event can arrive before the service is bound.
        new ThoriumXManager(RuntimeEnvironment.getApplication()).listMessages(FormType.MAIL, NetworkType.IRIDIUM);
    }
}
