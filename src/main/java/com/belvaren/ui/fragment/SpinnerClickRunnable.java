/*
 * Opens the touch listener's spinner by simulating a click on it.
 */
package com.belvaren.ui.fragment;

class SpinnerClickRunnable implements Runnable {

	final TouchKeyboardDismissListener owner;

	SpinnerClickRunnable(TouchKeyboardDismissListener listener) {
		owner = listener;
	}

	@Override
	public void run() {
		owner.spinner.performClick();
	}
}
