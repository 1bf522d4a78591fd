/*
 * Stores developer-mode options in the multi-process preference store, one key per option. It
 * extends DeveloperModeSettings so that the inherited fields act as defaults. Each option has a
 * remover, a setter and two getters. The no-argument getter falls back to the inherited field, and
 * the one-argument getter falls back to the caller's value. The submission type is stored as an
 * int code through SubmissionType.toCode and read back through fromCode. The key strings are
 * written out literally here and must match the private key constants in DeveloperModeSettings.
 */
package com.belvaren.preferences;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.contact.model.Submission;
import com.belvaren.prefs.MultiProcessPreferences;

public class DeveloperModePreferences extends DeveloperModeSettings {
    private final MultiProcessPreferences prefs;

    public DeveloperModePreferences(@NonNull Context context) {
        // Passes the application context, so the preference store is not handed the shorter-lived
        // context given to this constructor.
        this.prefs = MultiProcessPreferences.getInstance(context.getApplicationContext());
    }

    @NonNull
    protected MultiProcessPreferences getPrefs() {
        return this.prefs;
    }

    public void clear() {
        // Delegates to the store's own clear(), so what it wipes is decided by
        // MultiProcessPreferences, not by the list of keys in this class.
        this.prefs.clear();
    }

    /* preferences setters, getters and removers */
    public void removeAutomaticBtReconnection() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_AUTOMATIC_BT_RECONNECTION");
    }

    public void removeDeveloperModeEnabled() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_IS_ENABLED");
    }

    public void removeFormsSending() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING");
    }

    public void removeFormsSendingType() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_TYPE");
    }

    public void removeFormsSequencing() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SEQUENCING");
    }

    public void removeFormsSendingAddress() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_ADDRESS");
    }

    public void removeFormsSendingCc() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_CC");
    }

    public void removeFormsSendingSubject() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_SUBJECT");
    }

    public void removeSendingOfFormErrors() {
        this.prefs.remove("SHARED_PREF_KEY_DEVELOPER_MODE_SENDING_OF_FORM_ERRORS");
    }

    public void setAutomaticBtReconnection(boolean flag) {
        this.prefs.putBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_AUTOMATIC_BT_RECONNECTION", flag);
    }

    public void setDeveloperModeEnabled(boolean flag) {
        this.prefs.putBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_IS_ENABLED", flag);
    }

    public void setFormsSending(boolean flag) {
        this.prefs.putBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING", flag);
    }

    public void setFormsSequencing(boolean flag) {
        this.prefs.putBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SEQUENCING", flag);
    }

    public void setFormsSendingType(Submission.SubmissionType type) {
        // Stores the int code, not the enum; getFormsSendingType turns it back into a type with
        // fromCode.
        this.prefs.putInt("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_TYPE", Submission.SubmissionType.toCode(type));
    }

    public void setSendingOfFormErrors(boolean flag) {
        this.prefs.putBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_SENDING_OF_FORM_ERRORS", flag);
    }

    public void setFormsSendingAddress(String formsSendingAddress) {
        this.prefs.putString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_ADDRESS", formsSendingAddress);
    }

    public void setFormsSendingCc(String cc) {
        this.prefs.putString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_CC", cc);
    }

    public void setFormsSendingSubject(String subject) {
        this.prefs.putString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_SUBJECT", subject);
    }

    public boolean isAutomaticBtReconnection() {
        // With nothing stored, this returns the inherited field, which is true.
        // isDeveloperModeEnabled() returns false in the same case.
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_AUTOMATIC_BT_RECONNECTION", this.automaticBtReconnection);
    }

    public boolean isDeveloperModeEnabled() {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_IS_ENABLED", this.developerModeEnabled);
    }

    public boolean isFormsSending() {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING", this.formsSending);
    }

    public boolean isFormsSequencing() {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SEQUENCING", this.formsSequencing);
    }

    public Submission.SubmissionType getFormsSendingType() {
        // The inherited default is first turned into a code so that getInt has an int fallback.
        // The stored code, or that fallback, then goes back through fromCode.
        return Submission.SubmissionType.fromCode(this.prefs.getInt("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_TYPE", Submission.SubmissionType.toCode(this.formsSendingType)));
    }

    public boolean isSendingOfFormErrors() {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_SENDING_OF_FORM_ERRORS", this.sendingOfFormErrors);
    }

    public String getFormsSendingAddress() {
        // Falls back to the inherited address field when nothing is stored.
        return this.prefs.getString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_ADDRESS", this.formsSendingAddress);
    }

    public String getFormsSendingCc() {
        // The inherited cc default is null, so callers get null while no cc is stored.
        return this.prefs.getString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_CC", this.formsSendingCc);
    }

    public String getFormsSendingSubject() {
        // The inherited subject default is an empty string, not null.
        return this.prefs.getString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_SUBJECT", this.formsSendingSubject);
    }

    /* preferences getters with explicit default values */
    public boolean isAutomaticBtReconnection(boolean defaultValue) {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_AUTOMATIC_BT_RECONNECTION", defaultValue);
    }

    public boolean isDeveloperModeEnabled(boolean defaultValue) {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_IS_ENABLED", defaultValue);
    }

    public boolean isFormsSending(boolean defaultValue) {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING", defaultValue);
    }

    public boolean isFormsSequencing(boolean defaultValue) {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SEQUENCING", defaultValue);
    }

    public boolean isSendingOfFormErrors(boolean defaultValue) {
        return this.prefs.getBoolean("SHARED_PREF_KEY_DEVELOPER_MODE_SENDING_OF_FORM_ERRORS", defaultValue);
    }

    public Submission.SubmissionType getFormsSendingType(Submission.SubmissionType defaultValue) {
        // Same code round trip as the no-argument getter, but starting from the caller's type.
        return Submission.SubmissionType.fromCode(this.prefs.getInt("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_TYPE", Submission.SubmissionType.toCode(defaultValue)));
    }

    public String getFormsSendingAddress(String defaultValue) {
        return this.prefs.getString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_ADDRESS", defaultValue);
    }

    public String getFormsSendingCc(String defaultValue) {
        return this.prefs.getString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_CC", defaultValue);
    }

    public String getFormsSendingSubject(String defaultValue) {
        return this.prefs.getString("SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_SUBJECT", defaultValue);
    }
}
