/*
 * Shows the form output string from the launching intent as white text on a black, full-screen
 * TextView built in onCreate.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class FormProcessingOutputActivity extends Activity {
	public static final String EXTRA_FORM_OUTPUT = "com.belvaren.ui.extras.EXTRA_FORM_OUTPUT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView outputView = new TextView(this);
		outputView.setText(getIntent().getStringExtra(EXTRA_FORM_OUTPUT));
		outputView.setTextColor(Color.WHITE);
		outputView.setBackgroundColor(Color.BLACK);
		setContentView(outputView);
	}

	/**
	 * Doing nothing here keeps getIntent() returning the launching intent, so a later intent does
	 * not change the shown text.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Ignore new intents
	}
}
