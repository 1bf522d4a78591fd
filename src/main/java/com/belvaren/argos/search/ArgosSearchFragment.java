/*
 * Drives an ARGOS search form: it picks transmitters, a time window given either as a last-days
 * count or a last-positions count, and optional location classes, then loads stored locations and
 * starts a sync request. Creating the view binds the widgets, loads the transmitter list and
 * checks for a pending request, and each resume restores the saved criteria through
 * CriteriaLoadTask, which runs an offline search on a first load. A user search validates the
 * form, builds a SearchResult and an ArgosSyncRecord, and runs SearchTransmittersTask. When
 * locations arrive, onResults passes them to the host listener and, except on a first load, starts
 * ArgosSyncTask with the same criteria. The fields searchCriteria, lastRequest, isFirstLoad and
 * syncRequestTask carry this state between callbacks, and onPause writes the form back to
 * ArgosPrefs.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosDateFormat;
import com.belvaren.map.argos.util.ArgosPrefs;
import com.belvaren.ui.BaseActivity;
import com.belvaren.ui.fragment.BaseFragment;
import com.belvaren_marlin.R;

import app.iridium.model.NetworkType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Search form for ARGOS locations: transmitters, last days or last positions, and location classes.
 */
public class ArgosSearchFragment extends BaseFragment
    implements View.OnClickListener, ArgosSyncTask.SyncCallback, LoadSyncTask.LoadCallback,
    CancelSyncTask.CancelCallback, SearchTransmittersTask.SearchCallback, CompoundButton.OnCheckedChangeListener {

  /**
   * Log tag for every logging call here, including those in the inner tasks.
   */
  static final String TAG = ArgosSearchFragment.class.getSimpleName();

  /**
   * Upper bound for the last-days field: validateLastDays accepts 5 and rejects 6 or more.
   */
  private static final int MAX_LAST_DAYS = 5;

  private RecyclerView transmittersList;

  /**
   * Sync task started by onResults after a user search. The instance is retained, so this field
   * outlives activity recreation: onAttach reattaches it, onDetach detaches it, and
   * onActivityCreated delivers any result it holds.
   */
  private ArgosSyncTask syncRequestTask;

  /**
   * Host activity cast in onAttach and cleared in onDetach; each callback checks it for null, so
   * events arriving while detached are not forwarded.
   */
  @Nullable
  private OnSearchArgosEventListener listener;
  /**
   * Application context taken in onAttach and handed to ArgosSyncTask in place of the activity.
   */
  private Context appContext;
  private TransmitterAdapter transmittersAdapter;
  /**
   * Record built by submitSearch; onResults later passes it as the argument of
   * ArgosSyncTask.execute.
   */
  private ArgosSyncRecord lastRequest;
  /**
   * Current criteria, set by submitSearch or CriteriaLoadTask and reset in onResume after a new
   * account sync; restoreCriteria fills the form from it and onResults builds the sync task from
   * it.
   */
  private SearchResult searchCriteria;
  /**
   * True after a view is created without saved state or after a new account sync; the next
   * onResults or onSearchError clears it, and only results arriving while it is false start a
   * sync.
   */
  private boolean isFirstLoad;
  EditText lastDaysField;
  EditText lastPositionsField;
  private RadioButton lastDaysRadio;
  private RadioButton lastPositionsRadio;
  private ProgressBar loadingProgress;
  private Button searchButton;
  private TextView noResultText;
  private TextView transmittersTitle;
  /**
   * Master switch for the class filter: while unchecked, collectLocationClasses returns an empty
   * list whatever the class boxes show.
   */
  private CheckBox locationClassCheckbox;
  private CheckBox classACheckbox;
  private CheckBox classBCheckbox;
  private CheckBox classGCheckbox;
  private CheckBox classZCheckbox;
  private CheckBox class0Checkbox;
  private CheckBox class1Checkbox;
  private CheckBox class2Checkbox;
  private CheckBox class3Checkbox;
  private LinearLayout locationClassLayout;
  private ImageView selectAllButton;

  // Synchronisation details

  private LinearLayout syncDetailsLayout;
  private TextView syncDateText;
  private TextView syncMessageText;
  private TextView syncChannelText;
  private LinearLayout syncLocationsLayout;

  /**
   * Criteria are read off the UI thread; CriteriaLoadTask.onPostExecute applies them.
   */
  private void loadLastCriteria() {
    new CriteriaLoadTask().execute();
  }

  @NonNull
  private ArrayList<String> collectLocationClasses() {

    ArrayList<String> classes = new ArrayList<>();

    if (locationClassCheckbox.isChecked()) {
      if (classACheckbox.isChecked()) {
        classes.add("A");
      }
      if (classBCheckbox.isChecked()) {
        classes.add("B");
      }
      if (classGCheckbox.isChecked()) {
        classes.add("G");
      }
      if (classZCheckbox.isChecked()) {
        classes.add("Z");
      }
      if (class0Checkbox.isChecked()) {
        classes.add("0");
      }
      if (class1Checkbox.isChecked()) {
        classes.add("1");
      }
      if (class2Checkbox.isChecked()) {
        classes.add("2");
      }
      if (class3Checkbox.isChecked()) {
        classes.add("3");
      }
    }

    return classes;
  }

  @Nullable
  private ArrayList<ArgosTransmitter> getSelectedTransmitters() {

    RecyclerView.Adapter adapter = transmittersList.getAdapter();

    return adapter != null ? ((TransmitterAdapter) transmittersList.getAdapter()).getSelectedTransmitters() : null;
  }

  /**
   * Also runs a pending-request check with this fragment as the callback, so onLoaded refreshes
   * the sync details and the search button.
   */
  private void loadTransmitters() {
    new TransmittersLoadTask().execute();
    checkPendingRequest(this);
  }

  private void toggleSelectAll() {
    transmittersAdapter.toggleAllSelected();
    updateSelectAllIcon();
  }

  final void clearErrors() {
    lastDaysField.setError(null);
    lastPositionsField.setError(null);
    transmittersTitle.setError(null);
  }

  private void addTextWatchers() {
    LastPositionsTextWatcher lastPositionsTextWatcher = new LastPositionsTextWatcher(this);

    lastPositionsField.addTextChangedListener(lastPositionsTextWatcher);

    LastDaysTextWatcher lastDaysTextWatcher = new LastDaysTextWatcher(this);

    lastDaysField.addTextChangedListener(lastDaysTextWatcher);
  }

  /**
   * With every transmitter selected the blank-outline drawable is shown; otherwise the
   * marked-outline one is.
   */
  private void updateSelectAllIcon() {
    selectAllButton.setImageResource(
        transmittersAdapter.isAllSelected() ? R.drawable.ic_checkbox_multiple_blank_outline_white_24dp
            : R.drawable.ic_checkbox_multiple_marked_outline_white_24dp
    );
  }

  /**
   * onClick always calls this together with setLastDaysSelected using opposite values, so exactly
   * one count field is enabled and its radio checked.
   */
  private void setLastPositionsSelected(boolean selected) {
    lastPositionsField.setEnabled(selected);
    lastPositionsRadio.setChecked(selected);
  }

  private void setLoading(boolean loading) {
    loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  final void setSyncDetailsVisible(boolean visible) {
    syncDetailsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Arguments are an empty Bundle; the fragment reads its state from ArgosPrefs instead.
   */
  public static ArgosSearchFragment newInstance() {

    Bundle args = new Bundle();

    ArgosSearchFragment fragment = new ArgosSearchFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Relies on validateInput having passed, since Integer.valueOf throws NumberFormatException on
   * empty or non-numeric text.
   */
  private void submitSearch() {

    ArgosSyncRecord record = new ArgosSyncRecord();
    // The channel is INTERNET when a network is available, otherwise IRIDIUM.
    record.setSyncState(
        NetworkUtils.isNetworkAvailable(getActivity()) ? NetworkType.INTERNET
            : NetworkType.IRIDIUM);
    record.setStartDate(new Date());

    // Get selected criteria

    Date start = null, end = null;
    int selectedMode;

    // Window ends now and starts N days earlier with mode 0. Example: N = 3 at noon on the 10th
    // gives a start at noon on the 7th.
    if (lastDaysRadio.isChecked()) {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.DAY_OF_YEAR, (-1 * Integer.valueOf(lastDaysField.getText().toString())));
      start = c.getTime();
      end = new Date();
      selectedMode = 0;
    } else if (lastPositionsRadio.isChecked()) {
      // Position mode keeps both dates null and puts the count in the mode value, so a non-zero
      // mode marks this mode.
      selectedMode = Integer.valueOf(lastPositionsField.getText().toString());
    } else {
      // With neither radio checked the criteria have null dates and mode 0.
      selectedMode = 0;
    }

    ArrayList<ArgosTransmitter> transmitters = getSelectedTransmitters();

    ArrayList<String> names = collectLocationClasses();

    // Null means the transmitter list has not loaded; neither searchCriteria nor lastRequest is
    // replaced.
    if (transmitters != null) {
      searchCriteria = new SearchResult(transmitters, names, start, end, selectedMode);
      lastRequest = record;

      // This fragment is the task's callback; onResults then uses searchCriteria and lastRequest
      // set just above, so they must be assigned first.
      new SearchTransmittersTask(getActivity(), this, searchCriteria).execute();
    }
  }

  /**
   * Every check runs even after one fails, so the count field and the transmitter title can both
   * show errors at once. Only the field of the checked radio is validated.
   */
  private boolean validateInput() {

    boolean valid = true;

    if (lastDaysRadio.isChecked()) {
      valid = validateLastDays();
    } else if (lastPositionsRadio.isChecked()) {
      valid = validateLastPositions();
    }

    TransmitterAdapter adapter = (TransmitterAdapter) transmittersList.getAdapter();

    // An adapter that is still missing counts as no selection.
    if (adapter == null || adapter.getSelectedTransmitters().size() == 0) {
      valid = false;
      transmittersTitle.setError(getString(R.string.argos_search_transmitters_error_no_transmitter_selected));
    }

    return valid;
  }

  /**
   * Accepts 1 to 5. "3" passes; "7" gets the maximum error; "", "0" and "-1" get the not-null
   * error because isNumeric accepts only digits. A digit string too large for int, such as
   * "99999999999", makes NumberUtils.toInt return its default 0, so it is rejected before
   * Integer.valueOf could overflow.
   */
  private boolean validateLastDays() {
    boolean valid;
    if (StringUtils.isNumeric(lastDaysField.getText()) && NumberUtils.toInt(lastDaysField.getText().toString()) > 0) {
      if (Integer.valueOf(lastDaysField.getText().toString()) > MAX_LAST_DAYS) {
        lastDaysField.setError(getString(R.string.error_validation_fieldCannotBeGreaterThanX, MAX_LAST_DAYS));
        valid = false;
      } else {
        valid = true;
      }
    } else {
      valid = false;
      lastDaysField.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
    }
    return valid;
  }

  /**
   * Same numeric and positive rule as validateLastDays but with no upper bound; an overflowing
   * digit string also yields 0 and is rejected.
   */
  private boolean validateLastPositions() {
    boolean valid;
    if (StringUtils.isNumeric(lastPositionsField.getText()) && NumberUtils.toInt(lastPositionsField.getText().toString()) > 0) {
      valid = true;
    } else {
      valid = false;
      lastPositionsField.setError(getString(R.string.error_validation_fieldCannotBeNegativeOrNull));
    }
    return valid;
  }

  /**
   * Both CriteriaLoadTask and TransmittersLoadTask call this when they finish, since either may
   * finish first; the transmitter selection applies only once the adapter exists. It only sets
   * widgets from searchCriteria and never unchecks class boxes.
   */
  private void restoreCriteria() {

    if (searchCriteria != null) {

      // callOnClick runs onClick, which enables the matching field and disables the other one.
      if (searchCriteria.getMode() != 0) {
        lastPositionsField.setText(String.valueOf(searchCriteria.getMode()));
        lastPositionsRadio.setChecked(true);
        lastPositionsRadio.callOnClick();
      }

      // Last days is applied after last positions, so if criteria hold both a mode and dates, the
      // last-days radio ends up selected.
      if (searchCriteria.getStartDate() != null && searchCriteria.getEndDate() != null) {
        long diff = searchCriteria.getEndDate().getTime() - searchCriteria.getStartDate().getTime();
        if (diff >= 0) {
          // Rounding to the nearest day absorbs an hour gained or lost at a clock change: a span of
          // 432,000,000 ms gives 5.
          int diffDays = (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
          lastDaysField.setText(String.valueOf(diffDays));
          lastDaysRadio.setChecked(true);
          lastDaysRadio.callOnClick();
        }
      }

      // Selection is applied to the adapter, then the list is redrawn to show it.
      if (transmittersAdapter != null && searchCriteria.getTransmitters() != null
          && searchCriteria.getTransmitters().size() > 0) {
        transmittersAdapter.setSelectedTransmitters(searchCriteria.getTransmitters());
        transmittersAdapter.notifyDataSetChanged();
      }

      // The icon is refreshed whenever the adapter exists, even if no selection was restored.
      if (transmittersAdapter != null) {
        updateSelectAllIcon();
      }

      // Turning the master box on also makes onCheckedChanged show the class layout.
      if (searchCriteria.getNames() != null && searchCriteria.getNames().size() > 0) {
        locationClassCheckbox.setChecked(true);

        for (String className : searchCriteria.getNames()) {
          switch (className) {
            case "A":
              classACheckbox.setChecked(true);
              break;
            case "B":
              classBCheckbox.setChecked(true);
              break;
            case "G":
              classGCheckbox.setChecked(true);
              break;
            case "Z":
              classZCheckbox.setChecked(true);
              break;
            case "0":
              class0Checkbox.setChecked(true);
              break;
            case "1":
              class1Checkbox.setChecked(true);
              break;
            case "2":
              class2Checkbox.setChecked(true);
              break;
            case "3":
              class3Checkbox.setChecked(true);
              break;
          }
        }
      }
    }
  }

  /**
   * Returns 0 unless the last-days radio is checked and the text is a positive int. Example: radio
   * checked with "4" gives 4; "abc" or radio unchecked gives 0.
   */
  private int getLastDaysCount() {

    return lastDaysRadio.isChecked() && StringUtils.isNumeric(lastDaysField.getText())
        && NumberUtils.toInt(lastDaysField.getText().toString()) > 0 ? Integer.valueOf(lastDaysField.getText().toString())
        : 0;
  }

  /**
   * Same rule as getLastDaysCount applied to the last-positions radio and field.
   */
  private int getLastPositionsCount() {

    return lastPositionsRadio.isChecked() && StringUtils.isNumeric(lastPositionsField.getText())
        && NumberUtils.toInt(lastPositionsField.getText().toString()) > 0
        ? Integer.valueOf(lastPositionsField.getText().toString())
        : 0;
  }

  @Override
  public void onSyncStart() {
    AppLogger.info(TAG, "Building sync request has started");
    showMessage(R.string.loading);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(true);

    // If not null, a background task holds a result not delivered
    if (syncRequestTask != null && syncRequestTask.hasResult()) {
      AppLogger.debug(TAG, "Pending AsyncTask result");
      onSyncComplete(syncRequestTask.getResult());
      syncRequestTask.clearResult();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    appContext = getActivity().getApplicationContext();
    try {
      listener = (OnSearchArgosEventListener) context;

      // Pending task attachment
      if (syncRequestTask != null) {
        syncRequestTask.attach(this);
      }
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnSearchArgosEventListener");
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    if (isChecked) {
      locationClassLayout.setVisibility(View.VISIBLE);
    } else {
      locationClassLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.argos_map_search_button:
        checkPendingRequest(new PendingRequestCallback(this));
        break;

      case R.id.argos_map_search_radio_button_last_days:
        setLastDaysSelected(true);
        setLastPositionsSelected(false);
        break;

      case R.id.argos_map_search_radio_button_last_positions:
        setLastDaysSelected(false);
        setLastPositionsSelected(true);
        break;

      case R.id.argos_map_search_transmitters_list_select_all:
        toggleSelectAll();
        break;

      default:
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_map_argos_search, container, false);
    bindViews(view);
    addTextWatchers();
    loadTransmitters();
    // No saved state means a fresh fragment, so the criteria restored in onResume also trigger an
    // offline load.
    isFirstLoad = savedInstanceState == null;

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;

    if (syncRequestTask != null) {
      syncRequestTask.detach();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    int lastDaysCount = getLastDaysCount();
    AppLogger.verbose(TAG, "Save ARGOS criteria: Last days count: " + lastDaysCount);
    int lastPositionsCount = getLastPositionsCount();
    AppLogger.verbose(TAG, "Save ARGOS criteria: Last position count: " + lastPositionsCount);

    HashSet<String> selectedTransmitters = new HashSet<>();
    ArrayList<ArgosTransmitter> transmitters = getSelectedTransmitters();
    if (transmitters != null) {
      for (ArgosTransmitter transmitter : transmitters) {
        selectedTransmitters.add(transmitter.getTransmitterId());
      }
    }
    AppLogger.verbose(TAG, "Save ARGOS criteria: Transmitters selected count: " + selectedTransmitters.size());

    HashSet<String> classes = new HashSet<>();
    classes.addAll(collectLocationClasses());

    AppLogger.verbose(TAG, "Save ARGOS criteria: Location classes selected count: " + classes.size());

    ArgosPrefs.saveSearchCriteria(getActivity(), lastPositionsCount, lastDaysCount, classes,
        transmittersList.getVisibility() == View.VISIBLE, selectedTransmitters);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (lastPositionsRadio.isChecked()) {
      lastPositionsRadio.callOnClick();
    } else {
      lastDaysRadio.callOnClick();
    }

    // After a new account sync the transmitters are reloaded and criteria reset, and isFirstLoad
    // is set so the restored criteria trigger a fresh offline load; the flag is cleared so this
    // runs once.
    if (ArgosPrefs.isNewAccountSynchronization(getActivity())) {

      loadTransmitters();

      searchCriteria = null;
      isFirstLoad = true;

      ArgosPrefs.setNewAccountSynchronization(getActivity(), false);
    }

    // Runs on every resume, so saved criteria are reapplied after each return to the screen.
    loadLastCriteria();

  }

  /**
   * Validates, submits, then hides the soft keyboard for whichever view has focus; nothing happens
   * when validation fails beyond the error marks.
   */
  public void onSearchClicked() {
    if (validateInput()) {

      submitSearch();

      // Hide soft keyboard if visible
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    }
  }

  @Nullable
  public SearchResult getSearchCriteria() {
    return searchCriteria;
  }

  /**
   * Hides the host's progress only while attached and when the host is a BaseActivity instance
   * found by getHostActivity.
   */
  public void notifyHostRefresh() {
    BaseActivity host = getHostActivity();
    if (host != null && isAdded()) {
      host.hideProgress();
    }
  }

  private void showCancelPendingDialog(@NonNull ArgosSyncRecord record) {

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
    alertBuilder.setTitle(R.string.warning)
        .setMessage(String.format(getString(R.string.argos_search_cancel_pending_request_dialog_message), record.getStartDate().toString()))
        .setPositiveButton(android.R.string.ok, new SyncStartClickListener(this))
        .setNegativeButton(android.R.string.cancel, new NoOpClickListener(this))
        .create()
        .show();
  }

  void showSyncDetails(@Nullable ArgosSyncRecord record) {

    if (isAdded() && record != null) {

      setSyncDetailsVisible(true);

      Date date = isActiveRequest(record) ? record.getStartDate() : record.getEndDate();

      syncDateText.setText(ArgosDateFormat.formatDate(date));

      String message;

      // Codes 0 and 3 count as active per isActiveRequest; code 2 appends the record's own
      // message; any code not listed falls to the default case.
      switch (record.getStatus()) {
        case 0:
          message = getString(R.string.argos_search_sync_details_status_pending);

          // Set message color to solid orange
          syncMessageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.solid_orange));

          break;

        case 1:
          message = getString(R.string.argos_search_sync_details_status_completed);

          // Set message color to solid green
          syncMessageText.setTextColor(
              ContextCompat.getColor(getActivity(), R.color.solid_green));

          break;

        case 2:
          message = getString(R.string.argos_search_sync_details_status_failed) + " " + record.getMessage();

          // Set message color to solid red
          syncMessageText.setTextColor(
              ContextCompat.getColor(getActivity(), R.color.solid_red));
          break;

        case 3:
          message = getString(R.string.argos_search_sync_details_status_transferring);

          // Set message color to solid orange
          syncMessageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.solid_orange));

          break;

        default:
          message = getString(R.string.argos_search_sync_details_status_canceled);

          // Set message color to solid red
          syncMessageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.solid_red));
      }

      syncMessageText.setText(message);

      // Shows the channel label, or a short not-available text when no channel was recorded.
      if (record.getSyncState() != null) {
        syncChannelText.setText(record.getSyncState().getLabel());
      } else {
        syncChannelText.setText(getString(R.string.not_available_short));
      }

      // Per-transmitter counts appear only for finished records.
      if (isActiveRequest(record)) {
        syncLocationsLayout.setVisibility(View.GONE);
      } else {

        syncLocationsLayout.setVisibility(View.VISIBLE);

        // Clearing first keeps repeated calls from stacking duplicate rows; one row is added per
        // transmitter-count entry.
        syncLocationsLayout.removeAllViewsInLayout();

        for (Map.Entry<String, Integer> entry : record.getTransmitterCountMap().entrySet()) {
          syncLocationsLayout.addView(createLocationCountView(entry.getKey(), entry.getValue()));
        }
      }

    } else {
      setSyncDetailsVisible(false);
    }
  }

  private void setLastDaysSelected(boolean selected) {
    lastDaysField.setEnabled(selected);
    lastDaysRadio.setChecked(selected);
  }

  @Override
  public void onLoadStart() {
    AppLogger.debug(TAG, "Checking for pending request");
  }

  @Override
  public void onSearchStart() {
    AppLogger.debug(TAG, "Starting loading offline ARGOS locations");
    if (listener != null) {
      listener.onOfflineLoadRequested();
    }
  }

  boolean isActiveRequest(@NonNull ArgosSyncRecord record) {
    // Status 0 or 3 marks a request still in progress; these drive the cancel-mode search button.
    return record.getStatus() == 0 || record.getStatus() == 3;
  }

  @Override
  public void onSyncComplete(ArgosSyncRecord synchronisation) {
    AppLogger.info(TAG, "Building sync request has succeed");
    notifyHostRefresh();
    if (listener != null) {
      listener.onSyncRequested(synchronisation);
    }
  }

  public void showError(String errorMessage) {
    // Routes the text through the host's showProgress; requires that the host activity is a
    // BaseActivity.
    if (isAdded()) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        ((BaseActivity) activity).showProgress(errorMessage);
      }
    }
  }

  @Override
  public void onCancelError(Exception ex) {
    AppLogger.error(TAG, "Error while cancelling pending sync transmitter request! Ex:" + ex.toString());
    showMessage(R.string.argos_search_error_while_cancelling_pending_sync_transmitters_request);
  }

  public void showMessage(int messageId) {
    // Resolves the string resource and shows it through showError, only while attached.
    if (isAdded()) {
      showError(getString(messageId));
    }
  }

  public void checkPendingRequest(LoadSyncTask.LoadCallback callback) {
    // The callback receives the loaded record or error from LoadSyncTask.
    new LoadSyncTask(getActivity(), callback).execute();
  }

  private void bindViews(View view) {
    searchButton = (Button) view.findViewById(R.id.argos_map_search_button);
    searchButton.setOnClickListener(this);
    transmittersList = (RecyclerView) view.findViewById(R.id.argos_map_search_transmitters_list);
    lastDaysRadio = (RadioButton) view.findViewById(R.id.argos_map_search_radio_button_last_days);
    lastDaysRadio.setOnClickListener(this);
    lastPositionsRadio = (RadioButton) view.findViewById(R.id.argos_map_search_radio_button_last_positions);
    lastPositionsRadio.setOnClickListener(this);
    lastDaysField = (EditText) view.findViewById(R.id.argos_map_search_last_days);
    lastPositionsField = (EditText) view.findViewById(R.id.argos_map_search_last_positions);
    loadingProgress = (ProgressBar) view.findViewById(R.id.argos_map_search_transmitters_list_loading);
    noResultText = (TextView) view.findViewById(R.id.argos_map_search_transmitters_no_result);
    transmittersTitle = (TextView) view.findViewById(R.id.argos_map_search_transmitters_list_title);

    locationClassCheckbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_checkbox);
    locationClassCheckbox.setOnCheckedChangeListener(this);
    locationClassLayout = (LinearLayout) view.findViewById(R.id.argos_map_search_location_class_layout);

    classACheckbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_a);
    classBCheckbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_b);
    classGCheckbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_g);
    classZCheckbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_z);

    class0Checkbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_0);
    class1Checkbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_1);
    class2Checkbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_2);
    class3Checkbox = (CheckBox) view.findViewById(R.id.argos_map_search_location_class_3);

    syncDetailsLayout = (LinearLayout) view.findViewById(R.id.argos_map_search_synchronization_details);
    syncDateText = (TextView) view.findViewById(R.id.argos_map_search_synchronization_details_date);
    syncMessageText = (TextView) view.findViewById(R.id.argos_map_search_synchronization_details_message);
    syncChannelText = (TextView) view.findViewById(R.id.argos_map_search_synchronization_details_channel);
    syncLocationsLayout =
        (LinearLayout) view.findViewById(R.id.argos_map_search_synchronization_details_nb_locations);

    selectAllButton = (ImageView) view.findViewById(R.id.argos_map_search_transmitters_list_select_all);
    selectAllButton.setOnClickListener(this);
  }

  @Override
  public void onCancelComplete(boolean count) {
    if (count) {
      showMessage(R.string.argos_search_sync_transmitter_request_cancelled);
      checkPendingRequest(this);
    }
  }

  @Override
  public void onSearchError(Exception ex) {

    AppLogger.error(TAG, "Error while loading offline ARGOS locations. Ex: " + ex.toString());
    showMessage(R.string.argos_search_error_while_displaying_stored_locations);

    if (isFirstLoad) {
      isFirstLoad = false;
    }
  }

  @Override
  public void onSyncError(Exception ex) {
    AppLogger.info(TAG, "Error while building sync request");
    notifyHostRefresh();
    showMessage(R.string.argos_search_error_while_building_sync_request);
  }

  private void setupTransmittersList(@NonNull List<ArgosTransmitter> transmitters) {

    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
    transmittersList.setLayoutManager(llm);
    transmittersList.setHasFixedSize(true);

    transmittersAdapter = new TransmitterAdapter(transmitters);
    transmittersList.setAdapter(transmittersAdapter);

    if (transmitters.size() == 0) {
      transmittersList.setVisibility(View.GONE);
      noResultText.setVisibility(View.VISIBLE);
    } else {
      noResultText.setVisibility(View.GONE);
      transmittersList.setVisibility(View.VISIBLE);
    }
  }

  private TextView createLocationCountView(String className, int count) {

    TextView tv = new TextView(getActivity());
    tv.setText(getString(R.string.argos_search_sync_details_location, className, String.valueOf(count)));
    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    return tv;
  }

  private void updateSearchButton(boolean cancel, @Nullable NetworkType channel) {

    FragmentActivity activity = getActivity();

    if (cancel) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (activity != null) {
          searchButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.solid_orange));
        }
      }

      if (channel == null) {
        searchButton.setText(getString(R.string.argos_search_cancel_pending_request));
      } else {
        searchButton.setText(
            getString(R.string.argos_search_cancel_pending_request_unformatted, channel.getLabel()));
      }
    } else { // Search

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (activity != null) {
          searchButton.setBackgroundColor(
              ContextCompat.getColor(getActivity(), R.color.argos_create_account_save_button_color));
        }
      }

      searchButton.setText(R.string.argos_search_transmitters_retrieve_data_from_server);

    }

  }

  @Override
  public void onLoadError(Exception ex) {
    AppLogger.error(TAG, "Error while checking for pending request. Ex: " + ex.toString());
    showMessage(R.string.argos_search_error_while_checking_pending_sync_request);
  }

  @Override
  public void onLoaded(@Nullable ArgosSyncRecord synchronisation) {

    if (isAdded()) {

      showSyncDetails(synchronisation);

      if (synchronisation != null && isActiveRequest(synchronisation)) {
        updateSearchButton(true, synchronisation.getSyncState());

        if (listener != null) {
          listener.onPendingStateChanged(true);
        }
      } else {
        updateSearchButton(false, null);

        if (listener != null) {
          listener.onPendingStateChanged(false);
        }
      }

    }
  }

  @Override
  public void onResults(@NonNull ArrayList<ArgosLocation> locations) {
    AppLogger.debug(TAG, "Success after loading offline ARGOS locations. Count: " + locations.size());
    notifyHostRefresh();
    if (listener != null) {
      listener.onOfflineLocationsLoaded(locations);
    }

    if (isFirstLoad) {

      isFirstLoad = false;

    } else { // After a search, send the sync request

      // The sync task reuses searchCriteria and lastRequest from the last submitSearch, and is
      // kept in the field so a retained instance can reattach it.
      syncRequestTask =
          new ArgosSyncTask(appContext, this, searchCriteria.getTransmitters(), searchCriteria.getNames(),
              searchCriteria.getStartDate(), searchCriteria.getEndDate(), searchCriteria.getMode());
      syncRequestTask.execute(lastRequest);
    }
  }

  /**
   * Implemented by the host activity and the only route by which results and pending-state changes
   * leave this fragment.
   */
  public interface OnSearchArgosEventListener {

    void onOfflineLoadRequested();

    void onSyncRequested(@NonNull ArgosSyncRecord synchronisation);

    void onOfflineLocationsLoaded(@NonNull ArrayList<ArgosLocation> locations);

    void onPendingStateChanged(boolean active);
  }

  private class CriteriaLoadTask extends AsyncTask<Void, Exception, SearchResult> {

    @Override
    protected void onProgressUpdate(Exception... errors) {

      super.onProgressUpdate(errors);

      // Problem with loading search criteria
      AppLogger.error(TAG, "Error while getting last saved search criteria: " + errors[0].toString());
      showMessage(R.string.argos_search_error_while_getting_last_search_criteria);
    }

    @Override
    protected void onPreExecute() {

      super.onPreExecute();

      AppLogger.info(TAG, "Get last saved search criteria...");
    }

    @Override
    protected SearchResult doInBackground(Void... params) {
      try {

        SearchResult result;

        Set<String> transmittersPref = ArgosPrefs.getTransmitters(getActivity());
        Set<String> classesPref = ArgosPrefs.getLocationClasses(getActivity());
        int positions = ArgosPrefs.getLastPositions(getActivity());
        int days = ArgosPrefs.getLastDays(getActivity());
        ArrayList<String> classes;
        Date start, end;

        // A saved day count is re-anchored to the current time: 2 days saved and loaded at 09:00
        // gives a window from 09:00 two days ago to now.
        if (days != 0) {
          Calendar c = Calendar.getInstance();
          c.add(Calendar.DAY_OF_YEAR, (-1 * days));
          start = c.getTime();
          end = new Date();
        } else {
          start = null;
          end = null;
        }

        ArrayList<ArgosTransmitter> transmitters = new ArrayList<>();

        // Saved IDs with no matching transmitter in the DAO are dropped.
        for (String id : transmittersPref) {
          ArgosTransmitter transmitter = ArgosProviderDao.getTransmitterByTransmitterId(getActivity(), id);
          if (transmitter != null) {
            transmitters.add(transmitter);
          }
        }

        classes = new ArrayList<>();
        classes.addAll(classesPref);

        result = new SearchResult(transmitters, classes, start, end, positions);

        return result;
      } catch (Exception ex) {
        publishProgress(ex);
        return null;
      }
    }

    @Override
    protected void onPostExecute(SearchResult result) {
      super.onPostExecute(result);

      // Restores the form and, on a first load, starts an offline search with the loaded criteria;
      // a null result leaves the form untouched.
      if (result != null) {
        AppLogger.info(TAG, "Loading of the last search criteria has succeeded");

        searchCriteria = result;
        restoreCriteria();

        // Newly created fragment: load the stored locations
        if (isFirstLoad) {
          AppLogger.info(TAG, "Search fragment newly created. Load offline locations...");
          new SearchTransmittersTask(getActivity(), ArgosSearchFragment.this, searchCriteria).execute();
        }

      } else {
        AppLogger.error(TAG, "Getting last search criteria has failed.");
      }
    }

  }

  /**
   * Simple task to load ARGOS transmitters list asynchronously
   */
  private class TransmittersLoadTask extends AsyncTask<Void, Exception, List<ArgosTransmitter>> {

    @Override
    protected void onProgressUpdate(Exception... errors) {

      super.onProgressUpdate(errors);

      // Problem with loading list of transmitters
      AppLogger.error(TAG, "Error while loading Argos transmitters: " + errors[0].toString());

      setLoading(false);

    }

    @Override
    protected void onPreExecute() {

      super.onPreExecute();

      AppLogger.info(TAG, "Loading of the Argos transmitters has started");

      setLoading(true);
    }

    @Override
    protected List<ArgosTransmitter> doInBackground(Void... params) {
      try {
        // Uses getContext, which is null once the fragment is detached.
        return ArgosProviderDao.getTransmitters(getContext());
      } catch (Exception ex) {
        publishProgress(ex);
        return null;
      }
    }

    @Override
    protected void onPostExecute(List<ArgosTransmitter> result) {
      super.onPostExecute(result);

      setLoading(false);

      // On success the adapter is built, then saved criteria are reapplied, since the new adapter
      // starts with no selection.
      if (result != null) {
        AppLogger.info(TAG, "Loading of the Argos transmitters has succeeded");

        setupTransmittersList(result);
        restoreCriteria();

      } else {
        AppLogger.error(TAG, "Loading of the Argos transmitters has failed");
        showMessage(R.string.argos_manage_transmitters_error_loading_transmitters);
      }
    }
  }

}
