package com.belvaren.thailand.activity;

import static com.belvaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.iridium.model.ModemType;

import com.belvaren.TestHost;
import com.belvaren.cm.service.CMService;
import com.belvaren.thailand.service.FishingActivitiesService;
import com.belvaren.util.BeaconPreferences;
import com.belvaren_marlin.R;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Thailand fishing events, opened from Home with a connected Triton beacon: only port out is offered
 * at first, and each event pressed reaches the beacon once.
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

    @Test
    public void portOutIsSentOnceAndLeavesTheButtonsUsable() {
        Context context = RuntimeEnvironment.getApplication();
        BeaconPreferences.setBeaconType(context, ModemType.TRITON);
        MockThoriumService beacon = new MockThoriumService(context, 599999);
        ServiceController<CMService> cmService = TestHost.startCmService(beacon);
        FishingActivitiesActivity screen = Robolectric.buildActivity(FishingActivitiesActivity.class,
                new Intent(context, FishingActivitiesActivity.class).putExtra("thorium_status", 0)).setup().get();
        // The service the screen starts; its start is reported back to the screen.
        ServiceController<FishingActivitiesService> fishing = Robolectric.buildService(FishingActivitiesService.class).create();
        assertTrue(waitFor(() -> screen.service != null));

        screen.findViewById(R.id.btn_thailand_port_out).performClick();
        // The beacon takes the event, and the screen offers port in.
        assertTrue(waitFor(screen.findViewById(R.id.btn_thailand_port_in)::isEnabled));
        // Its beacon client connects again, as on each reconnect; then port in is pressed.
        FishingActivitiesService.instance.onConnected();
        screen.findViewById(R.id.btn_thailand_port_in).performClick();
        assertTrue(waitFor(() -> pings(beacon).contains("PING,140,0")));

        assertEquals(List.of("PING,141,0", "PING,140,0"), pings(beacon));
        fishing.destroy();
        TestHost.stopCmService(cmService);
    }

    private static List<String> pings(MockThoriumService beacon) {
        return beacon.getSentMessages().stream().map(m -> new String(m.getPayload()))
                .filter(m -> m.startsWith("PING")).collect(Collectors.toList());
    }
}
