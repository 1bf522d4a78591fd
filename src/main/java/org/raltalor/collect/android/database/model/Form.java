/*
 * Holds one form's database row as a mutable object and converts it both ways. fromCursor reads
 * the current row of a Cursor through the nested Builder, mapping each column name to a setter.
 * toContentValues writes the fields back under the same column names for an insert or update. It
 * also fills in derived values (absolute file path, timestamp, MD5 hash of the form file, cache
 * path and media path) and stores them on the instance, so the getters return them afterwards.
 * Both methods must use matching column names, and several differ from the field names, such as
 * "jrcacheFilePath", "soft_delete" and "show_in".
 */
package org.raltalor.collect.android.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import java.io.File;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.utilities.FileUtils;

public class Form {

    private long id;
    @Nullable private String displayName;
    private String description;
    @Nullable private String jrFormId;
    private String jrVersion;
    @Nullable private String formFilePath;
    private String submissionUri;
    private String base64RSAPublicKey;
    @Nullable private String displaySubtext;
    /**
     * Overwritten on every toContentValues call with the hash of the file at formFilePath, so a
     * value set through the builder or setter is not what gets stored.
     */
    @Nullable private String md5Hash;
    /**
     * Boxed so that null can mean no timestamp yet; toContentValues replaces null with the current
     * time in milliseconds and keeps it, so later calls reuse that same value.
     */
    private Long date;
    @Nullable private String jrCacheFilePath;
    @Nullable private String formMediaPath;
    private String language;
    private String clsaCategory;
    private String clsaFormType;
    private String communicationStrategy;
    private String clsaVersion;
    private String clsaRegion;
    private String clsaRegionShowIn;
    private String clsaRegionShowOut;
    private String ruleFile;
    private String itemsCsvFile;
    /**
     * Filled from the soft_delete column read as text: Boolean.parseBoolean gives true only for
     * "true" in any letter case, so null, "1" or "yes" all give false.
     */
    private boolean hidden;
    private String processingFile;

