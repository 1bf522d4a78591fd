/*
 * Starts diagnostics and file-transfer operations in a background service and keeps helpers for
 * the files those operations gather. Each request method registers the caller's callback in a
 * static map keyed by request id, builds an explicit Intent with an action from MmConstants, the
 * id and any parameters, and starts whichever service class is currently selected. That is
 * MMService until useCmmService switches it. Other code can look a callback up by id with
 * getRequest or drop it with removeRequest. The remaining static helpers locate, list and delete
 * crash files, read a file into a string, look up a form version, and pack databases, instances
 * and crash reports into one zip.
 */
package com.belvaren.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;
import com.belvaren.util.DialogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;

public class MmRequests {
    private MmRequests() { }

    private static final String TAG = MmRequests.class.getName();

    /**
     * Counter behind nextRequestId. Because it pre-increments from 1, the first generated id is 2.
     */
    private static volatile int requestCounter = 1;

    /**
     * Maps request id to callback. A put under an id that is already present replaces the earlier
     * callback.
     */
    private static volatile TreeMap<Integer, AdminResultCallback> pendingRequests = new TreeMap<>();
    /**
     * Target component of every Intent built here. Changing it only affects requests started
     * afterwards.
     */
    private static Class serviceClass = MMService.class;

    /**
     * The callback is registered before startService, so it is already in the map when the service
     * handles the id. sendForms travels as the include_forms extra.
     */
    public static void runDiagnostics(Context context, AdminResultCallback callback, int id, boolean sendForms) {
        registerRequest(callback, id);
        // Setting the class makes this an explicit Intent that only serviceClass receives. The
        // application context avoids tying the Intent to the caller's activity.
        Intent i = new Intent(MmConstants.ACTION_RUN_DIAGS, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        i.putExtra(MmConstants.EXTRA_INCLUDE_FORMS, sendForms);
        context.startService(i);
    }

    public static void getFormConfigByIp(Context context, AdminResultCallback callback, int id) {
        AppLogger.debug(TAG, "getFormConfigFileByIP called");

        registerRequest(callback, id);

        Intent i = new Intent(MmConstants.ACTION_GET_CONFIG_FILE, null, context.getApplicationContext(), MmRequests.serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);

    }

    /**
     * Switches all later requests to CMMMService. No method here switches back.
     */
    public static void useCmmService() {
        serviceClass = CMMMService.class;
    }

    public static void runDbReport(Context context, AdminResultCallback callback, int id) {
        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_RUN_DB_REPORT, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);
    }

    /**
     * Same action as runDbReport; the only difference is the send_email extra set to true.
     */
    public static void runDbReportByEmail(Context context, AdminResultCallback callback, int id) {
        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_RUN_DB_REPORT, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        i.putExtra(MmConstants.EXTRA_SEND_EMAIL, true);
        context.startService(i);
    }

