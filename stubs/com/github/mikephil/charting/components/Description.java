/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the description text
 * of a chart (held, not drawn).
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
