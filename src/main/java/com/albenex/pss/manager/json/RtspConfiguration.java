package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's RTSP configuration: its server and the users admitted when the server asks for
 * users (user name and password pairs).
 */
public class RtspConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One user of the RTSP server. */
    public static class RtspUser implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String password;
    }

    public RtspServer server;
    public List<RtspUser> users;

    public static RtspConfiguration disabled() {
        RtspConfiguration config = new RtspConfiguration();
        config.server = new RtspServer(false, RtspAuthMode.open, RtspServer.DEFAULT_PSS_RTSP_PORT, "live");
        config.users = new ArrayList<>();
        return config;
    }
}
