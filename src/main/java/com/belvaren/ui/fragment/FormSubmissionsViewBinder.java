/*
 * Binds one row of a form-submission cursor to the views of a list item. The adapter calls it once
 * per bound column, and it picks one of four columns (submission date, processed text, status and
 * channel) by comparing the given index with each column's index in the cursor. Any other column
 * returns false so the adapter binds it its own way. The status and channel branches also read
 * sibling columns of the same row, and the status branch reads the date field's colours.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvaren_marlin.R;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.util.ActivationUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * Binds the submission cursor columns to the list item views
 */

class FormSubmissionsViewBinder implements androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder {

  /**
   * The fragment supplies the context for the 24-hour check, and the activity for colours and
   * request-date lookups.
   */
  final SubmittedFormsFragment fragment;

  FormSubmissionsViewBinder(SubmittedFormsFragment sf) {
    fragment = sf;
  }

  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    // getColumnIndex gives -1 for a name the cursor lacks, which no bound index matches, so that
    // branch is then skipped.
    if (columnIndex == cursor
        .getColumnIndex("SUBMISSIONS_SUBMISSION_DATE")) {
      TextView textViewDate = (TextView) view
          .findViewById(R.id.txt_item_list_formssubmissions_formSubmissionDate);
      // The column is read as milliseconds since the epoch, the unit Date(long) expects.
      Date dateTime = new Date(cursor.getLong(columnIndex));
      DateFormat dateInstance = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
      // Any DateFormat that is not a SimpleDateFormat keeps its locale pattern unchanged.
      if (dateInstance instanceof SimpleDateFormat) {
        SimpleDateFormat sdf = (SimpleDateFormat) dateInstance;
        // Example: "M/d/yy" becomes "M/d/yyyy" here, then "M/dd/yyyy", then "MM/dd/yyyy" in the
        // two checks below.
        String pattern = sdf.toPattern().replaceAll("y+", "yyyy");
        // some shorter locales have only a single d in the pattern, but we need dd
        if(!pattern.contains("dd")) {
          // String.replace changes every single d, so this is only run when no "dd" is already
          // present.
          pattern = pattern.replace("d", "dd");
        }
        // some shorter locales have only a single M in the pattern, but we need MM
        if(!pattern.contains("MM")) {
          pattern = pattern.replace("M", "MM");
        }
        sdf.applyPattern(pattern);
      }
      textViewDate.setText(dateInstance.format(dateTime));
      TextView textViewTime = (TextView) view.findViewById(R.id.txt_item_list_formssubmissions_formSubmissionTime);
      SimpleDateFormat dateFormat;
      // "HH" counts hours 0 to 23, so midnight shows as 00:xx. "hh" counts 1 to 12 and is paired
      // with the am/pm marker.
      if(android.text.format.DateFormat.is24HourFormat(fragment.context)) {
        dateFormat = new SimpleDateFormat("HH:mm zzz", Locale.getDefault());
      } else {
        dateFormat = new SimpleDateFormat("hh:mm a zzz", Locale.getDefault());
      }
      // The time is shown in UTC, with "zzz" displaying the timezone name
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The zone is fixed to UTC, so an instant at 13:05 UTC reads "13:05" or "01:05 PM" plus the
      // zone name, whatever the device's own zone.
      textViewTime.setText(dateFormat.format(dateTime));
      return true;
    } else if (columnIndex == cursor.getColumnIndex("PROCESSED_STRING")) {
      // Here the bound view is itself the TextView, unlike the date branch, which searches inside
      // its view.
      TextView textViewDate = (TextView) view;
      String processedString = cursor.getString(columnIndex);
      int status = cursor.getInt(cursor.getColumnIndex("SUBMISSIONS_STATUS"));
      // Statuses 1, 6 and 7 are the ones that show the submitted icon in the status branch below.
      boolean eCollectSuccessState = status == 1
          || status == 6
          || status == 7;
      if (processedString != null && eCollectSuccessState
          && !processedString.isEmpty()) {
        // Only display the text if the archive is displayed
        int displayArchive = cursor.getInt(cursor.getColumnIndex("DISPLAY_ARCHIVE"));
        if (displayArchive != 0) {
          textViewDate.setText(processedString);
          textViewDate.setVisibility(View.VISIBLE);
        } else {
          // Once hidden, a recycled view is made visible again only by the archive branch above.
          view.setVisibility(View.GONE);
        }
      } else {
        view.setVisibility(View.GONE);
      }
      return true;
    } else if (columnIndex == cursor.getColumnIndex("SUBMISSIONS_STATUS")) {
      ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_item_list_formssubmissions_formSubmitting);
      LinearLayout layoutAckStatus = (LinearLayout) view.findViewById(R.id.container_form_submissions_ack_status);
      ProgressBar progressBarAckPending = (ProgressBar) view.findViewById(R.id.progress_form_submissions_ack_pending);
      TextView textViewAckLabel = (TextView) view.findViewById(R.id.text_form_submissions_ack_label);
      ImageView imgFormSubmitted = (ImageView) view.findViewById(R.id.img_item_list_formssubmissions_formSubmitted);
      ImageView imgFormSubmissionFailed = (ImageView) view.findViewById(R.id.img_item_list_formssubmissions_formSubmissionFailed);

