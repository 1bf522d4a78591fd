/*
 * Builds and reads a binary mail record: four big-endian bytes of Unix seconds, one flag byte,
 * then from, to, cc and subject each behind a one-byte length, and finally the body running to the
 * end. toByteArray writes that layout, and getRawBytes puts a "#length;protocol," header in front,
 * adding the device ID on TRITON. setPayload reads the layout back from a received frame at an
 * offset chosen by deviceType. Building cuts the four short fields in place, so getters return the
 * cut strings afterwards.
 */
package app.iridium.model.impl;

import android.util.Log;

import app.iridium.model.FullMessage;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

/**
 * Mail message made of from, to, cc, subject and body fields.
 */
@SuppressWarnings("unused")
public class MailMessage2 extends BaseMessage implements FullMessage {

	private static final String TAG = MailMessage2.class.getSimpleName();

	/** flag byte written after the date */
	protected char flag = 0;
	protected String from;
	protected String to;
	protected String cc = "";
	protected String subject;
	protected Date date = new Date();
	/**
	 * time mirrors date in milliseconds; setTime and setPayload update both, while toByteArray
	 * reads only date.
	 */
	protected long time = date.getTime();
	protected String body;

	/**
	 * Constructor
	 */
	public MailMessage2(ModemType mType, NetworkType device) {
		super(mType, device);
		// protocol number of the mail format
		protocol = 1;
		from = "";
		to = "";
		cc = "";
		subject = "";
		body = "";
	}

	/**
	 * Returns the raw byte array with its header.
	 */
	public byte[] getRawBytes() {

		try {
			StringBuffer sb = new StringBuffer();
			byte[] body = this.toByteArray();
			// The length covers the body plus 2, or plus 5 on TRITON, matching bodyLengthField. A
			// 20-byte body gives "#0022;1," before the body, and "#0025;1,<id>," on TRITON.
			int messageLength = body.length + 2;
			if (deviceType == ModemType.TRITON) messageLength += 3;
			// %04d pads to four digits, so 22 becomes "0022"; a length above 9999 would print
			// five.
			String msgLen = String.format(Locale.US, "%04d", messageLength);

			sb.append("#").append(msgLen).append(";").append(protocol).append(",");
			if (deviceType == ModemType.TRITON) {
				sb.append(device.getId()).append(",");
			}

			ByteBuffer bb = ByteBuffer.allocate(sb.length() + body.length);

			bb.put(sb.toString().getBytes("UTF-8"));
			bb.put(body);

			return bb.array();

		} catch (UnsupportedEncodingException e) {
			AppLogger.errorWithStackTrace(TAG, e.getMessage(),e);
		}
		// Returned only when UTF-8 encoding fails, so callers get an empty array rather than null.
		return new byte[0];

	}

	/**
	 * Getter and setter pairs use differing names: setHeader and getHeader hold from, setFooter
	 * and getText hold to, setSubject and getSender hold cc, and setRecipient and getSubject hold
	 * subject.
	 */
	public String getHeader() {
		return from;
	}

	public String getText() {
		return to;
	}

	public String getSender() {
		return cc;
	}

	public String getBody() {
		return body;
	}

	public String getSubject() {
		return this.subject;
	}

	public String getCommand() {
		return null;
	}

	public long getTimestamp() {
		return time;
	}

	public String toString() {
		return "Mail : " + "from : " + from + ", to : " + to + ", cc : " + cc + ", subject : " + subject + ", body : " + body;
	}

