/*
 * Hosts the e-mail screen. Four folder fragments (inbox, outbox, drafts, sent) are chosen from an
 * action-bar list and swapped into one container under fixed tags. A CmServiceClient is bound in
 * onStart and disconnected in onStop. When it connects, pending ids from EmailDbUtil are sent,
 * followed by an ack. Service callbacks update the stored e-mail status or insert received
 * messages. The selected folder index is saved and restored, and canCommitFragments blocks
 * transactions between onSaveInstanceState and onResumeFragments. A recipients result can offer to
 * create contacts for addresses that are not yet known.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.AppConstants;
import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.alert.db.EmailDbUtil;
import com.belvaren.payload.EmailMessage;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.featureflags.FeatureFlag;
import com.belvaren.featureflags.FeatureFlags;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.CreateNewContactDialogFragment;
import com.belvaren.ui.fragment.EmailDraftsFragment;
import com.belvaren.ui.fragment.EmailInboxFragment;
import com.belvaren.ui.fragment.EmailOutboxFragment;
import com.belvaren.ui.fragment.EmailSentFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import app.iridium.model.impl.NetworkStatus.NetworkState;
import app.iridium.model.impl.ChannelCounters;

import java.util.ArrayList;
import java.util.Date;

import org.raltalor.collect.android.utilities.CounterUtils;

public class EmailActivity extends BaseActivity implements	ActionBar.OnNavigationListener,
        ServiceCallbacks.ConnectionListener,
        ServiceCallbacks.TransferListener
{

    private static final String LOG_TAG = "EmailActivity";
    private static final String SAVED_FRAGMENT_KEY = "KEY_SAVED_FRAGMENT";
    /**
     * These tags are used both when a fragment is added by replace and when it is looked up on
     * recreation, so the two uses must match.
     */
    private static final String INBOX_TAG_KEY = "INBOX_TAG";
    private static final String OUTBOX_TAG_KEY = "OUTBOX_TAG";
    private static final String DRAFTS_TAG_KEY = "DRAFTS_TAG";
    private static final String SENT_TAG_KEY = "SENT_TAG";
    /**
     * Written in onSaveInstanceState and read in onResumeFragments to restore the selected folder.
     */
    private static final String SELECTED_NAVIGATION_ITEM_KEY = "selected_navigation_item";


    //checks whether we can commit fragments. This is false in between onSaveInstanceState and onResumeFragments()
    private boolean canCommitFragments;

    /**
     * Created in onCreate, bound in onStart when not connected, and disconnected in onStop.
     */
    private CmServiceClient requestManager;

    private EmailInboxFragment inboxFragment;
    private EmailOutboxFragment outboxFragment;
    private EmailDraftsFragment draftsFragment;
    private EmailSentFragment sentFragment;
    /**
     * Kept until onResumeFragments has used it to restore the navigation index, then cleared.
     */
    private Bundle savedState;
    /**
     * onActivityResult acts only on this code, and only when the result is RESULT_OK.
     */
    public static final int REQUEST_CODE_RECIPIENTS = 12;

    @androidx.annotation.VisibleForTesting
    private void updateRequestServiceState(boolean enabled) {
        FeatureFlag featureFlag = (FeatureFlag) FeatureFlags.getEmailModule();
        featureFlag.setEnabled(enabled);
    }

    public void cancelRequest(Long requestId) {
        // Does nothing beyond logging when the client is null.
        AppLogger.debug(LOG_TAG, "Cancelling request " + requestId);
        if (requestManager != null)
            requestManager.sendCancelRequest(requestId);
    }
    
    @Override
    public void onConnected() {
        // A null or empty list skips sending ids, but the ack is still sent.
        ArrayList<Long> pendingCmids = EmailDbUtil.getPendingCmIds(this);
        if (pendingCmids != null && pendingCmids.size() > 0) {
            requestManager.sendTransactionIds(pendingCmids);
        }
        requestManager.sendAck();
    }

    /**
     * Puts the action bar in list-navigation mode. The index of each entry in array_email_navList
     * picks a fragment in onNavigationItemSelected: 0 is inbox, 1 outbox, 2 drafts, 3 sent.
     */
    public void configureActionBar() {
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setNavigationMode(
                    ActionBar.NAVIGATION_MODE_LIST);

            ArrayAdapter<String> navItems = new ArrayAdapter<>(this,
                    R.layout.clsa_spinner_item, android.R.id.text1, getResources()
                    .getStringArray(R.array.array_email_navList));
            getSupportActionBar().setListNavigationCallbacks(navItems, this);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_RECIPIENTS:
                if (resultCode == Activity.RESULT_OK) {
                    // The list comes from EmailComposeActivity.onRecipientsUpdated under the same
                    // extra key.
                    ArrayList<String> emailString = data
                            .getStringArrayListExtra(EmailComposeActivity.EXTRA_RECIPIENT_EMAILS);

                    final ArrayList<String> newRecipientEmails = new ArrayList<String>();
                    // Keeps only addresses that are not already in contacts. For example, with [a,
                    // b] where a is known, the dialog is offered [b].
                    for (String email : emailString)
                    {
                        if (!ContactDbUtil.containsListItem(this, email)) {
                            newRecipientEmails.add( email );
                        }
                    }

                    // No dialog appears when every recipient is already a contact.
                    if ( !newRecipientEmails.isEmpty() ) {
                        DialogUtils.showDialog(getSupportFragmentManager(),
                                CreateNewContactDialogFragment.newInstance( newRecipientEmails ),
                                "CREATE_NEW_CONTACT_DIALOG" );
                    }

                    return;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setContentView(R.layout.activity_email);

        // After recreation, the fragment manager has already restored the folder fragments under
        // their tags. Reusing them avoids adding duplicate instances. Any that are not found are
        // created below.
        if (savedInstanceState != null) {
            inboxFragment   = (EmailInboxFragment) getSupportFragmentManager().findFragmentByTag(INBOX_TAG_KEY);
            outboxFragment  = (EmailOutboxFragment) getSupportFragmentManager().findFragmentByTag(OUTBOX_TAG_KEY);
            draftsFragment  = (EmailDraftsFragment) getSupportFragmentManager().findFragmentByTag(DRAFTS_TAG_KEY);
            sentFragment    = (EmailSentFragment) getSupportFragmentManager().findFragmentByTag(SENT_TAG_KEY);
        }

        if (inboxFragment == null) {
            inboxFragment = new EmailInboxFragment();
        }
        if (outboxFragment == null) {
            outboxFragment = new EmailOutboxFragment();
        }
        if (draftsFragment == null) {
            draftsFragment = new EmailDraftsFragment();
        }
        if (sentFragment == null) {
            sentFragment = new EmailSentFragment();
        }
        // The client is built here but not bound until onStart.
        this.requestManager = new CmServiceClient(this, 1);
        //store savedState bundle since we need it to be able to retrieve navigation index position in onResumeFragments
        this.savedState = savedInstanceState;
        // No state has been saved yet, so transactions are allowed from the start.
        this.canCommitFragments = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Reuses the home menu, hides its settings and refresh items, and shows the counter item
        // only when CounterUtils reports it enabled.
        inflater.inflate(R.menu.activity_home, menu);
        MenuItem settingsItem = menu.findItem(R.id.menuItem_home_settings);
        settingsItem.setVisible(false);
        MenuItem refreshItem = menu.findItem(R.id.menuItem_refresh_email);
        refreshItem.setVisible(false);
        boolean counterVisibility = CounterUtils.isCounterEnabled(this);
        MenuItem counterItem = menu.findItem(R.id.menu_counter);
        counterItem.setVisible(counterVisibility);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        inboxFragment   = null;
        outboxFragment  = null;
        draftsFragment  = null;
        sentFragment    = null;
    }

    @Override
    public boolean onNavigationItemSelected(final int position, final long itemId) {
        // Every transaction goes through this check, so a selection made after state is saved is
        // logged and ignored.
        if (canCommitFragments) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in,
                    android.R.anim.fade_out);

            // Replace removes whichever folder is showing. The tag lets onCreate find the fragment
            // again. A position outside 0 to 3 commits nothing and returns false.
            switch (position) {
                case 0:
                    transaction.replace(R.id.root_activity_email, inboxFragment, INBOX_TAG_KEY);
                    transaction.commit();
                    return true;
                case 1:
                    transaction.replace(R.id.root_activity_email, outboxFragment, OUTBOX_TAG_KEY);
                    transaction.commit();
                    return true;
                case 2:
                    transaction.replace(R.id.root_activity_email, draftsFragment, DRAFTS_TAG_KEY);
                    transaction.commit();
                    return true;
                case 3:
                    transaction.replace(R.id.root_activity_email, sentFragment, SENT_TAG_KEY);
                    transaction.commit();
                    return true;
            }
            return false;
        } else {
            AppLogger.error(LOG_TAG, "After onSaveInstanceState. Fragment commit not allowed");
            return false;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this activity, not to the previous
                // screen.
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.menuItem_open_address_book:
                Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_counter:
                Intent counterIntent = new Intent(this, org.raltalor.collect.android.activities.CounterActivity.class);
                startActivity(counterIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        this.canCommitFragments = true;  //clear flag since we can commit fragments at this point
        // check if we have a saved instance
        if (this.savedState != null && getSupportActionBar() != null) {
            // canCommitFragments was set just above, so the fragment switch that this selection
            // can trigger is allowed.
            if (savedState.containsKey(SELECTED_NAVIGATION_ITEM_KEY)) {
                //restore the Navigation index of the active fragment before onSaveInstanceState was called
                getSupportActionBar().setSelectedNavigationItem(savedState.getInt(SELECTED_NAVIGATION_ITEM_KEY));
            }
            // Cleared so later resumes do not override a folder the user has since chosen.
            this.savedState = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //clear flag since we cannot commit fragments at this point
        canCommitFragments = false;

        //save whatever navigation item that is active so that it can be restored on configuration change
        if (getSupportActionBar() != null) {
            // Stores the current folder index under SELECTED_NAVIGATION_ITEM_KEY, which
            // onResumeFragments reads back.
            outState.putInt(SELECTED_NAVIGATION_ITEM_KEY, getSupportActionBar().getSelectedNavigationIndex());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only when not already connected. onStop disconnects only when connected, so the
        // pair stays balanced.
        if (this.requestManager != null && !this.requestManager.isConnected())
        {
            this.requestManager.bindToService();

        }
    }

    @Override
    public void onStop() {
        if (this.requestManager != null && this.requestManager.isConnected())
        {
            this.requestManager.disconnect();
        }
        super.onStop();

    }

    // SERVICE INTERFACES
    @Override
    public void onRequestUpdated(long clientId, long cmId, int status,
                                       int code, String message, int type) {

        AppLogger.debug(LOG_TAG, "Status for request: " + cmId + " client id: " + clientId + " status: "
                + status);
        // Maps the request status to a stored e-mail status: 0 stores 2, 1 stores 3, 4 stores 5.
        // Status 2 may show a dialog instead. Any other status only logs.
        if (status == 0) {
            EmailDbUtil.updateEmailStatus(this, clientId, cmId, 2);
        } else if (status == 1) {
            // Status 1 also sets the e-mail module flag enabled when the flag is on and the client
            // id matches the last update time.
            if (FeatureFlags.enabled) {
                if (clientId == FeatureFlags.lastUpdateMillis) {
                    updateRequestServiceState(true);
                }
            }

            EmailDbUtil.updateEmailStatus(this, clientId, cmId, 3);
        } else if (status == 4) {
            EmailDbUtil.updateEmailStatus(this, clientId, cmId,
                    5);
        } else if (status == 2) {
            // In state 2, a dialog appears only when type is 6 and the message is not the
            // size-over-2kb text. The message becomes the dialog text. The positive button gets the
            // request and client ids.
            if (!(AppConstants.EFORM_SIZE_OVER_2KB_MESSAGE.equals(message)) && type == 6) {
                AlertDialog.Builder errorAlert = new AlertDialog.Builder(this);
                errorAlert.setTitle(R.string.form_submission_failure_dialog_title);
                errorAlert
                        .setMessage(message)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(R.string.form_submission_failure_dialog_negative,
                                new CancelClickListener(this))
                        .setPositiveButton(R.string.form_submission_failure_dialog_positive,
                                new ConfirmDeleteListener(this, cmId, clientId));
                AlertDialog alert = errorAlert.create();
                // Any exception from show is caught and ignored, and then no dialog appears.
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onEmailReceived(EmailMessage emailMessage) {
        // Fully qualified because the incoming payload class has the same simple name. The stored
        // copy starts with status 0 and keeps the payload's date.
        com.belvaren.contact.model.EmailMessage newEmail = new com.belvaren.contact
                .model
                .EmailMessage(
                emailMessage.getTo(),
                emailMessage.getCc(),
                emailMessage.getFrom(),
                emailMessage.getSubject(),
                emailMessage.getBody(),
                0, // default status
                emailMessage.getDate()
        );
        EmailDbUtil.insertEmail(this, newEmail);
    }

    // UNUSED SERVICE INTERFACE METHODS
    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
    }
    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
    }
    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId,
                                          BluetoothDevice device) {
    }
    @Override
    public void onDisconnected() {
    }
    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading,
                                  float speed, Date date, int rssi, boolean systemDateCorrect) {
    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {}

    @Override
    public void onChannelCounters(ChannelCounters counters) {}

    @Override
    public void onThoriumError(int code, String message) {}

    @Override
    public void onFormIdChanged(long recommendationId) {}

    @Override
    public void onProgress(int sendingOrDownloading) {}

    @Override
    public void onMarlinWeatherReceived(int status) {}

    @Override
    public void onItemSaved(long weatherId, String forecast) {}

    @Override
    public void onPathSelected(String fileName) {}

}
