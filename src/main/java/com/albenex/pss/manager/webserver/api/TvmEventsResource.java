/*
 * Serves the TVM event log as JSON, both as one list and as a feed subscription. recentEvents
 * filters the logic's event log by age and converts each kept event with toAdto. getEvents returns
 * that list; subscribe registers a TvmEventsSubscription with the feed controller named in the
 * request. The subscription's first event is a fresh recentEvents snapshot. After that,
 * tvmEventLogged buffers converted events under the subscription's lock and triggers the feed, and
 * createEvent drains the buffer.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * The TVM event log (/api/tvm-events): the events of the last tvmEventMaxAgeSeconds, and a feed
 * subscription that sends them and then each new event.
 */
@Controller
@Path("/tvm-events")
@PssPermissionRequired(PssPermission.TVM_WALL_VIEW)
public class TvmEventsResource extends PssRootResource {

    static TvmEventAdto toAdto(TvmEvent event) {
        TvmEventAdto adto = new TvmEventAdto();
        adto.id = event.id;
        adto.time = event.time;
        adto.type = event.type;
        adto.deviceId = event.deviceId;
        adto.deviceName = event.deviceName;
        adto.message = event.message;
        return adto;
    }

    /** The events kept that are not older than the configured age, oldest first. */
    static List<TvmEventAdto> recentEvents(Logic logic) {
        // Seconds become milliseconds in long arithmetic because of 1000L. For example, a max age
        // of 300 s at now = 1,000,000 ms gives oldest = 700,000, so an event at 700,000 is kept
        // and one at 699,999 is dropped.
        long oldest = System.currentTimeMillis() - logic.getInitSettings().getTvmEventMaxAgeSeconds() * 1000L;
        List<TvmEventAdto> result = new ArrayList<>();
        // Every event is tested, with no early stop, so the result does not depend on the log
        // being sorted by time; it keeps the log's iteration order.
        for (TvmEvent event : logic.tvmLogic().getEventLog().getEvents()) {
            if (event.time >= oldest) {
                result.add(toAdto(event));
            }
        }
        return result;
    }

    @GET
    public List<TvmEventAdto> getEvents() {
        return recentEvents(getLogic());
    }

    @POST
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        // A missing body is rejected before any feed lookup, so no subscription is created.
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        // The factory gets the token from FeedLogicSubscription.create; the controller and the
        // logic are captured for the new subscription.
        TvmEventsSubscription subscription = FeedLogicSubscription.create(token -> new TvmEventsSubscription(token, controller, getLogic()));
        // The subscription is registered before its id is returned, so the id the client gets
        // already belongs to a live subscription.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /** First the recent events, then the events logged since the last delivery. */
    static class TvmEventsSubscription extends FeedLogicSubscription implements PssServerListener.TvmEventLogListener {
        private final Logic logic;
        /**
         * Stays true until the first createEvent; while it is true, tvmEventLogged ignores events
         * because the coming snapshot reads them from the log.
         */
        private boolean first = true;
        private final List<TvmEventAdto> pending = new ArrayList<>();

        TvmEventsSubscription(CreateToken token, FeedController feed, Logic logic) {
            super(token, feed);
            this.logic = logic;
        }

        @Override
        public FeedEventAdto createEvent() {
            List<TvmEventAdto> events;
            synchronized (this) {
                if (first) {
                    first = false;
                    // The snapshot replaces anything buffered, so nothing is sent twice.
                    pending.clear();
                    events = recentEvents(logic);
                } else {
                    // Null tells the feed there is nothing to send.
                    if (pending.isEmpty()) {
                        return null;
                    }
                    // The buffer is copied before it is cleared, so the sent list is not the one
                    // that later tvmEventLogged calls append to.
                    events = new ArrayList<>(pending);
                    pending.clear();
                }
            }
            return new FeedEventAdto.TvmEvents(events);
        }

        @Override
        public void tvmEventLogged(TvmEvent event) {
            synchronized (this) {
                if (first) {
                    return;
                }
                // Only the buffering is done under the lock; triggerEvent is called after the lock
                // is released.
                pending.add(toAdto(event));
            }
            triggerEvent();
        }
    }
}
