package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the access token of one vault connection: the token the service manager's token service
 * gave is reused until it expires or the vault refuses it, then a new one is fetched. Callers that
 * ask while a fetch is running are answered by that fetch, so only one token request is in flight.
 */
public class CCVaultTokenManager {
    private static final Log LOG = Log.makeLog();

    private final CCVaultHelper helper;

    private OAuthAccessToken token;
    /** The callers waiting for the fetch in flight; null when none is running. */
    private List<ResultHandler<OAuthAccessToken>> waiting;

    public CCVaultTokenManager(CCVaultHelper helper) {
        this.helper = helper;
    }

    /**
     * Answers with the current token, fetching a new one from the service manager's token service
     * when there is none or it has expired.
     */
    public void getAccessToken(CCVaultServiceManager service, ResultHandler<OAuthAccessToken> result) {
        OAuthAccessToken current = null;
        synchronized (this) {
            if (token != null && !token.hasExpired()) {
                current = token;
            } else if (waiting != null) {
                waiting.add(result);
                return;
            } else {
                waiting = new ArrayList<>();
                waiting.add(result);
            }
        }

        if (current != null) {
            result.handle(AsyncResult.succeededResult(current));
            return;
        }

        TokenService tokenService;
        try {
            tokenService = service.tokenService();
        } catch (Exception e) {
            completed(AsyncResult.failedResult(e));
            return;
        }

        helper.logConnect();
        tokenService.getAccessToken(res -> {
            helper.logDisconnect();
            completed(res);
        });
    }

    /**
     * Forgets the token after the vault refused it, unless a newer one has replaced it already.
     */
    public synchronized void invalidate(OAuthAccessToken refused) {
        if (refused != null && token == refused) {
            LOG.info("Vault refused the %s; a new one will be fetched", refused);
            token = null;
        }
    }

    private void completed(AsyncResult<OAuthAccessToken> res) {
        List<ResultHandler<OAuthAccessToken>> handlers;
        synchronized (this) {
            if (res.succeeded()) {
                token = res.result();
            }
            handlers = waiting;
            waiting = null;
        }
        if (res.failed()) {
            LOG.info("Vault token request failed: %s", res.cause() == null ? null : res.cause().getMessage());
        }
        for (ResultHandler<OAuthAccessToken> handler : handlers) {
            handler.handle(res);
        }
    }
}
