/*
 * Stores and reads form submission rows through the FormEntry content provider, and also works on
 * the forms and instances tables of the form-collection provider. A submission is inserted with a
 * client request id, later gains a CM request id and status through updateSubmissionStatus, and
 * gets processed output through updateFormOutput or updateFormOutputWithSequence, which find the
 * row by CM id and fall back to the client id. Lookup helpers map a sequence or message number
 * back to a client id and return -1 when nothing matches. Delete helpers can cancel the CM request
 * and remove the linked form instance, and hideDuplicateForms soft-deletes older versions of forms
 * that share a jrFormId.
 */
package com.belvaren.alert.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.belvaren.db.contract.FormContract.FormEntry;
import com.belvaren.contact.model.Submission;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.ui.FormsActivity;
import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Accesses the database for submitted form entries
 */
public class SubmissionDao {

	public static final String TAG = "SubmissionDao";

	public static Uri insertSubmission(Context context, Submission submission) {
		ContentValues values = new ContentValues();
		values.put("SUBMISSIONS_NAME", submission.getSubmissionName());
		values.put("FORM_ID", submission.getFormId());
		// A submission date of zero or below is replaced by the current time, so a submission with
		// date 0 is stored as sent now.
		if (submission.getSubmissionDate() <= 0) {
			values.put("SUBMISSIONS_SUBMISSION_DATE", System.currentTimeMillis());
		} else {
			values.put("SUBMISSIONS_SUBMISSION_DATE", submission.getSubmissionDate());
		}
		values.put("SUBMISSIONS_STATUS", submission.getStatus());
		values.put("SUBMISSIONS_CLIENT_REQUEST_ID", submission.getClientRequestId());
		// A submission with no connection mode leaves the column out of the insert.
		if (submission.getSession() != null) {
			values.put("CHANNEL_STRATEGY_TYPE", submission.getSession().getCode());
		}
		// A null CM request id leaves the column unset, which is what getUnsentSubmissions later
		// selects with IS NULL.
		if (submission.getCmRequestId() != null) {
			values.put("SUBMISSIONS_CM_REQUEST_ID", submission.getCmRequestId());
		}
		if (submission.getProcessedFilePath() != null) {
			values.put("PROCESSED_FILE_PATH", submission.getProcessedFilePath());
		}
		return context.getContentResolver().insert(FormEntry.CONTENT_URI, values);
	}

	public static int deleteSubmissionsByFormId(Context context, long formId) {
		return context.getContentResolver()
		              .delete(FormEntry.CONTENT_URI, "FORM_ID = ?", new String[]{String.valueOf(formId)});
	}

	public static int deleteSubmission(Context context, long _id) {
		// The row is addressed through its id URI, so no selection is needed.
		return context.getContentResolver().delete(FormEntry.buildUriForId(_id), null, null);
	}

	public static Submission getSubmission(Context context, long _id) {
		Cursor cursor =
				context.getContentResolver().query(FormEntry.buildUriForId(_id), null, null, null, null);
		// The cursor for the single-row URI is handed to Submission.fromCursor to build the
		// result.
		return Submission.fromCursor(cursor);
	}

	public static Cursor getSubmissionsAscending(final Context context) {

		// The returned cursor belongs to the caller, who must close it.
		return context.getContentResolver()
		              .query(FormEntry.CONTENT_URI, null, null, null, "_id ASC");
	}

	public static Cursor getLatestSubmission(final Context context) {
		// Sorting by _id descending with LIMIT 1 yields at most the most recently inserted row;
		// the caller closes the cursor.
		return context.getContentResolver()
		              .query(FormEntry.CONTENT_URI, null, null, null, "_id DESC LIMIT 1");
	}

