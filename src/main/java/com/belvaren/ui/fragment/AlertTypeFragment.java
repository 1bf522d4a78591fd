/*
 * Runs the step of alert creation where the user picks exactly one alert type from a list loaded
 * from the alert type content provider. A CursorLoader feeds a SimpleCursorAdapter, and
 * AlertTypeViewBinder2 draws each row from the shared typeStates map, in which 0 means checked and
 * 1 means unchecked. AlertTypeItemClickListener changes that map, the chosen id, the custom-entry
 * flag and the send/next label. Selection state is kept in the hosting activity's intent extras,
 * which are written in onSaveInstanceState and onStop and read back in onCreateView.
 * goToContactsStep checks the choice and then asks the listener to show the contacts step.
 */
package com.belvaren.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belvaren.alert.AlertContract;
import com.belvaren.contact.model.AlertType;
import com.belvaren_marlin.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Alert creation step displaying the alert types, allowing the user to select the type of alert
 * they wish to send before choosing the contacts.
 */
public class AlertTypeFragment extends BaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	private static final int CATEGORY_ZERO = 0;
	private static final int CATEGORY_ONE = 1;

	private static final int VIEW_TYPE_ZERO = 0;
	private static final int VIEW_TYPE_ONE = 1;

	// type id -> state (0 = checked, 1 = unchecked)
	HashMap<Integer, Integer> typeStates;

	/**
	 * Host activity cast in onAttach; used to toggle PDR, refresh the last alert and swap in the
	 * next fragment.
	 */
	AlertMainFragment.AlertFragmentListener listener;

	// activity reference
	private FragmentActivity activity;

	// adapter
	androidx.cursoradapter.widget.SimpleCursorAdapter adapter;

	/**
	 * Set once a row is checked or a saved selection id is found in the intent; goToContactsStep
	 * refuses to continue while it is false.
	 */
	boolean hasSelection;

	// button references
	Button sendOrNextButton;

	/**
	 * Row _id of the checked type, or -1 when nothing has been chosen.
	 */
	int selectedTypeId;

	/**
	 * True while the category-1 row is checked, which requires the user to type a custom alert
	 * type.
	 */
	boolean hasCustomType;

	/**
	 * Filled by the view binder as rows bind: index 0 holds the _id of the CATEGORY 0 row, whose
	 * selection relabels the button to send, and index 1 holds the CATEGORY 1 row, which opens the
	 * custom entry.
	 */
	int[] categoryRowIds;

	final void showPrompt() {
		AlertCreationCancelDialogFragment.show(getFragmentManager());
	}

	/**
	 * Sets the first entry with state 0 back to 1 and refreshes the list; under single selection
	 * that entry is the only checked one. With nothing checked, the map is left unchanged.
	 */
	final void selectFirstAvailable() {
		// Uncheck the currently checked type
		for (final Map.Entry<Integer, Integer> entry : typeStates.entrySet()) {
			if (entry.getValue() == 0) {
				typeStates.put(entry.getKey(), 1);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		// The cast is tried only for Activity contexts, and a failed cast is rethrown with a
		// message that names the context.
		if (activity instanceof Activity) {
			try {
				listener = (AlertMainFragment.AlertFragmentListener) activity;
			} catch (final ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement AlertMainFragment.AlertFragmentListener");
			}
		}
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Queries every column and row. The sort key is 0 for rows with CATEGORY 1 and NULL for
		// all others, and ties are ordered by TYPE ignoring case.
		return new androidx.loader.content.CursorLoader(getActivity(),
				AlertContract.AlertTypeColumns.CONTENT_URI,
				null, null, null, " CASE CATEGORY WHEN 1 THEN 0 " + " END, TYPE COLLATE NOCASE");
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							   final Bundle savedInstanceState) {
		typeStates = new HashMap<>();
		selectedTypeId = -1;
		// new int[2] starts both slots at 0; slot 0 is set to -1 below to mean that no row has
		// been recorded yet.
		categoryRowIds = new int[2];
		categoryRowIds[CATEGORY_ZERO] = -1;
		activity = getActivity();
		final View rootView = inflater.inflate(R.layout.fragment_alert_choose_type, container, false);

		// setup list view of types and other elements from view
		setupListView(rootView);
		setupButtons(rootView);
		// setupListView has already restored typeStates from the intent. The restored map is kept
		// only when a selection id was saved; otherwise initTypeStates discards it, so a check
		// mark never outlives its id.
		if (getActivity().getIntent().hasExtra("alert_type_selection_id")) {
			selectedTypeId = getActivity().getIntent().getIntExtra("alert_type_selection_id", -1);
			hasSelection = true;
		} else {
			hasSelection = false;
			initTypeStates();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		listener.setPdrEnabled(true);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// State goes into the activity's intent rather than outState, because onCreateView
		// restores from the intent.
		activity.getIntent().putExtra("click_tracker_choose_types", typeStates);
		activity.getIntent().putExtra("was_alert_type_checked", hasSelection);
		// Writing only a real id keeps an id saved earlier from being replaced by -1.
		if (selectedTypeId != -1) {
			activity.getIntent().putExtra("alert_type_selection_id", selectedTypeId);
		}
		activity.getIntent().putExtra("was_other_alert_type_selected", hasCustomType);
		final EditText customTypeEntry = (EditText) activity.findViewById(R.id.alert_type_custom_editText);
		// Custom text is saved only while its entry views are visible and the text is not empty.
		if (customTypeEntry.getVisibility() == View.VISIBLE
				&& !customTypeEntry.getText().toString().equals("")) {
			activity.getIntent()
					.putExtra("other_alert_type_entry", customTypeEntry.getText().toString());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Repeats the writes of onSaveInstanceState, so the intent also holds current state after
		// a stop with no state save.
		activity.getIntent().putExtra("click_tracker_choose_types", typeStates);
		activity.getIntent().putExtra("was_alert_type_checked", hasSelection);
		if (selectedTypeId != -1) {
			activity.getIntent().putExtra("alert_type_selection_id", selectedTypeId);
		}
		activity.getIntent().putExtra("was_other_alert_type_selected", hasCustomType);
		final EditText customTypeEntry = (EditText) activity.findViewById(R.id.alert_type_custom_editText);
		if (customTypeEntry.getVisibility() == View.VISIBLE
				&& !customTypeEntry.getText().toString().equals("")) {
			activity.getIntent()
					.putExtra("other_alert_type_entry", customTypeEntry.getText().toString());
		}
	}

	@SuppressLint("UseSparseArrays")
	private void initTypeStates() {
		if (activity.getIntent().hasExtra("click_tracker_choose_types")) {
			activity.getIntent().removeExtra("click_tracker_choose_types");
		}
		typeStates = new HashMap<>();
	}

	/**
	 * Shows the custom entry views only when the saved flag is true, and fills the text only if
	 * text was saved too.
	 */
	private void restoreCustomEntry(final View rootView) {
		if (activity.getIntent().hasExtra("was_other_alert_type_selected")) {
			hasCustomType = activity.getIntent().getBooleanExtra("was_other_alert_type_selected", false);
			if (hasCustomType) {
				rootView.findViewById(R.id.alert_type_custom_entry_views).setVisibility(View.VISIBLE);
				if (activity.getIntent().hasExtra("other_alert_type_entry")) {
					final EditText entryText = (EditText) rootView.findViewById(R.id.alert_type_custom_editText);
					entryText.setText(activity.getIntent().getStringExtra("other_alert_type_entry"));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void restoreTypeStates() {
		if (activity.getIntent().hasExtra("click_tracker_choose_types")) {
			// Replaces the whole map with the serialized copy from the intent; a missing extra
			// keeps the current map.
			typeStates = (HashMap<Integer, Integer>) getActivity().getIntent().
					getSerializableExtra("click_tracker_choose_types");
		}
	}

	/**
	 * v must contain the custom EditText. Checks run in order: no selection shows a dialog; a
	 * custom type with blank text shows another; otherwise the choice goes into the intent and the
	 * contacts step is shown.
	 */
	void goToContactsStep(final View v) {
		final int currentId = selectedTypeId;
		if (!hasSelection) {
			InvalidInputDialogFragment.show(getFragmentManager(),
					getString(R.string.alert_prompt_missing_required_info_title),
					getString(R.string.alert_prompt_no_alert_type_selected));
		} else {
			if (hasCustomType) {
				final EditText entryText = (EditText) v.findViewById(R.id.alert_type_custom_editText);
				final String alertTypeText = entryText.getText().toString();
				// Whitespace-only text such as "  " counts as empty, but valid text is stored
				// untrimmed.
				if (alertTypeText.trim().equals("")) {
					InvalidInputDialogFragment.show(getFragmentManager(),
							getString(R.string.alert_prompt_missing_required_info_title),
							getString(R.string.alert_prompt_missing_required_info_msg));
				} else {
					activity.getIntent().putExtra("other_alert_type_entry", alertTypeText);
					activity.getIntent().putExtra("alert_type_selection_id", currentId);
					listener.showFragment(new ChooseContactsFragment(),
							"alert_choose_contacts_fragment");
				}
			} else {
				// A flag that is already present is overwritten with false; an absent flag stays
				// absent.
				if (activity.getIntent().hasExtra("was_other_alert_type_selected")) {
					activity.getIntent().putExtra("was_other_alert_type_selected", hasCustomType);
				}
				// Removes leftover custom text so the next step does not read it for a built-in
				// type.
				if (activity.getIntent().hasExtra("other_alert_type_entry")) {
					activity.getIntent().removeExtra("other_alert_type_entry");
				}
				activity.getIntent().putExtra("alert_type_selection_id", currentId);
				listener.showFragment(new ChooseContactsFragment(),
						"alert_choose_contacts_fragment");
			}
		}
	}

	@androidx.annotation.StringRes
	int findTypeIdByName(@Nullable final String typeName) {
		if (typeName != null) {
			for (final Map.Entry<Integer, Integer> set :
					AlertType.TYPE_RESOURCE_IDS.entrySet()) {
				if (getString(set.getKey()).equals(typeName)) {
					return set.getValue();
				}
			}
		}
		return -1;
	}

	private void setupListView(final View view) {
		final ListView listView = (ListView) view.findViewById(R.id.alert_types_listView);
		// TYPE, _id and CATEGORY all target the type TextView. The binder returns false only for
		// TYPE, so the adapter writes the name there. Columns bind in array order, so the later
		// _id and CATEGORY bindings do not change that text.
		final String[] projection =
				{"TYPE", "_id", "LOCKED", "CATEGORY"};
		final int[] layout = {
				R.id.alert_type_textView,
				R.id.alert_type_textView,
				R.id.text_alert_type_description,
				R.id.alert_type_textView
		};

		// Setup the adapter for direct inflation of Cursors into Views
		adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(
				getActivity(),
				R.layout.item_list_alert_type,
				null,
				projection,
				layout,
				0);
		adapter.setViewBinder(new AlertTypeViewBinder2(this));

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AlertTypeItemClickListener(this, view));
		// if we're recreating the activity, restore the selection state
		restoreTypeStates();
		restoreCustomEntry(view);

		androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	private void setupButtons(final View view) {
		// setup the cancel button
		Button button = (Button) view.findViewById(R.id.btn_alert_cancel);
		button.setOnClickListener(new ForwardingClickListener(this));

		// setup buttons
		sendOrNextButton = (Button) view.findViewById(R.id.btn_send_or_next);
		sendOrNextButton.setOnClickListener(new ViewClickListener(this, view));
	}

	@Override
	public void onLoadFinished(final androidx.loader.content.Loader<Cursor> loader, final Cursor data) {
		// swapCursor leaves the old cursor open, because the loader owns and closes it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final androidx.loader.content.Loader<Cursor> loader) {
		// Drops the adapter's cursor before the loader releases it.
		adapter.swapCursor(null);
	}
}
