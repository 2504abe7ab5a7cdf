/*
 * Serves /platform endpoints that report host platform status, submit a platform change request
 * for this device, download the results of a finished change and subscribe to change progress over
 * a feed. Submission reconciles the envelope's target serial number with an optional query
 * parameter, then runs only when the resolved target is absent or matches this machine's serial
 * number. A non-null report from platformLogic at submission means the change failed at once and
 * becomes a 500. Later progress reaches clients through PlatformChangeSubscription, which keeps
 * the latest report and triggers a feed event on each update. Downloads read the current report
 * from platformLogic and succeed only once it is complete.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@Path("platform")
public class PlatformResource extends PssRootResource {
	private static final Log LOG = Log.makeLog();

	/**
	 * Guarded by the system-log download permission, unlike the change-request endpoints below.
	 */
	@GET
	@Path("status")
	@PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
	public PlatformStatusAdto status() throws IOException	{
		return new PlatformStatusAdto();
	}

	/**
	 * The status is read in the constructor, so each GET makes one call to
	 * OsUtil.getPlatformStatus and returns the result as the single field status.
	 */
	public static class PlatformStatusAdto {
		public String status;

		public PlatformStatusAdto() {
			status = OsUtil.getPlatformStatus();
		}
	}

	@POST
	@Path("submitChangeRequest")
	@PssPermissionRequired(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT)
	@Consumes(MediaType.APPLICATION_JSON)
	@Description("Import a Platform Change Request file")
	public void submitChangeRequest(PlatformChangeRequestEnvelope crEnvelope, @QueryParam("targetDeviceSerialNumber") String targetDeviceSerialNumber) {
		if (crEnvelope == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No change request").build());
		}
		// The query value is normalised here, before it is compared with the envelope's target.
		targetDeviceSerialNumber = StringUtil.trimToNull(targetDeviceSerialNumber);

		//  Check envelope
		if (    (crEnvelope.targetDeviceSerialNumber != null)
			 && (targetDeviceSerialNumber != null)
			 && (!crEnvelope.targetDeviceSerialNumber.equals(targetDeviceSerialNumber))) {
			// A conflict arises only when both serial numbers are given and differ: envelope "A"
			// with query "B" gives a 400, while envelope "A" with no query parameter resolves the
			// target to "A" below.
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Change request is for " + crEnvelope.targetDeviceSerialNumber + ", not " + targetDeviceSerialNumber).build());
		}

		// Set target if not set
		if (targetDeviceSerialNumber == null) {
			targetDeviceSerialNumber = crEnvelope.targetDeviceSerialNumber;
		}

		// Work out our platform - if there are any errors set it to null (can't run platform stuff)
		String ourSerialNumber;
		try {
			ourSerialNumber = OsUtil.getPlatformDeviceSerialNumber();
		}
		catch (IOException e) {
			LOG.error(e, "Error reading our serial number");
			// With a null serial number, only requests that name no target at all can run, because
			// any named target fails equals(null) and falls through to the 400 below.
			ourSerialNumber = null;
		}

		//  Check our VDS target
		if ((targetDeviceSerialNumber == null) || (targetDeviceSerialNumber.equals(ourSerialNumber))) {
			// Run on this machine
		}
		else {
			// Requests for other devices are not supported
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot handle request for " + targetDeviceSerialNumber + ": VDS submission not implemented").build());
		}

		// Try to submit it
		PlatformChangeReportAdto report = getLogic().platformLogic().submitChangeRequest(crEnvelope, getAuditSession());

		// Report any error
		if (report != null) {
			// A report returned here means the request failed synchronously
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(report.resultMessage).build());
		}
	}

	@GET
	@Path("downloadChangeResults")
	@PssPermissionRequired(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadChangeResults() throws IOException {
		// A download needs a report that exists, is complete and has an output zip; any other
		// state, including a change still running, becomes a 400.
		PlatformChangeReportAdto report = getLogic().platformLogic().getPlatformChangeReport();
		if ((report != null) && report.isComplete() && (report.outputZip != null)) {
			// The file is streamed under the report's download name, and the download is audited
			// as PLATFORM_CHANGE_RESULTS_DOWNLOADED.
			return createFileDownloadResponse(report.outputZip.toFile(), report.downloadFileName, AuditTemplateType.PLATFORM_CHANGE_RESULTS_DOWNLOADED);
		}
		throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.BAD_REQUEST));
	}

	@POST
	@PssPermissionRequired(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT)
	@Path("subscribeToChangeRequest")
	@Produces(MediaType.APPLICATION_JSON)
	public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
		if (data == null) {
			throw noData();
		}
		FeedController controller = getFeedController(data.feedId);
		// The subscription is seeded with the report current at subscription time, so createEvent
		// has a status to send before any update arrives.
		PlatformChangeSubscription subscription = FeedLogicSubscription.create(token -> new PlatformChangeSubscription(token, controller, getLogic().platformLogic().getPlatformChangeReport()));
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	/**
	 * Fires an event to the associated client each time
	 * platform change status updates are received
	 */
	private static class PlatformChangeSubscription extends FeedLogicSubscription implements PssServerListener.PlatformChangeStatusListener {
		/**
		 * This holds the latest status; it is null until either the seed or an update supplies
		 * one.
		 */
		private PlatformChangeReportAdto report;

		public PlatformChangeSubscription(CreateToken token, FeedController feed, PlatformChangeReportAdto currentStatus) {
			super(token, feed);
			report = currentStatus;
		}

		@Override
		public FeedEventAdto createEvent() {
			if (report != null) {
				return new FeedEventAdto.PlatformChangeStatus(report);
			}
			// With no report yet, no event is produced.
			return null;
		}

		@Override
		public void platformChangeStatusUpdated(PlatformChangeReportAdto report) {
			// The report is stored before triggerEvent because createEvent reads this field to
			// build the event.
			this.report = report;
			triggerEvent();
		}
	}
}
