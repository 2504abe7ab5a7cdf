/*
 * Unchecked exception raised when a temporary access URL is expired or its target is defunct,
 * carrying the URL's type so callers know which flow's link failed.
 */
package com.albenex.pss.manager.logic.selfservice;

import com.albenex.pss.manager.model.TemporaryAccessUrl;

/**
 * Exception thrown when a temporary access URL has expired.
 */
public class AccessUrlExpiredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Type of the rejected URL, taken from it at throw time.
     */
    private final TemporaryAccessUrl.AccessUrlType type;

    public AccessUrlExpiredException(TemporaryAccessUrl.AccessUrlType type) {
        super("Access URL has expired");
        this.type = type;
    }

    public TemporaryAccessUrl.AccessUrlType getType() {
        return type;
    }
}
