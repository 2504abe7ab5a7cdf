package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRequestAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasObjectAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenRequestAdto;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * The calls of the Aware service: an access token for the instance, SAS tokens for its Service
 * Bus resources, and device events.
 */
public interface CCAwareService {
    void getAccessToken(CCInstance instance, ResultHandler<OAuthAccessToken> result);

    void getSasToken(CCInstance instance, SasTokenRequestAdto request, OAuthAccessToken token, ResultHandler<CCInstanceToken> result);

    void sendEvent(CCInstance instance, AwareDeviceRequestAdto request, SasObjectAdto sasObject, ResultHandler<Void> result);
}
