/*
 * Parses a comma-separated modem status line into two sets of counters, a standard set from parts
 * 0 to 7 and a cellular set from parts 9 to 15, and exposes them through BeaconApi getters. parse
 * stores the raw line, then runs parseStandard before parseCellular on the same split, so a line
 * with at least 8 but fewer than 16 parts throws ArrayIndexOutOfBoundsException after the standard
 * values are already set. Most ID parts start with a status digit, and the ID is read only when
 * that digit is 1; otherwise the previous value stays. Equality, hashing and matches use only
 * standard values, and the cellular getters return their stored values instead of throwing.
 */
package app.iridium.model.impl;

import app.iridium.model.BeaconApi;
import com.belvaren.log.AppLogger;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Current status of the modem's GSM array
 * 
 */
public class CellularStatus implements BeaconApi {

	private static final String tag = CellularStatus.class.getSimpleName();

	private int downloadId;

	private int cellularDownloadId;

	private int mailId;

	private int cellularMailId;

	private int formId;

	private int cellularFormId;

	private int freeTextId;

	private int cellularFreeTextId;

	private int sentMessageId;

	private int cellularSentMessageId;

	private int alarmId;

	/**
	 * Parsed as hex from the whole of part 6; the cellular counterpart comes from part 14.
	 */
	private int messageLength;

	private int cellularMessageLength;

	private int bufferStatus;

	private int sendType;

	private int bufferFull;

	private int cellularBufferStatus;

	private int cellularSendType;

	private int cellularBufferFull;

	private boolean valid, cellularValid;

	/**
	 * Kept only so writeReport can echo the line; null until parse runs.
	 */
	private String rawMessage;

	@Override
	public int getCellularDownloadId() throws UnsupportedOperationException {
		return cellularDownloadId;
	}

	@Override
	public int getMailId() {
		return mailId;
	}

	@Override
	public int getCellularMailId() throws UnsupportedOperationException {
		return cellularMailId;
	}

	@Override
	public int getFormId() {
		return formId;
	}

	@Override
	public int getCellularFormId() throws UnsupportedOperationException {
		return cellularFormId;
	}

	@Override
	public int getFreeTextId() {
		return freeTextId;
	}

	@Override
	public int getCellularFreeTextId() throws UnsupportedOperationException {
		return cellularFreeTextId;
	}

	@Override
	public int getSentMessageId() {
		return sentMessageId;
	}

	@Override
	public int getCellularSentMessageId() throws UnsupportedOperationException {
		return cellularSentMessageId;
	}

	@Override
	public int getBufferStatus() {
		return bufferStatus;
	}

	@Override
	public int getCellularBufferStatus() throws UnsupportedOperationException {
		return cellularBufferStatus;
	}

	@Override
	public int getSendType() {
		return sendType;
	}

	@Override
	public int getBufferFull() {
		return bufferFull;
	}

	@Override
	public int getCellularSendType() throws UnsupportedOperationException {
		return cellularSendType;
	}

	@Override
	public int getCellularBufferFull() throws UnsupportedOperationException {
		return cellularBufferFull;
	}

	@Override
	public int getMessageLength() {
		return messageLength;
	}

