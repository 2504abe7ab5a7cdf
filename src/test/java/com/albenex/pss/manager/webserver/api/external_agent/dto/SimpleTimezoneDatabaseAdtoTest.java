/*
 * Runs the time-zone database builder's main in a separate JVM and checks the text it prints.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** SimpleTimezoneDatabaseAdto's main builds the agents' simple time-zone database once and logs when it expires. */
class SimpleTimezoneDatabaseAdtoTest {

    @Test
    void buildsTheTimeZoneDatabase(@TempDir Path dir) throws Exception {
        // Forcing user.timezone to UTC makes the UTC entry with offset 0 appear in the output; the
        // process is given 60 seconds.
        String output = ToolProcess.run(ToolProcess.builder(dir, java.util.List.of("-Duser.timezone=UTC"),
                SimpleTimezoneDatabaseAdto.class.getName()), 60);
        assertTrue(output.contains("{offset=0, name=UTC}") && output.contains("Expires: "), output);
        // The test treats any output containing " X [" as a failure.
        assertTrue(!output.contains(" X ["), output);
    }
}
