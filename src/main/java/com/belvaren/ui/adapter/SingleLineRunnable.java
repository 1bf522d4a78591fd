/*
 * Posted task that turns off single-line mode on a drop-down row's text view, letting the zone
 * text wrap.
 */
package com.belvaren.ui.adapter;

import android.widget.CheckedTextView;

class SingleLineRunnable implements Runnable {
		final ZoneCursorAdapter adapter;
		final CheckedTextView view;

		SingleLineRunnable(ZoneCursorAdapter adapter, CheckedTextView view) {
				this.adapter = adapter;
				this.view = view;
		}

		@Override
		public void run() {
				view.setSingleLine(false);
		}
}
