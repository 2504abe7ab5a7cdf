/*
 * Reads one export profile by id, or replaces its settings from a DTO. Both actions need the view
 * permission set on the class, and the update also needs the edit permission. The update first
 * validates the title-page template. It then loads the stored profile once as the "before" state,
 * reloads it in a writable context, and applies fields, default flag and access list through the
 * shared ExportProfilesResource helpers. Last, it audits the difference and saves and commits.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * One export profile (/api/exports/profiles/{id}): read it, or change it from a DTO the
 * same way a new profile is built by {@link ExportProfilesResource} (validation, default flag,
 * access list), auditing the difference.
 */
@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW)
public class ExportProfileResource extends PssSubResource {

    /**
     * The profile id from the request path.
     */
    private final long id;

    public ExportProfileResource(PssResourceContext resourceContext, long id) {
        super(resourceContext);
        this.id = id;
    }

    @GET
    public ExportProfileAdto getProfile() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ExportProfile profile = ctxt.db.exportProfiles.getById(id);
            if (profile == null) {
                throw notFound();
            }
            // The DTO is built while the read-only context is still open.
            return ExportProfileAdto.fromProfile(profile, false, getLogic());
        }
    }

    @PUT
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public ExportProfileAdto updateProfile(ExportProfileAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // Validation runs before any database access, so a template syntax error rejects the
        // request without loading the profile. A null title-page section skips the check.
        if (adto.exportTitlePageTemplate != null) {
            TemplateUtil.validateTemplate("title page", adto.exportTitlePageTemplate.titlePageTemplate, "exportProfileTemplateSyntaxError");
        }
        ExportProfile before;
        // Kept unchanged as the baseline that the audit compares the edited profile against. It
        // also serves as the existence check for the update.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            before = ctxt.db.exportProfiles.getById(id);
        }
        if (before == null) {
            throw notFound();
        }
        ExportProfileAdto updated;
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            // Not checked for null again. It relies on the lookup just above having found the
            // profile.
            ExportProfile profile = ctxt.db.exportProfiles.getById(id);
            ExportProfilesResource.populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), profile, adto, getLocale(), false);
            ExportProfilesResource.updateExportProfilesDefault(getLogic(), profile, getLoggedInPssUser());
            ExportProfilesResource.updateAccessControlList(getLogic(), adto, profile, getAuditSession());
            // Compares the stored state with the profile after all three helpers have run, so any
            // change they make is audited. This runs before the update is written and committed.
            getLogic().auditLogic().auditDifference(before, profile, getAuditSession(), EventType.EXPORT_PROFILE_UPDATED);
            ctxt.db.exportProfiles.update(profile);
            ctxt.commit();
            // Built from the profile after the commit, inside the same context.
            updated = ExportProfileAdto.fromProfile(profile, false, getLogic());
        }
        return updated;
    }
}
