/*
 * Lists remote-site exports and cancels or retries single exports. getSiteExports reads every
 * export in a read-only context, filters them with VdsSiteExportFilter.matches, sorts them newest
 * first and converts them with toAdto. Cancel and retry load the export through findExport, ask
 * the logic to act and return a freshly loaded copy. findExport calls toAdto while its context is
 * open, so that a later toAdto on the returned export can run after the context is closed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExportFilter;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteExportAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * The exports to and from remote sites (footage and metadata): the list (optionally of one site,
 * with or without completed and failed ones), and cancelling or retrying one export through the
 * server logic. The list is filtered with VdsSiteExportFilter.matches.
 */
@Controller
@Path("/site-exports")
@PssPermissionRequired(PssPermission.VDS_SITE_LIST)
public class VdsSiteExportsResource extends PssRootResource {

	/**
	 * The boolean query parameters are false when absent, so by default completed and failed
	 * exports are left to the filter's exclusion.
	 */
	@GET
	public List<VdsSiteExportAdto> getSiteExports(@QueryParam("siteId") Long siteId,
			@QueryParam("includeCompleted") boolean includeCompleted, @QueryParam("includeFailed") boolean includeFailed) {
		VdsSiteExportFilter filter = new VdsSiteExportFilter().setSiteId(siteId).setIncludeCompleted(includeCompleted)
				.setIncludeFailed(includeFailed);
		List<VdsSiteExportAdto> adtos = new ArrayList<>();
		// The context is closed by try-with-resources, after the conversion is done inside it.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// Newest creation time first, with null times last; for example, times 10, null and 30
			// come out as 30, 10, null.
			ctxt.db.vdsSiteExports.findAll().stream().filter(filter::matches)
					.sorted(Comparator.comparing(VdsSiteExport::getCreationTimeStamp, Comparator.nullsLast(Comparator.reverseOrder())))
					.forEach(export -> adtos.add(toAdto(export)));
		}
		return adtos;
	}

	@POST
	@Path("{exportId:\\d+}/cancel")
	@PssPermissionRequired(PssPermission.VDS_SITE_ACCESS)
	public VdsSiteExportAdto cancel(@PathParam("exportId") long exportId) {
		VdsSiteExport export = findExport(exportId);
		// When the logic refuses, the reply is 409 Conflict with the errorSiteExportNotCancelled
		// key.
		if (!getLogic().cancelVdsSiteExport(export, getAuditSession())) {
			throw new PssWebApplicationException(Response.Status.CONFLICT, "errorSiteExportNotCancelled");
		}
		// The export is loaded again so the reply shows its state after the cancel.
		return toAdto(findExport(exportId));
	}

	@POST
	@Path("{exportId:\\d+}/retry")
	@PssPermissionRequired(PssPermission.VDS_SITE_ACCESS)
	public VdsSiteExportAdto retry(@PathParam("exportId") long exportId) {
		VdsSiteExport export = findExport(exportId);
		if (!getLogic().retryVdsSiteExport(export, getAuditSession())) {
			throw new PssWebApplicationException(Response.Status.CONFLICT, "errorSiteExportNotRetried");
		}
		// The export is loaded again so the reply shows its state after the retry.
		return toAdto(findExport(exportId));
	}

	private VdsSiteExport findExport(long exportId) {
		VdsSiteExport export;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			export = ctxt.db.vdsSiteExports.get(exportId);
			if (export != null) {
				toAdto(export); // reads the site and video while the session is open
			}
		}
		if (export == null) {
			// The 404 is thrown only after the context is closed.
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return export;
	}

	static VdsSiteExportAdto toAdto(VdsSiteExport export) {
		VdsSiteExportAdto adto = new VdsSiteExportAdto();
		adto.id = export.getId();
		// With no site, siteAccountId and siteName stay unset.
		if (export.getSite() != null) {
			adto.siteAccountId = export.getSite().getId();
			adto.siteName = export.getSite().getName();
		}
		adto.videoFileId = export.getVideoFile() == null ? null : export.getVideoFile().getId();
		adto.state = export.getState() == null ? null : export.getState().name();
		adto.progress = export.getPercentProcessed();
		adto.errorMessage = export.getStatusMessage();
		// The creation time is sent as epoch milliseconds, or null when it is unknown.
		adto.createdTime = export.getCreationTimeStamp() == null ? null : export.getCreationTimeStamp().getTime();
		return adto;
	}
}
