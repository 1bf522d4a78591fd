/*
 * Reads and builds data messages of kind 0x04. Parsing starts 8 bytes into the array and reads
 * little-endian: an int, a short, a short whose top bit is the flag, two more shorts, an int, a
 * string via readString, and then the rest as payload. The building constructor writes the same
 * order, putting the flag into bit 15 of the third value and ending the ASCII name with a zero
 * byte. The getters return these raw fields under other names.
 */
package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class ExtendedDataMessage extends FreeFormMessage {

	protected int sequence;
	protected short reserved;
	protected short channel;
	protected short status;
	protected boolean flagged;
	protected short firstValue;
	protected short secondValue;
	protected int count;
	protected String label;
	protected byte[] payload;

	/**
	 * Extended data message
	 * @param buffer  buffer
	 */
	public ExtendedDataMessage(byte[] buffer) {
		super(buffer);
		// The first 8 bytes are passed to the parent constructor; only what follows is read here.
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer,8,buffer.length - 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sequence = byteBuffer.getInt();
		channel = byteBuffer.getShort();
		status = byteBuffer.getShort();
		// Bit 15 is the flag and is cleared from the kept value: 0x8005 gives flagged true and
		// status 5.
		if ((status & 0xffff8000) != 0) {
			flagged = true;
		}
		status = (short) (status & 0x00007fff);
		firstValue = byteBuffer.getShort();
		secondValue = byteBuffer.getShort();
		count = byteBuffer.getInt();
		// Whatever readString leaves unread becomes the payload, so the payload length is the
		// bytes left after the string.
		label = readString(byteBuffer);
		payload = new byte[byteBuffer.remaining()];
		byteBuffer.get(payload);
	}

	/**
	 * Sequence number
	 * @return Return sequence
	 */
	public int getMessageId() {
		return sequence;
	}

	public short getFileType() {
		return channel;
	}

	/**
	 * Return flag
	 * @return Flag
	 */
	public boolean isAckRequested() {
		return flagged;
	}

	/**
	 * Return status
	 * @return Status
	 */
	public short getTransferId() {
		return status;
	}

	public short getPacketCount() {
		return firstValue;
	}

	public short getDataLength() {
		return secondValue;
	}

	public int getFileSize() {
		return count;
	}

	public String getFileName() {
		return label;
	}

	/**
	 * Return Payload
	 * @return Payload
	 */
	public byte[] getData() {
		return payload;
	}

	public ExtendedDataMessage(int stepToTransmit, short mobileClientElapsedTime, short mobileServerElapsedTime, boolean flagged, short samsungBatteryLevel, short samsungVoltage, int samsungCapacity, String userName, byte[] payloadParam) {
		super((byte)0x04);
		sequence = stepToTransmit;
		buffer.putInt(stepToTransmit);
		channel = mobileClientElapsedTime;
		buffer.putShort(channel);
		status = mobileServerElapsedTime;
		this.flagged = flagged;
		// The flag is OR-ed into bit 15 of the written short only; the status field keeps the
		// unflagged value.
		mobileServerElapsedTime = (short) (flagged ? (0x00008000 | mobileServerElapsedTime) : mobileServerElapsedTime);
		buffer.putShort(mobileServerElapsedTime);
		firstValue = samsungBatteryLevel;
		buffer.putShort(samsungBatteryLevel);
		secondValue = samsungVoltage;
		buffer.putShort(samsungVoltage);
		count = samsungCapacity;
		buffer.putInt(samsungCapacity);
		label = userName;
		// The name is written as ASCII and followed by a zero byte, which ends it before the
		// payload bytes.
		buffer.put(userName.getBytes(Charset.forName("ASCII")));
		buffer.put((byte) 0);
		payload = payloadParam;
		buffer.put(payloadParam);
	}
}
