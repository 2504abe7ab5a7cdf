package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Grid status and configuration (/api/grid) of the started service: the grid permissions need the grid licence,
 * so this unlicensed server refuses even its administrator, and anyone not logged in.
 */
class GridStatusResourceTest {

    @Test
    void gridNeedsItsLicence() throws Exception {
        StartedService service = StartedService.get();
        for (String path : new String[]{"status/summary", "status/workers", "config", "new-worker-config"}) {
            assertEquals(403, service.send("GET", "/api/grid/" + path, null).statusCode(), path);
        }
        assertEquals(401, service.anonymous("GET", "/api/grid/status/summary", null).statusCode());
    }
}
