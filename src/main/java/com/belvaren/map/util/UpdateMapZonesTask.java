/*
 * Imports zone definitions from JSON .zone files into the zone database on a background thread.
 * doInBackground picks the update folder or the zone folder from its first argument.
 * processZoneFolder parses each .zone file with a Gson instance whose MapZone adapter is
 * ZoneFileDeserializer, then updates or inserts the zone through ZoneDbUtil. Files from the update
 * folder are moved to MapConstants.ZONES_DIR once stored, and a file whose database write fails is
 * deleted. An optional ProgressListener receives percentage updates during the run and a finish
 * call afterwards.
 */
package com.belvaren.map.util;

import android.os.AsyncTask;

import com.belvaren.AppConstants;
import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren.map.model.AbstractZone;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.model.PolygonZone;
import com.belvaren.map.model.PolylineZone;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UpdateMapZonesTask extends AsyncTask<UpdateMapZonesTask.ZoneFolderType, Void, Void> {

    private static final String LOG_TAG = UpdateMapZonesTask.class.getSimpleName();

    /**
     * Built once in the constructor, so every file in a run is parsed with the same adapter.
     */
    private Gson gson;

    public enum ZoneFolderType {
        UPDATE_FOLDER,
        ZONE_FOLDER
    }
    /**
     * May stay null; each callback checks it first.
     */
    ProgressListener listener;

    public UpdateMapZonesTask() {
        GsonBuilder builder = new GsonBuilder();
        // Registering the adapter for MapZone makes gson.fromJson(..., MapZone.class) go through
        // ZoneFileDeserializer instead of Gson's reflection.
        builder.registerTypeAdapter(MapZone.class, new ZoneFileDeserializer());
        gson = builder.create();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(ZoneFolderType... type) {

        // Only the first argument is read, so execute needs at least one folder type; any more are
        // ignored.
        ZoneFolderType zoneType = type[0];

        switch (zoneType) {
            case UPDATE_FOLDER:
                File zoneUpdateDir = new File(AppConstants.ODK_UPDATE_DIR_PATH);
                processZoneFolder(zoneType, zoneUpdateDir);
                break;
            case ZONE_FOLDER:
                File zoneDir = new File(AppConstants.MAPS_ZONES_DIR_PATH);
                processZoneFolder(zoneType, zoneDir);
                break;
        }

        return null;
    }

    private void processZoneFolder(ZoneFolderType zoneType, File zoneFolder) {

        // A missing path or a plain file is skipped with no log and no progress.
        if (zoneFolder.exists() && zoneFolder.isDirectory()) {

            long startTime = System.currentTimeMillis();

            MapZone zone;
            File currentFile;
            BufferedReader in;
            int processedFileCount = 0;
            // zoneCount counts every folder entry, not just .zone files, so progress is relative
            // to all entries: with four entries of which two are zone files, progress goes 25 then
            // 50.
            int zoneCount = zoneFolder.listFiles().length;

            // FileNotFoundException and IllegalStateException are caught outside the loop, so
            // either one stops the rest of the folder; the duration is logged either way.
            try {

                for (File zoneFile : zoneFolder.listFiles()) {

                    if (zoneFile.isFile() && zoneFile.getName().endsWith(".zone")) {
                        AppLogger.debug(LOG_TAG, "Zone Found " + zoneFile);
                        currentFile = zoneFile;
                        in = new BufferedReader(new FileReader(currentFile));

                        // Parse errors skip only this file; a key missing from the JSON reaches
                        // getAsString on null in the deserializer and lands in the
                        // NullPointerException branch.
                        try {
                            zone = gson.fromJson(in, MapZone.class);
                        }
                        catch (JsonParseException e) {
                            AppLogger.errorWithStackTrace(LOG_TAG, "Unreadable zone file " + currentFile.getAbsolutePath(), e);
                            continue;
                        }
                        catch (NullPointerException e) {
                            AppLogger.errorWithStackTrace(LOG_TAG, "Incomplete zone file " + currentFile.getAbsolutePath(), e);
                            continue;
                        }
                        finally {
                            // This finally also runs on the continue paths, so the reader is
                            // closed whether or not parsing succeeded.
                            try {
                                in.close();
                            }
                            catch (IOException e) {
                                AppLogger.errorWithStackTrace(LOG_TAG, "", e);
                            }
                        }
                        if (zone == null) {
                            AppLogger.debug(LOG_TAG, "No zone in " + currentFile.getName());
                            continue;
                        }

                        try {
                            // An unknown id goes to the insert branch, and so does a known id
                            // whose incoming version is lower than the stored one.
                            MapZone currentZone = ZoneDbUtil.getZoneById(zone.getId());
                            if (currentZone != null && zone.getVersion() >= currentZone.getVersion()) // known zone, same or newer version: update
                                ZoneDbUtil.updateZone(zone);
                            else
                                if (zone instanceof PolygonZone)
                                    ZoneDbUtil.insertPolygon((PolygonZone) zone);
                                else if (zone instanceof PolylineZone)
                                    ZoneDbUtil.insertLine((PolylineZone) zone);

                            // Move parsed zone files out of the update folder
                            if (zoneType == ZoneFolderType.UPDATE_FOLDER) {
                                // The move happens only after the database write succeeded, so
                                // ZONES_DIR receives only files whose zone was stored.
                                File parsedZonesDir = new File(MapConstants.ZONES_DIR);
                                if (!parsedZonesDir.exists())
                                    parsedZonesDir.mkdirs();
                                currentFile.renameTo(new File(parsedZonesDir + File.separator + currentFile.getName()));
                            }
                            processedFileCount++;
                            // onProgress is called directly from doInBackground, so the listener
                            // runs off the main thread.
                            if (listener != null)
                                listener.onProgress((processedFileCount * 100) / zoneCount);

                        } catch (ZoneDbUtilException e) {
                            AppLogger.errorWithStackTrace(LOG_TAG, "Error while adding the zone file " + currentFile.getAbsolutePath() + "to the DB", e);
                            // On a database error, the source file is deleted from whichever
                            // folder is being processed and is not counted in progress.
                            currentFile.delete();
                        }
                    }
                    else {
                        AppLogger.debug(LOG_TAG, "Ignore " + zoneFile.getName());
                    }
                }
            }
            catch (FileNotFoundException e) {
                AppLogger.debug(LOG_TAG, "FileNotFoundException: " + e.getMessage());
            }
            catch (IllegalStateException e) {
                AppLogger.debug(LOG_TAG, "IllegalStateException: " + e.getMessage());
            }
            finally {
                AppLogger.debug(LOG_TAG, "Parsing duration: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the main thread after doInBackground returns, unless the task was cancelled, even
     * when the folder was missing.
     */
    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onTaskFinished(this);
    }

    /**
     * onProgress receives a percentage of folder entries from the background thread;
     * onTaskFinished receives this task on the main thread.
     */
    public interface ProgressListener {
        void onProgress(int progress);
        void onTaskFinished(UpdateMapZonesTask task);
    }

    /**
     * Turns one zone file's top-level JSON object into a PolylineZone or a PolygonZone; any other
     * JSON value gives null.
     */
    private class ZoneFileDeserializer implements JsonDeserializer<MapZone> {

        // JSON Keys
        private String idKey = "ID";
        private String nameKey = "Name";
        private String descriptionKey = "Description";
        private String zoneFamilyKey = "ZoneFamily";
        private String relevantRegionKey = "RelevantRegion";
        private String zoneTypeKey = "ZoneType";
        private String pointOfContactKey = "PointOfContact";
        private String createdDateKey = "CreatedDate";
        private String expireDateKey = "ExpireDate";
        private String messageInsideKey = "MessageInside";
        private String messageOutsideKey = "MessageOutside";
        private String versionKey = "Version";
        private String polygonPointsKey = "PolygonPoints";
        private String objectTypeKey = "ObjectType";
        private String messageCrossingKey = "MessageCrossing";

        private String dateFormatPattern = "MM'/'dd'/'yyyy"; // "01/31/2015"

        ZoneFileDeserializer() {
        }

        @Override
        public MapZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            AbstractZone zone = null;

            if (json instanceof JsonObject) {
                JsonObject jsonObject = (JsonObject) json;
                JsonElement objectType = jsonObject.get(objectTypeKey);
                // Locale.ENGLISH keeps the date parsing independent of the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
                Date creationDate = null;
                Date expirationDate = null;
                // Both dates share one try: if CreatedDate fails to parse, ExpireDate is never
                // attempted and both stay null, while a bad ExpireDate alone keeps the parsed
                // CreatedDate.
                try {
                    if (jsonObject.has(createdDateKey))
                        creationDate = simpleDateFormat.parse(jsonObject.get(createdDateKey).getAsString());
                    // get ExpireDate if any
                    if (jsonObject.has(expireDateKey))
                        expirationDate = simpleDateFormat.parse(jsonObject.get(expireDateKey).getAsString());
                }
                catch (ParseException e) {
                    // unparsable dates are left unset
                }
                // Each parsed date becomes a Calendar in the device's default time zone; an absent
                // or unparsed date reaches the zone constructor as null.
                Calendar creationCal = null;
                if (creationDate != null) {
                    creationCal = GregorianCalendar.getInstance();
                    creationCal.setTime(creationDate);
                }
                Calendar expirationCal = null;
                if (expirationDate != null) {
                    expirationCal = GregorianCalendar.getInstance();
                    expirationCal.setTime(expirationDate);
                }

                // Only the exact lowercase string "line" selects a polyline; a missing ObjectType
                // or any other value gives a polygon.
                if (objectType != null && "line".equals(objectType.getAsString())) {
                    // PolygonPoints is passed as its raw JSON text through toString(), while the
                    // other fields are read with getAsString; a polyline needs MessageCrossing.
                    zone = new PolylineZone(jsonObject.get(idKey).getAsString(),
                            jsonObject.get(nameKey).getAsString(),
                            jsonObject.get(descriptionKey).getAsString(),
                            jsonObject.get(zoneFamilyKey).getAsString(),
                            jsonObject.get(zoneTypeKey).getAsString(),
                            jsonObject.get(relevantRegionKey).getAsString(),
                            jsonObject.get(pointOfContactKey).getAsString(),
                            creationCal,
                            expirationCal,
                            1,
                            jsonObject.get(polygonPointsKey).toString(),
                            false,
                            jsonObject.get(messageCrossingKey).getAsString());
                }
                else {
                    // A polygon needs MessageInside and MessageOutside instead of MessageCrossing,
                    // with the same leading fields.
                    zone = new PolygonZone(jsonObject.get(idKey).getAsString(),
                            jsonObject.get(nameKey).getAsString(),
                            jsonObject.get(descriptionKey).getAsString(),
                            jsonObject.get(zoneFamilyKey).getAsString(),
                            jsonObject.get(zoneTypeKey).getAsString(),
                            jsonObject.get(relevantRegionKey).getAsString(),
                            jsonObject.get(pointOfContactKey).getAsString(),
                            creationCal,
                            expirationCal,
                            1,
                            jsonObject.get(polygonPointsKey).toString(),
                            false,
                            jsonObject.get(messageInsideKey).getAsString(),
                            jsonObject.get(messageOutsideKey).getAsString());
                }
            }

            // Input that is not an object skips both branches and returns null, which
            // processZoneFolder logs as no zone.
            return (MapZone) zone;
        }
    }

}
