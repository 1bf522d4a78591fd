/*
 * Holds one instance record and converts it between database rows, ContentValues for writing, and
 * Parcels for passing between Android components. Rows come in through fromCursor, which reads
 * each column named by the string constants into a Builder and then calls build, so every loaded
 * field passes through the full constructor. Outgoing data goes through toContentValues for the
 * database, or through writeToParcel and the Parcel constructor, which must handle the fields in
 * the same order. equals and hashCode cover the same set of fields, id included, so two copies of
 * a row match only when every stored value agrees.
 */
package org.raltalor.collect.android.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class Instance implements Parcelable {
    /**
     * Column keys shared by toContentValues and fromCursor; changing one changes the column both
     * read and written. _ID is read by fromCursor but never put by toContentValues, so the row id
     * is left to the database.
     */
    public static final String _ID        = "_id";
    public static final String DISPLAY_NAME = "displayName";
    public static final String SUBMISSION_URI = "submissionUri";
    public static final String INSTANCE_FILE_PATH = "instanceFilePath";
    public static final String JR_FORM_ID = "jrFormId";
    public static final String JR_VERSION = "jrVersion";
    public static final String SAVE_AS = "saveAsName";
    public static final String STATUS = "status";
    public static final String CAN_EDIT_WHEN_COMPLETE = "canEditWhenComplete";
    /**
     * The field is lastStatusChangeDate, but its column key is "date".
     */
    public static final String LAST_STATUS_CHANGE_DATE = "date";
    public static final String DISPLAY_SUBTEXT = "displaySubtext";

    /**
     * Several keys differ from their field names: CLSA_STRATEGY_TYPE maps to
     * "communication_strategy", CLSA_REGION_SHOW_IN to "show_in" and RULE_FILE_PATH to
     * "rule_file".
     */
    public static final String CLSA_FORM_TYPE = "clsaFormType";
    public static final String CLSA_PROCESSING_FILE = "clsaProcessingFile";
    public static final String CLSA_STRATEGY_TYPE = "communication_strategy";
    public static final String CLSA_VERSION = "clsaversion";
    public static final String CLSA_REGION = "region";
    public static final String CLSA_REGION_SHOW_IN = "show_in";
    public static final String CLSA_REGION_SHOW_OUT = "show_out";
    public static final String RULE_FILE_PATH = "rule_file";

    public static final int QUEUED = 2;
    public static final int IN_PROGRESS = 3;
    public static final int WAITING_FOR_ACK = 4;
    public static final int FAILED = 5;

    public static final int COMPLETE = 1;
    public static final int DELETED = 6;

    private long id;

    private String displayName;
    private String submissionUri;
    private String instanceFilePath;
    private String jrFormId;
    private String jrVersion;
    private String saveAsName;
    private String status;
    private boolean canEditWhenComplete;
    /**
     * Boxed so it can be null. Only the jrFormId constructor, or a Parcel that carried null,
     * leaves it null; the full constructor boxes a primitive long, so every built instance holds a
     * value, 0 if none was set.
     */
    private Long lastStatusChangeDate;
    private String displaySubtext;

    private String clsaFormType;
    private String clsaProcessingFile;
    private String clsaStrategyType;
    private String clsaVersion;
    private String clsaRegion;
    private String clsaRegionShowIn;
    private String clsaRegionShowOut;
    private String ruleFile;

    /**
     * Called by Builder.build and so by fromCursor; the date parameter is a primitive long and is
     * boxed on assignment, so after this constructor lastStatusChangeDate is never null.
     */
    public Instance(long id, String displayName, String submissionUri,
                    String instanceFilePath, String jrFormId, String jrVersion,
                    String saveAsName, String status, boolean canEditWhenComplete,
                    long lastStatusChangeDate, String displaySubtext,
                    String clsaFormType, String clsaProcessingFile, String clsaStrategyType,
                    String clsaVersion, String clsaRegion, String clsaRegionShowIn, String clsaRegionShowOut,
                    String ruleFile
    ) {

        this.id = id;
        this.displayName = displayName;
        this.submissionUri = submissionUri;
        this.instanceFilePath = instanceFilePath;
        this.jrFormId = jrFormId;
        this.jrVersion = jrVersion;
        this.saveAsName = saveAsName;
        this.status = status;
        this.canEditWhenComplete = canEditWhenComplete;
        this.lastStatusChangeDate = lastStatusChangeDate;
        this.displaySubtext = displaySubtext;

        this.clsaFormType = clsaFormType;
        this.clsaProcessingFile = clsaProcessingFile;
        this.clsaStrategyType = clsaStrategyType;
        this.clsaVersion = clsaVersion;
        this.clsaRegion = clsaRegion;
        this.clsaRegionShowIn = clsaRegionShowIn;
        this.clsaRegionShowOut = clsaRegionShowOut;
        this.ruleFile = ruleFile;
    }

    /**
     * Leaves id 0, canEditWhenComplete false and every other field null, the date included.
     * toContentValues on such an object writes jrFormId, "false" for the flag and nulls for the
     * other always-written columns, and skips status, date and subtext.
     */
    public Instance(@NonNull String jrFormId) {
        this.jrFormId = jrFormId;
    }

    public String getClsaFormType() {
        return clsaFormType;
    }

    public String getClsaProcessingFile() {
        return clsaProcessingFile;
    }

    public String getClsaRegion() {
        return clsaRegion;
    }

    public String getClsaRegionShowIn() {
        return clsaRegionShowIn;
    }

    public String getClsaRegionShowOut() {
        return clsaRegionShowOut;
    }

    public String getClsaStrategyType() {
        return clsaStrategyType;
    }

    public String getClsaVersion() {
        return clsaVersion;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplaySubtext() {
        return displaySubtext;
    }

    public long getId() {
        return id;
    }

    public String getInstanceFilePath() {
        return instanceFilePath;
    }

    public String getJrFormId() {
        return jrFormId;
    }

    public String getJrVersion() {
        return jrVersion;
    }

    /**
     * Maps a missing date to 0 so callers get a primitive. equals still tells null from 0L, so two
     * objects that return 0 here may not be equal.
     */
    public long getLastStatusChangeDate() {
        return lastStatusChangeDate != null ? lastStatusChangeDate : 0L;
    }

    public String getRuleFile() {
        return ruleFile;
    }

    public String getSaveAsName() {
        return saveAsName;
    }

    public String getStatus() {
        return status;
    }

    public String getSubmissionUri() {
        return submissionUri;
    }

    public boolean isCanEditWhenComplete() {
        return canEditWhenComplete;
    }

    /**
     * Only two mutators exist on the object; both change the results of equals and hashCode, so an
     * Instance must not be changed while it sits in a hash-based collection.
     */
    public void setDisplaySubtext(String displaySubtext) {
        this.displaySubtext = displaySubtext;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    @NonNull
    public ContentValues toContentValues() {
        // No _ID key is put, so the values carry no row id and the caller decides which row an
        // update targets.
        ContentValues values = new ContentValues();

        values.put(DISPLAY_NAME, displayName);
        values.put(SUBMISSION_URI, submissionUri);
        values.put(INSTANCE_FILE_PATH, instanceFilePath);
        values.put(JR_FORM_ID, jrFormId);
        values.put(JR_VERSION, jrVersion);
        // Status, date and subtext are put only when non-null, so an update leaves their stored
        // values as they are instead of writing NULL over them; every other string column is
        // always put, even when null.
        if (status != null) {
            values.put(STATUS, status);
        }
        // Stored as the text "true" or "false", which fromCursor turns back with
        // Boolean.parseBoolean.
        values.put(CAN_EDIT_WHEN_COMPLETE, Boolean.toString(canEditWhenComplete));
        if (lastStatusChangeDate != null) {
            values.put(LAST_STATUS_CHANGE_DATE, lastStatusChangeDate);
        }
        if (displaySubtext != null) {
            values.put(DISPLAY_SUBTEXT, displaySubtext);
        }
        values.put(SAVE_AS, saveAsName);
        values.put(CLSA_FORM_TYPE, clsaFormType);
        values.put(CLSA_PROCESSING_FILE, clsaProcessingFile);
        values.put(CLSA_STRATEGY_TYPE, clsaStrategyType);
        values.put(CLSA_VERSION, clsaVersion);
        values.put(CLSA_REGION, clsaRegion);
        values.put(CLSA_REGION_SHOW_IN, clsaRegionShowIn);
        values.put(CLSA_REGION_SHOW_OUT, clsaRegionShowOut);
        values.put(RULE_FILE_PATH, ruleFile);

        return values;
    }



    /**
     * Reads the cursor's current row, so the caller must have moved it onto a row first, and the
     * result must include every column named here because each value is found by getColumnIndex on
     * its name. Values pass through the Builder, so the date ends up as a primitive long rather
     * than null.
     */
    public static Instance fromCursor(@NonNull Cursor cursor) {

        // For the flag, parseBoolean yields true only for "true" in any letter case; a null or any
        // other text gives false.
        return new Instance.Builder()
                .setId(cursor.getLong(cursor.getColumnIndex(_ID)))
                .setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)))
                .setSubmissionUri(cursor.getString(cursor.getColumnIndex(SUBMISSION_URI)))
                .setInstanceFilePath(cursor.getString(cursor.getColumnIndex(INSTANCE_FILE_PATH)))
                .setJrFormId(cursor.getString(cursor.getColumnIndex(JR_FORM_ID)))
                .setJrVersion(cursor.getString(cursor.getColumnIndex(JR_VERSION)))
                .setStatus(cursor.getString(cursor.getColumnIndex(STATUS)))
                .setCanEditWhenComplete(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(CAN_EDIT_WHEN_COMPLETE))))
                .setLastStatusChangeDate(cursor.getLong(cursor.getColumnIndex(LAST_STATUS_CHANGE_DATE)))
                .setDisplaySubtext(cursor.getString(cursor.getColumnIndex(DISPLAY_SUBTEXT)))
                .setSaveAsName(cursor.getString(cursor.getColumnIndex(SAVE_AS)))
                .setClsaFormType(cursor.getString(cursor.getColumnIndex(CLSA_FORM_TYPE)))
                .setClsaProcessingFile(cursor.getString(cursor.getColumnIndex(CLSA_PROCESSING_FILE)))
                .setClsaStrategyType(cursor.getString(cursor.getColumnIndex(CLSA_STRATEGY_TYPE)))
                .setClsaVersion(cursor.getString(cursor.getColumnIndex(CLSA_VERSION)))
                .setClsaRegion(cursor.getString(cursor.getColumnIndex(CLSA_REGION)))
                .setClsaRegionShowIn(cursor.getString(cursor.getColumnIndex(CLSA_REGION_SHOW_IN)))
                .setClsaRegionShowOut(cursor.getString(cursor.getColumnIndex(CLSA_REGION_SHOW_OUT)))
                .setRuleFile(cursor.getString(cursor.getColumnIndex(RULE_FILE_PATH)))

                .build();

    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side without the other shifts every later value. The flag is rebuilt from one byte, any
     * non-zero value meaning true.
     */
    protected Instance(Parcel in) {
        id = in.readLong();
        displayName = in.readString();
        submissionUri = in.readString();
        instanceFilePath = in.readString();
        jrFormId = in.readString();
        jrVersion = in.readString();
        saveAsName = in.readString();
        status = in.readString();
        canEditWhenComplete = in.readByte() != 0;
        // readValue restores the type tag written by writeValue, so a null date stays null and a
        // set one comes back as a Long.
        lastStatusChangeDate = (Long) in.readValue(Long.class.getClassLoader());
        displaySubtext = in.readString();
        clsaFormType = in.readString();
        clsaProcessingFile = in.readString();
        clsaStrategyType = in.readString();
        clsaVersion = in.readString();
        clsaRegion = in.readString();
        clsaRegionShowIn = in.readString();
        clsaRegionShowOut = in.readString();
        ruleFile = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild objects and arrays from a Parcel; it forwards to the Parcel
     * constructor and makes a plain array of the given size.
     */
    public static final Creator<Instance> CREATOR = new Creator<Instance>() {
        @Override
        public Instance createFromParcel(Parcel in) {
            return new Instance(in);
        }

        @Override
        public Instance[] newArray(int size) {
            return new Instance[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Demands the exact class rather than instanceof, so a subclass object never equals an
        // Instance.
        if (o == null || Instance.class != o.getClass()) {
            return false;
        }

        Instance instance = (Instance) o;

        // The two primitive checks come first; every later field is compared with a null-aware
        // rule where two nulls count as equal and null never equals a value.
        if (id != instance.id) {
            return false;
        }

        if (canEditWhenComplete != instance.canEditWhenComplete) {
            return false;
        }

        if (displayName != null ? !displayName.equals(instance.displayName) : instance.displayName != null) {
            return false;
        }

        if (submissionUri != null ? !submissionUri.equals(instance.submissionUri) : instance.submissionUri != null) {
            return false;
        }

        if (instanceFilePath != null ? !instanceFilePath.equals(instance.instanceFilePath) : instance.instanceFilePath != null) {
            return false;
        }

        if (jrFormId != null ? !jrFormId.equals(instance.jrFormId) : instance.jrFormId != null) {
            return false;
        }

        if (jrVersion != null ? !jrVersion.equals(instance.jrVersion) : instance.jrVersion != null) {
            return false;
        }

        if (saveAsName != null ? !saveAsName.equals(instance.saveAsName) : instance.saveAsName != null) {
            return false;
        }

        if (status != null ? !status.equals(instance.status) : instance.status != null) {
            return false;
        }

        // Compared as boxed Long, so null and 0L differ here even though getLastStatusChangeDate
        // returns 0 for both.
        if (lastStatusChangeDate != null ? !lastStatusChangeDate.equals(instance.lastStatusChangeDate) : instance.lastStatusChangeDate != null) {
            return false;
        }

        if (displaySubtext != null ? !displaySubtext.equals(instance.displaySubtext) : instance.displaySubtext != null) {
            return false;
        }
        if (clsaFormType != null ? !clsaFormType.equals(instance.clsaFormType) : instance.clsaFormType != null) {
            return false;
        }
        if (clsaProcessingFile != null ? !clsaProcessingFile.equals(instance.clsaProcessingFile) : instance.clsaProcessingFile != null) {
            return false;
        }
        if (clsaStrategyType != null ? !clsaStrategyType.equals(instance.clsaStrategyType) : instance.clsaStrategyType != null) {
            return false;
        }
        if (clsaVersion != null ? !clsaVersion.equals(instance.clsaVersion) : instance.clsaVersion != null) {
            return false;
        }
        if (clsaRegion != null ? !clsaRegion.equals(instance.clsaRegion) : instance.clsaRegion != null) {
            return false;
        }
        if (clsaRegionShowIn != null ? !clsaRegionShowIn.equals(instance.clsaRegionShowIn) : instance.clsaRegionShowIn != null) {
            return false;
        }
        if (clsaRegionShowOut != null ? !clsaRegionShowOut.equals(instance.clsaRegionShowOut) : instance.clsaRegionShowOut != null) {
            return false;
        }
        // The last field's comparison is returned directly, with the same null rule.
        return ruleFile != null ? ruleFile.equals(instance.ruleFile) : instance.ruleFile == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves: id 0x100000002 gives
        // 2 ^ 1 = 3. Each later line multiplies the running value by 31 and adds one field's hash,
        // 0 for null, over the same fields equals compares, so equal objects always get equal
        // hashes.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (submissionUri != null ? submissionUri.hashCode() : 0);
        result = 31 * result + (instanceFilePath != null ? instanceFilePath.hashCode() : 0);
        result = 31 * result + (jrFormId != null ? jrFormId.hashCode() : 0);
        result = 31 * result + (jrVersion != null ? jrVersion.hashCode() : 0);
        result = 31 * result + (saveAsName != null ? saveAsName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        // The flag adds 1 when true and 0 when false.
        result = 31 * result + (canEditWhenComplete ? 1 : 0);
        result = 31 * result + (lastStatusChangeDate != null ? lastStatusChangeDate.hashCode() : 0);
        result = 31 * result + (displaySubtext != null ? displaySubtext.hashCode() : 0);
        result = 31 * result + (clsaFormType != null ? clsaFormType.hashCode() : 0);
        result = 31 * result + (clsaProcessingFile != null ? clsaProcessingFile.hashCode() : 0);
        result = 31 * result + (clsaStrategyType != null ? clsaStrategyType.hashCode() : 0);
        result = 31 * result + (clsaVersion != null ? clsaVersion.hashCode() : 0);
        result = 31 * result + (clsaRegion != null ? clsaRegion.hashCode() : 0);
        result = 31 * result + (clsaRegionShowIn != null ? clsaRegionShowIn.hashCode() : 0);
        result = 31 * result + (clsaRegionShowOut != null ? clsaRegionShowOut.hashCode() : 0);
        result = 31 * result + (ruleFile != null ? ruleFile.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel flattens no special objects such as file descriptors.
        return 0;
    }

    /**
     * Writes the instance to a Parcel
     *
     * @param dest  The Parcel in which the object should be written
     * @param flags Additional flags about how the object should be written
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is written in a fixed order that the Parcel constructor reads back one for
        // one.
        dest.writeLong(id);
        dest.writeString(displayName);
        dest.writeString(submissionUri);
        dest.writeString(instanceFilePath);
        dest.writeString(jrFormId);
        dest.writeString(jrVersion);
        dest.writeString(saveAsName);
        dest.writeString(status);
        // Written as one byte, 1 or 0, matched by the non-zero test on read.
        dest.writeByte((byte) (canEditWhenComplete ? 1 : 0));
        // writeValue tags the type before the value, which lets a null date be written and read
        // back; writeLong could not carry null.
        dest.writeValue(lastStatusChangeDate);
        dest.writeString(displaySubtext);
        dest.writeString(clsaFormType);
        dest.writeString(clsaProcessingFile);
        dest.writeString(clsaStrategyType);
        dest.writeString(clsaVersion);
        dest.writeString(clsaRegion);
        dest.writeString(clsaRegionShowIn);
        dest.writeString(clsaRegionShowOut);
        dest.writeString(ruleFile);
    }

    /**
     * Collects values through chained setters and hands them all to the full constructor; build
     * may be called more than once, each call making a new Instance from the values set so far.
     */
    public static class Builder {
        private long id;
        private long clientId;
        private String displayName;
        private String submissionUri;
        private String instanceFilePath;
        private String jrFormId;
        private String jrVersion;
        private String saveAsName;
        private String status;
        private boolean canEditWhenComplete;
        /**
         * Primitive with default 0, so an Instance built without setLastStatusChangeDate holds 0L
         * rather than null, and its toContentValues then writes 0 to the date column.
         */
        private long lastStatusChangeDate;
        private String displaySubtext;
        private int satelliteStatus;
        private String clsaFormType;
        private String clsaProcessingFile;
        private String clsaStrategyType;
        private String clsaVersion;
        private String clsaRegion;
        private String clsaRegionShowIn;
        private String clsaRegionShowOut;
        private String ruleFile;

        public Builder() {
        }

        public Instance build() {
            // Arguments must follow the full constructor's parameter order exactly; many
            // neighbours are Strings, so swapping two would still compile and silently move values
            // into the wrong fields.
            return new Instance(
                    id, displayName, submissionUri, instanceFilePath, jrFormId, jrVersion,
                    saveAsName, status, canEditWhenComplete, lastStatusChangeDate, displaySubtext,
                    clsaFormType, clsaProcessingFile, clsaStrategyType, clsaVersion, clsaRegion,
                    clsaRegionShowIn, clsaRegionShowOut, ruleFile
            );
        }

        public Builder setCanEditWhenComplete(boolean canEditWhenComplete) {
            this.canEditWhenComplete = canEditWhenComplete;

            return this;
        }

        public Builder setClsaFormType(String clsaFormType) {
            this.clsaFormType = clsaFormType;

            return this;
        }

        public Builder setClsaProcessingFile(String clsaProcessingFile) {
            this.clsaProcessingFile = clsaProcessingFile;

            return this;
        }

        public Builder setClsaRegion(String clsaRegion) {
            this.clsaRegion = clsaRegion;

            return this;
        }

        public Builder setClsaRegionShowIn(String clsaRegionShowIn) {
            this.clsaRegionShowIn = clsaRegionShowIn;

            return this;
        }

        public Builder setClsaRegionShowOut(String clsaRegionShowOut) {
            this.clsaRegionShowOut = clsaRegionShowOut;

            return this;
        }

        public Builder setClsaStrategyType(String clsaStrategyType) {
            this.clsaStrategyType = clsaStrategyType;

            return this;
        }

        public Builder setClsaVersion(String clsaVersion) {
            this.clsaVersion = clsaVersion;

            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;

            return this;
        }

        public Builder setDisplaySubtext(String displaySubtext) {
            this.displaySubtext = displaySubtext;

            return this;
        }

        public Builder setId(long id) {
            this.id = id;

            return this;
        }

        public Builder setInstanceFilePath(String instanceFilePath) {
            this.instanceFilePath = instanceFilePath;

            return this;
        }

        public Builder setJrFormId(String jrFormId) {
            this.jrFormId = jrFormId;

            return this;
        }

        public Builder setJrVersion(String jrVersion) {
            this.jrVersion = jrVersion;

            return this;
        }

        /**
         * Takes a primitive, so a built Instance cannot carry a null date.
         */
        public Builder setLastStatusChangeDate(long lastStatusChangeDate) {
            this.lastStatusChangeDate = lastStatusChangeDate;

            return this;
        }

        public Builder setRuleFile(String ruleFile) {
            this.ruleFile = ruleFile;

            return this;
        }

        public Builder setSaveAsName(String saveAsName) {
            this.saveAsName = saveAsName;

            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;

            return this;
        }

        public Builder setSubmissionUri(String submissionUri) {
            this.submissionUri = submissionUri;

            return this;
        }

    }
}
