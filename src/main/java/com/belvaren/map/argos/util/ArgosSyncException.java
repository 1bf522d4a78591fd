/*
 * Checked exception for sync failures that carries a numeric code and a details string. details
 * starts as the constructor message and can later be replaced without changing getMessage();
 * errorCode stays 0 until it is set.
 */
package com.belvaren.map.argos.util;

public class ArgosSyncException extends Exception {
    private int errorCode;
    private String details;

    public ArgosSyncException(String message) {
        super(message);
        this.details = message;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
