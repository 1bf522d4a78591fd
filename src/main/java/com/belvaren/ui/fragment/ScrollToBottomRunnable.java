/*
 * Scrolls the log fragment's ScrollView, reached through the LogLoadTask, to the bottom; it
 * changes a view, so it must run on the UI thread.
 */
package com.belvaren.ui.fragment;

import android.widget.ScrollView;

class ScrollToBottomRunnable implements Runnable
{
    final ThoriumLogFragment.LogLoadTask host;

    ScrollToBottomRunnable(ThoriumLogFragment.LogLoadTask host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        host.fragment.logScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
