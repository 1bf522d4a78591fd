/*
 * Builds a free-form message of kind 12 whose body is only the user name in UTF-8, with no length
 * or terminator written after it.
 */
package com.belvaren.message;

import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class GmbcRequestMusterFreeFormMessage extends FreeFormMessage {

	private static final String TAG = "GmbcRequestMusterFreeFormMessage";

	/**
	 * Muster request carrying the user name
	 */
	public GmbcRequestMusterFreeFormMessage(String userName) {
		super((byte)12);
		// A null name, an encoding error or a full buffer is logged and not thrown, leaving the
		// message with only what the parent wrote.
		try {
			buffer.put(userName.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException unsupportedEncodingException) {
			AppLogger.errorWithStackTrace(TAG, "GmbcRequestMusterFreeFormMessage UnsupportedEncodingException " + unsupportedEncodingException.getMessage(), unsupportedEncodingException);
		} catch (BufferOverflowException bufferOverflowException) {
			AppLogger.errorWithStackTrace(TAG, "GmbcRequestMusterFreeFormMessage BufferOverflowException " + bufferOverflowException.getMessage(), bufferOverflowException);
		} catch (NullPointerException nullPointerException) {
			AppLogger.errorWithStackTrace(TAG, "GmbcRequestMusterFreeFormMessage NullPointerException " + nullPointerException.getMessage(), nullPointerException);
		}
	}
}
