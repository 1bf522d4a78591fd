/*
 * Adapts a list of email messages to list rows and keeps a list of selected row ids for
 * multi-select while in edit mode. The mode number picks what each row shows: modes 1 and 2 show
 * the sorted recipient list instead of the sender, mode 1 adds a send-status icon, and modes 1 and
 * 3 add a network label when the row has that view. toggleSelection and toggleSelectAll change the
 * selection and redraw, and the SelectionListener hears whether every row is now selected.
 * setSelectionMode shows or hides the checkboxes and clears the selection when hiding them.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iridium.model.NetworkType;

import com.belvaren.contact.model.EmailMessage;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.ActivationUtils;
import com.belvaren.util.CommaListUtils;
import com.belvaren_marlin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EmailSettingsFragment extends ArrayAdapter<EmailMessage> {
	final static String TAG = "EmailSettingsFragment";

	private List<EmailMessage> emails;
	/**
	 * Row ids of the checked emails; getSelectedIds returns this same list, not a copy.
	 */
	private List<Long> selectedIds;
	private boolean editable;
	private SelectionListener listener;
	/**
	 * Display mode; only 1, 2 and 3 change getView, and any other value shows the sender with no
	 * status icon or network label.
	 */
	private int mode;

	public EmailSettingsFragment(@NonNull Context context,
								 @NonNull List<EmailMessage> emails,
								 List<Long> selectedIds,
								 int mode,
								 boolean editMode,
								 SelectionListener listener) {
		super(context, R.layout.item_list_email, emails);

		this.emails = emails;
		this.selectedIds = selectedIds;
		this.mode = mode;
		this.editable = editMode;
		this.listener = listener;
	}

	/**
	 * Looks up the network entry for the message's date and session, and falls back to the short
	 * not-available string when none is found.
	 */
	private String getNetworkLabel(@NonNull EmailMessage email) {
		NetworkType networkType = ActivationUtils.getCurrentEntry(
				email.getDate(),
				email.getSession());

		if (networkType != null) {
			return networkType.getLabel();
		} else {
			return getContext().getString(R.string.not_available_short);
		}
	}

	/**
	 * Compares counts only, so it relies on selectedIds holding no ids outside the current list;
	 * with 4 emails and 4 ids it is true, and with no emails and no ids it is also true.
	 */
	private boolean isAllSelected() {
		return selectedIds.size() == emails.size();
	}

	public List<Long> getSelectedIds() {
		return selectedIds;
	}

	/**
	 * Turns a partial or empty selection into a full one and a full one into none: with 2 of 5
	 * selected it fills in all 5 ids, and with 5 of 5 it clears them.
	 */
	public void toggleSelectAll() {
		boolean selected = !isAllSelected();

		selectedIds.clear();
		if (selected) {
			for (EmailMessage email: emails) {
				selectedIds.add(email.getRowId());
			}
		}

		listener.onSelectionChanged(selected);
		notifyDataSetChanged();
	}

	@Override
	public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		LayoutInflater inflater;
		EmailMessage entry;

		View rowView = convertView;
		LinearLayout sendProgressWrapper;

		StyleableTextView txtUsername;
		StyleableTextView txtSubject;
		StyleableTextView txtDate;
		StyleableTextView txtChannel;

		CheckBox chkDeleteEmailItem;

		// Inflates only when there is no recycled row to reuse; the lookups below run on every
		// call because a reused row may still show another message.
		if (rowView == null) {
			inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.item_list_email, parent, false);
		}

		sendProgressWrapper = (LinearLayout) rowView.findViewById(R.id.linearLayout_item_list_email_outbox_emailStatus);
		txtUsername = (StyleableTextView) rowView.findViewById(R.id.txt_item_list_email_userName);
		txtSubject = (StyleableTextView) rowView.findViewById(R.id.txt_item_list_email_emailSubject);
		txtDate = (StyleableTextView) rowView.findViewById(R.id.txt_item_list_email_emailDate);
		txtChannel = (StyleableTextView) rowView.findViewById(R.id.txt_item_list_email_channel);
		chkDeleteEmailItem = (CheckBox) rowView.findViewById(R.id.checkbox_delete_email_item);

		entry = getItem(position);

		if (mode == 2 || mode == 1){
			txtUsername.setText(CommaListUtils.sortNames(getContext(), entry.getToText()));
		} else {
			txtUsername.setText(entry.getFrom());
		}

		// status icon for outbox only
		if (mode == 1) {
			showSendStatus(sendProgressWrapper, entry.getStatus());
		} else {
			sendProgressWrapper.setVisibility(View.GONE);
		}

		txtSubject.setText(entry.getSubject());
		txtDate.setText(formatDateTime(entry.getDate()));

		if ((mode == 1 || mode == 3) && txtChannel != null) {
			txtChannel.setText(getNetworkLabel(entry));
		}

		if (editable) {
			chkDeleteEmailItem.setVisibility(View.VISIBLE);
			// Detaches the old listener first so that setChecked on a recycled row does not report
			// a change for the message the row showed before.
			chkDeleteEmailItem.setOnCheckedChangeListener(null);
			chkDeleteEmailItem.setChecked(selectedIds.contains(entry.getRowId()));
			chkDeleteEmailItem.setOnCheckedChangeListener(new EmailCheckedListener(this, entry, position));

			// Reports the all-selected state on every bind in edit mode, so the listener hears the
			// current state after each redraw.
			if (listener != null) {
				listener.onSelectionChanged(isAllSelected());
			}
		} else {
			chkDeleteEmailItem.setVisibility(View.GONE);
		}

		return rowView;
	}

	/**
	 * Clears only when the current list has items, then appends the new ones through ArrayAdapter,
	 * which notifies the list by default.
	 */
	public void setEmails(List<EmailMessage> emails) {
		if (this.emails != null && this.emails.size() > 0) {
			this.clear();
		}
		this.addAll(emails);
	}

	/**
	 * Does not redraw; the checkboxes update only on the next notifyDataSetChanged.
	 */
	public void clearSelection() {
		selectedIds.clear();
	}

	private void showSendStatus(LinearLayout wrapper, int status) {
		wrapper.setVisibility(View.VISIBLE);
		ProgressBar progress = (ProgressBar)wrapper.findViewById(R.id.progressBar_item_list_email_outbox_sending);
		ImageView status_icon = (ImageView) wrapper.findViewById(R.id.img_item_list_email_outbox_sent);

		// Status 3 shows the checkmark and 5 the clear icon; any other value hides the icon and
		// shows the progress bar.
		if (status == 3) {
			status_icon.setImageResource(R.drawable.btn_checkmark);
			status_icon.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		} else if (status == 5) {
			status_icon.setImageResource(R.drawable.ic_clear_grey_24dp);
			status_icon.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		} else {
			status_icon.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds the id only when selecting a row that is not yet selected; every other case removes it.
	 * The listener fires only when the all-selected state flips: with 3 emails and 2 ids,
	 * selecting the third goes from false to true and fires once.
	 */
	void updateSelection(boolean selected, EmailMessage item) {
		long id = item.getRowId();
		boolean wasSelected = isAllSelected();

		if (selected && !selectedIds.contains(id)) {
			selectedIds.add(id);
		} else {
			selectedIds.remove(id);
		}

		boolean isSelected = isAllSelected();
		if (wasSelected != isSelected) {
			if (listener != null) {
				listener.onSelectionChanged(isSelected);
			}
		}
	}

	/**
	 * Flips the item's membership and redraws so its checkbox matches.
	 */
	public void toggleSelection(EmailMessage item) {
		boolean selected = !selectedIds.contains(item.getRowId());

		updateSelection(selected, item);
		notifyDataSetChanged();
	}

	/**
	 * Leaving edit mode drops the whole selection before redrawing.
	 */
	public void setSelectionMode(boolean enabled) {
		editable = enabled;
		if (!editable) {
			selectedIds.clear();
		}
		notifyDataSetChanged();
	}

	// short date (four-digit year, two-digit month and day), a newline, then the short time
	private String formatDateTime(long timestamp) {
		Locale locale = Locale.getDefault();
		DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
		DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);

		// Only a SimpleDateFormat exposes a pattern to rewrite: M/d/yy becomes M/d/yyyy, then
		// M/dd/yyyy, then MM/dd/yyyy. Other DateFormat types keep the locale's default.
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

		String date = dateFormat.format(timestamp);
		String time = timeFormat.format(timestamp);

		return String.format("%s\n%s", date, time);
	}

	public interface SelectionListener {
		void onSelectionChanged(boolean allSelected);
	}
}
