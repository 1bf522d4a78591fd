package fr.mellaren.thorium.services.impl;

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
import app.iridium.model.impl.ChannelConfig;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.ChannelId;
import app.iridium.model.impl.EventReport;
import app.iridium.model.impl.IridiumRecord;
import app.iridium.model.impl.MailMessage2;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.PdrPeriod;
import app.iridium.model.impl.PingResult;
import app.iridium.model.impl.ScheduleEntry;
import app.iridium.model.impl.ThoriumParser;

import androidx.annotation.NonNull;

import cls.thoriumx.IridiumServiceAPI.Vms;

import fr.mellaren.thorium.exception.ThoriumException;

import java.util.Date;
import java.util.List;

/**
 * LEO / TST beacon (Iridium channel only) over the Bluetooth serial link. Same line protocol as
 * TritonThoriumService, without the channel fields: RD,p and DEL,p read and delete the oldest
 * message "#LLLL;p,IIIIIIII,body" of protocol p, DWN, ENA and RST act on the Iridium channel, and
 * STA? gives "#LLLL;5,0," + the event report fields. Data counters, network status and PDR
 * settings are Triton only. A Triton answering TID? gives the terminal id -213, which CMService
 * takes as the wrong beacon type.
 */
public class LeoTstThoriumService extends BaseThoriumService {

    /** Attempts to read the terminal id before giving up. */
    private static final int TID_ATTEMPTS = 3;

    private ModemType getModemType() {
        return ModemType.LEO_OR_TST;
    }

    @Override
    public BeaconApi createApi() throws ThoriumException {
        // EventReport drops the "#LLLL;5,0," header itself.
        BeaconApi api = new EventReport();
        api.parse(query("STA?"));
        return api;
    }

    /**
     * The listener hears the attempt number before each try. A Triton answering gives -213.
     */
    @Override
    public int getThoriumId() throws ThoriumException {
        ThoriumException error = null;
        for (int attempt = 1; attempt <= TID_ATTEMPTS; attempt++) {
            if (listener != null) {
                listener.onEvent(attempt);
            }
            try {
                String[] reply = query("TID?").split(",");
                if (ModemType.TRITON.getId() == Integer.parseInt(reply[1])) {
                    return -213;
                }
                return Integer.parseInt(reply[2]);
            } catch (ThoriumException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new ThoriumException("Bad terminal id reply", e);
            }
        }
        throw error;
    }

    @Override
    void flush() throws ThoriumException {
        if (readerThread == null) {
            throw new ThoriumException("Beacon not connected");
        }
        readerThread.clearQueue();
    }

    @Override
    void dispatch(OperationalMode mode, boolean timeout) throws ThoriumException {
        expectOk(query("OPM," + mode.getCode() + "," + (timeout ? 1 : 0)));
    }

    @Override
    TimedStatus getSettings() throws ThoriumException {
        return new ScheduleEntry(query("SET?"));
    }

    @Override
    TextStatus getCounters() throws ThoriumException {
        return new ChannelId(Integer.parseInt(query("CHN?").split(",")[1]));
    }

    @Override
    Date getLastTime() throws ThoriumException {
        return getSettings().getTimestamp();
    }

    /**
     * Only the Iridium channel exists; the others have nothing to enable.
     */
    @Override
    void enableChannel(NetworkType network) throws ThoriumException {
        if (network == NetworkType.IRIDIUM) {
            expectOk(query("ENA"));
        }
    }

    @Override
    void resetChannel(NetworkType network) throws ThoriumException {
        if (network == NetworkType.IRIDIUM) {
            expectOk(query("RST"));
        }
    }

    @Override
    CountStatus getGpsData() throws ThoriumException {
        return new ChannelConfig(query("CFG?"));
    }

    @Override
    void prepare() throws ThoriumException {
        if (!isConnected()) {
            throw new ThoriumException("Beacon not connected");
        }
        flush();
    }

