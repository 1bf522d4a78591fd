/*
 * Checks and requests Android runtime permissions and the draw-over-apps overlay permission, and
 * turns the outcomes into callbacks on a PermissionListener. A request sorts missing names into
 * those needing an explanation and those sent to the system dialog, and reports the overlay on its
 * own. The answer returns through onRequestPermissionsResult or onActivityResult, keyed by the
 * request codes below. With attachDialogListener, an inner listener answers callbacks with a
 * dialog whose request code is an action number, and onDialogButtonClicked runs that action. The
 * context and listener are shared state that detach clears.
 */
package com.belvaren.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvaren.permission.dialog.CustomDialogFragment;
import com.belvaren_marlin.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionHelper {

    private static final String LOG_TAG = "PermissionHelper";

    /**
     * Request codes tie asynchronous results back to their source: 1234 marks the runtime
     * permission dialog, 2345 the overlay settings screen and 3456 the app details screen; the
     * result handlers ignore any other code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1234;
    private static final int REQUEST_CODE_OVERLAY = 2345;
    private static final int REQUEST_CODE_SETTINGS = 3456;

    /**
     * Fixed tag for the permission-required dialog, so showing a new one replaces the old and
     * hidePermissionRequiredDialog can find it.
     */
    private static final String PERMISSION_REQUIRED_TAG = "PERMISSION_REQUIRED_TAG";

    /**
     * Names used by requestAllPermissions; SYSTEM_ALERT_WINDOW is not a runtime permission, so
     * requestPermissionsImpl routes it to the overlay check instead of the system request.
     */
    private static final String[] ALL_PERMISSIONS = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    /**
     * Host context; the activity-dependent paths work only when it is a FragmentActivity, and it
     * is null after detach.
     */
    private Context context;
    /**
     * Flag for callers: reset by openAppSettings and set through setRationaleShown; nothing else
     * here reads it.
     */
    private boolean rationaleShown;
    /**
     * If the context implements PermissionListener it becomes the listener; otherwise the failed
     * cast is swallowed and the listener stays null until setListener or attachDialogListener.
     */
    public PermissionHelper(@NonNull Context context) {
        this.context = context;
        try {
            listener = (PermissionListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Below Marshmallow no grant is needed, so the final return yields true. Otherwise
     * canDrawOverlays decides, except that on API 23 to 26 a false answer is checked again through
     * AppOps: on API 26 with canDrawOverlays false and checkOp returning MODE_ALLOWED the result
     * is true, and an exception gives false. If the AppOps service is null, control falls through
     * to return true.
     */
    public static boolean hasOverlayPermission(@NonNull Context context) {
        if (PermissionHelper.isAtLeastMarshmallow()) {
            if (Settings.canDrawOverlays(context)) {
                // Granted
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // We don't have access until intent popup allowed
                return false;
            } else {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (manager != null) {
                    try {
                        int result = manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
                        return result == AppOpsManager.MODE_ALLOWED || result == AppOpsManager.MODE_IGNORED;
                    } catch (Exception ign) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Nullable
    private FragmentActivity getActivity() {
        // Null when the context is not a FragmentActivity or after detach, which turns
        // activity-dependent actions such as showing rationale or opening settings into no-ops.
        return this.context instanceof FragmentActivity ? ((FragmentActivity) this.context) : null;
    }

    /**
     * Replaces any current listener with one that answers callbacks with dialogs; the context must
     * be a FragmentActivity that also implements PositiveButtonListener, or the inner constructor
     * throws IllegalArgumentException.
     */
    public void attachDialogListener() {
        if (getActivity() != null) {
            this.listener = new ActivityPermissionListener(getActivity(), this);
        }
    }

    public boolean isRationaleShown() {
        return this.rationaleShown;
    }

    /**
     * Releases the context and listener; methods that read the context, such as openAppSettings or
     * a permission request, must not run afterwards.
     */
    public void detach() {
        this.listener = null;
        this.context = null;
    }

    /**
     * Opens this app's system details page with REQUEST_CODE_SETTINGS, so onActivityResult
     * re-requests all permissions when the user comes back. The package URI is built before the
     * activity check, so the context must still be set.
     */
    public void openAppSettings() {
        this.rationaleShown = false;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + this.context.getPackageName()));
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        }
    }

    /**
     * Returns true only when every name in ALL_PERMISSIONS, overlay included, is already granted;
     * missing ones trigger callbacks or a system request.
     */
    public boolean requestAllPermissions() {
        return requestPermissions(ALL_PERMISSIONS);
    }

    public boolean requestLocationPermissions() {
        return requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        });
    }

    /**
     * The answer arrives in onActivityResult under REQUEST_CODE_OVERLAY. Any exception from
     * starting the activity, such as no handler for the intent, is swallowed and nothing is
     * reported.
     */
    public void requestOverlayPermission() {
        if (isAtLeastMarshmallow() && getActivity() != null) {

            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                getActivity().startActivityForResult(intent, REQUEST_CODE_OVERLAY);
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * True below Marshmallow because permissions are then granted at install time.
     */
    private static boolean hasPermission(@NonNull Context context, String permission) {
        return !isAtLeastMarshmallow() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        // Return true for Android < Marshmallow
    }

    @SuppressLint("InlinedApi")
    public static boolean hasStoragePermissions(@NonNull Context context) {
        // Both storage permissions must be held; holding one alone gives false.
        return hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Asks the system whether an explanation should come before requesting this permission; false
     * when there is no FragmentActivity.
     */
    private boolean shouldShowRationale(@NonNull String permission) {
        return getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    /**
     * Skips the rationale split, so every missing runtime permission goes straight to the system
     * dialog; the inner listener uses this after its own dialog so it does not loop back into
     * another explanation.
     */
    public boolean requestPermissionsSilently(@NonNull String[] permissions) {
        return requestPermissionsImpl(permissions, false);
    }

    @SuppressLint("InlinedApi")
    public static boolean hasLocationPermissions(@NonNull Context context) {
        return hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Explanation and denial callbacks show a retry dialog, permanent denial shows a settings
     * dialog and an overlay need shows an overlay dialog. Each dialog carries an action number as
     * its request code, which performAction receives back when the positive button is clicked.
     */
    private class ActivityPermissionListener implements PermissionListener {

        /**
         * Action numbers 1 to 4, passed to the dialog as request codes.
         */
        private static final int ACTION_SHOW_RATIONALE = 1;
        private static final int ACTION_REQUEST_AGAIN = ACTION_SHOW_RATIONALE + 1;
        private static final int ACTION_OPEN_SETTINGS = ACTION_REQUEST_AGAIN + 1;
        private static final int ACTION_OVERLAY = ACTION_OPEN_SETTINGS + 1;
        private final CustomDialogFragment.DialogCallbacks.PositiveButtonListener dialogListener;
        private FragmentActivity activity;
        private final PermissionHelper helper;
        /**
         * Names to retry when the rationale dialog is confirmed; set by the explanation callback
         * and reset by performAction.
         */
        private String[] pendingPermissions;

        /**
         * Granted permissions need no dialog, so nothing happens here.
         */
        @Override
        public void onPermissionGranted(@NonNull List<String> grantedPermissions) {

        }

        @Override
        public void onPermissionExplanationNeeded(@NonNull List<String> permissions) {
            Log.d(LOG_TAG, "onPermissionExplanationNeeded: " + permissions);
            // Stored so the positive click can retry exactly these names.
            this.pendingPermissions = permissions.toArray(new String[0]);
            this.helper.showPermissionRequiredDialog(activity, permissions, ACTION_SHOW_RATIONALE);
        }

        @Override
        public void onPermissionDenied(@NonNull List<String> deniedPermissions) {
            Log.d(LOG_TAG, "onPermissionDenied: " + deniedPermissions);
            // Denied names get the same retry dialog as those needing an explanation; the call
            // below stores them again.
            this.pendingPermissions = deniedPermissions.toArray(new String[0]);
            onPermissionExplanationNeeded(deniedPermissions);
        }

        @Override
        public void onPermissionPermanentlyDenied(@NonNull List<String> permanentlyDeniedPermissions) {
            // The user blocked further prompts, so this dialog leads to app settings instead of
            // another request.
            this.helper.showPermissionRequiredDialog(activity,
                    permanentlyDeniedPermissions.toArray(new String[0]),
                    ACTION_OPEN_SETTINGS);
        }

        @Override
        public void onOverlayPermissionNeeded() {
            this.helper.showPermissionRequiredDialog(activity,
                    new String[]{android.Manifest.permission.SYSTEM_ALERT_WINDOW},
                    ACTION_OVERLAY);
        }

        /**
         * The cast below throws unless the activity implements PositiveButtonListener, and the
         * ClassCastException is rethrown as IllegalArgumentException.
         */
        private ActivityPermissionListener(@NonNull FragmentActivity activity, @NonNull PermissionHelper helper) {

            this.activity = activity;
            this.helper = helper;

            // Assure Activity is the dialog listener
            try {
                this.dialogListener = (CustomDialogFragment.DialogCallbacks.PositiveButtonListener) activity;
            } catch (ClassCastException castException) {
                throw new IllegalArgumentException("Activity must implement CustomDialogFragment#OnPositiveButtonClickListener");
            }
        }

        /**
         * Both retry actions request the stored names silently, settings opens the app details
         * page and overlay opens overlay settings; an unknown number does nothing.
         * pendingPermissions ends as an empty array in every case.
         */
        public void performAction(int action) {
            switch (action) {
                case ACTION_SHOW_RATIONALE:
                case ACTION_REQUEST_AGAIN:
                    if (this.pendingPermissions != null) {
                        this.helper.requestPermissionsSilently(this.pendingPermissions);
                    }
                    this.pendingPermissions = null;
                    break;
                case ACTION_OPEN_SETTINGS:
                    this.helper.openAppSettings();
                    break;
                case ACTION_OVERLAY:
                    this.helper.requestOverlayPermission();
                    break;
            }
            this.pendingPermissions = new String[0];
        }
    }

    /**
     * Entry point for the host's positive-button callback; the id is the request code given to
     * showPermissionRequiredDialog. With any other listener type, or none, the click is ignored.
     */
    public void onDialogButtonClicked(int id) {
        if (this.listener instanceof ActivityPermissionListener) {
            ((ActivityPermissionListener) this.listener).performAction(id);
        }
    }

    @Nullable
    public PermissionListener getListener() {
        return this.listener;
    }

    /**
     * The argument is not read; the dialog listener is attached and all permissions are requested
     * again, returning whether all were already granted.
     */
    public boolean requestAfterRationale(CustomDialogFragment.DialogCallbacks.PositiveButtonListener listener) {
        attachDialogListener();
        return requestAllPermissions();
    }

    public boolean requestPermissions(@NonNull String[] permissions) {
        return requestPermissionsImpl(permissions, true);
    }

    /**
     * Example: {FINE, SYSTEM_ALERT_WINDOW} with FINE missing, showRationale true and an
     * explanation advised gives rationalePermissions [FINE], calls onOverlayPermissionNeeded if
     * the overlay is missing, sends nothing to the system and returns false. Returns true below
     * Marshmallow or for a null or empty array.
     */
    private boolean requestPermissionsImpl(@Nullable String[] permissions, boolean showRationale) {

        if (this.isAtLeastMarshmallow() && permissions != null && permissions.length != 0) {
            // check if permissions needed
            boolean hasAllPermissions = true;

            List<String> pendingPermissions = new ArrayList<>(permissions.length);
            List<String> rationalePermissions = new ArrayList<>(permissions.length);

            for (String perm : permissions) {
                // The overlay cannot go through the runtime permission dialog, so it is checked
                // with hasOverlayPermission and reported on its own.
                if (!android.Manifest.permission.SYSTEM_ALERT_WINDOW.equals(perm)) {
                    if (!hasPermission(this.context, perm)) {
                        hasAllPermissions = false;
                        // Without showRationale every missing name is requested directly.
                        if (showRationale && shouldShowRationale(perm)) {
                            rationalePermissions.add(perm);
                        } else {
                            pendingPermissions.add(perm);
                        }
                    }
                } else if (!hasOverlayPermission(this.context)) {
                    hasAllPermissions = false;
                    if (listener != null) {
                        listener.onOverlayPermissionNeeded();
                    }
                }
            }

            // Explanation callbacks fire before the system request, and only when a listener is
            // set.
            if (this.listener != null && !rationalePermissions.isEmpty()) {
                listener.onPermissionExplanationNeeded(rationalePermissions);
            }

            // The system dialog needs an Activity; with any other context the pending names are
            // neither requested nor reported.
            if (!pendingPermissions.isEmpty() && this.context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) this.context, pendingPermissions.toArray(new String[0]),
                        REQUEST_CODE_PERMISSIONS);
            }

            return hasAllPermissions;
        }
        return true;
    }

    /**
     * Splits the system answer into granted, denied-but-askable and permanently rejected lists and
     * reports them in that order, each only if non-empty. grantResults must be at least as long as
     * permissions. Example: results GRANTED and DENIED with no rationale advised for the second
     * give granted [A], rejected [B] and false. Other request codes return true without callbacks.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Callback for Runtime Permissions
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            List<String> rejected = new ArrayList<>();

            for (int i = 0; i < permissions.length; i++) {
                boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                String permission = permissions[i];
                if (isGranted) {
                    granted.add(permission);
                } else {
                    allGranted = false;

                    // After a denial, advised rationale means the user can be asked again; no
                    // advice means further prompts are blocked, so the name counts as permanently
                    // denied.
                    if (shouldShowRationale(permission)) {
                        denied.add(permission);
                    } else {
                        rejected.add(permission);
                    }
                }
            }

            if (this.listener != null) {
                if (!granted.isEmpty()) {
                    listener.onPermissionGranted(granted);
                }

                if (!denied.isEmpty()) {
                    listener.onPermissionDenied(denied);
                }

                if (!rejected.isEmpty()) {
                    this.listener.onPermissionPermanentlyDenied(rejected);
                }
            }
        }
        return allGranted;
    }

    /**
     * Only the request code arrives here, so the overlay outcome is re-checked through
     * hasOverlayPermission and reported as a one-item list. Returning from app settings
     * re-requests ALL_PERMISSIONS, which can show the dialogs again.
     */
    public void onActivityResult(int requestCode) {
        if (this.isAtLeastMarshmallow()) {
            if (requestCode == REQUEST_CODE_OVERLAY) {
                if (this.listener != null) {
                    final List<String> overlay = Collections.singletonList(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
                    if (hasOverlayPermission(this.context)) {
                        this.listener.onPermissionGranted(overlay);
                    } else {
                        this.listener.onPermissionDenied(overlay);
                    }
                }
            } else if (requestCode == REQUEST_CODE_SETTINGS) {
                // Coming back from App Settings page
                requestAllPermissions();
            }
        }
    }

    /**
     * Shows an indefinite snackbar on the activity's content view with a white OK action that runs
     * the given listener; it stays until the action or another dismissal.
     */
    public void showSnackbar(@NonNull Activity activity, @NonNull String message, @Nullable View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, listener)
                .setActionTextColor(Color.WHITE);

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, android.R.color.holo_red_light));
        snackbar.show();
    }

    public void showPermissionRequiredDialog(@NonNull FragmentActivity activity, @NonNull List<String> permissions, int id) {
        showPermissionRequiredDialog(activity, permissions.toArray(new String[0]), id);
    }

    /**
     * Shows a non-cancelable dialog listing the names one per line; id becomes its request code
     * and returns with the positive click, which the host forwards to onDialogButtonClicked. The
     * fixed tag means a dialog already shown under it is removed first.
     */
    public void showPermissionRequiredDialog(@NonNull FragmentActivity activity, @NonNull String[] permissions, int id) {
        Log.d(LOG_TAG, "showPermissionRequiredDialog: " + permissions);
        new CustomDialogFragment.Builder()
                .setCancelable(false)
                .setMessage(this.context.getString(R.string.permission_required_dialog_message, TextUtils.join("\n", permissions)))
                .setTitleResId(R.string.permission_required_dialog_title)
                .setPositiveButtonResId(R.string.permission_required_dialog_positive)
                .setTheme(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        android.R.style.Theme_Material_Light_Dialog :
                        android.R.style.Theme_Holo_Light_Dialog)
                .setRequestCode(id)
                .show(activity.getSupportFragmentManager(), PERMISSION_REQUIRED_TAG);

    }

    /**
     * Dismissal is posted to the UI thread through DismissRunnable, so this may be called from
     * another thread; nothing happens when no fragment has the tag.
     */
    public void hidePermissionRequiredDialog(@NonNull FragmentActivity activity) {
        Log.d(LOG_TAG, "hidePermissionRequiredDialog");

        // Attempt to dismiss the dialog if it has not already been dismissed automatically
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PERMISSION_REQUIRED_TAG);
        if (fragment != null) {
            activity.runOnUiThread(new DismissRunnable(this, fragment));
        }
    }

    public void setRationaleShown(boolean rationaleShown) {
        this.rationaleShown = rationaleShown;
    }

    public interface PermissionListener {
        //these permissions need an explanation before being requested
        void onPermissionExplanationNeeded(@NonNull List<String> permissionsNeeded);

        //requested list denied, show explanation then request again
        void onPermissionDenied(@NonNull List<String> denied);

        //requested list permanently denied, send user to settings
        void onPermissionPermanentlyDenied(@NonNull List<String> permissionsRejected);

        //overlay not granted, send user to overlay settings
        void onOverlayPermissionNeeded();

        //requested list granted
        void onPermissionGranted(@NonNull List<String> granted);
    }

    /**
     * Replaces the current listener, including one set by attachDialogListener; null turns off all
     * callbacks.
     */
    public void setListener(@Nullable PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Declared last but read throughout; each callback site checks it for null first.
     */
    @Nullable
    private PermissionListener listener;
}
