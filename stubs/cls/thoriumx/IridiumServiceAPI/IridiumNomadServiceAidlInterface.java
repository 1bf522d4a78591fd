/*
 * Stand-in for the Binder interface of the ThoriumX Iridium service app, another program
 * (package cls.thoriumx.iridiumNomadService, bound with the action
 * cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore). It is what the AIDL compiler gives for
 * the calls this app makes (ThoriumXManager, ThoriumServiceConnection), written out by hand: the
 * interface, its Stub and the Parcel plumbing. Parcelable arguments are "in" unless marked out; an
 * out argument is filled by the service and read back from the reply. The stand-in service is
 * cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore (stubs/).
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IridiumNomadServiceAidlInterface extends IInterface {

    /** true when the service serves clients of this API version */
    boolean isVersionCompatible(int clientVersion) throws RemoteException;

    /** registers the application by name; the service writes the client id into clientId (out) */
    IrdSvcReturnCode authenticateApplication(String appName, SvcParcelableUUID clientId) throws RemoteException;

    /** the client's messages in the sending box (info: out) */
    IrdSvcReturnCode getUserMessagesUploadInfo(SvcParcelableUUID clientId, UserMessageUpldInfo info) throws RemoteException;

    IrdSvcReturnCode deleteMessageInSendingBox(SvcParcelableUUID messageId, SvcParcelableUUID clientId) throws RemoteException;

    IrdSvcReturnCode requestCoverageScan(SvcParcelableUUID clientId) throws RemoteException;

    IrdSvcReturnCode requestMailboxCheck(SvcParcelableUUID clientId) throws RemoteException;

    int getTerminalId(SvcParcelableUUID clientId) throws RemoteException;

    IrdSvcOperatingStatus getOperatingStatus(SvcParcelableUUID clientId) throws RemoteException;

    /** the fix comes back by the GPS_FIX_REQUEST_EVENT broadcast */
    IrdSvcReturnCode requestGpsLocation(SvcParcelableUUID clientId) throws RemoteException;

    /** queues data in the sending box; the service writes the message id into messageId (out) */
    IrdSvcReturnCode sendUserMessage(byte[] data, MoMessageType messageType, SvcParcelableUUID clientId,
                                     long timeout, SvcParcelableUUID messageId) throws RemoteException;

    /** downloaded alerts (info: out) */
    IrdSvcReturnCode getAlertsDownloadInfo(SvcParcelableUUID clientId, AlertDownloadInfo info) throws RemoteException;

    /** downloaded user messages (info: out) */
    IrdSvcReturnCode getUserMessagesDownloadInfo(SvcParcelableUUID clientId, ERSMessagesDownloadInfo info) throws RemoteException;

    IrdSvcReturnCode deleteDownloadedUserMessage(SvcParcelableUUID clientId, SvcParcelableUUID messageId) throws RemoteException;

    /** buffer: out */
    IrdSvcReturnCode readDownloadedUserMessage(SvcParcelableUUID clientId, SvcParcelableUUID messageId,
                                               ParcelableByteBuffer buffer) throws RemoteException;

    /** buffer: out */
    IrdSvcReturnCode readDownloadedAlert(SvcParcelableUUID clientId, SvcParcelableUUID alertId,
                                         ParcelableByteBuffer buffer) throws RemoteException;

    IrdSvcReturnCode ackAndDeleteAlert(SvcParcelableUUID clientId, SvcParcelableUUID alertId) throws RemoteException;

    IrdSvcReturnCode sendPing(boolean locationRequest, boolean priority, SvcParcelableUUID clientId) throws RemoteException;

    IrdSvcReturnCode setupRepeatedPositionDataReport(boolean priority, boolean enable, int period,
                                                     SvcParcelableUUID clientId) throws RemoteException;

    abstract class Stub extends Binder implements IridiumNomadServiceAidlInterface {
        private static final String DESCRIPTOR = "cls.thoriumx.IridiumServiceAPI.IridiumNomadServiceAidlInterface";

        static final int TRANSACTION_isVersionCompatible = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_authenticateApplication = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getUserMessagesUploadInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_deleteMessageInSendingBox = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_requestCoverageScan = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_requestMailboxCheck = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getTerminalId = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getOperatingStatus = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_requestGpsLocation = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_sendUserMessage = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getAlertsDownloadInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getUserMessagesDownloadInfo = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_deleteDownloadedUserMessage = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_readDownloadedUserMessage = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_readDownloadedAlert = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_ackAndDeleteAlert = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_sendPing = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setupRepeatedPositionDataReport = IBinder.FIRST_CALL_TRANSACTION + 17;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** the local Stub when in the same process, else a Proxy that marshals each call */
        public static IridiumNomadServiceAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IridiumNomadServiceAidlInterface) {
                return (IridiumNomadServiceAidlInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            Parcelable result;
            Parcelable out = null;
            switch (code) {
                case TRANSACTION_isVersionCompatible: {
                    boolean compatible = isVersionCompatible(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(compatible ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTerminalId: {
                    int tid = getTerminalId(readTypedObject(data, SvcParcelableUUID.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(tid);
                    return true;
                }
                case TRANSACTION_authenticateApplication: {
                    String appName = data.readString();
                    SvcParcelableUUID clientId = new SvcParcelableUUID();
                    out = clientId;
                    result = authenticateApplication(appName, clientId);
                    break;
                }
                case TRANSACTION_getUserMessagesUploadInfo: {
                    UserMessageUpldInfo info = new UserMessageUpldInfo();
                    out = info;
                    result = getUserMessagesUploadInfo(readTypedObject(data, SvcParcelableUUID.CREATOR), info);
                    break;
                }
                case TRANSACTION_deleteMessageInSendingBox: {
                    SvcParcelableUUID messageId = readTypedObject(data, SvcParcelableUUID.CREATOR);
                    result = deleteMessageInSendingBox(messageId, readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                }
                case TRANSACTION_requestCoverageScan:
                    result = requestCoverageScan(readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                case TRANSACTION_requestMailboxCheck:
                    result = requestMailboxCheck(readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                case TRANSACTION_getOperatingStatus:
                    result = getOperatingStatus(readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                case TRANSACTION_requestGpsLocation:
                    result = requestGpsLocation(readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                case TRANSACTION_sendUserMessage: {
                    byte[] bytes = data.createByteArray();
                    MoMessageType messageType = readTypedObject(data, MoMessageType.CREATOR);
                    SvcParcelableUUID clientId = readTypedObject(data, SvcParcelableUUID.CREATOR);
                    long timeout = data.readLong();
                    SvcParcelableUUID messageId = new SvcParcelableUUID();
                    out = messageId;
                    result = sendUserMessage(bytes, messageType, clientId, timeout, messageId);
                    break;
                }
                case TRANSACTION_getAlertsDownloadInfo: {
                    AlertDownloadInfo info = new AlertDownloadInfo();
                    out = info;
                    result = getAlertsDownloadInfo(readTypedObject(data, SvcParcelableUUID.CREATOR), info);
                    break;
                }
                case TRANSACTION_getUserMessagesDownloadInfo: {
                    ERSMessagesDownloadInfo info = new ERSMessagesDownloadInfo();
                    out = info;
                    result = getUserMessagesDownloadInfo(readTypedObject(data, SvcParcelableUUID.CREATOR), info);
                    break;
                }
                case TRANSACTION_deleteDownloadedUserMessage: {
                    SvcParcelableUUID clientId = readTypedObject(data, SvcParcelableUUID.CREATOR);
                    result = deleteDownloadedUserMessage(clientId, readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                }
                case TRANSACTION_readDownloadedUserMessage:
                case TRANSACTION_readDownloadedAlert: {
                    SvcParcelableUUID clientId = readTypedObject(data, SvcParcelableUUID.CREATOR);
                    SvcParcelableUUID id = readTypedObject(data, SvcParcelableUUID.CREATOR);
                    ParcelableByteBuffer buffer = new ParcelableByteBuffer();
                    out = buffer;
                    result = code == TRANSACTION_readDownloadedAlert ? readDownloadedAlert(clientId, id, buffer)
                            : readDownloadedUserMessage(clientId, id, buffer);
                    break;
                }
                case TRANSACTION_ackAndDeleteAlert: {
                    SvcParcelableUUID clientId = readTypedObject(data, SvcParcelableUUID.CREATOR);
                    result = ackAndDeleteAlert(clientId, readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                }
                case TRANSACTION_sendPing: {
                    boolean locationRequest = data.readInt() != 0;
                    boolean priority = data.readInt() != 0;
                    result = sendPing(locationRequest, priority, readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                }
                case TRANSACTION_setupRepeatedPositionDataReport: {
                    boolean priority = data.readInt() != 0;
                    boolean enable = data.readInt() != 0;
                    int period = data.readInt();
                    result = setupRepeatedPositionDataReport(priority, enable, period,
                            readTypedObject(data, SvcParcelableUUID.CREATOR));
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            if (out != null) {
                writeTypedObject(reply, out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
            return true;
        }

        /** a nullable Parcelable: 0, or 1 then its fields */
        static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        static void writeTypedObject(Parcel parcel, Parcelable value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements IridiumNomadServiceAidlInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** sends data (recycled here) and returns the reply past its exception header */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /** the call with only the client id as argument */
            private Parcel transact(int code, SvcParcelableUUID clientId) throws RemoteException {
                Parcel data = request();
                writeTypedObject(data, clientId, 0);
                return transact(code, data);
            }

            /** reads the return code, then the out argument's new content into out */
            private static IrdSvcReturnCode returnCode(Parcel reply, Object out) {
                try {
                    IrdSvcReturnCode ret = readTypedObject(reply, IrdSvcReturnCode.CREATOR);
                    if (out != null && reply.readInt() != 0) {
                        if (out instanceof SvcParcelableUUID) ((SvcParcelableUUID) out).readFromParcel(reply);
                        else if (out instanceof UserMessageUpldInfo) ((UserMessageUpldInfo) out).readFromParcel(reply);
                        else if (out instanceof AlertDownloadInfo) ((AlertDownloadInfo) out).readFromParcel(reply);
                        else if (out instanceof ERSMessagesDownloadInfo) ((ERSMessagesDownloadInfo) out).readFromParcel(reply);
                        else ((ParcelableByteBuffer) out).readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isVersionCompatible(int clientVersion) throws RemoteException {
                Parcel data = request();
                data.writeInt(clientVersion);
                Parcel reply = transact(TRANSACTION_isVersionCompatible, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IrdSvcReturnCode authenticateApplication(String appName, SvcParcelableUUID clientId) throws RemoteException {
                Parcel data = request();
                data.writeString(appName);
                return returnCode(transact(TRANSACTION_authenticateApplication, data), clientId);
            }

            @Override
            public IrdSvcReturnCode getUserMessagesUploadInfo(SvcParcelableUUID clientId, UserMessageUpldInfo info) throws RemoteException {
                return returnCode(transact(TRANSACTION_getUserMessagesUploadInfo, clientId), info);
            }

            @Override
            public IrdSvcReturnCode deleteMessageInSendingBox(SvcParcelableUUID messageId, SvcParcelableUUID clientId) throws RemoteException {
                Parcel data = request();
                writeTypedObject(data, messageId, 0);
                writeTypedObject(data, clientId, 0);
                return returnCode(transact(TRANSACTION_deleteMessageInSendingBox, data), null);
            }

            @Override
            public IrdSvcReturnCode requestCoverageScan(SvcParcelableUUID clientId) throws RemoteException {
                return returnCode(transact(TRANSACTION_requestCoverageScan, clientId), null);
            }

            @Override
            public IrdSvcReturnCode requestMailboxCheck(SvcParcelableUUID clientId) throws RemoteException {
                return returnCode(transact(TRANSACTION_requestMailboxCheck, clientId), null);
            }

            @Override
            public int getTerminalId(SvcParcelableUUID clientId) throws RemoteException {
                Parcel reply = transact(TRANSACTION_getTerminalId, clientId);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IrdSvcOperatingStatus getOperatingStatus(SvcParcelableUUID clientId) throws RemoteException {
                Parcel reply = transact(TRANSACTION_getOperatingStatus, clientId);
                try {
                    return readTypedObject(reply, IrdSvcOperatingStatus.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IrdSvcReturnCode requestGpsLocation(SvcParcelableUUID clientId) throws RemoteException {
                return returnCode(transact(TRANSACTION_requestGpsLocation, clientId), null);
            }

            @Override
            public IrdSvcReturnCode sendUserMessage(byte[] bytes, MoMessageType messageType, SvcParcelableUUID clientId,
                                                    long timeout, SvcParcelableUUID messageId) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(bytes);
                writeTypedObject(data, messageType, 0);
                writeTypedObject(data, clientId, 0);
                data.writeLong(timeout);
                return returnCode(transact(TRANSACTION_sendUserMessage, data), messageId);
            }

            @Override
            public IrdSvcReturnCode getAlertsDownloadInfo(SvcParcelableUUID clientId, AlertDownloadInfo info) throws RemoteException {
                return returnCode(transact(TRANSACTION_getAlertsDownloadInfo, clientId), info);
            }

            @Override
            public IrdSvcReturnCode getUserMessagesDownloadInfo(SvcParcelableUUID clientId, ERSMessagesDownloadInfo info) throws RemoteException {
                return returnCode(transact(TRANSACTION_getUserMessagesDownloadInfo, clientId), info);
            }

            @Override
            public IrdSvcReturnCode deleteDownloadedUserMessage(SvcParcelableUUID clientId, SvcParcelableUUID messageId) throws RemoteException {
                Parcel data = request();
                writeTypedObject(data, clientId, 0);
                writeTypedObject(data, messageId, 0);
                return returnCode(transact(TRANSACTION_deleteDownloadedUserMessage, data), null);
            }

            @Override
            public IrdSvcReturnCode readDownloadedUserMessage(SvcParcelableUUID clientId, SvcParcelableUUID messageId,
                                                              ParcelableByteBuffer buffer) throws RemoteException {
                Parcel data = request();
                writeTypedObject(data, clientId, 0);
                writeTypedObject(data, messageId, 0);
                return returnCode(transact(TRANSACTION_readDownloadedUserMessage, data), buffer);
            }

            @Override
            public IrdSvcReturnCode readDownloadedAlert(SvcParcelableUUID clientId, SvcParcelableUUID alertId,
                                                        ParcelableByteBuffer buffer) throws RemoteException {
                Parcel data = request();
                writeTypedObject(data, clientId, 0);
                writeTypedObject(data, alertId, 0);
                return returnCode(transact(TRANSACTION_readDownloadedAlert, data), buffer);
            }

            @Override
            public IrdSvcReturnCode ackAndDeleteAlert(SvcParcelableUUID clientId, SvcParcelableUUID alertId) throws RemoteException {
                Parcel data = request();
                writeTypedObject(data, clientId, 0);
                writeTypedObject(data, alertId, 0);
                return returnCode(transact(TRANSACTION_ackAndDeleteAlert, data), null);
            }

            @Override
            public IrdSvcReturnCode sendPing(boolean locationRequest, boolean priority, SvcParcelableUUID clientId) throws RemoteException {
                Parcel data = request();
                data.writeInt(locationRequest ? 1 : 0);
                data.writeInt(priority ? 1 : 0);
                writeTypedObject(data, clientId, 0);
                return returnCode(transact(TRANSACTION_sendPing, data), null);
            }

            @Override
            public IrdSvcReturnCode setupRepeatedPositionDataReport(boolean priority, boolean enable, int period,
                                                                    SvcParcelableUUID clientId) throws RemoteException {
                Parcel data = request();
                data.writeInt(priority ? 1 : 0);
                data.writeInt(enable ? 1 : 0);
                data.writeInt(period);
                writeTypedObject(data, clientId, 0);
                return returnCode(transact(TRANSACTION_setupRepeatedPositionDataReport, data), null);
            }
        }
    }
}
