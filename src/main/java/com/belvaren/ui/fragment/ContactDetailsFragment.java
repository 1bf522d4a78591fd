/*
 * Base screen for viewing and editing a contact: name field, phone field, emergency toggle and a
 * growable list of email fields. Email texts survive recreation by being copied into a string list
 * in onSaveInstanceState, restored in onCreate, and written back into fields in onStart, after
 * onCreateView has bound the views. The email container's first child is a bare EditText for the
 * mandatory first address, while each added address is an inflated row whose first child is its
 * EditText. validateFields, getEmailFields and getActionBarCompat all read fields through
 * getEmailField, which depends on that layout.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.contact.model.Contact;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact details screen used to view and edit contact
 */
abstract class ContactDetailsFragment extends BaseFragment implements ActionCallback, ContactSaveFragment {

    private static final String EMAIL_LIST_KEY = "EMAIL_LIST";
    private static final String EMAIL_STATE_KEY = "EMAIL_STATE";

    protected static final String EMERGENCY_STATUS_KEY = "EMERGENCY_STATUS_STATE";

    protected EditText nameField;

    protected ImageButton emergencyButton;
    protected EditText phoneField;
    protected LinearLayout emailContainer;
    protected Button addEmailButton;

    /**
     * Email texts carried across recreation: filled in onCreate, rebuilt in onSaveInstanceState,
     * and read by addSavedEmailFields in onStart.
     */
    private ArrayList<String> emails;

    /**
     * Saved under EMERGENCY_STATUS_KEY and restored from it; left unchanged when the bundle lacks
     * that key.
     */
    protected int emergencyStatus;

    protected View.OnClickListener addEmailListener = new AddEmailClickListener(this);

    /**
     * Inflates an item_contact_email row without a parent, puts emailAddr in its text view, wires
     * its button to remove the row, and appends it to the container; the add button passes null
     * for a blank row.
     */
    protected void addEmailField(String emailAddr) {

        // init a new email field
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout emailLinearLayout = (LinearLayout) li.inflate(R.layout.item_contact_email, null);
        TextView newEmailAddr = (TextView) emailLinearLayout.findViewById(R.id.edttxt_item_contact_email);
        Button button = (Button) emailLinearLayout.findViewById(R.id.btn_item_contact_email);

        newEmailAddr.setText(emailAddr);
        button.setOnClickListener(new RemoveEmailClickListener(this));
        emailContainer.addView(emailLinearLayout);

    }

