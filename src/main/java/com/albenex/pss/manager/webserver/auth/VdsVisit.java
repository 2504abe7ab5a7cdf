/*
 * Ties a session to one site id, and returns the "VISIT" attribute from a handler context,
 * request, HttpSession or Jetty Session only when it is a VdsVisit, otherwise null.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.auth.Visit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.eclipse.jetty.server.Session;

public class VdsVisit extends Visit {

    private static final long serialVersionUID = -4701966205661377745L;
    private long siteId;

    public VdsVisit(long siteId) {
        this.siteId = siteId;
    }

    public long getSiteId() {
        return siteId;
    }

    public static VdsVisit visit(RugHandleContext context) {
        Visit visit = context.getVisit();
        return visit instanceof VdsVisit ? (VdsVisit) visit : null;
    }

    public static VdsVisit get(HttpServletRequest request) {
        // Uses getSession(false) so that a lookup never creates a session.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return get(session);
    }

    public static VdsVisit get(HttpSession session) {
        Object visitObject = session.getAttribute("VISIT");
        if (visitObject instanceof VdsVisit) {
            return (VdsVisit) visitObject;
        }
        return null;
    }

    public static VdsVisit get(Session session) {
        Object visit = session.getAttribute("VISIT");
        return visit instanceof VdsVisit ? (VdsVisit) visit : null;
    }

}
