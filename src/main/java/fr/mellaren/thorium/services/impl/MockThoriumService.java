package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.iridium.model.BaseMessage;
import app.iridium.model.BeaconApi;
import app.iridium.model.CommandMessage;
import app.iridium.model.CountStatus;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.MessageBody;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.OperationalMode;
import app.iridium.model.PingInfo;
import app.iridium.model.TextStatus;
import app.iridium.model.TimedStatus;
import app.iridium.model.impl.AlertMessage;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.model.impl.CellularStatus;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.MailMessage2;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.PdrPeriod;

import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.Vms;
import cls.thoriumx.IridiumServiceAPI.VmsLocation;

import fr.mellaren.thorium.exception.ThoriumException;

import thorium.message.RawMessage;
import thorium.message.ThoriumMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the satellite beacon, a Bluetooth device that is not rebuilt here. CMService uses
 * it when started with action espresso.intent.action.MOCK_SERVICE (the one given in extra
 * espresso.extras.EXTRA_MOCK_SERVICE, else a new one with terminal id 599999), and replies to
 * what 46 with it. It keeps every frame CMService sends (getSentMessages), reports the states it
 * is put in (setConnected, setSendingState, setVms, setNetworkState, setChannelCounters) and hands
 * CMService the incoming messages queued on it with queueMessage, framed as a beacon frames them.
 * It makes up no answer of its own.
 */
public class MockThoriumService extends BaseThoriumService implements Parcelable {

    public static final Parcelable.Creator<MockThoriumService> CREATOR = new ParcelCreator();

    private int thoriumId;
    private ModemType messageSource = ModemType.TRITON;
    private boolean mockConnected = true;
    /** Beacon sending state: 0 none, 1 sent, 2 failed. */
    private int sendingState;
    /** Messages sent to the beacon and not yet reported sent or failed. */
    private int pendingCount;
    private final ArrayList<RawMessage> sentMessages = new ArrayList<>();
    private final ArrayList<RawMessage> incomingMessages = new ArrayList<>();
    private int nextMessageId = 1;
    private Date lastSent;
    private BluetoothDevice device;
    private Vms vms;
    private NetworkStatus.NetworkState networkState;
    private ChannelCounters channelCounters;
    private PdrPeriod parameterSettings;

    public MockThoriumService(Context context, int thoriumId) {
        this.context = context;
        this.thoriumId = thoriumId;
    }

