/*
 * Serves the requests matching PATTERNS. A multipart POST whose path contains "sync" passes
 * through an AccessThrottle sized from the init settings, then hands the unpacked job statuses to
 * the site export manager. A GET under images/ finds and opens the image's file slice on the
 * request thread, then copies it to the response on a servlet async thread.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFileSlice;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.AccessThrottle;
import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves export synchronisation for an authorised, not necessarily synchronised, session, limited
 * by an access throttle; and the files of the device images replicated to the site, which it
 * fetches when it needs them (GET /vds/images/{image id}).
 */
public class VdsSyncHandler extends VdsRequestHandler {
    private static final Log LOG = Log.makeLog();
    private static final String SYNC = "sync";
    public static final String URL_EXPORT_SYNC = "/vds/exports/sync/";
    /**
     * This prefix is stripped from the context path to get the image id: "images/abc" gives "abc".
     */
    public static final String IMAGES = "images/";
    /**
     * Both patterns are anchored and written relative to the handler's base path.
     */
    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^exports/sync/$",
            "^images/[^/]+$"
    );

    private final AccessThrottle accessThrottle;

    public VdsSyncHandler(Logic logic) {
        super(logic);

        // The arguments are the concurrent count, the timeout converted from seconds to
        // milliseconds (a setting of 30 gives 30000), and the maximum queue length.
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

        // This is a substring test on the full path info, so any multipart POST whose path
        // contains "sync" goes to export synchronisation.
        if (path.contains(SYNC)) {

            return exportsSynchronisation(context, session);
        }

        return null;
    }

    /**
     * Streams the image's file (asynchronously, so no packed answer follows it); an image this
     * server does not hold is answered with an error.
     */
    @Override
    protected VdsResponse handleGet(RugHandleContext context, VdsClientSession session) throws Throwable {
        if (!context.path().startsWith(IMAGES)) {
            return null;
        }
        String imageId = context.path().substring(IMAGES.length());
        LockedFileStoreFileSlice file;
        try {
            // The lookup and open happen before async starts, so a missing or unreadable image can
            // still be answered with a normal packed response.
            DeviceImageFile image = logic.deviceLogic().imageAccess().getDeviceImageFile(imageId);
            file = logic.deviceLogic().imageAccess().read(image.getFile());
        } catch (DeviceImageAccessLogic.ImageNotFoundException | DeviceImageAccessLogic.RemoteImageException e) {
            return VdsResponse.fail("No image " + imageId + " here");
        } catch (DeviceImageAccessLogic.CannotReadImageException | InvalidImageException e) {
            return VdsResponse.error("Cannot read image " + imageId + ": " + e.getMessage());
        }
        AsyncContext async = context.getRequest().startAsync();
        // Per the Servlet API, a timeout of 0 means the async request never times out, so large
        // image copies are not cut off.
        async.setTimeout(0);
        HttpServletResponse response = context.getResponse();
        async.start(() -> {
            // The try-with-resources closes the slice and its stream once the copy finishes or
            // fails.
            try (LockedFileStoreFileSlice slice = file; InputStream in = slice.read()) {
                response.setContentType("application/octet-stream");
                response.setContentLengthLong(file.getLength());
                // The number of bytes copied is added to the session's transfer count.
                session.addBytesTransferred(in.transferTo(response.getOutputStream()));
            } catch (Throwable t) {
                // A failure is only logged; the response is not rewritten.
                LOG.info("Sending image %s to site %s failed: %s", imageId, session.getSite().getName(), t.toString());
            } finally {
                // Completing in finally ends the async request on every path.
                async.complete();
            }
        });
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

    /**
     * Accepts either a statuses list or a map from site signature to status; getStatuses merges
     * the two into one list.
     */
    public static class VdsExportSyncRequest {
        public HashMap<String, ExportJob.WebStreamStatus> map;
        public List<VdsExportSyncJobStatus> statuses;

        public VdsExportSyncRequest() {
        }

        public VdsExportSyncRequest(List<VdsExportSyncJobStatus> statuses) {
            this.statuses = statuses;
        }

        /**
         * A non-null list wins. Otherwise the map is converted once and stored in statuses, with
         * vaultSignature left null, and the result is null when both are null.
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
