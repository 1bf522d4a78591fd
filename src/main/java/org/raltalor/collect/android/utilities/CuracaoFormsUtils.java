package org.raltalor.collect.android.utilities;

import android.content.Context;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The species stock of the Ecuador forms: one AppPreferences entry per species, key
 * "Ecuador_" + species code, value "quantity,unit[,size]". Unit "1" is kilograms and "1.2" is
 * tons.
 */
public class CuracaoFormsUtils {

    private static final String SPECIES_KEY_PREFIX = "Ecuador_";
    private static final String UNIT_KGS = "1";
    private static final String UNIT_TONS = "1.2";

    public static String getSpeciesKeyInSharedPrefs(String speciesCode) {
        return SPECIES_KEY_PREFIX + speciesCode;
    }

    /**
     * "Yellowfin (YFT)" gives "YFT"; a name with no code in brackets is returned trimmed.
     */
    public static String getSpeciesCodeFromSpeciesName(String speciesName) {
        if (speciesName.contains("(") && speciesName.contains(")")) {
            return speciesName.substring(speciesName.lastIndexOf("(") + 1, speciesName.lastIndexOf(")")).trim();
        }
        return speciesName.trim();
    }

    public static boolean isTonsUnit(String unit) {
        return unit != null && unit.trim().equals(UNIT_TONS);
    }

    public static boolean isKgsUnit(String unit) {
        return unit != null && unit.trim().equals(UNIT_KGS);
    }

    /**
     * Removes every species entry.
     */
    public static void clearAllKeys(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        List<String> keys = new ArrayList<>();
        for (TrayItem item : prefs.getAll()) {
            if (item.key().startsWith(SPECIES_KEY_PREFIX)) {
                keys.add(item.key());
            }
        }
        for (String key : keys) {
            prefs.remove(key);
        }
    }
}