    /**
     * Takes every field by position, and many neighbouring parameters are Strings, so swapping two
     * arguments still compiles. Builder.build passes them in exactly this order; clsaFormType
     * comes before communicationStrategy here.
     */
    public Form(long id, @Nullable String displayName, String description, @Nullable String jrFormId, String jrVersion, @Nullable String formFilePath, String submissionUri, String base64RSAPublicKey, @Nullable String displaySubtext, @Nullable String md5Hash, @Nullable Long date, @Nullable String jrCacheFilePath, @Nullable String formMediaPath, String language, String clsaCategory, String clsaFormType, String communicationStrategy, String clsaVersion, String clsaRegion, String clsaRegionShowIn, String clsaRegionShowOut, String ruleFile, String itemsCsvFile, boolean hidden, String processingFile) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.jrFormId = jrFormId;
        this.jrVersion = jrVersion;
        this.formFilePath = formFilePath;
        this.submissionUri = submissionUri;
        this.base64RSAPublicKey = base64RSAPublicKey;
        this.displaySubtext = displaySubtext;
        this.md5Hash = md5Hash;
        this.date = date;
        this.jrCacheFilePath = jrCacheFilePath;
        this.formMediaPath = formMediaPath;
        this.language = language;
        this.clsaCategory = clsaCategory;
        this.clsaFormType = clsaFormType;
        this.communicationStrategy = communicationStrategy;
        this.clsaVersion = clsaVersion;
        this.clsaRegion = clsaRegion;
        this.clsaRegionShowIn = clsaRegionShowIn;
        this.clsaRegionShowOut = clsaRegionShowOut;
        this.ruleFile = ruleFile;
        this.itemsCsvFile = itemsCsvFile;
        this.hidden = hidden;
        this.processingFile = processingFile;
    }

    /**
     * Reads the row the cursor is currently on and does not move the cursor, so the caller
     * positions it first, for example with moveToFirst or moveToNext. Each column is found by name
     * with getColumnIndex, which returns -1 for a name the cursor lacks. The setter order below
     * does not matter, because the Builder stores each value by field.
     */
    public static Form fromCursor(@Nullable Cursor c) {
        // date is read with getLong and boxed, so it arrives as a non-null Long and
        // toContentValues keeps it instead of stamping the current time.
        return new Form.Builder()
                .setId(c.getLong(c.getColumnIndex("_id")))
                .setDisplayName(c.getString(c.getColumnIndex("displayName")))
                .setDescription(c.getString(c.getColumnIndex("description")))
                .setJrFormId(c.getString(c.getColumnIndex("jrFormId")))
                .setJrVersion(c.getString(c.getColumnIndex("jrVersion")))
                .setFormFilePath(c.getString(c.getColumnIndex("formFilePath")))
                .setSubmissionUri(c.getString(c.getColumnIndex("submissionUri")))
                .setBase64RSAPublicKey(c.getString(c.getColumnIndex("base64RsaPublicKey")))
                .setDisplaySubtext(c.getString(c.getColumnIndex("displaySubtext")))
                .setMd5Hash(c.getString(c.getColumnIndex("md5Hash")))
                .setDate(c.getLong(c.getColumnIndex("date")))
                .setJrCacheFilePath(c.getString(c.getColumnIndex("jrcacheFilePath")))
                .setFormMediaPath(c.getString(c.getColumnIndex("formMediaPath")))
                .setLanguage(c.getString(c.getColumnIndex("language")))
                .setClsaCategory(c.getString(c.getColumnIndex("clsaCategory")))
                .setCommunicationStrategy(c.getString(c.getColumnIndex("communication_strategy")))
                .setClsaFormType(c.getString(c.getColumnIndex("clsaFormType")))
                .setClsaVersion(c.getString(c.getColumnIndex("clsaversion")))
                .setClsaRegion(c.getString(c.getColumnIndex("region")))
                .setClsaRegionShowIn(c.getString(c.getColumnIndex("show_in")))
                .setClsaRegionShowOut(c.getString(c.getColumnIndex("show_out")))
                .setRuleFile(c.getString(c.getColumnIndex("rule_file")))
                .setItemsCsvFile(c.getString(c.getColumnIndex("items_csv_file")))
                .setHidden(Boolean.parseBoolean(c.getString(c.getColumnIndex("soft_delete"))))
                .setProcessingFile(c.getString(c.getColumnIndex("clsaProcessingFile")))
                .build();
    }

    /**
     * Set only through the constructor, the builder or fromCursor's _id column; toContentValues
     * does not put it into the values.
     */
    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(@Nullable String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJrFormId() {
        return jrFormId;
    }

    public void setJrFormId(@Nullable String jrFormId) {
        this.jrFormId = jrFormId;
    }

    public String getJrVersion() {
        return jrVersion;
    }

    public void setJrVersion(String jrVersion) {
        this.jrVersion = jrVersion;
    }

    /**
     * After toContentValues this returns the absolute form of the path, because that call rewrites
     * the field.
     */
    @Nullable
    public String getFormFilePath() {
        return formFilePath;
    }

    public void setFormFilePath(@Nullable String formFilePath) {
        this.formFilePath = formFilePath;
    }

    public String getSubmissionUri() {
        return submissionUri;
    }

    public void setSubmissionUri(String submissionUri) {
        this.submissionUri = submissionUri;
    }

    public String getBase64RSAPublicKey() {
        return base64RSAPublicKey;
    }

    public void setBase64RSAPublicKey(String base64RSAPublicKey) {
        this.base64RSAPublicKey = base64RSAPublicKey;
    }

    @Nullable
    public String getDisplaySubtext() {
        return displaySubtext;
    }

    public void setDisplaySubtext(@Nullable String displaySubtext) {
        this.displaySubtext = displaySubtext;
    }

    /**
     * Null until set or until toContentValues hashes the form file.
     */
    @Nullable
    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(@Nullable String md5Hash) {
        this.md5Hash = md5Hash;
    }

    /**
     * Null until set or until toContentValues stamps the current time; a form built by fromCursor
     * always has a value here.
     */
    @Nullable
    public Long getDate() {
        return date;
    }

    public void setDate(@Nullable Long date) {
        this.date = date;
    }

    /**
     * When null, toContentValues derives this from the cache directory and the MD5 hash and stores
     * the result here.
     */
    @Nullable
    public String getJrCacheFilePath() {
        return jrCacheFilePath;
    }

    public void setJrCacheFilePath(@Nullable String jrCacheFilePath) {
        this.jrCacheFilePath = jrCacheFilePath;
    }

    /**
     * When null, toContentValues derives this from the absolute form file path and stores the
     * result here.
     */
    @Nullable
    public String getFormMediaPath() {
        return formMediaPath;
    }

    public void setFormMediaPath(@Nullable String formMediaPath) {
        this.formMediaPath = formMediaPath;
    }

    /**
     * Read from the language column by fromCursor; toContentValues does not put it into the
     * values.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getClsaCategory() {
        return clsaCategory;
    }

    public void setClsaCategory(String clsaCategory) {
        this.clsaCategory = clsaCategory;
    }

    public String getCommunicationStrategy() {
        return communicationStrategy;
    }

    public void setCommunicationStrategy(String communicationStrategy) {
        this.communicationStrategy = communicationStrategy;
    }

    public String getClsaFormType() {
        return clsaFormType;
    }

    public void setClsaFormType(String clsaFormType) {
        this.clsaFormType = clsaFormType;
    }

    public String getClsaVersion() {
        return clsaVersion;
    }

    public void setClsaVersion(String clsaVersion) {
        this.clsaVersion = clsaVersion;
    }

    public String getClsaRegion() {
        return clsaRegion;
    }

    public void setClsaRegion(String clsaRegion) {
        this.clsaRegion = clsaRegion;
    }

    public String getClsaRegionShowIn() {
        return clsaRegionShowIn;
    }

    public void setClsaRegionShowIn(String clsaRegionShowIn) {
        this.clsaRegionShowIn = clsaRegionShowIn;
    }

    public String getClsaRegionShowOut() {
        return clsaRegionShowOut;
    }

    public void setClsaRegionShowOut(String clsaRegionShowOut) {
        this.clsaRegionShowOut = clsaRegionShowOut;
    }

    public String getRuleFile() {
        return ruleFile;
    }

    public void setRuleFile(String ruleFile) {
        this.ruleFile = ruleFile;
    }

    public String getItemsCsvFile() {
        return itemsCsvFile;
    }

    public void setItemsCsvFile(String itemsCsvFile) {
        this.itemsCsvFile = itemsCsvFile;
    }

    /**
     * Set only from the soft_delete column, the builder or this class's setter; toContentValues
     * does not put it into the values.
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getProcessingFile() {
        return processingFile;
    }

    public void setProcessingFile(String processingFile) {
        this.processingFile = processingFile;
    }

    /**
     * Builds the column map for this form. As a side effect it updates formFilePath, date,
     * md5Hash, jrCacheFilePath and formMediaPath on this instance, so a second call gives the same
     * paths and date but hashes the file again. It reads the form file from disk to hash it.
     */
    @Nullable
    public ContentValues toContentValues() {
        // Checked first because the absolute path, hash and media path below all come from it; a
        // null path throws IllegalArgumentException before any values are built.
        if (formFilePath == null) {
            throw new IllegalArgumentException("formFilePath must be specified.");
        }

        ContentValues values = new ContentValues();
        values.put("displayName", this.displayName);
        values.put("description", this.description);
        values.put("jrFormId", this.jrFormId);
        values.put("jrVersion", this.jrVersion);
        values.put("submissionUri", this.submissionUri);
        values.put("base64RsaPublicKey", this.base64RSAPublicKey);

        // A relative path such as forms/a.xml is resolved against the process working directory,
        // giving for example /x/forms/a.xml. The field is replaced so that the stored path and the
        // media path below both use the absolute form.
        File formFile = new File(formFilePath);
        formFilePath = formFile.getAbsolutePath();

        values.put("formFilePath", formFilePath);
        // Only an unset date is stamped, so an update keeps the form's original timestamp.
        if (date == null) {
            date = System.currentTimeMillis();
        }
        values.put("date", date);
        // Must run before jrCacheFilePath is built, because the default cache file name comes from
        // this hash.
        md5Hash = FileUtils.getMd5Hash(formFile);
        values.put("md5Hash", md5Hash);
        if (jrCacheFilePath == null) {
            // Example: a hash of abc123 gives CACHE_PATH/abc123.formdef, so forms whose files have
            // identical contents get the same cache name.
            jrCacheFilePath = Collect.CACHE_PATH + File.separator + md5Hash + ".formdef";
        }
        values.put("jrcacheFilePath", jrCacheFilePath);
        if (formMediaPath == null) {
            // Cuts at the last dot anywhere in the absolute path and appends -media, so
            // /x/forms/a.xml gives /x/forms/a-media. With no dot at all, lastIndexOf returns -1
            // and substring throws StringIndexOutOfBoundsException.
            formMediaPath = formFilePath.substring(0, formFilePath.lastIndexOf(".")) + "-media";
        }
        values.put("formMediaPath", formMediaPath);
        // Left out when null rather than put as null, so on an update the existing column value is
        // not touched.
        if (this.displaySubtext != null) {
            values.put("displaySubtext", this.displaySubtext);
        }

        // This line and those below replace some null fields with fixed text: category "Not
        // Categorized", region "", show_in and show_out "true", and rule_file "none". The other
        // columns are put as they are, null included.
        values.put("clsaCategory", this.clsaCategory == null ? "Not Categorized" : this.clsaCategory);

        values.put("clsaFormType", this.clsaFormType);

        // The field is processingFile but the column is clsaProcessingFile; fromCursor reads the
        // same column name.
        values.put("clsaProcessingFile", this.processingFile);

        values.put("communication_strategy", this.communicationStrategy);

        values.put("clsaversion", this.clsaVersion);
        values.put("region", this.clsaRegion == null ? "" : this.clsaRegion);
        values.put("show_in", this.clsaRegionShowIn == null ? "true" : this.clsaRegionShowIn);
        values.put("show_out", this.clsaRegionShowOut == null ? "true" : this.clsaRegionShowOut);

        values.put("rule_file", this.ruleFile == null ? "none" : this.ruleFile);
        values.put("items_csv_file", this.itemsCsvFile);

        return values;
    }

    /**
     * Collects fields one setter at a time, each returning this for chaining. Any setter not
     * called leaves Java's default: null for objects, 0 for id and false for hidden.
     */
    public static class Builder {
        private long id;
        @Nullable private String displayName;
        private String description;
        @Nullable private String jrFormId;
        private String jrVersion;
        @Nullable private String formFilePath;
        private String submissionUri;
        private String base64RSAPublicKey;
        @Nullable private String displaySubtext;
        @Nullable private String md5Hash;
        private Long date;
        @Nullable private String jrCacheFilePath;
        @Nullable private String formMediaPath;
        private String language;
        private String clsaCategory;
        private String clsaFormType;
        private String communicationStrategy;
        private String clsaVersion;
        private String clsaRegion;
        private String clsaRegionShowIn;
        private String clsaRegionShowOut;
        private String ruleFile;
        private String itemsCsvFile;
        private boolean hidden;
        private String processingFile;

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setJrFormId(@Nullable String jrFormId) {
            this.jrFormId = jrFormId;
            return this;
        }

        public Builder setJrVersion(String jrVersion) {
            this.jrVersion = jrVersion;
            return this;
        }

        /**
         * Must be non-null for toContentValues on the built form, which throws otherwise.
         */
        public Builder setFormFilePath(@Nullable String formFilePath) {
            this.formFilePath = formFilePath;
            return this;
        }

        public Builder setSubmissionUri(String submissionUri) {
            this.submissionUri = submissionUri;
            return this;
        }

        public Builder setBase64RSAPublicKey(String base64RSAPublicKey) {
            this.base64RSAPublicKey = base64RSAPublicKey;
            return this;
        }

        public Builder setDisplaySubtext(@Nullable String displaySubtext) {
            this.displaySubtext = displaySubtext;
            return this;
        }

        /**
         * Any value given here is replaced when toContentValues hashes the form file.
         */
        public Builder setMd5Hash(@Nullable String md5Hash) {
            this.md5Hash = md5Hash;
            return this;
        }

        /**
         * A null date makes toContentValues stamp the current time on the built form.
         */
        public Builder setDate(@Nullable Long date) {
            this.date = date;
            return this;
        }

        public Builder setJrCacheFilePath(@Nullable String jrCacheFilePath) {
            this.jrCacheFilePath = jrCacheFilePath;
            return this;
        }

        public Builder setFormMediaPath(@Nullable String formMediaPath) {
            this.formMediaPath = formMediaPath;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setClsaCategory(String clsaCategory) {
            this.clsaCategory = clsaCategory;
            return this;
        }

        public Builder setCommunicationStrategy(String communicationStrategy) {
            this.communicationStrategy = communicationStrategy;
            return this;
        }

        public Builder setClsaFormType(String clsaFormType) {
            this.clsaFormType = clsaFormType;
            return this;
        }

        public Builder setClsaVersion(String clsaVersion) {
            this.clsaVersion = clsaVersion;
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

        public Builder setRuleFile(String ruleFile) {
            this.ruleFile = ruleFile;
            return this;
        }

        public Builder setItemsCsvFile(String itemsCsvFile) {
            this.itemsCsvFile = itemsCsvFile;
            return this;
        }

        /**
         * Stored as a boolean here, but fromCursor derives it from the text of the soft_delete
         * column.
         */
        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setProcessingFile(String processingFile) {
            this.processingFile = processingFile;
            return this;
        }

        /**
         * Copies the current values into a new Form and keeps no link to it, so changing or
         * reusing the builder afterwards does not alter forms already built.
         */
        public Form build() {
            return new Form(id, displayName, description, jrFormId, jrVersion, formFilePath, submissionUri, base64RSAPublicKey, displaySubtext, md5Hash, date, jrCacheFilePath, formMediaPath, language, clsaCategory, clsaFormType, communicationStrategy, clsaVersion, clsaRegion, clsaRegionShowIn, clsaRegionShowOut, ruleFile, itemsCsvFile, hidden, processingFile);
        }
    }
}
