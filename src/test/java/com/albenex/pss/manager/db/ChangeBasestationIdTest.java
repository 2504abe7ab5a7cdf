/*
 * Reads the local basestation's random_id and uuid straight from the started service's database.
 * It formats them as the tool should print them, then checks that ChangeBasestationId, run without
 * --do-it-now, prints that line and the hint.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** ChangeBasestationId without its flag shows the local basestation's ids from the started service's database. */
class ChangeBasestationIdTest {

    @Test
    void showsTheLocalBasestationIds() throws Exception {
        StartedService service = StartedService.get();
        String shown;
        try (Connection c = service.database(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select random_id, uuid from basestation where is_local")) {
            // Assumes a local row exists; with none, getInt throws SQLException.
            rs.next();
            // %08x prints the int as eight zero-padded hex digits, e.g. 255 gives 0x000000ff and
            // -1 gives 0xffffffff.
            shown = String.format("Existing local basestation: randomId=0x%08x uuid=%s", rs.getInt(1), rs.getString(2));
        }
        String output = service.runTool(ChangeBasestationId.class.getName());
        assertTrue(output.contains(shown) && output.contains("To change add --do-it-now to the command line"), output);
    }
}
