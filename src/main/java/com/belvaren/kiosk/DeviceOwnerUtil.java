/*
 * Helpers that pin the app's own activities as persistent defaults for the HOME and SETTINGS
 * intents, or clear those pins, when the app is both an active device admin and the device owner.
 * isDeviceOwnerAdmin gates each change and shows a toast naming the condition that failed.
 * resolveActivity reads back what the system currently resolves, so each change ends with a log
 * line or toast showing the result.
 */
package com.belvaren.kiosk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.SettingsActivity;
import com.belvaren.ui.SplashscreenActivity;

public class DeviceOwnerUtil {

    static final String TAG = "DeviceOwnerUtil";

    /**
     * Builds an intent from the action and category and asks PackageManager which activity handles
     * it. Returns that component in short flattened form, or the literal "none" when nothing
     * resolves.
     */
    static String resolveActivity(Context context, String action, String category) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        intent.addCategory(category);
        ComponentName componentName = intent.resolveActivity(packageManager);
        if (componentName != null) {
            return componentName.flattenToShortString();
        }
        return "none";
    }

    public static String getHomeActivity(Context context) {
        return resolveActivity(context, "android.intent.action.MAIN", "android.intent.category.HOME");
    }

    public static String getSettingsActivity(Context context) {
        return resolveActivity(context, "android.settings.SETTINGS", "android.intent.category.DEFAULT");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDefaultHome(Context context) {
        DevicePolicyManager devicePolicyManager;
        // A null context only logs; if the app is not admin and owner, isDeviceOwnerAdmin shows
        // its toast and no default is changed.
        if (context == null) {
            AppLogger.debug(TAG, "Context is null");
        } else if (isDeviceOwnerAdmin(context)) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = AdminComponent.getComponentName(context);
            // Matches the launcher intent (MAIN with DEFAULT and HOME categories), so pressing
            // Home opens SplashscreenActivity from then on.
            IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
            filter.addCategory("android.intent.category.DEFAULT");
            filter.addCategory("android.intent.category.HOME");
            devicePolicyManager.addPersistentPreferredActivity(componentName, filter, new ComponentName(context, SplashscreenActivity.class));
            // Resolves again after pinning, so the log and toast show whether the new default took
            // effect.
            AppLogger.verbose("defaultActivity", "default activity:" + getHomeActivity(context));
            Toast.makeText(context, "Home activity: " + getHomeActivity(context), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("NewApi")
    public static void setDefaultSettings(Context context) {
        DevicePolicyManager devicePolicyManager;
        if (context == null) {
            AppLogger.debug(TAG, "Context is null");
        } else if (isDeviceOwnerAdmin(context)) {
            ComponentName componentName = AdminComponent.getComponentName(context);
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Only the DEFAULT category is added here, so SETTINGS intents resolve to the app's
            // SettingsActivity.
            IntentFilter filter = new IntentFilter("android.settings.SETTINGS");
            filter.addCategory("android.intent.category.DEFAULT");
            devicePolicyManager.addPersistentPreferredActivity(componentName, filter,
                    new ComponentName(context, SettingsActivity.class));

            AppLogger.verbose("default settings", "defaultSettings:" + getSettingsActivity(context));
            Toast.makeText(context, "Settings activity: " + getSettingsActivity(context), Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isDeviceOwnerAdmin(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isAdmin = devicePolicyManager.isAdminActive(AdminComponent.getComponentName(context));
        if (!isAdmin) {
            Toast.makeText(context, "This app is not a device admin!",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        isAdmin = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        if (!isAdmin) {
            Toast.makeText(context, "This app is not the device owner!",
                    Toast.LENGTH_SHORT).show();
        }
        return isAdmin;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void clearDefaults(Context context) {
        // A null context returns silently, whereas the two setters log it.
        if (context == null)
            return;
        if (isDeviceOwnerAdmin(context)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Removes every persistent preferred activity registered for this package, undoing
            // both setDefaultHome and setDefaultSettings in one call. The toasts then show what
            // HOME and SETTINGS resolve to afterwards.
            devicePolicyManager.clearPackagePersistentPreferredActivities(
                    AdminComponent.getComponentName(context), context.getPackageName());
            showToast(context, "Home activity: " + getHomeActivity(context));
            showToast(context, "Settings activity: " + getSettingsActivity(context));
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
