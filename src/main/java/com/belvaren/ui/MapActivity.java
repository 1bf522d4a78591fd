/*
 * Shows an offline tile map with user pins, zone overlays, the device position and ARGOS
 * transmitter tracks, and raises alerts when the position enters or leaves polygon zones or
 * crosses line zones. Positions come from the Thorium service client callbacks or, as a fallback,
 * from GPS through LocationHelper; both feed updateLocation, updateLocationMarker and
 * updateZoneStatus. onStart rebuilds overlays and runs ZoneLoaderTask, whose completion sets
 * zonesLoaded so zone checks wait for the polygons and lines lists. Pins are kept in pins and
 * written to MarkerDao in onPause. The static mInstanceState bundle tells a fresh launch from a
 * recreation.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.alert.db.MarkerDao;
import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.contact.model.AlertMarker;
import com.belvaren.alert.model.RoutePolyline;
import com.belvaren.contact.model.Waypoint;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren.log.AppLogger.LogCategory;
import com.belvaren.map.MBTile.ArchiveProviderArray;
import com.belvaren.map.MBTile.MBMapView;
import com.belvaren.map.activities.MapSettingsActivity;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosPrefs;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.model.PolygonZone;
import com.belvaren.map.model.PolylineZone;
import com.belvaren.map.model.ZonePolygon;
import com.belvaren.map.util.MapConstants;
import com.belvaren.map.util.MapFileUtils;
import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.search.ArgosPinItem;
import com.belvaren.argos.search.ArgosSearchFragment;
import com.belvaren.argos.search.CheckAccountsTask;
import com.belvaren.argos.search.DisclaimerDialogFragment;
import com.belvaren.argos.search.PurgeOldDataTask;
import com.belvaren.argos.search.SearchResult;
import com.belvaren.console.DefaultMapPreferences;
import com.belvaren.map.scale.LocalizedScaleBarOverlay;
import com.belvaren.tiles.ui.InvalidTilesDialogFragment;
import com.belvaren.ui.fragment.EditPinDialogFragment;
import com.belvaren.ui.fragment.FilePickerDialog;
import com.belvaren.ui.fragment.InvalidDemoMapDialogFragment;
import com.belvaren.ui.fragment.InvalidMapFileDialogFragment;
import com.belvaren.ui.fragment.MappingDisclaimerDialog;
import com.belvaren.ui.fragment.NoZoneDisplayedDialogFragment;
import com.belvaren.ui.fragment.VmsNotConnectedDialogFragment;
import com.belvaren.ui.fragment.ZoneAlertDialogFragment;
import com.belvaren.ui.fragment.ZoneAlertDialogFragment.ZoneAlertMode;
import com.belvaren.ui.fragment.ZoneDetailsFragment;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren_marlin.R;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.activities.CounterActivity;
import org.raltalor.collect.android.utilities.CounterUtils;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * The activity is itself the listener for map events, service callbacks, dialog results and the
 * ARGOS tasks, so most of its public methods are entry points called by those collaborators rather
 * than by its own code.
 */
