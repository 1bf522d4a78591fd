/*
 * Base type for form fields that each turn the full map of answers into one output string, plus a
 * factory that builds the right subclass from a type name. Each instance carries a numeric type
 * code, an enabled flag and an optional flag that subclasses set through the two constructors.
 * create first chooses a family from encodingType and, for encodingTypes 1 and 2, from whether the
 * template has a placeholder named by the description. It then matches the trimmed, lowercased
 * type name within that family. Names that belong to the other family produce null after a debug
 * log, unknown names throw, and callers must handle the null result.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;

import java.util.Map;

public abstract class FormField {

    /**
     * These share their values with TYPE_CODE_20 and TYPE_CODE_21, so getType cannot tell them
     * apart.
     */
    public static final int TYPE_CODE_20_ALT = 20;
    public static final int TYPE_CODE_21_ALT = 21;

    protected static final String FIXED_TYPE = "fixed";

    /**
     * Type names are compared after trimming and lowercasing, so " RAW " selects the same field as
     * "raw".
     */
    public static final String RAW_TYPE = "raw";
    public static final String MULTI_TYPE = "multi";
    public static final String MULTI_DYNAMIC_TYPE = "multi_dynamic";
    public static final String RANGE_TYPE = "range";
    public static final String SUBSTRING_TYPE = "substring";
    public static final String SUM_TYPE = "sum";
    public static final String SUM_FLOAT_TYPE = "sum_float";
    public static final String UPDATE_TYPE = "update";
    public static final String UPDATE_TABLE_TYPE = "update_table";
    public static final String NOT_EXISTS_TYPE = "not_exists";

    public static final String UTC_TYPE = "utc";
    public static final String REPLACE_TYPE="replace";
    public static final String COORD_TYPE = "coord";
    public static final String GROUP_TYPE = "group";
    public static final String DATE_TYPE = "date";

    /**
     * Names in this group are built only by create's binary branch; the conventional branch
     * accepts them silently and returns null.
     */
    public static final String BINARY_NUMBER_TYPE = "binary_number";
    public static final String BINARY_DATE_TYPE = "binary_date";
    public static final String BINARY_LAT_TYPE = "binary_lat";
    public static final String BINARY_LON_TYPE = "binary_lon";
    public static final String BINARY_MULTI_TYPE = "binary_multi";
    public static final String BINARY_CODE_TYPE = "binary_code";
    public static final String BINARY_ASCII_TYPE = "binary_ascii";
    public static final String BINARY_SIGN_TYPE = "binary_sign";
    public static final String BINARY_LAT_MULTI_TYPE = "binary_lat_multi";
    public static final String BINARY_LON_MULTI_TYPE = "binary_lon_multi";
    public static final String BINARY_SPECIES_TYPE = "binary_species";
    public static final String BINARY_ENCODING_TYPE = "binary_encoding";
    public static final String BINARY_VIETNAM_ZONE_TYPE = "binary_vietnam_zone";

    /**
     * Numeric codes stored by the constructors and returned by getType; for example, DateField
     * passes TYPE_CODE_23 and SumFloatField passes TYPE_CODE_5.
     */
    public static final int TYPE_CODE_0 = 0;
    public static final int TYPE_CODE_1 = 1;
    public static final int TYPE_CODE_2 = 2;
    public static final int TYPE_CODE_3 = 3;
    public static final int TYPE_CODE_4 = 4;
    public static final int TYPE_CODE_5 = 5;
    public static final int TYPE_CODE_6 = 6;
    public static final int TYPE_CODE_7 = 7;
    public static final int TYPE_CODE_8 = 8;
    public static final int TYPE_CODE_9 = 9;
    public static final int TYPE_CODE_10 = 10;
    public static final int TYPE_CODE_11 = 11;
    public static final int TYPE_CODE_12 = 12;
    public static final int TYPE_CODE_13 = 13;
    public static final int TYPE_CODE_14 = 14;
    public static final int TYPE_CODE_15 = 15;
    public static final int TYPE_CODE_16 = 16;
    public static final int TYPE_CODE_17 = 17;
    public static final int TYPE_CODE_18 = 18;
    public static final int TYPE_CODE_19 = 19;
    public static final int TYPE_CODE_20 = 20;
    public static final int TYPE_CODE_21 = 21;
    public static final int TYPE_CODE_22 = 22;
    public static final int TYPE_CODE_23 = 23;

    /**
     * Each of these equals an existing TYPE_CODE value, so comparing by code treats them as the
     * same type.
     */
    public static final int TYPE_CODE_9_ALT = 9;
    public static final int TYPE_CODE_10_ALT = 10;
    protected static final int TYPE_CODE_0_PROTECTED = 0;
    protected static final int TYPE_CODE_2_PROTECTED = 2;
    protected static final int TYPE_CODE_3_PROTECTED = 3;

    /**
     * Set only through the constructors; getType exposes it.
     */
    protected int fieldType;
    protected boolean enabled = true;
    protected boolean optional;

    private static final String LOG_TAG = "FormField";



    /**
     * Fields built with this constructor are never optional.
     */
    protected FormField(int type) {
        fieldType = type;
        optional = false;
    }

    protected FormField(int type, boolean optional) {
        fieldType = type;
        this.optional = optional;
    }

    public static FormField create(String fieldType, String description, int encodingType, FormProcessorTemplate template) throws FormProcessingException {
        if (fieldType == null) throw new FormProcessingException("Null field type");
        // The untouched name is kept so the error message shows what the caller passed, not the
        // normalized form.
        String requestedType = fieldType;
        fieldType = fieldType.trim().toLowerCase();
        // The conventional family is used when encodingType is 0, or when it is 1 or 2 and the
        // template has a placeholder whose name equals the description. A null template sends
        // encodingTypes 1 and 2 to the binary branch. Any encodingType other than 0, 1 or 2 falls
        // through to return null without an error.
        if ((encodingType == 0) || (((encodingType == 1) || (encodingType == 2)) && (template != null) && (template.getPlaceholderNames().contains(description)))) {
            //Conventional Field or
            //Binary template, but compilation required.
            //Use conventional fields for all of these.
            if (fieldType.equals(RAW_TYPE)) {
                return new ValueField(description);
            } else if (fieldType.equals(MULTI_TYPE)) {
                return new ConditionTableField(description);
            } else if (fieldType.equals(MULTI_DYNAMIC_TYPE)) {
                return new BooleanConditionField(description);
            } else if (fieldType.equals(RANGE_TYPE)) {
                return new RangeField(description);
            } else if (fieldType.equals(SUBSTRING_TYPE)) {
                return new SubstringField(description);
            } else if (fieldType.equals(SUM_TYPE)) {
                return new SumField(description);
            } else if (fieldType.equals(SUM_FLOAT_TYPE)) {
                return new SumFloatField(description);
            } else if (fieldType.equals(NOT_EXISTS_TYPE)) {
                return new NotExistsField(description);
            } else if (fieldType.equals(UTC_TYPE)) {
                return new UtcDateField(description);
            } else if (fieldType.equals(REPLACE_TYPE)) {
                return new ReplaceField(description);
            } else if (fieldType.equals(COORD_TYPE)) {
                return new CoordinatesField(description);
            } else if (fieldType.equals(GROUP_TYPE)) {
                return new RepeatingGroupField(description);
            } else if (fieldType.equals(DATE_TYPE)) {
                return new DateField(description);
            } else if (!fieldType.equals(BINARY_NUMBER_TYPE) &&
                    !fieldType.equals(BINARY_DATE_TYPE) &&
                    !fieldType.equals(BINARY_LAT_TYPE) &&
                    !fieldType.equals(BINARY_LON_TYPE) &&
                    !fieldType.equals(BINARY_MULTI_TYPE) &&
                    !fieldType.equals(BINARY_CODE_TYPE) &&
                    !fieldType.equals(BINARY_ASCII_TYPE) &&
                    !fieldType.equals(BINARY_SIGN_TYPE) &&
                    !fieldType.equals(BINARY_LAT_MULTI_TYPE) &&
                    !fieldType.equals(BINARY_SPECIES_TYPE) &&
                    !fieldType.equals(BINARY_ENCODING_TYPE) &&
                    !fieldType.equals(BINARY_VIETNAM_ZONE_TYPE) &&
                    !fieldType.equals(UPDATE_TYPE) &&
                    !fieldType.equals(UPDATE_TABLE_TYPE) &&
                    !fieldType.equals(BINARY_LON_MULTI_TYPE)) {
                throw new FormProcessingException("Bad conventional field type: " + requestedType);
            } else AppLogger.debug(LOG_TAG, "normal ignore");
        } else if ((encodingType == 1) ||
                   (encodingType == 2)) {
            //Binary field
            if (fieldType.equals(BINARY_NUMBER_TYPE)) {
                return new BinaryNumberField(description);
            } else if (fieldType.equals(BINARY_DATE_TYPE)) {
                return new BinaryDateField(description);
            } else if (fieldType.equals(BINARY_LAT_TYPE)) {
                return new BinaryLatField(description);
            } else if (fieldType.equals(BINARY_LON_TYPE)) {
                return new BinaryLonField(description);
            } else if (fieldType.equals(BINARY_MULTI_TYPE)) {
                return new BinaryMultiField(description);
            } else if (fieldType.equals(BINARY_CODE_TYPE)) {
                return new BinaryCodeField(description);
            } else if (fieldType.equals(BINARY_SIGN_TYPE)) {
                return new BinarySignField(description);
            } else if (fieldType.equals(BINARY_LAT_MULTI_TYPE)) {
                return new BinaryLatMultiField(description);
            } else if (fieldType.equals(BINARY_LON_MULTI_TYPE)) {
                return new BinaryLonMultiField(description);
            } else if (fieldType.equals(BINARY_ASCII_TYPE)) {
                return new BinaryAsciiField(description);
            } else if (fieldType.equals(BINARY_ENCODING_TYPE)) {
                return new BinaryEncodingField(description);
            } else if (fieldType.equals(BINARY_SPECIES_TYPE)) {
                return new BinarySpeciesField(description);
            } else if (fieldType.equals(BINARY_VIETNAM_ZONE_TYPE)) {
                return new VietnamZoneField(description);
            } else if (!fieldType.equals(RAW_TYPE) && !fieldType.equals(MULTI_TYPE)
                    && !fieldType.equals(RANGE_TYPE) && !fieldType.equals(SUBSTRING_TYPE)
                    && !fieldType.equals(SUM_TYPE) && !fieldType.equals(SUM_FLOAT_TYPE)
                    && !fieldType.equals(UPDATE_TYPE) && !fieldType.equals(UPDATE_TABLE_TYPE)
                    && !fieldType.equals(UPDATE_TABLE_TYPE)
                    && !fieldType.equals(UTC_TYPE) && !fieldType.equals(REPLACE_TYPE)
                    && !fieldType.equals(COORD_TYPE) && !fieldType.equals(GROUP_TYPE)
                    && !fieldType.equals(MULTI_DYNAMIC_TYPE)
                    && !fieldType.equals(NOT_EXISTS_TYPE)
                    && !fieldType.equals(DATE_TYPE)
                    ) {
                throw new FormProcessingException("Bad binary field type: " + requestedType);
            } else AppLogger.debug(LOG_TAG, "binary ignore");

        }
        // Reached for ignored names and for encodingType values outside 0 to 2, so a null result
        // means "no field to add" rather than failure.
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOptional() {
        return optional;
    }

    public int getType() {
        return fieldType;
    }

    /**
     * The flag is only stored and reported; nothing in this class checks it before render.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Receives every answer keyed by field name. Implementations shown here return an empty string
     * when nothing usable is found.
     */
    public abstract String render(Map<String, String> allFields) throws FormProcessingException;

}
