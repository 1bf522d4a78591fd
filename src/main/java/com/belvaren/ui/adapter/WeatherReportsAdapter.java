/*
 * Fills weather report rows from a database cursor: newView inflates a row and caches its three
 * text views in a ViewHolder tag, and bindView reads the type, location, date, content and status
 * columns into them. The date goes on one line and the short time on the next, with a four-digit
 * year and two-digit month and day. Status 103 sets all three texts bold and any other status sets
 * them light, so a recycled row never keeps the previous style.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherReportsAdapter extends CursorAdapter {
  private Context context;
  private LayoutInflater inflater;
  private View itemView;
  /**
   * Style codes for applyFontStyle; other values change nothing.
   */
  private static final int FONT_BOLD = 1;
  private static final int FONT_LIGHT = 2;

  public WeatherReportsAdapter(Context context, Cursor c, int flags){
    super(context, c, flags);

    this.context = context;
    this.inflater = LayoutInflater.from(this.context);
  }

  // binds a weather report to its row
  @Override
  public void bindView(View view, Context context, Cursor cursor){
    // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
    // cursor must hold all five columns.
    String type = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_TYPE"));
    String location = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_LOCATION"));
    // The title is the type and location joined by a space.
    String title = type + " " + location;
    Date timestamp = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("WEATHER_REPORT_DATE")));
    String content = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_REPORT_CONTENT"));
    int status = cursor.getInt(cursor.getColumnIndexOrThrow("WEATHER_STATUS"));

    // Relies on newView having set the holder as the tag.
    ViewHolder holder = (ViewHolder) view.getTag();

    if(title != null){
      holder.location.setText(title);
    }

    Locale locale = Locale.getDefault();
    DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
    DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);

    // Only a SimpleDateFormat can be rewritten: d/M/yy becomes d/M/yyyy, then dd/M/yyyy, then
    // dd/MM/yyyy.
    if (dateFormat instanceof SimpleDateFormat) {
      SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;

      // use 4-digit year
      String pattern = sdf.toPattern().replaceAll("y+", "yyyy");

      // use two-digit month and day
      if (!pattern.contains("dd")) {
        pattern = pattern.replace("d", "dd");
      }
      if (!pattern.contains("MM")) {
        pattern = pattern.replace("M", "MM");
      }
      sdf.applyPattern(pattern);
    }

    String formattedDate = dateFormat.format(timestamp.getTime());
    String formattedTime = timeFormat.format(timestamp.getTime());

    holder.date.setText(String.format("%1$s\n%2$s", formattedDate, formattedTime));

    if(content != null){
      holder.details.setText(content);
    }

    // Every branch restyles all three views, since a recycled row may carry the other style.
    switch(status){
      case 103:
        applyFontStyle(holder.details, FONT_BOLD);
        applyFontStyle(holder.location, FONT_BOLD);
        applyFontStyle(holder.date, FONT_BOLD);
        break;
      case 104:
        applyFontStyle(holder.details, FONT_LIGHT);
        applyFontStyle(holder.location, FONT_LIGHT);
        applyFontStyle(holder.date, FONT_LIGHT);
        break;
      default:
        applyFontStyle(holder.details, FONT_LIGHT);
        applyFontStyle(holder.location, FONT_LIGHT);
        applyFontStyle(holder.date, FONT_LIGHT);
        break;
    }
  }

  // inflates a weather report row and attaches its view holder
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent){
    // Also kept in itemView, which holds the last row inflated.
    itemView = inflater.inflate(R.layout.item_list_weather_reports, parent, false);

    ViewHolder holder = new ViewHolder();

    holder.date = itemView.findViewById(R.id.txt_item_list_weatherReports_date);
    holder.location = itemView.findViewById(R.id.txt_item_list_weatherReports_location);
    holder.details = itemView.findViewById(R.id.txt_item_list_weatherReports_details);

    itemView.setTag(holder);

    return itemView;
  }

  /**
   * Loads both typefaces from assets and reads two colors on every call, three times per bound
   * row; both styles use the primary text color.
   */
  private void applyFontStyle(StyleableTextView view, int type){
    if(view == null)
      return;

    Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_robotoBold));
    Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_robotoLight));

    int textColorPrimary = context.getResources().getColor(R.color.clsa_textcolor_primary_text);
    int grayColor = context.getResources().getColor(R.color.solid_gray_light);

    switch(type){
      case FONT_BOLD:
        view.setTypeface(bold);
        view.setTextColor(textColorPrimary);
        break;
      case FONT_LIGHT:
        view.setTypeface(light);
        view.setTextColor(textColorPrimary);
        break;
    }
  }

  /**
   * Cached lookups so bindView need not search the row each time.
   */
  private static class ViewHolder{
    StyleableTextView location;
    StyleableTextView date;
    StyleableTextView details;
  }
}
