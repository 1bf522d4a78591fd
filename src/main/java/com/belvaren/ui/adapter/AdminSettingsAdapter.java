/*
 * Builds the grouped admin settings list for an ExpandableListView. The constructor reads category
 * titles from a string-array resource and removes one title, chosen by DialogUtils.isIxModel(). It
 * then maps each remaining title, in order, to its child strings, so the order of those puts must
 * match the resource order. getGroupView draws each category's icon, arrow and ON/OFF text.
 * getChildView draws child names and calls bindSwitch, which shows a switch only on the logging
 * and kiosk rows and hands changes to LoggingSwitchListener or KioskSwitchListener; both forward
 * them to the AdminSettingsListener held in listener.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.belvaren.preferences.LogUploadPreferences;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.EmailWhitelist;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AdminSettingsAdapter extends BaseExpandableListAdapter {

    /**
     * Callbacks for the two switch rows; onLoggingChanged also receives the Switch itself, so the
     * receiver can act on that view.
     */
    public interface AdminSettingsListener {
        void onLoggingChanged(Switch toggle, boolean checked);
        void onKioskChanged(boolean checked);
    }

    /**
     * Category titles in display order after model filtering; group positions index into this
     * list, into categoryItems through the title, and into icons.
     */
    private ArrayList<String> categories;
    /**
     * Maps a title to its child strings, or to null for categories without children, which
     * getChildrenCount reports as 0; two equal titles would share one entry.
     */
    private HashMap<String, ArrayList<String>> categoryItems;

    private final Context context;
    /**
     * Icons indexed by group position in getGroupView, so their order must follow the filtered
     * category list of the current model.
     */
    private TypedArray icons;

    private Drawable arrowUp;
    private Drawable arrowDown;

    /**
     * Package-private so LoggingSwitchListener and KioskSwitchListener can read it.
     */
    AdminSettingsListener listener;

    public AdminSettingsAdapter(Context context, AdminSettingsListener listener) {
        this.context = context;
        this.listener = listener;

        // load categories
        categories = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.array_admin_settings)));
        // On Ix models the beacon category is removed; on all other models the Thorium X
        // synchronization category is removed, so exactly one of the two branches runs.
        if (DialogUtils.isIxModel()) {
            categories.remove(context.getString(R.string.admin_category_beacon));
        }

        if (!DialogUtils.isIxModel()) {
            categories.remove(context.getString(R.string.admin_category_thorium_x_synchronization));
        }

        // load category items from the corresponding string-array resources
        categoryItems = new HashMap<>();
        // index walks the filtered titles in order, and each put consumes the next one; if the
        // puts for a model outnumber its titles, categories.get throws IndexOutOfBoundsException,
        // and if they are out of step, child lists land under the wrong title.
        Resources res = context.getResources();
        int index = 0;

        // Only non-Ix models keep the beacon title, so only they take this first slot; Ix models
        // instead add an extra null group near the end.
        if (!DialogUtils.isIxModel()) {
            // beacons
            categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_beacon));
        }

        // A null value means the group has no children, so expanding it shows nothing.
        categoryItems.put(categories.get(index++), null);

        // configuration
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_config));

        // databases
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_database));

        categoryItems.put(categories.get(index++), null);

        categoryItems.put(categories.get(index++), null);

        // forms
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_forms));

        // kiosk mode
        if (DialogUtils.isThoriumBuild()) {
            // Added only on Thorium builds, with one child whose text bindSwitch recognises as the
            // kiosk switch row; on other builds no slot is consumed here.
            categoryItems.put(categories.get(index++), new ArrayList<>(Arrays.asList(res.getString(R.string.admin_kiosk_mode))));

        }

        // logs
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_logs));

        // map settings
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_mapping));

        categoryItems.put(categories.get(index++), null);

        categoryItems.put(categories.get(index++), null);

        // system
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_system));

        // Ix models take one extra childless slot here, which balances the beacon slot skipped at
        // the start.
        if(DialogUtils.isIxModel()) {
            categoryItems.put(categories.get(index++), null);
        }

        // updates
        categoryItems.put(categories.get(index++), loadArray(res, R.array.array_admin_update));

        // upload
        categoryItems.put(categories.get(index), loadArray(res, R.array.array_admin_upload));

        // load corresponding icons
        if(DialogUtils.isIxModel()) {
            // Ix models use their own icon list; either list must have one entry per category
            // position that model keeps.
            icons = res.obtainTypedArray(R.array.array_admin_thoriumX_iconsList);
        } else {
            icons = res.obtainTypedArray(R.array.array_admin_iconsList);
        }

        // arrow drawables
        arrowUp = ContextCompat.getDrawable(context, R.drawable.clsa_arrow_up);
        // Both arrows are loaded once and the same Drawable instances are set on every group row.
        arrowDown = ContextCompat.getDrawable(context, R.drawable.clsa_arrow_down);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within the group, so children of different groups share ids.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the group has a list; groups mapped to null report zero children through
        // getChildrenCount.
        return categoryItems.get(categories.get(groupPosition)).get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // inflate the child layout if null
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A view is inflated only when there is no recycled view to reuse.
            convertView = infalInflater.inflate(R.layout.item_explist_child_blankforms, parent, false);
        }

        // set the name of the child item
        StyleableTextView childItem = (StyleableTextView) convertView.findViewById(R.id.txt_item_expList_child_blankforms_formName);
        childItem.setText(categoryItems.get(categories.get(groupPosition)).get(childPosition));
        final Switch toggle = convertView.findViewById(R.id.switch_admin_settings);
        // Hidden on every bind because a recycled row may still show the switch of a logging or
        // kiosk row; bindSwitch makes it visible again only where it applies.
        toggle.setVisibility(View.GONE);
        bindSwitch(childItem, toggle);

        // The tag holds the child's text, so code handling the row can identify the item from the
        // view alone.
        convertView.setTag(categoryItems.get(categories.get(groupPosition)).get(childPosition));
        return convertView;
    }

    // returns number of the child items for individual groups
    @Override
    public int getChildrenCount(int groupPosition) {
        // The map has one entry per distinct title, so with unique titles its size equals the
        // group count.
        if (categoryItems != null && groupPosition < categoryItems.size()) {
            ArrayList<String> childArray = categoryItems.get(categories.get(groupPosition));
            if (childArray != null)
                return childArray.size();
            else {
                return 0;
            }
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the child list, which may be null, not the title; getCategoryName returns the
        // title.
        return categoryItems.get(categories.get(groupPosition));
    }

    // returns number of groups in the list
    @Override
    public int getGroupCount() {
        if (categories != null) {
            return categories.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the title's hash, so they stay the same for the same title across
        // reloads.
        return categories.get(groupPosition).hashCode();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String category = categories.get(groupPosition);

        // The holder caches the four views of a group row, so a reused row skips the findViewById
        // lookups.
        GroupViewHolder holder;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_explist_parent_admin_console, parent, false);

            holder = new GroupViewHolder();
            holder.categoryIcon = convertView.findViewById(R.id.img_item_expList_parent_adminConsole);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.img_item_expList_parent_adminConsole_categoryStatus);
            holder.statusText = (TextView) convertView.findViewById(R.id.text_admin_category_status);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_item_expList_parent_adminConsole_categoryName);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();

            // A reused row may come from a status category that hid the arrow and showed text, so
            // both are reset here before the row is drawn.
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
        }

        // set name that represents the group
        holder.nameText.setText(categories.get(groupPosition));
        // set the icon
        holder.categoryIcon.setImageDrawable(icons.getDrawable(groupPosition));

        // set the corresponding arrow icon
        if(isExpanded)
            holder.statusIcon.setImageDrawable(arrowUp);
        else
            holder.statusIcon.setImageDrawable(arrowDown);

        // Whitelist and demo mode rows show their current ON/OFF state text.
        if (category.equals(context.getString(R.string.admin_category_whitelist))){
            showToggleState(holder.statusText);
        }

        if (category.equals(context.getString(R.string.admin_category_demo_mode))){
            showFlagState(holder.statusText);
        }

        // handle special types of items
        if (isStatusCategory(groupPosition)) {
            holder.statusIcon.setVisibility(View.GONE);

            if (category.equals(context.getString(R.string.admin_category_whitelist)))
                showToggleState(holder.statusText);

            if (category.equals(context.getString(R.string.admin_category_demo_mode)))
                showFlagState(holder.statusText);

            holder.statusIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Reads the whitelist setting on every call, so each redraw shows the current value.
     */
    private void showToggleState(TextView status) {
        status.setVisibility(View.VISIBLE);

        if (EmailWhitelist.isWhitelistEnabled(context)) {
            status.setText(context.getString(R.string.ON));
        } else {
            status.setText(context.getString(R.string.OFF));
        }
    }

    /**
     * Same as showToggleState, but for the demo mode flag.
     */
    private void showFlagState(TextView status) {
        status.setVisibility(View.VISIBLE);

        if (DemoMode.isDemoModeEnabled(context)) {
            status.setText(context.getString(R.string.ON));
        } else {
            status.setText(context.getString(R.string.OFF));
        }
    }

    /**
     * Wraps the resource array in a new ArrayList, so each category gets its own mutable list.
     */
    private ArrayList<String> loadArray(Resources res, int id) {
        return new ArrayList<String>(Arrays.asList(res.getStringArray(id)));
    }

    private class GroupViewHolder {
        ImageView categoryIcon;
        ImageView statusIcon;
        TextView statusText;
        TextView nameText;
    }

    /**
     * Title at a position in the filtered list, which can differ from the raw resource array.
     */
    public String getCategoryName(int groupPosition) {
        return categories.get(groupPosition);
    }

    /**
     * True for the six categories whose row never shows an expand arrow.
     */
    private boolean isStatusCategory(int groupPosition) {
        String category = categories.get(groupPosition);
        return category.equals(context.getString(R.string.admin_category_developer_mode)) ||
                category.equals(context.getString(R.string.admin_category_checklist)) ||
                category.equals(context.getString(R.string.admin_category_encryption_settings)) ||
                category.equals(context.getString(R.string.admin_category_thorium_x_synchronization)) ||
                category.equals(context.getString(R.string.admin_category_whitelist)) ||
                category.equals(context.getString(R.string.admin_category_demo_mode));
    }

    /**
     * Returns the adapter's own map, so changes a caller makes to it change what the list shows.
     */
    public HashMap<String, ArrayList<String>> getCategoryItems() {
        return categoryItems;
    }

    /**
     * Matches the row's displayed text against the logging and kiosk strings; every other row
     * keeps the switch hidden.
     */
    private void bindSwitch(StyleableTextView name, Switch toggle) {
        String mItem = name.getText().toString();

        if (mItem.equals(context.getResources().getString(R.string.text_communicationSettings_thoriumLogging)) || mItem.equals(context.getResources().getString(R.string.admin_kiosk_mode))) {
            toggle.setVisibility(View.VISIBLE);
            // Clearing the listener first stops the setChecked below from firing a listener left
            // over from whichever row last used this view; the new listener is attached only after
            // the stored value is set, so loading it does not notify.
            toggle.setOnCheckedChangeListener(null);

            if (mItem.equals(context.getResources().getString(R.string.text_communicationSettings_thoriumLogging))) {
                toggle.setChecked(LogUploadPreferences.getInstance(context).isThoriumLogEnabled());
                toggle.setOnCheckedChangeListener(new LoggingSwitchListener(this, toggle));
            } else if (mItem.equals(context.getResources().getString(R.string.admin_kiosk_mode))) {
                toggle.setChecked(KioskUtils.isKioskMode(context));
                toggle.setOnCheckedChangeListener(new KioskSwitchListener(this, toggle));
            }
        }
    }
}
