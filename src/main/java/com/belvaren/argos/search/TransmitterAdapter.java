/*
 * RecyclerView adapter that lists transmitters, each with a checkbox, and every item starts
 * unchecked. Checked state lives in TransmitterItem wrappers, not in the views. Binding copies it
 * into the checkbox, and TransmitterCheckListener copies user changes back.
 * getSelectedTransmitters returns the checked items in list order. allSelected changes only in
 * toggleAllSelected and setSelectedTransmitters, so ticking boxes one by one leaves it as it was.
 */
package com.belvaren.argos.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.recyclerview.widget.RecyclerView;

import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

public class TransmitterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Holds one wrapper per transmitter, in the order given to the constructor.
   */
  private ArrayList<TransmitterItem> items;
  private boolean allSelected;

  public static class TransmitterViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public CheckBox checkBox;

    public TransmitterViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.argos_search_select_transmitter_name);
      checkBox = (CheckBox) itemView.findViewById(R.id.argos_search_select_transmitter_check_box);
    }
  }

  public TransmitterAdapter(List<ArgosTransmitter> transmitters) {
    items = new ArrayList<>();
    for (ArgosTransmitter transmitter : transmitters) {
      items.add(new TransmitterItem(transmitter, false));
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // create a new view
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_argos_search_select_transmitter, parent, false);
    return new TransmitterViewHolder(itemView);
  }

  @VisibleForTesting
  public ArrayList<TransmitterItem> getItems() {
    return items;
  }

  @NonNull
  public ArrayList<ArgosTransmitter> getSelectedTransmitters() {
    ArrayList<ArgosTransmitter> selected = new ArrayList<>();
    for (TransmitterItem item : items) {
      if (item.isChecked()) {
        selected.add(item.getTransmitter());
      }
    }
    return selected;
  }

  public boolean isAllSelected() {
    return allSelected;
  }

  public void toggleAllSelected() {
    for (TransmitterItem item : items) {
      // Every item is set to the opposite of the current flag. Starting with allSelected false
      // checks all items, including ones the user had already ticked.
      item.setChecked(!allSelected);
    }
    notifyDataSetChanged();
    allSelected = !allSelected;
  }

  /**
   * Checks each item whose transmitter is in selected, matched by equals, and clears the rest.
   * Example: three items and a list holding two of them gives two checked items and allSelected
   * false. With no items, allSelected stays true. Views aren't refreshed here; they show the new
   * state when they are next bound.
   */
  public void setSelectedTransmitters(@NonNull ArrayList<ArgosTransmitter> selected) {
    allSelected = true;
    for (TransmitterItem item : items) {
      if (selected.contains(item.getTransmitter())) {
        item.setChecked(true);
      } else {
        item.setChecked(false);
        allSelected = false;
      }
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    TransmitterItem item = items.get(position);
    // The cast holds because onCreateViewHolder only creates TransmitterViewHolder.
    TransmitterViewHolder viewHolder = (TransmitterViewHolder) holder;
    viewHolder.nameView.setText(item.getTransmitter().getDescription());
    // A recycled holder still carries the listener of its previous item. Clearing it first stops
    // setChecked from writing this item's state into that old item.
    viewHolder.checkBox.setOnCheckedChangeListener(null);
    viewHolder.checkBox.setChecked(item.isChecked());
    viewHolder.checkBox.setOnCheckedChangeListener(new TransmitterCheckListener(this, item));
  }

  public class TransmitterItem {

    private boolean checked;
    private ArgosTransmitter transmitter;

    public TransmitterItem(@NonNull ArgosTransmitter transmitter, boolean isChecked) {
      this.checked = isChecked;
      this.transmitter = transmitter;
    }

    public void setChecked(boolean checked) {
      this.checked = checked;
    }

    public boolean isChecked() {
      return checked;
    }

    public ArgosTransmitter getTransmitter() {
      return transmitter;
    }
  }

}
