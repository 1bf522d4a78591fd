/*
 * Holds one email's addresses, subject, body, status, date and database ids, plus a session
 * inherited from SessionBase. Recipients live as the to and cc lists: setToText and setCcText
 * split comma-separated text into trimmed entries, and getToText, getCcText and toContentValues
 * join them back with bare commas. fromCursor reads a database row into a message. toContentValues
 * writes one back as column values, skipping unset fields and never writing the row id.
 */
package com.belvaren.contact.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.iridium.model.ConnectionMode;

import java.util.ArrayList;
import java.util.Date;

public class EmailMessage extends SessionBase {
	public static final int EMAIL_STATUS_0 = 0;
	public static final int EMAIL_STATUS_1 = 1;
	public static final int EMAIL_STATUS_2 = 2;
	public static final int EMAIL_STATUS_3 = 3;
	public static final int EMAIL_STATUS_4 = 4;
	public static final int EMAIL_STATUS_5 = 5;

	/**
	 * Package-private, so other classes in this package can read and write these directly.
	 */
	String body;
	String from;
	Long rowId;
	ArrayList<String> to;
	ArrayList<String> cc;
	String subject;
	long date;
	int status;

	Long clientId;
	Long cmId;



	/**
	 * Extract an EmailMessage object from a cursor.   The caller is responsible for managing
	 * the cursor.
	 *
	 * @return an email object.
	 */
	public static EmailMessage fromCursor(Cursor cursor) {

		// The row constructor leaves to and cc null, and setToText and setCcText fill them from
		// the EMAIL_TO and EMAIL_CC columns right after. Each named column must be in the cursor's
		// projection.
		EmailMessage email = new EmailMessage(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("EMAIL_SUBJECT")),
                cursor.getString(cursor.getColumnIndex("EMAIL_BODY")),
                cursor.getString(cursor.getColumnIndex("EMAIL_FROM")),
                cursor.getInt(cursor.getColumnIndex("EMAIL_STATUS")),
                cursor.getLong(cursor.getColumnIndex("EMAIL_DATE")));

		// The stored integer is turned back into a ConnectionMode through its fromId lookup.
		email.setSession(ConnectionMode.fromId(cursor.getInt(cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE"))));
		email.setToText(cursor.getString(cursor.getColumnIndex("EMAIL_TO")));
		email.setCcText(cursor.getString(cursor.getColumnIndex("EMAIL_CC")));

		// The ids are read as text and parsed only when not blank: "42" becomes 42L, while null or
		// "  " leaves the field null. Non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		String clientIdStr = cursor.getString(cursor.getColumnIndex("CLIENT_ID"));
		if (clientIdStr != null && clientIdStr.trim().length() > 0) {
			email.setClientId(Long.parseLong(clientIdStr));
		}

		String cmIdStr = cursor.getString(cursor.getColumnIndex("CM_ID"));
		if (cmIdStr != null && cmIdStr.trim().length() > 0) {
			email.setCmId(Long.parseLong(cmIdStr));
		}

		return email;
	}


	/**
	 * Used by fromCursor; to and cc stay null here.
	 */
	public EmailMessage(long rowId, String subject, String body, String from, int status, long date) {

		super();
		this.rowId = rowId;
		this.subject = subject;
		this.body = body;
		this.from = from;
		this.status = status;
		this.date = date;
	}

	public EmailMessage(ArrayList<String> to, ArrayList<String> cc, String subject, String body, int status, long date) {

		super();
		this.to = to;
		this.cc = cc;
		this.subject = subject;
		this.body = body;
		this.date = date;
		this.status = status;
	}


	public EmailMessage(ArrayList<String> to, ArrayList<String> cc, String from, String subject, String body, int status, long date) {

		super();
		this.to = to;
		this.cc = cc;
		this.from = from;
		this.subject = subject;
		this.body = body;
		this.date = date;
		this.status = status;
	}

	/**
	 * Takes date before status, the reverse of the other constructors, and leaves from null.
	 */
	public EmailMessage(ArrayList<String> to, ArrayList<String> cc, String subject, String body, long date, int status, Long clientId) {

		super();
		this.to = to;
		this.cc = cc;
		this.subject = subject;
		this.body = body;
		this.date = date;
		this.status = status;
		this.clientId = clientId;
	}


	public EmailMessage() {
		super();
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public ArrayList<String> getTo() {
		return to;
	}


	public String getToText() {

		if (to == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String email : to) {
			if (!first) {
				sb.append(",");
			}
			else {
				first = false;
			}
			sb.append(email);
		}
		return sb.toString();
	}

	public void setTo(ArrayList<String> to) {
		this.to = to;
	}

	public ArrayList<String> getCc() {
		return cc;
	}

	public void setCc(ArrayList<String> cc) {
		this.cc = cc;
	}

	public String getCcText() {

		if (cc == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String email : cc) {
			if (!first) {
				sb.append(",");
			}
			else {
				first = false;
			}
			sb.append(email);
		}
		return sb.toString();
	}


	public void setCcText(String text) {

		// null or "" sets the list to null rather than to an empty list.
		if (text == null || text.length() == 0) {
			cc = null;
		}
		else {
			String[] elements = text.split(",");
			cc = new ArrayList<String>();
			for (String e : elements) {
				cc.add(e.trim());
			}
		}
	}

	public void setToText(String text) {

		if (text == null || text.length() == 0) {
			to = null;
		}
		else {
			String[] elements = text.split(",");
			to = new ArrayList<String>();
			for (String e : elements) {
				to.add(e.trim());
			}
		}
	}


	/**
	 * EMAIL_STATUS is always written. Every other column is written only when its field is set,
	 * and rowId is never included.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		if (this.getSession() != null) {
			values.put("CHANNEL_STRATEGY_TYPE", getSession().getCode());
		}

		values.put("EMAIL_STATUS", getStatus());

		if (body != null) {
			values.put("EMAIL_BODY", body);
		}

		if (subject != null) {
			values.put("EMAIL_SUBJECT", subject);
		}

		if (from != null) {
			values.put("EMAIL_FROM", from);
		}

		// Same comma join as getToText.
		if (to != null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String email : to) {
				if (!first) {
					sb.append(",");
				}
				else {
					first = false;
				}

				sb.append(email);
			}
			values.put("EMAIL_TO", sb.toString());
		}

		if (cc != null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String email : cc) {
				if (!first) {
					sb.append(",");
				}
				else {
					first = false;
				}
				sb.append(email);
			}
			values.put("EMAIL_CC", sb.toString());
		}

		if (clientId != null) {
			values.put("CLIENT_ID", clientId);
		}

		if (cmId != null) {
			values.put("CM_ID", cmId);
		}

		// A date of 0 or less is left out.
		if (date > 0) {
			values.put("EMAIL_DATE", date);
		}

		return values;
	}

	public long getDate() {
		return date;
	}
	/**
	 * Stores the Date's epoch milliseconds; a null argument throws.
	 */
	public void setDate(Date dateTime) {
		date = dateTime.getTime();
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int newStatus) {
		status = newStatus;
	}
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setCmId(Long cmId) {
		this.cmId = cmId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}

	public Long getCmId() {
		return cmId;
	}

	public Long getClientId() {
		return clientId;
	}

	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}

}
