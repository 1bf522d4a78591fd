/*
 * Opens and tears down an RFCOMM serial-port link to a remote Bluetooth device and exposes the
 * socket's input and output streams to callers. The address-based path runs through
 * establishConnection, which gets and enables the adapter, waits for the device to be bonded,
 * connects with retries, obtains the streams and writes one byte before it marks the link
 * connected. openBluetooth connects a given device object, reports each failure as a
 * BluetoothConnectionException code, and sends EOT through the callback. Both paths write the same
 * shared fields (adapter, device, socket, streams, connected), and close and resetConnection
 * release them. isConnectionAlive only probes a link whose streams were set by an earlier connect.
 */
package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.log.AppLogger;
import com.belvaren.util.DelayHelper;

import thorium.connection.BeaconLink;
import thorium.connection.ConnectionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends Thread implements BeaconLink {

    private static final String TAG = "BluetoothConnection";

    /**
     * Both connect paths create their RFCOMM sockets to this service record, which is the standard
     * Serial Port Profile UUID.
     */
    private static final UUID SERIAL_PORT_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Local Bluetooth adapter
    private BluetoothAdapter adapter = null;

    // Remote Bluetooth device
    public BluetoothDevice device = null;

    // Bluetooth socket to the remote device
    private BluetoothSocket socket = null;

    /**
     * Streams to the connected device.
     */
    public InputStream inputStream = null;
    /**
     * These streams are set only after a socket connects. Only the failed initial write in
     * establishConnection sets them back to null. close closes them but leaves the references in
     * place.
     */
    public OutputStream outputStream = null;

    private ConnectionCallback callback;
    /**
     * Used only to read the configurable delays through DelayHelper.
     */
    public Context context;


    public BluetoothConnection(ConnectionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Bluetooth connection and init
     */
    private boolean establishConnection(String deviceAddress) {
        // Reset first so that every early return reports failure.
        connected = false;
        boolean bGateWayAlive = false;
        AppLogger.info(TAG, "establishNewConnection Creating new connection");

        // The adapter is kept between calls. resetConnection sets it to null, so the next call
        // fetches it again. When it is fetched here, bGateWayAlive is already true before the
        // enabled check below.
        if (adapter == null) {
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
                AppLogger.info(TAG, "establishNewConnection Bluetooth Adapter Set");
                bGateWayAlive = true;
            } catch (Exception e) {
                AppLogger.errorWithStackTrace(TAG, "establishNewConnection Adaptor Error",e);
                bGateWayAlive = false;
            }
        }

        if (adapter != null) {
            try {
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }

                // Waits a bounded number of checks for the adapter to come up
                for (int i = 0; !adapter.isEnabled(); i++) {
                    // At most 2001 checks, 10 ms apart. The adapter may still be off afterwards.
                    if (i >= 2000)
                        break;
                    Thread.sleep(10);
                }

                // When the adapter was reused from an earlier call, this is the only place that
                // can let the flow continue. An adapter that is still off then ends the call with
                // false.
                if (adapter.isEnabled()) {
                    bGateWayAlive = true;
                }
                AppLogger.info(TAG, "establishNewConnection Bluetooth Enabled");
            } catch (Exception e) {
                AppLogger.errorWithStackTrace(TAG, "establishNewConnection Bluetooth enabling Error", e);
            }
        }

        if (bGateWayAlive == false)
            return connected;

        try {
            // An address that Android rejects throws here. The catch below turns that into a false
            // result.
            device = adapter.getRemoteDevice(deviceAddress);
            AppLogger.info(TAG, "establishNewConnection Got Remote device");
            int deviceCounter = 0;

            // Polls the bond state once a second. BONDED succeeds. BOND_NONE fails at once, so
            // an unpaired device is never paired here. BONDING fails after 30 checks.
            do {
                deviceCounter++;
                AppLogger.info(TAG, "establishNewConnection Device Bond state:" + device.getBondState());

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    AppLogger.info(TAG, "establishNewConnection Device Exists");
                    bGateWayAlive = true;
                    break;
                }

                // The worst case for a device stuck in BONDING is 30 checks with 29 one-second
                // sleeps, about 29 s, before it gives up.
                if (deviceCounter >= 30 || device.getBondState() == BluetoothDevice.BOND_NONE) {
                    AppLogger.info(TAG, "Failed establishNewConnection device Trying to connect :" + deviceCounter);
                    bGateWayAlive = false;
                    break;
                }
                Thread.sleep(1000);
            } while (true);
        } catch (Exception e) {
            AppLogger.errorWithStackTrace(TAG, "establishNewConnection device identification Error ", e);
            bGateWayAlive = false;
        }

        if ((device != null) && bGateWayAlive) {
            try {
                try {
                    // A failure here is only logged. The null check on socket in the loop below
                    // decides whether any connect is tried.
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(TAG, "establishNewConnection socket status ", e);
                }

                boolean socketConnected = false;
                int socketCounter = 0;

                // Up to 10 attempts, each failure followed by a fresh socket and a 3 s pause. A
                // connect is tried only while the adapter is on. Otherwise the attempt is
                // skipped but still counted.
                while (((socket != null) && socketConnected == false) && socketCounter < 10) {
                    try {
                        if ((adapter.getState() == BluetoothAdapter.STATE_ON)
                                && adapter.isEnabled()) {
                            // Discovery is cancelled before each connect attempt, because a
                            // running scan slows RFCOMM connects.
                            adapter.cancelDiscovery();
                            socket.connect();
                            AppLogger.info(TAG, "establishNewConnection Bluetooth status "
                                    + adapter.isEnabled());
                            socketConnected = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        e.getMessage();
                        socketConnected = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                        socketConnected = false;
                    }
                    socketCounter++;
                    // There is no close and no pause after the tenth failure, so the worst case is
                    // 10 attempts with 9 waits of 3 s. If creating the replacement socket throws,
                    // the outer catch logs it and the call returns false.
                    if (!socketConnected && socketCounter < 10) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                        Thread.sleep(3000);
                    }
                }

                if (socketConnected) {
                    AppLogger.info(TAG, "establishNewConnection Established socket at "
                            + socketCounter);
                    AppLogger.info(TAG, "establishNewConnection Socket stream creation");
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                    } catch (IOException e) {
                        AppLogger.errorWithStackTrace(TAG, "Stream Error", e);
                    }

                    if ((inputStream != null) && (outputStream != null)) {
                        try {

                            // Waits for the delay stored under the preference key, 500 ms by
                            // default, then writes the single byte value 4 to check that the
                            // stream accepts data.
                            DelayHelper.sleepFromPreference(context, "timing_bt_init_key", 500);
                            outputStream.write((char) Integer.parseInt("04", 16));
                        } catch (IOException e2) {
                            // If the write fails, both streams are closed and set to null so that
                            // isConnectionAlive later reports the link as down. The socket is left
                            // for the caller to release.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                inputStream = null;
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                outputStream = null;
                            }
                            AppLogger.info(TAG, "establishNewConnection Invalid stream");
                            connected = false;
                            return connected;
                        }
                        // Reached only when both streams exist and the write succeeded. If either
                        // stream is null, connected stays false.
                        connected = true;
                    }
                } else {
                    AppLogger.info(TAG, "establishNewConnection Failed socket connect at "
                            + socketCounter);
                }
            } catch (Exception e) {
                AppLogger.errorWithStackTrace(TAG, "establishNewConnection Device Error",e);
            }
        }
        return connected;
    }

    /**
     * Bluetooth dis-connect and close
     */
    private void resetConnection() {
        if (adapter != null) {
            @SuppressWarnings("unused")
			boolean bluetoothEnabled = adapter.isEnabled();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            device = null;
            adapter = null;
        }
    }

    @Override
    public boolean connectToBeaconWithOptions(String beaconName, String macAddress, int scanTimeoutMs, int connectionTimeoutMs, int retryDelayMs, int discoveryAggressiveness, int connectionAttempts) {
        boolean bStatus = false;

        if (establishConnection(macAddress)) {
            bStatus = true;
        } else {
            AppLogger.info(TAG, "connectToBeacon : No Connection");
            resetConnection();
        }

        return bStatus;
    }

    @Override
    public boolean isConnectionAlive() {
        // With either stream missing, this returns false without probing the link.
        boolean bReconnect = false;

        if (inputStream != null && outputStream != null) {
            bReconnect = false;
        } else {
            return bReconnect;
        }

        try {
            // Waits for the preference-controlled delay, 500 ms by default, and then sends EOT
            // through the callback. Any IOException from that send counts as a dead link.
            DelayHelper.sleepFromPreference(context, "timing_bt_status_key", 500);
            callback.sendEot();
            bReconnect = true;
        } catch (IOException e) {
            try {
                // The streams are closed here but not set to null, so a later call still finds
                // them non-null and probes again.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            bReconnect = false;
        }

        return bReconnect;

    }

    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        resetConnection();
    }

    public BluetoothSocket getSocket() {
        return this.socket;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public boolean connectToBeacon(String macAddress) throws IOException, InterruptedException,
            Exception {
        AppLogger.info(TAG, "connectToBeacon");
        boolean bStatus = false;

        if (establishConnection(macAddress)) {
            bStatus = true;
            AppLogger.info(TAG, "connectToBeacon : success");
        } else {
            AppLogger.info(TAG, "connectToBeacon : No Connection");
            close();
        }

        return bStatus;
    }

    /**
     * True only after one of the connect paths completes. Both paths set it to false at their
     * start, and close does not change it.
     */
    public boolean connected = false;

    /**
     * Throws code 5 for a null device, 1 for a missing adapter, missing streams or a failed EOT,
     * and 2 when connect retries run out or the retry wait is interrupted.
     */
    public void openBluetooth(BluetoothDevice iteratorDevice) throws BluetoothConnectionException {
        if (iteratorDevice == null) {
            AppLogger.error(TAG, "Null device in bluetooth connectToBeacon.");
            throw new BluetoothConnectionException(
                    5,
                    "Null BT device passed to openBluetooth.");
        }

        device = iteratorDevice;
        connected = false;

        // Always fetches the default adapter again, unlike establishConnection, and does not try
        // to enable it.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            AppLogger.error(TAG, "Unable to get adapter");
            throw new BluetoothConnectionException(
                    1,
                    "Unable to get adapter");
        }


        // If discovery is in progress let's take a chance to cancel it
        int counter = 0;
        // The cancel is retried with 5 s waits. On the tenth check that still finds discovery
        // running, the loop breaks without waiting, so the worst case is 9 waits, about 45 s. An
        // interrupt also ends the waiting, and the connect attempts go ahead anyway.
        while (adapter.isDiscovering()) {
            AppLogger.debug(TAG, "Discovery in progress.  Cancelling.");
            adapter.cancelDiscovery();
            if (adapter.isDiscovering()) {
                counter++;
                if (counter == 10) {
                    break;
                } else {
                    AppLogger.debug(TAG, "Still discovering.  Waiting and retrying.");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        boolean bSuccess = false;

        // Leaves only on success or a thrown exception.
        for (int i = 0; !bSuccess; i++) {
            try {
                AppLogger.debug(TAG, "About to connect, is discovering ?" + adapter.isDiscovering());
                AppLogger.debug(TAG, "openBluetooth: Try #" + (i + 1));

                if (adapter.isDiscovering())
                    adapter.cancelDiscovery();

                // Each try gets a fresh socket, because a failed connect leaves the socket
                // unusable.
                socket = device
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                bSuccess = true;

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                if (inputStream == null || outputStream == null) {
                    AppLogger.error(TAG, "Bluetooth streams are null.");
                    throw new BluetoothConnectionException(
                            1,
                            "Bluetooth streams not connectToBeacon");
                }

                // Send the EOT character
                try {
                    callback.sendEot();
                    connected = true;
                    bSuccess = true;
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error sending EOT to thorium: ",e);
                    bSuccess = false;
                    throw new BluetoothConnectionException(
                            1,
                            e.getMessage());
                }
            } catch (IOException e) {
                AppLogger.errorWithStackTrace(TAG, "Bluetooth connection failed.: ", e);
                bSuccess = false;

                int maxRetries = 3;
                // The limit is worked out again on every failure from that failure's message. For
                // example, three ordinary failures end with code 2 when i is 2. A failure whose
                // message begins "service discovery" (in any case) allows up to 10 tries, with a 3
                // s pause between tries.
                if (e.getMessage() != null && e.getMessage().toLowerCase().startsWith("service discovery"))
                    maxRetries = 10;

                if (i + 1 >= maxRetries) {
                    // Unable to connect.
                    throw new BluetoothConnectionException(
                            2,
                            e.getMessage());
                } else {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException exc) {
                        // Keeps the interrupt and reports the failed connect.
                        Thread.currentThread().interrupt();
                        throw new BluetoothConnectionException(
                                2,
                                e.getMessage());
                    }
                }
            }
        }
    }


    public boolean isValidAddress(String address) {
        // Also overwrites the adapter field. checkBluetoothAddress is static and checks only the
        // text format: upper-case hex pairs separated by colons.
        adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.checkBluetoothAddress(address);
    }


    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // API 17 and lower use the static default adapter. Newer versions get the adapter from the
        // BluetoothManager system service, which needs the context.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return BluetoothAdapter.getDefaultAdapter();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

}
