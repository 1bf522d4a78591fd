/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a bar chart that draws
 * one bar per entry, its value above it and the x axis label below (or above) the bars.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private float visibleXRangeMaximum;
    private float viewX;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * At most this many x values are shown across the width.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * The view starts at this x value.
     */
    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
    }

    /**
     * Shows every x value again.
     */
    public void fitScreen() {
        visibleXRangeMaximum = 0f;
        viewX = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarData data = getData();
        if (data == null) {
            return;
        }
        float maxX = 0f;
        float maxY = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                maxX = Math.max(maxX, set.getEntryForIndex(i).getX());
                maxY = Math.max(maxY, set.getEntryForIndex(i).getY());
            }
        }
        float slotWidth = getWidth() / (visibleXRangeMaximum > 0f ? visibleXRangeMaximum : maxX + 1f);
        float labelBand = xAxis.getTextSize() * 1.5f;
        boolean labelsAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = data.getValueTextSize() * 1.5f + (labelsAtBottom ? 0f : labelBand);
        float bottom = getHeight() - (labelsAtBottom ? labelBand : 0f);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = (entry.getX() - viewX) * slotWidth;
                float barTop = bottom - (maxY > 0f ? entry.getY() / maxY * (bottom - top) : 0f);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left + slotWidth * 0.1f, barTop, left + slotWidth * 0.9f, bottom, mPaint);
                String value = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(entry.getY(), entry, 0, mViewPortHandler)
                        : String.valueOf(entry.getY());
                drawText(canvas, value, left + slotWidth / 2f, barTop - 4f, data.getValueTextColor(), data.getValueTextSize());
                if (xAxis.isEnabled()) {
                    String label = xAxis.getValueFormatter() != null
                            ? xAxis.getValueFormatter().getFormattedValue(entry.getX(), xAxis)
                            : String.valueOf((int) entry.getX());
                    drawText(canvas, label, left + slotWidth / 2f, labelsAtBottom ? getHeight() - 4f : xAxis.getTextSize(),
                            xAxis.getTextColor(), xAxis.getTextSize());
                }
            }
        }
    }
}
