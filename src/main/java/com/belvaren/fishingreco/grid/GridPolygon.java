package com.belvaren.fishingreco.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.belvaren_marlin.R;

import java.util.List;

import javax.annotation.Nonnull;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;

/**
 * Responsible for a polygon-like display on the Map with all required properties to display the
 * grid line.
 */

public class GridPolygon extends Polygon {

    private static final float STROKE_WIDTH = 1f;

    private byte level; // 0 means "not recommended", other values represent the level of fishing.
    private int alpha;

    public GridPolygon(@NonNull Context context, byte level, List<GeoPoint> pts) {
        this.level = level;
        style(context, pts);

    }

    /**
     * Sets the points and a fill colour for the level. For a level with a colour, setAlpha runs after
     * setColor, so the alpha from resources replaces the alpha of the colour resource. Call it again after setLevel,
     * because changing the level does not restyle the polygon.
     */
    public void style(@Nonnull Context context, List<GeoPoint> pts) {
        this.setPoints(pts);
        alpha = context.getResources().getInteger(R.integer.fish_recommendations_grid_color_alpha);
        Paint fillPaint = new Paint();
        int color = getColorForLevel(context);
        fillPaint.setColor(color);
        if (color != Color.TRANSPARENT) {
            fillPaint.setAlpha(alpha);
        }
        this.setFillColor(fillPaint.getColor());
        this.setStrokeWidth(STROKE_WIDTH);
    }

    public byte getLevel() {
        return level;
    }

    /**
     * Negative levels count as not recommended too.
     */
    public boolean isRecommended() {
        return level > 0;
    }

    /**
     * Levels 1 to 7 map to colour resources. Every other value, including negative ones, gives
     * transparent.
     */
    private int getColorForLevel(Context context) {
        switch(level) {
            case 1:
                return context.getResources().getColor(R.color.fishrecommendations_1);
            case 2:
                return context.getResources().getColor(R.color.fishrecommendations_2);
            case 3:
                return context.getResources().getColor(R.color.fishrecommendations_3);
            case 4:
                return context.getResources().getColor(R.color.fishrecommendations_4);
            case 5:
                return context.getResources().getColor(R.color.fishrecommendations_5);
            case 6:
                return context.getResources().getColor(R.color.fishrecommendations_6);
            case 7:
                return context.getResources().getColor(R.color.fishrecommendations_7);
            default:
                // Level 0 or anything else - return transparent.
        }
        return Color.TRANSPARENT;
    }

    /**
     * Only stores the level. The fill colour changes on the next style call.
     */
    public void setLevel(byte level) {
        this.level = level;
    }

}