	@Override
	public int getCellularMessageLength() throws UnsupportedOperationException {
		return cellularMessageLength;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isCellularValid() throws UnsupportedOperationException {
		return cellularValid;
	}

	/**
	 * Mirrors parseStandard without an alarm ID. Part 9 is a validity digit plus seven hex digits
	 * of download ID, parts 10 to 12 are status-gated mail, form and free-text IDs, part 13 packs
	 * buffer status, sent ID, send type and buffer-full, and part 14 is the hex length. Each
	 * status digit goes through Integer.parseInt, so a non-digit there throws
	 * NumberFormatException.
	 */
	private void parseCellular(final String[] parts) {
		cellularValid = Integer.parseInt(parts[9].charAt(0) + "") == 1;
		cellularDownloadId = Integer.parseInt(parts[9].substring(1, 8), 16);
		AppLogger.debug(tag, "Message to download Cellular: " + cellularDownloadId);
		if (Integer.parseInt(parts[10].charAt(0) + "") == 1) {
			cellularMailId = Integer.parseInt(parts[10].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Mail ID Cellular: " + cellularMailId);
		AppLogger.debug(tag, parts[2].substring(1));
		if (Integer.parseInt(parts[11].charAt(0) + "") == 1) {
			cellularFormId = Integer.parseInt(parts[11].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "E-Form ID Cellular: " + cellularFormId);
		if (Integer.parseInt(parts[12].charAt(0) + "") == 1) {
			cellularFreeTextId = Integer.parseInt(parts[12].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Free-Text ID Cellular: " + cellularFreeTextId);
		// The sent message ID has no status gate: characters 1 to 5 of part 13 are read as hex
		// whatever the buffer status digit in character 0 is.
		cellularSentMessageId = Integer.parseInt(parts[13].substring(1, 6), 16);
		AppLogger.debug(tag, "Sent message ID Cellular: " + cellularSentMessageId);

		cellularBufferStatus = Integer.parseInt(parts[13].substring(0, 1));
		AppLogger.debug(tag, "Buffer status Cellular: " + cellularBufferStatus);
		cellularSendType = Integer.parseInt(parts[13].substring(6, 7), 16);
		AppLogger.debug(tag, "SendType Cellular " + sendType);
		cellularBufferFull = Integer.parseInt(parts[13].substring(7, 8), 16);
		AppLogger.debug(tag, "Bufferfull Cellular " + sendType);

		cellularMessageLength = Integer.parseInt(parts[14], 16);
		// Part 15 also feeds cellularFreeTextId, so when its status digit is 1 it replaces the
		// value read from part 12.
		if (Integer.parseInt(parts[15].charAt(0) + "") == 1) {
			cellularFreeTextId = Integer.parseInt(parts[15].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Free-Text ID Cellular: " + cellularFreeTextId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		// Only standard values are compared: alarm, buffer status, validity, form, free-text,
		// mail, download and sent IDs and message length. Send type, buffer-full, the raw line and
		// every cellular field are ignored, so two statuses that differ only in their cellular
		// half are equal.
		CellularStatus other = (CellularStatus) obj;
		if (alarmId != other.alarmId) {
			return false;
		}
		if (bufferStatus != other.bufferStatus) {
			return false;
		}
		if (valid != other.valid) {
			return false;
		}
		if (formId != other.formId) {
			return false;
		}
		if (freeTextId != other.freeTextId) {
			return false;
		}
		if (mailId != other.mailId) {
			return false;
		}
		if (downloadId != other.downloadId) {
			return false;
		}
		if (sentMessageId != other.sentMessageId) {
			return false;
		}
		if (messageLength != other.messageLength) {
			return false;
		}
		return true;
	}

	/**
	 * Always false; parse never records errors for this type.
	 */
	@Override
	public boolean hasError() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Mixes exactly the fields equals compares, so equal objects hash alike; 1231 and 1237 are
		// the values Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + alarmId;
		result = prime * result + bufferStatus;
		result = prime * result + (valid ? 1231 : 1237);
		result = prime * result + formId;
		result = prime * result + freeTextId;
		result = prime * result + mailId;
		result = prime * result + downloadId;
		result = prime * result + (sentMessageId);
		result = prime * result + messageLength;

		return result;
	}

	/**
	 * Part 0 is a validity digit followed by seven hex digits of download ID; parts 1 to 3 and 5
	 * each hold a status digit and, when it is 1, a five-hex-digit ID in characters 1 to 5. For
	 * example part 1 "1000A2" sets mailId to 0xA2 = 162, while "0000A2" leaves mailId unchanged.
	 */
	private void parseStandard(final String[] parts) {

		this.valid = Integer.parseInt(parts[0].charAt(0) + "") == 1;
		downloadId = Integer.parseInt(parts[0].substring(1, 8), 16);
		AppLogger.debug(tag, "Message to download : " + downloadId);
		if (Integer.parseInt(parts[1].charAt(0) + "") == 1) {
			this.mailId = Integer.parseInt(parts[1].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Mail ID : " + mailId);
		AppLogger.debug(tag, parts[2].substring(1));
		if (Integer.parseInt(parts[2].charAt(0) + "") == 1) {
			this.formId = Integer.parseInt(parts[2].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "E-Form ID : " + formId);
		if (Integer.parseInt(parts[3].charAt(0) + "") == 1) {
			this.freeTextId = Integer.parseInt(parts[3].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Free-Text ID : " + freeTextId);
		this.sentMessageId = Integer.parseInt(parts[4].substring(1, 6), 16);
		AppLogger.debug(tag, "Sent message ID : " + sentMessageId);
		// Part 4 is packed: character 0 is the decimal buffer status, 1 to 5 the hex sent ID, 6
		// the hex send type and 7 the hex buffer-full value, so it needs at least eight
		// characters.
		this.bufferStatus = Integer.parseInt(parts[4].substring(0, 1));
		AppLogger.debug(tag, "Buffer status : " + this.bufferStatus);
		this.sendType = Integer.parseInt(parts[4].substring(6, 7), 16);
		AppLogger.debug(tag, "SendType " + this.sendType);
		this.bufferFull = Integer.parseInt(parts[4].substring(7, 8), 16);
		AppLogger.debug(tag, "Bufferfull " + this.bufferFull);
		if (Integer.parseInt(parts[5].charAt(0) + "") == 1) {
			this.alarmId = Integer.parseInt(parts[5].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Alarm ID : " + alarmId);
		this.messageLength = Integer.parseInt(parts[6], 16);
		// Part 7 writes freeTextId again, so a status digit of 1 here overrides the value from
		// part 3.
		if (Integer.parseInt(parts[7].charAt(0) + "") == 1) {
			freeTextId = Integer.parseInt(parts[7].substring(1, 6), 16);
		}
		AppLogger.debug(tag, "Free-Text ID : " + freeTextId);
	}

	@Override
	public void parse(final String message) {
		this.rawMessage = message;
		String[] parts = message.split(",");
		parseStandard(parts);
		parseCellular(parts);

	}

	@Override
	public void setValid(boolean valid) {
		this.valid = valid;

	}

	/**
	 * Delegates to equals, so the result is false for any object that is not a CellularStatus,
	 * including other BeaconApi types.
	 */
	@Override
	public Boolean matches(BeaconApi b_) {

		return equals(b_);
	}

	/**
	 * Wraps the caller's writer without closing it, so the caller keeps ownership of w.
	 */
	@Override
	public void writeReport(final FileWriter w) {

		PrintWriter pw = new PrintWriter(w);

		pw.write("\nTST Event Results\n");
		pw.write("\t" + rawMessage + "\n");
	}

	/**
	 * Constructor
	 */
	public CellularStatus() {
	}

	@Override
	public void setAlarmId(final int alarmId) {
		this.alarmId = alarmId;
	}

	@Override
	public int getAlarmId() {
		return alarmId;
	}

	/**
	 * The download ID from part 0 serves as the message ID.
	 */
	@Override
	public int getMessageId() {
		return downloadId;
	}

}
