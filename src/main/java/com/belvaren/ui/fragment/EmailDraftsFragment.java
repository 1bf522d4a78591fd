/*
 * Drafts list: it loads rows whose EMAIL_STATUS is 1, newest EMAIL_DATE first, and opens a tapped
 * draft in the compose activity with the draft action and that email's URI.
 */
package com.belvaren.ui.fragment;

import android.content.Intent;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.belvaren.db.contract.EmailContract;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren_marlin.R;

public class EmailDraftsFragment extends BaseEmailListFragment {


    @Override
    protected int getLoaderId() {
        // The base class registers its loader under this id and also passes it to the adapter.
        return 2;
    }

    @Override
    protected Intent buildDetailIntent(Uri.Builder builder){
        return new Intent(
                "INTENT_ACTION_EMAIL_COMPOSE_DRAFT",
                builder.build(),
                getActivity(),
                EmailComposeActivity.class
        );
    }

    @Override
    public CursorLoader createLoader(){
        return new CursorLoader(
                getActivity(),
                EmailContract.EmailEntry.CONTENT_URI,
                null,
                "EMAIL_STATUS = ?",
                new String[] {String.valueOf(1)},
                "EMAIL_DATE DESC");

    }

    @Override
    protected int getEmptyTextResId(){
        return R.string.email_drafts_empty;
    }
}
