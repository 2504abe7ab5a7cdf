package com.albenex.pss.user.importer.tool.web.client.model;

/**
 * Answer of the web API when a public session starts: the CSRF token later requests must carry.
 */
public class CsrfTokenAdto {

    public String csrfToken;
}
