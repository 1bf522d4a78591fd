/*
 * Stores on/off flags for each tutorial screen, plus a user-wide tutorial setting, in a
 * MultiProcessPreferences store handed to TutorialManager through getPreferences. Each screen flag
 * has a getter taking a caller default, a getter with a fixed default, a setter and a clear.
 * Clearing removes the key, so the next read returns a default again. Every read and write goes
 * straight to the store; this class keeps no copies.
 */
package com.belvaren.tutorial;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;

/**
 * This class maintains the state of tutorials within the Android Application, such as whether or not
 * the tutorial has already been seen and if the user wishes for tutorials to be shown.
 */
public class TutorialPrefs extends TutorialManager {

    /**
     * Keys in the store; renaming one leaves previously saved values under the old name.
     */
    private static final String PREF_SHOW_CONTACT_TUTORIAL = "PREF_SHOW_CONTACT_TUTORIAL";
    private static final String PREF_SHOW_INBOX_TUTORIAL = "PREF_SHOW_INBOX_TUTORIAL";
    private static final String PREF_SHOW_FIRST_SUBMISSION_TUTORIAL = "PREF_SHOW_FIRST_SUBMISSION_TUTORIAL";
    private static final String PREF_SHOW_SUBMISSIONS_TUTORIAL = "PREF_SHOW_SUBMISSIONS_TUTORIAL";
    private static final String PREF_SHOW_FORMS_TUTORIAL = "PREF_SHOW_FORMS_TUTORIAL";
    private static final String PREF_SHOW_HOME_SCREEN_TUTORIAL = "PREF_SHOW_HOME_SCREEN_TUTORIAL";
    private static final String PREF_SHOW_WEATHER_REPORTS_TUTORIAL = "PREF_SHOW_WEATHER_REPORTS_TUTORIAL";
    private static final String PREF_SHOW_WEATHER_REQUESTS_TUTORIAL = "PREF_SHOW_WEATHER_REQUESTS_TUTORIAL";
    private static final String PREF_IS_FIRST_FORM_SUBMISSION = "PREF_IS_FIRST_FORM_SUBMISSION";

    /**
     * Shared by isSettingsTutorialEnabled, persistTutorialState, shouldShowSettingsTutorialPref
     * and removeUserPreference, so all four see one value.
     */
    private static final String SETTINGS_TUTORIAL = "settings_tutorial_user_preference";

    /**
     * Set once in the constructor; every method reads and writes through it.
     */
    private final MultiProcessPreferences prefs;

    /**
     * Instantiates a new Tutorial prefs.
     *
     * @param context the context
     */
    public TutorialPrefs(@NonNull Context context) {
        // The application context is used so this object holds no reference to an activity.
        prefs = MultiProcessPreferences.getInstance(context.getApplicationContext());
    }

    /**
     * Returns the Preferences instance created during construction.
     *
     * @return {@link MultiProcessPreferences} instance
     */
    @NonNull
    @Override
    protected MultiProcessPreferences getPreferences() {
        return prefs;
    }

    /**
     * Clear all.
     */
    public void clearAll() {
        // Empties the store in one call, after which each getter falls back to its default.
        prefs.clear();
    }

    // region Model Preference Getters/Setters

    public boolean isSettingsTutorialEnabled() {
        // Defaults to false, so the setting counts as off until persistTutorialState writes it.
        return prefs.getBoolean(SETTINGS_TUTORIAL, false);
    }

    @Override
    public void persistTutorialState(final boolean isTutorialEnabled) {
        // Implements TutorialManager's hook; the value lands under the key that
        // removeUserPreference deletes.
        prefs.putBoolean(SETTINGS_TUTORIAL, isTutorialEnabled);
    }

    /**
     * Caller-default getters: the argument is returned only when the key was never written or has
     * been removed.
     */
    public boolean isFirstFormSubmission(boolean defaultValue) {
        return prefs.getBoolean(PREF_IS_FIRST_FORM_SUBMISSION, defaultValue);
    }

