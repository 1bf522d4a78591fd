package org.raltalor.collect.android.utilities;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A drawn stroke that survives being saved in a Bundle: its points are kept and the path is
 * rebuilt from them after restoring.
 */
public class SerializablePath extends Path implements Serializable {

    private final ArrayList<float[]> pathPoints = new ArrayList<>();

    public void addPathPoints(float[] points) {
        pathPoints.add(points);
    }

    public ArrayList<float[]> getPathPoints() {
        return pathPoints;
    }

    /**
     * Rebuilds the drawable path from the kept points; needed after deserialisation, which only
     * restores the points.
     */
    public void loadPathPoints() {
        reset();
        for (int i = 0; i < pathPoints.size(); i++) {
            float[] p = pathPoints.get(i);
            if (i == 0) {
                moveTo(p[0], p[1]);
            } else {
                lineTo(p[0], p[1]);
            }
        }
    }
}
