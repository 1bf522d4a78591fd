/*
 * Three-button dialog for save, cancel and discard, whose title, message and button labels are
 * string resource ids. onCreateDialog treats the target fragment as the SaveDiscardListener and
 * hands it to each button handler, and the cancel and discard handlers report back with the target
 * request code so one caller can tell requests apart.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class SaveDiscardDialogFragment extends DialogFragment {

    /**
     * Defaults for the five string resources; the setters replace them and must be called before
     * the dialog is created, since onCreateDialog reads them only then.
     */
    private int titleRes = R.string.save_discard_title;
    private int messageRes = R.string.save_discard_message;
    private int positiveRes = R.string.save_discard_save;
    private int neutralRes = R.string.save_discard_cancel;
    private int negativeRes = R.string.save_discard_discard;

    /**
     * Listener interface that allows clients to take the chosen action.
     */
    public interface SaveDiscardListener {
        void onSaveChosen(int requestCode);

        void onCancelChosen(int requestCode);

        void onDiscardChosen(int requestCode);
    }

    public static SaveDiscardDialogFragment newInstance() {
        return (new SaveDiscardDialogFragment());
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setNegativeRes(int negativeRes) {
        this.negativeRes = negativeRes;
    }

    public void setNeutralRes(int neutralRes) {
        this.neutralRes = neutralRes;
    }

    public void setPositiveRes(int positiveRes) {
        this.positiveRes = positiveRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * The target fragment must implement SaveDiscardListener, or the cast throws
     * ClassCastException; each of the three button handlers gets the same caller.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the caller
        SaveDiscardListener caller = (SaveDiscardListener) getTargetFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(positiveRes, new ReturnResultClickListener(SaveDiscardDialogFragment.this, caller));
        builder.setNegativeButton(negativeRes, new SaveDiscardNegativeListener(SaveDiscardDialogFragment.this, caller));
        builder.setNeutralButton(neutralRes, new SaveDiscardNeutralListener(SaveDiscardDialogFragment.this, caller));

        return (builder.create());
    }
}
