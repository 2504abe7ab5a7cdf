package com.albenex.pss.rug.auth;

import java.io.Serializable;

/**
 * A logged-in visit, kept in the HTTP session under {@link #SESSION_ATTRIBUTE}. Subclasses hold
 * who the visitor is; this base records when the visit was last used.
 */
public abstract class Visit implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Session (or, for sessionless calls, request) attribute holding the visit. */
    public static final String SESSION_ATTRIBUTE = "VISIT";

    private long lastAccessTime = System.currentTimeMillis();

    /** Marks the visit as used now. */
    public void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }
}
