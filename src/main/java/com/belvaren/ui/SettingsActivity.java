/*
 * Hosts the settings layout and reads a thorium-availability flag from the launch intent, which
 * SettingsFragment can query through isThoriumAvailable. After admin authentication it opens
 * AdminConsoleActivity. Both Back and the toolbar home button navigate up to the parent activity.
 */
package com.belvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.AdminConsoleAuthenticationFragment;
import com.belvaren.ui.fragment.SettingsFragment;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

/**
 * Activity for managing the Settings
 */
public class SettingsActivity extends BaseActivity implements
		AdminConsoleAuthenticationFragment.OnUserActionListener, SettingsFragment.SettingsFragmentListener
{
	public static final int REQUEST_CODE = 1;
	private boolean thoriumAvailable;

	@Override
	public boolean isThoriumAvailable()
	{
		return thoriumAvailable;
	}

	/**
	 * Called to configure the {@link ActionBar}
	 */
	public void configureActionBar()
	{
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.clsa_ic_launcher);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override

	public void onAuthenticated()
	{
		final Intent intent = new Intent(SettingsActivity.this, AdminConsoleActivity.class);
		startActivity(intent);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLogger.debug(SettingsActivity.class.getSimpleName(), "In onActivityResult: "
				+ requestCode + " " + resultCode);
		// Stops the kiosk service for any request or result code, since neither value is checked.
		KioskUtils.stopKioskService(this);
	}

	/**
	 * Default onBackPressed Handler
	 */
	@Override
	public void onBackPressed()
	{
		// Navigates up to the parent activity instead of simply popping the back stack.
		androidx.core.app.NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		configureActionBar();
		if (getIntent() != null) {
			// A missing extra defaults to false, as does a null intent in the else branch.
			thoriumAvailable = getIntent().getBooleanExtra(AppConstants.INTENT_EXTRA_THORIUM_AVAILABLE, false);
		} else {
			thoriumAvailable = false;
		}
		// Runs after thoriumAvailable is set, so fragments inflated from the layout can already
		// read it.
		setContentView(R.layout.activity_settings);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			androidx.core.app.NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
