package com.albenex.pss.manager.json;

/**
 * How the device's RTSP server admits clients: open to all, or only the configured users.
 */
public enum RtspAuthMode {
    open,
    users
}
