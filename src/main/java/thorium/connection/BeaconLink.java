package thorium.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Link to a beacon device. connectToBeacon and close may throw any Exception, and connectToBeacon also reports its
 * result as a boolean.
 */
public interface BeaconLink {

    boolean connectToBeacon(String address) throws IOException, InterruptedException, Exception;

    boolean isConnectionAlive();

    /**
     * Connects to the beacon at the given address, with the connection options given with it.
     */
    boolean connectToBeaconWithOptions(String beaconName, String macAddress, int scanTimeoutMs, int connectionTimeoutMs, int retryDelayMs,
                        int discoveryAggressiveness, int connectionAttempts);

    void close() throws IOException, InterruptedException, Exception;

    InputStream getInputStream();

    OutputStream getOutputStream();
}
