/*
 * Hosts the e-mail compose fragment. Each recipient update sets an OK result carrying the
 * recipient list under EXTRA_RECIPIENT_EMAILS, and the latest call wins. Back with unsaved changes
 * hands control to the fragment's onAction instead of closing. Gaining window focus tells the
 * fragment to realign its padding.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.belvaren.ui.fragment.ActionCallback;
import com.belvaren.ui.fragment.EmailComposeFragment;
import com.belvaren_marlin.R;

import java.util.ArrayList;

public class EmailComposeActivity extends BaseActivity implements EmailComposeFragment.EmailComposeCallback {

	/**
	 * The key under which the recipient list is returned to EmailActivity.
	 */
	public static final String EXTRA_RECIPIENT_EMAILS = "EXTRA_RECIPIENT_EMAILS";

	EmailComposeFragment emailFragment;

	@Override
	public void onRecipientsUpdated(ArrayList<String> recipientList) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra(EXTRA_RECIPIENT_EMAILS, recipientList);

		// Only the result set last reaches the caller when this activity finishes.
		setResult(Activity.RESULT_OK, intent);
	}

	public void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// A dirty fragment gets onAction and the activity stays open. A clean or missing fragment
		// lets the activity finish.
		if (emailFragment != null && emailFragment.isDirty()) {
			if (emailFragment instanceof ActionCallback) {
				emailFragment.onAction();
				return;
			}
		}
		// Calls finish directly rather than the superclass back handling.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureActionBar();
		setContentView(R.layout.activity_email_compose);

		emailFragment = (EmailComposeFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_email_composeOrRead);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		emailFragment = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// Realigns only when the window gains focus and the fragment exists.
		if(hasFocus){
			if(emailFragment != null) {
				emailFragment.alignToPadding();
			}
		}
	}

}