      int state = cursor.getInt(columnIndex);
      int channelMask = cursor.getInt(cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE"));
      // The channel mask decides whether the acknowledgement container shows; status 4 hides it
      // afterwards regardless.
      layoutAckStatus.setVisibility(ActivationUtils.hasFlag(channelMask)
        ? View.VISIBLE
        : View.GONE);
      // A recycled row may still show a status 7 error, so the label starts plain: its own text,
      // normal weight and the colour of the date text in the same row.
      textViewAckLabel.setText(R.string.submittedForms_ack_label);
      textViewAckLabel.setTypeface(null, Typeface.NORMAL);
      textViewAckLabel.setTextColor(((TextView) view.findViewById(R.id.txt_item_list_formssubmissions_formSubmissionDate)).getTextColors());
      // Status 1 shows the submitted icon and pending spinner, 2 the failure icon and a delete
      // mark, 6 the submitted icon and a checkmark, 7 the submitted icon, a delete mark and any
      // error text, 4 a grey clear icon. Any other value shows both progress bars.
      switch (state) {
        case 1:
          imgFormSubmitted.setVisibility(View.VISIBLE);
          imgFormSubmissionFailed.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          progressBarAckPending.setVisibility(View.VISIBLE);
          textViewAckLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          break;
        case 2:
          imgFormSubmitted.setVisibility(View.GONE);
          // A recycled row may still show the cleared icon of status 4.
          imgFormSubmissionFailed.setImageResource(android.R.drawable.ic_delete);
          imgFormSubmissionFailed.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          progressBarAckPending.setVisibility(View.GONE);
          textViewAckLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
          break;
        case 6:
          imgFormSubmitted.setVisibility(View.VISIBLE);
          imgFormSubmissionFailed.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          progressBarAckPending.setVisibility(View.GONE);
          textViewAckLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_checkmark, 0);
          break;
        case 7:
          imgFormSubmitted.setVisibility(View.VISIBLE);
          imgFormSubmissionFailed.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          progressBarAckPending.setVisibility(View.GONE);
          textViewAckLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
          String errorMessage = cursor.getString(cursor.getColumnIndex("ERROR_MESSAGE"));
          // Only a non-empty error message replaces the label; otherwise the label stays plain.
          if(errorMessage != null && errorMessage.length() > 0) {
            textViewAckLabel.setText(errorMessage);
            textViewAckLabel.setTypeface(null, Typeface.BOLD);
            textViewAckLabel.setTextColor(androidx.core.content.ContextCompat.getColor(fragment.getActivity(),android.R.color.holo_red_light));
          }
          break;
        case 4:
          imgFormSubmitted.setVisibility(View.GONE);
          imgFormSubmissionFailed.setImageResource(R.drawable.ic_clear_grey_24dp);
          imgFormSubmissionFailed.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          // Hiding the container here overrides the visibility set from the channel mask above.
          layoutAckStatus.setVisibility(View.GONE);
          break;
        default:
          imgFormSubmitted.setVisibility(View.GONE);
          imgFormSubmissionFailed.setVisibility(View.GONE);
          progressBar.setVisibility(View.VISIBLE);
          progressBarAckPending.setVisibility(View.VISIBLE);
          textViewAckLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          break;
      }

      return true;
    } else if (columnIndex == cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE")) {
      TextView textView = (TextView) view.findViewById(R.id.txt_item_list_formssubmissions_channel);
      int requestId = cursor.getInt(cursor.getColumnIndex("SUBMISSIONS_CM_REQUEST_ID"));
      // Only indexes 0 and 1 of the returned array are read below.
      long[] requestDates = CmdbUtils.getRequestDates(fragment.getActivity(), requestId);
      app.iridium.model.ConnectionMode connectionMode = app.iridium.model.ConnectionMode.fromId(cursor.getInt(columnIndex));
      // An id with no matching mode leaves the channel text as it was.
      if(connectionMode != null) {
        app.iridium.model.NetworkType nt;
        // A zero at index 1 takes the current entry from the start time alone; otherwise the entry
        // covering the span from index 0 to index 1 is used.
        if(requestDates[1] == 0) {
          nt = ActivationUtils.getCurrentEntry(requestDates[0], connectionMode);
        } else {
          nt = ActivationUtils.getEntryForTime(requestDates[0], requestDates[1], connectionMode);
        }
        if(nt != null) {
          textView.setText(nt.getLabel());
        }
      }
      return true;
    }
    // Returning false lets SimpleCursorAdapter bind this column itself.
    return false;
  }
}
