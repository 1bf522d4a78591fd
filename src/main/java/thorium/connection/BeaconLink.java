package thorium.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Link to a beacon device. connect and close may throw any Exception, and connect also reports its
 * result as a boolean.
 */
public interface BeaconLink {

    boolean connect(String address) throws IOException, InterruptedException, Exception;

    boolean isConnected();

    /**
     * Sends one message along with the modem status values given with it.
     */
    boolean sendMessage(String message, String state, int modemStatus, int mailCount, int rssiMailbox,
                        int rssiSignal, int lnaErr);

    void close() throws IOException, InterruptedException, Exception;

    InputStream getInputStream();

    OutputStream getOutputStream();
}
