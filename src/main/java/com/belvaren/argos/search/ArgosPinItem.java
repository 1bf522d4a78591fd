/*
 * A map marker built on AlertMarker for one ARGOS location; it passes the MapView to its parent
 * and keeps the transmitter and location it was created for.
 */
package com.belvaren.argos.search;

import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.contact.model.AlertMarker;

import org.osmdroid.views.MapView;

public class ArgosPinItem extends AlertMarker
{

    private ArgosLocation location;
    private ArgosTransmitter transmitter;

    /**
     * This is the _only_ constructor.
     */
    public ArgosPinItem(MapView mapView, ArgosTransmitter transmitter, ArgosLocation location)
    {
        super(mapView);
        this.transmitter = transmitter;
        this.location = location;
    }

}
