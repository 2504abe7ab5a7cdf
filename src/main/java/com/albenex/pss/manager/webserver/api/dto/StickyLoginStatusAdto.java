package com.albenex.pss.manager.webserver.api.dto;

/**
 * The automatic ("sticky") login state of a visit, as the web state reports it.
 */
public class StickyLoginStatusAdto {

    /** Whether, and how, a visit was logged in automatically. */
    public enum AutoLoginMode {
        NONE,
        /** Logged in on the in-car recorder's local pages as its sticky login user. */
        STICKY
    }
}
