/*
 * Builds an alert free-form message of kind 9, passing the GPS timestamp to the parent and then
 * appending object, status and distress shorts, an optional position and the UTF-8 user name. Any
 * failure while appending is logged rather than thrown, so the message keeps only the fields
 * written before it.
 */
package com.belvaren.message;

import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class AlertFreeFormMessage extends FreeFormMessage {

	private static final String TAG = "AlertFreeFormMessage";

	/**
	 * Alert request; the position is only written when objectStatus is at most 1
	 */
	public AlertFreeFormMessage(short object, short objectStatus, short distress, double gpsLatitude, double gpsLongitude, long gpsTimestamp, String userName) {
		// Takes the GPS timestamp as a separate argument; the fields below follow whatever that
		// constructor writes.
		super((byte)9, gpsTimestamp);

		try {
			buffer.putShort(object);
			buffer.putShort(objectStatus);
			buffer.putShort(distress);
			// Position is written as degrees times 1,000,000, truncated to a long: 12.5 becomes
			// 12500000. For a status above 1 both longs are left out and the name follows distress
			// directly.
			if (objectStatus <= 1) {
				buffer.putLong((long) (gpsLatitude * 1000000));
				buffer.putLong((long) (gpsLongitude * 1000000));
			}
			// No length or terminator is written after the name.
			buffer.put(userName.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException unsupportedEncodingException) {
			AppLogger.errorWithStackTrace(TAG, "AlertFreeFormMessage UnsupportedEncodingException " + unsupportedEncodingException.getMessage(), unsupportedEncodingException);
		} catch (BufferOverflowException bufferOverflowException) {
			AppLogger.errorWithStackTrace(TAG, "AlertFreeFormMessage BufferOverflowException " + bufferOverflowException.getMessage(), bufferOverflowException);
		} catch (NullPointerException nullPointerException) {
			AppLogger.errorWithStackTrace(TAG, "AlertFreeFormMessage NullPointerException " + nullPointerException.getMessage(), nullPointerException);
		}
	}
}
