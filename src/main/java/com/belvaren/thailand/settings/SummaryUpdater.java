package com.belvaren.thailand.settings;

import android.preference.Preference;

/**
 * Runnable that updates the {@link Preference} summary to the given value on the UI thread.
 */
class SummaryUpdater implements Runnable {
	
	final Object value;
	final Preference preference;
	final VesselTypeChangeListener listener;
	
	SummaryUpdater(VesselTypeChangeListener listener, Preference preference, Object value)
	{
		this.listener = listener;
		this.preference = preference;
		this.value = value;
	}

	@Override
	public void run()
	{
		// The summary shows value.toString(), so value must be non-null.
		preference.setSummary(value.toString());
	}
	
}
