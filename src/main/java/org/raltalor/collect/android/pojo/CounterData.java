package org.raltalor.collect.android.pojo;

/**
 * One tally counter as kept in JSON: its count, the tag of its view and its title.
 */
public class CounterData {
    public int viewValue;
    public Object viewTag;
    public String counterTitle;

    public CounterData(int viewValue, Object viewTag, String counterTitle) {
        this.viewValue = viewValue;
        this.viewTag = viewTag;
        this.counterTitle = counterTitle;
    }

    public Object getViewTag() {
        return viewTag;
    }

    public void setViewValue(int viewValue) {
        this.viewValue = viewValue;
    }

    public void setCounterTitle(String counterTitle) {
        this.counterTitle = counterTitle;
    }
}
