/*
 * Builds the administrator console: an expandable list whose groups and children come from
 * AdminSettingsAdapter, with each click matched against string resources and turned into an
 * activity, a dialog, a system settings screen or a background task. onCreate keeps the activity
 * as the context and builds the confirmation dialog for deleting all submissions. onCreateView
 * binds a CmServiceClient once and wires up the list, and onDestroy releases the client and drops
 * the context. Kiosk toggling goes through onKioskChanged, then an optional authentication dialog
 * that reports back through onAuthenticated, and ends with a list refresh. The shared service
 * client is used by the stop-beacon dialog, form deletion and comm-log toggling, each of which
 * checks or captures it first.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.kiosk.DeviceOwnerUtil;
import com.belvaren.log.AppLogger;
import com.belvaren.log.LoggingSettingsDialog;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.preferences.LogUploadPreferences;
import com.belvaren.tasks.VersionCheckTask;
import com.belvaren.ui.AdminErrorLogActivity;
import com.belvaren.ui.AdminGenerateDatabaseReportActivity;
import com.belvaren.ui.AdminRunDiagnosticsActivity;
import com.belvaren.ui.AdminShowFileActivity;
import com.belvaren.ui.AdminUploadCrashReportsActivity;
import com.belvaren.ui.AdminUploadDatabasesActivity;
import com.belvaren.ui.AdminUploadFileActivity;
import com.belvaren.ui.DeveloperModeActivity;
import com.belvaren.ui.EncryptionSettingsActivity;
import com.belvaren.ui.ThoriumLogActivity;
import com.belvaren.ui.ThoriumXSynchronizationSettingsActivity;
import com.belvaren.ui.TimingsActivity;
import com.belvaren.ui.WhiteListActivity;
import com.belvaren.ui.adapter.AdminSettingsAdapter;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import net.grandcentrix.tray.core.TrayItem;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * The fragment is its own listener for the service connection, the diagnostics results, the
 * confirm-delete dialog buttons, kiosk authentication, and clicks on list groups and children. Of
 * the service callbacks, only onRequestUpdated does any work.
 */
public class AdminConsoleFragment extends BaseFragment implements ServiceCallbacks.ConnectionListener, AdminResultCallback, DialogInterface.OnClickListener, AdminConsoleAuthDialogFragment.AuthenticationListener, ExpandableListView.OnChildClickListener, AdminSettingsAdapter.AdminSettingsListener, ExpandableListView.OnGroupClickListener

{

	private static final String TAG = "AdminConsoleFragment"; 
	/**
	 * Set to the hosting activity in onCreate and set back to null in onDestroy, so it is valid
	 * only between those two calls.
	 */
	Context context;
	/**
	 * Built once in onCreate with this fragment as its click listener, so its buttons arrive in
	 * onClick. The same instance is shown each time the clear-submissions item is tapped.
	 */
	private ConfirmDeleteDialogFragment deleteFormsDialog;
	/**
	 * Replaced on every onCreateView. The kiosk and demo toggles refresh it so the rows show the
	 * new state.
	 */
	private AdminSettingsAdapter adapter;	
	/**
	 * While this is null, the stop-beacon item shows a not-connected toast and log toggling
	 * reports failure.
	 */
	CmServiceClient cmClient;

