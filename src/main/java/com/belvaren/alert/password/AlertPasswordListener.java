package com.belvaren.alert.password;

/**
 * Implemented by the activity that hosts the alert password dialogs.
 */
public interface AlertPasswordListener {

    /**
     * Shows the password screen of the given class.
     */
    void popFragmentByClass(Class c);

    /**
     * Stores the given string as the alert password.
     */
    void notifyStatus(String status);

    void showToast(int message);
}
