/*
 * Reads and saves device settings on the shared started service. In one case a value is read and
 * saved back unchanged, and its settingsVersion must rise. In another, USB transfer is switched on
 * with an ECMS address and then off. Other cases check that the licensed settings paths answer 403
 * and that firmware images are listed while an unknown image gives 404. The version helper pulls
 * settingsVersion out of a JSON response.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The device settings values (settings sub-resources), as the administrator reads and saves them. Those
 * behind the devices licence answer its refusal.
 */
class DeviceSettingsResourceTest {

    /** RfidSettingsResource: the value read is saved back under its version. */
    @Test
    void rfidSettingsSavedBack() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> read = service.send("GET", "/api/settings/rfid-settings", null);
        assertEquals(200, read.statusCode(), read.body());
        // The body goes back exactly as read, settingsVersion included, so the save is checked
        // against the current version; a higher version in the answer shows that a new save was
        // stored.
        HttpResponse<String> saved = service.send("PUT", "/api/settings/rfid-settings", read.body());
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(version(saved) > version(read), saved.body());
    }

    /** UsbTransferSettingsResource: USB transfer is turned on with its ECMS address, and off again. */
    @Test
    void usbTransferTurnedOnAndOff() throws Exception {
        StartedService service = StartedService.get();
        JsonObject config = JsonParser.parseString(service.send("GET", "/api/settings/usb-transfer", null).body()).getAsJsonObject();
        config.addProperty("enabled", true);
        config.addProperty("ecmsUrl", "https://ecms.example.test");
        HttpResponse<String> on = service.send("PUT", "/api/settings/usb-transfer", config.toString());
        assertEquals(200, on.statusCode(), on.body());
        JsonObject saved = JsonParser.parseString(on.body()).getAsJsonObject();
        assertTrue(saved.get("enabled").getAsBoolean(), on.body());
        assertEquals("https://ecms.example.test", saved.get("ecmsUrl").getAsString());
        // Switching off starts from the saved answer rather than the first read, so the second PUT
        // carries what the first save returned.
        saved.addProperty("enabled", false);
        HttpResponse<String> off = service.send("PUT", "/api/settings/usb-transfer", saved.toString());
        assertEquals(200, off.statusCode(), off.body());
        assertFalse(JsonParser.parseString(off.body()).getAsJsonObject().get("enabled").getAsBoolean(), off.body());
    }

    /**
     * Parses the body as a JSON object and reads settingsVersion; a body that is not an object, or
     * one that lacks the field, throws instead of returning.
     */
    private static long version(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject().get("settingsVersion").getAsLong();
    }

    /**
     * DeviceSettingsResource, DeviceSecuritySettingsResource, FirmwareSettingsResource, MobileAppSettingsResource,
     * DockControllerSettingsResource, AccessControlKeysResource: the devices licence refusal.
     */
    @Test
    void licensedDeviceSettingsRefused() throws Exception {
        StartedService service = StartedService.get();
        for (String path : new String[] {"/api/settings/devices", "/api/settings/device-security", "/api/settings/firmware-settings",
                "/api/settings/mobile-app", "/api/settings/dock-controller", "/api/settings/access-control-keys"}) {
            // The path is passed as the failure message, so a failing assertion names the resource
            // that did not refuse.
            assertEquals(403, service.send("GET", path, null).statusCode(), path);
        }
    }

    /** DeviceImagesResource lists the firmware images; DeviceImageResource answers an unknown image. */
    @Test
    void deviceImagesListed() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> list = service.send("GET", "/api/settings/device-images/devices", null);
        assertEquals(200, list.statusCode(), list.body());
        // Only checks that the body opens a JSON array; an empty list also passes.
        assertTrue(list.body().startsWith("["), list.body());
        // 987654321 is used as an id that no image has, so the service answers 404.
        assertEquals(404, service.send("GET", "/api/settings/device-images/987654321", null).statusCode());
    }
}
