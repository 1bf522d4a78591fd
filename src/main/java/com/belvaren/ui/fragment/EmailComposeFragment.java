/*
 * Composes, saves and sends one email message, with a stored draft row as the link between the
 * editor and the send path. onCreate reads the launching intent's data URI, action and extras.
 * onViewCreated fills the fields for the chosen action: editing a draft, reply, reply all,
 * forward, customer support, map pin or current-location share. Sending first validates the fields
 * and picks a channel, then saves the form as a draft and hands its URI to SendEmailTask, which
 * sends through the bound service client. onRequestUpdated then receives the service's result,
 * stores the new status, reports the recipients to the host activity and closes the screen. The
 * service client is bound in onCreate and released in onDestroy.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;

import com.belvaren.contact.model.Contact;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.alert.db.EmailDbUtil;
import com.belvaren.contact.model.EmailMessage;
import com.belvaren.featureflags.FeatureFlags;
import com.belvaren.fes.contacts.ContactAdapter;
import com.belvaren.log.AppLogger;
import com.belvaren.util.AccessFilter;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.CommaListUtils;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class EmailComposeFragment extends BaseFragment implements ServiceCallbacks.ConnectionListener,
  DialogInterface.OnClickListener, TextWatcher, ActionCallback,
  SaveDiscardDialogFragment.SaveDiscardListener, ChannelPickerDialog.ChannelSelectionListener {

  private static final String TAG = EmailComposeFragment.class.getSimpleName();

  /**
   * Compared against whichOption in onSaveChosen and onDiscardChosen. showExitDialog is always
   * called here with request code 1, which equals OPTION_SECONDARY.
   */
  private static final int OPTION_PRIMARY = 0;
  private static final int OPTION_SECONDARY = 1;

  /**
   * Set by every text change and never reset in this class. The listeners are attached before
   * onViewCreated fills the fields, so a prefilled reply or forward already counts as dirty.
   */
  private boolean dirty = false;
  private TextView toLabel;
  private MultiAutoCompleteTextView ccField;
  private MultiAutoCompleteTextView toField;
  private EditText bodyField;
  private EditText subjectField;
  private CmServiceClient cmClient;
  private Bundle extras;
  /**
   * Row of the draft being edited. It stays null until saveDraft inserts a row, and is cleared for
   * reply and forward so that saving inserts a new row instead of overwriting the source message.
   */
  private Uri draftUri;
  private EmailMessage draft;
  private String action;
  private ProgressDialog progressDialog;
  private ConfirmDeleteDialogFragment deleteDialog;
  private AccessFilter accessFilter;
  /**
   * Last value from onNetworkStateChanged. It is null until the first report, and in that case the
   * send path takes the satellite channel.
   */
  private NetworkStatus.NetworkState networkState;
  /**
   * Written into the draft's session by saveDraft. It is null for drafts saved before any channel
   * was chosen.
   */
  private ConnectionMode connectionMode;
  /**
   * Host activity, set in onAttach; it receives the recipient list after a send result.
   */
  private EmailComposeCallback callback;

  /**
   * Host activities must implement this; onAttach throws ClassCastException otherwise.
   */
  public interface EmailComposeCallback {
    void onRecipientsUpdated(ArrayList<String> recipients);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    draftUri = getActivity().getIntent().getData();
    // onViewCreated calls equalsIgnoreCase on this value, so the intent must carry an action.
    action = getActivity().getIntent().getAction();
    extras = getActivity().getIntent().getExtras();

    // Bound here and released in onDestroy. Subscribing waits for onConnected.
    cmClient = new CmServiceClient(getActivity(), 0, this);
    // The connection is asynchronous: onConnected runs later and requests the sending and Triton
    // status.
    cmClient.bindToService();
    setHasOptionsMenu(true);
    // This fragment is the dialog's click listener; onClick tells its buttons apart from other
    // dialogs by comparing against its dialog.
    deleteDialog = new ConfirmDeleteDialogFragment(
      getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete), this);
    // Used by findBlockedEmails to check each recipient against the allowed list.
    accessFilter = AccessFilter.create(getActivity());
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.compose_email_menu, menu);
  }

  @Override
  public View onCreateView(
    @NonNull final LayoutInflater inflater,
    final ViewGroup container,
    final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_email_compose, container, false);
  }

  @Override
  public void onDestroy() {
    // Disconnect only when connected, but always clean up and drop the reference so later
    // callbacks cannot reuse it.
    if (cmClient != null) {
      if (cmClient.isConnected()) {
        cmClient.disconnect();
      }
      cmClient.cleanup();
      cmClient = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        if (dirty) {
          // Unsaved edits open the save/discard dialog instead of leaving; the choice comes back
          // through onSaveChosen, onDiscardChosen or onCancelChosen.
          showExitDialog(1);
        } else {
          NavUtils.navigateUpFromSameTask(getActivity());
        }
        return true;

      case R.id.menuItem_compose_save_draft:
        // Saves whether or not anything changed, then closes the screen.
        saveDraft();
        getActivity().finish();
        return true;

      case R.id.menuItem_compose_send:
        if (com.belvaren.featureflags.FeatureFlags.enabled) {
          setEmailModuleEnabled(false);
        }

        // On failure the field errors or dialogs are already shown and nothing is sent.
        if (validateFields()) {
          final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(toField.getWindowToken(), 0);

          // The channel picker is offered only for a Triton modem with the network reported as
          // available. Its choice arrives in onChannelSelected; in every other case satellite is
          // used straight away.
          if (BeaconPreferences.getBeaconType(getActivity()) == ModemType.TRITON &&
            networkState == NetworkStatus.NetworkState.NETWORK_AVAILABLE) {
            ChannelPickerDialog.newInstance().show(getChildFragmentManager(), "CHOOSE_CHANNEL_TAG");
          } else {
            onChannelSelected(ConnectionMode.SATELLITE);
          }
        }
        return true;

      case R.id.menuItem_compose_discard:
        deleteDialog.show(getActivity().getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * whichCall becomes the target request code, so the dialog's result is delivered back to this
   * fragment.
   */
  private void showExitDialog(final int whichCall) {
    final SaveDiscardDialogFragment dialog = SaveDiscardDialogFragment.newInstance();
    dialog.setTargetFragment(this, whichCall);
    DialogUtils.showDialog(getActivity().getSupportFragmentManager(), dialog, "email_compose_exit_dialog");
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    toLabel = (TextView) view.findViewById(R.id.txt_label_email_compose_to);
    final TextView ccLabel = (TextView) view.findViewById(R.id.txt_label_email_compose_cc);

    toField = (MultiAutoCompleteTextView) view.findViewById(R.id.edttxt_email_compose_to);
    ccField = (MultiAutoCompleteTextView) view.findViewById(R.id.edttxt_email_compose_cc);
    subjectField = (EditText) view.findViewById(R.id.edttxt_email_compose_subject);
    bodyField = (EditText) view.findViewById(R.id.edttxt_email_compose_body);

    toField.addTextChangedListener(this);
    ccField.addTextChangedListener(this);
    subjectField.addTextChangedListener(this);
    bodyField.addTextChangedListener(this);

    // The labels take the body's hint colors so they match the placeholder text.
    toLabel.setTextColor(bodyField.getHintTextColors());
    ccLabel.setTextColor(bodyField.getHintTextColors());

    final ContactAdapter toAdapter = new ContactAdapter(getActivity());
    final ContactAdapter ccAdapter = new ContactAdapter(getActivity());
    toField.setAdapter(toAdapter);
    // Comma tokenizers let several contacts be entered and auto-completed in one field.
    toField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    ccField.setAdapter(ccAdapter);
    ccField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

    if (draftUri != null) {
      // If the URI resolves to no stored message, the fields stay empty.
      draft = EmailDbUtil.getEmailByUri(getActivity(), draftUri);

      if (draft != null) {
        // Editing a draft keeps both draft and draftUri, so saving updates the same row and
        // discarding deletes it.
        if (action.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_DRAFT")) {
          // Populate fields from database
          if (draft.getTo() != null)
            toField.setText(CommaListUtils.sortNames(getActivity(), draft.getToText()));
          if (draft.getCc() != null)
            ccField.setText(CommaListUtils.sortNames(getActivity(), draft.getCcText()));
          if (draft.getSubject() != null)
            subjectField.setText(draft.getSubject());
          if (draft.getBody() != null)
            bodyField.setText(draft.getBody());
        }
        if (action.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_REPLY") ||
          action.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL")) {
          // Reply goes to the original sender, falling back to the original To list when no sender
          // is stored.
          if (draft.getFrom() != null)
            toField.setText(CommaListUtils.sortNames(getActivity(), draft.getFrom()));
          else
            toField.setText(CommaListUtils.sortNames(getActivity(), draft.getToText()));
          if (draft.getSubject() != null) {
            // Subject becomes the reply prefix followed by the original subject, or the prefix
            // alone when there is none.
            final String subjectLine = getString(R.string.email_subject_reply) + draft
              .getSubject();
            subjectField.setText(subjectLine);
          } else {
            subjectField.setText(getString(R.string.email_subject_reply));
          }

          // Add cc addresses if it's a reply all action
          if (action.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL") &&
            draft.getCc() != null) {
            ccField.setText(CommaListUtils.sortNames(getActivity(), draft.getCcText()));
          }
          // Clearing both makes saveDraft build a new message with status 1 and insert a new row,
          // leaving the original untouched; discarding then deletes nothing.
          draft = null;
          draftUri = null;
        } else if (action.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_FORWARD")) {
          if (draft.getSubject() != null) {
            final String subjectLine = getString(R.string.email_subject_forward) + draft
              .getSubject();
            subjectField.setText(subjectLine);
          } else {
            subjectField.setText(getString(R.string.email_subject_forward));
          }

          // The original body is wrapped between start and end marker strings; the To field is
          // left for the user.
          if (draft.getBody() != null) {
            final String text = getString(R.string.email_body_originalTextStart) +
              draft.getBody() +
              getString(R.string.email_body_originalTextEnd);
            bodyField.setText(text);
          }

          // No sender address when forwarding
          draft = null;
          draftUri = null;
        }
      }
    } else {
      // Customer support: fill in recipient, subject and body hint
      if (action
        .equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT")) {

        // The support recipient depends on the build type; the body gets only a hint, so the
        // user's text starts empty.
        final String recipient = DialogUtils.isThoriumBuild() ?
          "support@helpdesk-us.example" : "technicalsupport@helpdesk-eu.example";
        toField.setText(recipient);
        subjectField.setText(getString(R.string.email_subject_support));
        bodyField.setHint(getString(R.string.email_body_support_hint_message));
        bodyField.requestFocus();

      } else if (action.equalsIgnoreCase("INTENT_ACTION_EMAIL_MAP_PIN")) {
        final StringBuilder builder = new StringBuilder();
        // Body layout is "latitude, longitude", then the marker title and the description, each on
        // its own line. A missing extra is appended as the text null by StringBuilder.
        builder.append(extras.getString("PIN_LATITUDE"))
          .append(", ")
          .append(extras.getString("PIN_LONGITUDE"))
          .append("\n")
          .append(extras.getString("PIN_MARKER_TITLE"))
          .append("\n")
          .append(extras.getString("PIN_MARKER_DESCRIPTION"));

        subjectField.setText(R.string.pin_email_subject);
        bodyField.setText(builder.toString());
        bodyField.requestFocus();

      } else if (action.equalsIgnoreCase("INTENT_ACTION_EMAIL_MAP_SHARE_CURRENT_LOCATION")) {
        subjectField.setText(R.string.current_location_info_email_subject);
        // Falls back to an empty body when the extra is absent.
        bodyField.setText(extras.getString(
          "SHARE_CURRENT_LOCATION_INFO_BY_MAIL_BODY", ""));
        bodyField.requestFocus();
      }
    }
  }

  @Override
  public void onAction() {
    // Host-triggered action behaves like Up with unsaved changes, using the same request code.
    showExitDialog(1);
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);

    try {
      callback = (EmailComposeCallback) context;
    } catch (final ClassCastException cce) {
      throw new ClassCastException(context.toString() + " must implement "
        + "EmailComposeFragment.CallbackEmailComposeFragment");
    }
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                final int after) {
    //Don't care
  }

  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before,
                            final int count) {
    // Any change to any of the four fields marks the form as modified.
    dirty = true;
  }

  @Override
  public void afterTextChanged(final Editable s) {
    // Don't care
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    // ConfirmDeleteDialogFragment
    if (deleteDialog.getDialog() != null && dialog == deleteDialog.getDialog()) {
      switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          break;

        case DialogInterface.BUTTON_POSITIVE:
          // If delete was chosen
          if (draft != null) {
            // A stored row is deleted only when a draft was loaded for editing; for reply and
            // forward the reference was cleared, so only the screen is closed.
            EmailDbUtil.deleteEmail(getActivity(), draft.getRowId().longValue());
          }
          draft = null;
          draftUri = null;
          getActivity().finish();
          break;
      }
    }
  }

  public void alignToPadding() {
    // Shifts the typed text to start 50 pixels past the right edge of the To label.
    toField.setPadding(toLabel.getWidth() + 50, 0, 0, 0);
  }

  /**
   * Both fields are converted to storage format first. The checks run in order and stop at the
   * first failure: To must be non-empty, hold valid addresses and be at most 150 characters; then
   * every address must be allowed; then the total size must fit. Cc gets only the whitelist and
   * size checks.
   */
  public boolean validateFields() {
    final String to = CommaListUtils.toStorageFormat(getActivity(),
      toField.getText().toString());
    final String cc = CommaListUtils.toStorageFormat(getActivity(),
      ccField.getText().toString());

    // Validate addresses, whitelist and total length
    return validateAddressField(toField, to, true, 150) &&
      checkWhitelist(to, cc) &&
      checkLength(to, cc);
  }

  /**
   * Both lists are built before returning, so both fields can show errors. The dialog lists their
   * union once each, because the set merges duplicates.
   */
  private boolean checkWhitelist(String to, String cc) {
    final List<String> invalidTo = findBlockedEmails(to);
    if (!invalidTo.isEmpty()) {
      toField.setError(getString(R.string.emails_not_in_whitelist));
    }

    final List<String> invalidCc = findBlockedEmails(cc);
    if (!invalidCc.isEmpty()) {
      ccField.setError(getString(R.string.emails_not_in_whitelist));
    }


    final Set<String> invalidEmails = new HashSet<>(invalidTo);
    invalidEmails.addAll(invalidCc);
    showBlockedEmailsDialog(invalidEmails);
    return invalidEmails.isEmpty();
  }

  private List<String> findBlockedEmails(String emails) {
    List<String> invalidEmails = new ArrayList<>();
    String[] split = emails.split(",");
    for (String email : split) {
      String trimmed = email.trim();
      if (!TextUtils.isEmpty(trimmed) && !accessFilter.isAllowed(trimmed)) {
        invalidEmails.add(trimmed);
      }
    }
    return invalidEmails;
  }

  private void showBlockedEmailsDialog(Set<String> invalidEmails) {
    // No dialog when every address is allowed.
    if (CollectionUtils.isEmpty(invalidEmails)) return;

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.recipients_email_error);
    builder.setIcon(R.drawable.ic_report_problem_white_24dp);
    String message = getString(R.string.following_emails_not_in_whitelist);
    // Each blocked address is put on its own line after " - ".
    for (String email : invalidEmails) {
      message += "\n - " + email;
    }
    builder.setMessage(message);
    builder.setPositiveButton(R.string.ok_cammelcase, null);
    builder.show();
  }

  /**
   * Measures To, Cc, subject, body and the extra text from DialogUtils.getEmailBody as UTF-8
   * bytes, so multi-byte characters count more than once. 9 bytes are added and the limit is 2000.
   * The reported overflow is counted against 1990: a total of 2005 bytes shows 15.
   */
  private boolean checkLength(final String to, final String cc) {
    final String totalString =
      to + cc + subjectField.getText() + bodyField.getText() + DialogUtils.getEmailBody(getActivity());

    int bytesLength = 0;
    try {
      String charsetName = "UTF-8";
      bytesLength = totalString.getBytes(charsetName).length;
    } catch (UnsupportedEncodingException e) {
      AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
    }
    // add 9 extra bytes
    bytesLength += 9;

    // check if maximum length exceeded
    if (bytesLength > 2000) {
      final int overflow = bytesLength - 1990;
      DialogUtils.showDialog(getActivity().getSupportFragmentManager(), CharLimitDialogFragment.newInstance
        (overflow), "email_too_long_fragment_tag");
      return false;
    }
    return true;
  }

  /**
   * Creates a new message with status 1 when none is loaded, then copies every field and stamps
   * the current time. It inserts when no URI is known and updates otherwise, and returns the URI
   * that SendEmailTask reads.
   */
  private Uri saveDraft() {
    if (draft == null) {
      draft = new EmailMessage();
      draft.setStatus(1);
    }

    draft.setSession(connectionMode);
    draft.setToText(CommaListUtils.toStorageFormat(
      getActivity(),
      toField.getText().toString()));
    draft.setCcText(CommaListUtils.toStorageFormat(
      getActivity(),
      ccField.getText().toString()));
    draft.setSubject(subjectField.getText().toString());
    draft.setBody(bodyField.getText().toString());
    draft.setDate(new Date());

    // If no URI exists then insert the draft, otherwise update
    if (draftUri == null) {
      // Keeping the returned URI makes later saves update this row instead of inserting another.
      draftUri = EmailDbUtil.insertEmail(getActivity(), draft);
    } else {
      EmailDbUtil.updateEmail(getActivity(), draft);
    }
    return draftUri;
  }

  /**
   * The blank check applies only when required. Each non-blank comma piece must pass
   * Contact.isValidEmail, and then the whole string's character count must not exceed length. A
   * failing field gets the error and focus; a passing one has its error cleared.
   */
  private boolean validateAddressField(EditText edittext, String emails, boolean required,
                                               int length) {
    if (TextUtils.isEmpty(emails) && required) {
      edittext.setError(getString(R.string.error_validation_fieldCannotBeBlank));
      edittext.requestFocus();
      return false;
    }

    String[] emailsArray = emails.split(",");
    for (String email : emailsArray) {
      String trimmed = email.trim();
      if (!TextUtils.isEmpty(trimmed) && !Contact.isValidEmail(trimmed)) {
        edittext.setError(getString(R.string.error_validation_invalidEmail_list));
        edittext.requestFocus();
        return false;
      }
    }

    // Counts characters of the whole list, separators included; for example a 151-character To
    // list fails with a limit of 150.
    if (emails.length() > length) {
      edittext.setError(String.format(getString(R.string.error_validation_email_length), length));
      edittext.requestFocus();
      return false;
    }
    edittext.setError(null);
    return true;
  }
  
  @androidx.annotation.VisibleForTesting
  private void setEmailModuleEnabled(boolean enabled) {
    ((com.belvaren.featureflags.FeatureFlag) com.belvaren.featureflags.FeatureFlags.getEmailModule()).setEnabled(enabled);
  }

  @Override public void onDisconnected() {
  }

  @Override public void onConnected() {
    // Status requests are sent only once the service connection is up.
    cmClient.requestSendingStatus();
    cmClient.requestTritonStatus();
  }

  @Override public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
  }

  @Override public void onDeviceEvent(int event, BluetoothDevice device) {
  }

  @Override public void onThoriumError(int code, String message) {
  }

  @Override
  public void onBundleEvent(int status, int thoriumId, Bundle data) {
    // Every bundle event triggers a fresh sending-status request.
    cmClient.requestSendingStatus();
  }

  /**
   * Maps the service response to a stored status: 2 by default, 3 for response code 1, 5 for code
   * 4. Code 2 keeps status 2 and, for type 6 with any message other than the size error, offers a
   * resubmit dialog.
   */
  @Override public void onRequestUpdated(long clientId, long cmId, int responseCode, int code,
                                        String message, int type) {
    // The fragment may already be detached when the service calls back.
    if (getActivity() == null) return;
    int status = 2;
    boolean resubmitOffered = false;

    if (responseCode == 1) {
      status = 3;
    }

    if (responseCode == 4) {
      status = 5;
    } else if (responseCode == 2 &&
      !"Eform size over 2kb".equals(message) &&
      type == 6
      && getActivity() != null){
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.form_submission_failure_dialog_title);
      builder.setMessage(message)
        .setCancelable(false)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNegativeButton(R.string.form_submission_failure_dialog_negative, new DialogInterface.OnClickListener() {
          // Declining resubmission closes the screen.
          public void onClick(DialogInterface dialog, int id) {
            if (getActivity() != null) getActivity().finish();
          }
        })
        .setPositiveButton(R.string.form_submission_failure_dialog_positive, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            try {
              // Asks the service to resend the same request, identified by cmId and clientId.
              cmClient.formResubmit(cmId, clientId);
            } catch (RemoteException anErr) {
              AppLogger.error(TAG, anErr.getMessage());
            }
          }
        });
      AlertDialog alert = builder.create();
      // The dialog may fail to show if the window is no longer usable. The status update below
      // still has to run, and the activity finishes below only if the dialog could not be shown.
      try{
        alert.show();
        // Set only when the dialog really appeared; it decides below whether the screen closes
        // now.
        resubmitOffered = true;
      } catch (Exception e) {
        // ignore failures to show the dialog
      }
    }

    AppLogger.debug(TAG, "Request updated: " + clientId + " " + cmId + " " + status);

    if (getActivity() != null) {
      // The status is stored against the row that SendEmailTask linked to this client id.
      EmailDbUtil.updateEmailStatus(getActivity(), clientId, Long.valueOf(cmId), status);
    }
    // The progress dialog was created in SendEmailTask.onPreExecute before the send.
    progressDialog.dismiss();

    // Reads the sent row back through draftUri to collect its To and Cc addresses for the host.
    EmailMessage emailMessage = EmailDbUtil.getEmailByUri(getActivity(), draftUri);
    if (callback != null && isAdded() && emailMessage != null) {
      ArrayList<String> recipients = new ArrayList<>();
      if (emailMessage.getTo() != null) {
        recipients.addAll(emailMessage.getTo());
      }
      if (emailMessage.getCc() != null) {
        recipients.addAll(emailMessage.getCc());
      }
      callback.onRecipientsUpdated(recipients);
    }

    AppLogger.debug(TAG, "Request updated: " + clientId + " " + cmId + " " + status);
    EmailDbUtil.updateEmailStatus(getActivity(), clientId, Long.valueOf(
      cmId), status);
    progressDialog.dismiss();
    // While the resubmit dialog is showing, the screen stays open; its buttons decide what happens
    // next.
    if (!resubmitOffered) {
      getActivity().finish();
    }
  }

  @Override public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {
    // Stored for the channel choice the next time Send is pressed.
    this.networkState = networkState;
  }

  @Override public void onLocationUpdate(boolean dataAvail, String lat,
                                       String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
    //No Implementation
  }

  @Override public void onChannelCounters(ChannelCounters counters) {
    // No implementation
  }

  /**
   * Both options save and finish; only discard distinguishes them.
   */
  @Override
  public void onSaveChosen(int whichOption) {
    switch (whichOption) {
      case OPTION_PRIMARY:
      case OPTION_SECONDARY:
        saveDraft();
        getActivity().finish();
        break;
    }
  }

  @Override
  public void onDiscardChosen(int whichOption) {
    switch (whichOption) {
      case OPTION_PRIMARY:
        NavUtils.navigateUpFromSameTask(getActivity());
        break;
      case OPTION_SECONDARY:
        getActivity().finish();
        break;
    }
  }

  @Override
  public void onCancelChosen(int whatCall) {
  }

  /**
   * On success the progress dialog stays open. onRequestUpdated closes it and finishes the activity
   * once the service reports the result. On failure the form is saved again as a draft and closed
   * here.
   */
  private class SendEmailTask extends AsyncTask<Uri, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Uri... params) {
      // Runs off the main thread and reads the row that onChannelSelected has just saved.
      final EmailMessage emailMessage = EmailDbUtil.getEmailByUri(getActivity(), params[0]);
      // A client id is assigned only when the row has none, using the counter from DialogUtils.
      if (emailMessage.getClientId() == null) {
        FeatureFlags.lastUpdateMillis = DialogUtils.incrementClientId(getActivity());
        emailMessage.setClientId(Long.valueOf(FeatureFlags.lastUpdateMillis));
      }
      AppLogger.debug(TAG, "Sending message to: " + emailMessage.getTo());
      // The payload carries the stored session, so the channel chosen before saving travels with
      // the message.
      com.belvaren.payload.EmailMessage message = new com.belvaren.payload.EmailMessage(emailMessage.getTo(),
        emailMessage.getCc(), emailMessage.getFrom(), emailMessage.getSubject(), emailMessage.getBody(),
        emailMessage.getSession());
      boolean success = cmClient
        .sendEmail(emailMessage.getClientId().longValue(), message);

      if (success) {
        // Convert from draft to queued message
        EmailDbUtil.assignEmailToClient(getActivity(), emailMessage.getRowId()
          .longValue(), emailMessage.getClientId().longValue());
        return true;
      }
      return false;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Not cancelable, so the user waits for a service result or for the failure path.
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage("Sending email, Please wait...");
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();

    }

    @Override
    protected void onPostExecute(Boolean success) {
      // On success the progress dialog stays up and the screen stays open until onRequestUpdated.
      if (success) {
        AppLogger.debug(TAG, "Sent.");
        Toast.makeText(getActivity(),
          getString(R.string.email_queue), Toast.LENGTH_SHORT)
          .show();
      } else {
        Toast.makeText(getActivity(),
          getString(R.string.email_fail), Toast.LENGTH_LONG)
          .show();
        // On failure the current fields are saved again so the text is kept as a draft.
        saveDraft();
        progressDialog.dismiss();
        getActivity().finish();
      }
    }
  }

  /**
   * Called by the picker or directly with SATELLITE. The mode is stored before saveDraft so it is
   * written into the row the task sends.
   */
  @Override public void onChannelSelected(ConnectionMode connectionMode) {
    this.connectionMode = connectionMode;
    new SendEmailTask().execute(saveDraft());
  }
}
