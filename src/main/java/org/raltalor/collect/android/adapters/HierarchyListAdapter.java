/*
 * Supplies rows for a hierarchy list, turning each HierarchyElement into a HierarchyElementView.
 * setListItems swaps the backing list. getView either builds a new view from the element or
 * refreshes a recycled one, then sets the indentation by element type and shows or hides the
 * secondary line.
 */
package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.R;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.views.HierarchyElementView;

public class HierarchyListAdapter extends BaseAdapter {

    /**
     * Starts empty, so the count is zero until setListItems is called; the list passed in is then
     * held by reference.
     */
    private List<HierarchyElement> mItems = new ArrayList<>();
    private Context mContext;

    public HierarchyListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row position rather than the
        // element.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HierarchyElementView hev;
        if (convertView == null) {
            hev = new HierarchyElementView(mContext, mItems.get(position));
        } else {
            // A recycled view still shows its previous row, so each displayed field is reset from
            // the current element here.
            hev = (HierarchyElementView) convertView;

            HierarchyElement element = mItems.get(position);
            hev.setPrimaryText(element.getPrimaryText());
            hev.setSecondaryText(element);
            hev.setIcon(element.getIcon());
            hev.setColor(element.getColor());
        }

        // Set indent by element type
        switch (getItemViewType(position)) {
            // Types 1 and 5 get one standard margin of left padding, type 6 gets a double margin,
            // and every other type gets none. Padding is set on every call, including the zero
            // default, so a recycled view never keeps the indent of its previous row.
            case 1:
            case 5:
                hev.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.standard_margin),
                        0, 0, 0);
                break;
            case 6:
                hev.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.double_standard_margin),
                        0, 0, 0);
                break;
            default:
                hev.setPadding(0, 0, 0, 0);
        }

        // Hide secondary text if it's empty
        if (mItems.get(position).getSecondaryText() != null
                && !mItems.get(position).getSecondaryText().equals("")) {
            hev.showSecondary(true);
        } else {
            hev.showSecondary(false);
        }

        return hev;
    }

    public void setListItems(List<HierarchyElement> listItems) {
        mItems = listItems;
    }
}
