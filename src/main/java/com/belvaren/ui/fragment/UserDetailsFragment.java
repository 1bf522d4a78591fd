/*
 * Runs the user details form in one of two modes fixed in onCreate: first-time registration, or
 * profile update once registration is complete or demo mode is on. Each mode inflates its own
 * layout, and both share the vessel name field. submitRegistration validates, saves a chosen email
 * prefix and, while the CmServiceClient is connected, sends a RegistrationMessage and stores the
 * sent values in AppPreferences. Profile updates are capped per calendar day, and outcomes reach
 * the host activity through RegistrationListener.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.iridium.model.ConnectionMode;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.payload.RegistrationMessage;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment displaying the user details registration form.
 */
public class UserDetailsFragment extends BaseFragment {
	private static final String TAG = UserDetailsFragment.class.getSimpleName();
	/**
	 * The email prefix must be 1 to 20 characters long, both ends included.
	 */
	private static final int MAX_SUFFIX_LENGTH = 20;
	static final int REGISTRATION_MODE = 1;
	private static final int PROFILE_UPDATE_MODE = 2;
	private static final int MIN_SUFFIX_LENGTH = 1;
	/**
	 * A profile update is refused once this many successful updates are recorded for the current
	 * day.
	 */
	private static final int MAX_TRIES_PER_DAY = 2;
	private static final String ESPRESSO_REGISTRATION_EXTRA = "EXTRA_ESPRESSO_REGISTRATION";
	EditText vesselNameField;
	/**
	 * Set once in onCreate and read by view setup and submission.
	 */
	int mode;
	AppPreferences userPreferences;
	View rootView;
	/**
	 * mailSuffixView, emailPrefixView and defaultEmailView are only looked up in registration
	 * mode; thoriumIdView is set in both modes.
	 */
	TextView mailSuffixView, emailPrefixView, defaultEmailView, thoriumIdView;

	private RegistrationListener registrationListener;
	private boolean espressoRegistration;
	private CmServiceClient connectionManager;
	private RadioButton changeEmailButton;
	private RadioGroup.OnCheckedChangeListener emailOptionListener = new EmailChoiceListener(this);
	private View.OnClickListener sendClickListener = new UserDetailsClickListener(this);
	
	public static Fragment newInstance(boolean espressoRegistration) {
		Fragment fragment = new UserDetailsFragment();

		Bundle args = new Bundle();
		args.putBoolean(ESPRESSO_REGISTRATION_EXTRA, espressoRegistration);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Compares year and day-of-year in the default time zone, so 23:59 and 00:01 the next day
	 * count as different days.
	 */
	private boolean isSameDay(long lastDate) {
		Calendar updateCalendar = Calendar.getInstance();
		updateCalendar.setTimeInMillis(lastDate);

		Calendar currentCalendar = Calendar.getInstance();
		boolean result = currentCalendar.get(Calendar.YEAR) == updateCalendar.get(Calendar.YEAR)
				&& currentCalendar.get(Calendar.DAY_OF_YEAR) == updateCalendar.get(Calendar.DAY_OF_YEAR);

		return result;
	}

	/**
	 * With no stored date (0 or less), there is no limit. On a new day the stored try count is
	 * reset as a side effect. For example, two tries recorded earlier today return true, while two
	 * recorded yesterday are reset and return false.
	 */
	private boolean isUpdateLimitReached() {
		boolean result = false;

		long lastDate = userPreferences.getProfileUpdateLastDate();
		if (lastDate > 0) {

			int nbTriesToday = userPreferences.getProfileUpdateNbTries();

			AppLogger.debug(TAG, "Last Profile Update: " + new Date(lastDate));
			AppLogger.debug(TAG, "Nb Tries today: " + nbTriesToday);

			// if it's still the same day
			if (isSameDay(lastDate)) {
				if (nbTriesToday >= MAX_TRIES_PER_DAY) {
					result = true;
				}
			}
			else {
				// It's a new day: reset the tries
				userPreferences.resetProfileUpdateNbTries();
			}

		}

		return result;
	}

	private void saveEmailPrefix() {
		// In update mode changeEmailButton is null, so no prefix is stored.
		if (changeEmailButton != null && changeEmailButton.isChecked()) {
			TextView emailPrefixView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_set_email_prefix);
			userPreferences.setEmailAddressPrefix(emailPrefixView.getText().toString());

			AppLogger.debug(TAG, "Email prefix address saved to shared prefs : " + emailPrefixView.getText().toString());
		}
	}

