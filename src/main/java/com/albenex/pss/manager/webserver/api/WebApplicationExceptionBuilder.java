package com.albenex.pss.manager.webserver.api;

import org.springframework.stereotype.Component;

/**
 * Makes the web API errors that injected resources throw: a {@link PssWebApplicationException}
 * with a UI string key and its arguments.
 */
@Component
public class WebApplicationExceptionBuilder {

    public PssWebApplicationException build(String errorKey, Object... errorArgs) {
        return new PssWebApplicationException(errorKey, errorArgs);
    }
}
