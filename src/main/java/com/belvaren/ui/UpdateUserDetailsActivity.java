/*
 * Hosts the activity_update_userdetails layout and listens for registration results from
 * UserDetailsFragment. Success finishes the activity, an error leaves it open, and Up goes to the
 * parent screen.
 */
package com.belvaren.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.belvaren.ui.fragment.UserDetailsFragment;
import com.belvaren_marlin.R;

/**
 * Activity which contains user details fragment.
 */
public class UpdateUserDetailsActivity extends BaseActivity implements UserDetailsFragment.RegistrationListener {

	/**
	 * Visible for tests. The intent carries EXTRA_ESPRESSO_SHOW_REGISTRATION set to true.
	 */
	@androidx.annotation.VisibleForTesting
	public static Intent createIntent(@NonNull Context context) {
		Intent intent = new Intent(context, UpdateUserDetailsActivity.class);
		intent.putExtra("EXTRA_ESPRESSO_SHOW_REGISTRATION", true);
		return intent;
	}

	public void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// configureActionBar uses getSupportActionBar without a null check, so the theme must
		// supply an action bar.
		configureActionBar();
		setContentView(R.layout.activity_update_userdetails);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Uses the parent activity declared for this activity in the manifest.
				androidx.core.app.NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRegistrationSuccess() {
		// Closing returns to the previous activity in the task.
		finish();
	}

	/**
	 * Errors keep the screen open; nothing more is done here.
	 */
	@Override
	public void onRegistrationError() {
	}
}
