package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren.map.adapter.ZoneAdapter;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.model.PolygonZone;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Display details for a list of Zones
 */
public class ZoneDetailsFragment extends DialogFragment
        implements ZoneAdapter.OnZoneHideListener, DialogInterface.OnClickListener {

    // Classes implementing this interface are notified when the ZoneDetailFragment is dismissed.
    public interface ZoneDetailsListener {
        // Removes the polygons of the given zone from the map and returns how many were removed.
        int removePolygons(String zoneId);
        // Called when this ZoneDetailsFragment is dismissed.
        void onZonesDismissed(List<PolygonZone> zones);
    }

    private static final String TAG = "ZoneDetailsFragment";

    public static final String DIALOG_TAG = "dialog_zones_details";

    public static final int MAX_LIST_HEIGHT = 350;

    // The list of all the zones currently displayed on the map.
    // That variable is static
    private static List<PolygonZone> zones = new ArrayList<>();
    private MapView mapView;

    private ZoneAdapter zoneAdapter;
    private String pendingZoneId;
    private ZoneDetailsListener listener;
    public ZoneDetailsFragment() {
        // Required empty public constructor
    }


    public static ZoneDetailsFragment newInstance(MapView mapView, List<PolygonZone> zones) {
        ZoneDetailsFragment fragment = new ZoneDetailsFragment();
        // The zone list is static, so each newInstance call replaces it for every
        // instance. The same list object passed in is edited in place by removeZoneFromList.
        ZoneDetailsFragment.zones = zones;
        fragment.mapView = mapView;
        return fragment;
    }


    private void hideZone(String zoneId) {
        try {
            // The zone is marked not displayed in the database before its polygons leave the map.
            // If any ZoneDbUtil call throws, the remaining steps are skipped and the error is only
            // logged.
            ZoneDbUtil.setZoneDisplayed(zoneId, false);

            int nbPolygonsRemoved = listener.removePolygons(zoneId);

            AppLogger.debug(TAG, "Nb of polygons removed: " + nbPolygonsRemoved);

            // Removing the last zone dismisses this dialog, which then reports the now empty list
            // through onZonesDismissed.
            removeZoneFromList(zoneId);

            // The lookup only feeds the log and the toast. A null result skips both, but the zone
            // stays hidden.
            MapZone zone = ZoneDbUtil.getZoneById(zoneId);
            if (zone != null) {
                AppLogger.logMappingEvent(AppLogger.LogCategory.ZONE, "Hide " + zone.toString());
                if (getResources().getBoolean(R.bool.isDevelopment)) {
                    Toast.makeText(getActivity(), "Zone " + zone.getName() + " ( Id : "+ zoneId + ") is hidden", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Zone " + zone.getName() + " is hidden", Toast.LENGTH_LONG).show();
                }
            }
        } catch (ZoneDbUtilException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }


    /**
     * Remove a zone from the list of zones stored locally.
     * @param zoneId the zone ID.
     */
    private void removeZoneFromList(String zoneId) {
        // A null list or id makes this a no-op.
        if (zones == null || zoneId == null) {
            return;
        }

        Iterator<PolygonZone> iterator = zones.iterator();
        while (iterator.hasNext()) {
            // Only the first zone with a matching id is removed. Every zone in the list needs a
            // non-null id.
            if (iterator.next().getId().equals(zoneId)) {
                iterator.remove();

                // If the list is empty, dismiss the dialog
                if (zones.size() == 0) {
                    this.dismiss();
                } else {
                    zoneAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }


    /**
     * Show the confirmation dialog when the user clicks on the Hide zone button.
     */
    private void showHideConfirmation() {
        ConfirmDeleteDialogFragment dialogFragment =
                new ConfirmDeleteDialogFragment(
                        getString(R.string.dialog_hide_zone_confirm),
                        getString(R.string.dialog_hide_zone_btn),
                        this);
        DialogUtils.showDialog(getActivity().getSupportFragmentManager(),
                dialogFragment, "dialog_hide_zone");
    }


    /**
     * Called when the user asks to hide a Zone
     * @param zoneId the Zone Id
     */
    @Override
    public void onZoneHide(String zoneId) {
        // Only the most recent id is remembered. A second hide request before confirming replaces
        // the first.
        showHideConfirmation();

        // Remember the zone until the user confirms
        this.pendingZoneId = zoneId;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ZoneDetailsListener) {
            listener = (ZoneDetailsListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnZoneDetailsFragmentListener");
        }
    }


    /**
     * This is called when the user clicks on the OK button
     * of the hide zone confirmation dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Negative or other buttons leave pendingZoneId set; the next onZoneHide
                // overwrites it.
                if (this.pendingZoneId != null) {
                    hideZone(this.pendingZoneId);
                    this.pendingZoneId = null;
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                break;
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.zone_details_dialog_title);
        // A null click listener means OK only closes the dialog.
        builder.setPositiveButton(R.string.ok_dialog, null);
        AlertDialog dialog = builder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentsView = inflater.inflate(R.layout.map_zone_list, null);
        dialog.setView(contentsView);
        ListView zonesListView = contentsView.findViewById(R.id.zoneListView);

        // Change the Zone list's height dynamically
        ViewGroup.LayoutParams params = zonesListView.getLayoutParams();
        // With one zone the layout's own height is kept. With two or more, the list is fixed at
        // MAX_LIST_HEIGHT, which layout params read as pixels.
        if (zones.size() > 1) {
            params.height = MAX_LIST_HEIGHT;
            zonesListView.setLayoutParams(params);
        }
        zoneAdapter = new ZoneAdapter(getActivity(), zones, this);
        zonesListView.setAdapter(zoneAdapter);

        // Ensure the dialog occupies the bottom of the screen.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        // Re-center the map on the point two thirds down the view.
        if (mapView != null) {
            GeoPoint pointToCentermapView = (GeoPoint) mapView.getProjection()
                    .fromPixels((mapView.getWidth()) / 2, 2
                            * (mapView.getHeight()) / 3);
            // On a 1080x1920 map, pixel (540, 1280) becomes the center, so the content shifts up 320
            // px and the old center lands in the upper third, above the bottom dialog.
            mapView.getController().setCenter(pointToCentermapView);
        }
        return dialog;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is cleared in onDetach, so a dismiss after detaching notifies no one.
        if (listener != null) {
            listener.onZonesDismissed(zones);
        }
    }

}
