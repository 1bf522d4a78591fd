package com.belvaren.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.db.contract.ContactContract;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.AlertType;
import com.belvaren.contact.model.Contact;
import com.belvaren.log.AppLogger;
import com.belvaren.tasks.InstanceSaveTask;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

//------------------------------------------------------------------------------
/**
 * ChooseContactsFragment
 <br><br>
 * Lets the user choose the emergency contacts an alert is sent to.
 */

public class ChooseContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    InstanceSaveTask.InstanceSaveCallback

{

//------------------------------------------------------------------------------
//      ATTRIBUTES
//------------------------------------------------------------------------------

  private static final String TAG      = "ChooseContactsFragment";
  /**
   * Reporting interval applied on Ix models once an alert has been inserted.
   */
  private static final int     PDR_INTERVAL_MINUTES = 5; // in minutes

  /**
   * These values are stored per contact in selectedContacts and in silentAlertSelection, which is
   * saved with the Alert.
   */
  public static final int     MODE_NONE         = 0;
  public static final int     MODE_SELECTED     = 1;


/**
 * Selection state (MODE_NONE or MODE_SELECTED) of each contact, keyed by contact id.
 */

  TreeMap<Integer, Integer> selectedContacts;

  /**
   * Set in onAttach; the host activity must implement this interface, or attach throws.
   */
  private AlertMainFragment.AlertFragmentListener      listener;

  private LinearLayout        silentAlertSection;

/**
 *  Silent alert selection: MODE_NONE or MODE_SELECTED.
 */

  int           silentAlertSelection;

  /**
   * Assigned only when listener is non-null at onCreateView.
   */
  private CmServiceClient    pdrManager;

/**
 * Simple cursor adapter to bind the contact list with the list view item.
 */

  SimpleCursorAdapter contactsAdapter;
  /**
   * Cached in onCreateView; SilentButtonRefresher and restoreState read it.
   */
  FragmentActivity   activity;

//------------------------------------------------------------------------------
//      METHOD: showPrompt
// DESCRIPTION: showPrompt displays a dialog to cancel the Create Alert.
//------------------------------------------------------------------------------

  final void showPrompt ()
  {
    AlertCreationCancelDialogFragment.show(getFragmentManager());
  }

//------------------------------------------------------------------------------
//      METHOD: createAlert
// DESCRIPTION: This method inserts a new record in the AlertDb database table
// for the alert started by the user and returns its uri.
//------------------------------------------------------------------------------

