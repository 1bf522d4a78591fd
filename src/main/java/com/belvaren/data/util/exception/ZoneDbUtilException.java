package com.belvaren.data.util.exception;

/**
 * Thrown by ZoneDbUtil when a zone is missing, of the wrong kind, or a change touched another
 * number of rows than expected.
 */
public class ZoneDbUtilException extends Exception {

    public ZoneDbUtilException(String message) {
        super(message);
    }
}
