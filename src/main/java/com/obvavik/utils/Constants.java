/*
 * Shared literal values: punctuation strings, defaults, time spans in milliseconds, HTTP status
 * codes and methods, SQL keywords, intent extra names and location keys. Several names share one
 * value.
 */
package com.obvavik.utils;

public class Constants {

	public static final String EMPTY = "";
	public static final String SPACE = " ";
	public static final String NEWLINE = "\n";
	public static final String SLASH = "/";
	public static final String COMMA = ",";
	public static final String DOLLAR = "$";
	public static final String PERCENT = "%";
	/**
	 * EQUALS and EQUALS_SIGN hold the same text, as do AMPERSAND and PARAM_SEPARATOR, and SLASH
	 * and PATH_SEPARATOR.
	 */
	public static final String EQUALS = "=";
	public static final String AMPERSAND = "&";
	public static final String PLUS = "+";
	/**
	 * The four-letter text null, not a null reference.
	 */
	public static final String NULL_STRING = "null";
	public static final String EMPTY_STRING = "";
	public static final String STRING_YES = "yes";
	public static final String STRING_NO = "no";
	public static final String STRING_TRUE = "true";
	public static final String STRING_FALSE = "false";
	public static final String STRING_ZERO = "0";
	public static final String STRING_ONE = "1";
	public static final String OPEN_PARENTHESIS = "(";
	public static final String CLOSE_PARENTHESIS = ")";
	public static final String ELLIPSIS = "...";
	/**
	 * A lower-case charset name; Java charset lookups ignore case, so it resolves the same as
	 * UTF-8.
	 */
	public static final String UTF8_ENCODING = "utf-8";
	public static final String QUERY_START = "?";
	public static final String PARAM_SEPARATOR = "&";
	public static final String EQUALS_SIGN = "=";
	public static final String MIME_TEXT_XML = "text/xml";
	public static final String MIME_TEXT_HTML = "text/html";
	public static final String PATH_SEPARATOR = "/";

	public static final String DEFAULT_STRING_ZERO = "0";

	public static final int INT_ZERO = 0;
	public static final int INT_ONE = 1;
	public static final int INT_MINUS_ONE = -1;
	/**
	 * int forms of millisecond spans: 10 * 60000 is 600000 and 60 * 60000 is 3600000, both well
	 * inside int range.
	 */
	public static final int INT_THREE_MINUTES_MILLIS = 180000;
	public static final int INT_TEN_MINUTES_MILLIS = 10 * 60000;
	public static final int INT_ONE_MINUTE_MILLIS = 60000;
	public static final int INT_ONE_HOUR_MILLIS = 60 * 60000;

	public static final int DEFAULT_INT_ZERO = 0;
	public static final int DEFAULT_INT_ONE = 1;

	public static final boolean DEFAULT_TRUE = true;
	public static final boolean DEFAULT_FALSE = false;

	/**
	 * The L on the first factor makes each product long arithmetic. THIRTY_DAYS_MILLIS is 30 × 24
	 * × 60 × 60 × 1000 = 2,592,000,000, which is above the int maximum of 2,147,483,647 and would
	 * overflow without it.
	 */
	public static final long THIRTY_SECONDS_MILLIS = 30L * 1000;
	public static final long TEN_SECONDS_MILLIS = 10L * 1000;
	public static final long THREE_MINUTES_MILLIS = 3L * 60 * 1000;
	public static final long TWO_MINUTES_MILLIS = 2L * 60 * 1000;
	public static final long TEN_MINUTES_MILLIS = 10L * 60 * 1000;
	public static final long ONE_MINUTE_MILLIS = 60L * 1000;
	public static final long FIVE_MINUTES_MILLIS = 5L * 60 * 1000;
	public static final long ONE_HOUR_MILLIS = 60L * 60 * 1000;
	public static final long FIFTEEN_MINUTES_MILLIS = 15L * 60 * 1000;
	public static final long TWENTY_MINUTES_MILLIS = 20L * 60 * 1000;
	public static final long THIRTY_MINUTES_MILLIS = 30L * 60 * 1000;
	public static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;
	public static final long ONE_WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;
	public static final long THIRTY_DAYS_MILLIS = 30L * 24 * 60 * 60 * 1000;
	public static final long LONG_ZERO = 0;

	public static final double DOUBLE_ZERO = 0d;

	public static final float DISTANCE_FIVE_HUNDRED_METERS = 500.0f;
	public static final float DISTANCE_TEN_METERS = 10.0f;

	public static final String LOGICAL_AND = "AND";

	/**
	 * The character classes hold only upper-case letters, so lower-case addresses match only when
	 * the pattern is compiled case-insensitively; the part after the last dot must be 2 to 4
	 * letters.
	 */
	public static final String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";

	public static final String HEADER_ACCEPT = "Accept";

	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";

	/**
	 * SQL_AND has the same text as LOGICAL_AND.
	 */
	public static final String SQL_OR = "OR";
	public static final String SQL_AND = "AND";
	public static final String SQL_DISTINCT = "DISTINCT";
	public static final String SQL_ASC = "ASC";
	public static final String SQL_DESC = "DESC";
	public static final String SQL_LIMIT = "LIMIT";
	public static final String SQL_COLLATE_NOCASE = "COLLATE NOCASE";

	/**
	 * The SERVICE_ keys here and the EXTRA_ keys below have different values and are not
	 * interchangeable.
	 */
	public static final String EXTRA_SERVICE_INTENT_ACTION = "SERVICE_INTENT_ACTION";
	public static final String EXTRA_SERVICE_RESULT_RECEIVER = "SERVICE_RESULT_RECEIVER";
	public static final String EXTRA_SERVICE_REQUEST_CODE = "SERVICE_REQUEST_CODE";
	public static final String EXTRA_SERVICE_ERROR_RESPONSE = "SERVICE_ERROR_RESPONSE";

	public static final int CODE_ONE = 1;
	public static final int CODE_TWO = 2;
	public static final int CODE_THREE = 3;

	public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
	public static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";
	public static final String EXTRA_RESPONSE_CODE = "EXTRA_RESPONSE_CODE";
	public static final String EXTRA_RESPONSE_MESSAGE = "EXTRA_RESPONSE_MESSAGE";

	/**
	 * Codes from HTTP_OK up to below HTTP_MULTIPLE_CHOICES form the 2xx success range, which
	 * includes HTTP_CUSTOM_OK.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_CUSTOM_OK = 210;
	public static final int HTTP_MULTIPLE_CHOICES = 300;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_SERVER_ERROR = 500;

	/**
	 * Each value carries a KEY_ prefix while the constant name ends in _KEY, so the text differs
	 * from the name.
	 */
	public static final String LATITUDE_KEY = "KEY_LATITUDE";
	public static final String LONGITUDE_KEY = "KEY_LONGITUDE";
	public static final String ACCURACY_KEY = "KEY_ACCURACY";
	public static final String HAS_NETWORK_KEY = "KEY_HASNETWORK";
	public static final String HAS_GPS_KEY = "KEY_HASGPS";
	public static final String OVERDRIVE_KEY = "KEY_OVERDRIVE";
}
