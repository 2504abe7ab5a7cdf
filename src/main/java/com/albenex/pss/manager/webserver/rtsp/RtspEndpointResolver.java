package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;

/**
 * Finds what an RTSP path plays. The server keeps a source made here while clients use it, and
 * asks again once it has closed.
 */
public interface RtspEndpointResolver {

    /**
     * A new data source for the path (without query), or null when nothing is served there.
     */
    RtspDataSource resolve(String path, RtspIdentity identity, RtspGlobals globals);

    /** The live device, operator and output streams of the logic. */
    static RtspEndpointResolver forLogic(Logic logic) {
        return new RtspLogicEndpointResolver(logic);
    }
}
