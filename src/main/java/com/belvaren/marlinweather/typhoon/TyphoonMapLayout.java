/*
 * Places child views at latitude and longitude positions taken from their MapLayoutParams and
 * draws a labelled degree grid behind them. onLayout finds the centre and half-range of the
 * non-arrow children and picks a grid line count from their widest spread. It then snaps the range
 * to a whole grid step, widens it until each child fits inside a padded box, and places circles
 * and arrows. onDraw reads the fields onLayout leaves behind to draw the grid labels, then joins
 * consecutive children of one group with lines and prints hour badges. Children tagged "arrow"
 * take their position from the child that follows them.
 */
package com.belvaren.marlinweather.typhoon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.belvaren.log.AppLogger;
import com.belvaren_marlin.R;

import java.util.ArrayList;

public class TyphoonMapLayout extends ViewGroup {

    /**
     * Half of the latitude range of the non-arrow children after the first onLayout pass, then
     * replaced by the snapped full grid span in degrees; the scales and onDraw read the snapped
     * value.
     */
    private float mFurthestLat = 0;
    private float mFurthestLon = 0;
    /**
     * Midpoint between the smallest and largest child latitude; children are positioned by their
     * offset from it and from mCentroidLon.
     */
    private float mCentroidLat = 0;
    /**
     * Pixels per degree of latitude: the view height divided by the snapped latitude span.
     * mLonScale does the same for width and longitude.
     */
    private float mLatScale;
    private float mLonScale;
    private float mCentroidLon = 0;
    /**
     * Margin in dp kept clear inside the view; onLayout converts it to pixels and widens the span
     * until each child box lies within it.
     */
    private static int PADDING_DP = 74;
    private final Paint mPaintGrid = new Paint();
    private final Paint mPaintLabel = new Paint();
    private final Paint mPaintGroupNumber = new Paint();
    private final static String LOG_TAG = "TyphoonMapLayout";
    /**
     * Allowed grid step sizes in degrees, smallest first; calcFurthestBasedOnGrid snaps the step
     * up to one of these and records its index.
     */
    private final static float[]  RESOLUTIONS = new float[] {0.001f,0.01f,0.1f,1,5,10,20,30,40,50,60,70,80,90,100};
    /**
     * Number of inner grid lines, chosen in onLayout from furthestDegrees; the view is split into
     * gridLines + 1 cells each way.
     */
    private int gridLines = 0;
    /**
     * Largest latitude difference or wrapped longitude difference between any two non-arrow
     * children, in degrees.
     */
    private float furthestDegrees = 0;

    /**
     * Rounding multipliers for the first RESOLUTIONS entries: index 0 rounds to thousandths and
     * index 1 to hundredths, while larger indexes round to whole degrees.
     */
    private final static float[] SCALES = new float[]{1000f,100f,10f};

    /**
     * Index into RESOLUTIONS of the current latitude step, -1 until calcFurthestBasedOnGrid runs;
     * onDraw relies on it having been set.
     */
    private int latResolutionIndex = -1;
    private int lonResolutionIndex = -1;


    public TyphoonMapLayout(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Both label paints share one dark blue colour; text sizes are multiplied by scaledDensity so
     * they follow the system font size setting.
     */
    private void initPaints() {
        // add label draw config
        mPaintLabel.setTextSize(getResources().getDisplayMetrics().scaledDensity * 15);
        mPaintLabel.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Light.ttf"));
        mPaintLabel.setAntiAlias(true);
        mPaintLabel.setColor(Color.parseColor("#FF022C42"));

        // add group number draw config
        mPaintGroupNumber.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
        mPaintGroupNumber.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Bold.ttf"));
        mPaintGroupNumber.setAntiAlias(true);
        mPaintGroupNumber.setColor(Color.parseColor("#FF022C42"));
    }

    public TyphoonMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TyphoonMapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Returning false tells the framework this layout does not scroll, so child pressed states
     * show without delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Children added without explicit params start as wrap_content at longitude 0 and latitude 0,
     * with group 0 and badgeHours NO_GROUP.
     */
    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MapLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MapLayoutParams(getContext(), attrs);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new MapLayoutParams(p);
    }