    /**
     * Unlike runDiagnostics, this does not set include_forms and instead sets send_email to true.
     */
    public static void runDiagsByEmail(Context context, AdminResultCallback callback, int id) {
        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_RUN_DIAGS, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_SEND_EMAIL, true);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);
    }

    public static void sendCommunicationLogs(Context context, AdminResultCallback callback, int id) {
        AppLogger.debug(TAG, "sendCommunicationLogs called");
        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_SEND_COMMUNICATION_LOGS, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);
    }

    public static void sendDatabaseFiles(Context context, AdminResultCallback callback, int id) {
        AppLogger.debug(TAG, "sendDatabaseFiles called");
        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_SEND_DATABASE_FILES, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);
    }

    public static void getTcpipConfigByIp(Context context, AdminResultCallback callback, int id) {
        // registeredId is only logged. It is -1 when the callback is null, but the Intent still
        // carries the caller's id.
        int registeredId = registerRequest(callback, id);
        AppLogger.debug(TAG, "getTCPIPConfigFileByIP called + id is  " + registeredId);
        Intent i = new Intent(MmConstants.ACTION_GET_TCPIP_FILE, null, context.getApplicationContext(), MmRequests.serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);

    }

    /**
     * Example: with the counter at 1, calls return 2, then 3, then 4.
     */
    private static int nextRequestId() {
        return ++requestCounter;
    }

    /**
     * The list goes into the Intent as a Serializable ArrayList under EXTRA_SOURCE_LIST_FILES.
     */
    public static void sendCrashReport(Context context, @NonNull ArrayList<String> fileList, AdminResultCallback callback, int id) {

        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_SEND_CRASH_REPORT, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_SOURCE_LIST_FILES, fileList);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);
    }

    /**
     * Returns the most recently modified entry in UNHANDLED_DIR_PATH. Returns null when the folder
     * is missing, is not a directory, cannot be listed or is empty. Because time starts at -1, a
     * file reporting lastModified 0 still qualifies. Because the comparison is strict, ties keep
     * the entry listed first. Subdirectories are not filtered out.
     */
    @Nullable
    public static File getLatestFile() {
        File latest = null;
        File unhandledDir = new File(AppConstants.UNHANDLED_DIR_PATH);
        if(!unhandledDir.exists()) {
            return null;
        }
        if(!unhandledDir.isDirectory()) {
            return null;
        }
        long time = -1;
        File[] files = unhandledDir.listFiles();
        if(files == null) {
            return null;
        }
        for(File f : files) {
            if(f.lastModified() > time) {
                time = f.lastModified();
                latest = f;
            }
        }
        return latest;
    }

    /**
     * configFileType is sent as EXTRA_SOURCE_FILE. The boolean chooses formconfig or tcpipconfig
     * for EXTRA_CONFIG_FILE_TYPE.
     */
    public static void sendConfigFile(Context context, @NonNull String configFileType, AdminResultCallback callback, int id, boolean isFormsConfigFile) {

        registerRequest(callback, id);
        Intent i = new Intent(MmConstants.ACTION_SEND_CONFIG_FILE, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_SOURCE_FILE, configFileType);
        String configFileTypeType = isFormsConfigFile ? "formconfig" : "tcpipconfig";
        i.putExtra(MmConstants.EXTRA_CONFIG_FILE_TYPE, configFileTypeType);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        context.startService(i);

    }

    /**
     * Unlike the other request methods, the caller passes no id. The file name and destination uri
     * become the EXTRA_SOURCE_FILE and EXTRA_DEST_URL extras.
     */
    public static void sendFile(Context context, String fileName, String uri, AdminResultCallback callback) {
        // The id comes from the counter, which is incremented for each call. With a null callback
        // registerRequest returns -1, and -1 is what the Intent carries.
        int id = registerRequest(callback, nextRequestId());
        Intent i = new Intent(MmConstants.ACTION_SEND_FILE, null, context.getApplicationContext(), serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);
        i.putExtra(MmConstants.EXTRA_SOURCE_FILE, fileName);
        i.putExtra(MmConstants.EXTRA_DEST_URL, uri);
        context.startService(i);

    }

    public static void clearOutgoingMessages(Context context, AdminResultCallback callback, int id) {
        AppLogger.debug(TAG, "clearOutgoingMessages");
        startAction(context, MmConstants.ACTION_CLEAR_OUTGOING_MESSAGES, callback, id);
    }

    /**
     * The common register-then-start sequence, with the request id as the only extra. In this
     * class it is used only by clearOutgoingMessages.
     */
    private static void startAction(Context context, String action, AdminResultCallback callback, int id) {

        registerRequest(callback, id);
        Intent i = new Intent(action, null, context.getApplicationContext(), MmRequests.serviceClass);
        i.putExtra(MmConstants.EXTRA_REQUEST_ID, id);

        context.startService(i);
    }

    /**
     * Returns null for an id that was never registered, was removed, or is -1.
     */
    public static AdminResultCallback getRequest(int id) {
        return pendingRequests.get(id);
    }

    /**
     * containsValue checks with equals, but the loop matches by reference. Only the lowest id
     * holding this exact callback is removed. The break is required because removing during
     * iteration over keySet would throw ConcurrentModificationException on the next step. A
     * callback registered under several ids stays under the others.
     */
    public static void removeRequest(AdminResultCallback callback) {
        if (pendingRequests != null && pendingRequests.containsValue(callback)) {
            for (Integer key : pendingRequests.keySet()) {
                if (pendingRequests.get(key) == callback) {
                    pendingRequests.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * Queries the forms provider for rows whose displayName equals name and returns jrVersion from
     * the first row. Returns an empty string when nothing matches or the query returns null. The
     * cursor is closed in finally on every path.
     */
    public static String getFormVersion(Context context, String name) {

        AppLogger.debug(TAG, "name is::  " + name);
        Cursor cursor = context
                .getContentResolver()
                .query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"jrVersion", "displayName"},
                        "displayName = ?", new String[]{name}, null);

        String version = "";
        try {
            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getString(cursor
                        .getColumnIndex("jrVersion"));
                AppLogger.debug(TAG, "version is::  " + version);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return version;

    }

    /**
     * A null callback stores nothing and returns -1. Otherwise the callback is stored under the
     * given id, replacing any earlier entry, and that id is returned.
     */
    private static int registerRequest(AdminResultCallback callback, int id) {
        if (callback != null) {
            MmRequests.pendingRequests.put(id, callback);
            return id;
        }
        return -1;
    }

    /**
     * Returns the file text or a placeholder. It gives "n/a, no file" when the path is missing, is
     * a directory, or reading throws a RuntimeException, and "n/a" when the reader returns null.
     * Checked exceptions are not caught here.
     */
    public static String readFileContents(String fileName) {
        String fileContents = "n/a";

        File f = new File(fileName);
        if (f.isDirectory() || !f.exists()) {
            AppLogger.error(MMService.TAG, "no File error in diagnostic report");
            return "n/a, no file";
        }

        try {
            fileContents = DialogUtils.readFileToString(f.getPath());

            if (fileContents == null) {
                fileContents = "n/a";
            }
        } catch (RuntimeException e) {
            AppLogger.errorWithStackTrace(MMService.TAG, "no File error in diagnostic report", e);
            e.printStackTrace();
            fileContents = "n/a, no file";
        }

        return fileContents;

    }

    /**
     * Writes one zip under the output folder of the app's external files dir, in a fixed order.
     * First come the three app databases and metadata files ending in db under databases/. Next
     * come files inside each instance subfolder under instances/. Last come crash reports under
     * unhandled/. On any exception the stream is closed, the partial zip is deleted and the
     * exception propagates to the caller.
     */
    public static File createTransferZip(Context ctxt) throws IOException {
        File outDir = new File(ctxt.getExternalFilesDir(null), "output");
        outDir.mkdirs();
        // createTempFile adds a unique number to the name, so repeated calls do not overwrite
        // earlier archives.
        File outZip = File.createTempFile("TransferLogs", "zip", outDir);
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outZip)));
        // Stays false unless every step completes, which tells the finally block to delete the
        // incomplete archive.
        boolean done = false;
        try {
        //Add the app database files to the zip folder
        AppLogger.debug(TAG, "Adding Thorium Database files");
        if (ctxt.getDatabasePath("EMAIL_DB").exists()) {
            addFileToZip(zout, ctxt.getDatabasePath("EMAIL_DB").getParent(), "EMAIL_DB", "databases");
        }

        if (ctxt.getDatabasePath("FORMS_DB").exists()) {
            addFileToZip(zout, ctxt.getDatabasePath("FORMS_DB").getParent(), "FORMS_DB", "databases");
        }

        if (ctxt.getDatabasePath("WEATHER_DB").exists()) {
            addFileToZip(zout, ctxt.getDatabasePath("WEATHER_DB").getParent(), "WEATHER_DB", "databases");
        }

        //Add the odk db files
        AppLogger.debug(TAG, "Adding ODK Database files");
        File metadataDir = new File(Collect.METADATA_PATH);
        String metadataFiles[] = metadataDir.list();
        // A null listing, from a missing or unreadable folder, is treated as empty.
        for (String f : metadataFiles != null ? metadataFiles : new String[0]) {
            // Names are matched only by ending in db, so a name like x.db or xdb qualifies.
            if (new File(f).isDirectory() || !f.endsWith("db")) {
                continue;
            }
            addFileToZip(zout, Collect.METADATA_PATH, f, "databases");
        }

        AppLogger.debug(TAG, "Adding Instances files");
        //Add the instances folder contents to the zip folder
        File instancesDir = new File(Collect.INSTANCES_PATH);
        String files[] = instancesDir.list();
        for (String file : files != null ? files : new String[0]) {

            File f = new File(Collect.INSTANCES_PATH, file);
            // Only subfolders of the instances folder are walked; loose files at its top level are
            // skipped. Entries are named instances/ plus the file name, without the subfolder
            // name.
            if (!f.isDirectory())
                continue;
            for (String ff : f.list()) {
                addFileToZip(zout, f.getPath(), ff, "instances");
            }
        }

        //Add the unhandled files to the zip folder
        AppLogger.debug(TAG, "Adding unhandled crash reports");
        // Crash reports here come from the unhandled folder at the root of external storage.
        File unhandledDir = new File(Environment.getExternalStorageDirectory(), "unhandled");
        files = unhandledDir.list();
        if (files != null) {
            for (String file : files) {
                addFileToZip(zout, unhandledDir.getPath(), file, "unhandled");
            }
        }
        done = true;
        } finally {
        // Closing writes the zip's central directory. It must run before the file is returned or
        // deleted.
        zout.close();
        if (!done) {
            outZip.delete();
        }
        }
        return outZip;
    }

    /**
     * Opens path/fname, or fname alone when path is null, and copies it in 1 KB chunks into the
     * entry parent/fname. IOExceptions are printed and swallowed, so a missing or unreadable file
     * is skipped and createTransferZip carries on.
     */
    public static void addFileToZip(ZipOutputStream zout, String path, String fname, String parent) {
        try {
            byte[] buff = new byte[1024];

            AppLogger.debug("LT", "Path:" + path + " File:" + fname);

            // transfer bytes from the file to the ZIP file
            if (path != null)
                path += File.separator + fname;
            else
                path = fname;
            FileInputStream fin = new FileInputStream(path);
            try {
            zout.putNextEntry(new ZipEntry(parent + "/" + fname));
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = fin.read(buff)) > 0) {
                zout.write(buff, 0, length);
            }
            // Close the current entry
            zout.closeEntry();
            } finally {
            // The input file is closed even when writing to the zip fails.
            fin.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the full paths of entries in UNHANDLED_DIR_PATH whose lastModified, in epoch
     * milliseconds, lies in the inclusive range start to stop. Example: with start=1000 and
     * stop=2000, a file stamped 2000 is included and one stamped 2001 is not. Returns an empty
     * list when the folder is missing, is not a directory or cannot be listed.
     */
    @NonNull
    public static ArrayList<String> listFilesModifiedBetween(long start, long stop) {
        ArrayList<String> list = new ArrayList<String>();
        File dir = new File(AppConstants.UNHANDLED_DIR_PATH);
        if(!dir.exists()) {
            return list;
        }
        if(!dir.isDirectory()) {
            return list;
        }
        File[] files = dir.listFiles();
        if(files!=null) {
            for (File file : files) {
                if (file.lastModified() >= start && file.lastModified() <= stop ) {
                    list.add(file.getPath());
                }
            }
        }
        return list;

    }

    /**
     * Returns false when no file is found or when delete fails. The exists check covers a file
     * removed between listing and deletion. A non-empty directory chosen as latest makes delete
     * return false.
     */
    public static boolean deleteLatestFile() {
        File latest = getLatestFile();
        if(latest==null) {
            return false;
        }
        if(!latest.exists()) {
            return false;
        }
        return latest.delete();
    }

}
