/*
 * Runs a remote command over SSH that starts a tunnelled agent, and sends the agent's parameters
 * to it as UTF-8 JSON input. The key decides which program runs. After the run, a nonzero exit
 * with non-empty error output is parsed as an ErrorAdto and kept for getError. Every other
 * outcome, including error text that is not valid JSON, goes to the inherited check with an empty
 * prefix. getError stays null unless a structured error was parsed.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.TunnelledAgentLocationAdto;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;
import com.trilead.ssh2.Connection;

import java.io.IOException;

public class StartTunnelledAgent extends RemoteDeviceCommand {

    private ErrorAdto error;

    public StartTunnelledAgent(Connection connection, Key key, int port, String preAuthCookie, TunnelledAgentLocationAdto location,
            boolean allowHttpDownloads, String basestationHostname) {
        // cmd and input are static because Java allows no instance method calls before super()
        // returns.
        super(connection, cmd(key), input(port, preAuthCookie, location, allowHttpDownloads, basestationHostname));
    }

    private static String cmd(Key key) {
        // A shareable key gives "/sbin/pss-associate start-tunnelled-agent"; any other key gives
        // "/sbin/pss-reset start-tunnelled-agent".
        return (key.isShareable() ? "/sbin/pss-associate" : "/sbin/pss-reset") + " start-tunnelled-agent";
    }

    private static byte[] input(int port, String preAuthCookie, TunnelledAgentLocationAdto location, boolean allowHttpDownloads,
            String basestationHostname) {
        // The parameters object is serialised with the simple Gson builder, and the UTF-8 bytes
        // become the command's input.
        return StringUtil.toUtf8(MetadataGsonBuilder.createSimpleGson()
                .toJson(new TunnelledAgentParameters(port, preAuthCookie, location, allowHttpDownloads, basestationHostname)));
    }

    @Override
    public StartTunnelledAgent run() throws IOException, InterruptedException {
        super.run();
        // Only a failed run that wrote something to its error output is tried as a JSON error.
        if (exitStatus != 0 && err != null && err.length() > 0) {
            try {
                error = MetadataGsonBuilder.createSimpleGson().fromJson(err, ErrorAdto.class);
                // Returning here skips check, so a parsed error is reported only through getError.
                return this;
            } catch (JsonSyntaxException e) {
                // drop through
            }
        }
        // Reached on exit status 0, on a failure with empty error output, or when the error output
        // was not valid JSON.
        check("");
        return this;
    }

    public ErrorAdto getError() {
        return error;
    }

    /**
     * Gson uses these public field names as the JSON keys, so renaming a field changes the JSON
     * that is sent.
     */
    public static class TunnelledAgentParameters {

        public int port;
        public String preAuthCookie;
        public TunnelledAgentLocationAdto location;
        public boolean allowHttpDownloads;
        public String basestationHostname;

        public TunnelledAgentParameters(int port, String preAuthCookie, TunnelledAgentLocationAdto location, boolean allowHttpDownloads,
                String basestationHostname) {
            this.port = port;
            this.preAuthCookie = preAuthCookie;
            this.location = location;
            this.allowHttpDownloads = allowHttpDownloads;
            this.basestationHostname = basestationHostname;
        }

    }

}
