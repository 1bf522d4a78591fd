/*
 * Base activity that holds behaviour shared by the app's screens. It keeps a weather-alert
 * receiver registered from onCreate to onDestroy and a dialog-event receiver registered from
 * onResume to onPause. It also offers progress, toast and snackbar helpers and handles the
 * permission helper's callbacks. The isPaused flag is set in onCreate and onPause and cleared in
 * onResume; it decides whether a weather alert shows its dialog at once or is held in
 * pendingWeatherDialog until the next resume. Permanently denied permissions are likewise stored
 * and reported on the next resume.
 */
package com.belvaren.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.belvaren.AppConstants;
import com.belvaren.cm.service.CMService;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.permission.dialog.CustomDialogFragment;
import com.belvaren.ui.fragment.WeatherAlertDialogFragment;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Subclasses get their permission requests started in onCreate through initPermissionHelper, which
 * they may override.
 */
public abstract class BaseActivity extends AppCompatActivity implements PermissionHelper.PermissionListener, CustomDialogFragment.DialogCallbacks.PositiveButtonListener {
    static final String TAG = "BaseActivity";
    protected WeatherAlertReceiver weatherAlertReceiver;
    protected boolean isPaused;
    protected boolean pendingWeatherDialog;
    protected PermissionHelper permissionHelper;
    private ProgressDialog progressDialog;
    /**
     * Filled when permissions are permanently denied; onResume shows the required-permission
     * dialog for this list once and then clears it.
     */
    private List<String> deniedPermissions;
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired, because
     * unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver eventReceiver = new ActionBroadcastReceiver(this);

    private class WeatherAlertReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the context that delivers the broadcast is a BaseActivity.
            if (BaseActivity.class.isInstance(context)) {
                ((BaseActivity) context).handleWeatherAlert(intent);
            }
        }
    }

    private void showWeatherDialog() {
        // The flag is cleared before showing, so a later onResume does not show the dialog a
        // second time. The alert flag is also saved to weather preferences, and the dialog cannot
        // be cancelled by the user.
        this.pendingWeatherDialog = false;
        new WeatherPreferences(getApplicationContext()).setWeatherAlert(true);
        DialogFragment dialog = WeatherAlertDialogFragment.newInstance();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), WeatherAlertDialogFragment.TAG);
    }

    public void hideProgress() {
        // Does nothing if there is no dialog or it is already hidden; after dismissing, the
        // reference is dropped so that showProgress builds a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    protected void initPermissionHelper() {
        this.permissionHelper.requestAllPermissions();
    }

    protected void handleWeatherAlert(Intent intent) {
        // While paused, the alert is only recorded; onResume shows the dialog later.
        boolean paused = this.isPaused;
        if (!paused) {
            showWeatherDialog();
        } else if (paused) {
            this.pendingWeatherDialog = true;
        }
    }

    @Override
    public void onPermissionDenied(@NonNull List<String> permissions) {
        AppLogger.debug(TAG, "onPermissionDenied: " + permissions);
        Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_SHORT).show();
        // A plain denial is followed by the rationale snackbar, which carries a retry action.
        onPermissionExplanationNeeded(permissions);
    }

    @Override
    public void onPermissionPermanentlyDenied(@NonNull List<String> permissions) {
        AppLogger.debug(TAG, "Permission definitely denied: " + permissions);
        this.deniedPermissions = permissions;
        // Only stores the list here; the dialog waits until onResume.
        this.permissionHelper.setRationaleShown(true);
    }

    @Override
    public void onPermissionGranted(@NonNull List<String> permissions) {
        AppLogger.debug(TAG, "onPermissionGranted: " + permissions);
    }

    public void showProgress(String message) {
        // A new dialog is built unless one is already showing, in which case only its message
        // changes; the user can never cancel it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    public void showProgress(int messageId) {
        showProgress(getString(messageId));
    }

    public void showLongToast(@StringRes int messageId) {
        showToast(getString(messageId), Toast.LENGTH_LONG);
    }

    public void showShortToast(int messageId) {
        showToast(getString(messageId), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every activity result is passed to the permission helper and stops the kiosk service,
        // which is started before the settings screens are opened.
        this.permissionHelper.onActivityResult(requestCode);
        KioskUtils.stopKioskService(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        IntentFilter intentFilter = new IntentFilter(AppConstants.MARLIN_WEATHER_ALERT_ACTION);
        this.weatherAlertReceiver = new WeatherAlertReceiver();
        registerReceiver(this.weatherAlertReceiver, intentFilter);
        // The activity starts out paused and onResume clears the flag, so any alert that arrives
        // before the first resume is deferred.
        this.isPaused = true;
        this.pendingWeatherDialog = false;
        this.permissionHelper = new PermissionHelper(this);
        // The helper must exist before this call, which requests all permissions at once.
        initPermissionHelper();
    }

    @Override
    protected void onDestroy() {
        if (weatherAlertReceiver != null) {
            unregisterReceiver(weatherAlertReceiver);
            this.weatherAlertReceiver = null;
        }
        super.onDestroy();
        this.permissionHelper.detach();
    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialogInterface, int which) {
        AppLogger.debug(TAG, "Opening settings");
        KioskUtils.startKioskService(this);
        this.permissionHelper.openAppSettings();
    }

    @Override
    public void onPermissionExplanationNeeded(@NonNull List<String> permissions) {
        AppLogger.debug(TAG, "onPermissionExplanationNeeded: " + permissions);
        this.permissionHelper.setRationaleShown(true);
        // The permission names are joined with commas into the message, and the snackbar action
        // asks again for the same list.
        this.permissionHelper.showSnackbar(this, getString(R.string.allow_permission_message, new Object[]{TextUtils.join(",", permissions)}), new PermissionRetryClickListener(this, permissions));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause; the matching registration happens in onResume.
        unregisterReceiver(this.eventReceiver);
        this.isPaused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started again on every resume.
        CMService.startCMService(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter(AppConstants.INTENT_ACTION_CURACAO_OVER_LIMIT);
        intentFilter.addAction(AppConstants.INTENT_ACTION_EFORM_OVER_SIZE_LIMIT);
        intentFilter.addAction(AppConstants.CANT_CONNECT_THORIUMX_ACTION);
        registerReceiver(this.eventReceiver, intentFilter);
        this.isPaused = false;
        // A weather alert that arrived while the activity was paused is shown now.
        if (this.pendingWeatherDialog) {
            showWeatherDialog();
        }
        if (this.deniedPermissions != null) {
            // The denied list is shown once and then cleared, so later resumes do not repeat the
            // dialog.
            this.permissionHelper.showPermissionRequiredDialog(this, this.deniedPermissions, 0);
            this.deniedPermissions = null;
        }
    }

    @Override
    public void onOverlayPermissionNeeded() {
        this.permissionHelper.setRationaleShown(true);
        // The overlay permission's name fills in the message, and the action opens the overlay
        // settings.
        this.permissionHelper.showSnackbar(this, getString(R.string.allow_permission_message, new Object[]{Manifest.permission.SYSTEM_ALERT_WINDOW}), new OpenOverlaySettingsListener(this));
    }

    private void showToast(@NonNull String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    public void showSnackbar(@NonNull View view, @StringRes int messageId, boolean longDuration) {
        showSnackbar(view, getString(messageId), longDuration);
    }

    public void showSnackbar(@NonNull View view, @NonNull String message, boolean longDuration) {
        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (longDuration) {
            // The bar always attaches to the window's content view.
            Snackbar.make(contentView, message, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
