/*
 * Shared base for services that drive a beacon over a Bluetooth serial link with an Iridium and a
 * cellular channel, leaving parsing, channel control and sending to subclasses. connect(Context,
 * BluetoothDevice) opens a BluetoothConnection, keeps its streams and starts a TimedReader on
 * them. disconnect stops the optional Comm.log logging, the reader and the socket. Subclasses
 * exchange text commands through query, which writes a CR-terminated line and reads back a reply
 * framed as payload, one separator byte and a four-hex-digit byte-sum checksum. Status methods
 * read a BeaconApi that initApi gets from createApi; until then they report 0, false, null or an
 * empty list, and cellular calls that throw UnsupportedOperationException fall back the same way.
 */
package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.iridium.model.BaseMessage;
import app.iridium.model.BeaconApi;
import app.iridium.model.CommandMessage;
import app.iridium.model.CountStatus;
import app.iridium.model.ExtendedMessage;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.MessageBody;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.OperationalMode;
import app.iridium.model.PingDataSource;
import app.iridium.model.PingInfo;
import app.iridium.model.TextStatus;
import app.iridium.model.TimedStatus;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import thorium.connection.ConnectionCallback;
import thorium.connection.ThoriumService;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences.LogUploadPreferences;

import fr.mellaren.thorium.exception.ThoriumException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class BaseThoriumService implements ThoriumService, ConnectionCallback {
    public static final String LOG_TAG = "BaseThoriumService";

    int blockSize = 64;
    private BeaconApi beaconApi;
    /**
     * Read only by isConnected(boolean): while true, a full check reports the beacon as not
     * connected even if the link is alive.
     */
    protected Boolean busy = false;
    /**
     * Set true by connect once the link is alive; cleared by disconnect or by a failed liveness
     * check. isConnected() reads it without touching the link.
     */
    protected Boolean connected = false;
    private String bluetoothAddress = "";
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_13 = 13;
    public static final int CODE_21 = 21;
    public static final int ALT_CODE_1 = 1;
    public static final int ALT_CODE_4 = 4;
    /**
     * Set by connect and cleared by disconnect; isBluetoothCorrupted, getBluetoothDevice and the
     * liveness checks all start from whether it is null.
     */
    protected BluetoothConnection connection;
    /**
     * Buffers bytes from inputStream; write clears it before each command and readReply pulls
     * reply bytes from it one at a time.
     */
    protected TimedReader readerThread;
    /**
     * Non-null only between startCommLogging and stopCommLogging; logComm writes nothing while it
     * is null.
     */
    private BufferedWriter commLogWriter;
    protected Context context;
    // Listener callback
    protected Listener listener;
    /**
     * Static, so each connect replaces the stream seen by every instance of this class.
     */
    protected static InputStream inputStream;
    /**
     * Taken from the connection at connect; write refuses to run while it is null.
     */
    protected OutputStream outputStream;

    /**
     * Stores one listener, replacing any earlier one.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        // Emit events
        public void onEvent(int event);

    }

    abstract void flush() throws ThoriumException;

    /**
     * Dispatch a message on the network
     *
     * @param mode
     * @param timeout
     * @throws ThoriumException if something went wrong
     */
    abstract void dispatch(OperationalMode mode, boolean timeout) throws ThoriumException;

    /**
     * Adds every byte as an unsigned value from 0 to 255 and renders the sum as four upper-case
     * hex digits, so the result is the sum modulo 0x10000, zero-padded on the left.
     */
    private String computeChecksum(byte[] data) {
        long checksum = 0;

        for (int n = 0; n < data.length; n++) {
            int unsignedValue = data[n] & 0xFF;
            checksum += unsignedValue;
        }
        // keep the last 4 hex digits of the byte sum
        String crcTmp = "0000" + Long.toHexString(checksum);
        // For a sum of 0x83 the padded string is 000083 and the last four digits give 0083; for
        // 0x12345 it is 000012345, giving 2345.
        crcTmp = crcTmp.substring(crcTmp.length() - 4, crcTmp.length());
        crcTmp = crcTmp.toUpperCase();

        return crcTmp;
    }

    abstract TimedStatus getSettings() throws ThoriumException;

    abstract TextStatus getCounters() throws ThoriumException;

    abstract Date getLastTime() throws ThoriumException;

    /**
     * @return the number of messages queued in the Beacon.
     */
    @Override
    public int getQueueSize() {
        // Reports 0 until initApi() has set beaconApi, and when getCellularMessageLength is unsupported.
        int queueSize = 0;

        if (beaconApi != null) {
            // A non-zero count is returned without touching the cellular API.
            int queueCount = beaconApi.getMessageLength();
            if (queueCount == 0) {
                try {
                    beaconApi.getCellularMessageLength();
                } catch (UnsupportedOperationException ignored) {
                    return queueSize;
                }
            }
            queueSize = queueCount;
        }

        return queueSize;
    }


    @Override
    public void initChannels() throws ThoriumException, UnsupportedOperationException {
        // Iridium is enabled first; if that throws, the cellular channel is not enabled.
        enableChannel(NetworkType.IRIDIUM);
        enableChannel(NetworkType.CELLULAR);
    }

    public abstract BeaconApi createApi() throws ThoriumException;

    /**
     * Must run before the status methods can return beacon data; calling it again replaces the API
     * object with whatever createApi returns.
     */
    public final void initApi() throws ThoriumException {
        beaconApi = createApi();
    }

    abstract void enableChannel(NetworkType network) throws ThoriumException;

    abstract void resetChannel(NetworkType network) throws ThoriumException;

    abstract CountStatus getGpsData() throws ThoriumException;

    /**
     * Is the thorium ready to send a message ?
     *
     * @return true if the Iridium or the Cellular channel is ready
     */
    @Override
    public boolean isReady() {

        boolean isReady = false;
        if (beaconApi != null) {
            try {
                // Short-circuits: when the Iridium channel is valid the cellular check is never
                // made, so an unsupported cellular API only matters when Iridium is not valid.
                isReady = beaconApi.isValid() || beaconApi.isCellularValid();
            } catch (UnsupportedOperationException ignored) {
            }
        }
        return isReady;
    }

    /**
     * Prepares a send; a beacon reached over Bluetooth needs nothing more than its open link.
     *
     * @return always false
     */
    @Override
    public final boolean connect() {
        return false;
    }

    /**
     * Is there a pending message on the Iridium or Cellular network ?
     *
     * @return boolean true if true
     * @throws ThoriumException
     */
    @Override
    public boolean hasData() throws ThoriumException {

        boolean hasData = false;
        try {
            // Each result is ORed into hasData as soon as it is known, so a true Iridium result
            // survives an UnsupportedOperationException from the cellular check.
            hasData |= hasPending(NetworkType.IRIDIUM);
            hasData |= hasPending(NetworkType.CELLULAR);

        } catch (UnsupportedOperationException ignored) {

        }
        return hasData;
    }

    /**
     * Associate an external bluetooth address to the current one
     *
     * @param bluetoothAddress The bluetooth address
     */
    @Override
    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    @Override
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * @return True if the {@link ThoriumService} is able to send a message
     */
    @Override
    public boolean isAvailable() {
        // Passing true runs the full check, so a busy beacon counts as unavailable even with a
        // live link.
        return this.isConnected(true);
    }

    /**
     * Get Iridium/Cellular message sending state
     *
     * @param network
     * @throws ThoriumException
     */
    @Override
    public MessageSendingState getSendingState(NetworkType network) throws ThoriumException {
        MessageSendingState messageSendingStateStatus = null;
        if (beaconApi != null) {
            switch (network) {
                case IRIDIUM:
                    // Status 1 maps to sent and 2 to failed; any other value leaves the result
                    // null. The status is read a second time when the first read is not 1.
                    if (beaconApi.getBufferStatus() == 1) {
                        messageSendingStateStatus = MessageSendingState.MSG_SENDING_STATUS_SENT_OK;
                    } else if (beaconApi.getBufferStatus() == 2) {
                        messageSendingStateStatus = MessageSendingState.MSG_SENDING_STATUS_FAILED;
                    }
                    break;
                case CELLULAR:
                    try {
                        if (beaconApi.getCellularBufferStatus() == 1) {
                            messageSendingStateStatus = MessageSendingState.MSG_SENDING_STATUS_SENT_OK;
                        } else if (beaconApi.getCellularBufferStatus() == 2) {
                            messageSendingStateStatus = MessageSendingState.MSG_SENDING_STATUS_FAILED;
                        }
                    } catch (UnsupportedOperationException ignored) {
                        // A beacon without cellular support reports null, the same as when no API
                        // is set.
                        return null;
                    }
                    break;
            }
        }

        return messageSendingStateStatus;
    }

    @Override
    public IrdSvcReturnCode checkMailbox() throws ThoriumException {
        // No mailbox check is done over this link; callers get null.
        return null;
    }

    @Override
    public boolean isBluetoothCorrupted() {
        // Without a connection the service counts as disconnected
        boolean connectionlost = true;
        if (connection != null) {
            BluetoothSocket socket = connection.getSocket();
            // The link counts as lost if the socket is missing or not connected, or if either
            // stream is missing.
            connectionlost = ((socket == null) || !socket.isConnected()) ||
                    connection.getInputStream() == null ||
                    connection.getOutputStream() == null;
        }
        return connectionlost;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        BluetoothDevice bluetoothDevice = null;
        // Null when no connect has been made or after disconnect.
        if (connection != null) bluetoothDevice = connection.getDevice();
        else AppLogger.warning(LOG_TAG, "getBluetoothDevice: Service is null");

        return bluetoothDevice;
    }

    abstract void prepare() throws ThoriumException;

    @Override
    public void connect(Context context, BluetoothDevice bluetoothDevice) throws BluetoothConnectionException {
        AppLogger.info(LOG_TAG, " connectToBeacon bluetooth");
        this.context = context;

        // An existing link is torn down first, so the old reader thread and socket are released
        // before new ones are made.
        if (this.connection != null) {
            disconnect();
        }

        // This service is passed in as the connection's ConnectionCallback.
        this.connection = new BluetoothConnection(this, context);
        this.connection.openBluetooth(bluetoothDevice);

        AppLogger.info(LOG_TAG, "Input stream :" + inputStream);
        inputStream = connection.getInputStream();

        AppLogger.info(LOG_TAG, "Output stream :" + outputStream);
        outputStream = connection.getOutputStream();
        // The reader thread starts before the liveness check, so it runs even if the link turns
        // out dead; disconnect is what shuts it down.
        this.readerThread = new TimedReader(inputStream, outputStream, connection.getSocket());
        this.readerThread.start();

        // If the link is not alive, connected stays false but the streams and reader stay in place
        // until disconnect.
        if (connection.isConnectionAlive()) {
            connected = true;
            AppLogger.info(LOG_TAG, "Success Bluetooth Port Initialized");
        }

        // Comm logging depends on a preference; a failure to start it is only logged and does not
        // fail the connect.
        if (LogUploadPreferences.getInstance(context).isThoriumLogEnabled()) {
            File commLog = new File(context.getFilesDir(), "Comm.log");
            AppLogger.debug(LOG_TAG, "Logging filepath is" + commLog.getAbsolutePath());

            // If file is bigger than 20MB, trim its size to half
            if (commLog.length() > 20000000) {
                try {
                    trimLogFile(commLog);
                } catch (IOException e) {
                    // If trimming fails the whole log is deleted so it cannot keep growing;
                    // startCommLogging then creates a fresh file in append mode.
                    commLog.delete();
                }
            }

            try {
                startCommLogging(commLog);

            } catch (IOException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "Error starting comm logging: ", e);
            }
        }
    }

    // Keeps only the second half of the file
    protected void trimLogFile(File fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        // Example: a 21,000,001-byte file gives newLength 10,500,000 and a 10,500,001-byte buffer,
        // so the first half is skipped and the larger half kept.
        int newLength = (int) (fileName.length() / 2);
        byte[] buffer = new byte[(int) (fileName.length() - newLength)];

        fis.skip(newLength);
        fis.read(buffer, 0, buffer.length);

        fis.close();

        // Opening with append false truncates the file before the kept half is written back.
        FileOutputStream fos = new FileOutputStream(fileName, false);
        fos.write(buffer);

        fos.close();
    }

    @Override
    public synchronized void startCommLogging(File commLogFile) throws IOException {
        // A null file leaves logging off.
        if (commLogFile != null) {
            AppLogger.info(LOG_TAG, "Start communication logging");

            try {
                // getParentFile returns null for a path with no parent; the NullPointerException
                // that follows is swallowed and logging stays off. The writer appends, so lines
                // from earlier sessions are kept.
                commLogFile.getParentFile().mkdirs();
                commLogWriter = new BufferedWriter(new FileWriter(commLogFile, true));
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public synchronized void stopCommLogging() {
        if (commLogWriter != null) {
            try {
                AppLogger.info(LOG_TAG, "Stop communication logging");
                commLogWriter.close();
            } catch (IOException e) {
                AppLogger.error(LOG_TAG, "Error closing comm log file: " + e);
            }
            // Cleared even when close fails, so logComm stops writing to that writer.
            commLogWriter = null;
        }
    }

    /**
     * Picks the marker logComm puts before each line: <<< for replies, >>> for commands.
     */
    protected enum CommDirection {
        RECEIVED_FROM_BEACON, SENT_TO_BEACON
    }

    /**
     * Each line is a UTC timestamp, a colon, the direction marker, then the message with CRs
     * removed; sending ABC plus CR gives yyyy/MM/dd HH:mm:ss: >>> ABC. The line also goes to the
     * debug log under COMM_LOG and is flushed at once so the file stays current.
     */
    protected void logComm(String message, CommDirection direction) {
        if (commLogWriter != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();

            String prefix = "";
            if (direction == CommDirection.RECEIVED_FROM_BEACON) {
                prefix = "<<< ";
            } else if (direction == CommDirection.SENT_TO_BEACON) {
                prefix = ">>> ";
            }

            try {
                message = message.replace("\r", "");
                message = formatter.format(date) + ": " + prefix + message;
                AppLogger.debug("COMM_LOG", message);
                commLogWriter.append(message);
                commLogWriter.newLine();
                commLogWriter.flush();
            } catch (IOException e) {
                AppLogger.error(LOG_TAG, "Error writing comm log: " + e);
            }
        }
    }

    /**
     * Expects a payload, one separator byte, then four checksum characters; more than 5 bytes are
     * required, so a frame with an empty payload is rejected.
     */
    protected boolean verifyCrc(byte[] bytes) {
        if (bytes.length > 5) {
            byte[] CRC = new byte[4];
            byte[] frameNoCrc = new byte[bytes.length - 5];
            // Copies the last four bytes, the checksum text.
            for (int n = bytes.length - 4, x = 0; n < bytes.length; n++, x++) {
                CRC[x] = bytes[n];
            }
            // Copies the payload, stopping before the separator at index length-5; for OK*009A
            // this gives OK.
            for (int n = 0; n < bytes.length - 5; n++) {
                frameNoCrc[n] = bytes[n];
            }
            // Example: O (0x4F) plus K (0x4B) sums to 0x9A, rendered 009A, which matches the
            // trailing text case-insensitively, so the check passes.
            boolean isSame = new String(CRC).toLowerCase().equals(computeChecksum(frameNoCrc).toLowerCase());
            AppLogger.debug(LOG_TAG, "CRC from beacon " + new String(CRC));
            AppLogger.debug(LOG_TAG, "CRC from API " + computeChecksum(frameNoCrc));
            return isSame;
        } else {
            AppLogger.debug(LOG_TAG, "Too short: " + bytes.length + " returning false");
            return false;
        }
    }

    /**
     * Test the bluetooth port and session state
     *
     * @return true if bluetooth connection is available
     */
    @Override
    public boolean isConnected(boolean isConnected) {

        AppLogger.info(LOG_TAG, "getThoriumStatus Thorium in use: " + busy);

        // With the flag false and a live link this returns true at once without looking at busy;
        // with the flag false and no live link it returns the stored connected value, which a dead
        // link has just cleared.
        boolean isAlive = false;
        if (connection != null) {
            isAlive = connection.isConnectionAlive();
            AppLogger.info(LOG_TAG, "getThoriumStatus Bluetooth status: " + isAlive);

            if (!isAlive) {
                connected = false;
            } else {
                AppLogger.info(LOG_TAG, "getThoriumStatus Bluetooth address: " + getBluetoothAddress());
                if (!isConnected) {
                    return true;
                }
            }
        }

        // Full check: with the flag true the result is true only if the link is alive and busy is
        // false, and connected is updated to match. Example: live link with busy true gives false;
        // no connection gives false.
        if (isConnected) {
            if (busy) {
                AppLogger.warning(LOG_TAG, "getThoriumStatus: Beacon busy");

                this.connected = false;

            } else {
                this.connected = isAlive;
            }
        }
        return connected;
    }

    /**
     * Send a composed message to the Thorium
     *
     * @throws ThoriumException
     */
    @Override
    public boolean send(FullMessage fullMessage) throws ThoriumException {
        return sendBytes(fullMessage.getRawBytes());
    }

    /**
     * Send a composed message to the Thorium
     *
     * @throws ThoriumException
     */
    @Override
    public boolean send(ExtendedMessage extMessage) throws ThoriumException {
        return sendBytes(extMessage.getPayload());
    }

    /**
     * Send a composed message mod to the Thorium
     *
     * @throws ThoriumException
     */
    @Override
    public boolean send(CommandMessage cmd) throws ThoriumException {
        return sendBytes(cmd.toByteArray());
    }

    /**
     * the three send overloads all end here, and their return value comes straight from
     * the subclass.
     */
    protected abstract boolean sendBytes(byte[] bytes) throws ThoriumException;

    @Override
    public IrdSvcReturnCode launchIridiumCoverage() {

        return null;
    }

    /**
     * Is there a pending message to be read on the given network ?
     *
     * @param network
     * @return
     * @throws ThoriumException
     */
    @Override
    public boolean hasPending(NetworkType network) throws ThoriumException {
        boolean hasData = false;
        if (beaconApi != null) {
            switch (network) {
                case IRIDIUM:
                    // A positive message id means a message is waiting; zero or less means none.
                    if (beaconApi.getMessageId() > 0) {
                        hasData = true;
                    }
                    break;

                case CELLULAR:
                    try {
                        if (beaconApi.getCellularDownloadId() > 0) {
                            hasData = true;
                        }
                    } catch (UnsupportedOperationException ignored) {
                    }
                    break;

                default:
                    break;
            }

        }
        return hasData;
    }

    /**
     * Receive the text payload of a Message
     *
     * @throws ThoriumException
     */
    @Override
    public String getDtePingData(ModemType modem) throws ThoriumException {
        String ret = null;
        // receiveMessage must yield a PingDataSource or null here; any other type fails the cast
        // with ClassCastException.
        PingDataSource s = (PingDataSource) receiveMessage(false, modem, -1);
        if (s != null) {
            ret = s.toString();
        }

        return ret;
    }

    /**
     * @throws ThoriumException
     */
    @Override
    public void requestMessage(boolean confirmed, ModemType modem) throws ThoriumException {
        // The received message is not returned to the caller.
        receiveMessage(confirmed, modem, -1);
    }

    /**
     * Final and empty, so a location passed in is ignored and subclasses cannot change that.
     */
    @Override
    public final void setLocation(Vms vms) {
    }

    @Override
    public final IrdSvcReturnCode setupRepeatedPdr(boolean value, int period) {
        return null;
    }

    /**
     * Find a message of the given form on the given network
     *
     * @param formType, form format
     * @throws ThoriumException
     */
    abstract BaseMessage findMessage(FormType formType, NetworkType network) throws ThoriumException;

    @Override
    public abstract NetworkState getNetworkState();

    /**
     * Get a summary of the ping logs for the selected source
     *
     * @throws ThoriumException
     */
    abstract List<PingInfo> getLogs(Date since, int duration, ModemType source) throws ThoriumException;

    /**
     * Get a summary of the ping logs between two dates
     *
     * @throws ThoriumException
     */
    abstract List<PingInfo> getLogsBetween(Date start, Date end, int delta) throws ThoriumException;

    @Override
    public List<BaseMessage> listMessages(FormType formType, NetworkType networkType) throws ThoriumException {

        // Only the requested form type is checked, and only when its id on the beacon is positive,
        // so the returned list holds zero or one message.
        BaseMessage message = null;
        if (beaconApi != null) {

            if (networkType == NetworkType.IRIDIUM) {

                if (formType == FormType.MAIL && beaconApi.getMailId() > 0) {
                    message = findMessage(FormType.MAIL, networkType);

                } else if (formType == FormType.EFORM && beaconApi.getFormId() > 0) {
                    message = findMessage(FormType.EFORM, networkType);

                } else if (formType == FormType.FREEFORM && beaconApi.getFreeTextId() > 0) {
                    message = findMessage(FormType.FREEFORM, networkType);

                } else if (formType == FormType.ALERT && beaconApi.getAlarmId() > 0) {
                    message = findMessage(FormType.ALERT, networkType);
                }

            } else if (networkType == NetworkType.CELLULAR) {
                // The cellular side has no ALERT case, so alerts are only listed for Iridium; an
                // unsupported cellular API gives an empty list.
                try {

                    if (formType == FormType.MAIL && beaconApi.getCellularMailId() > 0) {
                        message = findMessage(FormType.MAIL, networkType);

                    } else if (formType == FormType.EFORM && beaconApi.getCellularFormId() > 0) {
                        message = findMessage(FormType.EFORM, networkType);

                    } else if (formType == FormType.FREEFORM && beaconApi.getCellularFreeTextId() > 0) {
                        message = findMessage(FormType.FREEFORM, networkType);
                    }
                } catch (UnsupportedOperationException ignored) {

                }

            }
        }

        List<BaseMessage> baseMessageList = new ArrayList<>();
        if (message != null) {
            baseMessageList.add(message);
        }

        return baseMessageList;
    }

    abstract MessageBody parseFrame(byte[] bytes);

    /**
     * Read raw bytes and build their matching message class
     *
     * @param bytes, payload in bytes
     */
    abstract CommandMessage parseRaw(byte[] bytes);

    abstract FullMessage parseMessage(byte[] bytes);

    /**
     * Build a command message from a string
     *
     * @param aInput, String payload
     */
    abstract CommandMessage buildFromString(String aInput);

    @Override
    public IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException {
        // Always throws, so callers must be ready for ThoriumException.
        throw new ThoriumException("Not implemented");
    }

    /**
     * Connected from a successful connect until disconnect; the link itself is checked by
     * isConnected(boolean).
     */
    @Override
    public boolean isConnected() {
        return connection != null && connected;
    }

    @Override
    public void disconnect() {
        // Logging stops first, then the reader thread, then the socket; each step checks for null,
        // so calling this without a connection only clears connected.
        stopCommLogging();
        if (readerThread != null) {
            readerThread.shutdown();
            readerThread = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        connected = false;
    }

    /**
     * Sends the EOT character the beacon expects when the link opens and on each liveness check.
     */
    @Override
    public void sendEot() throws IOException {
        // Writes straight to the connection's stream, bypassing write, so the reader queue is not
        // cleared and nothing goes to the comm log.
        OutputStream out = connection.getOutputStream();
        out.write(0x04);
        out.flush();
    }

    /**
     * Sends one command line to the beacon and returns its reply, checked and without the
     * separator and checksum.
     */
    protected synchronized String query(String command) throws ThoriumException {
        // Synchronized with write on this instance, so another query cannot slip its command in
        // between this command and its reply. The reply bytes become a String in the platform
        // default charset.
        write((command + "\r").getBytes());
        return new String(readReply());
    }

    /**
     * Writes the bytes to the beacon, dropping any unread bytes first so the next reply read is
     * the answer to them.
     */
    protected synchronized void write(byte[] bytes) throws ThoriumException {
        if (outputStream == null || readerThread == null) {
            throw new ThoriumException("Beacon not connected");
        }
        try {
            readerThread.clearQueue();
            outputStream.write(bytes);
            outputStream.flush();
            logComm(new String(bytes), CommDirection.SENT_TO_BEACON);
        } catch (IOException e) {
            // ThoriumException copies the IOException's stack trace rather than setting it as the
            // cause.
            throw new ThoriumException("Error writing to the beacon", e);
        }
    }

    /**
     * Reads one reply: "payload*CCCC" then CR, CCCC being the checksum verifyCrc checks. A CR
     * inside a binary payload fails the check and the read goes on to the next CR.
     */
    protected byte[] readReply() throws ThoriumException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            while (true) {
                // Blocks on the reader thread; an IOException or interruption ends the read with
                // ThoriumException.
                int c = readerThread.readByte();
                // A CR ends the reply only when the bytes so far pass verifyCrc; otherwise the CR
                // is kept as payload and reading goes on, so fewer than six bytes before a CR
                // always wait for a later CR.
                if (c == '\r' && verifyCrc(reply.toByteArray())) {
                    break;
                }
                reply.write(c);
            }
        } catch (IOException | InterruptedException e) {
            throw new ThoriumException("No reply from the beacon", e);
        }
        byte[] bytes = reply.toByteArray();
        logComm(new String(bytes), CommDirection.RECEIVED_FROM_BEACON);
        // Drops the separator and the four checksum bytes, so OK*009A becomes OK; the comm log
        // above gets the full framed reply.
        return Arrays.copyOf(bytes, bytes.length - 5);
    }
}
