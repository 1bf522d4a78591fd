/*
 * Shows this month's satellite and GPRS data use and a twelve-month satellite history, fed by
 * channel counters from a bound service. onCreateView binds a CmServiceClient with this fragment
 * as its callback listener. Once onConnected fires, requestDataCounter asks for the modem status,
 * and onChannelCounters stores the counters and posts the UI work to the UI thread. updateViews
 * fills the text views and both charts from the single shared dataCounter field, so it must not
 * run while that field is null. The loading layout is shown until counters arrive, and saved
 * counters are restored across recreation so the charts can appear at once.
 */
package com.belvaren.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren_marlin.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.raltalor.collect.android.utilities.Util;

/**
 * Shows satellite and GPRS data consumption with charts.
 */
public class DataConsumptionFragment extends BaseFragment implements ServiceCallbacks.ConnectionListener {

	private static final String TAG = "DataConsumptionFragment";

	/**
	 * Current ChannelCounters object
	 */
	private ChannelCounters dataCounter;
	/**
	 * Bundle key under which onSaveInstanceState stores dataCounter and onCreateView reads it
	 * back.
	 */
	private static final String KEY_DATA_COUNTER = "KEY_INSTANCE_STATE_DATA_COUNTER";

	private TextView currentDateText;
	private TextView gprsConsumptionText;
	private TextView satelliteConsumptionText;
	private TextView satelliteHistoryHint;

	private ScrollView chartsScroll;
	private LinearLayout loadingLayout;

	/**
	 * Pie chart, consumed and available satellite data
	 */
	private PieChart satellitePieChart;

	/**
	 * Bar chart, satellite data consumption for the last 12 months
	 */
	private BarChart historyBarChart;

	/**
	 * Object that provides communication with the service
	 */
	private CmServiceClient loader;

	/**
	 * Counts null counter replies so far. The limit is applied in onChannelCounters.
	 */
	private int tryCount;

