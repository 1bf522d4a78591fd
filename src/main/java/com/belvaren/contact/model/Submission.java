/*
 * Holds one submission record: form id, name, client and cm request ids, status, processed output
 * and error text, plus a connection mode inherited from SessionBase. fromCursor builds one from
 * the first row of a database cursor and then closes the cursor. The shorter constructors start a
 * record with status 0, client request id 0 and a null cmRequestId. SubmissionType maps each kind
 * to the integer codes 0 to 2 and back. equals and hashCode cover the stored fields except
 * reference, attempt count and connection mode.
 */
package com.belvaren.contact.model;

import android.database.Cursor;

import com.belvaren.annotations.MethodMarker;

public class Submission extends SessionBase {

    /**
     * Callers converting codes must handle the two fallbacks: fromCode gives null for unknown
     * codes and toCode gives -1 for null.
     */
    public enum SubmissionType {
        NOTIFY,
        FREEFORM,
        EFORM;

        /**
         * Inverse of toCode; any other code, such as 3 or -1, returns null instead of throwing.
         */
        public static @MethodMarker
        SubmissionType fromCode(int code) {
            switch (code) {
                case 0:
                    return NOTIFY;
                case 1:
                    return FREEFORM;
                case 2:
                    return EFORM;
            }
            return null;
        }

        /**
         * -1 is returned for a null type, a value that no constant maps to.
         */
        public static @MethodMarker
        int toCode(SubmissionType submissionType) {
            if (submissionType != null) {
                switch (submissionType) {
                    case NOTIFY:
                        return 0;
                    case FREEFORM:
                        return 1;
                    case EFORM:
                        return 2;
                }
            }
            return -1;
        }
    }
    private long clientRequestId;
    private long formId;
    private long submissionDate;
    private int status;
    private String submissionName;
    private String reference;
    private String processedString;
    /**
     * Boxed so that null can stand for an absent id; fromCursor maps a SQL NULL column to null
     * here.
     */
    private Long cmRequestId;
    private String errorMessage;
    private String processedFilePath;
    /**
     * No constructor or fromCursor sets this, so it starts at 0 until setAttemptCount is called.
     */
    private int attemptCount;


    /**
     * formId is taken as a Long but stored in a primitive long, so passing null throws
     * NullPointerException on unboxing; the same holds for every constructor and setFormId.
     */
    public Submission(Long formId, String submissionName) {
        this.formId = formId;
        this.submissionName = submissionName;
        this.clientRequestId = 0L;
        this.cmRequestId = null;
        this.status = 0;
    }

    /**
     * The only path that sets reference; fromCursor uses the full constructor, so loaded records
     * have a null reference.
     */
    public Submission(Long formId, String submissionName, String processedFilePath, String reference) {
        this.formId = formId;
        this.submissionName = submissionName;
        this.clientRequestId = 0L;
        this.cmRequestId = null;
        this.status = 0;
        this.processedFilePath = processedFilePath;
        this.reference = reference;
    }

    public Submission(Long formId, String submissionName, long clientRequestId) {
        this.formId = formId;
        this.submissionName = submissionName;
        this.clientRequestId = clientRequestId;
        this.cmRequestId = null;
        this.status = 0;
    }

    /**
     * Used by fromCursor with every column it reads; reference and attemptCount keep their
     * defaults.
     */
    public Submission(Long formId, String submissionName, String processedFilePath, long clientRequestId, Long cmRequestId, int status, String errorMessage, String processedString, long submissionDate) {
        this.formId = formId;
        this.submissionName = submissionName;
        this.clientRequestId = clientRequestId;
        this.cmRequestId = cmRequestId;
        this.status = status;
        this.processedFilePath = processedFilePath;
        this.errorMessage = errorMessage;
        this.processedString = processedString;
        this.submissionDate = submissionDate;
    }

