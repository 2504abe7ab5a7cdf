package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.metadata.AuditSessionMetadata;

/**
 * Asks a site to set up an authenticated web session for a central user who visits the site
 * through the central proxy: the user's audit identity, whether users are replicated (so the
 * site knows the user) or the user is a system administrator (mapped to the site's
 * administrator), and the URL prefix the site is proxied under.
 */
public class WebSessionSetupRequest {

    public AuditSessionMetadata auditUser;
    public boolean passthroughUser;
    public boolean sysAdmin;
    public String urlPrefix;

    public WebSessionSetupRequest() {
    }
}
