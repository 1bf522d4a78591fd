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
import app.iridium.model.impl.CellularStatus;
import app.iridium.model.impl.ChannelConfig;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.ChannelId;
import app.iridium.model.impl.IridiumRecord;
import app.iridium.model.impl.MailMessage2;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.PdrPeriod;
import app.iridium.model.impl.PingResult;
import app.iridium.model.impl.ScheduleEntry;
import app.iridium.model.impl.ThoriumParser;

import androidx.annotation.NonNull;

import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.log.AppLogger;

import fr.mellaren.thorium.exception.ThoriumException;

import java.util.Date;
import java.util.List;

/**
 * Triton beacon (Iridium and cellular channels) over the Bluetooth serial link. Commands are
 * ASCII lines ending with CR; each reply is "payload*CCCC" + CR, checked by verifyCrc. Channel c
 * is the NetworkType id, protocol p the FormType code (1 mail, 2 e-form, 3 free form, 4 alert):
 * TID? gives "TID,type,tid"; STA? gives "#LLLL;5,0," + the 16 status fields; RD,p,c gives the
 * oldest message "#LLLL;p,c,IIIIIIII,body" and DEL,p,c deletes it; DWN,c asks the channel to
 * download; ENA,c / RST,c enable / reset a channel; GPS,f gives a position line (f = 1 for a new
 * fix); PING,v,k sends event v (k = 1 to confirm) and gives the ping line; CNT?, NET?, PDR?, SET?,
 * CFG?, CHN? give the data counters, the network status, the PDR configuration, the schedule,
 * the channel configuration and the channel id; PDR,config sets the configuration; SEC,code sends
 * a security code; LOG,from,seconds gives a position log dump; OPM,mode,t sets the operational
 * mode. Message frames are written as they are, followed by CR; commands without data answer OK.
 */
public class TritonThoriumService extends BaseThoriumService {

    private static final String TAG = "TritonThoriumService";

    /** Attempts to read the terminal id before giving up. */
    private static final int TID_ATTEMPTS = 3;

    private ModemType getModemType() {
        return ModemType.TRITON;
    }

    @Override
    public BeaconApi createApi() throws ThoriumException {
        BeaconApi api = new CellularStatus();
        // Drops the "#LLLL;5,0," header before the status fields.
        api.parse(query("STA?").substring(10));
        return api;
    }

    /**
     * The listener hears the attempt number before each try.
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
                if (ModemType.TRITON.getId() != Integer.parseInt(reply[1])) {
                    throw new ThoriumException(-213, "The beacon is not a Triton");
                }
                return Integer.parseInt(reply[2]);
            } catch (ThoriumException e) {
                if (e.getErrorCode() == -213) {
                    throw e;
                }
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

    @Override
    void enableChannel(NetworkType network) throws ThoriumException {
        expectOk(query("ENA," + network.getId()));
    }

    @Override
    void resetChannel(NetworkType network) throws ThoriumException {
        expectOk(query("RST," + network.getId()));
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
        write(("RD," + formType.getCode() + "," + network.getId() + "\r").getBytes());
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
        expectOk(query("DEL," + formType.getCode() + "," + network.getId()));
    }

    @Override
    public boolean requestMessage(NetworkType network) throws ThoriumException {
        return "OK".equals(query("DWN," + network.getId()));
    }

    @Override
    public NetworkStatus.NetworkState getNetworkState() {
        try {
            return new NetworkStatus(query("NET?")).getStatus();
        } catch (ThoriumException e) {
            AppLogger.error(TAG, "Cannot read the network status: " + e.getMessage());
            return null;
        }
    }

    @Override
    public ChannelCounters getChannelCounters() throws ThoriumException {
        ChannelCounters counters = new ChannelCounters();
        counters.parse(query("CNT?").substring(4));
        return counters;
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
        BinaryMessage message = new BinaryMessage(getModemType(), channelOf(bytes));
        message.setPayload(bytes);
        return message;
    }

    @Override
    FullMessage parseMessage(byte[] bytes) {
        MailMessage2 message = new MailMessage2(getModemType(), channelOf(bytes));
        message.setPayload(bytes);
        return message;
    }

    @Override
    CommandMessage buildFromString(String aInput) {
        BinaryMessage message = new BinaryMessage(getModemType(), NetworkType.IRIDIUM);
        message.setBody(aInput);
        return message;
    }

    /**
     * The channel digit follows "#LLLL;p," in a Triton frame.
     */
    private NetworkType channelOf(byte[] frame) {
        NetworkType network = frame.length > 8 ? NetworkType.fromId(frame[8] - '0') : null;
        return network != null ? network : NetworkType.IRIDIUM;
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
        return "OK".equals(query("PDR," + period.getErrorMessage()));
    }

    @Override
    public PdrPeriod getTritonParameterSettings() throws ThoriumException {
        PdrPeriod period = new PdrPeriod();
        period.setErrorMessage(query("PDR?"));
        return period;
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
