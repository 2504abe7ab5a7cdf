package com.albenex.pss.manager.webserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.api.dto.StickyLoginStatusAdto;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for visits that start without a login: a public-access visit for pages anyone may see
 * (the setup page, public pages, anonymous links), the in-car recorder's automatic ("sticky")
 * login, and the check for requests from this machine.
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
     * Logs a request of the in-car recorder's local pages in as the sticky login user: when there
     * is one, the request comes from the sticky subnet and its session has no logged-in user, a
     * visit for that user is made (marked as an automatic login, audited as a login) and the
     * request is sent again in it by a redirect. True when it did, so the caller writes nothing
     * more.
     */
    public static boolean handleAutoLogin(Logic logic, HttpServletRequest request, HttpServletResponse response) throws IOException {
        PssUserOrGroup stickyUser = logic.getStickyLoginUser();
        if (stickyUser == null || !logic.isStickyLoginAddress(request.getRemoteAddr())) {
            return false;
        }
        PssVisit current = PssVisit.get(request, true, false);
        if (current != null && current.allowLoggedInAccess()) {
            return false;
        }
        PssUserOrGroup user;
        AuditUser auditUser;
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            user = ctxt.db.pssUsersAndGroups.getById(stickyUser.getId(), true);
            auditUser = user == null ? null : ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, false);
            ctxt.commit();
        }
        if (user == null || user.isDeleted() || !user.isEnabled()) {
            return false;
        }
        UiBundle.Accessor uiBundle = PssResource.getUiBundle(logic, request.getHeader("Accept-Language"));
        PssVisit visit = PssResource.createVisit(logic, request, response, new AuthenticateResult(auditUser, user, false), null,
                false, null, true, true, uiBundle, false, LoginType.PSS, null, null, null);
        visit.setAutoLogin(StickyLoginStatusAdto.AutoLoginMode.STICKY);
        logic.auditLogic().logAudit(AuditEntryBuilder.create(new AuditSession(auditUser, request.getRemoteAddr())),
                AuditTemplateType.LOGIN_FOR_USER, user.getUsername());
        String query = request.getQueryString();
        response.sendRedirect(request.getRequestURI() + (query == null ? "" : "?" + query));
        return true;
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
