package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SettingsMessage extends FreeFormMessage {

	protected short channel;
	protected boolean enabled;
	protected short level;
	protected short stepCount;
	protected short mode;
	protected boolean flagged;
	protected byte[] payload;

	/**
	 * Settings message read from a big-endian buffer
	 * @param buffer  buffer
	 */
	public SettingsMessage(byte[] buffer) {
		super(buffer, true);
		// Unlike the little-endian readers, this one skips 6 bytes and reads big-endian.
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer,6,buffer.length - 6);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		channel = byteBuffer.getShort();
		// The count is read one lower: a wire value of 5 gives 4.
		stepCount = (short) (byteBuffer.getShort() - 1);
		// The byte is sign-extended, so 0xFF reads as mode -1.
		mode = (short) byteBuffer.get();
		// Only a byte of exactly 1 sets flagged.
		flagged = (byteBuffer.get() == 1);
		payload = new byte[byteBuffer.remaining()];
		byteBuffer.get(payload);
	}

	/**
	 * Step number
	 * @return Return Step number
	 */
	public short getStepCount() {
		return stepCount;
	}

	public short getChannel() {
		return channel;
	}

	public short getLevel() {
		return level;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Flagged boolean when the channel got modified
	 * @return Return Flagged boolean
	 */
	public boolean isFlagged() {
		return flagged;
	}

	public short getMode() {
		return mode;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Build settings message; the step count is written incremented by one
	 */
	public SettingsMessage(int stepNumberAsTransmitted, short res, short stepNumberActual, boolean isEnabled, boolean isChannelModified, short operationalMode, short mobileServerElapsedTime, byte[] payloadParam) {
		super((byte)1);
		enabled = isEnabled;
		channel = (short)(stepNumberActual% 65536);
		buffer.putShort(channel);
		level = stepNumberActual;
		// Only the low byte of the count is written, so an elapsed time of 255 gives 256 and is
		// sent as 0.
		stepCount = (short) (mobileServerElapsedTime + 1);
		buffer.put((byte) stepCount);
		mode = operationalMode;
		buffer.put((byte) operationalMode);
		flagged = isChannelModified;
		buffer.put((byte) (isChannelModified ? 0x02 : 0x00));
		payload = payloadParam;
		// Nothing here is caught, so a null payload throws NullPointerException.
		buffer.put(payloadParam);
	}
}
