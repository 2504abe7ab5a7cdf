package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.MetadataUploadHelper;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsExportController;
import com.albenex.pss.manager.logic.vds.VdsExportPostProcessingException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExport.VdsSiteExportState;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.commons.fileupload2.core.DiskFileItem;

/**
 * The site side of an export this server asked for: /vds/exports/upload/ takes files of the
 * result (multipart; the PAYLOAD names the export), /vds/exports/state/ takes the state the site
 * reached, with COMPLETE meaning the upload is finished and may be post-processed.
 * /vds/exports/status/ takes what became of the site's job of the export: failed or cancelled
 * there (the export fails with the site's reason), or run again.
 */
public class VdsExportHandler extends VdsRequestHandler {
    private static final Log LOG = Log.makeLog();

    /** Response codes of the export requests, sent by name in the response. */
    public enum VdsResponseCode {
        OK,
        ERR,
        NOT_FOUND,
        ENDED
    }

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^exports/upload/$",
            "^exports/state/$",
            "^exports/status/$"
    );

    public VdsExportHandler(Logic logic) {
        super(logic);
    }

    @Override
    protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
        if (context.path().startsWith("exports/status")) {
            return jobStatus(unpackPayload(context, VdsClient.ExportStatus.class), session);
        }
        ExportMessage msg = unpackPayload(context, ExportMessage.class);
        if (msg == null || msg.vaultSignature == null) {
            return VdsResponse.badRequest("Missing export");
        }
        VdsSiteExport export = logic.findVdsSiteExport(session.getSite(), msg.vaultSignature, null);
        if (export == null) {
            return VdsResponse.error(VdsResponseCode.NOT_FOUND, "No export " + msg.vaultSignature);
        }
        if (export.getState().isEndState()) {
            return VdsResponse.error(VdsResponseCode.ENDED, "Export " + msg.vaultSignature + " has ended: " + export.getState());
        }
        VdsExportController controller = logic.vdsLogic().getSiteExportManager().getExportController(export);
        if (context.path().startsWith("exports/upload")) {
            File folder = controller.getSiteUploadFolder();
            int files = 0;
            Enumeration<String> names = context.getRequest().getAttributeNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                Object attr = context.getRequest().getAttribute(name);
                if (attr instanceof DiskFileItem item && !item.isFormField()) {
                    String fileName = item.getName() != null ? item.getName() : name;
                    File target;
                    try {
                        target = MetadataUploadHelper.resolveInFolder(folder, fileName);
                    } catch (VdsExportPostProcessingException e) {
                        return VdsResponse.error(VdsResponseCode.ERR, e.getMessage());
                    }
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        return VdsResponse.error(VdsResponseCode.ERR, "Cannot create upload folder");
                    }
                    item.write(target.toPath());
                    files++;
                }
            }
            LOG.info("Received %d files for export %s from site %s", files, msg.vaultSignature, session.getSite().getName());
            return VdsResponse.success();
        }
        controller.siteStateReported(msg.state, msg.siteExportSignature, msg.message);
        return VdsResponse.success();
    }

    /** The site's job carries the signature of the export it was asked for. */
    private VdsResponse jobStatus(VdsClient.ExportStatus status, VdsClientSession session) {
        if (status == null || status.signature == null) {
            return VdsResponse.badRequest("Missing export status");
        }
        VdsSiteExport export = logic.findVdsSiteExport(session.getSite(), status.signature, null);
        if (export == null) {
            return VdsResponse.error(VdsResponseCode.NOT_FOUND, "No export " + status.signature);
        }
        VdsExportController controller = logic.vdsLogic().getSiteExportManager().getExportController(export);
        if (status.failReason != null) {
            controller.siteJobFailed(status.failReason, status.message);
        } else {
            controller.siteJobRetried();
        }
        return VdsResponse.success();
    }

    /** Names the export (and, for a state report, the state the site reached). */
    public static class ExportMessage {
        public String vaultSignature;
        public String siteExportSignature;
        public VdsSiteExportState state;
        public String message;
    }
}
