/*
 * Serves the REST endpoints under /auditLocale that manage audit log translation packs, each tied
 * to an existing general language pack and stored as uploaded YAML bytes. Handlers list, upload,
 * enable or disable, delete and download packs. Each one opens a database context from getLogic(),
 * read-only for the two reads and writable for the changes. The writing handlers commit first and
 * then call AuditUiBundle.refreshAuditTranslations with the enabled packs only, so the in-memory
 * translations follow the stored state. The locale "en" is special-cased: delete leaves it in
 * place, and download serves it from AuditUiBundle instead of the database.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.YamlResourceBundleUtil;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.locale.LocaleErrorParser;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AuditLanguagePackAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi
@Path("/auditLocale")
@Tag(name = "AuditLocale")
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
})
public class AuditLocaleResource extends PssRootResource {
    @GET
    @PssPermissionRequired({PssPermission.AUDIT_LOG_LANGUAGE_VIEW, PssPermission.AUDIT_LOG_LANGUAGE_SELECT})
    @Operation(summary = "Returns the list of available audit log language packs.",
                description = "Returns a list of all available audit log language packs. Use onlyEnabled parameter to filter only enabled language packs.",
                responses = {
                    @ApiResponse(responseCode = "200", description = "List of available audit log language packs.",
                                 content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                    array = @ArraySchema(schema = @Schema(implementation = AuditLanguagePackAdto.class)))),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header."),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions.")
                }
    )
    public List<AuditLanguagePackAdto> getAvailableAuditLocales(
            @QueryParam("onlyEnabled")
            @Parameter(description = "If true, returns only enabled language packs.")
            boolean onlyEnabled
    ) {
        // The read-only context is closed by try-with-resources once the list is mapped, so the
        // DTOs are built while it is still open.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // A missing onlyEnabled query parameter binds to false for a primitive boolean under
            // JAX-RS, so a plain GET returns every pack, enabled or not.
            List<AuditLanguagePack> auditLanguagePacks = ctxt.db.auditLanguagePacks.getAll(onlyEnabled);
            return auditLanguagePacks.stream().map(alp -> new AuditLanguagePackAdto(alp.isEnabled(), alp.getLanguagePack())).toList();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_EDIT)
    @Operation(summary = "Upload a new audit log language pack.",
               description = "Uploads a YAML file containing audit log translations for a specific locale. The locale must already exist as a general language pack.",
               responses = {
                   @ApiResponse(responseCode = "200", description = "Language pack uploaded successfully.",
                               content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                 schema = @Schema(implementation = AuditLanguagePackAdto.class))),
                   @ApiResponse(responseCode = "400", description = "Invalid YAML file or parse error."),
                   @ApiResponse(responseCode = "401", description = "Missing authentication header."),
                   @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions."),
                   @ApiResponse(responseCode = "404", description = "The locale does not exist as a general language pack.")
               }
    )
    public AuditLanguagePackAdto uploadLocaleForAudit(
            @Parameter(description = "YAML file containing audit log translations.")
            byte[] yamlBytes
    ) {
        // The outer try wraps the context so that YAML parse and IO failures are turned into
        // errorImportingLocale errors after the context has been closed.
        try {
            var logic = getLogic();
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // The locale comes from the YAML content, not from the request path, so the
                // uploaded file alone decides which pack it replaces.
                var importedLocale = UiBundle.validateImportedYaml(yamlBytes);
                if (SpecialResourceBundleUtil.isSpecialLocaleName(importedLocale.toString())) {
                    throw new PssWebApplicationException("errorCannotOverrideSpecialLocale");
                }
                // An audit pack can only hang off a general language pack that already exists;
                // without one the request ends with 404 and nothing is stored.
                var lp = ctxt.db.languagePacks.getForLocale(importedLocale);
                if (lp == null) {
                    throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
                }
                var auditLanguagePack = ctxt.db.auditLanguagePacks.getForLanguagePack(lp);
                // A first upload for a locale creates the pack disabled, so it does not appear in
                // the enabled set passed to the refresh below until it is switched on through the
                // PUT endpoint.
                if (auditLanguagePack == null) {
                    auditLanguagePack = new AuditLanguagePack();
                    auditLanguagePack.setLanguagePack(lp);
                    auditLanguagePack.setEnabled(false);
                }
                auditLanguagePack.setYaml(yamlBytes);
                // Only a pack that has not been persisted yet is passed to save. An existing pack
                // gets no save call here, and its new YAML is left to the commit. The audit
                // template tells an add apart from an update.
                if (auditLanguagePack.isTransient()) {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_LOCALE_ADDED, importedLocale.getDisplayName());
                    ctxt.db.auditLanguagePacks.save(auditLanguagePack);
                } else {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_LOCALE_UPDATED, importedLocale.getDisplayName());
                }
                // The refresh runs after the commit. Example: re-uploading an already enabled "de"
                // pack updates live translations at once, while a new "de" pack stays out of the
                // refresh because it is disabled.
                ctxt.commit();
                AuditUiBundle.refreshAuditTranslations(ctxt.db.auditLanguagePacks.getAll(true));
                // The enabled flag in the reply is the stored one, false for a newly created pack.
                return new AuditLanguagePackAdto(auditLanguagePack.isEnabled(), lp);
            }
        } catch (YamlResourceBundleUtil.ParseException e) {
            // The cause text of the parse failure is turned into a readable message in the
            // client's own bundle.
            throw new PssWebApplicationException("errorImportingLocale", LocaleErrorParser.parseError(e.getCause().toString(), getVisit().getClientBundle()));
        } catch (IOException e) {
            throw new PssWebApplicationException("errorImportingLocale", e.getMessage());
        }
    }

    @PUT
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_EDIT)
    @Operation(summary = "Enable or disable an audit log language pack.",
               description = "Updates the enabled status of an existing audit log language pack.",
               responses = {
                   @ApiResponse(responseCode = "200", description = "Language pack status updated successfully."),
                   @ApiResponse(responseCode = "400", description = "Missing data or invalid request."),
                   @ApiResponse(responseCode = "401", description = "Missing authentication header."),
                   @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions."),
                   @ApiResponse(responseCode = "404", description = "The audit language pack does not exist.")
               }
    )
    public void enableAuditLocale(
            @Parameter(description = "Audit language pack with updated enabled status.")
            AuditLanguagePackAdto adto
    ) {
        var logic = getLogic();
        // Bad input is rejected with 400 before any database context is opened.
        if (adto == null || adto.localeName == null) {
            throw new PssWebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("missing data").build());
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The pack is looked up by the locale name from the body, and only its enabled flag is
            // changed; its YAML stays untouched.
            var auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(adto.localeName);
            if (auditLanguagePack == null) {
                throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            auditLanguagePack.setEnabled(adto.enabled);
            // The audit entry is written after the commit and refresh, using the stored pack's
            // display name and the enabled flag supplied by the client.
            ctxt.commit();
            AuditUiBundle.refreshAuditTranslations(ctxt.db.auditLanguagePacks.getAll(true));
            // The display name comes from the stored pack, not from the request body, so the audit
            // text names the pack that was changed.
            logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_LOCALE_ENABLED, auditLanguagePack.getLanguagePack().getDisplayName(), adto.enabled);
        }
    }

    @DELETE
    @Path("/{locale}")
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_EDIT)
    @Operation(summary = "Delete an audit log language pack.",
               description = "Deletes an existing audit log language pack. The default fallback locale cannot be deleted.",
               responses = {
                   @ApiResponse(responseCode = "200", description = "Language pack deleted successfully."),
                   @ApiResponse(responseCode = "401", description = "Missing authentication header."),
                   @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions."),
                   @ApiResponse(responseCode = "404", description = "The audit language pack does not exist.")
               }
    )
    public void deleteAuditLocale(
            @PathParam("locale")
            @Parameter(description = "The locale code of the language pack to delete.")
            String locale
    ) {
        // The "en" check below compares the stored pack's locale code, not the path value, so the
        // rule follows the pack that was found.
        var logic = getLogic();
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            var auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(locale);
            // A locale with no audit pack gives 404 before the "en" rule is checked.
            if (auditLanguagePack == null) {
                throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            // For the "en" pack nothing is deleted and no audit entry is written. The request
            // still commits, refreshes and returns normally. The audit entry is written before the
            // delete, while the pack and its display name are still at hand.
            if (!Objects.equals(auditLanguagePack.getLanguagePack().getLocaleCode(), "en")) {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_LOCALE_DELETED, auditLanguagePack.getLanguagePack().getDisplayName());
                ctxt.db.auditLanguagePacks.delete(auditLanguagePack);
            }
            ctxt.commit();
            AuditUiBundle.refreshAuditTranslations(ctxt.db.auditLanguagePacks.getAll(true));
        }
    }

    @GET
    @Path("/{locale}/download-yaml")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_VIEW)
    @Operation(summary = "Download an audit log language pack YAML file.",
               description = "Downloads the YAML file containing audit log translations for the specified locale.",
               responses = {
                   @ApiResponse(responseCode = "200", description = "YAML file downloaded successfully.",
                                content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                   @ApiResponse(responseCode = "401", description = "Missing authentication header."),
                   @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions."),
                   @ApiResponse(responseCode = "404", description = "The audit language pack does not exist.")
               }
    )
    public Response downloadYamlFile(
            @PathParam("locale")
            @Parameter(description = "The locale code of the language pack to download.")
            String localeName
    ) {
        // The file name echoes the path value, for example "de" gives "AuditLogBundle_de.yaml".
        final var fileName = "AuditLogBundle_" + localeName + ".yaml";

        // "en" is served from the built-in default translations, so it downloads even when no "en"
        // pack has been stored.
        if ("en".equals(localeName)) {
            var yamlFileData = AuditUiBundle.getAuditTranslationYamlForDefaultLocale();
            // The audit template and its two parameters, the locale and the file name, are handed
            // to the shared download helper with the data.
            return createFileDownloadResponseWithAuditTemplateAndParams(yamlFileData, fileName, AuditTemplateType.AUDIT_LOCALE_YAML_DOWNLOADED, localeName, fileName);
        }

        AuditLanguagePack auditLanguagePack;
        // The lookup uses a short read-only context, and the response is built only after that
        // context has been closed.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(localeName);
        }
        // A missing pack and a pack with no stored YAML both end as not found.
        if (auditLanguagePack != null && auditLanguagePack.getYaml() != null) {
            byte[] yaml = auditLanguagePack.getYaml();
            InputStream yamlFileData = new ByteArrayInputStream(yaml);
            return createFileDownloadResponseWithAuditTemplateAndParams(yamlFileData, fileName, AuditTemplateType.AUDIT_LOCALE_YAML_DOWNLOADED, localeName, fileName);
        } else {
            throw notFound();
        }
    }
}
