/*
 * Shows a multi-choice dialog for turning developer-mode modules on and off. Titles and checked
 * states arrive as serializable arguments in onCreate, and each tick updates the state array in
 * place. When the dialog closes, the parent DeveloperModeFragment receives both arrays, but only
 * if at least one tick happened.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belvaren_marlin.R;

public class DeveloperModeModulesDialogFragment extends DialogFragment implements DialogInterface.OnMultiChoiceClickListener {

    public static final String TAG = "Nb";

    /**
     * Read as parallel arrays: entry i of moduleValues is the checked state shown next to title i.
     */
    private CharSequence[] moduleTitles;
    private boolean[] moduleValues;
    /**
     * Becomes true on the first tick and stays true, even if the user later restores the original
     * states.
     */
    private boolean modulesChanged = false;

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        modulesChanged = true;
        // The bounds check skips indexes past the end of moduleValues. For example, with 3 titles
        // and 2 values, a tap on index 2 only sets modulesChanged.
        if(which < moduleValues.length){
            moduleValues[which] = isChecked;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleTitles = (CharSequence[]) getArguments().getSerializable("INTENT_EXTRA_DEVELOPER_MODE_MODULES_TITLE");
        moduleValues = (boolean[]) getArguments().getSerializable("INTENT_EXTRA_DEVELOPER_MODE_MODULES_VALUE");
        // Missing arguments fall back to empty arrays, which give an empty list instead of null
        // arrays.
        if(moduleTitles == null){
            moduleTitles = new CharSequence[0];
        }
        if(moduleValues == null){
            moduleValues = new boolean[0];
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing moduleValues makes the list show the stored states, and passing this fragment
        // routes each tick to onClick above.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_admin_developer_mode_modules_selection_lowercase)
                .setIcon(R.drawable.icn_settings_form)
                .setMultiChoiceItems(moduleTitles, moduleValues, this)
                .setPositiveButton(R.string.ok, new DeveloperModeDialogOkListener(this))
                .create();
    }


    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when the view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Fragment parent = getParentFragment();
        // Runs on every dismissal path, including OK. Saving happens only when the fragment is
        // nested in a DeveloperModeFragment and something was ticked.
        if(parent instanceof DeveloperModeFragment && modulesChanged){
            ((DeveloperModeFragment)parent).saveModulesSelection(moduleTitles, moduleValues);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
