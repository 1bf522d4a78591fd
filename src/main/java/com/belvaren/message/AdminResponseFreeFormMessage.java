/*
 * Builds an admin-response free-form message of kind 0x02: a sequence int, a code and two more
 * shorts, then the text as UTF-8 and a closing zero byte. The byte-array constructor leaves all
 * parsing to FreeFormMessage.
 */
package com.belvaren.message;

import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class AdminResponseFreeFormMessage extends FreeFormMessage {

	private static final String TAG = "AdminResponseFreeFormMessage";

	public AdminResponseFreeFormMessage(byte[] payload) {
		super(payload);
	}

	public AdminResponseFreeFormMessage(int sequence, short code, short numerator, short denominator, String text) {
		super((byte) 0x02);
		buffer.putInt(sequence);
		buffer.putShort(code);
		buffer.putShort(numerator);
		buffer.putShort(denominator);
		// Encoding errors, a full buffer and null text are logged instead of thrown; whatever was
		// written before the failure stays in the buffer.
		try {
			buffer.put(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException unsupportedEncodingException) {
			AppLogger.errorWithStackTrace(TAG, "AdminResponseFreeFormMessage UnsupportedEncodingException " + unsupportedEncodingException.getMessage(), unsupportedEncodingException);
		} catch (BufferOverflowException bufferOverflowException) {
			AppLogger.errorWithStackTrace(TAG, "AdminResponseFreeFormMessage BufferOverflowException " + bufferOverflowException.getMessage(), bufferOverflowException);
		} catch (NullPointerException nullPointerException) {
			AppLogger.errorWithStackTrace(TAG, "AdminResponseFreeFormMessage NullPointerException " + nullPointerException.getMessage(), nullPointerException);
		}
		// The zero byte marks where the text ends, and it is written even when writing the text
		// failed.
		buffer.put((byte) 0);
	}
}
