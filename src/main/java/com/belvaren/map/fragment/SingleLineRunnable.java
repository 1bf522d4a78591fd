/*
 * Runnable that, when run, turns off single-line mode on its stored CheckedTextView so the text
 * can wrap over several lines; it also keeps a ZoneSpinnerAdapter reference.
 */
package com.belvaren.map.fragment;

import android.widget.CheckedTextView;

class SingleLineRunnable implements Runnable {
    final ZoneSearchFilterFragment.ZoneSpinnerAdapter holder;
    final CheckedTextView view;

    SingleLineRunnable(ZoneSearchFilterFragment.ZoneSpinnerAdapter holder,
            CheckedTextView view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void run() {
        view.setSingleLine(false);
    }
}
