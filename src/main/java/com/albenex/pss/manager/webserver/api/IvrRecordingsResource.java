/*
 * Root REST resource at "ivrRecordings". It routes numeric ids to a per-recording sub-resource,
 * exposes bulk upload actions and offers a feed subscription that streams recording list changes.
 * A subscription lists the recordings manager's controllers keyed by id, drops garbaged or deleted
 * ones and converts each to an adto with a thumbnail from its earliest video file. Its
 * ivrRecordingUpdated callback forwards single-recording changes into the generic
 * list-subscription machinery.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicListSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@Path("ivrRecordings")
@PssPermissionRequired(PssPermission.IVR_INCAR)
public class IvrRecordingsResource extends PssRootResource {

    /**
     * The \d+ pattern rejects non-numeric ids before a sub-resource is built.
     */
    @Path("/{ivrRecordingId:\\d+}")
    public IvrRecordingResource getRecordingResource(@PathParam("ivrRecordingId")long ivrRecordingId) {
        return new IvrRecordingResource(getResourceContext(), ivrRecordingId);
    }

    @POST
    @Path("/retryFailedUploads")
    public void retryFailedUploads() {
        // Both bulk actions delegate straight to the IVR logic and return no content.
        this.getLogic().ivrLogic().retryFailedUploads();
    }

    @POST
    @Path("/uploadAll")
    public void uploadAll() {
        this.getLogic().ivrLogic().uploadAll();
    }

    /**
     * Request body for subscribe. mgroupid picks the media group used for thumbnails, and detailed
     * defaults to false when omitted.
     */
    public static class IvrRecordingsSubscriptionAdto extends CreateSubscriptionRequestAdto {
        String mgroupid;
        boolean detailed = false;
    }

    @POST
    @Path("subscribe")
    @Produces("application/json")
    @HideInWadl
    @Hidden
    public CreateSubscriptionResponseAdto subscribe(IvrRecordingsSubscriptionAdto data) {
        // A missing body gets 400 before any feed lookup.
        if (data == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No data").build());
        }
        FeedController feed = getFeedController(data.feedId);
        // FeedLogicSubscription.create supplies the token to the constructor. The media group,
        // visit and detailed flag are captured now and kept for the life of the subscription.
        IvrRecordingsSubscription subscription = FeedLogicSubscription.create(token -> new IvrRecordingsSubscription(token, feed, getLogic(), getVisit(), getMediaGroup(data.mgroupid), data.detailed));
        feed.addSubscription(subscription);

        // The client receives only the new subscription's id.
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Keys recordings by their Long id, takes controllers as the source objects and sends
     * IvrRecordingAdto entries to the feed.
     */
    static class IvrRecordingsSubscription extends FeedLogicListSubscription<Long, IvrRecordingController, IvrRecordingAdto> implements PssServerListener.IvrRecordingsListener {

        Logic logic;
        PssVisit visit;
        MediaGroup mediaGroup;
        boolean detailed;

        protected IvrRecordingsSubscription(CreateToken token, FeedController feed, Logic logic, PssVisit visit, MediaGroup mediaGroup, boolean detailed) {
            super(token, feed, false);
            this.logic = logic;
            this.visit = visit;
            this.mediaGroup = mediaGroup;
            this.detailed = detailed;
        }

        @Override
        protected List<IvrRecordingController> getList() {
            return this.logic.ivrLogic().getRecordingsManager().getRecordings();
        }

        @Override
        protected Long getId(IvrRecordingController controller) {
            return controller.getId();
        }

        @Override
        protected Long getIdFromAdto(IvrRecordingAdto ivrRecordingAdto) {
            return ivrRecordingAdto.id;
        }

        @Override
        protected boolean matchesFilter(IvrRecordingController controller) {
            // Garbaged and deleted recordings are excluded from the subscribed list.
            return !controller.isGarbaged() && !controller.isDeleted();
        }

        @Override
        protected IvrRecordingAdto createAdto(IvrRecordingController controller) {
            // Uses the subscriber's own visit, so action codes reflect that user's permissions,
            // not the caller's at change time.
            return IvrRecordingsResource.convertToAdto(mediaGroup, controller, visit, detailed);
        }

        @Override
        protected FeedEventAdto storeUpdatesInEvent(List<IvrRecordingAdto> ivrRecordings, List<Long> removedIds) {
            // Packs changed adtos and removed ids together into one feed event.
            return new FeedEventAdto.IvrRecordings(ivrRecordings, removedIds);
        }

        @Override
        public void ivrRecordingUpdated(IvrRecordingController controller) {
            // Each recording change is handed to objChanged as a single-object update.
            super.objChanged(controller);
        }
    }

    private static IvrRecordingAdto convertToAdto(MediaGroup mediaGroup, IvrRecordingController controller, PssVisit visit, boolean detailed) {

        // A media batch is opened per conversion, and try-with-resources closes it even if
        // thumbnail creation throws.
        try(MediaGroupBatch mediaBatch = mediaGroup.createBatch(false, null)) {
            ThumbnailAdto thumbnail = null;
            // Sorting a copy leaves the controller's own list of video files in its original
            // order.
            List<VideoFile> ivrVideos = new ArrayList<>(controller.getVideoFiles());
            Collections.sort(ivrVideos, VideoFile.startTimestampComparator);
            // The file with the earliest start timestamp is used. For example, files starting 5 s
            // and 2 s into the recording give the 2 s file.
            VideoFile vf = ivrVideos.isEmpty() ? null : ivrVideos.get(0);

            // A thumbnail is taken at offset 0.0 only if that earliest file has video. Otherwise
            // the adto carries a null thumbnail.
            if (vf != null && vf.hasVideo()) {
                VideoFileClipBuffer buffer = new VideoFileClipBuffer(vf, null, false);
                thumbnail = mediaBatch.getThumbnail(buffer, ThumbnailMode.SINGLE, 0.0, null);
            }
            // Feed entries carry no custom field adtos, unlike the single-recording GET response.
            return new IvrRecordingAdto(controller, thumbnail, null,
                    new IvrRecordingAllowedActions(controller, visit).asString(), detailed);
        }
    }
}
