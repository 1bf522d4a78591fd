/*
 * Shows forecast zones from a cursor as name and code text, using one layout for collapsed rows
 * and another for drop-down rows. Both bindView and getDropDownView build the text through
 * formatZoneName, and the drop-down path reads the stored cursor directly after moving it to the
 * requested position. Each drop-down row posts a SingleLineRunnable so its text can wrap.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.belvaren_marlin.R;

public class ZoneCursorAdapter extends CursorAdapter {

  private static final String TAG = "ZoneCursorAdapter";
  private LayoutInflater inflater;
  /**
   * Set by the constructor and by swapCursor, so getDropDownView uses the current cursor.
   */
  private Cursor cursor;
  private String notAvailableText;

  public ZoneCursorAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
    cursor = c;
    
    inflater = LayoutInflater.from(context);
    notAvailableText = context.getString(R.string.not_available_long);
  }

  // binds the zone name and code to a row
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    String name;
    String code;
    // Assumes the root of the clsa_zone_item layout is a TextView.
    TextView tv = (TextView)view;
    
    name = cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_NAME"));
    code = cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_CODE"));
    tv.setText(formatZoneName(name, code));
  }

  // inflates a new zone row
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return inflater.inflate(R.layout.clsa_zone_item, parent, false);
  }
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (null == convertView) {
      convertView = inflater.inflate(R.layout.clsa_zone_dropdown_item, parent, false);
    }

    // The stored cursor is the one the adapter binds from, so moving it here is what selects this
    // row's values.
    cursor.moveToPosition(position);
    CheckedTextView txt = (CheckedTextView)convertView;
    String zoneName = formatZoneName(
        cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_NAME")),
        cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_CODE"))
    );
    txt.setText(zoneName);

    // Turns off single-line mode once the posted message runs, after the text has been set.
    convertView.post(new SingleLineRunnable(this, txt));
    return convertView;
  }

  // keeps the current cursor for the drop-down views
  @Override
  public Cursor swapCursor(Cursor newCursor) {
    cursor = newCursor;
    return super.swapCursor(newCursor);
  }

  private String formatZoneName(String name, String code) {
    // One missing part gives the other alone, and both missing give the not-available text; Harbor
    // and Z12 give Harbor - Z12.
    if (null == name || null == code) {
      if (null != name) {
        return name;
      } else if (null != code) {
        return code;
      }
      return notAvailableText;
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append(" - ");
    sb.append(code);
    return sb.toString();
  }
}
