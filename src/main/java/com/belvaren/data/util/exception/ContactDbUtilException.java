package com.belvaren.data.util.exception;

/**
 * Thrown by ContactDbUtil when a contact is missing or a change touched another number of rows
 * than expected.
 */
public class ContactDbUtilException extends Exception {

    public ContactDbUtilException(String message) {
        super(message);
    }
}
