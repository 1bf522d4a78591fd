package com.belvaren.thailand.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.iridium.model.ModemType;

import com.belvaren.util.BeaconPreferences;
import com.belvaren_marlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Thailand fishing events, opened from Home with a connected Triton beacon: only port out is offered
 * at first.
 */
@RunWith(RobolectricTestRunner.class)
public class FishingActivitiesActivityTest {

    @Test
    public void connectedTritonBeaconOffersPortOutFirst() {
        Context context = RuntimeEnvironment.getApplication();
        BeaconPreferences.setBeaconType(context, ModemType.TRITON);
        // As Home opens it, with its beacon connection status (0: connected).
        FishingActivitiesActivity screen = Robolectric.buildActivity(FishingActivitiesActivity.class,
                new Intent(context, FishingActivitiesActivity.class).putExtra("thorium_status", 0)).setup().get();

        assertTrue(screen.findViewById(R.id.btn_thailand_port_out).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_thailand_port_in).isEnabled());
    }
}
