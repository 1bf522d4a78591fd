/*
 * Shared base for email list screens. Subclasses supply the loader id, query, detail intent and
 * empty text, while this class loads the cursor, turns the rows into EmailMessage objects for the
 * EmailSettingsFragment adapter, and handles taps. In normal mode a tap opens the email and a long
 * press offers to delete that one row. In delete mode a tap toggles the row's selection and the
 * menu deletes the selected rows after confirmation. The mode and the selected ids are saved in
 * instance state, and the menu is rebuilt when the mode or the select-all state changes.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.db.contract.EmailContract;
import com.belvaren.alert.db.EmailDbUtil;
import com.belvaren.contact.model.EmailMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.EmailActivity;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.adapter.EmailSettingsFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEmailListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        DialogInterface.OnClickListener , EmailSettingsFragment.SelectionListener
{

    private static final String logTag = "mc";

    /**
     * Bundle keys for the delete-mode flag and the selected id list, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_IN_DELETE_MODE = "KEY_IN_DELETE_MODE";
    private static final String KEY_IDS_TO_DELETE = "KEY_IDS_TO_DELETE";
    private boolean deleteMode = false;
    /**
     * Last all-selected value reported by the adapter; onCreateOptionsMenu uses it to pick the
     * select-all icon.
     */
    private boolean allSelected =  false;
    /**
     * Ids chosen in delete mode. The list is restored from saved state and handed to the adapter
     * in onCreate, and is never null once onCreate has run.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Row id of the last long-pressed email, read by the single-delete dialog's positive button;
     * null until a long press.
     */
    private Long selectedId;

    public static final int FILTER_ALL = 0;
    public static final int FILTER_UNREAD = 1;
    public static final int FILTER_FLAGGED = 2;
    public static final int FILTER_DRAFT = 3;
    /**
     * Current rows as EmailMessage objects in list order, so the click handlers index into it by
     * position; each load replaces it with a new list.
     */
    protected List<EmailMessage> emails;

    /**
     * Built in onCreate from emails and selectedIds; it is asked for the selected ids when
     * deleting and when saving state.
     */
    EmailSettingsFragment adapter;

    /**
     * Id this screen's loader is registered under; it is also passed to the adapter.
     */
    protected abstract int getLoaderId();
    /**
     * Builds the intent that a normal-mode tap starts; the builder already points at the tapped
     * email's content URI.
     */
    protected abstract Intent buildDetailIntent(Uri.Builder builder);
    /**
     * Query for this list; onCreateLoader returns it unchanged.
     */
    protected abstract CursorLoader createLoader();
    /**
     * String shown in the empty view when the list has no rows.
     */
    @StringRes
    protected abstract int getEmptyTextResId();

    /**
     * Switches the mode, asks the activity to rebuild the options menu so the right items show,
     * and tells the adapter to change its selection display; an attached activity is required.
     */
    void setDeleteMode(boolean enabled){
        deleteMode = enabled;
        getActivity().invalidateOptionsMenu();
        adapter.setSelectionMode(deleteMode);
    }

    /**
     * Shows the confirmation dialog only when at least one id is selected; with zero selected a
     * toast is shown instead. The delete itself runs in DeleteConfirmListener.
     */
    private void confirmDelete(){
        int selected = adapter.getSelectedIds().size();
        if (selected > 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_emails)
                    .setMessage(R.string.are_you_sure_you_want_to_delete_selected_emails)
                    .setPositiveButton(android.R.string.yes, new DeleteConfirmListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }else{
            Toast.makeText(getActivity(), R.string.select_item_to_delete, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter reports whether all rows are selected. The menu is rebuilt only when that value
     * flips and the fragment is attached, so repeated equal reports do nothing.
     */
    @Override
    public void onSelectionChanged(boolean selected) {
        boolean prevSelected = allSelected;
        allSelected = selected;
        if(prevSelected != allSelected && getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }

    }


    /**
     * Shows the up arrow and hides the title; onCreate calls it.
     */
    public void setupActionBar(){
        setHomeUpEnabled(true);
        setShowTitleEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts once the activity exists and delivers to onLoadFinished. On
        // recreation, initLoader reuses an existing loader with the same id instead of querying
        // again.
        LoaderManager.getInstance(this).initLoader(getLoaderId(), null, this);
    }

    /**
     * Receives the buttons of the single-delete dialog opened in onItemLongClick; positive deletes
     * the row in selectedId and negative does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // selectedId is not written to the saved state, so after recreation it can be null
                // here, and nothing is deleted then.
                if (selectedId != null) {
                    EmailDbUtil.deleteEmail(getActivity(), selectedId);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Do nothing
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setHasOptionsMenu(true);
        // Restores the state written by onSaveInstanceState before the adapter is built, so the
        // adapter starts with it.
        if(savedInstanceState != null){
            selectedIds = (ArrayList<Long>) savedInstanceState.getSerializable(KEY_IDS_TO_DELETE);
            deleteMode = savedInstanceState.getBoolean(KEY_IN_DELETE_MODE);
        }
        // A bundle without the key yields null, so a fresh list is used instead.
        if(selectedIds == null){
            selectedIds = new ArrayList<>();
        }
        emails = new ArrayList<>();
        // The adapter is built here, before any view exists, because onCreateOptionsMenu,
        // setDeleteMode and initListView all use it.
        adapter = new EmailSettingsFragment(getActivity(),emails, selectedIds, getLoaderId(), deleteMode, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    /**
     * Runs again after each invalidateOptionsMenu. Normal mode shows new email, address book and
     * delete mode; delete mode shows cancel, delete and select all. The blank outline icon is used
     * when all rows are selected and the marked outline icon otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.email_menu, menu);
        MenuItem newEmail = menu.findItem(R.id.menuItem_email_inbox_new);
        newEmail.setVisible(!deleteMode);

        newEmail = menu.findItem(R.id.menuItem_open_address_book);
        newEmail.setVisible(!deleteMode);

        menu.findItem(R.id.menuItem_delete_mode).setVisible(!deleteMode);
        menu.findItem(R.id.menuItem_cancel_delete_mode).setVisible(deleteMode);
        menu.findItem(R.id.menuItem_delete_emails).setVisible(deleteMode);
        menu.findItem(R.id.menuItem_select_all_delete_mode).setVisible(deleteMode).setIcon(allSelected ? R.drawable.ic_checkbox_multiple_blank_outline_white_36dp
                : R.drawable.ic_checkbox_multiple_marked_outline_white_36dp);
        // Keeps the adapter's selection display matched to the mode on every menu rebuild,
        // including the first one after a restore.
        adapter.setSelectionMode(deleteMode);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_inbox, container, false);
    }

    /**
     * The position indexes emails, so emails must match the adapter's rows. In normal mode, row id
     * 42 opens CONTENT_URI/42 through the subclass intent; in delete mode the row's selection is
     * toggled.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long emailId = emails.get(position).getRowId();

        if(!deleteMode) {
            AppLogger.debug(logTag, "Clicked on pos: " + position + " id: " + emailId);

            Uri.Builder builder = EmailContract.EmailEntry.CONTENT_URI.buildUpon();
            builder.appendPath(String.valueOf(emailId));

            Intent composeIntent = buildDetailIntent(builder);

            getActivity().startActivity(composeIntent);
        }else{
            EmailMessage msg = emails.get(position);
            adapter.toggleSelection(msg);
        }
    }

    /**
     * A long press works in both modes: it stores the row id and shows a confirm dialog whose
     * buttons call onClick here. Returning true consumes the event, so onItemClick does not also
     * run.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedId = emails.get(position).getRowId();

        ConfirmDeleteDialogFragment alert = new ConfirmDeleteDialogFragment(
                getString(R.string.dialog_deleteEmail_confirm),
                getString(R.string.delete),
                this
        );

        DialogUtils.showDialog(getFragmentManager(), alert, ConfirmDeleteDialogFragment.TAG);
        return true;
    }

    /**
     * Every item handled here returns true, and the delete item only asks for confirmation while
     * in delete mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItem_cancel_delete_mode:
                setDeleteMode(false);
                return true;
            case R.id.menuItem_delete_emails:
                if(deleteMode){
                    confirmDelete();
                }
                return true;
            case R.id.menuItem_select_all_delete_mode:
                adapter.toggleSelectAll();
                return true;
            case R.id.menuItem_delete_mode:
                setDeleteMode(true);
                return true;
            case R.id.menuItem_email_inbox_new:
                // Opens the compose screen with the new-email action and no data URI.
                Intent composeIntent = new Intent(
                        "INTENT_ACTION_EMAIL_COMPOSE_NEW",
                        null,
                        getActivity(),
                        EmailComposeActivity.class
                );
                // The result goes to the activity, since it starts the compose screen.
                getActivity().startActivityForResult(composeIntent, EmailActivity.REQUEST_CODE_RECIPIENTS);
                return true;
            default:
                // Not one of our options, let the base class try
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's selected ids rather than the field; the cast requires that list to
        // be an ArrayList.
        outState.putSerializable(KEY_IDS_TO_DELETE, (ArrayList<Long>) adapter.getSelectedIds());
        outState.putBoolean(KEY_IN_DELETE_MODE, deleteMode);

    }

    /**
     * Sets the subclass's empty text before wiring up the list view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView emptyTextView = (TextView) view.findViewById(R.id.emptyText);
        emptyTextView.setText(getEmptyTextResId());
        initListView(view);
    }

    /**
     * The empty view appears whenever the adapter has no rows. Selecting and checking position 0
     * targets the first row; an empty list has no row to mark.
     */
    private void initListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.listview_email_inbox);
        listView.setEmptyView(view.findViewById(R.id.emptyViewRoot));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setSelection(0);
        listView.setItemChecked(0, true);
    }

    @NonNull
    private List<EmailMessage> readEmails(Cursor cursor) {
        List<EmailMessage> emails = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                EmailMessage email = EmailMessage.fromCursor(cursor);
                emails.add(email);
            }
            while (cursor.moveToNext());
        }

        return emails;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Retrieve the emails from the database
        emails = readEmails(cursor);
        // The adapter gets the new list, so later click positions follow the freshly loaded rows.
        adapter.setEmails(emails);

    }

    /**
     * Runs before the cursor is closed; clearing the adapter stops it from showing the old rows.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clear();
    }
}
