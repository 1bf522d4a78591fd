/*
 * Stand-in for the ThoriumX Iridium service app, another program (package
 * cls.thoriumx.iridiumNomadService) that iX devices run and that ThoriumXManager binds with the
 * action cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore. Not the real service: a plain
 * Android Service whose binder answers the IridiumNomadServiceAidlInterface calls from its own
 * state (API version, authenticated clients, sending box, downloaded messages and alerts, modem
 * status) and sends the cls.thoriumx.IridiumServiceAPI broadcast events. It keeps what it is sent.
 * The satellite side is driven by its host (a test): setTerminalId, setModemStatus,
 * receiveUserMessage, receiveAlert and runSatelliteSession.
 */
package cls.thoriumx.iridiumNomadService;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;

import cls.thoriumx.IridiumServiceAPI.AlertDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.BroadcastEventsActions;
import cls.thoriumx.IridiumServiceAPI.ERSMessagesDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.IridiumNomadServiceAidlInterface;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.MoMessageType;
import cls.thoriumx.IridiumServiceAPI.MtMessageType;
import cls.thoriumx.IridiumServiceAPI.ParcelableByteBuffer;
import cls.thoriumx.IridiumServiceAPI.ServiceAPIVersion;
import cls.thoriumx.IridiumServiceAPI.ServiceConfiguration;
import cls.thoriumx.IridiumServiceAPI.SvcParcelableUUID;
import cls.thoriumx.IridiumServiceAPI.UserMessageUpldInfo;
import cls.thoriumx.IridiumServiceAPI.VmsLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import static cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode.*;

public class IridiumNomadServiceCore extends Service {

    /** a mobile originated message in the sending box, with the client that queued it */
    private static class Outgoing {
        final UUID client;
        final byte[] data;
        final UserMessageUpldInfo.OneMessageToSendStatus status = new UserMessageUpldInfo.OneMessageToSendStatus();

        Outgoing(UUID client, byte[] data, MoMessageType messageType, long timeout) {
            this.client = client;
            this.data = data.clone();
            status.submitTime = System.currentTimeMillis();
            status.msgHashCode = new SvcParcelableUUID(UUID.randomUUID());
            status.messageType = messageType;
            status.messageSize = (short) data.length;
            status.sendingStatus = MessageSendingState.MSG_SENDING_STATUS_READY;
            // the timeout is given in seconds
            status.timeoutForSelfDelete = status.submitTime + timeout * 1000;
        }
    }

    private final ServiceConfiguration configuration = new ServiceConfiguration();
    /** authenticated clients: id given at authentication -> application name */
    private final Map<UUID, String> clients = new HashMap<>();
    private final Map<UUID, Outgoing> sendingBox = new LinkedHashMap<>();
    /** payloads sent over the satellite, oldest first */
    private final List<byte[]> transmitted = new ArrayList<>();
    private final Map<UUID, ERSMessagesDownloadInfo.OneDownloadedMessageStatus> inbox = new LinkedHashMap<>();
    private final Map<UUID, AlertDownloadInfo.OneDownloadedAlertStatus> alerts = new LinkedHashMap<>();
    /** payloads of the downloaded messages and alerts, by id */
    private final Map<UUID, byte[]> payloads = new HashMap<>();

    private long startTime;
    /** not provisioned until the host sets it */
    private int terminalId = -1;
    private boolean irdPower;
    private boolean irdNetworkWorking;
    private byte irdRssi;
    /** time of the latest GPS fix handed out */
    private long lastReportTime;
    /** -1 when repeated position reports are off */
    private int periodicReportPeriod = -1;
    private boolean mailboxCheckPending;
    /** client of the ping waiting for the next satellite session, or null */
    private SvcParcelableUUID pingClient;
    private boolean pingWithLocation;

