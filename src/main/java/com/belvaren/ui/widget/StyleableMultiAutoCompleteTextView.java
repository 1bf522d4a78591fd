/*
 * Deprecated multi-token auto-complete field that, when created with attributes, passes them to
 * FormatUtils.applyTypefaceFromAttributes with the FontableEditText styleable and 0 as the last
 * argument.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.belvaren.R.styleable;
import com.belvaren.util.FormatUtils;

@Deprecated
public class StyleableMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {
    /**
     * Built from code without an AttributeSet, so FormatUtils is never called.
     */
    public StyleableMultiAutoCompleteTextView(Context context) {
        super(context);
    }

    public StyleableMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FormatUtils.applyTypefaceFromAttributes(this, context, attrs,
                styleable.com_github_browep_customfonts_view_FontableEditText, 0);
    }

    /**
     * defStyleAttr reaches only the superclass; FormatUtils still receives 0 as its last argument.
     */
    public StyleableMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FormatUtils.applyTypefaceFromAttributes(this, context, attrs,
                styleable.com_github_browep_customfonts_view_FontableEditText, 0);
    }
}
