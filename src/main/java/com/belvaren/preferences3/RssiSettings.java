/*
 * Typed get, get-or-default, set and clear accessors over two key-value stores: the multi-process
 * preferences hold the position-reporting switch, the reporting frequency and the
 * hide-refresh-mail-dialog flag, while the RSSI store holds request and result times, the last
 * result and strength, the pending flag and three minimum delays. Getters read the stores on every
 * call and never the final fields inherited from RssiSettingsBase, which keep the base
 * constructor's defaults. The key literals here must stay identical to the private constants in
 * RssiSettingsBase, and the fixed fallbacks come from its public constants, so an unset key reads
 * back as the matching base field default.
 */
package com.belvaren.preferences3;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.prefs.RssiPreferences;

public class RssiSettings extends RssiSettingsBase {
	   /**
	    * Holds the reporting and dialog keys; which keys go here matches the FieldBinding entries
	    * in RssiSettingsBase that name no source.
	    */
	   private final MultiProcessPreferences sharedPrefs;
	    /**
	     * Holds every RSSI key, matching the FieldBinding entries whose source is RssiPreferences.
	     */
	    private final RssiPreferences rssiCache;

	    // Public constructor

	    public RssiSettings(@NonNull Context context) {
	        // Both stores are looked up with the application context, not the passed one, so an
	        // activity or service context given here is not handed on to them.
	        this.sharedPrefs = MultiProcessPreferences.getInstance(context.getApplicationContext());
	        this.rssiCache = RssiPreferences.getInstance(context.getApplicationContext());
	    }

	    // Public methods

	    public void clearAll() {
	        // Clears the RSSI store before the shared preferences; each getter here supplies its
	        // own fallback whenever a key is absent, for example 30 for getReportingFrequency and
	        // -1 for getLastTimeRssiRequest.
	        this.rssiCache.clear();
	        this.sharedPrefs.clear();
	    }

	    /**
	     * Same key as getReportingFrequency, but the caller picks the fallback: after
	     * clearReportingFrequency, getReportingFrequency returns 30 while this method called with
	     * 60 returns 60.
	     */
	    public int getReportingFrequencyOrDefault(int defaultValue) {
	        return this.sharedPrefs.getInt("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY", defaultValue);
	    }

	    public boolean isRegularPositionReportingOrDefault(boolean defaultValue) {
	        return this.sharedPrefs.getBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", defaultValue);
	    }

	    public void setReportingFrequency(int value) {
	        this.sharedPrefs.putInt("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY", value);
	    }

	    public void setHideRefreshMailDialog(boolean value) {
	        this.sharedPrefs.putBoolean("SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG", value);
	    }

	    public void clearLastTimeRssiRequest() {
	        // Removing the key, instead of storing -1, leaves getLastTimeRssiRequest to supply -1
	        // as its fallback.
	        this.rssiCache.remove("LAST_TIME_RSSI_REQUEST");
	    }

	    public void setRegularPositionReporting(boolean value) {
	        this.sharedPrefs.putBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", value);
	    }

	    public void clearLastTimeRssiResult() {
	        this.rssiCache.remove("LAST_TIME_RSSI_RESULT");
	    }

	    public void setLastTimeRssiRequest(long value) {
	        this.rssiCache.putLong("LAST_TIME_RSSI_REQUEST", value);
	    }

	    public void clearRegularPositionReporting() {
	        this.sharedPrefs.remove("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING");
	    }

	    public void clearReportingFrequency() {
	        this.sharedPrefs.remove("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY");
	    }

	    public void clearRssiRequestPending() {
	        this.rssiCache.remove("RSSI_REQUEST_PENDING");
	    }

	    public long getMinimumDelayBeforeNewRssi() {
	        // Falls back to DEFAULT_MINIMUM_DELAY_BEFORE_NEW_RSSI (15) when unset; the other two
	        // delay getters follow the same pattern with 1 and 3.
	        return this.rssiCache.getLong("MINIMUM_DELAY_BEFORE_NEW_RSSI", DEFAULT_MINIMUM_DELAY_BEFORE_NEW_RSSI);
	    }

	    public long getMinimumDelayRssiAcquisitionInProgress() {
	        return this.rssiCache.getLong("MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS", DEFAULT_MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS);
	    }

	    public long getMinimumDelayRssiUnknown() {
	        return this.rssiCache.getLong("MINIMUM_DELAY_RSSI_UNKNOWN", DEFAULT_MINIMUM_DELAY_RSSI_UNKNOWN);
	    }

	    public long getLastTimeRssiRequest() {
	        // -1 marks a request time that was never stored, the same value RssiSettingsBase
	        // assigns to lastTimeRssiRequest; callers comparing times must test for it first.
	        return this.rssiCache.getLong("LAST_TIME_RSSI_REQUEST", -1L);
	    }

	    public long getLastTimeRssiResult() {
	        return this.rssiCache.getLong("LAST_TIME_RSSI_RESULT", -1L);
	    }

