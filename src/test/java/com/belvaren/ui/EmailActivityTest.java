package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.belvaren.ui.fragment.EmailDraftsFragment;
import com.belvaren.ui.fragment.EmailInboxFragment;
import com.belvaren.ui.fragment.EmailOutboxFragment;
import com.belvaren.ui.fragment.EmailSentFragment;
import com.belvaren_marlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the e-mail screen, opened as Home's e-mail button opens it, reaches its four boxes. */
@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

    @Test
    public void navigationList_reachesInboxOutboxDraftsAndSent() {
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmailActivity.class)).setup().get();
        ActionBar bar = email.getSupportActionBar();
        assertEquals(4, bar.getNavigationItemCount());

        Class<?>[] boxes = {EmailInboxFragment.class, EmailOutboxFragment.class, EmailDraftsFragment.class,
                EmailSentFragment.class};
        for (int i = boxes.length - 1; i >= 0; i--) {
            bar.setSelectedNavigationItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = email.getSupportFragmentManager().findFragmentById(R.id.root_activity_email);
            assertEquals(boxes[i], shown.getClass());
        }
    }
}