	private void showTooManyUpdatesDialog() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// An earlier copy under the same tag is removed in the same transaction, so repeated
		// presses show one dialog instead of stacking them.
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("too_many_profile_updates_dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		TooManyUpdatesDialog dialog = new TooManyUpdatesDialog();
		dialog.show(ft, "too_many_profile_updates_dialog");
	}

	private boolean validateVesselName() {
		boolean result = true;

		// Whitespace-only names count as empty; a valid name clears any earlier error.
		if (vesselNameField.getText() == null || vesselNameField.getText().toString().trim().length() <= 0) {
			vesselNameField.setError(getString(R.string.registration_user_details_vessel_name_cannot_be_empty));
			vesselNameField.requestFocus();
			result = false;
		}
		else {
			vesselNameField.setError(null);
		}

		return result;
	}

	/**
	 * Clears the error shown on the vessel name field.
	 */
	public void getActionBarCompat() {
		// Guarded because vesselNameField is only set once the view exists.
		if (vesselNameField != null) {
			vesselNameField.setError(null);
		}
	}

	/**
	 * Validates the user inputs.
	 *
	 * @return {@code true} if all user inputs are valid, {@code false} otherwise
	 */
	private boolean validateInputs() {
		if(getActivity() == null)
			return false;
		
		boolean result = false;
		
		try {
			result = true;
			// Skip validation in DEV mode unless testing through Espresso
			if (getActivity().getResources().getBoolean(R.bool.isDevelopment) && !espressoRegistration) {
				return result;
			}
			else {
				// Thanks to short-circuiting, the email prefix is only checked after the vessel
				// name passes. In update mode changeEmailButton is null, so validateEmailPrefix
				// throws; the catch keeps result at true, and a non-empty vessel name is then
				// enough.
				if (!validateVesselName() || !validateEmailPrefix()) {
					result = false;
				}
			}

		} catch (NullPointerException npe) {
			// Views missing from the current layout skip the remaining checks
		}

		return result;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Registers itself with a RegistrationActivity host; other hosts skip this.
		if (RegistrationActivity.class.isInstance(context)) {
			((RegistrationActivity) context).setDetailsFragment(this);
		}
	}

