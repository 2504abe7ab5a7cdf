package com.albenex.pss.manager.webserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for visits that start without a login: a public-access visit for pages anyone may see
 * (the setup page, public pages, anonymous links), and the check for requests from this machine.
 */
public class AutoLoginUtil {

    private AutoLoginUtil() {
    }

    /**
     * Makes a visit for the audit user with no logged-in user and stores it in a (new) session.
     * It gets a CSRF token, which the web client reads to make its calls.
     */
    public static PssVisit setupVisitForPublicAccess(HttpServletRequest request, AuditUser user) {
        Logic logic = (Logic) request.getServletContext().getAttribute(PssResource.LOGIC_INIT_PARAM);
        UiBundle.Accessor uiBundle = PssResource.getUiBundle(logic, request.getHeader("Accept-Language"));
        PssVisit visit = new PssVisit(logic, user, null, null, null, uiBundle, null);
        visit.setCsrfToken(PssStringUtil.createRandomKey("0123456789abcdefghijklmnopqrstuvwxyz", 24));
        request.getSession(true).setAttribute("VISIT", visit);
        return visit;
    }

    /**
     * Logs a request in automatically where an automatic ("sticky") login applies, writing the
     * response itself; true when it did, so the caller writes nothing more. The tree names no
     * automatic login mode besides NONE (StickyLoginStatusAdto.AutoLoginMode), so no request is
     * logged in without credentials and this always leaves the request to the caller.
     */
    public static boolean handleAutoLogin(Logic logic, HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    /** True when the request came from this machine (a loopback address). */
    public static boolean isLocalAddress(HttpServletRequest request) {
        try {
            return InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
