/*
 * Deprecated text view that, when created with attributes, passes them to
 * FormatUtils.applyTypefaceFromAttributes with the FontableTextView styleable and 0 as the last
 * argument.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belvaren.R.styleable;
import com.belvaren.util.FormatUtils;

@Deprecated
public class StyleableTextView extends AppCompatTextView {

    /**
     * Built from code without an AttributeSet, so FormatUtils is never called.
     */
    public StyleableTextView(Context context) {
        super(context);
    }

    public StyleableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FormatUtils.applyTypefaceFromAttributes(this, context, attrs, styleable.com_github_browep_customfonts_view_FontableTextView, 0);
    }

    /**
     * defStyleAttr reaches only the superclass; FormatUtils still receives 0.
     */
    public StyleableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FormatUtils.applyTypefaceFromAttributes(this, context, attrs, styleable.com_github_browep_customfonts_view_FontableTextView, 0);
    }
}
