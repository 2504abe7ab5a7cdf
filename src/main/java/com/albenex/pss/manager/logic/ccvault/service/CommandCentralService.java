package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * The Command Central (vault) service of one mode: what a vault offers to read besides uploads.
 * Each call reports once through its handler. A service that does not offer an operation reports
 * an UnsupportedOperationException.
 */
public interface CommandCentralService {

    /** The tags the agency has defined, as the vault's JSON. */
    default void getTags(OAuthAccessToken token, ResultHandler<String> result) {
        result.handle(AsyncResult.failedResult(new UnsupportedOperationException("Tags are not offered by " + getClass().getSimpleName())));
    }

    /** The configuration of the device, as the vault's JSON. */
    default void getConfiguration(String deviceId, OAuthAccessToken token, ResultHandler<String> result) {
        result.handle(AsyncResult.failedResult(new UnsupportedOperationException("Configuration is not offered by " + getClass().getSimpleName())));
    }
}
