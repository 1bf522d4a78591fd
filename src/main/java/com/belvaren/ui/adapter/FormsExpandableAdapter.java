/*
 * Shows form submissions grouped by category in an expandable list: each group row is a category
 * name with an up or down arrow for its expanded state, and each child row is a submission name in
 * upper case. Group positions map to names through categoryNames, a copy of the map's keys taken
 * once in the constructor, so group order is the HashMap's iteration order and categories added to
 * the map later never appear. Each child row carries its Submission as the view tag.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvaren.contact.model.Submission;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FormsExpandableAdapter extends BaseExpandableListAdapter {

		private final Context context;

		/**
		 * Category name to its submissions; getSubmissionsByCategory returns this same map.
		 */
		private HashMap<String, ArrayList<Submission>> submissionsByCategory;
		/**
		 * Group index to category name; every lookup goes position, then name, then list, so each
		 * name must still be a key in the map or the following size or get call throws
		 * NullPointerException.
		 */
		private ArrayList<String> categoryNames;
		private Drawable arrowUpDrawable;
		private Drawable arrowDownDrawable;

		public FormsExpandableAdapter(Context context, HashMap<String, ArrayList<Submission>> submissionsByCategory) {
				this.context = context;
				this.submissionsByCategory = submissionsByCategory;
				this.categoryNames = new ArrayList<>(this.submissionsByCategory.keySet());

				// Both arrows are loaded once and shared by every group row.
				arrowUpDrawable = ContextCompat.getDrawable(context, R.drawable.clsa_arrow_up);
				arrowDownDrawable = ContextCompat.getDrawable(context, R.drawable.clsa_arrow_down);
		}

		public HashMap<String, ArrayList<Submission>> getSubmissionsByCategory() {

				return submissionsByCategory;
		}


		@Override
		public int getChildrenCount(int groupPosition) {

				return this.submissionsByCategory.get(categoryNames.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {

				return this.submissionsByCategory.get(categoryNames.get(groupPosition));
		}

		@Override
		public int getGroupCount() {

				return categoryNames.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
				// The id follows the category name rather than its position, which is what
				// hasStableIds promises.
				return categoryNames.get(groupPosition).hashCode();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				View rowView = convertView;
				LayoutInflater inflater;
				TextView txtAdminFormsParentHeader;
				ImageView imgAdminFormsParentHeader;

				if (rowView == null) {
						inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.item_explist_parent_blankforms, parent, false);
				}

				txtAdminFormsParentHeader = (StyleableTextView) rowView.findViewById(R.id.txt_item_expList_parent_blankforms_categoryName);
				imgAdminFormsParentHeader = (ImageView) rowView.findViewById(R.id.img_item_expList_parent_blankforms_categoryStatus);

				txtAdminFormsParentHeader.setText(categoryNames.get(groupPosition));

				if (isExpanded) {
						imgAdminFormsParentHeader.setImageDrawable(arrowUpDrawable);
				} else {
						imgAdminFormsParentHeader.setImageDrawable(arrowDownDrawable);
				}
				return rowView;
		}

		@Override
		public boolean hasStableIds() {

				return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
				return this.submissionsByCategory.get(categoryNames.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
				// The child id is the submission's form id, so it stays with the submission rather
				// than its position.
				return this.submissionsByCategory.get(categoryNames.get(groupPosition)).get(childPosition).getFormId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				View rowView = convertView;
				LayoutInflater inflater;
				StyleableTextView txtAdminBlankForms;

				if (rowView == null) {
						inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
						rowView = inflater.inflate(R.layout.item_explist_child_blankforms, parent, false);
				}

				txtAdminBlankForms = (StyleableTextView) rowView.findViewById(R.id.txt_item_expList_child_blankforms_formName);

				// Upper-cases with the default locale.
				txtAdminBlankForms.setText(submissionsByCategory.get(categoryNames.get(groupPosition)).get(childPosition).getSubmissionName().toUpperCase());
				// Tags the row with its Submission so code holding only the view can get the item
				// back.
				rowView.setTag(this.submissionsByCategory.get(categoryNames.get(groupPosition)).get(childPosition));
				return rowView;
		}
}
