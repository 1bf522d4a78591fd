package com.belvaren.alert;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class AlertContract {
	
	/**
	 * Must match the authority the alert provider is registered under, or none of these URIs
	 * resolve.
	 */
	public static final String AUTHORITY = 
			"com.belvaren_marlin.data.provider.alert";
	
	private static final Uri CONTENT_URI = 
			Uri.parse("content://" + AUTHORITY);
	
	// Holds data for the end cancel alert table
	public static class AlertEndCancelColumns implements BaseColumns {

		/**
		 * Qualified with AlertContract, because the bare name here would refer to the field being
		 * declared.
		 */
		public static final Uri CONTENT_URI = 
				AlertContract.CONTENT_URI.buildUpon()
				.appendPath("ALERT_END_CANCEL").build();
		
		// Alert End Cancel
		public static final String ALERT_END_CANCEL = 
				"ALERT_END_CANCEL";
		
		// Alert Start Ref
		public static final String ALERT_START_REF = 
						"ALERT_START_REF";
		
		// Message Type
		public static final String MESSAGE_TYPE = 
				"MESSAGE_TYPE";
		
		// Date Sent To Satellite
		public static final String DATE_SENT_TO_SATELLITE = 
				"DATE_SENT_TO_SATELLITE";
		
		// Date Received BE Ack
		public static final String DATE_RECEIVED_BE_ACK = 
				"DATE_RECEIVED_BE_ACK";
		
		// Latitude
		public static final String LATITUDE = 
				"LATITUDE";
		
		// Longitude
		public static final String LONGITUDE = 
				"LONGITUDE";
		
		// Silent Alert
		public static final String SILENT_ALERT = 
				"SILENT_ALERT";
		
		// Client ID
		public static final String CLIENT_ID = 
				"CLIENT_ID";
		
		// CM ID
		public static final String CM_ID = "CM_ID";
		
		// Alert Status
		public static final String ALERT_STATUS = "ALERT_STATUS";
		
		/**
		 * Appends the id as the last path segment, so uriForId(7) gives .../ALERT_END_CANCEL/7.
		 */
		public static Uri uriForId(long id) {
		    return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}
	
	// Holds data for the start alert table
	public static class AlertStartColumns implements BaseColumns {

		public static final Uri CONTENT_URI = 
				AlertContract.CONTENT_URI.buildUpon()
				.appendPath("ALERT_START").build();
		
		// Alert Start
		public static final String ALERT_START = 
				"ALERT_START";
		
		// Message Type
		public static final String MESSAGE_TYPE = 
				"MESSAGE_TYPE";
		
		// Alert Type
		public static final String ALERT_TYPE = 
				"ALERT_TYPE";
		
		// Contact Name
		public static final String CONTACT_NAME = 
				"CONTACT_NAME";
		
		// Email To
		public static final String EMAIL_TO = 
				"EMAIL_TO";
		
		// Phone To
		public static final String PHONE_TO = 
				"PHONE_TO";
		
		// Date Sent To Satellite
		public static final String DATE_SENT_TO_SATELLITE = 
				"DATE_SENT_TO_SATELLITE";
		
		// Date Received BE Ack
		public static final String DATE_RECEIVED_BE_ACK = 
				"DATE_RECEIVED_BE_ACK";
		
		// Latitude
		public static final String LATITUDE = 
				"LATITUDE";
		
		// Longitude
		public static final String LONGITUDE = 
				"LONGITUDE";
		
		// Silent Alert
		public static final String SILENT_ALERT = 
				"SILENT_ALERT";
		
		// Client ID
		public static final String CLIENT_ID = 
				"CLIENT_ID";
		
		// CM ID
		public static final String CM_ID = "CM_ID";
		
		// Alert Status
		public static final String ALERT_STATUS = "ALERT_STATUS";
		
		public static Uri uriForId(long id) {
		    return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}
	
	// Holds data for the alert type table
	public static class AlertTypeColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = 
				AlertContract.CONTENT_URI.buildUpon()
				.appendPath("ALERT_TYPE").build();
		
		// Alert Type
		public static final String ALERT_TYPE = 
				"ALERT_TYPE";
		
		// Locked
		public static final String LOCKED = 
				"LOCKED";
		
		// Category
		public static final String CATEGORY = 
				"CATEGORY";
		
		// Type
		public static final String TYPE = 
				"TYPE";
		
		/**
		 * The int overload widens to long and yields the same URI as the long one.
		 */
		public static Uri uriForId(int id) {
		    return ContentUris.withAppendedId(CONTENT_URI, id);
		}
		
		public static Uri uriForId(long id) {
		    return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}
}
