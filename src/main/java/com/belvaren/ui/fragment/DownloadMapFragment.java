/*
 * Runs a dialog where the user picks a map region, downloads that region's tile archive and the
 * zone archive through MapDownloadService, then loads the zones with UpdateMapZonesTask. Region
 * and zone URLs come from tcpipconfig properties, which onAttach loads before any click can read
 * them. The service reports each step back through a CallbackResultReceiver; onResult routes it to
 * progress, step advance or error handling, and advanceStep starts zone ingestion, whose
 * completion in onTaskFinished ends the flow. The downloading and finished flags decide what the
 * single button does and whether the dialog may be dismissed. The receiver survives recreation
 * through the saved Bundle and ResultReceiverHolder.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.log.AppLogger;
import com.belvaren.map.receiver.CallbackResultReceiver;
import com.belvaren.map.receiver.ResultReceiverHolder;
import com.belvaren.map.service.MapDownloadService;
import com.belvaren.map.util.MapConstants;
import com.belvaren.map.util.UpdateMapZonesTask;
import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;

import org.raltalor.collect.android.Collect;

/**
 * Fragment responsible for allowing users to choose which map to download
 * Get urls to choose from in a conf file, download a chosen file from one of those urls
 * and install the map downloaded.
 */
public class DownloadMapFragment extends DialogFragment implements CallbackResultReceiver.ResultListener, UpdateMapZonesTask.ProgressListener, View.OnClickListener {

    // Property keys for tcpip config
    private static final String KEY_EAST = "east";
    private static final String KEY_WEST = "west";
    private static final String KEY_FULL = "full";
    private static final String KEY_ZONES = "zones";

    /**
     * Keys 56 to 58 name the saved-state Bundle entries written in onSaveInstanceState and read
     * back in onCreateView and restoreViewState.
     */
    private static final String TAG = "DownloadMapFragment";
    private static final String KEY_RECEIVER = "RECEIVER";
    private static final String KEY_DOWNLOAD_LOGS = "DOWNLOAD_LOGS";
    private static final String KEY_NB_ZONES_UNZIPPED = "NB_ZONES_UNZIPPED";
    public static final String CLASS_NAME = "com.belvaren.ui.fragment.Gc";


    /**
     * The service reports the number of the step it has just completed, and advanceStep shows step
     * + 1 as running, so these values must keep the order the steps actually run in.
     */
    private static final int STEP_TILES_DOWNLOAD = 1;
    private static final int STEP_TILES_UNZIP = 2;
    private static final int STEP_ZONES_DOWNLOAD = 3;
    private static final int STEP_ZONES_UNZIP = 4;
    private static final int STEP_ZONES_LOAD = 5;
    private static final int STEP_DONE = 6;

    private CallbackResultReceiver receiver;

    ProgressBar progressBar;
    TextView progressStatus;
    private TextView logsView;
    private Button downloadButton;
    private RadioGroup radioGroup;
    private Properties config;

    /**
     * True from a download click until completion, error or cancel; it switches the button between
     * starting and cancelling, and controls whether the dialog can be cancelled.
     */
    private boolean downloading = false;
    private boolean finished = false;
    /**
     * Count shown in the zones-unzip-done message; it stays 1 until a result carrying
     * EXTRA_NB_FILES replaces it.
     */
    private int zonesUnzipped = 1;

    public DownloadMapFragment() {
    }

    /**
     * Start a download service to download the map in background
     *
     * @param url Url of the map to download
     */
    private void startTilesDownload(String url) {
        // The flag is raised even when the URL is missing.
        downloading = true;
        if (url != null) {
            MapDownloadService.start(getActivity(), MapDownloadService.ACTION_MAP, url, receiver);
        } else {
            AppLogger.error(TAG, "Server URL of the tiles cannot be found in tcpipconfig");
            appendLog("Server URL of the tiles cannot be found in tcpipconfig");
        }
    }

    /**
     * Return the tiles url corresponding to the checked radio button
     *
     * @param checkedRadioButton index of the radio button checked
     */
    private String getTilesUrl(int checkedRadioButton) {
        String url;
        // The argument is the checked button's position inside the RadioGroup, not its view id: 0
        // gives east, 1 west, 2 full, and anything else gives null.
        switch (checkedRadioButton) {
            case 0:
                url = config.getProperty(KEY_EAST);
                break;
            case 1:
                url = config.getProperty(KEY_WEST);
                break;
            case 2:
                url = config.getProperty(KEY_FULL);
                break;
            default:
                url = null;
        }
        return url;
    }