    /**
     * Only MapLayoutParams pass, so the framework converts any other params through
     * generateLayoutParams; the casts in onLayout and onDraw rely on this.
     */
    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return p instanceof MapLayoutParams;
    }

    /**
     * Draws the background, the grid lines with their degree labels and the border, then the group
     * lines and badges on top. It uses the spans, scales and resolution indexes from the latest
     * onLayout.
     */
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.marlin_background));

        // grid lines
        mPaintGrid.setAntiAlias(true);
        mPaintGrid.setColor(Color.BLACK);
        mPaintGrid.setStyle(Paint.Style.STROKE);
        mPaintGrid.setStrokeWidth(1);

        float width = getWidth();
        float height = getHeight();
        // Cell size in pixels: gridLines + 1 equal cells across the width and down the height.
        float ox = width / (gridLines + 1);
        float oy = height / (gridLines + 1);


        float density = getResources().getDisplayMetrics().density;

        // Label precision is 1000 or 100 for resolution indexes 0 and 1, otherwise whole degrees.
        // onLayout computes the same values so that children and labels agree.
        float precisionLat =  (this.latResolutionIndex <SCALES.length - 1 ) ? SCALES[this.latResolutionIndex] : 1f;

        // Lower edge of the latitude span rounded down to that precision; for example, centroid
        // 12.3 and span 4 at whole-degree precision give floor(10.3) = 10.
        float latRounded = (float) (Math.floor((mCentroidLat - mFurthestLat / 2f) *  precisionLat)/precisionLat);


       float precisionLon = ( this.lonResolutionIndex <SCALES.length - 1) ?  SCALES[this.lonResolutionIndex] : 1f;
       float lonRounded =  (float) (Math.floor((mCentroidLon - mFurthestLon / 2f) * precisionLon)/precisionLon);


        // Degrees per grid cell; for example, a 4 degree span with 3 grid lines gives 1 degree per
        // cell.
        float lon = (mFurthestLon / (gridLines + 1.0f));
        float lat =  (mFurthestLat / (gridLines + 1.0f));

        Rect tempTextBound = new Rect();
        mPaintLabel.getTextBounds("0", 0, 1, tempTextBound);
        // Pixel height of a digit, used to offset each label from its grid line.
        int textHeight = tempTextBound.bottom - tempTextBound.top;


        String latString;
        String lonString;

        AppLogger.info("LT2","latRounded " + latRounded + " lon " + lonRounded + " oX " + lon + " furthestLat:" + mFurthestLat + " furthestLon:" + mFurthestLon + " precision:" + (precisionLon) + " " + gridLines + " lines");

            // Each pass draws vertical line i with its longitude label, and horizontal line i with
            // a latitude label for the row above it. Values are built in thousandths of a degree,
            // with the step truncated to an int. Longitudes rise one step per line from
            // lonRounded, while latitudes fall from the top with a further 90 degree offset.
            for (int i = 1; i <= gridLines + 1; ++i) {

                    // grid latitude in thousandths of a degree
                    int latValue = (int)(latRounded *1000f) + ((gridLines+2)*(int)(lat * 1000f)) - ((int)(lat * 1000f) *i)-90000;
                    // wrap grid longitudes beyond 180 degrees
                    int lonValue = (int)(lonRounded *1000f) + ((int)(lon * 1000f) * i);
                    // Longitudes past 180 wrap west; for example, 181000 thousandths becomes
                    // -179000 and is later shown as 179.0 W.
                    if(lonValue > 180000)
                    {
                        lonValue = lonValue - 360000;
                    }
                    float latDegrees = latValue / 1000f;
                    float lonDegrees = lonValue / 1000f;

                    // Steps of a degree or more (index above 2) print as whole numbers; finer
                    // steps keep the decimal.
                    latString = (this.latResolutionIndex > 2) ? String.valueOf((int) latDegrees) : String.valueOf(latDegrees);
                    // Latitudes outside -90 to 90 get no label, and the empty string also skips
                    // the hemisphere suffix below.
                    if (latDegrees > 90 || latDegrees < -90)
                    {
                        latString = "";
                    }
                    lonString = (this.lonResolutionIndex > 2) ? String.valueOf((int) lonDegrees) : String.valueOf(lonDegrees);

                    // The sign is replaced by a hemisphere letter; for example, -12.5 becomes 12.5
                    // S and 30.0 becomes 30.0 N.
                    if (latString.startsWith("-"))
                    {
                        latString = latString.substring(1) + " S";
                    }
                    else if (!latString.isEmpty())
                    {
                        latString = latString + " N";
                    }
                    lonString = lonString.startsWith("-") ? lonString.substring(1) + " W" : lonString + " E";

            // Line i sits at i cells plus i - 1 pixels, so each line lies one pixel further right
            // than the cell grid alone.
            float x = ox * i + (i - 1);
            canvas.drawLine(x, 0, x, height+gridLines, mPaintGrid);
            canvas.save();
            // After a 90 degree rotation about the origin, text runs downward and the y argument
            // maps to negative screen x. The longitude label therefore sits just left of line x, 6
            // dp below the top.
            canvas.rotate(90);
            // From the line before last onward, labels shift 4 more pixels, because textHeight
            // keeps the added value for the latitude label and for later passes.
            if(i+1 == gridLines+1){
                textHeight += 4;
            }
            canvas.drawText(lonString, 6f*density,-x + textHeight+ 4*density ,mPaintLabel);
            canvas.restore();

            // The Label of y axis
            float y = oy * i + (i - 1);
            canvas.drawLine(0, y, width+gridLines, y, mPaintGrid);
            // The latitude label sits just below the previous line (or below the top edge when i
            // is 1), 4 dp from the left.
            canvas.drawText(latString, 4f*density,oy*(i-1) + textHeight+ 6f*density,mPaintLabel);

            AppLogger.debug(LOG_TAG, "onDraw: Lat = "+latString);
            AppLogger.debug(LOG_TAG, "onDraw: Lon = "+lonString);
        }
        // border
        mPaintGrid.setStrokeWidth(1);
        canvas.drawRect(0, 0, width, height, mPaintGrid);


        // lines between the circles of the same group
        mPaintGrid.setColor(Color.WHITE);
        // Group lines are white, 5 dp wide and translucent at alpha 146 of 255.
        mPaintGrid.setStrokeWidth(5 * density);
        mPaintGrid.setAlpha(146);

        int childCount = getChildCount();

        if (childCount > 0) {
            // get current group id
            int nextId = ((MapLayoutParams) getChildAt(childCount - 1).getLayoutParams()).group;

            // get center circle position in order to start looping
            View centerView = getChildAt(childCount - 1);
            // A child's centre comes from its laid-out bounds; every child, arrows included, is
            // treated as a point here.
            int left1 = ((centerView.getRight() - centerView.getLeft()) / 2) + centerView.getLeft();
            int top1 = ((centerView.getBottom() - centerView.getTop()) / 2) + centerView.getTop();

            // enable clip path
            int cp = canvas.save();
            Path p = new Path();
            p.reset();

            // define center circle clip path
            p.addCircle(left1, top1, 8 * density ,Path.Direction.CW);
            p.close();
            // DIFFERENCE removes a circle of radius 8 dp around each point from later drawing, so
            // lines stop short of the circles; these clips build up until restoreToCount.
            canvas.clipPath(p, Region.Op.DIFFERENCE);

            // loop other childs
            for (int i = 0; i < childCount - 1; ++i) {
                // Children 0 to n-2 are walked in order. A child in the current group gets a line
                // from the previous point, while a child in another group starts a new group
                // without a line.
                View view = getChildAt(i);

                int left2 = ((view.getRight() - view.getLeft()) / 2) + view.getLeft();
                int top2 = ((view.getBottom() - view.getTop()) / 2) + view.getTop();

                // check id
                if(((MapLayoutParams) view.getLayoutParams()).group == nextId)
                {
                    // draw clip path for the current circle
                    p.reset();
                    p.addCircle(left2, top2, 8 * density ,Path.Direction.CW);
                    p.close();
                    // Because the clip comes before the line, the part of the new line inside the
                    // circle it ends at is hidden too.
                    canvas.clipPath(p, Region.Op.DIFFERENCE);

                    // draw line
                    canvas.drawLine(left1, top1, left2, top2, mPaintGrid);

                } else {
                    // draw clip path for the current circle
                    p.reset();
                    p.addCircle(left2, top2, 8 * density ,Path.Direction.CW);
                    p.close();
                    canvas.clipPath(p, Region.Op.DIFFERENCE);

                    // set id
                    nextId = ((MapLayoutParams) view.getLayoutParams()).group;
                }

                // the next line starts at this circle
                top1 = top2;
                // The previous point moves on in both branches, so a line only joins neighbours in
                // child order.
                left1 = left2;
            }

            // loop other childs in order to set their group_number
            for(int i = 1; i < childCount; ++i)
            {
                // Badges start at child 1 and continue from the group the line loop ended on; a
                // child in the current group whose badgeHours is not -1 gets a label.
                View view = getChildAt(i);
                int left2 = ((view.getRight() - view.getLeft()) / 2) + view.getLeft();
                int top2 = ((view.getBottom() - view.getTop()) / 2) + view.getTop();

                if(((MapLayoutParams) view.getLayoutParams()).group == nextId)
                {
                    /* set the group's number if there is */
                    if(((MapLayoutParams) view.getLayoutParams()).badgeHours !=  -1)
                    {
                        // Badge text; for example, badgeHours 6 gives +6h.
                        String aTxt =  "+" + ((MapLayoutParams) view.getLayoutParams()).badgeHours + "h";

                        final int len = aTxt.length();
                        mPaintGroupNumber.getTextBounds(aTxt, 0, len, tempTextBound);
                        int txtHeight = tempTextBound.bottom - tempTextBound.top; // in center

                        // The badge is drawn 12 dp right of the centre, outside the 8 dp clip,
                        // with its baseline lowered by half the text height to centre it
                        // vertically.
                        canvas.drawText(aTxt, left2 + 12 * density, top2 + txtHeight/2, mPaintGroupNumber);
                    }
                }else {
                    // set group id
                    nextId = ((MapLayoutParams) view.getLayoutParams()).group;
                }
            }

            // restore
            canvas.restoreToCount(cp);
        }

    }

    /**
     * Positions each child from its latitude and longitude. The steps run in order: centroid and
     * half-ranges, widest spread and gridLines, snapping to grid steps, widening until children
     * fit the padded box, rounding offsets, then placement. Later steps and onDraw depend on
     * fields set by earlier ones.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = getWidth();
        int height = getHeight();

        {
            // get maximum & minimum values of lat&lon
            float aMaxLat = 0;
            // Minimums start at Float.MAX_VALUE so the first child replaces them.
            float aMinLat = Float.MAX_VALUE;
            float aMaxLon = 0;
            float aMinLon = Float.MAX_VALUE;
            final int aLen = getChildCount();

            for (int i = 0; i < aLen; ++i) {
                final View aView = getChildAt(i);
                // Arrows are left out of every range calculation; they take their position from
                // the next child.
                if (aView.getTag() != null && aView.getTag().toString().equals("arrow")) {
                    continue;
                }
                final float aLat = ((MapLayoutParams) aView.getLayoutParams()).lat;
                final float aLon = ((MapLayoutParams) aView.getLayoutParams()).lon;

                AppLogger.debug(LOG_TAG,"coords: " + aLat + ", " + aLon + " | group " + ((MapLayoutParams) aView.getLayoutParams()).group);

                if (aLat > aMaxLat) {
                    aMaxLat = aLat;
                }
                if (aLat < aMinLat) {
                    aMinLat = aLat;
                }

                if (aLon > aMaxLon) {
                    aMaxLon = aLon;
                }
                if (aLon < aMinLon) {
                    aMinLon = aLon;
                }

            }

            AppLogger.debug(LOG_TAG,"Min/max lat: " + aMinLat +"/" + aMaxLat);
            AppLogger.debug(LOG_TAG,"Min/max lon: " + aMinLon +"/" + aMaxLon);

            // total centroid lat & lon
            mCentroidLat = (aMaxLat + aMinLat) / 2f;
            mCentroidLon = (aMaxLon + aMinLon) / 2f;
        }

        // get furthest lat & lon
        {
            // Half-range: the largest distance of a non-arrow child from the centroid. For
            // example, latitudes 10 and 14 give centroid 12 and mFurthestLat 2.
            mFurthestLat = 0;
            mFurthestLon = 0;
            int nLen = getChildCount();
            for(int i = 0; i < nLen; ++i) {
                final View aView = getChildAt(i);

                AppLogger.info(LOG_TAG, " mCentroidx " + mCentroidLon + " " + mCentroidLat + " lat " + ((MapLayoutParams) aView.getLayoutParams()).lat);
                AppLogger.info(LOG_TAG, aView.getTag() + ": diff with mid lat " + Math.abs(((MapLayoutParams) aView.getLayoutParams()).lat - mCentroidLat));
                if ( ( (aView.getTag() == null) || (!aView.getTag().toString().equals("arrow")) )  && (Math.abs(((MapLayoutParams) aView.getLayoutParams()).lat - mCentroidLat) > mFurthestLat))  {
                    mFurthestLat = Math.abs(((MapLayoutParams) aView.getLayoutParams()).lat - mCentroidLat);
                        AppLogger.debug(LOG_TAG, "Furthest lat: " + aView.getTag() + "|" + mFurthestLat);
                    }
            }
            AppLogger.debug(LOG_TAG,"Furthest lat: " + mFurthestLat);

            for(int i = 0; i < nLen; ++i) {
                View aView = getChildAt(i);

                if ( ( (aView.getTag() == null) || (!aView.getTag().toString().equals("arrow")) )&& (Math.abs(((MapLayoutParams) aView.getLayoutParams()).lon - mCentroidLon) > mFurthestLon) ) {
                    mFurthestLon = Math.abs(((MapLayoutParams) aView.getLayoutParams()).lon - mCentroidLon);
                }

            }
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics);


        // 74 dp in pixels; for example, 222 px at density 3.
        int padding = (int) (PADDING_DP * metrics.density);




        /* scales for creating the grid */
        int nLen = getChildCount();
        float scaleX = width;
        float scaleY = height;
        // get max width & height
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < nLen; ++i) {
            View view = getChildAt(i);
            if (view.getMeasuredWidth() > maxWidth) {
                maxWidth = view.getMeasuredWidth();
            }
            if (view.getMeasuredHeight() > maxHeight) {
                maxHeight = view.getMeasuredHeight();
            }
        }
        /* calculate center point */

        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;


        // positions of all circles
        ArrayList<PointF> debug = new ArrayList<>() ;
        int aLen = getChildCount();


        // Collects the non-arrow positions for the pairwise spread; each PointF holds latitude in
        // x and longitude in y.
        for (int i = 0; i < aLen; ++i)
        {
            final View aView = getChildAt(i);
            if (aView.getTag() != null && aView.getTag().toString().equals("arrow"))
            {
                continue;
            }
            float lat = ((MapLayoutParams) aView.getLayoutParams()).lat;
            float lon = ((MapLayoutParams) aView.getLayoutParams()).lon;
            debug.add(new PointF(lat, lon));
        }

        AppLogger.info("LT",debug.toString());

        // get the largest distance in degrees between two circles
        furthestDegrees = 0;
        // Every pair is compared, each point with itself included, and the largest delta of either
        // kind ends up in furthestDegrees.
        for (PointF pFrom:debug)
        {
            for (PointF pTo:debug)
            {
                float dX =  Math.abs(pTo.x - pFrom.x );
                float dY =  Math.abs(pTo.y - pFrom.y) ;

                // Longitude differences wrap across 180; for example, 170 and -170 differ by 340,
                // which counts as 20.
                if (dY > 180)
                {
                    dY = 360 - dY ;
                }

                if (dX > furthestDegrees)
                {
                    furthestDegrees = dX;
                }

                if (dY > furthestDegrees)
                {
                    furthestDegrees = dY;
                }

                AppLogger.info("LT","Delta " + dX + " " + dY);
            }
        }

        AppLogger.info("LT","Furthest Degrees " + furthestDegrees);


        // more grid lines for circles that are further apart

        this.gridLines = 3;

        // Wider spreads get more lines: over 50 degrees gives 9, over 20 gives 7, over 10 gives 5,
        // otherwise 3.
        if (furthestDegrees > 50)
        {
            this.gridLines = 9;
        }
        else if (furthestDegrees > 20)
        {
            this.gridLines = 7;
        }
        else if (furthestDegrees > 10)
        {
            this.gridLines = 5;
        }





        AppLogger.info("LT","Variables " + mCentroidLon + " " + mCentroidLat + " " + mFurthestLat + " " + mFurthestLon);
        // The unsnapped half-ranges are kept so the fit loop can widen them and snap again.
        float rawFurthestLat = mFurthestLat;
        float rawFurthestLon = mFurthestLon;
        // Snapping turns the half-range into the full grid span in degrees; for example, 1.4
        // becomes 4 with 3 grid lines.
        mFurthestLat = calcFurthestBasedOnGrid(mFurthestLat,true);
        mFurthestLon = calcFurthestBasedOnGrid(mFurthestLon,false);

        AppLogger.info("LT","FurthestLat/Lon " + mFurthestLat + " " + mFurthestLon);
        // calculate scales



        mLatScale = (getHeight() / mFurthestLat);
        // Both scales are pixels per degree so that the snapped span fills the view; for example,
        // 800 px over 4 degrees gives 200 px per degree.
        mLonScale = (getWidth() / mFurthestLon);



        //check the map size is the proper size if not change scaling and recalculate.

        for (int i = 0; i < aLen; ++i)
        {
            final View aView = getChildAt(i);
            // GONE children and arrows are not checked against the padded box.
            if (aView.getVisibility() != GONE) {
                if (aView.getTag() == null || !aView.getTag().toString().equals("arrow")) {

                    MapLayoutParams lp = (MapLayoutParams) aView.getLayoutParams();
                    // Estimates the child box around the view centre, before the rounding offsets
                    // that are added at placement.
                    final int aL = (int) centerX + (int) ((lp.lon - mCentroidLon) * mLonScale) - aView.getMeasuredWidth() / 2;
                    final int aT = (int) centerY + (int) ((lp.lat - mCentroidLat) * mLatScale) - aView.getMeasuredHeight() / 2;

                        /*
                            Scale checking to make sure the map can fit in box
                        */
                    Rect outerRectangle = new Rect(0 + padding, 0 + padding, getWidth() - padding, getHeight() - padding);
                    // outerRectangle is the view minus the padding on each side, and
                    // innerRectangle is the child's estimated box.
                    Rect innerRectangle = new Rect(aL, aT, aL + aView.getMeasuredWidth(), aT + aView.getMeasuredHeight());

                    // Each pass widens both raw half-ranges by 0.05 degree and re-snaps, which
                    // shrinks the scale until this child's box lies inside the padded rectangle,
                    // provided that rectangle is at least as large as the box.
                    while (outerRectangle.width() >= innerRectangle.width()
                            && outerRectangle.height() >= innerRectangle.height()
                            && !(outerRectangle.contains(innerRectangle))) {
                        rawFurthestLat = rawFurthestLat + 0.050f;
                        rawFurthestLon = rawFurthestLon + 0.050f;

                        mFurthestLat = calcFurthestBasedOnGrid(rawFurthestLat,true);
                        mFurthestLon = calcFurthestBasedOnGrid(rawFurthestLon,false);

                        mLatScale = (getHeight() / mFurthestLat);
                        mLonScale = (getWidth() / mFurthestLon);

                        final int tempChildLeft = (int) centerX + (int) ((lp.lon - mCentroidLon) * mLonScale) - aView.getMeasuredWidth() / 2;
                        final int tempChildTop = (int) centerY + (int) ((lp.lat - mCentroidLat) * mLatScale) - aView.getMeasuredHeight() / 2;


                        outerRectangle = new Rect(0 + padding, 0 + padding, getWidth() - padding, getHeight() - padding);
                        innerRectangle = new Rect(tempChildLeft, tempChildTop, tempChildLeft + aView.getMeasuredWidth(), tempChildTop + aView.getMeasuredHeight());
                        AppLogger.info(LOG_TAG, "ChildLeft/Top " + tempChildLeft + "," + tempChildTop);


                    }
                }
            }
        }








        AppLogger.info("LT","FurthestLat/Lon " + mFurthestLat + "," + mFurthestLon);

        // Same rounding as in onDraw, now with the final spans, so children shift onto the values
        // the labels show.
        float precisionLat =  ( this.latResolutionIndex <SCALES.length - 1 ) ?  SCALES[this.latResolutionIndex] : 1f;
        float latRounded = (float) (Math.floor((mCentroidLat - mFurthestLat / 2f) *  precisionLat)/precisionLat);

        float precisionLon = ( this.lonResolutionIndex < SCALES.length - 1) ?  SCALES[this.lonResolutionIndex] : 1f;
        float lonRounded = (float) (Math.floor((mCentroidLon - mFurthestLon / 2f) * precisionLon)/precisionLon);

        int  numGridLines = this.gridLines;

       // Pixel offset between the span's lower edge and its rounded value, added to every child
       // position; for example, 10.3 rounded to 10 at 200 px per degree gives 60 px.
       final float latStart = ((mCentroidLat - mFurthestLat / 2f) - latRounded)*mLatScale;
       final float lonStart = ((mCentroidLon - mFurthestLon / 2f) - lonRounded)*mLonScale;





        /* layout children */
        for (int i = 0; i < nLen; ++i) {
            final View aView = getChildAt(i);
            if (aView.getVisibility() != GONE) {

                // An arrow is centred horizontally on the next child, with its bottom edge at that
                // child's vertical centre.
                if (aView.getTag() != null && aView.getTag().toString().equals("arrow")) {

                        if (i + 1 != nLen) { //an arrow that is the last child is laid out like a circle

                            // Position data come from the following child, so an arrow must come
                            // directly before the circle it points at.
                            MapLayoutParams lp = (MapLayoutParams) getChildAt(i + 1).getLayoutParams();

                            int arrowSize = aView.getMeasuredWidth();
                            int diff = getChildAt(i + 1).getMeasuredWidth() / 2;

                            final int gridLon = (int) (centerX + (int) ((lp.lon - mCentroidLon) * mLonScale) - getChildAt(i + 1).getMeasuredWidth() / 2 + lonStart);
                            final int gridLat = (int) (centerY + (int) ((lp.lat - mCentroidLat) * mLatScale) + latStart);


                            // gridLon + diff is the next child's centre x, and the arrow extends
                            // half its own width to each side of it.
                            final int deltaLon = gridLon + diff - arrowSize/ 2;
                            // This is the next child's top edge, computed as in the circle branch
                            // below, with latitude flipped so north is up.
                            final int deltaLat = (getHeight() - gridLat - diff);

                        aView.layout( deltaLon ,getChildAt(i + 1).getMeasuredHeight() / 2 + deltaLat - aView.getMeasuredHeight() ,gridLon + diff + arrowSize / 2, deltaLat + getChildAt(i + 1).getMeasuredHeight() / 2 );
                        continue;
                    }
                }

                    // Circles are placed from their own coordinates, with the left edge at
                    // gridLon.
                    MapLayoutParams lp = (MapLayoutParams) aView.getLayoutParams();

                    final int gridLon = (int) (centerX + (int) ((lp.lon - mCentroidLon) * mLonScale) - aView.getMeasuredWidth() / 2 + lonStart);
                    final int gridLat = (int) (centerY + (int) ((lp.lat - mCentroidLat) * mLatScale) + latStart);

                    final int deltaLon = gridLon ;
                    // The value is flipped against the view height so higher latitudes sit higher,
                    // and the measured width is subtracted as the half-size offset.
                    final int deltaLat = (getHeight() - gridLat - aView.getMeasuredWidth() / 2);

                    aView.layout(deltaLon,deltaLat,deltaLon + aView.getMeasuredWidth(),deltaLat + aView.getMeasuredHeight());

            }
        }
    }

    /**
     * Children are measured with the parent's specs. The layout's own size ignores its children:
     * EXACTLY takes the spec size, AT_MOST the smaller of spec and suggested minimum, and
     * UNSPECIFIED the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure children
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int w = getSuggestedMinimumWidth();
        int h = getSuggestedMinimumHeight();

        setMeasuredDimension(
                resolveSizeAndState(w, widthMeasureSpec, 0),
                resolveSizeAndState(h, heightMeasureSpec, 0));
    }

    /**
     * Turns a half-range into a grid span. It finds the smallest step, in 0.001 degree increments,
     * whose gridLines + 1 cells cover twice the half-range, then snaps it up to a RESOLUTIONS
     * entry. It records that index for latitude or longitude and returns step times cell count.
     */
    private float calcFurthestBasedOnGrid(float furthest, boolean isLat) {

        // smallest grid step whose grid spans at least twice the furthest distance
        float m = 0.001f;
        // For example, gridLines 3 and furthest 1.4 need 4m >= 2.8, so m ends near 0.7; a zero
        // half-range leaves m at 0.001.
        while ((gridLines+1)*m < 2*furthest) {
            m += 0.001f;
        }
        AppLogger.debug("LT","calcFurthestBasedOnGrid m:" + m + " furthest:" + furthest);

        // Scans from the largest resolution down, recording each one that is still at least m; at
        // the first smaller entry, m becomes the entry above it. With m near 0.7, the scan stops
        // at 0.1 and picks 1 at index 3. If m is still 0.001, the scan ends at index 0 with m
        // unchanged.
        for (int i = RESOLUTIONS.length-1; i >= 0; i--) {
            if ( m <= RESOLUTIONS[i] )
            {
                if (isLat)
                {
                    this.latResolutionIndex =  i;
                }
                else{
                    this.lonResolutionIndex = i;
                }
                continue;
            }
            // When even 100 is below m, the index steps back so that m is clamped to 100 at index
            // 14.
            if (i == RESOLUTIONS.length -1)
            {
                i--;
            }
            m = RESOLUTIONS[i+1];
            if (isLat)
            {
                this.latResolutionIndex =  i + 1;
            }
            else{
                this.lonResolutionIndex = i + 1;
            }

            AppLogger.debug("LT", "Resolutions " + m);
            break;
        }
        // Full span in degrees; for example, step 1 with 3 grid lines gives 4, and a single point
        // gives 0.004.
        return (m*(float)(gridLines+1));
    }


    /**
     * layout params
     *
     */
    public static class MapLayoutParams extends LayoutParams {

        /**
         * badgeHours value for which no badge is drawn.
         */
        public static final int NO_GROUP = -1;

        /**
         * Children that share a group and are adjacent in child order are joined by lines in
         * onDraw.
         */
        public int group;
        /* position params */
        public float lon;
        public float lat;
        /**
         * Hours shown as a +Nh badge beside the child; NO_GROUP hides it.
         */
        public int badgeHours = NO_GROUP;
        public int extra;

        /**
         * Takes size and coordinates; group stays 0 and badgeHours NO_GROUP.
         */
        public MapLayoutParams(int width, int height, float lon, float lat) {
            super(width, height);
            this.lon = lon;
            this.lat = lat;


        }

        public MapLayoutParams(Context c, AttributeSet attrs, float lon, float lat) {
            super(c, attrs);
            this.lon = lon;
            this.lat = lat;

        }

        public MapLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public MapLayoutParams(LayoutParams source) {
            super(source);
        }

    }

}
