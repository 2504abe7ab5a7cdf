/*
 * Exposes export recordings as a collection: a filtered list, a per-recording sub-resource, a live
 * feed subscription and a bulk retry. Query parameters and request bodies both go through
 * sanitizeExportRecordingFilter, and each result becomes a DTO carrying job counts summarised from
 * its export jobs. ExportRecordingSubscription keeps sets of visible, removed and modified
 * recordings. exportRecordingUpdated fills them and createEvent drains them, so one feed event
 * merges an initial paged query with changes that arrived in the meantime. Both methods lock the
 * subscription while they touch these sets.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Controller;

@Controller
@Path("/exportRecordings")
@PssPermissionRequired(PssPermission.MANAGE_CCE_EXPORT_VIEW)
public class ExportRecordingsResource extends PssRootResource {

	private static final Log LOG = Log.makeLog();

	@Path("/{recordingId}")
	public ExportRecordingResource getExportRecordingResource(@PathParam("recordingId") String recordingId) {
		// A null path parameter produces no sub-resource at all.
		if (recordingId != null) {
			return new ExportRecordingResource(getResourceContext(), sanitizeUUID(recordingId));
		}
		return null;
	}

	@GET
	public List<ExportRecordingAdto> getExportRecordings(
			@QueryParam("recordingId") String recordingId,
			@QueryParam("evidenceId") String evidenceId,
			@QueryParam("exportRecordingState") String exportRecordingState,
			@QueryParam("recordingStartTimeFrom") Long recordingStartTimeFrom,
			@QueryParam("recordingStartTimeTo") Long recordingStartTimeTo
	) {

		// The query parameters are copied into the subscription body type so that listing and
		// subscribing share one sanitizer; feedId and pageSize stay unset here.
		ExportRecordingSubscriptionAdto adto = new ExportRecordingSubscriptionAdto();
		adto.recordingId = recordingId;
		adto.evidenceId = evidenceId;
		adto.exportRecordingState = exportRecordingState;
		adto.recordingStartTimeFrom = recordingStartTimeFrom;
		adto.recordingStartTimeTo = recordingStartTimeTo;

		ExportRecordingFilter filter = sanitizeExportRecordingFilter(adto);
		List<ExportRecording> exportRecordings = getLogic().recordingExportLogic().findExportRecordings(filter, false);
		return createExportRecordingListJson(getLogic(), exportRecordings);
	}

	/**
	 * Empty id strings leave the matching filter field null, which means that field is not
	 * filtered. evidenceId is trimmed, and the start-time bounds are epoch milliseconds turned
	 * into Dates. The state text is always passed to getStates, even when it is null.
	 */
	public static ExportRecordingFilter sanitizeExportRecordingFilter(ExportRecordingSubscriptionAdto data) {
		ExportRecordingFilter filter = new ExportRecordingFilter();

		if (StringUtil.isNotEmpty(data.recordingId)) {
			filter.recordingId = sanitizeUUID(data.recordingId);
		}
		if (StringUtil.isNotEmpty(data.evidenceId)) {
			filter.evidenceId = data.evidenceId.trim();
		}

		filter.exportRecordingState = ExportRecordingFilter.getStates(data.exportRecordingState);

		if (data.recordingStartTimeFrom != null) {
			filter.recordingStartTimeFrom = new Date(data.recordingStartTimeFrom);
		}

		if (data.recordingStartTimeTo != null) {
			filter.recordingStartTimeTo = new Date(data.recordingStartTimeTo);
		}

		// The range check runs only when both bounds are given. For example, from=1000 and to=1000
		// is rejected because "on or before" includes equality, while to=1001 passes.
		if ((filter.recordingStartTimeFrom != null) && (filter.recordingStartTimeTo != null)) {
			if (DateUtil.isOnOrBefore(filter.recordingStartTimeTo, filter.recordingStartTimeFrom)) {
				throw badRequest("To date should be greater than from date");
			}
		}

		return filter;
	}

	/**
	 * Each recording gets its own job lookup, and so its own read-only context, through
	 * createExportRecordingJson; list entries are never detailed.
	 */
	private static List<ExportRecordingAdto> createExportRecordingListJson(Logic logic, List<ExportRecording> exportRecordings) {
		List<ExportRecordingAdto> adtos = new ArrayList<>(exportRecordings.size());
		for (ExportRecording exportRecording : exportRecordings) {
			adtos.add(createExportRecordingJson(logic, exportRecording, false));
		}
		return adtos;
	}

	public static ExportRecordingAdto createExportRecordingJson(Logic logic, ExportRecording exportRecording, boolean detailed) {
		ExportRecordingAdto result = ExportRecordingAdto.from(exportRecording, detailed);
		result.jobState = summarizeExportJobState(logic, exportRecording);
		return result;
	}

	/**
	 * SUCCEEDED and AWAITING_CONFIRMATION count as complete, UPLOADING counts as in progress and
	 * FAILED as failed. Jobs in any other state appear only in total. For example, jobs in
	 * SUCCEEDED, UPLOADING and some other state give total 3, complete 1, inProgress 1, failed 0.
	 */
	private static ExportRecordingAdto.ExportRecordingJobState summarizeExportJobState(Logic logic, ExportRecording exportRecording) {
		ExportRecordingAdto.ExportRecordingJobState jobState = new ExportRecordingAdto.ExportRecordingJobState();
		List<ExportJob> jobs;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// Only the lookup runs inside the context; the states are read after it has closed.
			jobs = ctxt.db.exportJobs.findJobForExportRecording(exportRecording);
		}
		jobState.total = jobs.size();
		for (ExportJob job : jobs) {
			if (job.getState() == ExportJob.ExportJobState.SUCCEEDED || job.getState() == ExportJob.ExportJobState.AWAITING_CONFIRMATION) {
				jobState.complete++;
			} else if (job.getState() == ExportJob.ExportJobState.UPLOADING) {
				jobState.inProgress++;
			} else if (job.getState() == ExportJob.ExportJobState.FAILED) {
				jobState.failed++;
			}
		}
		return jobState;
	}

	/**
	 * Request body shared by subscribe, retryAll and the GET listing. feedId comes from the parent
	 * type, and pageSize is read only when subscribing.
	 */
	public static class ExportRecordingSubscriptionAdto extends CreateSubscriptionRequestAdto {
		public String recordingId;
		public String evidenceId;
		public String exportRecordingState;
		public Long recordingStartTimeFrom;
		public Long recordingStartTimeTo;
		public Integer pageSize;
	}

	@POST
	@Path("subscribe")
	public CreateSubscriptionResponseAdto subscribe(ExportRecordingSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}

		FeedController controller = getFeedController(data.feedId);
		ExportRecordingFilter filter = sanitizeExportRecordingFilter(data);
		// Subscriptions to the collection are never detailed, and a null pageSize falls back to
		// 100 in the constructor.
		ExportRecordingSubscription subscription = FeedLogicSubscription.create(token -> new ExportRecordingSubscription(token, controller, filter, getLogic(), false, data.pageSize));
		int subscriptionId = controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscriptionId);
	}

	@POST
	@Path("retryAll")
	public void retryExportForAllFailedRecordings(ExportRecordingSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}

		// The body is sanitized exactly as for the listing, so the same filter rules and the same
		// bad-request check on the date range apply to the retry.
		ExportRecordingFilter filter = sanitizeExportRecordingFilter(data);
		getLogic().recordingExportLogic().retryExportRecordings(filter, getAuditSession());
	}

	/**
	 * Feed subscription that answers createEvent with an initial paged query and afterwards with
	 * deltas gathered from recording-update callbacks. All three collections are guarded by the
	 * instance lock.
	 */
	static class ExportRecordingSubscription extends FeedLogicSubscription implements PssServerListener.ExportRecordingListener {
		private final Logic logic;
		private final ExportRecordingFilter filter;
		/**
		 * Starts true so the first createEvent runs the query; this class only ever sets it back
		 * to false.
		 */
		private boolean requireQuery;
		private final boolean detailed;
		private final int pageSize;
		/**
		 * Ids the client is currently assumed to be displaying; exportRecordingUpdated uses it to
		 * decide whether a non-matching update must become a removal.
		 */
		private final Set<Long> visibleExportRecordings = new HashSet<>();
		/**
		 * Ids waiting to be sent as removals in the next event.
		 */
		private final Set<Long> removedExportRecordings = new HashSet<>();
		/**
		 * Latest pending update per id, waiting to be sent in the next event.
		 */
		private final Map<Long, ExportRecording> modifiedExportRecordings = new HashMap<>();

		public ExportRecordingSubscription(FeedLogicSubscription.CreateToken token, FeedController feed, ExportRecordingFilter filter, Logic logic, boolean detailed) {
			this(token, feed, filter, logic, detailed, null);
		}

		public ExportRecordingSubscription(FeedLogicSubscription.CreateToken token, FeedController feed, ExportRecordingFilter filter, Logic logic, boolean detailed, Integer pageSize) {
			super(token, feed);
			this.filter = filter;
			this.requireQuery = true;
			this.logic = logic;
			this.detailed = detailed;
			this.pageSize = (pageSize != null) ? pageSize : 100;
		}

		@Override
		public FeedEventAdto createEvent() {
			LOG.trace("ExportRecordingSubscription.createEvent(); query:%s", requireQuery);
			boolean query;
			// The flag is read and cleared under the lock, so only one event performs the initial
			// query.
			synchronized (this) {
				query = requireQuery;
				requireQuery = false;
			}

			List<ExportRecording> exportRecordings = new ArrayList<>();
			List<Long> removeExportRecordingIds = new ArrayList<>();
			Integer totalCount = null;

			// The query runs outside the lock so update callbacks are not blocked by database work
			// while it is in progress.
			if (query) {
				PagedSearchResults<ExportRecording> result = logic.recordingExportLogic().findExportRecordings(filter, detailed, pageSize);
				exportRecordings.addAll(result.getResults());
				totalCount = result.getTotalResultCount();
			}

			synchronized (this) {
				// Queried recordings become visible unless a removal was recorded for them while
				// the query ran.
				exportRecordings.removeIf(exportRecording -> removedExportRecordings.contains(exportRecording.getId()));
				for (ExportRecording exportRecording : exportRecordings) {
					visibleExportRecordings.add(exportRecording.getId());
				}
				// A queried row is replaced by its cached update only when the cache holds a newer
				// version. For example, queried version 3 with cached version 5 sends the cached
				// one, while cached version 2 is dropped. Removing from the map keeps the entry
				// from being appended a second time below.
				if (!exportRecordings.isEmpty() && !modifiedExportRecordings.isEmpty()) {
					for (int i = 0; i < exportRecordings.size(); i++) {
						ExportRecording exportRecording = exportRecordings.get(i);
						ExportRecording modifiedRecording = modifiedExportRecordings.remove(exportRecording.getId());
						if (modifiedRecording != null) {
							// The cached modification is more useful as it has a later version.
							if (modifiedRecording.getVersion() > exportRecording.getVersion()) {
								exportRecordings.set(i, modifiedRecording);
							}
						}
					}
				}

				// Updates for recordings outside the queried page are appended after it.
				if (!modifiedExportRecordings.isEmpty()) {
					exportRecordings.addAll(modifiedExportRecordings.values());
					modifiedExportRecordings.clear();
				}

				if (!removedExportRecordings.isEmpty()) {
					removeExportRecordingIds.addAll(removedExportRecordings);
					removedExportRecordings.clear();
				}
			}

			// Detailed events send only the first recording and no removals; pending removal ids
			// are still cleared, and an event with only removals yields null.
			if (detailed) {
				if (!exportRecordings.isEmpty()) {
					return new FeedEventAdto.DetailedExportRecording(ExportRecordingAdto.from(exportRecordings.get(0), true));
				}
			} else {
				if (!exportRecordings.isEmpty() || !removeExportRecordingIds.isEmpty()) {
					// totalCount is null on events that did not run the query.
					return new FeedEventAdto.ExportRecordingList(createExportRecordingListJson(logic, exportRecordings), removeExportRecordingIds, totalCount);
				}
			}
			return null;
		}

		@Override
		public void exportRecordingUpdated(ExportRecording recording) {
			boolean trigger = false;
			synchronized (this) {
				boolean isCurrentlyVisible = visibleExportRecordings.contains(recording.getId());
				// A matching update makes the recording visible, caches it and cancels any pending
				// removal. A non-matching update of a visible recording turns into a removal and
				// discards its cached update. A non-matching update of a recording that is not
				// visible is ignored.
				if (filter.matches(recording)) {
					if (!isCurrentlyVisible) {
						visibleExportRecordings.add(recording.getId());
					}
					modifiedExportRecordings.put(recording.getId(), recording);
					removedExportRecordings.remove(recording.getId());
					trigger = true;
				} else if (isCurrentlyVisible) {
					visibleExportRecordings.remove(recording.getId());
					modifiedExportRecordings.remove(recording.getId());
					removedExportRecordings.add(recording.getId());
					trigger = true;
				}
			}
			// The event is triggered after the lock is released.
			if (trigger) {
				triggerEvent();
			}
		}
	}
}
