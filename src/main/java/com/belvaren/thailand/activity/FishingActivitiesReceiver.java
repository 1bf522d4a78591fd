/*
 * Receives local broadcasts from the fishing activities service and acts on the payload name
 * stored inside the extra bundle. UI work is wrapped in small Runnable tasks and posted with
 * runOnUiThread. A thorium status update is first stored on the activity's static instance. A
 * completed request carries the event type whose animation is cleared. A service-started message
 * hands the running service to the activity and turns off its idle shutdown. Every message is
 * dropped while no activity instance exists.
 */
package com.belvaren.thailand.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belvaren.thailand.service.FishingActivitiesService;
import com.belvaren_marlin.R;

class FishingActivitiesReceiver extends BroadcastReceiver {
    final FishingActivitiesActivity activity;

    FishingActivitiesReceiver(FishingActivitiesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The service's broadcastMessage puts the bundle under this key and the message name
        // inside it under the payload key, so both are read back in that order.
        final Bundle bundle = intent.getParcelableExtra("local_broadcast_manager_fa_bundle");
        String lastMessage = bundle.getString("local_broadcast_manager_fa_payload");
        if (FishingActivitiesActivity.instance == null) {
            return;
        }
        if ((bundle.isEmpty() || lastMessage == null)) {
            return;
        }
        switch (lastMessage) {
            case "local_broadcast_manager_fa_thorium_status_update": {
                FishingActivitiesActivity.instance.thoriumStatus = bundle.getInt("bundle_fa_thorium_status");
                activity.runOnUiThread(new RefreshUiTask(FishingActivitiesReceiver.this));
                break;
            }
            case "local_broadcast_manager_fa_request_completed": {
                final String message = bundle.getString("bundle_fa_event_type_clear_animation");
                activity.runOnUiThread(new ClearAnimationTask(FishingActivitiesReceiver.this, message));
                break;
            }
            case "local_broadcast_manager_fa_make_toast": {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.fa_toast_message_will_be_sent), Toast.LENGTH_LONG).show();
                break;
            }
            case "local_broadcast_manager_fa_update_ui": {
                activity.runOnUiThread(new UpdateUiTask(FishingActivitiesReceiver.this));
                break;
            }
            case "local_broadcast_manager_fa_service_started": {
                FishingActivitiesService service = FishingActivitiesService.instance;
                if (service != null) {
                    // Turning idle shutdown off keeps the service alive while this activity holds
                    // it, because shutdownIfIdle only stops the service when that flag is true.
                    activity.service = service;
                    activity.service.setShutdownIfIdle(false);
                }
                break;
            }
            // Unknown payload names are ignored.
            default: {
                break;
            }
        }
    }
}
