package com.belvaren.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import app.iridium.model.ConnectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationMessageTest {

    @Test
    public void toBundleWritesTheRecordTheServiceReadsAndSkipsMissingValues() {
        RegistrationMessage message = new RegistrationMessage(ConnectionMode.values()[0], "Skipper", "Quay 4",
                "skipper@example.org", "2.1", "15", null, RegistrationMessage.REG_TYPE_1, "2.0", null);
        Bundle bundle = new Bundle();
        bundle.putString("key_reg_form_package_version", "kept");

        message.toBundle(bundle);

        assertEquals("Skipper", bundle.getString("key_reg_name"));
        assertEquals("Quay 4", bundle.getString("key_reg_addr"));
        assertEquals("skipper@example.org", bundle.getString("key_reg_email"));
        assertEquals("kept", bundle.getString("key_reg_form_package_version"));
        assertEquals(RegistrationMessage.REG_TYPE_1, bundle.getInt("key_reg_registration_type"));
        assertEquals("2.0", bundle.getString("key_reg_app_previous_version"));
        assertFalse(bundle.containsKey("key_reg_previous_code"));
        assertEquals(ConnectionMode.values()[0].getCode(), bundle.getInt("key_cm_channel_strategy_type"));
    }
}
