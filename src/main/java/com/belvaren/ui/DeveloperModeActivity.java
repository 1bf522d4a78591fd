/*
 * Runs a developer-mode screen whose settings fragment is shown or hidden according to a stored
 * enable flag, which an options-menu item toggles. onCreate looks up the views and the fragment,
 * then starts a DiskSyncTask whose listener gets this activity. onDestroy cancels that task if it
 * is still running. The menu item's visibility and title follow showEnableItem and the stored
 * flag. The fragmentsResumed flag keeps fragment transactions from being committed after state has
 * been saved. Pressing back checks the fragment's e-mail fields before saving them.
 */
package com.belvaren.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.ui.fragment.DeveloperModeFragment;
import com.belvaren.ui.fragment.MessageDialogFragment;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import org.raltalor.collect.android.tasks.DiskSyncTask;

public class DeveloperModeActivity extends BaseActivity {

	private Menu menu;
	private TextView disabledText;
	/**
	 * Holds the enable flag. It is read again after each toggle, so the menu title and the
	 * fragment's visibility always match the stored value.
	 */
	DeveloperModePreferences developerModeSettings;
	TextView loadingText;
	private FrameLayout fragmentContainer;
	private DeveloperModeFragment developerModeFragment;
	/**
	 * Read only when the menu is created, to decide whether the enable/disable item is shown. It
	 * is package-visible and is not written within this class.
	 */
	boolean showEnableItem;
	/**
	 * False between onSaveInstanceState and onResumeFragments. setDeveloperModeVisible does
	 * nothing while it is false, because committing a transaction after the state is saved throws
	 * IllegalStateException.
	 */
	private boolean fragmentsResumed;
	private DiskSyncTask diskSyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developer_mode);

		disabledText = (StyleableTextView) findViewById(R.id.text_developer_mode_disabled);
		loadingText = (StyleableTextView) findViewById(R.id.text_developer_mode_loading);
		fragmentContainer = (FrameLayout) findViewById(R.id.layout_developer_mode_fragment);
		developerModeFragment = (DeveloperModeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_developer_mode);
		configureActionBar();
		developerModeSettings = new DeveloperModePreferences(getApplicationContext());

		// The task and its listener are created once per activity instance. The reference is kept
		// so onDestroy can cancel the task.
		diskSyncTask = new DiskSyncTask(this);
		diskSyncTask.setDiskSyncListener(new DeveloperModeSyncListener(this));
		diskSyncTask.execute();
		fragmentsResumed = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_developer_mode, menu);
		this.menu = menu;
		if (showEnableItem) {
			setEnableItemVisible(true);
		} else {
			setEnableItemVisible(false);
		}
		// this.menu must be assigned before this call, because updateEnableMenuTitle looks up the
		// item in it.
		updateEnableMenuTitle();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (diskSyncTask != null && !diskSyncTask.isCancelled()) {
			diskSyncTask.cancel(true);
			diskSyncTask = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.menuItem_developer_mode_enable_disable:
			// In demo mode the flag is left unchanged and only a warning dialog is shown.
			if (DemoMode.isDemoModeEnabled(this)) {
				MessageDialogFragment warningDemoModePromptDialog = MessageDialogFragment.newInstance(
						getString(R.string.developer_mode_cannot_enable_turn_off_demo_mode_title),
						getString(R.string.developer_mode_cannot_enable_turn_off_demo_mode_message), true);
				DialogUtils.showDialog(getSupportFragmentManager(), warningDemoModePromptDialog, "demoModeWarningDialog");
			} else {
				// Flips the stored flag, then re-reads it for the title and visibility. For
				// example, false becomes true, the title becomes the disable text, and the
				// fragment is shown.
				developerModeSettings.setDeveloperModeEnabled(!developerModeSettings.isDeveloperModeEnabled());
				updateEnableMenuTitle();
				setDeveloperModeVisible(developerModeSettings.isDeveloperModeEnabled());
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaving is held back while the e-mail address or CC list is invalid. An invalid address
		// blocks only while the fragment is visible. An invalid CC list blocks and shows its error
		// while visible; hidden, the screen closes without saving it. Settings are saved only when
		// both checks pass.
		if (developerModeFragment != null && developerModeFragment.isAdded()) {
			if (developerModeFragment.isVisible() && !developerModeFragment.isEmailAddressValid()) {
				developerModeFragment.showAddressError();
			} else if (!developerModeFragment.isCcListValid()) {
				if (developerModeFragment.isVisible()) {
					developerModeFragment.showCcError();
				} else {
					super.onBackPressed();
				}
			} else {
				developerModeFragment.saveEmailSettings();
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		fragmentsResumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Blocks fragment show/hide until onResumeFragments sets the flag again.
		fragmentsResumed = false;
		super.onSaveInstanceState(outState);
	}

	private void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void updateEnableMenuTitle() {
		// Uses the menu saved in onCreateOptionsMenu, so this and setEnableItemVisible must only
		// run after the menu exists.
		final MenuItem item = menu.findItem(R.id.menuItem_developer_mode_enable_disable);
		if (developerModeSettings.isDeveloperModeEnabled()) {
			item.setTitle(getString(R.string.text_admin_developer_mode_disable));
		} else {
			item.setTitle(getString(R.string.text_admin_developer_mode_enable));
		}
	}

	void setEnableItemVisible(boolean isAdminMode) {
		final MenuItem item = menu.findItem(R.id.menuItem_developer_mode_enable_disable);
		if (isAdminMode) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
	}

	void setDeveloperModeVisible(boolean visible) {
		// A request made while fragments are not resumed is dropped, not queued, so the view keeps
		// its previous state.
		if (fragmentsResumed) {
			if (visible) {
				fragmentContainer.setVisibility(View.VISIBLE);
				// The container, the fragment and the disabled text are switched together, so only
				// one of the fragment or the disabled notice is visible at a time.
				getSupportFragmentManager().beginTransaction().show(developerModeFragment).commit();
				disabledText.setVisibility(View.GONE);
			} else {
				fragmentContainer.setVisibility(View.GONE);
				getSupportFragmentManager().beginTransaction().hide(developerModeFragment).commit();
				disabledText.setVisibility(View.VISIBLE);
			}
		}
	}

}
