/*
 * Contact creation screen that works through a queue of email addresses, one contact per address.
 * The queue comes from the launching intent's new_contact_email extra, or from saved state after
 * recreation, and its head address fills the first email field. Saving inserts a contact only when
 * none has the same name, then drops the head and resets the form for the next address, finishing
 * the activity once the queue is empty. Leaving with unsaved input opens a save or discard dialog
 * whose answers come back to this fragment.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.belvaren_marlin.R;

import java.util.ArrayList;

public class ContactCreateFragment
        extends ContactDetailsFragment
        implements SaveDiscardDialogFragment.SaveDiscardListener
{
    /**
     * Host activity, cast in onAttach; it receives the reload and finished callbacks.
     */
    private CreateContactActionListener listener;
    /**
     * Addresses still to become contacts, with index 0 being the one on screen; null when the
     * screen opens without the extra.
     */
    private ArrayList<String> recipients;
    /**
     * First email row in emailContainer, found in onCreateView and refilled with the head address
     * when the queue moves on.
     */
    private EditText firstEmailField;

    /**
     * With no queue, or an empty one, the host is told editing has finished; otherwise the head is
     * dropped, which either shows the next address or finishes the activity.
     */
    private void processNextRecipient(){
        if(recipients == null || recipients.size() == 0){
            listener.onEditFinished();
        }else{
            removeFirstRecipient();
        }
    }

    private void saveContact(){
        // When validation fails, or a contact with that name already exists, nothing is inserted,
        // no toast is shown and the queue does not move, apart from what validateFields itself
        // does.
        boolean valid = validateFields(null);
        if(valid){
            Contact contact = ContactDbUtil.getContactByName(getActivity(), nameField.getText().toString());
            if(contact == null){
                contact = new Contact(
                        nameField.getText().toString(),
                        getActionBarCompat(),
                        phoneField.getText().toString(),
                        emergencyStatus
                );

                ContactDbUtil.insertContact(getActivity(), contact);
                Toast.makeText(getActivity(), getResources().getText(R.string.toast_contact_saved), Toast.LENGTH_LONG).show();
                hideKeyboard();
                processNextRecipient();
            }
        }
    }

    /**
     * Drops the head address. If any remain, the name, phone and emergency state are cleared and
     * the next address goes into a single email row; with none left, or with no queue, the
     * activity finishes. Example: [a, b] becomes [b] and the form shows b; then [b] becomes [] and
     * the activity ends.
     */
    private void removeFirstRecipient(){
      if(recipients != null){
          recipients.remove(recipients.get(0));
          if(recipients.size() > 0){
              nameField.setText("");
              // Status 0 goes with the off drawable, matching the choice made in onCreateView.
              emergencyStatus = 0;
              emergencyButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.btn_box_blue_off));
              resetExtraFields();
              phoneField.setText("");
          }else{
              getActivity().finish();
          }

      }else{
          getActivity().finish();
      }
    }

    /**
     * Adds up the text lengths of name, phone and getActionBarCompat; any text at all, or
     * emergency status 1, counts as unsaved. Example: empty name and phone with status 1 still
     * returns true.
     */
    private boolean hasUnsavedInput(){
        int editTextCount = nameField.getText().length() + phoneField.getText().length() + getActionBarCompat().length();
        return  (editTextCount > 0 || emergencyStatus == 1);
    }

    /**
     * Removes every email row after the first, then refills the first from recipients.get(0), so
     * callers must make sure recipients is non-null and non-empty.
     */
    private void resetExtraFields(){
        if(emailContainer.getChildCount() > 1){
            emailContainer.removeViews(1, emailContainer.getChildCount()-1);
        }
        firstEmailField.setText(recipients.get(0));
    }

    /**
     * Removes any earlier dialog with the same tag in the same transaction, so only one exit
     * prompt shows. The prompt gets this fragment as its target, and this fragment implements
     * SaveDiscardListener.
     */
    private void showExitDialog(){
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment previousDialog = getActivity().getSupportFragmentManager().findFragmentByTag("create_contact_exit_dialog");
        if(previousDialog != null){
            fragmentTransaction.remove(previousDialog);
        }

        SaveDiscardDialogFragment prompt = SaveDiscardDialogFragment.newInstance();
        prompt.setTargetFragment(this, 0);
        prompt.show(fragmentTransaction, "create_contact_exit_dialog");
    }

    @Override
    public void onSaveChosen(int id) {
        saveContact();
    }

    /**
     * Cancel leaves the form as it was.
     */
    @Override
    public void onCancelChosen(int id) {
    }

    /**
     * Discard skips the current address without saving it and moves to the next one.
     */
    @Override
    public void onDiscardChosen(int id) {
        processNextRecipient();
    }

    /**
     * With unsaved input the exit prompt is shown; otherwise the host is asked to reload its list
     * straight away.
     */
    @Override
    public void onAction() {
        if(hasUnsavedInput()) {
            showExitDialog();
        }else{
            listener.onListReloadRequested();
        }

    }
    /**
     * Applies the same check and outcomes as onAction.
     */
    @Override
    public void onTrigger(){
        if(hasUnsavedInput()){
            showExitDialog();
        }else{
            listener.onListReloadRequested();
        }
    }

    /**
     * Callbacks the host activity has to implement; onAttach throws if it does not.
     */
    public interface CreateContactActionListener{
        void onListReloadRequested();
        void onEditFinished();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // Fails as soon as the fragment attaches, with a clearer message, when the host does
            // not implement the listener.
            listener = (CreateContactActionListener)context;
         } catch (ClassCastException e) {
             throw new ClassCastException(context.toString() +
                     " must implement CreateContact.OnUserActionListener");
         }

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Intent data = getActivity().getIntent();
        recipients = data.getStringArrayListExtra("new_contact_email");
        // Saved state takes priority over the intent extra, so after recreation addresses already
        // handled are not offered again.
        if(savedInstanceState != null && savedInstanceState.containsKey("remaining_recipients")){
            recipients = savedInstanceState.getStringArrayList("remaining_recipients");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // A null queue is saved as null, and onCreate then restores null because the key is
        // present.
        outState.putStringArrayList("remaining_recipients", recipients);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.fragment_create_contact, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        // Only the head address is shown here; later addresses are shown one at a time by
        // resetExtraFields.
        firstEmailField = (EditText)emailContainer.findViewById(R.id.edttxt_contact_first_email);
        if(recipients != null){
            if(recipients.size() > 0){
                firstEmailField.setText(recipients.get(0));
            }
        }

        // Show the emergency button according to the emergency status
        if (emergencyStatus == 1) {
            emergencyButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_box_blue_on));
        } else {
            emergencyButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_box_blue_off));
        }


        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Save takes the same path as the exit dialog's save; discard changes skips the prompt and
        // asks the host to reload.
        switch (item.getItemId()) {
            case R.id.menuItem_create_contact_save:
                saveContact();
                return true;
            case R.id.menuItem_create_contact_discard_changes:
                listener.onListReloadRequested();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Modify the menu here, if required
    }

    /**
     * Runs the base defaults, then replaces the title with the create-contact title.
     */
    @Override
    protected void setupDefaults(){
        super.setupDefaults();
        setTitle(getString(R.string.title_fragment_create_contact));
    }
}