	private byte[] toByteArray() {
		if (date == null)
			date = new Date();

		// Each field's length is one byte, so a longer field is cut to 255 UTF-8 bytes and the
		// fields after it stay in place.
		from = fitLengthByte(from);
		to = fitLengthByte(to);
		cc = fitLengthByte(cc);
		subject = fitLengthByte(subject);

		// Seconds are written as four bytes, most significant first; 16909060 (0x01020304) becomes
		// 1, 2, 3, 4.
		long dateLong = date.getTime() / 1000;
		// 4 date bytes, 1 flag byte and the length byte of 'from'
		int maxBytes = 6;
		// get bytes needed for mail
		// each +1 is the length byte of the field that follows
		maxBytes += ((from != null) ? utf8Length(from) : 0) + 1;
		maxBytes += ((to != null) ? utf8Length(to) : 0) + 1;
		maxBytes += ((cc != null) ? utf8Length(cc) : 0) + 1;
		maxBytes += ((subject != null) ? utf8Length(subject) : 0);
		maxBytes += ((body != null) ? utf8Length(body) : 0);

		// The buffer is sized exactly: 6 plus each field's bytes plus the three length bytes
		// before to, cc and subject, the body having none. With every field empty that is 9 bytes.
		ByteBuffer toAir = ByteBuffer.allocate(maxBytes);
		toAir.put((byte) (dateLong / (256L * 256 * 256)));
		dateLong = dateLong % (256L * 256 * 256);
		toAir.put((byte) (dateLong / (256L * 256)));
		dateLong = dateLong % (256L * 256);
		toAir.put((byte) (dateLong / (256L)));
		dateLong = dateLong % (256L);
		toAir.put((byte) dateLong);

		// The char is cast to a byte, keeping only its low eight bits.
		toAir.put((byte) flag);

		try {
			if (from != null) {
				// A length of 255 is stored as byte -1; setPayload masks with 0xFF to read it back
				// as 255.
				toAir.put((byte) utf8Length(from));
				if (utf8Length(from) > 0) {
					toAir.put(from.getBytes("UTF-8"));
				}
			} else {
				toAir.put((byte) 0);
			}

			if (to != null) {
				toAir.put((byte) utf8Length(to));
				if (utf8Length(to) > 0) {
					toAir.put(to.getBytes("UTF-8"));
				}
			} else {
				toAir.put((byte) 0);
			}

			if (cc != null) {
				toAir.put((byte) utf8Length(cc));
				if (utf8Length(cc) > 0) {
					toAir.put(cc.getBytes("UTF-8"));
				}
			} else {
				toAir.put((byte) 0);
			}

			if (subject != null) {
				toAir.put((byte) utf8Length(subject));
				if (utf8Length(subject) > 0) {
					toAir.put(subject.getBytes("UTF-8"));
				}
			} else {
				toAir.put((byte) 0);
			}

			// The body has no length byte, so a reader takes everything after the subject as the
			// body.
			if (body != null) {
				if (utf8Length(body) > 0) {
					toAir.put(body.getBytes("UTF-8"));
				}
			}
			return toAir.array();
		} catch (UnsupportedEncodingException e) {
			AppLogger.errorWithStackTrace(TAG, e.getMessage(),e);
			return new byte[0];
		}

	}

