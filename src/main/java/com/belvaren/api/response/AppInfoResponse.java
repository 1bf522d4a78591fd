/*
 * Gson-mapped response describing an app release (package name, version name, numeric version code
 * and release date) plus the shared Meta block. It can also be built directly through the
 * constructor, which sets both parts.
 */
package com.belvaren.api.response;

import com.google.gson.annotations.SerializedName;

public class AppInfoResponse extends BaseResponse {

    @SerializedName("AppInfo")
    private AppInfo appInfo;

    public AppInfoResponse(AppInfo appInfo, ResponseMeta meta) {
        this.appInfo = appInfo;
        // Assigns the inherited protected field directly, since BaseResponse offers no setter.
        this.meta = meta;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public String toString() {
        return "AppInfoResponse{" +
                "AppInfo=" + appInfo.toString() +
                '}';
    }

    /**
     * Inner class bound from "PackageName", "Version", "VersionCode" and "ReleaseDate"; only
     * versionCode has a getter, and the other fields are exposed only through toString.
     */
    public class AppInfo {
        @SerializedName("PackageName")
        private String packageName;
        @SerializedName("Version")
        private String version;
        @SerializedName("VersionCode")
        private int versionCode;
        @SerializedName("ReleaseDate")
        private String releaseDate;

        public int getVersionCode() {
            return versionCode;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "PackageName='" + packageName + '\'' +
                    ", Version='" + version + '\'' +
                    ", VersionCode=" + versionCode +
                    ", ReleaseDate='" + releaseDate + '\'' +
                    '}';
        }
    }
}
