package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsReplicationIdleTracker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;

import java.util.regex.Pattern;

/**
 * /vds/notify/: a site tells this server that its metadata changed (so a metadata fetch is
 * started when fetching is on for the site), optionally with the change sequence number it
 * reached.
 */
public class VdsSiteChangeNotifyHandler extends VdsRequestHandler {

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^notify/$"
    );

    public VdsSiteChangeNotifyHandler(Logic logic) {
        super(logic);
    }

    @Override
    protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
        ChangeNotification n = unpackPayload(context, ChangeNotification.class);
        logic.vdsLogic().notifySiteMetadataChange(session);
        VdsReplicationIdleTracker tracker = session.getReplicationIdleTracker();
        if (n != null && n.seq != null && tracker != null) {
            tracker.handleMetadataChangeProcessed(n.seq);
        }
        return VdsResponse.success();
    }

    /** The body of a notification. */
    public static class ChangeNotification {
        public Integer seq;
    }
}
