package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelStatusMessage extends FreeFormMessage {

	protected int sequence;
	protected short channel;

	/**
	 * Channel status free form message
	 * @param buffer payload
	 */
	public ChannelStatusMessage(byte[] buffer) {
		super(buffer);
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 8, buffer.length - 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sequence = byteBuffer.getInt();
		// array() is the whole input, so offset 12 is absolute. Masking bit 15 limits the channel
		// to 0 through 32767.
		byteBuffer = ByteBuffer.wrap(byteBuffer.array(), 12, 2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		channel = (short) (byteBuffer.getShort() & 0x00007fff);
	}

	/**
	 * Construct channel status free form message
	 * @param sequence  Sequence number
	 * @param channel  Channel
	 */
	public ChannelStatusMessage(int sequence, short channel) {
		// Type 6. The channel is written unchanged, including any bit 15 the caller set.
		super((byte) 0x06);

		this.sequence = sequence;
		buffer.putInt(sequence);

		this.channel = channel;
		buffer.putShort(channel);
	}

	/**
	 * Return sequence number
	 * @return Sequence number
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * Return channel
	 * @return Channel
	 */
	public short getChannel() {
		return channel;
	}
}