    public boolean shouldShowContactTutorial(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_CONTACT_TUTORIAL, defaultValue);
    }

    public boolean shouldShowInboxTutorial(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_INBOX_TUTORIAL, defaultValue);
    }

    public boolean shouldShowFirstSubmissionTutorial(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_FIRST_SUBMISSION_TUTORIAL, defaultValue);
    }

    public boolean shouldShowSubmissionsTutorial(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_SUBMISSIONS_TUTORIAL, defaultValue);
    }

    public boolean shouldShowFormsTutorialPref(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_FORMS_TUTORIAL, defaultValue);
    }

    public boolean shouldShowHomeScreenTutorialPref(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_HOME_SCREEN_TUTORIAL, defaultValue);
    }

    public boolean shouldShowWeatherReportsTutorialPref(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_WEATHER_REPORTS_TUTORIAL, defaultValue);
    }

    public boolean shouldShowWeatherRequestsTutorialPref(boolean defaultValue) {
        return prefs.getBoolean(PREF_SHOW_WEATHER_REQUESTS_TUTORIAL, defaultValue);
    }

    /**
     * Reads the same key as isSettingsTutorialEnabled but takes the default from the caller.
     */
    public boolean shouldShowSettingsTutorialPref(boolean defaultValue) {
        return prefs.getBoolean(SETTINGS_TUTORIAL, defaultValue);
    }

    /**
     * Setters write the flag directly; the matching clear method removes it rather than writing
     * false.
     */
    public void setFirstFormSubmission(boolean isFirstFormSubmission) {
        prefs.putBoolean(PREF_IS_FIRST_FORM_SUBMISSION, isFirstFormSubmission);
    }

    public void setContactTutorial(boolean shouldShowContactTutorial) {
        prefs.putBoolean(PREF_SHOW_CONTACT_TUTORIAL, shouldShowContactTutorial);
    }

    public void setInboxTutorial(boolean shouldShowInboxTutorial) {
        prefs.putBoolean(PREF_SHOW_INBOX_TUTORIAL, shouldShowInboxTutorial);
    }

    public void setFirstSubmissionTutorial(boolean shouldShowFirstSubmissionTutorial) {
        prefs.putBoolean(PREF_SHOW_FIRST_SUBMISSION_TUTORIAL, shouldShowFirstSubmissionTutorial);
    }

    public void setSubmissionsTutorial(boolean shouldShowSubmissionsTutorial) {
        prefs.putBoolean(PREF_SHOW_SUBMISSIONS_TUTORIAL, shouldShowSubmissionsTutorial);
    }

    public void setFormsTutorial(boolean shouldShowFormsTutorial) {
        prefs.putBoolean(PREF_SHOW_FORMS_TUTORIAL, shouldShowFormsTutorial);
    }

    public void setHomeScreenTutorial(boolean shouldShowHomeScreenTutorial) {
        prefs.putBoolean(PREF_SHOW_HOME_SCREEN_TUTORIAL, shouldShowHomeScreenTutorial);
    }

    public void setWeatherReportsTutorial(boolean shouldShowWeatherReportsTutorial) {
        prefs.putBoolean(PREF_SHOW_WEATHER_REPORTS_TUTORIAL, shouldShowWeatherReportsTutorial);
    }

    public void setWeatherRequestsTutorial(boolean shouldShowWeatherRequestsTutorial) {
        prefs.putBoolean(PREF_SHOW_WEATHER_REQUESTS_TUTORIAL, shouldShowWeatherRequestsTutorial);
    }

    /**
     * Removing the key makes isSettingsTutorialEnabled return false again and
     * shouldShowSettingsTutorialPref return the caller's default.
     */
    public void removeUserPreference() {
        prefs.remove(SETTINGS_TUTORIAL);
    }

    /**
     * Fixed-default getters: an unset key reads as true for these, so these tutorials show on
     * first use.
     */
    public boolean shouldShowFirstFormSubmission() {
        return prefs.getBoolean(PREF_IS_FIRST_FORM_SUBMISSION, true);
    }

    public boolean shouldShowContactTutorialDefault() {
        return prefs.getBoolean(PREF_SHOW_CONTACT_TUTORIAL, true);
    }

    public boolean shouldShowInboxTutorialDefault() {
        return prefs.getBoolean(PREF_SHOW_INBOX_TUTORIAL, true);
    }

    /**
     * Unlike most, the first submission and submissions tutorials read as false when unset.
     */
    public boolean shouldShowFirstSubmissionTutorialDefault() {
        return prefs.getBoolean(PREF_SHOW_FIRST_SUBMISSION_TUTORIAL, false);
    }

    public boolean shouldShowSubmissionsTutorialDefault() {
        return prefs.getBoolean(PREF_SHOW_SUBMISSIONS_TUTORIAL, false);
    }

    public boolean shouldShowFormsTutorial() {
        return prefs.getBoolean(PREF_SHOW_FORMS_TUTORIAL, true);
    }

    public boolean shouldShowHomeScreenTutorial() {
        return prefs.getBoolean(PREF_SHOW_HOME_SCREEN_TUTORIAL, true);
    }

    public boolean shouldShowWeatherReportsTutorial() {
        return prefs.getBoolean(PREF_SHOW_WEATHER_REPORTS_TUTORIAL, true);
    }

    public boolean shouldShowWeatherRequestsTutorial() {
        return prefs.getBoolean(PREF_SHOW_WEATHER_REQUESTS_TUTORIAL, true);
    }

    /**
     * Each clear removes one key; for example, after clearFormsTutorial, shouldShowFormsTutorial
     * returns true again.
     */
    public void clearFirstFormSubmission() {
        prefs.remove(PREF_IS_FIRST_FORM_SUBMISSION);
    }

    public void clearContactTutorial() {
        prefs.remove(PREF_SHOW_CONTACT_TUTORIAL);
    }

    public void clearInboxTutorial() {
        prefs.remove(PREF_SHOW_INBOX_TUTORIAL);
    }

    public void clearFirstSubmissionTutorial() {
        prefs.remove(PREF_SHOW_FIRST_SUBMISSION_TUTORIAL);
    }

    public void clearSubmissionsTutorial() {
        prefs.remove(PREF_SHOW_SUBMISSIONS_TUTORIAL);
    }

    public void clearFormsTutorial() {
        prefs.remove(PREF_SHOW_FORMS_TUTORIAL);
    }

    public void clearHomeScreenTutorial() {
        prefs.remove(PREF_SHOW_HOME_SCREEN_TUTORIAL);
    }

    public void clearWeatherReportsTutorial() {
        prefs.remove(PREF_SHOW_WEATHER_REPORTS_TUTORIAL);
    }

    public void clearWeatherRequestsTutorial() {
        prefs.remove(PREF_SHOW_WEATHER_REQUESTS_TUTORIAL);
    }

    // endregion
}
