/*
 * Buffers a stream in a background thread so that callers can read one byte at a time with a
 * timeout instead of blocking on the stream. run copies each byte into a bounded queue, readByte
 * polls that queue, and shutdown clears the queue, closes the streams and socket, and interrupts
 * the thread. The thread has to be started before readByte can return anything.
 */
package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothSocket;

import com.belvaren.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TimedReader extends Thread {
    private static final String TAG = "TimedReader";
    /**
     * Once 3000 values are queued and unread, put blocks the reader thread until readByte removes
     * one.
     */
    private static final int QUEUE_CAPACITY = 3000;
    private volatile InputStream input;
    private volatile OutputStream output;
    private volatile ArrayBlockingQueue<Integer> queue;
    private volatile int timeoutMs = 5000;
    private volatile BluetoothSocket socket;

    public TimedReader(InputStream input, OutputStream output, BluetoothSocket socket) {
        this.input = input;
        this.output = output;
        this.queue = new ArrayBlockingQueue<Integer>(QUEUE_CAPACITY);
        this.socket = socket;
    }

    public void clearQueue() {
        queue.clear();
    }

    public int readByte() throws TimedInputStreamException, InterruptedException {
        // Waits up to timeoutMs, 5000 ms by default or whatever setTimeout last set, and throws
        // TimedInputStreamException when nothing arrives.
        Integer c = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (c == null) {
            throw new TimedInputStreamException();
        }
        return c;
    }

    public void shutdown() {
        clearQueue(); // so no blocking occurs on the queue

        try {
            if (input != null) {
                input.close();
                input = null;
            }

            if (output != null) {
                output.close();
                output = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Closing the socket makes a blocked read throw IOException. The interrupt then makes the
        // 10 s sleep or a blocked put throw at once, so run stops.
        this.interrupt();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Queued values are signed bytes, -128..127. Byte 0xFF is queued as -1; end of
                // stream ends the thread.
                InputStream in = input;
                if (in == null) {
                    break;
                }
                int b = in.read();
                if (b == -1) {
                    AppLogger.debug(TAG, "end of stream");
                    break;
                }
                byte c = (byte) b;
                queue.put((int) c);
            } catch (IOException e) {
                try {
                    AppLogger.debug(TAG, "IOException e" + e.toString());
                    // After a read error the thread waits 10 s and reads the same stream again,
                    // unless it is interrupted.
                    Thread.sleep(10000); // sleep for 10 seconds
                } catch (InterruptedException e1) {
                    AppLogger.debug(TAG, "InterruptedException e1" + e1.toString());
                    break;
                }
            } catch (InterruptedException e) {
                AppLogger.debug(TAG, "InterruptedException e" + e.toString());
                break;
            }

            // Also catches an interrupt that arrives while no blocking call is running.
            if (isInterrupted()) {
                break;
            }
        }
    }

    public void setTimeout(int timeout) {
        this.timeoutMs = timeout;
    }
}
