/*
 * Builds an outgoing XNE event message; there is no parsing constructor. It writes a channel
 * short, a fixed byte 1, the event kind, a timed byte (0x02 or 0x00), the ASCII marker "XNE" and
 * the byte 31, then a length-prefixed ASCII signature and the raw payload. The signature is the
 * flag text taken from the payload, the GPS time formatted as yyyyMMddHHmmss, the sequence number
 * and the marker. Count and status are never assigned here and stay 0.
 */
package com.belvaren.message;

import com.belvaren.log.AppLogger;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class XneMessage extends FreeFormMessage {

	private static final String TAG = "XneMessage";

	public final short MARKER_LENGTH = 31;
	public final String MARKER = "XNE";
	protected int sequence;
	protected short channel;
	protected short rawChannel;
	protected boolean reversed;
	protected short kind;
	protected short status;
	protected boolean timed;
	protected int count;
	protected String signature;
	protected byte[] payload;

	public XneMessage(int sequence, short res, short rawChannel, boolean isChannelModified, short eventKind, boolean timed, long gpsTimestamp, boolean useLocalTime, byte[] payloadParam) {
		super((byte)1);
		this.sequence = sequence;
		// For every short, rawChannel % 65536 is rawChannel itself, so channel and rawChannel hold
		// the same number.
		channel = (short)(rawChannel% 65536);
		buffer.putShort(channel);
		this.rawChannel = rawChannel;
		reversed = isChannelModified;
		// A fixed 1 is written whatever isChannelModified is; that flag is only kept in reversed.
		buffer.put((byte) 1);
		this.kind = eventKind;
		buffer.put((byte) eventKind);
		this.timed = timed;
		buffer.put((byte) (timed ? 0x02 : 0x00));
		buffer.put(MARKER.getBytes(Charset.forName("ASCII")));
		buffer.put((byte) MARKER_LENGTH);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// Times are formatted in UTC unless local time is requested; the pattern gives 14 digits.
		if (!useLocalTime) {
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		String parsedFlags = parseFlag(payloadParam);

		AppLogger.debug(TAG, "For flag: " + parsedFlags);

		// For flag AB, a 14-digit time and sequence 7, the signature is AB + the 14 digits + 7XNE,
		// 20 characters.
		signature = parsedFlags + simpleDateFormat.format(gpsTimestamp) + String.valueOf(sequence) + MARKER;
		// The signature length goes in a single byte ahead of the ASCII text.
		buffer.put((byte) signature.length());
		buffer.put(signature.getBytes(Charset.forName("ASCII")));
		payload = payloadParam;
		buffer.put(payloadParam);
	}

	private String parseFlag(byte[] payloadParam) {
		String substitutedPayload = new String(payloadParam).replace("//SR//AD/XNE//FR/", "");
		// Every occurrence of the prefix is removed first, then the text up to the first remaining
		// // is kept. If no // remains, indexOf returns -1 and substring throws.
		return substitutedPayload.substring(0, substitutedPayload.indexOf("//"));
	}

	public int getCount() {
		return count;
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getSignature() {
		return signature;
	}

	public short getKind() {
		return kind;
	}

	public short getStatus() {
		return status;
	}

	public short getChannel() {
		return channel;
	}

	public int getSequence() {
		return sequence;
	}

	public short getRawChannel() {
		return rawChannel;
	}

	public boolean isReversed() {
		return reversed;
	}

	public boolean isTimed() {
		return timed;
	}
}
