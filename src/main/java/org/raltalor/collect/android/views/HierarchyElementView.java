package org.raltalor.collect.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.raltalor.collect.android.logic.HierarchyElement;

/**
 * A hierarchy row: icon, then the label over the answer.
 */
public class HierarchyElementView extends LinearLayout {

    private final TextView mPrimaryTextView;
    private final TextView mSecondaryTextView;
    private final ImageView mIcon;

    public HierarchyElementView(Context context, HierarchyElement it) {
        super(context);
        setOrientation(HORIZONTAL);

        mIcon = new ImageView(context);
        mIcon.setPadding(0, 0, 15, 0);
        addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mPrimaryTextView = new TextView(context);
        mPrimaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mSecondaryTextView = new TextView(context);
        mSecondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(mPrimaryTextView);
        texts.addView(mSecondaryTextView);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setPrimaryText(it.getPrimaryText());
        setSecondaryText(it);
        setIcon(it.getIcon());
        setColor(it.getColor());
    }

    public void setPrimaryText(String text) {
        mPrimaryTextView.setText(text);
    }

    public void setSecondaryText(HierarchyElement element) {
        mSecondaryTextView.setText(element.getSecondaryText());
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    /**
     * 0 keeps the default background.
     */
    public void setColor(int color) {
        setBackgroundColor(color);
    }

    public void showSecondary(boolean bool) {
        mSecondaryTextView.setVisibility(bool ? View.VISIBLE : View.GONE);
    }
}
