package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;

/**
 * What the central server knows about one request it proxies to a site: the visit it came in
 * on, its id within the proxy, the path at the site, the user's key for the site (when the visit
 * has one) and whether it runs without a browser session.
 */
public class VdsCvmSiteRequestData {

    private final PssVisit visit;
    private final int requestId;
    private final String sitePath;
    private final PssApiKeyCvmSite cvmApiKey;
    private final boolean sessionless;

    public VdsCvmSiteRequestData(PssVisit visit, int requestId, String sitePath, PssApiKeyCvmSite cvmApiKey,
            boolean sessionless) {
        this.visit = visit;
        this.requestId = requestId;
        this.sitePath = sitePath;
        this.cvmApiKey = cvmApiKey;
        this.sessionless = sessionless;
    }

    public PssVisit getVisit() {
        return visit;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getSitePath() {
        return sitePath;
    }

    public PssApiKeyCvmSite getCvmApiKey() {
        return cvmApiKey;
    }

    public boolean isSessionless() {
        return sessionless;
    }
}
