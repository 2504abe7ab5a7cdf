/*
 * Exposes live statistics over REST under /stats: a full report, a history-only report, and a feed
 * subscription that pushes reports as they change. Every endpoint reads the LiveStatsTracker from
 * the logic layer and answers 501 when the tracker is disabled. The subscription path creates a
 * LiveStatsSubscription through FeedLogicSubscription.create, adds it to the feed controller named
 * in the request, and returns its id. After that, each liveStatsUpdated call flags a new sample
 * and calls triggerEvent, and createEvent returns a report only while that flag is set.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;

import org.springframework.stereotype.Controller;

@Controller
@Path("/stats")
@PssPermissionRequired(PssPermission.VIEW_LIVE_STATS)
@IncludeInOpenApi
@Tag(name = "Live statistics")
@SecurityRequirements({ 
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")})
public class LiveStatsResource extends PssRootResource {

	// Unlike getStatsHistory, this keeps the latest field and still accepts the old history flag.
	@GET
	public LiveStatsReportAdto getStats(@QueryParam("history") boolean history, @QueryParam("since") Long since) {
		LiveStatsTracker tracker = getLogic().getLiveStatsTracker();
		// With history set but no since, since becomes one hour back: at currentTimeMillis
		// 10,000,000 it is 6,400,000. With history unset, a null since stays null and a given
		// since is used as is.
		if(history && since == null) {
			// Backward compatibility: interpret ?history, as history since the last hour.
			since = System.currentTimeMillis() - 3600000L;
		}
		// Disabled tracking is reported as 501 rather than as an empty report.
		if(!tracker.isEnabled()) {
			throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
		}
		// since is in epoch milliseconds and is wrapped in a Date; a null since is passed on as
		// null.
		return tracker.getLatestStats(since==null ? null : new Date(since));
	}
		
	@GET
	@Path("history")
	@Operation(
			summary = "Returns list of live statistics data items since a particular time, now if unspecified. "
					+ "By default with an interval of 15 seconds between each data item, and up to a maximum of 120 items. ",
			responses = { 
					@ApiResponse(
						responseCode="200", 
						description="Returned the live statistics data."),
					@ApiResponse(
						responseCode="400", 
						description="Invalid request."),
					@ApiResponse(
						responseCode="401", 
						description="Missing authentication header."),
					@ApiResponse(
						responseCode="403", 
						description="Expired or invalid token"),
					@ApiResponse(
						responseCode="501", 
						description = "Live statistics tracking has been disabled in advanced settings.")
			})					
	public LiveStatsReportAdto getStatsHistory(@QueryParam("since") Long since) {
		LiveStatsTracker tracker = getLogic().getLiveStatsTracker();
		// Same 501 answer as the other endpoints when tracking is off.
		if(!tracker.isEnabled()) {
			throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
		}
		LiveStatsReportAdto result = tracker.getLatestStats(since==null ? null : new Date(since));
		// latest is cleared so that this endpoint returns history items only.
		result.latest = null;
		// updateTime is set to the time of the last history item. With an empty history, the
		// updateTime from the tracker is kept.
		if(!result.history.isEmpty()) {
			result.updateTime = result.history.get(result.history.size()-1).time;
		}
		return result;
	}
	
	@POST
	@Path("subscribe")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
		summary = "Subscribe to live updates via the feed about live statistics. ",
		responses = { 
				@ApiResponse(
					responseCode="200", 
					description="Subscribed successfully."),
				@ApiResponse(
					responseCode="400", 
					description="Invalid request or feed has expired."),
				@ApiResponse(
					responseCode="401", 
					description="Missing authentication header."),
				@ApiResponse(
					responseCode="403", 
					description="Expired or invalid token"),
				@ApiResponse(
					responseCode="501", 
					description = "Live statistics tracking has been disabled in advanced settings.")
				})
	public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
		// A missing body is rejected through noData before the tracker state is checked.
		if(data == null) {
			throw noData();
		}
		if(!getLogic().getLiveStatsTracker().isEnabled()) {
			throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
		}
		// The feed is looked up by the id in the request; the subscription joins that existing
		// feed.
		FeedController controller = getFeedController(data.feedId);
		// create hands a token to the lambda, and the subscription's constructor takes that token.
		// logic is passed in so the subscription can read the tracker whenever it builds an event.
		LiveStatsSubscription sub = FeedLogicSubscription.create(
				t -> new LiveStatsSubscription(t, controller, getLogic()));
		// The subscription is added only after construction, so its sample flag is already set
		// when it joins the feed.
		controller.addSubscription(sub);
		return new CreateSubscriptionResponseAdto(sub.getId());
	}

	//***** Live feed subscription *****
	
    static class LiveStatsSubscription extends FeedLogicSubscription implements PssServerListener.LiveStatsListener {
    	
    	/**
    	 * Used on every createEvent to reach the current tracker.
    	 */
    	private final Logic logic;
    	/**
    	 * Set when a new report should be sent, and cleared once createEvent has built it.
    	 */
    	private boolean sample;
    	/**
    	 * Lower bound for the next report. Starting at the epoch makes the first report ask for
    	 * everything since time zero, and each report then moves this to its own updateTime.
    	 */
    	private Date since = new Date(0);
    	
		public LiveStatsSubscription(FeedLogicSubscription.CreateToken t, FeedController feed, Logic logic) {
			super(t, feed);
			this.logic = logic;
			// Trigger an immediate update containing the most recent live stats
			sample = true;
		}

		@Override
		public FeedEventAdto createEvent() {
			if(sample) {
				sample = false;
				// Example: a report with updateTime T makes the next call getLatestStats(T), so it
				// asks only for history since T.
				LiveStatsReportAdto r = logic.getLiveStatsTracker().getLatestStats(since);
				since = r.updateTime;
				return new FeedEventAdto.LiveStats(r);
			}
			return null; // No events
		}

		@Override
		public void liveStatsUpdated() {
			// The flag is set before triggerEvent is called, so any createEvent after this point
			// builds a report.
			sample = true;
			triggerEvent();
		}
    }
}
