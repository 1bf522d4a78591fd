package app.iridium.model.impl;

import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class BaseMessage implements app.iridium.model.BaseMessage {

	/** TAG to identify messages from this class in the log */
	private static final String tag = BaseMessage.class.getSimpleName();

	/** Protocol number */
	protected int protocol;

	/** Iridium modem type */
	protected ModemType deviceType;

	/** Device */
	protected NetworkType device;

	/**
	 * Constructor
	 */
	public BaseMessage(final ModemType mType, final NetworkType device) {

		this.deviceType = mType;
		this.device = device;

	}

	/**
	 * Four digit length field for a body of the given bytes.
	 */
	protected final String bodyLengthField(final byte[] bytes) {
		int reserveLength = 2;
		if (deviceType == ModemType.TRITON)
			reserveLength = 5;
		// Decimal digits, left-padded and then cut to the last four. A 20-byte body gives "0022",
		// or "0025" on TRITON; 12345 would give "2345".
		String field = "0000" + Integer.toString(bytes.length + reserveLength);
		field = field.substring(field.length() - 4, field.length()).toUpperCase();
		return field;
	}

	/**
	 * Four digit length field for the given string.
	 */
	protected final String stringLengthField(final String formString) {
		int reserveLength = 2;
		if (deviceType == ModemType.TRITON)
			reserveLength = 4;
		// Counts chars, not UTF-8 bytes. It reserves 4 on TRITON, where bodyLengthField reserves 5.
		String field = "0000" + Integer.toString(formString.length() + reserveLength);
		field = field.substring(field.length() - 4, field.length()).toUpperCase();
		return field;
	}

	/**
	 * Number of UTF-8 bytes of the string, -1 for null or on error.
	 */
	protected final int utf8Length(final String str) {
		// -1 lets callers tell null apart from the 0 of an empty string.
		if (str == null)
			return -1;
		try {
			return str.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			AppLogger.error(tag, e.toString());
		}
		return -1;
	}

	/**
	 * The string cut to at most 255 UTF-8 bytes, at a character boundary, so that its length fits
	 * the one length byte before it; null stays null.
	 */
	protected static String fitLengthByte(final String str) {
		if (str == null)
			return null;
		ByteBuffer bytes = ByteBuffer.allocate(255);
		StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE).encode(CharBuffer.wrap(str), bytes, true);
		return new String(bytes.array(), 0, bytes.position(), StandardCharsets.UTF_8);
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public String getTitle() {
		return null;
	}
}
