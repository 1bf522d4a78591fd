/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: thrown when a
 * stored value does not read as the type asked for.
 */
package net.grandcentrix.tray.core;

public class WrongTypeException extends RuntimeException {

    public WrongTypeException(Throwable cause) {
        super(cause);
    }
}
