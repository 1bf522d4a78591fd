/*
 * Toggles a tapped zone row between its reduced and expanded details. The direction depends only
 * on whether the reduced text is visible, so the row's own view state holds the toggle. Expanding
 * rebuilds the text from the zone stored in the row's tag, and the arrow icon is swapped to match.
 */
package com.belvaren.map.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belvaren.map.model.MapZone;
import com.belvaren_marlin.R;

class ZoneItemClickListener implements AdapterView.OnItemClickListener {
    final ZoneSearchFragment owner;

    ZoneItemClickListener(ZoneSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        TextView detailsExpandedTxt = (TextView) view.findViewById(R.id.txt_zone_details_expanded);
        TextView detailsReducedTxt = (TextView) view.findViewById(R.id.txt_zone_details_reduced);
        ImageView expandIcon = (ImageView) view.findViewById(R.id.img_expand_details);

        if (detailsReducedTxt.getVisibility() == View.VISIBLE) {

            // Without a zone in the tag the row stays reduced and nothing changes.
            MapZone zone = (MapZone) view.getTag(R.id.TAG_ZONE);

            if (zone != null) {
                detailsExpandedTxt.setText(owner.describeZone(zone));
                detailsExpandedTxt.setVisibility(View.VISIBLE);
                detailsReducedTxt.setVisibility(View.GONE);
                expandIcon.setImageDrawable(
                        ResourcesCompat.getDrawable(owner.getResources(),
                                R.drawable.ic_expand_less_white_24dp,
                                null));
            }
        } else {
            // Collapsing needs no zone, only the views. The expanded text is left as it was and is
            // rebuilt on the next expansion.
            detailsReducedTxt.setVisibility(View.VISIBLE);
            detailsExpandedTxt.setVisibility(View.GONE);
            expandIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(owner.getResources(),
                            R.drawable.ic_expand_more_white_24dp,
                            null));
        }
    }
}
