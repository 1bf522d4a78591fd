/*
 * Edits an email address shown as an editable prefix and a fixed suffix, split at the first dot.
 * The suffix is wrapped onto two lines when it is too wide. newInstance puts the address into the
 * arguments, onCreateDialog splits it and builds the dialog, and onResume posts a wrap pass once
 * layout has run. The host context must implement OnUserActionListener, or onAttach throws.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

/**
 * Implements the dialog fragment to change the email destination
 */
public class EditUnitEmailDialogFragment extends DialogFragment {

    public static final String stateEditedEmail = "state_edited_email";

    String editedEmail;

    EditText emailPrefixField;
    TextView emailSuffixField;

    OnUserActionListener listener;

    private TextWatcher prefixWatcher = new EmailPrefixWatcher(this);

    /**
     * Does nothing while the suffix has width 0. Otherwise it breaks after the first "@" that is
     * followed by "t" when the text is too wide, and joins the lines again once the joined text
     * fits.
     */
    final void wrapSuffixText() {
        String suffixContent = emailSuffixField.getText().toString();

        if(emailSuffixField.getWidth() != 0) {

            if (!suffixContent.contains("\n") && emailSuffixField.getPaint().measureText(suffixContent) > emailSuffixField.getWidth()) {
                String wrapContent = suffixContent.replaceFirst("@t", "@\nt");
                emailSuffixField.setText(wrapContent);
            } else if (suffixContent.contains("\n") && (emailSuffixField.getPaint().measureText(suffixContent.replace("@\n", "@")) < emailSuffixField.getWidth())) {
                String unwrapContent = suffixContent.replaceFirst("@\nt", "@t");
                emailSuffixField.setText(unwrapContent);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time instead of at the first callback when the host lacks the
            // interface.
            listener = (OnUserActionListener) context;
        } catch (ClassCastException e) {
            // The parent activity does not implement the interface
            throw new ClassCastException(context.toString()
                    + " must implement EditUnitEmailDialogFragment.OnUserActionListener");
        }
    }

    @androidx.annotation.NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        editedEmail = args.getString(stateEditedEmail);

        // The address must contain a dot; for "unit7.box" the prefix is "unit7" and the suffix
        // ".box", and without a dot indexOf gives -1 and substring throws.
        int emailSplit = editedEmail.indexOf(".");
        String emailPrefix = editedEmail.substring(0, emailSplit);
        String emailSuffix = editedEmail.substring(emailSplit, editedEmail.length());

        View promptView = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_unit_email, null);

        emailPrefixField = promptView.findViewById(R.id.txt_pref_email_prefix);
        emailSuffixField = promptView.findViewById(R.id.txt_pref_email_suffix);

        emailPrefixField.setText(emailPrefix);
        emailPrefixField.addTextChangedListener(prefixWatcher);
        emailSuffixField.setText(emailSuffix);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.edit_unit_email_dialog);

        dialogBuilder.setView(promptView);

        // Both buttons get no listener here; the show listener receives this fragment and can act
        // once the buttons exist.
        dialogBuilder.setPositiveButton(R.string.save, null);

        dialogBuilder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(new UnitEmailDialogShowListener(this));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting defers the wrap until the suffix view has been measured and has a real width.
        emailSuffixField.post(new SuffixWrapRunnable(this));
    }

    public static EditUnitEmailDialogFragment newInstance(String email) {
        Bundle args = new Bundle();

        args.putString(stateEditedEmail, email);

        EditUnitEmailDialogFragment fragment = new EditUnitEmailDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public interface OnUserActionListener {
        void onEmailEdited(String newEmail);
    }

}
