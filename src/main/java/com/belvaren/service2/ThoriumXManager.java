/*
 * Adapts the bound ThoriumX AIDL service to the app's ThoriumService interface. connect binds
 * through ThoriumServiceConnection, which fills in service, bound and enabled, and remote calls
 * then go through that proxy with the same clientId. Methods that use the service run
 * ensureAvailable first, directly or via getSendingStatus or requestMessage, and turn
 * RemoteException into ThoriumException. Outgoing messages go through sendUserMessage, and
 * getSendingStatus inspects and trims the outgoing queue. listMessages reads incoming alerts and
 * user messages, converts them to model messages and then deletes or acknowledges them on the
 * service. Binding is asynchronous, so remote calls only succeed after ServiceConnectedEvent or
 * once isConnected turns true.
 */
package com.belvaren.service2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import cls.thoriumx.IridiumServiceAPI.AlertDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.ERSMessagesDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.IridiumNomadServiceAidlInterface;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.MoMessageType;
import cls.thoriumx.IridiumServiceAPI.MtMessageType;
import cls.thoriumx.IridiumServiceAPI.ParcelableByteBuffer;
import cls.thoriumx.IridiumServiceAPI.SvcParcelableUUID;
import cls.thoriumx.IridiumServiceAPI.UserMessageUpldInfo;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.log.AppLogger;

import app.iridium.model.BaseMessage;
import app.iridium.model.CommandMessage;
import app.iridium.model.ExtendedMessage;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.MessageBody;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.PingInfo;
import app.iridium.model.impl.AlertMessage;
import app.iridium.model.impl.BinaryMessage;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.PdrPeriod;
import app.iridium.model.impl.MailMessage2;
import app.iridium.model.impl.NetworkStatus;

import thorium.connection.ThoriumService;