    /**
     * Update the logs text view with the right step message
     *
     * @param step the step number which is in progress
     * @return the logs text view text
     */
    private String updateProgressLogs(int step) {
        AppLogger.debug(TAG, "Step #" + step + " Updating logs");
        String tilesDownloadStatus = "";
        String zonesDownloadStatus = "";
        String zonesUnzipStatus = "";
        String zonesLoadStatus = "";
        String tilesUnzipStatus = "";
        String status;
        // Stages build up cumulatively, and each later stage replaces the previous stage's running
        // text with its done text plus a newline. For example, step 3 shows tiles download done,
        // tiles unzip done, then zones download running.
        if (step >= STEP_TILES_DOWNLOAD) {
            tilesDownloadStatus = getString(R.string.map_download_tiles_download_running);
        }
        if (step >= STEP_TILES_UNZIP) {
            tilesDownloadStatus = getString(R.string.map_download_tiles_download_done) + "\n";
            tilesUnzipStatus = getString(R.string.map_download_tiles_unzip_running);
        }
        if (step >= STEP_ZONES_DOWNLOAD) {
            tilesUnzipStatus = getString(R.string.map_download_tiles_unzip_done) + "\n";
            zonesDownloadStatus = getString(R.string.map_download_zones_download_running);
        }
        if (step >= STEP_ZONES_UNZIP) {
            zonesDownloadStatus = getString(R.string.map_download_zones_download_done) + "\n";
            zonesUnzipStatus = getString(R.string.map_download_zones_unzip_running);
        }
        if (step >= STEP_ZONES_LOAD) {
            zonesUnzipStatus = getString(R.string.map_download_zones_unzip_done, zonesUnzipped) + "\n";
            zonesLoadStatus = getString(R.string.map_download_zones_load_running);
        }
        if (step >= STEP_DONE) {
            zonesLoadStatus = getString(R.string.map_download_zones_load_done) + "\n";
            zonesLoadStatus += getString(R.string.map_download_end);
        }
        status = tilesDownloadStatus + tilesUnzipStatus + zonesDownloadStatus + zonesUnzipStatus + zonesLoadStatus;
        logsView.setText(status);
        return status;
    }

    /**
     * report download progress
     */
    private void reportProgress(int result) {
        // Values of 0 or less are dropped, including the -1 that onResult uses when no progress
        // was sent. The update is posted to the UI thread because results may be handled off it.
        if (result > 0 && getActivity() != null) {
            getActivity().runOnUiThread(new ProgressUpdater(this, result));
        }
    }

    /**
     * Get text for available space in disk or in external storage
     *
     * @return Text containing free space left
     */
    private String getAvailableSpaceText() {
        File mapFile = new File(MapConstants.MBTILES_DIR, "cmap_cache.mbtiles");
        File globalPublicDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Free space is read from the root of external storage; the size of an existing map cache
        // file is appended after it.
        StringBuilder stringBuilder = new StringBuilder(getString(R.string.map_download_available_space, formatBytes(globalPublicDir.getFreeSpace())));
        if (mapFile.exists() && !mapFile.isDirectory()) {
            stringBuilder.append(getString(R.string.map_download_file_exists, formatBytes(mapFile.length())));
        }
        return stringBuilder.toString();
    }

    /**
     * Gets the zones url
     */
    private String getZonesUrl() {
        return config.getProperty(KEY_ZONES);
    }

