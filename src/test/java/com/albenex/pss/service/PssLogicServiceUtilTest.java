/*
 * Checks the tool's console output first, then the service's own log, which it polls because the
 * state line can appear only after the tool has ended.
 */
package com.albenex.pss.service;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** PssLogicServiceUtil --log-state finds the started service over RMI and has it log its state to its log. */
class PssLogicServiceUtilTest {

    @Test
    void asksTheServiceToLogItsState() throws Exception {
        StartedService service = StartedService.get();
        String output = service.runTool(PssLogicServiceUtil.class.getName(), "--log-state");
        assertTrue(output.contains("Found RMI server on") && output.contains("Asking pssServer to log current state")
                && !output.contains("Error"), output);
        // Starting empty makes the loop's first check fail, so the log is always read at least
        // once, after a sleep.
        String log = "";
        // Rereads the log every 100 ms, at most 50 times (about 5 seconds), and stops as soon as
        // the state line is there.
        for (int i = 0; i < 50 && !log.contains("Service state: "); i++) {
            Thread.sleep(100);
            log = Files.readString(service.log());
        }
        assertTrue(log.contains("Service state: "), "see " + service.log());
    }
}