	/**
	 * Called when the fragment is first created.
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here, bound in onStart and disconnected in onStop, so its connection follows the
		// visible lifetime.
		connectionManager = new CmServiceClient(getActivity(), 0, this);
		userPreferences = new AppPreferences(getActivity().getApplicationContext());
		
		boolean registrationComplete = DialogUtils.isRegistrationComplete(getActivity());
		// Arguments from newInstance take precedence; without them, the flag comes from an extra
		// on the host activity's intent.
		if (getArguments() != null) {
			espressoRegistration = getArguments().getBoolean(ESPRESSO_REGISTRATION_EXTRA, false);
		}
		else {
			espressoRegistration = getActivity().getIntent().getBooleanExtra(
					"EXTRA_ESPRESSO_SHOW_REGISTRATION", false);
		}

		// Demo mode forces update mode even before registration is complete.
		if (!registrationComplete && !DemoMode.isDemoModeEnabled(getActivity())) {
			mode = REGISTRATION_MODE;
		}
		else {
			mode = PROFILE_UPDATE_MODE;
		}

		// Include the up action only if in Update Mode
		setHasOptionsMenu(mode == PROFILE_UPDATE_MODE);
	}

	/**
	 * Sets up the screen with its views depending on if it's meant to supply
	 * initial registration info or update the info previously supplied
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mode == PROFILE_UPDATE_MODE) {
			rootView = inflater.inflate(R.layout.fragment_userdetails_profile_update, container, false);

			Button sendButton = (Button) rootView.findViewById(R.id.send_profileUpdate);
			sendButton.setOnClickListener(sendClickListener);

		}
		else if (mode == REGISTRATION_MODE) {
			rootView = inflater.inflate(R.layout.fragment_userdetails_registration, container, false);

			defaultEmailView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_default_email);

			mailSuffixView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_mail_suffix);

			RadioGroup group = (RadioGroup) rootView.findViewById(R.id.radio_group_profileUpdate_email);

			changeEmailButton = (RadioButton) rootView.findViewById(R.id.radio_button_profileUpdate_change_email);
			emailPrefixView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_set_email_prefix);

			group.setOnCheckedChangeListener(emailOptionListener);
		}

		vesselNameField = (EditText) rootView.findViewById(R.id.edttxt_profileUpdate_name);
			
		// Sets the text widgets with previously saved data.
		String previousName = userPreferences.getUserName(null);
		if (previousName != null) {
			vesselNameField.setText(previousName);
		}
		
		thoriumIdView = (TextView) rootView.findViewById(R.id.txt_thoriumId);
		
		return rootView;
	}

	/**
	 * Performed just before the fragment is destroyed; hides the soft keyboard.
	 */
	@Override
	public void onDestroy() {
		
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				androidx.core.app.NavUtils.navigateUpFromSameTask(getActivity());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Performed when the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Performed when the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Cast on every resume, so the host activity must implement RegistrationListener;
		// submitRegistration uses the listener stored here.
		registrationListener = (RegistrationListener) getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Try to bind to connection manager if not connected
		if (!connectionManager.isConnected()) {
			connectionManager.bindToService();
		}
	}

	@Override
	public void onStop() {
		// Unbind from connection manager if necessary
		if (connectionManager != null && connectionManager.isConnected()) {
			connectionManager.disconnect();
		}

		super.onStop();
	}

	public void refreshUi() {
		// The update always runs on the UI thread through UserDetailsUpdateRunnable; an activity
		// must be attached.
		getActivity().runOnUiThread(new UserDetailsUpdateRunnable(this));
	}

	public boolean validateEmailPrefix() {

		// Unchecked means no custom prefix, so there is nothing to validate.
		if (!changeEmailButton.isChecked()) {
			return true;
		}
		else {
			emailPrefixView.setError(null);

			String suffix = emailPrefixView.getText().toString();
			// Matches one or more ASCII letters or digits from start to end, so "ship42" passes
			// while "ship-42" fails.
			Pattern alphaNumPattern = Pattern.compile("^[A-Z0-9a-z]+$");
			Matcher match = alphaNumPattern.matcher(suffix);

			boolean result = false;

			// Length is checked first, so a 21-character prefix gets the length error even if it
			// also holds bad characters.
			if (suffix.length() > MAX_SUFFIX_LENGTH || suffix.length() < MIN_SUFFIX_LENGTH) {
				/* Length exceeded or under length */
				emailPrefixView.setError(getString(R.string.error_profileUpdate_prefix_length));
				emailPrefixView.requestFocus();
			}
			else if (!match.matches()) {
				/*
				 * Email prefix contains characters that are not
				 * alpha-numerals
				 */
				emailPrefixView.setError(getString(R.string.error_profileUpdate_suffix_format));
				emailPrefixView.requestFocus();
			}
			else {
				result = true;
			}
			return result;
		}
	}

