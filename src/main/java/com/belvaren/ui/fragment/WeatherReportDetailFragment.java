/*
 * Detail screen for one weather report. onCreate loads the record from the host activity's intent
 * data URI and builds a delete-confirmation dialog that reports to this fragment. onCreateView
 * fills the text views from the record, and the delete menu item opens that dialog. Confirming
 * deletes the record by request id and finishes the activity. A URI that yields no record leaves
 * the views as inflated and the delete item without effect.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NavUtils;

import com.belvaren.alert.db.WeatherDb;
import com.belvaren.contact.model.WeatherRecord;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A fragment representing a single WeatherRecord detail screen.
 */
public class WeatherReportDetailFragment extends BaseFragment implements DialogInterface.OnClickListener {

	/**
	 * Null when the intent URI matches no record; onCreateView and the delete menu item check for
	 * that.
	 */
	private WeatherRecord weatherRecord;

	private ConfirmDeleteDialogFragment deleteDialog;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public WeatherReportDetailFragment() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts: the record is deleted by request id and the activity
		// closed, so a deleted report is not left on screen.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			// cancel

		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			// delete
			WeatherDb.deleteWeather(getActivity(), weatherRecord.getRequestId());
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Built once per fragment with this fragment as its click listener, so onClick receives
		// the dialog's button presses.
		deleteDialog = new ConfirmDeleteDialogFragment(getString(R.string.dialog_deleteWeatherReport_confirm), getString(R.string.delete), this);

		weatherRecord = WeatherDb.getWeatherFromUri(getActivity(), getActivity().getIntent().getData());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_weather_reportdetail, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_weather_reportdetail, container, false);

		if (weatherRecord != null) {
			((StyleableTextView) v.findViewById(R.id.txt_weatherReport_type)).setText(weatherRecord.getType());
			((StyleableTextView) v.findViewById(R.id.txt_weatherReport_location)).setText(weatherRecord.getLocation());

			StyleableTextView dateView = (StyleableTextView) v.findViewById(R.id.txt_weatherReport_date);

			// Starts from the locale's short date and time pattern and widens it only if the
			// format is a SimpleDateFormat; any other DateFormat is used unchanged.
			DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());

			if (format instanceof SimpleDateFormat) {
				SimpleDateFormat formatter = (SimpleDateFormat) format;
				// use a four digit year and two digit day and month
				String pattern = formatter.toPattern().replaceAll("y+", "yyyy");
				// The contains checks stop an existing dd or MM from being doubled again into dddd
				// or MMMM.
				if (!pattern.contains("dd")) {
					pattern = pattern.replace("d", "dd");
				}
				if (!pattern.contains("MM")) {
					pattern = pattern.replace("M", "MM");
				}
				formatter.applyPattern(pattern);
			}

			dateView.setText(format.format(weatherRecord.getReportDate()));
			((StyleableTextView) v.findViewById(R.id.txt_weatherReport_content)).setText(weatherRecord.getReportContent());

		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// home button: load the previous activity
		case android.R.id.home:
			// Goes to the parent activity declared for this one rather than simply finishing.
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		case R.id.menuItem_weather_reportDetail_delete:
			// The confirmation opens only when a record was loaded; the item counts as handled
			// either way.
			if (weatherRecord != null) {
				deleteDialog.show(getActivity().getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
