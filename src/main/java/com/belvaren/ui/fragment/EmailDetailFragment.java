/*
 * Shows one stored email, found by the content URI in the hosting activity's intent data, and
 * offers reply, reply-all, forward and delete from the options menu. onCreate keeps the context
 * and URI and builds the delete confirmation; onViewCreated loads the message through EmailDbUtil
 * and, when found, fills date, sender, cc, subject and body, with date and subject also set as the
 * action bar subtitle and title. The loaded message is shared by onPrepareOptionsMenu, which hides
 * reply-all without cc, and by onClick, which deletes it after confirmation. For a sender not in
 * the contacts database, a dialog offers to create a contact.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.alert.db.EmailDbUtil;
import com.belvaren.contact.model.EmailMessage;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.CommaListUtils;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

//------------------------------------------------------------------------------
/**
 * This fragment will display the details of a single item in the Email Inbox.
 */
public class EmailDetailFragment extends BaseFragment
    implements
    DialogInterface.OnClickListener {

  /**
   * Host activity captured in onCreate; used as the Context for the database lookup and the
   * delete.
   */
  private Context             context;
  /**
   * Confirmation dialog built once in onCreate; its button presses come back to onClick of this
   * fragment.
   */
  private ConfirmDeleteDialogFragment deleteDialog;
  /**
   * Message loaded in onViewCreated; stays null when the URI is missing or matches no row, which
   * hides reply-all and skips the delete.
   */
  private EmailMessage                 email;
  /**
   * Content URI taken from the activity intent data; may be null.
   */
  private Uri                 dataUri;

  //----------------------------------------------------------------------------
  //      METHOD: bindCc
  // DESCRIPTION: This method binds the cc field.
  //----------------------------------------------------------------------------

  private void bindCc( TextView ccText, View ccLayout ) {

    // Visibility follows getCc(), but the displayed text comes from getCcText() sorted by
    // CommaListUtils.
    if( (email.getCc() != null) && !email.getCc().isEmpty() ) {
    	//Make it visible
      	ccLayout.setVisibility(View.VISIBLE);
      	SpannableStringBuilder style = new SpannableStringBuilder();
      	String    ccListString       = CommaListUtils.sortNames(getActivity(), email.getCcText());
      	style.append(getString(R.string.email_cc)).append(": ").append(ccListString);
      	// Bold covers only the label prefix: with label "Cc" and sorted list "a, b", the text "Cc:
      	// a, b" has length 8 and the list 4, so characters 0 to 4, "Cc: ", are bold.
      	style.setSpan(new StyleSpan(Typeface.BOLD),0,style.length()-ccListString.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      	ccText.setText(style);
    }
    else {
    	//no cc
    	ccLayout.setVisibility(View.GONE);
    }
  }

  //----------------------------------------------------------------------------
  //      METHOD: bindDate
  // DESCRIPTION: This method binds the date.
  //----------------------------------------------------------------------------

  private void bindDate( TextView dateText ) {

    // Zero or negative timestamps are treated as no date, leaving both the date view and the
    // subtitle as they were.
    if( email.getDate() > 0 ) {
      DateFormat       format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, Locale.getDefault());
      String           value  = FormatUtils.formatDate(format, email.getDate());
      // The same formatted string, medium date and medium time in the default locale, also becomes
      // the action bar subtitle.
      setSubtitle(value);
      dateText.setText(value);
    }
  }

  //----------------------------------------------------------------------------
  //      METHOD: bindFrom
  // DESCRIPTION: This method binds the from.
  //----------------------------------------------------------------------------

  private void bindFrom( TextView fromText ) {

    //use the to text when no from is set
    if( (email.getFrom() != null) ) {
      SpannableStringBuilder style = new SpannableStringBuilder();
      String    fromListString       = CommaListUtils.sortNames(getActivity(), email.getFrom());
      style.append(getString(R.string.email_from)).append(": ").append(fromListString);
      // Same prefix bolding as in bindCc: the span ends where the sorted sender list begins.
      style.setSpan(new StyleSpan(Typeface.BOLD),0,style.length()-fromListString.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      fromText.setText(style);
     
    }
    else {
      // This fallback text carries no label and no bold span.
      fromText.setText(CommaListUtils.sortNames(getActivity(), email.getToText()));
    }
  }

  //----------------------------------------------------------------------------
  //      METHOD: bindSubject
  // DESCRIPTION: This method binds the subject.
  //----------------------------------------------------------------------------

  private void bindSubject( TextView subjectText ) {

    // A null subject leaves both the view and the action bar title unchanged.
    if( email.getSubject() != null ) {
      subjectText.setText(email.getSubject());
      setTitle(email.getSubject());
    }
  }

  //----------------------------------------------------------------------------
  //      METHOD: onClick
  // DESCRIPTION: This method handles the onClick event.
  //----------------------------------------------------------------------------

  @Override
  public void onClick( DialogInterface dialog, int which ) {

    // Only the positive button acts: it deletes the loaded message by row id and then closes the
    // activity, which happens even when no message was loaded.
    switch( which ) {
      case DialogInterface.BUTTON_POSITIVE:
        if( email != null ) {
          EmailDbUtil.deleteEmail(context, email.getRowId().longValue());
        }
        getActivity().finish();
        break;
      case DialogInterface.BUTTON_NEGATIVE: break;
      default:
        break;
    }
  }

  //----------------------------------------------------------------------------
  //      METHOD: onCreate
  // DESCRIPTION: This method is called when the fragment is created.
  //----------------------------------------------------------------------------

  @Override
  public void onCreate( Bundle savedInstanceState ) {

    super.onCreate(savedInstanceState);

    context = getActivity();
    dataUri = getActivity().getIntent().getData();
    // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
    // Passing this fragment as the listener routes the dialog's button presses into onClick.
    deleteDialog = new ConfirmDeleteDialogFragment(getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete), this);
  }

  //----------------------------------------------------------------------------
  //      METHOD: onCreateOptionsMenu
  // DESCRIPTION: This method creates the options menu.
  //----------------------------------------------------------------------------

  @Override
  public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

    inflater.inflate(R.menu.detail_email_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  //----------------------------------------------------------------------------
  //      METHOD: onCreateView
  // DESCRIPTION: This method inflates the fragment layout.
  //----------------------------------------------------------------------------

  @Override
  public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

    return inflater.inflate(R.layout.fragment_email_detail, container, false);
  }

  //----------------------------------------------------------------------------
  //      METHOD: onOptionsItemSelected
  // DESCRIPTION: This method handles menu item selection.
  //----------------------------------------------------------------------------

  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    switch (item.getItemId()) {
      case android.R.id.home:
          // Up navigation returns to the parent activity declared for this one.
          NavUtils.navigateUpFromSameTask(getActivity());
          return true;
      case R.id.menuItem_email_detail_reply:
        Intent replyIntent = new Intent();
        // Reply, reply-all and forward all open EmailComposeActivity with the same message URI;
        // only this action string tells the compose screen which mode to use.
        replyIntent.setAction("INTENT_ACTION_EMAIL_COMPOSE_REPLY");
        replyIntent.setData(getActivity().getIntent().getData());
        replyIntent.setClass(getActivity(), EmailComposeActivity.class);
        startActivity(replyIntent);
        return true;
      case R.id.menuItem_email_detail_delete:
        // Nothing is removed here; the dialog's positive button does the delete in onClick.
        deleteDialog.show(getActivity().getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
        return true;
      case R.id.menuItem_email_detail_reply_all:
        Intent replyAllIntent = new Intent();
        replyAllIntent.setAction("INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL");
        replyAllIntent.setData(getActivity().getIntent().getData());
        replyAllIntent.setClass(getActivity(), EmailComposeActivity.class);
        startActivity(replyAllIntent);
        return true;
      case R.id.menuItem_email_detail_forward:
        Intent forwardIntent = new Intent();
        forwardIntent.setAction("INTENT_ACTION_EMAIL_COMPOSE_FORWARD");
        forwardIntent.setData(getActivity().getIntent().getData());
        forwardIntent.setClass(getActivity(), EmailComposeActivity.class);
        startActivity(forwardIntent);
        return true;
    }
    // Unhandled items fall back to the default handling.
    return super.onOptionsItemSelected(item);
  }

  //----------------------------------------------------------------------------
  //      METHOD: onPrepareOptionsMenu
  // DESCRIPTION: This method enables/disables menu items.
  //----------------------------------------------------------------------------

  @Override
  public void onPrepareOptionsMenu( Menu menu ) {

	// Reply-all is hidden when there is no loaded message or it has no cc entries; the null check
	// on the item guards menus without that entry.
	if(email==null || email.getCc()==null || email.getCc().isEmpty()) {
	    MenuItem replyAllItem = menu.findItem(R.id.menuItem_email_detail_reply_all);
	    if(replyAllItem!=null) {
	    	replyAllItem.setVisible(false);
	    }
	}
  }

  //----------------------------------------------------------------------------
  //      METHOD: onViewCreated
  // DESCRIPTION: This method binds data to fields.
  //----------------------------------------------------------------------------

  @Override
  public void onViewCreated( @NonNull View view, Bundle savedInstanceState ) {

    StyleableTextView fromText    = view.findViewById(R.id.txt_email_detail_from);
    StyleableTextView ccText      = view.findViewById(R.id.txt_email_detail_cc);
    HorizontalScrollView ccHorizontalScrollView = view.findViewById(R.id.email_cc_container);
    StyleableTextView subjectText = view.findViewById(R.id.txt_email_detail_subject);
    StyleableTextView bodyText    = view.findViewById(R.id.txt_email_detail_body);
    StyleableTextView dateText    = view.findViewById(R.id.txt_email_detail_date);
    // Without a URI, or when the lookup finds nothing, no field is bound and no contact dialog is
    // shown.
    if( dataUri != null ) {
      email = EmailDbUtil.getEmailByUri(context, dataUri);
      if( email != null ) {
        // Date and subject binding also set the action bar subtitle and title.
        bindDate(dateText);
        bindFrom(fromText);
        bindCc(ccText, ccHorizontalScrollView);
        bindSubject(subjectText);
        bindBody(bodyText);

        // A missing EXTRA_EMAIL_STATUS reads as false, so the offer is made unless the intent
        // explicitly sets it true; the contact lookup runs only for a non-null sender.
        if(
            getActivity().getIntent().getBooleanExtra("EXTRA_EMAIL_STATUS", false) == false &&
                // If mail from is not null.
                email.getFrom() != null &&
                // If not present in contact database.
                ContactDbUtil.containsListItem(getActivity(), email.getFrom()) == false
            ) {
          // Create contact list.
          ArrayList<String> contactList = new ArrayList<>();
          // The dialog receives a one-element list holding the raw sender value.
          contactList.add(email.getFrom());
          // Display create new contact dialog.
          DialogUtils.showDialog(getActivity().getSupportFragmentManager(),
              CreateNewContactDialogFragment.newInstance(contactList), CreateNewContactDialogFragment.TAG);
        }
      }
    }
  }

  //----------------------------------------------------------------------------
  //      METHOD: bindBody
  // DESCRIPTION: This method binds the body.
  //----------------------------------------------------------------------------

  private void bindBody( TextView bodyView ) {
    
    // A null body leaves whatever text the layout provides.
    if( email.getBody() != null ) {
      bodyView.setText( email.getBody() );
    }
    
  }
}
