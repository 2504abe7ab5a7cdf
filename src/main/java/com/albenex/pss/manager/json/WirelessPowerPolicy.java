package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * When the device's wireless is on in one power state: always on, always off, under the user's
 * control, or on demand, with the connect timeout, the delay after a failed connect and what may
 * turn it on (upload, clock sync, gestures, discovery).
 */
public class WirelessPowerPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean alwaysOn;
    public boolean alwaysOff;
    public boolean manual;
    public Integer connectTimeoutSecs;
    public Integer failedConnectDelaySecs;
    public DevagentUploadPowerPolicy upload;
    public DevagentClockSyncPowerPolicy clockSync;
    public GesturePowerPolicy gesture;
    public DiscoveryPowerPolicy discovery;
}
