/*
 * Action holds the settings of one dynamic-logic action as plain string fields. Each field is
 * filled through its setter, which stores the value without checks, and is read back through its
 * getter. Alongside sit constant word lists for types, scopes, alert methods, property methods and
 * shared-preference operations. Most getters return the stored value as is, so they can return
 * null. The location id getters, getPropertyMethod and getDecimalId instead fall back to a default
 * when nothing usable is stored. createEvaluationResult hands this action, paired with true, to a
 * new EvaluationResult.
 */
package org.raltalor.collect.android.logic.dynamic;

/**
 * Define the operation to execute if an action is triggered.
 */
public class Action {

    // Action types
    public static final String TYPE_HIDE = "hide";
    public static final String TYPE_DISABLE = "disable";
    public static final String TYPE_PROPERTY = "property";
    public static final String TYPE_ALERT_USER = "alertUser";
    public static final String TYPE_POPULATE = "populate";
    public static final String TYPE_PRE_POPULATE = "prepopulate";
    public static final String TYPE_SPECIES_CALCULATION = "species_calculation";
    public static final String TYPE_NEW_FORM = "newForm";
    public static final String TYPE_MODIFY_FORM = "modifyForm";
    public static final String TYPE_HIDE_FORM = "hideForm";
    public static final String TYPE_PRE_POPULATE_LOCATION = "prepopulatelocation";
    public static final String TYPE_PRE_POPULATE_MAURITANIA_ZONE = "prepopulateMauritania";

    /**
     * These are values to compare getScope() and getAlertMethod() results against. Nothing in this
     * class checks that a stored scope or alert method is one of them.
     */
    public static final String SCOPE_FORM = "form";
    public static final String SCOPE_APP = "app";
    public static final String SCOPE_TRIP = "trip";
    public static final String SCOPE_INSTANCE = "instance";
    public static final String ALERT_METHOD_TOAST = "toast";
    public static final String ALERT_METHOD_DIALOG = "dialog";
    public static final String LAT_LON_NA = "n/a";

    /**
     * getDecimalId returns this value when mDecimalId is null or does not parse as an int. It is
     * kept as a String so callers get the same type in both cases.
     */
    public static final String DEFAULT_DECIMAL_ID = "4";
    public static final String DEFAULT_LAT_ID = "Lat";
    public static final String DEFAULT_LON_ID = "Lon";
    public static final String DEFAULT_LAT_DEG_ID = "Lat_deg";
    public static final String DEFAULT_LON_DEG_ID = "Lon_deg";
    public static final String DEFAULT_LAT_HEM_ID = "Lat_hem";
    public static final String DEFAULT_LON_HEM_ID = "Lon_hem";
    public static final String DEFAULT_LAT_MIN_ID = "Lat_min";
    public static final String DEFAULT_LON_MIN_ID = "Lon_min";
    public static final String DEFAULT_LAT_SEC_ID = "Lat_sec";
    public static final String DEFAULT_LON_SEC_ID = "Lon_sec";

    /**
     * The class has no constructor, so every String field starts as null. A field stays null until
     * its setter is called.
     */
    protected String mType;
    protected String mScope;
    protected String mFormId;
    protected String mQuestionId;
    /**
     * This is stored as one raw string, separate from mQuestionId; this class never splits or
     * parses it.
     */
    protected String mQuestionIds;
    protected String mExceptions;
    protected String mOptions;
    protected String mAnswerValue;
    protected String mRuleId;

    // Shared preferences values and operation
    protected String mSharedPrefsKeyPrefix;
    protected String mSharedPrefsValuesSuffix;
    protected String mSharedPrefsMultiplierSuffix;
    /**
     * getPrefsOperation applies no default, so it returns null when unset. The OPERATION_*
     * constants at the end of the class list the expected values.
     */
    protected String mPrefsOperation;

    // Alert user
    protected String mAlertText;
    protected String mAlertMethod;
    /**
     * This is held as a String rather than a boolean and exposed through
     * getAlertBlockingStatus/setAlertBlockingStatus.
     */
    protected String mBlocking;

    // Assign property value
    protected String mPropertyKey;
    /**
     * A null value here reads back as METHOD_SAVE through getPropertyMethod.
     */
    protected String mPropertyMethod;
    protected String mPropertyValue;

    // Location question ids
    protected String mLatId;
    protected String mLonId;
    protected String mLatDegId;
    protected String mLatHemId;
    protected String mLonDegId;
    protected String mLonHemId;
    protected String mLatMinId;
    protected String mLonMinId;
    protected String mLatSecId;
    protected String mLonSecId;