  @Nullable
  private Uri createAlert ()
  {
    // All fields start empty, so an alert with no type or contacts is still inserted with ""
    // values.
    String    type      = "";
    String    contacts  = "";
    String    email     = "";
    String    phone     = "";

    // The "other" flag takes precedence over any selected type id.
    boolean wasOtherSelected = activity.getIntent().getBooleanExtra("was_other_alert_type_selected",false);

    // Retrieve Alert Type selected by the user from AlertDb table.
    // If 'other' alert type was selected. { this block handles other alert type }
    if ( wasOtherSelected )
    {
      // Get the other entered by the user.
      if (!activity.getIntent().hasExtra("other_alert_type_entry"))
      {
        type = "";
      }
      else
      {
        // The typed entry is trimmed and also stored as an alert type each time an alert is
        // created with it.
        type = activity
                .getIntent()
                .getStringExtra("other_alert_type_entry")
                .trim();
        AlertDb.addAlertType(getContext(),type);
      }
    }
    else if ( !activity.getIntent().hasExtra("alert_type_selection_id") )
    {
      type = "";
    }
    else
    {
      int indexInt = activity.getIntent().getIntExtra("alert_type_selection_id",-1);
      // Ids of 0 or below, including the default -1 when the extra is absent, leave the type
      // empty.
      if ( indexInt <= 0 )
      {
        type = "";
      }
      else
      {
        AlertType alertTypeObject = AlertDb.getAlertType(getContext(),indexInt);
        if ( alertTypeObject == null )
        {
          type = "";
        }
        else
        {
          type = alertTypeObject.getName();
        }
      }

    }

    //Concat all selected contacts.

    if ( !selectedContacts.isEmpty() )
    {
      ArrayList<Contact> contactsEmailsPhoneNumbers = new ArrayList<Contact>();
      // started suppresses the ";" before the first contact.
      boolean    started = true;
      //Get selected name contacts
      for ( Map.Entry<Integer, Integer> entry : selectedContacts.entrySet() )
      {
        // Only MODE_SELECTED entries count. Toggled-off contacts stay in the map as MODE_NONE.
        if ( entry.getValue() == ChooseContactsFragment.MODE_SELECTED )
        contactsEmailsPhoneNumbers
            .add(ContactDbUtil.getContactById(getContext(),entry.getKey()));
      }
      // Build a ; separated string or an empty string
      if ( !contactsEmailsPhoneNumbers.isEmpty() )
      {
        for ( Contact details : contactsEmailsPhoneNumbers )
        {
          // A separator is added for every contact even when one of its fields is empty, so the
          // three strings stay aligned by position. For example, A (email only) and B (phone only)
          // give "A;B", "a@x;" and ";555".
          if ( !started )
          {
            contacts += ";";
            email    += ";";
            phone    += ";";
          }
          else
          {
            started = false;
          }
          if ( (details.getName() != null) && !details.getName().equals("") )
          {
            contacts += details.getName();
          }
          if ( (details.getEmailText() != null) && !details.getEmailText().equals("") )
          {
            email += details.getEmailText();
          }
          if ( (details.getPhone() != null) && !details.getPhone().equals("") )
          {
            phone += details.getPhone();
          }
        }
      }
    }

    // silentAlertSelection is stored with the alert.
    Alert alert = new Alert(0,type,contacts,email,phone,"","",silentAlertSelection,0);

    // Show the toast message only when silent alert isn't selected.
    // silenetAlertSelection == 1 if, user HAS selected silent alert.
    // silentAlertSelection == 0 if, user HASN'T selected silent alert.
    if ( silentAlertSelection == ChooseContactsFragment.MODE_NONE )
    {
      Toast.makeText(getActivity(),R.string.alert_toast_alert_pending,Toast.LENGTH_LONG).show();
    }

    // sendAlert treats a null URI as a failed insert.
    return AlertDb.insertAlert(getContext(),alert);

  }

//------------------------------------------------------------------------------
//      METHOD: sendAlert
// DESCRIPTION: This method sends out the alert to selected contacts and closes the
// Alert Activity, or prompts the user when no contact is selected.
//------------------------------------------------------------------------------

  final void sendAlert ()
  {
    // Selection is checked here before anything is written, so no alert row exists when no contact
    // is selected.
    ArrayList<Contact> contactsEmailsPhoneNumbers = new ArrayList<Contact>();

    //Get selected name contacts

    for ( Map.Entry<Integer, Integer> entry : selectedContacts.entrySet() )
    {
      if ( entry.getValue() == ChooseContactsFragment.MODE_SELECTED )
      {
        //There is an entry, there is possibly an email address and\or a phone number.
        contactsEmailsPhoneNumbers.add(ContactDbUtil
            .getContactById(getContext(),entry.getKey()));
      }
    }

    // No contact selected: inform the user that the required info is missing.

    if ( contactsEmailsPhoneNumbers.isEmpty() || selectedContacts.isEmpty() )
    {
      InvalidInputDialogFragment   inputDialog = InvalidInputDialogFragment
          .newInstance(getString(R.string.alert_prompt_missing_required_info_title),
                       getString(R.string.alert_prompt_no_contact_selected));
      // The user stays on this screen with the selection intact.
      DialogUtils.showDialog(getFragmentManager(),inputDialog,InvalidInputDialogFragment.TAG);
      return;
    }

    Uri rowId = createAlert();

    if ( rowId == null )
    {
      AppLogger.error(TAG,"Error inserting the Alert in database.");
      Toast
          .makeText(getActivity(),R.string.alert_choose_contacts_fragment_error_while_inserting_alert,
                    Toast.LENGTH_LONG)
          .show();
      // The screen closes after a failed insert, without starting the save task.
      getActivity().finish();
      return;
    }

    // Only Ix models switch the reporting interval when the alert begins.
    if ( DialogUtils.isIxModel() )
    {
      /*
       *  During an Alert, the PDR Reporting Interval is set to 5 minutes
       */
        AppLogger.info(TAG,"PDR reporting is set to " + PDR_INTERVAL_MINUTES + " minutes because an alert has begun.");
        pdrManager.sendRepeatedPdrSettings(true,PDR_INTERVAL_MINUTES);
    }

    // The activity is closed from onSaved when this task reports back, not here.
    InstanceSaveTask updateInstaceTask = new InstanceSaveTask(getContext(),pdrManager,ChooseContactsFragment.MODE_NONE);
    updateInstaceTask.setListener(this);
    updateInstaceTask.execute(rowId);
  }

//------------------------------------------------------------------------------
//      METHOD: onSaved
// DESCRIPTION: Closes the activity once the alert is saved.
//------------------------------------------------------------------------------

@Override
public void onSaved ()
{
    // The fragment may be detached by the time the save task finishes.
    if ( getActivity() != null )
    {
        getActivity().finish();
    }
}

//------------------------------------------------------------------------------
//      METHOD: onAttach
// DESCRIPTION: Initialize parent activity for the fragment that implements the
// callback interface.
//------------------------------------------------------------------------------

