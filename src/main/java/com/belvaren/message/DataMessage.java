package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessage extends FreeFormMessage {

	protected int sequence;
	protected short channel;
	protected boolean flagged;
	protected short status;
	protected byte[] payload;

	/**
	 * DATA message
	 * @param buffer payload
	 */
	public DataMessage(byte[] buffer) {
		super(buffer);
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 8, buffer.length - 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sequence = byteBuffer.getInt();
		short value = byteBuffer.getShort();
		// Bit 15 of the wire value is the flag and the low 15 bits are the channel: 0x8005 gives
		// channel 5, flagged.
		channel = (short) (value & 0x00007fff);
		if ((value & 0xffff8000) != 0) {
			flagged = true;
		}
		status = byteBuffer.getShort();
		// The payload is everything after status and may be empty.
		payload = new byte[byteBuffer.remaining()];
		byteBuffer.get(payload);
	}

	/**
	 * Construct DataMessage
	 * @param sequence  Sequence number
	 * @param i  Unused
	 * @param channel  Channel
	 * @param isFlagged  Flagged
	 * @param status  Status
	 * @param payload  Payload
	 */
	public DataMessage(int sequence, short i, short channel, boolean isFlagged, short status, byte[] payload) {
		super((byte) 0x05);

		this.sequence = sequence;
		buffer.putInt(sequence);

		this.channel = channel;
		// The field keeps the unflagged channel, while the wire value gets bit 15 when flagged. A
		// channel that already has bit 15 set is sent flagged either way.
		this.flagged = isFlagged;
		channel = (short) (isFlagged ? (0x00008000 | channel) : channel);
		buffer.putShort(channel);
		this.status = status;
		buffer.putShort(status);
		this.payload = payload;
		// A null payload throws NullPointerException.
		buffer.put(payload);
	}

	/**
	 * Sequence number
	 * @return Sequence number
	 */
	public int getThoriumId() {
		return sequence;
	}

	/**
	 * Channel
	 * @return Channel
	 */
	public short getTransferId() {
		return channel;
	}

	/**
	 * Flagged or not
	 * @return Flagged or not
	 */
	public boolean isAckRequested() {
		return flagged;
	}

	/**
	 * Payload
	 * @return Payload
	 */
	public byte[] getData() {
		return payload;
	}

	/**
	 * Status
	 * @return Status
	 */
	public short getSequenceNumber() {
		return status;
	}
}
