/*
 * Renders settings menu rows from a string array, each with an icon and a label, and extra
 * controls on two special rows. Icons come from one of three typed arrays chosen at construction
 * by device model and beacon type, and are read by row position. The kiosk-mode row shows a switch
 * set from the current kiosk state, whose changes reach the KioskToggleListener through
 * SettingsKioskSwitchListener; the demo-mode row shows a fixed icon and an ON or OFF status. Rows
 * are matched to these roles by comparing their text with localized strings.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.iridium.model.ModemType;

import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

public class SettingsAdapter extends ArrayAdapter<String> {

	private String[] items;
	/**
	 * Icon for each position; the chosen array must line up with items, since getView reads
	 * icons.getDrawable(position).
	 */
	private TypedArray icons;
	/**
	 * The most recently bound kiosk switch.
	 */
	private Switch kioskSwitch;
	KioskToggleListener listener;

	public SettingsAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);

		Resources res = context.getResources();
		this.items = items;
		// The model check wins over the beacon type; only when it fails does a TRITON beacon get
		// its own list.
		if (DialogUtils.isIxModel())
			this.icons = res.obtainTypedArray(R.array.array_settings_iconsList_thoriumx);
		else if (BeaconPreferences.getBeaconType(context) == ModemType.TRITON)
			this.icons = res.obtainTypedArray(R.array.array_settings_iconsList_thorium_mpro_triton);
		else
			this.icons = res.obtainTypedArray(R.array.array_settings_iconsList_thorium_mpro);
	}

	public SettingsAdapter(Context context, int resource, String[] items, KioskToggleListener listener) {
		// Builds the icon list as above, then keeps the listener that the kiosk switch forwards
		// to.
		this(context, resource, items);
		this.listener = listener;
	}

	@Override
	public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = convertView;
		LayoutInflater inflater;

		ImageView imgIconSettingsItem;
		TextView txtSettingsItem;
		TextView txtSettingsStatus;

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (rowView == null){
			rowView = inflater.inflate(R.layout.item_list_settings, parent, false);
		}

		imgIconSettingsItem = (ImageView) rowView.findViewById(R.id.img_list_settings_item);
		txtSettingsItem = (TextView) rowView.findViewById(R.id.txt_item_list_settings_item);
		txtSettingsStatus = (TextView) rowView.findViewById(R.id.txt_settings_status);

		String item = items[position];

		// The demo-mode row ignores its position's entry in the icon array.
		if (item.equals(getContext().getString(R.string.admin_category_demo_mode))){
			imgIconSettingsItem.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icn_settings_demo_24dp));
		}else{
			imgIconSettingsItem.setImageDrawable(icons.getDrawable(position));
		}

		txtSettingsItem.setText(item);

		if (getContext().getString(R.string.admin_kiosk_mode).equals(item)) {
			kioskSwitch = (Switch) rowView.findViewById(R.id.switch_settings);

			kioskSwitch.setVisibility(View.VISIBLE);
			// Detached before setChecked so restoring the saved kiosk state is not taken as a
			// toggle that calls onToggle.
			kioskSwitch.setOnCheckedChangeListener(null);
			kioskSwitch.setChecked(KioskUtils.isKioskMode(getContext()));
			kioskSwitch.setOnCheckedChangeListener(new SettingsKioskSwitchListener(this));
		} else {
			// A recycled kiosk row would still show its switch and listener, so both are cleared
			// here.
			Switch rowSwitch = (Switch) rowView.findViewById(R.id.switch_settings);
			rowSwitch.setOnCheckedChangeListener(null);
			rowSwitch.setVisibility(View.GONE);
		}

		if (item.equals(getContext().getString(R.string.admin_category_demo_mode))){
			txtSettingsStatus.setVisibility(View.VISIBLE);
			txtSettingsStatus.setText(DemoMode.isDemoModeEnabled(getContext()) ? getContext().getString(R.string.ON) : getContext().getString(R.string.OFF));
		} else {
			txtSettingsStatus.setVisibility(View.GONE);
		}

		return rowView;
	}

	public interface KioskToggleListener {
		void onToggle();
	}
}
