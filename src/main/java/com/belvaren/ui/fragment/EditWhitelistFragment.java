package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvaren.util.EmailWhitelist;
import com.belvaren_marlin.R;
import com.github.clans.fab.FloatingActionButton;

import java.text.Collator;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class EditWhitelistFragment extends BaseFragment {

	/**
	 * The actions this fragment allows.
	 */
	public interface OnWhitelistActionListener {
		/** 
		 * Enable or disable the whitelist.
		 */
		void onToggleWhitelist();
		/**
		 * Export the whitelist.
		 */
		void onExportWhitelist();
	}
	
	/**
	 * Parceled by ordinal, so reordering or inserting constants changes how a saved state is read
	 * back.
	 */
	enum DialogType implements Parcelable {
		EDIT_DIALOG("edit_dialog_tag"),DELETE_DIALOG("delete_dialog_tag"),ADD_DIALOG("add_dialog_tag"),NONE("no_dialog_tag");
		
		@Override
		public String toString(){
			// Returns the tag label, not the constant name.
			return label;
		}
		
		private DialogType(String s){
			label = s;
		}
		
		private String label;


		public static final Parcelable.Creator<DialogType> CREATOR = new StatusParcelCreator();

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(this.ordinal());
		}
	}
	
	private OnWhitelistActionListener listener;
	private static final String KEY_WHICH_DIALOG = "WHICH_DIALOG_SHOWN";
	private static final String KEY_EDIT_DIALOG_EDITED_MAIL = "STATE_EDIT_DIALOG_EDITED_MAIL";
	private static final String KEY_EDIT_DIALOG_NEW_MAIL = "STATE_EDIT_DIALOG_NEW_MAIL";
	private static final String KEY_DELETE_DIALOG_EMAIL = "STATE_EDIT_DIALOG_NEW_MAIL";
	private static final String KEY_ADD_DIALOG_EMAIL = "STATE_ADD_DIAL";
	/** List holding the email addresses */
	LinkedList<String> emails;
	private DialogType dialogType = DialogType.NONE;
	// Pending deletion
	private String pendingDeleteEmail = "";
	// editing this email
	private String editedEmail = "";

	private AlertDialog currentDialog;
	
	/*
	 * Listener for the click on the 'add email' button (floating action button).
	 */
	private View.OnClickListener addEmailClickListener = new ClearOnClickListener(this);

	private AdapterView.OnItemClickListener itemClickListener = new WhitelistItemClickListener(this);
	
	private AdapterView.OnItemLongClickListener itemLongClickListener = new WhitelistItemLongClickListener(this);
	
	/*
	 * Listener for the delete button of each list row.
	 */
	View.OnClickListener deleteEmailClickListener = new WhitelistEmailClickListener(this);
	ArrayAdapter<String> adapter;
	ListView listView;
	

	// Listener attached to all dialogs of this fragment
	
	private DialogInterface.OnDismissListener dismissListener = new DismissResetListener(this);


	private class WhitelistAdapter extends ArrayAdapter<String> {

		List<String> items;

		public WhitelistAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
			items = objects;
		}

		@Override
		public @NonNull View getView(int position, View convertView,@NonNull ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. Every delete
			// button shares one listener.
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.item_edit_whitelist,parent, false);
			TextView txt = (TextView)(row.findViewById(R.id.txt_item_whitelist_email));
			txt.setText(items.get(position));
			((Button) row.findViewById(R.id.btn_item_whitelist_delete)).setOnClickListener(deleteEmailClickListener);
			return row;
		}

		@Override
		public void notifyDataSetChanged() {
			// Sorting here keeps the list in locale collation order after every change, so click
			// positions refer to the sorted order. Mutate items first, then call this, and never
			// rely on insertion order.
			Collections.sort(items, Collator.getInstance());
			super.notifyDataSetChanged();
		}

	}

	public void getActionBarCompat(){
		setTitle(getString(R.string.title_activity_whitelist));
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		// The host activity must implement OnWhitelistActionListener. A mismatch fails here at
		// attach time rather than at the first menu click.
		try {
	    	listener = (OnWhitelistActionListener) context;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(context.toString()
	    			+ " must implement EditWhiteListFragment.OnUserActionListener");
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not retained, so dialog state survives recreation only through the saved bundle.
		setRetainInstance(false);
		setHasOptionsMenu(true);
	}

	/**
	 * Populate the menu with menu items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_edit_whitelist, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActionBarCompat();
		View view = inflater.inflate(R.layout.fragment_edit_whitelist, container, false);
		emails = new LinkedList<String>() ;
		// This is where the email addresses will be displayed.
		adapter = new WhitelistAdapter(getActivity(), R.layout.item_edit_whitelist, emails);
		listView = (ListView) view.findViewById(R.id.listview_whitelist_email);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

    /*
     * Set the empty text of the list
     */
    ((TextView) view.findViewById(R.id.emptyText))
    .setText(R.string.outgoing_email_whitelist_empty);
    listView.setEmptyView(view.findViewById(R.id.emptyViewRoot));
		
    // The floating action button adds a new email.
		FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab_add_email);
		floatingActionButton.setOnClickListener(addEmailClickListener);
		
		// Runs after emails and the adapter exist, so a reopened dialog finds them. The list
		// itself is only filled later, in onResume.
		restoreDialogState(savedInstanceState);
		return view;
	}
	
	/**
	 * Handle the menu actions.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuItem_export_whitelist:
			listener.onExportWhitelist();
			return true;
		case R.id.menuItem_enable_disable_whitelist:
			listener.onToggleWhitelist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume replaces the in-memory list with the stored whitelist.
		reloadEmails();
	}


	
	/*
	 * Save the state of the currently open dialog, so we can recreate it after a configuration change.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the typed text is saved, not the dialog; restoreDialogState rebuilds the dialog
		// from it. If the field is not found, nothing is stored.
		if (dialogType == DialogType.ADD_DIALOG) {
			EditText editText = (EditText) currentDialog.findViewById(R.id.txt_email);
			if (editText != null) {
				outState.putString(KEY_ADD_DIALOG_EMAIL, editText.getText().toString());
			}
		} else if (dialogType == DialogType.EDIT_DIALOG) {
			// If the field is not found, the edited address is not stored either, so the edit
			// dialog is not reopened.
			EditText editText = (EditText) currentDialog.findViewById(R.id.txt_email);
			if (editText != null) {
				outState.putString(KEY_EDIT_DIALOG_NEW_MAIL, editText.getText().toString());
				outState.putString(KEY_EDIT_DIALOG_EDITED_MAIL, editedEmail);
			}
		} else if (dialogType == DialogType.DELETE_DIALOG) {
			outState.putString(KEY_DELETE_DIALOG_EMAIL, pendingDeleteEmail);
		}
		// Always written, NONE included, so a restore can tell that no dialog was open.
		outState.putParcelable(KEY_WHICH_DIALOG, dialogType);
	}

	
	/**
	 * Show the dialog for adding a new email address.
	 * @param emailToAdd Text to prefill the input with, may be empty.
	 */
	void showAddDialog(String emailToAdd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.dialog_edit_email, null);
		
		builder.setTitle(R.string.add_email).setView(layout).setIcon(R.drawable.ic_add_circle_white_24dp);

		// The positive button only exists once the dialog is shown, so anything wired to it has to
		// go through the show listener.
		builder.setPositiveButton(R.string.add, null);
		builder.setNegativeButton(R.string.cancel, new CancelDialogClickListener(this));
		
		final AlertDialog dialog = builder.create();
		final EditText userInput = (EditText) layout.findViewById(R.id.txt_email);
		if (!TextUtils.isEmpty(emailToAdd)) {
			userInput.setText(emailToAdd);
		}
		// Listener that gets all the heavy lifting done.
		dialog.setOnShowListener(new EditDialogShowListener(this, dialog, userInput));
		// Will remove the 'state' when dialog is closed
		dialog.setOnDismissListener(dismissListener);
		// Recorded before show() so that a state save right after showing finds both the type and
		// the dialog.
		rememberDialog(dialog, DialogType.ADD_DIALOG);
		dialog.show();
	}

	/**
	 * Ask the user to confirm deleting the address.
	 * 
	 * @param email The email address to be deleted.
	 */
	void showDeleteDialog(String email) {
		// Kept in a field so onSaveInstanceState can carry the pending address across a
		// configuration change.
		pendingDeleteEmail = email;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(String.format(getString(R.string.delete_email), email)).setIcon(R.drawable.ic_delete_white_24dp)
		.setPositiveButton(R.string.yes,new RemoveWhitelistDialogListener(this,email))
		.setNegativeButton(R.string.no, new DismissClickListener4(this));
		final AlertDialog dialog = builder.create();
		// Will remove the 'state' when dialog is closed
		dialog.setOnDismissListener(dismissListener);
		rememberDialog(dialog, DialogType.DELETE_DIALOG);
		dialog.show();
	}

	

	/**
	 * Reload the list from the stored whitelist
	 */
	private void reloadEmails() {
		// Cleared and refilled in place, because the adapter keeps a reference to this same list
		// as items.
		emails.clear();
		emails.addAll(EmailWhitelist.getWhitelistEmails(getActivity().getApplicationContext()));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Persist the whitelist
	 *
	 */
	final void saveWhitelist() {
		// The list is copied into a HashSet, so the stored whitelist keeps no order and no
		// duplicates. Order comes back from the sort after reload.
		EmailWhitelist.saveWhitelist(getActivity().getApplicationContext(), new HashSet<String>(emails));
	}
	
	/**
	 * After orientation change, recreate the dialog the user was currently interacting with
	 */
	private void restoreDialogState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		// A missing key gives null, which matches no branch, so no dialog is shown.
		DialogType oldDialogType = (DialogType) savedInstanceState.getParcelable(KEY_WHICH_DIALOG);
		if (DialogType.ADD_DIALOG == oldDialogType) {
			showAddDialog(savedInstanceState.getString(KEY_ADD_DIALOG_EMAIL));
		} else if (DialogType.EDIT_DIALOG == oldDialogType) {
			String editDialogEditedMail = savedInstanceState.getString(KEY_EDIT_DIALOG_EDITED_MAIL);
			// Reopened only if the address being edited was saved. An empty new value falls back
			// to that address in showEditDialog.
			if (!TextUtils.isEmpty(editDialogEditedMail)) {
				showEditDialog(editDialogEditedMail, savedInstanceState.getString(KEY_EDIT_DIALOG_NEW_MAIL));
			}
		} else if (DialogType.DELETE_DIALOG == oldDialogType) {
			String deleteDialogEmail = savedInstanceState.getString(KEY_DELETE_DIALOG_EMAIL);
			if (!TextUtils.isEmpty(deleteDialogEmail)) {
				showDeleteDialog(deleteDialogEmail);
			}
		}

	}

	void rememberDialog(AlertDialog dialog, DialogType type) {
		dialogType = type;
		currentDialog = dialog;
	}

	/**
	 * Checks that the entered text is a valid email not yet in the list; shows an error otherwise
	 * @return true if valid, false if invalid
	 */
	final boolean validateEmail(EditText editText) {
		String email = editText.getText().toString();
		if (!EmailWhitelist.isValidEmail(email)) {
			editText.setError(getString(R.string.error_validation_invalidEmail));
		} else if (emails.contains(email)) {  
      			editText.setError(getString(R.string.error_email_already_exist));
    		} else {
			return true;
		}
		return false;
	}

	/**
	 * Change an existing email.
	 */
	void showEditDialog(String email, String editedEmailValue) {
		// Kept in a field so onSaveInstanceState can save which address is being edited.
		editedEmail = email;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.dialog_edit_email, null);
		final EditText userInput = (EditText) layout.findViewById(R.id.txt_email);
		// A non-empty value saved before a configuration change wins over the original address.
		if (!TextUtils.isEmpty(editedEmailValue)) {
			userInput.setText(editedEmailValue);
		} else {
			userInput.setText(email);
		}
		builder.setTitle(R.string.edit_email)
		.setIcon(R.drawable.ic_mode_edit_white_24dp)
		.setView(layout);
		
		builder.setPositiveButton(R.string.save, null);
		builder.setNegativeButton(R.string.cancel, new DismissClickListener4Edit(this));
		
		final AlertDialog dialog = builder.create();
		// Listener that gets all the heavy lifting done.
		dialog.setOnShowListener(new RenameDialogShowListener(this,dialog,userInput,email));
		dialog.setOnDismissListener(dismissListener);
		rememberDialog(dialog, DialogType.EDIT_DIALOG);
		dialog.show();
	}


}
