package com.belvaren.cm;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.data.StatusResult;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.payload.EmailMessage;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import java.util.Date;

/**
 * Only holds listener interfaces; it has no fields or methods of its own.
 */
public class ServiceCallbacks {

    public interface ConnectionListener {

        void onConnected();
        void onDeviceStatus(int defaultValue, int statusCm, int detail, BluetoothDevice fromString);
        void onSettingsReceived(int defaultValue, int selectedIndex, Bundle data);
        void onDeviceChanged(int vel, BluetoothDevice device);
        void onMessageReceived(int defaultValue, String data);
        /**
         * Byte counts are long, so transfers larger than 2147483647 bytes do not overflow.
         */
        void onTransferProgress(long currentBytes, long totalBytes, int speed, int retries, String filename, int status);
        void onChannelCounters(ChannelCounters counters);
        void onNetworkState(NetworkStatus.NetworkState networkState);
        /**
         * lat, lon and date may be null, so implementations must check them before use.
         * Coordinates arrive as strings, not numbers.
         */
        void onLocationUpdate(boolean dataAvail, @Nullable String lat, @Nullable String lon, int heading, float speed, @Nullable Date date, int fix, boolean regulatoryTransition);

        void onDisconnected();
    }

    public interface TransferListener {

        void onTransferStarted(long t);

        void onTransferFailed(long t, String filename);

        void onMessageSent(EmailMessage emailMessage);

        void onTransferComplete(String filename);

        void onRetryCount(int retries);

        void onProgress(int progress);

    }

    public interface StatusListener {

        void onStatusFlag(boolean success);

        void onStatusAck(boolean success);

        /**
         * The result may be null; check it before reading.
         */
        void onStatusResult(@Nullable StatusResult result);

    }

    public interface IridiumListener {

        void onIridiumSuccess(IrdSvcReturnCode serviceCode);

        void onIridiumSessionUpdate(boolean success, int counterPrimary);

        void onIridiumSessionDetail(boolean success, int classCode, long numberSessions, boolean symbolCode, long numbersOfSessions);

        void onIridiumFailure(IrdSvcReturnCode serviceCode);

        void onIridiumAvailability(boolean value, int signalQuality);

    }

    public interface DataListener {

        /**
         * Both DataListener callbacks get non-null arguments, so implementations need no null
         * check.
         */
        void onDataReceived(@NonNull ArgosSyncAccount param);

        void onDataSent(@NonNull ArgosSyncRecord record);

    }

    public interface ThoriumListener {

        void onThoriumUpdate(MockThoriumService service);

    }
}
