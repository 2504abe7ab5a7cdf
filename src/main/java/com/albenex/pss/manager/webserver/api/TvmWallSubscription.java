package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpSession;

/**
 * Follows one wall (shared, or of the subscribing session): the first event carries the wall,
 * later ones the wall each time it changes. Nothing is sent while the wall cannot be seen.
 */
public class TvmWallSubscription extends FeedLogicSubscription implements PssServerListener.TvmWallListener {

    private final TvmLogic tvmLogic;
    private final PssVisit visit;
    private final HttpSession session;
    private final String identifier;
    private boolean changed = true;

    public TvmWallSubscription(CreateToken token, FeedController feed, TvmLogic tvmLogic, PssVisit visit, HttpSession session,
                               String identifier) {
        super(token, feed);
        this.tvmLogic = tvmLogic;
        this.visit = visit;
        this.session = session;
        this.identifier = identifier;
    }

    @Override
    public FeedEventAdto createEvent() {
        synchronized (this) {
            if (!changed) {
                return null;
            }
            changed = false;
        }
        TvmWall wall = tvmLogic.findWall(identifier, session);
        if (wall == null) {
            return null;
        }
        TvmWallAllowedActions actions = new TvmWallAllowedActions(wall, visit);
        if (!actions.isVisible()) {
            return null;
        }
        return new FeedEventAdto.TvmWall(TvmWallResource.createAdto(wall, actions, visit));
    }

    @Override
    public void wallUpdated(TvmWall wall) {
        if (wall == null || !identifier.equals(wall.getIdentifier())) {
            return;
        }
        // a session wall of another session with the same name is not this one
        if (wall.isForUserSession() && tvmLogic.findWall(identifier, session) != wall) {
            return;
        }
        synchronized (this) {
            changed = true;
        }
        triggerEvent();
    }
}
