package com.belvaren.tutorial;

import com.belvaren.annotations.FieldBinding;
import com.belvaren.prefs.MultiProcessPreferences;

/*
 ****************************************************************************************************
 * <p/>
 * An abstract class for tracking tutorial state.  Provides methods for dismissing tips.  Client
 * code should use the methods in this class to dismiss tips.
 * <p/>
 ****************************************************************************************************
 */
public abstract class TutorialManager
{
	/**
	 * This field binds to PREFS_NAME, a settings key, while the fields below bind to the PREF_
	 * keys.
	 */
	@FieldBinding(name = PREFS_NAME)
	protected final boolean tutorialUserPreference;

	/* a cache for the state of the tutorial */
	@FieldBinding(name = KEY_SHOW_HOME_SCREEN_TUTORIAL)
	protected final boolean showHomeScreenTutorial;
	@FieldBinding(name = KEY_SHOW_WEATHER_REPORTS_TUTORIAL)
	protected final boolean showWeatherReportsTutorial;
	@FieldBinding(name = KEY_SHOW_WEATHER_REQUESTS_TUTORIAL)
	protected final boolean showWeatherRequestsTutorial;

	@FieldBinding(name = KEY_SHOW_FORMS_TUTORIAL)
	protected final boolean showFormsTutorial;
	@FieldBinding(name = KEY_SHOW_INBOX_TUTORIAL)
	protected final boolean showInboxTutorial;
	@FieldBinding(name = KEY_SHOW_CONTACT_TUTORIAL)
	protected final boolean showContactTutorial;

	@FieldBinding(name = KEY_IS_FIRST_FORM_SUBMISSION)
	protected final boolean isFirstFormSubmission;
	@FieldBinding(name = KEY_SHOW_SUBMISSIONS_TUTORIAL)
	protected final boolean showSubmissionsTutorial;
	@FieldBinding(name = KEY_SHOW_FIRST_SUBMISSION_TUTORIAL)
	protected final boolean showFirstSubmissionTutorial;

	// constant for the tutorial user preference key
	private static final String PREFS_NAME = "settings_tutorial_user_preference";

	// constants for defining shared preference key names
	private static final String KEY_SHOW_HOME_SCREEN_TUTORIAL       = "PREF_SHOW_HOME_SCREEN_TUTORIAL";
	/**
	 * The string values are the persisted names; changing one leaves any flag already stored under
	 * the old name behind and the tip shows again.
	 */
	private static final String KEY_SHOW_WEATHER_REPORTS_TUTORIAL   = "PREF_SHOW_WEATHER_REPORTS_TUTORIAL";
	private static final String KEY_SHOW_WEATHER_REQUESTS_TUTORIAL  = "PREF_SHOW_WEATHER_REQUESTS_TUTORIAL";
	private static final String KEY_SHOW_FORMS_TUTORIAL             = "PREF_SHOW_FORMS_TUTORIAL";
	private static final String KEY_SHOW_FIRST_SUBMISSION_TUTORIAL  = "PREF_SHOW_FIRST_SUBMISSION_TUTORIAL";
	private static final String KEY_SHOW_INBOX_TUTORIAL             = "PREF_SHOW_INBOX_TUTORIAL";
	private static final String KEY_SHOW_CONTACT_TUTORIAL           = "PREF_SHOW_CONTACT_TUTORIAL";
	private static final String KEY_SHOW_SUBMISSIONS_TUTORIAL       = "PREF_SHOW_SUBMISSIONS_TUTORIAL";
	private static final String KEY_IS_FIRST_FORM_SUBMISSION        = "PREF_IS_FIRST_FORM_SUBMISSION";

	/**
	 * The fields are final, so these are the only values they ever hold in this class: every tip
	 * starts shown except the submissions and first-submission tips, and the user preference
	 * starts off.
	 */
	public TutorialManager()
	{
		this.tutorialUserPreference = false;
		this.showHomeScreenTutorial = true;
		this.showWeatherReportsTutorial = true;
		this.showWeatherRequestsTutorial = true;
		this.showFormsTutorial = true;
		this.showInboxTutorial = true;
		this.showContactTutorial = true;
		this.isFirstFormSubmission = true;
		this.showSubmissionsTutorial = false;
		this.showFirstSubmissionTutorial = false;
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissContactTutorial()
	{
		// Write first, then refresh, so the hook runs after the stored flag is already false.
		// Every dismiss method repeats this order.
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_CONTACT_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissInboxTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_INBOX_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissFirstSubmissionTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_FIRST_SUBMISSION_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissSubmissionsTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_SUBMISSIONS_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissFormsTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_FORMS_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissHomeScreenTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_HOME_SCREEN_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * A hook used to cause the tutorial state to update itself immediately following
	 * a dismiss action.
	 */
	public void refreshTutorialState()
	{
		// Passes the stored user preference back, so a dismissed tip leaves the tutorials setting as
		// the user chose it.
		this.persistTutorialState(this.getPreferences().getBoolean(PREFS_NAME, false));
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissWeatherReportsTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_WEATHER_REPORTS_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Persist the dismissed state, so that this tip
	 * will not be displayed in the future.
	 */
	public void dismissWeatherRequestsTutorial()
	{
		this.getPreferences().putBoolean(TutorialManager.KEY_SHOW_WEATHER_REQUESTS_TUTORIAL, false);
		refreshTutorialState();
	}

	/**
	 * Subclasses supply the store the dismiss methods write to and the reload behind
	 * refreshTutorialState, which passes the stored user preference.
	 */
	protected abstract void      persistTutorialState(boolean initialPopulate);
	protected abstract MultiProcessPreferences getPreferences();
}