public class MapActivity extends BaseActivity implements MapEventsReceiver, ServiceCallbacks.ConnectionListener, IRegisterReceiver, LocationListener,
        ZonePolygon.ZoneTapListener, MappingDisclaimerDialog.DisclaimerListener, ZoneDetailsFragment.ZoneDetailsListener,
        EditPinDialogFragment.OnPinEditListener, CheckAccountsTask.AccountsCallback, ServiceCallbacks.DataListener,
        DisclaimerDialogFragment.DisclaimerListener, PurgeOldDataTask.PurgeCallback, View.OnClickListener,
        ArgosSearchFragment.OnSearchArgosEventListener, InvalidDemoMapDialogFragment.InvalidDemoMapDialogListener {

    private static final String TAG = "MapActivity";
    /**
     * Request code for communication to Thorium to have a new location transmitted.
     */
    public static final int REQUEST_THORIUM = 1;
    /**
     * Extra passed to activity to indicate if we should show the mapping disclaimer.
     */
    private static final String EXTRA_SHOW_DISCLAIMER_KEY =
            "com.belvaren.EXTRA_SHOW_DISCLAIMER";
    /**
     * Extra passed to activity to indicate our current connectivity status with thorium.
     */
    private static final String EXTRA_THORIUM_STATUS_KEY =
            "com.belvaren.EXTRA_THORIUM_STATUS";
    /**
     * Key for saving the zoom level of the map to instance state.
     */
    private static final String STATE_ZOOM_LEVEL_KEY = "STATE_ZOOM_LEVEL";
    /**
     * Key for saving last known user location to instance state.
     */
    private static final String STATE_LOCATION_KEY = "STATE_LOCATION";
    /**
     * Key for saving most recent center of map to instance state.
     */
    private static final String STATE_MAP_CENTER_KEY = "STATE_MAP_CENTER";
    /**
     * Key for saving ArgosLocations when screen is rotated.
     */
    private static final String STATE_ARGOS_LOCATIONS_KEY = "STATE_ARGOS_LOCATIONS";
    /**
     * Tag for displaying/hiding pin info from pin marker.
     */
    private static final String PIN_INFO_DIALOG_TAG = "pinInfoDialog";
    /**
     * Tag for displaying/hiding argos clicked pin info.
     */
    private static final String ARGOS_PIN_INFO_DIALOG_TAG = "argosPinInfoDialog";

    /**
     * Instance state for the activity.
     */
    private static Bundle mInstanceState;
    /**
     * ArgosSearchFragment Tag
     */
    private static final String ARGOS_SEARCH_FRAGMENT_TAG = "ARGOS_SEARCH_FRAGMENT_TAG";

    /**
     * Replaced whenever initMapView builds a new view; stays null until a valid tile database or
     * the demo map has been loaded, which is why several methods check it before use.
     */
    MapView mapView;
    /**
     * Recreated empty in every onStart and refilled by rebuildOverlays from MarkerDao; entries
     * whose alert id is zero or negative have not yet been stored and are inserted in onPause.
     */
    private List<AlertMarker> pins;
    /**
     * Reset to null in rebuildOverlays because the overlay list is cleared there;
     * updateLocationMarker creates it again on the next position.
     */
    Marker myLocationMarker;
    /**
     * Indicates whether our activity state has been saved. If it has,
     * we don't want to attempt to show any dialogs.
     */
    private boolean isStateSaved;
    /**
     * Indicates whether zones have been loaded and displayed on the map.
     */
    private boolean zonesLoaded;

    /**
     * Indicates whether we should request a new vms location upon returning to this activity.
     */
    private boolean thoriumRefreshPending;
    /**
     * Indicates when this activity was started, which is used for reporting statistics.
     */
    private long startTime;

    ImageView locationStatusIcon;
    /**
     * Starts as NO_LOCATION and is changed only through setFollowLocationState; the first position
     * turns NO_LOCATION into FOLLOW_LOCATION_DISABLED, and only FOLLOW_LOCATION_ENABLED makes the
     * map pan to each new position.
     */
    volatile FollowLocationState followLocationState;
    TextView locationSourceText;
    /**
     * Last source shown in the caption; setLocationSource compares against it so the caption is
     * redrawn only when the source actually changes.
     */
    private LocationSource locationSource;

    /**
     * Caches drawable associations.
     */
    private HashMap<String, Drawable> pinIcons;

    /**
     * Set by longPressHelper so that the very next addPin call opens the edit dialog for the new
     * pin; addPin and rebuildOverlays clear it so restored pins never open a dialog.
     */
    private boolean pinDialogPending;
    /**
     * Holds the map layers dialog built in onOptionsItemSelected so onPause can dismiss it while
     * it is still showing.
     */
    private AlertDialog  openDialog;

    /**
     * Clusters on map
     */
    private ArrayList<RadiusMarkerClusterer> clusterers;

    /**
     * ARGOS Pin
     */
    private ArrayList<ArgosPinItem> argosPins;

    /**
     * Route polylines on the map.
     */
    private ArrayList<RoutePolyline> polylines;

    /**
     * Result of the last ARGOS search or offline load; saved in onSaveInstanceState and restored
     * in onCreate so rebuildOverlays can redraw the clusters after a recreation.
     */
    private ArrayList<ArgosLocation> argosLocations;

    /**
     * Argos Search Fragment
     */
    ArgosSearchFragment argosSearchFragment;
    private LinearLayout argosSearchButtonLayout;
    ProgressBar argosSearchProgressBar;
    private ImageButton argosSearchButton;


    /**
     * Helper class for access to location services.
     */
    private LocationHelper locationManager;
    /**
     * Preferences for this activity.
     */
    private DefaultMapPreferences preferences;
    /**
     * Client for communicating with Thorium.
     */
    CmServiceClient thoriumClient;
    /**
     * Polygon and Polygon line overlays displayed on the map.
     */
    private final List<PolygonZone> polygons = new ArrayList<>();
    /**
     * Filled, together with polygons, by ZoneLoaderTask.onProgressUpdate and emptied by
     * rebuildOverlays; checkLineCrossings tests each entry and checkZoneEntries tests each polygon
     * zone.
     */
    private final List<PolylineZone> lines = new ArrayList<>();

    /**
     * Read from the start intent in startLocationSources, defaulting to 5 when the extra is
     * absent, and overwritten by each onThoriumStatusReport.
     */
    private volatile int thoriumStatus;

    /**
     * Created with the activity and used to post MapRefreshRunnable two minutes after every
     * Thorium location report.
     */
    private final Handler mHandler = new Handler();

    /**
     * Built by updateLocation from raw values, restored from instance state in onCreate, and null
     * until either happens; updateLocationMarker returns early while it is null.
     */
    Location currentLocation;


    /**
     * DelayedMapListener batches rapid scroll and zoom events before they reach
     * MapScrollZoomListener; this one instance is attached to every MapView that initMapView
     * creates.
     */
    private final MapListener mapListener = new DelayedMapListener(new MapScrollZoomListener(this));

    /**
     * Attached to the location status icon in onCreate.
     */
    private final View.OnClickListener locationStatusClickListener = new LocationStatusClickListener(this);

    /**
     * Treats the stored previous position and the current one as a segment and tests it against
     * every line zone. The previous position lives in preferences, so a crossing is also found
     * across restarts. On the first call no position is stored, so nothing is tested and only the
     * current position is saved as the start of the next segment.
     */
    private void checkLineCrossings() {
        if (preferences.hasLastLocation()) {
            float longitude = preferences.getLastLocationLong();
            float latitude = preferences.getLastLocationLat();

            GeoPoint lastLocation = new GeoPoint(latitude, longitude);
            GeoPoint newLocation = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());

            // A set, so a line reported twice by the loop still produces one entry in the alert.
            Set<String> linesCrossed = new HashSet<>();
            for (PolylineZone line : lines) {
                if (line.intersects(lastLocation, newLocation)) {
                    AppLogger.info(TAG, "Zone " + line.getName() + " crossed");
                    linesCrossed.add(line.getId());
                }
            }
            // showZoneEventDialog returns at once for an empty set, so no dialog appears when
            // nothing was crossed.
            showZoneEventDialog(ZoneAlertMode.CROSS_LINE, linesCrossed);
        }
        // Saved only after the test so that this position becomes the start of the next segment;
        // the casts to float drop precision beyond roughly seven significant digits.
        preferences.setLastLocationLong((float) currentLocation.getLongitude());
        preferences.setLastLocationLat((float) currentLocation.getLatitude());
    }

    /**
     * Works out which displayed polygon zones contain the current position and diffs that against
     * the set stored in preferences. Example: stored {A, B}, now inside {B, C}, all three
     * displayed, gives zones left {A} and newly entered {C}, each shown in its own alert.
     */
    private void checkZoneEntries() {
        List<String> knownZones = new ArrayList<>();
        Set<String> enterableZones = new HashSet<>();
        for (PolygonZone zone : polygons) {
            if (zone.containsLocation(currentLocation)) {
                enterableZones.add(zone.getId());
            }
            knownZones.add(zone.getId());
        }
        AppLogger.logMappingEvent(LogCategory.ZONE, "inside zones" + enterableZones.toString());
        Set<String> enteredZones = preferences.getEnteredZones();
        // Drops stored ids of zones that are no longer displayed, so hiding a zone or loading a
        // different zone set does not report an exit from it.
        for (Iterator<String> iterator = enteredZones.iterator(); iterator.hasNext(); ) {
            String entered = iterator.next();
            if (!knownZones.contains(entered)) {
                iterator.remove();
            }
        }
        AppLogger.logMappingEvent(LogCategory.ZONE, "entered zones" + enteredZones.toString());
        // The new membership is stored before the alerts, while the local enteredZones still holds
        // the previous membership that the two diffs below need.
        preferences.setEnteredZones(enterableZones);

        // Previous minus current membership gives the zones just left.
        Set<String> zonesLeft = new HashSet<>(enteredZones);
        zonesLeft.removeAll(enterableZones);
        AppLogger.logMappingEvent(LogCategory.ZONE, "zones left " + zonesLeft.toString());
        showZoneEventDialog(ZoneAlertMode.EXIT_POLYGON, zonesLeft);

        // Current minus previous membership gives the zones just entered.
        Set<String> newlyEntered = new HashSet<>(enterableZones);
        newlyEntered.removeAll(enteredZones);
        AppLogger.logMappingEvent(LogCategory.ZONE, "newly entered zones" + newlyEntered.toString());
        showZoneEventDialog(ZoneAlertMode.ENTER_POLYGON, newlyEntered);
    }

    /**
     * Update to see if location or time have changed zone status
     */
    final synchronized void updateZoneStatus() {
        // zonesLoaded is false from onStart until ZoneLoaderTask finishes; checking earlier would
        // see empty zone lists and overwrite the stored membership with an empty set, so every
        // zone would be reported as newly entered later.
        if (!zonesLoaded) {
            return;
        }

        checkZoneEntries();
        checkLineCrossings();

    }


    /**
     * Takes every ARGOS cluster, pin and route line off the map and empties the lists, or creates
     * the lists on the first call. addArgosClusters appends to these lists, so this must run
     * before it or the lists may still be null.
     */
    private void clearOverlays() {
        int clusterCounter = 0;
        if (clusterers != null) {
            for (RadiusMarkerClusterer old : clusterers) {
                mapView.getOverlays().remove(old);
                clusterCounter ++;
            }
            clusterers.clear();
            AppLogger.info(TAG, clusterCounter + " clusters removed to the map.");
        } else {
            clusterers = new ArrayList<>();
        }

        int argosPinCounter = 0;
        if (argosPins != null) {
            for (ArgosPinItem old : argosPins) {
                mapView.getOverlays().remove(old);
                argosPinCounter ++;
            }
            argosPins.clear();
            AppLogger.info(TAG, argosPinCounter + " locations removed to the map.");
        } else {
            argosPins = new ArrayList<>();
        }

        int linesCounter = 0;
        if (polylines != null) {
            for (RoutePolyline old : polylines) {
                mapView.getOverlays().remove(old);
                linesCounter ++;
            }
            polylines.clear();
            AppLogger.info(TAG, linesCounter + " polylines removed to the map.");
        } else {
            polylines = new ArrayList<>();
        }
    }

    /**
     * Adds the route lines first, then pins, then clusterers, so clusters are drawn above the
     * routes, and then zooms and pans so every clustered marker is in view.
     */
    private void showOverlaysAndFit() {
        for (RoutePolyline old : polylines) {
            mapView.getOverlays().add(old);
        }

        for (ArgosPinItem old : argosPins) {
            mapView.getOverlays().add(old);
        }

        for (RadiusMarkerClusterer old : clusterers) {
            mapView.getOverlays().add(old);
        }
        mapView.invalidate();

        TileSystem system = MapView.getTileSystem();
        List<Overlay> allOverlays = mapView.getOverlayManager().overlays();
        AppLogger.debug(TAG, "Overlays count: " + allOverlays.size());

        // With no clusters and no pins there is nothing to frame, so the current view is kept.
        if (clusterers.size() == 0 && argosPins.size() == 0) {return;}

        List<GeoPoint> includePoints = new ArrayList<>();
        // Only the clustered markers set the frame; each position is clamped in place, so a
        // latitude of 89 becomes the tile system's maximum latitude before it reaches the bounding
        // box.
        for (RadiusMarkerClusterer clusterer : clusterers) {
            List<Marker> items = clusterer.getItems();
            for (Marker item : items) {
                GeoPoint position = item.getPosition();
                clampToTileSystem(system, position);
                includePoints.add(position);
            }
        }

        // zoomToSpan picks a zoom for the box's spans, then animateTo pans to its centre;
        // getCenterWithDateLine also handles boxes that cross the antimeridian.
        BoundingBox boundingBox = BoundingBox.fromGeoPoints(includePoints);
        mapView.getController().zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
        mapView.getController().animateTo(boundingBox.getCenterWithDateLine());

    }

    /**
     * If in an ix model, disable any other source for location and bluetooth status
     */
    private void startLocationSources() {
        // On an ix model nothing here runs, so neither Thorium binding nor the GPS fallback is
        // started.
        if (DialogUtils.isIxModel()) {
            return;
        }

        // Set by onActivityResult after it already asked Thorium for a new status, so the next
        // call only consumes the flag instead of restarting the sources.
        if (thoriumRefreshPending) {
            thoriumRefreshPending = false;
            return;
        }

        // A status of 1 is handled like having no client at all: the not-connected dialog and the
        // GPS fallback.
        thoriumStatus = getIntent().getIntExtra(EXTRA_THORIUM_STATUS_KEY, 5);
        if (thoriumClient == null || thoriumStatus == 1) {
            // mInstanceState is null only on a fresh launch, so the dialog and the toasts below
            // are not repeated after a rotation; in demo mode the dialog is never shown.
            if (mInstanceState == null && !DemoMode.isDemoModeEnabled(this)) {
                showVmsNotConnectedDialog();
            }

            // GPS is used only when the provider is on and the status is 1; with a null client and
            // any other status no source is started here.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && thoriumStatus == 1) {
                // will perform at most one update for location
                if (mInstanceState == null) {
                    Toast.makeText(this, R.string.tablet_gps_message, Toast.LENGTH_SHORT).show();
                }
                requestGpsFix();
            }
        } else {
            if (mInstanceState == null) {
                Toast.makeText(this, R.string.thorium_connected_message, Toast.LENGTH_SHORT).show();
            }

            // When the service is not yet bound, binding is started and GPS updates are removed so
            // that GPS and Thorium do not both feed positions.
            if (!thoriumClient.isConnected()) {
                thoriumClient.bindToService();
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.removeUpdates(this);
                }
            }
        }
    }

    /**
     * Uses the last GPS position cached by the system rather than waiting for a new reading, and
     * routes it through onLocationChanged so it follows the same path as live updates.
     */
    private void requestGpsFix() {
        AppLogger.debug(TAG, "Getting GPS fix");
        Location lastLocation = locationManager.getLastLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        } else {
            AppLogger.debug(TAG, "GPS fix NULL");
        }
    }

    /**
     * replace rather than add, so a recreated activity does not stack a second search fragment in
     * the container. The transaction is committed asynchronously, which is why loadArgosLocations
     * checks isAdded first.
     */
    private void addArgosSearchFragment() {
        argosSearchFragment = ArgosSearchFragment.newInstance();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.argos_search_fragment_layout, argosSearchFragment, ARGOS_SEARCH_FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * Rebuilds the overlay list from scratch: event overlay, scale bar, stored pins, then any
     * ARGOS results. Zone lists are emptied here and refilled by ZoneLoaderTask, which inserts
     * zone overlays at index 1 so they sit just above the event overlay and below the scale bar
     * and pins.
     */
    private void rebuildOverlays() {
        mapView.getOverlays().clear();
        myLocationMarker = null;
        polygons.clear();
        lines.clear();
        // Kept at index 0; it forwards single taps and long presses to singleTapConfirmedHelper
        // and longPressHelper.
        MapEventsOverlay eventOverlay = new MapEventsOverlay(this, this);
        ScaleBarOverlay scaleBarOverlay = new LocalizedScaleBarOverlay(mapView, this);
        scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
        scaleBarOverlay.setEnableAdjustLength(true);
        scaleBarOverlay.setAlignBottom(true);
        // The same pixel offset is used horizontally and vertically, aligning the scale bar with
        // the other corner controls.
        int offset = getResources().getDimensionPixelOffset(R.dimen.mapping_corner_layout_x_offset);
        scaleBarOverlay.setScaleBarOffset(offset, offset);
        mapView.getOverlays().add(eventOverlay);
        mapView.getOverlays().add(scaleBarOverlay);
        // Cleared so that adding the stored pins below cannot open the edit dialog.
        pinDialogPending = false;
        // Each waypoint's timestamp goes in as the alert id and its address as the icon key,
        // following addPin's parameter order; isAlert and isNew are false because these pins are
        // already stored.
        List<Waypoint> waypoints = MarkerDao.getAllMarkers(this);
        for (Waypoint waypoint : waypoints) {
            addPin(waypoint.getPoint(), waypoint.getName(), waypoint.getDescription(), waypoint.getTimestamp(),
                    waypoint.getAddress(), false, false);
        }
        // An edit dialog that survived a recreation still refers to a position; the stored pin at
        // exactly the same latitude and longitude gives it the alert id of the reloaded marker.
        EditPinDialogFragment editPinDialog =
                (EditPinDialogFragment) getSupportFragmentManager().findFragmentByTag(PIN_INFO_DIALOG_TAG);
        if (editPinDialog != null) {
            for (AlertMarker marker : pins) {
                if (editPinDialog.getPinLocation().getLatitude() == (marker.getPosition().getLatitude())
                        && editPinDialog.getPinLocation().getLongitude() == (marker.getPosition().getLongitude())) {
                    editPinDialog.setPinId(marker.getAlertId());
                }
            }
        }

        // Restores ARGOS clusters from argosLocations, for example after a rotation or a return to
        // the activity.
        if (argosLocations != null && argosLocations.size() > 0) {
            clearOverlays();
            addArgosClusters(argosLocations);
            showOverlaysAndFit();
        }

        mapView.invalidate();
    }

    /**
     * Returns false when neither the demo map nor a valid tile file could be loaded.
     */
    private boolean initDefaultMap() {
        String mapFilePath = MapFileUtils.getActiveLayerPath(this);
        return initMapView(mapFilePath);
    }


    /**
     * The search fragment's container is the drawer view inside the activity's DrawerLayout.
     */
    private boolean isArgosDrawerOpen() {
        View argosSearchFragmentContainer = findViewById(R.id.argos_search_fragment_layout);
        DrawerLayout drawer = findViewById(R.id.map_activity_drawer_layout);
        return drawer.isDrawerOpen(argosSearchFragmentContainer);
    }

    /**
     * Loads the Argos pins on the map from a bundle specified search criteria
     */
    private void loadArgosLocations() {
        // The fragment may exist but not yet be attached because its transaction commits
        // asynchronously.
        Fragment fragment = getArgosSearchFragment();
        if(fragment == null || !fragment.isAdded()) { return; }

        // Null criteria means no search has been made yet, so there is nothing to reload.
        SearchResult criteria = argosSearchFragment.getSearchCriteria();
        if (criteria == null || mapView == null) { return; }
        // The query runs in ArgosLocationsTask off the UI thread; its onPreExecute clears the
        // current ARGOS overlays.
        new ArgosLocationsTask().execute(criteria);
    }

    private void showMappingDisclaimer() {
        DialogUtils.showDialog(getSupportFragmentManager(), MappingDisclaimerDialog.newInstance(), "mapping_disclaimer_dialog");
    }

    private void showInvalidMapFileDialog() {
        DialogUtils.showDialog(getSupportFragmentManager(), InvalidMapFileDialogFragment.newInstance(), "invalid_map_file_dialog");
    }

    private void showInvalidTilesDialog() {
        DialogUtils.showDialog(getSupportFragmentManager(), InvalidTilesDialogFragment.newInstance(), "INVALID_TILES_DIALOG");
    }

    private void showFilePickerDialog() {
        final FilePickerDialog filePickerDialog = new FilePickerDialog(new MapLayerSelectListener(this));
        DialogUtils.showDialog(getSupportFragmentManager(), filePickerDialog, "FILE_PICKER_DIALOG");
    }

    /**
     * Skipped after onSaveInstanceState, like the other guarded dialogs, and when the user has
     * chosen to hide it; otherwise shown only when the database reports zero displayed zones.
     */
    private void showNoZoneDialog() {
        if (isStateSaved || preferences.isNoZoneDialogHidden()) {
            return;
        }
        List<MapZone> displayedZones = ZoneDbUtil.getDisplayedZones();
        if (displayedZones.size() == 0) {
            DialogUtils.showDialog(getSupportFragmentManager(), NoZoneDisplayedDialogFragment.newInstance(), "no_zone_displayed_dialog");
        }
    }

    private void showVmsNotConnectedDialog() {
        AppLogger.debug(TAG, "showVMSNotConnectedDialog");
        DialogUtils.showDialog(getSupportFragmentManager(), VmsNotConnectedDialogFragment.newInstance(), "mapping_vms_unit_not_connected");
    }

    /**
     * Existing updates are removed first so re-registering does not stack listeners; the interval
     * is 2 × 60 × 1000 = 120000 ms with a minimum distance of 0 m.
     */
    private void requestGpsUpdates() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(this);
            locationManager.requestUpdates(LocationManager.GPS_PROVIDER, 2 * 60 * 1000, 0, this);
        }
    }

    /**
     * Draws the direction marker at currentLocation, keeps it as the topmost overlay, pans there
     * when following is on and sets the source caption from the provider name.
     */
    final void updateLocationMarker() {
        if (currentLocation == null) {
            return;
        }

        AppLogger.logMappingEvent(LogCategory.LOCATION, "Current location " + currentLocation);

        // If the map view was never built, one more attempt is made; when that fails the marker
        // cannot be placed.
        if (mapView == null && !initDefaultMap()) {
            return;
        }

        // Created once per overlay rebuild; mutate gives the icon its own drawable state so
        // rotating it does not change other users of the same resource.
        if (myLocationMarker == null) {
            myLocationMarker = new Marker(mapView);
            Resources current = getResources();
            myLocationMarker.setIcon(ResourcesCompat.getDrawable(current, R.drawable.ic_direction_48dp, null).mutate());
            mapView.getOverlays().add(myLocationMarker);
        } else {
            // Make sure the location marker is always the top of all overlays
            int index = mapView.getOverlays().indexOf(myLocationMarker);
            // Overlays draw in list order, so moving the marker to the end keeps zones and pins
            // added later from covering it.
            if (mapView.getOverlays().size() - 1 != index) {
                mapView.getOverlays().remove(myLocationMarker);
                mapView.getOverlays().add(myLocationMarker);
            }
        }

        GeoPoint location = new GeoPoint(currentLocation);
        myLocationMarker.setPosition(location);

        // The bearing in degrees rotates the direction arrow.
        myLocationMarker.setRotation(currentLocation.getBearing());

        myLocationMarker.setOnMarkerClickListener(new CurrentLocationMarkerListener(this));

        // Only the FOLLOW_LOCATION_ENABLED state pans the map; after the first position the state
        // becomes FOLLOW_LOCATION_DISABLED, so the user must turn following on.
        if (followLocationState == FollowLocationState.FOLLOW_LOCATION_ENABLED) {
            mapView.getController().animateTo(location);
        }
        if (followLocationState == FollowLocationState.NO_LOCATION) {
            setFollowLocationState(FollowLocationState.FOLLOW_LOCATION_DISABLED);
        }
        // A provider equal to the upper-cased VMS label is shown as VMS; every other provider,
        // including the upper-cased GPS label set by onLocationChanged, is shown as GPS.
        String vmslabel = getString(R.string.vms).toUpperCase();
        String provider = currentLocation.getProvider();
        if (provider.equals(vmslabel)) {
            setLocationSource(LocationSource.VMS_LOCATION);
        } else {
            setLocationSource(LocationSource.GPS_LOCATION);
        }

        // The redraw goes through runOnUiThread, which runs at once on the UI thread and is posted
        // otherwise.
        runOnUiThread(new MapInvalidateRunnable(this));
    }

    /**
     * Sets the map-related properties for this activity upon creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, preferences, Thorium client and location helper, loads the map,
        // restores position and ARGOS results, caches pin icons, and starts the account check and
        // data purge tasks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The demo indicator is shown only while demo mode is on.
        if (DemoMode.isDemoModeEnabled(this)) {
            FrameLayout layoutIndicator = findViewById(R.id.layout_activity_map_demo_mode_indicator);
            layoutIndicator.setVisibility(View.VISIBLE);
        }

        // save instance state
        mInstanceState = savedInstanceState;

        argosSearchButtonLayout = findViewById(R.id.argos_search_button_layout);
        argosSearchProgressBar = findViewById(R.id.argos_search_button_progress_bar);
        argosSearchButton = findViewById(R.id.argos_search_button);
        // The activity is the button's click listener; onClick opens the ARGOS drawer.
        argosSearchButton.setOnClickListener(this);

        locationStatusIcon = findViewById(R.id.img_location_status);
        locationSourceText = findViewById(R.id.img_location_state_caption);
        locationStatusIcon.setOnClickListener(locationStatusClickListener);
        // The status views must be found first, because setFollowLocationState and setLocationSource do
        // nothing while those views are null.
        setFollowLocationState(FollowLocationState.NO_LOCATION);
        setLocationSource(LocationSource.NO_LOCATION);

        // Start preferences
        preferences = new DefaultMapPreferences(getApplicationContext());
        // Start connection to thorium, which is where we get location updates.
        thoriumClient = new CmServiceClient(this, 1088);

        // Lets the permission helper receive dialog button clicks, which arrive through
        // onDialogPositiveButtonClick.
        permissionHelper.attachDialogListener();
        locationManager = new LocationHelper(this);

        // initMapView reads the saved zoom and centre from mInstanceState itself, so the bundle
        // must be assigned before this call.
        initMapView(MapFileUtils.getActiveLayerPath(this));
        // Restores the last position and ARGOS results; both may be absent, leaving the fields
        // null.
        if (mInstanceState != null) {
            currentLocation = mInstanceState.getParcelable(STATE_LOCATION_KEY);
            argosLocations = mInstanceState.getParcelableArrayList(STATE_ARGOS_LOCATIONS_KEY);
        }
        // Caches one drawable per key of PIN_ICON_KEYS; addPin looks an icon key up here and falls
        // back to the default pin when the key is missing.
        pinIcons = new HashMap<>(MapConstants.PIN_ICON_KEYS.size());
        for (int i = 0; i < MapConstants.PIN_ICON_KEYS.size(); i++) {
            String pinKey = MapConstants.PIN_ICON_KEYS.get(i);
            pinIcons.put(pinKey, getApplicationContext().getResources().
                    getDrawable(MapConstants.PIN_ICON_DRAWABLES.get(pinKey)));
        }

        // Added on every creation; replace in addArgosSearchFragment keeps only one instance in
        // the container.
        addArgosSearchFragment();

        // Start Argos checks to show/hide UI blocks (manage accounts and search, buttons)
        new CheckAccountsTask(this, this).execute();
        // Purge old data for transmitters
        new PurgeOldDataTask(this, this, null).execute(3);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The counter menu item is visible only when the counter feature is enabled.
        getMenuInflater().inflate(R.menu.activity_maps, menu);
        boolean isCounterEnabled = CounterUtils.isCounterEnabled(this);
        menu.findItem(R.id.menu_counter).setVisible(isCounterEnabled);
        return true;
    }

    @Override
    public void onDestroy() {
        // The client is released and nulled, so callbacks that check it for null do nothing after
        // this point.
        if (thoriumClient != null) {
            thoriumClient.cleanup();
            thoriumClient = null;
        }
        super.onDestroy();
        // Stops the location helper after the superclass has run its own teardown.
        locationManager.stop();
    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
        // Forwards the button index to the permission helper.
        permissionHelper.onDialogButtonClicked(which);
    }

    /**
     * Invoked by the location manager when this app's location has been updated.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Called both by the location manager and directly by requestGpsFix with a cached
        // position.
        AppLogger.debug(TAG, "GPS Location changed: " + location.getLatitude() + " " + location.getLongitude() + " " + location.getTime());

        // Positions whose time is zero or negative are ignored. Example of the conversions below:
        // a bearing of 123.9 becomes 123, and 5 m/s times 1.94384 gives about 9.72 knots.
        if (location.getTime() > 0) {
            updateLocation(true, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                    Float.valueOf(location.getBearing()).intValue(), location.getSpeed() * 1.94384f, location.getTime(),
                    getString(R.string.gps).toUpperCase());
            // The map is updated on the UI thread, then the zone checks run against the new
            // currentLocation.
            runOnUiThread(new MapUpdateRunnable(this));
            updateZoneStatus();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // DO NOTHING
    }

    @Override
    public void onProviderEnabled(String provider) {
        // DO NOTHING
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // DO NOTHING
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_counter: {
                Intent intent = new Intent(this, CounterActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menuItem_layers_maps: {
                String [] layerTitles;
                // Without a land map file only the marine layer is offered; otherwise the titles
                // come from the resource array.
                if (StringUtils.isEmpty(preferences.getLandMapFile())) {
                    layerTitles = new String[] {getString(R.string.map_layer_marine)};
                } else {
                    layerTitles = this.getResources().getStringArray(R.array.array_maps_layers);
                }
                // In demo mode the demo layer is appended as the last choice.
                if (DemoMode.isDemoModeEnabled(this)) {
                    layerTitles = ArrayUtils.add(layerTitles, getString(R.string.demo_map_layer));
                }
                // Preselects the active layer's index among the offered titles.
                int currentLayer = MapFileUtils.indexOfCurrentLayer(this, layerTitles);
                AlertDialog.Builder mapLayersDialog = new AlertDialog.Builder(this);
                // Tapping an item only moves the selection; the choice takes effect through the
                // positive button's listener, and the negative button uses DismissClickListener.
                mapLayersDialog.setIcon(R.drawable.ic_layers_white_36dp)
                        .setSingleChoiceItems(layerTitles, currentLayer, null)
                        .setTitle(R.string.layers)
                        .setPositiveButton(getString(R.string.ok), new DialogItemClickListener(this))
                        .setNegativeButton(getString(R.string.cancel), new DismissClickListener(this));
                // Kept in openDialog so onPause can dismiss it.
                openDialog = mapLayersDialog.create();
                if (openDialog != null && !openDialog.isShowing()) {
                    openDialog.show();
                }
                return true;
            }
            case R.id.menuItem_home_settings: {
                startActivity(new Intent(this, MapSettingsActivity.class));
                return true;
            }
            // The home arrow goes through onBackPressed, so an open ARGOS drawer is closed before
            // the activity is left.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Cleanup when this activity stops visibly.
     */
    @Override
    protected void onPause() {
        // Time since onResume, logged as minutes and leftover seconds; example: 125000 ms gives 2
        // minutes and 125 − 120 = 5 seconds, logged as "2 m, 5 s".
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        String durationStr = String.format("%d m, %d s",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        AppLogger.logMappingEvent(LogCategory.USAGE, "Close mapping, opened time \t" + durationStr);

        // The service is disconnected while paused; onResume binds again.
        if (thoriumClient != null && thoriumClient.isConnected()) {
            thoriumClient.disconnect();
        }

        // The layers dialog is dismissed so it does not outlive the paused activity.
        if (openDialog != null) {
            if (openDialog.isShowing()) {
                openDialog.dismiss();
            }

        }
        super.onPause();

        // Persist new pins and update selected ones.
        for (AlertMarker pin : pins) {
            // Pins with an alert id of zero or less are inserted; stored pins are written again
            // only when marked selected, which addPin and onPinSaved set when a pin changed or
            // fell back to the default icon.
            if (pin.getAlertId() <= 0) {
                MarkerDao.insertMarker(this, pin);
            } else if (pin.getAlertId() >= 1 && pin.isSelected()) {
                MarkerDao.updateMarker(this, pin);
            }
        }

        // GPS updates stop while paused; onStart registers them again.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Logging activity open and reset timers.
     */
    @Override
    protected void onResume() {
        // Resets the timer that onPause uses for the usage log and binds the service again if it
        // is not connected.
        AppLogger.logMappingEvent(LogCategory.USAGE, "Open mapping");
        startTime = System.currentTimeMillis();
        if (!thoriumClient.isConnected()) {
            thoriumClient.bindToService();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle stateBundle) {
        // From here until the next onStart, dialogs guarded by isStateSaved are not shown.
        isStateSaved = true;

        if (currentLocation != null) {
            stateBundle.putParcelable(STATE_LOCATION_KEY, currentLocation);
        }
        if (mapView != null) {
            // Zoom is saved as a whole level; the centre goes in a Location because Location is
            // Parcelable and GeoPoint is not put in the bundle here.
            stateBundle.putInt(STATE_ZOOM_LEVEL_KEY, mapView.getZoomLevel());
            Location mapCenterLoc = new Location("MapCenter");
            mapCenterLoc.setLatitude(mapView.getMapCenter().getLatitude());
            mapCenterLoc.setLongitude(mapView.getMapCenter().getLongitude());
            stateBundle.putParcelable(STATE_MAP_CENTER_KEY, mapCenterLoc);
        }
        if (argosLocations != null) {
            stateBundle.putParcelableArrayList(STATE_ARGOS_LOCATIONS_KEY, argosLocations);
        }

        // Also kept in the static field so startLocationSources and initMapView see a non-null
        // bundle; onCreate overwrites it, so a fresh launch resets it to null.
        mInstanceState = stateBundle;

        super.onSaveInstanceState(stateBundle);
    }

    /**
     * Loads the map, the pins and the zones and starts location updates.
     */
    @Override
    protected void onStart() {
        // Loads the map if needed, rebuilds pins and overlays, decides between the disclaimer and
        // starting location sources, starts zone loading and GPS updates, and rechecks ARGOS
        // accounts when a new sync was flagged.
        super.onStart();
        // don't show zone info dialogs until zones have been loaded
        zonesLoaded = false;
        // state not saved during start up
        isStateSaved = false;

        // The map is built here only if onCreate could not build it, for example because the tile
        // file was missing then.
        String activeMapPath = MapFileUtils.getActiveLayerPath(this);
        if (mapView == null) {
            initMapView(activeMapPath);
        }

        // Must be emptied before rebuildOverlays, which re-adds every stored pin.
        pins = new ArrayList<>();
        File activeMapFile = new File(activeMapPath);
        // The demo map counts as valid; otherwise the active layer file must be a valid tile
        // database.
        boolean hasValidMapDb = isDemoMapAvailable() || MapFileUtils.isValidTileDatabase(activeMapFile);
        if (!hasValidMapDb) {
            // With no valid map only the dialog is shown: no overlays, zones, location sources or
            // GPS updates are started.
            showInvalidMapFileDialog();
        } else {
            rebuildOverlays();

            Intent startIntent = getIntent();
            boolean showDisclaimer = false;
            Bundle startIntentExtras = startIntent.getExtras();
            // The extra is removed after reading, so a later onStart with the same intent does not
            // show the disclaimer again; a hidden-disclaimer preference suppresses it too.
            if (startIntentExtras != null) {
                showDisclaimer = startIntentExtras.getBoolean(EXTRA_SHOW_DISCLAIMER_KEY) && !preferences.isDisclaimerHidden();
                startIntent.removeExtra(EXTRA_SHOW_DISCLAIMER_KEY);
            }
            // While the disclaimer is shown, location sources start in onDisclaimerAccepted
            // instead.
            if (showDisclaimer) {
                showMappingDisclaimer();
            } else if (!DialogUtils.isIxModel()) {
                startLocationSources();
            }
            // Draws the marker from a restored position before zones finish loading.
            updateLocationMarker();

            new ZoneLoaderTask().execute();

            // Registered on each start; onPause removes these updates.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // will perform at most one update for location every 20 seconds
                // and at least 10 metres distance change
                locationManager.requestUpdates(LocationManager.GPS_PROVIDER, 20 * 1000, 10, this);
            }
        }

        // Reruns the account check, which shows or hides the ARGOS controls through
        // onAccountsChecked.
        if(ArgosPrefs.isNewAccountSynchronization(this)) {
            new CheckAccountsTask(this, this).execute();
        }
    }

    /**
     * Loads the displayed zones and adds their overlays to the map.
     */
    private class ZoneLoaderTask extends AsyncTask<Void, MapZone, List<MapZone>> {

        /**
         * Builds each zone's overlays off the UI thread and publishes the zones one at a time, so
         * they appear on the map as they are built.
         */
        @Override
        protected final List<MapZone> doInBackground(Void... strings) {
            List<MapZone> zones = ZoneDbUtil.getDisplayedZones();
            for (MapZone zone : zones) {
                zone.buildOverlays();
                publishProgress(zone);
            }
            return zones;
        }

        @Override
        protected void onProgressUpdate(MapZone... progress) {
            // publishProgress is called with a single zone, so only index 0 is filled.
            MapZone zone = progress[0];
            // Overlays are added and the zone recorded on the UI thread, since the map and the
            // lists are also used there.
            addMapItemOverlays(zone);
            if (zone instanceof PolygonZone) {
                polygons.add((PolygonZone) zone);
            } else if (zone instanceof PolylineZone) {
                lines.add((PolylineZone) zone);
            }
        }

        @Override
        protected void onPostExecute(List<MapZone> result) {
            // Progress messages are posted before the result, so both zone lists are complete when
            // zone checks are enabled here.
            zonesLoaded = true;
            // update location first so that center by location view is correct
            updateLocationMarker();
            for (MapZone zone : result) {
                AppLogger.logMappingEvent(LogCategory.ZONE, "Display " + zone);
            }
            AppLogger.logMappingEvent(LogCategory.ZONE, result.size() + " zones displayed");
        }

    }

    /**
     * Starts the location sources and checks for displayed zones once the disclaimer was accepted.
     */
    @Override
    public void onDisclaimerAccepted() {
        // Skipped when the activity is already finishing.
        if (!isFinishing()) {
            if (!DialogUtils.isIxModel()) {
                startLocationSources();
            }
            // Offers the no-zone dialog only after the disclaimer has been dealt with.
            showNoZoneDialog();
        }
    }

    /**
     * Creates a new pin at the long-pressed position.
     */
    @Override
    public boolean longPressHelper(final GeoPoint geoPoint){
        // The flag makes addPin open the edit dialog for this pin; an alert id of −1 marks it as
        // not stored, and the default icon key is passed in the address slot. Returning true
        // consumes the long press.
        pinDialogPending = true;
        addPin(geoPoint, "", "", -1,
                "PIN_ICON_DEFAULT_KEY", false, true);
        AppLogger.logMappingEvent(LogCategory.MARKER, "Create pin");
        return true;
    }

    /**
     * Requests a location refresh from Thorium after returning from a Thorium request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug(TAG, "onActivity result");
        switch(requestCode) {
            // Asks Thorium for a new status, binding first when disconnected, and sets
            // thoriumRefreshPending so the next startLocationSources call only consumes the flag.
            case REQUEST_THORIUM: {
                AppLogger.debug(TAG, "onActivity result " + Boolean.toString(thoriumClient != null));
                // update location from thorium
                if (thoriumClient != null) {
                    if (!thoriumClient.isConnected()) {
                        thoriumClient.bindToService();
                    } else {
                        thoriumClient.requestSendingStatus();
                    }

                    thoriumRefreshPending = true;
                }
            } break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open ARGOS drawer first and leaves the activity only when the drawer is
        // closed.
        if (isArgosDrawerOpen()) {
            setArgosDrawerOpen(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the location marker info window on a single tap.
     */
    @Override
    public boolean singleTapConfirmedHelper(final GeoPoint geoPoint) {
        // Returns false so the tap is not consumed by this overlay.
        AppLogger.logMappingEvent(LogCategory.MARKER, "Show marker info");

        if (myLocationMarker != null && myLocationMarker.isInfoWindowShown()) {
            myLocationMarker.closeInfoWindow();
            AppLogger.logMappingEvent(LogCategory.MARKER, "Hide marker info");
        }
        return false;
    }

    /**
     * Both branches act on the search fragment's container, which is the drawer view.
     */
    private void setArgosDrawerOpen(boolean open) {
        DrawerLayout drawerLayout = findViewById(R.id.map_activity_drawer_layout);
        View argosSearchFragmentContainer = findViewById(R.id.argos_search_fragment_layout);
        if (open) {
            drawerLayout.openDrawer(argosSearchFragmentContainer);
        } else {
            drawerLayout.closeDrawer(argosSearchFragmentContainer);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the ARGOS search button uses the activity as its click listener.
        setArgosDrawerOpen(true);
    }
    /**
     * Initialize the display of the MapView.
     */
    private boolean initMapView(@androidx.annotation.NonNull String archivePath) {
        // Fallback centre used when there is no saved centre; the demo map always uses it.
        GeoPoint defaultCenter = new GeoPoint(24.323685, -104.177073);
        FrameLayout mapLayout = findViewById(R.id.frame_layout_map);
        // Any previous MapView is removed, since the new view replaces it in the same frame.
        mapLayout.removeAllViews();

        // The demo map ignores saved state and is limited to zoom levels 1 to 3, starting at 2.
        if (isDemoMapAvailable()) {
            File file = DemoMode.createDemoMapFile(this);
            ArchiveProviderArray provider = new ArchiveProviderArray(this, file, true);
            mapView = new MapView(this, provider);
            mapLayout.addView(mapView);
            mapView.addMapListener(mapListener);
            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);
            mapView.setMinZoomLevel(1.0);
            mapView.setMaxZoomLevel(3.0);
            mapView.getController().setZoom(2.0);
            mapView.getController().setCenter(defaultCenter);
            mapView.invalidate();
            return true;
        }
        // Default zoom 3, replaced by the saved zoom when a bundle exists.
        int zoomLevel = 3;
        GeoPoint mapCenter = defaultCenter;

        if (mInstanceState != null) {
            zoomLevel = mInstanceState.getInt(STATE_ZOOM_LEVEL_KEY, 3);
            Location mapCenterLoc = mInstanceState.getParcelable(STATE_MAP_CENTER_KEY);
            if (mapCenterLoc != null) {
                mapCenter = new GeoPoint(mapCenterLoc.getLatitude(), mapCenterLoc.getLongitude());
            }
        }

        File archiveFile = new File(archivePath);
        // A missing file is only logged, while an existing but invalid one shows the invalid tiles
        // dialog; both return false and leave mapView as it was.
        if (archiveFile.exists() && archiveFile.isFile()) {
            if(MapFileUtils.isValidTileDatabase(archiveFile)){
                ArchiveProviderArray provider = new ArchiveProviderArray(this, archiveFile, true);

                mapView = new MBMapView(this, provider);
                mapLayout.removeAllViews();
                mapLayout.addView(mapView);

                mapView.addMapListener(mapListener);
                mapView.setMinZoomLevel(2.0);
                mapView.setBuiltInZoomControls(true);
                mapView.setMultiTouchControls(true);
                // Tiles are drawn at their native pixel size rather than scaled to the screen
                // density.
                mapView.setTilesScaledToDpi(false);
                mapView.getController().setZoom(zoomLevel);
                mapView.getController().setCenter(mapCenter);
                mapView.invalidate();
                return true;
            } else {
                AppLogger.error(TAG, "Tiles file is corrupted");
                showInvalidTilesDialog();
            }
        } else {
            AppLogger.debug(TAG, "mbtiles file is not available inside the directory");
        }
        return false;
    }

    /**
     * Persists the chosen layer, to normal preferences or to demo settings, then switches the tile
     * provider when the resulting file is a valid tile database.
     */
    final void selectMapLayer(@androidx.annotation.NonNull String selectedLayerTitle) {
        File activeFile = null;
        if (!DemoMode.isDemoModeEnabled(this)) {
            preferences.setMapLayerSelection(selectedLayerTitle);
        } else {
            DemoMode.setMapLayerSelection(this, selectedLayerTitle);
            // Only the demo layer title creates the demo map file; any other demo choice is
            // resolved through the active layer path.
            if(getString(R.string.demo_map_layer).equals(selectedLayerTitle)){
                activeFile = DemoMode.createDemoMapFile(this);
            }
        }

        String activePath = MapFileUtils.getActiveLayerPath(this);
        if (activeFile == null) {
            activeFile = new File(activePath);
        }

        // The provider is swapped on the existing view rather than rebuilding it, so zones, pins
        // and the location marker stay in place.
        if(activeFile.exists() && activeFile.isFile() && MapFileUtils.isValidTileDatabase(activeFile)){
            ArchiveProviderArray mapProvider = new ArchiveProviderArray(this, activeFile, true);

            if(mapView == null) {
                initMapView(activePath);
            }

            mapView.setTileProvider(mapProvider);

        } else if(DemoMode.isDemoModeEnabled(this)) {
            showInvalidDemoMapDialog(activePath);
        } else {
            showInvalidMapFileDialog();
        }
    }

    private void showInvalidDemoMapDialog(@androidx.annotation.NonNull String mapFilePath) {
        DialogUtils.showDialog(getSupportFragmentManager(), InvalidDemoMapDialogFragment.newInstance(mapFilePath), "INVALID_DEMO_MAP_TAG");
    }

    @Override
    public void onPositiveAction() {
        selectMapLayer(getString(R.string.demo_map_layer));
    }

    /**
     * Removes every ZonePolygon overlay belonging to the zone and drops the zone from polygons, so
     * zone checks ignore it and checkZoneEntries forgets it. Returns the number of overlays
     * removed, not zones: a zone drawn as three polygons returns 3.
     */
    @Override
    public int removePolygons(String id) {
        List<Overlay> tempList = new ArrayList<>();
        if (mapView != null && mapView.getOverlays() != null) {

            // Matches are gathered first and removed afterwards, because removing from the list
            // while iterating it would throw ConcurrentModificationException.
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof ZonePolygon) {
                    ZonePolygon zp = (ZonePolygon) overlay;
                    if (zp.getZoneId().equals(id)) {
                        tempList.add(overlay);
                    }
                }
            }

            if (tempList.size() > 0) {
                mapView.getOverlays().removeAll(tempList);
                mapView.invalidate();
            }
        }

        for (Iterator<PolygonZone> iterator = polygons.iterator(); iterator.hasNext();) {
            PolygonZone zone = iterator.next();
            if (zone.getId().equals(id)) {
                iterator.remove();
            }
        }
        return tempList.size();
    }

    /**
     * Shows or hides the ARGOS search UI.
     * @param show whether the ARGOS search UI is shown
     */
    @Override
    public void onAccountsChecked(boolean show) {
        // The search button and the search drawer content are shown or hidden together.
        int visibility = show? View.VISIBLE : View.GONE;
        argosSearchButtonLayout.setVisibility(visibility);
        int argosSearchVisibility = show? View.VISIBLE : View.GONE;
        findViewById(R.id.argos_search_fragment_layout).setVisibility(argosSearchVisibility);
    }

    @Override
    public void onNegativeAction() {
        showFilePickerDialog();
    }

    @Override
    public void onOfflineLoadRequested() {
        // Shows progress while stored locations load; onOfflineLocationsLoaded receives the
        // result.
        showProgress(R.string.argos_search_displaying_stored_locations);
    }

    @Override
    public void onPurgeStart() {
        AppLogger.debug(TAG, "Starting automatic purge for ARGOS data ");
    }

    @Override
    public void onPurged() {
        AppLogger.debug(TAG, "Success after purging ARGOS data");
    }

    @Override
    public void onPurgeError(Exception error) {
        AppLogger.error(TAG, "Error while purging ARGOS data");
        // The purge failure is also shown to the user as a long toast.
        showLongToast(R.string.argos_manage_accounts_error_while_purging_argos_data);
    }

    @Override
    public void onOfflineLocationsLoaded(@androidx.annotation.NonNull ArrayList<ArgosLocation> locations) {
        // Without a map view the loaded locations are dropped and argosLocations keeps its old
        // value.
        if (mapView != null) {
            clearOverlays();
            argosLocations = locations;
            addArgosClusters(locations);
            showOverlaysAndFit();
        }
    }

    @Override
    public void onDataSent(@androidx.annotation.NonNull ArgosSyncRecord record) {
        AppLogger.info(TAG, "Argos sync transmitter request has been updated!");
        // Statuses 1 (completed) and 2 (failed) mark the sync as stopped, and 1 also reloads the
        // locations. Statuses 0 (pending) and 3 (transferring) mark it as started. Any other status
        // changes neither, but the search fragment is still refreshed.
        if (record.getStatus() != 1 && record.getStatus() != 2) {
            if (record.getStatus() == 0 || record.getStatus() == 3) {
                runOnUiThread(new SyncStartedRunnable(this));
            }
        } else {
            if (record.getStatus() == 1) {
                loadArgosLocations();
            }
            runOnUiThread(new SyncStoppedRunnable(this));
        }
        AppLogger.info(TAG, "Updating search fragment");
        // Read into a local so the null check and the call use the same reference.
        ArgosSearchFragment searchFragment = argosSearchFragment;
        if (searchFragment != null) {
            searchFragment.checkPendingRequest(searchFragment);
        }
    }

    /**
     * The status extra is read by startLocationSources; intents made by newIntent alone lack it,
     * so the default of 5 applies.
     */
    public static void start(@androidx.annotation.NonNull Context context, boolean showDisclaimer, int thoriumStatus) {
        Intent intent = newIntent(context, showDisclaimer);
        intent.putExtra(EXTRA_THORIUM_STATUS_KEY, thoriumStatus);
        context.startActivity(intent);
    }

    public static Intent newIntent(@androidx.annotation.NonNull Context context, boolean showDisclaimer) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_SHOW_DISCLAIMER_KEY, showDisclaimer);
        return intent;
    }

    /**
     * Loads ARGOS locations for the search criteria and displays them.
     */
    private class ArgosLocationsTask extends AsyncTask<SearchResult, Exception, Boolean> {

        /**
         * Progress values are exceptions, logged here on the UI thread.
         */
        @Override
        protected void onProgressUpdate(Exception... progress) {
            super.onProgressUpdate(progress);
            AppLogger.error(TAG, "Error while displaying ARGOS locations: " + progress[0].toString());
        }

        @Override
        protected void onPreExecute() {
            // Shows progress and clears the old ARGOS overlays on the UI thread before the
            // background query starts filling the lists.
            AppLogger.debug(TAG, "Displaying ARGOS locations");
            showProgress(R.string.argos_search_displaying_locations);
            clearOverlays();
        }

        @Override
        protected Boolean doInBackground(SearchResult... criteria) {
            try {
                // Collects the ids of the selected transmitters for the query.
                ArrayList<Long> sourceIdList = new ArrayList<>();
                for (ArgosTransmitter transmitter : criteria[0].getTransmitters()) {
                    sourceIdList.add(transmitter.getId());
                }
                ArrayList<ArgosLocation> records = new ArrayList<>();
                // A non-zero mode asks for the latest locations; mode 0 needs both a start and an
                // end date and otherwise yields an empty result.
                if (criteria[0].getMode() != 0) {
                    records = ArgosProviderDao.getLatestLocations(MapActivity.this, sourceIdList,  criteria[0].getNames(), criteria[0].getMode());
                } else {
                    if (criteria[0].getStartDate() != null && criteria[0].getEndDate() != null) {
                        records = ArgosProviderDao.getLocationsInRange(MapActivity.this, sourceIdList,
                                criteria[0].getNames(), criteria[0].getStartDate().getTime(),
                                criteria[0].getEndDate().getTime());
                    }
                }

                // Clusterers and route lines are built here on the background thread, but they are
                // put on the map only in onPostExecute; any exception returns false, which shows
                // an error toast.
                argosLocations = records;
                addArgosClusters(argosLocations);
                return true;
            } catch (Exception exc) {
                AppLogger.error(TAG, "Error while displaying locations: " + exc.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Progress is hidden in both outcomes.
            hideProgress();
            if (success) {
                showOverlaysAndFit();
            } else {
                showLongToast(R.string.argos_search_error_while_displaying_locations);
            }
        }
    }

    /**
     * Looks up each location's transmitter, one DAO call per location, and groups locations under
     * equal transmitter objects; locations whose transmitter is not found are dropped.
     */
    private HashMap<ArgosTransmitter, ArrayList<ArgosLocation>> groupLocationsByAccount(ArrayList<ArgosLocation> input) {
        HashMap<ArgosTransmitter, ArrayList<ArgosLocation>> toret = new HashMap<>();
        for (ArgosLocation loc : input) {
            ArgosTransmitter transmitter = ArgosProviderDao.getTransmitterById(this, loc.getSourceId());
            if (transmitter != null) {
                if (!toret.containsKey(transmitter)) {
                    ArrayList<ArgosLocation> list = new ArrayList<>();
                    list.add(loc);
                    toret.put(transmitter, list);
                } else {
                    toret.get(transmitter).add(loc);
                }
            }
        }
        return toret;
    }

    /**
     * For each transmitter: sort its locations with NameComparator, give each one a marker in a
     * new clusterer, and draw a black directional route through them in the sorted order. Example:
     * three sorted locations give one red marker for index 0, two in the transmitter's colour, and
     * a line with three points.
     */
    private void addArgosClusters(ArrayList<ArgosLocation> locations) {
        HashMap<ArgosTransmitter, ArrayList<ArgosLocation>> groupedLocations = groupLocationsByAccount(locations);
        for (Map.Entry<ArgosTransmitter, ArrayList<ArgosLocation>> entry : groupedLocations.entrySet()) {
            ArgosTransmitter transmitter = entry.getKey();
            ArrayList<ArgosLocation> group = entry.getValue();
            Collections.sort(group, new NameComparator(this));
            RadiusMarkerClusterer clusterer = createClusterer(transmitter);
            RoutePolyline polyline = new RoutePolyline(this);
            polyline.setShowDirection(true);
            List<GeoPoint> routePoints = new ArrayList<>();
            for (int i = 0; i < group.size(); i++) {
                ArgosLocation loc = group.get(i);
                GeoPoint point = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                clusterer.add(createArgosMarker(point, transmitter, loc, i == 0));
                routePoints.add(point);
            }
            polyline.setPoints(routePoints);
            polyline.setColor(Color.BLACK);
            polyline.setWidth(3);
            polylines.add(polyline);
            clusterers.add(clusterer);
        }
    }
    @Override
    public void onConnected() {
        // The status reply arrives later through onThoriumStatusReport.
        AppLogger.info(TAG,"cmConnected: " + thoriumClient.requestSendingStatus());
        thoriumClient.requestSendingStatus();
    }


    @Override
    public void onDisconnected() { AppLogger.debug(TAG,"cmDisconnected: "); }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
        AppLogger.debug(TAG, "bluetoothConnectionUpdated: " + event + " Bluetooth: " + device);
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int locationSource, BluetoothDevice device) {
        // Status 0 with a positive location source makes Thorium the source; any other report
        // falls back to GPS updates.
        thoriumStatus = status;
        AppLogger.debug(TAG, "thoriumStatusReport: " + Integer.toString(status));

        if (status == 0 && locationSource > 0) {
            // update the location from thorium
            thoriumClient.requestMarlinWeather();

        } else {
            // no location from thorium
            requestGpsUpdates();
        }
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
        AppLogger.debug(TAG, "thoriumLocationReport available: " + dataAvail + " lat " + lat + " long " + lon + " heading " + heading + " speed " + speed + " date " + date + " rssi " + rssi);
        // While Thorium supplies data GPS updates are removed; without data they are started
        // again.
        if (dataAvail) {
            locationManager.removeUpdates(this);
        } else {
            requestGpsUpdates();
        }

        if (dataAvail) {
            // The values go to the UI thread in MapUpdateRunnable2; each report, with or without
            // data, also schedules MapRefreshRunnable two minutes later.
            runOnUiThread(new MapUpdateRunnable2(this, dataAvail, lat, lon, heading, speed, date));
        }
        // restart a refresh of location if connected
        mHandler.postDelayed(new MapRefreshRunnable(this), 2 * 60 * 1000);
    }

    @Override
    public void onDataReceived(@androidx.annotation.NonNull ArgosSyncAccount account) {
        // DO NOTHING
    }

    @Override
    public void onChannelCounters(app.iridium.model.impl.ChannelCounters counters) {
        // DO NOTHING
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
        // DO NOTHING
    }

    @Override
    public void onThoriumError(int code, String message) {
        // DO NOTHING
    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
        // DO NOTHING
    }

    protected void setupViews() {
        // DO NOTHING
    }

    /**
     * Invalid input leaves currentLocation unchanged; otherwise a new Location replaces it, with
     * the provider string that updateLocationMarker later uses to pick the VMS or GPS caption.
     * Latitude and longitude must parse as doubles or parseDouble throws NumberFormatException.
     */
    void updateLocation(boolean valid, String latitude, String longitude, int heading, float speed, long time, String provider) {
        if (valid) {
            Double latDBL = Double.parseDouble(latitude);
            Double lonDBL = Double.parseDouble(longitude);
            currentLocation = new Location("Location");
            currentLocation.setBearing(heading);
            currentLocation.setLatitude(latDBL);
            currentLocation.setLongitude(lonDBL);
            currentLocation.setSpeed(speed);
            currentLocation.setTime(time);
            currentLocation.setProvider(provider);
            AppLogger.debug(TAG,"drawLocation setLocation: ");
        }
    }

    /**
     * Does nothing before onCreate has found the status icon; the icon is updated on the UI thread
     * only when the state changes.
     */
    void setFollowLocationState(FollowLocationState mode) {
        if (locationStatusIcon == null) {
            return;
        }

        if (followLocationState != mode){
            followLocationState = mode;
            runOnUiThread(new LocationIconUpdater(this, mode));
        }
    }


    /**
     * Same pattern as setFollowLocationState, for the source caption.
     */
    private void setLocationSource(LocationSource source) {
        if (locationSourceText == null) {
            return;
        }

        if (locationSource != source) {
            locationSource = source;
            runOnUiThread(new LocationTextUpdater(this, source));
        }
    }

    @Override
    public void onNetworkStateChanged(app.iridium.model.impl.NetworkStatus.NetworkState networkState) {
        // DO NOTHING
    }


    @Override
    public void destroy() {
        // DO NOTHING
    }

    /**
     * Registers nothing and returns null.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return null;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // DO NOTHING
    }

    @Override
    public void onArgosDisclaimerAccepted() {
        // Continues the search once the ARGOS disclaimer is accepted, provided the fragment is
        // attached.
        if (argosSearchFragment != null && argosSearchFragment.isAdded()) {
            argosSearchFragment.onSearchClicked();
        }
    }


    /**
     * Adds a new Pin to the map.
     *
     * @param geoPoint GeoPoint defined by user touch position.
     * @param title String title
     * @param subDescription String subDescription
     * @param alertId long alertId
     * @param address String address
     * @param isAlert boolean isAlert
     * @param isNew boolean isNew
     */
    private void addPin(final GeoPoint geoPoint, String title, String subDescription, final long alertId,
                        String address, boolean isAlert, final boolean isNew) {
        AlertMarker pinMarker = new AlertMarker(mapView);
        pinMarker.setPosition(geoPoint);
        // isAlert sets the selected flag, which makes onPause update a stored pin.
        pinMarker.setSelected(isAlert);

        if (title != null) {
            pinMarker.setTitle(title);
        }

        if (subDescription != null) {
            pinMarker.setSubDescription(subDescription);
        }

        pinMarker.setAlertId(alertId);

        // The address parameter is used as the icon key.
        if (address != null) {
            pinMarker.setIconKey(address);
        }

        // A null or unknown key gets the default icon, the default key and the selected flag, so a
        // stored pin is updated with the corrected key in onPause.
        if (pinIcons.get(address) != null) {
            pinMarker.setIcon(pinIcons.get(address));
        } else {
            pinMarker.setIcon(ResourcesCompat.getDrawable(getApplicationContext().getResources(), R.drawable.ic_pin_default, null));
            pinMarker.setIconKey("PIN_ICON_DEFAULT_KEY");
            pinMarker.setSelected(true);
        }

        // if clicking on pin marker, display edit pin dialog
        pinMarker.setOnMarkerClickListener(new PinInfoMarkerListener(this, pinMarker, isNew));

        // if long press, display edit pin dialog
        if (pinDialogPending) {
            // Cleared before the dialog is shown, so only this one pin opens the editor.
            pinDialogPending = false;
            EditPinDialogFragment editPinDialogFragment = EditPinDialogFragment.newInstance(
                    pinMarker.getPosition(), pinMarker.getTitle(), pinMarker.getSubDescription(),
                    pinMarker.getAlertId(), -1, pinMarker.getIconKey(), isNew);
            DialogUtils.showDialog(getSupportFragmentManager(), editPinDialogFragment, PIN_INFO_DIALOG_TAG);
        }

        // The pin is added on top of the current overlays and recorded in pins for saving and
        // later lookup.
        mapView.getOverlays().add(pinMarker);
        mapView.invalidate();
        pins.add(pinMarker);
    }

    @Override
    public void onPinSaved(GeoPoint geoPoint, String title, String subDescription, final long alertId,
                           int iconKey, String address) {

        // A stored pin (alert id above 0) is found by id; an unsaved pin by exact position and
        // then by position floored to eight decimals. Text is updated in place; when the icon key
        // changed, the pin is removed and added again with the new key, after which the loop
        // stops. Paths that only update text keep scanning.
        for (AlertMarker pinMarker : pins) {
            // pin existing in database - update
            if (alertId > 0) {
                if (pinMarker.getAlertId() == alertId) {
                    pinMarker.setTitle(title);
                    pinMarker.setSubDescription(subDescription);
                } else {
                    continue;
                }

                // Same icon: only mark the pin selected so onPause writes the new text.
                if (pinMarker.getIconKey().equals(address)) {
                    pinMarker.setSelected(true);
                    continue;
                } else {
                    // A new icon key needs a new marker, so the old one leaves the map and the
                    // list and addPin recreates it as selected.
                    pinMarker.setIconKey(address);
                    pinMarker.remove(mapView);
                    pins.remove(pinMarker);
                    mapView.invalidate();
                    addPin(pinMarker.getPosition(), pinMarker.getTitle(), pinMarker.getSubDescription(),
                            pinMarker.getAlertId(), pinMarker.getIconKey(), true, false);
                }
            } else { // new pin
                // Unsaved pins are matched by exact position equality.
                if (!pinMarker.getPosition().equals(geoPoint)) {
                    continue;
                }
                pinMarker.setTitle(title);
                pinMarker.setSubDescription(subDescription);

                if (!pinMarker.getIconKey().equals(address)) {
                    pinMarker.setIconKey(address);
                    pinMarker.remove(mapView);
                    pins.remove(pinMarker);
                    mapView.invalidate();
                    // Recreated with isAlert false; the alert id stays zero or negative, so
                    // onPause still inserts it.
                    addPin(pinMarker.getPosition(), pinMarker.getTitle(), pinMarker.getSubDescription(),
                            pinMarker.getAlertId(), pinMarker.getIconKey(), false, false);
                } else {
                    // FLOOR rounding to eight decimals: 12.123456789 formats as 12.12345678, so
                    // positions that differ only beyond the eighth decimal compare equal.
                    DecimalFormat df = new DecimalFormat("###.00000000");
                    df.setRoundingMode(RoundingMode.FLOOR);
                    double existingLongitude =
                            Double.parseDouble(df.format(pinMarker.getPosition().getLongitude()));
                    double existingLatitude =
                            Double.parseDouble(df.format(pinMarker.getPosition().getLatitude()));
                    double newLongitude = Double.parseDouble(df.format(geoPoint.getLongitude()));
                    double newLatitude = Double.parseDouble(df.format(geoPoint.getLatitude()));
                    if (existingLongitude != newLongitude || existingLatitude != newLatitude) {
                        continue;
                    }
                    pinMarker.setTitle(title);
                    pinMarker.setSubDescription(subDescription);

                    if (pinMarker.getIconKey().equals(address)) {
                        continue;
                    }

                    pinMarker.setIconKey(address);
                    pinMarker.remove(mapView);
                    pins.remove(pinMarker);
                    mapView.invalidate();
                    addPin(pinMarker.getPosition(), pinMarker.getTitle(), pinMarker.getSubDescription(),
                            pinMarker.getAlertId(), pinMarker.getIconKey(), true, false);
                }
            }
            break;
        }
    }

    @Override
    public void onPinDeleted(GeoPoint geoPoint, long alertId, int iconKey) {
        // Removes the first pin at exactly the given position from the list and the map, and
        // deletes it from the database only if it was stored.
        AlertMarker pinMarker = null;
        AppLogger.logMappingEvent(LogCategory.MARKER, "Delete marker");
        for (Iterator<AlertMarker> iterator = pins.iterator(); iterator.hasNext();) {
            AlertMarker item = iterator.next();
            if (item.getPosition().equals(geoPoint)) {
                pinMarker = item;
                iterator.remove();

                break;
            }
        }

        if (pinMarker != null) {
            // only delete if in database
            if (pinMarker.getAlertId() > 0) {
                MarkerDao.deleteMarker(this, pinMarker);
            }
            pinMarker.remove(mapView);
            mapView.invalidate();
            Toast.makeText(this, R.string.message_pin_deleted, Toast.LENGTH_SHORT).show();
            AppLogger.logMappingEvent(LogCategory.MARKER, "Delete pin");
        }
    }

    /**
     * @return ArgosSearchFragment instance
     */
    @androidx.annotation.VisibleForTesting
    public ArgosSearchFragment getArgosSearchFragment() {
        return argosSearchFragment;
    }

    @Override
    public void onPendingStateChanged(boolean inProgress) {
        // The progress bar follows the search fragment's pending state.
        int visibility = (inProgress? View.VISIBLE : View.GONE);
        argosSearchProgressBar.setVisibility(visibility);

    }

    @Override
    public void onCheckError(Exception error) {
        AppLogger.error(TAG, "Error while checking ARGOS linked accounts:" + error.toString());
        Toast.makeText(this, R.string.argos_search_error_while_checking_linked_argos_account, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSyncRequested(@androidx.annotation.NonNull ArgosSyncRecord record) {
        // A sync is requested only while the client is connected; the boolean result decides
        // between the error log and the success toast.
        if (thoriumClient != null && thoriumClient.isConnected()) {
            boolean previous = thoriumClient.requestArgosLocations(record);
            if (!previous) {
                AppLogger.error(TAG, "Synchronization has not been triggered");
            } else {
                AppLogger.info(TAG, "Synchronization has been triggered");
                showLongToast(R.string.argos_synchronization_triggered);
            }
        } else {
            AppLogger.error(TAG, "Synchronization has not been triggered. mClient != null:" + (thoriumClient != null));
        }
    }

    /**
     * NO_LOCATION until the first position, then FOLLOW_LOCATION_DISABLED; FOLLOW_LOCATION_ENABLED
     * makes updateLocationMarker pan to each position.
     */
    enum FollowLocationState {
        NO_LOCATION,
        FOLLOW_LOCATION_ENABLED,
        FOLLOW_LOCATION_DISABLED
    }

    /**
     * Chosen in updateLocationMarker from the position's provider name.
     */
    enum LocationSource {
        NO_LOCATION,
        VMS_LOCATION,
        GPS_LOCATION
    }

    /**
     * Inserts zone overlays at index 1, just above the event overlay at index 0. Example: [events,
     * scale bar, pin] plus polygon P gives [events, P, scale bar, pin]; a later zone goes in at 1
     * again, beneath P. Only polygons get this activity as tap listener. The local lists shadow
     * the fields of the same names.
     */
    private void addMapItemOverlays(MapZone mapZone) {
        if (mapZone instanceof PolygonZone) {
            List<ZonePolygon> polygons = ((PolygonZone) mapZone).getPolygons();
            for (ZonePolygon polygon : polygons) {
                polygon.setTapListener(this);
                if (mapView.getOverlays().size() >= 1) {
                    mapView.getOverlays().add(1, polygon);
                } else {
                    mapView.getOverlays().add(polygon);
                }
            }
        } else if (mapZone instanceof PolylineZone) {
            List<Polyline> lines = ((PolylineZone) mapZone).getPolylines();
            for (Polyline line : lines) {
                if (mapView.getOverlays().size() >= 1) {
                    mapView.getOverlays().add(1, line);
                } else {
                    mapView.getOverlays().add(line);
                }
            }
        }
        mapView.invalidate();
    }

    /**
     * The last flag is true for index 0 of the sorted group, which gets a red icon; the others use
     * the transmitter's colour.
     */
    private ArgosPinItem createArgosMarker(GeoPoint wpPoint, ArgosTransmitter transmitter, ArgosLocation loc, boolean last) {
        ArgosPinItem wp = new ArgosPinItem(mapView, transmitter, loc);
        wp.setTitle(transmitter.getDescription());
        wp.setPosition(wpPoint);

        // setTint needs API 21, so on older versions the marker keeps its default icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable icon = getDrawable(R.mipmap.ic_pin);
            if (icon != null) {
                if (last) {
                    icon.setTint(Color.RED);
                } else {
                    icon.setTint(transmitter.getColor());
                }
                wp.setIcon(icon);
            }
        }
        wp.setOnMarkerClickListener(new ArgosPinClickListener(this, loc, transmitter));
        return wp;
    }

    /**
     * Markers are clustered only up to zoom 11; the cluster icon is the map_cluster bitmap tinted
     * to the transmitter's colour, and the cast expects that resource to be a BitmapDrawable.
     */
    private RadiusMarkerClusterer createClusterer(ArgosTransmitter transmitter) {
        RadiusMarkerClusterer markerCluster = new RadiusMarkerClusterer(this);
        Drawable clusterIcon = getResources().getDrawable(R.drawable.map_cluster);
        markerCluster.setMaxClusteringZoomLevel(11);
        markerCluster.setIcon(tintBitmap(((BitmapDrawable) clusterIcon).getBitmap(), transmitter.getColor()));
        return markerCluster;
    }

    /**
     * Clamps in place and returns the same point, so callers see the corrected position in the
     * marker too.
     */
    private GeoPoint clampToTileSystem(TileSystem system, GeoPoint gPt) {
        double latitude = gPt.getLatitude();
        double longitude = gPt.getLongitude();
        if (latitude < system.getMinLatitude() || latitude > system.getMaxLatitude()) {
            latitude = latitude < system.getMinLatitude() ? system.getMinLatitude() : system.getMaxLatitude();
            AppLogger.error(TAG, "Invalid latitude: " + gPt.getLatitude() + ", using " + latitude + " instead");
            gPt.setLatitude(latitude);
        }
        if (longitude < system.getMinLongitude() || longitude > system.getMaxLongitude()) {
            longitude = longitude < system.getMinLongitude() ? system.getMinLongitude() : system.getMaxLongitude();
            AppLogger.error(TAG, "Invalid longitude: " + gPt.getLongitude() + ", using " + longitude + " instead");
            gPt.setLongitude(longitude);
        }
        return gPt;
    }

    /**
     * For each pixel, keeps its alpha and HSV value (brightness) and takes hue and saturation from
     * color. Example: a mid-grey pixel tinted pure red keeps value 0.5 and becomes roughly
     * half-bright red. hsv2 is recomputed per pixel because its value slot is overwritten each
     * time.
     */
    private Bitmap tintBitmap(@androidx.annotation.NonNull Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float hsv[] = new float[3];
        float hsv2[] = new float[3];
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int pixel = bitmap.getPixel(j, i);
                int alphaComponent = Color.alpha(pixel);
                Color.colorToHSV(pixel, hsv);
                Color.colorToHSV(color, hsv2);
                hsv2[2] = hsv[2];
                int finalColor = Color.HSVToColor(alphaComponent, hsv2);
                newBitmap.setPixel(j, i, finalColor);
            }
        }
        return newBitmap;
    }

    private boolean isDemoMapAvailable(){
        // True only in demo mode with the demo layer selected.
        return DemoMode.isDemoModeEnabled(this) && DemoMode.isDemoMapLayerSelected(this);
    }
    /**
     * Each polygon zone containing the tap is added once, thanks to the break, and filled with a
     * colour cycling through CHECKSUM_VALUES by tap order. Example with three colours and four
     * zones: indices 0, 1, 2, 0. The details dialog opens only when value is true, and value is
     * returned unchanged.
     */
    @Override
    public boolean onTap(MotionEvent e, MapView mapView, boolean value) {
        List<PolygonZone> tapped = new ArrayList<>();
        int counter = 0;

        for (PolygonZone zone : polygons) {
            for (ZonePolygon polygon : zone.getPolygons()) {
                if (polygon.contains(e)) {
                    tapped.add(zone);
                    int desiredColorIndex = counter % MapConstants.CHECKSUM_VALUES.length;
                    zone.setFillColor(MapConstants.CHECKSUM_VALUES[desiredColorIndex]);
                    counter++;
                    mapView.invalidate();
                    break;
                }
            }
        }

        if(value) {
            showZonesDetailsDialog(tapped);
        }

        return value;
    }

    /**
     * Restores the fill colours changed by onTap and sets the centre to the point under the view's
     * middle pixel, the current centre.
     */
    @Override
    public void onZonesDismissed(List<PolygonZone> zones) {
        for (PolygonZone zone : zones) {
            zone.resetFillColor();
        }
        mapView.invalidate();
        IGeoPoint centerOfScreen = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
        mapView.getController().setCenter(centerOfScreen);

    }

    /**
     * Removes any previous details dialog in the same transaction, so only one is shown; show
     * commits it.
     */
    private void showZonesDetailsDialog(List<PolygonZone> zones) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_zones_details");
        if (prev != null) {
            ft.remove(prev);
        }

        ZoneDetailsFragment dialogFragment = ZoneDetailsFragment.newInstance(mapView, zones);
        dialogFragment.show(ft, "dialog_zones_details");
    }

    /**
     * Show the dialog informing user about an event related to a zone crossing
     * @param mode Mode of the zone cross
     * @param ids IDs of the zones crossing
     */
    private void showZoneEventDialog(ZoneAlertMode mode, Set<String> ids) {
        // Null or empty sets return at once, so callers may pass the result of a diff directly.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        ArrayList<String> codes = new ArrayList<>();
        for (String id : ids) {
            try {
                // Entry and exit both look up polygon zones; a crossing looks up a line zone.
                if (mode == ZoneAlertMode.ENTER_POLYGON) {
                    PolygonZone zone = ZoneDbUtil.getPolygonZone(id);
                    codes.add(zone.getCode());
                } else if (mode == ZoneAlertMode.EXIT_POLYGON) {
                    PolygonZone zone = ZoneDbUtil.getPolygonZone(id);
                    codes.add(zone.getCode());
                } else if (mode == ZoneAlertMode.CROSS_LINE) {
                    PolylineZone zone = ZoneDbUtil.getLineZone(id);
                    codes.add(zone.getCode());
                }
            } catch (ZoneDbUtilException e) {
                // A zone that cannot be loaded is left out, so the alert may list fewer codes than
                // ids, or none.
                AppLogger.errorWithStackTrace(TAG, "Error retrieving zone " + id, e);
                // skip it and don't present in the dialog
            }
        }
        ZoneAlertDialogFragment dialog = ZoneAlertDialogFragment.newInstance(mode, codes);
        if (!isStateSaved) {
            // The dialog is not shown after the state was saved; the tag is the mode name, so
            // alerts of different modes can be shown together.
            DialogUtils.showDialog(getSupportFragmentManager(), dialog, mode.toString());
        }
    }
}
