/*
 * Shows a one-field dialog that asks for a name before saving a draft or a template, and passes
 * the typed text back to the host activity. A caller builds it through newInstance, which stores
 * the name, type and exit flag as arguments. onCreate reads them back, and onCreateDialog uses
 * them to pick the title, the label and the starting text. The host is taken as the listener in
 * onAttach and released in onDetach, and the positive button sends clicks to onClick, which
 * chooses a callback by the stored type.
 */
package org.raltalor.collect.android.activities.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.raltalor.collect.android.R;

public class RenameTemplateFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "renameFormDialog";

    /**
     * Argument keys; the framework restores the arguments bundle when the fragment is recreated,
     * so the dialog settings are kept there rather than only in fields.
     */
    private static final String ARG_TYPE = "arg_type";
    private static final String ARG_INSTANCE_NAME = "arg_instance_name";
    private static final String ARG_EXIT = "arg_exit";

    /**
     * Type codes that decide the title, the label and which listener method runs; any value other
     * than TYPE_TEMPLATE is treated as a draft.
     */
    public static final int TYPE_DRAFT = 1;
    public static final int TYPE_TEMPLATE = 2;

    /**
     * These defaults match the fallbacks used in onCreate, so a fragment created without arguments
     * acts as a draft that exits.
     */
    private int mType = TYPE_DRAFT;
    private String mInstanceName;
    private boolean mExit = true;

    private EditText mInputText;

    private OnRenameTemplateListener mListener;

    public static RenameTemplateFragment newInstance(String instanceName, int type, boolean exit) {
        RenameTemplateFragment fragment = new RenameTemplateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INSTANCE_NAME, instanceName);
        args.putInt(ARG_TYPE, type);
        args.putBoolean(ARG_EXIT, exit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback interface; failing here shows a wrong host
        // at attach time instead of at the first save click.
        if (context instanceof OnRenameTemplateListener) {
            mListener = (OnRenameTemplateListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnRenameTemplateListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is null after onDetach, and then the click only dismisses the dialog.
        if (mListener != null) {
            String fileName = mInputText.getText().toString();

            switch (mType) {
                case TYPE_DRAFT:
                    mListener.onSaveDraft(fileName, mExit);
                    break;
                case TYPE_TEMPLATE:
                    // Template saves always pass true for exit and ignore the stored exit flag.
                    mListener.onSaveTemplate(fileName, true);
                    break;
                // Unknown types fall back to the draft callback, matching the draft title chosen
                // in onCreateDialog.
                default:
                    mListener.onSaveDraft(fileName, mExit);
                    break;
            }
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE, TYPE_DRAFT);
            mInstanceName = getArguments().getString(ARG_INSTANCE_NAME);
            mExit = getArguments().getBoolean(ARG_EXIT, true);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rename_template_draft, null);

        String title;
        String label;
        if (mType == TYPE_TEMPLATE) {
            title = getString(R.string.save_as_template);
            label = getString(R.string.rename_template_dialog_label);
        } else {
            title = getString(R.string.save_all_answers);
            label = getString(R.string.rename_draft_dialog_label);
        }

        TextView txtLabel = view.findViewById(R.id.txt_renameTemplate_label);
        txtLabel.setText(label);

        mInputText = view.findViewById(R.id.edttxt_renameTemplate_input);
        // A null name from the arguments becomes an empty field.
        mInputText.setText(mInstanceName != null ? mInstanceName : "");

        // The fragment itself handles the positive button; the negative button has no listener, so
        // it closes the dialog without any callback.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.save_entry, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDestroyView() {

        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message keeps the teardown of the dialog's
        // view during a configuration change from dismissing the dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnRenameTemplateListener {
        void onSaveDraft(String fileName, boolean exit);

        void onSaveTemplate(String fileName, boolean exit);
    }
}