    private final Core binder = new Core();

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = SystemClock.elapsedRealtime();
        configuration.setDefaults();
        sendBroadcast(new Intent(BroadcastEventsActions.SERVICE_STARTED_EVENT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static UUID uuid(SvcParcelableUUID id) {
        return id != null ? id.getUuid() : null;
    }

    /** OK only for a client id given by authenticateApplication */
    private IrdSvcReturnCode check(SvcParcelableUUID clientId) {
        if (clientId == null) {
            return IRID_SVC_RET_PASSED_UUID_OBJECT_NOT_CREATED;
        }
        return clients.containsKey(clientId.getUuid()) ? IRID_SVC_RET_OK : IRID_SVC_RET_UNKNOWN_APPLICATION_ID;
    }

    /** hands the last GPS fix to the client by the GPS_FIX_REQUEST_EVENT broadcast (timed out without one) */
    private void broadcastFix(SvcParcelableUUID clientId) {
        Location fix = ((LocationManager) getSystemService(LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Intent event = new Intent(BroadcastEventsActions.GPS_FIX_REQUEST_EVENT)
                .putExtra(BroadcastEventsActions.GPS_FIX_REQUEST_CLIENT_ID_KEY, clientId)
                .putExtra(BroadcastEventsActions.LOCATION_REQUEST_TIMED_OUT_KEY, fix == null);
        if (fix != null) {
            lastReportTime = fix.getTime();
            event.putExtra(BroadcastEventsActions.LOCATION_DATA_KEY, new VmsLocation(fix));
        }
        sendBroadcast(event);
    }

    private class Core extends IridiumNomadServiceAidlInterface.Stub {

        @Override
        public synchronized boolean isVersionCompatible(int clientVersion) {
            return clientVersion >= ServiceAPIVersion.minimumVersion && clientVersion <= ServiceAPIVersion.currentVersion;
        }

        @Override
        public synchronized IrdSvcReturnCode authenticateApplication(String appName, SvcParcelableUUID clientId) {
            if (appName == null || appName.isEmpty()) {
                return IRID_SVC_RET_NULL_OR_VOID_APP_NAME;
            }
            if (clientId == null) {
                return IRID_SVC_RET_PASSED_UUID_OBJECT_NOT_CREATED;
            }
            UUID id = null;
            for (Map.Entry<UUID, String> client : clients.entrySet()) {
                if (client.getValue().equals(appName)) {
                    id = client.getKey();
                }
            }
            if (id == null) {
                if (clients.size() >= configuration.getClientsServiceUse()) {
                    return IRID_SVC_RET_FORBIDDEN_APPLICATION;
                }
                id = UUID.randomUUID();
                clients.put(id, appName);
            }
            clientId.setUuid(id);
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode getUserMessagesUploadInfo(SvcParcelableUUID clientId, UserMessageUpldInfo info) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK || info == null) {
                return info == null ? IRID_SVC_RET_PASSED_INFO_CLASS_NOT_CREATED : ret;
            }
            List<UserMessageUpldInfo.OneMessageToSendStatus> messages = new Vector<>();
            for (Outgoing message : sendingBox.values()) {
                if (message.client.equals(clientId.getUuid())) {
                    messages.add(message.status);
                }
            }
            info.setMessages(messages);
            info.setMessageCount(messages.size());
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode deleteMessageInSendingBox(SvcParcelableUUID messageId, SvcParcelableUUID clientId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            Outgoing message = sendingBox.get(uuid(messageId));
            if (message == null || !message.client.equals(clientId.getUuid())) {
                return IRID_SVC_RET_MESSAGE_NOT_FOUND_FOR_AUTHORIZED_APP;
            }
            sendingBox.remove(messageId.getUuid());
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode requestCoverageScan(SvcParcelableUUID clientId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (irdPower) {
                return IRID_SVC_RET_OK_MODEM_ALREADY_ENABLED_TIME_ON_PROLONGATED_FOR_COVERAGE_SCAN;
            }
            irdPower = true;
            sendBroadcast(new Intent(BroadcastEventsActions.MODEM_TURNED_ON_INDICATION_EVENT));
            return IRID_SVC_RET_OK_MODEM_WILL_BE_ENABLED_SOON_FOR_COVERAGE_SCAN;
        }

        @Override
        public synchronized IrdSvcReturnCode requestMailboxCheck(SvcParcelableUUID clientId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (mailboxCheckPending) {
                return IRID_SVC_RET_MAILBOX_CHECK_ALREADY_PENDING;
            }
            mailboxCheckPending = true;
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized int getTerminalId(SvcParcelableUUID clientId) {
            return check(clientId) == IRID_SVC_RET_OK ? terminalId : -1;
        }

        @Override
        public synchronized IrdSvcOperatingStatus getOperatingStatus(SvcParcelableUUID clientId) {
            if (check(clientId) != IRID_SVC_RET_OK) {
                return null;
            }
            // the modem runs off the regulator: both are powered together
            return new IrdSvcOperatingStatus(SystemClock.elapsedRealtime() - startTime, irdRssi, lastReportTime,
                    irdPower, irdNetworkWorking, irdPower, periodicReportPeriod);
        }

        @Override
        public synchronized IrdSvcReturnCode requestGpsLocation(SvcParcelableUUID clientId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            broadcastFix(clientId);
            return IRID_SVC_RET_OK_GPS_LOCATION_INFO_PROVIDED_BY_BCAST_EVENT;
        }

        @Override
        public synchronized IrdSvcReturnCode sendUserMessage(byte[] data, MoMessageType messageType, SvcParcelableUUID clientId,
                                                             long timeout, SvcParcelableUUID messageId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (data == null || data.length == 0) {
                return IRID_SVC_RET_MESSAGE_VOID_WITH_NO_DATA;
            }
            if (data.length > Short.MAX_VALUE) {
                return IRID_SVC_RET_MESSAGE_TOO_LONG_FOR_SENDING;
            }
            if (messageType == null || messageType == MoMessageType.MO_INVALID_MESSAGE_TYPE) {
                return IRID_SVC_RET_INVALID_MESSAGE_TYPE;
            }
            if (timeout <= 0) {
                return IRID_SVC_RET_INVALID_TIMEOUT_VALUE;
            }
            if (messageId == null) {
                return IRID_SVC_RET_PASSED_UUID_OBJECT_NOT_CREATED;
            }
            if (sendingBox.size() >= configuration.getSendBoxSize()) {
                return IRID_SVC_RET_SENDING_LIST_FULL;
            }
            Outgoing message = new Outgoing(clientId.getUuid(), data, messageType, timeout);
            sendingBox.put(message.status.msgHashCode.getUuid(), message);
            messageId.setUuid(message.status.msgHashCode.getUuid());
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode getAlertsDownloadInfo(SvcParcelableUUID clientId, AlertDownloadInfo info) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK || info == null) {
                return info == null ? IRID_SVC_RET_PASSED_INFO_CLASS_NOT_CREATED : ret;
            }
            info.setAlertStatuses(new Vector<>(alerts.values()));
            info.setNumberOfAlerts(alerts.size());
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode getUserMessagesDownloadInfo(SvcParcelableUUID clientId, ERSMessagesDownloadInfo info) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK || info == null) {
                return info == null ? IRID_SVC_RET_PASSED_INFO_CLASS_NOT_CREATED : ret;
            }
            info.setMessageStatuses(new Vector<>(inbox.values()));
            info.setNumberOfMessages(inbox.size());
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode deleteDownloadedUserMessage(SvcParcelableUUID clientId, SvcParcelableUUID messageId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (inbox.remove(uuid(messageId)) == null) {
                return IRID_SVC_RET_WRONG_MESSAGE_UUID;
            }
            payloads.remove(messageId.getUuid());
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode readDownloadedUserMessage(SvcParcelableUUID clientId, SvcParcelableUUID messageId,
                                                                       ParcelableByteBuffer buffer) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK || buffer == null) {
                return buffer == null ? IRID_SVC_RET_PASSED_INFO_CLASS_NOT_CREATED : ret;
            }
            ERSMessagesDownloadInfo.OneDownloadedMessageStatus message = inbox.get(uuid(messageId));
            if (message == null) {
                return IRID_SVC_RET_WRONG_MESSAGE_UUID;
            }
            byte[] data = payloads.get(messageId.getUuid());
            buffer.writeBuffer(data, data.length);
            message.readStatus = 1;
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode readDownloadedAlert(SvcParcelableUUID clientId, SvcParcelableUUID alertId,
                                                                 ParcelableByteBuffer buffer) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK || buffer == null) {
                return buffer == null ? IRID_SVC_RET_PASSED_INFO_CLASS_NOT_CREATED : ret;
            }
            AlertDownloadInfo.OneDownloadedAlertStatus alert = alerts.get(uuid(alertId));
            if (alert == null) {
                return IRID_SVC_RET_WRONG_MESSAGE_UUID;
            }
            byte[] data = payloads.get(alertId.getUuid());
            buffer.writeBuffer(data, data.length);
            alert.readAndAckToDo = 1;
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode ackAndDeleteAlert(SvcParcelableUUID clientId, SvcParcelableUUID alertId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (alerts.remove(uuid(alertId)) == null) {
                return IRID_SVC_RET_WRONG_MESSAGE_UUID;
            }
            payloads.remove(alertId.getUuid());
            sendBroadcast(new Intent(BroadcastEventsActions.ALERT_ACKED_AND_DELETED_EVENT)
                    .putExtra(BroadcastEventsActions.ALERT_ACKED_AND_DELETED_ALERT_UID_KEY, alertId));
            return IRID_SVC_RET_ALERT_BEING_ACKED_AND_DELETED_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode sendPing(boolean locationRequest, boolean priority, SvcParcelableUUID clientId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (pingClient != null) {
                return IRID_SVC_RET_PING_REQUEST_ALREADY_PENDING;
            }
            pingClient = clientId;
            pingWithLocation = locationRequest;
            return IRID_SVC_RET_OK;
        }

        @Override
        public synchronized IrdSvcReturnCode setupRepeatedPositionDataReport(boolean priority, boolean enable, int period,
                                                                             SvcParcelableUUID clientId) {
            IrdSvcReturnCode ret = check(clientId);
            if (ret != IRID_SVC_RET_OK) {
                return ret;
            }
            if (!enable) {
                periodicReportPeriod = -1;
                return IRID_SVC_RET_PERIODIC_REPORT_DISABLED_OK;
            }
            if (period <= 0) {
                return IRID_SVC_RET_REGULAR_POSITION_REPORT_BAD_PERIOD_VALUE;
            }
            periodicReportPeriod = period;
            return IRID_SVC_RET_OK;
        }
    }

    /** Host side: the terminal id the service is provisioned with. */
    public void setTerminalId(int terminalId) {
        synchronized (binder) {
            this.terminalId = terminalId;
        }
    }

    /** Host side: the modem state the service reads (power, network, signal bars). */
    public void setModemStatus(boolean power, boolean networkWorking, byte rssi) {
        synchronized (binder) {
            irdPower = power;
            irdNetworkWorking = networkWorking;
            irdRssi = rssi;
        }
    }

    /** Host side: a user message downloaded from the satellite; null when the receive box is full. */
    public SvcParcelableUUID receiveUserMessage(MtMessageType messageType, byte[] data) {
        ERSMessagesDownloadInfo.OneDownloadedMessageStatus message = new ERSMessagesDownloadInfo.OneDownloadedMessageStatus();
        synchronized (binder) {
            if (inbox.size() >= configuration.getRecvBoxSize()) {
                return null;
            }
            message.completedMessageTime = System.currentTimeMillis();
            message.messageHashCode = new SvcParcelableUUID(UUID.randomUUID());
            message.completedMessageLength = (short) data.length;
            message.messageType = messageType;
            inbox.put(message.messageHashCode.getUuid(), message);
            payloads.put(message.messageHashCode.getUuid(), data.clone());
        }
        sendBroadcast(new Intent(BroadcastEventsActions.NEW_USER_MESSAGE_DOWNLOADED_EVENT)
                .putExtra(BroadcastEventsActions.MESSAGE_UID_KEY, message.messageHashCode));
        return message.messageHashCode;
    }

    /** Host side: an alert downloaded from the satellite, sent by terminal originTmt. */
    public SvcParcelableUUID receiveAlert(int originTmt, byte[] data) {
        AlertDownloadInfo.OneDownloadedAlertStatus alert = new AlertDownloadInfo.OneDownloadedAlertStatus();
        synchronized (binder) {
            alert.receiveTime = System.currentTimeMillis();
            alert.messageHashCode = new SvcParcelableUUID(UUID.randomUUID());
            alert.messageSize = (short) data.length;
            alert.originTmt = originTmt;
            alerts.put(alert.messageHashCode.getUuid(), alert);
            payloads.put(alert.messageHashCode.getUuid(), data.clone());
        }
        sendBroadcast(new Intent(BroadcastEventsActions.NEW_ALERT_DOWNLOADED_EVENT)
                .putExtra(BroadcastEventsActions.ALERT_UID_KEY, alert.messageHashCode));
        return alert.messageHashCode;
    }

    /**
     * Host side: one pass of the modem over the satellite network. Ready messages go out (those
     * past their timeout are marked timed out instead), a pending ping is sent and a pending
     * mailbox check is done. Nothing happens while the modem is off or has no network.
     * @return the number of messages sent
     */
    public int runSatelliteSession() {
        synchronized (binder) {
            if (!irdPower || !irdNetworkWorking) {
                return 0;
            }
            int sent = 0;
            for (Outgoing message : sendingBox.values()) {
                if (message.status.sendingStatus != MessageSendingState.MSG_SENDING_STATUS_READY) {
                    continue;
                }
                if (System.currentTimeMillis() > message.status.timeoutForSelfDelete) {
                    message.status.sendingStatus = MessageSendingState.MSG_SENDING_STATUS_TIMEDOUT;
                    continue;
                }
                message.status.sendingStatus = MessageSendingState.MSG_SENDING_STATUS_SENT_OK;
                transmitted.add(message.data);
                sent++;
                sendBroadcast(new Intent(BroadcastEventsActions.USER_MESSAGE_SENT_EVENT)
                        .putExtra(BroadcastEventsActions.CLIENT_ID_KEY, new SvcParcelableUUID(message.client))
                        .putExtra(BroadcastEventsActions.SENT_MESSAGE_UID_KEY, message.status.msgHashCode));
            }
            if (pingClient != null) {
                if (pingWithLocation) {
                    broadcastFix(pingClient);
                }
                sendBroadcast(new Intent(BroadcastEventsActions.PING_SENT_STATUS_EVENT)
                        .putExtra(BroadcastEventsActions.SEND_STATUS_KEY, true));
                pingClient = null;
            }
            mailboxCheckPending = false;
            return sent;
        }
    }

    /** Host side: the payloads sent over the satellite, oldest first. */
    public List<byte[]> getTransmitted() {
        synchronized (binder) {
            return new ArrayList<>(transmitted);
        }
    }
}
