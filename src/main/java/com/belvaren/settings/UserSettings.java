/*
 * Reads and writes user display settings. Location mode, distance unit and speed unit are ints
 * stored in MultiProcessPreferences under fixed keys, with a default when unset, and tutorial
 * flags are delegated to TutorialPrefs. One lazily created instance holds both stores for the
 * whole process.
 */
package com.belvaren.settings;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.tutorial.TutorialPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Helper class for application user defined settings
 */
public class UserSettings {

    public static final String LOCATION_PREF_KEY = "settings_location_user_preference";
    private static final String DISTANCE_PREF_KEY = "settings_distance_user_preference";
    private static final String SPEED_PREF_KEY = "speed_unit_preference";

    public static final int LOCATION_MODE_1 = 1;
    public static final int LOCATION_MODE_2 = 2;
    public static final int LOCATION_MODE_3 = 3;
    public static final int LOCATION_MODE_4 = 4;

    /**
     * SOURCE-retention IntDef is only a lint check. Stored ints are not validated at runtime, so a
     * getter can return any value that was put.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LOCATION_MODE_1, LOCATION_MODE_2, LOCATION_MODE_3, LOCATION_MODE_4})
    public @interface LocationModeDef {}

    public static final int DISTANCE_UNIT_1 = 1;
    public static final int DISTANCE_UNIT_2 = 2;
    public static final int DISTANCE_UNIT_3 = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISTANCE_UNIT_1, DISTANCE_UNIT_2, DISTANCE_UNIT_3})
    public @interface DistanceUnitDef {}

    public static final int SPEED_UNIT_1 = 1;
    public static final int SPEED_UNIT_2 = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SPEED_UNIT_1, SPEED_UNIT_2})
    public @interface SpeedUnitDef {}

    private final MultiProcessPreferences prefs;
    private final TutorialPrefs tutorialSettings;

    /**
     * Created on the first getInstance call; the context from later calls is ignored.
     */
    private static UserSettings instance;

    private UserSettings(@NonNull Context context) {
        prefs = MultiProcessPreferences.getInstance(context);
        tutorialSettings = new TutorialPrefs(context);
    }

    public static UserSettings getInstance(@NonNull Context context) {
        if(instance == null) {
            instance = new UserSettings(context);
        }
        return instance;
    }

    public @LocationModeDef int getLocationMode() {
        // Returns LOCATION_MODE_2 when the key has never been written.
        return prefs.getInt(LOCATION_PREF_KEY, LOCATION_MODE_2);
    }

    public @SpeedUnitDef int getSpeedUnit() {
        return prefs.getInt(SPEED_PREF_KEY, SPEED_UNIT_2);
    }

    /**
     * Returns TutorialPrefs' settings-tutorial flag unchanged.
     */
    public boolean isTutorialCompleted() {
        return tutorialSettings.isSettingsTutorialEnabled();
    }

    public void setLocationMode(@LocationModeDef int value) {
        prefs.putInt(LOCATION_PREF_KEY, value);
    }

    public void setSpeedUnit(@SpeedUnitDef int value) {
        prefs.putInt(SPEED_PREF_KEY, value);
    }

    public @DistanceUnitDef int getDistanceUnit() {
        // Returns DISTANCE_UNIT_1 when nothing is stored, while speed defaults to SPEED_UNIT_2.
        return prefs.getInt(DISTANCE_PREF_KEY, DISTANCE_UNIT_1);
    }

    public void setDistancePreference(@DistanceUnitDef int value) {
        prefs.putInt(DISTANCE_PREF_KEY, value);
    }

    /**
     * Applies the flag to the persisted tutorial state and to seven screen tutorials. The
     * first-submission and submissions tutorials are always set to false, whatever the argument.
     */
    public void setTutorialsEnabled(boolean enabled) {
        tutorialSettings.persistTutorialState(enabled);
        tutorialSettings.setHomeScreenTutorial(enabled);
        tutorialSettings.setWeatherReportsTutorial(enabled);
        tutorialSettings.setWeatherRequestsTutorial(enabled);
        tutorialSettings.setFormsTutorial(enabled);
        tutorialSettings.setInboxTutorial(enabled);
        tutorialSettings.setContactTutorial(enabled);
        tutorialSettings.setFirstFormSubmission(enabled);
        tutorialSettings.setFirstSubmissionTutorial(false);
        tutorialSettings.setSubmissionsTutorial(false);
    }
}
