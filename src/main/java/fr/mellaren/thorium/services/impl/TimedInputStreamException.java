package fr.mellaren.thorium.services.impl;

import java.io.IOException;

/**
 * Thrown by TimedReader.readByte when no byte arrives from the beacon within the timeout.
 */
public class TimedInputStreamException extends IOException {

    public TimedInputStreamException() {
        super("No data received from the beacon before the timeout");
    }
}
