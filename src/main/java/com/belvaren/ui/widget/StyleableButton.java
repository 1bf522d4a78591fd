/*
 * Deprecated button that, when created with attributes, passes them to
 * FormatUtils.applyTypefaceFromAttributes with the FontableButton styleable and 0 as the last
 * argument.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.belvaren.R.styleable;
import com.belvaren.util.FormatUtils;

@Deprecated
public class StyleableButton extends AppCompatButton {
    /**
     * Built from code without an AttributeSet, so FormatUtils is never called.
     */
    public StyleableButton(Context context) {
        super(context);
    }

    public StyleableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FormatUtils.applyTypefaceFromAttributes(this, context, attrs,
                styleable.com_github_browep_customfonts_view_FontableButton, 0);
    }

    /**
     * defStyleAttr reaches only the superclass; FormatUtils still receives 0.
     */
    public StyleableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FormatUtils.applyTypefaceFromAttributes(this, context, attrs,
                styleable.com_github_browep_customfonts_view_FontableButton, 0);
    }


}
