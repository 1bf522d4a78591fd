/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: a plain stand-in that
 * keeps nothing and sends nothing; it only remembers that with() was called, for isInitialized().
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean initialized;

    public static void with(Context context, Object... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
