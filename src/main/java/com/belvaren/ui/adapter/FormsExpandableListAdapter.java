/*
 * Lists forms by category, each with a switch for a per-form flag, backed by a sorted map of
 * category name to a sorted map of form name to flag. Group and child positions are found by
 * walking the maps in key order until a counter matches, so each lookup takes time linear in the
 * position. Each child switch is bound to its map entry through ChildCheckedListener, which writes
 * the new state into that entry, and getFormsData hands the same edited map back. getChild,
 * getChildId and getGroupId return null or -1, and rows are neither selectable nor given stable
 * ids.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvaren_marlin.R;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FormsExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Both levels iterate in key order, and that order defines the group and child positions.
	 */
	private SortedMap<String, SortedMap<String, Boolean>> categories;

	public FormsExpandableListAdapter(Context context, SortedMap<String, SortedMap<String, Boolean>> categories){
		this.context = context;
		this.categories = categories;
	}

	public SortedMap<String, SortedMap<String, Boolean>> getFormsData() {
		return categories;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return -1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rowView = convertView;
		LayoutInflater inflater;

		int i = 0;
		TextView txtName;
		Switch swtStatus;

		if (rowView == null) {
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_explist_child_developer_mode_choose_forms, parent, false);
		}

		txtName = (TextView) rowView.findViewById(R.id.txt_item_expList_child_developer_mode_choose_forms_form_name);
		swtStatus = (Switch) rowView.findViewById(R.id.switch_expList_child_developer_mode_choose_forms_form_status);

		i = 0;
		// Walks categories to groupPosition, then the forms in it to childPosition; a position
		// with no match leaves the row's views as they were.
		for (Map.Entry<String, SortedMap<String, Boolean>> categoriesEntry : categories.entrySet()) {
			if (groupPosition == i) {// current category
				int j = 0;
				for (Map.Entry<String, Boolean> formsEntry : categoriesEntry.getValue().entrySet()) {
					if (j == childPosition){
						// set form name

						txtName.setText(formsEntry.getKey());

						// Clears the recycled switch's listener before setChecked; otherwise the
						// old listener would write this form's state into the entry the row showed
						// before.
						swtStatus.setOnCheckedChangeListener(null);
						swtStatus.setChecked(formsEntry.getValue());
						swtStatus.setOnCheckedChangeListener(new ChildCheckedListener(this, formsEntry));
						break;
					}

					j++;
				}
				break;
			}

			i++;
		}
		return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int i = 0;
		for (Map.Entry<String, SortedMap<String, Boolean>> categoriesEntry : categories.entrySet()) {
			if (i == groupPosition) {// current category
				// The cast means each inner map must be a TreeMap, or this throws
				// ClassCastException.
				return ((TreeMap<String, Boolean>) categoriesEntry.getValue()).size();
			}
			i++;
		}
		return i;
	}

	@Override
	public Object getGroup(int groupPosition) {
		int i = 0;
		for (Map.Entry<String, SortedMap<String, Boolean>> categoriesEntry : categories.entrySet()) {
			if (i == groupPosition) {// current category
				return categoriesEntry.getValue();
			}
			i++;
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return -1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View rowView = convertView;
		LayoutInflater inflater;
		TextView txtCategoryName;
		ImageView imgCategoryStatus;

		int i = 0;

		if (rowView == null) {
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_explist_parent_developer_mode_choose_forms, parent, false);
		}

		txtCategoryName = (TextView) rowView.findViewById(R.id.txt_item_expList_parent_developer_mode_choose_forms_category_name);
		imgCategoryStatus = (ImageView) rowView.findViewById(R.id.img_item_expList_parent_developer_mode_choose_forms_category_status);

		for (Map.Entry<String, SortedMap<String, Boolean>> categoriesEntry : categories.entrySet()) {
			if (groupPosition == i) {
				txtCategoryName.setText(categoriesEntry.getKey());
				break;
			}

			i++;
		}

		if(isExpanded){
			// The arrow drawable is fetched again on every call.
			imgCategoryStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.clsa_arrow_up));
		} else {
			imgCategoryStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.clsa_arrow_down));
		}
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Replaces the data reference only; the list shows the new data after notifyDataSetChanged is
	 * called.
	 */
	public void setFormsData(SortedMap<String, SortedMap<String, Boolean>> categories) {
		this.categories = categories;
	}
}
