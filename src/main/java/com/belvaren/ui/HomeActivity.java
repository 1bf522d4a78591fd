/*
 * The home screen of the app, which shows the beacon connection state, the GPS position and one
 * button for each enabled module. It binds a CmServiceClient and implements that client's listener
 * interfaces. Those callbacks write shared fields such as connectionStatus, thoriumId, signalRssi
 * and the message flags, then post runnables to the UI thread to redraw the screen. The lifecycle
 * sets the order of work. onCreate wires the views, preferences and client. onStart restores the
 * icons, imports config files from the ODK update directory and schedules alarms. onResume binds
 * to the service or syncs state and lays out the modules. onPause disconnects and cancels every
 * pending handler callback. When the beacon gives no position, the phone GPS is used through
 * LocationHelper.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.test.espresso.IdlingResource;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.payload.EmailMessage;
import com.belvaren.payload.RegistrationMessage;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.Contact;
import com.belvaren.prefs.MailboxCheckPreferences;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.featureflags.FeatureFlag;
import com.belvaren.featureflags.FeatureFlags;
import com.belvaren.fishingreco.FishRecommendationsActivity;
import com.belvaren.log.AppLogger;
import com.belvaren.map.util.UpdateMapZonesTask;
import com.belvaren.marlinweather.MarlinWeatherActivity;
import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.settings.FormSetting;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.receiver.DataConsumptionPeriodicCheckingReceiver;
import com.belvaren.receiver.LocationScheduledReceiver;
import com.belvaren.receiver.ThoriumXCheckMailboxPeriodicReceiver;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.settings.UserSettings;
import com.belvaren.tasks.ContactsImportTask;
import com.belvaren.tasks.FabricCacheCleaner;
import com.belvaren.tasks.FormUpdateTask;
import com.belvaren.tasks.WhitelistUpdateTask;
import com.belvaren.thailand.activity.FishingActivitiesActivity;
import com.belvaren.thailand.service.FishingActivitiesService;
import com.belvaren.tutorial.Tip;
import com.belvaren.tutorial.TipsDialog;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.ui.fragment.RefreshMailboxDialogFragment;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.ActivationUtils;
import com.belvaren.util.AlarmScheduler;
import com.belvaren.util.AssetCopyTask;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.FormatUtils;
import com.belvaren.util.KioskUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren_marlin.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus.NetworkState;


import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.activities.CounterActivity;
import org.raltalor.collect.android.utilities.CounterUtils;

/**
 * The activity acts as the listener for the CmServiceClient it creates with itself, the callback
 * for FormUpdateTask and the refresh listener for RefreshMailboxDialogFragment. Many callbacks can
 * arrive off the UI thread, so they change view state only through runOnUiThread.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, ServiceCallbacks.IridiumListener,
                ServiceCallbacks.TransferListener, ServiceCallbacks.ConnectionListener,
                RefreshMailboxDialogFragment.RefreshListener, FormUpdateTask.FormUpdateCallback {
        /**
         * onThoriumStatusReport and updateGpsIcon compare connectionStatus with this value. A
         * report with this status clears both message flags and disables the idling resource.
         */
        public static final int STATUS_CONNECTED = 1;
        public static final int STATUS_CONNECTING = 2;
        /**
         * Bundle key that carries connectionStatus across recreation: onSaveInstanceState writes
         * it and onCreate reads it back before the first status redraw.
         */
        private static final String CONNECTION_STATUS_STATE_KEY = "STATE_CONNECTION_STATUS";
        static final String TAG = "HomeActivity";
        private static final long CACHE_VALID_MILLIS = 300000L;
        /**
         * Read once when the class loads, so it can differ from DemoMode.isDemoModeEnabled(this),
         * which some methods here check at run time. It controls the demo fallbacks in onResume,
         * updateGpsText, onLocationUpdate, checkFirstRun and handleAppUpdate.
         */
        static boolean isDemoMode = DemoMode.isDemoAvailable();
        static boolean isMarlinPro = DialogUtils.isCompatibleBuild();
        private static final long DATA_CONSUMPTION_INTERVAL_MS = 240000L;
        public static Long lastTransactionId;
        /**
         * Starting value of the per-row module count in rearrangeModules when the wide layout is
         * requested.
         */
        private static final int MODULES_PER_ROW_WIDE = 3;
        /**
         * Starting value of the per-row module count in the narrow layout. rearrangeModules may
         * lower it so that the last row does not hold a single module.
         */
        private static final int MODULES_PER_ROW_NARROW = 4;
        /**
         * handleAppUpdate rewrites the NE form titles when the new version code is at least this
         * value.
         */
        private static final int NE_FORMS_UPDATE_VERSION = 178;
        /**
         * When the new version is below NE_FORMS_UPDATE_VERSION, handleAppUpdate disables the
         * counter only if the previous version code is at or below this value.
         */
        private static final int COUNTER_MAX_LEGACY_VERSION = 176;
        /**
         * Row id of the silent alert that handleAlerts last picked. onClick passes it to AlertDb
         * when the alert button is pressed.
         */
        private Long alertId;
        /**
         * Status of that silent alert. handleAlerts sets it, and onRequestUpdated sets it for
         * statuses 6, 5 and 3. The alert button click reads it and stays null until one of these
         * runs.
         */
        private Integer alertType;
        @Nullable
        FeatureFlag idlingResource;
        /**
         * Stores the enabled flag of the "NE" region, which the hidden toggle edits. onPause saves
         * it and onStart reads it back into the toggle.
         */
        PreferenceManager2 neStatePrefs;
        private Switch neSwitch;
        ToggleButton neToggle;
        /**
         * Holds the NE_DEBUG switch state, saved in onPause and restored in onStart.
         */
        net.grandcentrix.tray.AppPreferences neDebugPrefs;
        private StyleableTextView latitudeText;
        private StyleableTextView longitudeText;
        StyleableTextView sogText;
        StyleableTextView cogText;
        StyleableTextView thoriumStatusText;
        private Drawable emailIcon;
        private Drawable weatherIcon;
        private Drawable marlinWeatherIcon;
        Drawable formsIcon;
        Drawable mapsIcon;
        Drawable alertIcon;
        Drawable newEmailIcon;
        Drawable newWeatherIcon;
        Drawable newMarlinWeatherIcon;
        Drawable newFormsIcon;
        Drawable newMapsIcon;
        Drawable alertPendingIcon;
        Drawable alertSuccessIcon;
        Drawable alertFailedIcon;
        private Drawable statusIcon;
        private FrameLayout locationWarningLayout;
        private FrameLayout developerModeIndicator;
        StyleableButton emailButton;
        StyleableButton weatherButton;
        StyleableButton marlinWeatherButton;
        private StyleableButton thailandFishingButton;
        StyleableButton formsButton;
        StyleableButton mapsButton;
        StyleableButton alertButton;
        private LinearLayout modulesLayout;
        ImageView signalStrengthIcon;
        ImageView internetIcon;
        ImageView gpsIcon;
        private ImageView dataSignalIcon;
        StyleableTextView internetStatusText;
        StyleableTextView gpsStatusText;
        StyleableTextView gpsDateText;
        StyleableTextView gpsTimeText;
        TextView dateTimeWarningText;
        RelativeLayout dateTimeWarningContainer;
        MultiProcessPreferences sharedPrefs;
        CmServiceClient cmClient;
        boolean alertPending;
        WeatherPreferences marlinWeatherPrefs;
        private AppPreferences settingsStore;
        private LocationHelper gpsLocator;
        /**
         * Volatile because service callbacks write these values and runnables posted to the UI
         * thread read them. signalRssi is set to -1 when a location report carries no data.
         */
        volatile int signalRssi;
        volatile int connectionStatus;
        /**
         * Stays 0 until a status report carries a positive id. The settings menu item passes
         * thoriumId > 0 as the availability extra.
         */
        int thoriumId;
        private Handler mHandler;
        /**
         * onProgress sets these two flags from bits of the transfer status, and a connected status
         * report clears them. updateMessageAnimation picks its drawable from them.
         */
        private volatile boolean incomingMessage;
        private volatile boolean outgoingMessage;
        /**
         * Null until onNetworkStateChanged runs. updateInternetStatus counts only
         * NETWORK_AVAILABLE as GPRS, so null reads as no GPRS.
         */
        private NetworkState networkState;
        /**
         * updateInternetStatus(true) posts this 30 seconds ahead and onPause removes it. It is one
         * instance so that removeCallbacks can find it.
         */
        private Runnable internetStatusRunnable;
        /**
         * Rescheduled after every location report and mailbox reset, always removed first so that
         * at most one copy is pending, and cancelled in onPause.
         */
        private Runnable gpsRefreshRunnable;
        /**
         * Forces the system date check on the first dated location report, whatever the stored
         * last check time is.
         */
        private boolean firstGpsUpdate;
        /**
         * Loaded in onCreate and reloaded when a form config file is imported or when request code
         * 2 returns. A missing key reads as null, and isLocationCheckEnabled treats that as false.
         */
        Properties formConfigProperties;
        private UpdateMapZonesTask mapZonesTask;
        private FormUpdateTask formsTask;
        private DialogFragment progressDialog;
        /**
         * Created once in the constructor. The same instance must reach both requestUpdates and
         * removeUpdates, or the phone GPS updates could not be stopped.
         */
        private final LocationListener locationListener;
        FormatUtils.SpeedInfo speedInfo;

        /**
         * new Handler() binds to the looper of the constructing thread, which the system gives
         * activities, so every delayed runnable here runs on the UI thread. Each runnable keeps a
         * reference to this activity.
         */
        public HomeActivity() {
                firstGpsUpdate=true;
                thoriumId=0;
                mHandler=new Handler();
                internetStatusRunnable=new EnableHomeLoadingRunnable(this);
                gpsRefreshRunnable=new RefreshRunnable(this);
                locationListener=new HomeLocationListener(this);
        }

        /**
         * Converts a legacy address list into contacts, once. Given "[first, second]", the text
         * between the first "[" and first "]" is split on commas and trimmed. Each entry that
         * passes Contact.isValidEmailList becomes "Contact 1", "Contact 2" and so on.
         */
        private void importContactsFromPrefs() {
                SharedPreferences prefs=this.getSharedPreferences("ui.EmailComposeActivity",AppConstants.MULTI_PROCESS_MODE);
                String addresses=prefs.getString("addresses","");
                if(!TextUtils.isEmpty(addresses)) {
                        int start=addresses.indexOf("[");
                        int end=addresses.indexOf("]");
                        // end - start > 1 needs at least one character between the brackets. "[]"
                        // gives 1, and a "]" before the "[" gives a negative value, so both skip
                        // parsing but still reach the removal below.
                        if(start!=-1&&(end!=-1)&&end-start>1) {
                                int contactNumber=1;
                                String[] entries=addresses.substring(start+1,end).trim().split(",");
                                int index;
                                for(index=0;index<entries.length;++index) {
                                        String email=entries[index].trim();
                                        if(Contact.isValidEmailList(email)) {
                                                Contact contact=new Contact("Contact "+contactNumber,email);
                                                // An existing contact with the same generated name
                                                // blocks the insert, but the number still advances.
                                                // A rerun therefore adds no duplicates for entries
                                                // that keep their position.
                                                if(ContactDbUtil.getContactByName(this,contact.getName())==null) {
                                                        ContactDbUtil.insertContact(this,contact);
                                                }
                                                // Only valid entries advance the number, so in
                                                // "[good, bad, good2]" the third entry becomes
                                                // "Contact 2".
                                                ++contactNumber;
                                        }
                                }
                        }
                        // The key is removed whenever it held any text, even text with no usable
                        // list, so the migration never repeats.
                        prefs.edit().remove("addresses").apply();
                }
        }

        /**
         * Counts the plain files in the update directory whose names end in ".zone", through
         * isZoneFile. It returns 0 when the path is missing or is not a directory.
         */
        final int countZoneFiles() {
                int index=0;
                File updateDir=new File(AppConstants.ODK_UPDATE_DIR_PATH);
                if(updateDir.exists()&&(updateDir.isDirectory())) {
                        int count=0;
                        File[] files=updateDir.listFiles();
                        int length=files.length;
                        while(index<length) {
                                if(HomeActivity.isZoneFile(files[index])) {
                                        ++count;
                                }
                                ++index;
                        }
                        return count;
                }
                else {
                        return 0;
                }
        }

        /**
         * Clearing the field makes the next showProgressDialog build a new fragment instead of
         * reusing the one just dismissed.
         */
        final void dismissProgressDialog() {
                if(this.progressDialog!=null) {
                        this.progressDialog.dismiss();
                        this.progressDialog=null;
                }
        }

        /**
         * Called from onLocationUpdate when the report says the system date is wrong. The posted
         * task shows the warning on the UI thread.
         */
        private void showDateDesyncWarning() {
                this.runOnUiThread(new DeviceDateDesyncTask(this));
        }

        /**
         * True when the update directory holds at least one entry that HomeFileFilter accepts. A
         * null listing counts as none. startFormsFlow uses this to choose between running the
         * update and opening forms directly.
         */
        final boolean hasZoneFiles() {
                File updateDir=new File(AppConstants.ODK_UPDATE_DIR_PATH);
                if(updateDir.exists()&&(updateDir.isDirectory())) {
                        File[] files=updateDir.listFiles(new HomeFileFilter(this));
                        return files!=null&&files.length>0;
                }
                return false;
        }

        /**
         * Demo-only defaults for the user name, address and email. checkFirstRun calls it on a
         * first run, and handleAppUpdate calls it when no previous version was stored.
         */
        private void setDefaultVesselSettings() {
                settingsStore.setUserName("F/V 502015");
                settingsStore.setUserAddress("My Vessel");
                settingsStore.setUserEmail("captain.502015@vessel.example");
        }

        /**
         * Builds the second and later rows for rearrangeModules: horizontal, full width, wrapping
         * height, with the line_module_margin dimension above and below. The first row there is a
         * plain LinearLayout without these margins.
         */
        @NonNull
        private LinearLayout createModuleRow() {
                LinearLayout row=new LinearLayout(this.getApplicationContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,this.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.line_module_margin),0,this.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.line_module_margin));
                row.setLayoutParams(params);
                return row;
        }

        /**
         * Never returns null. With no stored value it returns the current time, which makes the
         * hour check in onLocationUpdate fail unless the report is dated more than an hour ahead.
         */
        @NonNull
        private Date getLastSystemDateCheck() {
                Date lastCheck=settingsStore.getLastSystemDateCheck();
                if(lastCheck==null) {
                        lastCheck=new Date();
                }
                return lastCheck;
        }

        /**
         * Requests diagnostics, records now as the last mailbox check, then restarts
         * gpsRefreshRunnable 10000 ms (10 seconds) later. removeCallbacks runs first so that
         * repeated refreshes do not stack copies of the runnable.
         */
        private void resetMailboxTimer() {
                this.cmClient.requestDiagnostics();
                MailboxCheckPreferences.getInstance(this).setLastMailboxCheck(System.currentTimeMillis());
                this.mHandler.removeCallbacks(this.gpsRefreshRunnable);
                this.mHandler.postDelayed(this.gpsRefreshRunnable,10000L);
        }

        /**
         * Called from onStart on IX models only. Enabled periodic checking sets a repeating
         * broadcast whose period is stored in minutes and converted to milliseconds (for example,
         * 15 becomes 900000 ms). Disabled checking cancels any alarm that was already set.
         */
        private void scheduleMailboxCheck() {
                MailboxCheckPreferences mailboxPrefs=MailboxCheckPreferences.getInstance(this);
                if(mailboxPrefs.isCheckingPeriodically()) {
                        long period=mailboxPrefs.getCheckingPeriod();
                        AlarmScheduler.scheduleRepeatingBroadcast(this,TimeUnit.MINUTES.toMillis(period),false,AppConstants.CHECK_MAILBOX_ALARM_ACTION,ThoriumXCheckMailboxPeriodicReceiver.class);
                        AppLogger.info(HomeActivity.TAG,"ThoriumX CheckMailBox service launched with a period of : "+period+" minutes");
                }
                else {
                        AppLogger.debug(HomeActivity.TAG,"ThoriumX CheckMailBox service unactivated");
                        AlarmScheduler.cancelBroadcast(this,AppConstants.CHECK_MAILBOX_ALARM_ACTION);
                }
        }

        /**
         * Posts to the UI thread, so service callbacks and onCreate can call it before the views
         * are ready to redraw.
         */
        final void refreshConnectionUi() {
                this.runOnUiThread(new HideViewRunnable(this));
        }

        /**
         * Missing properties read as false. Any other text counts only if Boolean.parseBoolean
         * accepts it as "true", in any letter case.
         */
        private boolean isLocationCheckEnabled() {
                String locationCheck=this.formConfigProperties.getProperty(AppConstants.LOCATION_CHECK_KEY);
                return locationCheck!=null&&(Boolean.parseBoolean(locationCheck));
        }

        final void openFormsActivity() {
                this.startActivity(new Intent(this,FormsActivity.class));
        }

        /**
         * Kiosk mode launches the Wi-Fi settings through KioskUtils for a result. Otherwise it
         * starts them as a normal activity.
         */
        private void openWifiSettings() {
                Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
                if(KioskUtils.isKioskMode(this)) {
                        KioskUtils.launchActivityForResult(this,intent);
                }
                else {
                        this.startActivity(intent);
                }
        }

        /**
         * Moves the form config and TCP/IP config files from the update directory into
         * Collect.FORMS_PATH, replacing any older copy. The form config also marks the config as
         * received, reloads formConfigProperties and posts a full refresh. Names not handled here
         * are passed on to HomeDrawableStateUpdater. onStart and onPathSelected call it.
         */
        final void importConfigFiles() {
                File updateDir=new File(AppConstants.ODK_UPDATE_DIR_PATH);
                ArrayList<String> fileNames=new ArrayList<>();
                if(updateDir.exists()&&(updateDir.isDirectory())) {
                        // list() is read twice and can be null when the directory cannot be
                        // listed. In that case the name list stays empty.
                        if(updateDir.list()!=null) {
                                Collections.addAll(fileNames,updateDir.list());
                                if(fileNames.contains(AppConstants.FORM_CONFIG_PROPERTIES_FILE)) {
                                        File target=new File(Collect.FORMS_PATH,AppConstants.FORM_CONFIG_PROPERTIES_FILE);
                                        // The old file is deleted first so the rename can put the
                                        // new one in place. Neither result is checked.
                                        target.delete();
                                        new File(AppConstants.ODK_UPDATE_DIR_PATH,AppConstants.FORM_CONFIG_PROPERTIES_FILE).renameTo(target.getAbsoluteFile());
                                        // Imported names are dropped from the list, so the
                                        // drawable updater sees only files that are still pending.
                                        fileNames.remove(AppConstants.FORM_CONFIG_PROPERTIES_FILE);
                                        this.settingsStore.setFormConfigReceived(true);
                                        // Reloaded before the refresh is posted, so that the
                                        // module setup reads the new config.
                                        this.formConfigProperties=FormConfig.loadFormConfig();
                                        this.runOnUiThread(new HomeRefreshAllTask(this));
                                }
                                if(fileNames.contains(AppConstants.TCPIP_CONFIG_PROPERTIES_FILE)) {
                                        File target=new File(Collect.FORMS_PATH,AppConstants.TCPIP_CONFIG_PROPERTIES_FILE);
                                        target.delete();
                                        new File(AppConstants.ODK_UPDATE_DIR_PATH,AppConstants.TCPIP_CONFIG_PROPERTIES_FILE).renameTo(target.getAbsoluteFile());
                                        fileNames.remove(AppConstants.TCPIP_CONFIG_PROPERTIES_FILE);
                                }
                        }
                }
                // Posted in every case, with an empty list when the directory is missing, so the
                // button state always matches the files on disk.
                this.runOnUiThread(new HomeDrawableStateUpdater(this,fileNames));
        }

        /**
         * Fills the GPS fields from the last saved values, unless demo data already filled them.
         * If the cache is missing or too old, every field shows the "not available" text.
         */
        private void loadCachedGpsUi() {
                if(this.showDemoDataIfEnabled()) {
                        return;
                }
                String notAvailable=this.getString(R.string.not_available_long);
                long lastUpdate=this.settingsStore.getLastUpdateDate();
                SimpleDateFormat format=new SimpleDateFormat("MM/dd/yyyy HH:mm",Locale.getDefault());
                AppLogger.debug(HomeActivity.TAG,"Cache last updated on "+format.format(new Date(lastUpdate)));
                String gpsDate;
                String gpsTime;
                String speed;
                String course;
                String latitude;
                String longitude;
                // Cached values are only shown when they are less than five minutes old
                if(lastUpdate>0L&&(Math.abs(System.currentTimeMillis()-lastUpdate)<300000L)) {
                        gpsDate=this.settingsStore.getGpsDate(notAvailable);
                        gpsTime=this.settingsStore.getGpsTime(notAvailable);
                        speed=this.settingsStore.getSpeedOverGround(notAvailable);
                        course=this.settingsStore.getCourseOverGround(notAvailable);
                        latitude=this.settingsStore.getLatitude(notAvailable);
                        longitude=this.settingsStore.getLongitude(notAvailable);
                }
                else {
                        gpsDate=notAvailable;
                        gpsTime=notAvailable;
                        speed=notAvailable;
                        course=notAvailable;
                        latitude=notAvailable;
                        longitude=notAvailable;
                }
                // setGpsFields checks demo mode again and formats a numeric speed. A cached speed
                // is already formatted text, so it is shown as stored.
                this.setGpsFields(gpsDate,gpsTime,speed,course,latitude,longitude);
        }

        /**
         * Undoes the rows built by rearrangeModules. Every FrameLayout module is taken out of its
         * row LinearLayout, the rows are removed, and the modules are added straight to
         * modulesLayout in their old order. onResume calls it so that the layout starts flat
         * again.
         */
        final void reorderModules() {
                ArrayList<FrameLayout> modules=new ArrayList<>();
                ArrayList<LinearLayout> rows=new ArrayList<>();
                int index;
                for(index=0;index<this.modulesLayout.getChildCount();++index) {
                        View child = this.modulesLayout.getChildAt(index);
                        // Children are collected first and removed afterwards. Removing during the
                        // index loop would shift later children down and skip them.
                        if(child instanceof LinearLayout) {
                                LinearLayout row = (LinearLayout) child;
                                ArrayList<FrameLayout> rowModules = new ArrayList<>();
                                int rowIndex;
                                for(rowIndex = 0; rowIndex < row.getChildCount(); ++rowIndex) {
                                        View rowChild = row.getChildAt(rowIndex);
                                        if(rowChild instanceof FrameLayout) {
                                                modules.add(((FrameLayout)rowChild));
                                                rowModules.add(((FrameLayout)rowChild));
                                        }
                                }

                                // Modules must leave their old row before addView, because a view
                                // that still has a parent cannot be added to another one.
                                for(FrameLayout module : rowModules) {
                                        row.removeView(module);
                                }

                                rows.add(row);
                        }
                }
                // Children of a row that are not FrameLayouts are removed together with their row.
                for(LinearLayout row : rows) {
                        this.modulesLayout.removeView(row);
                }
                for(FrameLayout module : modules) {
                        this.modulesLayout.addView(module);
                }
        }

        /**
         * Saves the text now shown, already formatted, for loadCachedGpsUi to show later. A speed
         * saved as "1 Knot" fails the float parse in setGpsFields and is shown unchanged.
         */
        final void saveGpsFields() {
                this.settingsStore.setGpsDate(this.gpsDateText.getText().toString());
                this.settingsStore.setGpsTime(this.gpsTimeText.getText().toString());
                this.settingsStore.setSpeedOverGround(this.sogText.getText().toString());
                this.settingsStore.setCourseOverGround(this.cogText.getText().toString());
                this.settingsStore.setLatitude(this.latitudeText.getText().toString());
                this.settingsStore.setLongitude(this.longitudeText.getText().toString());
        }

        /**
         * Each FormSetting value applies itself to this screen using the current form config, in
         * enum declaration order.
         */
        final void initModules() {
                FormSetting[] settings=FormSetting.values();
                int count=settings.length;
                int index;
                for(index=0;index<count;++index) {
                        settings[index].apply(this,this.formConfigProperties);
                }
        }

        /**
         * The toggle is hidden but still gets its listener. Restoring state in onStart calls
         * setChecked, which fires these listeners whenever the checked state changes.
         */
        private void setupNeToggles() {
                this.neToggle = ((ToggleButton) this.findViewById(R.id.toggleNE));
                this.neSwitch = ((Switch) this.findViewById(R.id.switchNE));
                this.neToggle.setVisibility(View.GONE);
                this.neSwitch.setOnCheckedChangeListener(new HomeDebugCheckListener(this));
                this.neToggle.setOnCheckedChangeListener(new TripRegionCheckListener(this));
        }

        /**
         * The welcome, status and signal tips are always shown. One more tip is added for each of
         * email, weather, forms and mapping that is enabled, in that order.
         */
        private void showTutorial() {
                TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(this).addTip(new Tip.TipBuilder().setTargetId(R.layout.tips_welcome)).addTip(new Tip.TipBuilder().setOffsetY(R.id.txt_home_connected).setTargetId(R.layout.tips_iridium_status).setShape(Tip.TipShape.ROUNDED)).addTip(new Tip.TipBuilder().setOffsetY(R.id.img_home_thoriumSignalStrength).setTargetId(R.layout.tips_disconnected).setMarginY(Tip.TipOffset.NO_OFFSET.getAmount()));
                if(FormSetting.EMAIL.isEnabled()) {
                        builder.addTip(new Tip.TipBuilder().setOffsetY(R.id.btn_home_email).setTargetId(R.layout.tips_email));
                }

                if(FormSetting.WEATHER.isEnabled()) {
                        builder.addTip(new Tip.TipBuilder().setOffsetY(R.id.btn_home_weather).setTargetId(R.layout.tips_weather));
                }

                if(FormSetting.FORMS.isEnabled()) {
                        builder.addTip(new Tip.TipBuilder().setOffsetY(R.id.btn_home_forms).setTargetId(R.layout.tips_forms));
                }

                if(FormSetting.MAPPING.isEnabled()) {
                        builder.addTip(new Tip.TipBuilder().setOffsetY(R.id.btn_home_maps).setTargetId(R.layout.tips_maps));
                }

                builder.build().showFromActivity();
        }

        /**
         * Keeps one fragment instance under the tag "updateProgress". onUpdateStarted calls it
         * when FormUpdateTask starts.
         */
        private void showProgressDialog() {
                if(this.progressDialog==null) {
                        this.progressDialog=new HomeActivity.UpdateProgressDialogFragment();
                }
                this.progressDialog.show(this.getSupportFragmentManager(),"updateProgress");
        }

        /**
         * Converts the old boolean beacon preference into a ModemType. Stored true gives LEO,
         * while stored false or a missing key gives TST. The value goes to the client only when it
         * is connected; otherwise a warning is logged.
         */
        private void migrateBeaconTypeFormat() {
                AppLogger.debug(HomeActivity.TAG,"updateOldBeaconTypeFormat");
                ModemType beaconType=ModemType.TST;
                boolean hasOldPreference=this.sharedPrefs.contains("settings_beacon_user_preference");
                if(hasOldPreference) {
                        AppLogger.debug(HomeActivity.TAG,"Tray preferences does contain settings_beacon_user_preference");
                        if(this.sharedPrefs.getBoolean("settings_beacon_user_preference",true)) {
                                beaconType = ModemType.LEO;
                        }
                }
                else {
                        AppLogger.debug(HomeActivity.TAG,"Tray preferences doesn't contain settings_beacon_user_preference");
                }

                // LEO can only come from a stored key, so both branches remove the key exactly
                // when it was present.
                if(beaconType==ModemType.LEO) {
                        this.sharedPrefs.remove("settings_beacon_user_preference");
                }
                else if(hasOldPreference) {
                        this.sharedPrefs.remove("settings_beacon_user_preference");
                }

                AppLogger.info(HomeActivity.TAG,"converted old beacon type format in the shared multiProcessPrefs to "+beaconType.getName());
                if(this.cmClient == null || !this.cmClient.isConnected()) {
                        AppLogger.warning(HomeActivity.TAG,"CMClient not ready to update beacon type!");
                        return;
                }

                this.cmClient.setBeaconType(beaconType);
        }

        /**
         * Logs the current id and posts ThoriumStatusUpdater, which lets the status callbacks call
         * it from any thread.
         */
        private void notifyThoriumStatus() {
                AppLogger.debug(HomeActivity.TAG,"updateThoriumStatus - TID : " + this.thoriumId);
                this.runOnUiThread(new ThoriumStatusUpdater(this));
        }

        private void configureActionBar() {
                if(this.getSupportActionBar() != null) {
                        this.getSupportActionBar().setIcon(R.drawable.clsa_ic_launcher);
                        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
                        this.getSupportActionBar().setDisplayUseLogoEnabled(true);
                }
        }

        /**
         * Called by the progress fragment when it is cancelled. cancel(true) may interrupt the
         * running task, and clearing the field lets startFormsFlow start a new one.
         */
        private void cancelFormsTask() {
                if(this.formsTask != null) {
                        this.formsTask.cancel(true);
                        this.formsTask = null;
                }
        }

        /**
         * True only if the update directory lists the contact book update file. onClick uses it to
         * run ContactsImportTask before opening email.
         */
        private boolean hasBookUpdateFile() {
                File updateDir = new File(AppConstants.ODK_UPDATE_DIR_PATH);
                return updateDir.exists() && (updateDir.isDirectory()) && (Arrays.asList(updateDir.list()).contains(AppConstants.BOOK_UPDATE_CONTACTS_FILE));
        }

        /**
         * Detects app, Android or form package upgrades since the last stored values. It then
         * re-registers with the service, runs one-time migrations and sets the default kiosk mode
         * for older packages. syncThoriumState calls it each time the client is ready. After a
         * first run stores the new versions, usually only the kiosk check can still act.
         */
        private void checkComponentVersions() {
                AppLogger.debug(HomeActivity.TAG,"Check components version.");
                String storedAppVersion = this.settingsStore.getAppVersion();
                String appVersion = DialogUtils.getVersionName(this);
                String storedAndroidVersion = this.settingsStore.getAndroidVersion();
                String androidVersion = Build.VERSION.RELEASE;
                String storedFormPackageVersion = this.settingsStore.getFormPackageVersion();
                int formPackageVersion;
                // A missing, empty or non-numeric stored version becomes -1, which counts as old
                // enough for the beacon migration below.
                try {
                        if((storedFormPackageVersion != null) && !storedFormPackageVersion.isEmpty()) {
                                formPackageVersion = Integer.parseInt(storedFormPackageVersion);
                        }
                        else {
                                throw new NumberFormatException("prefFormPackageVersion null or empty!");
                        }
                }
                catch(NumberFormatException e) {
                        AppLogger.warning(HomeActivity.TAG, "Cannot parse current form package version: " + e.toString());
                        formPackageVersion = -1;
                }

                String currentFormPackageVersion = Integer.toString(DialogUtils.getVersionCode(this));
                boolean registrationComplete = DialogUtils.isRegistrationComplete(this);
                // & binds tighter than ||. An app or Android change counts only after registration
                // is complete, but a form package change alone always triggers the update. For
                // example, a stored package "166" with current "180" matches even before
                // registration.
                if((!storedAppVersion.equals(appVersion) || !storedAndroidVersion.equals(androidVersion)) & registrationComplete || !currentFormPackageVersion.equals(storedFormPackageVersion)) {
                        AppLogger.debug(HomeActivity.TAG,"Check components version: Thorium has been updated. Send new app update registration.");
                        this.settingsStore.setAppVersion(appVersion);
                        this.settingsStore.setAndroidVersion(androidVersion);
                        this.settingsStore.setFormPackageVersion(currentFormPackageVersion);
                        // Sends the new versions together with the previously stored app and
                        // package versions, under a freshly incremented client id.
                        this.cmClient.sendRegistration(DialogUtils.incrementClientId(this), new RegistrationMessage(ConnectionMode.SATELLITE, this.settingsStore.getUserName("-"), this.settingsStore.getUserAddress("-"), this.settingsStore.getUserEmail("-"), appVersion, androidVersion, currentFormPackageVersion, 1, storedAppVersion, storedFormPackageVersion));
                        this.importContactsFromPrefs();
                        // -1, the value for an unknown version, also takes this path.
                        if(formPackageVersion <= 167) {
                                AppLogger.info(HomeActivity.TAG, "Trying to migrate old beacon format from package version " + formPackageVersion);
                                this.migrateBeaconTypeFormat();
                        }
                        else if(!this.sharedPrefs.contains("settings_beacon_type_user_preference")) {
                                AppLogger.info(HomeActivity.TAG, "Beacon type hasn't been migrated. That means the app was using the old default value which was " + ModemType.LEO.getName());
                                if((this.cmClient != null) && (this.cmClient.isConnected())) {
                                        this.cmClient.setBeaconType(ModemType.LEO);
                                }
                                else {
                                        AppLogger.warning(HomeActivity.TAG, "CMClient not ready to update beacon type!");
                                }
                        }
                }
                try {
                        // The pre-update stored version is compared here. A null value makes
                        // Integer.valueOf throw NumberFormatException, which is caught and logged
                        // below. Kiosk mode is only set when no kiosk key is stored yet.
                        if((Integer.valueOf(storedFormPackageVersion) <= 168) && !this.sharedPrefs.contains("SHARED_PREF_KEY_KIOSK_MODE")) {
                                KioskUtils.setKioskMode(this, DialogUtils.isThoriumBuild());
                        }
                }
                catch(NumberFormatException e) {
                        AppLogger.errorWithStackTrace(HomeActivity.TAG, e.getMessage(), e);
                }
        }

        /**
         * This method only shows the indicator; it does not hide it when demo mode is off.
         */
        private void showDemoModeIndicator() {
                if(DemoMode.isDemoModeEnabled(this)) {
                        ((FrameLayout)this.findViewById(R.id.layout_activity_home_demo_mode_indicator)).setVisibility(View.VISIBLE);
                }
        }

        /**
         * Runs on every resume, so turning developer mode on or off elsewhere shows here on
         * return.
         */
        private void updateDeveloperModeIndicator() {
                if(this.developerModeIndicator != null) {
                        int visibility = new DeveloperModePreferences(this).isDeveloperModeEnabled() ? View.VISIBLE : View.GONE;
                        this.developerModeIndicator.setVisibility(visibility);
                }
        }

        /**
         * 3145728 bytes is 3 × 1024 × 1024, so the cleaner runs once the cache reaches 3 MiB.
         * sizeOfDirectory walks the whole tree on the calling thread.
         */
        private void trimLargeCache() {
                File cacheDir = new File(FabricCacheCleaner.CACHE_DIR);
                if(cacheDir.isDirectory() && FileUtils.sizeOfDirectory(cacheDir) >= 3145728L) {
                        new FabricCacheCleaner().execute();
                }
        }

        /**
         * Passing nulls makes demo mode show its default coordinates. It returns true when demo
         * data was written, and callers then skip their own field updates.
         */
        final boolean showDemoDataIfEnabled() {
                return this.showDemoDataOrNull(null, null);
        }

        /**
         * Any running form update is cancelled first. If the update directory has entries accepted
         * by HomeFileFilter, a new FormUpdateTask starts with this activity as its callback.
         * Otherwise FormsActivity opens at once.
         */
        private void startFormsFlow() {
                if(this.formsTask != null) {
                        this.formsTask.cancel(true);
                        this.formsTask = null;
                }
                File updateDir = new File(AppConstants.ODK_UPDATE_DIR_PATH);
                if(updateDir.exists() && (updateDir.isDirectory()) && (this.hasZoneFiles())) {
                        this.formsTask = new FormUpdateTask(this, this.cmClient, this);
                        this.formsTask.execute(new Void[]{null, null, null});
                }

                // formsTask was reset above, so it is non-null here only when a task was started
                // in this call.
                if(this.formsTask == null) {
                        this.startActivity(new Intent(this, FormsActivity.class));
                }
        }

        /**
         * Besides logging each module's config key, it posts HomeConnectivityUpdater. onResume
         * depends on that post, so removing the logging means keeping the post.
         */
        final void logPreferences() {
                AppLogger.debug(HomeActivity.TAG,"Email preference: "+this.formConfigProperties.getProperty("Email"));
                AppLogger.debug(HomeActivity.TAG,"Weather preference: "+this.formConfigProperties.getProperty("Weather"));
                AppLogger.debug(HomeActivity.TAG,"Form preference: "+this.formConfigProperties.getProperty(AppConstants.FORMS_KEY));
                AppLogger.debug(HomeActivity.TAG,"MarlinWeather preference: "+this.formConfigProperties.getProperty("MarlinWeather"));
                AppLogger.debug(HomeActivity.TAG,"ThailandFishing preference: "+this.formConfigProperties.getProperty("ThailandFishing"));
                this.runOnUiThread(new HomeConnectivityUpdater(this));
        }

        /**
         * Replaces any running zone task, then starts one on the update folder whenever the
         * directory exists, whatever it contains. The map opens at once without waiting.
         */
        private void startMapZonesUpdate() {
                if(this.mapZonesTask != null) {
                        this.mapZonesTask.cancel(true);
                        this.mapZonesTask = null;
                }

                File updateDir = new File(AppConstants.ODK_UPDATE_DIR_PATH);
                if(updateDir.exists()) {
                        boolean isDirectory = updateDir.isDirectory();
                        if(isDirectory) {
                                this.mapZonesTask = new UpdateMapZonesTask();
                                this.mapZonesTask.execute(UpdateMapZonesTask.ZoneFolderType.UPDATE_FOLDER);
                        }
                }
        }

        /**
         * Runs once the client is connected: from onResume if it already is, otherwise from
         * onConnected after binding. It asks for sending and comm status, resends the pending CM
         * ids, restores pending alerts, asks for the remaining device states and finishes with the
         * version check, which may send a registration.
         */
        private void syncThoriumState() {
                this.cmClient.requestSendingStatus();
                this.cmClient.requestCommStatus();
                ArrayList<Long> pendingAlertIds = AlertDb.getPendingCmIds(this);
                // A null or empty list sends nothing.
                if((pendingAlertIds != null) && pendingAlertIds.size() > 0) {
                        this.cmClient.sendTransactionIds(pendingAlertIds);
                }

                // getPendingAlerts is used without a null check, so it is expected to return a
                // list, possibly empty.
                ArrayList<Alert> alerts = AlertDb.getPendingAlerts(this);
                if(!alerts.isEmpty()) {
                        this.handleAlerts(alerts);
                }

                this.cmClient.requestDteStatus();
                this.cmClient.requestTritonStatus();
                this.cmClient.requestModemStatus();
                this.cmClient.requestArgosSyncState();
                this.checkComponentVersions();
        }

        /**
         * The tutorial needs the overlay permission, the tutorial setting turned on and the home
         * tutorial not yet shown. When isMarlinPro holds, a form config must also have been
         * received. It is marked dismissed right after showing, so each onStart after that skips
         * it.
         */
        final void showTutorialIfNeeded() {
                TutorialPrefs tutorialPrefs = new TutorialPrefs(this.getApplicationContext());
                if(PermissionHelper.hasOverlayPermission(this) && (tutorialPrefs.isSettingsTutorialEnabled()) && (tutorialPrefs.shouldShowHomeScreenTutorial()) && (!HomeActivity.isMarlinPro || (this.settingsStore.getFormConfigReceived()))) {
                        this.showTutorial();
                        tutorialPrefs.dismissHomeScreenTutorial();
                }
        }

        /**
         * True only if the update directory lists the whitelist update file. The email button and
         * the settings menu both run WhitelistUpdateTask when it is present.
         */
        private boolean hasWhitelistUpdate() {
                File updateDir = new File(AppConstants.ODK_UPDATE_DIR_PATH);
                return updateDir.exists() && (updateDir.isDirectory()) && (Arrays.asList(updateDir.list()).contains(AppConstants.WHITELIST_UPDATE_CONTACTS_FILE));
        }

        final void refreshDataDisplay() {
                this.runOnUiThread(new HomeDataRunnable(this));
        }

        /**
         * A running service is told to stop once idle, and is asked to check that now. With no
         * running instance, the service is started only if the event-transmitting preference is
         * set, and the extra asks it to stop when it has nothing to process.
         */
        private void startFishingService() {
                FishingActivitiesService service = FishingActivitiesService.instance;
                if(service != null) {
                        service.setShutdownIfIdle(true);
                        FishingActivitiesService.instance.shutdownIfIdle();
                }
                else if(service == null && this.sharedPrefs.getBoolean("fa_is_event_transmitting", false)) {
                        Intent intent = new Intent(this, FishingActivitiesService.class);
                        intent.putExtra("bundle_fa_shutdown_if_nothing_to_process", true);
                        this.startService(intent);
                }
        }

        /**
         * These posters are named after alert statuses. handleAlerts and onRequestUpdated choose
         * among them: status 6, status 5, statuses 1 or 2, and status 3.
         */
        public void showAlertStatusFive() {
                this.runOnUiThread(new HomeGpsIconUpdater(this));
        }

        public void showAlertStatusSix() {
                this.runOnUiThread(new HomeThirdIconUpdater(this));
        }

        public void showAlertStatusOneOrTwo() {
                this.runOnUiThread(new HomeFirstIconUpdater(this));
        }

        public void showAlertStatusThree() {
                this.runOnUiThread(new HomeSecondIconUpdater(this));
        }

        /**
         * Posts the acquisition runnable so callers off the UI thread can use it.
         */
        public void showAcquisitionInProgress() {
                this.runOnUiThread(new HomeAcquisitionStatusUpdater(this));
        }

        public void showUnknownStatus() {
                this.runOnUiThread(new HomeUnknownStatusUpdater(this));
        }

        /**
         * Each call fetches the flag from FeatureFlags again and keeps it. onThoriumStatusReport
         * can then disable it when a connected status arrives.
         */
        @NonNull
        @VisibleForTesting
        public IdlingResource getIdlingResource() {
                this.idlingResource = (FeatureFlag) FeatureFlags.getHomeActivity();
                return this.idlingResource;
        }

        /**
         * Listens to the phone GPS with a minimum time of 120000 ms (2 minutes) and no minimum
         * distance. If the provider is off, it posts GpsDisabledTask instead.
         */
        public void startGpsListening() {
                if(this.gpsLocator.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        this.gpsLocator.requestUpdates(LocationManager.GPS_PROVIDER, 120000L, 0.0F, this.locationListener);
                }
                else {
                        this.runOnUiThread(new GpsDisabledTask(this));
                }
        }

        /**
         * The phone GPS is used when there is no client, the client has no last coordinates, or
         * connectionStatus equals STATUS_CONNECTED. Otherwise the satellite label is shown and
         * phone updates stop.
         */
        public void updateGpsIcon() {
                if((this.cmClient == null) || this.cmClient.getLastLocationCoords() == null || (this.connectionStatus == STATUS_CONNECTED)) {
                        // IX models never use the phone GPS here, even with the provider on.
                        if(this.gpsLocator.isProviderEnabled(LocationManager.GPS_PROVIDER) && !DialogUtils.isIxModel()) {
                                this.gpsIcon.setImageResource(R.drawable.icn_gps_active);
                                this.gpsStatusText.setText(this.getString(R.string.text_home_gpsdevice));
                                // This minimum time is 1000000 ms, about 16 minutes 40 seconds,
                                // much longer than the 2 minutes used by startGpsListening.
                                this.gpsLocator.requestUpdates(LocationManager.GPS_PROVIDER, 1000000L, 0.0F, this.locationListener);
                        }
                        else {
                                this.gpsIcon.setImageResource(R.drawable.icn_gps_disabled);
                                this.gpsStatusText.setText("");
                        }
                }
                else {
                        this.gpsIcon.setImageResource(R.drawable.icn_gps_active);
                        this.gpsStatusText.setText(this.getString(R.string.text_home_gpssatellite));
                        this.gpsLocator.removeUpdates(this.locationListener);
                }
        }

        /**
         * Both flags set shows the two-way animation. Outgoing alone shows the outgoing one,
         * incoming alone the incoming one, and neither shows the static disabled arrows. It must
         * run on the UI thread.
         */
        public void updateMessageAnimation() {
                AnimationDrawable animation = new AnimationDrawable();
                if(this.outgoingMessage && (this.incomingMessage)) {
                        AppLogger.debug(HomeActivity.TAG,"Case 3");
                        if(animation.isRunning()) {
                                animation.stop();
                        }

                        // The drawable is started by casting the view's current drawable, so each
                        // animation resource must inflate to an AnimationDrawable.
                        this.dataSignalIcon.setImageResource(R.drawable.incoming_and_outgoing_message_animation);
                        ((AnimationDrawable)this.dataSignalIcon.getDrawable()).start();
                }
                else if(this.outgoingMessage) {
                        AppLogger.debug(HomeActivity.TAG,"Case 1");
                        if(animation.isRunning()) {
                                animation.stop();
                        }

                        this.dataSignalIcon.setImageResource(R.drawable.outgoing_message_animation);
                        ((AnimationDrawable)this.dataSignalIcon.getDrawable()).start();
                }
                else if(this.incomingMessage) {
                        AppLogger.debug(HomeActivity.TAG,"Case 2");
                        if(animation.isRunning()) {
                                animation.stop();
                        }

                        this.dataSignalIcon.setImageResource(R.drawable.incoming_message_animation);
                        ((AnimationDrawable)this.dataSignalIcon.getDrawable()).start();
                }
                else {
                        if(animation.isRunning()) {
                                animation.stop();
                        }

                        this.dataSignalIcon.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.icn_arrows_disabled));
                }
        }

        public void showNewWeatherIcon() {
                this.runOnUiThread(new LeftDrawableRunnable(this));
        }

        /**
         * Request code 1 stops the kiosk service and redraws the connection state. Code 2 reloads
         * the form config. Other codes only get the base handling.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                AppLogger.debug(HomeActivity.TAG,"In onActivityResult: " + requestCode + " " + resultCode);
                switch(requestCode) {
                        case 1: {
                                KioskUtils.stopKioskService(this);
                                this.refreshConnectionUi();
                                break;
                        }
                        case 2: {
                                this.formConfigProperties = FormConfig.loadFormConfig();
                                break;
                        }
                }
        }

        /**
         * Back is handled only when the isNonRegulatoryVersion resource is true. Otherwise the
         * press does nothing and the home screen stays open.
         */
        @Override
        public void onBackPressed() {
                if(this.getResources().getBoolean(R.bool.isNonRegulatoryVersion)) {
                        super.onBackPressed();
                }
        }

        @Override
        public void onClick(View view) {
                // Each clickable view has its own case. The signal strength views only get this
                // listener on non-IX models.
                switch(view.getId()) {
                        case R.id.text_action_dateTime_warning: {
                                KioskUtils.launchActivityForResult(this, new Intent(Settings.ACTION_DATE_SETTINGS));
                                break;
                        }
                        case R.id.txt_home_thoriumSignalGPS:
                        // Touching the GPS area asks a connected client for a new sending status.
                        // A client that is not connected is bound again, which leads to
                        // onConnected and a full sync.
                        case R.id.img_home_thoriumSignalGPS: {
                                Toast.makeText(this, R.string.home_gps_refresh_toast, Toast.LENGTH_LONG).show();
                                if(this.cmClient.isConnected()) {
                                        AppLogger.debug(HomeActivity.TAG,"Refresh UI");
                                        this.cmClient.requestSendingStatus();
                                }
                                else {
                                        this.cmClient.bindToService();
                                }
                                break;
                        }
                        case R.id.btn_home_alert: {
                                // A pending alert whose status is 6 is moved to status 7 in the
                                // database before the alert screen opens. The pending flag is
                                // cleared in either case.
                                if(this.alertPending && this.alertType != null) {
                                        if(this.alertType == 6) {
                                                AlertDb.setAlertStatusSeven(this, this.alertId);
                                        }

                                        this.alertPending = false;
                                }

                                this.startActivity(new Intent(this, AlertActivity.class));
                                break;
                        }
                        case R.id.btn_home_email: {
                                // Pending contact book and whitelist imports start before
                                // EmailActivity opens. The tasks run while the screen is already
                                // open.
                                if(this.hasBookUpdateFile()) {
                                        new ContactsImportTask(this).execute();
                                }

                                if(this.hasWhitelistUpdate()) {
                                        new WhitelistUpdateTask(this).execute();
                                }

                                this.startActivity(new Intent(this, EmailActivity.class));
                                break;
                        }
                        case R.id.btn_home_fish_recommendations: {
                                FishRecommendationsActivity.start(this, AppConstants.FISH_RECOMMENDATIONS_VIETNAM_DEFAULT_TYPE, this.connectionStatus);
                                break;
                        }
                        case R.id.btn_home_forms: {
                                this.startFormsFlow();
                                break;
                        }
                        case R.id.btn_home_maps: {
                                // Starts the zone update from the update folder and opens the map
                                // at the same time, passing the current connection status.
                                this.startMapZonesUpdate();
                                MapActivity.start(this, true, this.connectionStatus);
                                break;
                        }
                        case R.id.btn_home_marlinweather: {
                                Intent intent = new Intent(this, MarlinWeatherActivity.class);
                                // With a weather alert set, the weather screen opens on tab index
                                // 3.
                                if(this.marlinWeatherPrefs.getWeatherAlert()) {
                                        intent.putExtra("EXTRA_TAB_TO_SELECT", 3);
                                }

                                this.startActivity(intent);
                                break;
                        }
                        case R.id.btn_home_thailand_fishing: {
                                Intent intent = new Intent(this, FishingActivitiesActivity.class);
                                intent.putExtra("thorium_status", this.connectionStatus);
                                this.startActivity(intent);
                                break;
                        }
                        case R.id.btn_home_weather: {
                                this.startActivity(new Intent(this, WeatherActivity.class));
                                break;
                        }
                        // Reacts only for the Triton beacon type. connectionStatus 0 opens the
                        // data consumption screen, and any other value shows the not-connected
                        // toast.
                        case R.id.img_home_thoriumSignalData: {
                                if(BeaconPreferences.getBeaconType(this) == ModemType.TRITON) {
                                        if(this.connectionStatus == 0) {
                                                this.startActivity(new Intent(this, DataConsumptionActivity.class));
                                        }
                                        else {
                                                Toast.makeText(this, this.getString(R.string.not_connected_to_beacon), Toast.LENGTH_SHORT).show();
                                        }
                                }
                                break;
                        }
                        case R.id.img_home_thoriumSignalInternet:
                        case R.id.txt_home_subheader_thoriumSignalInternet: {
                                this.openWifiSettings();
                                break;
                        }
                        case R.id.img_home_thoriumSignalStrength:
                        case R.id.txt_home_subheader_thoriumSignalStrength: {
                                this.startActivity(new Intent(this, CommunicationSettingsActivity.class));
                                break;
                        }
                        default: {
                                break;
                        }
                }
        }

        @Override
        public void onCreate(Bundle bundle) {
                super.onCreate(bundle);
                this.setContentView(R.layout.activity_home);
                this.configureActionBar();
                this.speedInfo = new FormatUtils.SpeedInfo(0.0F, "0");
                this.neDebugPrefs = new net.grandcentrix.tray.AppPreferences(this.getApplicationContext());
                this.neStatePrefs = PreferenceManager2.getInstance(this.getApplicationContext());
                this.setupNeToggles();
                this.modulesLayout = ((LinearLayout)this.findViewById(R.id.modules_layout));
                this.emailButton = ((StyleableButton)this.findViewById(R.id.btn_home_email));
                this.emailButton.setOnClickListener(this);
                this.weatherButton = ((StyleableButton)this.findViewById(R.id.btn_home_weather));
                this.weatherButton.setOnClickListener(this);
                this.formsButton = ((StyleableButton)this.findViewById(R.id.btn_home_forms));
                this.formsButton.setOnClickListener(this);
                this.marlinWeatherButton = ((StyleableButton)this.findViewById(R.id.btn_home_marlinweather));
                this.marlinWeatherButton.setOnClickListener(this);
                this.alertButton = ((StyleableButton)this.findViewById(R.id.btn_home_alert));
                this.alertButton.setOnClickListener(this);
                this.developerModeIndicator = ((FrameLayout)this.findViewById(R.id.layout_activity_home_developer_mode_indicator));
                this.developerModeIndicator.setOnClickListener(new HomeDeveloperModeOpener(this));
                this.locationWarningLayout = ((FrameLayout)this.findViewById(R.id.layout_activity_home_location_warning));
                this.mapsButton = ((StyleableButton)this.findViewById(R.id.btn_home_maps));
                this.mapsButton.setOnClickListener(this);
                StyleableButton mFishRecoBtn = (StyleableButton)this.findViewById(R.id.btn_home_fish_recommendations);
                mFishRecoBtn.setOnClickListener(this);
                this.thailandFishingButton = ((StyleableButton)this.findViewById(R.id.btn_home_thailand_fishing));
                this.thailandFishingButton.setOnClickListener(this);
                this.signalStrengthIcon = ((ImageView) this.findViewById(R.id.img_home_thoriumSignalStrength));
                TextView signalSubtitle = (TextView) this.findViewById(R.id.txt_home_subheader_thoriumSignalStrength);
                // On IX models the signal strength icon and subtitle cannot be clicked, so the
                // communication settings cannot be opened from them.
                if(DialogUtils.isIxModel()) {
                        this.signalStrengthIcon.setClickable(false);
                        signalSubtitle.setClickable(false);
                }
                else {
                        signalSubtitle.setClickable(true);
                        signalSubtitle.setOnClickListener(this);
                        this.signalStrengthIcon.setOnClickListener(this);
                }
                this.internetStatusText = ((StyleableTextView) this.findViewById(R.id.txt_home_subheader_thoriumSignalInternet));
                this.internetStatusText.setClickable(true);
                this.internetStatusText.setOnClickListener(this);
                this.gpsIcon = ((ImageView) this.findViewById(R.id.img_home_thoriumSignalGPS));
                this.gpsIcon.setOnClickListener(this);
                this.internetIcon = ((ImageView) this.findViewById(R.id.img_home_thoriumSignalInternet));
                this.internetIcon.setOnClickListener(this);
                this.dataSignalIcon = ((ImageView) this.findViewById(R.id.img_home_thoriumSignalData));
                this.dataSignalIcon.setOnClickListener(this);
                this.gpsStatusText = ((StyleableTextView) this.findViewById(R.id.txt2_home_thoriumSignalGPS));
                this.gpsDateText = ((StyleableTextView) this.findViewById(R.id.txt_home_gpsDate));
                this.gpsTimeText = ((StyleableTextView) this.findViewById(R.id.txt_home_gpsTime));
                this.latitudeText = ((StyleableTextView) this.findViewById(R.id.txt_home_lat));
                this.longitudeText = ((StyleableTextView) this.findViewById(R.id.txt_home_long));
                this.sogText = ((StyleableTextView) this.findViewById(R.id.txt_home_sog));
                this.cogText = ((StyleableTextView) this.findViewById(R.id.txt_home_cog));
                this.thoriumStatusText = ((StyleableTextView) this.findViewById(R.id.txt_home_connected));
                // A restored status is redrawn at once, before the service reports a fresh one.
                if(bundle != null) {
                        this.connectionStatus = bundle.getInt(HomeActivity.CONNECTION_STATUS_STATE_KEY);
                        this.notifyThoriumStatus();
                }
                if(DialogUtils.isIxModel()) {
                        if(DialogUtils.isThoriumBuild()) {
                                this.getSupportActionBar().setTitle(R.string.title_activity_home_thoriumX);
                        }
                        TextView connectedLabel = (TextView) this.findViewById(R.id.txt_home_subheader_connected);
                        if(connectedLabel != null) {
                                connectedLabel.setText(R.string.iridium_network);
                        }
                }
                this.dateTimeWarningText=((TextView)this.findViewById(R.id.text_dateTime_warning));
                this.dateTimeWarningContainer=((RelativeLayout)this.findViewById(R.id.container_dateTime_warning));
                ((TextView)this.findViewById(R.id.text_action_dateTime_warning)).setOnClickListener(this);
                ((TextView)this.findViewById(R.id.text_action_dateTime_dismiss)).setOnClickListener(new DateTimeWarningDismissListener(this));
                // Only posts a redraw, so it runs after onCreate has finished setting up the
                // fields.
                this.refreshConnectionUi();
                this.permissionHelper.attachDialogListener();
                this.sharedPrefs = MultiProcessPreferences.getInstance(this.getApplicationContext());
                this.settingsStore = new AppPreferences(this.getApplicationContext());
                this.marlinWeatherPrefs = new WeatherPreferences(this.getApplicationContext());
                this.startFishingService();
                this.checkFirstRun(this.sharedPrefs);
                SubmissionDao.hideDuplicateForms(this);
                // -19 is both the default and the "nothing pending" marker. Any other stored
                // location mode is moved into UserSettings once, and the key is set back to -19.
                int locationMode = this.sharedPrefs.getInt(AppConstants.SETTINGS_USER_PREFERENCE_KEY, -19);
                if(locationMode != -19) {
                        UserSettings.getInstance(this.getApplicationContext()).setLocationMode(locationMode);
                        this.sharedPrefs.putInt(AppConstants.SETTINGS_USER_PREFERENCE_KEY, -19);
                }
                this.loadCachedGpsUi();
                AppLogger.debug(HomeActivity.TAG, "Thorium Id in Home Activity is  " + this.settingsStore.getThoriumId(""));
                // The client is created with this activity as the target of every listener
                // callback.
                this.cmClient = new CmServiceClient(this, 16);
                this.formConfigProperties = FormConfig.loadFormConfig();
                this.gpsLocator = new LocationHelper(this);
                if(HomeActivity.isMarlinPro) {
                        // On a build where isMarlinPro holds and demo mode is not available, a
                        // stored version of 0 hides and disables every module button and the
                        // internet indicator.
                        if(this.sharedPrefs.getInt(AppConstants.SHARED_PREF_VERSION_KEY, 0) == 0) {
                                if(!DemoMode.isDemoAvailable()) {
                                        AppLogger.debug(HomeActivity.TAG, "Marlin Pro first launch, all modules disabled");
                                        this.emailButton.setEnabled(false);
                                        this.emailButton.setVisibility(View.GONE);
                                        this.formsButton.setEnabled(false);
                                        this.formsButton.setVisibility(View.GONE);
                                        this.weatherButton.setEnabled(false);
                                        this.weatherButton.setVisibility(View.GONE);
                                        this.marlinWeatherButton.setEnabled(false);
                                        this.marlinWeatherButton.setVisibility(View.GONE);
                                        this.mapsButton.setEnabled(false);
                                        this.mapsButton.setVisibility(View.GONE);
                                        this.alertButton.setEnabled(false);
                                        this.alertButton.setVisibility(View.GONE);
                                        mFishRecoBtn.setEnabled(false);
                                        mFishRecoBtn.setVisibility(View.GONE);
                                        this.thailandFishingButton.setEnabled(false);
                                        this.thailandFishingButton.setVisibility(View.GONE);
                                        this.internetIcon.setVisibility(View.GONE);
                                        this.internetStatusText.setVisibility(View.GONE);
                                }
                        }
                }
                this.refreshDataDisplay();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                this.getMenuInflater().inflate(R.menu.activity_home, menu);
                return super.onCreateOptionsMenu(menu);
        }

        /**
         * The client is cleaned up and cleared before super, so callbacks that check for null skip
         * their work after this point.
         */
        @Override
        public void onDestroy() {
                if(this.cmClient != null) {
                        this.cmClient.cleanup();
                        this.cmClient = null;
                }

                super.onDestroy();
        }

        @Override
        public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
                this.permissionHelper.onDialogButtonClicked(which);
        }

        /**
         * Settings receives the GPS status text, under a key that is itself a string resource,
         * plus whether a positive thoriumId is known. Refresh mail either resets the timer at
         * once, when the dialog is turned off, or shows the dialog, whose confirmation calls
         * onRefreshConfirmed.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                switch(item.getItemId()) {
                        case R.id.menuItem_home_settings: {
                                if(this.hasWhitelistUpdate()) {
                                        new WhitelistUpdateTask(this).execute();
                                }

                                Intent intent = new Intent(this, SettingsActivity.class);
                                intent.putExtra(this.getString(R.string.text_home_signalgps), this.gpsStatusText.getText()
                                        .toString());
                                intent.putExtra(AppConstants.INTENT_EXTRA_THORIUM_AVAILABLE, this.thoriumId > 0);
                                AppLogger.debug(HomeActivity.TAG, "Home Activity setting extra: " + this.gpsStatusText.getText()
                                        .toString());
                                this.startActivity(intent);
                                return true;
                        }
                        case R.id.menu_counter: {
                                this.startActivity(new Intent(this, CounterActivity.class));
                                return true;
                        }
                        case R.id.menuItem_refresh_email: {
                                RssiSettings rssiSettings = new RssiSettings(this.getApplicationContext());
                                if(rssiSettings.isHideRefreshMailDialog()) {
                                        this.resetMailboxTimer();
                                }
                                else if(this.cmClient != null) {
                                        // The dialog is shown only while a client exists, because
                                        // confirming it uses the client.
                                        DialogUtils.showDialog(this.getSupportFragmentManager(), RefreshMailboxDialogFragment.newInstance(),
                                                "REFRESH_MAILBOX_TAG");
                                }
                                return true;
                        }
                        default: {
                                return super.onOptionsItemSelected(item);
                        }
                }
        }

        /**
         * Disconnects from the service and stops phone GPS updates. It saves the NE switch and
         * toggle states and cancels both pending runnables. onResume starts all of these again.
         */
        @Override
        protected void onPause() {
                if(this.cmClient.isConnected()) {
                        this.cmClient.disconnect();
                }

                this.gpsLocator.removeUpdates(this.locationListener);
                // neToggle is set together with neSwitch in setupNeToggles, so the switch check
                // covers both.
                if(this.neSwitch != null) {
                        this.neDebugPrefs.putBoolean("NE_DEBUG", this.neSwitch.isChecked());
                        this.neStatePrefs.setRegionEnabled("NE", this.neToggle.isChecked());
                }

                if(this.mHandler != null) {
                        this.mHandler.removeCallbacks(this.gpsRefreshRunnable);
                        this.mHandler.removeCallbacks(this.internetStatusRunnable);
                }

                super.onPause();
        }

        /**
         * Mail refresh is hidden on non-IX models. The counter item follows CounterUtils, so
         * calling supportInvalidateOptionsMenu reapplies both rules.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
                if(!DialogUtils.isIxModel()) {
                        menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
                }
                menu.findItem(R.id.menu_counter).setVisible(CounterUtils.isCounterEnabled(this));
                return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume() {
                super.onResume();
                // Outside demo mode the cached fields are used. In demo mode the current date and
                // time are shown with the stored or default values, then saved to the cache.
                if(!isDemoMode) {
                        this.loadCachedGpsUi();
                }
                else {
                        Date now = new Date();
                        this.setGpsFields(FormatUtils.formatDateWithOptions(this, now, false, true), FormatUtils.formatTime(now, false), this.settingsStore.getSpeedOverGround("0"), this.settingsStore.getCourseOverGround("228 (SW)"), this.settingsStore.getLatitude("14.6042 N"), this.settingsStore.getLongitude("120.9822 E"));
                        this.saveGpsFields();
                }

                // When the client is already connected, state is synced now. Otherwise connect()
                // leads to onConnected, which runs the same sync.
                if(!this.cmClient.isConnected()) {
                        this.cmClient.bindToService();
                }
                else {
                        this.syncThoriumState();
                }

                // true starts the repeating internet check, 30 seconds apart, until onPause
                // removes it.
                this.updateInternetStatus(true);
                this.updateGpsIcon();
                this.updateMessageAnimation();
                this.sharedPrefs = MultiProcessPreferences.getInstance(this.getApplicationContext());
                // The top icon is chosen again on every resume, so a weather alert raised while
                // away shows the "new" icon.
                if(this.marlinWeatherPrefs.getWeatherAlert()) {
                        this.marlinWeatherButton.setCompoundDrawables(null, this.newMarlinWeatherIcon, null, null);
                        this.marlinWeatherButton.invalidate();
                }
                else {
                        this.marlinWeatherButton.setCompoundDrawables(null, this.marlinWeatherIcon, null, null);
                        this.marlinWeatherButton.invalidate();
                }

                String storedThoriumId = this.settingsStore.getThoriumId("");
                // Only an empty stored id is replaced by the demo id, and only when demo mode is
                // on at run time.
                if((storedThoriumId.isEmpty()) && (DemoMode.isDemoModeEnabled(this))) {
                        storedThoriumId = "502015";
                }

                ((StyleableTextView)this.findViewById(R.id.txt_home_tid)).setText(storedThoriumId);
                // The modules are flattened here. The row layout is built again later from the
                // flat list.
                this.reorderModules();
                this.logPreferences();
                SubmissionDao.hideDuplicateForms(this);
                // The location alarm is rescheduled only when the configured interval differs from
                // the one onStart saved under "LocationCheck". A missing or non-numeric property
                // makes parseLong throw, which is caught and skips the reschedule.
                if(this.isLocationCheckEnabled()) {
                        try {
                                long currentInterval = this.sharedPrefs.getLong("LocationCheck", -1L);
                                long configuredInterval = Long.parseLong(this.formConfigProperties.getProperty(AppConstants.LOCATION_CHECK_INTERVAL_KEY));
                                if(configuredInterval != currentInterval) {
                                        AppLogger.debug(HomeActivity.TAG,"Location interval updated from "+currentInterval+" to "+configuredInterval);
                                        AlarmScheduler.scheduleRepeatingBroadcast(this,configuredInterval,true,AppConstants.LOCATION_ALARM_ACTION,LocationScheduledReceiver.class);
                                }
                        }
                        catch(NumberFormatException e) {
                                e.printStackTrace();
                        }
                }

                this.updateDeveloperModeIndicator();
                this.showDemoModeIndicator();
                this.supportInvalidateOptionsMenu();
        }

        @Override
        protected void onSaveInstanceState(Bundle bundle) {
                // Saves connectionStatus so onCreate can show it again before the service reports.
                super.onSaveInstanceState(bundle);
                bundle.putInt(HomeActivity.CONNECTION_STATUS_STATE_KEY, this.connectionStatus);
        }

        /**
         * Prepares the button icons, restores them to their normal state and runs the start-time
         * work: tutorial, config import, NE state and alarm scheduling.
         */
        @Override
        public void onStart() {
                super.onStart();
                // The original top drawables are captured only once, so later resets always return
                // to the real default icons and not to a "new" variant set earlier.
                if(this.emailIcon == null) {
                        this.emailIcon = this.emailButton.getCompoundDrawables()[1];
                }

                this.newEmailIcon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.clsa_btn_home_newemail);
                // setCompoundDrawables uses each drawable's current bounds, so every replacement
                // icon copies the bounds of the icon it stands in for. Empty bounds would draw
                // nothing.
                this.newEmailIcon.setBounds(this.emailIcon.getBounds());
                if(this.weatherIcon == null) {
                        this.weatherIcon = this.weatherButton.getCompoundDrawables()[1];
                }

                this.newWeatherIcon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.clsa_btn_home_newweather);
                this.newWeatherIcon.setBounds(this.weatherIcon.getBounds());
                if(this.marlinWeatherIcon == null) {
                        this.marlinWeatherIcon = this.marlinWeatherButton.getCompoundDrawables()[1];
                }

                this.newMarlinWeatherIcon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.clsa_btn_home_marlinweather);
                this.newMarlinWeatherIcon.setBounds(this.marlinWeatherIcon.getBounds());
                if(this.formsIcon == null) {
                        this.formsIcon = this.formsButton.getCompoundDrawables()[1];
                }

                this.newFormsIcon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.clsa_btn_home_newforms);
                this.newFormsIcon.setBounds(this.formsIcon.getBounds());
                if(this.mapsIcon == null) {
                        this.mapsIcon = this.mapsButton.getCompoundDrawables()[1];
                        // Both map icons take their bounds from the forms icon, so they draw at
                        // the forms icon's size.
                        this.mapsIcon.setBounds(this.formsIcon.getBounds());
                }

                this.newMapsIcon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.clsa_btn_home_new_mapzones);
                this.newMapsIcon.setBounds(this.formsIcon.getBounds());
                if(this.alertIcon == null) {
                        this.alertIcon = this.alertButton.getCompoundDrawables()[1];
                }

                this.alertPendingIcon = ContextCompat.getDrawable(this, R.drawable.clsa_btn_home_alert_pending_normal);
                this.alertSuccessIcon = ContextCompat.getDrawable(this, R.drawable.clsa_btn_home_alert_success_normal);
                this.alertFailedIcon = ContextCompat.getDrawable(this, R.drawable.clsa_btn_home_alert_failed_normal);
                this.alertPendingIcon.setBounds(this.alertIcon.getBounds());
                this.alertSuccessIcon.setBounds(this.alertIcon.getBounds());
                this.alertFailedIcon.setBounds(this.alertIcon.getBounds());
                // Every module button is reset to its normal icon on each start. onResume then
                // shows the weather alert icon again if the alert is still set.
                this.emailButton.setCompoundDrawables(null, this.emailIcon, null, null);
                this.weatherButton.setCompoundDrawables(null, this.weatherIcon, null, null);
                this.formsButton.setCompoundDrawables(null, this.formsIcon, null, null);
                this.mapsButton.setCompoundDrawables(null, this.mapsIcon, null, null);
                this.alertButton.setCompoundDrawables(null, this.alertIcon, null, null);
                this.marlinWeatherButton.setCompoundDrawables(null, this.marlinWeatherIcon, null, null);
                this.showTutorialIfNeeded();
                this.importConfigFiles();
                this.sharedPrefs = MultiProcessPreferences.getInstance(this.getApplicationContext());
                if(this.neSwitch != null) {
                        this.neSwitch.setChecked(this.neDebugPrefs.getBoolean("NE_DEBUG", false));
                        if(this.neToggle != null) {
                                this.neToggle.setChecked(this.neStatePrefs.isRegionEnabled("NE"));
                        }
                }

                if(this.isLocationCheckEnabled()) {
                        // 120000 ms (2 minutes) is used when the interval property is missing or
                        // cannot be parsed.
                        long interval = 120000L;
                        String configuredInterval = this.formConfigProperties.getProperty(AppConstants.LOCATION_CHECK_INTERVAL_KEY);
                        if(configuredInterval != null) {
                                try {
                                        interval = Long.parseLong(configuredInterval);
                                }
                                catch(NumberFormatException ignored) {
                                }
                        }

                        AlarmScheduler.scheduleRepeatingBroadcast(this,interval,false,AppConstants.LOCATION_ALARM_ACTION,LocationScheduledReceiver.class);
                        // Saved so that onResume can detect a changed interval and reschedule.
                        this.sharedPrefs.putLong("LocationCheck",interval);
                        AppLogger.debug(HomeActivity.TAG,"LocationCheck every "+this.sharedPrefs.getLong("LocationCheck",-1L)+" ms");
                }

                if(DialogUtils.isIxModel()) {
                        this.scheduleMailboxCheck();
                }

                // Triton beacons check data use every 240000 ms (4 minutes). For other beacon
                // types an alarm left over from earlier is cancelled.
                if(BeaconPreferences.getBeaconType(this) == ModemType.TRITON) {
                        AlarmScheduler.scheduleRepeatingBroadcast(this,240000L,false,AppConstants.DATA_CONSUMPTION_ALARM_ACTION,DataConsumptionPeriodicCheckingReceiver.class);
                }
                else if(AlarmScheduler.isBroadcastScheduled(this,AppConstants.DATA_CONSUMPTION_ALARM_ACTION)) {
                        AppLogger.info(HomeActivity.TAG,"Cancelling useless data consumption service alarm");
                        AlarmScheduler.cancelBroadcast(this,AppConstants.DATA_CONSUMPTION_ALARM_ACTION);
                }

                // Runs last, and only starts the cleaner when the cache is over the size limit.
                this.trimLargeCache();
        }

        /**
         * Does nothing until onCreate has looked up the layout. VISIBLE and GONE are the only two
         * states used.
         */
        final void setWarningVisible(boolean visible) {
                if(this.locationWarningLayout != null) {
                        if(visible) {
                                this.locationWarningLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                                this.locationWarningLayout.setVisibility(View.GONE);
                        }
                }
        }

        /**
         * Groups the visible FrameLayout modules, which sit directly under modulesLayout after
         * reorderModules, into horizontal rows added at the end of the layout. Hidden modules stay
         * where they were.
         */
        void rearrangeModules(boolean wide) {
                int perRow;
                List<View> modules = new ArrayList<>();
                if(wide) {
                        perRow = MODULES_PER_ROW_WIDE;
                }
                else {
                        perRow = MODULES_PER_ROW_NARROW;
                }

                int index;
                for(index = 0; index < this.modulesLayout.getChildCount(); ++index) {
                        View child = this.modulesLayout.getChildAt(index);
                        if(child instanceof FrameLayout && (child.getVisibility() == View.VISIBLE)) {
                                modules.add(child);
                        }
                }

                for(index = 0; index < modules.size(); ++index) {
                        this.modulesLayout.removeView(modules.get(index));
                }

                // Avoid a last row holding a single module
                if(wide) {
                        // Wide layout: an even count that is not a multiple of 3 uses rows of 2.
                        // Four modules give 2 and 2, six give 3 and 3, and five give 3 and 2.
                        if((modules.size() % 2 == 0) && modules.size() % perRow != 0) {
                                perRow = 2;
                        }
                }
                else {
                        // Narrow layout: the row size drops while the count leaves a remainder of
                        // 1. Five modules give 5 % 4 = 1, so 3, then 5 % 3 = 2, giving rows of 3
                        // and 2. Nine give rows of 3. Any count modulo 1 is 0, so the loop always
                        // stops.
                        while((modules.size() != 1) && modules.size() % perRow == 1) {
                                --perRow;
                        }
                }

                // The first row is a plain LinearLayout, which is horizontal by default and has no
                // margins. It is added even when there are no modules.
                this.modulesLayout.addView(new LinearLayout(this.getApplicationContext()), this.modulesLayout.getChildCount());
                int inRow = 0;
                index = 0;
                // Each module goes into the last child of modulesLayout, which is always the
                // newest row. A new margined row is appended whenever the current one holds perRow
                // modules.
                while(index < modules.size()) {
                        if(inRow >= perRow) {
                                this.modulesLayout.addView(this.createModuleRow(), this.modulesLayout.getChildCount());
                                inRow = 0;
                        }

                        ((ViewGroup)this.modulesLayout.getChildAt(this.modulesLayout.getChildCount() - 1)).addView(modules.get(index));
                        ++inRow;
                        ++index;
                }
        }

        /**
         * Shows the internet icon and label from two sources, device connectivity and the
         * service's network state. recursive reschedules the runnable.
         */
        void updateInternetStatus(boolean recursive) {
                AppLogger.debug(HomeActivity.TAG,"Update Internet and GPRS info. Recursive call : " + recursive);
                boolean internetAvailable = NetworkUtils.isNetworkAvailable(this);
                boolean gprsAvailable = this.networkState == NetworkState.NETWORK_AVAILABLE;
                if((internetAvailable) || (gprsAvailable)) {
                        this.internetIcon.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.icn_internet_active));
                        String status;
                        // Both available shows the combined label, GPRS alone shows the GPRS
                        // label, and internet alone shows the internet label.
                        if(gprsAvailable) {
                                if(internetAvailable) {
                                        status = this.getString(R.string.home_internet_signal_status_internet_gprs);
                                }
                                else {
                                        status = this.getString(R.string.home_internet_signal_status_gprs);
                                }
                        }
                        else {
                                status = this.getString(R.string.home_internet_signal_status_internet);
                        }

                        this.internetStatusText.setText(status);
                }
                else {
                        // When neither is available only the icon changes. The label keeps its
                        // last text.
                        this.internetIcon.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.icn_internet_disabled));
                }

                if(recursive) {
                        // 30000 ms is 30 seconds. onPause removes the pending runnable.
                        this.mHandler.postDelayed(this.internetStatusRunnable, 30000L);
                }
        }

        @Override
        public void onUpdateStarted() {
                this.showProgressDialog();
        }

        public void requestLocation() {
                if(this.cmClient != null) {
                        this.cmClient.requestLocation();
                }
        }

        @Override
        public void onFinish() {
                // Posts the refresh to the UI thread because this callback can come from a
                // background thread.
                this.runOnUiThread(new HomeRefreshRunnable(this));
        }

        @Override
        public void onRefreshConfirmed() {
                // The confirmation resets the timer only while a client exists, since the reset
                // requests diagnostics from it.
                if(this.cmClient != null) {
                        this.resetMailboxTimer();
                }
        }

        @Override
        public void onMarlinWeatherReceived(int status) {
                AppLogger.debug(HomeActivity.TAG,"onMarlinWeatherReceived "+status);
                // Only status 1 stores the weather flag. The redraw is posted for every status.
                if(status == 1) {
                        this.marlinWeatherPrefs.setMarlinWeather(true);
                }

                this.runOnUiThread(new ConditionalDrawableRunnable(this));
        }

        @Override
        public void onProgress(int sendingOrDownloading) {
                AppLogger.debug(HomeActivity.TAG,"status is "+sendingOrDownloading);
                // Bit 0 marks incoming and bit 1 outgoing. For example, 3 sets both, 2 sets only
                // outgoing and 0 clears both.
                this.incomingMessage = (sendingOrDownloading & 1) == 1;
                this.outgoingMessage = (sendingOrDownloading & 2) == 2;
                this.runOnUiThread(new HomeRefreshRunnable2(this));
        }

        /**
         * Formats the raw coordinates with the user's location mode. In demo mode an empty or "not
         * available" result is replaced by the demo coordinates. Otherwise an empty result shows
         * "not available".
         */
        void updateGpsText(String latitude, String longitude) {
                int locationMode = UserSettings.getInstance(this.getApplicationContext()).getLocationMode();
                String formattedLatitude = FormatUtils.formatCoordinate(latitude, locationMode);
                String formattedLongitude = FormatUtils.formatCoordinateSouthWest(longitude, locationMode);
                String notAvailable = this.getString(R.string.not_available_long);
                if(!TextUtils.isEmpty(formattedLatitude) && (!HomeActivity.isDemoMode || !formattedLatitude.equals(notAvailable))) {
                        this.latitudeText.setText(formattedLatitude);
                }
                else if(!HomeActivity.isDemoMode) {
                        this.latitudeText.setText(notAvailable);
                }
                else {
                        this.latitudeText.setText("14.6042 N");
                }

                if(!TextUtils.isEmpty(formattedLongitude) && (!HomeActivity.isDemoMode || !formattedLongitude.equals(notAvailable))) {
                        this.longitudeText.setText(formattedLongitude);
                }
                else if(!HomeActivity.isDemoMode) {
                        this.longitudeText.setText(notAvailable);
                }
                else {
                        this.longitudeText.setText("120.9822 E");
                }
        }

        /**
         * Finds the first silent alert, records its id and status and shows the matching icon.
         * Non-silent alerts before it with status 6 are moved to status 7, while alerts after it
         * are not looked at. With no silent alert, only those status changes happen.
         */
        public void handleAlerts(@NonNull ArrayList<Alert> alerts) {
                if(alerts.size() > 0) {
                        boolean found = false;
                        Alert silentAlert = null;
                        for(Alert alert : alerts) {
                                if(alert.isSilent()) {
                                        silentAlert = alert;
                                        found = true;
                                        break;
                                }

                                // For example, given [normal with status 6, silent with status 2],
                                // the first alert becomes status 7 and the silent one shows the
                                // status 1 or 2 icon.
                                if(alert.getAlertStatus() == 6) {
                                        AlertDb.setAlertStatusSeven(this, alert.getRowId());
                                }
                        }

                        if(!found) {
                                return;
                        }

                        this.alertId = silentAlert.getRowId();
                        this.alertType = silentAlert.getAlertStatus();
                        if(this.alertType == 6) {
                                this.showAlertStatusSix();
                        }
                        else if(this.alertType == 5) {
                                this.showAlertStatusFive();
                        }
                        else if(this.alertType != 1 && this.alertType != 2) {
                                if(this.alertType == 3) {
                                        this.showAlertStatusThree();
                                }
                        }
                        else {
                                this.showAlertStatusOneOrTwo();
                        }
                }
        }

        /**
         * Reads the stored version code, defaulting to -1, and stores the current one straight
         * away. A stored 0 is handled as a first run. A lower value goes to handleAppUpdate, and
         * an equal or higher one only enables the forms button.
         */
        private void checkFirstRun(MultiProcessPreferences prefs) {
                try {
                        int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                        int previousVersion = prefs.getInt(AppConstants.SHARED_PREF_VERSION_KEY, -1);
                        prefs.putInt(AppConstants.SHARED_PREF_VERSION_KEY, versionCode);
                        if(previousVersion == 0) {
                                AppLogger.debug(HomeActivity.TAG, "First run, call form processing service");
                                if(HomeActivity.isDemoMode) {
                                        this.setDefaultVesselSettings();
                                }

                                // The first run copies assets without copying forms, and returns
                                // before the upgrade check.
                                new AssetCopyTask(this.formsButton, false).execute();
                                return;
                        }

                        // A missing key, -1, also takes this branch. For example, a stored 170
                        // with a current 180 calls handleAppUpdate(170, 180).
                        if(previousVersion < versionCode) {
                                this.handleAppUpdate(previousVersion, versionCode);
                                return;
                        }

                        AppLogger.debug(HomeActivity.TAG, "Same app version: " + versionCode);
                        this.formsButton.setEnabled(true);
                }
                catch(PackageManager.NameNotFoundException e) {
                        AppLogger.errorWithStackTrace(HomeActivity.TAG, "Unable to get app version! ", e);
                        this.formsButton.setEnabled(true);
                }
        }

        /**
         * True only for existing plain files whose names end in ".zone". Null and directories are
         * rejected.
         */
        static boolean isZoneFile(File file) {
                return file != null && (file.isFile()) && (file.getName().endsWith(".zone"));
        }

        /**
         * Rewrites the config's form titles to the given version. For each key starting with
         * "title" that contains an old version, the version is replaced, "Longfin " is removed and
         * "Power Down -" becomes "Power Down In Port -". Titles without an old version keep those
         * phrases.
         */
        private void updateNeFormsVersion(String version) {
                AppLogger.debug(HomeActivity.TAG, "Updating NE forms to v" + version + " in formconfig");
                String[] oldVersions = new String[]{"13.2", "14"};
                Properties properties = FormConfig.loadFormConfig();
                for(String key : properties.stringPropertyNames()) {
                        if(!key.startsWith("title")) {
                                continue;
                        }

                        // "13.2" is tried before "14", and the loop breaks on the first match, so
                        // a title containing both only has "13.2" replaced.
                        for(String oldVersion : oldVersions) {
                                String title = properties.getProperty(key);
                                if(!title.contains(oldVersion)) {
                                        continue;
                                }

                                properties.setProperty(key, title.replace(oldVersion, version).replace("Longfin ", "").replace("Power Down -", "Power Down In Port -"));
                                break;
                        }
                }

                // A write failure is only logged, and the config file keeps its previous titles.
                try {
                        FormConfig.storeProperties(properties, AppConstants.FORM_CONFIG_PROPERTIES_FILE);
                }
                catch(IOException e) {
                        AppLogger.errorWithStackTrace(HomeActivity.TAG, "Cannot update formProperties file", e);
                }
        }

        @Override
        public void onConnected() {
                AppLogger.debug(HomeActivity.TAG,"cmConnected");
                // Binding in onResume ends here, running the same sync a connected client gets
                // there directly.
                this.syncThoriumState();
        }

        @Override
        protected void handleWeatherAlert(Intent intent) {
                super.handleWeatherAlert(intent);
                // After the base class handles the alert, the button shows the "new" weather icon.
                // onStart must have created that icon with its bounds first.
                this.marlinWeatherButton.setCompoundDrawables(null, this.newMarlinWeatherIcon, null, null);
                this.marlinWeatherButton.invalidate();
        }

        /**
         * Gathers one location report into a task posted to the UI thread, so onLocationUpdate can
         * call it from any thread.
         */
        private void updateLocationUi(boolean locationValid, String date, String time, int currentThoriumId, String latitude, String longitude,
                float speed, int heading) {
                this.runOnUiThread(new LocationUpdateTask(this, locationValid, date, time, currentThoriumId, latitude, longitude, speed, heading));
        }

        /**
         * True when the name matches one of the seven config or update file names. Null gives
         * false.
         */
        static boolean isConfigFileName(File file) {
                if(file == null) {
                        return false;
                }

                String name = file.getName();
                return name.equals(AppConstants.FORM_CONFIG_PROPERTIES_FILE) || name.equals(AppConstants.TCPIP_CONFIG_PROPERTIES_FILE)
                        || name.equals(AppConstants.NDBC_NWS_WEATHER_FILE) || name.equals(AppConstants.NOAA_FORECAST_ZONES_FILE)
                        || name.equals(AppConstants.BOOK_UPDATE_CONTACTS_FILE) || name.equals(AppConstants.WHITELIST_UPDATE_CONTACTS_FILE)
                        || name.equals(AppConstants.CANADA_FORECAST_ZONES_FILE);
        }

        @Override
        public void onDisconnected() {
                AppLogger.debug(HomeActivity.TAG,"cmDisconnected");
        }

        @Override
        public void onBundleEvent(int status, int thoriumId, Bundle data) {
                // Each bundle event asks a connected client for a new sending status. The id is
                // stored even when it is 0.
                if(this.cmClient != null && (this.cmClient.isConnected())) {
                        this.cmClient.requestSendingStatus();
                }

                this.thoriumId = thoriumId;
        }

        /**
         * Stores the status, keeps the RSSI on IX models only and saves a positive id to settings.
         * It then posts the status redraw.
         */
        @Override
        public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
                AppLogger.debug(HomeActivity.TAG,"thoriumStatusReport - Status: " + status + " - RSSI: " + rssi + " - ThoriumId: " + thoriumId);
                if(device != null) {
                        AppLogger.debug(HomeActivity.TAG,"Device: " + device.getAddress());
                }

                // Precedence makes this (non-zero status on a non-IX model) or no valid device id.
                // Either case falls back to the phone GPS. Otherwise the id is kept and the
                // position is requested; its report schedules the next status request.
                if(status != 0 && !DialogUtils.isIxModel() || thoriumId <= 0) {
                        // For example, a non-IX report with status 1 and id 42 takes this branch:
                        // the phone GPS starts and the id is saved to settings, but the thoriumId
                        // field is not updated here.
                        this.startGpsListening();
                        this.refreshConnectionUi();
                }
                else {
                        this.thoriumId = thoriumId;
                        if(this.cmClient != null && this.cmClient.isConnected()) {
                                this.cmClient.requestLocation();
                        }
                }

                this.connectionStatus = status;
                if(DialogUtils.isIxModel()) {
                        this.signalRssi = rssi;
                }

                // A connected status clears both transfer flags and resets the message icon, and
                // tells a registered idling resource that the screen has settled.
                if(this.connectionStatus == STATUS_CONNECTED) {
                        FeatureFlag resource = this.idlingResource;
                        if(resource != null) {
                                resource.setEnabled(false);
                        }

                        this.incomingMessage = false;
                        this.outgoingMessage = false;
                        this.runOnUiThread(new MessageIconResetRunnable(this));
                }

                if(thoriumId > 0) {
                        this.settingsStore.setThoriumId(thoriumId);
                }

                this.notifyThoriumStatus();
        }

        @Override
        public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi,
                boolean systemDateCorrect) {
                AppLogger.debug(HomeActivity.TAG,"thoriumLocationReport - RSSI : " + rssi);
                // IX models without regular position reporting keep their RSSI. With data, the
                // RSSI is stored and phone GPS stops. Without data, phone GPS starts and the RSSI
                // becomes -1.
                if(DialogUtils.isIxModel() && !new RssiSettings(this).isRegularPositionReporting()) {
                        if(!DialogUtils.isIxModel()) {
                                this.signalRssi = rssi;
                        }
                }
                else if(dataAvail) {
                        this.signalRssi = rssi;
                        this.gpsLocator.removeUpdates(this.locationListener);
                }
                else {
                        this.startGpsListening();
                        this.signalRssi = -1;
                }

                this.notifyThoriumStatus();
                Date reportDate;
                // Only demo mode replaces a missing report date with now. Otherwise a null date
                // leaves the date and time as null and skips the date check.
                if(date == null && isDemoMode) {
                        reportDate = new Date();
                }
                else {
                        reportDate = date;
                }

                String formattedDate;
                String formattedTime;
                if(reportDate != null) {
                        formattedDate = FormatUtils.formatDateWithOptions(this.getApplicationContext(), reportDate, false, true);
                        formattedTime = FormatUtils.formatTime(reportDate, false);
                }
                else {
                        formattedDate = null;
                        formattedTime = null;
                }

                this.updateLocationUi(dataAvail, formattedDate, formattedTime, this.thoriumId, lat, lon, speed, heading);
                // The date is checked on the first dated report and then whenever a report is over
                // an hour past the stored check. With a last check at 10:00, a report at 11:30 is
                // 5400000 ms later, so it is checked and becomes the new reference.
                if(reportDate != null && (this.firstGpsUpdate || this.isAnHourPastLastCheck(reportDate))) {
                        this.firstGpsUpdate = false;
                        this.settingsStore.setLastSystemDateCheck(reportDate);
                        if(!systemDateCorrect) {
                                this.showDateDesyncWarning();
                        }
                        else {
                                this.refreshConnectionUi();
                        }
                }

                // The refresh is moved to after this report: 120000 ms on non-IX models and 30000
                // ms on IX models. This keeps one pending copy.
                this.mHandler.removeCallbacks(this.gpsRefreshRunnable);
                int delay = !DialogUtils.isIxModel() ? 120000 : 30000;
                this.mHandler.postDelayed(this.gpsRefreshRunnable, delay);
        }

        /**
         * 3600000 ms is one hour. With no stored check, getLastSystemDateCheck returns now, so a report
         * dated now or earlier never passes.
         */
        private boolean isAnHourPastLastCheck(Date date) {
                return date.getTime() - this.getLastSystemDateCheck().getTime() > 3600000;
        }

        /**
         * Writes fixed demo values, with null coordinates replaced by the demo defaults, and shows
         * the connected state, but only when demo mode is enabled at run time. It returns whether
         * it wrote anything, so callers know to skip their own updates.
         */
        private boolean showDemoDataOrNull(@Nullable String latitude, @Nullable String longitude) {
                if(DemoMode.isDemoModeEnabled(this)) {
                        Date now = new Date();
                        String date = FormatUtils.formatDateWithOptions(this, now, false, true);
                        String time = FormatUtils.formatTime(now, false);
                        this.gpsDateText.setText(date);
                        this.gpsTimeText.setText(time);
                        this.cogText.setText("101 (E)");
                        this.latitudeText.setText(latitude == null ? "14.6042 N" : latitude);
                        this.longitudeText.setText(longitude == null ? "120.9822 E" : longitude);
                        this.sogText.setText("1 Knot");
                        this.signalStrengthIcon.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.icn_satellite_4_bars));
                        this.thoriumStatusText.setText(this.getResources().getString(R.string.text_home_status_connected));
                        this.thoriumStatusText.setTextColor(ContextCompat.getColor(this.getApplicationContext(), android.R.color.holo_green_light));
                        ((StyleableTextView)this.findViewById(R.id.txt_home_tid)).setText("502015");
                        return true;
                }
                return false;
        }

        /**
         * Formats the date into separate date and time strings, then goes through setGpsFields and
         * its demo check.
         */
        public void setGpsFieldsFromDate(Date date, String speed, String course, String latitude, String longitude) {
                this.setGpsFields(FormatUtils.formatDateWithOptions(this, date, false, true), FormatUtils.formatTime(date, false), speed, course, latitude, longitude);
        }

        /**
         * In demo mode the demo data replaces all given values. A numeric speed such as "3.5" is
         * formatted through getSpeedInfo. Text that does not parse, such as the "not available"
         * string or an already formatted speed, is shown unchanged.
         */
        public void setGpsFields(String date, String time, String speed, String course, String latitude, String longitude) {
                if(!this.showDemoDataIfEnabled()) {
                        this.gpsDateText.setText(date);
                        this.gpsTimeText.setText(time);
                        this.cogText.setText(course);
                        this.latitudeText.setText(latitude);
                        this.longitudeText.setText(longitude);
                        try {
                                this.sogText.setText(FormatUtils.getSpeedInfo(this, Float.parseFloat(speed)).text);
                        }
                        catch(NumberFormatException e) {
                                this.sogText.setText(speed);
                        }
                }
        }

        @Override
        public void onThoriumError(int code, String message) {
                AppLogger.error(HomeActivity.TAG,"THORIUM ERROR:  MESSAGE: " + message + " CODE: " + code);
        }

        @Override
        public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
                AppLogger.debug(HomeActivity.TAG, "onRequestUpdated");
                // A failed (status 2) submission of type 6 shows a blocking dialog, unless the
                // message is the form-size one. The confirm listener gets both the CM id and the
                // client id. Errors from show(), such as when the window is gone, are ignored.
                if((status == 2) && !AppConstants.EFORM_SIZE_OVER_2KB_MESSAGE.equals(message) && (type == 6)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.form_submission_failure_dialog_title);
                        builder.setMessage(message).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                .setNegativeButton(R.string.form_submission_failure_dialog_negative, new CancelDialogListener2(
                                this)).setPositiveButton(R.string.form_submission_failure_dialog_positive, new ConfirmClickListener(
                                this, cmId, clientId));
                        AlertDialog dialog = builder.create();
                        try {
                                dialog.show();
                        }
                        catch(Exception ignored) {
                        }
                }
                else if(type == 18) {
                        Alert alert = AlertDb.getAlertByClientId(this, clientId);
                        if(alert == null) {
                                alert = AlertDb.getMessageByClientId(this, clientId);
                        }

                        if((alert != null) && alert.getAlertStatus() != 5) {
                                // The database is updated for every mapped status, but icons
                                // appear only for alerts that are both silent and normal.
                                boolean notify = (alert.isSilent()) && (alert.isNormal());
                                // Incoming status maps to stored status as follows: 0 to 1, 1 to
                                // 2, 2 to 6, 4 to 5 and 5 to 3. Statuses 0 and 1 leave alertType
                                // unchanged, and any other incoming status, such as 3, changes
                                // nothing.
                                switch(status) {
                                        case 0: {
                                                AlertDb.updateStatusByType(this, alert, clientId, cmId, 1);
                                                if(notify) {
                                                        this.showAlertStatusOneOrTwo();
                                                }

                                                break;
                                        }
                                        case 1: {
                                                AlertDb.updateStatusByType(this, alert, clientId, cmId, 2);
                                                if(notify) {
                                                        this.showAlertStatusOneOrTwo();
                                                }

                                                break;
                                        }
                                        case 2: {
                                                AlertDb.updateStatusByType(this, alert, clientId, cmId, 6);
                                                if(notify) {
                                                        this.alertType = 6;
                                                        this.showAlertStatusSix();
                                                }

                                                break;
                                        }
                                        case 4: {
                                                AlertDb.updateStatusByType(this, alert, clientId, cmId, 5);
                                                if(notify) {
                                                        this.alertType = 5;
                                                        this.showAlertStatusFive();
                                                }

                                                break;
                                        }
                                        case 5: {
                                                AlertDb.updateStatusByType(this, alert, clientId, cmId, 3);
                                                this.updateSecondaryAlert(alert);
                                                if(notify) {
                                                        this.alertType = 3;
                                                        this.showAlertStatusThree();
                                                }

                                                break;
                                        }
                                }
                        }
                }
        }

        /**
         * For a message type of 1, the alert named by its start reference is set to status 4
         * unless it already has that status. A missing referenced alert is skipped.
         */
        private void updateSecondaryAlert(Alert parentAlert) {
                if(parentAlert.getMessageType() == 1) {
                        Alert startAlert = AlertDb.getAlertById(this, parentAlert.getStartRefId());
                        if((startAlert != null) && startAlert.getAlertStatus() != 4) {
                                AlertDb.updateStatusByType(this, startAlert, startAlert.getClientId(), startAlert.getCmId(), 4);
                        }
                }
        }

        @Override
        public void onNetworkStateChanged(NetworkState networkState) {
                // Stored for updateInternetStatus and passed to ActivationUtils before the loading
                // indicator is turned off on the UI thread.
                this.networkState = networkState;
                ActivationUtils.setActivationStatus(this, networkState);
                this.runOnUiThread(new DisableHomeLoadingRunnable(this));
        }

        @Override
        public void onEmailReceived(EmailMessage emailMessage) {
                // Only posts a button icon change. The message itself is not used here.
                this.runOnUiThread(new RightDrawableRunnable(this));
        }

        @Override
        public void onItemSaved(long weatherId, String forecast) {
                this.runOnUiThread(new LeftDrawableAltRunnable(this));
        }

        @Override
        public void onPathSelected(String fileName) {
                AppLogger.debug(HomeActivity.TAG,"File received: "+fileName);
                // A received file may be a config file, so the import runs again and refreshes the
                // button states.
                this.importConfigFiles();
        }

        /**
         * Chooses the upgrade work by build type and versions, then always runs AssetCopyTask.
         * Demo mode never copies forms and only sets vessel defaults when no earlier version was
         * stored.
         */
        private void handleAppUpdate(int previousVersion, int newVersion) {
                boolean copyForms;
                AppLogger.debug(HomeActivity.TAG,"New app, updating: "+previousVersion+" to "+newVersion);
                if(HomeActivity.isDemoMode) {
                        if(previousVersion==-1) {
                                this.setDefaultVesselSettings();
                        }
                        copyForms=false;
                }
                else if(!HomeActivity.isMarlinPro || previousVersion>=265) {
                        // The counter is disabled only when the new
                        // version is below 178 and the old one was 176 or lower. The options menu
                        // is rebuilt so the counter item hides.
                        if(newVersion>=NE_FORMS_UPDATE_VERSION) {
                                this.updateNeFormsVersion("15");
                        }
                        else if(previousVersion<=COUNTER_MAX_LEGACY_VERSION) {
                                CounterUtils.setCounterEnabled(this,false);
                                this.supportInvalidateOptionsMenu();
                        }
                        copyForms=true;
                }
                else {
                        copyForms=false;
                }

                new AssetCopyTask(this.formsButton, copyForms).execute();
        }

        @Override
        public void onMailboxCheckStatus(IrdSvcReturnCode status) {
                AppLogger.info(HomeActivity.TAG,"Mailbox check response status"+status);
                String message;
                // Three codes count as success: OK, a check already pending and a request period
                // that is too short. Any other code, including null, shows the error text followed
                // by the status.
                if((status==IrdSvcReturnCode.IRID_SVC_RET_OK)||(status==IrdSvcReturnCode.IRID_SVC_RET_MAILBOX_CHECK_ALREADY_PENDING)||(status==IrdSvcReturnCode.IRID_SVC_RET_MAILBOX_CHECK_REQUEST_PERIOD_TOO_SHORT)) {
                        message=this.getString(R.string.mailbox_check_ok);
                }
                else {
                        if(status!=null) {
                                message = this.getString(R.string.mailbox_check_error)+" "+status;
                        }
                        else {
                                message = this.getString(R.string.mailbox_check_error)+" : null";
                        }

                        AppLogger.error(HomeActivity.TAG,"Error while checking mailbox -> status : "+status);
                }

                if(!TextUtils.isEmpty(message)) {
                        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * Lets tests swap in a client. The old client is replaced without cleanup.
         */
        @VisibleForTesting
        public void setCmClient(CmServiceClient cmClient) {
                this.cmClient = cmClient;
        }

        @Override
        protected void initPermissionHelper() {
        }

        /**
         * This screen does not react to these listener callbacks.
         */
        @Override
        public void onDeviceEvent(int event, BluetoothDevice device) {
        }

        @Override
        public void onFormIdChanged(long recommendationId) {
        }

        @Override
        public void onChannelCounters(ChannelCounters counters) {
        }

        @Override
        public void onRepeatedPdrSettings(boolean enabled, int frequency) {
        }

        @Override
        public void onThoriumXRealValues(boolean boundToService, int rssi, long runningTime, boolean modemOn, long lastGpsTime) {
        }

        @Override
        public void onRepeatedPdrStatus(IrdSvcReturnCode status) {
        }

        @Override
        public void onThoriumXCompatibility(boolean compatible, int serviceVersion) {
        }

        /**
         * Public and static so the fragment manager can recreate it without an activity instance.
         * Cancelling it cancels the forms task through the host, which must be a HomeActivity for
         * the cast to work.
         */
        public static class UpdateProgressDialogFragment extends DialogFragment {
                @Override
                public void onCancel(DialogInterface dialog) {
                        ((HomeActivity)this.getActivity()).cancelFormsTask();
                }

                @Override
                @NonNull
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // An indeterminate progress dialog, because FormUpdateTask reports no
                        // progress amount to this screen.
                        ProgressDialog mDialog = new ProgressDialog(this.getActivity());
                        mDialog.setIndeterminate(true);
                        mDialog.setTitle(R.string.update_progress_title);
                        return mDialog;
                }
        }
}
