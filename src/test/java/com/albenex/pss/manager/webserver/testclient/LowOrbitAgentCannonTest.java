/*
 * Creates a camera-agent API key by running ManageApiKeys against the shared service, writes a
 * config holding that key for the load-test client, and starts the client in its own process. The
 * test then polls the service's database once a second for a device whose long_id starts with the
 * chosen name. It gives up after 60 polls or when the client exits. The client's log serves as the
 * failure message, and the process is stopped in finally because it would otherwise keep running.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LowOrbitAgentCannon (the load-test client; it runs until stopped) fires one simulated dock with one camera at the
 * started service, as an external agent with a camera-agent API key made by ManageApiKeys: the camera is registered.
 */
class LowOrbitAgentCannonTest {

    @Test
    void registersItsSimulatedCamera(@TempDir Path dir) throws Exception {
        StartedService service = StartedService.get();
        // A random eight-character suffix keeps devices left by earlier runs from satisfying the
        // query below.
        String name = "loac" + UUID.randomUUID().toString().substring(0, 8);
        String added = service.runTool("com.albenex.pss.manager.db.ManageApiKeys", "add", name, "camera_agent");
        // The key and secret are read from the tool's printed lines, and \S+ stops each one at the
        // first whitespace.
        Matcher key = Pattern.compile("Key: (\\S+)").matcher(added);
        Matcher secret = Pattern.compile("Secret: (\\S+)").matcher(added);
        assertTrue(key.find() && secret.find(), added);
        // cameras (devices) use the server's device address: its default port, 9081
        Path config = Files.writeString(dir.resolve("loac.json"), "{\"url\":\"http://127.0.0.1:9081\",\"key\":\"" + key.group(1)
                + "\",\"secret\":\"" + secret.group(1) + "\",\"device\":{\"count\":1,\"baseDid\":\"" + name + "-\"},\"video\":{}}");

        Path log = dir.resolve("loac.log");
        Process cannon = ToolProcess.start(dir, log, LowOrbitAgentCannon.class.getName(), config.toString());
        try {
            boolean registered = false;
            // The loop ends on the first count above zero, after 60 polls, or when the client
            // process dies, so a crashed client fails within a second.
            for (int i = 0; i < 60 && !registered && cannon.isAlive(); i++) {
                Thread.sleep(1000);
                try (Connection c = service.database();
                     PreparedStatement st = c.prepareStatement("select count(*) from device where long_id like ?")) {
                    // The LIKE pattern matches any long_id starting with the base id written into
                    // the config, the name followed by a dash.
                    st.setString(1, name + "-%");
                    try (ResultSet rs = st.executeQuery()) {
                        rs.next();
                        registered = rs.getInt(1) > 0;
                    }
                }
            }
            assertTrue(registered, Files.readString(log));
        } finally {
            ToolProcess.stop(cannon);
        }
    }
}
