package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Timecode track settings (/api/settings/timecode-track-config): a devices-licence job, tested up to that refusal. */
class TimecodeTrackSettingsResourceTest {

    @Test
    void refusesWithoutTheDevicesLicence() throws Exception {
        assertEquals(403, StartedService.get().send("GET", "/api/settings/timecode-track-config", null).statusCode());
    }
}
