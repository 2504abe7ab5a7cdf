package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The profiles and lists that configure devices (settings sub-resources and beacon groups), as the
 * administrator edits them. Those behind the devices licence answer its refusal.
 */
class DeviceProfilesResourceTest {

    /** DeviceProfilesResource lists the built-in profiles; editing and vehicle network profiles are licensed. */
    @Test
    void deviceProfilesListed() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> list = service.send("GET", "/api/settings/deviceProfiles", null);
        assertEquals(200, list.statusCode(), list.body());
        assertFalse(JsonParser.parseString(list.body()).getAsJsonArray().isEmpty(), list.body());
        assertEquals(403, service.send("GET", "/api/settings/deviceProfiles/template?family=VB", null).statusCode());
        // VehicleNetworkProfilesResource
        assertEquals(403, service.send("GET", "/api/settings/vehicle-network-profiles", null).statusCode());
    }

    /** WifiProfilesResource: a profile made from the template is stored and read back. */
    @Test
    void wifiProfileMadeFromTemplate() throws Exception {
        StartedService service = StartedService.get();
        JsonObject template = JsonParser.parseString(service.send("GET", "/api/settings/wifi-profiles/template", null).body()).getAsJsonObject();
        String name = "wifi-" + UUID.randomUUID().toString().substring(0, 8);
        template.addProperty("name", name);
        HttpResponse<String> made = service.send("POST", "/api/settings/wifi-profiles", template.toString());
        assertEquals(200, made.statusCode(), made.body());
        long id = JsonParser.parseString(made.body()).getAsJsonObject().get("id").getAsLong();
        HttpResponse<String> read = service.send("GET", "/api/settings/wifi-profiles/" + id, null);
        assertEquals(200, read.statusCode(), read.body());
        assertEquals(name, JsonParser.parseString(read.body()).getAsJsonObject().get("name").getAsString());
    }

    /** WifiProfilesResource: a name that differs from another profile's only by spaces around it is a duplicate. */
    @Test
    void wifiProfileNameWithSpacesIsADuplicate() throws Exception {
        StartedService service = StartedService.get();
        JsonObject template = JsonParser.parseString(service.send("GET", "/api/settings/wifi-profiles/template", null).body()).getAsJsonObject();
        String name = "wifi-" + UUID.randomUUID().toString().substring(0, 8);
        template.addProperty("name", name);
        assertEquals(200, service.send("POST", "/api/settings/wifi-profiles", template.toString()).statusCode());
        template.addProperty("name", " " + name + " ");
        assertEquals(400, service.send("POST", "/api/settings/wifi-profiles", template.toString()).statusCode());
    }

    /** ApnsResource: an APN is made and listed; one without its codes is refused. */
    @Test
    void apnMadeAndListed() throws Exception {
        StartedService service = StartedService.get();
        String apn = "apn-" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> made = service.send("POST", "/api/settings/apns", "{\"mcc\":\"234\",\"mnc\":\"15\",\"apn\":\"" + apn + "\"}");
        assertEquals(200, made.statusCode(), made.body());
        assertTrue(service.send("GET", "/api/settings/apns", null).body().contains(apn));
        assertEquals(400, service.send("POST", "/api/settings/apns", "{\"apn\":\"x\"}").statusCode());
    }

    /** BandwidthRulesResource: a rule with one time slot is made and listed. */
    @Test
    void bandwidthRuleMadeAndListed() throws Exception {
        StartedService service = StartedService.get();
        String name = "rule-" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> made = service.send("POST", "/api/settings/bandwidth-rules", "{\"name\":\"" + name
                + "\",\"ruleProfileEntries\":[{\"daysOfWeek\":62,\"startTime\":3600,\"endTime\":7200,\"maxRateKbps\":500}]}");
        assertEquals(200, made.statusCode(), made.body());
        assertTrue(service.send("GET", "/api/settings/bandwidth-rules", null).body().contains(name));
    }

    /** BeaconGroupsResource: a CSV import makes a beacon group, which the list shows. */
    @Test
    void beaconGroupImportedFromCsv() throws Exception {
        StartedService service = StartedService.get();
        String template = service.send("GET", "/api/beacon-groups/csv-import-template", null).body();
        assertTrue(template.startsWith("Group_name,Mac_address"), template);
        String group = "beacons_" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> imported = service.send(service.request("POST", "/api/beacon-groups/csv-import", null)
                .header("Content-Type", "text/csv")
                .POST(HttpRequest.BodyPublishers.ofString(template + group + ",AA:BB:CC:00:11:22,b1,-70,TRUE\r\n")));
        assertEquals(200, imported.statusCode(), imported.body());
        assertTrue(service.send("GET", "/api/beacon-groups", null).body().contains(group));
    }
}
