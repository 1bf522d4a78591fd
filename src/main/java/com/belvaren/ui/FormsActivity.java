/*
 * Runs the forms screen. An action-bar list swaps one of four fragments into the content area, and
 * a fragment with no view carries out each send. A client bound to a communication service
 * delivers connection, status and request callbacks back to this activity. When the service
 * connects, stored submissions it never received are sent again and the rest get a status refresh;
 * this check repeats on a background scheduler. Sends start in onActivityResult, either directly
 * or through a strategy-choice dialog. Status reports decide which satellite-availability dialog
 * follows a finished submission, and the dialogs and navigation state survive recreation through
 * the saved-state bundle.
 */
package com.belvaren.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.AppConstants;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.forms.submission.SubmissionFragment;
import com.belvaren.log.AppLogger;
import com.belvaren.permission.dialog.CustomDialogFragment;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.Submission;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.ui.fragment.BlankFormsFragment;
import com.belvaren.ui.fragment.ConfirmDeleteDialogFragment;
import com.belvaren.ui.fragment.DraftFormsFragment;
import com.belvaren.ui.fragment.FormsFragment;
import com.belvaren.ui.fragment.SubmittedFormsFragment;
import com.belvaren.util.ActivationUtils;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;

import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.listeners.DiskSyncListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;
import org.raltalor.collect.android.utilities.CounterUtils;

