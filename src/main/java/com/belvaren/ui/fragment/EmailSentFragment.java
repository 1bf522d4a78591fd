/*
 * Lists email with status 3 under loader 3, reusing the outbox's detail intent and empty text. In
 * the Thorium build, the outbox shows these same rows.
 */
package com.belvaren.ui.fragment;

import com.belvaren.db.contract.EmailContract;

public class EmailSentFragment extends EmailOutboxFragment {

	@Override
	protected int getLoaderId() {
		return 3;
	}
    
	
	
	@Override
	protected androidx.loader.content.CursorLoader createLoader() {
		return new androidx.loader.content.CursorLoader(getActivity(),
				EmailContract.EmailEntry.CONTENT_URI, null,
				"EMAIL_STATUS"
				+ " IN (?)",
				new String[] { String.valueOf(3) },
				"EMAIL_DATE DESC");
	}
}
