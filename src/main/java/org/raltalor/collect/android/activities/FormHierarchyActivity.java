/*
 * Shows the shared form controller's questions and repeats as a clickable list, and ends with a
 * result code that tells the caller what to do next. refreshView walks the controller's events
 * from the nearest enclosing repeat, or from the start of the form, and builds mFormList. It then
 * restores the controller to the index it had before the walk. Clicking a repeat row splices its
 * child rows into mFormList in place and rebuilds the adapter, while clicking a question moves the
 * controller there and finishes. Submit runs CheckRegionTask, which reads the form's region
 * settings on a worker thread, then validates answers and rules on the UI thread. A broadcast
 * receiver is registered in onResume and unregistered in onPause.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belvaren.permission.PermissionHelper;
import com.belvaren.permission.dialog.CustomDialogFragment;
import com.belvaren.preferences2.PreferenceManager2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.DateData;
import org.javarosa.core.model.data.DateTimeData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.adapters.HierarchyListAdapter;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import com.belvaren.util.DialogUtils;
import org.raltalor.collect.android.widgets.SelectOneWidget;

public class FormHierarchyActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		OnValidatingRulesConstraints, CustomDialogFragment.DialogCallbacks.PositiveButtonListener {

	/**
	 * Log tag used for the child rows added in onItemClick.
	 */
	private static final String TAG = "FormHierarchyActivity";
	/**
	 * Broadcast action matched by the IntentFilter registered in onResume for
	 * MarlinWeatherAlertReceiver.
	 */
	public static final String ACTION_MARLIN_WEATHER_ALERT = "com.belvaren_marlin.action.marlinweatheralert";

	/**
	 * Created in onCreate only after the controller null check. The activity-result,
	 * permission-result and dialog-button callbacks all forward to it.
	 */
	private PermissionHelper permissionsManager;
	private AlertDialog mCancelDialog;
	private BroadcastReceiver alertReceiver;

	private Button cancelButton;
	private Button submitButton;
	private ListView mListView;
	/**
	 * Set only in onCreate, when the activity is launched with ACTION_VIEW. It hides the jump and
	 * submit buttons, stops question clicks from jumping, and stops onBackPressed from setting a
	 * result.
	 */
	private boolean isReadOnly = false;

	/**
	 * Row type codes stored in each HierarchyElement. onItemClick switches on them to expand or
	 * collapse repeat rows, or to jump to a question.
	 */
	public static final int REPEAT_COLLAPSED = 3;
	public static final int QUESTION = 4;

	public static final int REPEAT_EXPANDED = 2;
	public static final int REPEAT_CHILD_COLLAPSED = 1;
	public static final int REPEAT_CHILD_EXPANDED = 5;
	public static final int REPEAT_CHILD_QUESTION = 6;

	/**
	 * Flat list of the rows currently shown, so an index in it equals a list position. refreshView
	 * replaces it, and onItemClick inserts and removes rows at position + 1.
	 */
	List<HierarchyElement> mFormList;
	TextView mPath;
	/**
	 * Controller index when the activity opened. It is used to preselect the matching row and is
	 * restored when the back key is pressed.
	 */
	FormIndex mStartIndex;

	//Result codes to handle finish() result
	public static final int RESULT_FORM_SUBMITTED = 1;
	public static final int RESULT_FORM_NOT_READY = 2;
	public static final int RESULT_FORM_NOT_IN_REGION = 3;
	public static final int RESULT_FORM_ERS_CANCEL = 4;
	public static final int RESULT_ON_BACK_PRESSED = 5;
	public static final int RESULT_FORM_REQUIRES_VMS = 6;
	public static final int RESULT_FORM_OPEN_VMS_SETTINGS = 7;
	/**
	 * Set in onCreate when no form controller exists, just before finishing.
	 */
	public static final int RESULT_FORM_CONTROLLER_NULL = 8;

	private void configureActionBar() {
		// The support action bar can be null, for example under a theme without one, so it is
		// configured only when present.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(R.drawable.clsa_ic_launcher);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
		}
	}

	/**
	 * Builds and shows a new dialog on each call. The positive button finishes with
	 * RESULT_FORM_ERS_CANCEL, and the negative button only closes the dialog.
	 */
	private void createCancelDialog() {
		mCancelDialog = new AlertDialog.Builder(this).create();
		mCancelDialog.setIcon(android.R.drawable.ic_dialog_info);
		mCancelDialog.setTitle(getString(R.string.cancel ) + " ?");
		mCancelDialog.setMessage(getString(R.string.dialog_deleteNEAFC_confirm));

		DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				FormController formController = Collect.getInstance().getFormController();

				switch(which){

					case DialogInterface.BUTTON_POSITIVE:
						Log.d("LT", "Form Title:" + Collect.getInstance().getFormController().getFormTitle());
						FormHierarchyActivity.this.setResult(RESULT_FORM_ERS_CANCEL);
						finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		// Not cancelable, so back or an outside tap cannot dismiss it; the user must choose one of
		// the two buttons.
		mCancelDialog.setCancelable(false);
		mCancelDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.cancel_report_NEAFC), discardListener);
		mCancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.do_not_cancel_NEAFC), discardListener);

		mCancelDialog.show();
	}

	/**
	 * Looks up the current answer of an itemset-type Select One among its choices.
	 *
	 * @return The label of the choice matching the current answer, or an empty string
	 * if there is no such choice
	 */
	private String getAnswerTextFromItemset(FormEntryPrompt prompt) {
		// The widget is constructed only to obtain the resolved choice list for this prompt; it is
		// never added to the layout.
		SelectOneWidget selectOneWidget = new SelectOneWidget(this, prompt, true);
		List<SelectChoice> items = selectOneWidget.getItems();
		String actualValue = prompt.getAnswerText();

		if (items != null && actualValue != null) {
			for (SelectChoice item : items) {
				// Compares the stored answer value exactly with each choice value and returns the
				// first match's label. With no match, or with null items or a null answer, the
				// result is "".
				if (item.getValue().equals(actualValue)) {
					return item.getLabelInnerText();
				}
			}
		}
		return "";
	}

	/**
	 * Builds a breadcrumb by stepping outward until stepIndexOut returns null, prepending each
	 * enclosing caption with its 1-based multiplicity. For example, a question in the second
	 * instance of repeat "Catch" inside group "Trip" gives "Trip (1) > Catch (2) > " before
	 * trimming.
	 */
	private String getCurrentPath() {
		FormController formController = Collect.getInstance().getFormController();
		String path = "";
		// Starts from the parent of the current index, so the current element itself is not part
		// of the path.
		FormIndex i = formController.stepIndexOut(formController.getFormIndex());
		while (i != null) {
			FormEntryCaption fc = formController.getCaptionPrompt(i);
			path = fc.getLongText() + " (" + (fc.getMultiplicity() + 1) + ") > " + path;
			i = formController.stepIndexOut(i);
		}
		// Drops the final two characters of the trailing separator.
		path = path.substring(0, path.length() - 2);
		return path;
	}

	@SuppressWarnings("deprecation")
	private void goUpLevel() {
		FormController formController = Collect.getInstance().getFormController();
		formController.stepToOuterScreenEvent();
		refreshView();
	}

	/**
	 * "Prompt contains external itemsets" means the prompt's question has a "query" attribute,
	 * i.e. its list of items is loaded from an external itemset.
	 */
	private boolean promptContainsExternalItemsets(FormEntryPrompt prompt) {
		// A null prompt yields false, and so does a question with no "query" attribute.
		if (prompt != null
				&& prompt.getQuestion().
				getAdditionalAttribute(null, "query") != null) {

			return true;
		}

		return false;
	}

	protected ListAdapter getListAdapter() {
		// Unwraps a HeaderViewListAdapter so that item positions refer to the hierarchy adapter's
		// own rows and not to header rows.
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	protected ListView getListView() {
		// Looked up lazily. onContentChanged also assigns this field when the layout is set.
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
		}
		return mListView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes only the request code to the permission helper; the result code and data are not
		// forwarded.
		permissionsManager.onActivityResult(requestCode);
	}

	@Override
	public void onBackPressed() {
		// In read-only mode the result is left as it is. Otherwise the caller sees
		// RESULT_ON_BACK_PRESSED, and onKeyDown has already moved the controller back to
		// mStartIndex.
		if (!isReadOnly) {
			setResult(RESULT_ON_BACK_PRESSED);
		}
		super.onBackPressed();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View empty = findViewById(android.R.id.empty);
		mListView = (ListView) findViewById(android.R.id.list);
		if (mListView == null) {
			throw new RuntimeException(
					"Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}
		if (empty != null) {
			mListView.setEmptyView(empty);
		}
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hierarchy_layout);

		if (getIntent() != null && android.content.Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// opened with a VIEW intent: show the form read-only
			isReadOnly = true;
		}
		FormController formController = Collect.getInstance().getFormController();

		// Every later step reads the controller, so with none the activity reports
		// RESULT_FORM_CONTROLLER_NULL and returns at once.
		if(formController == null){
			setResult(RESULT_FORM_CONTROLLER_NULL);
			finish();
			return;
		}

		// Defining permissions manager
		permissionsManager = new PermissionHelper(this);
		permissionsManager.attachDialogListener();

		// Captured before refreshView walks the controller, so that both preselection and the back
		// key refer to where the user came from.
		mStartIndex = formController.getFormIndex();

		setTitle(getString(R.string.app_name) + " > " + formController.getFormTitle());
		mPath = (TextView) findViewById(R.id.pathtext);
		Button jumpBeginningButton = (Button) findViewById(R.id.jumpBeginningButton);
		// Both jump buttons reposition the shared controller and then finish with RESULT_OK, so
		// the caller resumes at the new index.
		jumpBeginningButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Collect.getInstance().getActivityLogger().logInstanceAction(this, 
						"jumpToBeginning", "click");
				Collect.getInstance().getFormController()
						.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				setResult(RESULT_OK);
				finish();
			}
		});
		Button jumpEndButton = (Button) findViewById(R.id.jumpEndButton);
		jumpEndButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Collect.getInstance().getActivityLogger().logInstanceAction(this, "jumpToEnd",
						"click");
				Collect.getInstance().getFormController()
						.jumpToIndex(FormIndex.createEndOfFormIndex());
				setResult(RESULT_OK);
				finish();
			}
		});

		submitButton = (Button) findViewById(R.id.submitForm);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is created on each click, because an AsyncTask instance can be
				// executed only once.
				new CheckRegionTask().execute();
			}
		});

		cancelButton = (Button) findViewById(R.id.cancelForm);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createCancelDialog();
			}
		});

		// The end button is always hidden and submit is always shown, unless read-only mode below
		// hides submit as well.
		jumpEndButton.setVisibility(View.GONE);
		submitButton.setVisibility(View.VISIBLE);

		if (isReadOnly) {
			jumpBeginningButton.setEnabled(false);
			jumpBeginningButton.setVisibility(View.INVISIBLE);

			jumpEndButton.setEnabled(false);
			jumpEndButton.setVisibility(View.INVISIBLE);

			submitButton.setEnabled(false);
			submitButton.setVisibility(View.INVISIBLE);

			// In read-only mode the cancel button is made visible only when the caller passed
			// isCancelable=true. Otherwise it keeps its layout visibility.
			if (getIntent().getBooleanExtra("isCancelable", false)) {
				Log.d("HierarchyActivity", "form is Cancelable");
				cancelButton.setVisibility(View.VISIBLE);
			} else {
				Log.d("HierarchyActivity", "Not Cancelable");
			}
		}

		// Posted so that it runs after refreshView below has set the adapter. It selects the row
		// whose index equals mStartIndex, or row 0 when none matches.
		getListView().post(new Runnable() {
			public void run() {
				int selectedIndex = 0;
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					HierarchyElement entry = (HierarchyElement) getListAdapter().getItem(i);
					if (mStartIndex.equals(entry.getFormIndex())) {
						selectedIndex = i;
						break;
					}
				}
				getListView().setSelection(selectedIndex);
			}
		});

		// onContentChanged already set this same listener; this call sets it again.
		getListView().setOnItemClickListener(this);
		configureActionBar();
		refreshView();
	}

	@Override
	public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
		// Forwards the button id to the permission helper, which owns the permission dialog flow.
		permissionsManager.onDialogButtonClicked(which);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ListView lv = (ListView) parent;
		HierarchyElement element = (HierarchyElement) lv.getItemAtPosition(position);
		FormIndex newIndex = element.getFormIndex();
		// A row with a null index acts as an "up" entry: the list is rebuilt one level out instead
		// of handling a type.
		if (newIndex == null) {
			goUpLevel();
			return;
		}

		int type = element.getType();
		// The four repeat cases edit mFormList in place and fall through to the adapter rebuild
		// below. The question cases either finish or return without a rebuild.
		switch (type) {
			case REPEAT_COLLAPSED:
				Collect.getInstance().getActivityLogger().logInstanceAction(this,
						"onListItemClick", "REPEAT_EXPANDED", element.getFormIndex());
				// Expanding inserts each instance row right after the header, in order. For
				// example, a header at position 3 with two instances places them at 4 and 5.
				element.setType(REPEAT_EXPANDED);
				ArrayList<HierarchyElement> children = element.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Log.i(TAG, "adding child: " + children.get(i).getFormIndex());
					mFormList.add(position + 1 + i, children.get(i));
				}

				element.setIcon(getResources().getDrawable(R.drawable.expander_ic_maximized));
				element.setColor(0);
				break;

			// Collapsing removes rows at position + 1 repeatedly, because each removal shifts the
			// next row up. An expanded instance also owns the question rows that follow it.
			case REPEAT_EXPANDED:
				Collect.getInstance().getActivityLogger().logInstanceAction(this,
						"onListItemClick", "REPEAT_COLLAPSED", element.getFormIndex());
				element.setType(REPEAT_COLLAPSED);

				ArrayList<HierarchyElement> childrens = element.getChildren();
				for (int i = 0; i < childrens.size(); i++) {
					// For example, header at 2, instance A expanded with 3 questions, instance B
					// collapsed: A, its 3 questions and B are removed, 5 rows in all.
					mFormList.remove(position + 1);
					if (childrens.get(i).getType() == REPEAT_CHILD_EXPANDED){
						ArrayList<HierarchyElement> questions = childrens.get(i).getChildren();
						if(questions != null){
							for (int ii = 0; ii < questions.size(); ii++)
								mFormList.remove(position + 1);
						}
					}
					// Instances are reset to collapsed, so expanding the header again shows them
					// without their questions, matching the rows just removed.
					childrens.get(i).setType(REPEAT_CHILD_COLLAPSED);
					childrens.get(i).setIcon(getResources().getDrawable(R.drawable.expander_ic_minimized));
				}

				element.setIcon(getResources().getDrawable(R.drawable.expander_ic_minimized));
				element.setColor(0);
				break;

			case REPEAT_CHILD_COLLAPSED:
				Collect.getInstance().getActivityLogger().logInstanceAction(this,
						"onListItemClick", "REPEAT_CHILD_EXPANDED", element.getFormIndex());

				element.setIcon(getResources().getDrawable(R.drawable.expander_ic_maximized));
				element.setType(REPEAT_CHILD_EXPANDED);

				ArrayList<HierarchyElement> questions = element.getChildren();
				// Inserts this instance's question rows directly after it, in order. A later
				// collapse removes exactly questions.size() rows from the same spot.
				for (int i = 0; i < questions.size(); i++) {
					Log.i(TAG, "adding repeat child: " + questions.get(i).getFormIndex());
					mFormList.add(position + 1 + i, questions.get(i));
				}
				break;

			case REPEAT_CHILD_EXPANDED:
				Collect.getInstance().getActivityLogger().logInstanceAction(this,
						"onListItemClick", "REPEAT_CHILD_COLLAPSED", element.getFormIndex());
				ArrayList<HierarchyElement> questionNodes = element.getChildren();
				for (int i = 0; i < questionNodes.size(); i++) {
					mFormList.remove(position + 1);
				}
				element.setIcon(getResources().getDrawable(R.drawable.expander_ic_minimized));
				element.setType(REPEAT_CHILD_COLLAPSED);
				break;

			case QUESTION:
			case REPEAT_CHILD_QUESTION:
				// jump to this question and return
				if (!isReadOnly) {
					Collect.getInstance().getActivityLogger().logInstanceAction(this,
							"onListItemClick", "QUESTION-JUMP", newIndex);
					Collect.getInstance().getFormController().jumpToIndex(newIndex);
					if (Collect.getInstance().getFormController().indexIsInFieldList()) {
						Collect.getInstance().getFormController().stepToPreviousScreenEvent();
					}
					// now return
					setResult(RESULT_OK);
					finish();
				}
				return;
		}

		// The adapter receives a copy of mFormList, so later in-place edits to mFormList do not
		// change the list the adapter holds.
		HierarchyListAdapter hla = new HierarchyListAdapter(this);
		hla.setListItems(new ArrayList<HierarchyElement>(mFormList));
		setListAdapter(hla);
		// Restores the clicked position, so the rebuilt list does not jump back to its top.
		getListView().setSelection(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Undoes any controller movement made by goUpLevel or by the walk before the default back
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Collect.getInstance().getActivityLogger().logInstanceAction(this, "onKeyDown",
					"KEYCODE_BACK.JUMP", mStartIndex);
			Collect.getInstance().getFormController().jumpToIndex(mStartIndex);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// Nulled after unregistering, so a later pause without a matching resume does not
		// unregister twice.
		if (alertReceiver != null) {
			unregisterReceiver(alertReceiver);
			alertReceiver = null;
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the weather alert receiver
		IntentFilter filter = new IntentFilter(ACTION_MARLIN_WEATHER_ALERT);
		alertReceiver = new MarlinWeatherAlertReceiver();
		registerReceiver(alertReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Collect.getInstance().getActivityLogger().logOnStart(this);
	}

	@Override
	protected void onStop() {
		Collect.getInstance().getActivityLogger().logOnStop(this);
		super.onStop();
	}

	public void refreshView() {
		FormController formController = Collect.getInstance().getFormController();

		// save the current idx
		FormIndex currentIndex = formController.getFormIndex();

		// A new list is built, so any repeat expansion done in onItemClick is lost on refresh.
		mFormList = new ArrayList<HierarchyElement>();

		String startRef = "";
		String repeatRef = "";
		HierarchyElement repeatGroup = null;
		int event;
		// When the current event is a repeat, only that repeat is listed: startRef records its
		// reference, and the walk steps inside it.
		if (formController.getEvent() == FormEntryController.EVENT_REPEAT) {
			startRef = formController.getFormIndex().getReference().toString(false);
			formController.stepToNextEvent(true);
		} else {
			// Otherwise the walk climbs out of plain groups to the first non-group ancestor. If
			// none exists, it restarts from the beginning of the form.
			FormIndex temp;
			// step out of the enclosing groups
			for (temp = formController.stepIndexOut(currentIndex); temp != null
					&& formController.getEvent(temp) == FormEntryController.EVENT_GROUP; temp = formController
					.stepIndexOut(temp))
				;
			if (temp == null) {
				formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			} else {
				formController.jumpToIndex(temp);
			}
			// If that ancestor is a repeat, it is listed on its own, just as in the branch above.
			if (formController.getEvent() == FormEntryController.EVENT_REPEAT) {
				startRef = formController.getFormIndex().getReference().toString(false);
				formController.stepToNextEvent(true);
			}
		}

		// At the beginning of the form there is no breadcrumb to show, and the walk steps to the
		// first real event.
		if (formController.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
			formController.stepToNextEvent(true);
			mPath.setVisibility(View.GONE);
		} else {
			mPath.setVisibility(View.VISIBLE);
			mPath.setText(getCurrentPath());
		}

		event = formController.getEvent();
		// Each case either steps forward or sets event to EVENT_END_OF_FORM, which is how the walk
		// ends early when it leaves the listed repeat.
		while (event != FormEntryController.EVENT_END_OF_FORM) {
			HierarchyElement group = null;
			switch (event) {
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					// Reaching the "add new" prompt of the listed repeat ends the walk. Reaching
					// the prompt of the repeat being collected clears repeatRef, because that
					// repeat has no more instances.
					if (startRef.compareTo(formController.getFormIndex().getReference().toString(false)) == 0) { //leave repeat
						event = FormEntryController.EVENT_END_OF_FORM;
					} else {
						if (repeatRef.compareTo(formController.getFormIndex().getReference()
								.toString(false)) != 0) {
							//not the repeat being listed, skip it
							event = formController.stepToNextEvent(true);
						} else {
							if (repeatRef.compareTo(formController.getFormIndex().getReference().toString(false)) == 0) {
								//we were in a child and have to get out
								repeatRef = "";
							}
							event = formController.stepToNextEvent(true);
						}
					}
					break;

				case FormEntryController.EVENT_QUESTION:
					FormEntryPrompt fp = formController.getQuestionPrompt();
					// CHILD REPEAT
					if (!repeatRef.equalsIgnoreCase("")) { //we are in a repeat
						if (fp.getIndex().getReference().toString(false).toLowerCase()
								.startsWith(repeatRef.toLowerCase())) {
							IAnswerData data = fp.getAnswerValue();
							String answer = fp.getAnswerText();
							// For external itemsets the stored value is replaced by the matching
							// choice label; a value with no match shows as "".
							if (data instanceof StringData && promptContainsExternalItemsets(fp)) {
								answer = getAnswerTextFromItemset(fp);
							}

							// A question goes under the last instance row seen so far. If the
							// repeat has no instance rows yet, the question is dropped, and
							// questions with appearance "repeat" are skipped.
							if (fp.getAppearanceHint() == null || !fp.getAppearanceHint().equals("repeat")) {
								// The header created for the current repeat, whether or not it is
								// listed.
								group = repeatGroup;
								ArrayList<HierarchyElement> children = group.getChildren();

								if (children != null && children.size() > 0 ) {
									group = children.get(children.size()-1);
									
									HierarchyElement item = new HierarchyElement(fp.getLongText(),
											answer, null, Color.parseColor("#00163a"),
											REPEAT_CHILD_QUESTION, fp.getIndex(),
											(data instanceof DateData || data instanceof DateTimeData));
									group.addChild(item);
								}
							}
							event = formController.stepToNextEvent(true);
							break;
						}
					}

					// Any question outside the open repeat closes it. When a single repeat is
					// being listed, a question outside startRef ends the walk.
					repeatRef = "";
					if (!startRef.equalsIgnoreCase("")
							&& !fp.getIndex().getReference().toString(false).toLowerCase()
							.startsWith(startRef.toLowerCase())) {
						// the question is outside the repeat being listed
						event = FormEntryController.EVENT_END_OF_FORM;
						break;
					}

					String longText = fp.getLongText();
					boolean isHiddenAttribute = fp.getQuestion()
							.getAdditionalAttribute(null, "hidden") != null
							&& fp.getQuestion().getAdditionalAttribute(null, "hidden")
							.equals("true");

					// Questions whose "hidden" attribute is "true", and read-only questions with
					// an empty label, get no row but are still stepped past.
					if (isHiddenAttribute || (fp.isReadOnly() && (longText == null || longText.length() < 1))) {
						// do nothing...
					} else {
						IAnswerData data = fp.getAnswerValue();
						String answer = fp.getAnswerText();
						if (data instanceof StringData && promptContainsExternalItemsets(fp)) {
							answer = getAnswerTextFromItemset(fp);
						}

						// A top-level question row with color 0. The final flag is true when the
						// answer is a DateData or DateTimeData.
						HierarchyElement item = new HierarchyElement(fp.getLongText(), answer,
								null, 0, QUESTION, fp.getIndex(),
								(data instanceof DateData || data instanceof DateTimeData));
						mFormList.add(item);
					}
					event = formController.stepToNextEvent(true);
					break;

				case FormEntryController.EVENT_REPEAT:
					FormEntryCaption fc = formController.getCaptionPrompt();
					// Meeting the listed repeat's own reference again ends the walk.
					if (startRef.compareTo(formController.getFormIndex().getReference()
							.toString(false)) == 0) { //leave repeat
						event = FormEntryController.EVENT_END_OF_FORM;
						break;
					}

					//first instance of a new repeat: add the repeat itself
					if (repeatRef.equalsIgnoreCase("")
							&& fc.getMultiplicity() == 0) {
						group = new HierarchyElement(fc.getLongText(), null, getResources().getDrawable(R.drawable.expander_ic_minimized),
								0, REPEAT_COLLAPSED, fc.getIndex());
						repeatRef = formController.getFormIndex().getReference().toString(false);
						repeatGroup = group;
						// check now to see if it is hidden, and if it is do not add it
						if (fc.getAppearanceHint() == null
								|| !(fc.getAppearanceHint() != null &&
								fc.getAppearanceHint().equals("hidden"))) {
							mFormList.add(group);
						}
					}

					// Each instance of the open repeat becomes a child of the header, titled with
					// the label and its 1-based number; multiplicity 2 gives "Label 3". Instances
					// are not added to mFormList until expanded.
					if (repeatRef.compareTo(formController.getFormIndex().getReference()
							.toString(false)) == 0) {
						group = repeatGroup;
						HierarchyElement item = new HierarchyElement(
								fc.getLongText() + " " + (fc.getMultiplicity() + 1), null, getResources().getDrawable(R.drawable.expander_ic_minimized),
								Color.parseColor("#002d77"), REPEAT_CHILD_COLLAPSED,
								fc.getIndex());
						group.addChild(item);
					}
					event = formController.stepToNextEvent(true);
					break;

				default:
					// Group and other events add no rows; the walk only steps past them.
					event = formController.stepToNextEvent(true);
					break;
			}
		}

		HierarchyListAdapter hla = new HierarchyListAdapter(this);
		// Unlike onItemClick, the adapter receives mFormList itself and not a copy.
		hla.setListItems(mFormList);
		setListAdapter(hla);

		formController.jumpToIndex(currentIndex);
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * The fields below are written by doInBackground and read by onPostExecute to choose the
	 * dialog and result code.
	 */
	private class CheckRegionTask extends AsyncTask<Void, Void, Boolean> {

		//Variables required to check regions in background thread
		private String region;
		private boolean inRegion;
		private boolean showIn;
		private boolean showOut;
		private boolean VMSConnectionRequired;

		/**
		 * Region codes for which submission requires a VMS connection, matched by exact string
		 * equality.
		 */
		private final String[] REGIONS_REQUIRING_VMS_FOR_SUBMISSIONS = {
				"NE"
				//You can configure more at will
		};
		private boolean regionRequiresVMSForSubmission(@NonNull String region){
			for(String regionRequiringVms : REGIONS_REQUIRING_VMS_FOR_SUBMISSIONS){
				if(regionRequiringVms.equals(region)){
					return true;
				}
			}
			return false;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Looks up the forms provider row whose formFilePath equals the open form's path; only
			// the first matching row is read.
			Cursor cursor = getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, null, "formFilePath = ?", new String[]{Collect.getInstance().getFormController().getFormPath()}, null);

			// The form passes when there is no cursor, no matching row, or a null or empty region.
			boolean validForm = true;

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				PreferenceManager2 preferenceManager = PreferenceManager2.getInstance(getApplicationContext());

				region = cursor.getString(cursor.getColumnIndex("region"));
				showIn = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("show_in")));
				showOut = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("show_out")));

				inRegion = preferenceManager.isRegionEnabled(region);

				// A region check applies only for a non-empty region. For example, with showIn
				// true, showOut false and no VMS requirement, the form is valid only while
				// inRegion is true.
				if(!(region == null || region.equals(""))){
					VMSConnectionRequired = false;

					// When DialogUtils.isIxModel() returns true, VMSConnectionRequired stays
					// false.
					if(!DialogUtils.isIxModel()){
						// Required only when the preferences report no VMS connection and the
						// region is in the list above.
						VMSConnectionRequired =  !preferenceManager.isVmsConnected() && regionRequiresVMSForSubmission(region);
					}
					// valid when shown in and inside the region, or shown out and outside of it
					validForm = !VMSConnectionRequired && (showIn && inRegion || showOut && !inRegion);
				}

			}

			if (cursor != null) {
				cursor.close();
			}

			return validForm;
		}

		@Override
		public void onPostExecute(Boolean validForm) {
			// A valid form is checked again on the UI thread. Rules are evaluated only if the
			// answer check returns ANSWER_OK, because && short-circuits, and the activity finishes
			// either way.
			if (validForm) {

				if (Collect.getInstance().getFormController().validateAnswers(true) == FormEntryController.ANSWER_OK &&
						checkRulesConstraints()) {
					setResult(RESULT_FORM_SUBMITTED);
				} else {
					setResult(RESULT_FORM_NOT_READY);
				}

				FormHierarchyActivity.this.finish();
			} else {
				// An invalid form gets a dialog. The VMS case is checked first, then being outside
				// the region; otherwise the form is in the region but not allowed there.
				int dialogTitle = 0;
				int dialogMessage = 0;
				int dialogPositiveButton = android.R.string.yes;
				int dialogActivityResultCode = RESULT_FORM_NOT_IN_REGION;
				boolean showOpenSettingsDialog = false;

				if(VMSConnectionRequired){
					dialogTitle =  R.string.form_not_connected_title;
					dialogMessage = R.string.form_not_connected;
					dialogPositiveButton = R.string.cancel;
					dialogActivityResultCode = RESULT_FORM_REQUIRES_VMS;
					showOpenSettingsDialog = true;
				} else if(!inRegion){
					dialogTitle = R.string.form_out_of_region_title;
					dialogMessage = R.string.form_out_of_region;
				} else {
					dialogTitle = R.string.form_in_region_title;
					dialogMessage = R.string.form_in_region;
				}

				// Copied into a final local so the anonymous listener can read it.
				final int activityResultCode = dialogActivityResultCode;
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FormHierarchyActivity.this)
						.setTitle(dialogTitle)
						.setMessage(dialogMessage)
						.setPositiveButton(dialogPositiveButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setResult(activityResultCode);
								finish();
							}
						});

				// The extra button, which finishes with RESULT_FORM_OPEN_VMS_SETTINGS, appears
				// only in the VMS case.
				if(showOpenSettingsDialog){
					dialogBuilder.setNeutralButton(R.string.form_not_connected_dialog_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							setResult(RESULT_FORM_OPEN_VMS_SETTINGS);
							finish();
						}
					});
				}

				dialogBuilder.show();
			}
		}


		/**
		 * Walks the whole form from the beginning and records each question's answer by index, in
		 * form order, since LinkedHashMap keeps insertion order. It then validates the rules with
		 * this activity as the callback, and returns to the saved index only when validation
		 * passes.
		 */
		private boolean checkRulesConstraints(){
			FormController formController = Collect.getInstance().getFormController();
			formController.setContext(getApplicationContext());
			FormIndex currentIndex = formController.getFormIndex();

			formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

			LinkedHashMap<FormIndex, IAnswerData> ruleValidationCache = new LinkedHashMap<>();

			// Passing false means stepToNextEvent does not skip into sub-events; every question
			// event on the way is cached.
			while (formController.stepToNextEvent(false) != FormEntryController.EVENT_END_OF_FORM) {
				if (formController.currentPromptIsQuestion()) {
					ruleValidationCache.put(formController.getFormIndex(), formController.getmFormEntryController().getModel().getQuestionPrompt().getAnswerValue());
				}
			}
			// Steps back off the end-of-form event, where the loop stopped, before validation
			// runs.
			formController.stepToPreviousEvent();

			if (formController.validateRulesConstraints(true, FormHierarchyActivity.this, ruleValidationCache)) {
				formController.jumpToIndex(currentIndex);
				return true;
			} else {
				return false;
			}
		}

	}

	@Override
	public void onErrorOccurred(@NonNull ConditionException e) {

	}

	@Override
	public void onFailedConstraintAppeared(@NonNull FormController.FailedConstraint failedConstraint) {

	}

	/**
	 * Each matching broadcast starts an activity given by an explicit package and class name; the
	 * intent's contents are not read.
	 */
	class MarlinWeatherAlertReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Intent i = new Intent();
			i.setClassName("com.belvaren_marlin", "com.belvaren.ui.DialogActivity");
			startActivity(i);
		}
	}

}
