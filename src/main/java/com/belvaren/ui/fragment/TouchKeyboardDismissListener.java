/*
 * When the view is touched, hides the soft keyboard for whichever of the two text fields has
 * focus. It then posts a click to the spinner so the spinner opens after the keyboard hides.
 * Returning false lets the touch continue to normal handling.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

class TouchKeyboardDismissListener implements View.OnTouchListener {
	
	final EditPinDialogFragment owner;
	final EditText firstField;
	final EditText secondField;
	final View anchorView;
	final Spinner spinner;
	
	TouchKeyboardDismissListener(EditPinDialogFragment fragment, EditText testNumField, 
			EditText description, View view, Spinner spin) {
		owner = fragment;
		firstField = testNumField;
		secondField = description;
		anchorView = view;
		spinner = spin;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager inputMethodManager = (InputMethodManager) owner.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		// Either field may be null and is then skipped.
		if (firstField != null && firstField.hasFocus()) {
			inputMethodManager.hideSoftInputFromWindow(firstField.getWindowToken(), 0);
		}
		
		if (secondField != null && secondField.hasFocus()) {
			inputMethodManager.hideSoftInputFromWindow(secondField.getWindowToken(), 0);
		}
		
		// Opens the spinner once the keyboard has been hidden
		anchorView.post(new SpinnerClickRunnable(this));
			
		return false;
	}
}
