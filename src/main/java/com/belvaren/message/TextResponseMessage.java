package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextResponseMessage extends FreeFormMessage {

	protected int sequence;
	protected short code;
	protected String text;
	protected byte flag;

	/**
	 * Text response free form message
	 * @param buffer payload
	 */
	public TextResponseMessage(byte[] buffer) {
		super(buffer);
		// The first 8 bytes are skipped. Then come a little-endian int sequence, short code, one
		// flag byte and a string, so a buffer shorter than 15 bytes throws.
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer,8,buffer.length - 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sequence = byteBuffer.getInt();
		code = byteBuffer.getShort();
		flag = byteBuffer.get();
		text = readString(byteBuffer);
	}

	/**
	 * Sequence number
	 * @return  Sequence number
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * Return code
	 * @return Return code
	 */
	public short getRequestId() {
		return code;
	}

	/**
	 * Flag
	 * @return Flag
	 */
	public byte getCommand() {
		return flag;
	}

	/**
	 * Text
	 * @return Text
	 */
	public String getArgs() {
		return text;
	}
}
