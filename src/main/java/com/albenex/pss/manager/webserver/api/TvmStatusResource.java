/*
 * Lets a client follow TVM connection status through a feed. subscribe looks up the feed
 * controller by feedId, creates a subscription seeded with the current status from the IVR logic,
 * registers it and returns its id. The subscription keeps the latest status it was given, and
 * createEvent wraps whatever it holds at that moment in a TvmStatus event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

@PssPermissionRequired(PssPermission.IVR_INCAR)
@Path("tvm/status")
public class TvmStatusResource extends PssRootResource {

    @POST
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throwBadRequest("no data");
        }

        FeedController controller = getFeedController(data.feedId);
        // The subscription is built through a factory lambda, so the token it needs comes from
        // FeedLogicSubscription.create and not from this resource.
        TvmStatusSubscription sub = FeedLogicSubscription.create(token -> new TvmStatusSubscription(token,
            controller,
            getLogic().ivrLogic().getTvmConnectionStatus()));
        controller.addSubscription(sub);
        return new CreateSubscriptionResponseAdto(sub.getId());
    }


    private static class TvmStatusSubscription extends FeedLogicSubscription implements PssServerListener.TvmConnectionStatusListener {
        /**
         * Holds the status given at creation until connectionStatusUpdated replaces it; each event
         * reports this value.
         */
        private DevAgentConnectionStatus status;

        TvmStatusSubscription(CreateToken token, FeedController controller, DevAgentConnectionStatus status) {
            super(token, controller);
            this.status = status;
        }

        @Override
        public FeedEventAdto createEvent() {
            return new FeedEventAdto.TvmStatus(status);
        }

        @Override
        public void connectionStatusUpdated(DevAgentConnectionStatus status) {
            // Only stores the new value; it is sent when the next event is created.
            this.status = status;
        }
    }
}