    /**
     * Reads the oldest message of the form on the network, then deletes it from the beacon.
     */
    @Override
    BaseMessage findMessage(FormType formType, NetworkType network) throws ThoriumException {
        write(("RD," + formType.getCode() + "\r").getBytes());
        byte[] frame = readReply();
        BaseMessage message;
        if (formType == FormType.ALERT) {
            message = parseFrame(frame);
        } else if (formType == FormType.FREEFORM) {
            message = parseRaw(frame);
        } else {
            message = parseMessage(frame);
        }
        clearMessages(formType, network);
        return message;
    }

    @Override
    public void clearMessages(FormType formType, NetworkType network) throws ThoriumException {
        expectOk(query("DEL," + formType.getCode()));
    }

    @Override
    public boolean requestMessage(NetworkType network) throws ThoriumException {
        return network == NetworkType.IRIDIUM && "OK".equals(query("DWN"));
    }

    /**
     * No cellular channel, so no network status.
     */
    @Override
    public NetworkStatus.NetworkState getNetworkState() {
        return null;
    }

    @Override
    public ChannelCounters getChannelCounters() throws ThoriumException {
        throw new ThoriumException("Data counters are only available on a Triton");
    }

    @Override
    List<PingInfo> getLogs(Date since, int duration, ModemType source) throws ThoriumException {
        write(("LOG," + since.getTime() / 1000 + "," + duration + "\r").getBytes());
        return ThoriumParser.parseMessages(readReply());
    }

    @Override
    List<PingInfo> getLogsBetween(Date start, Date end, int delta) throws ThoriumException {
        return getLogs(start, (int) ((end.getTime() - start.getTime()) / 1000) + delta, getModemType());
    }

    @Override
    MessageBody parseFrame(byte[] bytes) {
        AlertMessage alert = new AlertMessage(getModemType());
        alert.setAlertBytes(bytes);
        return alert;
    }

    @Override
    CommandMessage parseRaw(byte[] bytes) {
        BinaryMessage message = new BinaryMessage(getModemType(), NetworkType.IRIDIUM);
        message.setPayload(bytes);
        return message;
    }

    @Override
    FullMessage parseMessage(byte[] bytes) {
        MailMessage2 message = new MailMessage2(getModemType(), NetworkType.IRIDIUM);
        message.setPayload(bytes);
        return message;
    }

    @Override
    CommandMessage buildFromString(String aInput) {
        BinaryMessage message = new BinaryMessage(getModemType(), NetworkType.IRIDIUM);
        message.setBody(aInput);
        return message;
    }

    @Override
    protected boolean sendBytes(byte[] bytes) throws ThoriumException {
        byte[] line = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, line, 0, bytes.length);
        line[bytes.length] = '\r';
        write(line);
        return "OK".equals(new String(readReply()));
    }

    @Override
    public PingInfo receiveMessage(boolean confirmed, ModemType type, int value) throws ThoriumException {
        String reply = query("PING," + value + "," + (confirmed ? 1 : 0));
        return new PingResult(reply, type != null ? type : getModemType());
    }

    @Override
    public Vms getVms(ModemType type, boolean refresh) throws ThoriumException {
        return new IridiumRecord(query("GPS," + (refresh ? 1 : 0)), type != null ? type : getModemType());
    }

    @Override
    public boolean setParameterSettings(@NonNull PdrPeriod period) throws ThoriumException {
        throw new ThoriumException("Parameter settings are only available on a Triton");
    }

    @Override
    public PdrPeriod getTritonParameterSettings() throws ThoriumException {
        throw new ThoriumException("Parameter settings are only available on a Triton");
    }

    @Override
    public String sendSecurityCode(String securityCode) throws ThoriumException {
        return query("SEC," + securityCode);
    }

    private static void expectOk(String reply) throws ThoriumException {
        if (!"OK".equals(reply)) {
            throw new ThoriumException("Beacon refused the command: " + reply);
        }
    }
}