    protected MockThoriumService(Parcel in) {
        this.thoriumId = in.readInt();
        this.messageSource = ModemType.values()[in.readInt()];
        this.mockConnected = in.readByte() != 0;
        this.sendingState = in.readInt();
        this.pendingCount = in.readInt();
        this.nextMessageId = in.readInt();
        in.readTypedList(sentMessages, RawMessage.CREATOR);
        in.readTypedList(incomingMessages, RawMessage.CREATOR);
        this.lastSent = (Date) in.readSerializable();
        this.vms = in.readParcelable(VmsLocation.class.getClassLoader());
        this.networkState = (NetworkStatus.NetworkState) in.readSerializable();
        this.channelCounters = in.readParcelable(ChannelCounters.class.getClassLoader());
        this.parameterSettings = in.readParcelable(PdrPeriod.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeInt(thoriumId);
        dest.writeInt(messageSource.ordinal());
        dest.writeByte(mockConnected ? (byte) 1 : (byte) 0);
        dest.writeInt(sendingState);
        dest.writeInt(pendingCount);
        dest.writeInt(nextMessageId);
        dest.writeTypedList(sentMessages);
        dest.writeTypedList(incomingMessages);
        dest.writeSerializable(lastSent);
        // Only a parcelable fix (VmsLocation) goes across; another Vms arrives as none.
        dest.writeParcelable(vms instanceof Parcelable ? (Parcelable) vms : null, flags);
        dest.writeSerializable(networkState);
        dest.writeParcelable(channelCounters, flags);
        dest.writeParcelable(parameterSettings, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Modem type whose frame layout the queued and sent messages use.
     */
    public ModemType getMessageSource() {
        return messageSource;
    }

    public void setConnected(boolean connected) {
        this.mockConnected = connected;
    }

    /**
     * Sending state the beacon reports for the last message: SENT_OK, FAILED, or none for any other.
     * A sent or failed message leaves the beacon's sending queue.
     */
    public void setSendingState(MessageSendingState state) {
        if (state == MessageSendingState.MSG_SENDING_STATUS_SENT_OK) {
            sendingState = 1;
        } else if (state == MessageSendingState.MSG_SENDING_STATUS_FAILED) {
            sendingState = 2;
        } else {
            sendingState = 0;
        }
        if (sendingState != 0 && pendingCount > 0) {
            pendingCount--;
        }
    }

    public void setVms(Vms vms) {
        this.vms = vms;
    }

    public void setNetworkState(NetworkStatus.NetworkState networkState) {
        this.networkState = networkState;
    }

    public void setChannelCounters(ChannelCounters channelCounters) {
        this.channelCounters = channelCounters;
    }

    /**
     * Frames CMService sent, oldest first; the type is the frame's protocol (1 mail, 2 e-form,
     * 3 free form), 0 for the commands (events, security codes).
     */
    public List<RawMessage> getSentMessages() {
        return sentMessages;
    }

    /**
     * Queues an incoming message for CMService. Its frame gets the message id field a beacon puts
     * after the header, and its type is the protocol (FormType code) it is listed under.
     */
    public void queueMessage(ThoriumMessage message) {
        byte[] payload = message.getPayload();
        int header = messageSource == ModemType.TRITON ? 10 : 8;
        byte[] id = String.format("%08X,", nextMessageId++).getBytes();
        byte[] frame = new byte[payload.length + id.length];
        System.arraycopy(payload, 0, frame, 0, Math.min(header, payload.length));
        System.arraycopy(id, 0, frame, Math.min(header, payload.length), id.length);
        if (payload.length > header) {
            System.arraycopy(payload, header, frame, header + id.length, payload.length - header);
        }
        incomingMessages.add(new RawMessage(message.getType(), frame));
    }

    public List<RawMessage> getIncomingMessages() {
        return incomingMessages;
    }

    private int countIncoming(FormType formType) {
        int count = 0;
        for (RawMessage message : incomingMessages) {
            if (message.getType() == formType.getCode()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Iridium status fields as a Triton reports them: ready flag (messages waiting) and count of
     * messages not yet sent, then the mail, e-form, free form, sending and alert fields, and the
     * number of messages waiting.
     */
    @Override
    public BeaconApi createApi() throws ThoriumException {
        int waiting = incomingMessages.size();
        String status = (waiting > 0 ? "1" : "0") + String.format("%07X", pendingCount)
                + "," + countField(FormType.MAIL) + "," + countField(FormType.EFORM)
                + "," + countField(FormType.FREEFORM)
                + "," + sendingState + String.format("%05X", sentMessages.size()) + "00"
                + "," + countField(FormType.ALERT) + "," + Integer.toHexString(waiting)
                + ",000000,0,00000000,000000,000000,000000,00000000,0,000000";
        BeaconApi api = new CellularStatus();
        api.parse(status);
        return api;
    }

    private String countField(FormType formType) {
        int count = countIncoming(formType);
        return count > 0 ? "1" + String.format("%05X", count) : "000000";
    }

    @Override
    public int getThoriumId() throws ThoriumException {
        if (!mockConnected) {
            throw new ThoriumException("Beacon not connected");
        }
        return thoriumId;
    }

    @Override
    public boolean isConnected() {
        return mockConnected;
    }

    @Override
    public boolean isConnected(boolean isConnected) {
        return mockConnected;
    }

    @Override
    public boolean isBluetoothCorrupted() {
        return false;
    }

    @Override
    public void connect(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.device = bluetoothDevice;
        mockConnected = true;
    }

    @Override
    public void disconnect() {
        mockConnected = false;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    void flush() throws ThoriumException {
        // Nothing is read from a link, so nothing is left to drop.
    }

    @Override
    void dispatch(OperationalMode mode, boolean timeout) throws ThoriumException {
        sentMessages.add(new RawMessage(0, ("OPM," + mode.getCode()).getBytes()));
    }

    @Override
    TimedStatus getSettings() throws ThoriumException {
        return null;
    }

    @Override
    TextStatus getCounters() throws ThoriumException {
        return null;
    }

    @Override
    Date getLastTime() throws ThoriumException {
        return lastSent;
    }

    /**
     * Re-enabling the Iridium channel clears its sending state, ready for the next message.
     */
    @Override
    void enableChannel(NetworkType network) throws ThoriumException {
        if (network == NetworkType.IRIDIUM) {
            sendingState = 0;
        }
    }

    @Override
    void resetChannel(NetworkType network) throws ThoriumException {
        enableChannel(network);
    }

    @Override
    CountStatus getGpsData() throws ThoriumException {
        return null;
    }

    @Override
    void prepare() throws ThoriumException {
        if (!mockConnected) {
            throw new ThoriumException("Beacon not connected");
        }
    }

    /**
     * Hands out and removes the oldest queued message of the form.
     */
    @Override
    BaseMessage findMessage(FormType formType, NetworkType network) throws ThoriumException {
        Iterator<RawMessage> it = incomingMessages.iterator();
        while (it.hasNext()) {
            RawMessage message = it.next();
            if (message.getType() == formType.getCode()) {
                it.remove();
                if (formType == FormType.ALERT) {
                    return parseFrame(message.getPayload());
                } else if (formType == FormType.FREEFORM) {
                    return parseRaw(message.getPayload());
                }
                return parseMessage(message.getPayload());
            }
        }
        return null;
    }

    @Override
    public void clearMessages(FormType formType, NetworkType network) throws ThoriumException {
        Iterator<RawMessage> it = incomingMessages.iterator();
        while (it.hasNext()) {
            if (it.next().getType() == formType.getCode()) {
                it.remove();
            }
        }
    }

    @Override
    public boolean requestMessage(NetworkType network) throws ThoriumException {
        return network == NetworkType.IRIDIUM && !incomingMessages.isEmpty();
    }

    @Override
    public NetworkStatus.NetworkState getNetworkState() {
        return networkState;
    }

    @Override
    public ChannelCounters getChannelCounters() throws ThoriumException {
        return channelCounters;
    }

    @Override
    List<PingInfo> getLogs(Date since, int duration, ModemType source) throws ThoriumException {
        return new ArrayList<>();
    }

    @Override
    List<PingInfo> getLogsBetween(Date start, Date end, int delta) throws ThoriumException {
        return new ArrayList<>();
    }

    @Override
    MessageBody parseFrame(byte[] bytes) {
        AlertMessage alert = new AlertMessage(messageSource);
        alert.setAlertBytes(bytes);
        return alert;
    }

    @Override
    CommandMessage parseRaw(byte[] bytes) {
        BinaryMessage message = new BinaryMessage(messageSource, NetworkType.IRIDIUM);
        message.setPayload(bytes);
        return message;
    }

    @Override
    FullMessage parseMessage(byte[] bytes) {
        MailMessage2 message = new MailMessage2(messageSource, NetworkType.IRIDIUM);
        message.setPayload(bytes);
        return message;
    }

    @Override
    CommandMessage buildFromString(String aInput) {
        BinaryMessage message = new BinaryMessage(messageSource, NetworkType.IRIDIUM);
        message.setBody(aInput);
        return message;
    }

    @Override
    protected boolean sendBytes(byte[] bytes) throws ThoriumException {
        prepare();
        sentMessages.add(RawMessage.fromBytes(bytes));
        pendingCount++;
        lastSent = new Date();
        return true;
    }

    @Override
    public PingInfo receiveMessage(boolean confirmed, ModemType type, int value) throws ThoriumException {
        prepare();
        sentMessages.add(new RawMessage(0, ("PING," + value + "," + (confirmed ? 1 : 0)).getBytes()));
        return null;
    }

    @Override
    public Vms getVms(ModemType type, boolean refresh) throws ThoriumException {
        return vms;
    }

    @Override
    public boolean setParameterSettings(@NonNull PdrPeriod period) throws ThoriumException {
        prepare();
        parameterSettings = period;
        return true;
    }

    @Override
    public PdrPeriod getTritonParameterSettings() throws ThoriumException {
        return parameterSettings;
    }

    @Override
    public String sendSecurityCode(String securityCode) throws ThoriumException {
        prepare();
        sentMessages.add(new RawMessage(0, ("SEC," + securityCode).getBytes()));
        return null;
    }
}
