/*
 * Shows a dialog listing email addresses as multi-choice items, with Create and Cancel buttons
 * handled by separate listener classes that receive this fragment. The addresses come in through
 * the arguments and are read in onCreate, so instances must come from newInstance. onCreateDialog
 * turns the list into the item array. When FeatureFlags.enabled is set, both view teardown and
 * detach call setEnabled(false) on the email module flag.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.featureflags.FeatureFlag;
import com.belvaren.featureflags.FeatureFlags;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

public class CreateNewContactDialogFragment extends DialogFragment {
    public static final String TAG = "CREATE_NEW_CONTACT_DIALOG";

    public static final String NEW_CONTACT_EMAIL = "new_contact_email";

    private static final String ARG_EMAIL = "bundle_email";

    /**
     * Package-visible; filled in onCreate from the arguments.
     */
    List<String> emails;

    private DialogInterface.OnClickListener cancelListener = new CancelNewContactClickListener(this);
    private DialogInterface.OnClickListener confirmListener = new CreateNewContactClickListener(this);

    public static DialogFragment newInstance(ArrayList<String> emails) {
        Bundle arguments = new Bundle();

        arguments.putStringArrayList(ARG_EMAIL, emails);

        DialogFragment fragment = new CreateNewContactDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @androidx.annotation.VisibleForTesting
    private void setBlocking(boolean blockFurtherQueries) {
        ((FeatureFlag) FeatureFlags.getEmailModule()).setEnabled(blockFurtherQueries);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are not checked for null, so a fragment created without newInstance fails
        // here.
        emails = getArguments().getStringArrayList(ARG_EMAIL);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // An array of the exact size lets toArray fill it rather than allocate another.
        CharSequence[] emailsArray = new CharSequence[emails.size()];
        emailsArray = emails.toArray(emailsArray);

        // No item starts checked and no per-item listener is set, so choices are not reported to
        // this fragment as they change.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_new_contact)
                .setMultiChoiceItems(emailsArray, null, null)
                .setPositiveButton(R.string.create, confirmListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs on view teardown and again on detach; with the flag on, the email module is
        // set disabled each time.
        if(FeatureFlags.enabled) {
            setBlocking(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(FeatureFlags.enabled) {
            setBlocking(false);
        }
    }
}
