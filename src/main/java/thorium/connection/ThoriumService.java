package thorium.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import app.iridium.model.BaseMessage;
import app.iridium.model.CommandMessage;
import app.iridium.model.ExtendedMessage;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.PingInfo;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;
import app.iridium.model.impl.PdrPeriod;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.cm.exception.BluetoothConnectionException;

import fr.mellaren.thorium.exception.ThoriumException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Modem service covering status queries, sending each kind of message, settings, position and the
 * Bluetooth device. Most calls declare ThoriumException.
 */
public interface ThoriumService {

    MessageSendingState getMessageState(NetworkType type) throws ThoriumException;

    IrdSvcReturnCode readStatus() throws ThoriumException;

    boolean isAvailable();

    boolean isOpen();

    IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException;

    IrdSvcReturnCode getPowerStatus() throws ThoriumException;

    void reset();

    PingInfo readMessage(boolean isListenerEnabled, ModemType type, int modemNumber) throws ThoriumException;

    boolean sendEmail(FullMessage msg) throws ThoriumException;

    boolean sendBinaryMessage(CommandMessage msg) throws ThoriumException;

    boolean sendCommand(ExtendedMessage msg) throws ThoriumException;

    boolean sendMessage(NetworkType type) throws ThoriumException;

    boolean canSend(NetworkType type) throws ThoriumException;

    boolean hasPendingMessages() throws ThoriumException;

    int getMessageCount() throws ThoriumException;

    void setSerialNumber(String serialNumber);

    String getModemId(ModemType type) throws ThoriumException;

    String getVersion();

    void initialize() throws ThoriumException;

    void requestSession(FormType form, NetworkType network) throws ThoriumException;

    List<BaseMessage> queryMessages(FormType form, NetworkType type) throws ThoriumException;

    boolean isBusy();

    boolean hasSignal();

    boolean isRegistered();

    int getSignalStrength();

    ChannelCounters getLastMessage() throws ThoriumException;

    boolean setEnabled(boolean enable);

    /**
     * Bluetooth failures surface as BluetoothConnectionException, not ThoriumException.
     */
    void connectDevice(Context context, BluetoothDevice device) throws BluetoothConnectionException;

    void stopService();

    BluetoothDevice getDevice();

    void setPosition(Vms position);

    Vms getPosition(ModemType type, boolean refresh) throws ThoriumException;

    void updateSettings(boolean isListenerEnabled, ModemType type) throws ThoriumException;

    IrdSvcReturnCode setTransmitPower(boolean value, int period) throws ThoriumException;

    String getResponse(String value) throws ThoriumException;

    /**
     * Takes a non-null PdrPeriod, whose getErrorMessage yields the configuration line;
     * getPdrPeriod returns the same type.
     */
    boolean applySettings(@NonNull PdrPeriod period) throws ThoriumException;

    PdrPeriod getPdrPeriod() throws ThoriumException;

    /**
     * The only call here that declares IOException rather than ThoriumException.
     */
    void saveLog(File file) throws IOException;

    NetworkStatus.NetworkState getListener();
}
