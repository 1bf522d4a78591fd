package com.belvaren.ui.fragment;

import com.belvaren.db.contract.EmailContract;

public class EmailSentFragment extends EmailOutboxFragment {

	@Override
	protected int getMailboxType() {
		// Mailbox type 3 is the sent list.
		return 3;
	}
    
	
	
	@Override
	protected b.o.b.b_2 createLoader() {
		// The query is limited to status 3, newest first.
		return new b.o.b.b_2(getActivity(),
				EmailContract.EmailEntry.CONTENT_URI, null,
				"EMAIL_STATUS"
				+ " IN (?, ?)",
				new String[] { String.valueOf(3) },
				"EMAIL_DATE DESC");
	}
}
