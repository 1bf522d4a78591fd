/*
 * Bundles a device identifier with a list of log entries, which Gson serializes as device_id and
 * logs.
 */
package com.belvaren.logs.upload.model;

import android.os.Build;

import com.belvaren.util.DialogUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadPayload {

    /**
     * On API 26 and later the id comes from DialogUtils.getUniqueId; older devices use
     * Build.SERIAL.
     */
    @SerializedName("device_id")
    private String deviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? DialogUtils.getUniqueId() : Build.SERIAL;

    @SerializedName("logs")
    private List<LogEntry> logs;

    public UploadPayload(List<LogEntry> list) {
        this.logs = list;
    }
}
