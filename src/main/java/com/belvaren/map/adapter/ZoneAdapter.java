/*
 * Shows one row per PolygonZone, with its details text and a hide button. Each row makes known
 * labels such as "Zone Name " bold and white within the details text. It takes a background colour
 * from MapConstants.CHECKSUM_VALUES by position and wires the button to pass the zone's id to the
 * OnZoneHideListener. Rows are recycled, but their views are looked up on every call because no
 * holder is kept.
 */
package com.belvaren.map.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvaren.map.model.PolygonZone;
import com.belvaren.map.util.MapConstants;
import com.belvaren_marlin.R;

import java.util.List;

public class ZoneAdapter extends BaseAdapter {
    private final Context context;
    private final List<PolygonZone> zones;
    /**
     * Package-private so that ZoneHideClickListener reads it at click time; when it is null,
     * clicks do nothing.
     */
    OnZoneHideListener listener;

    public interface OnZoneHideListener {
        void onZoneHide(String zoneName);
    }

    public ZoneAdapter(Context context, List<PolygonZone> zones, OnZoneHideListener listener) {
        this.context = context;
        this.zones = zones;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.single_zone_row, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.clicked_zone_TextView);
        Button btnHideZone = convertView.findViewById(R.id.btn_hide_zone);

        PolygonZone zone = zones.get(position);
        String details = zone.getDetails();

        SpannableString spannable = new SpannableString(details);
        highlightLabel(details, "Zone Name ", spannable);
        highlightLabel(details, "Description ", spannable);
        highlightLabel(details, "Family ", spannable);
        highlightLabel(details, "Type ", spannable);
        highlightLabel(details, "Relevant Region ", spannable);
        highlightLabel(details, "Point Of Contact ", spannable);

        textView.setText(spannable);
        // Colours cycle by position: with 3 colours, positions 0 to 5 get colours 0, 1, 2, 0, 1,
        // 2.
        int zoneColor = MapConstants.CHECKSUM_VALUES[position % MapConstants.CHECKSUM_VALUES.length];
        textView.setBackgroundColor(zoneColor);

        String zoneId = zones.get(position).getId();
        // A new listener is made on every bind, so a recycled button always reports the zone now
        // shown in its row.
        btnHideZone.setOnClickListener(new ZoneHideClickListener(this, zoneId));

        return convertView;
    }

    private void highlightLabel(String details, String label, SpannableString spannable) {
        if (details != null && label != null && spannable != null) {
            // Only the first occurrence of each label is styled.
            int start = details.indexOf(label);
            if (start >= 0) {
                // end stops one short of the label's length, so the trailing space stays unstyled:
                // "Type " found at index 10 styles 10 to 13, its four letters.
                int end = start + label.length() - 1;
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

}
