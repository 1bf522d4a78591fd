/*
 * When run, calls performClick on the stored spinner, which opens its choice list as if the user
 * tapped it.
 */
package com.belvaren.ui.fragment;

import android.widget.Spinner;

class PinFocusRunnable implements Runnable
{
    final EditPinDialogFragment fragment;
    final Spinner spinner;

    PinFocusRunnable(EditPinDialogFragment fragment, Spinner spinner)
    {
        this.fragment = fragment;
        this.spinner = spinner;
    }

    @Override
    public void run()
    {
        spinner.performClick();
    }
}
