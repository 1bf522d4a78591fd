/*
 * Builds and posts the app's notifications: weather, Marlin weather, email, form, Argos and data
 * consumption. It also builds the FES and foreground-service notifications and returns them to the
 * caller without posting them. Each method first registers its channel through
 * createChannelFromResources, then builds with NotificationCompat and posts under an id. The fixed
 * ids make a new post replace the previous one of the same kind. Form notifications use 100 plus a
 * number from the caller, so the two form methods share that id range.
 */
package com.belvaren.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.marlinweather.MarlinWeatherActivity;
import com.belvaren.ui.EmailActivity;
import com.belvaren.ui.FormProcessingOutputActivity;
import com.belvaren.ui.MapActivity;
import com.belvaren.ui.WeatherActivity;
import com.belvaren_marlin.R;

public class NotificationHelper {

    /**
     * Channel ids. A channel must exist on Android O and later before a notification posted to it
     * is shown.
     */
    public static final String WEATHER_CHANNEL_ID = "com.belvaren_marlin.WEATHER";
    public static final String SERVICE_CHANNEL_ID = "com.belvaren_marlin.SERVICE";
    public static final String EMAIL_CHANNEL_ID = "com.belvaren_marlin.EMAIL";
    private static final String FORM_CHANNEL_ID = "com.belvaren_marlin.FORM";
    private static final String ARGOS_CHANNEL_ID = "com.belvaren_marlin.ARGOS";
    public static final String FES_CHANNEL_ID = "com.belvaren_marlin.FES";
    private static final String DATA_CONSUMPTION_CHANNEL_ID = "com.belvaren_marlin.DATA_CONSUMPTION";

    /**
     * Notification ids. Posting again with the same id replaces the visible notification instead
     * of adding one.
     */
    private static final int EMAIL_NOTIFICATION_ID = 0;
    private static final int WEATHER_NOTIFICATION_ID = 1;
    private static final int MARLIN_WEATHER_NOTIFICATION_ID = 2;
    private static final int ARGOS_NOTIFICATION_ID = 4;
    private static final int DATA_CONSUMPTION_NOTIFICATION_ID = 5;
    /**
     * Added to a caller's number: nameIds or armNumber 7 gives id 107, so the too-long and
     * processed notifications for the same number replace each other.
     */
    private static final int FORM_NOTIFICATION_ID_OFFSET = 100;
    public static final int FORM_PROCESSED_NOTIFICATION_ID = 200;
    public static final int FES_NOTIFICATION_ID = 333;
    /**
     * Fetched once in the constructor and shared by every show and cancel method; the stored
     * context also supplies strings, resources and intents.
     */
    private final NotificationManager notificationManager;
    private final Context context;

