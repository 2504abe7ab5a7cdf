package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExport.VdsSiteExportState;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Drives one {@link VdsSiteExport}: asks the site to run it over the site's session, follows the
 * state the site reports, and once the site has uploaded the result runs the subclass's
 * post-processing. Every state change is stored with {@link Logic#updateVdsSiteExport}.
 */
public abstract class VdsExportController {
    private static final Log LOG = Log.makeLog();

    protected final VdsSiteExport export;
    protected final Logic logic;
    protected final VdsSiteExportManager exportManager;

    protected VdsExportController(VdsSiteExport export, Logic logic, VdsSiteExportManager exportManager) {
        this.export = export;
        this.logic = logic;
        this.exportManager = exportManager;
    }

    public VdsSiteExport getExport() {
        return export;
    }

    /** Sends the request for this export to the site and returns the site's answer. */
    protected abstract VdsClientEventResponse submitVdsClientRequest(VdsClientSession sess);

    /** True when the export may wait, queued, for a site that is offline now. */
    protected abstract boolean supportsOfflineCreation();

    /** True when the site uploads a result that has to be post-processed here. */
    protected abstract boolean shouldWaitForSiteUpload();

    /** Where the site's upload for this export is put. */
    protected abstract File getUploadFolder() throws VdsResponseException;

    /**
     * Where the site's upload for this export goes, for the upload handler.
     */
    public File getSiteUploadFolder() throws VdsResponseException {
        return getUploadFolder();
    }

    /** Undoes what an interrupted post-processing left behind. */
    public abstract void cleanUpIncompletePostUploadProcessing();

    /** Takes in what the site uploaded. */
    protected abstract void doPostUploadProcessing() throws InterruptedException, VdsExportPostProcessingException;

    /**
     * The temporary folder of this export, made when missing.
     */
    protected File getExportTempDir() throws IOException {
        File dir = new File(logic.getVdsExportTempDir(), export.getSignature());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    protected VdsSiteAccount getSiteAccount() {
        return export.getSite();
    }

    /**
     * The location to audit work on this export under: the site's base station.
     */
    protected AuditLocation getSiteAuditLocation() {
        VdsSiteAccount site = export.getSite();
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            AuditLocation location = ctxt.db.auditLocation.findOrCreate(AuditLocation.unknown(site == null ? null : site.getBasestation()));
            ctxt.commit();
            return location;
        }
    }

    protected String safeGetSiteName() {
        VdsSiteAccount site = export.getSite();
        return site == null ? "?" : site.getName();
    }

    /**
     * Starts a new export: sends it to the site when it is connected; otherwise it stays queued
     * (or fails when it cannot wait).
     */
    public void initiateNewExport(AuditSession auditSession) {
        exportManager.execute(() -> submit(auditSession));
    }

    /**
     * Runs a failed or cancelled export again; false when it is in no state to be retried.
     */
    public boolean requestRetry(AuditSession auditSession, VdsSiteAccount siteAccount) {
        VdsSiteExportState state = export.getState();
        if (state != VdsSiteExportState.FAILED && state != VdsSiteExportState.CANCELLED
                && state != VdsSiteExportState.CANCELLING) {
            return false;
        }
        LOG.info("Retry of %s requested by %s", export, auditSession);
        if (siteAccount != null) {
            export.setSite(siteAccount);
        }
        export.setExportFailCode(null);
        export.setStatusMessage(null);
        setState(VdsSiteExportState.RETRYING);
        initiateNewExport(auditSession);
        return true;
    }

    /**
     * Cancels the export at a user's request; false when it had already ended.
     */
    public boolean requestDelete(AuditSession auditSession) {
        if (export.getState().isEndState()) {
            return false;
        }
        LOG.info("Cancel of %s requested by %s", export, auditSession);
        cancel("Cancelled by " + (auditSession == null ? "system" : auditSession.getUsername()));
        return true;
    }

    /**
     * Sends the export to the site if it is waiting and the site is connected.
     */
    void submit(AuditSession auditSession) {
        VdsSiteExportState state = export.getState();
        if (state != VdsSiteExportState.NEW && state != VdsSiteExportState.RETRYING && state != VdsSiteExportState.QUEUED) {
            return;
        }
        VdsClientSession session = exportManager.getSessionFor(export);
        if (session == null) {
            if (supportsOfflineCreation()) {
                setState(VdsSiteExportState.QUEUED);
            } else {
                fail(ExportFailReason.VDS_UPLOAD_ERROR, "Site is not connected");
            }
            return;
        }
        VdsClientEventResponse response = submitVdsClientRequest(session);
        if (response != null && response.isOk()) {
            LOG.info("Export %s started at site %s", export.getSignature(), safeGetSiteName());
            setState(VdsSiteExportState.EXPORTING);
        } else if (response != null && response.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE
                && supportsOfflineCreation()) {
            setState(VdsSiteExportState.QUEUED);
        } else {
            fail(ExportFailReason.VDS_UPLOAD_ERROR, response == null ? "No response from site" : response.getResultMessage());
        }
    }

    /**
     * The state the site reports for this export.
     */
    public void siteStateReported(VdsSiteExportState siteState, String siteExportSignature, String message) {
        if (export.getState().isEndState() || siteState == null) {
            return;
        }
        if (siteExportSignature != null) {
            export.setSiteExportSignature(siteExportSignature);
        }
        if (siteState == VdsSiteExportState.COMPLETE && shouldWaitForSiteUpload()) {
            // complete at the site means its upload is here: post-process it
            uploadComplete();
        } else if (siteState == VdsSiteExportState.FAILED) {
            fail(ExportFailReason.VDS_UPLOAD_ERROR, message);
        } else {
            if (message != null) {
                export.setStatusMessage(message);
            }
            setState(siteState);
        }
    }

    /**
     * The site's job of this export failed or was cancelled there.
     */
    public void siteJobFailed(ExportFailReason reason, String message) {
        if (!export.getState().isEndState()) {
            fail(reason, message);
        }
    }

    /**
     * The site runs its job of this export again: an export that failed is taken up again.
     */
    public void siteJobRetried() {
        if (export.getState() == VdsSiteExportState.FAILED) {
            export.setExportFailCode(null);
            export.setStatusMessage(null);
            setState(VdsSiteExportState.EXPORTING);
        }
    }

    /**
     * The site finished uploading: the result is post-processed on the export executor.
     */
    public void uploadComplete() {
        setState(VdsSiteExportState.POST_PROCESSING);
        exportManager.execute(this::postProcess);
    }

    private void postProcess() {
        try {
            doPostUploadProcessing();
            synchronized (this) {
                if (export.getState().isEndState()) {
                    return;
                }
                export.setPercentProcessed(100);
                setState(VdsSiteExportState.COMPLETE);
            }
        } catch (VdsExportPostProcessingException e) {
            LOG.error(e, "Post-processing of export %s from site %s failed", export.getSignature(), safeGetSiteName());
            cleanUpIncompletePostUploadProcessing();
            failIfNotEnded(e.getReason(), e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cleanUpIncompletePostUploadProcessing();
            failIfNotEnded(ExportFailReason.FAIL_IN_PREVIOUS_SESSION, "Interrupted");
        } catch (Throwable t) {
            LOG.error(t, "Post-processing of export %s from site %s failed", export.getSignature(), safeGetSiteName());
            cleanUpIncompletePostUploadProcessing();
            failIfNotEnded(ExportFailReason.PP_IO, t.getMessage());
        } finally {
            deleteTempDir();
        }
    }

    private synchronized void failIfNotEnded(ExportFailReason reason, String message) {
        if (!export.getState().isEndState()) {
            fail(reason, message);
        }
    }

    /**
     * Cancels the export here; the site hears of it on its next synchronisation.
     */
    public synchronized void cancel(String reason) {
        if (!export.getState().isEndState()) {
            export.setStatusMessage(reason);
            setState(VdsSiteExportState.CANCELLED);
            deleteTempDir();
        }
    }

    protected void fail(ExportFailReason reason, String message) {
        export.fail(reason, message);
        store();
    }

    protected void setState(VdsSiteExportState state) {
        export.setState(state);
        store();
    }

    private void store() {
        logic.updateVdsSiteExport(export);
        if (export.getState().isEndState()) {
            exportManager.exportEnded(this);
        }
    }

    private void deleteTempDir() {
        File dir = new File(logic.getVdsExportTempDir(), export.getSignature());
        if (dir.exists()) {
            IoUtil.deleteDir(dir);
        }
    }
}
