/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: the app-wide
 * module of preferences, named after the app's package.
 */
package net.grandcentrix.tray;

import android.content.Context;

public class AppPreferences extends TrayPreferences {

    public AppPreferences(Context context) {
        super(context, context.getPackageName(), 1);
    }
}