	    public int getLastRssiStrengthResult() {
	        // Defaults to 1 when nothing is stored, the same value RssiSettingsBase assigns to
	        // lastRssiStrengthResult.
	        return this.rssiCache.getInt("LAST_RSSI_STRENGTH_RESULT", 1);
	    }

	    @NonNull
	    protected MultiProcessPreferences getSharedPrefs() {
	        // Protected so subclasses can read or write the store directly.
	        return this.sharedPrefs;
	    }

	    public int getReportingFrequency() {
	        return this.sharedPrefs.getInt("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY", DEFAULT_REPORTING_FREQUENCY);
	    }

	    @NonNull
	    protected RssiPreferences getRssiCache() {
	        return this.rssiCache;
	    }

	    public boolean isHideRefreshMailDialog() {
	        // False unless true has been stored through setHideRefreshMailDialog.
	        return this.sharedPrefs.getBoolean("SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG", false);
	    }

	    public boolean isLastRssiResult() {
	        return this.rssiCache.getBoolean("LAST_RSSI_RESULT", false);
	    }

	    public boolean isRegularPositionReporting() {
	        return this.sharedPrefs.getBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", false);
	    }

	    public boolean isRssiRequestPending() {
	        return this.rssiCache.getBoolean("RSSI_REQUEST_PENDING", false);
	    }

	    public boolean isLastRssiResultOrDefault(final boolean defaultValue) {
	        return this.rssiCache.getBoolean("LAST_RSSI_RESULT", defaultValue);
	    }

	    public int getLastRssiStrengthResultOrDefault(final int defaultValue) {
	        return this.rssiCache.getInt("LAST_RSSI_STRENGTH_RESULT", defaultValue);
	    }

	    public void setLastRssiStrengthResult(int value) {
	        this.rssiCache.putInt("LAST_RSSI_STRENGTH_RESULT", value);
	    }

	    public long getLastTimeRssiRequestOrDefault(final long defaultValue) {
	        return this.rssiCache.getLong("LAST_TIME_RSSI_REQUEST", defaultValue);
	    }

	    public void clearHideRefreshMailDialog() {
	        this.sharedPrefs.remove("SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG");
	    }

	    public void setLastRssiResult(boolean value) {
	        this.rssiCache.putBoolean("LAST_RSSI_RESULT", value);
	    }

	    public void clearLastRssiResult() {
	        this.rssiCache.remove("LAST_RSSI_RESULT");
	    }

	    public void setRssiRequestPending(boolean value) {
	        this.rssiCache.putBoolean("RSSI_REQUEST_PENDING", value);
	    }

	    public void clearLastRssiStrengthResult() {
	        this.rssiCache.remove("LAST_RSSI_STRENGTH_RESULT");
	    }

	    public void setLastTimeRssiResult(long value) {
	        this.rssiCache.putLong("LAST_TIME_RSSI_RESULT", value);
	    }

	    public boolean isHideRefreshMailDialogOrDefault(boolean defaultValue) {
	        return this.sharedPrefs.getBoolean("SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG", defaultValue);
	    }

	    public void clearMinimumDelayBeforeNewRssi() {
	        this.rssiCache.remove("MINIMUM_DELAY_BEFORE_NEW_RSSI");
	    }

	    public void clearMinimumDelayRssiAcquisitionInProgress() {
	        this.rssiCache.remove("MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS");
	    }

	    public boolean isRssiRequestPendingOrDefault(final boolean defaultValue) {
	        return this.rssiCache.getBoolean("RSSI_REQUEST_PENDING", defaultValue);
	    }

	    public long getLastTimeRssiResultOrDefault(final long defaultValue) {
	        return this.rssiCache.getLong("LAST_TIME_RSSI_RESULT", defaultValue);
	    }

	    public void setMinimumDelayBeforeNewRssi(long value) {
	        // No range check is made, so any long, including zero or a negative value, is stored
	        // as given.
	        this.rssiCache.putLong("MINIMUM_DELAY_BEFORE_NEW_RSSI", value);
	    }

	    public void setMinimumDelayRssiAcquisitionInProgress(long value) {
	        this.rssiCache.putLong("MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS", value);
	    }

	    public void setMinimumDelayRssiUnknown(long value) {
	        this.rssiCache.putLong("MINIMUM_DELAY_RSSI_UNKNOWN", value);
	    }

	    public long getMinimumDelayRssiAcquisitionInProgressOrDefault(long defaultValue) {
	        return this.rssiCache.getLong("MINIMUM_DELAY_RSSI_ACQUISITION_IN_PROGRESS", defaultValue);
	    }

	    public long getMinimumDelayRssiUnknownOrDefault(long defaultValue) {
	        return this.rssiCache.getLong("MINIMUM_DELAY_RSSI_UNKNOWN", defaultValue);
	    }

	    public void clearMinimumDelayRssiUnknown() {
	        this.rssiCache.remove("MINIMUM_DELAY_RSSI_UNKNOWN");
	    }

	    public long getMinimumDelayBeforeNewRssiOrDefault(long defaultValue) {
	        return this.rssiCache.getLong("MINIMUM_DELAY_BEFORE_NEW_RSSI", defaultValue);
	    }

}
