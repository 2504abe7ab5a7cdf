package com.albenex.pss.manager.logic.vds;

import java.util.List;

/**
 * A site's answer to a web session setup request: on success, the Set-Cookie values of the
 * authenticated session the site made, which the central manager keeps for proxying the user's
 * requests to the site.
 */
public class VdsWebSessionSetupResult extends VdsClientEventResponse {

    /** The cookies of the site's session, each as a Set-Cookie header value. */
    public final List<String> cookies;

    public VdsWebSessionSetupResult(ResponseStatus result, String resultMessage, List<String> cookies) {
        super(result, resultMessage);
        this.cookies = cookies;
    }
}
