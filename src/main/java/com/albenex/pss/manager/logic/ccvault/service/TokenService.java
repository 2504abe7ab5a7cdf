package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Gets an access token from the cloud vault's identity service; the result handler gets the
 * token or the failure.
 */
public interface TokenService {
    void getAccessToken(ResultHandler<OAuthAccessToken> result);
}