    protected String mRegion;

    /**
     * This may hold any string; whether it is an integer is checked only when getDecimalId reads
     * it.
     */
    protected String mDecimalId;

    protected String mDatetimeId;
    protected String mTimezoneId;

    /**
     * This defaults to false until setDisable is called.
     */
    protected boolean mDisable;

    /**
     * This defaults to 0 until setLineNumber is called. The class only stores it and never uses it
     * in any logic.
     */
    protected int lineNumber;

    /**
     * Each call builds a new EvaluationResult from the constant true and this action.
     */
    public EvaluationResult createEvaluationResult() {
        return new EvaluationResult(true, this);
    }

    /** Getter for the 'type' attribute. */
    public String getType() {
        return mType;
    }

    /** Setter for the 'type' attribute. */
    public void setType(String type) {
        mType = type;
    }

    /** Getter for the 'formId' attribute. */
    public String getFormId() {
        return mFormId;
    }

    /** Setter for the 'formId' attribute. */
    public void setFormId(String formId) {
        mFormId = formId;
    }

    /** Getter for the 'questionId' attribute. */
    public String getQuestionId() {
        return mQuestionId;
    }

    /** Setter for the 'questionId' attribute. */
    public void setQuestionId(String questionId) {
        mQuestionId = questionId;
    }

    /** Getter for the 'ruleId' attribute. */
    public String getRuleId() {
        return mRuleId;
    }

    /** Setter for the 'ruleId' attribute. */
    public void setRuleId(String ruleId) {
        mRuleId = ruleId;
    }

    /** Getter for the 'questionIds' attribute. */
    public String getQuestionIds() {
        return mQuestionIds;
    }

    /** Setter for the 'questionIds' attribute. */
    public void setQuestionIds(String questionIds) {
        mQuestionIds = questionIds;
    }

    /** Getter for the 'scope' attribute. */
    public String getScope() {
        return mScope;
    }

    /** Setter for the 'scope' attribute. */
    public void setScope(String scope) {
        mScope = scope;
    }

    /** Getter for the 'options' attribute. */
    public String getOptions() {
        return mOptions;
    }

    /** Setter for the 'options' attribute. */
    public void setOptions(String options) {
        mOptions = options;
    }

    /** Getter for the 'answerValue' attribute. */
    public String getAnswerValue() {
        return mAnswerValue;
    }

    /** Setter for the 'answerValue' attribute. */
    public void setAnswerValue(String answerValue) {
        mAnswerValue = answerValue;
    }

    public String getSharedPrefsKeyPrefix() {
        return mSharedPrefsKeyPrefix;
    }

    public void setSharedPrefsKeyPrefix(String sharedPrefsKeyPrefix) {
        this.mSharedPrefsKeyPrefix = sharedPrefsKeyPrefix;
    }

    public String getSharedPrefsValuesSuffix() {
        return mSharedPrefsValuesSuffix;
    }

    public void setSharedPrefsValuesSuffix(String sharedPrefsValuesSuffix) {
        this.mSharedPrefsValuesSuffix = sharedPrefsValuesSuffix;
    }

    public String getSharedPrefsMultiplierSuffix() {
        return mSharedPrefsMultiplierSuffix;
    }

    public void setSharedPrefsMultiplierSuffix(String sharedPrefsMultiplierSuffix) {
        this.mSharedPrefsMultiplierSuffix = sharedPrefsMultiplierSuffix;
    }

    public String getPrefsOperation() {
        return mPrefsOperation;
    }

    public void setPrefsOperation(String prefsOperation) {
        this.mPrefsOperation = prefsOperation;
    }

    public String getLatId() {
        // If setLatId was never called, or was passed null, this returns "Lat". After
        // setLatId("GPS_lat") it returns "GPS_lat".
        return this.mLatId != null ? this.mLatId : DEFAULT_LAT_ID;
    }

    public void setLatId(String latId) {
        this.mLatId = latId;
    }

    public String getLonId() {
        return mLonId != null ? mLonId : DEFAULT_LON_ID;
    }

    public void setLonId(String lonId) {
        this.mLonId = lonId;
    }

    public String getExceptions() {
        return mExceptions;
    }

    public void setExceptions(String exceptions) {
        this.mExceptions = exceptions;
    }

    public void setLatDegId(String latDegId) {
        this.mLatDegId = latDegId;
    }

    public void setLonDegId(String lonDegId) {
        this.mLonDegId = lonDegId;
    }

