/*
 * Lists outgoing email as loader 1 and opens items in EmailDetailActivity. Which statuses count
 * depends on the build: the Thorium build also includes status 3.
 */
package com.belvaren.ui.fragment;

import android.content.Intent;
import android.net.Uri;

import com.belvaren.db.contract.EmailContract;
import com.belvaren.ui.EmailDetailActivity;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

public class EmailOutboxFragment extends BaseEmailListFragment {

    /**
     * The order and length must match the placeholders built in createLoader: three here, and two
     * in STATUSES.
     */
    private static final String[ ] STATUSES_WITH_ARCHIVED = {
            String.valueOf(2),
            String.valueOf(3),
            String.valueOf(5)
    };

    private static final String[ ] STATUSES = {
            String.valueOf(2),
            String.valueOf(5)
    };

    @Override
    protected Intent buildDetailIntent(Uri.Builder builder) {
        // Unlike the inbox, this adds no status extra.
        return new Intent("INTENT_ACTION_EMAIL_VIEW", builder.build(),
                getActivity(), EmailDetailActivity.class);
    }

    @Override
    protected int getLoaderId() {
        return 1;
    }

    @Override
    protected androidx.loader.content.CursorLoader createLoader() {
        // isThoriumBuild is read twice, and both reads must agree for the placeholder count to
        // match the argument array, for example three ? marks with three statuses.
        String selection = "EMAIL_STATUS" + (DialogUtils.isThoriumBuild() ? " IN (?, ?, ?)" : " IN (?, ?)");
        String[ ] selectionArgs = DialogUtils.isThoriumBuild() ?
                STATUSES_WITH_ARCHIVED :
                STATUSES;

        return new androidx.loader.content.CursorLoader(
                getActivity(),
                EmailContract.EmailEntry.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "EMAIL_DATE DESC"
        );
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.email_outbox_empty;
    }
}
