/*
 * Base resource that holds the servlet context, request and response injected by JAX-RS and
 * returns itself as the resource context, so subclasses read the HTTP request through
 * getHttpRequest. setResourceContext copies those three objects from another context, letting the
 * same resource logic run with a context supplied by a caller. updateResponseFromLoginResult turns
 * a login result either into a new visit and a successful response or into a recorded failure
 * reason.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.StickyLoginStatusAdto;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Context;

public class PssRootResource extends PssResource implements PssResourceContext {

    @Context
    ServletContext servletContext;
    @Context
    HttpServletRequest request;
    @Context
    HttpServletResponse response;

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public HttpServletRequest getHttpRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getHttpResponse() {
        return response;
    }

    @Override
    protected PssResourceContext getResourceContext() {
        return this;
    }

    /**
     * Overwrites all three fields, so any values injected by JAX-RS are replaced by those of the
     * given context.
     */
    public void setResourceContext(PssResourceContext context) {
        this.servletContext = context.getServletContext();
        this.request = context.getHttpRequest();
        this.response = context.getHttpResponse();
    }

    /**
     * Returns the response unchanged when there is no login result or a failure is already
     * recorded. On success it creates a visit and marks the response successful. It makes the user
     * the sticky login user when the request comes from a sticky-login address. It registers the
     * visit with the redaction logic when that logic is configured. It writes a login audit entry
     * when the result asks for auditing and a logged-in user is found.
     */
    protected LoginResponseAdto updateResponseFromLoginResult(
        LoginResponseAdto response,
        WebServerController.LoginResult loginResult,
        boolean autoLogout,
        String urlPrefix,
        boolean csrfToken,
        boolean useCsrfCookie,
        UiBundle.Accessor uiBundle,
        LoginType loginType,
        boolean manualElevation,
        PssSubject subject,
        String realmId,
        OAuth2UserToken userToken) {
        if (loginResult == null || response.failure != null) {
            return response;
        }
        if (loginResult.isSucceed()) {
            Logic logic = getLogic();
            PssVisit visit = createVisit(
                loginResult.getAuthResult(),
                autoLogout,
                urlPrefix,
                csrfToken,
                useCsrfCookie,
                uiBundle,
                manualElevation,
                loginType,
                subject,
                realmId, userToken);
            response.success = true;
            // a user logging in on the in-car recorder's local pages becomes its sticky login user
            if (visit.getActualPssUser() != null && logic.isStickyLoginAddress(request.getRemoteAddr())) {
                visit.setAutoLogin(StickyLoginStatusAdto.AutoLoginMode.STICKY);
                logic.setStickyLoginUser(visit.getActualPssUser());
            }
            if (logic.calipsaRedactionLogic().isConfigured()) {
                logic.calipsaRedactionLogic().addVisit(visit);
            }
            if (loginResult.isShouldAudit()) {
                PssUserOrGroup ug = getLoggedInPssUser();
                if (ug != null) {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.LOGIN_FOR_USER, ug.getUsername());
                }
            }
        } else {
            // On failure only the reason is translated into the response, and no visit is created.
            response.updateForLoginFailure(loginResult.getReason(), uiBundle, getLogic());
        }
        return response;
    }
}