	public void submitRegistration(int emailChoices) {
		// The listener may still be null if onResume has not run yet, hence the check.
		if(getActivity() == null){
			AppLogger.debug(TAG, "UserDetailFragment Context is null");
			if(registrationListener != null){
				registrationListener.onRegistrationError();
			}
			return;
		}
		
		if (validateInputs()) {
			saveEmailPrefix();
			/* prevent sending registration before form packaged is written */
			try {
				// && binds tighter than ||: this means connected, and either registration with the
				// form ready or any update.
				if (connectionManager.isConnected()
						&& (mode == REGISTRATION_MODE && RegistrationActivity.isFormReady || mode == PROFILE_UPDATE_MODE)) {
					String version = DialogUtils.getVersionName(getActivity());

					String andoidOsVersion = Build.VERSION.RELEASE;

					String formPackageVersion = Integer.toString(DialogUtils.getVersionCode(getActivity()));

					// The daily cap is checked only in update mode and before sending, so a capped
					// attempt never reaches the service and triggers no listener callback.
					if (mode == PROFILE_UPDATE_MODE && isUpdateLimitReached()) {
						showTooManyUpdatesDialog();

					}
					else {
						boolean result = false;

						// Each send attempt takes a client id from DialogUtils.incrementClientId;
						// the channel is always satellite, and the two "-" values fill the
						// message's remaining fields.
						result = connectionManager.sendRegistration(DialogUtils.incrementClientId(getActivity()),
								new RegistrationMessage(ConnectionMode.SATELLITE, vesselNameField.getText().toString(),
										"-", "-",
										version, andoidOsVersion, formPackageVersion,
										emailChoices));

						if (result) {
							if (mode == REGISTRATION_MODE) {

								AppLogger.debug(TAG, "UserDetailFragment Mode Registration");
								Toast.makeText(getActivity(), "Registration Successful", Toast.LENGTH_LONG).show();
								userPreferences.setRegistrationDateTime((new Date()));

							}
							else {
								// Only successful updates count toward the daily cap, and the
								// stored update date moves with them.
								userPreferences.incrementProfileUpdateNbTries();
								userPreferences.updateProfileUpdateDate();

								Toast.makeText(getActivity(), "Profile Update Successful", Toast.LENGTH_LONG).show();

							}

							// Both modes save the sent values locally only after the send returns
							// true.
							userPreferences.setUserName(vesselNameField.getText().toString());
							userPreferences.setUserAddress("-");
							userPreferences.setUserEmail("-");

							userPreferences.setAppVersion(version);
							userPreferences.setAndroidVersion(andoidOsVersion);
							userPreferences.setFormPackageVersion(formPackageVersion);

							registrationListener.onRegistrationSuccess();

						}
						else {
							Toast.makeText(getActivity(), "Error, please check your connection", Toast.LENGTH_LONG)
									.show();
							registrationListener.onRegistrationError();
						}

					}
				}
				else {
					// Reached when disconnected, or in registration mode before the form is ready;
					// both report the same connection error.
					Toast.makeText(getActivity(), "Error, please check your connection", Toast.LENGTH_LONG).show();
					registrationListener.onRegistrationError();
				}
			} catch (NullPointerException npe) {
				// A NullPointerException during sending is logged and no listener callback
				// follows.
				AppLogger.errorWithStackTrace(TAG, "Error sending registration: ", npe);
			}
		}
	}

	/**
	 * onRegistrationSuccess follows a successful send; onRegistrationError follows a failed send,
	 * no connection, or no attached activity.
	 */
	public interface RegistrationListener {

		public void onRegistrationSuccess();

		public void onRegistrationError();
	}

	/**
	 * Shown when the daily update cap is reached; its OK button uses DismissAndFinishListener.
	 */
	public static class TooManyUpdatesDialog extends DialogFragment {
		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			AlertDialog dialog = builder.setTitle(R.string.form_warning_dialog_title)
					.setMessage(R.string.profile_updates_too_many_dialog_message)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, new DismissAndFinishListener(this))
					.create();

			return dialog;
		}

	}
}
