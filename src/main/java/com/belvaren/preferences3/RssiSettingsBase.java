/*
 * Declares the preference key names, the defaults and a set of final fields bound to those keys
 * through FieldBinding, one field per key. Fields whose binding names no source are the ones
 * RssiSettings reads from its multi-process preferences; those marked with RssiPreferences.class
 * are read from its RSSI store. The constructor gives each field the same default that the
 * matching no-argument getter in RssiSettings falls back to.
 */
package com.belvaren.preferences3;

import com.belvaren.annotations.FieldBinding;
import com.belvaren.prefs.RssiPreferences;

abstract public class RssiSettingsBase {

	/**
	 * Annotation arguments must be compile-time constants, which is why the keys are static final
	 * strings; RssiSettings repeats these literals, so renaming one here needs the same change
	 * there.
	 */
	private static final String KEY_REGULAR_POSITION_REPORTING = "SHARED_PREF_KEY_REGULAR_POSITION_REPORTING";
	private static final String KEY_REPORTING_FREQUENCY = "SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY";
	private static final String KEY_LAST_TIME_RSSI_REQUEST = "LAST_TIME_RSSI_REQUEST";
	private static final String KEY_LAST_TIME_RSSI_RESULT = "LAST_TIME_RSSI_RESULT";
	private static final String KEY_LAST_RSSI_RESULT = "LAST_RSSI_RESULT";
    private static final String KEY_LAST_RSSI_STRENGTH_RESULT = "LAST_RSSI_STRENGTH_RESULT";
    private static final String KEY_RSSI_REQUEST_PENDING = "RSSI_REQUEST_PENDING";
    private static final String KEY_MINIMUM_DELAY_BEFORE_NEW_RSSI = "MINIMUM_DELAY_BEFORE_NEW_RSSI";
    private static final String KEY_MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS = "MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS";
    private static final String KEY_MINIMUM_DELAY_RSSI_UNKNOWN = "MINIMUM_DELAY_RSSI_UNKNOWN";
    private static final String KEY_HIDE_REFRESH_MAIL_DIALOG = "SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG";
	
    /**
     * Fallback for getReportingFrequency and the initial value of reportingFrequency.
     */
    public static final int DEFAULT_REPORTING_FREQUENCY = 30;

    /**
     * Fallbacks for the three minimum-delay getters in RssiSettings; no unit is attached to them
     * in this code.
     */
    public static final long DEFAULT_MINIMUM_DELAY_BEFORE_NEW_RSSI = 15L;

    public static final long DEFAULT_MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS = 1L;

    public static final long DEFAULT_MINIMUM_DELAY_RSSI_UNKNOWN = 3L;
	
	@FieldBinding(name=KEY_REGULAR_POSITION_REPORTING)
    protected final boolean regularPositionReporting;
	
	@FieldBinding(name=KEY_REPORTING_FREQUENCY)
    protected final int reportingFrequency;
	
	@FieldBinding(name=KEY_HIDE_REFRESH_MAIL_DIALOG)
	protected final boolean hideRefreshMailDialog;
	
	@FieldBinding(name=KEY_LAST_TIME_RSSI_REQUEST, source = RssiPreferences.class)
    protected final long lastTimeRssiRequest;
	
	@FieldBinding(name=KEY_LAST_TIME_RSSI_RESULT, source = RssiPreferences.class)
    protected final long lastTimeRssiResult;
	
	@FieldBinding(name=KEY_LAST_RSSI_RESULT, source = RssiPreferences.class)
    protected final boolean lastRssiResult;

    @FieldBinding(name=KEY_LAST_RSSI_STRENGTH_RESULT, source = RssiPreferences.class)
    protected final int lastRssiStrengthResult;

    @FieldBinding(name=KEY_RSSI_REQUEST_PENDING, source = RssiPreferences.class)
    protected final boolean rssiRequestPending;

    @FieldBinding(name=KEY_MINIMUM_DELAY_BEFORE_NEW_RSSI, source = RssiPreferences.class)
    protected final long minimumDelayBeforeNewRssi;

    @FieldBinding(name=KEY_MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS, source = RssiPreferences.class)
    protected final long minimumDelayRssiAcquisitionInProgress;

    @FieldBinding(name=KEY_MINIMUM_DELAY_RSSI_UNKNOWN, source = RssiPreferences.class)
    protected final long minimumDelayRssiUnknown;

    /**
     * Every final field must be assigned here, and no store is read, so each field always holds
     * its default whatever is saved; current values come only from the RssiSettings getters.
     */
    public RssiSettingsBase() {
		this.regularPositionReporting = false;
		this.reportingFrequency = DEFAULT_REPORTING_FREQUENCY;
		this.hideRefreshMailDialog = false;
		this.lastTimeRssiRequest = -1L;
		this.lastTimeRssiResult = -1L;
		this.lastRssiResult = false;
        this.lastRssiStrengthResult = 1;
        this.rssiRequestPending = false;
        this.minimumDelayBeforeNewRssi = DEFAULT_MINIMUM_DELAY_BEFORE_NEW_RSSI;
        this.minimumDelayRssiAcquisitionInProgress = DEFAULT_MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS;
        this.minimumDelayRssiUnknown = DEFAULT_MINIMUM_DELAY_RSSI_UNKNOWN;
    }
}
