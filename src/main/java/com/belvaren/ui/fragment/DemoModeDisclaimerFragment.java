/*
 * Builds the demo mode disclaimer as a cancelable dialog with a title, a build-dependent message
 * and yes and no buttons whose listeners are handed this fragment.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

//------------------------------------------------------------------------------
/**
 * Dialog showing the demo mode disclaimer.
 */
public class DemoModeDisclaimerFragment extends DialogFragment
{

//------------------------------------------------------------------------------
//      METHOD: newInstance
//------------------------------------------------------------------------------

public static DemoModeDisclaimerFragment newInstance ()
{
    return new DemoModeDisclaimerFragment();
}

//------------------------------------------------------------------------------
//      METHOD: onCreate
//------------------------------------------------------------------------------

@Override
public void onCreate (Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
}

//------------------------------------------------------------------------------
//      METHOD: onCreateDialog
//------------------------------------------------------------------------------

@Override
public Dialog onCreateDialog (Bundle savedInstanceState)
{
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    builder.setTitle(R.string.admin_demo_mode_disclaimer_title);
    // The build check only chooses between the two disclaimer bodies; the title and buttons are
    // the same either way.
    if ( DialogUtils.isCompatibleBuild() )
    {
        builder.setMessage(R.string.admin_demo_mode_disclaimer_body_marlin);
    }
    else
    {
        builder.setMessage(R.string.admin_demo_mode_disclaimer_body_thorium);
    }
    // Each listener receives this fragment so it can act on the dialog; the no choice is placed on
    // the neutral button, not the negative one.
    builder.setPositiveButton(
        R.string.yes, new ConfirmDialogClickListener(this));
    builder.setNeutralButton(
        R.string.no, new DismissClickListener2(this));
    // Back press also closes the dialog, and neither button listener runs in that case.
    builder.setCancelable(true);
    return builder.create();
}

}