	/**
	 * Reads the layout written by toByteArray, starting at offset 19 for TRITON, 17 for LEO_OR_TST
	 * and 0 otherwise. The frame must be longer than offset + 5 so that the date, the flag and the
	 * first length byte exist; otherwise nothing changes. Each field is a length byte and that
	 * many UTF-8 bytes, and reading stops at the first field that runs past the end, leaving later
	 * fields with their earlier values.
	 */
	public void setPayload(byte[] message) {
		int betterPOINTER = 0;
		if (deviceType == ModemType.TRITON) {
			betterPOINTER = 19;
		} else if (deviceType == ModemType.LEO_OR_TST) {
			betterPOINTER = 17;
		}

		if (message.length > betterPOINTER + 5) {
			// Rebuilds seconds from four big-endian bytes, each masked to 0..255; bytes 1, 2, 3, 4
			// give 16909060.
			Long seconds = Long.valueOf(Long.valueOf((message[betterPOINTER] & 0xFF) * 256L * 256 * 256).longValue()
					+ (message[betterPOINTER + 1] & 0xFF) * 256 * 256
					+ (message[betterPOINTER + 2] & 0xFF) * 256 + (message[betterPOINTER + 3] & 0xFF));

			date = new Date(seconds.longValue() * 1000);
			time = seconds.longValue() * 1000;
			Log.d(TAG, "Message length: " + message.length);
			// skip the four date bytes and the flag byte
			betterPOINTER += 5;

			try {

				// The flag byte is skipped, not stored into flag. On TRITON the from length sits
				// at 24 and its text at 25 onwards, so a length of 3 moves the pointer to 28 for
				// to.
				int length = message[betterPOINTER] & 0xFF;
				int end = betterPOINTER + length + 1;
				// bounds check
				if (length < 0 || end > message.length)
					Log.e(TAG, "Error with message.  From start: 22 From len: " + length);
				else {
					from = new String(message, betterPOINTER + 1, length, "UTF-8");
					betterPOINTER = end;
					if (betterPOINTER < message.length) {
						length = message[betterPOINTER] & 0xFF;
						end = betterPOINTER + length + 1;
						// bounds check
						if (length < 0 || end > message.length)
							Log.e(TAG, "Error with message.  To start: " + betterPOINTER + " From len: " + length);
						else {
							to = new String(message, betterPOINTER + 1, length, "UTF-8");
							betterPOINTER = end;
							if (betterPOINTER < message.length) {
								length = message[betterPOINTER] & 0xFF;
								end = betterPOINTER + length + 1;
								// bounds check
								if (length < 0 || end > message.length)
									Log.e(TAG, "Error with message.  CC start: " + betterPOINTER + " CC len: " + length);
								else {
									cc = new String(message, betterPOINTER + 1, length, "UTF-8");
									betterPOINTER = end;
									if (betterPOINTER < message.length) {
										length = message[betterPOINTER] & 0xFF;
										end = betterPOINTER + length + 1;
										// bounds check
										if (length < 0 || end > message.length)
											Log.e(TAG, "Error with message.  Subject start: " + betterPOINTER + " Subject len: " + length);
										else {
											subject = new String(message, betterPOINTER + 1, length, "UTF-8");
											betterPOINTER = end;
											if (betterPOINTER < message.length) {
												// When the subject ends exactly at the last byte,
												// the body keeps its earlier value and an error is
												// logged.
												body = new String(message, betterPOINTER, message.length - betterPOINTER, "UTF-8");
											} else {
												Log.e(TAG, "Error with message.  Body start: " + betterPOINTER);
											}
										}
									} else {
										Log.e(TAG, "Error with message subject start: " + betterPOINTER);
									}
								}
							} else
								Log.e(TAG, "Error with message cc start: " + betterPOINTER);
						}
					} else {
						Log.e(TAG, "Error with message to start: " + betterPOINTER);
					}

				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unsupported encoding?");
			}
			AppLogger.debug(TAG, this.from);
			AppLogger.debug(TAG, this.to);
			AppLogger.debug(TAG, this.cc);
			AppLogger.debug(TAG, this.subject);
			AppLogger.debug(TAG, this.body);
		}

	}

	@Override
	public void setFlag(final char flag) {
		this.flag = flag;
	}

	@Override
	public char getFlag() {
		return flag;
	}

	@Override
	public void setRecipient(String to) {
		this.subject = to;
	}

	@Override
	public void setHeader(String from) {
		this.from = from;
	}

	@Override
	public void setSubject(String cc) {
		this.cc = cc;
	}

	@Override
	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public byte[] getFooterBytes() {
		return toByteArray();
	}

	@Override
	public void setFooter(String to) {
		this.to = to;
	}

	/**
	 * Keeps date and time in step; toByteArray divides by 1000, so sub-second parts are not sent.
	 */
	@Override
	public void setTime(final Date date) {
		this.date = date;
		this.time = date.getTime();
	}
}
