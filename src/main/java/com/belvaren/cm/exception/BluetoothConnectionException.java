package com.belvaren.cm.exception;

public class BluetoothConnectionException extends Exception {
    private int errorCode = -1;

    public BluetoothConnectionException(int errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
