/*
 * Draws a translucent white line between two points and clips out a circle around each end, so the
 * line stops short of both points. Only the four-coordinate constructor sets the points; the other
 * constructors leave them null, and onDraw then draws nothing.
 */
package com.belvaren.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

/*
 * A regular line drawn between two points but with
 * starting and ending points cutout.
 */
public class LineView extends View {

    private final Paint linePaint = new Paint();
    private Point startPoint;
    private Point endPoint;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startPoint == null || endPoint == null) {
            return;
        }

        // Sizes are given in dp: at density 2 the stroke is 10 px wide and each cut-out circle has
        // a radius of 17 px.
        float scale = getResources().getDisplayMetrics().density;

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(5 * scale);
        // 0x92 is 146 of 255, about 57% opaque.
        linePaint.setAlpha(0x92);

        float circleSize = 8.5f * scale;

        // Saving first lets the two clips below be undone after drawing.
        int layer = canvas.save();

        Path circleToCutFrom = new Path();
        circleToCutFrom.reset();
        circleToCutFrom.addCircle(startPoint.x, startPoint.y, circleSize, Path.Direction.CW);
        circleToCutFrom.close();
        // DIFFERENCE removes the circle from the clip area, so any drawing inside it is skipped.
        canvas.clipPath(circleToCutFrom, Region.Op.DIFFERENCE);

        // reset clears the first circle, so this clip removes only the circle around the end
        // point.
        circleToCutFrom.reset();
        circleToCutFrom.addCircle(endPoint.x, endPoint.y, circleSize, Path.Direction.CW);
        circleToCutFrom.close();
        canvas.clipPath(circleToCutFrom, Region.Op.DIFFERENCE);

        // Drawn after both clips are in place, so both ends are cut.
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, linePaint);

        // Restore the canvas to its state (matrix _and_ clip)
        canvas.restoreToCount(layer);
    }

    public LineView(Context context, int x1, int y1, int x2, int y2) {
        super(context);
        startPoint = new Point(x1, y1);
        endPoint = new Point(x2, y2);
    }

    public LineView(Context context) {
        super(context);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
