/*
 * Shows encryption settings by swapping fragments, tracked by FragmentTag, into one container.
 * Edit-key requests open a dialog. fragmentsByTag and displayedFragment record what has been
 * shown. Only the tags are saved, and on recreation the fragments are looked up again by their tag
 * strings. Saving a key shows the settings fragment again.
 */
package com.belvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.EncryptionKeyDialog;
import com.belvaren.ui.fragment.EncryptionSettingsFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EncryptionSettingsActivity extends BaseActivity implements
		EncryptionKeyDialog.EncryptionKeyListener, EncryptionSettingsFragment.EncryptionSettingsListener {

	private static final String LOG_TAG = "EncryptionSettingsActivity";

	private static final String FRAGMENTS_BY_TAG_KEYS = "state_fragments_by_tag_keys";
	private static final String DISPLAYED_FRAGMENTS_KEY = "state_displayed_fragments";

	/**
	 * Maps each tag to the fragment instance added under it, so showFragmentOfClass can reuse an
	 * instance instead of creating one.
	 */
	private Map<FragmentTag, Fragment> fragmentsByTag;
	/**
	 * Null until a fragment is shown or restored. onCreate uses null to decide whether to show the
	 * settings fragment.
	 */
	private FragmentTag displayedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encryption_settings);
		fragmentsByTag = new HashMap<FragmentTag, Fragment>();
		restoreFragments(savedInstanceState);
		// Only on a fresh start, or when no displayed tag was saved, is the settings fragment
		// shown.
		if (displayedFragment == null) {
			showFragmentOfClass(EncryptionSettingsFragment.class, FragmentTag.SETTINGS_FRAGMENT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// From EDIT_KEY, up goes back to the settings fragment. Otherwise it goes up to
			// AdminConsoleActivity.
			if (displayedFragment == FragmentTag.EDIT_KEY) {
				showFragmentOfClass(EncryptionSettingsFragment.class, FragmentTag.SETTINGS_FRAGMENT);
			} else {
				Intent toAdminConsoleScreen = new Intent(this, AdminConsoleActivity.class);
				androidx.core.app.NavUtils.navigateUpTo(this, toAdminConsoleScreen);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tags are stored. The fragments themselves are restored by the fragment manager
		// and found again in restoreFragments.
		outState.putParcelable(DISPLAYED_FRAGMENTS_KEY, displayedFragment);
		outState.putParcelableArrayList(FRAGMENTS_BY_TAG_KEYS,
				new ArrayList<FragmentTag>(fragmentsByTag.keySet()));
	}

	private void restoreFragments(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		displayedFragment = savedInstanceState.getParcelable(DISPLAYED_FRAGMENTS_KEY);

		ArrayList<FragmentTag> fragmentTags = savedInstanceState
				.getParcelableArrayList(FRAGMENTS_BY_TAG_KEYS);
		if (fragmentTags != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			for (FragmentTag fragmentTag : fragmentTags) {
				// Looks up by the tag string, which showFragment used when adding. A tag whose
				// fragment is gone is skipped and not added to the map.
				Fragment restoredFragment = fragmentManager.findFragmentByTag(fragmentTag.toString());
				if (restoredFragment != null) {
					fragmentsByTag.put(fragmentTag, restoredFragment);
				}
			}
		}
	}

	private Fragment getCurrentFragment() {
		return fragmentsByTag.get(displayedFragment);
	}

	private void showFragment(Fragment fragment, FragmentTag fragmentTag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// The tag string lets restoreFragments find this fragment after recreation.
		transaction.replace(R.id.root_activity_encryption_settings, fragment, fragmentTag.toString());
		transaction.commit();

		// Updated right after commit, so the map and displayed tag follow the last request even
		// before the transaction runs.
		displayedFragment = fragmentTag;
		fragmentsByTag.put(fragmentTag, fragment);
	}

	private void showFragmentOfClass(Class<?> fragmentClass, FragmentTag fragmentTag) {
		Fragment existingFragment = fragmentsByTag.get(fragmentTag);
		if (existingFragment != null) {
			showFragment(existingFragment, fragmentTag);
		} else {
			try {
				// Needs a public no-argument constructor. If creation fails, the error is logged,
				// nothing is shown, and displayedFragment is unchanged.
				Fragment fragment = (Fragment) fragmentClass.getConstructor().newInstance();
				showFragment(fragment, fragmentTag);
			} catch (Exception e) {
				AppLogger.errorWithStackTrace(LOG_TAG, "Class " + fragmentClass.getName()
						+ " not found", e);
			}
		}
	}

	@Override
	public void onEditKeyRequested() {
		// show dialog
		DialogUtils.showDialog(
				getSupportFragmentManager(), EncryptionKeyDialog.newInstance(), FragmentTag.EDIT_KEY.toString());
	}

	@Override
	public void onEncryptionKeySaved() {
		// Reuses the existing settings fragment when there is one. A ClassCastException from the
		// stored instance is caught and ignored.
		showFragmentOfClass(EncryptionSettingsFragment.class, FragmentTag.SETTINGS_FRAGMENT);

		if (fragmentsByTag.get(FragmentTag.SETTINGS_FRAGMENT) != null) {
			try {
				EncryptionSettingsFragment fragment = ((EncryptionSettingsFragment) fragmentsByTag
						.get(FragmentTag.SETTINGS_FRAGMENT));
				fragment.getActionBarCompat();
			} catch (ClassCastException e) {
			}
		}
	}

	/**
	 * Each tag string is used as the fragment manager tag; the parcel holds the constant's name,
	 * which EncryptionModeCreator reads back.
	 */
	enum FragmentTag implements Parcelable {

		/**
		 * The strings in parentheses are the fragment-manager tags returned by toString.
		 */
		SETTINGS_FRAGMENT("encryption_settings_tag"), EDIT_KEY("edit_key_tag");

		private String tag;

		FragmentTag(String tag) {
			this.tag = tag;
		}

		@Override
		public String toString() {
			return tag;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name());
		}

		/**
		 * The static CREATOR field is required for Parcelable types, and Bundle uses it to read
		 * tags back.
		 */
		public static final Creator<FragmentTag> CREATOR = new EncryptionModeCreator();
	}
}
