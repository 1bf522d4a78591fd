package com.belvaren.featureflags;

import androidx.annotation.H;
import androidx.annotation.Y;

/**
 * Holds one flag per feature, each created on first request with a fixed default and the same
 * instance returned afterwards.
 */
public class FeatureFlags {

    public static boolean enabled = false;

    private static FeatureFlag homeActivityFlag;
    private static FeatureFlag emailModuleFlag;
    private static FeatureFlag communicationSettingsFlag;
    private static FeatureFlag tipsDialogFlag;

    public static long lastUpdateMillis = 0;

    @H
    @Y
    public static b.v.a.b_2 getCommunicationSettings() {
        if (communicationSettingsFlag == null) {
            communicationSettingsFlag = new FeatureFlag("communicationSettings");
            communicationSettingsFlag.setEnabled(true);
        }
        return communicationSettingsFlag;
    }

    @H
    @Y
    public static b.v.a.b_2 getEmailModule() {
        if (emailModuleFlag == null) {
            emailModuleFlag = new FeatureFlag("emailModule");
            emailModuleFlag.setEnabled(true);
        }
        return emailModuleFlag;
    }

    @H
    @Y
    public static b.v.a.b_2 getHomeActivity() {
        if (homeActivityFlag == null) {
            homeActivityFlag = new FeatureFlag("homeActivity");
            // homeActivity and tipsDialog start off, while communicationSettings and emailModule
            // start on. No listener exists yet, so this setEnabled notifies no one.
            homeActivityFlag.setEnabled(false);
        }
        return homeActivityFlag;
    }

    @H
    @Y
    public static b.v.a.b_2 getTipsDialog() {
        if (tipsDialogFlag == null) {
            tipsDialogFlag = new FeatureFlag("tipsDialog");
            tipsDialogFlag.setEnabled(false);
        }
        return tipsDialogFlag;
    }
}