  @Override
  public void onAttach (Context context)
  {

    super.onAttach(context);
    try
    {
      // Rethrown with a message naming the interface the host must implement.
      listener = (AlertMainFragment.AlertFragmentListener) context;
    }
    catch ( ClassCastException ex )
    {
      throw new ClassCastException(context.toString() + " must implement AlertMainFragment.AlertFragmentListener");
    }
  }

//------------------------------------------------------------------------------
//      METHOD: onCreateLoader
// DESCRIPTION: This method initializes a cursor loader.
//------------------------------------------------------------------------------

  @Override
  public Loader<Cursor> onCreateLoader (int id, Bundle args)
  {
    // Only rows flagged as emergency contacts, sorted by name; this serves loader id 0.
    return new CursorLoader(
        getActivity(),
        ContactContract.ContactEntry.CONTENT_URI,
        null,
        "(EMERGENCY_CONTACT = 1)",
        null,
        "NAME ASC");
  }

//------------------------------------------------------------------------------
//      METHOD: onCreateView
// DESCRIPTION: This method inflates the fragment_alert_choose_contacts layout.
//------------------------------------------------------------------------------

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    AppLogger.debug(TAG,"mCallback == null? " + (listener == null));
    // listener is normally set by onAttach, which runs before this.
    if ( listener != null )
    {
      pdrManager = listener.getReportingManager();

      /*
       * pdrManager may not be connected, therefore attempt to bind to it.
       */
      if (!pdrManager.isConnected())
      {
        // Binding is attempted only when not already connected.
        pdrManager.bindToService();
      }
    }
    // A fresh map each time the view is created; restoreState replaces it if the intent holds a
    // saved one.
    selectedContacts = new TreeMap<>();

    View view = inflater.inflate(R.layout.fragment_alert_choose_contacts,container,false);

    // Reset before restoreState so that a saved value overrides it.
    silentAlertSelection = ChooseContactsFragment.MODE_NONE;
    activity = getActivity();

    silentAlertSection = (LinearLayout) view.findViewById(R.id.fragment_alert_choose_contacts_silent_alert_section);

    setupListView(view);
    setupButtons(view);

    return view;
  }

//------------------------------------------------------------------------------
//      METHOD: onResume
//------------------------------------------------------------------------------

@Override
public void onResume ()
{
    super.onResume();

    // listener is used here without a null check.
    listener.setPdrEnabled(true);
}

//------------------------------------------------------------------------------
//      METHOD: onSaveInstanceState
// DESCRIPTION: This method stores the selected contacts and the silent alert
// selection.
//------------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState (Bundle outState)
  {
    // State goes into the hosting activity's intent extras, not outState; restoreState reads it
    // back from the same intent.
    super.onSaveInstanceState(outState);
// stores the current state of the list of contacts ( Selected + Not Selected ).

    getActivity().getIntent().putExtra("click_tracker_choose_contacts",selectedContacts);

// Stores the current value of the Silent Alert Box i.e. whether it is tick or unticked.

  getActivity().getIntent().putExtra("silent_alert_selection", silentAlertSelection);

  }

//------------------------------------------------------------------------------
//      METHOD: onStart
//------------------------------------------------------------------------------

  @Override
  public void onStart ()
  {

    // restartLoader re-queries contacts each time the fragment starts, so contacts created
    // elsewhere appear on return.
    LoaderManager.getInstance(this).restartLoader(0,null,this);
    super.onStart();

  }

//------------------------------------------------------------------------------
//      METHOD: onStop
//------------------------------------------------------------------------------

@Override
public void onStop ()
{
    // The same state is written here as in onSaveInstanceState, so it is kept even when no
    // instance state is saved.
    super.onStop();

    // stores the current state of the list of contacts ( Selected + Not Selected ).

    getActivity().getIntent().putExtra("click_tracker_choose_contacts",selectedContacts);

    // Stores the current value of the Silent Alert Box i.e. whether it is tick or unticked.

    getActivity().getIntent().putExtra("silent_alert_selection",silentAlertSelection);
}

