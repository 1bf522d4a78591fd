package com.belvaren.alert.model;

import android.content.Context;
import android.graphics.Path;

import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.milestones.MilestoneManager;
import org.osmdroid.views.overlay.milestones.MilestoneMiddleLister;
import org.osmdroid.views.overlay.milestones.MilestonePathDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Route line through a series of positions. With direction shown, an arrow head is drawn in the
 * middle of each segment, pointing from the segment's first point to its second.
 */
public class RoutePolyline extends Polyline {

    /**
     * Arrow half-size in pixels, scaled from 6 dp.
     */
    private final float arrowSize;

    public RoutePolyline(Context context) {
        super();
        arrowSize = 6 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The arrows are stroked with the line's own paint, so they follow its colour and width.
     */
    public void setShowDirection(boolean showDirection) {
        List<MilestoneManager> managers = new ArrayList<>();
        if (showDirection) {
            Path arrow = new Path();
            arrow.moveTo(-arrowSize, -arrowSize);
            arrow.lineTo(0, 0);
            arrow.lineTo(-arrowSize, arrowSize);
            // Segments shorter than two arrow sizes on screen get no arrow.
            managers.add(new MilestoneManager(new MilestoneMiddleLister(2 * arrowSize),
                    new MilestonePathDisplayer(0, true, arrow, getOutlinePaint())));
        }
        setMilestoneManagers(managers);
    }
}
