/*
 * Orders Argos locations newest first by comparing the right-hand timestamp against the left,
 * which reverses their natural order.
 */
package com.belvaren.ui;

import com.belvaren.argos.model.ArgosLocation;

import java.util.Comparator;

/**
 * Comparator for ordering locations by timestamp, newest first
 */
class NameComparator implements Comparator<ArgosLocation>
{
    final MapActivity activity;

    NameComparator(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public int compare(final ArgosLocation lhs, final ArgosLocation rhs)
    {
        // An older lhs and a newer rhs give a positive result, so the newer location sorts ahead.
        return rhs.getTimestamp().compareTo(lhs.getTimestamp());
    }
}
