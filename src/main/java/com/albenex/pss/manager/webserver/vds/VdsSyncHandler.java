package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.AccessThrottle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves export synchronisation for an authorised, not necessarily synchronised, session, limited
 * by an access throttle.
 */
public class VdsSyncHandler extends VdsRequestHandler {
    private static final String SYNC = "sync";
    public static final String URL_EXPORT_SYNC = "/vds/exports/sync/";
    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^exports/sync/$"
    );

    private final AccessThrottle accessThrottle;

    public VdsSyncHandler(Logic logic) {
        super(logic);

        // The timeout setting is multiplied by 1000, so it is given in seconds and the throttle
        // takes milliseconds.
        accessThrottle = new AccessThrottle(
                logic.getInitSettings().getSiteSyncConcurrentCount(),
                logic.getInitSettings().getSiteSyncTimeout() * 1000,
                logic.getInitSettings().getSiteSyncMaxQueue()
        );
    }

    @Override
    protected SessionRequirement getSessionRequirement() {
        return SessionRequirement.AUTHORIZED;
    }

    @Override
    protected VdsResponse handleFormPost(
            RugHandleContext context, VdsClientSession session) throws Throwable {
        String path = context.getRequest().getPathInfo();

        // Any path containing "sync" is accepted; others return null and become a bad request.
        if (path.contains(SYNC)) {

            return exportsSynchronisation(context, session);
        }

        return null;
    }

    private VdsResponse exportsSynchronisation(RugHandleContext context, VdsClientSession session) throws Throwable {
        // The ticket is closed by try-with-resources whether or not it was acquired.
        try (AccessThrottle.ThrottleTicket ticket = accessThrottle.getThrottleTicket()) {
            if (ticket.acquire()) {
                VdsExportSyncRequest request = unpackPayload(context, VdsExportSyncRequest.class);
                VdsResponse response;
                if (request == null) {
                    response = VdsResponse.badRequest("Couldn't unpack payload");
                } else {
                    response = logic.vdsLogic().getSiteExportManager().synchroniseExports(session, request.getStatuses());
                }
                return response;
            } else
                // 5 - 10 seconds worth of delay
                return VdsResponse.rateControl(5000 + (long) (Math.random() * 5000));
        }
    }


    public static class VdsExportSyncJobStatus {
        public String siteSignature;
        public String vaultSignature;
        public ExportJob.WebStreamStatus status;
    }

    public static class VdsExportSyncRequest {
        public HashMap<String, ExportJob.WebStreamStatus> map;
        public List<VdsExportSyncJobStatus> statuses;

        public VdsExportSyncRequest() {
        }

        public VdsExportSyncRequest(List<VdsExportSyncJobStatus> statuses) {
            this.statuses = statuses;
        }

        /**
         * Older payloads send only a map of site signature to status; it is converted once into
         * statuses with no vault signature, and the list is cached.
         */
        public List<VdsExportSyncJobStatus> getStatuses() {
            if (statuses == null && map != null) {
                statuses = new ArrayList<>(map.size());
                for (Map.Entry<String, ExportJob.WebStreamStatus> entry : map.entrySet()) {
                    VdsExportSyncJobStatus status = new VdsExportSyncJobStatus();
                    status.siteSignature = entry.getKey();
                    status.vaultSignature = null;
                    status.status = entry.getValue();
                    statuses.add(status);
                }
            }
            return statuses;
        }
    }


}
