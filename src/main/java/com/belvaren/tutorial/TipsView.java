/*
 * Draws a tinted overlay with one transparent rounded-rect hole and an optional outline.
 * TipsDialog calls setColor, optionally setStroke, then setShape, which schedules the draw. Until
 * setShape is called, onDraw adds nothing beyond the image view's own drawing.
 */
package com.belvaren.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class TipsView extends AppCompatImageView {

    private int color;
    private int strokeColor;
    private int cornerRadius;
    private boolean hasStroke = false;
    private PorterDuffXfermode clearXfermode;

    private Paint fillPaint;
    private Paint strokePaint;
    private RectF bounds;

    public TipsView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A software layer gives the view its own bitmap, so the CLEAR mode in onDraw makes the
        // cut-out transparent.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds == null) {
            return;
        }
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        // Reset on every draw because the previous draw left CLEAR set on this shared paint.
        fillPaint.setXfermode(null);

        // Fill the canvas
        canvas.drawPaint(fillPaint);

        // Clear the highlighted spot
        fillPaint.setXfermode(clearXfermode);
        // A corner radius of 0 clears a square-cornered rectangle.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);

        if (hasStroke) {
            // Stroke the shape
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(5);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setShape(RectF bounds, int cornerRadius) {
        this.bounds = bounds;
        this.cornerRadius = cornerRadius;
        // postInvalidate allows this to be called from any thread.
        postInvalidate();
    }

    public void setStroke(int color) {
        // onDraw uses strokePaint only when hasStroke is set, and both are set here together.
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hasStroke = true;
        strokeColor = color;
    }
}