    /**
     * Checks if device is connected
     */
    private boolean isConnected() {
        return getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity());
    }

    /**
     * Locks the download dialog so that user can't exit by clicking elsewhere on the screen
     */
    private void lockDialog() {
        // getDialog() and getActivity() must be non-null here, so this is only called while the
        // dialog is shown and attached.
        getDialog().setCancelable(false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startZonesDownload() {
        String url = getZonesUrl();
        if (url != null) {
            MapDownloadService.start(getActivity(), MapDownloadService.ACTION_ZONES, url, receiver);
        } else {
            AppLogger.error(TAG, "Server URL of the zones cannot be found in tcpipconfig");
            appendLog("Server URL of the zones cannot be found in tcpipconfig");
        }

    }

    private void startZonesIngestion() {
        AppLogger.debug(TAG, "Starting Zones DB ingestion");
        UpdateMapZonesTask updateMapZonesTask = new UpdateMapZonesTask();
        updateMapZonesTask.setListener(this);
        updateMapZonesTask.execute(UpdateMapZonesTask.ZoneFolderType.UPDATE_FOLDER);
    }

    /**
     * Unlocks the dialog and clears the flag locally before asking the service to stop all its
     * downloads.
     */
    private void cancelDownload() {
        unlockDialog();
        downloading = false;
        MapDownloadService.cancelDownloads();
    }

    /**
     * Unlocks the download dialog so that user can click elsewhere on the screen
     */
    private void unlockDialog() {
        getDialog().setCancelable(true);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void resetDownloadState(boolean manualReset) {
        if (manualReset) {
            // A null Bundle makes restoreViewState hide the progress views and clear downloading.
            restoreViewState(null);
            downloadButton.setText(R.string.map_download_btn);
        }
        downloading = false;
        unlockDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Config is reloaded on every attach, so any later click uses the properties current at
        // attach time.
        loadConfig(context);
    }

    @Override
    public void onClick(View v) {
        //onClick of download button
        if (downloading) {
            cancelDownload();
            restoreViewState(null);
            return;
        } else if(finished) {
            dismiss();
            return;
        }

        if (!isConnected()) {
            Toast.makeText(getActivity(),
                    getString(R.string.toast_not_connected_internet), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        //Find the check radio button
        int checkedId = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
        if (checkedId > -1) {
            String url = getTilesUrl(checkedId);
            if (url != null) {
                //Show progress bar
                progressBar.setVisibility(View.VISIBLE);
                progressStatus.setVisibility(View.VISIBLE);
                logsView.setVisibility(View.VISIBLE);
                //Lock dialog
                lockDialog();
                //Update button text
                downloadButton.setText(R.string.map_download_cancel);
                //Update hints and logs
                updateProgressLogs(STEP_TILES_DOWNLOAD);

                //Allow downloads
                MapDownloadService.resumeDownloads();

                //Start download
                startTilesDownload(url);

                //Start zones download
                startZonesDownload();
            } else {
                Toast.makeText(getActivity(), R.string.map_download_url_error_message, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // The instance is retained across configuration changes, so downloading, finished and
        // config keep their values when the view is rebuilt.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // removing the dialog title bar
        final Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.debug(TAG, "onCreateView " + savedInstanceState);
        // Initialize receiver

        if (savedInstanceState != null) {
            // A receiver parcel that cannot be cast falls back to the one already held by
            // ResultReceiverHolder. If there is still none, a new receiver is created, bound to
            // this thread's Looper.
            try {
                this.receiver = savedInstanceState.getParcelable(KEY_RECEIVER);
            } catch (ClassCastException e) {
                AppLogger.errorWithStackTrace(TAG, "Error when retrieving DownloadReceiver", e);
                this.receiver = ResultReceiverHolder.getInstance().getReceiver();
            }
        }
        if (this.receiver == null) {
            this.receiver = new CallbackResultReceiver(new Handler());
        }

        // The holder is updated every time, so it always refers to the receiver this fragment
        // currently uses.
        ResultReceiverHolder.getInstance().setReceiver(this.receiver);

        return inflater.inflate(R.layout.fragment_map_download, container, false);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // The receiver may outlive the fragment through the holder, so its listener is cleared
            // here to stop callbacks to a destroyed fragment.
            receiver.clearListener();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, the dismiss message is cleared before the view is destroyed, so
        // the dialog is not dismissed along with its view during recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached in onResume, so results are delivered to the fragment from that
        // point on.
        if (receiver != null) {
            receiver.setListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The logs text and zone count are saved so an interrupted run can restore its progress
        // display.
        outState.putParcelable(KEY_RECEIVER, receiver);
        outState.putString(KEY_DOWNLOAD_LOGS, logsView.getText().toString());
        outState.putInt(KEY_NB_ZONES_UNZIPPED, zonesUnzipped);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.map_download_availableSpace_text)).setText(getAvailableSpaceText());
        progressBar = view.findViewById(R.id.map_download_progressBar);
        progressStatus = view.findViewById(R.id.map_download_progressStatus);
        logsView = view.findViewById(R.id.map_download_logs);
        downloadButton = view.findViewById(R.id.btn_map_download);

        // This must run after downloadButton and the progress views are looked up, because it sets
        // their visibility and text.
        restoreViewState(savedInstanceState);

        radioGroup = view.findViewById(R.id.map_download_radioGroup);

        downloadButton.setOnClickListener(this);
    }

    private void restoreViewState(Bundle savedInstanceState) {
        // On recreation during a download, the saved logs and zone count are shown again. Any
        // other case hides the progress views. The button reads cancel, end or download, in that
        // order of priority.
        if (savedInstanceState != null && downloading) {
            progressBar.setVisibility(View.VISIBLE);
            progressStatus.setVisibility(View.VISIBLE);
            logsView.setVisibility(View.VISIBLE);
            logsView.setText(savedInstanceState.getString(KEY_DOWNLOAD_LOGS));
            zonesUnzipped = savedInstanceState.getInt(KEY_NB_ZONES_UNZIPPED);
            downloadButton.setText(R.string.map_download_cancel);
        } else {
            progressBar.setVisibility(View.GONE);
            progressStatus.setVisibility(View.GONE);
            logsView.setVisibility(View.GONE);
            downloadButton.setText(downloading ? R.string.map_download_cancel : finished ? R.string.map_download_end : R.string.map_download_btn);
            // A null Bundle, meaning first creation or a manual reset, always clears downloading.
            // A restored instance keeps its retained value.
            downloading = savedInstanceState == null ? false : downloading;
        }
        // Both the dialog and the fragment's own cancelable flag follow downloading, so back or
        // outside taps close it only when idle.
        getDialog().setCancelable(!downloading);
        setCancelable(!downloading);
    }

    private void handleError(int step, String error) {
        // Everything is stopped and unlocked before the message is appended. A step of 0 or less
        // shows the service's error text alone, without the step prefix.
        cancelDownload();
        resetDownloadState(false);
        downloadButton.setText(R.string.map_download_btn);
        appendLog(step > 0 ? getString(R.string.map_download_error_message, step) + "\n" + error : error);
    }

    private void appendLog(String message) {
        StringBuilder stringBuilder = new StringBuilder(this.logsView.getText()).append("\n").append(message);
        this.logsView.setText(stringBuilder.toString());
    }

    private void loadConfig(Context context) {
        //try to load from the forms folder FIRST
        File configFile = new File(Collect.FORMS_PATH, "tcpipconfig.properties");
        // The file under the forms folder is only checked for existence; FormConfig loads it
        // without being given this path.
        if (configFile.exists()) {
            config = FormConfig.loadTcpipConfig();
            return;
        }
        //if not found, try to load from asset folder
        try {
            // Fallback to the bundled asset Config/tcpipconfig.properties. If that also fails,
            // config stays unset and only the error is logged.
            config = new ConfigPropertyReader().loadProperties(context.getAssets().open("Config" + File.separator + "tcpipconfig.properties"));
            AppLogger.debug(TAG, "tcpipconfig loaded from assets");
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Cannot open tcpipconfig from assets", e);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        int step = resultData.getInt(MapDownloadService.EXTRA_STEP);
        int status = resultData.getInt(MapDownloadService.EXTRA_STATUS);
        String filePath = resultData.getString(MapDownloadService.EXTRA_FILE);
        // A missing EXTRA_PROGRESS leaves -1, which reportProgress ignores.
        int result = -1;


        if (resultData.containsKey(MapDownloadService.EXTRA_PROGRESS)) {
            result = resultData.getInt(MapDownloadService.EXTRA_PROGRESS);
            // Logging only multiples of 10 that differ from the bar's current value keeps the log
            // to about one line per 10%.
            if (result % 10 == 0 && result != progressBar.getProgress()) {
                AppLogger.debug(TAG, "onReceiveResult " + result + "% " + filePath + " status = " + status);
            }
        }
        if (resultData.containsKey(MapDownloadService.EXTRA_NB_FILES)) {
            zonesUnzipped = resultData.getInt(MapDownloadService.EXTRA_NB_FILES);
        }
        // Any status other than completed or error is treated as a progress report.
        switch (status) {
            case MapDownloadService.STATUS_COMPLETED:
                //Step done. Update logs.
                advanceStep(step, result);
                break;
            case MapDownloadService.STATUS_ERROR:
                //Step failed
                String error = resultData.getString(MapDownloadService.EXTRA_ERROR_MESSAGE, "");
                handleError(step, error);
                break;
            default:
                //Update progress
                reportProgress(result);
                break;
        }

    }

    private void advanceStep(int step, int result) {
        // A final percentage delivered with the completion is shown before the logs move on.
        if (result > 0) {
            reportProgress(result);
        }
        int nextStep = step + 1;
        updateProgressLogs(nextStep);
        // Ingestion starts once the zones unzip, step 4, reports done.
        if (nextStep == STEP_ZONES_LOAD) {
            startZonesIngestion();
        }
    }

    private String formatBytes(long sizeInByte) {
        String formattedSize;
        DecimalFormat df = new DecimalFormat("#.##");
        // The threshold is decimal (10^9) but the divisors are binary. For example, 2,000,000,000
        // bytes gives 2e9 / 1024^3 = "1.86 GB", while exactly 1,000,000,000 bytes stays in MB as
        // 1e9 / 1024^2 = "953.67 MB".
        if (sizeInByte > Math.pow(10, 9)) {
            formattedSize = df.format(sizeInByte / Math.pow(1024, 3)) + " GB";
        } else {
            formattedSize = df.format(sizeInByte / Math.pow(1024, 2)) + " MB";
        }
        return formattedSize;
    }

    @Override
    public void onTaskFinished(UpdateMapZonesTask task) {
        AppLogger.debug(TAG, "Zones DB ingestion Done");
        // Setting finished makes the next button click dismiss the dialog.
        // resetDownloadState(false) keeps the logs visible and only clears downloading and unlocks
        // the dialog.
        finished = true;
        updateProgressLogs(STEP_DONE);
        reportProgress(100);
        downloadButton.setText(R.string.map_download_end);
        resetDownloadState(false);
    }

    @Override
    public void onProgress(int progress) {
        // Ingestion progress goes through the same positive-only filter as the download progress.
        reportProgress(progress);
    }
}