	/**
	 * Runs after kiosk authentication passes, or directly from onKioskChanged when no check is
	 * needed. It clears the device's default handlers first. It then flips the stored kiosk flag
	 * from its current value instead of applying a target state, so every call inverts the flag
	 * exactly once.
	 */
	@Override
	public void onAuthenticated()
	{
		DeviceOwnerUtil.clearDefaults(context);
		
		boolean newMode = KioskUtils.isKioskMode(context) ? false : true;
		KioskUtils.setKioskMode(context, newMode);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows AdminChecklistFragment as a dialog titled with the checklist category name.
	 * onGroupClick calls it when that group header is clicked.
	 */
	public void getActionBarCompat(){
		AdminChecklistFragment fragment = new AdminChecklistFragment();
		DialogUtils.showDialog(getFragmentManager(), fragment, getString(R.string.admin_category_checklist));
	}
	
	/**
	 * Only request code 1222 is handled, and only by logging. The settings screens below are
	 * started through the activity with request code 1, not through this fragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1222) {
			AppLogger.debug(TAG, "Email Sent");
		}
	}

	/**
	 * Each child row carries its option name as its view tag. The tag is compared in turn against
	 * string resources, and the first match decides the action. A tag that matches none of them
	 * does nothing.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) 
	{
		// Every child view must have a tag. A null tag throws a NullPointerException before any
		// branch runs.
		String optionTag = v.getTag().toString();
		
		if (optionTag.equals(context.getResources().getString(R.string.admin_timings))) {
			Intent myIntent = new Intent(context, TimingsActivity.class);
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_stop_beacon))) {
			showStopBeaconDialog();
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_tcpip))) {
			Intent myIntent = new Intent(context, AdminShowFileActivity.class);
			// The file viewer gets an absolute path under the forms folder and an upper-cased
			// title. The form-config branch below does the same with its own file.
			myIntent.putExtra("FILENAME", Collect.FORMS_PATH + File.separator + "tcpipconfig.properties");
			myIntent.putExtra("TITLE", "tcpipconfig".toUpperCase());
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_formsconfig))) {
			Intent myIntent = new Intent(context, AdminShowFileActivity.class);
			myIntent.putExtra("FILENAME", Collect.FORMS_PATH + File.separator + "formconfig.properties");
			myIntent.putExtra("TITLE", "formconfig".toUpperCase());
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_db_report))) {
			Intent myIntent = new Intent(context, AdminGenerateDatabaseReportActivity.class);
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_download_db))) {
			// The copy runs on the calling thread, which here is the UI thread, and the returned
			// folder path is ignored.
			backupAppData(context);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_upload_db))) {
			Intent myIntent = new Intent(context, AdminUploadDatabasesActivity.class);
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_clear_forms_submissions))) {			
			// Reuses the dialog built in onCreate. A positive answer reaches onClick, which starts
			// DeleteFormsTask2.
			DialogUtils.showDialog(getActivity().getSupportFragmentManager(), deleteFormsDialog, ConfirmDeleteDialogFragment.TAG);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_clear_forms_cache_folder))) {
			clearFormsCache();
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_kiosk_mode))) {
			// The state is read before the toggle, so the extra refresh happens only when kiosk
			// mode was off and is being turned on.
			boolean isKioskModeOn = KioskUtils.isKioskMode(context);
			onKioskChanged(!isKioskModeOn);
			if (!isKioskModeOn)
				adapter.notifyDataSetChanged();	
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_beacon_logs))) {
			startActivity(new Intent(getActivity(), ThoriumLogActivity.class));
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_app_logs))) {
			LoggingSettingsDialog dialog = LoggingSettingsDialog.newInstance();
			DialogUtils.showDialog(getActivity().getSupportFragmentManager(), dialog, "LOGGING_SETTINGS_DIALOG");
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_error))) {
			Intent myIntent = new Intent(context, AdminErrorLogActivity.class);
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_download_map))) {
			DownloadMapFragment dm = new DownloadMapFragment();
			DialogUtils.showDialog(getActivity().getSupportFragmentManager(), dm, DownloadMapFragment.CLASS_NAME);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_marine_map_file))) {
			showMapFileDialog(true);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_land_map_file))) {
			showMapFileDialog(false);
		} else if (optionTag.equals(context.getResources().getString(R.string.settings_location))) {
			// The location, accounts and applications screens each start the kiosk service before
			// the app leaves the foreground. All three are skipped when the fragment is detached.
			if (getActivity() != null) {
				KioskUtils.startKioskService(getActivity());
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getActivity().startActivityForResult(intent, 1);
			}
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_accounts))) {
			if (getActivity() != null) {
				KioskUtils.startKioskService(getActivity());
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_SYNC_SETTINGS);
				getActivity().startActivityForResult(intent, 1);
			}
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_applications))) {
			if (getActivity() != null) {
				KioskUtils.startKioskService(getActivity());
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				getActivity().startActivityForResult(intent, 1);
			}
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_datetime))) {
			// Date settings are launched through KioskUtils.launchActivityForResult and do not
			// start the kiosk service here.
			if (getActivity() != null) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_DATE_SETTINGS);
				KioskUtils.launchActivityForResult(getActivity(), intent);
			}
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_system_update))) {
			openSystemUpdateSettings();
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_app_update))) {
			checkAppUpdate();
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_upload_file))) {
			Intent myIntent = new Intent(context, AdminUploadFileActivity.class);
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_upload_diagnostic))) {
			Intent myIntent = new Intent(context, AdminRunDiagnosticsActivity.class);
			startActivity(myIntent);
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_beacon_type))) {
			BeaconTypeDialogFragment dialog = BeaconTypeDialogFragment.newInstance();
			DialogUtils.showDialog(getActivity().getSupportFragmentManager(), dialog, "admin_beacon_type_selection");
		} else if (optionTag.equals(context.getResources().getString(R.string.admin_upload_crash_report))) {
			Intent myIntent = new Intent(context, AdminUploadCrashReportsActivity.class);
			startActivity(myIntent);
		}



		// Always reports the click as handled, even when the tag matched nothing.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button starts deletion. The negative button and any other value do
		// nothing.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			break;

		case DialogInterface.BUTTON_POSITIVE:
			// Deletion runs off the UI thread because it walks every submission row.
			new DeleteFormsTask2().execute();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after the fragment is attached, so getActivity is non-null here. This
		// activity is then used as the context until onDestroy.
		this.context = getActivity();
		// Built once per fragment instance, with this fragment as the button listener and the
		// standard alert icon.
		deleteFormsDialog = new ConfirmDeleteDialogFragment(getString(R.string.dialog_deleteAllSubmittedForms_confirm), getString(R.string.delete), this, getString(R.string.weather_strategy_dialog_title), 
				android.R.drawable.ic_dialog_alert);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adminconsole, container, false);

		// The client is created and bound once, when the first view is created, and reused for
		// later views. It is released only in onDestroy.
		if (cmClient == null) {
			cmClient = new CmServiceClient(getActivity(), 8, this);
			cmClient.bindToService();
		}
		ExpandableListView settingsListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
		// A new adapter is made for each view and replaces the field, so later notify calls reach
		// the list that is currently shown.
		adapter = new AdminSettingsAdapter(context, this);
		settingsListView.setAdapter(adapter);
		settingsListView.setOnChildClickListener(this);
		settingsListView.setOnGroupClickListener(this);
		return view;
	}

	@Override
	public void onDestroy() {
		// Disconnect runs before cleanup. Nulling the field makes the null checks elsewhere treat
		// the client as gone.
		if (cmClient != null) {
			cmClient.disconnect();
			cmClient.cleanup();
			cmClient = null;
		}
		// Cleared after the client is released, so any later use of context sees null.
		context = null;
		super.onDestroy();
	}

	/**
	 * Groups are matched by category name. The checklist, developer mode, encryption,
	 * synchronization, whitelist and demo mode headers act as buttons, and other groups only
	 * expand.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		String groupName = adapter.getCategoryName(groupPosition);
		if(groupName.equals(getString(R.string.admin_category_checklist))){
			getActionBarCompat();
		}else if(groupName.equals(getString(R.string.admin_category_developer_mode))){
			openDeveloperMode();
		}else if(groupName.equals(getString(R.string.admin_category_encryption_settings))){
			openEncryptionSettings();
		}else if(groupName.equals(getString(R.string.admin_category_thorium_x_synchronization))){
			openThoriumXSync();
		}else if(groupName.equals(getString(R.string.admin_category_whitelist))){
			openWhiteList();
		}else if(groupName.equals(getString(R.string.admin_category_demo_mode))){
			toggleDemoMode();
		}
		// Returning false leaves the list free to expand or collapse the group after the action
		// runs.
		return false;
	}
	
	/**
	 * Turning demo mode off takes effect at once and invalidates the list. Turning it on only
	 * shows the disclaimer dialog here and changes nothing itself.
	 */
	public void toggleDemoMode()
	{
		if(DemoMode.isDemoModeEnabled(getContext())){
			DemoMode.setDemoMode(getContext(), getFragmentManager(), false);
			adapter.notifyDataSetInvalidated();
		}else{
			DemoModeDisclaimerFragment dialog = DemoModeDisclaimerFragment.newInstance();
			DialogUtils.showDialog(getFragmentManager(), dialog, "enableDemoModeDialog");
		}
	}
	
	public void openDeveloperMode(){
		Intent devIntent = new Intent();
		devIntent.setClass(context, DeveloperModeActivity.class);
		startActivity(devIntent);
	}
	
	/**
	 * Development builds, marked by the isDevelopment boolean resource, open the settings
	 * directly. Other builds must pass an authentication dialog first.
	 */
	public void openEncryptionSettings(){
		if(getActivity().getResources().getBoolean(R.bool.isDevelopment)){
			Intent encryptionIntent = new Intent(getActivity(), EncryptionSettingsActivity.class);
			startActivity(encryptionIntent);
		}else{
			EncryptionSettingsAuthDialogFragment fragment = EncryptionSettingsAuthDialogFragment.newInstance();
			DialogUtils.showDialog(getFragmentManager(), fragment, "encryption_settings_authentication_dialog");
		}
	}
	
	public void openThoriumXSync(){
		Intent devIntent = new Intent();
		devIntent.setClass(context, ThoriumXSynchronizationSettingsActivity.class);
		startActivity(devIntent);
	}
	
	/**
	 * Uses the same development-build shortcut as the encryption settings. Otherwise the whitelist
	 * sits behind an authentication dialog.
	 */
	public void openWhiteList(){
		if(getActivity().getResources().getBoolean(R.bool.isDevelopment)){
			Intent whitelistIntent = new Intent(getActivity(), WhiteListActivity.class);
			startActivity(whitelistIntent);
		}else{
			WhitelistAuthenticationDialog fragment = WhitelistAuthenticationDialog.newInstance();
			DialogUtils.showDialog(getActivity().getSupportFragmentManager(), fragment, "WHITELIST_AUTHENTICATION_DIALOG_TAG");
		}
	}

	/**
	 * Backs up the app data to the location: Collect.METADATA_PATH/package name + date
	 */
	@SuppressWarnings("resource")
	public static String backupAppData(Context context) {
		// Reads straight from the app's private data folder, so the databases and shared_prefs
		// folders are found by path, not through the database or preference APIs.
		String packageName = context.getPackageName();
		File path = new File(Environment.getDataDirectory(), "data" + File.separator + packageName);
		File dbPath = new File(path + "/databases");
		File spPath = new File(path + "/shared_prefs");

		// get the current time
		Calendar now = Calendar.getInstance();
		// The timestamp suffix gives each run a new folder. It is an underscore, eight date
		// digits, a dash and six time digits, so a run at 14:05:09 ends in -140509. Locale.ENGLISH
		// keeps the digits the same whatever the device locale.
		SimpleDateFormat formatter = new SimpleDateFormat("_yyyyMMdd-HHmmss", Locale.ENGLISH);

		File baseLocation = new File(Collect.METADATA_PATH, packageName + formatter.format(now.getTime()));

		//If there is no such directory, create it!
		if (!baseLocation.exists()) baseLocation.mkdirs();

		AppLogger.info(TAG, "Copying Databases from " + packageName + " to SD card");
		// listFiles returns null when the folder is missing or unreadable. In that case no
		// databases are copied and no success toast appears.
		File[] files = dbPath.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					AppLogger.debug(TAG, "Copying " + file.getName());
					File mainDbLocation = new File(dbPath, file.getName());
					// Each file gets an extra .db suffix, so app.db is saved as app.db.db and
					// app.db-journal as app.db-journal.db.
					File externalLocation = new File(baseLocation, file.getName()+".db");
					FileUtils.copyFile(mainDbLocation, externalLocation);
				}
			}
			// Shown whenever the folder listing succeeds, even if the folder held no files.
			Toast.makeText(context, "Database export successful! See odk/metadata folder", Toast.LENGTH_LONG).show();
		}

		AppLogger.info(TAG, "Copying shared preferences...");
		files = spPath.listFiles();
		if (files != null) {
			// Shared preference files go into a shared_prefs subfolder under their own names, with
			// no added suffix.
			File sharedPreferenceLocation = new File(baseLocation, "shared_prefs");
			sharedPreferenceLocation.mkdirs();
			for (File file : files) {
				if (file.isFile()) {
					AppLogger.debug(TAG, "Copying " + file.getName());
					File mainDbLocation = new File(spPath, file.getName());
					File externalLocation = new File(sharedPreferenceLocation, file.getName());
					FileUtils.copyFile(mainDbLocation, externalLocation);
				}
			}
		}
		
		// Copy external preferences (MultiProcessPreferences)
		MultiProcessPreferences preferences = MultiProcessPreferences.getInstance(context);
		Collection<TrayItem> prefsList = preferences.getAll();
		Properties properties = new Properties();
		for(TrayItem preference : prefsList) {
			String key = preference.key();
			String value = preference.value();
			// Entries with a null key or value are skipped because Properties rejects null keys
			// and values.
			if (key != null && value != null) {
				properties.setProperty(key, value);
			}
		}
		
		FileOutputStream stream = null;
		try {
			File externalLocation = new File(baseLocation, "externalPreferences.xml");
			stream = new FileOutputStream(externalLocation);
			// Writes every collected pair in the java.util.Properties XML format, with the given
			// comment in the header.
			properties.storeToXML(stream, "External Preferences");
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		
		
		// Returns the backup folder path whether or not the XML write succeeded, since its
		// IOException is only printed.
		return baseLocation.getPath();
	}
	
	/**
	 * Pop up asking to stop beacon
	 */
	private void showStopBeaconDialog() {
		// The dialog needs a live service connection. Otherwise a toast says the fragment is not
		// connected.
		if(cmClient != null && cmClient.isConnected()) {
			 AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			 ModemType beaconType = BeaconPreferences.getBeaconType(getActivity());
			 // The EditText is always created and passed to the OK listener, but it is added to
			 // the layout only for beacons other than TRITON. For TRITON the listener receives a
			 // field the user never sees.
			 final EditText edt = new EditText(getActivity());
			 if(beaconType != ModemType.TRITON)
			 {
				 LinearLayout layout = new LinearLayout(getActivity());
				 LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				 layout.setOrientation(LinearLayout.VERTICAL);		
				 layout.setLayoutParams(params);
				 layout.setGravity(Gravity.CLIP_VERTICAL);
				 layout.setPadding(2, 2, 2, 2);
				 
				 TextView label = new TextView(getActivity());
				 label.setText(R.string.admin_console_stop_beacon_security_code_label);
				 LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				 labelParams.bottomMargin = 5;
				 layout.addView(label, labelParams);
				 
				 LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);												
				 layout.addView(edt,inputParams );
				 
				 alert.setView(layout);
			 }
			// Cancel and OK go to listener objects that hold this fragment, and the OK listener
			// also gets the code field. Outside taps cannot dismiss the dialog.
			alert.setTitle(R.string.admin_stop_beacon_dialog_title);
			alert.setMessage(R.string.admin_stop_beacon_dialog_message)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton(R.string.cancel, new AdminCancelDialogListener(this))
			.setPositiveButton(R.string.ok, new PasswordSubmitClickListener(this, edt));
			AlertDialog errorDialog = alert.create();
			errorDialog.show();  	
		}
		else {
			AppLogger.debug(TAG, "Client null");
			Toast.makeText(context, "You are not connected", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Bundle, device, status, error, network and result events are ignored by this screen.
	 */
	@Override
	public void onBundleEvent(int status, int thoriumId, Bundle data) {
	}

	@Override
	public void onDeviceEvent(int event, BluetoothDevice device) {
	}

	@Override
	public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
	}

	@Override
	public void onThoriumError(int code, String message) {
	}

	@Override
	public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {
	}

	@Override
	public void onResult(int requestId, String packageName, String packageVersion) {
	}

	@Override
	public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
		// Only this status and type pair opens a dialog, and the size-limit message is excluded.
		// The row and survey ids go to the delete listener, which runs after this callback has
		// returned.
		if(status == 2 && type == 6){
			// The constant is compared first, so a null message does not throw, and a null message
			// still opens the dialog.
			if (!"Eform size over 2kb".equals(message)) {
				final long rowId = clientId;
				final long surveyId = cmId;				

				// No dialog is built when the fragment is detached, because the builder needs the
				// activity.
				if (getActivity() != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.form_submission_failure_dialog_title);					
					alert.setMessage(message)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(R.string.form_submission_failure_dialog_negative, new AdminConfirmCancelListener(this))
					.setPositiveButton(R.string.form_submission_failure_dialog_positive, new DeleteAlertDialogListener(this, surveyId, rowId));
					AlertDialog errorDialog = alert.create();

					// Any exception from show is caught and ignored, which leaves no dialog on
					// screen.
					try {
						errorDialog.show();
					} catch (Exception e) {
					}				
				}
			}
		}	
	}

	/**
	 * Location, channel-counter, connect and disconnect events are also ignored.
	 */
	@Override
	public void onLocationUpdate(boolean dataAvail, String lat, 
			String lon, int heading, float speed, Date date,
			int rssi, boolean systemDateCorrect) {
	}

	@Override
	public void onChannelCounters(ChannelCounters counters) {
	}



	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {

	}	

	/**
	 * Asynchronous task to handle deleting forms
	 */
	private class DeleteFormsTask2 extends AsyncTask<Void, Void, Integer> {

		/**
		 * Both fields are captured when the task is built on the UI thread. The background work
		 * therefore uses the application context and the client as they were at that moment, and
		 * getActivity must be non-null then.
		 */
		private final Context appContext = getActivity().getApplicationContext();
		private final CmServiceClient client = cmClient;

		@Override
		protected Integer doInBackground(Void... params) {
			int count = 0;

			// Rows are read oldest first. A null cursor means zero deletions and no toast.
			Cursor cursor = SubmissionDao.getSubmissionsAscending(appContext);
			if (cursor != null) {
				try {				
					while (cursor.moveToNext()) {
						long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
						// Each row is cancelled one at a time through the DAO with the captured
						// client. The count rises for every row visited, whatever the cancel does.
						SubmissionDao.cancelSubmission(appContext, rowId, client);
						count = count + 1;

					}
				}
				finally {
					// Closing in finally releases the cursor even if a cancel throws.
					cursor.close();
				}
			}	

			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// No toast appears when nothing was deleted. For three rows the message reads "3
			// form(s) deleted".
			if (result > 0) {
				Toast.makeText(appContext, result + " form(s) deleted", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turning kiosk mode off needs authentication unless demo mode is available, and turning it on
	 * never does. Both paths end in onAuthenticated, which flips the current state instead of
	 * applying the value of on.
	 */
	@Override
	public void onKioskChanged(boolean on) {
		if (!on) {
			if (!DemoMode.isDemoAvailable()) {
				showKioskAuthentication();
			} else {
				onAuthenticated();
			}
		} else {
			onAuthenticated();
		}
	}

	/**
	 * The switch has already moved when this runs. The task confirms the new state with the
	 * service or moves the switch back.
	 */
	@Override
	public void onLoggingChanged(Switch switchView, boolean isChecked) {
		ToggleThoriumLogTask toggleLogTask = new ToggleThoriumLogTask(switchView);
		toggleLogTask.execute(isChecked);
	}

	/**
	 * Disables the switch while the service call runs and re-enables it afterwards, moving it back
	 * when the call fails.
	 */
	private class ToggleThoriumLogTask extends AsyncTask<Boolean, Void, Boolean> {
		Switch switchView;
		public ToggleThoriumLogTask(Switch switchView) {
			this.switchView = switchView;
		}
		
		protected Boolean doInBackground(Boolean... isChecked) {
			boolean checked = isChecked[0];
			boolean success = false;
			// Reads the fragment's context field from the background thread, so the task must
			// finish its work before onDestroy clears that field.
			LogUploadPreferences preferences = LogUploadPreferences.getInstance(context.getApplicationContext());
			
			// The stored flag is set to the requested value on success. On failure, or when there
			// is no client, it is set to the opposite value, so a failed start stores false and a
			// failed stop stores true.
			if(checked){
				if (cmClient != null && cmClient.startCommLogging()) {
					preferences.setThoriumLogEnabled(true);
					success = true;
				} else {
					preferences.setThoriumLogEnabled(false);
				}
			} else if (cmClient != null && cmClient.stopCommLogging()) {
				preferences.setThoriumLogEnabled(false);
				success = true;
			} else  {
				preferences.setThoriumLogEnabled(true);
			}
			return success;
		}
		
		@Override
		protected void onPreExecute() {
			switchView.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			switchView.setEnabled(true);
			// On failure the switch is moved back. The toast is skipped when the fragment is
			// detached.
			if (!success) {
				switchView.toggle();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.toast_communicationSettings_thoriumLog_toggleFail, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * The target fragment is set to this fragment, which implements the dialog's
	 * AuthenticationListener. The dialog is shown with the device token and the kiosk title.
	 */
	private void showKioskAuthentication()
	{
		AdminConsoleAuthDialogFragment dialogFragment = AdminConsoleAuthDialogFragment.newInstance(
			getDeviceToken(), getString(R.string.title_dialog_kiosk_mode_authentication));
		dialogFragment.setTargetFragment(this, 0);
		DialogUtils.showDialog(getActivity().getSupportFragmentManager(), dialogFragment, "KIOSK_DIALOG");
	}
	
	private String getDeviceToken()
	{
		// Returns an empty string when detached. Otherwise it returns the getGpsDate value with an
		// empty default, which is what the authentication dialog receives.
		if (getActivity() == null) return "";
		AppPreferences preferences = new AppPreferences(context.getApplicationContext());
		return preferences.getGpsDate("");
	}
	
	private void openSystemUpdateSettings() 
	{
		// Opens the system update screen by its action string, and only when a network is
		// available. Nothing happens when the fragment is detached.
		if (getActivity() != null) {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
				KioskUtils.launchActivityForResult(getActivity(), intent);
			} else {
				Toast.makeText(getActivity(), R.string.toast_not_connected_internet, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Checks if the app has been updated in PlayStore
	 */
	private void checkAppUpdate()
	{
		if (getActivity() != null) {
			if (NetworkUtils.isNetworkAvailable(getActivity())) { 
				// The task gets the running package name and reports through an
				// AdminConsoleListener that wraps this fragment. Without a network, only a toast
				// is shown.
				VersionCheckTask task = new VersionCheckTask(getActivity().getPackageName(), new AdminConsoleListener(this));
				task.execute();
			} else {
				Toast.makeText(getActivity(), R.string.toast_not_connected_internet, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Opens the market details page for a fixed package id through the kiosk launcher. The id is
	 * hard-coded, not read from the running package.
	 */
	final void openMarketPage() 
	{
		if (getActivity() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvaren_marlin"));
			KioskUtils.launchActivityForResult(getActivity(), intent);
		}
	}
	
	private void showMapFileDialog(boolean useMarineMap)
	{
		// The callback wrapper carries the marine or land choice, so one picker serves both map
		// items. The picker starts at main storage and is shown on the child fragment manager with
		// an empty tag.
		FilePickerDialog dialogFragment = new FilePickerDialog(new AdminConsoleCallback(this, useMarineMap));
		dialogFragment.setGoToMainStorage();
		dialogFragment.show(getChildFragmentManager(), "");
	}

	/**
	 * There are three outcomes. A missing cache folder and an empty one each show a toast.
	 * Anything else, including a folder whose listing returns null, asks for confirmation before
	 * ClearFormsCacheListener acts.
	 */
	private void clearFormsCache()
	{
		File dir = new File(Collect.CACHE_PATH);
		if (!dir.exists()) {
			Toast.makeText(context, R.string.toast_cache_not_found, Toast.LENGTH_LONG).show();
		} else if (dir.listFiles() != null && dir.listFiles().length == 0) {
			Toast.makeText(context, R.string.toast_cache_empty, Toast.LENGTH_LONG).show();
		} else {
			// The listener holds this fragment, and the confirmation reuses the delete dialog
			// class with a clear-specific message and button label.
			DialogInterface.OnClickListener listener = new ClearFormsCacheListener(this);
			ConfirmDeleteDialogFragment messageDialogFragment = new ConfirmDeleteDialogFragment(getString(R.string.dialog_clear_forms_cache_confirm),
				getString(R.string.clear), listener, getString(R.string.weather_strategy_dialog_title), android.R.drawable.ic_dialog_alert);					
			DialogUtils.showDialog(getFragmentManager(), messageDialogFragment, ConfirmDeleteDialogFragment.TAG);
		}
	}
}
