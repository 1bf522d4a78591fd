/*
 * Shows four buttons (port out, port in, fishing start, fishing stop) whose enabled state is
 * driven by flags named T0 to T11 in the shared FaModuleState. A click sends the matching event
 * through FishingActivitiesService, marks the store as transmitting and moves the flags, then
 * updateButtonStates saves the store and redraws. While a transmission is in progress, the button
 * of the event being sent blinks and all four are disabled; applyStatus later resets a single
 * button. onResume attaches the store, the receiver and the static instance, and onPause detaches
 * them again.
 */
package com.belvaren.thailand.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Toast;

import app.iridium.model.ModemType;
import com.belvaren.thailand.settings.AuthenticationDialogFragment;
import com.belvaren.fa.state.FaModuleState;
import com.belvaren.thailand.service.FishingActivitiesService;
import com.belvaren.ui.BaseActivity;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Activity for Thailand usecase
 */
public class FishingActivitiesActivity extends BaseActivity
        implements AuthenticationDialogFragment.OnAuthenticatedListener, View.OnClickListener {

    private static final String TAG = "FishingActivitiesActivity";

    /**
     * Built once with this activity; it is registered only from onResume to onPause, for the local
     * broadcast action local_broadcast_manager_fa.
     */
    private BroadcastReceiver receiver = new FishingActivitiesReceiver(this);

    /**
     * True when the stored beacon type is TRITON; set in onCreate and required, together with T10,
     * for any button to be enabled.
     */
    boolean tritonBeacon;
    
    /**
     * Stays null until connectToService finds a running service instance. Clicks made while it is
     * null only try to start the service.
     */
    FishingActivitiesService service;

    private Button portOutButton, portInButton, fishStartButton, fishStopButton;
    
    private FaModuleState stateStore;
    
    /**
     * Points at this activity only while it is resumed; onPause sets it back to null.
     */
    public static FishingActivitiesActivity instance;
    
    /**
     * Assigned when restoring saved state, and from the launch extra on a fresh start. Without
     * that extra it keeps 0, so the next recreation sets T10.
     */
    int thoriumStatus;

    /**
     * Builds the background used above API 19: one dialog frame per state, tinted by
     * multiplication with the pressed, enabled or disabled colour. StateListDrawable picks the
     * first state set that matches, so pressed comes before enabled; otherwise a pressed enabled
     * button would keep the enabled tint.
     */
    private StateListDrawable createStateListDrawable() {
        StateListDrawable listDrawable = new StateListDrawable();
        Drawable drawablePressed = androidx.core.content.ContextCompat.getDrawable(this, android.R.drawable.dialog_holo_light_frame);
        Drawable drawableEnabled = androidx.core.content.ContextCompat.getDrawable(this, android.R.drawable.dialog_holo_light_frame);
        Drawable drawableDisabled = androidx.core.content.ContextCompat.getDrawable(this, android.R.drawable.dialog_holo_light_frame);
        drawablePressed.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                R.color.fishingactivities_btn_pressed), PorterDuff.Mode.MULTIPLY));
        drawableEnabled.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                R.color.fishingactivities_btn_enabled), PorterDuff.Mode.MULTIPLY));
        drawableDisabled.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                R.color.fishingactivities_btn_disabled), PorterDuff.Mode.MULTIPLY));
        listDrawable.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
        listDrawable.addState(new int[] { android.R.attr.state_enabled }, drawableEnabled);
        listDrawable.addState(new int[] { -android.R.attr.state_enabled }, drawableDisabled);
        return listDrawable;
    }
    
    /**
     * Enables nothing unless T10 is set and the beacon is Triton; otherwise each button follows
     * one flag. Example: Triton beacon, T10 and T0 set, T1 to T3 clear, so only port out is
     * enabled, provided updateButtons sees no transmission.
     */
    final void updateButtonStates() {
    	// Prepare FaState: store the flags set since the last save
    	stateStore.saveState(FishingActivitiesActivity.this);
    	// Run through state
        boolean  portOutEnable=false, portInEnable=false, fishingStartEnable=false, fishingEndEnable=false;
        
        if (stateStore.isFlagSetForType("T10") && tritonBeacon) {
            portOutEnable = stateStore.isFlagSetForType("T0");
            portInEnable = stateStore.isFlagSetForType("T3");
            fishingStartEnable = stateStore.isFlagSetForType("T1");
            fishingEndEnable = stateStore.isFlagSetForType("T2");
        }
        updateButtons(portOutEnable, portInEnable, fishingStartEnable, fishingEndEnable);
    }
    
    /**
     * Maps an event type to its button and replaces that button's background and animation; types
     * other than T0, T1, T2 and T3 are ignored, and a null type would throw.
     */
    final void applyStatus(String type) {
    	if(type.equals("T1")){
    		this.resetButton(this.fishStartButton);
    	}else if(type.equals("T2")){
    		this.resetButton(this.fishStopButton);
    	}else if(type.equals("T3")){
    		this.resetButton(this.portInButton);
    	}else if(type.equals("T0")){
    		this.resetButton(this.portOutButton);
    	}
    }

    /**
     * Returns a single frame tinted for one state instead of a state list, so a blinking button
     * keeps the enabled colour even after it is disabled; any value other than the three handled
     * states leaves the frame untinted.
     */
    private Drawable createStateDrawable(int attrState) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(this, android.R.drawable.dialog_holo_light_frame);
        switch (attrState) {
        case android.R.attr.state_pressed:
            drawable.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                    R.color.fishingactivities_btn_pressed), PorterDuff.Mode.MULTIPLY));
            break;
        case android.R.attr.state_enabled:
            drawable.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                    R.color.fishingactivities_btn_enabled), PorterDuff.Mode.MULTIPLY));
            break;
        case -android.R.attr.state_enabled:
            drawable.setColorFilter(new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(this,
                    R.color.fishingactivities_btn_disabled), PorterDuff.Mode.MULTIPLY));
            break;
        default:
            break;
        }
        return drawable;
    }

    public void connectToService() {
    	FishingActivitiesService fishService = FishingActivitiesService.instance;

        // With no published instance only a start is requested and service stays null, so the next
        // click or resume tries again; otherwise the instance is kept and setShutdownIfIdle is
        // passed false.
        if (fishService == null) {
       	 Intent fishServiceIntent = new Intent(this, FishingActivitiesService.class);
           startService(fishServiceIntent);
        } else {
       	 service = fishService;
       	 service.setShutdownIfIdle(false);
        }
    }

    @Override
    public void onAuthenticated() {
        startActivity(new Intent(this, FishingActivitiesSettingsActivity.class));
    }

    
    /**
     * Each button sends its event and then moves the flags. For example, port out clears T0 and
     * sets T11, T3 and T1, so port in and fishing start become available. Transmitting is set even
     * for an unknown id, before the event is sent, so that a completion that comes at once clears it.
     * This makes updateButtons disable every button until the store reports otherwise.
     */
    @Override
    public void onClick(final View v) {
        if (service != null) {
            stateStore.setTransmitting(true);
            switch (v.getId()) {
            case R.id.btn_thailand_port_out:
                service.sendEvent("T0");
                stateStore.clearFlagForType("T0");
                stateStore.setFlagForType("T11");
                stateStore.setFlagForType("T3");
                stateStore.setFlagForType("T1");
                break;
            case R.id.btn_thailand_port_in:
                // Port in resets the trip: T11, T1, T2 and T3 are cleared and only T0 is set, so
                // once the transmission ends just port out is enabled.
                service.sendEvent("T3");
                stateStore.clearFlagForType("T11");
                stateStore.clearFlagForType("T1");
                stateStore.clearFlagForType("T2");
                stateStore.clearFlagForType("T3");
                stateStore.setFlagForType("T0");
                break;
            case R.id.btn_thailand_fish_start:
                // Fishing start withdraws port in and fishing start and offers fishing stop;
                // fishing stop below reverses this by setting T1 and T3 again.
                service.sendEvent("T1");
                stateStore.clearFlagForType("T1");
                stateStore.clearFlagForType("T3");
                stateStore.setFlagForType("T2");
                break;
            case R.id.btn_thailand_fish_stop:
                service.sendEvent("T2");
                stateStore.clearFlagForType("T2");
                stateStore.setFlagForType("T1");
                stateStore.setFlagForType("T3");
                break;
            default:
                break;
            }
            updateButtonStates();
        } else {
            connectToService();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thailand_fishing);

        // After recreation the authentication dialog may already be attached under its tag; it is
        // shown again instead of a new one being created.
        if (getSupportFragmentManager().findFragmentByTag("thailand_authentication_fragment_tag") != null) {
            AuthenticationDialogFragment mFragment = (AuthenticationDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("thailand_authentication_fragment_tag");
            getSupportFragmentManager().beginTransaction().show(mFragment).commit();
        }

        portOutButton = (Button) findViewById(R.id.btn_thailand_port_out);
        portOutButton.setOnClickListener(this);

        portInButton = (Button) findViewById(R.id.btn_thailand_port_in);
        portInButton.setOnClickListener(this);

        fishStartButton = (Button) findViewById(R.id.btn_thailand_fish_start);
        fishStartButton.setOnClickListener(this);

        fishStopButton = (Button) findViewById(R.id.btn_thailand_fish_stop);
        fishStopButton.setOnClickListener(this);

        // Only versions above API 19 get the tinted state list here; older ones keep the layout
        // background until resetButton or startButtonAnimation replaces it.
        if (Build.VERSION.SDK_INT > 19) {
            portOutButton.setBackground(createStateListDrawable());
            portInButton.setBackground(createStateListDrawable());
            fishStartButton.setBackground(createStateListDrawable());
            fishStopButton.setBackground(createStateListDrawable());
        }
        
        // Load FA state
        stateStore = FaModuleState.getInstance(this);
        
        // Check for thor connection status
        if (savedInstanceState != null) {
            // The restored value falls back to 1, so a missing entry clears T10; only 0 sets it.
            // Example: a saved 0 sets T10 and keeps the buttons usable, a saved 2 clears it and
            // updateButtonStates disables all four.
            thoriumStatus = savedInstanceState.getInt("thorium_status", 1);
            if (thoriumStatus == 0) {
            	stateStore.setFlagForType("T10");
            }else{
            	stateStore.clearFlagForType("T10");
            }
        } else {

            // On a fresh start an extra of 0 sets T10, a non-zero extra leaves T10 as the store
            // already had it, and a missing extra sets it. The extra is cast to Integer, so it
            // must be put as an int.
            if (getIntent().getExtras() != null && getIntent().getExtras().get("thorium_status") != null) {
                thoriumStatus = ((Integer) getIntent().getExtras().get("thorium_status")).intValue();
                if (thoriumStatus == 0) {
                	stateStore.setFlagForType("T10");
                }
            } else {
            	stateStore.setFlagForType("T10");
            }
        }

        tritonBeacon = BeaconPreferences.getBeaconType(this) ==  ModemType.TRITON;
        // Unless demo mode is on, a non-Triton beacon or a set T11 withdraws T0, so port out stays
        // off; otherwise T0 is set. Example: demo mode with a non-Triton beacon sets T0, but
        // updateButtonStates still disables every button because tritonBeacon is false.
        if ((stateStore.isFlagSetForType("T11") || !tritonBeacon) && !DemoMode.isDemoModeEnabled(this)) {
            if (!tritonBeacon) {
                Toast.makeText(this, 
                        getString(R.string.fa_toast_beacon_type_not_triton), Toast.LENGTH_LONG)
                        .show();
            }
            stateStore.clearFlagForType("T0");
        } else {
        	stateStore.setFlagForType("T0");
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_thailand, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
        case R.id.menuItem_thailand_settings:
            // Uses the same tag that onCreate looks up, so a dialog that survives recreation is
            // found again.
            DialogUtils.showDialog(getSupportFragmentManager(), AuthenticationDialogFragment.newInstance(),
                    "thailand_authentication_fragment_tag");
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;

        // Reset the button of the event whose animation must be cleared
        if (stateStore == null)
        	stateStore = FaModuleState.getInstance(this);
        	
        // onPause sets stateStore to null, so it is fetched again above before this read; a
        // non-empty clear-animation type resets that one button before the redraw.
        String eventWaiting = stateStore.getClearAnimationEventType();
        if (eventWaiting != null && !eventWaiting.equals("")) {
        	applyStatus(stateStore.getClearAnimationEventType());
        }
        connectToService();
        // Paired with the unregister in onPause, so broadcasts reach the activity only while it is
        // resumed; updateButtonStates runs last so the redraw includes any reset above.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("local_broadcast_manager_fa"));
        updateButtonStates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
        // stateStore stays null from here until onResume, so the methods that read it need the
        // activity resumed.
        stateStore = null;
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the restore branch of onCreate can rebuild T10 from it.
        outState.putInt("thorium_status", thoriumStatus);
    }

    /**
     * Chooses among three cases: no transmission applies the four computed flags; a transmission
     * with a null or empty event type disables every button; a known type makes that button blink
     * (alpha 1 to 0 over 800 ms, reversing forever) and then disables all four, so a T1 send
     * leaves fishing start pulsing but unclickable. An unknown non-empty type disables all without
     * blinking.
     */
    private void updateButtons(boolean portOut, boolean portIn, boolean fishingStart, boolean fishingEnd) {
        boolean isTransmitting = stateStore.isTransmitting();
        String transmittingType = stateStore.getTransmittingEventType();
        if (!isTransmitting) {
            setButtonEnabled(portOutButton, portOut);
            setButtonEnabled(portInButton, portIn);
            setButtonEnabled(fishStartButton, fishingStart);
            setButtonEnabled(fishStopButton, fishingEnd);
        } else if (transmittingType == null || transmittingType.equals("")) {
            setButtonEnabled(portOutButton, false);
            setButtonEnabled(portInButton, false);
            setButtonEnabled(fishStartButton, false);
            setButtonEnabled(fishStopButton, false);
        } else {
            Animation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
            alphaAnimation.setDuration(800);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            switch (transmittingType) {
            case "T0":
                startButtonAnimation(portOutButton, alphaAnimation);
                break;
            case "T3":
                startButtonAnimation(portInButton, alphaAnimation);
                break;
            case "T1":
                startButtonAnimation(fishStartButton, alphaAnimation);
                break;
            case "T2":
                startButtonAnimation(fishStopButton, alphaAnimation);
                break;
            default:
                break;
            }

            setButtonEnabled(fishStopButton, false);
            setButtonEnabled(portOutButton, false);
            setButtonEnabled(portInButton, false);
            setButtonEnabled(fishStartButton, false);
        }
    }

    /**
     * Gives the button a fresh background (tinted state list above API 19, a drawable resource
     * otherwise) and stops its blink; a null button is skipped.
     */
    private void resetButton(View button) {
        if (button != null) {
            if (Build.VERSION.SDK_INT > 19) {
                button.setBackground(createStateListDrawable());
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.fishing_activities_backwards_compat));
            }
            button.clearAnimation();
        }
    }

    private void startButtonAnimation(View button, Animation fadeOutAnimation) {
        if (button != null) {
            if (Build.VERSION.SDK_INT > 19) {
                button.setBackground(createStateDrawable(android.R.attr.state_enabled));
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.btn_fishing_activities_enabled));
            }
            button.startAnimation(fadeOutAnimation);
        }
    }

    private void setButtonEnabled(View button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
        }
    }
}
