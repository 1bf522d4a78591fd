/*
 * Shows the logo for two seconds, asks for permissions, then opens the home or registration screen
 * and finishes. Where DialogUtils.isIxModel() is true, onResume binds a CmServiceClient and
 * onConnected asks for comm status. On those models the delay starts only when
 * onThoriumXCompatibility reports a compatible service; otherwise a dialog is shown. Other models
 * start the delay directly in onResume. When the delayed message arrives, SplashHandler requests
 * all permissions; if it cannot go on yet, onRequestPermissionsResult continues once the helper
 * accepts the result.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.ui.fragment.CantConnectIridiumDialogFragment;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.util.Date;

import org.raltalor.collect.android.Collect;

/**
 * Splash screen with the application logo, displayed when the application is launched.
 */
public class SplashscreenActivity extends BaseActivity implements ServiceCallbacks.ConnectionListener, ServiceCallbacks.IridiumListener, PermissionHelper.PermissionListener {


    /**
     * Delay that will be used.
     */
    private static final int SPLASH_DELAY_MILLIS = 2000;
    /** Message which is sent in order to proceed on next activity. */
    private static final int SPLASH_TIMEOUT_MSG = 1;
    /** Used to create a specific {@link Handler} class just for splash screen messages. */
    private SplashHandler splashHandler;

    /**
     * Tag for logs.
     */
    private static final String TAG = SplashscreenActivity.class.getSimpleName();

    /**
     * Used only where isIxModel() is true: replaced on each resume, disconnected on pause and
     * cleaned up in onDestroy.
     */
    private CmServiceClient mailboxSync;

    @Override
    public void onBackPressed() {
        // Back is ignored unless the isNonRegulatoryVersion flag is set, so on other builds the
        // user cannot leave the splash screen early.
        if (getResources().getBoolean(R.bool.isNonRegulatoryVersion)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this call must stay ahead
        // of it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        // display correct logo
        ImageView splashScreeLogo = (ImageView) findViewById(R.id.image_splash);
        if (DialogUtils.isCompatibleBuild()) {
            splashScreeLogo.setImageResource(R.drawable.img_splash_logo2);
        } else {
            if (DialogUtils.isIxModel()) {
                splashScreeLogo.setImageResource(R.drawable.img_splash_logo_thoriumx);
            } else {
                splashScreeLogo.setImageResource(R.drawable.img_splash_logo);
            }
        }
        splashHandler = new SplashHandler();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void initPermissionHelper() {
        // NOP: permissions are requested by the splash handler once the delay has elapsed
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        permissionHelper.detach();
        if(mailboxSync != null) {
            mailboxSync.cleanup();
        }
    }

    @Override
    protected void onPause() {
        // Removing the queued message keeps a pause inside the two-second window from opening the
        // next screen; onResume schedules a fresh delay.
        splashHandler.removeMessages(SPLASH_TIMEOUT_MSG);
        if (DialogUtils.isIxModel()) {
            if (mailboxSync != null && mailboxSync.isConnected()) {
                mailboxSync.disconnect();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only when the helper accepts the result are the ODK directories created and the next
        // screen opened; otherwise the splash screen stays.
        if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            Collect.createODKDirs(this);
            openNextScreen();
        }
    }

    @Override
    protected void onResume() {
        if (DialogUtils.isIxModel()) {
            if (mailboxSync != null) {
                // The old client is cleaned up before a new one is bound, so only one client is
                // held at a time.
                mailboxSync.cleanup();
            }
            mailboxSync = new CmServiceClient(this, 0);
            mailboxSync.bindToService();
        } else {
            scheduleSplashTimeout();
        }
        super.onResume();
    }

    @Override
    public void onConnected() {
        if (mailboxSync != null) {
            mailboxSync.requestCommStatus();
        }
    }

    @Override
    public void onThoriumXCompatibility(boolean compatible, int serviceVersion) {
        // Only a compatible service starts the splash delay; with an incompatible one the dialog
        // is shown and nothing here advances the flow.
        if (compatible) {
            scheduleSplashTimeout();
        } else {
            DialogUtils.showDialog(getSupportFragmentManager(),
                    CantConnectIridiumDialogFragment.newInstance(serviceVersion),
                    "cantConnectToThoriumXServiceIncompatibleVersionDialog");
        }
    }

    /**
     * Enable bluetooth when the permission has been given.
     */
    private void enableBluetooth() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetooth is switched on only where isIxModel() is false, an adapter exists and it is
        // currently off; a toast then tells the user.
        if (!DialogUtils.isIxModel() && mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            Toast.makeText(getApplicationContext(), R.string.splashscreen_toast_bluetooth_enabled, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Open the registration page or other specific activity (home page...) when the timeout is passed.
     */
    private void openNextScreen() {
        // Either flag goes straight to HomeActivity without checking registration or enabling
        // Bluetooth.
        if (getResources().getBoolean(R.bool.avoidRegistration) || DemoMode.isDemoModeEnabled(this)) {
            // Go directly to the home screen when registration is skipped or in demo mode.
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            // Checks whether the registration step is done already.
            if (DialogUtils.isRegistrationComplete(this.getApplicationContext())) {
                // Both registration branches enable Bluetooth before starting the next activity.
                enableBluetooth();
                startActivity(new Intent(SplashscreenActivity.this, HomeActivity.class));
            } else {
                enableBluetooth();
                startActivity(new Intent(this, RegistrationActivity.class));
            }
        }

        // Finishing takes the splash screen off the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    /**
     * Used to schedule a new message to display next activity (registration or home).
     */
    private void scheduleSplashTimeout() {
        // Each call queues one message. onPause and SplashHandler remove pending ones by their
        // what code.
        Message message = new Message();
        message.what = SPLASH_TIMEOUT_MSG;
        splashHandler.sendMessageDelayed(message, SPLASH_DELAY_MILLIS);
    }

    /**
     * Left empty: the splash flow reacts only to onConnected and onThoriumXCompatibility.
     */
    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode status) {

    }

    @Override
    public void onRepeatedPdrStatus(IrdSvcReturnCode status) {

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
    }

    /**
     * Handler used in order to proceed to next activity.
     */
    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SPLASH_TIMEOUT_MSG) {
                // The || stops early, so requestAllPermissions is skipped while a rationale is
                // shown. In either case pending timeouts are dropped and the flow waits for
                // onRequestPermissionsResult.
                if (permissionHelper.isRationaleShown() || !permissionHelper.requestAllPermissions()) {
                    removeMessages(SPLASH_TIMEOUT_MSG);
                    return;
                }
                openNextScreen();
            }
        }

    }

    @Override
    public void onChannelCounters(app.iridium.model.impl.ChannelCounters counters) {

    }

    @Override
    public void onNetworkStateChanged(app.iridium.model.impl.NetworkStatus.NetworkState networkState) {
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onRepeatedPdrSettings(boolean enabled, int frequency) {
    }

    @Override
    public void onThoriumXRealValues(boolean boundToService, int rssi, long runningTime, boolean modemOn, long lastGpsTime) {
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

    }

}
