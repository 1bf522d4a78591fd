/*
 * Lets the user create a new Argos account, or edit or delete an existing one, and then asks the
 * connection-manager service to sync that account. onCreate picks the mode from the
 * EXTRA_ARGOS_ACCOUNT extra. Saving runs from the click, through an optional disclaimer, to
 * saveAccount. There the form is validated, the thorium ID checked and the password encrypted. New
 * accounts then pass through CheckUniqueTask before SaveAccountTask and triggerSync. The activity
 * finishes in onDataReceived or straight away when no sync can be requested. The service client is
 * bound in onResume, disconnected in onPause and cleaned up in onDestroy.
 */
package com.belvaren.map.argos.settings.accounts.create;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.argos.search.DisclaimerDialogFragment;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosPrefs;
import com.belvaren.ui.BaseActivity;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.KeyStoreAesHelper;
import com.belvaren_marlin.R;

import app.iridium.model.NetworkType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ArgosCreateAccountActivity extends BaseActivity implements View.OnClickListener,
        ServiceCallbacks.ConnectionListener, ServiceCallbacks.DataListener, DisclaimerDialogFragment.DisclaimerListener {

    private static final String TAG = "ArgosCreateAccountActivity";

    /**
     * Joined with the thorium ID before being passed to storeEncryptionKey; for example, ID 42
     * gives argos_thorium_integration_42.
     */
    private static final String THORIUM_INTEGRATION_PREFIX = "argos_thorium_integration_";

    private LinearLayout logoLayout;
    private EditText accountNameField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private Button saveButton;
    /**
     * Package-private so ConfirmDeleteListener can read it. In update mode it comes from the
     * intent; in new mode populateAccount creates it, and a successful save replaces it with the
     * stored result.
     */
    TransmitterRef account;

    /**
     * Decides whether the delete menu is shown and whether the username uniqueness check runs
     * before saving.
     */
    private boolean isNewAccount;
    private CmServiceClient syncClient;
    /**
     * Kept as a string and only parsed in saveAccount; any onThoriumStatusReport overwrites it.
     */
    private String thoriumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argos_create_account);
        //Set the UI elements
        logoLayout = findViewById(R.id.argos_create_account_logo_with_bar);
        accountNameField = findViewById(R.id.argos_create_account_account_name);
        usernameField = findViewById(R.id.argos_create_account_username);
        passwordField = findViewById(R.id.argos_create_account_password);
        confirmPasswordField = findViewById(R.id.argos_create_account_confirm_password);
        saveButton = findViewById(R.id.argos_create_account_save_account);
        // Check if we are in "add" mode or "update" mode
        if (getIntent() == null || getIntent().getParcelableExtra("EXTRA_ARGOS_ACCOUNT") == null) {
            isNewAccount = true;
        } else {
            isNewAccount = false;
            account = getIntent().getParcelableExtra("EXTRA_ARGOS_ACCOUNT");
            // Must come after account is set, because it reads the name and username from it.
            populateFieldsForUpdate();
        }

        saveButton.setOnClickListener(this);
        // "-1" marks the Thorium ID as unknown. saveAccount refuses to save until
        // onThoriumStatusReport replaces it with a positive number.
        thoriumId = new AppPreferences(this).getThoriumId("-1");

        // Only created here; binding waits for onResume so the connection follows the activity's
        // visible lifetime.
        syncClient = new CmServiceClient(this, 1024);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete entry is offered only for accounts that already exist.
        if (!isNewAccount) {
            getMenuInflater().inflate(R.menu.activity_argos_create_account, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (syncClient != null) {
            syncClient.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItem_argos_delete_account) {
            showDeleteConfirmation();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Disconnects only when connected; onResume binds again when the activity returns.
        if (syncClient != null && syncClient.isConnected()) {
            syncClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        syncClient.bindToService();
    }

    @Override
    public void onDisconnected() {
        AppLogger.verbose(TAG, "CM client disconnected");
    }

    @Override
    public void onConnected() {
        AppLogger.verbose(TAG, "CM client connected");
        syncClient.requestSendingStatus();
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
        // A report of 0 or a negative ID still fails the positive-number check in saveAccount, so
        // saving stays blocked.
        this.thoriumId = String.valueOf(thoriumId);
    }

    @Override
    public void onDataReceived(@NonNull ArgosSyncAccount sync) {
        // Status 1 also raises the new-account-sync flag; any reply ends the activity with
        // RESULT_OK.
        if (sync.getStatus() == 1) {
            ArgosPrefs.setNewAccountSynchronization(this, true);
        }
        AppLogger.info(TAG, "Sync account request has been updated!");
        hideProgress();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

    }

    @Override
    public void onChannelCounters(ChannelCounters channelCounters) {

    }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState newState) {

    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading,
                                   float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

    @Override
    public void onDataSent(@NonNull ArgosSyncRecord sync) {

    }

    @Override
    public void onArgosDisclaimerAccepted() {
        saveAccount();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.argos_create_account_save_account) {
            // When the disclaimer is shown, saving is deferred until onArgosDisclaimerAccepted
            // calls saveAccount.
            if (ArgosPrefs.shouldShowDisclaimer(this)) {
                DialogUtils.showDialog(getSupportFragmentManager(), DisclaimerDialogFragment.newInstance(),
                        "ARGOS_DISCLAIMER_DIALOG_TAG");
            } else {
                saveAccount();
            }
        }
    }

    /**
     * Populate an account from the current form, with the password encrypted.
     */

    private void populateAccount() {
        // In update mode the existing object is changed in place, so it keeps its id and other
        // fields.
        if (isNewAccount) {
            account = new TransmitterRef();
        }
        account.setName(accountNameField.getText().toString());
        account.setUsername(usernameField.getText().toString());
        // The password is encrypted again on every save, including updates, using the current
        // thoriumId.
        String encryptedPassword = encryptPassword();
        account.setPassword(encryptedPassword);
    }

    /**
     * Check if all fields are filled, and if so start an asynchronous task to insert/update the
     * new Argos account
     */
    private void saveAccount() {
        if (validateInputs()) {
            // isNumeric rejects the default "-1" because '-' is not a digit, and "0" passes
            // isNumeric but fails the > 0 test.
            if (StringUtils.isNumeric(thoriumId) && Integer.valueOf(thoriumId) > 0) {
                // The account is built only after validation, so encryption never runs on an empty
                // or mismatched password.
                populateAccount();
                if (isNewAccount) {
                    // Only new accounts are checked for a unique username; in update mode the
                    // username field is disabled.
                    new CheckUniqueTask().execute(account);
                } else {
                    new SaveAccountTask().execute(account);
                }
            } else {
                AppLogger.warning(TAG, "Thorium ID undefined");
                showLongToast(R.string.argos_create_account_undefined_thorium_id);
            }
        }
    }

    /**
     * Ensure that all fields are correctly filled out
     *
     * @return false if there are errors
     */
    private boolean validateInputs() {
        // No check returns early, so every invalid field gets its error shown at the same time.
        boolean isValid = true;

        // check name
        if (accountNameField.getText().toString().trim().equals("")) {
            isValid = false;
            accountNameField.setError(getString(R.string.error_validation_fieldCannotBeEmpty));
        }

        // check username
        if (usernameField.getText().toString().trim().equals("")) {
            isValid = false;
            usernameField.setError(getString(R.string.error_validation_fieldCannotBeEmpty));
        }

        if (passwordField.getText().toString().trim().equals("")) {
            isValid = false;
            passwordField.setError(getString(R.string.error_validation_fieldCannotBeEmpty));
        }

        if (confirmPasswordField.getText().toString().trim().equals("")) {
            isValid = false;
            confirmPasswordField.setError(getString(R.string.error_validation_fieldCannotBeEmpty));
        }

        //passwords must match
        if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            isValid = false;
            confirmPasswordField.setError(getString(R.string.argos_create_account_passwords_do_not_match));
        }

        return isValid;
    }

    /**
     * Store the encryption key for the current Thorium ID, then encrypt the password with it.
     * Returns the base64 encrypted value to save in database
     *
     * @return encrypted password
     */
    private String encryptPassword() {
        // storeEncryptionKey runs before encryptWithStoredKey and both use the same alias. Its
        // second argument joins the prefix with the current thoriumId.
        KeyStoreAesHelper.storeEncryptionKey(ArgosCreateAccountActivity.this,
                THORIUM_INTEGRATION_PREFIX + thoriumId, "ALIAS_ENCRYPTION_KEY_ARGOS_INTEGRATION");
        byte[] encryptedPassword = KeyStoreAesHelper.encryptWithStoredKey(ArgosCreateAccountActivity.this,
                passwordField.getText().toString(), "ALIAS_ENCRYPTION_KEY_ARGOS_INTEGRATION");
        // Base64 turns the encrypted bytes into text for the database; with DEFAULT flags the
        // string is line-wrapped and ends with a newline.
        return Base64.encodeToString(encryptedPassword, Base64.DEFAULT);
    }

    /**
     * Try to trigger synchronization
     */
    private void triggerSync(@NonNull TransmitterRef account) {
        ArgosSyncAccount request = new ArgosSyncAccount();
        request.setAccountId(account.getId());
        // Internet is used when a network is available; otherwise Iridium is used.
        request.setSyncState(NetworkUtils.isNetworkAvailable(this) ? NetworkType.INTERNET : NetworkType.IRIDIUM);
        // When the client is not connected or the request fails, an error is logged and the
        // activity finishes without waiting for onDataReceived.
        if (syncClient != null && syncClient.isConnected()) {
            // When the request is accepted, the progress dialog stays up and the activity waits
            // for onDataReceived to finish it.
            if (!syncClient.requestArgosTransmitters(request)) {
                AppLogger.error(TAG, "Synchronization has not been triggered");
                finishAfterSave();
            }
        } else {
            AppLogger.error(TAG, "Synchronization has not been triggered. mClient != null:" + (syncClient != null));
            finishAfterSave();
        }
    }

    /**
     * Ends the activity the same way as onDataReceived, but without setting the new-account-sync
     * flag.
     */
    private void finishAfterSave() {
        hideProgress();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Show a confirmation dialog for deleting the account
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.argos_create_account_delete_account_confirmation)
                .setPositiveButton(android.R.string.ok, new ConfirmDeleteListener(this))
                .setNegativeButton(android.R.string.cancel, new DismissDialogListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fill fields for update in the current activity
     */
    private void populateFieldsForUpdate() {
        setTitle(getString(R.string.title_activity_argos_update_account));
        accountNameField.setText(account.getName());
        usernameField.setText(account.getUsername());
        // The username cannot be changed on update, which is why updates skip the uniqueness
        // check.
        usernameField.setEnabled(false);
        saveButton.setText(R.string.argos_create_account_update_account);
        logoLayout.setVisibility(View.GONE);
    }

    /**
     * Check if the selected username is unique
     */
    private class CheckUniqueTask extends AsyncTask<TransmitterRef, Exception, Boolean> {

        @Override
        protected void onProgressUpdate(Exception... values) {
            super.onProgressUpdate(values);
            // values[0] is the single exception passed to publishProgress.
            AppLogger.error(TAG, "Error while checking uniqueness Argos account: " + values[0].toString());
            showLongToast(R.string.argos_create_account_error_while_checking_account_uniqueness);
            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.loading);
        }

        @Override
        protected Boolean doInBackground(TransmitterRef... params) {
            try {
                return ArgosProviderDao.isUsernameAvailable(ArgosCreateAccountActivity.this, params[0].getUsername());
            } catch (Exception e) {
                publishProgress(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean isUnique) {
            super.onPostExecute(isUnique);
            // Null means the lookup threw; that case is already reported in onProgressUpdate.
            if (isUnique != null) {
                if (isUnique) {
                    AppLogger.info(TAG, "Username does not exist. Launch insertion task");
                    // The progress dialog is left up; SaveAccountTask shows it again and its
                    // outcome hides it.
                    new SaveAccountTask().execute(account);
                } else {
                    AppLogger.info(TAG, "Username already existing. Abort creation");
                    usernameField.setError(getString(R.string.argos_create_account_error_username_must_be_unique));
                    hideProgress();
                }
            }
        }
    }

    /**
     * Insert/update the new argos account to the database
     */
    private class SaveAccountTask extends AsyncTask<TransmitterRef, Exception, TransmitterRef> {

        @Override
        protected void onProgressUpdate(Exception... values) {
            super.onProgressUpdate(values);
            AppLogger.error(TAG, "Error while inserting/updating Argos account: " + values[0].toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.loading);
        }

        @Override
        protected TransmitterRef doInBackground(TransmitterRef... params) {
            try {
                return ArgosProviderDao.saveAccount(ArgosCreateAccountActivity.this, params[0]);
            } catch (Exception e) {
                publishProgress(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(TransmitterRef result) {
            super.onPostExecute(result);
            if (result != null) {
                // The returned account carries the stored id, which triggerSync puts into the sync
                // request.
                account = result; //setting the id of the persisted account
                AppLogger.info(TAG, "Insertion/update of the Argos account has succeeded");
                showLongToast(R.string.argos_create_account_account_saved);
                // The progress dialog is hidden later by onDataReceived or by finishAfterSave.
                triggerSync(result);
            } else {
                hideProgress();
                AppLogger.error(TAG, "Insertion/update of the Argos account has failed");
                showLongToast(R.string.argos_create_account_error_creating_account);
            }
        }
    }

    /**
     * Delete a synced account
     */
    class DeleteAccountTask extends AsyncTask<TransmitterRef, Exception, Boolean> {

        @Override
        protected void onProgressUpdate(Exception... values) {
            super.onProgressUpdate(values);
            AppLogger.error(TAG, "Error while deleting Argos account: " + values[0].toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.loading);
        }

        @Override
        protected Boolean doInBackground(TransmitterRef... params) {
            try {
                boolean success = true;
                // Collected before the account is deleted, so the loop below still knows which
                // transmitters belonged to it.
                ArrayList<ArgosTransmitter> transList = ArgosProviderDao
                        .getTransmittersByAccount(ArgosCreateAccountActivity.this, params[0].getId());
                //Delete account
                if (ArgosProviderDao.deleteAccount(ArgosCreateAccountActivity.this, params[0]) == null) {
                    success = false;
                }
                //Delete transmitters that are no longer linked
                for (ArgosTransmitter transmitter : transList) {
                    // Only transmitters left without links are deleted. For example, a transmitter
                    // shared by accounts A and B still has B's link after A is deleted, so it is
                    // kept.
                    if (ArgosProviderDao.getLinksByTransmitter(ArgosCreateAccountActivity.this, transmitter.getId()).size() == 0) {
                        // Every transmitter deletion must report exactly one row, or success turns
                        // false.
                        success &= (ArgosProviderDao.deleteTransmitter(ArgosCreateAccountActivity.this, transmitter.getId()) == 1);
                    }
                }
                return success;
            } catch (Exception e) {
                publishProgress(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgress();
            // Unboxing cannot see null here, because every path of doInBackground returns a
            // boolean.
            if (result) {
                ArgosPrefs.setNewAccountSynchronization(ArgosCreateAccountActivity.this, true);
                AppLogger.info(TAG, "Deletion of the Argos account has succeeded");
                showLongToast(R.string.argos_create_account_account_deleted);
                setResult(RESULT_OK);
                finish();
            } else {
                AppLogger.error(TAG, "Deletion of the Argos account has failed");
                showLongToast(R.string.argos_create_account_error_deleting_account);
            }
        }
    }

}
