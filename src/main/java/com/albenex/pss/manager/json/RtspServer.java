package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * The device's RTSP server for live streaming: whether it runs, how it admits clients, its port
 * and the path of the live stream.
 */
public class RtspServer implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The standard RTSP port. */
    public static final int DEFAULT_PSS_RTSP_PORT = 554;

    public boolean enabled;
    public RtspAuthMode auth;
    public int port;
    public String path;

    public RtspServer(boolean enabled, RtspAuthMode auth, int port, String path) {
        this.enabled = enabled;
        this.auth = auth;
        this.port = port;
        this.path = path;
    }
}
