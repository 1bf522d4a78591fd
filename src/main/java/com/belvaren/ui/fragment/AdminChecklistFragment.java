/*
 * Shows a dialog whose view holds a single list, filled by a ChecklistAdapter built on the host
 * activity and titled from a string resource.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belvaren.ui.adapter.ChecklistAdapter;
import com.belvaren_marlin.R;

public class AdminChecklistFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_adminconsole_checklist,
				container, false);
		// getDialog() returns null unless this fragment is shown as a dialog, so embedding it as a
		// plain fragment would fail at this line.
		getDialog().setTitle(getString(R.string.admin_category_checklist));
		ListView listview = (ListView) rootView.findViewById(R.id.checklist);
		FragmentActivity fragmentActivity = getActivity();
		listview.setAdapter(new ChecklistAdapter(fragmentActivity));


		return rootView;
	}

}
