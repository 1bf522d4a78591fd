/*
 * Parses a message starting 8 bytes into the buffer, read little-endian: an int sequence, a short
 * code, a confirmation byte and then two strings read one after the other by readString.
 */
package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StringPairMessage extends FreeFormMessage {

	protected int sequence;
	protected short code;
	protected boolean confirmed = false;
	protected String label;
	protected String description;

	/**
	 * StringPairMessage
	 * @param buffer payload
	 */
	public StringPairMessage(byte[] buffer) {
		super(buffer);
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 8, buffer.length - 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sequence = byteBuffer.getInt();
		code = byteBuffer.getShort();
		// Only the value 1 counts as confirmed; any other byte, 2 included, leaves it false.
		confirmed = byteBuffer.get() == 1;
		label = readString(byteBuffer);
		// The description starts where readString stopped after the label, so the two must be read
		// in this order.
		description = readString(byteBuffer);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Sequence number
	 * @return Sequence number
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * Code
	 * @return Code
	 */
	public short getCode() {
		return code;
	}

	/**
	 * Description
	 * @return Description
	 */
	public String getDescription() {
		return description;
	}

	public boolean isConfirmed() {
		return confirmed;
	}
}
