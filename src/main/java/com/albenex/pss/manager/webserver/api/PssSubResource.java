package com.albenex.pss.manager.webserver.api;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the resources that a root resource's locator creates for one call. They take the
 * request context from the resource that created them.
 */
public abstract class PssSubResource extends PssResource {

    private final PssResourceContext resourceContext;

    protected PssSubResource(PssResourceContext resourceContext) {
        this.resourceContext = resourceContext;
    }

    @Override
    protected PssResourceContext getResourceContext() {
        return resourceContext;
    }

    protected ServletContext getServletContext() {
        return resourceContext.getServletContext();
    }

    protected HttpServletRequest getHttpRequest() {
        return resourceContext.getHttpRequest();
    }

    protected HttpServletResponse getHttpResponse() {
        return resourceContext.getHttpResponse();
    }
}
