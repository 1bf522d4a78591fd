/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: the typed
 * readers over the strings a Preferences module keeps. A number that does not parse as the asked
 * type throws WrongTypeException; a boolean is true only for "true".
 */
package net.grandcentrix.tray.core;

import android.content.Context;

public abstract class AbstractTrayPreference extends Preferences {

    public AbstractTrayPreference(Context context, String module, int version) {
        super(context, module, version);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new WrongTypeException(e);
        }
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new WrongTypeException(e);
        }
    }

    public float getFloat(String key, float defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new WrongTypeException(e);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }
}
