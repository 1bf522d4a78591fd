package com.belvaren.diagnostics;

/**
 * Receives the outcome of an admin request started through MmRequests. MMService looks the
 * callback up by request id and calls it once the request is done.
 */
public interface AdminResultCallback {

    /**
     * @param status 0 when the request succeeded, 1 when it failed
     * @param message a text result or error, or null
     * @param fileName the path of the file produced, or null
     */
    void onResult(int status, String message, String fileName);
}