import fr.mellaren.thorium.exception.ThoriumException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ThoriumXManager implements ThoriumService {

    /** tag used in log messages */
    final static String TAG = ThoriumXManager.class.getSimpleName();

    /** message time to live passed to the service when sending */
    private final static long DEFAULT_TTL = 182 * 24 * 3600;
    /**
     * DEFAULT_TTL, DEFAULT_TTL_EXTRA and DEFAULT_TTL_ALT all hold 182 * 24 * 3600 = 15,724,800.
     * Freeform sends use DEFAULT_TTL, eforms DEFAULT_TTL_EXTRA and emails DEFAULT_TTL_ALT, so
     * changing one affects only that message kind.
     */
    private final static long DEFAULT_TTL_EXTRA = 182 * 24 * 3600;
    private final static long DEFAULT_TTL_ALT = 182 * 24 * 3600;

    /** supported version of the API */
    public static final int SUPPORTED_VERSION = 10;

    /**
     * Posted on the default EventBus by ThoriumServiceConnection only after the version check and
     * authentication succeed. It carries no data.
     */
    public static class ServiceConnectedEvent {}

    /** Android context used to bind the ThoriumX service */
    Context context;

    /** flag indicating is the service is available or not. Used as guard to suppress operation */
    boolean enabled = true;

    /** flag indicating is the service is bound or not */
    boolean bound = false;

    /** connection to ThoriumX */
    ServiceConnection connection = new ThoriumServiceConnection(this);

    /** ThoriumX API interface */
    IridiumNomadServiceAidlInterface service;

    /** ThoriumX identifier */
    SvcParcelableUUID clientId = new SvcParcelableUUID();

    /** Latest GPS location */
    private Vms location;

    /**
     * Only stores the context; nothing is bound until connect is called.
     */
    public ThoriumXManager(Context context) {
        this.context = context;
    }

    /**
     * Connected means a non-null proxy with enabled still true. So this throws before the first
     * onServiceConnected, and also after a version check or authentication call that threw.
     */
    private void ensureAvailable() throws ThoriumException {
        if (!isConnected()) {
            throw new ThoriumException("ThoriumX service is not available");
        }
    }

    /**
     * Returns the one entry in the outgoing queue, or null. Null comes back when the call returns
     * a non-OK code, when the queue is empty, or when it holds more than one entry. In that last
     * case every entry is first passed to service.deleteMessageInSendingBox with its msgHashCode, and count_del counts the OK
     * results. For example, 3 queued with 2 OK results logs "2/3 messages deleted".
     */
    private UserMessageUpldInfo.OneMessageToSendStatus getSendingStatus()
            throws ThoriumException {

        ensureAvailable();
        try {
            UserMessageUpldInfo msgToSendStatus = new UserMessageUpldInfo();
            // msgToSendStatus is an out parameter filled by the service. With a non-OK code the
            // method skips every branch and reaches the final return null.
            IrdSvcReturnCode ret = service.getUserMessagesUploadInfo(clientId, msgToSendStatus);
            if (ret == IrdSvcReturnCode.IRID_SVC_RET_OK) {
                int nbMsgInSendQueue = msgToSendStatus.getMessageCount();

                if (nbMsgInSendQueue == 1) {
                    // return msg 0 as it is.
                    UserMessageUpldInfo.OneMessageToSendStatus msg_0 =
                            msgToSendStatus.getMessages().get(0);
                    AppLogger.debug(TAG, "Sending message " + msg_0.messageType + " " +
                            msg_0.sendingStatus);
                    return msg_0;
                } else if (msgToSendStatus.getMessageCount() > 1) {
                    // i only numbers the debug lines, starting at 1. The loop goes on past a
                    // failed delete, so one bad entry does not stop the rest from being submitted.
                    int i = 1;
                    AppLogger.debug(TAG, msgToSendStatus.getMessageCount() + " messages in sending queue, delete all messagest to avoid congestion :");
                    int count_del = 0;
                    for (UserMessageUpldInfo.OneMessageToSendStatus pendingMsg : msgToSendStatus.getMessages()) {
                        IrdSvcReturnCode resulta = service.deleteMessageInSendingBox(pendingMsg.msgHashCode, clientId);
                        AppLogger.debug(TAG, i++ + " : " + pendingMsg.messageType + " " +
                                pendingMsg.sendingStatus);
                        AppLogger.debug(TAG, "deletion status :" + resulta);
                        if (resulta == IrdSvcReturnCode.IRID_SVC_RET_OK) {
                            ++count_del;
                        }
                    }
                    AppLogger.error(TAG, "More than one message in the ThoriumX sending queue. " +
                            count_del + "/" + msgToSendStatus.getMessageCount() + " messages deleted");
                } else {
                    AppLogger.debug(TAG, "Sending queue is empty");
                }
            }
        } catch (RemoteException e) {
            throw new ThoriumException("Error retrieving sending message status", e);
        }

        return null;
    }

    @Override
    public boolean isAvailable() {
        return isConnected();
    }

    @Override
    public boolean connect() {
        boolean bindResult;
        // A non-null proxy means a binding is already live, so no new bind is made and the answer
        // depends on enabled alone.
        if (service == null) {
            // This local Intent shadows the service field inside the block; the null test above
            // still reads the field.
            Intent service = new Intent("cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore");
            service.setPackage("cls.thoriumx.iridiumNomadService");

            AppLogger.debug(TAG, "Attempt to bind service");
            // With flags 0 the bind does not create the service (no BIND_AUTO_CREATE). The proxy
            // arrives later through onServiceConnected, so true here means only that the bind was
            // accepted.
            bindResult = context.bindService(service, connection, 0);
            // The OR-assignment keeps bound true if it already was, so a failed rebind cannot hide
            // an earlier binding from disconnect.
            bound |= bindResult;
        } else {
            bindResult = true;
        }

        AppLogger.verbose(TAG, "connectToThoriumX " + bindResult);
        // Returns false whenever enabled has been cleared, even if binding succeeded.
        return bindResult && enabled;
    }

    @Override
    public IrdSvcReturnCode launchIridiumCoverage() throws ThoriumException {
        ensureAvailable();
        try {
            // The return code goes back to the caller unchanged, and a non-OK code is not thrown.
            // Only a RemoteException becomes a ThoriumException, and checkMailbox follows the same
            // pattern.
            IrdSvcReturnCode ret = service.requestCoverageScan(clientId);
            AppLogger.debug(TAG, "RequestCoverageScan " + ret);
            return ret;
        } catch (RemoteException e) {
            throw new ThoriumException("Error requesting a coverage scan", e);
        }
    }

    @Override
    public void initChannels() throws ThoriumException {
        ensureAvailable();
        // getSendingStatus returns non-null only for exactly one queued entry. With several
        // entries it has already submitted them all for deletion and returns null; with none there
        // is nothing to do.
        UserMessageUpldInfo.OneMessageToSendStatus sendingStatus = getSendingStatus();
        if (sendingStatus != null) {
            try {
                IrdSvcReturnCode ret = service.deleteMessageInSendingBox(sendingStatus.msgHashCode, clientId);
                AppLogger.debug(TAG, "deleteSendingMessage" + ret);
                // Unlike getSendingStatus, a failed delete of the single entry throws, naming the
                // return code.
                if (IrdSvcReturnCode.IRID_SVC_RET_OK != ret) {
                    throw new ThoriumException("Could not delete sending message " + ret.name());
                }
                AppLogger.debug(TAG, "Delete sending message");
            } catch (RemoteException e) {
                throw new ThoriumException("Error clear sendingMessage", e);
            }
        }
    }

    @Override
    public IrdSvcReturnCode checkMailbox() throws ThoriumException {
        ensureAvailable();
        try {
            IrdSvcReturnCode ret = service.requestMailboxCheck(clientId);
            AppLogger.debug(TAG, "RequestCheckMailbox " + ret);
            return ret;
        } catch (RemoteException e) {
            throw new ThoriumException("Error requesting a mailbox check", e);
        }
    }

    @Override
    public boolean hasData() throws ThoriumException {
        // This has the same side effect as getSendingStatus: with more than one queued entry,
        // asking whether a message is sending submits all of them to service.deleteMessageInSendingBox and answers false.
        boolean sending = getSendingStatus() != null;
        AppLogger.debug(TAG, "isSendingMessage " + sending);
        return sending;
    }

    @Override
    public int getThoriumId() throws ThoriumException {
        ensureAvailable();
        try {
            int tid = service.getTerminalId(clientId);
            AppLogger.verbose(TAG, " getTerminalID " + tid);
            // Only negative values are rejected; 0 is returned as a valid ID.
            if (tid < 0) {
                throw new ThoriumException("getTerminalId returned an invalid TID " + tid);
            }

            return tid;

        } catch (RemoteException e) {
            throw new ThoriumException("Error getting TID from ThoriumX service ", e);
        }
    }

    @Override
    public IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException {
        ensureAvailable();
        try {
            IrdSvcOperatingStatus status = service.getOperatingStatus(clientId);
            AppLogger.debug(TAG, "getOperatingStatus " + status);
            return status;
        } catch (RemoteException e) {
            throw new ThoriumException("Error getting operating status from ThoriumX service ", e);
        }
    }

    /**
     * Reports the flag alone, so it is true before any connect and while no proxy is bound.
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isConnected() {
        return service != null && enabled;
    }

    @Override
    public void disconnect() {
        // disconnect only if bound
        if (connection != null && bound) {
            AppLogger.debug(TAG, "disconnect from service");
            // The flags are cleared before unbindService. Unbinding does not call
            // onServiceDisconnected, so this is where the proxy is nulled on a deliberate
            // disconnect.
            bound = false;
            service = null;
            context.unbindService(connection);
        }
    }

    @Override
    public void setLocation(Vms location) {
        this.location = location;
    }

    @Override
    public Vms getVms(ModemType modemType, boolean forceFix) throws ThoriumException {
        ensureAvailable();
        try {
            // The request is only sent and its answer never updates location in this method. The
            // value returned is whatever setLocation last stored, or null if nothing has been set
            // yet.
            if (forceFix || location == null) {
                // request a new location from the service
                IrdSvcReturnCode returnCode = service.requestGpsLocation(clientId);
                // The return code is only logged; a failed request still returns the cached
                // location.
                AppLogger.debug(TAG, "getCurrentLocation request for new location" + returnCode);
            }
            if (location != null) {
                AppLogger.debug(TAG, "getCurrentLocation " + location);
            }
            return location;
        } catch (RemoteException e) {
            throw new ThoriumException("Error retrieving current location", e);
        }
    }

    @Override
    public MessageSendingState getSendingState(NetworkType networkType) throws ThoriumException {
        // Null covers three cases: an empty queue, a non-OK status call, and more than one queued
        // entry, which getSendingStatus has just submitted for deletion.
        UserMessageUpldInfo.OneMessageToSendStatus uploadStatus = getSendingStatus();
        MessageSendingState status = uploadStatus != null ? uploadStatus.sendingStatus : null;
        AppLogger.debug(TAG, "getSendingMessageStatus " + status);
        return status;
    }

    @Override
    public boolean send(FullMessage message) throws ThoriumException {
        ensureAvailable();
        // A non-OK code gives false rather than an exception; only a RemoteException throws. A
        // fresh messageId is made for every call.
        SvcParcelableUUID messageId = new SvcParcelableUUID();
        try {
            AppLogger.verbose(TAG, "Send a email");
            IrdSvcReturnCode ret =
                    service.sendUserMessage(message.getFooterBytes(), MoMessageType.MO_EMAIL_MESSAGE_TYPE,
                            clientId, DEFAULT_TTL_ALT, messageId);
            AppLogger.debug(TAG, "sendEmail return code : " + ret);
            return ret == IrdSvcReturnCode.IRID_SVC_RET_OK;
        } catch (RemoteException e) {
            throw new ThoriumException("Error submitting email", e);
        }
    }

    @Override
    public boolean send(ExtendedMessage message) throws ThoriumException {
        ensureAvailable();
        SvcParcelableUUID messageId = new SvcParcelableUUID();
        try {
            AppLogger.verbose(TAG, "Send an eform");
            IrdSvcReturnCode ret =
                    service.sendUserMessage(message.getFooterBytes(), MoMessageType.MO_EFORM_MESSAGE_TYPE,
                            clientId, DEFAULT_TTL_EXTRA, messageId);
            AppLogger.debug(TAG, "sendEform return code : " + ret);
            return ret == IrdSvcReturnCode.IRID_SVC_RET_OK;
        } catch (RemoteException e) {
            throw new ThoriumException("Error submitting eform", e);
        }
    }

    @Override
    public boolean send(CommandMessage message) throws ThoriumException {
        ensureAvailable();
        SvcParcelableUUID messageId = new SvcParcelableUUID();
        try {
            AppLogger.verbose(TAG, "Send a freefrom");
            IrdSvcReturnCode ret =
                    service.sendUserMessage(message.getPayloadBytes(), MoMessageType.MO_FFORM_MESSAGE_TYPE,
                            clientId, DEFAULT_TTL, messageId);
            AppLogger.debug(TAG, "sendFreeform return code : " + ret);
            return ret == IrdSvcReturnCode.IRID_SVC_RET_OK;
        } catch (RemoteException e) {
            throw new ThoriumException("Error submitting freeform", e);
        }
    }

    @Override
    public List<BaseMessage> listMessages(FormType formType, NetworkType networkType) throws ThoriumException {
        ensureAvailable();
        List<BaseMessage> messages = new ArrayList<>();
        try {
            // Alerts and user messages come from separate download lists. Alerts pass no type
            // filter, while user messages are filtered by matchesMessageType.
            if (FormType.ALERT.equals(formType)) {
                AlertDownloadInfo alertDownloadInfo = new AlertDownloadInfo();
                // A non-OK code for the download info gives an empty list, not an exception.
                // Alerts that fail to download are skipped and the rest are still returned.
                if (IrdSvcReturnCode.IRID_SVC_RET_OK == service.getAlertsDownloadInfo(clientId, alertDownloadInfo)) {
                    for (AlertDownloadInfo.OneDownloadedAlertStatus alertStatus : alertDownloadInfo.getAlertStatuses()) {
                        BaseMessage message = downloadAlert(alertStatus.messageHashCode, alertStatus.messageSize);
                        if (message != null) {
                            messages.add(message);
                        }
                    }
                }

            } else {
                // A form type other than ALERT, EFORM, FREEFORM and MAIL matches no entry, so that
                // call returns an empty list after fetching the download info.
                ERSMessagesDownloadInfo messagesDownloadInfo = new ERSMessagesDownloadInfo();
                if (IrdSvcReturnCode.IRID_SVC_RET_OK == service.getUserMessagesDownloadInfo(clientId, messagesDownloadInfo)) {
                    for (ERSMessagesDownloadInfo.OneDownloadedMessageStatus messageStatus : messagesDownloadInfo.getMessageStatuses()) {
                        // Entries of other types are left alone, so a FREEFORM call neither reads
                        // nor deletes pending email or eform entries.
                        if (matchesMessageType(formType, messageStatus.messageType)) {
                            AppLogger.debug(TAG, "Download msg status : type " + messageStatus.messageType +
                                    " id " + messageStatus.messageHashCode +
                                    " read by app : " + messageStatus.readStatus);
                            // new Date treats completedMessageTime as milliseconds since the epoch. The formatter is
                            // used only for this log line.
                            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.US);
                            AppLogger.debug(TAG, "size : " + messageStatus.completedMessageLength +
                                    " date " + messageStatus.completedMessageTime +
                                    " formated " + dateFormat.format(new Date(messageStatus.completedMessageTime))
                            );
                            // Entries whose readStatus is 0 are downloaded. Other entries are not read, but
                            // they get the same service.deleteDownloadedUserMessage(clientId, id) call that downloadMessage
                            // makes after a successful read.
                            if (messageStatus.readStatus == 0) {
                                BaseMessage message = downloadMessage(formType,
                                        messageStatus.messageHashCode, messageStatus.completedMessageLength);
                                if (message != null) {
                                    messages.add(message);
                                }
                            } else {
                                service.deleteDownloadedUserMessage(clientId, messageStatus.messageHashCode);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            // The exception text names the requested form type through getLabel.
            throw new ThoriumException("Error retrieving " + formType.getLabel(), e);
        }

        return messages;
    }

    /**
     * Maps each requested form type to one incoming type: EFORM to eform, FREEFORM to freeform and
     * MAIL to email. ALERT and any other value match nothing.
     */
    private static boolean matchesMessageType(FormType formType, MtMessageType messageType) {
        return (formType == FormType.EFORM && messageType == MtMessageType.MT_EFORM_MESSAGE_TYPE)
                || (formType == FormType.FREEFORM && messageType == MtMessageType.MT_FFORM_MESSAGE_TYPE)
                || (formType == FormType.MAIL && messageType == MtMessageType.MT_EMAIL_MESSAGE_TYPE);
    }

    /**
     * Builds a model message and deletes the entry on the service only when the read is OK and the
     * data is non-null. Otherwise it returns null and deletes nothing.
     */
    private BaseMessage downloadMessage(FormType formType, SvcParcelableUUID id, int size) throws RemoteException {
        ParcelableByteBuffer buffer = new ParcelableByteBuffer();
        if (IrdSvcReturnCode.IRID_SVC_RET_OK == service.readDownloadedUserMessage(clientId, id, buffer) &&
                buffer.getData() != null) {
            BaseMessage message = null;
            // EFORM and MAIL both become MailMessage2 with the raw bytes as payload; FREEFORM
            // becomes BinaryMessage.
            if (FormType.EFORM == formType || FormType.MAIL == formType) {
                MailMessage2 mailMessage = new MailMessage2(ModemType.THORIUMX, null);
                message = mailMessage;
                mailMessage.setPayload(buffer.getData());
            } else if (FormType.FREEFORM == formType) {
                BinaryMessage binaryMessage = new BinaryMessage(ModemType.THORIUMX, null);
                message = binaryMessage;
                binaryMessage.setPayload(buffer.getData());
            }
            // The delete result is logged but does not decide the return, so the message is
            // returned whether or not the delete succeeds.
            IrdSvcReturnCode result = service.deleteDownloadedUserMessage(clientId, id);
            AppLogger.debug(TAG, "Deleting message id:" + id + " type : " + formType.getLabel() + result.toString());
            return message;
        }
        return null;
    }

    /**
     * Accepts an alert only when the read is OK and the byte count equals the size from the
     * download info. For example, size 120 with 100 bytes read returns null, and that alert is not
     * acknowledged or deleted here.
     */
    private BaseMessage downloadAlert(SvcParcelableUUID id, int size) throws RemoteException {
        ParcelableByteBuffer buffer = new ParcelableByteBuffer();
        if (IrdSvcReturnCode.IRID_SVC_RET_OK == service.readDownloadedAlert(clientId, id, buffer)) {
            byte[] data = buffer.getData();
            if (data != null && data.length == size) {
                MessageBody alertMessage = new AlertMessage(ModemType.THORIUMX);
                alertMessage.setBodyBytes(data);

                // Acknowledging and deleting happen after the body is set; as in downloadMessage,
                // the result is only logged.
                IrdSvcReturnCode result = service.ackAndDeleteAlert(clientId, id);
                AppLogger.debug(TAG, "Deleting id:" + id + " type : alert" + result.toString());
                return alertMessage;

            }
        }

        return null;
    }

    @Override
    public void requestMessage(boolean locationRequest, ModemType modemType)
            throws ThoriumException {
        ensureAvailable();
        try {
            // The second sendPing argument is fixed at false. The return code is only logged, so a
            // refused ping neither throws nor reaches the caller.
            IrdSvcReturnCode ret = service.sendPing(locationRequest, false, clientId);
            AppLogger.debug(TAG, "sendLocationPing " + ret);
        } catch (RemoteException e) {
            throw new ThoriumException("Error while sending GPS ping", e);
        }
    }

    @Override
    public NetworkStatus.NetworkState getNetworkState() {
        return null;
    }

    @Override
    public boolean isConnected(boolean silent) {
        // The answer is the same as isConnected(), whatever silent is.
        return isConnected();
    }

    @Override
    public String getDtePingData(ModemType modemType) throws ThoriumException {
        // requestMessage runs ensureAvailable first, so an unconnected manager throws before the
        // status is read.
        requestMessage(false, null);
        try {
            IrdSvcOperatingStatus status = service.getOperatingStatus(clientId);

            String report = " Modem report \n\n";
            // Runtime and last report time are divided by 1000 and labelled in seconds. The report
            // is one string of newline-separated lines.
            report += "Running time : " + status.getRuntime() / 1000 + "s\n";
            report += "Iridium modem is " + (status.isIrdPower() ? "ON" : "OFF") + "\n";
            report += "Iridium network is " + (status.isIrdNetworkWorking() ? "" : "not") + " available\n";

            report += "Iridium RSSI is " + status.getIrdRssi() + "\n";
            report += "Lastest gps acquisition " + status.getLastReportTime() / 1000 + "s ago \n";
            return report;
        } catch (RemoteException e) {
            throw new ThoriumException("Error get operating status", e);
        }

    }

    @Override
    public String sendSecurityCode(String info) throws ThoriumException {
        return null;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return null;
    }

    @Override
    public int getQueueSize() {
        return 0;
    }

    @Override
    public ChannelCounters getChannelCounters() throws ThoriumException {
        return null;
    }

    @Override
    public PdrPeriod getTritonParameterSettings() throws ThoriumException {
        return null;
    }

    @Override
    public boolean isBluetoothCorrupted() {
        return false;
    }

    @Override
    public String getBluetoothAddress() {
        return null;
    }

    @Override
    public void connect(Context context, BluetoothDevice device) throws BluetoothConnectionException {

    }

    @Override
    public void startCommLogging(File file) throws IOException {

    }

    @Override
    public boolean setParameterSettings(@NonNull PdrPeriod line) throws ThoriumException {
        return false;
    }

    @Override
    public boolean hasPending(NetworkType networkType) throws ThoriumException {
        return false;
    }

    @Override
    public void clearMessages(FormType formType, NetworkType networkType) throws ThoriumException {

    }

    @Override
    public void setBluetoothAddress(String id) {

    }

    @Override
    public boolean requestMessage(NetworkType networkType) throws ThoriumException {
        return false;
    }

    @Override
    public void stopCommLogging() {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public IrdSvcReturnCode setupRepeatedPdr(boolean onOff, int interval)
            throws ThoriumException {
        ensureAvailable();
        try {
            // The first argument is fixed at false, while onOff and interval are passed through.
            // As with the coverage scan, the return code goes back to the caller.
            IrdSvcReturnCode ret = service.setupRepeatedPositionDataReport(false, onOff, interval, clientId);
            AppLogger.debug(TAG, "setupRepeatedPositionDataReport enable : " + onOff + " frequency : "
                    + interval + " returnCode : " + ret);
            return ret;
        } catch (RemoteException e) {
            throw new ThoriumException("Error setting up repeated PDR", e);
        }
    }

    @Override
    public PingInfo receiveMessage(boolean fix, ModemType modemType, int pingTimeout)
            throws ThoriumException {
        return null;
    }

}
