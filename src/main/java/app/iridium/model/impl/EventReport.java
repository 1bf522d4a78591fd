package app.iridium.model.impl;

import app.iridium.model.BeaconApi;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Parses one event line into message, mail, form, free-text and alarm IDs plus buffer state, and
 * tells whether another BeaconApi reports the same event. parse skips the first ten characters,
 * splits the rest on commas and sets fields only when there are more than five parts; a status
 * digit of 2 in any ID part marks the report as having an error. Every cellular getter throws
 * UnsupportedOperationException.
 */
public class EventReport implements BeaconApi {
	
	private int freeTextId;
	private int mailId;
	private int messageId;

	@Override
	public int getFreeTextId() {
		return freeTextId;
	}

	@Override
	public int getMailId() {
		return mailId;
	}

	@Override
	public int getBufferStatus() {
		return bufferStatus;
	}

	@Override
	public int getFormId() {
		return formId;
	}

	@Override
	public int getAlarmId() {
		return alarmId;
	}

	@Override
	public int getSentMessageId() {
		return sentMessageId;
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
	public int getMessageId() {
		return messageId;
	}

	@Override
	public int getMessageLength() {
		return messageLength;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	private int sentMessageId;
	private int bufferStatus;
	private int sendType;
	private int bufferFull;
	/**
	 * hasError is reset to false by each parse that has enough parts, then set by any status digit
	 * of 2.
	 */
	private boolean valid,hasError;
	private int formId;
	private int alarmId;
	private int messageLength;

	@Override
	public int getCellularBufferStatus() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularMailId() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularFreeTextId() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularFormId() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularSentMessageId() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public boolean isCellularValid() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularSendType() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularBufferFull() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularDownloadId() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularMessageLength() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}
	
	

	/**
	 * True only when b_'s message, form, free-text and mail IDs and buffer status equal this
	 * report's, and b_'s free-text, mail and form IDs are all above zero, so two reports whose IDs
	 * are all zero never match. Message length, send type, buffer-full and alarm ID play no part.
	 */
	@Override
	public Boolean matches(BeaconApi b_) {
		return  b_.getMessageId() == messageId 
		&& b_.getFormId() == formId
				&& b_.getFreeTextId()  == freeTextId 
				&& b_.getMailId()  == mailId 
		&& b_.getBufferStatus()  == bufferStatus
		
		// the ids must also be set
		&& b_.getFreeTextId() > 0 &&
		b_.getMailId() > 0 &&
		b_.getFormId() > 0;
	}

	@Override
	public boolean hasError() {
		return hasError;
	}

	@Override
	public void writeReport(final FileWriter w) {
		PrintWriter pw = new PrintWriter(w);
		pw.write("\nTST Event Results\n");
		// rawMessage is null until parse runs; the writer is not closed here.
		pw.write("\t" + rawMessage + "\n");
	}

	private String rawMessage;

	/**
	 * Constructor
	 */
	public EventReport() {

	}

	@Override
	public void parse(final String message) {
		this.rawMessage = message;
							// substring(10) throws StringIndexOutOfBoundsException on lines
							// shorter than ten characters. With fewer than six parts after the
							// split, only rawMessage changes.
							String body = message.substring(10, message.length());
				String[] parts = body.split(",");
				if (parts.length > 5) {
					this.valid = Integer.parseInt(parts[0].charAt(0) + "") == 1;
					// Unlike CellularStatus, the ID runs to the end of the part, so part "1FF"
					// gives validity true and messageId 255.
					this.messageId = Integer.parseInt(parts[0].substring(1), 16);
					this.hasError = false;
                    // Part 1 gates mailId, part 2 formId and part 3 freeTextId: digit 1 reads the
                    // rest of the part as hex, 2 flags an error, anything else leaves the field
                    // unchanged.
                    int freeTextStatus =  Integer.parseInt(parts[1].charAt(0) + "");
					if (freeTextStatus == 1) {
						this.mailId = Integer.parseInt(parts[1].substring(1), 16);
					}else if (freeTextStatus == 2)   this.hasError = true;
                    int formStatus =  Integer.parseInt(parts[2].charAt(0) + "");
					if (Integer.parseInt(parts[2].charAt(0) + "") == 1) {
						this.formId = Integer.parseInt(parts[2].substring(1), 16);
					}else if (formStatus == 2)  this.hasError = true;
					
					int mailStatus =  Integer.parseInt(parts[3].charAt(0) + "");
					if (Integer.parseInt(parts[3].charAt(0) + "") == 1) {
						this.freeTextId = Integer.parseInt(parts[3].substring(1), 16);
					}else if (mailStatus == 2)   this.hasError=true;

					// The sent message ID is read only when the buffer status digit is 1; send
					// type and buffer-full come from characters 6 and 7 in every case.
					this.bufferStatus = Integer.parseInt(parts[4].substring(0, 1));
					if (this.bufferStatus == 1 ) {
						this.sentMessageId =  Integer.parseInt(parts[4].substring(1, 6), 16);
					}
					this.sendType = Integer.parseInt(parts[4].substring(6, 7), 16);
					this.bufferFull = Integer.parseInt(parts[4].substring(7, 8), 16);

					// The alarm ID uses four hex digits, characters 1 to 4, so "1ABCD9" gives
					// 0xABCD = 43981.
					int alarmStatus =  Integer.parseInt(parts[5].charAt(0) + "");
					if (alarmStatus == 1) {
						this.alarmId = Integer.parseInt(parts[5].substring(1, 5), 16);
					}else if( alarmStatus == 2 ) {
						this.hasError = true;

					}
					
		}
	}

	@Override
	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;

	}

	@Override
	public void setValid(final boolean valid) {
		this.valid=valid;
		
	}

}
