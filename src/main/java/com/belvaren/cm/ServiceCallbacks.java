/*
 * Declares the callback interfaces grouped by concern: connection and device events, transfers,
 * status results, mailbox and repeated PDR settings, synchronized account data, and service
 * updates. The class has no state and no methods, so implementers pick only the interfaces they
 * need. Nested interfaces are implicitly static, so they are named as
 * ServiceCallbacks.ConnectionListener and so on, with no outer instance.
 */
package com.belvaren.cm;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.PdrPeriod;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.payload.EmailMessage;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import java.util.Date;

public class ServiceCallbacks {

    public interface ConnectionListener {

        void onConnected();
        void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device);
        void onBundleEvent(int status, int thoriumId, Bundle data);
        void onDeviceEvent(int event, BluetoothDevice device);
        void onThoriumError(int code, String message);
        /**
         * Request ids on the client and on CM, then the request status, code, message and type.
         */
        void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type);
        void onChannelCounters(ChannelCounters counters);
        void onNetworkStateChanged(NetworkStatus.NetworkState networkState);
        /**
         * Latitude, longitude and date may be null, and latitude and longitude arrive as strings,
         * so implementations must check for null before parsing or formatting them.
         */
        void onLocationUpdate(boolean dataAvail, @Nullable String lat, @Nullable String lon, int heading, float speed, @Nullable Date date, int rssi, boolean systemDateCorrect);

        void onDisconnected();
    }

    public interface TransferListener {

        void onFormIdChanged(long recommendationId);

        void onItemSaved(long weatherId, String forecast);

        void onEmailReceived(EmailMessage emailMessage);

        void onPathSelected(String fileName);

        void onMarlinWeatherReceived(int status);

        void onProgress(int sendingOrDownloading);

    }

    public interface StatusListener {

        void onStatusFlag(boolean success);

        void onStatusAck(boolean success);

        /**
         * The result may be null, so implementations must check it before reading the period.
         */
        void onStatusResult(@Nullable PdrPeriod result);

    }

    public interface IridiumListener {

        void onMailboxCheckStatus(IrdSvcReturnCode status);

        void onRepeatedPdrSettings(boolean enabled, int frequency);

        void onThoriumXRealValues(boolean boundToService, int rssi, long runningTime, boolean modemOn, long lastGpsTime);

        void onRepeatedPdrStatus(IrdSvcReturnCode status);

        void onThoriumXCompatibility(boolean compatible, int serviceVersion);

    }

    public interface DataListener {

        /**
         * Both callbacks declare their argument non-null, so implementations may use it without a
         * null check.
         */
        void onDataReceived(@NonNull ArgosSyncAccount account);

        void onDataSent(@NonNull ArgosSyncRecord record);

    }

    public interface ThoriumListener {

        void onThoriumUpdate(MockThoriumService service);

    }
}
