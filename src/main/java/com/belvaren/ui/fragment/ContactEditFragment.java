package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.contact.model.Contact;
import com.belvaren.data.util.exception.ContactDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren_marlin.R;

/**
 * Fragment used to edit existing contacts on the device.
 */
public class ContactEditFragment extends ContactDetailsFragment implements SaveDiscardDialogFragment.SaveDiscardListener
{

    /**
     * Saved as false on every save, so a recreated view does not append the stored emails a second
     * time.
     */
    private static final String ADD_EMAILS_FROM_DB_FLAG_KEY = "ADD_EMAILS_FROM_DB_FLAG";
    private static final String TAG = ContactDetailsFragment.class.getSimpleName();

    public static final String EDIT_CONTACT_NAME_KEY = "contact_name_to_edit";

    private Contact contact;             // original copy of the contact

    private EditContactListener listener;
    private boolean dataLoaded;
    /**
     * Contact type as loaded in onCreate; saveContact compares the stored type against it.
     */
    private int originalValue;

    private static final int DEFAULT_STATE = 0;
    private static final int ACTIVE_STATE = 1;

    /**
     * Populate the form fields with the existing contact information.
     *
     * @param savedInstanceState by the system.
     */
    private void populateViews(Bundle savedInstanceState)
    {
        // dataLoaded limits filling to once per fragment instance, even if the view is created
        // again.
        if (!dataLoaded)
        {
            nameField.setText(contact.getName());

            // determine whether EmergencyStatus should come from the saved bundle (i.e. configuration change) or the contact object (i.e. just displaying screen).
            if (savedInstanceState == null)
            {
                emergencyStatus = contact.getContactType();
            }

            // 1 marks an emergency contact; any other value shows the off state.
            if (emergencyStatus == 1)
            {
                // contact is an emergency contact
                emergencyButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_box_blue_on));
            }
            else
            {
                // contact is a regular contact
                emergencyButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.btn_box_blue_off));
            }

            // Emails come from the contact only on a fresh start. After recreation, the saved flag
            // decides, and onSaveInstanceState always stores false.
            boolean addEmailsFlag = savedInstanceState == null;
            if (savedInstanceState != null && savedInstanceState.containsKey(ADD_EMAILS_FROM_DB_FLAG_KEY))
            {
                addEmailsFlag = savedInstanceState.getBoolean(ADD_EMAILS_FROM_DB_FLAG_KEY);
            }

            if (addEmailsFlag)
            {
                // always set the first email field, use method to add the others as needed (if they exist)
                boolean isFirstEmail = true;
                // The first email fills the fixed field, and each later one gets a newly added
                // field.
                for (String email : contact.getEmails())
                {
                    if (!isFirstEmail)
                    {
                        addEmailField(email);
                    }
                    else
                    {
                        EditText emailField = (EditText) emailContainer.findViewById(R.id.edttxt_contact_first_email);
                        emailField.setText(email);
                        isFirstEmail = false;
                    }
                }
            }

            phoneField.setText(contact.getPhone());

            dataLoaded = true;
        }
    }

    /**
     * Special handling during creation of the screen.
     *
     * @param savedInstanceState by the system.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments must carry a non-empty contact name; otherwise contact stays null.
        String contactName = getArguments().getString(EDIT_CONTACT_NAME_KEY);
        if (!TextUtils.isEmpty(contactName))
        {
            contact = ContactDbUtil.getContactByName(getActivity(), contactName);
            // Kept to detect an emergency-to-regular change after a save.
            originalValue = contact.getContactType();
        }
    }

    /**
     * Create the fragment option menu
     *
     * @param menu menu
     * @param inflater inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_edit_contact, menu);
    }

    /**
     * Create the fragment view
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = super.onCreateView(inflater, container, savedInstanceState);


        // Must run after super.onCreateView, which supplies the fields filled here.
        populateViews(savedInstanceState);
        return layoutView;
    }

    /**
     * Option menu selection
     *
     * @param item menu item
     * @return true if the menu item is processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case R.id.menuItem_edit_contact_delete:
                confirmDelete();
                return true;

            case R.id.menuItem_edit_contact_save:
                onSaveClicked();
                return true;

            case R.id.menuItem_edit_contact_discard_changes:
                // Discard leaves without saving and without asking for confirmation.
                listener.onContactListRefresh();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Listener for events from this fragment.
     */
    public interface EditContactListener
    {
        /**
         * Callback to leave the edit screen without saving.
         */
        void onContactListRefresh();

        /**
         * Callback to indicate a contact's emergency status has changed.
         *
         * @param contactId - id of the contact whose status has changed
         */
        void onContactRemoved(int contactId);

        /**
         * Callback to indicate that a contact has been deleted
         *
         * @param contactId - id of the contact which has been deleted
         */
        void onContactDeleted(int contactId);

        /**
         * Callback to indicate that the contact has been updated.
         */
        void onFormDismissed();

    }

    /**
     * Delete the contact from the contact database.
     */
    final void deleteContact()
    {
        // Failures only show a toast; the listener is still told the contact was deleted.
        if (contact != null)
        {
            try
            {
                ContactDbUtil.deleteContact(getActivity(), contact);
                Toast.makeText(getActivity(), R.string.toast_contact_deleted, Toast.LENGTH_LONG).show();
            }
            catch (ContactDbUtilException e)
            {
                AppLogger.errorWithStackTrace(TAG, "Error while deleting contact " + contact, e);
                Toast.makeText(getActivity(), R.string.error_contact_deleted, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(getActivity(), R.string.error_contact_deleted, Toast.LENGTH_LONG).show();
        }

        // cleanup and return to calling activity
        listener.onContactDeleted(contact.getDbId());
    }

    /**
     * Callback to indicate that the Save button has been clicked in the action bar.
     */
    private void onSaveClicked()
    {
        // When nothing changed, nothing is written and the screen returns to the list.
        if (hasUnsavedChanges())
        {
            saveContact();
        }
        else
        {
            // there were no changes, therefore no save needed
            listener.onContactListRefresh();
        }
    }

    /**
     * Determine whether there are unsaved changes to the form.
     *
     * @return true if there are unsaved changes otherwise false
     */
    private boolean hasUnsavedChanges()
    {
        // Builds a Contact from the current fields and compares it with the loaded copy using
        // Contact.equals.
        Contact newContactData = new Contact(nameField.getText().toString(), getActionBarCompat(),
                phoneField.getText().toString(), emergencyStatus);

        return (!contact.equals(newContactData));
    }

    /**
     * Allow the user to confirm if they truly want to delete this contact.
     */
    private void confirmDelete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.contact_confirm_deletion);
        builder.setPositiveButton(R.string.ok_cammelcase, new DeleteContactClickListener(this));
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }

    /**
     * Display the exit dialog to allow the user to save his/her changes or not.
     */
    private void showExitDialog()
    {

        // Construct the custom dialog
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Any earlier copy is removed in the same transaction, so only one exit dialog is shown.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("edit_contact_exit_dialog");
        if (prev != null)
        {
            transaction.remove(prev);
        }

        SaveDiscardDialogFragment dialog = SaveDiscardDialogFragment.newInstance();
        // This fragment becomes the dialog's target; it implements SaveDiscardListener.
        dialog.setTargetFragment(this, 0);

        dialog.show(transaction, "edit_contact_exit_dialog");
    }

    /**
     * Saves all of the data entered in the fields to the contact database
     */
    private void saveContact()
    {
        // When validation fails, nothing is saved and no listener is called.
        if (validateFields(contact.getName()))
        {
            Contact newContactData = new Contact(nameField.getText().toString(), getActionBarCompat(),
                    phoneField.getText().toString(), emergencyStatus);

            try
            {
                // The update is keyed by the original name, so a renamed contact still finds its
                // row.
                ContactDbUtil.updateContact(getActivity(), contact.getName(), newContactData);
                Toast.makeText(getActivity(), R.string.toast_contact_updated, Toast.LENGTH_LONG).show();
                // Re-read by id to compare the stored type rather than the in-memory one.
                Contact contactUpdated = ContactDbUtil.getContactById(getActivity(), contact.getDbId());
                // Only a type change that leaves the contact regular (status 0) reports a removal;
                // every other save reports dismissal.
                if (contactUpdated.getContactType() != originalValue &&
                        emergencyStatus == 0 ) {
                    listener.onContactRemoved(contact.getDbId());
                } else {
                    listener.onFormDismissed();
                }
            }
            catch (ContactDbUtilException e)
            {
                // A failed update is only logged; there is no toast and the user stays on the
                // screen.
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onSaveChosen(int which)
    {
        // Same path as the Save menu item, including the no-change shortcut.
        onSaveClicked();
    }

    /**
     * Cancel keeps the user on the edit screen with the edits intact.
     */
    @Override
    public void onCancelChosen(int which)
    {
    }

    @Override
    public void onDiscardChosen(int which)
    {
        listener.onContactListRefresh();
    }

    @Override
    public void onTrigger()
    {
        // Prompts only when there are unsaved changes; otherwise returns straight to the list.
        if (hasUnsavedChanges())
        {
            showExitDialog();
        }
        else
        {
            listener.onContactListRefresh();
        }
    }

    @Override
    protected void setupDefaults()
    {
        setTitle(getString(R.string.title_fragment_edit_contact));
    }

    @Override
    public void onAction()
    {
        // Same rule as onTrigger: the exit dialog appears only with unsaved changes.
        if (hasUnsavedChanges())
        {
            showExitDialog();
        }
        else
        {
            listener.onContactListRefresh();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement EditContactListener; any other host fails at attach
            // time.
            listener = (EditContactListener) context;
        }
        catch (ClassCastException cce)
        {
            throw new ClassCastException(context.toString() + " must implement EditContactFragment.OnUserActionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // prevents duplicate emails from the DB from being displayed after a recreate, i.e. orientation change
        outState.putBoolean(ADD_EMAILS_FROM_DB_FLAG_KEY, false);
    }
}
