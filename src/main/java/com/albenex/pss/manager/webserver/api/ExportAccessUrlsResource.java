/*
 * Narrows the generic temporary-access-URL resource to one export job. Listing returns only that
 * job's URLs, and a new URL is accepted only when it reports itself as an export download, after
 * which it is bound to the job. Create, update and delete audit entries are all tagged with the
 * job and the affected user or group. Absolute URLs use the DMZ export server base when the job
 * targets it and a base is configured, and any URL change is reported to the export logic.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired({PssPermission.EXPORT_ANON_SHARE_ALL, PssPermission.EXPORT_ANON_SHARE_OWN, PssPermission.EXPORT_ANON_SHARE_SUPERVISED, PssPermission.EXPORT_DMZ_RETRIEVE})
public class ExportAccessUrlsResource extends AccessUrlsResource {
    private final ExportJob exportJob;

    public ExportAccessUrlsResource(PssResourceContext ctxt, ExportJob exportJob) {
        super(ctxt);

        this.exportJob = exportJob;
    }

    @Override
    protected List<TemporaryAccessUrl> getEntities() {
        // The read-only context is closed by try-with-resources once the lookup has returned.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ctxt.db.temporaryAccessUrls.find(exportJob);
        }
    }

    @Override
    protected void setupNewAccessUrl(TemporaryAccessUrl accessUrl) {
        // This check runs before the job is assigned, so a rejected URL is never bound. The client
        // gets HTTP 400 with the offending type in the message.
        if (!accessUrl.isExportDownload()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot create " + accessUrl.getType() + " link for Export jobs").build());
        }

        accessUrl.setExportJob(exportJob);
    }

    @Override
    protected boolean isInScope(TemporaryAccessUrl accessUrl) {
        // The null check comes first, so URLs with no export job are out of scope instead of
        // failing. A match depends on ExportJob.equals.
        return accessUrl.getExportJob() != null && accessUrl.getExportJob().equals(exportJob);
    }

    @Override
    protected void auditCreate(String accessUrlName, String expiryString, String path, AuditUser affectedUser) {
        AuditEntryBuilder auditEntryBuilder = getAuditEntryBuilder(affectedUser);
        getLogic().auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.EXPORT_ANON_SHARE_CREATE, accessUrlName, expiryString, path);
    }

    @Override
    protected void auditUpdate(String accessUrlName, Changes changes, AuditUser affectedUser) {
        AuditEntryBuilder auditEntryBuilder = getAuditEntryBuilder(affectedUser);
        getLogic().auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.EXPORT_ANON_SHARE_UPDATED, accessUrlName, changes);
    }

    @Override
    protected void auditDelete(String accessUrlName, AuditUser affectedUser) {
        AuditEntryBuilder auditEntryBuilder = getAuditEntryBuilder(affectedUser);
        getLogic().auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.EXPORT_ANON_SHARE_DELETE, accessUrlName);
    }

    // All three audit methods share this builder, so every entry carries the same session, this
    // export job and the affected user or group.
    private AuditEntryBuilder getAuditEntryBuilder(AuditUser affectedUser) {
        return new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedExportJob(exportJob).withAffectedUserOrGroup(affectedUser);
    }

    @Override
    protected String makeAbsoluteUrl(String path) {
        // The base URL is prepended with no separator added, so the path must fit directly after
        // it. The inherited URL is used when the job is not for the DMZ server or no base URL is
        // configured.
        if (exportJob.isForDmzExportServer()) {
            String baseUrl = getLogic().getInitSettings().getDmzExportServerBaseUrl();
            if (baseUrl != null) {
                return baseUrl + path;
            }
        }

        return super.makeAbsoluteUrl(path);
    }

    @Override
    protected void urlsChanged() {
        // Tells the export logic that this job's access links changed, so it can react to
        // creations, updates and deletions alike.
        getLogic().exportLogic().exportJobAnonymousAccessLinkUpdated(exportJob);
    }

    @Override
    protected TemporaryAccessUrl.AccessUrlType getTemplateUrlType() {
        // Download is the link type offered as the template for this resource.
        return TemporaryAccessUrl.AccessUrlType.DOWNLOAD;
    }
}
