/*
 * Receives the Android binding callbacks for a ThoriumXManager and writes that manager's
 * package-private fields directly. On connection it stores the AIDL proxy, checks the API version
 * and authenticates with the manager's clientId. Only when both pass does it set enabled and post
 * a ServiceConnectedEvent on the default EventBus. A lost connection clears service, which makes
 * the manager's isConnected return false.
 */
package com.belvaren.service2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cls.thoriumx.IridiumServiceAPI.APIUsageException;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.IridiumNomadServiceAidlInterface;

import com.belvaren.log.AppLogger;

import org.greenrobot.eventbus.EventBus;

class ThoriumServiceConnection implements ServiceConnection {

    final ThoriumXManager manager;

    ThoriumServiceConnection(ThoriumXManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // bound is set before any check, so if the version check or authentication throws below,
        // disconnect will still unbind.
        manager.bound = true;
        manager.service = IridiumNomadServiceAidlInterface.Stub.asInterface(iBinder);
        AppLogger.info(ThoriumXManager.TAG, "ThoriumX service connected");
        try {
            boolean compatible = manager.service.isVersionCompatible(ThoriumXManager.SUPPORTED_VERSION);
            if (!compatible) {
                // A false compatibility answer is turned into APIUsageException so it joins the
                // remote-error path below: enabled becomes false and no event is posted.
                throw new APIUsageException("Incompatible version - Client : " + ThoriumXManager.SUPPORTED_VERSION);
            }
            // authenticate to the service
            IrdSvcReturnCode authStatus = manager.service.authenticateApplication("MarlinPRONomad", manager.clientId);
            if (authStatus != IrdSvcReturnCode.IRID_SVC_RET_OK) {
                // Clearing service makes isConnected() false. Clearing bound makes disconnect()
                // skip unbinding, as the binding is released here.
                manager.service = null;
                manager.bound = false;
                manager.context.unbindService(manager.connection);
                AppLogger.info(ThoriumXManager.TAG, "Authentication to service failed with status code = " + authStatus.name());
                return;
            }
        } catch (RemoteException | APIUsageException e) {
            AppLogger.errorWithStackTrace(ThoriumXManager.TAG, "Authentication to service failed", e);
            // service stays set here, yet isConnected and connect both report false while enabled
            // is false. Only a later successful pass through this method sets it back to true.
            manager.enabled = false;
            return;
        }
        manager.enabled = true;
        EventBus.getDefault().post(new ThoriumXManager.ServiceConnectedEvent());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // bound is kept, so disconnect still unbinds. connect sees service as null and binds
        // again.
        manager.service = null;
        AppLogger.info(ThoriumXManager.TAG, "Binding - Service disconnected");
    }
}
