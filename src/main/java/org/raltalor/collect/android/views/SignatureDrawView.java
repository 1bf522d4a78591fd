package org.raltalor.collect.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.raltalor.collect.android.utilities.SerializablePath;

/**
 * A white pad the user signs on with a finger. Strokes are drawn with the stroke paint; a tap
 * without moving leaves a dot drawn with the dot paint.
 */
public class SignatureDrawView extends View {

    private static final float DOT_RADIUS = 2f;

    private final Paint mPaint;
    private final Paint mDotPaint;
    private ArrayList<SerializablePath> mPaths = new ArrayList<>();
    private SerializablePath mCurrentPath;

    public SignatureDrawView(Context context, Paint paint, Paint dotPaint, ArrayList<SerializablePath> paths) {
        super(context);
        mPaint = paint;
        mDotPaint = dotPaint;
        if (paths != null) {
            for (SerializablePath path : paths) {
                path.loadPathPoints();
                mPaths.add(path);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (SerializablePath path : mPaths) {
            if (path.getPathPoints().size() == 1) {
                float[] p = path.getPathPoints().get(0);
                canvas.drawCircle(p[0], p[1], DOT_RADIUS, mDotPaint);
            } else {
                canvas.drawPath(path, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPath = new SerializablePath();
                mCurrentPath.moveTo(x, y);
                mCurrentPath.addPathPoints(new float[]{x, y});
                mPaths.add(mCurrentPath);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPath != null) {
                    mCurrentPath.lineTo(x, y);
                    mCurrentPath.addPathPoints(new float[]{x, y});
                }
                break;
            case MotionEvent.ACTION_UP:
                mCurrentPath = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public boolean didUserSign() {
        return !mPaths.isEmpty();
    }

    public ArrayList<SerializablePath> getCurrentPath() {
        return mPaths;
    }

    /**
     * Drops the stroke being drawn.
     */
    public void resetImage() {
        mCurrentPath = null;
    }

    /**
     * Drops every stroke.
     */
    public void resetPathArrays() {
        mPaths = new ArrayList<>();
    }
}
