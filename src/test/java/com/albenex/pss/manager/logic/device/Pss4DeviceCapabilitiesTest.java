package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssWirelessCapabilitiesAdto;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The capabilities a PSS4 device reports. */
class Pss4DeviceCapabilitiesTest {

    /** A device that reports LTE but no WiFi has no WiFi. */
    @Test
    void lteOnlyDeviceHasNoWifi() {
        PssFirmwareAdto firmware = new PssFirmwareAdto();
        firmware.wirelessCaps = new PssWirelessCapabilitiesAdto();
        firmware.wirelessCaps.wifi = false;
        firmware.wirelessCaps.gsm = true;
        assertFalse(new Pss4DeviceCapabilities(null, firmware, null).hasWifi());
    }
}
