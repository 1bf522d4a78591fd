/*
 * Shows the email inbox, extending BaseEmailListFragment with loader 0, a query for status 0 or 4
 * newest first, and its own item click. A click turns the row's database id into a content URI and
 * builds the detail intent, which also refreshes the email notification. It then cancels the email
 * through EmailDbUtil and starts EmailDetailActivity. On resume, a two-tip tutorial appears once,
 * after which its preference is cleared.
 */
package com.belvaren.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.db.contract.EmailContract;
import com.belvaren.alert.db.EmailDbUtil;
import com.belvaren.contact.model.EmailMessage;
import com.belvaren.settings.FormSetting;
import com.belvaren.log.AppLogger;
import com.belvaren.tutorial.Tip;
import com.belvaren.tutorial.TipsDialog;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.ui.EmailDetailActivity;
import com.belvaren.util.NotificationHelper;
import com.belvaren_marlin.R;

public class EmailInboxFragment extends BaseEmailListFragment {

    private static final String TAG = "EmailInboxFragment";

    public static final String EXTRA_EMAIL_STATUS_KEY = "EXTRA_EMAIL_STATUS";

    /**
     * The two tips point at the new-mail and address-book menu items.
     */
    private void showTutorials() {
        new TipsDialog.TipsDialogBuilder(this)
                .addTip(new Tip.TipBuilder()
                        .setOffsetX(R.id.menuItem_email_inbox_new)
                        .setTargetId(R.layout.tips_new_mail))
                .addTip(new Tip.TipBuilder()
                        .setOffsetX(R.id.menuItem_open_address_book)
                        .setTargetId(R.layout.tips_address_book)
                )
                .build()
                .showFromActivity();
    }

    /**
     * Updates the email notification from the count of type-zero tasks. A count of zero cancels
     * the notification; any other count is shown, but only while the EMAIL form setting is
     * enabled.
     */
    private void showReviewPrompt() {
        // Returns early when the fragment is detached, since both the count and the notification
        // helper need a context.
        if(getActivity() == null) {
            return;
        }

        FragmentActivity context = getActivity();
        int pendingCompletionCount = CmdbUtils.countTasksTypeZero(getActivity());
        NotificationHelper notificationHelper = new NotificationHelper(context);
        if(pendingCompletionCount == 0) {
            notificationHelper.cancelEmailNotification();
        } else {
            if(FormSetting.EMAIL.isEnabled()) {
                notificationHelper.showEmailNotification(pendingCompletionCount);
            }
        }
    }

    @Override
    protected Intent buildDetailIntent(Uri.Builder builder) {
        // Looked up from the row URI; the result may be null.
        EmailMessage message = EmailDbUtil.getEmailByUri(getActivity(), builder.build());
        showReviewPrompt();

        Intent intent = new Intent(
                "INTENT_ACTION_EMAIL_VIEW", builder.build(),
                getActivity(), EmailDetailActivity.class
        );
        // True only when the message exists and has status 4; a missing record gives false.
        intent.putExtra(EXTRA_EMAIL_STATUS_KEY, (message != null && message.getStatus() == 4));
        return intent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions index the emails list inherited from the base class, so that list must match
        // the adapter's order.
        long dbId = emails.get(position).getRowId();
        AppLogger.debug(TAG, "Clicked on pos: " + position + " id: " + dbId);

        Uri.Builder builder = EmailContract.EmailEntry.CONTENT_URI.buildUpon();
        builder.appendPath(String.valueOf(dbId));
        // The intent is built before cancelEmail, so its status extra reflects the record as it
        // was at the click.
        Intent intent = buildDetailIntent(builder);
        EmailDbUtil.cancelEmail(getActivity(), dbId);

        getActivity().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        TutorialPrefs tutorialPrefs = new TutorialPrefs(getActivity().getApplicationContext());
        // Shown only once: the preference is cleared right after, so later resumes skip the
        // tutorial.
        if(tutorialPrefs.shouldShowInboxTutorialDefault()) {
            showTutorials();
            tutorialPrefs.setInboxTutorial(false);
        }
    }

    @Override
    protected int getLoaderId() {
        return 0;
    }

    @Override
    protected androidx.loader.content.CursorLoader createLoader() {
        // Matches statuses 0 and 4, newest first; 4 is the same status that sets the detail extra
        // to true.
        return new androidx.loader.content.CursorLoader(
                getActivity(),
                EmailContract.EmailEntry.CONTENT_URI,
                null,
                "EMAIL_STATUS = ? OR EMAIL_STATUS = ?",
                new String[]{String.valueOf(0), String.valueOf(4)},
                "EMAIL_DATE DESC"
        );
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.email_inbox_empty;
    }
}
