/*
 * Serves a single export recording, fixed by the id passed at construction, as a sub-resource that
 * needs the export-view permission. GET loads the one matching record in a read-only context and
 * renders it in detailed form. subscribe registers a detailed feed subscription limited to that
 * id, and retry passes the same id-only filter to the export logic. Each handler builds its own
 * filter from recordingId, so the handlers share nothing but that id.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportRecordingAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.UUID;

@PssPermissionRequired(PssPermission.MANAGE_CCE_EXPORT_VIEW)
public class ExportRecordingResource extends PssSubResource {

	private final UUID recordingId;

	public ExportRecordingResource(PssResourceContext ctxt, UUID recordingId) {
		super(ctxt);
		this.recordingId = recordingId;
	}

	@GET
	public ExportRecordingAdto getExportRecording() {
		// The record is looked up and its JSON built while this read-only context is open;
		// try-with-resources closes it on return or on the thrown error.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ExportRecordingFilter filter = new ExportRecordingFilter();
			filter.recordingId = this.recordingId;
			ExportRecording exportRecording = ctxt.db.exportRecordings.findUniqueByFilter(filter);
			// If no recording has this id, the error from notFound() is thrown instead of
			// rendering a null record.
			if (exportRecording == null) {
				throw notFound();
			}

			return ExportRecordingsResource.createExportRecordingJson(getLogic(), exportRecording, true);
		}
	}

	@POST
	@Path("subscribe")
	public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
		// A missing body is rejected before the feed controller is looked up.
		if (data == null) {
			throw noData();
		}
		FeedController controller = getFeedController(data.feedId);
		ExportRecordingFilter filter = new ExportRecordingFilter();
		filter.recordingId = this.recordingId;
		// With detailed set to true, each event from this subscription carries only the first
		// recording as a DetailedExportRecording, and the five-argument constructor leaves the
		// page size at its default of 100.
		ExportRecordingsResource.ExportRecordingSubscription subscription = FeedLogicSubscription.create(token -> new ExportRecordingsResource.ExportRecordingSubscription(token, controller, filter, getLogic(), true));
		int subscriptionId = controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscriptionId);
	}

	@POST
	@Path("retry")
	public void retryExportRecording() {
		ExportRecordingFilter filter = new ExportRecordingFilter();
		filter.recordingId = this.recordingId;
		// The audit session is passed so the retry is recorded against the calling user.
		getLogic().recordingExportLogic().retryExportRecordings(filter, getAuditSession());
	}
}