    public void setClientRequestId(long clientRequestId) {
        this.clientRequestId = clientRequestId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getCmRequestId() {
        return cmRequestId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Long getFormId() {
        return formId;
    }

    public String getReference() {
        return reference;
    }

    public String getSubmissionName() {
        return submissionName;
    }

    public String getProcessedFilePath() {
        return processedFilePath;
    }

    public String getProcessedString() {
        return processedString;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public int getStatus() {
        return status;
    }

    public long getSubmissionDate() {
        return submissionDate;
    }

    public void setCmRequestId(Long cmRequestId) {
        this.cmRequestId = cmRequestId;
    }

    public void setSubmissionName(String submissionName) {
        this.submissionName = submissionName;
    }

    public void setProcessedFilePath(String processedFilePath) {
        this.processedFilePath = processedFilePath;
    }

    public void setProcessedString(String processedString) {
        this.processedString = processedString;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getClientRequestId() {
        return clientRequestId;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static Submission fromCursor(Cursor cursor) {
        try {
            // Only the first row is read; a null or empty cursor yields null.
            if (cursor != null && cursor.moveToFirst()) {
                // Columns are looked up by name. The cm request id is checked with isNull first,
                // so a NULL column becomes null rather than a number.
                return new Submission(cursor.getLong(cursor.getColumnIndex("FORM_ID")), cursor.getString(cursor.getColumnIndex("SUBMISSIONS_NAME")), cursor.getString(cursor.getColumnIndex("PROCESSED_FILE_PATH")), cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_CLIENT_REQUEST_ID")), cursor.isNull(cursor.getColumnIndex("SUBMISSIONS_CM_REQUEST_ID")) ? null : Long.valueOf(cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_CM_REQUEST_ID"))), cursor.getInt(cursor.getColumnIndex("SUBMISSIONS_STATUS")), cursor.getString(cursor.getColumnIndex("ERROR_MESSAGE")), cursor.getString(cursor.getColumnIndex("PROCESSED_STRING")), cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_SUBMISSION_DATE")));
            } else {
                return null;
            }
        } finally {
            // The cursor is closed on every path, including the null return and exceptions, so
            // callers must not use it afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Submission)) {
            return false;
        }

        Submission submission = (Submission) object;
        // getFormId boxes the primitive field and is never null. For each nullable field, two
        // nulls count as equal. Records differing only in reference, attempt count or session
        // compare equal.
        return (submission.getFormId().equals(this.formId)
                && (submission.getSubmissionName() != null ? submission.getSubmissionName().equals(this.submissionName) : submission.getSubmissionName() == this.submissionName)
                && submission.getSubmissionDate() == this.submissionDate
                && submission.getClientRequestId() == this.clientRequestId
                && (submission.getCmRequestId() != null ? submission.getCmRequestId().equals(this.cmRequestId) : submission.getCmRequestId() == this.cmRequestId)
                && submission.getStatus() == this.status
                && (submission.getErrorMessage() != null ? submission.getErrorMessage().equals(this.errorMessage) : submission.getErrorMessage() == this.errorMessage)
                && (submission.getProcessedFilePath() != null ? submission.getProcessedFilePath().equals(this.processedFilePath) : submission.getProcessedFilePath() == this.processedFilePath)
                && (submission.getProcessedString() != null ? submission.getProcessedString().equals(this.processedString) : submission.getProcessedString() == this.processedString));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal records hash alike. Each long is folded by
        // XORing its high half into its low half; formId 5 gives 5 ^ 0 = 5.
        int result = (int) (formId ^ (formId >>> 32));
        result = 31 * result + (submissionName != null ? submissionName.hashCode() : 0);
        result = 31 * result + (int) (submissionDate ^ (submissionDate >>> 32));
        result = 31 * result + (int) (clientRequestId ^ (clientRequestId >>> 32));
        result = 31 * result + (cmRequestId != null ? cmRequestId.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (processedFilePath != null ? processedFilePath.hashCode() : 0);
        result = 31 * result + (processedString != null ? processedString.hashCode() : 0);
        return result;
    }

    public void setSubmissionDate(long submissionDate) {
        this.submissionDate = submissionDate;
    }
}
