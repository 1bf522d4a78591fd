/*
 * Shows a date picker and a time picker in one alert dialog and, when the Set button is pressed,
 * passes the chosen moment to a listener. The factory methods store the starting values in the
 * arguments bundle. onCreateDialog inflates either a tabbed or a plain layout, depending on screen
 * width, and seeds both pickers from saved state if there is any, otherwise from the arguments.
 * onSaveInstanceState writes the current picker values under the same keys, so a recreated dialog
 * reopens where the user left it. The listener is not stored in any bundle, so after recreation
 * the owner has to attach it again through setDateTimeCallBackListener.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import org.raltalor.collect.android.R;
import org.raltalor.collect.android.utilities.Util;

public class DateTimeDialog extends DialogFragment {
    /**
     * These keys serve both the arguments bundle and the saved-state bundle, which lets
     * setDateTimePickers read either one with the same names.
     */
    private static final String ARGUMENT_ID = "id";
    private static final String ARGUMENT_YEAR = "year";
    private static final String ARGUMENT_MONTH = "month";
    private static final String ARGUMENT_DAY = "day";
    private static final String ARGUMENT_HOUR_OF_DAY = "hour";
    private static final String ARGUMENT_MINUTE = "minute";
    private static final String ARGUMENT_IS_24_HOUR = "is24hour";
    /**
     * The dialog is shown under this tag in the fragment manager, and widgets look it up by the
     * same tag to re-attach a listener or remove an old dialog.
     */
    public static final String DIALOG_TAG = "DATE_TIME_DIALOG_TAG";
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    /**
     * Id of the question that opened the dialog. It is read from the arguments in onCreate and
     * stays null if there are none.
     */
    private String mCallerId;
    /**
     * Called only from the Set button and assigned only through the setter. It is not restored
     * after recreation.
     */
    private DateTimeCallBackListener mDateTimeCallBackListener;

    /**
     * The month uses Calendar's zero-based numbering, because it goes straight to DatePicker.init,
     * so March is passed as 2.
     */
    public static DateTimeDialog newInstance(String id, int year, int month, int day, int hourOfDay,
                                       int minute, boolean is24hour, DateTimeCallBackListener dateTimeCallBackListener) {
        DateTimeDialog defaultDateTimeDialog = new DateTimeDialog();

        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_ID, id);
        arguments.putInt(ARGUMENT_YEAR, year);
        arguments.putInt(ARGUMENT_MONTH, month);
        arguments.putInt(ARGUMENT_DAY, day);
        arguments.putInt(ARGUMENT_HOUR_OF_DAY, hourOfDay);
        arguments.putInt(ARGUMENT_MINUTE, minute);
        arguments.putBoolean(ARGUMENT_IS_24_HOUR, is24hour);
        defaultDateTimeDialog.setArguments(arguments);
        defaultDateTimeDialog.setDateTimeCallBackListener(dateTimeCallBackListener);
        return defaultDateTimeDialog;
    }

    /**
     * Starts the pickers at the current time in the default time zone, to the minute.
     */
    public static DateTimeDialog newInstance(String id, boolean is24hour, DateTimeCallBackListener dateTimeCallBackListener) {
        DateTimeDialog defaultDateTimeDialog = new DateTimeDialog();
        final Calendar calendar = Calendar.getInstance();

        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_ID, id);
        arguments.putInt(ARGUMENT_YEAR, calendar.get(Calendar.YEAR));
        arguments.putInt(ARGUMENT_MONTH, calendar.get(Calendar.MONTH));
        arguments.putInt(ARGUMENT_DAY, calendar.get(Calendar.DAY_OF_MONTH));
        arguments.putInt(ARGUMENT_HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        arguments.putInt(ARGUMENT_MINUTE, calendar.get(Calendar.MINUTE));
        arguments.putBoolean(ARGUMENT_IS_24_HOUR, is24hour);
        defaultDateTimeDialog.setArguments(arguments);
        defaultDateTimeDialog.setDateTimeCallBackListener(dateTimeCallBackListener);
        return defaultDateTimeDialog;
    }

    /**
     * Saved state wins over the arguments, so after a rotation the pickers show the user's edits
     * rather than the starting values. Both picker fields must already be assigned.
     */
    private void setDateTimePickers(Bundle savedInstanceState) {
        int year;
        int month;
        int day;
        int hourOfDay;
        int minute;
        boolean is24Hour;
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt(ARGUMENT_YEAR);
            month = savedInstanceState.getInt(ARGUMENT_MONTH);
            day = savedInstanceState.getInt(ARGUMENT_DAY);
            hourOfDay = savedInstanceState.getInt(ARGUMENT_HOUR_OF_DAY);
            minute = savedInstanceState.getInt(ARGUMENT_MINUTE);
            is24Hour = savedInstanceState.getBoolean(ARGUMENT_IS_24_HOUR);
        } else {
            year = getArguments().getInt(ARGUMENT_YEAR);
            month = getArguments().getInt(ARGUMENT_MONTH);
            day = getArguments().getInt(ARGUMENT_DAY);
            hourOfDay = getArguments().getInt(ARGUMENT_HOUR_OF_DAY);
            minute = getArguments().getInt(ARGUMENT_MINUTE);
            is24Hour = getArguments().getBoolean(ARGUMENT_IS_24_HOUR);
        }

        setupDatePicker(year, month, day);
        setUpTimePicker(hourOfDay, minute, is24Hour);
    }

    private void setUpTimePicker(int hourOfDay, int minute, boolean is24Hour) {
        // Each call gives the picker a new id from QuestionWidget.newUniqueId().
        mTimePicker.setId(QuestionWidget.newUniqueId());
        mTimePicker.setIs24HourView(is24Hour);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
    }

    private void setupDatePicker(int year, int month, int day) {
        // No change listener is passed because the values are read only when Set is pressed. The
        // calendar view is shown and the spinners are hidden.
        mDatePicker.init(year, month, day, null);
        mDatePicker.setCalendarViewShown(true);
        mDatePicker.setSpinnersShown(false);
        mDatePicker.setId(QuestionWidget.newUniqueId());
    }

    /**
     * Tabs are used when the width is at most 700 px. On devices whose Build.MODEL contains the
     * checked string, the limit drops to 599 px. For example, a width of 650 gives tabs on other
     * devices but the plain layout on those, and 800 never gives tabs.
     */
    private boolean useTabsForDateTime() {
        float screenWidthPx = Util.getScreenWidthPx(getContext());
        return screenWidthPx <= 700
                && (!Build.MODEL.toLowerCase().contains("nexus 7")
                || screenWidthPx <= 599);
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    /**
     * Returns the id the widget compares against its own before re-attaching a listener.
     */
    public String getQuestionId() {
        return mCallerId;
    }

    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCallerId = getArguments().getString(ARGUMENT_ID);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup viewGroup;
        // Both layouts contain views with ids date_picker and time_picker, so the lookups after
        // this branch work either way.
        if (useTabsForDateTime()) {
            viewGroup = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog_widget_view_tabs, null);
            TabHost tabHost = (TabHost)viewGroup.findViewById(R.id.tabHost);
            // setup() must run before addTab because this TabHost was inflated and found by id.
            tabHost.setup();

            TabHost.TabSpec datePickerTab = tabHost.newTabSpec(getString(R.string.datetime_widget_tab_date));
            datePickerTab.setContent(R.id.date_picker);
            datePickerTab.setIndicator(getString(R.string.datetime_widget_tab_date));
            tabHost.addTab(datePickerTab);
            TabHost.TabSpec timePickertab = tabHost.newTabSpec(getString(R.string.datetime_widget_tab_time));
            timePickertab.setContent(R.id.time_picker);
            timePickertab.setIndicator(getString(R.string.datetime_widget_tab_time));
            tabHost.addTab(timePickertab);
        } else {
            viewGroup = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog_widget_view, null);
        }

        // The pickers are assigned here, before setDateTimePickers and before onSaveInstanceState,
        // both of which use them.
        mDatePicker = (DatePicker)viewGroup.findViewById(R.id.date_picker);
        mTimePicker = (TimePicker)viewGroup.findViewById(R.id.time_picker);
        setDateTimePickers(savedInstanceState);

        return new AlertDialog.Builder(getActivity())
                .setView(viewGroup)
                .setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // set(year, month, day, hour, minute) leaves the seconds and milliseconds
                        // of the current time in place. For example, pressing Set at 10:15:42
                        // while choosing 08:30 gives 08:30:42.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                        // The listener must have been set by now, because it is called without a
                        // null check.
                        mDateTimeCallBackListener.onDateTimeSet(mDatePicker, mTimePicker, calendar);

                        dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The 24-hour flag is read back from the time picker, so the recreated dialog keeps the
        // mode it started with.
        outState.putInt(ARGUMENT_YEAR, mDatePicker.getYear());
        outState.putInt(ARGUMENT_MONTH, mDatePicker.getMonth());
        outState.putInt(ARGUMENT_DAY, mDatePicker.getDayOfMonth());
        outState.putInt(ARGUMENT_HOUR_OF_DAY, mTimePicker.getCurrentHour());
        outState.putInt(ARGUMENT_MINUTE, mTimePicker.getCurrentMinute());
        outState.putBoolean(ARGUMENT_IS_24_HOUR, mTimePicker.is24HourView());
    }

    /**
     * Used by the factories and again by a widget re-attaching itself after recreation.
     */
    public void setDateTimeCallBackListener(DateTimeCallBackListener dateTimeCallBackListener) {
        this.mDateTimeCallBackListener = dateTimeCallBackListener;
    }

    /**
     * Receives both pickers and a Calendar already built from their values.
     */
    public interface DateTimeCallBackListener {
        void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, Calendar calendar);
    }
}
