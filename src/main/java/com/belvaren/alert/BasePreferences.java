/*
 * Base for preference holders that keep a password under one fixed key; a subclass supplies the
 * store through getStore, and removePassword deletes that key from it.
 */
package com.belvaren.alert;

import com.belvaren.annotations.FieldBinding;
import com.belvaren.prefs.MultiProcessPreferences;

public abstract class BasePreferences {

    private final static String PASSWORD_KEY = "SHARED_PREF_KEY_ALERT_FULL_HISTORY_PASSWORD";
    @FieldBinding(name = PASSWORD_KEY)
    protected final String passwordKeyName = null;

    protected abstract MultiProcessPreferences getStore();

    public void removePassword() {
        getStore().remove(PASSWORD_KEY);
    }
}
