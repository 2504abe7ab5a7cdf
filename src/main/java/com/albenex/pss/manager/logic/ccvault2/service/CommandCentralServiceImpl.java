/*
 * Reads tags and device configuration from the version 2 vault under the agency given at
 * construction: each public method prefixes its path with the agency path and passes it to a GET
 * helper, which sends nothing while no agency id is set and otherwise reports the body text or the
 * client's failure through the handler.
 */
package com.albenex.pss.manager.logic.ccvault2.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.ServiceBase;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import org.eclipse.jetty.http.HttpMethod;

/**
 * The version 2 (agency) Command Central service: the same reads as version 1, scoped to the
 * agency the server is registered with. The paths are "agencies/{agencyId}/tags" and
 * "agencies/{agencyId}/devices/{id}/configuration".
 */
public class CommandCentralServiceImpl extends ServiceBase implements CommandCentralService {

    /**
     * May be null; then every read fails without a request being sent.
     */
    private final String agencyId;

    public CommandCentralServiceImpl(CCVaultHttpClient client, String agencyId) {
        super(client);
        this.agencyId = agencyId;
    }

    @Override
    public void getTags(OAuthAccessToken token, ResultHandler<String> result) {
        get(agencyPath() + "/tags", token, result);
    }

    /**
     * With agency "a1" and device "cam7" the path is "agencies/a1/devices/cam7/configuration".
     */
    @Override
    public void getConfiguration(String deviceId, OAuthAccessToken token, ResultHandler<String> result) {
        get(agencyPath() + "/devices/" + deviceId + "/configuration", token, result);
    }

    private String agencyPath() {
        return "agencies/" + agencyId;
    }

    private void get(String path, OAuthAccessToken token, ResultHandler<String> result) {
        // By this point the path has already been built as "agencies/null/..."; this check keeps
        // it from being sent.
        if (agencyId == null) {
            result.handle(AsyncResult.failedResult(new IllegalStateException("No agency id is configured")));
            return;
        }
        client.clientRequest(HttpMethod.GET, path, (String) null, token, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
            } else {
                result.handle(AsyncResult.succeededResult(res.result().response));
            }
        });
    }
}
