/*
 * Binds each account item to a list row showing its name, last sync date and status message, and
 * routes the row's edit, sync and purge buttons to an AccountActionListener. Each bind builds
 * fresh click listeners that hold the adapter and the item, and they call the adapter's listener
 * field. The date and message colors and the progress bar depend on the sync record's status, and
 * a network label, when present, is appended to the message. Rows are recycled, so every bind
 * resets the views that an earlier item may have changed.
 */
package com.belvaren.map.argos.settings.accounts.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.map.argos.util.ArgosDateFormat;
import com.belvaren_marlin.R;

import java.util.ArrayList;

import app.iridium.model.NetworkType;

public class ArgosAccountsAdapter extends RecyclerView.Adapter<ArgosAccountsAdapter.ViewHolder> {

	/**
	 * Implemented by the hosting screen. Each method receives the part of the item it acts on: the
	 * transmitter for edit and purge, and the sync record for sync.
	 */
	interface AccountActionListener {
		void onEditAccount(TransmitterRef account);
		void onSyncAccount(ArgosSyncAccount account);
		void onPurgeAccount(TransmitterRef account);
	}

	private ArrayList<ArgosAccountItem> items;
	private Context context;
	/**
	 * Package-private so the click listener classes can reach it through the adapter.
	 */
	AccountActionListener listener;

	public ArgosAccountsAdapter(Context context, ArrayList<ArgosAccountItem> items, AccountActionListener listener) {
		this.context = context;
		// The list is stored as given, and the row count and bindings read it directly.
		this.items = items;
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final ArgosAccountItem item = items.get(position);
		holder.nameView.setText(item.getAccount().getName());
		holder.editButton.setOnClickListener(new EditClickListener(this, item));
		holder.syncButton.setOnClickListener(new SyncClickListener(this, item));
		holder.purgeButton.setOnClickListener(new PurgeClickListener(this, item));
		// Hidden by default, and only statuses 0 and 3 turn it back on, so a recycled row never
		// keeps a spinner from another item.
		holder.progressBar.setVisibility(View.GONE);

		// Without a sync record the date reads not available and the colors saved in the holder
		// are restored, which undoes any status color left by an earlier item.
		if (item.getSync() == null) {
			holder.lastSyncDateView.setText(R.string.not_available_short);
			holder.lastSyncDateView.setTextColor(holder.defaultDateColors);
			holder.lastSyncMessageView.setText("");
			holder.lastSyncMessageView.setTextColor(holder.defaultMessageColors);
			// Hidden because there is no sync record to hand to onSyncAccount.
			holder.syncButton.setVisibility(View.GONE);
		} else {
			holder.syncButton.setVisibility(View.VISIBLE);
			// Statuses 0 and 3 show the start date in orange with a spinner, 1 shows the end date
			// in green, and 2 and 4 show the end date in red.
			switch (item.getSync().getStatus()) {
				case 0:
				case 3:
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.lastSyncDateView.setText(ArgosDateFormat.formatDate(item.getSync().getStartDate()));
					if (item.getSync().getStatus() == 0) {
						holder.lastSyncMessageView.setText(R.string.argos_manage_accounts_synchronization_pending);
					} else {
						holder.lastSyncMessageView.setText(R.string.argos_manage_accounts_synchronization_transferring);
					}
					holder.lastSyncDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_orange));
					holder.lastSyncMessageView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_orange));
					break;
				case 1:
					holder.lastSyncMessageView.setText(R.string.argos_manage_accounts_synchronization_completed);
					holder.lastSyncDateView.setText(ArgosDateFormat.formatDate(item.getSync().getEndDate()));
					holder.lastSyncDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_green));
					holder.lastSyncMessageView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_green));
					break;
				case 2:
					// A message carried by the record takes precedence over the generic failure
					// text.
					if (item.getSync().getMessage() != null) {
						holder.lastSyncMessageView.setText(item.getSync().getMessage());
					} else {
						holder.lastSyncMessageView.setText(R.string.argos_manage_accounts_synchronization_failed);
					}
					holder.lastSyncDateView.setText(ArgosDateFormat.formatDate(item.getSync().getEndDate()));
					holder.lastSyncDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_red));
					holder.lastSyncMessageView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_red));
					break;
				case 4:
					holder.lastSyncMessageView.setText(R.string.argos_manage_accounts_synchronization_canceled);
					holder.lastSyncDateView.setText(ArgosDateFormat.formatDate(item.getSync().getEndDate()));
					holder.lastSyncDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_red));
					holder.lastSyncMessageView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.solid_red));
					break;
			}

			// Runs after the switch because it builds on the text just set. For example, a
			// completed message becomes that message followed by the label in parentheses.
			NetworkType syncState = item.getSync().getSyncState();
			if (syncState != null) {
				holder.lastSyncMessageView.setText(holder.lastSyncMessageView.getText() + " (" + syncState.getLabel() + ")");
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false, because RecyclerView adds the row to the parent
		// itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_argos_manage_account, parent, false);
		return new ViewHolder(itemView);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		TextView lastSyncDateView;
		TextView lastSyncMessageView;
		ImageButton editButton;
		ImageButton syncButton;
		ImageButton purgeButton;

		ProgressBar progressBar;

		/**
		 * The layout's own colors, kept so that a row without a sync record can drop a status
		 * color set during an earlier bind.
		 */
		ColorStateList defaultDateColors;
		ColorStateList defaultMessageColors;


		public ViewHolder(View itemView) {
			super(itemView);

			nameView = itemView.findViewById(R.id.argos_manage_accounts_item_name);
			lastSyncDateView = itemView.findViewById(R.id.argos_manage_accounts_item_last_sync_date);
			lastSyncMessageView = itemView.findViewById(R.id.argos_manage_accounts_item_last_sync_message);
			editButton = itemView.findViewById(R.id.argos_manage_accounts_item_edit);
			syncButton = itemView.findViewById(R.id.argos_manage_accounts_item_sync);
			purgeButton = itemView.findViewById(R.id.argos_manage_accounts_item_purge);
			progressBar = itemView.findViewById(R.id.argos_manage_accounts_item_progress_bar);
			// Read here, before any bind recolors the views, so they hold the layout's own colors.
			defaultDateColors = lastSyncDateView.getTextColors();
			defaultMessageColors = lastSyncMessageView.getTextColors();
		}

	}

}