    public NotificationHelper(@NonNull Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Resolves both string resources first, so createChannel receives plain text.
     */
    public static void createChannelFromResources(Context context, String channelId, @StringRes int name, @StringRes int description) {
        String n = context.getString(name);
        String d = context.getString(description);
        createChannel(context, channelId, n, d);
    }

    /**
     * Shows the weather notification
     */
    public void showWeatherNotification(int numWarnings) {
        final String CHANNEL_ID = WEATHER_CHANNEL_ID;

        final Class activityToLaunch = WeatherActivity.class;
        // False means createActivityIntent adds no SINGLE_TOP flag.
        final boolean goToActivity = false;

        // The channel is registered before building, so the post below is not dropped on Android O
        // and later.
        createChannelFromResources(context, CHANNEL_ID, R.string.weather_channel_name, R.string.weather_channel_description);

        //what happens when the notification is clicked
        final PendingIntent contentIntent = createActivityIntent(activityToLaunch, goToActivity);

        // Auto-cancel removes the notification when tapped; the default notification sound is
        // played.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setContentTitle(getString(R.string.notification_weather_title))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Counts above one use the formatted plural text, for example 3 gives the multiple text
        // with 3. Zero, one and negative counts all use the single text.
        if (numWarnings > 1) {
            notificationBuilder.setContentText(getFormattedString(
                    R.string.notification_weather_multiple_text,
                    numWarnings));
        } else {
            notificationBuilder.setContentText(getString(R.string.notification_weather_single_text));
        }

        // The fixed id replaces any weather notification still showing.
        notificationManager.notify(WEATHER_NOTIFICATION_ID, notificationBuilder.build());
    }

    @NonNull
    private String getString(@StringRes int resId) {
        return context.getString(resId);
    }

    /**
     * Cancels email notification
     */
    public void cancelEmailNotification() {
        // Removes only the notification posted under this fixed id.
        notificationManager.cancel(EMAIL_NOTIFICATION_ID);
    }

    /**
     * Cancels Marlin weather notification
     */
    public void cancelMarlinWeatherNotification() {
        notificationManager.cancel(MARLIN_WEATHER_NOTIFICATION_ID);
    }

    /**
     * Cancels weather notification
     */
    public void cancelWeatherNotification() {
        notificationManager.cancel(WEATHER_NOTIFICATION_ID);
    }

    @NonNull
    private Resources getResources() {
        return this.context.getResources();
    }

    /**
     * Shows Marlin weather notification
     */
    public void showMarlinWeatherNotification() {
        // Uses the weather channel but its own id 2, so it can show beside the regular weather
        // notification; no sound is set.
        final String CHANNEL_ID = WEATHER_CHANNEL_ID;

        final Class activityToLaunch = MarlinWeatherActivity.class;
        final boolean goToActivity = false;

        createChannelFromResources(context, CHANNEL_ID, R.string.weather_channel_name, R.string.weather_channel_description);

        //what happens when the notification is clicked
        final PendingIntent contentIntent = createActivityIntent(activityToLaunch, goToActivity);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setContentTitle(getString(R.string.notification_marlin_weather_title))
                .setAutoCancel(true)
                .setContentText(getString(R.string.notification_weather_single_text))
                .setContentIntent(contentIntent);

        notificationManager.notify(MARLIN_WEATHER_NOTIFICATION_ID, notificationBuilder.build());
    }

    //important: must call this before trying to display a notification
    //before this call, the channel is virtually invisible and
    //the notification from display will not be displayed
    public static void createChannel(Context context,
                               String channelId,
                               String channelName,
                               String channelDescription) {

        //required for Android O and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On versions before O this block is skipped and channels do not apply. If the id
            // already exists, the platform keeps the channel and only updates its name and
            // description, so calling this before each post is allowed.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates the email notification
     */
    public void showEmailNotification(int numEmails) {
        final String CHANNEL_ID = EMAIL_CHANNEL_ID;

        final Class activityToLaunch = EmailActivity.class;
        // True makes the intent SINGLE_TOP, so an EmailActivity already on top is reused instead
        // of stacked.
        final boolean goToActivity = true;

        createChannelFromResources(context, CHANNEL_ID, R.string.email_channel_name, R.string.email_channel_description);

        //what happens when the notification is clicked
        final PendingIntent contentIntent = createActivityIntent(activityToLaunch, goToActivity);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setContentTitle(getString(R.string.notification_email_title))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Same count rule as the weather notification.
        if (numEmails > 1) {
            notificationBuilder.setContentText(getFormattedString(
                    R.string.notification_email_multiple_text,
                    numEmails));
        } else {
            notificationBuilder.setContentText(getString(R.string.notification_email_single_text));
        }

        notificationManager.notify(EMAIL_NOTIFICATION_ID, notificationBuilder.build());
    }

    @NonNull
    public Notification createFesNotification() {
        // Built and returned but not posted here, with no auto-cancel and no content intent; the
        // caller decides how to show it.
        final String CHANNEL_ID = FES_CHANNEL_ID;

        //notification channel is supported in
        //Android version O and higher
        createChannelFromResources(context, CHANNEL_ID, R.string.fes_channel_name, R.string.fes_channel_description);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.clsa_ic_launcher))
                .setContentText(getString(R.string.notification_fes_message))
                .setContentTitle(getString(R.string.notification_fes_title));

        return builder.build();
    }

