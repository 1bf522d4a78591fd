/*
 * Password dialog that must succeed before the host may change the whitelist. The done button and
 * the keyboard Done action both call submit, which runs validatePassword. On success submit
 * notifies the listener cast from the host in onAttach, then dismisses the dialog. Validation is
 * skipped in demo mode; otherwise an empty field gets an inline error and a wrong entry gets a
 * toast.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.DemoMode;
import com.belvaren_marlin.R;

/**
 * Dialog to authenticate the user before allowing them to change the whitelist.
 */
public class WhitelistAuthenticationDialog extends DialogFragment implements TextView.OnEditorActionListener, View.OnClickListener
{
    public static final String DIALOG_TAG = "WHITELIST_AUTHENTICATION_DIALOG_TAG";
    private static final String EXPECTED_PASSWORD = "Stingray";

    /**
     * Set in onAttach, so onWhitelistAuthenticated can be called only after the dialog is
     * attached.
     */
    private WhitelistAuthenticationListener listener;
    private StyleableEditText passwordField;
    private boolean dismissOnResume = false;

    /**
     * Create a new instance of the dialog.
     *
     * @return the newly instantiated object.
     */
    public static WhitelistAuthenticationDialog newInstance()
    {
        return new WhitelistAuthenticationDialog();
    }

    private void submit()
    {
        // The listener is told before dismiss, while the dialog is still attached.
        if (validatePassword())
        {
            listener.onWhitelistAuthenticated();
            dismiss();
        }
    }

    private boolean validatePassword() {
        // demo builds skip the password check
        if (DemoMode.isDemoAvailable()) {
            return true;
        }

        //ensure the textboxes aren't null or empty
        if ((passwordField.getText().toString() == null) || passwordField.getText().toString().length() == 0)
        {
            // An empty field gets an inline error and focus back, so the user can type without
            // tapping.
            passwordField.setError(getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
            passwordField.requestFocus();
            return false;
        }


        //compare to the password supplied
        if (!(passwordField.getText().toString().equals(EXPECTED_PASSWORD)))
        {
            // The match is exact and case-sensitive; a wrong entry only shows a toast and sets no
            // field error.
            Toast.makeText(getActivity(), R.string.toast_authentication_dialog_incorrect_password, Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // A host that does not implement the listener fails at attach time, not later at
            // submit.
            listener = (WhitelistAuthenticationDialog.WhitelistAuthenticationListener) context;
        }
        catch (ClassCastException cce)
        {
            throw new ClassCastException(context.toString() + " must implement WhitelistAuthenticationDialog.OnUserActionListener");
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.btn_edit_whitelist_authentication_done:
                submit();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout that holds the password field, its label and the done button.
        View layoutView = inflater.inflate(R.layout.dialog_edit_whitelist_authentication, container);

        //retrieve data
        passwordField = (StyleableEditText) layoutView.findViewById(R.id.edttxt_edit_whitelist_authentication_password);

        //populate initial values
        TextView txtLabel = (TextView) layoutView.findViewById(R.id.txt_edit_whitelist_authentication_label);
        txtLabel.setText(getString(R.string.open_whitelist_label));
    
      /* button press */
        StyleableButton button = (StyleableButton) layoutView.findViewById(R.id.btn_edit_whitelist_authentication_done);
        button.setOnClickListener(this);
    
        // The DialogFragment creates its dialog before this view, so getDialog is available here
        // for the title and window settings.
        getDialog().setTitle(getString(R.string.open_whitelist_title));

        passwordField.requestFocus();
        // Asks for the soft keyboard to be shown when the dialog window appears, with focus
        // already on the password field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        passwordField.setOnEditorActionListener(this);
    
        return layoutView;
    }
  
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Only the Done action submits; returning false for other actions leaves them to the
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId)
        {
            submit();
            return true;
        }
        return false;
  }

    @Override
    public void onResume()
    {
        super.onResume();
        // When the flag is set, the dialog closes as soon as it resumes.
        if (dismissOnResume)
        {
            dismiss();
        }
    }

    public interface WhitelistAuthenticationListener
    {
        /**
         * called when the user is authenticated.
         */
        void onWhitelistAuthenticated();
    }
}
