package com.albenex.pss.manager.model.custom_fields;

import java.io.Serializable;

/**
 * The locale custom field labels are shown in: the one the user asked for, with the server's
 * locale as the fallback.
 */
public class CFLocale implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String requestedLocale;
    private final String serverLocale;

    public CFLocale(String requestedLocale, String serverLocale) {
        this.requestedLocale = requestedLocale;
        this.serverLocale = serverLocale;
    }

    /**
     * The server's locale used as the requested one too.
     */
    public static CFLocale fromServerLocale(String serverLocale) {
        return new CFLocale(serverLocale, serverLocale);
    }

    /**
     * The locale asked for, or the server's locale when none was.
     */
    public String getRequestedLocale() {
        return requestedLocale != null ? requestedLocale : serverLocale;
    }

    public String getServerLocale() {
        return serverLocale;
    }
}
