package org.raltalor.collect.android.listeners;

/**
 * Callback for knowing when a save has completed.
 */
public interface FormSavedListener {
	/**
	 * Receives the outcome code and the instance file path once a save ends.
	 */
	public void savingComplete(int saveStatus, String instanceFilePath);
}
