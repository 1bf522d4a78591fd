package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.util.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J31: the notification of a processed form opens the output viewer, which shows the output text.
 */
@RunWith(RobolectricTestRunner.class)
public class FormProcessingOutputActivityTest {

    @Test
    public void processedFormNotificationOpensTheOutput() {
        Application app = RuntimeEnvironment.getApplication();
        new NotificationHelper(app).showFormProcessedNotification("Catch report: 12 fish", 5, 2);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FormProcessingOutputActivity.class.getName(), intent.getComponent().getClassName());

        FormProcessingOutputActivity activity =
                Robolectric.buildActivity(FormProcessingOutputActivity.class, intent).setup().get();
        TextView output = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Catch report: 12 fish", output.getText().toString());
    }
}
