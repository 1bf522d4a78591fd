package com.belvaren.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.belvaren.util.DialogUtils;

/**
 * This task should run on UI thread
 */
class KeyboardHideTask implements Runnable {

    final RegistrationActivity activity;

    KeyboardHideTask(RegistrationActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        DialogUtils.setRegistrationComplete(activity.getApplicationContext());

        // After completing registration, move to the third page
        activity.viewPager.setCurrentItem(2);

        // hide the keyboard when done
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.viewPager.getWindowToken(), 0);
    }
}