    /**
     * Shows a notification that the given form is too long
     *
     * @return Unique notification id for this form
     */
    public int showFormTooLongNotification(@NonNull String title, int nameIds) {
        final String CHANNEL_ID = FORM_CHANNEL_ID;

        // Neither auto-cancel nor a content intent is set, so a tap does not remove it; the caller
        // can cancel it with the returned id.
        createChannelFromResources(context, CHANNEL_ID, R.string.form_channel_name, R.string.form_channel_description);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setContentTitle(getFormattedString(R.string.notification_eform_too_long_title, title))
                .setAutoCancel(false)
                .setContentText(getString(R.string.notification_eform_too_long_message))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_eform_too_long_message)))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // For example, nameIds 3 gives 103, the same id showFormProcessedNotification uses for
        // armNumber 3.
        int id = FORM_NOTIFICATION_ID_OFFSET + nameIds;
        notificationManager.notify(id, builder.build());
        return id;
    }

    /**
     * Shows a new Argos record notification
     */
    public void showArgosNotification(@NonNull ArgosSyncRecord report) {
        final String CHANNEL_ID = ARGOS_CHANNEL_ID;

        String notificationTitle;
        String notificationMessage;

        // Status 2 selects the failure texts: the report's own message if present, otherwise a
        // default text holding the start date. Any other status gives the success text with the
        // start date.
        if (report.getStatus() == 2) {
            notificationTitle = getString(R.string.argos_search_notification_new_argos_report_failure);
            if (report.getMessage() == null) {
                notificationMessage = String.format(getString(R.string.argos_search_notification_content_failure), report.getStartDate().toString());
            } else {
                notificationMessage = report.getMessage();
            }
        } else {
            notificationTitle = getString(R.string.argos_search_notification_new_argos_report);
            notificationMessage = String.format(getString(R.string.argos_search_notification_content), report.getStartDate().toString());
        }

        createChannelFromResources(context, CHANNEL_ID, R.string.argos_channel_name, R.string.argos_channel_description);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_argos_white_notification)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MapActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(ARGOS_NOTIFICATION_ID, builder.build());
    }

    @NonNull
    public Notification createServiceNotification() {

        final String CHANNEL_ID = SERVICE_CHANNEL_ID;

        //notification channel is supported in
        //Android version O and higher
        createChannelFromResources(context, CHANNEL_ID, R.string.service_channel_name, R.string.service_channel_description);

        // The app's own launch intent. Clearing the package and setting NEW_TASK with
        // RESET_TASK_IF_NEEDED brings an existing app task forward, as a launcher tap does.
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .setPackage(null)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Flags 0 return any matching PendingIntent unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        String appName = getString(R.string.app_name);

        // Ongoing, so the user cannot swipe it away while it is shown.
        Notification note = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.clsa_ic_launcher))
                .setContentText(getFormattedString(R.string.notification_service_text, appName))
                .setContentTitle(getString(R.string.notification_service_title))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        //mark the notification as belonging to a foreground service
        note.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return note;
    }

    /**
     * Shows data consumption notification when warning level is reached or limit has been reached.
     */
    public void showDataConsumptionNotification(int consumedMb, int limitMb) {

        //create channel
        createChannelFromResources(context,
                DATA_CONSUMPTION_CHANNEL_ID,
                R.string.notification_channel_consumption_name,
                R.string.notification_channel_consumption_description);

        //create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DATA_CONSUMPTION_CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setContentTitle(getString(R.string.data_consumption_warning_data_limit))
                .setContentText(getFormattedString(R.string.data_consumption_warning_data_limit_reached, consumedMb, limitMb));

        // The fixed id replaces an earlier warning; no tap action is set, and the notification
        // stays until replaced or cancelled.
        notificationManager.notify(DATA_CONSUMPTION_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shows the notification on form completion
     * @param formName form output passed to {@link FormProcessingOutputActivity}
     * @param requestCode must be unique
     * @param armNumber added to the form notification id offset
     */
    public void showFormProcessedNotification(@NonNull String formName, int requestCode, int armNumber) {

        // Shares the offset with showFormTooLongNotification, so a matching number replaces that
        // notification.
        final int notificationId = FORM_NOTIFICATION_ID_OFFSET + armNumber;

        // Required on Android Oreo,
        // since notifications must have a channel to work
        // otherwise, they simply don't show up
        createChannelFromResources(context, FORM_CHANNEL_ID, R.string.form_channel_name, R.string.form_channel_description);

        //intent to process
        Intent notificationIntent = new Intent(context, FormProcessingOutputActivity.class);
        notificationIntent.putExtra("com.belvaren.ui.extras.EXTRA_FORM_OUTPUT", formName);
        // PendingIntents match on request code and intent, not extras. A distinct requestCode
        // therefore keeps each notification's formName; a reused one, under FLAG_UPDATE_CURRENT,
        // overwrites the earlier notification's extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FORM_CHANNEL_ID)
                .setSmallIcon(R.drawable.clsa_ic_launcher)
                .setContentTitle(getString(R.string.notification_form_processed_title))
                .setAutoCancel(true)
                .setContentText(getString(R.string.notification_form_processed_message))
                .setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
    }

    private PendingIntent createActivityIntent(Class<?> activityClass, boolean cancelCurrent) {
        Intent intent = new Intent(context, activityClass);
        if (cancelCurrent) {
            // SINGLE_TOP is the only change made by cancelCurrent; despite the name, no
            // PendingIntent flag is set.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Request code 0 and flags 0 mean an existing PendingIntent for the same activity and
        // flags is returned as it is.
        int requestCode = 0;
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }

    @NonNull
    private String getFormattedString(@StringRes int resId, Object... formatArgs) {
        // The format arguments fill the resource's placeholders in order, such as the count or the
        // consumed and limit values.
        return context.getString(resId, formatArgs);
    }

}
