package com.albenex.pss.rug;

import com.albenex.pss.rug.auth.Visit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

/**
 * One request being served by a {@link RugRequestHandler}: the servlet request and response, the
 * dispatched path, the session's visit, and values handlers pass to each other while serving it.
 */
public class RugHandleContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String path;
    private final Map<String, Object> values = new HashMap<>();

    public RugHandleContext(HttpServletRequest request, HttpServletResponse response, String path) {
        this.request = request;
        this.response = response;
        this.path = path;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /** The dispatched path (servlet path info without its leading slash). */
    public String path() {
        return path;
    }

    public boolean isGet() {
        return "GET".equalsIgnoreCase(request.getMethod());
    }

    public boolean isPut() {
        return "PUT".equalsIgnoreCase(request.getMethod());
    }

    public boolean isPost() {
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    /** True when the request was put into asynchronous mode and will be answered later. */
    public boolean isSuspendedContination() {
        return request.isAsyncStarted();
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    /** A request parameter, or the default when it is absent. */
    public String param(String name, String defaultValue) {
        String value = request.getParameter(name);
        return value != null ? value : defaultValue;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name, T defaultValue) {
        Object value = values.get(name);
        return value != null ? (T) value : defaultValue;
    }

    /** The visit stored in the session, or null. */
    public Visit getVisit() {
        HttpSession session = request.getSession(false);
        Object visit = session == null ? null : session.getAttribute(Visit.SESSION_ATTRIBUTE);
        return visit instanceof Visit ? (Visit) visit : null;
    }

    /** Stores the visit in a (new) session. */
    public void login(Visit visit) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        request.getSession(true).setAttribute(Visit.SESSION_ATTRIBUTE, visit);
    }

    /** Drops the session's visit. */
    public void logout() {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(Visit.SESSION_ATTRIBUTE);
        }
    }
}
