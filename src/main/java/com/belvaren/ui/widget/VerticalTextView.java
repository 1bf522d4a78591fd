/*
 * Text view that draws its text turned a quarter turn, reading top to bottom unless its gravity is
 * bottom. It measures with width and height swapped so the layout reserves room for the turned
 * text. onDraw loads a font file from the assets and draws the text layout on the rotated canvas.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {

    private final static String TAG = VerticalTextView.class.getName();

    /**
     * Fixed in the constructor from the gravity, so changing gravity later does not change the
     * reading direction.
     */
    final boolean topToBottom;
    private Context context;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int gravity = getGravity();
        this.context = context;
        // Bottom vertical gravity selects bottom-to-top reading and is replaced by top, keeping
        // the horizontal bits; any other gravity reads top to bottom.
        if (Gravity.isVertical(gravity)
                && (gravity & Gravity.VERTICAL_GRAVITY_MASK)
                == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                    | Gravity.TOP);
            topToBottom = false;
        } else {
            topToBottom = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Loads the font from assets on every draw, then sets it with the current colour and
        // drawable state on the view's own paint.
        Typeface roboto_bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        textPaint.setTypeface(roboto_bold);

        canvas.save();
        // Top to bottom: shift right by the width and rotate 90 degrees, putting the text's top
        // edge on the view's right edge. Bottom to top: shift down by the height and rotate -90,
        // putting it on the left edge.
        if (topToBottom) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        canvas.translate(getCompoundPaddingLeft(),
                getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back; a text measured 300 wide by
        // 50 high yields a view 50 wide by 300 high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(),
                getMeasuredWidth());
    }
}
