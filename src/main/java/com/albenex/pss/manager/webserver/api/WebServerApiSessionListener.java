package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.model.Logic;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

/**
 * Releases what an API session holds on the server when the session ends (logout or timeout):
 * its feeds, its media session and its TVM walls.
 */
public class WebServerApiSessionListener implements HttpSessionListener {

    private volatile Logic logic;

    public WebServerApiSessionListener(Logic logic) {
        this.logic = logic;
    }

    public void setLogic(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // nothing is set up until the session is used
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        Logic current = logic;
        HttpSession session = event.getSession();
        if (current == null || session == null) {
            return;
        }
        current.feedsLogic().cleanup(session);
        MediaSource.cleanupSession(session, current);
        TvmLogic.cleanupSession(session, current);
    }
}
