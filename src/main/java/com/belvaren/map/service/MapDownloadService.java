/*
 * Downloads a zip archive over HTTP on the IntentService worker thread, extracts it into a local
 * folder and reports progress through a ResultReceiver passed in the start intent. onHandleIntent
 * picks the map or zones action and holds a partial wake lock around the work; both actions go
 * through downloadAndUnzip, which downloads, unzips and then deletes the archive. Every message
 * carries the step counter, raised once before the download and once before the unzip. A static
 * running flag, polled in each read loop, is cleared by cancelDownloads and set again by
 * resumeDownloads.
 */
package com.belvaren.map.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;
import com.belvaren.map.receiver.CallbackResultReceiver;
import com.belvaren.map.util.MapConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class MapDownloadService extends IntentService
{
    /* Intent Actions supported by service */
    public static final String ACTION_MAP = "com.belvaren.map.service.action.MAP";
    public static final String ACTION_ZONES = "com.belvaren.map.service.action.ZONES";

    /* Intent extra data arguments */
    public static final String EXTRA_STATUS = "STATUS";
    public static final String EXTRA_FILE = "FILE";
    public static final String EXTRA_PROGRESS = "PROGRESS";
    public static final String EXTRA_NB_FILES = "NB_FILES";
    public static final String EXTRA_STEP = "STEP";
    public static final String EXTRA_ERROR_MESSAGE = "ERROR_MESSAGE";

    /* Values for the EXTRA_STATUS argument */
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    /**
     * Sent instead of STATUS_COMPLETED when the running flag was cleared during the work.
     */
    public static final int STATUS_CANCELLED = 4;

    /* Values for the resultCode argument when reporting result to the receiver */
    public static final int RESULT_PROGRESS = 1811;
    /**
     * Progress, download completion and errors all use RESULT_PROGRESS; only the end of an unzip
     * uses this code.
     */
    public static final int RESULT_UNZIP_COMPLETE = 1812;

    private static final String TAG = MapDownloadService.class.getSimpleName();

    /* Intent parameters */
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_RECEIVER = "RECEIVER";

    /* Cleared to cancel the running downloads, set again to resume them */
    private static volatile boolean running = true;

    private ResultReceiver resultReceiver;

    /**
     * Only ever incremented, never reset, so if one service instance handles several requests the
     * step seen by the receiver keeps rising.
     */
    private int step = 0;

    public MapDownloadService()
    {
        super(MapDownloadService.class.getSimpleName());
    }

    /**
     * Starts this service to perform action with the given parameters. If the service is already performing a task this action will be
     * queued.
     * 
     */
    public static void start(Context context, String action, String url, CallbackResultReceiver receiver)
    {
        // Intents sent here are handled one at a time on the worker thread in arrival order.
        final Intent intent = new Intent(context, MapDownloadService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * @param url
     *            the address of the zones archive
     */
    private void downloadZones(String url)
    {
        // No forced name, so archive entries keep their own paths under the update directory.
        downloadAndUnzip(url, new File(AppConstants.ODK_UPDATE_DIR_PATH), "Zones.zip", null);
    }

    private PowerManager.WakeLock acquireWakeLock()
    {
        // take CPU lock to keep the CPU running while the download is in progress
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire();
        return wl;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            final String url = intent.getStringExtra(EXTRA_URL);
            // Kept in a field so every notify method can reach it; with no receiver, sendResult
            // drops the messages.
            this.resultReceiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);

            // An empty or missing URL does nothing and sends no error.
            if (!TextUtils.isEmpty(url))
            {
                // The lock is taken for any action, including unknown ones, and released once the
                // chosen method returns; failures inside downloadAndUnzip are caught there and do
                // not skip the release.
                PowerManager.WakeLock wl = acquireWakeLock();
                if (ACTION_MAP.equals(action))
                {
                    downloadMap(url);
                }
                else if (ACTION_ZONES.equals(action))
                {
                    downloadZones(url);
                }
                wl.release();
            }
        }
    }

    /**
     * Clears the shared flag for the current and every later request until resumeDownloads runs;
     * while it is false a new download reads nothing, reports cancelled and skips the unzip.
     */
    public static synchronized void cancelDownloads()
    {
        running = false;
    }

    private void notifyDownloadCompleted(String file)
    {
        AppLogger.debug(TAG, "notifyDownloadCompleted " + file);
        // Progress is sent as 100 even after a cancel; the status tells completion and
        // cancellation apart.
        notifyProgress(file, 100, running ? STATUS_COMPLETED : STATUS_CANCELLED);
    }

    /**
     * @param url
     *            the address of the map archive
     */
    private void downloadMap(final String url)
    {
        final File folder = new File(MapConstants.MBTILES_DIR);
        if (!folder.exists())
        {
            folder.mkdir();
        }
        // Passing the cache file name makes unzip write every entry to that one file, so a later
        // entry replaces an earlier one.
        downloadAndUnzip(url, folder, "cmap_cache.mbtiles.zip", MapConstants.MBTILES_CACHE_FILE_NAME);
    }

    private void notifyError(Exception e, final String url)
    {
        AppLogger.errorWithStackTrace(TAG, "Exception downloading map " + url, e);
        // inform the app that downloading has failed
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_STATUS, STATUS_ERROR);
        // The message can be null for exceptions created without one.
        bundle.putString(EXTRA_ERROR_MESSAGE, e.getMessage());
        sendResult(RESULT_PROGRESS, bundle);
    }

    // Communication to the activity

    private void notifyProgress(final String file, final int progress, final int cancelled)
    {
        final Bundle resultData = new Bundle();
        resultData.putInt(EXTRA_STATUS, cancelled);
        resultData.putInt(EXTRA_PROGRESS, progress);
        resultData.putString(EXTRA_FILE, file);
        sendResult(RESULT_PROGRESS, resultData);
    }

    private void notifyUnzipCompleted(final String zipFile, int nbFiles)
    {
        AppLogger.debug(TAG, "notifyUnzipCompleted " + zipFile + " " + nbFiles + "files");
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FILE, zipFile);
        bundle.putInt(EXTRA_STATUS, running ? STATUS_COMPLETED : STATUS_CANCELLED);
        bundle.putInt(EXTRA_NB_FILES, nbFiles);
        sendResult(RESULT_UNZIP_COMPLETE, bundle);
    }

    /**
     * @param resultCode
     * @param data
     */
    private void sendResult(int resultCode, Bundle data)
    {
        // Each bundle is tagged with the current step, so for a first request the receiver sees 1
        // during the download and 2 during the unzip.
        data.putInt(EXTRA_STEP, step);
        if (this.resultReceiver != null)
        {
            this.resultReceiver.send(resultCode, data);
        }
    }

    // Downloading and unzipping the content

    private void downloadAndUnzip(final String url, final File cacheFolder, String downloadFile, String unzipFile)
    {
        try
        {
            cacheFolder.mkdirs();
            // Downloading the zip
            step++;
            File zipFile = new File(cacheFolder, downloadFile);
            downloadFile(url, zipFile);

            // Unzipping the content
            step++;
            // A cancel during the download skips extraction, but the archive is still deleted
            // below.
            if (running)
            {
                unzip(zipFile, cacheFolder, unzipFile);
            }

            // destroy the local zipped copy
            zipFile.delete();
        }
        catch (Exception e)
        {
            // Network, HTTP and archive failures all end up as one STATUS_ERROR message, and the
            // step it carries shows which stage failed.
            notifyError(e, url);
        }
    }

    private File downloadFile(final String urlString, final File targetFile) throws IOException
    {
        String file;
        if (targetFile != null)
        {
            // An existing file is removed first so the download starts from an empty file.
            if (targetFile.exists())
            {
                targetFile.delete();
            }
            file = targetFile.getName();
        }
        else
        {
            // Name used only for logs and progress, taken after the last slash; for example
            // a/b/maps.zip gives maps.zip.
            int indexOf = urlString.lastIndexOf("/");
            file = urlString.substring(indexOf + 1);
        }

        AppLogger.debug(TAG, "Downloading " + file + " from " + urlString);
        final long start = System.currentTimeMillis();

        // Verify network connectivity
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            // Checked before any connection is opened, so an offline device fails at once and the
            // caller reports an error.
            throw new IOException("Network connection unavailable");
        }

        // Connect to remote server
        final URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15 * 1000);// 15 seconds
        connection.setReadTimeout(10 * 1000);// 10 seconds

        // Checking file size
        long fileSize = connection.getContentLength();
        // getContentLength returns -1 when the length is unknown or too large for an int. The
        // header, when present, is then parsed as a long.
        if (fileSize == -1)
        {
            // If the header is absent as well, fileSize stays -1 and every progress message
            // carries 0.
            final String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null)
            {
                fileSize = Long.parseLong(contentLength);
            }
        }
        // Starting the connection
        connection.connect();

        // Any status other than 200 aborts before the target file is opened.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            throw new IOException("Server returned HTTP code " + connection.getResponseCode());
        }
        // download the file
        FileOutputStream targetOut = new FileOutputStream(targetFile.getPath());
        BufferedOutputStream bufferedOut = new BufferedOutputStream(targetOut);
        try
        {
            InputStream connectionIn = connection.getInputStream();
            byte data[] = new byte[16 * 1024];
            long downloadedSize = 0;
            int count;

            // The flag is checked before each read, so a cancel stops the loop before the next
            // chunk; a read of 0 bytes also ends it, like end of stream.
            while (running && (count = connectionIn.read(data)) > 0)
            {
                downloadedSize += count;
                // Example: 500,000 of 2,000,000 bytes gives 50,000,000 / 2,000,000 = 25; the
                // multiply runs in long so large files do not overflow int.
                int progress = fileSize > 0 ? (int) ((downloadedSize * 100) / fileSize) : 0;
                // One message per chunk, sent before that chunk is written.
                notifyProgress(file, progress, STATUS_IN_PROGRESS);
                bufferedOut.write(data, 0, count);
            }
            if (!running)
            {
                AppLogger.debug(TAG, "Download stopped");
                // Asks the service to stop; this method still reports completion and returns the
                // partly written file.
                stopSelf();
            }
            // Update progress to 100%
            notifyDownloadCompleted(file);

            bufferedOut.flush();
            return targetFile;
        }
        finally
        {
            // Runs on success and failure alike, so the stream and connection are closed even when
            // reading throws.
            targetOut.getFD().sync();
            bufferedOut.close();
            connection.disconnect();
            AppLogger.debug(TAG, "Download duration: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Unzips a file into the target directory, optionally writing every entry under the given name.
     * 
     * @param zipFile
     * @param targetDir
     * @param forceRename
     * @throws IOException
     * @throws ArchiveException
     */
    private void unzip(final File zipFile, final File targetDir, final String forceRename) throws IOException, ArchiveException
    {
        final long start = System.currentTimeMillis();

        final InputStream fi = new FileInputStream(zipFile);
        ArchiveInputStream zipIn = new ArchiveStreamFactory().createArchiveInputStream("zip", fi);

        int count = 0;
        try
        {
            // make sure the target directory exists
            targetDir.mkdirs();

            AppLogger.debug(TAG, "Unzipping " + zipFile.getName() + " to " + targetDir.getAbsolutePath());

            ZipArchiveEntry entry;
            // The flag is checked before each entry; after a cancel, files already extracted stay
            // in place.
            while (running && (entry = (ZipArchiveEntry) zipIn.getNextEntry()) != null)
            {
                final int bufferSize = 8 * 1024;
                final byte data[] = new byte[bufferSize];

                // With forceRename every entry maps to the same file; otherwise the entry path is
                // kept, subfolders included.
                final String targetFileName = forceRename != null ? forceRename : entry.getName();
                final File targetFile = new File(targetDir, targetFileName);
                // reject entries that would be written outside the target directory
                if (!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator))
                {
                    // Example: with target /data/maps, entry ../x resolves to /data/x, which lacks
                    // the /data/maps/ prefix and aborts the whole unzip; the added separator also
                    // keeps /data/maps2 from matching.
                    throw new IOException("Invalid zip entry " + entry.getName());
                }
                // Directory entries only create folders and are not counted; with a forced name
                // this branch is skipped.
                if (forceRename == null && entry.isDirectory())
                {
                    targetFile.mkdirs();
                    continue;
                }
                // Parents are created because an entry can appear before, or without, an entry for
                // its folder.
                targetFile.getParentFile().mkdirs();
                final FileOutputStream targetOut = new FileOutputStream(targetFile);
                final BufferedOutputStream bufferedOut = new BufferedOutputStream(targetOut);
                try
                {
                    int size;
                    while (running && (size = zipIn.read(data)) != -1)
                    {
                        bufferedOut.write(data, 0, size);
                    }
                    if (!running)
                    {
                        AppLogger.debug(TAG, "Unzip stopped");
                        stopSelf();
                    }
                    bufferedOut.flush();
                    // Counts files written, including one cut short by a cancel; the total goes
                    // into the unzip-complete message.
                    count++;

                    AppLogger.debug(TAG, "Unzipped " + entry.getName());
                }
                finally
                {
                    targetOut.getFD().sync();
                    bufferedOut.close();
                }
            }
        }
        finally
        {
            zipIn.close();
            fi.close();
        }

        AppLogger.debug(TAG, "Unzip duration: " + (System.currentTimeMillis() - start) + "ms");
        // Reached on normal end or after a cancel; an exception skips it and the caller sends an
        // error instead.
        notifyUnzipCompleted(zipFile.getName(), count);
    }

    // Pause and resume downloads

    /**
     * Resume downloading content and extracting them
     */
    public static synchronized void resumeDownloads()
    {
        // Does not restart an interrupted download; a new request starts over, since downloadFile
        // deletes any existing target file first.
        running = true;
    }
}