	/**
	 * Show charts or loading layout
	 * @param show show charts, in other case show loading layout
	 */
	final void showCharts(boolean show) {
		// Exactly one of the two views is visible at a time; INVISIBLE, unlike GONE, keeps the
		// hidden view's layout space.
		if (show) {
			chartsScroll.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.INVISIBLE);
		} else {
			chartsScroll.setVisibility(View.INVISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	OnDataLoadingListener listener;

	public interface OnDataLoadingListener {
		void onDataLoadFailed();

		void setLoading(boolean visibility);
	}


	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public DataConsumptionFragment() {
	}

	public static DataConsumptionFragment newInstance() {
		Bundle args = new Bundle();

		DataConsumptionFragment fragment = new DataConsumptionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement OnDataLoadingListener; any other host fails at attach
		// time with a ClassCastException that names the context.
		if (!(context instanceof OnDataLoadingListener)) {
			throw new ClassCastException(context.toString() + " must implement OnDataLoadingListener");
		}

		this.listener = (OnDataLoadingListener) context;
	}

	/**
	 * Update views layout
	 */
	final void updateViews() {
		// Every step below reads dataCounter, so callers must set it first; each step writes only
		// its own views, so their order among themselves does not matter.
		updateDateRange();
		updateGprsUsage();
		updateSatelliteUsage();
		updatePieChart();
		updateHistoryChart();
	}

	/**
	 * Update the current month date range in view layout
	 */
	private void updateDateRange() {

		// The range runs from the first day of the current month to today, both in the default
		// locale's short date style; the same Calendar is reused by setting DAY_OF_MONTH to 1 only
		// after the end date is formatted.
		Calendar calendar = Calendar.getInstance();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		String endDate = df.format(calendar.getTime());
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		String startDate = df.format(calendar.getTime());

		currentDateText.setText(String.format(getString(R.string.data_consumption_current_date), startDate, endDate));
	}

	/**
	 * Updates GPRS usage in view layout
	 */
	private void updateGprsUsage() {

		// GPRS use is the third value plus the fourth value, divided by 1000 with integer
		// division, so 1999 shows as 1 and anything under 1000 shows as 0.
		long usage = (dataCounter.getThirdValue() + dataCounter.getFourthValue()) / 1000;
		gprsConsumptionText.setText(getString(R.string.data_consumption_data_consumed_kb_consumed, usage));

	}

	/**
	 * Update Data History chart
	 */
	private void updateHistoryChart() {

		// Screens narrower than 600 pixels show only part of the chart and scroll it; wider
		// screens fit all twelve bars.
		boolean needScroll = (Util.getScreenWidthPx(getContext()) < 600);
		List<BarEntry> historyEntries = new ArrayList<>();
		int recordIndex = 0;
		// Bar x position 0 takes history slot 11 and x position 11 takes slot 0, which lines slot
		// 0 up with the current month's label. Each bar's value is the third value plus the fourth
		// value at that slot, divided by 1000 as a float; for example, 2500 + 1500 gives 4.0.
		for (int i = 11; i >= 0; i--) {
			long data = dataCounter.getThirdValueAt(i) + dataCounter.getFourthValueAt(i);
			float voice = (float) data / 1000f;
			historyEntries.add(new BarEntry(recordIndex, voice));
			recordIndex++;
		}

		BarDataSet historyDataSet = new BarDataSet(historyEntries, getString(R.string.data_consumption_data_consumed_label_kb));
		historyDataSet.setColors(ColorTemplate.PASTEL_COLORS);

		BarData barData = new BarData(historyDataSet);
		int legendColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.solid_white);
		barData.setValueTextColor(legendColor);
		barData.setValueTextSize(getResources().getDimension(needScroll ? R.dimen.textSize_bar_chart_small : R.dimen.textSize_bar_chart));

		String[] days = new String[12];
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		SimpleDateFormat df = new SimpleDateFormat("MM/yyyy", Locale.US);

		int index = 0;
		// The Calendar is reset to now after each step, so each label is the current month minus i
		// rather than a running offset. Label 0 is eleven months back and label 11 is the current
		// month, matching the bar order above.
		for (int i = 11; i >= 0; i--) {
			calendar.add(Calendar.MONTH, -i);
			days[index] = df.format(calendar.getTime());
			index++;
			calendar.setTime(new Date());
		}
		ArrayAxisValueFormatter xAxisValueFormatter = new ArrayAxisValueFormatter(this, days);


		Description description = new Description();
		description.setText("");

		historyBarChart.setDescription(description);
		historyBarChart.setData(barData);
		historyBarChart.getAxisLeft().setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.background_5));
		historyBarChart.getAxisRight().setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.background_5));
		historyBarChart.getXAxis().setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.solid_white));
		historyBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		historyBarChart.getXAxis().setValueFormatter(xAxisValueFormatter);
		historyBarChart.getXAxis().setLabelCount(days.length);
		historyBarChart.getXAxis().setGranularity(1f);

		// With four bars visible, moving to x = 12 − 4 = 8 shows bars 8 to 11, the four latest
		// months, and the hint becomes visible.
		if (needScroll) {
			historyBarChart.setVisibleXRangeMaximum(4f);
			historyBarChart.moveViewToX(days.length - 4);
			satelliteHistoryHint.setVisibility(View.VISIBLE);
		} else {
			historyBarChart.fitScreen();
			satelliteHistoryHint.setVisibility(View.GONE);
		}

		historyBarChart.getLegend().setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.solid_white));
		historyBarChart.getLegend().setTextSize(getResources().getDimension(R.dimen.textSize_dialog));
		historyBarChart.getLegend().setEnabled(false);


		// Redraws the chart with the new data and axis settings.
		historyBarChart.invalidate();

	}

	/**
	 * Update consumption data in text view on layout
	 */
	private void updateSatelliteUsage() {
		// Satellite use is the first value plus the second value, divided by 1000 with integer
		// division like the GPRS figure.
		long usage = (dataCounter.getFirstValue() + dataCounter.getSecondValue()) / 1000;
		satelliteConsumptionText.setText(getString(R.string.data_consumption_data_consumed_kb_consumed, usage));
	}

	/**
	 * Update Pie chart with consumed and available satellite data
	 */
	private void updatePieChart() {
		// This is the same figure that updateSatelliteUsage shows, and the stored limit is
		// subtracted from it directly.
		long consumedBytes = (dataCounter.getFirstValue() + dataCounter.getSecondValue()) / 1000;
		AppPreferences preferences = new AppPreferences(getActivity());
		// An unset limit falls back to -1 and is clamped to 0, which also leaves the available
		// slice at 0.
		long allBytes = preferences.getIridiumDataLimit(-1);
		if (allBytes < 0) {
			allBytes = 0;
		}
		long remainingBytes = allBytes - consumedBytes;
		// Use above the limit is clamped, so the available slice is never negative; for example, a
		// limit of 500 and use of 620 gives 500 − 620 = −120, which is shown as 0.
		if (remainingBytes < 0) {
			remainingBytes = 0;
		}

		List<PieEntry> pieEntries = new ArrayList<PieEntry>();

		pieEntries.add(new PieEntry(consumedBytes, getString(R.string.consumed)));
		pieEntries.add(new PieEntry(remainingBytes, getString(R.string.available)));

		DataConsumptionValueFormatter formatter = new DataConsumptionValueFormatter(this);

		PieDataSet dataPieSet = new PieDataSet(pieEntries, "");
		int greenColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.clsa_actionBar_gradientEnd);
		int redColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.clsa_actionBar_gradientStart);
		// Colors are applied in entry order: the first goes to the consumed entry and the second
		// to the available one.
		int[] colors = {greenColor, redColor};
		dataPieSet.setColors(colors);
		dataPieSet.setValueFormatter(formatter);
		ChartData<IPieDataSet> pieData = new PieData(dataPieSet);

		Description description = new Description();
		description.setText("");

		int legendColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.solid_white);
		pieData.setValueTextColor(legendColor);
		pieData.setValueTextSize(getResources().getDimension(R.dimen.textSize_pie_chart));

		satellitePieChart.setDescription(description);
		// The cast back to PieData holds because the object was built as a PieData above.
		satellitePieChart.setData((PieData)pieData);

		satellitePieChart.setDrawHoleEnabled(false);
		satellitePieChart.setDrawCenterText(false);
		// Slices show the formatted raw values, not percentages.
		satellitePieChart.setUsePercentValues(false);
		satellitePieChart.getLegend().setEnabled(false);
		satellitePieChart.invalidate();
	}

	@Override
	public @androidx.annotation.Nullable View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_data_consumption, container, false);

		loadingLayout = (LinearLayout)view.findViewById(R.id.data_consumption_loading_layout);
		chartsScroll = (ScrollView)view.findViewById(R.id.data_consumption_scroll_charts);
		satellitePieChart = (PieChart)view.findViewById(R.id.data_consumption_satellite_data_consumption);
		historyBarChart = (BarChart)view.findViewById(R.id.data_consumption_satellite_history_data_consumed);
		currentDateText = (TextView)view.findViewById(R.id.data_consumption_current_date_text_view);
		gprsConsumptionText = (TextView)view.findViewById(R.id.data_consumption_gprs_consumption);
		satelliteConsumptionText = (TextView)view.findViewById(R.id.data_consumption_satellite_consumption);
		satelliteHistoryHint = (TextView) view.findViewById(R.id.data_consumption_satellite_history_scrollable_hint);

		// A new service client is created and bound every time the view is created, and released
		// in onDestroyView.
		loader = new CmServiceClient(getActivity(), 0, this);
		loader.bindToService();

		// Counters saved by onSaveInstanceState are shown at once; otherwise the loading layout
		// stays up until onChannelCounters supplies them. The service is bound in both cases, but
		// requestDataCounter sends no request when counters were restored.
		if (savedInstanceState != null && savedInstanceState.getParcelable(KEY_DATA_COUNTER) != null) {

			dataCounter = (ChannelCounters) savedInstanceState.getParcelable(KEY_DATA_COUNTER);

			showCharts(true);
			updateViews();

		} else {

			showCharts(false);

		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Releases the client bound in onCreateView before the view is destroyed, so each bind is
		// paired with one release.
		loader.disconnect();
		loader.cleanup();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host reference so the detached fragment no longer holds the activity.
		this.listener = null;
	}

	/**
	 * Requests only while no counters are held, so counters that were restored or already received
	 * are not fetched again. The CallbackRunnable is posted to the UI thread only while the
	 * fragment still has an activity.
	 */
	private void requestDataCounter() {
		if (dataCounter == null) {
			loader.requestModemStatus();
			if (getActivity() != null ) {
				getActivity().runOnUiThread(new CallbackRunnable(this));
			}
		}
	}

	@Override
	public void onConnected() {
		// The service connection is what triggers the first counter request.
		requestDataCounter();
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onDeviceEvent(int event, BluetoothDevice device) {

	}

	@Override
	public void onChannelCounters(ChannelCounters counters) {
		// A non-null reply replaces the stored counters, and the view update is posted to the UI
		// thread through EnableUiRunnable; the post is skipped once the fragment has no activity.
		if (counters != null) {
			this.dataCounter = counters;
			if (getActivity() != null ) {
				getActivity().runOnUiThread(new EnableUiRunnable(this));
			}
		} else {
			AppLogger.debug(TAG, "Data counter is null");
			// tryCount starts at 0 and counts null replies. The first three, seen with tryCount 0,
			// 1 and 2, each trigger a new request, and the fourth, seen with tryCount 3, finishes
			// the host activity. A null reply that arrives after counters were already stored
			// still counts, but requestDataCounter sends no request because dataCounter is set.
			if (tryCount > 2) {
				AppLogger.debug(TAG, "Maximum number of tries has been reached, try to quit activity");

				if (getActivity() != null) {
					getActivity().finish();
				}
			} else {
				AppLogger.debug(TAG, "Try to get data counter again : " + tryCount + "1step");
				requestDataCounter();
				tryCount++;
			}
		}
	}

	@Override
	public void onThoriumError(int code, String message) {

	}

	@Override
	public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {

	}

	@Override
	public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

	}

	@Override
	public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {

	}

	@Override
	public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {

	}

	@Override
	public void onBundleEvent(int status, int thoriumId, Bundle data) {

	}


	@Override
	public void onSaveInstanceState( @androidx.annotation.NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// dataCounter may still be null here; in that case the restore check in onCreateView fails
		// and the loading layout is shown again.
		outState.putParcelable(KEY_DATA_COUNTER, dataCounter);
	}

}
