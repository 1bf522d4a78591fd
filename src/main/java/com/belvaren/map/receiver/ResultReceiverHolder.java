/*
 * Lazily created holder that keeps one CallbackResultReceiver for the application. The receiver
 * field is static, so setReceiver on any instance changes what every getReceiver call returns. It
 * stays null until setReceiver is called.
 */
package com.belvaren.map.receiver;

/**
 * Holds a shared instance of {@link CallbackResultReceiver} for the application.
 */
public class ResultReceiverHolder {
    private static ResultReceiverHolder instance;

    private static CallbackResultReceiver receiver;

    public static ResultReceiverHolder getInstance() {
        if (instance == null) {
            instance = new ResultReceiverHolder();
        }
        return instance;
    }

    public CallbackResultReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(CallbackResultReceiver receiver) {
        this.receiver = receiver;
    }
}
