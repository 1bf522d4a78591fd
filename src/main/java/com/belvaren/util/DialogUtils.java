package com.belvaren.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.AppConstants;
import com.belvaren.CLSAApplication;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren_marlin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DialogUtils
{
    private static final String TAG = "DialogUtils";

    private static final String PREFERENCE_FILE_NAME = "PREFERENCE_FILE_UTIL";
    private static final String PREF_KEY_FIRST_RUN_COMPLETE = "PREFERENCE_KEY_FIRSTRUNCOMPLETE";
    private static final String PREF_KEY_CLIENT_ID = "PREFERENCE_KEY_CLIENT_ID";

    private static final String UNIQUE_ID_PREF_NAME = "unique_id_shared_pref";

    private static final String PRODUCT_THORIUM = "thorium";

    private static final String PRODUCT_MARLIN = "marlin";

    /**
     * Nine entries, with N at both ends. Bearings from 337.5° up round to index 8, which must also
     * read N.
     */
    private static final String[] COMPASS_POINTS = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};

    private static final Pattern VERSION_TAG_PATTERN;
    private static final Pattern CLSA_VERSION_PATTERN;
    private static final Pattern PROPERTIES_VERSION_PATTERN;

    /**
     * Cached app installation ID. It is generated once and stored in the shared preferences.
     */
    private static String uniqueId = null;

    @SuppressLint("NewApi")
    public static String getDeviceSerial() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // From API 9 the build serial is returned and the adapter address is not read. Below that,
        // a null address gives an empty string.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? Build.SERIAL :
        (adapter.getAddress() != null ? adapter.getAddress() : "");
    }

    /**
     * This ID is unique to each new app installation. Once set, it is not changed,
     * even if the app resumed.
     *
     * @return The installation ID.
     */
    public static synchronized String getUniqueId() {
        // synchronized so that concurrent first calls cannot generate and store two different IDs.
        // Once the ID is read or created it stays in memory, so the preferences are read at most
        // once per process.
        if (uniqueId == null) {
            SharedPreferences sharedPreferences = CLSAApplication.getContext().getSharedPreferences(UNIQUE_ID_PREF_NAME, Context.MODE_PRIVATE);
            uniqueId = sharedPreferences.getString(UNIQUE_ID_PREF_NAME, null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(UNIQUE_ID_PREF_NAME, uniqueId);
                // apply() writes asynchronously; the in-memory field already holds the ID for
                // later calls.
                editor.apply();
            }
        }
        return uniqueId;
    }

    public static int getVersionCode(Context context)
    {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 0 means the package info could not be read.
        return 0;
    }

    public static String getVersionName(Context context)
    {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // null means the package info could not be read.
        return null;
    }

    /**
     * @return true if this is a Thorium demo device, false otherwise.
     */
    public static boolean isThoriumDevice() {
        return (isIxModel() && DemoMode.isDemoAvailable());
    }

    public static boolean isIxModel() {
        // The model check is a case-sensitive prefix match.
        return Build.MODEL.startsWith("iX");
    }

    @Nullable
    public static PackageInfo getThoriumXPackageInfo(@NonNull Context context) {
        if (isIxModel()) {
            try {
                // Returns null on non-iX models and when the package is not installed.
                return context.getPackageManager().getPackageInfo("cls.thoriumx.iridiumNomadService", 0);
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.error(TAG, "Error while getting Thorium X package info: " + e);
            }
        }
        return null;
    }

    /**
     * Gets the last used client ID and increments it by one. This value is stored for use
     * in future iterations.
     *
     * @return An ID unique to the application.
     */
    public static long incrementClientId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, AppConstants.MULTI_PROCESS_MODE);

        // A missing value reads as 0, so the first ID handed out is 1.
        long nextId = sharedPreferences.getLong(PREF_KEY_CLIENT_ID, 0);
        nextId += 1;

        // update and store next ID
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_KEY_CLIENT_ID, nextId);
        editor.apply();

        return nextId;
    }

    public static boolean isAirplaneModeOn(Context context) {
        try {
            // Any non-zero value counts as on, and a missing setting counts as off.
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0;
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return false;
    }

    public static boolean isFirstRun(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, AppConstants.MULTI_PROCESS_MODE);

        // No stored flag means first run. Once the flag is stored, its inverse is returned.
        if (sharedPreferences.contains(PREF_KEY_FIRST_RUN_COMPLETE)) {
            AppLogger.debug(TAG, "isFirstRunComplete : " + sharedPreferences.getBoolean(PREF_KEY_FIRST_RUN_COMPLETE, false));
            return !sharedPreferences.getBoolean(PREF_KEY_FIRST_RUN_COMPLETE, false);
        }
        return true;
    }

    public static boolean isRegistrationComplete(@NonNull Context context) {
        // This key must match the one written by setRegistrationComplete and
        // setRegistrationCompleteFlag.
        return PreferenceUtils.getBoolean(context, "SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false);
    }

    public static boolean setFirstRunComplete(Context context) {
        AppLogger.debug(TAG, "setFirstRunComplete");
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, AppConstants.MULTI_PROCESS_MODE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREF_KEY_FIRST_RUN_COMPLETE, true);
        // commit() writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    public static void setRegistrationComplete(@NonNull Context context) {
        PreferenceUtils.put(context, "SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", true);
    }

    public static Set<String> getStorageDirectories(Context context) {
        Set<String> paths = new HashSet<>();
        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);

            for (File file : files) {
                if (file == null) {
                    continue;
                }
                String applicationSpecificAbsolutePath = file.getAbsolutePath();
                // Keeps the storage root up to and including the trailing slash, so
                // "/storage/emulated/0/Android/data/app/files" gives "/storage/emulated/0/".
                String rootPath = applicationSpecificAbsolutePath.substring(0, applicationSpecificAbsolutePath.indexOf("Android/data"));
                paths.add(rootPath);
            }
        }

        // Known card paths are added whether or not they exist; callers have to check for
        // themselves.
        paths.addAll(Arrays.asList(getKnownSdcardPaths()));

        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            // SECONDARY_STORAGE may hold several paths joined by the path separator.
            Collections.addAll(paths, rawSecondaryStorages.split(File.pathSeparator));
        }

        return paths;
    }

    /**
     * @param context The current application context.
     * @return the external storage location or null if none is found
     */
    public static File getExternalStorageDirectory(Context context) {
        File f = null;
        for (String path : getStorageDirectories(context)) {
            f = new File(path);
            // Because this is a substring test, /storage/sdcard0/external_sdcard from the known
            // list is skipped too. HashSet order is unspecified, so when several candidates exist,
            // the one returned is not fixed.
            if (!path.contains("/storage/sdcard0") && !path.contains("/storage/emulated") && f.exists()) {
                return f;
            }
        }
        return null;
    }

    private static String[] getKnownSdcardPaths() {
        String[] paths = {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/sdcard1",
            "/sdcard2",
            "/storage/microsd"
        };

        return paths;
    }

    /**
     * Given a valid file path, convert the file into a string.
     *
     * @param path
     * @return a string of the file
     */
    public static String readFileToString(String path) {
        // A null or empty path gives null. A read failure instead gives whatever was read so far,
        // which may be an empty string.
        if (path == null || path.length() == 0) {
            return null;
        }

        File file = new File(path);

        StringBuilder fileText = new StringBuilder();

        // FileReader decodes with the platform default charset.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            String line;
            while ((line = br.readLine()) != null) {
                // Each line is trimmed and ends in "\n", so indentation and the original line
                // endings are not kept.
                fileText.append(line.trim());
                fileText.append("\n");
            }

            br.close();
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }

        return fileText.toString();
    }

    public static String readVersionFromFile(String path) throws FileNotFoundException {
        File file = new File(path);
        return readVersionFromFile(file);
    }

    public static String readVersionFromFile(File file) throws FileNotFoundException {
        // A missing file throws FileNotFoundException here. readVersionFromStream closes the
        // stream it is given.
        return readVersionFromStream(new BufferedInputStream(new FileInputStream(file)), file.getName());
    }

    public static String getDefaultEmailBody(Context context) {
        return buildEmailBody(context, "captain");
    }

    /**
     * Read the remaining data from inputStream and write it to outputStream.
     *
     * @param inputStream
     * @param outputStream
     * @throws IOException
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[10240];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }

        // Closes both streams when copying completes, so the caller gives up ownership of them.
        inputStream.close();
        outputStream.close();
    }

    /**
     * Get the compass point for the given bearing where N is north, E is east, etc.
     *
     * @param bearingInDeg bearing in degrees (north is 0, south is 180, etc.)
     * @return compass point for the given bearing (N, NE, E, SE, S, SW, W or NW)
     */
    public static String getCompassPoint(int bearingInDeg) {
        // Bearings are rounded to the nearest 45° sector: 22 gives N, 23 gives NE, and 350 gives
        // index 8, which is also N. Only one turn is added to negative input, so -30 is treated as
        // 330 (NW).
        if (bearingInDeg < 0) {
            bearingInDeg += 360;
        }

        // use a modulo to find angle within 1 circle turn
        float angleInCircle = (float) (bearingInDeg % 360);

        // each compass point correspond to a 45 degree sector, so we first find the index of the
        // sector that corresponds to the given bearing and find the compass point name in the array.
        int index = Math.round(angleInCircle / 45);

        // "XX" means there was an error in the bearing
        return index < COMPASS_POINTS.length ? COMPASS_POINTS[index] : "XX";
    }

    /**
     * Scan the input stream and get the version listed in it. If the version cannot be found,
     * null will be returned. The name is passed in to the method, so that we use different search method in case
     * the file name end with different suffix.
     *
     * @param inputStream
     * @param name
     * @return the version string or null if not found.
     */
    public static String readVersionFromStream(InputStream inputStream, String name) throws FileNotFoundException {
        Scanner scanner = new Scanner(inputStream);

        String version = null;

        try {
            // The file type is chosen by a case-sensitive suffix; any other name returns null
            // without reading the stream. A horizon of 0 lets the search run through the whole
            // stream.
            if (name.endsWith(".txt")) {
                // look for <version> tag
                version = scanner.findWithinHorizon(VERSION_TAG_PATTERN, 0);

                if (version != null) {
                    version = version.trim();
                }
            } else if (name.endsWith(".xml")) {
                //<clsaversion>
                version = scanner.findWithinHorizon(CLSA_VERSION_PATTERN, 0);

                if (version != null) {
                    version = version.trim();
                }
            } else if (name.endsWith(".properties")) {
                // look for version property
                if (scanner.findWithinHorizon(PROPERTIES_VERSION_PATTERN, 0) != null) {
                    version = scanner.match().group(1);
                }
            }
        } finally {
            // The scanner and the stream are both closed whatever the outcome, so the caller must
            // not reuse the stream.
            scanner.close();

            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }

        return version;
    }

    /**
     * Compares the two string versions and determines which one is newer.
     *
     * @param version1
     * @param version2
     * @return -1 if version1 < version2, 0 if version1 == version2, 1 if version1 > version2
     */
    public static int compareVersions(String version1, String version2) {
        // Empty strings count as null. A null version is older than any non-null one, and two
        // nulls compare equal.
        if (version1 != null && version1.isEmpty()) {
            version1 = null;
        }

        if (version2 != null && version2.isEmpty()) {
            version2 = null;
        }

        int returnValue = 0;

        if (version1 != null && version2 != null) {
            String[] v1 = version1.trim().split("\\.");
            String[] v2 = version2.trim().split("\\.");

            for (int i = 0; i < v1.length; i++) {
                // When all shared components are equal, a longer version1 counts as newer: 1.2.1
                // against 1.2 gives 1.
                if (i >= v2.length) {
                    returnValue = 1;
                    break;
                }

                // Components compare as integers, so 1.10 is newer than 1.9. A non-numeric
                // component throws NumberFormatException.
                int l = Integer.parseInt(v1[i]);
                int r = Integer.parseInt(v2[i]);

                AppLogger.debug(TAG, "l String" + l);
                AppLogger.debug(TAG, "r String" + r);

                if (l > r) {
                    returnValue = 1;
                    break;
                } else if (r > l) {
                    returnValue = -1;
                    break;
                }
            }

            if (returnValue == 0 && v2.length > v1.length) {
                returnValue = -1;
            }
        } else if (version1 != null) {
            returnValue = 1;
        } else if (version2 != null) {
            returnValue = -1;
        }

        AppLogger.debug(TAG, "returnValueString " + returnValue);

        return returnValue;
    }

    /**
     * @param orgFile
     * @return copy of the original file in temp directory
     */
    public static File copyFileToTemp(File orgFile) {
        File newFile = null;
        try {
            // Create a temp file
            String orgName = orgFile.getName();
            int extIndex = orgName.lastIndexOf('.');
            // The temp copy keeps the original extension, dot included; a name without one gets
            // ".tmp".
            String ext = (extIndex != -1) ? orgName.substring(extIndex) : ".tmp";
            newFile = File.createTempFile("COPY_TEMP_", ext);

            // Copy to temp file
            try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(orgFile));
                 BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newFile))) {

            byte[] buff = new byte[10240];
            int read = 0;

            while (read != -1) {
                read = reader.read(buff);
                // Only positive counts are written; -1 ends the loop at the next check.
                if (read > 0) {
                    writer.write(buff, 0, read);
                }
            }
            }
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Error copying file: ", e);
        }

        // If copying fails after the temp file is created, that file is still returned, possibly
        // incomplete. null is returned only when it could not be created.
        return newFile;
    }

    /**
     * Creates a zip archive in the temporary folder structure
     *
     * @param toZipFile        - the file we want to zip
     * @param nameInZipArchive - (Optional) what name we want to give to the file inside the zip archive
     * @return the zip archive if successful, null if not
     */
    public static File zipFileToTemp(File toZipFile, String nameInZipArchive)
    {
        File zipFile = null;
        // Null, missing or directory inputs return null without creating anything.
        if (toZipFile != null && toZipFile.exists() && toZipFile.isFile()) {
            try {
                //CREATING A TEMP ZIP FILE
                File tempZipFile = File.createTempFile("ZIP_TEMP_", ".zip");

                //CREATING ZIP ARCHIVE OUT STREAM
                try (ZipOutputStream zipOutStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZipFile)))) {

                //SETS NAME THE ZIP FILE WILL HAVE IN ZIP ARCHIVE
                //IF THERE ISN'T A NAME DEFINED ALREADY
                if (nameInZipArchive == null || nameInZipArchive.trim().isEmpty()) {
                    // A null or blank name falls back to the source file's own name.
                    nameInZipArchive = toZipFile.getName();
                }

                ZipEntry entry = new ZipEntry(nameInZipArchive);
                zipOutStream.putNextEntry(entry);

                //COPYING FILE CONTENT TO ZIP ARCHIVE
                byte[] buffer = new byte[10000];
                try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(toZipFile))) {

                int count = 0;
                while (count != -1) {
                    count = reader.read(buffer);
                    if (count != -1) {
                        zipOutStream.write(buffer, 0, count);
                    }
                }
                }

                //CLOSE ZIP ENTRY, THEN ZIP ARCHIVE
                zipOutStream.closeEntry();
                // The entry is closed before the archive, and close() writes the archive's central
                // directory. The zip is returned only when both succeed; any IOException leaves
                // null.
                zipOutStream.close();
                zipFile = tempZipFile;
                } finally {
                    if (zipFile == null) {
                        tempZipFile.delete();
                    }
                }
            } catch (IOException e) {
                AppLogger.errorWithStackTrace("Util", "Error creating temp zip file: ", e);
            }
        }
        return zipFile;
    }

    public static void setRegistrationCompleteFlag(@NonNull Context context, boolean isRegistrationComplete) {
        PreferenceUtils.put(context, "SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", isRegistrationComplete);
    }

    /**
     * Shows the given dialog fragment, first handling an existing fragment having the same tag if needed
     *
     * @param fragmentManager
     * @param dialogFragment
     * @param tag tag of the dialog fragment
     */
    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Looked up before show() commits the transaction, so handling the existing fragment and
        // showing the new one happen in one transaction.
        Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
        if ( existingDialog != null ) {
            ft.remove(existingDialog);
        }

        dialogFragment.show(ft, tag);
    }

    /**
     * Shows the given dialog regardless of the current active activity. In order to use this,
     * the permission android.permission.SYSTEM_ALERT_WINDOW is needed.
     *
     * @param dialog
     */
    public static void showOverlayDialog(@NonNull androidx.appcompat.app.AlertDialog dialog) {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY, and TYPE_SYSTEM_ALERT is accepted
        // only below that. The window type has to be set before show().
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection ConstantConditions
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            //noinspection deprecation
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    public static String getEmailBody(Context context) {
        String clientEmail = new AppPreferences(context).getEmailAddressPrefix();
        // An empty prefix falls back to "captain", the same default that getDefaultEmailBody uses.
        if (clientEmail.isEmpty()) {
            clientEmail = "captain";
        }
        return buildEmailBody(context, clientEmail);
    }

    public static String getEmailBodyForId(Context context, int resultId) {
        String clientEmail = new AppPreferences(context).getEmailAddressPrefix("captain");
        // The result ID takes the place of the Thorium ID in the format.
        return formatEmailBody(context, clientEmail, String.valueOf(resultId));
    }

    private static String buildEmailBody(Context context, String emailPrefix) {
        String thoriumId = new AppPreferences(context).getThoriumId("TID");
        return formatEmailBody(context, emailPrefix, thoriumId);
    }

    private static String formatEmailBody(Context context, String emailPrefix, String thoriumId) {
        boolean isThoriumBuild = isThoriumBuild();
        // The format string receives the prefix first and the ID second. isThoriumBuild is fixed
        // to false, so the marlin format is the one used.
        return String.format(isThoriumBuild ? context.getString(R.string.thorium_email_format) : context.getString(R.string.marlin_email_format), emailPrefix, thoriumId);
    }

    /**
     * Cursor stores values using column index as key. If the column name does not exist, the index returned is -1.
     * This method is intended to be used when a cursor can either be the domain cursor or the a join cursor. If we use
     * cursor.getColumnIndex() with join table and the column does not exist in the cursor the
     * index returned is -1. In this case, we do not need to try to get the value so calling isNull()
     * will throw a fatal exception.
     * That is the workaround used to prevent exception.
     *
     * @param cursor the cursor in which we are checking for the column name.
     * @param columnIndex holds the column index that can be uninitialized (see {@link android.database.Cursor#getColumnIndex(String)}
     * @return true if the column name exist and the value is not null, false otherwise
     */
    public static boolean isNotNullColumn(Cursor cursor, int columnIndex) {
        // The -1 check must come first so that isNull is never called for a missing column.
        if(columnIndex == -1 || cursor.isNull(columnIndex)) {
            return false;
        }

        return true;
    }

    /**
     * @return true
     */
    public static boolean isCompatibleBuild()
    {
        return true;
    }

    public static boolean isThoriumBuild() {
        return false;
    }

    /**
     * Runs at class initialisation, before any static method can use the patterns.
     */
    static
    {
        // The lookarounds keep the tags out of the match, so "<version> 2.10.3 </version>" yields
        // " 2.10.3 " and the caller trims it. Components are runs of digits, each optionally
        // followed by a dot.
        VERSION_TAG_PATTERN = Pattern.compile("(?<=<version>)\\s*(\\d+\\.?)+\\s*(?=</version>)");
        CLSA_VERSION_PATTERN = Pattern.compile("(?<=<clsaversion>)\\s*(\\d+\\.?)+\\s*(?=</clsaversion>)");
        // Group 1 holds only the number: "version = 1.4.2" gives "1.4.2".
        PROPERTIES_VERSION_PATTERN = Pattern.compile("version\\s*=\\s*((?:\\d+\\.?)+)");
    }
}
