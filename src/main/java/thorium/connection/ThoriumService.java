/*
 * Declares the operations a modem service offers: Bluetooth connection handling, sending and
 * listing messages per form and network type, and mailbox and queue checks. It also covers
 * position and PDR configuration and communication logging. Most methods throw ThoriumException,
 * so callers must handle it around modem operations.
 */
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

public interface ThoriumService {

    MessageSendingState getSendingState(NetworkType type) throws ThoriumException;

    IrdSvcReturnCode checkMailbox() throws ThoriumException;

    boolean isAvailable();

    boolean isConnected();

    IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException;

    IrdSvcReturnCode launchIridiumCoverage() throws ThoriumException;

    void stopCommLogging();

    /**
     * Returns PingInfo, the same type ThoriumParser.parseMessages builds.
     */
    PingInfo receiveMessage(boolean confirmed, ModemType type, int value) throws ThoriumException;

    /**
     * The send overloads are chosen by the argument's static type at compile time.
     */
    boolean send(FullMessage msg) throws ThoriumException;

    boolean send(CommandMessage msg) throws ThoriumException;

    boolean send(ExtendedMessage msg) throws ThoriumException;

    boolean requestMessage(NetworkType type) throws ThoriumException;

    boolean hasPending(NetworkType type) throws ThoriumException;

    boolean hasData() throws ThoriumException;

    int getThoriumId() throws ThoriumException;

    void setBluetoothAddress(String address);

    String getDtePingData(ModemType type) throws ThoriumException;

    String getBluetoothAddress();

    void initChannels() throws ThoriumException;

    void clearMessages(FormType form, NetworkType network) throws ThoriumException;

    List<BaseMessage> listMessages(FormType form, NetworkType type) throws ThoriumException;

    /**
     * The no-argument form reports success as a boolean, while connect(Context, BluetoothDevice)
     * returns nothing and signals failure with BluetoothConnectionException.
     */
    boolean connect();

    boolean isReady();

    boolean isBluetoothCorrupted();

    int getQueueSize();

    ChannelCounters getChannelCounters() throws ThoriumException;

    boolean isConnected(boolean isConnected);

    void connect(Context context, BluetoothDevice device) throws BluetoothConnectionException;

    void disconnect();

    BluetoothDevice getBluetoothDevice();

    /**
     * Accepts any Vms, such as an IridiumRecord; getVms returns the same interface type.
     */
    void setLocation(Vms location);

    Vms getVms(ModemType type, boolean refresh) throws ThoriumException;

    /**
     * Unlike requestMessage(NetworkType), this overload returns nothing and is keyed by ModemType.
     */
    void requestMessage(boolean confirmed, ModemType type) throws ThoriumException;

    IrdSvcReturnCode setupRepeatedPdr(boolean value, int period) throws ThoriumException;

    String sendSecurityCode(String securityCode) throws ThoriumException;

    /**
     * Takes a non-null PdrPeriod, whose getErrorMessage yields the configuration line;
     * getTritonParameterSettings returns the same type.
     */
    boolean setParameterSettings(@NonNull PdrPeriod period) throws ThoriumException;

    /**
     * Returns the PdrPeriod type that setParameterSettings accepts, so a setting that was read can
     * be sent back.
     */
    PdrPeriod getTritonParameterSettings() throws ThoriumException;

    /**
     * Throws IOException rather than ThoriumException; stopCommLogging takes no file.
     */
    void startCommLogging(File file) throws IOException;

    NetworkStatus.NetworkState getNetworkState();
}