	public static ArrayList<Long> getPendingCmRequestIds(final Context context) {

		// Status 0 is the value getFormsReport counts as pending.
		Cursor cursor =
				context.getContentResolver()
				       .query(FormEntry.CONTENT_URI, new String[]{"SUBMISSIONS_CM_REQUEST_ID"}, "SUBMISSIONS_STATUS = ?",
				              new String[]{String.valueOf(0)}, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<Long> requestIds = new ArrayList<>();
				while (!cursor.isAfterLast()) {
					requestIds.add(cursor.getLong(0));
					cursor.moveToNext();
				}
				return requestIds;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns null, not an empty list, when the query gives no cursor or no rows.
		return null;
	}

	/**
	 * Returns list of {@link Submission} objects which haven't been sent yet
	 *
	 * @param context the application context
	 *
	 * @return list of {@link Submission} objects
	 */
	@NonNull
	public static ArrayList<Submission> getUnsentSubmissions(final Context context) {

		ArrayList<Submission> submissions = new ArrayList<>();

		// Only ids are fetched here; each full submission is then loaded with its own query
		// through getSubmission.
		Cursor cursor = context.getContentResolver()
		                       .query(FormEntry.CONTENT_URI, new String[]{"_id"}, "SUBMISSIONS_CM_REQUEST_ID IS NULL", null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Submission submission = getSubmission(context, cursor.getInt(0));
					// Rows that getSubmission cannot turn into a Submission are skipped.
					if (submission != null) {
						submissions.add(submission);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return submissions;
	}

	public static void deleteAllSubmissions(final Context context) {
		context.getContentResolver().delete(FormEntry.CONTENT_URI, null, null);
	}

	public static Submission getSubmissionByClientId(final Context context, long clientId) {
		Cursor cursor = context.getContentResolver()
		                       .query(FormEntry.CONTENT_URI, null, "SUBMISSIONS_CLIENT_REQUEST_ID = ?",
		                              new String[]{String.valueOf(clientId)}, null);
		return Submission.fromCursor(cursor);
	}

	public static ArrayList<Submission> getSubmissionsByFormId(final Context context, long formId) {
		ArrayList<Submission> submissions = new ArrayList<>();
		Cursor cursor = context.getContentResolver()
		                       .query(FormEntry.CONTENT_URI, null, "FORM_ID = ?", new String[]{String.valueOf(formId)}, null);
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				submissions.add(Submission.fromCursor(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return submissions;
	}

	public static String getFormsReport(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Forms Report\n\n");
		int pending = 0, sent = 0, failed = 0, cancelled = 0;
		// Each report row holds a status code in column 0 and its count in column 1.
		Cursor subStatusCursor = context.getContentResolver().query(FormEntry.REPORT_CONTENT_URI, null, null, null, null);
		if (subStatusCursor != null) {
			if (subStatusCursor.moveToFirst()) {
				while (!subStatusCursor.isAfterLast()) {
					AppLogger.debug(TAG, "Type: " + subStatusCursor.getInt(0) + " Count: " + subStatusCursor.getInt(1));
					// Codes 0, 1, 2 and 4 map to pending, sent, failed and cancelled; any other
					// code is logged but left out of the totals. If a code appears twice, the
					// later count wins.
					switch (subStatusCursor.getInt(0)) {
						case 0:
							pending = subStatusCursor.getInt(1);
							break;
						case 1:
							sent = subStatusCursor.getInt(1);
							break;
						case 2:
							failed = subStatusCursor.getInt(1);
							break;
						case 4:
							cancelled = subStatusCursor.getInt(1);
							break;
						default:
					}
					subStatusCursor.moveToNext();
				}
			}
			subStatusCursor.close();
		}

		int forms = 0, instances = 0;
		// Only _id is fetched because just the row count is needed; it stays 0 when the query
		// returns nothing.
		Cursor formsCursor = context.getContentResolver()
		                            .query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"_id"}, null, null, null);
		if (formsCursor != null) {
			if (formsCursor.moveToFirst()) {
				forms = formsCursor.getCount();
			}
			formsCursor.close();
		}
		// Draft forms are instances whose status is exactly "incomplete".
		Cursor instancesCursor = context.getContentResolver().query(InstanceProviderAPI.InstanceColumns.CONTENT_URI, new String[]{"_id"},
		                                                            "status = ?", new String[]{"incomplete"}, null);
		if (instancesCursor != null) {
			if (instancesCursor.moveToFirst()) {
				instances = instancesCursor.getCount();
			}
			instancesCursor.close();
		}

		sb.append("\tBlank Forms: ").append(forms).append("\n");
		sb.append("\tDraft Forms: ").append(instances).append("\n");
		sb.append("\tSubmitted:\n");
		sb.append("\t\tSent: ").append(sent).append("\n");
		sb.append("\t\tPending: ").append(pending).append("\n");
		sb.append("\t\tFailed: ").append(failed).append("\n");
		sb.append("\t\tCancelled: ").append(cancelled).append("\n\n");

		return sb.toString();

	}

	public static int deleteDraftInstances(Context context) {
		// Deletes every instance whose status is neither "submitted" nor "template".
		return context.getContentResolver().delete(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
		                                           "status NOT IN (?, ?)",
		                                           new String[]{"submitted", "template"});
	}

	/**
	 * Updates the form with output received from CM
	 *
	 * @param context    the application context.
	 * @param cmId       the CM request id
	 * @param clientId   the client request id of the submission
	 * @param output     the output data text as a String
	 * @param displayArchive whether to display archive button
	 */
	public static void updateFormOutput(Context context, long cmId, long clientId, String output, int displayArchive) {

		ContentValues contentValues = new ContentValues();
		// With null or empty output, PROCESSED_STRING is left unchanged and the archive flag is
		// forced to 0.
		if (output != null && !output.isEmpty()) {
			contentValues.put("PROCESSED_STRING", output);
			contentValues.put("DISPLAY_ARCHIVE", displayArchive);
		} else {
			AppLogger.info(TAG, "No output displayed");
			contentValues.put("DISPLAY_ARCHIVE", 0);
		}
		int updated = context.getContentResolver()
		                     .update(FormEntry.CONTENT_URI, contentValues, "SUBMISSIONS_CM_REQUEST_ID = ?", new String[]{String.valueOf(cmId)});
		// When no row carries this CM id, the same values are applied by client request id, but
		// only when a positive client id was given.
		if (updated == 0 && clientId > 0) {
			// Try based on client id
			AppLogger.wtf(TAG, "No form found with CM_id = " + cmId);
			updated = context.getContentResolver()
			                 .update(FormEntry.CONTENT_URI, contentValues, "SUBMISSIONS_CLIENT_REQUEST_ID = ?", new String[]{String.valueOf(clientId)});
		}
	}

	/**
	 * Updates the form with output received from CM
	 *
	 * @param context    the application context.
	 * @param cmId       the CM request id
	 * @param clientId   the client request id of the submission
	 * @param output     the output data text as a String
	 * @param displayArchive whether to display archive button
	 * @param sequenceNumber the sequential message number
	 * @return the number of rows updated.
	 */
	public static int updateFormOutputWithSequence(Context context,
	                                               long cmId,
	                                               long clientId,
	                                               String output,
	                                               int displayArchive,
	                                               String sequenceNumber) {

		ContentValues contentValues = new ContentValues();
		if (output != null && !output.isEmpty()) {
			contentValues.put("PROCESSED_STRING", output);
			contentValues.put("DISPLAY_ARCHIVE", displayArchive);
			// The sequence number is written on both branches, so it is stored even when the
			// output is empty.
			contentValues.put("SEQUENCE_NUMBER", sequenceNumber);
		} else {
			AppLogger.info(TAG, "Empty form output");
			contentValues.put("DISPLAY_ARCHIVE", 0);
			contentValues.put("SEQUENCE_NUMBER", sequenceNumber);
		}
		int updated = context.getContentResolver()
		                     .update(FormEntry.CONTENT_URI, contentValues, "SUBMISSIONS_CM_REQUEST_ID = ?",
		                             new String[]{String.valueOf(cmId)});
		if (updated == 0 && clientId > 0) {
			// Try based on client id
			AppLogger.wtf(TAG, "No form found with CM_id = " + cmId);
			updated = context.getContentResolver()
			                 .update(FormEntry.CONTENT_URI, contentValues, "SUBMISSIONS_CLIENT_REQUEST_ID = ?",
			                         new String[]{String.valueOf(clientId)});
		}
		// Returns the row count from the CM-id update, or from the client-id fallback when that
		// one ran.
		return updated;
	}

	public static int updateSubmissionStatus(Context context, long clientId, Long cmId, int status, String errorMessage) {
		AppLogger.debug(TAG, "Update form status. Client id = " + clientId + " status = " + status);

		ContentValues contentValues = new ContentValues();
		// Rows are matched by client request id; a null CM id or error message leaves that
		// column's stored value unchanged.
		contentValues.put("SUBMISSIONS_STATUS", status);
		if (cmId != null) {
			contentValues.put("SUBMISSIONS_CM_REQUEST_ID", cmId);
		}
		if (errorMessage != null) {
			contentValues.put("ERROR_MESSAGE", errorMessage);
		}
		int updated = context.getContentResolver()
		                     .update(FormEntry.CONTENT_URI, contentValues, "SUBMISSIONS_CLIENT_REQUEST_ID = ?",
		                             new String[]{String.valueOf(clientId)});

		return updated;
	}

	public static long getClientIdBySequenceNumber(final Context context, String sequenceNum) {
		Cursor cursor = null;
		try {
			cursor =
					context.getContentResolver()
					       .query(FormEntry.CONTENT_URI, new String[]{"SUBMISSIONS_CLIENT_REQUEST_ID"}, "SEQUENCE_NUMBER LIKE ?",
					              new String[]{"%" + sequenceNum}, "SUBMISSIONS_CM_REQUEST_ID DESC");
			// With CM ids sorted descending, the matching row with the highest CM id decides the
			// result.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_CLIENT_REQUEST_ID"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	public static void deleteSubmissionAndInstance(final Context context, long submissionId) {
		// The submission is loaded before deleting its row, because the CM id and form id are
		// needed afterwards.
		Submission submission = getSubmission(context, submissionId);
		if (submission != null && submission.getCmRequestId() != null) {
			// Try to cancel the request
			try {
				((FormsActivity) context).cancelRequest(submission.getCmRequestId());
			} catch (ClassCastException e) {
				// If the context is not a FormsActivity, the cancel is skipped with a log entry
				// and the delete still goes ahead.
				AppLogger.errorWithStackTrace(TAG,
				                              "Parent activity not FormsActivity?",
				                              e);
			}
		}
		deleteSubmission(context, submissionId);
		if (submission != null && submission.getFormId() != null) {
			// Delete the form instance from ODK as well
			Uri.Builder uriBuilder = InstanceProviderAPI.InstanceColumns.CONTENT_URI.buildUpon();
			// The form id is appended as a path segment to address one instance in the instances
			// provider.
			uriBuilder.appendPath(String.valueOf(submission.getFormId()));
			context.getContentResolver().delete(uriBuilder.build(), null, null);
		}
	}

	public static void cancelSubmission(final Context context, long submissionId, CmServiceClient cmServiceClient) {
		Submission submission = getSubmission(context, submissionId);
		if (submission != null && submission.getCmRequestId() != null) {
			AppLogger.debug(TAG, "Cancelling request " + submission.getCmRequestId());
			// A null client skips the cancel message; the submission and its instance are deleted
			// anyway.
			if (cmServiceClient != null) {
				cmServiceClient.sendCancelRequest(submission.getCmRequestId());
			}
		}
		deleteSubmission(context, submissionId);
		if (submission != null && submission.getFormId() != null) {
			// Delete the form instance from ODK as well
			Uri.Builder uriBuilder = InstanceProviderAPI.InstanceColumns.CONTENT_URI.buildUpon();
			uriBuilder.appendPath(String.valueOf(submission.getFormId()));
			context.getContentResolver().delete(uriBuilder.build(), null, null);
		}
	}

	public static void hideDuplicateForms(Context context) {
		HashMap<String, Integer> uniqueForms = new HashMap<>();
		HashMap<String, String> latestFormVersions = new HashMap<>();
		HashMap<String, Integer> duplicateForms = new HashMap<>();

		Cursor formsCursor = null;
		try {
			// Rows are read oldest first by date, so the last row seen for each jrFormId becomes
			// the version kept.
			formsCursor = context.getContentResolver()
			                     .query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"jrFormId", "_id", "soft_delete"}, null, null, "date ASC");
			if (formsCursor != null && formsCursor.getCount() > 0) {
				formsCursor.moveToFirst();
				do {
					String formId = formsCursor.getString(formsCursor.getColumnIndex("jrFormId"));
					int isDeleted = formsCursor.getInt(formsCursor.getColumnIndex("soft_delete"));
					// The first row of a jrFormId only records its soft-delete flag; later rows
					// track the newest _id and a count in duplicateForms.
					if (!uniqueForms.containsKey(formId)) {
						uniqueForms.put(formId, isDeleted);
					} else {
						// Store the latest form id for the respective jrFormId
						String recentFormId = formsCursor.getString(formsCursor.getColumnIndex("_id"));
						if (isDeleted == 0) {
							int occurances = 0;
							if (latestFormVersions.containsKey(formId)) {
								// For a third or later visible row, the count continues from the
								// stored value, starting from 1 when the first row was visible.
								// Rows A(0), B(0), C(0) give counts 2 after B and 3 after C.
								occurances = duplicateForms.get(formId) == null ? (uniqueForms.get(formId) == 0 ? 1 : 0) : duplicateForms.get(formId);
								occurances++;
							} else {
								// For the second row, a visible first row makes the count 2, a
								// hidden one makes it 1.
								if (uniqueForms.get(formId) == 0) {
									occurances = 2;
								} else {
									occurances = 1;
								}
							}
							duplicateForms.put(formId, occurances);
						}
						// The newest _id is recorded even when that row is soft-deleted.
						latestFormVersions.put(formId, recentFormId);
					}
				} while (formsCursor.moveToNext());
			}

		} catch (SQLiteCantOpenDatabaseException e) {
			AppLogger.errorWithStackTrace(TAG, "Can't open Database", e);
		} finally {
			if (formsCursor != null) {
				formsCursor.close();
			}
		}
		Set<String> forms = latestFormVersions.keySet();
		for (String formId : forms) {
			// A form is processed when its later rows were all soft-deleted (no count) or when
			// more than one visible row was counted. A(1), B(0) gives count 1 and is left alone;
			// A(0), B(1) has no count, so B is restored and A hidden.
			if (duplicateForms.get(formId) == null || duplicateForms.get(formId) > 1) {
				hideDuplicateForm(context, formId, latestFormVersions.get(formId));
			}
		}
	}

	private static int hideDuplicateForm(Context context, String jrFormId, String latestFormId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("soft_delete", 1);

		ContentValues latestFormCv = new ContentValues();
		latestFormCv.put("soft_delete", 0);
		// The latest version is made visible first, then every other row with the same jrFormId is
		// soft-deleted.
		int restored = context.getContentResolver()
		                      .update(FormsProviderAPI.FormsColumns.CONTENT_URI, latestFormCv, "_id = ?",
		                              new String[]{latestFormId});

		int updated = context.getContentResolver()
		                     .update(FormsProviderAPI.FormsColumns.CONTENT_URI, contentValues,
		                             "jrFormId = ? AND NOT _id = ?",
		                             new String[]{jrFormId, latestFormId});

		// Returns how many older versions were marked soft-deleted.
		return updated;
	}

	public static long getClientIdByMessageNumber(@NonNull ContentResolver contentResolver,
	                                              @NonNull String messageNumber) {
		AppLogger.debug(TAG, "getClientIdByMauritaniaMessageNumber: " + messageNumber);
		Cursor cursor = null;
		try {
			// The message number is matched exactly against PROCESSED_STRING; the first matching
			// row gives the client id, otherwise -1.
			cursor =
					contentResolver.query(FormEntry.CONTENT_URI, new String[]{"SUBMISSIONS_CLIENT_REQUEST_ID"}, "PROCESSED_STRING = ?",
					                      new String[]{messageNumber}, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
				return cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_CLIENT_REQUEST_ID"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}
}