//------------------------------------------------------------------------------
//      METHOD: setupListView
// DESCRIPTION: This method sets the basic properties of the list view
//------------------------------------------------------------------------------

  private void setupListView (View view)
  {
    // ListView to display the items.
    final ListView listView = (ListView) view.findViewById(R.id.alert_emergency_contacts_listView);

    // Setting the source of the cursor.
    contactsAdapter = new SimpleCursorAdapter(
        getActivity(),
        R.layout.item_list_alert_type,
        null,
        new String[]{"NAME","_id"},
// The destination of the array of the items.
        new int[]{R.id.alert_type_textView,R.id.alert_type_textView},
        0);

    // Modifying and manipulating the data before it is converted into a view.
    contactsAdapter.setViewBinder(new AlertTypeViewBinder(this));// Setting the view properties
    // Both NAME and _id target the same text view, so the view binder is called for each pair.
    listView.setAdapter(contactsAdapter);

    // Implementation of the OnClickListener.
    listView.setOnItemClickListener(new AlertTypeClickListener(this));
    // The empty view is shown while the cursor has no rows.
    listView.setEmptyView(view.findViewById(R.id.no_emergency_contact_to_display));

    // Restoring the Last Session values.
    restoreState(view);
    // Selections are restored before the loader starts, so they exist when rows first bind.
    LoaderManager.getInstance(this).initLoader(0,null,this);
  }

//------------------------------------------------------------------------------
//      METHOD: restoreState
// DESCRIPTION: restores the selected contacts and the silent alert selection, and
//  posts a Runnable to the view that refreshes the silent alert button.
//------------------------------------------------------------------------------

  private void restoreState (View view)
  {
    if ( getActivity().getIntent().hasExtra("click_tracker_choose_contacts") )
    {

      // Replaces the map created in onCreateView with the one stored by onStop or
      // onSaveInstanceState.
      selectedContacts = (TreeMap<Integer, Integer>) getActivity()
          .getIntent()
          .getSerializableExtra("click_tracker_choose_contacts");
    }

    // The button refresh is posted so that it runs after the view is attached and the activity can
    // find the button.
    if ( activity.getIntent().hasExtra("silent_alert_selection") )
    {
      silentAlertSelection = activity
          .getIntent()
          .getIntExtra("silent_alert_selection",ChooseContactsFragment.MODE_NONE);
      /**
       * Refresh the box of silent Alert
       */
      view.post(new SilentButtonRefresher(this));
    }

  }

//------------------------------------------------------------------------------
//      METHOD: setupButtons
// DESCRIPTION: This method initializes the Silent, Cancel, Send and Create contact buttons.
//------------------------------------------------------------------------------

  private void setupButtons (View view)
  {
    // Setting the listeners of the Silent alert box, Cancel button, Send button, Create contact button.
    ((ImageButton) view.findViewById(R.id.btn_alert_silent)).setOnClickListener(new BoxToggleClickListener(this));
    ((Button) view.findViewById(R.id.btn_alert_cancel_from_contacts)).setOnClickListener(new ParentClickListener(this));
    ((Button) view.findViewById(R.id.btn_send)).setOnClickListener(new ReloadClickListener(this));
    ((Button) view.findViewById(R.id.create_emergency_contact_button)).setOnClickListener(new OpenContactListener(this));
  }

//------------------------------------------------------------------------------
//      METHOD: onLoadFinished
// DESCRIPTION: This method swaps the new cursor, stored in the data variable, into
// the list view.
//------------------------------------------------------------------------------

  @Override
  public void onLoadFinished (Loader<Cursor> cursorLoader, Cursor data)
  {

    // swapCursor does not close the old cursor; the loader owns its cursors.
    contactsAdapter.swapCursor(data);
    if ( silentAlertSection != null )
    {
      // The silent section is hidden only for a non-null cursor with zero rows; a null cursor
      // leaves it visible.
      if ( data != null && data.getCount() == 0 )
      {
        silentAlertSection.setVisibility(View.GONE);
      }
      else
      {
        silentAlertSection.setVisibility(View.VISIBLE);
      }
    }

  }

//------------------------------------------------------------------------------
//      METHOD: onLoaderReset
// DESCRIPTION: This method clears the cursor reference from the list view.
//------------------------------------------------------------------------------

  @Override
  public void onLoaderReset (Loader<Cursor> cursorLoader)
  {
    // Drops the adapter's reference before the loader releases the cursor.
    contactsAdapter.swapCursor(null);
  }
}
