/*
 * Declares the developer-mode defaults as protected fields. Each field carries a FieldBinding
 * annotation naming its preference key, and the submission-type field also has ClassField naming
 * its enum class. DeveloperModePreferences inherits these fields and returns them when a key has
 * no stored value. The keys here must match the literal strings in DeveloperModePreferences, or
 * the annotated key and the key the getters read would differ.
 */
package com.belvaren.preferences;

import com.belvaren.annotations.ClassField;
import com.belvaren.annotations.FieldBinding;
import com.belvaren.contact.model.Submission;

public class DeveloperModeSettings {
    private static final String KEY_AUTOMATIC_BT_RECONNECTION = "SHARED_PREF_KEY_DEVELOPER_MODE_AUTOMATIC_BT_RECONNECTION";
    private static final String KEY_IS_ENABLED = "SHARED_PREF_KEY_DEVELOPER_MODE_IS_ENABLED";
    private static final String KEY_FORMS_SENDING = "SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING";
    private static final String KEY_FORMS_SENDING_TYPE = "SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_TYPE";
    private static final String KEY_FORMS_SENDING_ADDRESS = "SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_ADDRESS";
    private static final String KEY_FORMS_SENDING_SUBJECT = "SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_SUBJECT";
    private static final String KEY_FORMS_SENDING_CC = "SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SENDING_CC";
    private static final String KEY_SENDING_OF_FORM_ERRORS = "SHARED_PREF_KEY_DEVELOPER_MODE_SENDING_OF_FORM_ERRORS";
    private static final String KEY_FORMS_SEQUENCING = "SHARED_PREF_KEY_DEVELOPER_MODE_FORMS_SEQUENCING";

    /**
     * Defaults to true, unlike the other boolean switches except form-error sending and
     * sequencing.
     */
    @FieldBinding(name = KEY_AUTOMATIC_BT_RECONNECTION)
    protected boolean automaticBtReconnection = true;

    @FieldBinding(name = KEY_IS_ENABLED)
    protected boolean developerModeEnabled = false;

    @FieldBinding(name = KEY_FORMS_SENDING)
    protected boolean formsSending = false;

    @FieldBinding(name = KEY_FORMS_SENDING_TYPE)
    @ClassField(value = Submission.SubmissionType.class)
    protected Submission.SubmissionType formsSendingType = null;

    @FieldBinding(name = KEY_FORMS_SENDING_ADDRESS)
    protected String formsSendingAddress = "support@vendor.example";

    @FieldBinding(name = KEY_FORMS_SENDING_SUBJECT)
    protected String formsSendingSubject = "";

    @FieldBinding(name = KEY_FORMS_SENDING_CC)
    protected String formsSendingCc = null;

    @FieldBinding(name = KEY_SENDING_OF_FORM_ERRORS)
    protected boolean sendingOfFormErrors = true;

    @FieldBinding(name = KEY_FORMS_SEQUENCING)
    protected boolean formsSequencing = true;
}
