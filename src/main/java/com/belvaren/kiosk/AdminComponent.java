package com.belvaren.kiosk;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device admin receiver of the app. Once it is the device owner, DeviceOwnerUtil uses its
 * component to pin the kiosk home and settings activities.
 */
public class AdminComponent extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminComponent.class);
    }
}