public class FormsActivity extends BaseActivity implements
    ActionBar.OnNavigationListener, ServiceCallbacks.ConnectionListener, DiskSyncListener,
    FormsFragment.FormLoadingListener, SubmissionFragment.SubmissionCallback,
    CustomDialogFragment.DialogCallbacks.PositiveButtonListener {

  public static final String NOT_CONNECTED_DIALOG_TAG = "DIALOG_NOT_CONNECTED_TAG";
  public static final String CONNECTED_DIALOG_TAG = "DIALOG_CONNECTED_TAG";
  /**
   * Bundle keys written in onSaveInstanceState; onResumeFragments reads all but the
   * connection-status flag, which onRestoreInstanceState restores.
   */
  private static final String SELECTED_NAVIGATION_ITEM_KEY = "selected_navigation_item";
  private static final String IS_SENDING_FORM_SPINNER_KEY = "isSendingFormSpinner";
  private static final String IS_SHOWING_SENDING_STRATEGY_KEY = "isShowingSendingStrategy";
  private static final String INTENT_FROM_ACTIVITY_RESULT_KEY = "intentFromOnActivityResult";

  private static final String CHANNEL_STRATEGY_FROM_ACTIVITY_RESULT_KEY =
      "channelStrategyFromOnActivityResult";
  private static final String SHOW_CONNECTION_STATUS_DIALOG_KEY =
      "STATE_SHOW_CONNECTION_STATUS_DIALOG";
  private static final String IS_CONNECTED_DIALOG_SHOWING_KEY =
      "STATE_IS_CONNECTED_DIALOG_SHOWING";
  private static final String IS_NOT_CONNECTED_DIALOG_SHOWING_KEY =
      "STATE_IS_NOT_CONNECTED_DIALOG_SHOWING";

  /**
   * The only request code onActivityResult acts on; results for any other code are only stored in
   * pendingIntent.
   */
  public static final int SEND_FORM_REQUEST_CODE = 1;
  public static final int SUBMISSION_REQUEST_CODE = 201;
  public static final int SUBMISSION_RETRY_REQUEST_CODE = 202;
  private static final String TAG = FormsActivity.class.getSimpleName();
  /**
   * Posted once on every onResume and removed in onPause, so the unsubmitted-forms check runs only
   * while the screen is in the foreground.
   */
  Runnable unsubmittedCheckRunnable;
  Handler mHandler;
  CmServiceClient cmClient;
  /**
   * Set by sendForm and cleared by showSaveDialog; it is saved with the instance state and makes
   * onResume reshow the saving spinner.
   */
  boolean isSendingForm;
  private AppPreferences formSettings;
  /**
   * Last intent passed to onActivityResult, saved together with channelStrategy so the strategy
   * dialog can be rebuilt after recreation.
   */
  private Intent pendingIntent;
  private ConnectionMode channelStrategy;
  /**
   * Bundle given to onCreate; onResumeFragments replays it once the fragments are ready.
   */
  private Bundle savedState;
  /**
   * False from onSaveInstanceState until onResumeFragments. Meanwhile onNavigationItemSelected
   * commits nothing, because FragmentManager throws if a transaction is committed after state is
   * saved.
   */
  private boolean fragmentCommitAllowed;
  private AlertDialog sendingStrategyDialog;
  /**
   * Created in onCreate and placed into R.id.root_activity_forms by navigation positions 0 to 3,
   * in field order.
   */
  private FormsFragment formListFragment;
  private DraftFormsFragment draftFormsFragment;
  private SubmittedFormsFragment declarationFragment;
  private BlankFormsFragment historyFragment;

  /**
   * Set by the last status report; only status 0 counts as connected.
   */
  private boolean isConnected = false;
  private boolean beaconReportReceived = false;
  /**
   * Set when a submission finishes before any status report has come in, and cleared by
   * showConnectionStatus.
   */
  private boolean showConnectionStatusDialog = false;
  private boolean saveDialogShowing = false;

  SavingFormDialog saveDialog;

  AlertDialog satelliteNotAvailableDialog;
  AlertDialog satelliteAvailableDialog;
  ConfirmDeleteDialogFragment exitDialog;
  private SubmissionFragment formSubmissionFragment;
  /**
   * Created on the first onConnected only and shut down in onDestroy.
   */
  private ScheduledExecutorService scheduler;
  /**
   * Value of the "Draft" form-config property. "hidden" removes the Drafts tab, shifts navigation
   * positions and deletes drafts while forms load.
   */
  private String draftSetting;
  private Runnable formsRefreshRunnable;

  private void showDemoModeIndicator() {
    // Only ever makes the indicator visible; nothing in this activity hides it again.
    if (DemoMode.isDemoModeEnabled(this)) {
      FrameLayout demoModeIndicator =
          (FrameLayout) findViewById(R.id.layout_activity_forms_demo_mode_indicator);
      demoModeIndicator.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Counts the number of zone files in the directory.
   *
   * @return the number of zone files in the folder.
   */
  final int countZoneFiles() {
    int zones = 0;
    File updateDirectory = new File(AppConstants.ODK_UPDATE_DIR_PATH);
    // listFiles returns null when the path is missing or is not a directory, so the count is then
    // 0. For example, a.zone, b.zone and c.txt give 2, because the match is a case-sensitive
    // suffix check.
    if (updateDirectory.listFiles() != null) {
      for (File file : updateDirectory.listFiles()) {
        if (file.getName().endsWith(".zone")) {
          zones++;
        }
      }
    }

    return zones;
  }

  private void dismissSaveDialog() {
    // runOnUiThread runs the dismissal at once on the UI thread and otherwise posts it there.
    runOnUiThread(new DismissDialogRunnable(this));
  }

  /**
   * Called from onConnected and from UnsubmittedFormsChecker on the scheduler thread. Each unsent
   * submission is either re-sent to the service or queued for a single batched status refresh.
   */
  final void sendUnsubmittedForms() {

    ArrayList<Submission> unsubmitted = SubmissionDao.getUnsentSubmissions(this);
    ArrayList<Long> statusRefresh = new ArrayList<>();
    AppLogger.debug(TAG, "Number of unsubmitted form: " + unsubmitted.size());
    for (Submission submission : unsubmitted) {
      long clientId = submission.getClientRequestId();
      long timeSubmitted = submission.getSubmissionDate();
      long now = System.currentTimeMillis();
      // The difference is taken in either direction, so only submissions more than 40 s (40000 ms)
      // from now are handled. One stamped 30 s ago gives 30000 and is skipped until a later run;
      // one stamped 60 s ago gives 60000 and is processed.
      long diff = Math.abs(timeSubmitted - now);
      if (diff > 40 * 1000) {
        Cursor cursor = null;
        try {
          cursor = CmdbUtils.getRequestsByClient(this, clientId);
          // A row for this client id in the service's database means the request already reached
          // the service, so only its status is refreshed.
          if (cursor != null && cursor.getCount() > 0) {
            statusRefresh.add(submission.getClientRequestId());
          } else {
            AppLogger.wtf(TAG, "Client id: " + clientId + " not found in cm db");

            // The instance row is found by the submission's form id; the columns it returns are
            // the arguments cmClient.sendForm needs.
            Cursor instanceCursor = getContentResolver().query(
                InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                new String[]{
                    "instanceFilePath",
                    "clsaFormType",
                    "communication_strategy",
                    "clsaProcessingFile",
                    "clsaversion"
                },
                "_id = ?",
                new String[]{
                    Long.toString(
                        submission.getFormId()
                    )
                }, null
            );

            try {
              if (instanceCursor != null) {
                if (instanceCursor.moveToFirst()) {
                  String formFilePath = instanceCursor.getString(instanceCursor.getColumnIndex(
                      "instanceFilePath"));
                  String processingFile = instanceCursor.getString(instanceCursor.getColumnIndex(
                      "clsaProcessingFile"));

                  // An empty processing file name means none (null). Any other name is resolved
                  // against Collect.FORMS_PATH to an absolute path.
                  if (processingFile != null) {
                    if (processingFile.length() == 0) {
                      processingFile = null;
                    } else {
                      processingFile = new File(Collect.FORMS_PATH, processingFile)
                          .getAbsolutePath();
                    }
                  }

                  int formType = instanceCursor.getInt(instanceCursor.getColumnIndex(
                      "clsaFormType"));
                  // Only form type 1 sets the isMfe flag; every other value sends it as false.
                  boolean isMfe = formType == 1;

                  int communicationStrategy =
                      instanceCursor.getInt(instanceCursor.getColumnIndex(
                          "communication_strategy"));

                  double companionAppVersion = instanceCursor.getDouble(instanceCursor.getColumnIndex(
                      "clsaversion"));

                  // Both preferences fall back to "" when unset.
                  String clientSettingsFormMac = formSettings.getThoriumId("");
                  String instanceName = formSettings.getUserEmail("");

                  AppLogger.info(TAG, "Send unsubmitted form " + formFilePath);
                  // After onDestroy, cmClient is null and the form is only logged; its stored
                  // submission is left unsent for a later check.
                  if (cmClient != null) {
                    cmClient.sendForm(submission.getClientRequestId(), formFilePath, processingFile,
                        isMfe, communicationStrategy, companionAppVersion,
                        clientSettingsFormMac, instanceName);
                  } else {
                    AppLogger.warning(TAG, "CMClient null");
                  }

                }
              }
            } finally {
              // Both cursors are closed in finally blocks, so an exception in sendForm or in a
              // column lookup cannot leak them.
              if (instanceCursor != null) {
                instanceCursor.close();
              }
            }
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }

    // A single sendRequestIds call covers every submission found in the service database. It is
    // skipped when the list is empty or the client has been released.
    if (!statusRefresh.isEmpty() && cmClient != null) {
      cmClient.sendRequestIds(statusRefresh);
    }
  }

  private void dismissDialogs() {
    // keep the sending flag across the save dialog dismissal
    boolean wasSendingForm = isSendingForm;
    dismissSaveDialog();
    // The flag is put back, so a later onSaveInstanceState or onResume can still see that a send
    // was underway and reshow the spinner.
    isSendingForm = wasSendingForm;

    runOnUiThread(new DismissDialogsRunnable(this));
  }

  private void showSatelliteAvailableDialog() {
    // Built lazily once and reused. The isShowing guard stops a second show when both a status
    // report and a state restore ask for the dialog.
    if (satelliteAvailableDialog == null) {
      satelliteAvailableDialog =
          new AlertDialog.Builder(this)
              .setTitle(getString(R.string.form_satellite_available_title))
              .setMessage(getString(R.string.form_satellite_available))
              .setCancelable(false)
              .setPositiveButton(getString(R.string.ok), new CancelAlertListener(this))
              .create();
    }
    if (!satelliteAvailableDialog.isShowing()) {
      satelliteAvailableDialog.show();
    }
  }

  private void showConnectionStatus() {
    // The dialog is picked from the last status report. The deferred flag is cleared even while
    // finishing, so it cannot fire later.
    if (!isFinishing()) {
      if (!isConnected) {
        showSatelliteNotAvailableDialog();
      } else {
        showSatelliteAvailableDialog();
      }
    }
    showConnectionStatusDialog = false;
  }

  private void showSatelliteNotAvailableDialog() {
    // When DialogUtils.isIxModel() is true, no not-available dialog is shown at all.
    if (!DialogUtils.isIxModel()) {
      if (satelliteNotAvailableDialog == null) {
        satelliteNotAvailableDialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.form_satellite_not_available_title)
                .setMessage(R.string.form_satellite_not_available)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new CancelPromptListener(this))
                .create();
      }
      if (!satelliteNotAvailableDialog.isShowing()) {
        satelliteNotAvailableDialog.show();
      }
    }
  }

  private void showSaveDialog() {
    // After this reset, onResume does not reshow the spinner again unless sendForm sets the flag
    // anew.
    isSendingForm = false;
    if (saveDialog == null) {
      saveDialog = new SavingFormDialog();
    }
    saveDialog.setCancelable(false);
    // The spinner is not shown over an open strategy dialog, but saveDialogShowing is set either
    // way.
    if (sendingStrategyDialog == null || !sendingStrategyDialog.isShowing()) {
      DialogUtils.showDialog(getSupportFragmentManager(), saveDialog, "SAVE_DIALOG");
    }
    saveDialogShowing = true;
  }

  @Override
  public void onFormsLoading() {
    // Drafts are cleared only where the Drafts tab is hidden, so no draft is kept that cannot be
    // seen or resumed.
    if (draftSetting != null && draftSetting.equals("hidden")) {
      SubmissionDao.deleteDraftInstances(getApplicationContext());
    }
  }

  @Override
  public void SyncComplete(String statusMessage) {
    // Both fragments are created in onCreate before DiskSyncTask is started, so they exist when
    // this callback arrives.
    formListFragment.notifyLoadingReady();
    historyFragment.openGate();
  }

  public CmServiceClient getCmClient() {
    // Null after onDestroy.
    return cmClient;
  }

  public
  @androidx.annotation.VisibleForTesting
  AlertDialog getSatelliteAvailableDialog() {
    return satelliteAvailableDialog;
  }

  public
  @androidx.annotation.VisibleForTesting
  AlertDialog getSatelliteNotAvailableDialog() {
    return satelliteNotAvailableDialog;
  }

  /**
   * Builds the navigation list from R.array.array_forms_navList. The Drafts and declaration
   * entries are removed when the form config marks them "hidden".
   */
  public void configureActionBar() {

    // configure action bar
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setIcon(R.drawable.clsa_ic_launcher);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }

    final ArrayAdapter<String> navigationList = new ArrayAdapter<String>(this,
        R.layout.clsa_spinner_item, android.R.id.text1,
        new ArrayList<String>(Arrays.asList(getResources().getStringArray(
            R.array.array_forms_navList)))
    );

    Properties properties = FormConfig.loadFormConfig();
    // Stored so onNavigationItemSelected and onFormsLoading apply the same rule as the list built
    // here.
    draftSetting = properties.getProperty("Draft");
    if (draftSetting != null && draftSetting.equals("hidden")) {
      navigationList.remove(getResources().getString(R.string.forms_drafts));
      navigationList.notifyDataSetChanged();
    }


    // The default "visible" keeps the entry when the key is absent.
    String declarationSetting =
        properties.getProperty(AppConstants.MPRO_ACTIVITIES_KEY, "visible");
    if (declarationSetting != null
        && declarationSetting.equals("hidden")) {
      navigationList.remove(getResources().getString(R.string.forms_declaration));
      navigationList.notifyDataSetChanged();
    }

    getSupportActionBar().setListNavigationCallbacks(navigationList,this);

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    AppLogger.debug(TAG, "In onActivityResult: " + requestCode + " " + resultCode);

    // Stored for every request and result code, so onSaveInstanceState always saves the latest
    // result intent.
    pendingIntent = intent;

    switch (requestCode) {
      case SEND_FORM_REQUEST_CODE: {
        switch (resultCode) {
          case 1:
          // Result codes 1 and 4 both carry a form to send, with its strategy in the extras.
          case 4: {

            String channelStrategyText = intent.getExtras()
                .getString(
                    "KEY_COMMUNICATION_STRATEGY_TYPE");

            channelStrategy = ConnectionMode.fromString(channelStrategyText);

            // A strategy string ending in "x" or "X" that ConnectionMode.fromString recognises
            // lets the user pick a strategy first. Any other string, or one that parses to null,
            // is sent at once.
            if (channelStrategyText != null
                && StringUtils.endsWithIgnoreCase(channelStrategyText, "x")
                && channelStrategy != null
            ) {
              showStrategyDialog(intent, channelStrategy);
            } else {
              TutorialPrefs tutorialPrefs = new TutorialPrefs(this);
              // On the first direct send, the first-submission flag is turned off and the
              // submission tutorial is turned on.
              if (tutorialPrefs.shouldShowFirstFormSubmission()) {
                tutorialPrefs.setFirstFormSubmission(false);
                tutorialPrefs.setFirstSubmissionTutorial(true);
              }

              // we have all data we need to send this form
              sendForm(intent);
            }

            break;
          }
          case 7: {
            // Result code 7 opens the communication settings instead of sending.
            Intent i = new Intent(this, CommunicationSettingsActivity.class);
            startActivity(i);
            break;
          }
        }

      }
    }

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    AppLogger.debugWithFlag(TAG, "onBackPressed", true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_forms);

    configureActionBar();

    // SubmissionFragment
    FragmentManager fm = getSupportFragmentManager();
    // This fragment is added by tag and without a container. After recreation the FragmentManager
    // restores it under the same tag, so lookup first avoids adding a second instance.
    formSubmissionFragment =
        (SubmissionFragment) fm.findFragmentByTag("TAG_FORM_SUBMISSION_FRAGMENT");
    // If the fragment is null, create it and add it to activity
    if (formSubmissionFragment == null) {
      formSubmissionFragment = SubmissionFragment.newInstance();
      fm.beginTransaction().add(formSubmissionFragment, "TAG_FORM_SUBMISSION_FRAGMENT").commit();
    }

    FrameLayout developerModeIndicatorLayout =
        (FrameLayout) findViewById(R.id.layout_activity_forms_developer_mode_indicator);
    developerModeIndicatorLayout.setOnClickListener(new DeveloperModeClickListener(this));
    DeveloperModePreferences developerModePreferences = new DeveloperModePreferences(this);
    // The indicator is shown only in developer mode; its click listener is attached either way.
    if (developerModePreferences.isDeveloperModeEnabled()) {
      developerModeIndicatorLayout.setVisibility(View.VISIBLE);
    } else {
      developerModeIndicatorLayout.setVisibility(View.GONE);
    }

    formListFragment = new FormsFragment();
    draftFormsFragment = new DraftFormsFragment();
    declarationFragment = new SubmittedFormsFragment();
    historyFragment = new BlankFormsFragment();

    // Started after the four fragments exist, since SyncComplete calls into two of them.
    DiskSyncTask mDiskSyncTask = new DiskSyncTask(this);
    mDiskSyncTask.setDiskSyncListener(this);
    mDiskSyncTask.execute(new Void[0]);

    formSettings = new AppPreferences(getApplicationContext());

    mHandler = new Handler();

    exitDialog =
        new ConfirmDeleteDialogFragment(getString(R.string.forms_update_exit_message),
            getString(R.string.ok), -1,
            new FinishActivityClickListener(this));

    unsubmittedCheckRunnable = new DownloadCheckRunnable(this);
    formsRefreshRunnable = new FormsRefreshRunnable(this);

    cmClient = new CmServiceClient(this, 2);
    cmClient.bindToService();

    // Needed for onSubmissionEvent to be delivered; paired with unregister in onDestroy.
    EventBus.getDefault().register(this);

    // Replaying is left to onResumeFragments, where fragment transactions and dialogs can run
    // safely.
    savedState = savedInstanceState;
    fragmentCommitAllowed = true;


  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_home, menu);
    // The settings and refresh items from the shared menu are always hidden here. The counter item
    // follows CounterUtils, and onResume re-evaluates it through invalidateOptionsMenu.
    menu.findItem(R.id.menuItem_home_settings).setVisible(false);
    menu.findItem(R.id.menuItem_refresh_email).setVisible(false);

    boolean isUxAndCounterEnabled = CounterUtils.isCounterEnabled(this);
    menu.findItem(R.id.menu_counter).setVisible(isUxAndCounterEnabled);
    return true;
  }

  @Override
  public void onDestroy() {
    // Pending work is stopped first: dialogs, the delayed refresh, and the periodic checker
    // (shutdownNow interrupts it). Then the bus and the service client are released.
    dismissDialogs();
    mHandler.removeCallbacks(formsRefreshRunnable);
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
    EventBus.getDefault().unregister(this);
    if (cmClient != null) {
      cmClient.cleanup();
      // Nulling the client makes later calls such as sendUnsubmittedForms and cancelRequest skip
      // the service.
      cmClient = null;
    }
    AppLogger.debugWithFlag(TAG, "onDestroy", true);
    super.onDestroy();
  }

  @Override
  public void onDialogPositiveButtonClick(DialogInterface dialog, int whichButton) {
    super.onDialogPositiveButtonClick(dialog, whichButton);
    // After the base handling, the dialog that was clicked is cancelled.
    dialog.cancel();
  }

  @Override
  public boolean onNavigationItemSelected(int position, long id) {

    if (fragmentCommitAllowed) {
      // attach correct fragment
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

      // skip drafts if drafts are hidden
      if (draftSetting != null && draftSetting.equals("hidden")
          && position > 0) {
        position++;
      }

      switch (position) {
        case 0: // Forms
          // swap in form list fragment
          ft.replace(R.id.root_activity_forms, formListFragment);
          ft.commit();
          return true;

        case 1:
          ft.replace(R.id.root_activity_forms, draftFormsFragment);
          ft.commit();
          return true;
        case 2:
          ft.replace(R.id.root_activity_forms, declarationFragment);
          ft.commit();
          return true;

        case 3:
          ft.replace(R.id.root_activity_forms, historyFragment);
          ft.commit();
          return true;

      }
    } else {
      AppLogger.debug(TAG, "After onSaveInstanceState. Fragment commit not allowed");
    }

    // Reached when commits are blocked or the position matches no case.
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_counter: {
        // After starting CounterActivity, the break falls through to the superclass handler.
        Intent i = new Intent(this, org.raltalor.collect.android.activities.CounterActivity.class);
        startActivity(i);
      }
      break;

      case android.R.id.home: {
        // Home uses the parent activity declared for this one and returns without calling super.
        NavUtils.navigateUpFromSameTask(this);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // formsRefreshRunnable is not removed here; only onThoriumStatusReport and onDestroy remove
    // it.
    mHandler.removeCallbacks(unsubmittedCheckRunnable);
    dismissDialogs();
    // onResume binds again whenever the client is not connected.
    if (cmClient != null && cmClient.isConnected()) {
      cmClient.disconnect();
    }

    super.onPause();
  }

  @Override
  protected void onRestoreInstanceState(
      Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // Only this flag is restored here. Everything else in the bundle is replayed in
      // onResumeFragments.
      showConnectionStatusDialog = savedInstanceState.getBoolean(SHOW_CONNECTION_STATUS_DIALOG_KEY);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // bind to the CM service again if not connected
    if (cmClient != null && !cmClient.isConnected()) {
      cmClient.bindToService();
    }

    invalidateOptionsMenu();

    if (isSendingForm) {
      showSaveDialog();
    }

    // Runs the check once the current message finishes, not periodically; periodic runs come from
    // the scheduler.
    mHandler.post(unsubmittedCheckRunnable);

    showDemoModeIndicator();
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    // Set before the navigation restore below, so any resulting fragment transaction is allowed.
    fragmentCommitAllowed = true;

    if (savedState != null) {

      // first restore action bar navigation state
      if (getSupportActionBar() != null
          && savedState.containsKey(SELECTED_NAVIGATION_ITEM_KEY)) {
        getSupportActionBar().setSelectedNavigationItem(
            savedState.getInt(SELECTED_NAVIGATION_ITEM_KEY));
      }

      if (savedState.containsKey(IS_SENDING_FORM_SPINNER_KEY) &&
          savedState.getBoolean(IS_SENDING_FORM_SPINNER_KEY)) {
        showSaveDialog();
      }

      boolean isDisplayingConnectedDialog =
          savedState.getBoolean(IS_CONNECTED_DIALOG_SHOWING_KEY);
      boolean isDisplayingNotConnectedDialog =
          savedState.getBoolean(IS_NOT_CONNECTED_DIALOG_SHOWING_KEY);
      // If both flags were saved, the connected dialog takes precedence.
      if (isDisplayingConnectedDialog) {
        showSatelliteAvailableDialog();
      } else if (isDisplayingNotConnectedDialog) {
        showSatelliteNotAvailableDialog();
      }

      if (savedState.containsKey(IS_SHOWING_SENDING_STRATEGY_KEY)
          && savedState.getBoolean(IS_SHOWING_SENDING_STRATEGY_KEY)) {
        this.channelStrategy =
            (ConnectionMode) savedState
                .getSerializable("channelStrategyFromOnActivityResult");
        this.pendingIntent =
            savedState.getParcelable("intentFromOnActivityResult");

        // The strategy dialog is rebuilt only when both the strategy and its intent were saved.
        if (this.channelStrategy != null &&
            this.pendingIntent != null) {
          showStrategyDialog(this.pendingIntent,
              this.channelStrategy);
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Cleared first, so navigation callbacks fired during saving cannot commit a transaction.
    fragmentCommitAllowed = false;

    if (getSupportActionBar() != null) {
      outState.putInt(SELECTED_NAVIGATION_ITEM_KEY,
          getSupportActionBar().getSelectedNavigationIndex());
    }

    outState.putBoolean(IS_SENDING_FORM_SPINNER_KEY, isSendingForm);

    outState.putBoolean(IS_SHOWING_SENDING_STRATEGY_KEY,
        sendingStrategyDialog != null && sendingStrategyDialog.isShowing());
    // Null is stored as-is when no result has arrived yet; the restore code checks for it.
    outState.putParcelable(INTENT_FROM_ACTIVITY_RESULT_KEY, pendingIntent);
    outState.putSerializable(CHANNEL_STRATEGY_FROM_ACTIVITY_RESULT_KEY, channelStrategy);

    // satellite availability
    outState.putBoolean(SHOW_CONNECTION_STATUS_DIALOG_KEY, showConnectionStatusDialog);
    outState.putBoolean(IS_CONNECTED_DIALOG_SHOWING_KEY,
        satelliteAvailableDialog != null && satelliteAvailableDialog.isShowing());
    outState.putBoolean(IS_NOT_CONNECTED_DIALOG_SHOWING_KEY,
        satelliteNotAvailableDialog != null && satelliteNotAvailableDialog.isShowing());

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onSubmissionFinished() {
    AppLogger.debug(TAG, "Submission task finished");
    // With no beacon report yet, the status dialog waits for onThoriumStatusReport, which checks
    // showConnectionStatusDialog.
    if (beaconReportReceived) {
      showConnectionStatus();
    } else {
      AppLogger.debug(TAG, "Waiting for beacon status report...");
      showConnectionStatusDialog = true;
    }
  }

  @Override
  public void onSubmissionStarted() {

  }

  void sendForm(Intent intent) {
    // The flag keeps the spinner across pause and recreation. FormsPostRunnable runs 10 s (10000
    // ms) later on the UI handler.
    isSendingForm = true;
    mHandler.postDelayed(new FormsPostRunnable(this), 10 * 1000);

    // The headless submission fragment performs the send with the client as it is at this moment.
    formSubmissionFragment.startSubmission(getApplicationContext(), cmClient, intent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSubmissionEvent(SubmissionEvent event) {
    // EventBus delivers this on the main thread. The event has no fields, so its arrival alone
    // closes the spinner.
    dismissSaveDialog();
  }


  @Override
  public void onConnected() {
    // Requests the service already accepted are re-reported first, then unsent forms are handled,
    // then the sending status is requested.
    ArrayList<Long> reportSent = SubmissionDao.getPendingCmRequestIds(this);
    if (reportSent != null && reportSent.size() > 0) {
      cmClient.sendTransactionIds(reportSent);
    }

    sendUnsubmittedForms();

    cmClient.requestSendingStatus();

    // Created only once, so reconnects after onResume do not start more checkers. The first run is
    // after 20 s and each later one every 600 s (10 min), on a background thread.
    if (scheduler == null) {
      scheduler = Executors.newScheduledThreadPool(1);
      scheduler
          .scheduleAtFixedRate(new UnsubmittedFormsChecker(this), 20, 600,
              TimeUnit.SECONDS);
    }
  }

  // Shows a dialog to choose the sending strategy for the form
  private void showStrategyDialog(final Intent intent,
      final ConnectionMode strategy) {
    boolean networkAvailable = false;

    // Only a TRITON beacon with activation status NETWORK_AVAILABLE unlocks the extra network
    // options in the choice list.
    if (BeaconPreferences.getBeaconType(this) == ModemType.TRITON
        && ActivationUtils.getActivationStatus(this)
        == NetworkStatus.NetworkState.NETWORK_AVAILABLE) {

      networkAvailable = true;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setSingleChoiceItems(ConnectionMode.getOptionNames(networkAvailable), 0,
            new FormsDialogTagListener(this))
        .setPositiveButton(getString(R.string.ok),new FormsDialogClickListener(this, intent))
        .setNegativeButton(getString(R.string.forms_choose_strategy_dialog_negative_button),
            new IntentDialogListener(this, intent)
        ).setTitle(
            getString(R.string.forms_user_can_choose_sending_strategy_title, strategy.getLabel()));

    // Each call builds a new dialog with item 0 preselected. The field is kept so
    // onSaveInstanceState and showSaveDialog can check whether it is showing.
    sendingStrategyDialog = builder.create();
    sendingStrategyDialog.show();
  }

  public void cancelRequest(Long tid) {
    AppLogger.debug(TAG, "Cancelling request " + tid);
    // Does nothing once onDestroy has released the client.
    if (cmClient != null) {
      cmClient.sendCancelRequest(tid);
    }
  }

  @Override
  public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
    AppLogger.debug(TAG, "Received status :" + status + "," + thoriumId);
    // Only status 0 counts as connected. From now on a finished submission shows the status
    // dialog at once.
    isConnected = (status == 0);
    beaconReportReceived = true;
    if (showConnectionStatusDialog) {
      showConnectionStatus();
    }
    // Every status report moves the single pending refresh to 2 min (120000 ms) later; onPause
    // removes only unsubmittedCheckRunnable.
    mHandler.removeCallbacks(formsRefreshRunnable);
    mHandler.postDelayed(formsRefreshRunnable, 2 * 60 * 1000);
  }

  @Override
  public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading,
                                  float speed, Date date, int rssi,
                                  boolean systemDateCorrect) {
    if (!systemDateCorrect) {
      // Shows a toast only when the service flags the device date as wrong; the other location
      // data is not used here.
      Toast.makeText(this, getString(R.string.device_date_desynchronized, date),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  public void onRequestUpdated(long clientId, long cmId, int status,
                                 int code,
                                 String message, int type) {
    AppLogger.debugWithFlag(TAG, "Status for request: " + cmId
        + " client id: " + clientId + " status: " + status, true);
    // Every update closes the spinner and stores the new status for the submission.
    dismissSaveDialog();
    SubmissionDao
        .updateSubmissionStatus(this, clientId, cmId, status, message);
    // A failure dialog appears only for status 2 with type 6 and a message other than the over-2KB
    // one. Its positive button receives both cmId and clientId.
    if (status == 2
        && !AppConstants.EFORM_SIZE_OVER_2KB_MESSAGE.equals(message)) {
      if (type == 6) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.form_submission_failure_dialog_title)
            .setMessage(message).setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNegativeButton(R.string.form_submission_failure_dialog_negative,
                new CancelDialogListener(this)
            ).setPositiveButton(R.string.form_submission_failure_dialog_positive,
                new ConfirmDeleteListener2(this, cmId,
                    clientId
                )
            );
        Dialog dialog = builder.create();
        try {
          dialog.show();
        } catch (Exception ex) {

        }
      }
    }
  }

  /**
   * These service callbacks have no effect on this screen.
   */
  @Override
  public void onDisconnected() {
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
  public void onChannelCounters(ChannelCounters counters) {
  }

  @Override
  public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {
  }

  /**
   * Marker event with no data.
   */
  public static class SubmissionEvent {
  }

  /**
   * Public and static so FragmentManager can recreate it after a configuration change. It is an
   * indeterminate, non-cancelable progress dialog.
   */
  public static class SavingFormDialog extends DialogFragment {

    @androidx.annotation.NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      ProgressDialog progressDialog = new ProgressDialog(getActivity());
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setIndeterminate(true);
      progressDialog.setTitle(R.string.saving_form);
      progressDialog.setIcon(android.R.drawable.ic_dialog_info);
      SpannableString message = new SpannableString(
          getString(R.string.saving_form_wait_message));
      message.setSpan(
          new RelativeSizeSpan(1f), 0,
          message.length(), 0);
      progressDialog.setMessage(message);

      return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
  }

  /**
   * Stores the communication strategy of an instance in the background, then sends the form.
   */
  class ProcessInstanceTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Intent intent;
    private int mode;

    public ProcessInstanceTask(Context context, Intent intent, int mode) {
      this.context = context;
      this.intent = intent;
      this.mode = mode;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // The strategy is written off the main thread. sendForm then runs in onPostExecute on the
      // main thread, only after the write has finished.
      CmdbUtils.setCommunicationStrategy(context, intent.getData(), mode);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      sendForm(intent);
    }
  }
}
