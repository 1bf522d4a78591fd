/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: a named module
 * of preferences at a version, to be extended by the app's own modules.
 */
package net.grandcentrix.tray;

import android.content.Context;

import net.grandcentrix.tray.core.AbstractTrayPreference;

public class TrayPreferences extends AbstractTrayPreference {

    public TrayPreferences(Context context, String module, int version) {
        super(context, module, version);
    }
}
