/*
 * Fetches the latest published version code from a web service in the background and compares it
 * with the installed BuildInfo.VERSION_CODE. doInBackground maps any failure to NO_VERSION, and
 * onPostExecute turns the result into at most one of three callback calls.
 */
package com.belvaren.tasks;

import android.os.AsyncTask;

import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.BuildInfo;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren.api.response.AppInfoResponse;
import com.belvaren.log.AppLogger;

import java.io.IOException;

public class VersionCheckTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = VersionCheckTask.class.getSimpleName();
    /**
     * Marks a failed fetch; a server that reports -1 is also treated as an error.
     */
    private static final int NO_VERSION = -1;

    private String url;
    private VersionCallback callback;

    public VersionCheckTask(String url, VersionCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        AppInfoResponse.AppInfo appInfo = null;
        try {
            appInfo = ThoriumClient.fetchAppVersion(url).getAppInfo();
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Parsing error", e);
        } catch (WebServiceHttpResponseException e) {
            e.printStackTrace();
        }

        AppLogger.debug(TAG, "LAST VERSION: " + appInfo);

        // appInfo stays null after either caught exception or a null getAppInfo, which gives
        // NO_VERSION.
        return appInfo != null ? appInfo.getVersionCode() : NO_VERSION;
    }

    @Override
    protected void onPostExecute(Integer lastVersion) {
        AppLogger.debug(TAG, "LAST VERSION: " + lastVersion);

        if (callback != null) {

            if (lastVersion.intValue() == NO_VERSION) {
                callback.onError();
            } else {
                // Compare against the installed version code
                if (lastVersion.intValue() > BuildInfo.VERSION_CODE) {
                    callback.onUpdateAvailable(lastVersion);
                } else {
                    callback.onLatest();
                }
            }
        }
    }

    public interface VersionCallback {
        void onLatest();

        void onUpdateAvailable(int last);

        void onError();
    }
}
