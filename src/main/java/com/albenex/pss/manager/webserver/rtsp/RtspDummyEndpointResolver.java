package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;
import com.albenex.pss.util.Log;

/**
 * The resolver of a standalone server (no logic): it serves nothing, so every path is answered
 * as not found; it lets the protocol side be tried on its own.
 */
public class RtspDummyEndpointResolver implements RtspEndpointResolver {
    private static final Log LOG = Log.makeLog();

    @Override
    public RtspDataSource resolve(String path, RtspIdentity identity, RtspGlobals globals) {
        LOG.info("RTSP %s asked for %s: nothing is served standalone", identity, path);
        return null;
    }
}
