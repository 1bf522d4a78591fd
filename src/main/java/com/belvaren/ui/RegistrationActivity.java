/*
 * Runs a three-page registration wizard whose Next and Previous buttons, not swipes, move a
 * CustomViewPager. PagerAdapter makes page 0 either a connection check or communication settings
 * depending on DialogUtils.isIxModel(), page 1 user details and page 2 a summary, and keeps weak
 * references so the activity can reach live page fragments. onPageSelected restyles the step
 * image, buttons and toolbar per page. Next starts disabled outside development builds and is
 * enabled by connection callbacks or on reaching the summary. The static currentDetailsFragment,
 * set through setDetailsFragment, receives the submit on page 1.
 */
package com.belvaren.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.CheckIridiumConnectionFragment;
import com.belvaren.ui.fragment.CommunicationSettingsFragment;
import com.belvaren.ui.fragment.RegistrationSummaryFragment;
import com.belvaren.ui.fragment.UserDetailsFragment;
import com.belvaren.ui.widget.CustomViewPager;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.lang.ref.WeakReference;

/**
 * Activity that walks new users through the registration steps.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener, CommunicationSettingsFragment.Listener, UserDetailsFragment.RegistrationListener,
		CheckIridiumConnectionFragment.CheckIridiumConnectionFragmentListener
{
	static final String TAG = RegistrationActivity.class.getSimpleName();
	public static final String ESPRESSO_REGISTRATION_EXTRA = "EXTRA_ESPRESSO_SHOW_REGISTRATION";
	/**
	 * Set true by onIridiumConnected; being static and volatile, the value outlives this activity
	 * instance and is visible across threads.
	 */
	public static volatile boolean isFormReady;
	//----------------------------------------------------------------------------------------------
	// PRIVATE FIELDS
	//----------------------------------------------------------------------------------------------
	CustomViewPager viewPager;
    Button nextButton;
	/**
	 * Static, so the reference survives across activity instances until setDetailsFragment
	 * replaces it.
	 */
	public static UserDetailsFragment currentDetailsFragment;
	private PagerAdapter pagerAdapter;
    private Button previousButton;
	private ImageView stepNumberImage;

	private RegistrationSummaryFragment stepFragment;
	private Toolbar toolbar;


	/**
	 * Inflates the home menu into the toolbar and hides the refresh and counter items;
	 * onPageSelected clears the menu before calling this again, so items are not added twice.
	 */
	private void configureMenu()
	{
		toolbar.inflateMenu(R.menu.activity_home);
		final Menu menu = toolbar.getMenu();
		menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
		menu.findItem(R.id.menu_counter).setVisible(false);

		toolbar.setOnMenuItemClickListener(new RegistrationMenuListener(this));
	}

	//----------------------------------------------------------------------------------------------
	// HELPER METHODS
	//----------------------------------------------------------------------------------------------
	/**
	 * Configure the Action Bar.
	 */
	private void configureActionBar()
	{
		// getSupportActionBar() returns null when the theme provides no action bar, so every call
		// sits behind this check.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep1);
		}
	}

	@Override
	public void onIridiumConnected()
	{
		// The flag is set before the null check, so it holds even if this arrives before onCreate
		// assigns nextButton.
		isFormReady = true;
		if (null != nextButton) {
			nextButton.setEnabled(true);
		}
	}

	@Override
	public void onConnectionChanged()
	{
		// May arrive off the UI thread, so the button update is posted through runOnUiThread.
		runOnUiThread(new EnableNextButtonTask(this));
	}

	@Override
	public void onClick(final View v)
	{
		final RegistrationActivity activity = this;
		switch (v.getId()) {

			case R.id.btn_profileRegistration_next:

				AppLogger
						.debug(TAG, "mCustomViewPager.getCurrentItem() " + viewPager.getCurrentItem());
				// Page 0 advances to 1. Page 1 only asks the details fragment to submit with
				// argument 0 and does not move the pager itself. Page 2 opens HomeActivity and
				// finishes this activity, so Back does not return to the wizard.
				switch (viewPager.getCurrentItem()) {
					case 0:
						viewPager.setCurrentItem(1);
						break;
					case 1:
						if (null != currentDetailsFragment) {
							currentDetailsFragment.submitRegistration(0);
						}
						break;
					case 2:
						Intent intent = new Intent(activity, HomeActivity.class);
						startActivity(intent);
						activity.finish();
						break;
					default:
						break;
				}
				break;
			case R.id.btn_profileRegistration_previous:
				final int currentPage = viewPager.getCurrentItem();
				// Page 0 has nowhere to go. Leaving page 1 first calls getActionBarCompat on the
				// details fragment. Page 2 steps back to 1, though its Previous button is hidden.
				switch (currentPage) {
					case 0:
						break;
					case 1:
						if (null != currentDetailsFragment) {
							currentDetailsFragment.getActionBarCompat();
						}
						viewPager.setCurrentItem(0);
						break;
					case 2:
						viewPager.setCurrentItem(1);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		configureActionBar();

		// The adapter uses the support fragment manager, which is also where it finds fragments
		// restored after recreation.
		pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		viewPager = (CustomViewPager)findViewById(R.id.viewPager_profileRegistration);
		// Turn off swipe gestures for the ViewPager
		viewPager.setSwipingEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		nextButton = (Button) findViewById(R.id.btn_profileRegistration_next);
		nextButton.setOnClickListener(this);
		// Next is enabled only when the isDevelopment resource is true; otherwise connection
		// callbacks or the summary page enable it.
		nextButton.setEnabled(getResources().getBoolean(R.bool.isDevelopment));
		previousButton = (Button)findViewById(R.id.btn_profileRegistration_previous);
		previousButton.setOnClickListener(this);

		stepNumberImage = (ImageView)findViewById(R.id.img_profileRegistration_stepNumber);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Needs toolbar assigned on the line above, since configureMenu inflates into it.
		configureMenu();
	}


	//----------------------------------------------------------------------------------------------
	// ACTION BAR Methods
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Use the home menu without the refresh and counter items.
		getMenuInflater().inflate(R.menu.activity_home, menu);
		menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
		menu.findItem(R.id.menu_counter).setVisible(false);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menuItem_home_settings) {
		    // Show the settings
		    Intent intent = new Intent(this, SettingsActivity.class);
		    startActivity(intent);
		    return true;
	    }

		// Items this activity does not handle go to the visible page's fragment, if it is still
		// alive, and then to the superclass.
		Fragment currentList = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
	    if (currentList != null) {
	        if (currentList.onOptionsItemSelected(item)){
                return true;
            }
        }

	    return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRegistrationSuccess()
    {
	    // Hiding the keyboard touches views, so it is posted to the UI thread.
	    runOnUiThread(new KeyboardHideTask(this));
    }

    @Override
    public void onRegistrationError()
    {
    }

    public void setDetailsFragment(UserDetailsFragment detailsFragment)
    {
        currentDetailsFragment = detailsFragment;
    }

	@Override
	public void onPageScrollStateChanged(final int state) {}
	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

	/**
	 * Called when a new page becomes selected.
	 *
	 * @param position Position index of the new selected page.
	 */
	@Override
	public void onPageSelected(final int position)
	{
		switch (position) {
			case 0:
				// Step 1 hides Previous, attaches the toolbar to a communication settings page and
				// picks the subtitle for the device model.
				stepNumberImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_step1));
				nextButton.setText(R.string.text_registration_next);
				previousButton.setVisibility(View.INVISIBLE);
				Fragment fragment0 = pagerAdapter.getCachedFragment(0);
				if (fragment0 != null) {
					if (fragment0 instanceof CommunicationSettingsFragment) {
						((CommunicationSettingsFragment) fragment0).attachToolbar(toolbar);
					}
				}
				if (getSupportActionBar() != null) {
					if (DialogUtils.isIxModel()) {
						// show the alternate toolbar prompt
						getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep1_thoriumx);
					} else {
						getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep1);
					}
				}

				// Hides the soft keyboard, which can still be open from the details form when
				// stepping back.
				if (null != getCurrentFocus()) {
					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				}

				break;
			case 1:
				stepNumberImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_step2));
				nextButton.setText(R.string.text_registration_submit);
				previousButton.setVisibility(View.VISIBLE);
				// Clearing first keeps configureMenu from inflating duplicate items each time page
				// 1 is shown.
				toolbar.getMenu().clear();
				configureMenu();
				if (null != currentDetailsFragment) {
					currentDetailsFragment.refreshUi();
				}
				break;
			case 2:
				stepNumberImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_step3));
				nextButton.setText(R.string.text_registration_finish);
				previousButton.setVisibility(View.GONE);
				if (null != stepFragment) {
					stepFragment.getActionBarCompat();
				}
				// The summary page always enables Next, which finishes the wizard.
				nextButton.setEnabled(true);
				break;
			default:
				break;
		}
	}

	public void setStepFragment(final RegistrationSummaryFragment fragment)
	{
		stepFragment = fragment;
	}


	public class PagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
	{
		/**
		 * Keyed by page position; weak references let destroyed fragments be collected instead of
		 * being held by the adapter.
		 */
		private final SparseArray<WeakReference<Fragment>> fragmentRefs =
				new SparseArray<>();

		public PagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position)
		{
			// super.instantiateItem reuses a fragment the FragmentManager already holds and calls
			// getItem only when there is none, so caching here also captures restored fragments.
			final Fragment pageFragment = (Fragment) super.instantiateItem(container, position);
			fragmentRefs.put(position, new WeakReference<>(pageFragment));
			return pageFragment;
		}

		@Override
		public int getCount()
		{
			// Step 1: connection check or communication settings
			// Step 2: user details
			// Step 3: registration summary
			return 3;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Positions outside 0 to 2 return null; getCount limits the pager to those three.
			switch (position) {
				case 0:
					if (DialogUtils.isIxModel()) {
						return new CheckIridiumConnectionFragment();
					} else {
						return new CommunicationSettingsFragment();
					}

				case 1:
					return UserDetailsFragment.newInstance(getIntent()
                            .getBooleanExtra(ESPRESSO_REGISTRATION_EXTRA, false));

				case 2:
					return new RegistrationSummaryFragment(1);
			}

			return null;
		}

		@androidx.annotation.Nullable
		public Fragment getCachedFragment(final int position) {
			WeakReference<Fragment> weakRef = fragmentRefs.get(position);
			return weakRef != null ? weakRef.get() : null;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position,
		                       final Object object)
		{
			// The cache entry is dropped so getCachedFragment never returns a page that is being
			// torn down.
			fragmentRefs.remove(position);
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Creates an Intent for this activity with the Espresso registration extra set.
	 *
	 * @return a new Intent instance
	 */
	@androidx.annotation.VisibleForTesting
	public static Intent newIntent(@androidx.annotation.NonNull final Context context) {
		final Intent intent = new Intent(context, RegistrationActivity.class);
		// getItem(1) reads this extra and passes true to UserDetailsFragment.newInstance; normal
		// launches without the extra pass false.
		intent.putExtra(ESPRESSO_REGISTRATION_EXTRA, true);
		return intent;
	}
}
