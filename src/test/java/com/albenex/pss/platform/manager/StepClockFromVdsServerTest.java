/*
 * Points the service's site settings at the service itself, runs two site tools against it, and
 * puts the settings back. The four settings columns are read first, then rewritten by setSite,
 * then written back in a finally block, so a failed assertion still restores them. The clock
 * tool's output is parsed for the reported offset. The download tool gets a fetch list whose one
 * line names a server path and the local file to write it to.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The site appliance's scripts against the started service as their central manager (the site settings in its
 * database name it, and are put back afterwards): StepClockFromVdsServer asks /api/time/sync for the clock offset
 * (on one machine, too small to step the clock); DownloadFromVdsServer fetches the files of a fetch list.
 */
class StepClockFromVdsServerTest {

    @Test
    void asksTheCentralManagerForTimeAndFiles(@TempDir Path dir) throws Exception {
        StartedService service = StartedService.get();
        URI base = URI.create(StartedService.BASE);
        // One connection reads, changes and restores the settings.
        try (Connection c = service.database(); Statement st = c.createStatement()) {
            boolean connect;
            String host;
            Object port;
            boolean ssl;
            // The first row's values are kept for the restore. The port is read as an Object so
            // that a null port survives the round trip.
            try (ResultSet rs = st.executeQuery("select vds_connect_to_server, vds_server_rmi_host, vds_server_rmi_port,"
                    + " vds_server_rmi_use_ssl from settings")) {
                rs.next();
                connect = rs.getBoolean(1);
                host = rs.getString(2);
                port = rs.getObject(3);
                ssl = rs.getBoolean(4);
            }
            try {
                // The host and port come from the service's base URI, with ssl off.
                setSite(c, true, base.getHost(), base.getPort(), false);

                String clock = service.runTool(StepClockFromVdsServer.class.getName());
                Matcher offset = Pattern.compile("Clock offset (-?\\d+)mS").matcher(clock);
                assertTrue(clock.contains("Fetching time from " + base + "/api/time/sync") && offset.find(), clock);
                // The offset must be within 1500 ms either way, and the output must not mention
                // timedatectl.
                assertTrue(Math.abs(Long.parseLong(offset.group(1))) < 1500 && !clock.contains("timedatectl"), clock);

                Path status = dir.resolve("status.json");
                // A fetch-list line is the server path and the destination file, separated by a
                // space and ending with a newline.
                Path list = Files.writeString(dir.resolve("fetch-list"), "/api/server/public-status " + status + "\n");
                String download = service.runTool(DownloadFromVdsServer.class.getName(), list.toString());
                // The destination must hold text starting with '{', and no status.json.tmp may be
                // left beside it.
                assertTrue(Files.exists(status) && Files.readString(status).startsWith("{")
                        && !Files.exists(dir.resolve("status.json.tmp")), download);
            } finally {
                try (PreparedStatement restore = c.prepareStatement("update settings set vds_connect_to_server = ?,"
                        + " vds_server_rmi_host = ?, vds_server_rmi_port = ?, vds_server_rmi_use_ssl = ?")) {
                    restore.setBoolean(1, connect);
                    restore.setString(2, host);
                    // setObject with Types.INTEGER writes a null port back as SQL NULL.
                    restore.setObject(3, port, java.sql.Types.INTEGER);
                    restore.setBoolean(4, ssl);
                    restore.executeUpdate();
                }
            }
        }
    }

    /**
     * Sets all four site columns in every row of settings, since the update has no where clause.
     */
    private static void setSite(Connection c, boolean connect, String host, int port, boolean ssl) throws Exception {
        try (PreparedStatement st = c.prepareStatement("update settings set vds_connect_to_server = ?, vds_server_rmi_host = ?,"
                + " vds_server_rmi_port = ?, vds_server_rmi_use_ssl = ?")) {
            st.setBoolean(1, connect);
            st.setString(2, host);
            st.setInt(3, port);
            st.setBoolean(4, ssl);
            st.executeUpdate();
        }
    }
}
