/*
 * Holds four lazily created FeatureFlag instances, one per feature, and hands each to tests as an
 * Espresso IdlingResource. Each getter builds its flag on the first call, sets its starting state,
 * and returns the same instance on later calls. The communicationSettings and emailModule flags
 * start enabled (idle), while homeActivity and tipsDialog start disabled (busy).
 */
package com.belvaren.featureflags;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

public class FeatureFlags {

    public static boolean enabled = false;

    private static FeatureFlag homeActivityFlag;
    private static FeatureFlag emailModuleFlag;
    private static FeatureFlag communicationSettingsFlag;
    private static FeatureFlag tipsDialogFlag;

    public static long lastUpdateMillis = 0;

    @NonNull
    @VisibleForTesting
    public static androidx.test.espresso.IdlingResource getCommunicationSettings() {
        if (communicationSettingsFlag == null) {
            communicationSettingsFlag = new FeatureFlag("communicationSettings");
            // No callback can be registered before the getter returns, so this setEnabled call
            // notifies no one and only fixes the starting state.
            communicationSettingsFlag.setEnabled(true);
        }
        return communicationSettingsFlag;
    }

    @NonNull
    @VisibleForTesting
    public static androidx.test.espresso.IdlingResource getEmailModule() {
        if (emailModuleFlag == null) {
            emailModuleFlag = new FeatureFlag("emailModule");
            emailModuleFlag.setEnabled(true);
        }
        return emailModuleFlag;
    }

    @NonNull
    @VisibleForTesting
    public static androidx.test.espresso.IdlingResource getHomeActivity() {
        if (homeActivityFlag == null) {
            homeActivityFlag = new FeatureFlag("homeActivity");
            // Starts busy: a test that registers this resource waits until something enables the
            // flag.
            homeActivityFlag.setEnabled(false);
        }
        return homeActivityFlag;
    }

    @NonNull
    @VisibleForTesting
    public static androidx.test.espresso.IdlingResource getTipsDialog() {
        if (tipsDialogFlag == null) {
            tipsDialogFlag = new FeatureFlag("tipsDialog");
            tipsDialogFlag.setEnabled(false);
        }
        return tipsDialogFlag;
    }
}
