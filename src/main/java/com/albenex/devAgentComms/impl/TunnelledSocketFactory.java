package com.albenex.devAgentComms.impl;

import java.io.IOException;

/**
 * Opens tunnelled connections, one for each local connection a relay accepts.
 */
public interface TunnelledSocketFactory {
    TunnelledSocket openTunnelledSocket() throws IOException;
}
