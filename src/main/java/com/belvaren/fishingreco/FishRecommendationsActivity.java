/*
 * Shows stored fishing recommendations as shaded grid cells on an offline MBTiles map, with a
 * latitude/longitude grid and a position marker fed by phone GPS polling or by location reports
 * from the service client. onStart loads the latest stored record into the static currentResult,
 * and loadRecommendations turns its row-major cell bytes into map polygons. The refresh button is
 * limited by a one-hour cooldown kept in multi-process preferences. A request goes out through
 * CmServiceClient and starts a 15-minute timeout thread, and new records arrive through
 * onFormIdChanged. Worker threads reach the screen only through the static activeInstance.
 * onCreate must find a recommendations type or it throws.
 */
package com.belvaren.fishingreco;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.legacy.widget.Space;

import com.belvaren.CLSAApplication;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.payload.EmailMessage;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.fishingreco.grid.GridPolygon;
import com.belvaren.fishingreco.grid.LatLonGridOverlay;
import com.belvaren.fishingreco.grid.RecommendationRecord;
import com.belvaren.fishingreco.grid.RecommendationStore;
import com.belvaren.log.AppLogger;
import com.belvaren.map.MBTile.ArchiveProviderArray;
import com.belvaren.map.MBTile.MBMapView;
import com.belvaren.map.util.MapConstants;
import com.belvaren.map.util.MapFileUtils;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.tiles.ui.InvalidTilesDialogFragment;
import com.belvaren.ui.BaseActivity;
import com.belvaren.ui.fragment.VmsNotConnectedDialogFragment;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren_marlin.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class FishRecommendationsActivity extends BaseActivity
         implements IRegisterReceiver,
                    ServiceCallbacks.TransferListener,
                    ServiceCallbacks.ConnectionListener,
                    MapListener,
                    LocationListener,
                    View.OnClickListener {

   /**
    * Set by the timeout thread when no result arrived while the screen was not in front; onStart
    * shows the no-response dialog once and resets it to false.
    */
   private static final String SHOW_TIMEOUT_DIALOG_KEY = "SHARED_PREF_KEY_FISH_RECO_SHOW_TIMEOUT_DIALOG";
   /**
    * Key used both in the launch intent and in the saved-state bundle; onCreate prefers the intent
    * value and falls back to the bundle.
    */
   private static final String RECOMMENDATIONS_TYPE_EXTRA_KEY = "INTENT_EXTRA_FISH_RECOMMENDATIONS_TYPE";
   /**
    * Joined with MapConstants.MBTILES_DIR by MapSource to form the tile database path.
    */
   private static final String MAP_FILE_NAME = "cmap_cache.mbtiles";
   private static final String TAG = "FishRecommendationsActivity";
   /**
    * Set in onResume and cleared in onStop. Worker threads and onFormIdChanged reach the
    * screen only through it, so their work is dropped while the activity is not in front.
    */
   static FishRecommendationsActivity activeInstance;
   /**
    * Multi-process preference holding when storage was last pruned; -1 means it has never been
    * set.
    */
   private static final String PRUNE_TIMER_KEY = "FISH_RECOMMENDATIONS_PRUNE_TIMER";
   /**
    * Time of the last accepted refresh press; another press is accepted only when this is unset or
    * older than REFRESH_COOLDOWN_MILLIS.
    */
   public static final String REFRESH_BTN_TIMER_KEY = "FISH_RECOMMENDATIONS_REFRESH_BTN_TIMER";
   /**
    * Reset to false each time a request is made; ResponseTimeoutTask reports a timeout only if it
    * is still false when its wait ends.
    */
   public static final String NEW_RESULT_RECEIVED_KEY = "FISH_RECOMMENDATIONS_NEW_RESULT_RECEIVED";
   private static final String BOTTOM_SHEET_STATE_KEY = "BOTTOM_SHEET_STATE";
   private static final String ACTION_BAR_HEIGHT_KEY = "ACTION_BAR_HEIGHT";
   private static final String BOTTOM_SHEET_HEIGHT_KEY = "BOTTOM_SHEET_HEIGHT";
   /**
    * Record id that onFormIdChanged treats as "no new recommendation", showing a message instead
    * of loading a record.
    */
   public static final int NO_NEW_RESULT_CODE = -213;
   private static final String STATE_LOCATION_KEY = "STATE_LOCATION";
   private static final String THORIUM_STATUS_KEY = "THORIUM_STATUS";
   /**
    * Pruning runs at most once per this interval, measured from the stored prune timer.
    */
   private static final long PRUNE_CHECK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(7);
   /**
    * Passed as the maximum age to RecommendationStore.deleteExpired.
    */
   private static final long PRUNE_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(30);
   private static final long REFRESH_COOLDOWN_MILLIS = TimeUnit.HOURS.toMillis(1);
   private static final long RESPONSE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(15);
   /**
    * Sleep between polling passes of GpsRefreshTask, which also bounds how long that thread takes
    * to notice stop().
    */
   private static final long GPS_POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(15);
   /**
    * Static copy of the last saved bundle; onCreate checks it for null so the not-connected dialog
    * appears only on a fresh launch, not on recreation.
    */
   private static Bundle savedState;
   /**
    * Static so the shown record survives activity recreation; onDestroy clears it and onStart
    * reloads it from the store when no cells are on the map.
    */
   private static RecommendationRecord currentResult;
   /**
    * Only used to give each worker thread a distinct name such as "T3" or "TR4".
    */
   private static long threadCounter = 0;
   /**
    * One grid style shared by every instance; the static block below configures it once per class
    * load.
    */
   private static LatLonGridOverlay overlayStyle = new LatLonGridOverlay();
   private String recommendationsType;
   MapView mapView;
   /**
    * Cell polygons currently added to the map; onStart reloads from storage only when this is null
    * or empty.
    */
   private List<GridPolygon> recommendationOverlays;
   private BottomSheetBehavior bottomSheet;
   ImageView expandIcon;
   CmServiceClient thoriumClient;
   /**
    * Status code from the service; 0 is handled as connected (request-sent toast, weather request)
    * and 1 on a fresh launch triggers the not-connected dialog.
    */
   private volatile int thoriumStatus;
   /**
    * Rebuilt for the visible area on every scroll and zoom; the old one is removed and detached
    * first.
    */
   private FolderOverlay gridOverlay;
   /**
    * Counts failed sends; a retry is scheduled only while the value before incrementing is below
    * 5, so this counter allows at most five retries.
    */
   private int retryCount = 0;
   private ResponseTimeoutTask responseTimeoutTask;
   private GpsRefreshTask gpsRefreshTask;
   ImageView locationStatusIcon;
   /**
    * Volatile because it is read and written from callbacks and posted runnables.
    */
   volatile FollowState followState;
   TextView locationStateCaption;
   private LocationSource locationSource;
   Marker positionMarker;
   /**
    * Latest position, either parsed from a service report or from GPS; kept in saved state so the
    * marker can be redrawn after recreation.
    */
   Location lastLocation;

   static {
      // Transparent background, black 14 dp labels placed on the north side, and white grid lines.
      overlayStyle.setBackgroundColor(Color.TRANSPARENT);
      overlayStyle.setFontColor(Color.BLACK);
      overlayStyle.setLineColor(Color.WHITE);
      overlayStyle.setFontSizeDp((short) 14);
      overlayStyle.setLabelsOnNorth(true);
      overlayStyle.setBackgroundColor(Color.TRANSPARENT);
   }
   /**
    * Created on the thread that builds the activity, so delayed runnables such as MessageChecker
    * run on that thread's looper.
    */
   private final Handler mHandler = new Handler();
   /**
    * DelayedMapListener passes on only the last scroll or zoom event of a quick burst to
    * MapChangeListener.
    */
   private final MapListener delayedMapListener = new DelayedMapListener(new MapChangeListener(this));

   /**
    * Centres the map on the recommendation grid and limits scrolling to the grid plus a two-degree
    * margin. Example: top 16, left 108, resolution 0.5, 4 rows, 6 columns gives height 2 and width
    * 3, centre (15, 109.5), and a scroll box north 18, east 113, south 12, west 106. Requires
    * currentResult and mapView to be set.
    */
   private void updateMapBounds() {
      double top = currentResult.getLocation().getLatitude();
      double left = currentResult.getLocation().getLongitude();
      double sizeInDeg = currentResult.getGridResolution();
      double numRows = currentResult.getGridRows();
      double numCols = currentResult.getGridColumns();
      double height = numRows * sizeInDeg;
      double width = sizeInDeg * numCols;
      IMapController controller = mapView.getController();
      GeoPoint center = new GeoPoint(top - height / 2d, width / 2d + left);
      controller.setCenter(center);
      // allow scrolling two degrees beyond the grid on every side
      BoundingBox scrollLimit = new BoundingBox(top + 2d,
         width + left + 2d,
         top - height - 2d,
         left - 2d);
      mapView.setScrollableAreaLimitDouble(scrollLimit);
   }

   /**
    * Removes the polygons from the map's overlay list but leaves the field itself untouched;
    * loadRecommendations replaces the list when it draws a new grid.
    */
   final void clearRecommendationOverlays() {
      if (recommendationOverlays != null && recommendationOverlays.size() > 0) {
         for (GridPolygon gridPolygon : recommendationOverlays) {
            mapView.getOverlays().remove(gridPolygon);
         }
      }
   }

   /**
    * Turns follow mode off once the user pans or zooms the marker out of view; other states are
    * left alone.
    */
   private void disableFollowIfOffScreen() {
      if (followState == FollowState.FOLLOW_LOCATION_ENABLED
         && !isLocationOnScreen()) {
         setFollowState(FollowState.FOLLOW_LOCATION_DISABLED);
      }
   }

   /**
    * Links the sheet's behaviour to a state callback and caches the expand icon; must run before
    * onCreate restores the sheet state.
    */
   private void setupBottomSheet() {
      View bottomSheetView = findViewById(R.id.bottom_sheet_container_fish_recommendations);
      bottomSheet = BottomSheetBehavior.from(bottomSheetView);
      if (bottomSheet != null) {
         bottomSheet.addBottomSheetCallback(new BottomSheetStateCallback(this));
      }
      expandIcon = findViewById(R.id.img_expand_details_fishrec);
   }

   /**
    * Draws currentResult on the map, loading the map first when it does not exist yet; nothing
    * happens if the map cannot be loaded. A valid record is walked row by row from its north-west
    * corner, one byte per cell, with each positive byte becoming a GridPolygon. For an invalid
    * record, stored records of the same type are scanned in order, invalid ones are deleted until
    * the first valid one becomes currentResult, and the method calls itself to draw it.
    */
   final void loadRecommendations() {
      if (currentResult != null) {
         if (mapView != null || loadMapForType()) {
            if (currentResult.isValid()) {
               updateMapBounds();
               double top = currentResult.getLocation().getLatitude();
               double left = currentResult.getLocation().getLongitude();
               float sizeInDeg = currentResult.getGridResolution();
               int numRows = currentResult.getGridRows();
               int numCols = currentResult.getGridColumns();
               updateForecastValidity();
               List<Byte> boolData = currentResult.getEncodedGridElements();
               int i = 0;
               double cellRight;
               // The initial capacity is only a sizing hint; the list grows as cells are added.
               List<GridPolygon> newRecommendationOverlays = new ArrayList<>(boolData.size()/2);
               for (int row = 0; row < numRows; row++) {
                  // Moves one grid step south before every row except the first, so row r has its
                  // north edge at top minus r times the resolution.
                  if (row > 0) {
                     top -= sizeInDeg;
                  }
                  // cellRight is advanced before each cell is used, so column c has its east edge
                  // at left plus (c+1) steps; with left 108 and step 0.5, column 0 spans 108 to
                  // 108.5.
                  cellRight = left;
                  for (int col = 0; col < numCols; col++) {
                     cellRight += sizeInDeg;
                     // Ends the row when the byte list runs out; each later row then stops on its
                     // first cell at the same check.
                     if (boolData.size() == i) {
                        break;
                     }
                     Byte cell = boolData.get(i);
                     // Zero and negative values draw nothing, but i still advances below so later
                     // bytes stay aligned with their cells.
                     if (cell > 0) {
                        // the cell spans one grid step west and south of (top, cellRight)
                        ArrayList<IGeoPoint> geoPoints = Polygon.pointsAsRect(new BoundingBox(top, cellRight, top - sizeInDeg, cellRight - sizeInDeg));
                        List<GeoPoint> polygonPoints = new ArrayList<>();
                        // The four rectangle corners are copied as GeoPoints for GridPolygon; the
                        // casts rely on the corners being GeoPoint instances.
                        polygonPoints.add((GeoPoint) geoPoints.get(0));
                        polygonPoints.add((GeoPoint) geoPoints.get(1));
                        polygonPoints.add((GeoPoint) geoPoints.get(2));
                        polygonPoints.add((GeoPoint) geoPoints.get(3));
                        GridPolygon newGridPolygon = new GridPolygon(this, cell,
                                 polygonPoints);
                        newRecommendationOverlays.add(newGridPolygon);
                     }
                     i++;
                  }
               }
               // Cells are added only after the whole grid is built, then the list becomes the
               // current overlays.
               for (GridPolygon cellOverlay : newRecommendationOverlays) {
                  mapView.getOverlays().add(cellOverlay);
               }
               recommendationOverlays = newRecommendationOverlays;
               mapView.invalidate();
            } else {
               // The scan uses the type of the current screen; the recursive call is made only
               // when at least one stored record was found.
               if (mapView != null && recommendationsType != null) {
                  List<RecommendationRecord> records = RecommendationStore.findAllByType(
                           this,
                           recommendationsType);
                  if (!records.isEmpty()) {
                     for (RecommendationRecord record : records) {
                        if (!record.isValid()) {
                           RecommendationStore.deleteById(this, record.getId());
                        } else {
                           currentResult = record;
                           break;
                        }
                     }
                     loadRecommendations();
                  }
               }
            }
         }
      }
   }

   /**
    * Every non-null type uses the same map source; returns false when the type is missing or the
    * tile file cannot be used.
    */
   private boolean loadMapForType() {
      if (recommendationsType == null) {
         return false;
      }
      MapSource mapSource = MapSource.VIETNAM_DEFAULT;
      return loadMap(mapSource);
   }

   /**
    * False when there is no marker or follow mode is not enabled; otherwise projects the marker to
    * screen pixels and tests them against the visible rectangle.
    */
   private boolean isLocationOnScreen() {
      Point screenCoords = new Point();
      if (positionMarker == null || followState != FollowState.FOLLOW_LOCATION_ENABLED) {
         return false;
      }
      Rect bounds = mapView.getProjection().getScreenRect();
      mapView.getProjection().toPixels(positionMarker.getPosition(), screenCoords);
      return bounds.contains(screenCoords.x, screenCoords.y);
   }

   /**
    * Sends a request only when no pending request of type 19 with STATUS 0 exists in the CMDB. A
    * failed send schedules a retry thread that waits 500 ms. Whether or not anything was sent, the
    * result flag is reset and a fresh 15-minute timeout thread replaces the old one, and the user
    * gets a toast or a not-connected dialog based on the last known status.
    */
   final void requestNewRecommendations() {
      Cursor cursor = null;
      boolean requestOngoing = false;
      try {
         cursor = CmdbUtils.getPendingByType(FishRecommendationsActivity.this, 19);
         // Every pending row is read; one row with STATUS 0 is enough to treat a request as
         // ongoing.
         if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
               long reqStatus = cursor.getLong(cursor.getColumnIndex("STATUS"));
               if (reqStatus == 0L) {
                  requestOngoing = true;
               }
               cursor.moveToNext();
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      if (!requestOngoing) {
         // A new client id is taken for each send made from here.
         long clientId = DialogUtils.incrementClientId(FishRecommendationsActivity.this);
         // Short-circuit order matters: retryCount is only incremented when a client exists and
         // its send returned false.
         if (thoriumClient != null && !thoriumClient.requestFishRecommendation(clientId) && retryCount++ < 5) {
            // give it 500 ms and try again
            new Thread(
                     new RecommendationRequestTask(),
                     "TR" + Long.toString(++threadCounter)
            ).start();
         }
      }
      PreferenceUtils.put(this, NEW_RESULT_RECEIVED_KEY, false);
      // Cancelling only sets a flag; the old thread keeps sleeping and does nothing when it wakes.
      if (responseTimeoutTask != null) {
         responseTimeoutTask.cancel();
      }
      responseTimeoutTask = new ResponseTimeoutTask();
      new Thread(responseTimeoutTask, "T" + Long.toString(++threadCounter)).start();
      if (thoriumStatus == 0) {
         Toast.makeText(this, getResources().getString(R.string.fish_rec_msg_recommendation_request_sent), Toast.LENGTH_SHORT)
                  .show();
      } else {
         showMessageDialog(null, getResources().getString(R.string.fish_rec_msg_not_connected_to_thorium_will), true);
      }
   }

   private void showInvalidTilesDialog() {
      DialogUtils.showDialog(getSupportFragmentManager(), InvalidTilesDialogFragment.newInstance(), "INVALID_TILES_DIALOG");
   }

   private void showVmsNotConnectedDialog() {
      AppLogger.debug(TAG, "showVMSNotConnectedDialog");
      DialogUtils.showDialog(getSupportFragmentManager(), VmsNotConnectedDialogFragment.newInstance(), "mapping_vms_unit_not_connected");
   }

   /**
    * At most one polling thread from this activity, because the field stays non-null until
    * stopGpsPolling.
    */
   private void startGpsPolling() {
      if (gpsRefreshTask == null) {
         gpsRefreshTask = new GpsRefreshTask();
         new Thread(gpsRefreshTask, "T" + Long.toString(++threadCounter)).start();
      }
   }

   /**
    * The thread exits after its current sleep ends, so polling can continue for up to 15 s.
    */
   private void stopGpsPolling() {
      if (gpsRefreshTask != null) {
         gpsRefreshTask.stop();
         gpsRefreshTask = null;
      }
   }

   /**
    * Shows the record's creation time in GMT as day, short month, year, two spaces, then 24-hour
    * time; does nothing without a valid record.
    */
   private void updateForecastValidity() {
      TextView forecastValidity;
      DateFormat formatter;
      String dateStr;
      if (currentResult != null && currentResult.isValid()) {
         forecastValidity = findViewById(R.id.txt_bottom_sheet_fishrec_forecastValidUntil_content);
         formatter = new SimpleDateFormat("dd MMM yyyy  HH:mm", Locale.getDefault());
         formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
         dateStr = formatter.format(new Date(currentResult.getCreationDate()));
         forecastValidity.setText(dateStr);
      }
   }

   /**
    * Replaces the lat/lon grid with one built for the current viewport; skipped while no instance
    * is in front.
    */
   final void updateLatLonGrid() {
      if (mapView != null && activeInstance != null) {
         if (gridOverlay != null) {
            mapView.getOverlayManager().remove(gridOverlay);
            gridOverlay.onDetach(mapView);
         }
         gridOverlay = overlayStyle.getLatLonGrid(mapView);
         mapView.getOverlays().add(gridOverlay);
      }
   }

   /**
    * Creates the marker on first use; later calls move it to the end of the overlay list so it is
    * drawn above the cells and grid. The marker gets the new position and bearing, the follow
    * state leaves NO_LOCATION, and the caption source is chosen from the provider string. A
    * provider equal to the upper-cased "vms" string counts as VMS, anything else as GPS.
    */
   final void updateLocationMarker() {
      if (lastLocation != null && mapView != null) {
         AppLogger.logMappingEvent(AppLogger.LogCategory.LOCATION, "Current location " + lastLocation);
         if (positionMarker == null) {
            positionMarker = new Marker(mapView);
            positionMarker.setIcon(ResourcesCompat.getDrawable(
                     getResources(),
                     R.drawable.ic_direction_48dp,
                     null
            ).mutate());
            mapView.getOverlays().add(positionMarker);
         } else {
            int indexOf = mapView.getOverlays().indexOf(positionMarker);
            if (mapView.getOverlays().size() - 1 != indexOf) {
               mapView.getOverlays().remove(positionMarker);
               mapView.getOverlays().add(positionMarker);
            }
         }
         GeoPoint geoPoint = new GeoPoint(lastLocation);
         positionMarker.setPosition(geoPoint);
         positionMarker.setRotation(lastLocation.getBearing());
         positionMarker.setOnMarkerClickListener(new PositionMarkerClickListener(this));
         if (followState == FollowState.NO_LOCATION) {
            setFollowState(FollowState.FOLLOW_LOCATION_DISABLED);
         }
         if (lastLocation.getProvider().equals(getString(R.string.vms).toUpperCase())) {
            setLocationSource(LocationSource.VMS_LOCATION);
         } else {
            setLocationSource(LocationSource.GPS_LOCATION);
         }
         runOnUiThread(new DrawLocationRunnable(this));
      }
   }

   @Override
   public void onClick(View v) {
      // The refresh container and the bottom-sheet update button share one handler, so both are
      // limited by the same cooldown.
      switch (v.getId()) {
      case R.id.container_fishing_reco_refresh_button:
      case R.id.btn_bottom_sheet_fishrec_request_update:
         refreshButtonPressed(v);
         break;
      case R.id.layout_fishing_reco_bottom_sheet:
         showHideBottomSheet(v);
      default:
         break;
      }
   }

   /**
    * Order matters: the sheet is set up before its saved state is restored, and views are bound
    * before follow state and source are set. The type comes from the intent first and from saved
    * state second, and the map is loaded before any restored location is drawn.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_fish_recommendations);
      savedState = savedInstanceState;
      setupBottomSheet();
      locationStatusIcon = findViewById(R.id.img_location_status);
      locationStateCaption = findViewById(R.id.img_location_state_caption);
      // iconClickListener is declared further down but field initialisers run at construction, so
      // it is already set here.
      locationStatusIcon.setOnClickListener(this.iconClickListener);
      // followState starts as null, so this first call differs from it and updates the icon.
      setFollowState(FollowState.NO_LOCATION);
      setLocationSource(LocationSource.NO_LOCATION);
      thoriumClient = new CmServiceClient(this, 256);
      thoriumClient.bindToService();
      findViewById(R.id.container_fishing_reco_refresh_button).setOnClickListener(this);
      findViewById(R.id.btn_bottom_sheet_fishrec_request_update).setOnClickListener(this);
      findViewById(R.id.layout_fishing_reco_bottom_sheet).setOnClickListener(this);
      if (getIntent().getExtras() != null) {
         if (getIntent().getExtras().containsKey(RECOMMENDATIONS_TYPE_EXTRA_KEY)) {
            recommendationsType = getIntent().getStringExtra(RECOMMENDATIONS_TYPE_EXTRA_KEY);
         }
         if (getIntent().getExtras().containsKey(THORIUM_STATUS_KEY)) {
            thoriumStatus = getIntent().getExtras().getInt(THORIUM_STATUS_KEY);
            // Shown only on a fresh launch, when the launch status is 1 and demo mode is off.
            if (savedState == null && thoriumStatus == 1 && !DemoMode.isDemoModeEnabled(this)) {
               showVmsNotConnectedDialog();
            }
         }
      }
      if (savedInstanceState != null) {
         if (recommendationsType == null && savedInstanceState.containsKey(RECOMMENDATIONS_TYPE_EXTRA_KEY)) {
            recommendationsType = savedInstanceState.getString(RECOMMENDATIONS_TYPE_EXTRA_KEY);
         }
         if (savedInstanceState.containsKey(BOTTOM_SHEET_STATE_KEY)) {
            bottomSheet.setState(savedInstanceState.getInt(BOTTOM_SHEET_STATE_KEY));
         }
         if (savedInstanceState.containsKey(STATE_LOCATION_KEY)) {
            lastLocation = (Location) savedInstanceState.getParcelable(STATE_LOCATION_KEY);
         }
         if (savedInstanceState.containsKey(THORIUM_STATUS_KEY)) {
            thoriumStatus = savedInstanceState.getInt(THORIUM_STATUS_KEY);
         }
      }
      if (recommendationsType == null) {
         String tag = TAG;
         throw new RuntimeException(
                  tag + ": No recommendations type provided. No map values could be loaded.");
      }
      loadMapForType();
      if (lastLocation != null) {
         updateLocationMarker();
      }
   }

   /**
    * Clears both statics so a new launch starts without the previous record or saved bundle; the
    * service client is cleaned up only if it is still connected.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (gridOverlay != null) {
         gridOverlay.onDetach(mapView);
      }
      gridOverlay = null;
      mapView = null;
      if (responseTimeoutTask != null) {
         responseTimeoutTask.cancel();
      }
      if (thoriumClient != null && thoriumClient.isConnected()) {
         thoriumClient.cleanup();
         thoriumClient = null;
      }
      savedState = null;
      currentResult = null;
   }

   @Override
   public void onLocationChanged(Location location) {
      AppLogger.debug(TAG, "GPS Location changed: " + location.getLatitude() + " "
               + location.getLongitude() + " " + location.getTime());
      // Fixes with a zero time are ignored. Speed is turned into knots, so 10 m/s becomes about
      // 19.4 knots.
      if (location.getTime() > 0) {
         updateLocation(true,
                  String.valueOf(location.getLatitude()),
                  String.valueOf(location.getLongitude()),
                  Float.valueOf(location.getBearing()).intValue(),
                  location.getSpeed() * 1.94384f, // convert from m/s to knots
                  location.getTime(),
                  getString(R.string.gps).toUpperCase()
         );
         updateLocationMarker();
      }
   }

   /**
    * Disconnects the service and stops phone GPS polling; onStart restarts polling.
    */
   @Override
   protected void onPause() {
      super.onPause();
      if (thoriumClient != null && thoriumClient.isConnected()) {
         thoriumClient.disconnect();
      }
      stopGpsPolling();
   }

   @Override
   protected void onResume() {
      super.onResume();
      updateForecastValidity();
      // From here on, worker threads and onFormIdChanged may touch this screen.
      activeInstance = this;
   }

   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      AppLogger.debug(TAG, "onSaveInstanceState");
      savedState = savedInstanceState;
      savedInstanceState.putString(RECOMMENDATIONS_TYPE_EXTRA_KEY, recommendationsType);
      savedInstanceState.putInt(BOTTOM_SHEET_STATE_KEY, bottomSheet.getState());
      if (lastLocation != null) {
         savedInstanceState.putParcelable(STATE_LOCATION_KEY, lastLocation);
      }
      savedInstanceState.putInt(THORIUM_STATUS_KEY, thoriumStatus);
   }

   @Override
   public boolean onScroll(ScrollEvent event) {
      disableFollowIfOffScreen();
      updateLatLonGrid();
      return true;
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Reloads from storage only when no cells are drawn, so a screen that still has its overlays
      // keeps its current record.
      if (recommendationOverlays == null || recommendationOverlays.size() == 0) {
         currentResult = RecommendationStore.findLatestByType(
                  this,
                  recommendationsType);
         loadRecommendations();
      }
      // prune storage
      MultiProcessPreferences multiProcessPreferences = MultiProcessPreferences.getInstance(this);
      // The first start only records the time; a later start more than seven days after it prunes
      // records older than 30 days and resets the timer.
      if (multiProcessPreferences.getLong(PRUNE_TIMER_KEY, -1) == -1) {
         multiProcessPreferences.putLong(PRUNE_TIMER_KEY, System.currentTimeMillis());
      } else if (multiProcessPreferences.getLong(PRUNE_TIMER_KEY, -1) + PRUNE_CHECK_INTERVAL_MILLIS < System.currentTimeMillis()) {
         RecommendationStore.deleteExpired(this, PRUNE_MAX_AGE_MILLIS);
         multiProcessPreferences.putLong(PRUNE_TIMER_KEY, System.currentTimeMillis());
      }
      startGpsPolling();
      // show timeout message
      if (PreferenceUtils.getBoolean(this, SHOW_TIMEOUT_DIALOG_KEY, false)) {
         showMessageDialog(null, getResources().getString(R.string.fish_rec_msg_no_response_from_ipc), true);
         PreferenceUtils.put(this, SHOW_TIMEOUT_DIALOG_KEY, false);
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Only clears the static if it still points at this instance, so a newer instance already
      // resumed is not cleared.
      if (activeInstance == this) {
         activeInstance = null;
      }
   }

   @Override
   public boolean onZoom(ZoomEvent event) {
      disableFollowIfOffScreen();
      updateLatLonGrid();
      return true;
   }

   /**
    * The timer is written before the request, so a press that fails to send still starts the
    * one-hour cooldown. Example: a press accepted at 10:00 blocks every press until just after
    * 11:00 with a toast.
    */
   public void refreshButtonPressed(View view) {
      MultiProcessPreferences multiProcessPreferences = MultiProcessPreferences.getInstance(this);
      long timerStart = multiProcessPreferences.getLong(REFRESH_BTN_TIMER_KEY, -1);
      if (timerStart == -1) {
         multiProcessPreferences.putLong(REFRESH_BTN_TIMER_KEY, System.currentTimeMillis());
         requestNewRecommendations();
      } else if (timerStart < System.currentTimeMillis() - REFRESH_COOLDOWN_MILLIS) {
         multiProcessPreferences.putLong(REFRESH_BTN_TIMER_KEY, System.currentTimeMillis());
         requestNewRecommendations();
      } else {
         Toast.makeText(
                  this,
                  getResources().getString(R.string.fish_rec_msg_can_not_request_recommendation),
                  Toast.LENGTH_SHORT)
                  .show();
      }
   }

   /**
    * Toggles between expanded and collapsed; expanding via the callback is left to it, collapsing
    * first resets the anchor space to the action bar height. Dragging and settling states are
    * ignored.
    */
   public void showHideBottomSheet(View view) {
      switch (bottomSheet.getState()) {
      case BottomSheetBehavior.STATE_EXPANDED:
         setSpaceHeight(ACTION_BAR_HEIGHT_KEY, null);
         bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
         break;
      case BottomSheetBehavior.STATE_COLLAPSED:
         bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
         break;
      default:
         break;
      }
   }

   @Override
   public void onDisconnected() {

   }

   @Override
   public void onBundleEvent(int status, int thoriumId, Bundle data) {

   }

   @Override
   public void onDeviceEvent(int event, BluetoothDevice device) {

   }

   /**
    * Status 0 with a positive count makes a weather request when connected; any other report
    * starts phone GPS polling as a fallback.
    */
   @Override
   public void onThoriumStatusReport(int thoriumStatus, int rssi, int count, BluetoothDevice device) {
      this.thoriumStatus = thoriumStatus;
      AppLogger.debug(TAG, "thoriumStatusReport: " + Integer.toString(thoriumStatus));
      if (thoriumStatus == 0 && count > 0) {
         if (thoriumClient != null && thoriumClient.isConnected()) {
            thoriumClient.requestMarlinWeather();
         }
      } else {
         startGpsPolling();
      }
   }

   /**
    * A first report from the service stops phone polling and draws its position on the UI thread;
    * other reports make sure polling runs. Every call, first or not, schedules a MessageChecker
    * 120 s later.
    */
   @Override
   public void onLocationUpdate(boolean firstReport, String lat, String lon, int hdg, float speed, Date updateTime, int satellites, boolean status) {
      AppLogger.debug(TAG, "thoriumLocationReport available: " + firstReport + " lat " + lat + " long " + lon
               + " heading " + hdg + " speed " + speed + " date " + updateTime);
      if (firstReport) {
         stopGpsPolling();
      } else {
         startGpsPolling();
      }
      if (firstReport) {
         runOnUiThread(new ThoriumLocationRunnable(
                  this,
                  lat,
                  lon,
                  hdg,
                  speed,
                  updateTime));
      }

      mHandler.postDelayed(new MessageChecker(this), 120000L);
   }

   @Override
   public void onThoriumError(int type, String message) {

   }

   @Override
   public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

   }

   @Override
   public void onItemSaved(long weatherId, String forecast) {

   }

   @Override
   public void onEmailReceived(EmailMessage email) {

   }

   @Override
   public void onChannelCounters(ChannelCounters counters) {

   }

   @Override
   public void onNetworkStateChanged(NetworkStatus.NetworkState state) {

   }

   @Override
   public void onPathSelected(String fileName) {

   }

   @Override
   public void onProgress(int sendingOrDownloading) {

   }

   @Override
   public void onMarlinWeatherReceived(int status) {

   }

   @Override
   public void destroy() {

   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {

   }

   @Override
   public void onProviderEnabled(String provider) {

   }


   @Override
   public void onProviderDisabled(String provider) {

   }

   /**
    * Every 15 s, while an instance is in front, reads the last known GPS fix and posts it to the
    * UI thread. A new LocationHelper is made each pass, so stop() only reaches the most recent
    * one.
    */
   class GpsRefreshTask implements Runnable {
      private LocationHelper gpsProvider;
      private volatile boolean stopRequested = false;

      private GpsRefreshTask() {
      }

      public void stop() {
         this.stopRequested = true;
         if (gpsProvider != null) {
            gpsProvider.stop();
         }
      }

      @Override
      public void run() {
         try {
            while (!this.stopRequested) {
               // When no instance is in front, the pass just sleeps, so polling resumes without a
               // restart once the screen returns.
               if (FishRecommendationsActivity.activeInstance != null) {
                  gpsProvider = new LocationHelper(FishRecommendationsActivity.activeInstance);
                  Location location = gpsProvider.getLastLocation(LocationManager.GPS_PROVIDER);
                  if (location != null) {
                     FishRecommendationsActivity.activeInstance.runOnUiThread(new GpsLocationRunnable(this, location));
                  }
               }
               Thread.sleep(GPS_POLL_INTERVAL_MILLIS);
            }
         } catch (InterruptedException ex) {
            AppLogger.error(
                     FishRecommendationsActivity.TAG,
                     "the refresh gps thread has been interrupted."
            );
         }
      }
   }

   /**
    * Waits 500 ms, then posts a retry to the screen in front; the retry is dropped if no instance
    * is active at that moment.
    */
   class RecommendationRequestTask implements Runnable {
      final FishRecommendationsActivity outer = FishRecommendationsActivity.this;
      private RecommendationRequestTask() {
      }

      @Override
      public void run() {
         try {
            Thread.sleep(500);
            if (FishRecommendationsActivity.activeInstance != null) {
               FishRecommendationsActivity.activeInstance.runOnUiThread(new RetryRequestRunnable(this));
            }
         } catch (InterruptedException ex) {
            AppLogger.error(FishRecommendationsActivity.TAG, "the timer for awaiting a response for a fishing recommendation has been interrupted.");
         }
      }
   }

   /**
    * Sleeps for 15 minutes and, unless cancelled and unless a result has arrived, shows the
    * no-response dialog on the screen in front. With no active instance it sets
    * SHOW_TIMEOUT_DIALOG_KEY so the next onStart shows it.
    */
   class ResponseTimeoutTask implements Runnable {
      final FishRecommendationsActivity outer = FishRecommendationsActivity.this;
      private volatile boolean stopRequested = false;

      private ResponseTimeoutTask() {
      }

      public void cancel() {
         this.stopRequested = true;
      }

      @Override
      public void run() {
         try {
            Thread.sleep(RESPONSE_TIMEOUT_MILLIS);
            if (!this.stopRequested) {
               if (FishRecommendationsActivity.activeInstance != null) {
                  if (!PreferenceUtils.getBoolean(
                           FishRecommendationsActivity.activeInstance,
                           FishRecommendationsActivity.NEW_RESULT_RECEIVED_KEY,
                           false)
                  ) {
                     FishRecommendationsActivity.this.runOnUiThread(new TimeoutDialogRunnable(this));
                  }
               } else if (CLSAApplication.getContext() != null) {
                  if (!PreferenceUtils.getBoolean(
                           CLSAApplication.getContext(),
                           FishRecommendationsActivity.NEW_RESULT_RECEIVED_KEY,
                           false)
                  ) {
                     PreferenceUtils.put(
                              CLSAApplication.getContext(),
                              FishRecommendationsActivity.SHOW_TIMEOUT_DIALOG_KEY,
                              true
                     );
                  }
               }
            }
         } catch (InterruptedException ex) {
            AppLogger.error(FishRecommendationsActivity.TAG, "the timer for awaiting a response for a fishing recommendation has been interrupted.");
         }
      }
   }

   /**
    * Ignored when no instance is in front. The no-result code shows a message; any other id is
    * loaded from the store and, if valid, becomes currentResult and is redrawn on the UI thread.
    */
   @Override
   public void onFormIdChanged(long recordId) {
      FishRecommendationsActivity activity = FishRecommendationsActivity.activeInstance;
      if (activity != null) {
         if (recordId == NO_NEW_RESULT_CODE) {
            activity.showMessageDialog(
                     null,
                     getResources().getString(R.string.fish_rec_msg_no_new_recommendation_available),
                     true
            );
         } else {
            RecommendationRecord newResult = RecommendationStore.findById(this, recordId);
            if (newResult.isValid()) {
               currentResult = newResult;
               runOnUiThread(new ReloadRecommendationsRunnable(this));
            }
         }
      }
   }

   @Override
   public void onConnected() {
      AppLogger.debug(TAG, "cmConnected: " + thoriumClient.requestSendingStatus());
      thoriumClient.requestSendingStatus();
   }

   /**
    * Which source last fed the marker; drives the caption text.
    */
   enum LocationSource {
      NO_LOCATION,
      VMS_LOCATION,
      GPS_LOCATION;
   }

   /**
    * NO_LOCATION until the first fix; after that follow mode is toggled by the icon or turned off
    * by panning the marker out of view.
    */
   enum FollowState {
      NO_LOCATION,
      FOLLOW_LOCATION_ENABLED,
      FOLLOW_LOCATION_DISABLED;
   }

   private final View.OnClickListener iconClickListener = new LocationIconClickListener(this);

   /**
    * Each constant fills its fields by matching its type string in the constructor; an unmatched
    * string leaves them null or zero.
    */
   enum MapSource {
      VIETNAM_DEFAULT("FISH_RECOMMENDATIONS_TYPE_VIETNAM_DEFAULT");

      private String filePath;
      private GeoPoint center;
      private BoundingBox scrollLimit;
      private int defaultZoom;
      private Double minZoom;
      private Double maxZoom;

      MapSource(String type) {
         switch (type) {
         case "FISH_RECOMMENDATIONS_TYPE_VIETNAM_DEFAULT": {
            filePath = MapConstants.MBTILES_DIR + File.separator + MAP_FILE_NAME;
            // Centre at 14 N, 109.75 E with scrolling kept inside 26 N, 124 E, 2 N, 98 E; maxZoom
            // stays null and is passed to setMaxZoomLevel as is.
            center = new GeoPoint(14d, 109.75);
            scrollLimit = new BoundingBox(26d, 124d, 2d, 98d);
            defaultZoom = 6;
            minZoom = 6d;
            maxZoom = null;
            break;
         }
         default:
            break;
         }
      }

      int getDefaultZoom() {
         return defaultZoom;
      }

      GeoPoint getCenter() {
         return center;
      }

      String getFilePath() {
         return filePath;
      }

      Double getMaxZoom() {
         return maxZoom;
      }

      Double getMinZoom() {
         return minZoom;
      }

      BoundingBox getScrollLimit() {
         return scrollLimit;
      }
   }

   /**
    * Posts to the UI thread, so worker threads and callbacks may call it.
    */
   void showMessageDialog(@Nullable final String titleText, @Nullable final String messageText, final boolean enableButton) {
      runOnUiThread(new MessageDialogRunnable(this, titleText, messageText, enableButton));
   }

   /**
    * Does nothing before the status icon is bound, and skips a state equal to the current one so
    * the icon is not redrawn needlessly.
    */
   void setFollowState(FollowState state) {
      if (locationStatusIcon != null) {
         if (this.followState == state) {
            return;
         }
         this.followState = state;
         runOnUiThread(new FollowStateRunnable(this, state));
      }
   }

   /**
    * Same guard as setFollowState, using the caption view and the current source.
    */
   private void setLocationSource(LocationSource locationSource) {
      if (locationStateCaption != null) {
         if (this.locationSource == locationSource) {
            return;
         }
         this.locationSource = locationSource;
         runOnUiThread(new LocationSourceRunnable(this, locationSource));
      }
   }

   /**
    * Only a first load builds a new Location from the string coordinates, such as "10.5" and
    * "108.2"; otherwise every argument is ignored. The placeholder provider "Location" is replaced
    * with the given provider, which updateLocationMarker later uses to pick the source.
    */
   final void updateLocation(boolean firstLoad, String latitude, String longitude, int heading, float speed, long updateTime, String provider) {
      if (firstLoad) {
         Double lat = Double.parseDouble(latitude);
         Double lon = Double.parseDouble(longitude);
         lastLocation = new Location("Location");
         lastLocation.setBearing(heading);
         lastLocation.setLatitude(lat);
         lastLocation.setLongitude(lon);
         lastLocation.setSpeed(speed);
         lastLocation.setTime(updateTime);
         lastLocation.setProvider(provider);
         AppLogger.debug(TAG, "drawLocation setLocation: ");
      }
   }

   /**
    * Puts the type and status into the intent that onCreate reads; a missing type makes onCreate
    * throw.
    */
   public static void start(Context context, @NonNull String type, int thoriumStatus) {
      Intent intent = new Intent(context, FishRecommendationsActivity.class);
      intent.putExtra(RECOMMENDATIONS_TYPE_EXTRA_KEY, type);
      intent.putExtra(THORIUM_STATUS_KEY, thoriumStatus);
      context.startActivity(intent);
   }

   /**
    * Checks that the tile file exists and is a valid tile database, showing the invalid-tiles
    * dialog and returning false otherwise. On success it replaces the frame's contents with a new
    * MBMapView, applies the source's centre, scroll limit and zoom range, and registers this
    * activity as the map listener.
    */
   private boolean loadMap(@NonNull MapSource source) {
      File file = new File(source.getFilePath());
      if (!(file.exists() && file.isFile())) {
         AppLogger.debug(TAG, "mbtiles file is not available inside the directory");
         showInvalidTilesDialog();
         return false;
      }
      if (!MapFileUtils.isValidTileDatabase(file)) {
         AppLogger.error(TAG, "Tiles file is corrupted");
         showInvalidTilesDialog();
         return false;
      }
      ArchiveProviderArray mbTileProvider = new ArchiveProviderArray(
               this,
               file,
               false
      );
      mapView = new MBMapView(this, mbTileProvider);
      FrameLayout layout = findViewById(R.id.frame_layout_map_fish_recommendations);
      layout.removeAllViews();
      layout.addView(mapView);
      mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
      mapView.setMultiTouchControls(true);
      mapView.getController().setCenter(source.getCenter());
      mapView.setScrollableAreaLimitDouble(source.getScrollLimit());
      mapView.setMinZoomLevel(source.getMinZoom());
      mapView.setMaxZoomLevel(source.getMaxZoom());
      int defaultZoom = source.getDefaultZoom();
      if (defaultZoom != -1) {
         mapView.getController().setZoom(defaultZoom);
      }
      mapView.addMapListener(this);
      mapView.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this));
      mapView.invalidate();
      return true;
   }

   /**
    * The ACTION_BAR_HEIGHT key sets the anchor space to the theme's action bar size, keeping the
    * old height if the theme lacks that attribute. The BOTTOM_SHEET_HEIGHT key needs a non-null
    * newHeight because it is unboxed into the int height.
    */
   void setSpaceHeight(String whichSpace, @Nullable Integer newHeight) {
      Space v = findViewById(R.id.space_anchor_fish_recommendations);
      ViewGroup.LayoutParams params = v.getLayoutParams();
      switch (whichSpace) {
      case (ACTION_BAR_HEIGHT_KEY): {
         TypedValue tv = new TypedValue();
         if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            params.height = actionBarHeight;
         }
         v.setLayoutParams(params);
         break;
      }
      case (BOTTOM_SHEET_HEIGHT_KEY): {
         params.height = newHeight;
         v.setLayoutParams(params);
         break;
      }
      default:
         break;
      }
   }
}
