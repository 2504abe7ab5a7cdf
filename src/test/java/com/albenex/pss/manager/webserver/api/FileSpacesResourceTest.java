/*
 * Asks the started service to check its file spaces, then expects the listing to show a footage
 * space on the standard file system, with every status sOK; an unknown id answers 404.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Storage: the file spaces made at the first start are checked and working, and they belong to the standard
 * file system container.
 */
class FileSpacesResourceTest {

    @Test
    void fileSpacesAreCheckedAndWorking() throws Exception {
        StartedService s = StartedService.get();
        assertEquals(204, s.send("POST", "/api/settings/filespaces/check", null).statusCode());
        HttpResponse<String> spaces = s.send("GET", "/api/settings/filespaces", null);
        assertTrue(spaces.body().contains("\"name\":\"footage\",\"category\":\"FOOTAGE\""), spaces.body());
        assertTrue(spaces.body().contains("\"containerType\":\"STANDARD_FILE_SYSTEM\""), spaces.body());
        // The regex matches any status that starts with s but is not sOK, so the negation fails
        // the test as soon as one space reports another status.
        assertTrue(spaces.body().contains("\"status\":\"sOK\"") && !spaces.body().matches("(?s).*\"status\":\"s(?!OK\").*"), spaces.body());
        assertEquals(404, s.send("GET", "/api/settings/filespaces/999999999", null).statusCode());
    }
}