    public String getLatDegId() {
        // The degree, hemisphere, minute and second getters below follow the same null-fallback
        // rule, each with its own DEFAULT_* constant.
        return this.mLatDegId != null ? this.mLatDegId : DEFAULT_LAT_DEG_ID;
    }

    public String getLatHemId() {
        return this.mLatHemId != null ? this.mLatHemId : DEFAULT_LAT_HEM_ID;
    }

    public void setLatHemId(String latHemId) {
        this.mLatHemId = latHemId;
    }

    public String getLonHemId() {
        return this.mLonHemId != null ? this.mLonHemId : DEFAULT_LON_HEM_ID;
    }

    public void setLonHemId(String lonHemId) {
        this.mLonHemId = lonHemId;
    }

    public String getLatMinId() {
        return this.mLatMinId != null ? this.mLatMinId : DEFAULT_LAT_MIN_ID;
    }

    public void setLatMinId(String latMinId) {
        this.mLatMinId = latMinId;
    }

    public String getLonDegId() {
        return this.mLonDegId != null ? this.mLonDegId : DEFAULT_LON_DEG_ID;
    }

    public String getLonMinId() {
        return this.mLonMinId != null ? this.mLonMinId : DEFAULT_LON_MIN_ID;
    }

    public void setLonMinId(String lonMinId) {
        this.mLonMinId = lonMinId;
    }

    public String getLonSecId() {
        return this.mLonSecId != null ? this.mLonSecId : DEFAULT_LON_SEC_ID;
    }

    public void setLonSecId(String lonSecId) {
        this.mLonSecId = lonSecId;
    }

    public String getLatSecId() {
        return this.mLatSecId != null ? this.mLatSecId : DEFAULT_LAT_SEC_ID;
    }

    public void setLatSecId(String latSecId) {
        this.mLatSecId = latSecId;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    public String getAlertText() {
        return mAlertText;
    }

    public void setAlertText(String alertText) {
        this.mAlertText = alertText;
    }

    public String getAlertBlockingStatus() {
        return this.mBlocking;
    }

    public void setAlertBlockingStatus(String blocking) {
        this.mBlocking = blocking;
    }

    public String getAlertMethod() {
        return mAlertMethod;
    }

    public void setAlertMethod(String alertMethod) {
        this.mAlertMethod = alertMethod;
    }

    public String getPropertyKey() {
        return mPropertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.mPropertyKey = propertyKey;
    }

    public String getPropertyValue() {
        return mPropertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.mPropertyValue = propertyValue;
    }

    public String getPropertyMethod() {
        // An unset method reads as METHOD_SAVE. That constant is declared near the end of the
        // class, which is legal for a static final field.
        return mPropertyMethod != null ? mPropertyMethod : METHOD_SAVE;
    }

    public void setPropertyMethod(String propertyMethod) {
        this.mPropertyMethod = propertyMethod;
    }

    public void setDecimalId(String decimalId) {
        mDecimalId = decimalId;
    }

    public String getDecimalId() {
        // The null check short-circuits before isInteger is called. For example, "2" and "-1" are
        // returned as is. "2.5", " 3" (with a leading space) and "99999999999" (out of int range)
        // all fail Integer.parseInt, so "4" is returned.
        return mDecimalId != null && isInteger(mDecimalId) ? mDecimalId : DEFAULT_DECIMAL_ID;
    }

    public void setDatetimeId(String datetimeId) {
        mDatetimeId = datetimeId;
    }

    public String getDatetimeId() {
        return mDatetimeId;
    }

    /**
     * This returns true only when Integer.parseInt accepts the whole string. That allows an
     * optional leading sign and rejects spaces, decimals and values outside the int range. It is
     * public and static, so it can be used without an instance.
     */
    public static boolean isInteger(String string) {
        try {
            // The parsed number is thrown away; only whether parseInt throws decides the result.
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setTimezoneId(String timezoneId) {
        mTimezoneId = timezoneId;
    }

    public String getTimezoneId() {
        return mTimezoneId;
    }

    public boolean getDisable() {
        return mDisable;
    }

    public void setDisable(boolean disable) {
        this.mDisable = disable;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    // Property methods
    public static final String METHOD_SAVE = "save";
    public static final String METHOD_GET = "get";
    public static final String METHOD_DELETE = "delete";

    // Shared preferences operations
    public static final String OPERATION_ADD = "add";
    public static final String OPERATION_SUBSTRACT = "substract";
    public static final String OPERATION_CLEAR = "clear";

}
