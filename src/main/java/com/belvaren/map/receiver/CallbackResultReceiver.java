package com.belvaren.map.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Variant of {@link ResultReceiver} which can have only one result listener registered at a time.
 */
@SuppressLint("ParcelCreator")
public class CallbackResultReceiver extends ResultReceiver {
    /**
     * Only one listener at a time; setListener replaces any previous one.
     */
    private ResultListener listener;

    public CallbackResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no listener, results are dropped after the base class call.
        if (listener != null) {
            // Runs on the handler's thread when a handler was given.
            listener.onResult(resultCode, resultData);
        }

        super.onReceiveResult(resultCode, resultData);
    }

    /**
     * Clear the listener so that it no longer receives results.
     */
    public void clearListener() {
        listener = null;
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
}
