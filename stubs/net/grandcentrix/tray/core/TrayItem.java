/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry serves: one stored
 * entry of a module, as returned by Preferences.getAll().
 */
package net.grandcentrix.tray.core;

public class TrayItem {
    private final String module;
    private final String key;
    private final String value;

    public TrayItem(String module, String key, String value) {
        this.module = module;
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return module + "." + key + "=" + value;
    }
}
