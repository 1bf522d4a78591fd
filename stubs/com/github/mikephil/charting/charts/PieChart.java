/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a pie chart that draws
 * one slice per entry with its value, and the hole in the middle when enabled.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieChart extends Chart<PieData> {
    private boolean drawHole = true;
    private boolean drawCenterText = true;
    private boolean usePercentValues;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /**
     * This stand-in has no centre text to draw; the flag is only held.
     */
    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /**
     * When set, slices show their share of the total in percent instead of their value.
     */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieData data = getData();
        if (data == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        for (IPieDataSet set : data.getDataSets()) {
            float total = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                total += set.getEntryForIndex(i).getY();
            }
            float angle = -90f;
            for (int i = 0; i < set.getEntryCount() && total > 0f; i++) {
                float sweep = set.getEntryForIndex(i).getY() / total * 360f;
                mPaint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, mPaint);
                angle += sweep;
            }
            if (drawHole) {
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, radius * 0.5f, mPaint);
            }
            angle = -90f;
            for (int i = 0; i < set.getEntryCount() && total > 0f; i++) {
                PieEntry entry = set.getEntryForIndex(i);
                float sweep = entry.getY() / total * 360f;
                float value = usePercentValues ? entry.getY() / total * 100f : entry.getY();
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(value, entry, 0, mViewPortHandler)
                        : String.valueOf(value);
                double middle = Math.toRadians(angle + sweep / 2f);
                drawText(canvas, text, cx + (float) Math.cos(middle) * radius * 0.75f,
                        cy + (float) Math.sin(middle) * radius * 0.75f, data.getValueTextColor(), data.getValueTextSize());
                angle += sweep;
            }
        }
    }
}