    /**
     * Called from onCreateView because the emergency button exists only after inflation.
     */
    private void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.containsKey(EMERGENCY_STATUS_KEY)) {

            emergencyStatus = savedInstanceState.getInt(EMERGENCY_STATUS_KEY);

        }

        // Setup onclick for the emergency contact button
        emergencyButton.setOnClickListener(new ToggleBoxClickListener(this));

    }

    /**
     * Updates the email container with an email field for each of the emails that were saved
     */
    private void addSavedEmailFields() {

        boolean isFirst = true;

        // The first saved address goes into the fixed first field instead of a new row, so saved
        // [a, b, c] gives the first field a plus two added rows b and c.
        for (String savedAddr : emails) {

            if (!isFirst) {

                addEmailField(savedAddr);

            } else {

                isFirst = false;
                EditText firstEmail = emailContainer.findViewById(R.id.edttxt_contact_first_email);
                firstEmail.setText(savedAddr);

            }

        }

    }

    /**
     * Checks every field instead of stopping at the first error, so all messages show at once;
     * because showError requests focus each time, the last failing field ends up focused. A name
     * equal to previousName skips the uniqueness lookup, and a null previousName always triggers
     * it.
     */
    protected boolean validateFields(String previousName) {

        boolean valid = true;

        // Reset errors.
        nameField.setError(null);

        // Store the name at the time of the validation.
        String name = nameField.getText().toString();

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {

            showError(nameField, getString(R.string.error_contact_name_mandatory));
            valid = false;

        } else {

            if (!Contact.isValidName(name)) {

                showError(nameField, getString(R.string.error_contact_name_format));
                valid = false;

            }

            // If name was changed check if already in use
            if (!nameField.getText().toString().equals(previousName)) {

                if (ContactDbUtil.getContactByName(getActivity(), nameField.getText().toString()) != null) {

                    showError(nameField, getString(R.string.error_contact_name_already_used));
                    valid = false;

                }

            }

        }

        // Check for a valid email
        List<String> emailList = new ArrayList<>();

        for (EditText email : getEmailFields()) {

            email.setError(null);
            String emailAddr = email.getText().toString().trim();

            // Blank fields are skipped, except the fixed first email field, which is mandatory.
            if (TextUtils.isEmpty(emailAddr)) {

                // require a mandatory first email field
                if (email.getId() == R.id.edttxt_contact_first_email) {

                    showError(email, getString(R.string.error_contact_email_mandatory));
                    valid = false;

                }

                continue;

            }

            if (!Contact.isValidEmail(emailAddr) || emailList.contains(emailAddr)) {

                showError(email, getString(R.string.error_contact_email_format));
                valid = false;

            } else {

                emailList.add(emailAddr);

            }

        }

        // Check for a valid phone number
        phoneField.setError(null);

        String phoneNumber = phoneField.getText().toString();

        // The phone number is optional; only a non-empty value has to pass Contact.isValidPhone.
        if (!TextUtils.isEmpty(phoneNumber) && !Contact.isValidPhone(phoneNumber)) {

            showError(phoneField, getString(R.string.error_contact_phone_number_format));
            valid = false;

        }

        return valid;

    }

    /**
     * Returns the email field at the given position of the email container, or null.
     */
    protected EditText getEmailField(int i) {

        EditText emailAddr;

        // first email field in the container does not use the linear layout format
        if (i == 0) {

            // Child 0 is the EditText itself; getChildAt returns null when the container has no
            // children.
            emailAddr = (EditText) emailContainer.getChildAt(i);

        } else {

            LinearLayout emailLinearLayout = null;

            // Indexes past the last child give null instead of an exception.
            if (i < emailContainer.getChildCount()) {

                emailLinearLayout = (LinearLayout) emailContainer.getChildAt(i);

            }

            if (emailLinearLayout != null) {

                // The EditText is taken as the row's first child.
                emailAddr = (EditText) emailLinearLayout.getChildAt(0);

            } else {

                emailAddr = null;

            }

        }

        return (emailAddr);

    }

    protected String getActionBarCompat() {

        StringBuilder gmailStartPrefill = new StringBuilder();

        boolean isFirst = true;

        for (TextView emailAddr : getEmailFields()) {

            String emailText = emailAddr.getText().toString().trim();

            if (!TextUtils.isEmpty(emailText)) {

                if (!isFirst) {

                    gmailStartPrefill.append(",");

                } else {

                    isFirst = false;

                }

                gmailStartPrefill.append(emailText);

            }

        }

        return (gmailStartPrefill.toString());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a saved list, a fresh empty list is used so onStart has something to iterate.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(EMAIL_LIST_KEY) != null) {

            emails = savedInstanceState.getStringArrayList(EMAIL_LIST_KEY);

        } else {

            emails = new ArrayList<>();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_details, container, false);

        nameField = (EditText) rootView.findViewById(R.id.edttxt_contact_name);

        emergencyButton = (ImageButton) rootView.findViewById(R.id.btn_emergency_contact);

        phoneField = (EditText) rootView.findViewById(R.id.edttxt_contact_phonenumber);

        emailContainer = (LinearLayout) rootView.findViewById(R.id.linearLayout_contact_details_email_container);

        addEmailButton = (Button) rootView.findViewById(R.id.btn_add_new_email);
        addEmailButton.setOnClickListener(addEmailListener);

        // The emails are not written here; onStart fills them later from the list restored in
        // onCreate.
        restoreState(savedInstanceState);
        setupDefaults();

        return (rootView);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Rebuilt from the current fields, blanks included, so each address keeps its position.
        emails = new ArrayList<>();

        for (EditText email : getEmailFields()) {

            emails.add(email.getText().toString());

        }

        outState.putStringArrayList(EMAIL_LIST_KEY, emails);

        int numEmailLayouts = emailContainer.getChildCount();

        // The added rows are removed because onStart adds a row again for every saved address
        // after the first; leaving them would duplicate rows if the same view is started again.
        if (numEmailLayouts > 1) {

            // remove all the view except for the first email default layout
            emailContainer.removeViews(1, numEmailLayouts - 1);

        }

        outState.putInt(EMERGENCY_STATUS_KEY, emergencyStatus);

    }

    @Override
    public void onStart() {
        // Fills the fields from emails each time the fragment starts, relying on
        // onSaveInstanceState having cut the container back to its first field.
        addSavedEmailFields();
        super.onStart();
    }

    protected void setupDefaults() {

        setShowTitleEnabled(true);
        setHomeUpEnabled(true);

    }

    /**
     * One entry per container child, in display order, each resolved through getEmailField.
     */
    public List<EditText> getEmailFields() {

        List<EditText> emails = new ArrayList<>();

        for (int x = 0; x < emailContainer.getChildCount(); x++) {

            emails.add(getEmailField(x));

        }

        return (emails);

    }

    protected void hideKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the fragment's view, so it must run while getView() is
        // non-null.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * Focusing the field moves the cursor there so its error message is shown.
     */
    private void showError(EditText editText, String error) {

        editText.setError(error);
        editText.requestFocus();

    }

}
