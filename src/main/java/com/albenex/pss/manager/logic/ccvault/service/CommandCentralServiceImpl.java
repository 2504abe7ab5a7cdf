/*
 * Reads tags and device configuration from the version 1 vault: each public method builds its path
 * relative to the vault host and hands it to one shared GET helper, which reports the body text or
 * the failure through the caller's handler.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import org.eclipse.jetty.http.HttpMethod;

/**
 * The version 1 (device) Command Central service. The paths are "tags" and
 * "devices/{id}/configuration", relative to the vault host.
 */
public class CommandCentralServiceImpl extends ServiceBase implements CommandCentralService {

    public CommandCentralServiceImpl(CCVaultHttpClient client) {
        super(client);
    }

    @Override
    public void getTags(OAuthAccessToken token, ResultHandler<String> result) {
        get("tags", token, result);
    }

    /**
     * The device id goes into the path unescaped; id "cam7" gives "devices/cam7/configuration".
     */
    @Override
    public void getConfiguration(String deviceId, OAuthAccessToken token, ResultHandler<String> result) {
        get("devices/" + deviceId + "/configuration", token, result);
    }

    /**
     * Response headers are dropped; on failure the client's cause is passed on unchanged.
     */
    private void get(String path, OAuthAccessToken token, ResultHandler<String> result) {
        client.clientRequest(HttpMethod.GET, path, (String) null, token, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
            } else {
                result.handle(AsyncResult.succeededResult(res.result().response));
            }
        });
    }
}
