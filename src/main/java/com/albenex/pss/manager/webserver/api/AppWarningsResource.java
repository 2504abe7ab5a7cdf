/*
 * Exposes the application monitor's warnings over REST and as live feed subscriptions. The GET
 * endpoint returns a one-time sorted list, and markAsRead passes a found warning to the monitor.
 * Each subscription registers itself as a monitor listener, records warning additions, changes and
 * deletions as they arrive, and turns them into a feed event on each createEvent call. That event
 * carries either the changed and deleted warnings or, in count mode, the number of visible
 * warnings. Listener callbacks and event creation share the same maps and are synchronized on the
 * subscription.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.webserver.api.dto.AppWarningAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.SYSTEM_STATUS_VIEW)
@Path("/warnings")
public class AppWarningsResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    @GET
    public List<AppWarningAdto> getWarnings(
    ) {
        UiBundle.Accessor ui =getClientBundle();

        Collection<Warning> warnings =getLogic().getAppMonitor().getWarnings();

        // The comparator arguments are swapped, so the list comes out in the reverse of
        // DateUtil.compare's order of raise dates.
        return warnings.stream()
            .sorted(
                (b1, b2) -> DateUtil.compare(b2.getRaiseDate(), b1.getRaiseDate())
            )
            .map(
                w -> new AppWarningAdto(w,ui)
            )
            .toList();
    }


    @POST
    @Path("/{id:\\d+}/read")
    public void markAsRead(
            @PathParam("id") long id
    ) {
        // If getWarning returns null, the request succeeds without calling warningRead.
        Optional.ofNullable(getLogic().getAppMonitor().getWarning(id)).ifPresent(
                getLogic().getAppMonitor()::warningRead
        );
    }

    /*
     * Supports subscription of app monitor events
     */

    @POST
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }

        FeedController controller = getFeedController(data.feedId);
        // subscribe and subscribeToCount differ only in the countOnly flag given to the
        // subscription.
        var subscription = FeedLogicSubscription.create(
                (token) -> new AppWarningSubscription(token, controller, false, getLogic(), getVisit())
        );
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    @POST
    @Path("count/subscribe")
    @Produces("application/json")
    public CreateSubscriptionResponseAdto subscribeToCount(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }

        FeedController controller = getFeedController(data.feedId);
        var subscription = FeedLogicSubscription.create(
                (token) -> new AppWarningSubscription(token, controller, true, getLogic(), getVisit())
        );
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }


    /**
     * Per-client feed state: visibleTargets mirrors what the client has been sent, while
     * updatedTargets and deletedTargets hold the ids changed since the last createEvent.
     */
    static class AppWarningSubscription extends FeedLogicSubscription implements AppMonitorUpdateListener {
        private final Logic logic;
        private final boolean countOnly;
        private boolean requireQuery;
        private boolean captureDeltas;

        private final HashMap<Long, AppWarningAdto> visibleTargets = new HashMap<>();
        private final HashSet<Long> deletedTargets = new HashSet<>();
        private final HashSet<Long> updatedTargets = new HashSet<>();
        /**
         * -1 matches no real size, so the first count-mode event is always sent, even for zero
         * warnings.
         */
        private int visibleTargetCount = -1;
        private final UiBundle.Accessor ui;

        public AppWarningSubscription(CreateToken token, FeedController feed, boolean countOnly, Logic logic, PssVisit visit) {
            super(token, feed);

            this.countOnly = countOnly;
            this.requireQuery = true;
            this.logic = logic;
            this.ui = visit.getClientBundle();

            // The listener is registered at once, but changes that arrive before the first
            // createEvent are ignored because captureDeltas starts false.
            this.logic.getAppMonitor().addUpdateListener(this);
        }

        @Override
        public synchronized FeedEventAdto createEvent() {
            LOG.trace("createEvent(); query:%s", requireQuery);

            final List<AppWarningAdto> targets = new ArrayList<>();

            // The first call takes a full snapshot, and turning captureDeltas on makes the
            // listener start recording, so later calls send only the recorded deltas.
            boolean query = requireQuery;

            requireQuery = false;
            captureDeltas = true;
            if (query) {
                // Every visible id is first marked deleted and then unmarked as the current
                // warnings are seen, so only vanished ids remain: visible {1,2} with current {2,3}
                // leaves deleted {1}.
                deletedTargets.addAll(visibleTargets.keySet());

                logic.getAppMonitor().getWarnings().forEach(
                        (target) -> {
                            AppWarningAdto adto = new AppWarningAdto(target,ui);
                            targets.add(adto);
                            visibleTargets.put(target.getId(), adto);
                            deletedTargets.remove(target.getId());
                        }
                );
            }

            for (AppWarningAdto target : targets) {
                // Already in the list, so no need to transmit them again as updates.
                updatedTargets.remove(target.id);
            }

            // Each updated id is still in visibleTargets, because processChangedTarget drops an id
            // from updatedTargets whenever it removes it from visibleTargets.
            for (Long updatedTargetId : updatedTargets) {
                targets.add(visibleTargets.get(updatedTargetId));
            }
            updatedTargets.clear();

            // Drain the deleted
            List<Long> deletedTargetIds =  new ArrayList<>(deletedTargets);
            deletedTargets.clear();

            // Count mode sends the number of visible warnings only when it has changed, and the id
            // sets are drained in both modes.
            if (countOnly) {
                if (visibleTargets.size() != visibleTargetCount) {
                    return new FeedEventAdto.AppWarningCount(visibleTargetCount = visibleTargets.size());
                }
            } else if (!targets.isEmpty() || !deletedTargetIds.isEmpty()) {
                return new FeedEventAdto.AppWarnings(targets,deletedTargetIds);
            }

            // Null means there is nothing to send for this call.
            return null;
        }

        @Override
        public void appMonitorEvent(AppMonitorUpdateEvent event) {
            // Any event type other than WARNING_DELETED is handled as an addition or a change.
            processChangedTarget(event.warning, event.eventType == AppMonitorUpdateEvent.EventType.WARNING_DELETED);
        }

        synchronized void processChangedTarget(Warning target, boolean cleared) {
            LOG.trace("processChangedTarget - captureDeltas=%s",captureDeltas);

            // Nothing is recorded before the first createEvent, because the full snapshot will
            // pick up the current state.
            if (captureDeltas) {

                Long identifier = target.getId();

                AppWarningAdto status = visibleTargets.get(identifier);
                AppWarningAdto newStatus = new AppWarningAdto(target,ui);

                // A deletion of a warning the client never saw is ignored, and a warning that is
                // unchanged by equals triggers nothing.
                if (cleared && (status !=null) ) {
                    visibleTargets.remove(identifier);
                    updatedTargets.remove(identifier);
                    deletedTargets.add(identifier);
                    triggerEvent();
                } else if (!cleared && (status == null || !status.equals(newStatus))) {
                    LOG.trace("Target status %s; triggering event %s",status == null ? "added" : "updated",newStatus);
                    updatedTargets.add(identifier);
                    visibleTargets.put(identifier, newStatus);
                    triggerEvent();
                }
            }
        }
    }
}
