/*
 * Lists the stored Argos accounts with their last synchronization and lets the user add, edit,
 * synchronize or purge them. Accounts load on a background task at start, after the editor returns
 * RESULT_OK, and whenever the service reports a sync update. The service client is created in
 * onCreate, bound in onResume, disconnected in onPause and cleaned up in onDestroy, so requests
 * only go out while the screen is in the foreground. When preferences ask for the disclaimer, a
 * sync request waits behind that dialog, and the chosen record is kept in a field until the dialog
 * is accepted.
 */
package com.belvaren.map.argos.settings.accounts.list;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.argos.search.DisclaimerDialogFragment;
import com.belvaren.argos.search.PurgeOldDataTask;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.settings.accounts.create.ArgosCreateAccountActivity;
import com.belvaren.map.argos.util.ArgosPrefs;
import com.belvaren.ui.BaseActivity;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import app.iridium.model.NetworkType;

public class ArgosManageAccountsActivity extends BaseActivity implements ArgosAccountsAdapter.AccountActionListener,
		View.OnClickListener, ServiceCallbacks.DataListener, DisclaimerDialogFragment.DisclaimerListener,
		PurgeOldDataTask.PurgeCallback {

	private static final String TAG = ArgosManageAccountsActivity.class.getSimpleName();
	/**
	 * Shared by creating and editing, so any successful return from the editor reloads the list.
	 */
	public static final int REQUEST_CREATE_ACCOUNT = 0;

	/**
	 * Key under which an existing TransmitterRef is passed to the editor; it is omitted when
	 * adding a new account.
	 */
	public static final String EXTRA_ACCOUNT = "EXTRA_ARGOS_ACCOUNT";

	private RecyclerView recyclerView;
	private TextView noItemView;
	private FloatingActionButton addButton;

	private CmServiceClient client;
	/**
	 * The sync record chosen last, held so that the sync can start after the disclaimer is
	 * accepted.
	 */
	private ArgosSyncAccount account;

	/**
	 * Reads the account list off the main thread. A failure is logged through publishProgress on
	 * the main thread and yields null, which onPostExecute turns into an error toast instead of an
	 * empty list.
	 */
	private class LoadAccountsTask extends AsyncTask<Void, Exception, ArrayList<ArgosAccountItem>> {

		@Override
		protected void onProgressUpdate(Exception... exceptions) {
			super.onProgressUpdate(exceptions);

			final Exception ex = exceptions[0];
			AppLogger.error(TAG, "Error while loading Argos accounts: " + ex.toString());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.loading);
		}

		@Override
		protected ArrayList<ArgosAccountItem> doInBackground(Void... params) {
			ArrayList<ArgosAccountItem> items = null;

			try {
				items = ArgosProviderDao.getAccountListItems(ArgosManageAccountsActivity.this);
			} catch (Exception e) {
				publishProgress(e);
			}
			return items;
		}


		@Override
		protected void onPostExecute(ArrayList<ArgosAccountItem> items) {
			super.onPostExecute(items);
			hideProgress();

			if (items != null) {
				AppLogger.info(TAG, "Loading of the Argos accounts has succeeded");
				showAccounts(items);
			} else {
				AppLogger.error(TAG, "Loading of the Argos account has failed");
				showLongToast(R.string.argos_manage_accounts_error_loading_accounts);
			}
		}

	}

	/**
	 * Builds a fresh layout manager and adapter for each load, replacing whatever list was shown
	 * before.
	 */
	private void showAccounts(@NonNull ArrayList<ArgosAccountItem> items) {
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		final ArgosAccountsAdapter adapter = new ArgosAccountsAdapter(this, items, this);
		recyclerView.setAdapter(adapter);

		// INVISIBLE rather than GONE keeps the placeholder's space in the layout.
		if (items.size() == 0) {
			noItemView.setVisibility(View.VISIBLE);
		} else {
			noItemView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPurgeStart() {
		AppLogger.info(TAG, "Purging old ARGOS data...");
	}

	@Override
	public void onPurged() {
		AppLogger.debug(TAG, "Success after purging old ARGOS data");
		showLongToast(R.string.argos_manage_accounts_purge_argos_data_success);
	}

	@Override
	public void onPurgeError(Exception e) {
		AppLogger.error(TAG, "Error while purging ARGOS data! Ex: " + e.toString());
	}

	/**
	 * The picker allows 1 to 15 and starts at 3. On OK, PurgeDialogClickListener hands the picked
	 * value and the account's username to PurgeOldDataTask, which reports back through the purge
	 * callbacks above.
	 */
	@Override
	public void onPurgeAccount(TransmitterRef account) {
		final View view = getLayoutInflater().inflate(R.layout.dialog_argos_purge, null);

		final NumberPicker picker = view.findViewById(R.id.dialog_argos_purge_nb_days);
		picker.setMinValue(1);
		picker.setMaxValue(15);
		picker.setValue(3);

		new AlertDialog.Builder(this)
				.setTitle(R.string.argos_manage_accounts_purge_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new PurgeDialogClickListener(this, account, picker))
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed edits leave the list as it is.
		if (requestCode == REQUEST_CREATE_ACCOUNT && resultCode == RESULT_OK) {
			// un nouveau account a ete ajoute?
			new LoadAccountsTask().execute();
		}
	}

	private void openAccountEditor(@Nullable TransmitterRef account) {
		final Intent intent = new Intent();

		if (account != null) {
			intent.putExtra(EXTRA_ACCOUNT, account);
		}

		intent.setClass(this, ArgosCreateAccountActivity.class);

		startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
	}

	@Override
	public void onClick(View view) {
		openAccountEditor(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_argos_manage_accounts);

		recyclerView = findViewById(R.id.argos_manage_accounts_list);
		noItemView = findViewById(R.id.argos_manage_accounts_no_item);
		addButton = findViewById(R.id.argos_manage_accounts_add);
		addButton.setOnClickListener(this);

		// Loading starts before the client exists. The task never touches the client, and
		// onResume, which needs the client, runs after onCreate.
		new LoadAccountsTask().execute();
		client = new CmServiceClient(this, 1024);
	}

	@Override
	protected void onDestroy() {
		if (client != null) {
			client.cleanup();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Dropping the connection here pairs with binding again in onResume.
		if (client != null && client.isConnected()) {
			client.disconnect();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// se connecter au service ARGOS
		if (!client.isConnected()) {
			// Binding only when not connected avoids a second bind.
			client.bindToService();
		}
	}

	@Override
	public void onEditAccount(TransmitterRef account) {
		openAccountEditor(account);
	}

	private void startSynchronization(@NonNull ArgosSyncAccount account) {
		// Tags the record with INTERNET when a network is available and IRIDIUM otherwise; the
		// adapter appends this label to the status message.
		account.setSyncState(NetworkUtils.isNetworkAvailable(this) ? NetworkType.INTERNET : NetworkType.IRIDIUM);

		// Without a connected client nothing is sent, and the user sees no toast, only the log
		// entry.
		if (client == null || !client.isConnected()) {
			AppLogger.error(TAG, "Synchronization has not been triggered. mClient != null:" + (client != null));
			return;
		}

		// The toast reports only that the client accepted the request; progress arrives later
		// through onDataReceived.
		if (!client.requestArgosTransmitters(account)) {
			AppLogger.error(TAG, "Synchronization has not been triggered");
		} else {
			showLongToast(R.string.argos_synchronization_triggered);
		}
	}

	@Override
	public void onSyncAccount(final ArgosSyncAccount account) {
		this.account = account;

		// When the disclaimer is due, the sync waits for onArgosDisclaimerAccepted, which reads
		// the stored field.
		if (ArgosPrefs.shouldShowDisclaimer(this)) {
			DialogUtils.showDialog(getSupportFragmentManager(), DisclaimerDialogFragment.newInstance(), "ARGOS_DISCLAIMER_DIALOG_TAG");
		} else if (this.account != null) {
			startSynchronization(this.account);
		}
	}

	/**
	 * Called when the user has accepted the disclaimer.
	 */
	@Override
	public void onArgosDisclaimerAccepted() {
		if (this.account != null) {
			startSynchronization(this.account);
		}
	}

	@Override
	public void onDataReceived(@NonNull ArgosSyncAccount sync) {
		AppLogger.info(TAG, "Sync account request has been updated!");
		// Any update reloads the whole list, so the row picks up the new status, dates and network
		// label.
		new LoadAccountsTask().execute();

		// Status 1 is the one the adapter shows as completed, and the new synchronization flag is
		// stored only then.
		if (sync.getStatus() == 1) {
			ArgosPrefs.setNewAccountSynchronization(this, true);
		}
	}

	@Override
	public void onDataSent(@NonNull ArgosSyncRecord record) {
	}
}
