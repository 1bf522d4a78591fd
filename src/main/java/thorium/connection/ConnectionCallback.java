/*
 * Single-method callback; sendEot may fail with an IOException.
 */
package thorium.connection;

import java.io.IOException;

public interface ConnectionCallback {
    void sendEot() throws IOException;
}
