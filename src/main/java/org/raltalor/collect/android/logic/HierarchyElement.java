package org.raltalor.collect.android.logic;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.javarosa.core.model.FormIndex;

/**
 * One row of the form hierarchy: a question with its answer, a repeat, or one instance of a
 * repeat, with the rows shown under it when it is expanded.
 */
public class HierarchyElement {
    private String mPrimaryText;
    private String mSecondaryText;
    private Drawable mIcon;
    private int mColor;
    private int mType;
    private FormIndex mFormIndex;
    private boolean mDate;
    private ArrayList<HierarchyElement> mChildren = new ArrayList<>();

    public HierarchyElement(String text1, String text2, Drawable bullet, int color, int type, FormIndex f) {
        this(text1, text2, bullet, color, type, f, false);
    }

    /**
     * isDate tells that the answer in text2 is a date or a date and time.
     */
    public HierarchyElement(String text1, String text2, Drawable bullet, int color, int type, FormIndex f, boolean isDate) {
        mIcon = bullet;
        mPrimaryText = text1;
        mSecondaryText = text2;
        mColor = color;
        mType = type;
        mFormIndex = f;
        mDate = isDate;
    }

    public String getPrimaryText() {
        return mPrimaryText;
    }

    public String getSecondaryText() {
        return mSecondaryText;
    }

    public boolean isDate() {
        return mDate;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public FormIndex getFormIndex() {
        return mFormIndex;
    }

    public ArrayList<HierarchyElement> getChildren() {
        return mChildren;
    }

    public void addChild(HierarchyElement h) {
        mChildren.add(h);
    }
}
