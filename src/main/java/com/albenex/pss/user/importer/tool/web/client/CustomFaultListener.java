package com.albenex.pss.user.importer.tool.web.client;

import com.albenex.pss.user.importer.tool.util.log.Log;

import org.apache.cxf.logging.FaultListener;
import org.apache.cxf.message.Message;

/**
 * Keeps CXF from logging client faults itself: the tool reports failed requests in its own words,
 * so the fault only goes to the trace log.
 */
public class CustomFaultListener implements FaultListener {
    private static final Log LOG = Log.makeLog();

    @Override
    public boolean faultOccurred(Exception exception, String description, Message message) {
        LOG.trace(exception, "Web API fault: " + description);
        return false;
    }
}
