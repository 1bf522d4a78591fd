/*
 * Map marker for an alert that adds a selection flag, a title kept apart from the base Marker's
 * own title, the alert's id and an icon key. All of these are only stored and returned for
 * callers.
 */
package com.belvaren.contact.model;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class AlertMarker extends Marker {

    private boolean selected = false;
    private String title;
    /**
     * -1 until setAlertId is called.
     */
    private long alertId = -1;
    /**
     * Names the pin icon; stored in MARKER_ICON_KEY.
     */
    private String iconKey;

    public AlertMarker(MapView mapView) {
        super(mapView);
    }


    public void setAlertId(long alertId) {
        this.alertId = alertId;
    }


    public String getAlertTitle() {
        return title;
    }


    public boolean isSelected() {
        return selected;
    }


    public long getAlertId() {
        return alertId;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public void setAlertTitle(String title) {
        this.title = title;
    }


    public String getIconKey() {
        return iconKey;
    }


    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

}
