/*
 * Binds the activity's flat list of TransmitterItems to a RecyclerView with two kinds of row:
 * account headers, marked by a null transmitter, and transmitter rows showing id, description,
 * color and an edit button. getItemViewType picks the kind, onCreateViewHolder inflates the
 * matching layout and onBindViewHolder fills it. Edit taps go through EditClickListener to
 * editListener, which the activity implements.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren_marlin.R;

import java.util.ArrayList;

public class TransmitterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and tested in onCreateViewHolder and onBindViewHolder to pick
     * the layout and holder class.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM   = 1;

    /**
     * Package-visible so EditClickListener can call it.
     */
    TransmitterListAdapter.OnEditRequestListener            editListener;
    private Context                                         context;
    /**
     * The list passed in, headers included; the adapter does not sort or change it.
     */
    private ArrayList<TransmitterItem>                      transmitters;

    public TransmitterListAdapter(Context context,
                                  ArrayList<TransmitterItem> transmitters,
                                  OnEditRequestListener editListener) {
        this.context = context;
        this.transmitters = transmitters;
        this.editListener = editListener;
    }

    @Override
    public int getItemCount() {
        return transmitters.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_argos_manage_transmitter_header, parent, false);
            return new HeaderViewHolder(rowView);
        }
        else {
            View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_argos_manage_transmitter, parent, false);
            return new ItemViewHolder(rowView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null transmitter is the header marker set by addTransmitterHeaders.
        if (transmitters.get(position).getTransmitter() == null) {
            return VIEW_TYPE_HEADER;
        }
        else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        TransmitterItem item = transmitters.get(position);

        if (type == VIEW_TYPE_HEADER) {
            // The cast holds because RecyclerView creates each holder with the view type that
            // getItemViewType gives for this position.
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.title.setText(item.getAccount().getName());
        }
        else if (type == VIEW_TYPE_ITEM) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // The field named accountId shows the transmitter id here.
            itemViewHolder.accountId.setText(item.getTransmitter().getTransmitterId());
            itemViewHolder.displayName.setText(item.getTransmitter().getDescription());
            // A new listener on each bind ties a recycled row's button to the item now at this
            // position.
            itemViewHolder.editButton.setOnClickListener(new EditClickListener(this, item));
            itemViewHolder.colorIndicator.setBackgroundColor(item.getTransmitter().getColor());
        }
    }

    /**
     * Holds the header row's account name view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.argos_manage_transmitters_item_header_account_name);
        }
    }

    /**
     * Looks up the row views once, so binding does not search the view tree again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView        displayName;
        TextView        accountId;
        ImageButton     editButton;
        View            colorIndicator;

        public ItemViewHolder(View itemView) {
            super(itemView);
            accountId = itemView.findViewById(R.id.argos_manage_transmitters_item_argos_id);
            displayName = itemView.findViewById(R.id.argos_manage_transmitters_item_display_name);
            colorIndicator = itemView.findViewById(R.id.argos_manage_transmitters_item_color_indicator);
            editButton = itemView.findViewById(R.id.argos_manage_transmitters_item_edit);
        }
    }

    interface OnEditRequestListener {
        void onEditRequested(ArgosTransmitter transmitter);
    }
}
