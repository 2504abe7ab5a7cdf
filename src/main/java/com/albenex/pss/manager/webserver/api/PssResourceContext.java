package com.albenex.pss.manager.webserver.api;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The servlet context, request and response of the call being served. Root resources get them
 * injected and pass themselves on to the sub-resources they create.
 */
public interface PssResourceContext {

    ServletContext getServletContext();

    HttpServletRequest getHttpRequest();

    HttpServletResponse getHttpResponse();
}
